package imageloader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.core.ImageLoaderHolder;
import tw.com.solroro.groupnet.MyApplication;

/**
 * Loads images through the shared Picasso of ImageLoaderHolder (so every request carries the access
 * token header and shares its cache); each load returns Picasso's request to chain placeholder,
 * transform and into.
 */
public class ImageLoader {
    public static ImageLoader instance = null;
    public Picasso picasso;

    public ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    public static ImageLoader get() {
        if (instance == null) {
            instance = new ImageLoader(ImageLoaderHolder.getImageLoader(MyApplication.instance));
        }
        return instance;
    }

    public RequestCreator loadUrl(String url) {
        return picasso.load(url);
    }

    public RequestCreator loadResource(int resourceId) {
        return picasso.load(resourceId);
    }
}
