/*
 * Cancel handler for the send-to-chat prompt; clicking it runs no code, so nothing is sent and the
 * cloud file screen stays open.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class CloudFileReplyCancelListener implements DialogInterface.OnClickListener {

    private final CloudFileActionMenuListener actionMenu;

    public CloudFileReplyCancelListener(CloudFileActionMenuListener actionMenu) {
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

    }

};
