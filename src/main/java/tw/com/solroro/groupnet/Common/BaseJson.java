/*
 * Holds the result, username and userId fields that the server JSON reply classes extend.
 */
package tw.com.solroro.groupnet.Common;

public class BaseJson {
    public String result = "";
    public String username = "";
    public String userId = "";
}
