package tw.com.solroro.groupnet.Common;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Wraps one MediaPlayer created from a raw resource and plays it once or in a loop.
 */
public class SoundPlayer {
    public Context context;
    public MediaPlayer player;

    public SoundPlayer(Context context, int resId) {
        this.context = context;
        // MediaPlayer.create returns null when the resource cannot be prepared, and play then does
        // nothing.
        this.player = MediaPlayer.create(context, resId);
    }

    public void play(boolean isLoop) {
        if (this.player == null) {
            return;
        }

        this.player.setLooping(isLoop);
        this.player.start();
    }

    /**
     * After release the player is null, so further play calls and repeated releases do nothing.
     */
    public synchronized void release() {
        if (this.player != null) {
            try {
                // stop throws when the player is in a state that cannot be stopped; the error is
                // logged and release still runs.
                this.player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            this.player.release();
            this.player = null;
        }
    }
}
