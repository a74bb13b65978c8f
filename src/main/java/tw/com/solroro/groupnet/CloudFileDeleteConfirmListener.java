/*
 * Confirm handler for the cloud-file delete prompt. It asks the owning CloudFileActivity to delete
 * the chosen file by its fid, and that activity then reloads the list.
 */
package tw.com.solroro.groupnet;

import android.content.DialogInterface;

public class CloudFileDeleteConfirmListener implements DialogInterface.OnClickListener {

    private final CloudFileActionMenuListener actionMenu;

    public CloudFileDeleteConfirmListener(CloudFileActionMenuListener actionMenu) {
        this.actionMenu = actionMenu;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        CloudFileActivity.requestDeleteFile(actionMenu.itemListener.activity, actionMenu.cloudFile.fid);
    }

};
