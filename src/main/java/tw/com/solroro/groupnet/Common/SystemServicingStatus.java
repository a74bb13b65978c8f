package tw.com.solroro.groupnet.Common;

/**
 * A server reply with a nullable Boolean flag, which stays null when the JSON lacks it.
 */
public class SystemServicingStatus extends BaseJson {
    public Boolean isSystemServicingFlag;
}
