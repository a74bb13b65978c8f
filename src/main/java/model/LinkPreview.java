package model;

/**
 * The page summary shown under a text message for one link in it. valid is set once a title and a
 * description or image are known; fetching while its data is being requested.
 */
public class LinkPreview {
    public String url = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public boolean valid;
    public boolean fetching;
}
