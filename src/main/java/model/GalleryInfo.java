/*
 * Public fields with no behaviour; string fields start as empty strings, not null.
 */
package model;

/** A gallery of ChatClient.galleryList. */
public class GalleryInfo {
    public int gid;
    public String name = "";
    public boolean isPublic;
    public String channelName = "";
    public long updateTimestamp;
    public boolean isGroupDeleted;
}
