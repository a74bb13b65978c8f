package tw.com.solroro.groupnet.Common;

/**
 * A server reply whose data object holds a title, description and image URL, plus two flags that
 * default to true.
 */
public class OGData extends BaseJson {
    public class data {
        public String title = "";
        public String description = "";
        public String imageURL = "";
        public boolean resultStatus = true;
        public boolean retry = true;
    }

    public data data;
}
