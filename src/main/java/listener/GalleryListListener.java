/*
 * Two callbacks: gallery list loaded for cid, or gallery gid created with a name.
 */
package listener;

public interface GalleryListListener {
    void onGalleryListLoaded(int cid);

    void onGalleryCreated(int gid, String name);
}
