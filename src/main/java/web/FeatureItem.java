package web;

/**
 * One entry of a list of web features: its label and its flag (a power of two).
 */
public class FeatureItem {
    public String title;
    public int type;

    public FeatureItem(String title, int type) {
        this.title = title;
        this.type = type;
    }
}
