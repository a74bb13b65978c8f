/*
 * Creates one Picasso image loader the first time it is asked for and hands out that instance
 * afterwards; the context given on that first call supplies the cache directory.
 */
package app.core;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import android.content.Context;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public abstract class ImageLoaderHolder {
    public static Picasso imageLoader = null;
    // Shared image loader; its HTTP client adds the access token header and keeps a disk cache
    public static Picasso getImageLoader(Context context) {
        if (imageLoader == null) {
            synchronized (ImageLoaderHolder.class) {
                OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            // The token is read per request, so a later change to
                            // ChatClient.accessToken applies to the next image load.
                            return chain.proceed(chain.request().newBuilder().addHeader("accesstoken", ChatClient.accessToken).build());
                        }
                    })
                    .cache(new Cache(context.getCacheDir(), 25*1024*1024)).build();
                Picasso.Builder configBuilder = new Picasso.Builder(context)
                    .downloader(new OkHttp3Downloader(client));
                imageLoader = configBuilder.build();
            }
        }
        return imageLoader;
    }
}
