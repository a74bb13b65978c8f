/*
 * Shows an image in one of two modes. When an "imageUri" extra is given, the image is compressed
 * to a file and shown with zoom support, and the menu action returns that path and the
 * original-photo flag to the caller. Otherwise the "url" and "filename" extras name a remote item
 * that the menu action downloads to the public Downloads folder. filePath being non-null marks the
 * first mode and drives both the menu label and the action. onPause schedules the ChatClient
 * alarm, and onResume cancels it and connects the socket.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileDownloadTask;
import app.core.FileUtils;
import app.core.ImageLoaderHolder;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import imageloader.ImageLoadCallback;
import model.FileInfo;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class PhotoActivity extends AppCompatActivity
{
    /**
     * Set only when the "imageUri" extra is present.
     */
    private Uri imageUri;
    private ProgressDialog progressDialog;
    private String mediaId = "";
    private String fileName = "";
    /**
     * Non-null only in preview mode, after the image was compressed to a file.
     */
    private String filePath;
    /**
     * Flipped by toggleButton and sent back with the chosen photo.
     */
    private Boolean uploadOriginal = Boolean.valueOf(false);
    private ImageView photoView;
    private PhotoViewAttacher photoAttacher;
    private ImageView toggleButton;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_photo);
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getResources().getString(AppResourceIds.loadingMessage));
        // Dismissed when the image loads or when there is no image; on error it stays until the user cancels it.
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
        this.photoView = (ImageView) this.findViewById(ViewIds.photo_view);

        // The launching intent must carry extras, since getExtras() is used without a null check.
        if (this.getIntent().getExtras().containsKey("imageUri")) {
            this.imageUri = Uri.parse(this.getIntent().getExtras().getString("imageUri"));
        }
        // Missing "url" or "filename" leaves the empty-string defaults.
        this.mediaId = this.getIntent().getExtras().getString("url", this.mediaId);
        this.fileName = this.getIntent().getExtras().getString("filename", this.fileName);

        if (this.imageUri != null) {
            this.setTitle(this.getResources().getString(AppResourceIds.photoPreviewTitle));

            // The compressed file's path is what gets shown and later returned.
            FileInfo fileInfo = FileUtils.compressImageUriKeepSize(this.imageUri);
            this.filePath = fileInfo.path;

            ImageLoaderHolder.getImageLoader(this).load(new File(fileInfo.path)).into(this.photoView, new ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    // The attacher is created once the image is in place, adding zoom and pan to
                    // photoView.
                    PhotoActivity.this.photoAttacher = new PhotoViewAttacher(PhotoActivity.this.photoView);
                    PhotoActivity.this.progressDialog.dismiss();
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } else {
            this.progressDialog.dismiss();
        }

        this.toggleButton = (ImageView)this.findViewById(ViewIds.toggle_button);
        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the flag and swaps the checkbox icon to match.
                if (PhotoActivity.this.uploadOriginal.booleanValue()) {
                    PhotoActivity.this.uploadOriginal = Boolean.valueOf(false);
                    PhotoActivity.this.toggleButton.setImageResource(DrawableIds.ic_checkbox_off);
                } else {
                    PhotoActivity.this.uploadOriginal = Boolean.valueOf(true);
                    PhotoActivity.this.toggleButton.setImageResource(DrawableIds.ic_checkbox_on);
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(MenuIds.photo_menu, menu);

        // Runs after onCreate has set filePath, so the label matches the mode.
        if (this.filePath != null) {
            menu.getItem(0).setTitle(this.getResources().getString(AppResourceIds.usePhotoTitle));
        } else {
            menu.getItem(0).setTitle(this.getResources().getString(AppResourceIds.downloadTitle));
        }

        return true;
    }

    protected void onDestroy()
    {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == ViewIds.action_download) {
            if (this.filePath != null) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("path", this.filePath);
                returnIntent.putExtra("uploadOriginalPhotoFlag", this.uploadOriginal);
                // A custom result code of 1999, not RESULT_OK, carries the path and the flag, so
                // the caller must check for it.
                this.setResult(1999, returnIntent);
                this.finish();
            } else {
                // Logs the click only when the "enableDownloadClickLogFlag" preference in "DATA"
                // is true; the key is mediaId and fileName joined by "_", e.g. "m1" and "a.jpg"
                // give "m1_a.jpg".
                boolean enableDownloadClickLogFlag = MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableDownloadClickLogFlag", false);
                if (enableDownloadClickLogFlag) {
                    ChatClient.instance.addDownloadClickLog(0, this.mediaId + "_" + this.fileName);
                }

                FileDownloadTask downloadTask = new FileDownloadTask(this, this.mediaId, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), this.fileName, true);
                // Runs on FileDownloadTask's own executor rather than the default one.
                downloadTask.executeOnExecutor(FileDownloadTask.executor);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause()
    {
        super.onPause();
        // Paired with onResume: the alarm is scheduled while the screen is in the background.
        ChatClient.instance.scheduleNextAlarm();
    }

    protected void onResume()
    {
        super.onResume();
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
    }
}
