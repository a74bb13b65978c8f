// Stand-in for com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity (nguyenhoanglam
// ImagePicker, not served from Maven Central): lets the user pick pictures with the system's
// document picker and returns them as "ImagePickerImages", honouring the config's multi-select,
// video and maximum count.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;

import java.util.ArrayList;

public class ImagePickerActivity extends Activity {
    static final int PICK = 1;
    ImagePickerConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra("ImagePickerConfig");
        if (config == null)
            config = new ImagePickerConfig();
        if (config.title != null && !config.title.equals(""))
            setTitle(config.title);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType(config.videoEnabled ? "*/*" : "image/*");
            if (config.videoEnabled)
                pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.multiSelect);
            startActivityForResult(pick, PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK)
            return;
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // The system picker does not stop the user at maxCount, so URIs past the limit are dropped
        // here in the order they arrive. The real ImagePicker stops extra picks in its own gallery
        // grid instead.
        int limit = config.multiSelect ? config.maxCount : 1;
        ArrayList<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            if (images.size() >= limit)
                break;
            images.add(new Image(uri, displayName(uri)));
        }
        Intent result = new Intent();
        result.putParcelableArrayListExtra("ImagePickerImages", images);
        setResult(RESULT_OK, result);
        finish();
    }

    String displayName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return cursor.getString(0);
            } catch (RuntimeException ignored) {
            }
        }
        return uri.getLastPathSegment();
    }
}
