/*
 * Opens the action menu for a tapped cloud file, unless the file is marked as downloading; in that
 * case the tap only clears the mark. The menu labels are built in a fixed order that the switch in
 * CloudFileActionMenuListener relies on. The download URL and file type are computed here and
 * passed along with the file.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileUtils;

import model.CloudFile;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class CloudFileItemClickListener implements FileAdapter.OnItemClickListener {
    final CloudFileActivity activity;

    public CloudFileItemClickListener(CloudFileActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(View view, Object object) {
        CloudFile cloudFile = (CloudFile)object;
        // A tap on a downloading file sets the flag back to false and shows no menu.
        if (cloudFile.attachmentState.downloading){

            cloudFile.attachmentState.downloading = false;
            return;
        }

        // With path "p" and uuid "u", the URL is the server URL, then the upload path, then
        // "mediafile/p/u".
        String url = ChatClient.currentServerUrl + ChatClient.uploadPath +"mediafile/"+cloudFile.path+"/"+cloudFile.uuid;
        // Index order must match the cases in CloudFileActionMenuListener.onClick: 0 send, 1 open,
        // 2 download, 3 delete.
        String[] items = new String[]{activity.getResources().getString(AppResourceIds.sendToChat), activity.getResources().getString(AppResourceIds.openFile), activity.getResources().getString(AppResourceIds.download), activity.getResources().getString(AppResourceIds.delete)};
        int fileType = FileUtils.getFileType(cloudFile.fileName);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, new CloudFileActionMenuListener(CloudFileItemClickListener.this, fileType, cloudFile, url));
        builder.show();
    }
}
