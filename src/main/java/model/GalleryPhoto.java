package model;

/** A photo of the open gallery (ChatClient.galleryPhotoList). */
public class GalleryPhoto {
    public int fid;
    public int size;
    public String filename = "";
    public String path = "";
    public String uuid = "";
    public String imageWidth = "";
    public String imageHeight = "";
    // chosen on screen
    public boolean selected;
}
