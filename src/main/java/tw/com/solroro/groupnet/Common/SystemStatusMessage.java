package tw.com.solroro.groupnet.Common;

/**
 * A server reply whose nested data object carries one message string, empty by default.
 */
public class SystemStatusMessage extends BaseJson {
    public class data {
        public String message = "";
    }

    public data data;
}
