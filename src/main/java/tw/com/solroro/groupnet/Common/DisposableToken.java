/*
 * Holds one access-token hash string, which is empty until it is assigned.
 */
package tw.com.solroro.groupnet.Common;

public class DisposableToken {
    public String accessTokenSHA256 = "";
}
