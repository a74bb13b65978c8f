// Stand-in for com.abedelazizshe.lightcompressorlibrary.VideoCompressor (LightCompressor, not
// served from Maven Central). It does not re-encode: on a worker thread it copies each video into
// the storage folder under the configured name, reporting progress as it copies, and reports
// start, success (size and path of the output) or failure on the main thread, as the library does.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies each video byte for byte instead of re-encoding it as LightCompressor does, so the
 * quality, bitrate, audio, resizing and streamable settings have no effect on the output, which is
 * as large as the input.
 */
public final class VideoCompressor {
    private VideoCompressor() {
    }

    public static void start(final Context context, final List<Uri> uris, final boolean isStreamable,
                             final StorageConfiguration storageConfiguration, final Configuration configureWith,
                             final CompressionListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < uris.size(); i++) {
                    final int index = i;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart(index);
                        }
                    });
                    try {
                        // Only an app-specific folder is read here, and any other
                        // StorageConfiguration fails this cast; LightCompressor also accepts other
                        // storage configurations.
                        File folder = new File(((AppSpecificStorageConfiguration) storageConfiguration).folderPath);
                        folder.mkdirs();
                        final File out = new File(folder, configureWith.videoNames.get(index));
                        copy(context, uris.get(index), out, index, listener);
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(index, out.length(), out.getAbsolutePath());
                            }
                        });
                    } catch (final Exception e) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(index, String.valueOf(e.getMessage()));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    static void copy(Context context, Uri uri, File out, int index, CompressionListener listener) throws Exception {
        long total = "file".equals(uri.getScheme()) ? new File(uri.getPath()).length() : -1;
        InputStream in = "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        try (InputStream input = in; OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            long done = 0;
            int n;
            while ((n = input.read(buffer)) > 0) {
                os.write(buffer, 0, n);
                done += n;
                if (total > 0)
                    listener.onProgress(index, done * 100f / total);
            }
        }
        listener.onProgress(index, 100f);
    }
}
