package app.core;

import D4.s_2;
import D4.t_2;

import android.content.Context;

import p6.D_2;
import p6.c_2;
import p6.w_2;
import p6.z_2;

/**
 * Holds one loader for the whole process; every caller gets the same instance after the first
 * call.
 */
public abstract class ImageLoaderHolder {
    public static t_2 imageLoader = null;
    // Shared image loader; its HTTP client adds the access token header and keeps a disk cache
    public static t_2 getImageLoader(Context context) {
        if (imageLoader == null) {
            synchronized (ImageLoaderHolder.class) {
                z_2 client = new z_2.a_2()
                    .a(new w_2() {
                        @Override
                        public D_2 a(w_2.a_2 chain) {
                            // ChatClient.accessToken is read each time this runs, not captured
                            // once when the loader is built.
                            return chain.a(chain.request().i().a("accesstoken", ChatClient.accessToken).b());
                        }
                    })
                    .c(new c_2(context.getCacheDir(), 25*1024*1024)).b();
                t_2.b_2 configBuilder = new t_2.b_2(context)
                    .b(new s_2(client));
                imageLoader = configBuilder.a();
            }
        }
        return imageLoader;
    }
}
