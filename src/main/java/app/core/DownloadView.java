/*
 * A list row that shows a description and, on its download button, saves the file at shareText
 * into the public Downloads folder through FileDownloadTask. shareText and fileName are read only
 * when the button is tapped, so the setters may run any time before that.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.solroro.groupnet.MyApplication;

public class DownloadView extends RelativeLayout
{
	public TextView descriptionView;
	public String shareText = "";
	public String fileName = "";
	public DownloadView(Context context) {
		super(context);
		inflateViews();
	}
	
	public final void inflateViews() {
		View view = View.inflate(this.getContext(), R.layout.list_item_download, this);
		descriptionView = (TextView)view.findViewById(R.id.description);
		view.findViewById(R.id.download).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
	}
	
	public void setDescription(String text){
		descriptionView.setText(text);
	}
	
	public void setShareText(String text){
		shareText = text;
	}
	
	public void setFilename(String name){
		fileName = name;
	}
	
	/**
	 * The click is logged first only when the stored flag enableDownloadClickLogFlag is on.
	 * fileName is only a prefix here, which the task turns into a name not yet taken in the
	 * folder.
	 */
	public final void startDownload(){
		boolean enableLog = MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableDownloadClickLogFlag", false);
			if(enableLog)
			{
				ChatClient.instance.addDownloadClickLog(0, shareText);
			}
	    FileDownloadTask task = new FileDownloadTask(this.getContext(), shareText, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), fileName, true);
	    task.executeOnExecutor(FileDownloadTask.executor);
	}
}
