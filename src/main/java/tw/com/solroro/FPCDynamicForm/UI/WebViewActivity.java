/*
 * Hosts a WebView that opens a page named by intent extras: either a direct "url", or a "jsondata"
 * object whose "link" is first passed through getDisposableToken to get the address to load. A
 * replacement WebViewClient records whether history allows going back and refreshes the options
 * menu, whose first item it shows or hides. A WebChromeClient drives the progress bar through the
 * shared loadstate flag and sends page file-picker requests to an image picker opened with request
 * code 10000, whose result onActivityResult hands to whichever stored ValueCallback is pending.
 * Downloads started by the page check storage permissions, fetch the file with OkHttp into a
 * download folder on external storage, then try to open it through a FileProvider content Uri.
 */
package tw.com.solroro.FPCDynamicForm.UI;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.solroro.FPCDynamicForm.Interface.ObjectCallback;
import tw.com.solroro.FPCDynamicForm.R;

public class WebViewActivity extends CommonActivity {

    /**
     * Request code for the storage permission request, kept apart from the file chooser code
     * 10000.
     */
    public static final int REQUEST_FILE_PERMISSION = 5;
    public String url = "";
    public WebView webview;
    public Uri uri = null;
    /**
     * Mirrors webview.canGoBack() after each finished page and on resume; onCreateOptionsMenu
     * reads it to decide whether the back item is visible.
     */
    public Boolean cangoback = false;
    public Context context;

    /**
     * Setting loadstate to true here means that, after a configuration change, the progress
     * callbacks in onCreate no longer show or hide the bar.
     */
    public void onConfigurationChanged(Configuration paramConfiguration) {
        this.loadstate = true;
        super.onConfigurationChanged(paramConfiguration);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_activity_web_view);
        context = this;
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.aar_backgroundcolor));

        url = getIntent().getExtras().getString("url");
        CreateProgressBar(context);
        String title = getIntent().getExtras().getString("title");
        if (title != null) {
            setTitle(title);
        }
        String json = getIntent().getExtras().getString("jsondata");
        webview = findViewById(R.id.webview);

        // Copied into a final local so the anonymous callback below can read it; loading only when
        // it is null leaves a recreated activity to the state restored in onRestoreInstanceState.
        final Bundle savedInstanceState2 = savedInstanceState;
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // This client is replaced later in onCreate by the anonymous one below; only the download
        // listener set next stays as it is.
        webview.setWebViewClient(new WebViewClient());
        webview.setDownloadListener(new MyWebViewDownLoadListener());


        // A direct "url" extra takes precedence over "jsondata"; when both are null no page is
        // loaded.
        if (url != null) {

            if (savedInstanceState == null) {
                webview.loadUrl(url);
            }
        } else if (json != null) {
            try {
                // The JSON must carry "link" and "title"; a missing key throws JSONException,
                // which is caught below, and then nothing is loaded.
                JSONObject fileobj = new JSONObject(json);
                String murl = fileobj.getString("link");
                setTitle(fileobj.getString("title"));

                // The callback's Object is cast to String and loaded; runOnUiThread is used
                // because the callback may arrive off the main thread, and WebView must be driven
                // from the UI thread.
                getDisposableToken(murl, new ObjectCallback() {
                    public void returnObject(final Object url) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (savedInstanceState2 == null) {
                                    webview.loadUrl((String) url);
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        /*在app中开启网页内部跳转*/
        webview.setWebViewClient(new WebViewClient() {
            // Address of the most recent onPageStarted, compared in shouldOverrideUrlLoading.
            private String startUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A navigation to the page that just started is loaded explicitly and reported as
                // handled; any other URL falls through to the default, which returns false, so the
                // WebView loads it in place.
                if (startUrl != null && startUrl.equals(url)) {
                    //與起始網址相同時，直接在目前的 WebView 載入
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageFinished(WebView paramAnonymousWebView, String paramAnonymousString) {
                super.onPageFinished(paramAnonymousWebView, paramAnonymousString);

                // Refreshes the back flag after every finished page; invalidateOptionsMenu then
                // makes onCreateOptionsMenu run again and re-evaluate the back item.
                if (webview.canGoBack()) {
                    cangoback = true;
                } else {
                    cangoback = false;
                }
                invalidateOptionsMenu();
            }

        });
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView paramAnonymousWebView, int paramAnonymousInt) {
                // The bar is driven only while loadstate is false: progress 30 shows it, and 100
                // hides it and sets loadstate true, so a later navigation reporting 50 shows
                // nothing.
                if(!loadstate) {
                    if (paramAnonymousInt == 100) {
                        hideProgressBar(context);
                        loadstate = true;
                    } else {
                        ShowProgressBar(context);
                    }
                }


            }

/*文件上傳*/

            public void openFileChooser(ValueCallback<Uri> uploadFile,String acceptType,String capture)
            {
                mUploadMessage = uploadFile;
                openImageChooserActivity();
            }


            public void openFileChooser(ValueCallback<Uri> uploadMsg)
            {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType)
            {
                mUploadMessage = uploadMsg;
                openImageChooserActivity();
            }


            // Returning true tells the WebView that uploadMessage will be answered later, which
            // onActivityResult does; fileChooserParams is not read, so the page's accept types and
            // multiple-selection flag do not reach the picker.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMessage, FileChooserParams fileChooserParams) {
                uploadMessageAboveL = uploadMessage;
                openImageChooserActivity();
                return true;
            }
        });
    }

    /**
     * Item 0 of the inflated menu is treated as the back item and is visible only while cangoback
     * is true.
     */
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.aar_menu_web_menu, paramMenu);
        boolean bool = this.cangoback.booleanValue();
        if (bool) {
            paramMenu.getItem(0).setVisible(true);
        } else {
            paramMenu.getItem(0).setVisible(false);
        }

        return super.onCreateOptionsMenu(paramMenu);
    }

    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        // History moves back only when there is somewhere to go; super is still called and its
        // result is returned.
        if ((paramMenuItem.getItemId() == R.id.backweb) && (this.webview.canGoBack())) {
            this.webview.goBack();
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    public void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
        // Restores the history saved in onSaveInstanceState; onCreate skips loadUrl in this case
        // so the restored page is not replaced.
        this.webview.restoreState(paramBundle);
    }

    public void onResume() {
        super.onResume();
        if (this.webview != null) {
            // History can change while the activity is in the background, so the flag is read
            // again before the menu is rebuilt.
            this.cangoback = Boolean.valueOf(this.webview.canGoBack());
        }
        invalidateOptionsMenu();
    }

    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        this.webview.saveState(paramBundle);
    }

    public boolean onSupportNavigateUp() {
        // The action bar's up arrow behaves the same as the system back button.
        onBackPressed();
        return true;
    }

    public class MyWebViewDownLoadListener implements DownloadListener {
        private MyWebViewDownLoadListener() {
        }


        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // checkSelfPermission returns 0 for PERMISSION_GRANTED; if either storage permission
            // is missing, the request is made and this download is dropped, so the page link has
            // to be used again once the permission is granted.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
                requestFilePermission();
                return;
            }

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                requestFilePermission();
                return;
            }



            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();



            File appdir = new File(sdCardPath + "/Android/data/tw.com.solroro.DynamicForm");

            File photo = new File(sdCardPath + "/Android/data/tw.com.solroro.DynamicForm/photo");
            File download = new File(sdCardPath + "/Android/data/tw.com.solroro.DynamicForm/download");
            // mkdir creates only one level, so the parent folder has to be created before photo
            // and download.
            if (!appdir.exists()) {
                appdir.mkdir();
            }

            if (!photo.exists()) {
                photo.mkdir();
            }

            if (!download.exists()) {
                download.mkdir();
            }

            String[] strs = url.split("/");
            String filename = strs[strs.length - 1];

            sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // Passes the external storage root; downloadFile appends the app folders to it itself.
            downloadFile(url,sdCardPath, filename);
        }
    }

    /**
     * The File is returned whether or not creation succeeded; createNewFile returns false for an
     * existing file, and an IOException is only printed.
     */
    public File createFile(String path) {
        File f = new File(path);
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Resolves the picked Uri to a file path, decodes it at a quarter of its width and height, and
     * writes it as a JPEG at quality 80 under a random UUID name in the photo folder; it returns
     * the picker's Uri, which is also stored in the uri field, not the new file. With null data it
     * returns the uri field unchanged.
     */
    private Uri afterChosePic(Intent data,int sizelimit) {
        if (data != null) {
            try {
                uri = data.getData();


                String photofilename = UUID.randomUUID().toString();

                String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String orgFilePath =  getRealPathFromUri(context,uri,sizelimit);

                String photoPath = sdCardPath + "/Android/data/tw.com.solroro.DynamicForm/photo/photo_" + photofilename + ".jpg";
                File myFile = new File(orgFilePath);


                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // This bounds-only pass fills options.outWidth and outHeight without allocating
                // pixels; the second decode uses inSampleSize 4, so a 4000x3000 image becomes
                // about 1000x750.
                BitmapFactory.decodeFile(myFile.getAbsolutePath(), options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 4;
                Bitmap orgimg = BitmapFactory.decodeFile(myFile.getAbsolutePath(), options);

                FileInputStream in = new FileInputStream(myFile);
                FileOutputStream out = new FileOutputStream(photoPath, false);
                if (orgimg.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                    out.write(0);
                    in.close();
                    out.close();
                }


                String strUri = String.valueOf(uri);

                return uri;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return uri;
    }

    private void downloadFile(String url, String saveDir,String filename) {

        // The progress bar and toast appear before the permission checks, which are repeated here
        // because this method can be called directly.
        ShowProgressBar(context);
        Toast.makeText(context, "載入中...", Toast.LENGTH_SHORT).show();
        final long startTime = System.currentTimeMillis();
        String SSTTime = "startTime=" + startTime;

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != 0) {
            requestFilePermission();
            return;
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            requestFilePermission();
            return;
        }




        File appdir = new File(saveDir + "/Android/data/tw.com.solroro.DynamicForm");

        File photo = new File(saveDir + "/Android/data/tw.com.solroro.DynamicForm/photo");
        File download = new File(saveDir + "/Android/data/tw.com.solroro.DynamicForm/download");
        if (!appdir.exists()) {
            appdir.mkdir();
        }

        if (!photo.exists()) {
            photo.mkdir();
        }

        if (!download.exists()) {
            download.mkdir();
        }


        // Captured by the async callback below, so it and filename have to stay effectively final.
        String Apppath = saveDir + "/Android/data/tw.com.solroro.DynamicForm/download";

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        // enqueue runs the call on OkHttp's own threads, so both callbacks use runOnUiThread for
        // the progress bar.
        OkHttpClient httpClient = new OkHttpClient();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar(context);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                BufferedSink sink = null;
                boolean saved = false;
                try {
                    // A non-2xx status is turned into an exception so it reaches the catch with
                    // saved still false, and no viewer is opened.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }

                    // Okio.sink(File) opens without append, so an existing file with the same name
                    // in the download folder is overwritten.
                    sink = Okio.buffer(Okio.sink(new File(Apppath, filename)));
                    sink.writeAll(response.body().source());

                    // Closing here flushes the buffer before saved is set; the second close in
                    // finally does nothing on an already closed Okio sink.
                    sink.close();
                    saved = true;

                    final long endTime = System.currentTimeMillis();
                    String totaltime = "totalTime=" + (endTime - startTime);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs on success and failure alike: it releases the
                    // response, hides the bar and builds the Uri, but the viewer is launched only
                    // when saved is true.
                    response.close();
                    if (sink != null) {
                        sink.close();
                    }

                    runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar(context);
                        }
                    });

                    File file = new File(Apppath,"");
                    File newfile = new File(file,filename);
                    // getUriForFile needs a provider declared with this authority whose paths
                    // cover the download folder; otherwise it throws IllegalArgumentException.
                    Uri uri =  FileProvider.getUriForFile(context,
                            "tw.com.solroro.DynamicForm",
                            newfile);
                    String strUri = String.valueOf(uri);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    // Grants the receiving app read access to the content Uri;
                    // ActivityNotFoundException, thrown when no app handles the file, is caught
                    // and printed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (saved) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }




            }
        });
    }




    /**
     * Queries only the MediaStore DATA column and returns the first row's value; a null cursor, an
     * empty result or any exception gives null, and the cursor is closed in every case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                        String[] selectionArgs, int sizeLimit) {

        Cursor cursor = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);

                return cursor.getString(column_index);

            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return null;
    }

    public static boolean isMediaDocument(Uri uri) {
        // Both checks compare only the Uri authority, so they tell apart Storage Access Framework
        // documents from the media and downloads providers.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }






    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */

    //如果SDK版本大于或等于19 调用此方法获取真实路径
    @SuppressLint("NewApi")
    public static String getRealPathFromUriAboveApi19(Context context, Uri uri, int sizeLimit) {
        // Document Uris are resolved by provider, and other content Uris are queried directly;
        // file Uris return their path, and any other scheme, or a document from another provider,
        // gives null.
        String filePath = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            if (isMediaDocument(uri)) {



                // Media document IDs have the form "type:id", so "image:42" yields "42", matched
                // as "_id=?" against the external images table.
                String id = wholeID.split(":")[1];

                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                //通过MediaStore.Images.Media.EXTERNAL_CONTENT_URI表示的uri，获取真实路径
                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection,
                        selectionArgs, sizeLimit);
            } else if (isDownloadsDocument(uri)) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(wholeID));

                filePath = getDataColumn(context, contentUri, null, null, sizeLimit);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = getDataColumn(context, uri, null, null, sizeLimit);
        } else if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        }

        return filePath;

    }



    //如果SDK版本小于19 调用此方法获取真实路径
    public static String getRealPathFromUriBelowAPI19(Context context, Uri uri, int sizeLimit) {
        return getDataColumn(context, uri, null, null, sizeLimit);
    }


    public static String getRealPathFromUri(Context context, Uri uri, int sizeLimit) {
        // Document Uris exist from API 19, so older versions go straight to the plain DATA query.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 19) {
            // SDK在19(SDK大于或等于android4.4)以上用此方法
            return getRealPathFromUriAboveApi19(context, uri, sizeLimit);
        } else {
            // SDK小于19（SDK小于android4.4）用此方法
            return getRealPathFromUriBelowAPI19(context, uri, sizeLimit);
        }
    }

    @TargetApi(21)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // Answers only the chooser request, and only when a multi-Uri callback is waiting.
        if (requestCode != 10000 || uploadMessageAboveL == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                android.content.ClipData clipData = intent.getClipData();
                // Multiple picks arrive as ClipData items, one Uri each; when getDataString is
                // also set, the single Uri below replaces that array, so a one-item pick gives an
                // array of one.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        android.content.ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // The callback is answered even with null, after a cancel or a failed result, and is then
        // cleared so the next onShowFileChooser starts fresh.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    private void openImageChooserActivity() {
        Intent i = null;
        // Below API 19 any image content is requested; from 19 on, the gallery pick intent is
        // wrapped in an untitled chooser.
        if (Build.VERSION.SDK_INT < 19) {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
        } else {
            Intent changefile = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          
            i = Intent.createChooser(changefile, null);
        }
        // The literal 10000 has to match FILE_CHOOSER_RESULT_CODE, which onActivityResult checks.
        startActivityForResult(i, 10000);
    }

    public ValueCallback<android.net.Uri> mUploadMessage = null;
    /**
     * Set by onShowFileChooser, while mUploadMessage is set by the openFileChooser overloads;
     * onActivityResult gives this one precedence.
     */
    public ValueCallback<Uri[]> uploadMessageAboveL = null;
    /**
     * Shared with the WebChromeClient: false lets progress callbacks drive the bar, and true stops
     * them.
     */
    public Boolean loadstate = false;
    /**
     * Also written as the literal 10000 in openImageChooserActivity and onActivityResultAboveL, so
     * a change here has to be made there too.
     */
    public final static int FILE_CHOOSER_RESULT_CODE = 10000;


    public static File createVideoFile(String path) throws IOException {
        // The timestamp forms the prefix, and createTempFile inserts a random number before
        // ".mp4", so two calls within the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "VIDEO_" + timeStamp;
        File storageDir = new File(path);
        // mkdirs creates any missing parents, unlike the single-level mkdir calls used for the
        // download folders.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File videoFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
                                      );
        return videoFile;
    }

    private void requestFilePermission() {
        String permissions[];
        // Both storage permissions are requested together because the download path checks each of
        // them.
        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, permissions, REQUEST_FILE_PERMISSION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the file chooser result is handled here, and it returns early when neither upload
        // callback is pending.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage && null == uploadMessageAboveL) return;
            // Null when the picker was cancelled or returned no intent; otherwise the single
            // picked Uri for the older callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // The multi-Uri callback takes precedence; a null intent answers it with null, and
            // otherwise onActivityResultAboveL builds the array and clears the callback.
            if (uploadMessageAboveL != null) {
                if (intent == null) {
                    uploadMessageAboveL.onReceiveValue(null);

                } else {
                    if (uploadMessageAboveL == null) {
                        uploadMessageAboveL.onReceiveValue(null);
                    } else {
                        onActivityResultAboveL(requestCode, resultCode, intent);
                    }
                }
            } else if (mUploadMessage != null) {
                if (intent == null) {
                    mUploadMessage.onReceiveValue(null);
                } else {

                    if (mUploadMessage == null) {
                        mUploadMessage.onReceiveValue(null);
                    } else {
                        // The single-Uri callback receives the picked Uri, or null when the result
                        // was not OK, and is then cleared.
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                }
            }
        }

    }

}
