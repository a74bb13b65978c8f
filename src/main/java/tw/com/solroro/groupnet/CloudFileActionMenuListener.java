/*
 * Carries out the option chosen from a cloud file's menu. The option index follows the label order
 * built in CloudFileItemClickListener: 0 send to chat, 1 open, 2 download, 3 delete. Sending and
 * deleting each show a second confirm/cancel dialog whose handlers get this object to read the
 * file, its type and the owning activity. Opening and downloading mark the file as downloading and
 * start a FileDownloadTask into the public Downloads directory on the shared FileDownloadTask
 * executor.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileDownloadTask;

import model.CloudFile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public class CloudFileActionMenuListener implements DialogInterface.OnClickListener {

    /**
     * Package-visible so the confirm and cancel listeners created here can read the activity, file
     * and type through this object.
     */
    final CloudFileItemClickListener itemListener;
    final int fileType;
    final CloudFile cloudFile;
    final String url;

    public CloudFileActionMenuListener(CloudFileItemClickListener itemListener, int fileType, CloudFile cloudFile, String url){
        this.itemListener = itemListener;
        this.fileType = fileType;
        this.cloudFile = cloudFile;
        this.url = url;
    }

    /**
     * Keeps only the last path segment of the stored name, so "docs/report.pdf" yields
     * "report.pdf". An empty result, ".", or ".." falls back to the file's uuid, so such names are
     * never used as the local file name.
     */
    private String localFileName(){
        String name = new File(String.valueOf(cloudFile.fileName)).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")){
            name = cloudFile.uuid;
        }
        return name;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch(which){
            case 0:
            {

                final AlertDialog.Builder builder = new AlertDialog.Builder(itemListener.activity);

                builder.setTitle(itemListener.activity.getResources().getString(AppResourceIds.sendFilePrompt));

                builder.setPositiveButton(itemListener.activity.getResources().getString(AppResourceIds.confirm), new CloudFileReplyConfirmListener(CloudFileActionMenuListener.this));

                builder.setNegativeButton(itemListener.activity.getResources().getString(AppResourceIds.cancel), new CloudFileReplyCancelListener(CloudFileActionMenuListener.this));

                builder.show();
            }
            break;
            case 1:
            {

                // The flag is set before the task starts; while it is true, a tap on the row
                // clears it in CloudFileItemClickListener instead of reopening this menu.
                cloudFile.attachmentState.downloading = true;
                new FileDownloadTask(itemListener.activity, url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), localFileName(), cloudFile.attachmentState, CloudFileActivity.getFileAdapter(itemListener.activity)).executeOnExecutor(FileDownloadTask.executor);
            }
            break;
            case 2:
            {
                // A download click is logged through ChatClient only when the
                // enableDownloadClickLogFlag preference is true; the preference reads as false
                // when it is unset.
                if (MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE).getBoolean("enableDownloadClickLogFlag", false)){
                    ChatClient.instance.addDownloadClickLog(0, cloudFile.uuid);
                }

                cloudFile.attachmentState.downloading = true;
                // Differs from the open case only by the extra true argument to FileDownloadTask.
                new FileDownloadTask(itemListener.activity, url, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), localFileName(), true, cloudFile.attachmentState, CloudFileActivity.getFileAdapter(itemListener.activity)).executeOnExecutor(FileDownloadTask.executor);
            }
            break;
            case 3:
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(itemListener.activity);

                builder.setTitle(itemListener.activity.getResources().getString(AppResourceIds.deleteFilePrompt));

                builder.setPositiveButton(itemListener.activity.getResources().getString(AppResourceIds.confirm), new CloudFileDeleteConfirmListener(CloudFileActionMenuListener.this));

                builder.setNegativeButton(itemListener.activity.getResources().getString(AppResourceIds.cancel), new CloudFileDeleteCancelListener(CloudFileActionMenuListener.this));

                builder.show();
            }
            break;
        }
    }
}
