package imageloader;

import com.squareup.picasso.Callback;

/**
 * Told when an image load into a view ends: onSuccess, or onError with the cause.
 */
public interface ImageLoadCallback extends Callback {
}
