/*
 * Declares a broadcast receiver whose onReceive ignores every intent it is given.
 */
package tw.com.solroro.groupnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
