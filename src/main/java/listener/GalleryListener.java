/*
 * Three callbacks: reconnection, deletion of gallery gid, or its photos loaded along with a public
 * flag.
 */
package listener;

public interface GalleryListener {
    void onReconnected();

    void onGalleryDeleted(int gid);

    void onGalleryPhotosLoaded(int gid, String name, boolean isPublic);
}
