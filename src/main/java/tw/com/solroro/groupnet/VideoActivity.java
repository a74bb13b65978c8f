/*
 * Streams a video from the url extra in a VideoView, sending the client's access token as a
 * request header. A cancelable loading dialog stays up until playback is prepared. The filename
 * extra is kept for the menu's download action, which saves the same url into the public Downloads
 * folder through FileDownloadTask. onResume cancels the ChatClient alarm and reconnects its
 * socket, and onPause schedules the next alarm.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileDownloadTask;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class VideoActivity extends AppCompatActivity {
    public String url = "";
    public String fileName = "";
    public VideoView videoView;
    public ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityVideo);

        setTitle(getResources().getString(AppResourceIds.videoTitle));

        progressDialog = new ProgressDialog(VideoActivity.this);
        progressDialog.setMessage(getResources().getString(AppResourceIds.loading));
        // Cancelable, so the user can close it before preparation ends; playback still starts once
        // prepared.
        progressDialog.setCancelable(true);
        progressDialog.show();

        videoView = (VideoView) findViewById(ViewIds.videoView);

        // An intent with no extras makes getExtras return null, and this line then throws.
        url = getIntent().getExtras().getString("url");
        fileName = getIntent().getExtras().getString("filename");

        Map<String, String> headers = new HashMap<String, String>();
        // Passed along with the URI, so the stream request carries ChatClient.accessToken under
        // the header name accessToken.
        headers.put("accessToken", ChatClient.accessToken);

        Uri videoUri = Uri.parse(url);
        videoView.setVideoURI(videoUri, headers);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Plays once. Start and dismissal wait for preparation, so the dialog covers the
                // buffering time.
                mp.setLooping(false);
                videoView.start();
                // Dismiss the progress dialog
                progressDialog.dismiss();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.videoMenu, menu);
        return true;
    }
    @Override
    public void onDestroy(){
        // Closes a dialog still showing, for example when the screen is left before the video is
        // prepared.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == ViewIds.actionDownload) {
            // Runs on FileDownloadTask's executor and writes fileName into the public Downloads
            // directory, fetching the same url that is being played.
            new FileDownloadTask(this, url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName, true).executeOnExecutor(FileDownloadTask.executor);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause(){
        super.onPause();
        // Pairs with onResume, which cancels this alarm and reconnects the socket when the screen
        // returns.
        ChatClient.instance.scheduleNextAlarm();

    }
    @Override
    public void onResume(){
        super.onResume();
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
    }
}
