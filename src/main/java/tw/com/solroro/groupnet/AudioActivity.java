/*
 * Plays a media stream whose URL arrives in the launching intent, sending the chat session's
 * access token as a request header, and shows a loading dialog until the player is prepared. The
 * options menu offers a download of the same URL into the public Downloads folder under the given
 * file name. Pausing and resuming the screen hands control between a scheduled alarm and the live
 * socket connection on the shared ChatClient instance.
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

public class AudioActivity extends AppCompatActivity {

    /**
     * Shown in onCreate and dismissed either when playback is prepared or when the activity is
     * destroyed, whichever comes first.
     */
    public ProgressDialog progressDialog;
    public VideoView videoView;
    /**
     * Set from intent extras in onCreate; url is used for both playback and the download action,
     * and fileName only names the downloaded file.
     */
    public String url = "";
    public String fileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityAudio);


        this.setTitle(this.getResources().getString(AppResourceIds.audioTitle));

        progressDialog = new ProgressDialog(this);
        // show it
        progressDialog.setMessage(this.getResources().getString(AppResourceIds.loadingMessage));
        // Cancelable, so the user can close the dialog while buffering without stopping the
        // stream.
        progressDialog.setCancelable(true);
        progressDialog.show();

        videoView = (VideoView) findViewById(ViewIds.videoView);

        // The launching intent must carry the "url" and "filename" extras.
        url = getIntent().getExtras().getString("url");
        fileName = getIntent().getExtras().getString("filename");

        // the stream request carries the session's access token
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("accessToken", ChatClient.accessToken);

        Uri uri=Uri.parse(url);
        // The header map goes with the stream request, so the server sees the same token the
        // socket session uses.
        videoView.setVideoURI(uri, headers);
        MediaController mediaController =new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Playback starts only after preparation, which keeps the loading dialog up for the whole
        // buffering time.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(false); // Set looping
                videoView.start();
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.audioMenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Guards the case where the activity is closed before onPrepared ran, so the dialog would
        // still be on screen.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.actionDownload) { // 下載
            // Runs on the task's shared executor; the file is written to the public Downloads
            // directory under fileName.
            new FileDownloadTask(AudioActivity.this, url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName, true)
                    .executeOnExecutor(FileDownloadTask.executor);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume: while this screen is in the background an alarm is scheduled
        // instead of keeping the socket.
        ChatClient.instance.scheduleNextAlarm();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The alarm is cancelled before reconnecting, so the two do not run side by side.
        ChatClient.instance.cancelAlarm();
        ChatClient.instance.connectSocket();
    }
}
