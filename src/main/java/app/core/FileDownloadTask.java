/*
 * Downloads one URL on a worker thread, sending the accesstoken header, and writes the bytes
 * either to the app cache or to the public Downloads area, then acts on the outcome on the main
 * thread. doInBackground opens the connection and passes the stream to writeStream, which picks
 * the destination and records failed, cancelled, outputFile and outputUri. onPostExecute reads
 * those fields to delete a partial file, show a toast or open the file in a viewer. With an
 * AttachmentState and adapter attached, writeStream writes progress.percent and publishes it so
 * the adapter redraws, and clearing progress.downloading elsewhere stops the copy.
 */
package app.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import model.AttachmentState;
import tw.com.solroro.groupnet.MyApplication;

public class FileDownloadTask extends AsyncTask
{
	public final int MAX_FILE_INDEX	= 9999;
	/**
	 * Set from the response; -1 when the server gives no length.
	 */
	public int			contentLength	= -1;
	public Context		context;
	public AttachmentState		progress;
	public RecyclerView.Adapter	adapter;
	public String		url;
	public String fileName;
	public String directory;
	public Uri outputUri;
	public File outputFile;
	public boolean toDownloads = false;
	public boolean failed = false;
	public boolean cancelled = false;
	public boolean progressShown = false;
    public boolean legacyStorage = false;
	public boolean showMessage = false;

	/**
	 * Threads are named "AsyncTask #1", "AsyncTask #2" and so on, counting across the whole
	 * process.
	 */
	public static final ThreadFactory threadFactory = new ThreadFactory() {
		public final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
		}
	};

	public static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Core and maximum size both equal the processor count and the queue holds 10, so on a 4-core
	 * device 4 downloads run and 10 wait; a fifteenth submission while all are busy is refused by
	 * the default rejection policy, which throws RejectedExecutionException.
	 */
	public static final Executor executor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 60, TimeUnit.SECONDS, workQueue, threadFactory);

	/**
	 * Cache download with a progress row; whenever adapter is set, progress must be non-null too,
	 * because writeStream writes progress.percent in that case.
	 */
	public FileDownloadTask(Context context, String url, String directory, String prefix, AttachmentState progress, RecyclerView.Adapter adapter) {
		this(context, url, directory, prefix);
		this.progress = progress;
		this.adapter = adapter;
	}

	/**
	 * Writes into MyApplication.cachePath under safeFilename unchanged, creating only the last
	 * folder level when absent; legacyStorage sends writeStream down the FileProvider branch.
	 */
	public FileDownloadTask(Context context, String url, String externalPath, String safeFilename) {
		super();
		this.context = context;
		this.url = url;
		this.legacyStorage = true;
		this.directory = MyApplication.cachePath;
		this.fileName = safeFilename;
		File folder = new File(this.directory);
		if (!folder.exists()) folder.mkdir();
		scanDirectory(folder);
	}

	/**
	 * The name is made unique against files already in directory, which must be assigned first
	 * because uniqueFileName reads it. Passing true also sets showMessage.
	 */
	public FileDownloadTask(Context context, String url, String directory, String prefix, boolean toDownloads) {
		this.context = context;
		this.url = url;
		this.directory = directory;
		this.fileName = uniqueFileName(prefix);
		this.showMessage = toDownloads;
		if (toDownloads)
			this.toDownloads = true;
	}

	public FileDownloadTask(Context context, String url, String directory, String prefix, boolean toDownloads, AttachmentState progress, RecyclerView.Adapter adapter) {
		this(context, url, directory, prefix, toDownloads);
		this.progress = progress;
		this.adapter = adapter;
	}

	/**
	 * Any exception from opening or reading sets failed, and the input stream is closed in finally
	 * while writeStream closes its own output. The return value is always null.
	 */
	@Override
	public Object doInBackground(Object... args) {
		InputStream httpStream = null;

		try {
			URL url = new URL(this.url);
			URLConnection connection = url.openConnection();
			connection.addRequestProperty("accesstoken", ChatClient.accessToken);
			contentLength = connection.getContentLength();
			httpStream = connection.getInputStream();
			if (httpStream != null) {
				writeStream(httpStream);
			}
			else {
				failed = true;
			}
		}
		catch (Exception ex) {
			failed = true;
			ex.printStackTrace();
		}
		finally {
			if (httpStream != null) {
				try { httpStream.close(); } catch (Exception e) { }
			}
		}
		return null;
	}

    /**
     * Returns early with failed set when no destination can be made; otherwise copies in 1 KB
     * chunks until read reports the end of the stream.
     */
    public final void writeStream(InputStream input) {
        OutputStream output = null;
        try {
			ContentValues values = new ContentValues();
            // App cache, or Downloads before Android 10: write the file through the FileProvider
            if (legacyStorage || (toDownloads && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
				// findFile returns null when the name resolves outside directory, for example
				// "../x", or when directory is missing.
				this.outputFile = FileUtils2.findFile(this.directory, this.fileName);
				if (this.outputFile == null) {
					failed = true;
					return;
				}
				this.outputUri = FileProvider.getUriForFile(this.context, "tw.com.solroro.groupnet.provider", this.outputFile);
				// The grant goes to this app's own package so its content resolver may open the
				// FileProvider URI for writing.
				this.context.grantUriPermission(this.context.getPackageName(), this.outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				output = this.context.getContentResolver().openOutputStream(this.outputUri);
            }
            // Android 10 and later: add an entry to the MediaStore Downloads collection
            else if (toDownloads && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only this branch fills outputUri from MediaStore, and outputFile stays null, so
                // the media scan further down is skipped and a cancelled download is removed
                // through the content resolver.
                Uri collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.fileName);
				String extension = FileUtils.getFileExtension(this.fileName);
				String mimeType;
				if (extension.equals("doc"))
					mimeType = "application/msword";
				else if (extension.equals("docx"))
					mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				else if (extension.equals("docm"))
					mimeType = "application/vnd.ms-word.document.macroEnabled.12";
				else if (extension.equals("xls"))
					mimeType = "application/vnd.ms-excel";
				else if (extension.equals("xlsx"))
					mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				else if (extension.equals("xlsm"))
					mimeType = "application/vnd.ms-excel.sheet.macroEnabled.12";
				else if (extension.equals("ppt"))
					mimeType = "application/vnd.ms-powerpoint";
				else if (extension.equals("pptx"))
					mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				else if (extension.equals("pptm"))
					mimeType = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
				else if (extension.equals("txt") || extension.equals("csv"))
					mimeType = "text/plain";
				else if (extension.equals("bmp") || extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif"))
					mimeType = "image/*";
				else if (extension.equals("mp4"))
					mimeType = "video/*";
				else if (extension.equals("mp3") || extension.equals("wav") || extension.equals("aac") || extension.equals("aiff"))
					mimeType = "audio/*";
				else if (extension.equals("pdf"))
					mimeType = "application/pdf";
				else
					mimeType = "*/*";
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                this.outputUri = this.context.getContentResolver().insert(collection, values);
                output = context.getContentResolver().openOutputStream(this.outputUri);
            }
            else {
                // No destination fits this combination of flags.
                failed = true;
                return;
            }

            if (output == null) return;
            if(adapter != null) {
                progress.percent = 0;
                publishProgress(0);
            }
            int total = contentLength > 0 ? contentLength : -1;
            long time = 0;
            int count = 0;
            byte[] buffer = new byte[1024];
            int read;
            while((read = input.read(buffer)) > 0) {
            	// the attachment was deactivated: stop and report cancellation
            	if (progress != null && !progress.downloading) {
					// The partial output is kept for now and deleted by onPostExecute, which runs
					// after doInBackground returns.
					cancelled = true;
            		output.flush();
            		output.close();
                    progress.percent = -1;
					publishProgress(-1);
					return;
            	}
                long curTime = System.currentTimeMillis();
				// Publishes at most every 2 seconds; time starts at 0, so the first chunk always
				// publishes, and count excludes the current chunk. Example: 512000 of a total
				// 1024000 bytes counted gives (512000 / 1024000) * 100 = 50.
				if(adapter != null && curTime - time > 2000) {
					time = curTime;
					progress.percent = (int)((double)count / total * 100);
					publishProgress(progress.percent);
				}
                output.write(buffer, 0, read);
                count += read;
            }
            output.flush();
            output.close();
			// 100 marks completion; one second later -1 is published from the main looper through
			// publishProgressValues, the same value a cancelled download ends with.
			if (adapter != null) {
                progress.percent = 100;
                progress.downloading = false;
				publishProgress(100);
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				    @Override
                    public void run() {
						progress.percent = -1;
						publishProgressValues(FileDownloadTask.this, new Object[] { progress.percent });
				    }}, 1000);
			}
            // Only a Downloads file written through the file branch, below Android 10, has
            // outputFile set here, so only such files go to the media scanner.
            if (this.toDownloads && this.outputFile != null){
                MediaScannerConnection.scanFile(
                    this.context,
                    new String[] { this.outputFile.getAbsolutePath() },
                    null,
                    null
                );
            }
        }
        catch (Exception ex) {
            // failed makes onPostExecute show the failure toast; whatever was written before the
            // error stays.
            failed = true;
            if (output != null) {
                try { output.close(); } catch (Exception e) { }
            }
            ex.printStackTrace();
        }
	}

	/**
	 * Each round rebuilds from the original name, so suffixes never stack. "report.pdf" becomes
	 * "report (1).pdf", then "report (2).pdf", and so on. The loop stops at 9998 even if that name
	 * exists. A name without "." gets the number at its end: "README" becomes "README (1)".
	 */
	public final String uniqueFileName(String filename) {
		String result = filename;
		int i = 1;
		int dot = filename.lastIndexOf(".");
		// The extension keeps its dot, so "report.pdf" yields ".pdf" and "README" yields an empty
		// extension.
		String extension = dot < 0 ? "" : filename.substring(dot, filename.length());
		while (i < 9999 && fileExists(this.directory, result)) {
			result = filename.replaceAll(extension + "$", " (" + String.valueOf(i) + ")" + extension);
			++i;
		}
		return result;
	}

    /**
     * Also false when directory is missing, since findFile then returns null.
     */
    public static boolean fileExists(String directory, String filename) {
		File file = FileUtils2.findFile(directory, File.separator + filename);
		return file != null && file.exists();
	}

	public final void scanDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					scanDirectory(files[i]);
				} else {
					files[i].getAbsolutePath();
				}
			}
		}
	}

	@Override
	public void onPostExecute(Object result) {
		// Cancellation is checked before failure and removes what writeStream left, choosing the
		// file or the MediaStore entry by the same test writeStream used.
		if (this.cancelled) {
            if (legacyStorage || (toDownloads && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
				if (this.outputFile != null && this.outputFile.exists()) {
					this.outputFile.delete();
				}
            }
            else if (toDownloads && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (this.outputUri != null) {
					this.context.getContentResolver().delete(this.outputUri, null, null);
				}
            }
            else {
                return;
            }
			return;
		}
		if (this.failed) {
			Toast.makeText(this.context, R.string.downloadFailed, Toast.LENGTH_SHORT).show();
			return;
		}
		// Downloads to the public folder end here with the directory path in the toast; only other
		// tasks go on to open the file.
		if (this.showMessage) {
			Toast.makeText(this.context, context.getResources().getString(R.string.downloadSaved) + " " + this.directory, Toast.LENGTH_SHORT).show();
			return;
		}

        Intent intent = new Intent();
        // The grant flags let the viewer read and write the FileProvider URI attached below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
		// This mapping is coarser than writeStream's: every Word, Excel and PowerPoint extension
		// maps to one type per family, e.g. "docx" to application/msword.
		String extension = FileUtils.getFileExtension(fileName);
		String mimeType = "";
		if (extension.equals("doc") || extension.equals("docx") || extension.equals("docm"))
			mimeType = "application/msword";
		else if (extension.equals("xls") || extension.equals("xlsx") || extension.equals("xlsm"))
			mimeType = "application/vnd.ms-excel";
		else if (extension.equals("ppt") || extension.equals("pptx") || extension.equals("pptm"))
			mimeType = "application/vnd.ms-powerpoint";
		else if (extension.equals("txt") || extension.equals("csv"))
			mimeType = "text/plain";
		else if (extension.equals("bmp") || extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg") || extension.equals("gif"))
			mimeType = "image/*";
		else if (extension.equals("mp4"))
			mimeType = "video/*";
		else if (extension.equals("mp3") || extension.equals("wav") || extension.equals("aac") || extension.equals("aiff"))
			mimeType = "audio/*";
		else if (extension.equals("pdf"))
			mimeType = "application/pdf";
		else
			mimeType = "*/*";

		// Every branch above sets a non-empty type, so the data URI is always attached; the file
		// is rebuilt from directory and fileName.
		if (!mimeType.equals("")) {
			File outputFile2 = FileUtils2.buildFile(this.context, this.directory, this.fileName);
			Uri outputUri2 = FileProvider.getUriForFile(this.context, "tw.com.solroro.groupnet.provider", outputFile2);
			intent.setDataAndType(outputUri2, mimeType);
		}
		
		try {
			this.context.startActivity(intent);
		} 
		catch (ActivityNotFoundException e) {
			// With no viewer installed, the dialog offers the store page of an office viewer app,
			// falling back to the web store page when no store app can open the market link.
			new AlertDialog.Builder(this.context)
			.setTitle(this.context.getResources().getString(R.string.genericErrorTitle))
			.setMessage(this.context.getResources().getString(R.string.errorInstallInfraware))
			.setPositiveButton(this.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.infraware.office.link")));
					} 
					catch (ActivityNotFoundException e) {
						//perhaps the device doesn't have Play Store installed
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.infraware.office.link&hl=zh_TW")));
					}
				}
			})
			.setNegativeButton(this.context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		}
    }

	@Override
	public void onProgressUpdate(Object... values) {
		// Every update redraws the whole adapter, which reads progress.percent itself rather than
		// the published values.
		super.onProgressUpdate(values);
        String msg = values.toString();
		if (!this.progressShown) {
			this.progressShown = true;
		}
        if(adapter != null) {
        	adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Static accessors to the task's context, progress and publishProgress.
	 */
	public static Context getContext(FileDownloadTask task){
		return task.context;
	}

	public static AttachmentState getProgress(FileDownloadTask task){
		return task.progress;
	}

	public static void publishProgressValues(FileDownloadTask task, Object[] values){
		task.publishProgress(values);
	}
}
