/*
 * Cancel handler for the cloud-file delete prompt; clicking it runs no code, so the file is left
 * in place and the dialog closes.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class CloudFileDeleteCancelListener implements DialogInterface.OnClickListener {

    private final CloudFileActionMenuListener actionMenu;

    public CloudFileDeleteCancelListener(CloudFileActionMenuListener actionMenu) {
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

    }

};
