/*
 * Shows a server-defined form in a RecyclerView and lets the user fill it in, attach photos or
 * files, and submit it. Before each server call, getDisposableToken trades the access token for
 * App.accessTokenSHA256 and then, by its mode string, calls getData, getDataById, Update or
 * sendData. The loaded form lives only in datalist.get(0). Taps come back from the adapter into
 * function(), and menu items are built from the form's buttons. Picker results land in the cell
 * named by the static functionFilePosition. Selection screens return their choices through their
 * own static fields, which onResume copies into the form.
 */
package tw.com.solroro.FPCDynamicForm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import tw.com.solroro.FPCDynamicForm.Adapter.DynamicFormListAdapter;
import tw.com.solroro.FPCDynamicForm.Interface.ResponseCallback;
import tw.com.solroro.FPCDynamicForm.Model.CheckAppUpdateMainMenu;
import tw.com.solroro.FPCDynamicForm.Model.DisposableTokenMainMenu;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormCells;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormDynamicfileList;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicFormkeyValueArray;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchJSON;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSearchMainMenu;
import tw.com.solroro.FPCDynamicForm.Model.FPCDynamicSpinnerSelectData;
import tw.com.solroro.FPCDynamicForm.Model.GetFormByIdMainMenu;
import tw.com.solroro.FPCDynamicForm.Model.SendDataResult;
import tw.com.solroro.FPCDynamicForm.Model.VersionCodeCheckMainMenu;
import tw.com.solroro.FPCDynamicForm.Model.VersionCodeCheckMenu;
import tw.com.solroro.FPCDynamicForm.Model.photo;
import tw.com.solroro.FPCDynamicForm.UI.CommonActivity;
import tw.com.solroro.FPCDynamicForm.Util.API;
import tw.com.solroro.FPCDynamicForm.Util.JSONKey;

/**
 * Activity holding one loaded form at a time. Many fields are public or static so that other
 * screens and callbacks can read them. The static ones outlive this instance and are shared by
 * every nested copy of this activity started through the "NewForm" intents. A nested form
 * therefore overwrites values such as functionFilePosition and getselectdatalist.
 */
public class FPCDynamicFormList extends CommonActivity {
    /**
     * Request code passed to requestPermissions. The camera capture uses the literal 1 as its own
     * activity request code, and onActivityResult matches that value separately.
     */
    public static final int REQUEST_PERMISSION=1;
    public static final  int CAMERA =66;
    /**
     * Activity request codes for the generic file chooser (2) and the image picker (3).
     * onActivityResult branches on these, and on 1 for the camera.
     */
    public static final int REQUEST_SELECT_FILE = 2,REQUEST_SELECT_PHOTO=3;
    public static String PhotoView;
    public static final int PHOTO=99;

    /**
     * Target file for the current camera capture. cameraForPhoto sets it before the camera starts,
     * and onActivityResult reads it back, because the capture is written to this path rather than
     * returned in the result intent.
     */
    public File file;
    public String actioncapture,actionphoto;
    public Intent intent;
    public ProgressDialog progress;
    /**
     * Name of the file in the field above, in the form photo_<uuid>.jpg. It is static, so every
     * instance shares it.
     */
    public static String filename="";

    /**
     * Loaded forms, of which only index 0 is ever read. getData and getDataById replace the whole
     * list on each successful load, so references taken earlier still point at the old form.
     */
    public ArrayList<FPCDynamicFormJSON> datalist = new ArrayList<>();
    public DynamicFormListAdapter dynamicFormListAdapter;
    public RecyclerView recyclerView;
    public LinearLayout recyclerViewLayout;
    public DisplayMetrics mPhone;
    public Context context;
    /**
     * Captured once in initial(), so the date and time pickers open at the moment the screen was
     * set up, not at the current time when reopened.
     */
    public Calendar calendar;
    /**
     * Picker defaults are kept as strings and parsed back with Integer.valueOf when the dialogs
     * open.
     */
    public String mYear;
    public String mMonth;
    public String mDay;
    public String mHour;
    public String mMinute,mSecond;
    /**
     * Form endpoint from the launching intent. When it is empty, getData falls back to
     * API.DynamicForm.getFormList.
     */
    public String url="";
    /**
     * Alias of datalist that is handed to the adapter. The assignments below make it the same list
     * object, not a copy, so the adapter and this activity work on one form.
     */
    public static ArrayList<FPCDynamicFormJSON> getselectdatalist;
    /**
     * onActivityResult appends every attached photo or file here. Entries are never removed in
     * this class, and the list is static, so it spans instances.
     */
    public static ArrayList<photo> PhotoList = new ArrayList<>();
    /**
     * Cell index that the next picker result belongs to. function() sets it just before starting
     * the camera, gallery or file chooser, and onActivityResult reads it when the result arrives.
     */
    public static int functionFilePosition=0;
    /**
     * Directories relative to the external storage root, built in initial() from the package name.
     * The photo and download folders sit inside the main one, which is why the main folder is
     * always created first.
     */
    public static String Main_document = "",Photo_document="",
            Download_document="",provider="";
    /**
     * Upload counters. FileAllSize is increased with += on each send confirmation and is set back
     * to 0 only when a sendData result dialog is confirmed.
     */
    public static int alreadySendFile=0,FileAllSize=0;
    public String type = "";
    /**
     * Launch mode from the intent. It defaults to "FirstLoadForm" and selects which request
     * getDisposableToken makes once the token arrives.
     */
    public String mode = "";
    /**
     * Created with the activity, so it posts to the main thread. It is used to delay file uploads
     * and the form submit by 500 ms.
     */
    public Handler handler=new Handler();
    public String mCurrentPhotoPath = "";
    /**
     * Path of the latest attachment. Each onActivityResult branch sets it, and the shared tail
     * stores it as the url of the new fileList entry.
     */
    public String photoUrl="";
    public String photofilename="";
    public String isMainForm = "";

    /**
     * Reads the launch extras, prepares the views and starts the token request. The form itself
     * arrives later through the network callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aar_activity_dynamic_form_list);

        context = this;
        // Replaces the shared GlobalData on every create, so opening a nested form resets
        // isAllClear for every screen that reads GlobalData.GD.
        GlobalData.GD = new GlobalData();

        intent = getIntent();
        // Each extra is read with a null check, so an absent extra becomes an empty string instead
        // of null. The string comparisons and URL building later rely on this.
        if (intent.getStringExtra("url") == null)
        {
            url = "";
        } else
        {
            url = intent.getStringExtra("url");
        }

        if (intent.getStringExtra("isMainForm") == null)
        {
            isMainForm = "";
        } else
        {
            isMainForm = intent.getStringExtra("isMainForm");
        }

        // Token settings go into static App fields rather than this instance, so every screen
        // started later reuses them. Nested forms pass the same three values back in their
        // intents.
        if (intent.getStringExtra("tokenURL") == null)
        {
            App.tokenURL = "";
        } else
        {
            App.tokenURL = intent.getStringExtra("tokenURL");
        }

        if (intent.getStringExtra("accessToken") == null)
        {
            App.accessToken = "";
        } else
        {
            App.accessToken = intent.getStringExtra("accessToken");
        }

        if (intent.getStringExtra("tokenKey") == null)
        {
            App.tokenKey = "";
        } else
        {
            App.tokenKey = intent.getStringExtra("tokenKey");
        }

        if (intent.getStringExtra("type") == null)
        {
            type = "";
        } else
        {
            type = intent.getStringExtra("type");
        }

        // A missing mode means this is the first screen. Nested forms and menu links send
        // "NewForm", which getDisposableToken handles the same way as the first load.
        if (intent.getStringExtra("mode") == null)
        {
            mode = "FirstLoadForm";
        } else
        {
            mode = intent.getStringExtra("mode");
        }

        String testisAll=String.valueOf(GlobalData.GD.isAllClear);

        // initial() must run before the token request, because getData shows the progress bar and
        // fills recyclerView, and both are set up there.
        initial();

        // Starts the load chain: first the token request, then getData with the intent's url once
        // the token returns.
        getDisposableToken(App.tokenURL,App.accessToken,mode,"");
    }

    /**
     * Sets up the action bar, dialogs, folder paths and list views. It runs once per create,
     * before any request is made.
     */
    public void initial(){
        // The title stays blank until getData sets it from the form title in the response.
        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.aar_backgroundcolor));
        // Dialog used only by SendFile. The other requests use the CommonActivity progress bar
        // instead.
        progress = new ProgressDialog(context);
        calendar = Calendar.getInstance();
        actioncapture= MediaStore.ACTION_IMAGE_CAPTURE;
        actionphoto= Intent.ACTION_GET_CONTENT;
        // These paths are relative. The external storage root is prefixed wherever folders or
        // files are created.
        Main_document = "/Android/data/" + getPackageName();
        Photo_document = "/Android/data/" + getPackageName() + "/photo";
        // 下載檔的目錄
        Download_document = "/Android/data/" + getPackageName() + "/download";
        // FileProvider authority. cameraForPhoto builds the same string inline, so the two must
        // stay identical.
        provider=getPackageName()+".provider";
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewLayout = (LinearLayout) findViewById(R.id.recyclerViewLayout);
        // Called here so the progress bar exists before getData calls ShowProgressBar.
        CreateProgressBar(context);
    }

    /**
     * Handles every tap the adapter forwards. position is the cell index read from the view's tag,
     * and the view id decides the action. The checks are separate ifs rather than else-ifs, so an
     * id in several groups would run each matching group. For any cell, only actions.get(0) is
     * ever consulted.
     */
    private void function(final int position, final View view){
        if (view.getId() == R.id.tvLabel || view.getId() == R.id.Labellayout){
            // A label opens a nested copy of this activity only when the cell's first action is a
            // form. The new instance starts in "NewForm" mode and loads the action url through its
            // own token request.
            if(datalist.get(0).data.cells.get(position).actions.size()!=0&&datalist.get(0).data.cells.get(position).actions.get(0).actionType.equals("form")){
                Intent intent=new Intent(FPCDynamicFormList.this,FPCDynamicFormList.class);

                String formAPI = datalist.get(0).data.cells.get(position).actions.get(0).url;
                intent.putExtra("url",formAPI);
                intent.putExtra("isMainForm","false");
                intent.putExtra("tokenURL",App.tokenURL);
                intent.putExtra("accessToken",App.accessToken);
                intent.putExtra("tokenKey",App.tokenKey);
                intent.putExtra("mode","NewForm");
                startActivity(intent);
            }
        }
        if (view.getId() == R.id.Datelayout || view.getId() == R.id.tvDate){
            // Read-only date, time and date-time cells ignore taps. The pickers write textValue
            // directly, so this check is what keeps server values unchanged.
            if(datalist.get(0).data.cells.get(position).isReadOnly){

            }else{
                DateSelect(position);
            }

        }
        if (view.getId() == R.id.Timelayout || view.getId() == R.id.tvTime){
            if(datalist.get(0).data.cells.get(position).isReadOnly){

            }else{
                TimeSelect(position);
            }

        }
        if (view.getId() == R.id.DateTimelayout || view.getId() == R.id.tvDateTime){
            if(datalist.get(0).data.cells.get(position).isReadOnly){

            }else{
                DateAndTimeSelect(position);
            }

        }
        // For attachments, picture cells open the gallery viewer and anything else goes to
        // ACTION_VIEW on the first file's url. Every picture cell must hold at least one fileList
        // entry, because fileList.get(0) is read for each one.
        if (view.getId() == R.id.tvAttachment || view.getId() == R.id.Attachmentlayout|| view.getId() == R.id.imAttachment){

            Intent intent1;
            if (datalist.get(0).data.cells.get(position).type.equals("picture")) {

                // The tapped picture goes first, then every other picture cell whose first url
                // differs from it. Example: with picture cells holding urls A, B, A, tapping the B
                // cell gives [B, A, A], and tapping the first A cell gives [A, B].
                ArrayList imageUrl = new ArrayList();
                imageUrl.add(datalist.get(0).data.cells.get(position).fileList.get(0).url);

                for (int i =0;i<datalist.get(0).data.cells.size();i++){
                    if (datalist.get(0).data.cells.get(i).type.equals("picture")) {
                        if (!datalist.get(0).data.cells.get(i).fileList.get(0).url.equals(datalist.get(0).data.cells.get(position).fileList.get(0).url)) {
                            imageUrl.add(datalist.get(0).data.cells.get(i).fileList.get(0).url);
                        }
                    }
                }

                intent1 = new Intent(FPCDynamicFormList.this, DynamicPhotoViewDisplay.class);
                intent1.putParcelableArrayListExtra("imageUrl",imageUrl);


            } else {
                Uri uri = Uri.parse(datalist.get(0).data.cells.get(position).fileList.get(0).url);
                intent1 = new Intent(Intent.ACTION_VIEW, uri);
            }

            startActivity(intent1);

        }

        // Picture views use the same ordering as the attachment branch: the tapped url first, then
        // the first urls of the other picture cells.
        if(view.getId() == R.id.imPicture||view.getId() == R.id.picturelayout
                || view.getId() == R.id.tvPictureName){

            ArrayList imageUrl = new ArrayList();
            imageUrl.add(datalist.get(0).data.cells.get(position).fileList.get(0).url);

            for (int i =0;i<datalist.get(0).data.cells.size();i++){
                if (datalist.get(0).data.cells.get(i).type.equals("picture")) {
                    if (!datalist.get(0).data.cells.get(i).fileList.get(0).url.equals(datalist.get(0).data.cells.get(position).fileList.get(0).url)) {
                        imageUrl.add(datalist.get(0).data.cells.get(i).fileList.get(0).url);
                    }
                }
            }

            Intent intent1 = new Intent(FPCDynamicFormList.this, DynamicPhotoViewDisplay.class);
            intent1.putParcelableArrayListExtra("imageUrl",imageUrl);
            startActivity(intent1);

        }

        // Key-value rows act only when the cell has an action. "link" opens the url in a viewer,
        // "form" opens a nested form the same way as the label branch, and any other type does
        // nothing.
        if (view.getId() == R.id.KeyValuelayout||view.getId() == R.id.KeyValuelayout1||view.getId() == R.id.KeyValuelayout2) {
            if(datalist.get(0).data.cells.get(position).actions.size()!=0){
                if(datalist.get(0).data.cells.get(position).actions.get(0).actionType.equals("link")){
                    Uri uri = Uri.parse(datalist.get(0).data.cells.get(position).actions.get(0).url);
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent1);
                }else if(datalist.get(0).data.cells.get(position).actions.get(0).actionType.equals("form")){
                    Intent intent=new Intent(FPCDynamicFormList.this,FPCDynamicFormList.class);
                    String formAPI = datalist.get(0).data.cells.get(position).actions.get(0).url;
                    intent.putExtra("url",formAPI);
                    intent.putExtra("isMainForm","false");
                    intent.putExtra("tokenURL",App.tokenURL);
                    intent.putExtra("accessToken",App.accessToken);
                    intent.putExtra("tokenKey",App.tokenKey);
                    intent.putExtra("mode","NewForm");
                    startActivity(intent);
                }

            }

        }
        // Text area and text field cells grow by one blank entry per tap. count and dynamicField
        // rise together, and notifyDataSetChanged redraws the whole list so the new row appears.
        if(view.getId() == R.id.imAreaNew||view.getId() == R.id.dynamicTextArealayout){

            if(!datalist.get(0).data.cells.get(position).isReadOnly) {
                datalist.get(0).data.cells.get(position).count++;
                FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                datalist.get(0).data.cells.get(position).dynamicField.add(fpcDynamicSearchMainMenu);
                dynamicFormListAdapter.notifyDataSetChanged();

            }

        }

        if (view.getId() == R.id.imFieldNew||view.getId() == R.id.dynamicTextFieldlayout){
            if(!datalist.get(0).data.cells.get(position).isReadOnly) {
                datalist.get(0).data.cells.get(position).count++;
                FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                datalist.get(0).data.cells.get(position).dynamicField.add(fpcDynamicSearchMainMenu);
                dynamicFormListAdapter.notifyDataSetChanged();
            }
            String Count = String.valueOf(datalist.get(0).data.cells.get(position).count);

        }
        // Single selection has two pickers. With an action, FPCDynamicSelectionList loads choices
        // from the action url. Without one, FPCDynamicSelectionBySpinnerList gets the cell's
        // options as two parallel arrays. Both receive the position as a string and report back
        // through static fields that onResume reads.
        if (view.getId() == R.id.singleSelectionlayout ||view.getId() == R.id.tvsingleSelection||view.getId() == R.id.imSingel){

            if(!datalist.get(0).data.cells.get(position).isReadOnly) {
                if (datalist.get(0).data.cells.get(position).actions.size() != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("url", datalist.get(0).data.cells.get(position).actions.get(0).url);
                    intent.putExtra("position", String.valueOf(position));
                    intent.putExtra("type", "singleSelection");
                    intent.putExtra("title", datalist.get(0).data.cells.get(position).title);

                    // 複製目前已選的資料傳給選擇頁
                    ArrayList<FPCDynamicSearchJSON> dynamicFieldData = new ArrayList<>();
                    // One wrapper whose data list holds the entries. This matches the shape
                    // onResume expects in the selection screens' selectdata.
                    dynamicFieldData.add(new FPCDynamicSearchJSON());
                    for(int i =0;i<datalist.get(0).data.cells.get(position).dynamicField.size();i++)
                    {
                        FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                        fpcDynamicSearchMainMenu.id = datalist.get(0).data.cells.get(position).dynamicField.get(i).id;
                        fpcDynamicSearchMainMenu.name = datalist.get(0).data.cells.get(position).dynamicField.get(i).name;
                        fpcDynamicSearchMainMenu.isSelected = datalist.get(0).data.cells.get(position).dynamicField.get(i).isSelected;
                        fpcDynamicSearchMainMenu.isRemove = datalist.get(0).data.cells.get(position).dynamicField.get(i).isRemove;
                        fpcDynamicSearchMainMenu.jsonString = datalist.get(0).data.cells.get(position).dynamicField.get(i).jsonString;
                        fpcDynamicSearchMainMenu.keyValueArray = datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray;
                        dynamicFieldData.get(0).data.add(fpcDynamicSearchMainMenu);
                    }

                    intent.putExtra("dynamicFieldData",dynamicFieldData);

                    intent.putExtra("tokenURL", App.tokenURL);
                    intent.putExtra("accessToken", App.accessToken);
                    intent.putExtra("tokenKey", App.tokenKey);
                    intent.setClass(FPCDynamicFormList.this, FPCDynamicSelectionList.class);
                    startActivity(intent);
                } else {

                    // Names and ids share an index: option i becomes SpinnerDataName[i] and
                    // SpinnerDataId[i], so the two arrays must be read together.
                    String[] SpinnerDataName = new String[datalist.get(0).data.cells.get(position).options.size()];
                    String[] SpinnerDataId = new String[datalist.get(0).data.cells.get(position).options.size()];
                    for(int i=0;i<datalist.get(0).data.cells.get(position).options.size();i++){
                        SpinnerDataName[i] = datalist.get(0).data.cells.get(position).options.get(i).name;
                        SpinnerDataId[i] = datalist.get(0).data.cells.get(position).options.get(i).id;
                    }

                    Intent intent = new Intent();
                    intent.putExtra("position", String.valueOf(position));
                    intent.putExtra("type", "singleSelection");
                    intent.putExtra("title", datalist.get(0).data.cells.get(position).title);
                    intent.putExtra("SpinnerDataName", SpinnerDataName);
                    intent.putExtra("SpinnerDataId", SpinnerDataId);

                    // 複製目前已選的資料傳給選擇頁
                    ArrayList<FPCDynamicSearchJSON> dynamicFieldData = new ArrayList<>();
                    dynamicFieldData.add(new FPCDynamicSearchJSON());
                    for(int i =0;i<datalist.get(0).data.cells.get(position).dynamicField.size();i++)
                    {
                        FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                        fpcDynamicSearchMainMenu.id = datalist.get(0).data.cells.get(position).dynamicField.get(i).id;
                        fpcDynamicSearchMainMenu.name = datalist.get(0).data.cells.get(position).dynamicField.get(i).name;
                        fpcDynamicSearchMainMenu.isSelected = datalist.get(0).data.cells.get(position).dynamicField.get(i).isSelected;
                        fpcDynamicSearchMainMenu.isRemove = datalist.get(0).data.cells.get(position).dynamicField.get(i).isRemove;
                        fpcDynamicSearchMainMenu.jsonString = datalist.get(0).data.cells.get(position).dynamicField.get(i).jsonString;
                        fpcDynamicSearchMainMenu.keyValueArray = datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray;
                        dynamicFieldData.get(0).data.add(fpcDynamicSearchMainMenu);
                    }

                    intent.putExtra("dynamicFieldData",dynamicFieldData);

                    intent.putExtra("tokenURL", App.tokenURL);
                    intent.putExtra("accessToken", App.accessToken);
                    intent.putExtra("tokenKey", App.tokenKey);
                    intent.setClass(FPCDynamicFormList.this, FPCDynamicSelectionBySpinnerList.class);
                    startActivity(intent);
                }
            }
        }
        // Multiple selection always opens FPCDynamicSelectionList. With an action, it gets the
        // url, title, type and a copy of the current entries. Without one, it gets only the option
        // names in Spinner plus the position.
        if(view.getId() == R.id.multipleSelectionlayout || view.getId() == R.id.tvmultipleSelection || view.getId() == R.id.imMultipe){

            if(!datalist.get(0).data.cells.get(position).isReadOnly) {
                Intent intent;
                if (datalist.get(0).data.cells.get(position).actions.size() != 0) {
                    intent = new Intent();

                    ArrayList<FPCDynamicSearchJSON> dynamicFieldData = new ArrayList<>();
                    dynamicFieldData.add(new FPCDynamicSearchJSON());
                    String index = String.valueOf(datalist.get(0).data.cells.get(position).dynamicField.size());
                    for (int i =0;i<datalist.get(0).data.cells.get(position).dynamicField.size();i++)
                    {
                        FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                        fpcDynamicSearchMainMenu.id = datalist.get(0).data.cells.get(position).dynamicField.get(i).id;
                        fpcDynamicSearchMainMenu.name = datalist.get(0).data.cells.get(position).dynamicField.get(i).name;
                        fpcDynamicSearchMainMenu.isSelected = datalist.get(0).data.cells.get(position).dynamicField.get(i).isSelected;
                        fpcDynamicSearchMainMenu.isRemove = datalist.get(0).data.cells.get(position).dynamicField.get(i).isRemove;
                        fpcDynamicSearchMainMenu.jsonString = datalist.get(0).data.cells.get(position).dynamicField.get(i).jsonString;
                        // Unlike the single-selection copy, key-value items are copied one by one
                        // into new objects in the entry's own keyValueArray. The selection screen
                        // therefore works on separate item objects.
                        for (int j =0;j<datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray.size();j++){
                            FPCDynamicFormkeyValueArray fpcDynamicFormkeyValueArray = new FPCDynamicFormkeyValueArray();
                            fpcDynamicFormkeyValueArray.title = datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray.get(j).title;
                            fpcDynamicFormkeyValueArray.color = datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray.get(j).color;
                            fpcDynamicFormkeyValueArray.size = datalist.get(0).data.cells.get(position).dynamicField.get(i).keyValueArray.get(j).size;
                            fpcDynamicSearchMainMenu.keyValueArray.add(fpcDynamicFormkeyValueArray);
                        }
                        dynamicFieldData.get(0).data.add(fpcDynamicSearchMainMenu);
                    }

                    intent.putExtra("url", datalist.get(0).data.cells.get(position).actions.get(0).url);
                    intent.putExtra("position", String.valueOf(position));
                    intent.putExtra("type", "multipleSelection");
                    intent.putExtra("title", datalist.get(0).data.cells.get(position).title);
                    intent.putExtra("cellposition", String.valueOf(position));

                    intent.putExtra("dynamicFieldData",dynamicFieldData);
                } else {
                    // Only each option's name is passed. onResume looks the ids up again by name
                    // when the result comes back.
                    ArrayList<FPCDynamicSpinnerSelectData> Spinner = new ArrayList<>();
                    for(int i=0;i<datalist.get(0).data.cells.get(position).options.size();i++){
                        Spinner.add(new FPCDynamicSpinnerSelectData());
                        Spinner.get(i).Name = datalist.get(0).data.cells.get(position).options.get(i).name;
                    }

                    intent = new Intent();
                    intent.putExtra("Spinner",Spinner);
                    intent.putExtra("position", String.valueOf(position));
                }
                intent.putExtra("tokenURL", App.tokenURL);
                intent.putExtra("accessToken", App.accessToken);
                intent.putExtra("tokenKey", App.tokenKey);
                intent.setClass(FPCDynamicFormList.this, FPCDynamicSelectionList.class);
                startActivity(intent);

            }

        }
        // Upload cells offer camera, gallery or file chooser. Storage permission is checked first.
        // If either permission is missing, the permissions are requested and the tap ends, so the
        // user has to choose again after granting.
        if (view.getId() == R.id.imUploadNew||view.getId() == R.id.dynamicUploadlayout) {
            if (!datalist.get(0).data.cells.get(position).isReadOnly) {
                final String[] SpinnerData = new String[]{"拍照", "相簿", "上傳檔案"};
                AlertDialog.Builder builder = new AlertDialog.Builder(FPCDynamicFormList.this);
                builder.setTitle("選項");
                builder.setCancelable(false);
                builder.setItems(SpinnerData, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermission();
                            return;
                        } else {
                            File directory = Environment.getExternalStorageDirectory();
                            String pathallmainfile = directory.getAbsolutePath();
                            File file1 = new File(pathallmainfile + Main_document);
                            File file2 = new File(pathallmainfile + Photo_document);
                            // 下載檔的目錄
                            File file3 = new File(pathallmainfile + Download_document);
                            // mkdir creates a single level, so the main folder is made before the
                            // photo and download folders that sit inside it.
                            if (!file1.exists() && !file1.isDirectory()) {
                                file1.mkdir();
                            }
                            if (!file2.exists() && !file2.isDirectory()) {
                                file2.mkdir();
                            }
                            if (!file3.exists() && !file3.isDirectory()) {
                                file3.mkdir();
                            }
                            if (SpinnerData[which].equals("拍照")) {
                                // functionFilePosition is set before launching, so
                                // onActivityResult knows which cell gets the new file.
                                functionFilePosition = position;
                                cameraForPhoto();
                            } else if (SpinnerData[which].equals("相簿")) {
                                functionFilePosition = position;
                                UpPhotoForPhoto();
                            } else {
                                functionFilePosition = position;
                                UploadFile();
                            }
                        }
                        dialog.dismiss();//dialog關閉
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }

        }

    }

    /**
     * Loads a form with GET and appends the disposable token as a query parameter. Example with
     * tokenKey "t" and token "abc": "form?id=7" becomes "form?id=7&t=abc" and "form" becomes
     * "form?t=abc". An empty url uses API.DynamicForm.getFormList plus "?t=abc".
     */
    private void getData(final String url, String tokenKey, String accessToken){
        ShowProgressBar(context);
        String queryString = "?" + tokenKey + "=" + accessToken;
        String formAPI;
        if(!url.equals("")) {
            if (url.contains("?")) {
                formAPI = url + "&" + tokenKey + "=" + accessToken;
            } else {
                formAPI = url + queryString;
            }
        }else{
            formAPI = API.DynamicForm.getFormList + queryString;
        }
        // Creates a new OkHttpClient for each call. enqueue runs the callbacks on an OkHttp worker
        // thread, which is why every UI change below goes through runOnUiThread.
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(formAPI);
        builder.get();
        Request request = builder.build();


        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"讀取失敗",Toast.LENGTH_SHORT).show();
                        hideProgressBar(context);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so the text is kept and parsed twice with Gson:
                // first as a version check, then as the form.
                final String responseText = response.body().string();
                print(responseText);

                Gson gson = new Gson();

                // App強制更新判斷檢查
                final VersionCodeCheckMainMenu versioncodecheck = gson.fromJson(responseText, VersionCodeCheckMainMenu.class);
                // There are three outcomes. Result "APP_FORCE_UPDATE" shows the update dialog.
                // Otherwise, a non-empty storeAppURL shows the same dialog. Only an empty
                // storeAppURL goes on to the version and form checks.
                if(!versioncodecheck.result.equals("APP_FORCE_UPDATE"))
                {
                    if(versioncodecheck.storeAppURL.equals(""))
                    {
                        VersionCodeCheckMenu versionCodeCheckMenu = versioncodecheck.data;
                        // Without a data block there is no version to compare, so no form is built
                        // and the method just returns.
                        if(versionCodeCheckMenu == null)
                        {
                            return;
                        }
                        else
                        {
                            // A server versionCode above App.versionCode starts an update lookup
                            // instead of showing the form. Example: server 12 with app 11 goes to
                            // checkAppUpdateInformation, while server 11 with app 11 loads the
                            // form.
                            if(versionCodeCheckMenu.versionCode > App.versionCode)
                            {
                                getDisposableToken(App.tokenURL, App.accessToken, "GetUpdateToken", API.rootPath + "checkAppUpdateInformation");
                                return;
                            }
                            else
                            {
                                // newJSON JSON數據
                                FPCDynamicFormJSON newJSON = gson.fromJson(responseText, FPCDynamicFormJSON.class);

                                // Any result other than "SUCCESS" ends here without changing
                                // datalist.
                                if(!newJSON.result.equals("SUCCESS"))
                                {
                                    return;
                                }
                                else
                                {
                                    // datalist is replaced on the worker thread and read inside
                                    // runOnUiThread. The new list holds exactly one form, so the
                                    // size check below passes.
                                    datalist = new ArrayList<>();
                                    datalist.add(newJSON);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(datalist.size() != 0){
                                                // Rebuilds the options menu so onCreateOptionsMenu
                                                // reads the new form's buttons.
                                                invalidateOptionsMenu();

                                                // With no cells, the title and adapter stay as they
                                                // were. The progress bar is hidden either way.
                                                if (datalist.get(0).data.cells != null && datalist.get(0).data.cells.size() != 0)
                                                {
                                                    // 設置表單標題
                                                    setTitle(datalist.get(0).data.formTitle);

                                                    getselectdatalist = new ArrayList<>();
                                                    // Points getselectdatalist at the same list as
                                                    // datalist, so the adapter and this activity share
                                                    // one form object.
                                                    getselectdatalist=datalist;
                                                    dynamicFormListAdapter = new DynamicFormListAdapter(context,getselectdatalist,"NoSelect","NoSelect","NoSelect", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(final View v) {

                                                            // The cast requires each clickable view's tag to be
                                                            // an Integer cell position.
                                                            final int index = (int) v.getTag();

                                                            print("Click index : " + index);


                                                            function(index, v);

                                                        }
                                                    }, new View.OnLongClickListener() {
                                                        @Override
                                                        public boolean onLongClick(View v) {
                                                            // Long clicks only log the position, then return
                                                            // true to consume the event.
                                                            int index = (int) v.getTag();
                                                            print("Long click index : " + index);
                                                            return true;
                                                        }
                                                    });

                                                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                                    recyclerView.setAdapter(dynamicFormListAdapter);
                                                }
                                            }
                                            hideProgressBar(context);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else
                    {
                        // The server sent a store link without forcing an update. The same
                        // non-cancelable dialog appears, and both buttons close this screen; the
                        // update button opens the link first.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                androidx.appcompat.app.AlertDialog.Builder Update = new androidx.appcompat.app.AlertDialog.Builder(FPCDynamicFormList.this);

                                Update.setCancelable(false);
                                Update.setTitle("您必須更新App版本才能繼續操作");
                                Update.setMessage(versioncodecheck.updateComment);
                                Update.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versioncodecheck.storeAppURL)));
                                        finish();
                                    }
                                });
                                Update.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                Update.show();

                                return;
                            }
                        });
                    }
                }
                else
                {
                    // Forced update: the dialog cannot be dismissed with back. The update button
                    // opens storeAppURL, and either button finishes the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            androidx.appcompat.app.AlertDialog.Builder Update = new androidx.appcompat.app.AlertDialog.Builder(FPCDynamicFormList.this);

                            Update.setCancelable(false);
                            Update.setTitle("您必須更新App版本才能繼續操作");
                            Update.setMessage(versioncodecheck.updateComment);
                            Update.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(versioncodecheck.storeAppURL)));
                                    finish();
                                }
                            });
                            Update.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            Update.show();

                            return;
                        }
                    });
                }

            }
        });
    }

    /**
     * Loads a stored form by id. The request fields are a flat array of alternating names and
     * values: the formId key with its value, then the token key with the disposable token.
     */
    private void getDataById(final String formId, String tokenKey, String accessToken) {
        ShowProgressBar(context);

        API.post(API.DynamicForm.getFormById,new String[]{
                JSONKey.formId, formId,
                tokenKey, accessToken
        }, new ResponseCallback() {

            @Override
            public void response(String responseText) {
                print(responseText);

                GetFormByIdMainMenu getFormByIdMainMenu = new Gson().fromJson(responseText, GetFormByIdMainMenu.class);
                // The response carries the form as a JSON string inside formJson.formJson, so that
                // string is parsed a second time into FPCDynamicFormJSON.
                FPCDynamicFormJSON json = new Gson().fromJson(getFormByIdMainMenu.formJson.formJson,FPCDynamicFormJSON.class);

                // A form with no cells leaves datalist and the screen untouched.
                if (json.data.cells.size() == 0){
                } else{

                    // As in getData, the list is rebuilt with exactly one form before the UI
                    // thread reads it.
                    datalist = new ArrayList<>();
                    datalist.add(json);


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(datalist.size() != 0){
                                invalidateOptionsMenu();

                                if (datalist.get(0).data.cells != null && datalist.get(0).data.cells.size() != 0)
                                {
                                    // 設置表單標題
                                    setTitle(datalist.get(0).data.formTitle);

                                    getselectdatalist = new ArrayList<>();
                                    getselectdatalist=datalist;
                                    dynamicFormListAdapter = new DynamicFormListAdapter(context,getselectdatalist,"NoSelect","NoSelect","NoSelect", new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {

                                            final int index = (int) v.getTag();

                                            print("Click index : " + index);


                                            function(index, v);

                                        }
                                    }, new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            int index = (int) v.getTag();
                                            print("Long click index : " + index);
                                            return true;
                                        }
                                    });

                                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                    recyclerView.setAdapter(dynamicFormListAdapter);
                                }
                            }
                            hideProgressBar(context);
                        }
                    });
                }
            }

            @Override
            public void processException(String exceptionMsg, Object data) {

            }

            // Failures are only logged.
            @Override
            public void failure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                print("API Call fail");
            }
        });

    }

    /**
     * Gets a one-time token before each server action. It posts the stored access token as
     * "accessToken" to tokenURL and saves data.accessTokenSHA256 in App. It then runs the step
     * named by mode on the main thread. APIUrl carries that step's target, and an unknown mode
     * does nothing.
     */
    private void getDisposableToken(String tokenURL, String accessToken, final String mode, final String APIUrl)
    {
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("accessToken", accessToken);

        FormBody formBody = formBodyBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(tokenURL);
        builder.post(formBody);
        Request request = builder.build();

        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                hideProgressBar(context);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {


                final String responseText = response.body().string();

                DisposableTokenMainMenu dts;

                dts = new Gson().fromJson(responseText, DisposableTokenMainMenu.class);

                // Stored statically, so the step chosen below and any later uploads read the same
                // token value.
                App.accessTokenSHA256 = dts.data.accessTokenSHA256;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // FirstLoadForm and NewForm load the intent url. GetMainForm loads APIUrl
                        // in this same screen, replacing the current form.
                        if(mode.equals("FirstLoadForm")){
                            getData(url,App.tokenKey,App.accessTokenSHA256);
                        }else if(mode.equals("GetMainForm")){
                            getData(APIUrl,App.tokenKey,App.accessTokenSHA256);
                        }else if(mode.equals("NewForm")){
                            getData(url,App.tokenKey,App.accessTokenSHA256);
                        }else if(mode.equals("GetFormById"))
                        {
                            // For GetFormById, APIUrl holds a form id rather than a url. The
                            // subForm menu passes the current form's formID.
                            getDataById(APIUrl, App.tokenKey, App.accessTokenSHA256);
                        }
                        else if(mode.equals("GetUpdateToken")){
                            // Update posts the token to APIUrl, which getData sets to the
                            // checkAppUpdateInformation path.
                            Update(APIUrl, App.tokenKey, App.accessTokenSHA256);
                        }
                        else if(mode.equals("GetSendDataToken"))
                        {
                            // Submits the current form to the send button's url, so datalist must
                            // already hold a form.
                            sendData(datalist.get(0).data.formID, APIUrl, App.tokenKey, App.accessTokenSHA256);
                        }
                    }
                });

            }
        });
    }

    /**
     * Adds one always-visible item per form button, in reverse order. For n buttons, pass i gives
     * id, group and order n - i and the title of buttons[i-1]. Example with 3 buttons: id 0 shows
     * buttons[2], id 1 shows buttons[1], id 2 shows buttons[0]. getItem(n - i) returns the item
     * just added, because items arrive in rising order.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(datalist.size() != 0){
            for (int i = datalist.get(0).data.buttons.size(); i > 0; i--){
                menu.add(datalist.get(0).data.buttons.size() - i, datalist.get(0).data.buttons.size() - i, datalist.get(0).data.buttons.size() - i, datalist.get(0).data.buttons.get(i-1).name);
                MenuItem menuItem = menu.getItem(datalist.get(0).data.buttons.size() - i);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }


        return true;
    }

    /**
     * Maps a menu id back to its button with the same reversal: id n - i belongs to buttons[i-1],
     * so with 3 buttons id 0 is buttons[2]. The button's type then chooses the action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (datalist.size() == 0) {
            return super.onOptionsItemSelected(item);
        }
        for (int i = datalist.get(0).data.buttons.size(); i > 0; i--){
            if (item.getItemId() == datalist.get(0).data.buttons.size() - i){
                if (datalist.get(0).data.buttons.get(i - 1).type.equals("send")){

                    // Send asks for confirmation first. Nothing is counted or uploaded until the
                    // user confirms.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示訊息");
                    builder.setMessage("確定上傳資料？");
                    builder.setCancelable(false);

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    // Copies i into a final variable so the listener classes can read it.
                    final int finalI =i;
                    builder.setPositiveButton("確定", new DialogInterface.OnClickListener()
                    {
                        public void onClick(final DialogInterface dialog, int whichButton)
                        {
                            // Counts every fileList entry in upload cells. FileAllSize is static
                            // and only added to here, so any value left over from a send that
                            // never reached a result dialog is included.
                            for(int selectFileCount=0;selectFileCount<datalist.get(0).data.cells.size();selectFileCount++){
                                if (datalist.get(0).data.cells.get(selectFileCount).type.equals("upload"))
                                    FileAllSize+=datalist.get(0).data.cells.get(selectFileCount).fileList.size();
                            }

                            // With no files, the code goes straight to the token request and
                            // submits. With files, each one is uploaded through SendFile, and the
                            // submit is not started from here.
                            if (FileAllSize==0) {
                                getDisposableToken(App.tokenURL, App.accessToken, "GetSendDataToken", datalist.get(0).data.buttons.get(finalI - 1).url);
                            }else{
                                String alertstring=String.valueOf(FileAllSize);
                                for(int selectFileCount=0;selectFileCount<datalist.get(0).data.cells.size();selectFileCount++){
                                    if (datalist.get(0).data.cells.get(selectFileCount).type.equals("upload")){
                                        for(int selectFile=0;selectFile<datalist.get(0).data.cells.get(selectFileCount).fileList.size();selectFile++){
                                            final int finalSelectFileCount = selectFileCount;

                                            final int finalSelectFile = selectFile;
                                            // Every upload is posted with the same 500 ms delay
                                            // rather than spaced out. They therefore run back to
                                            // back on the main thread after half a second, each
                                            // starting its own asynchronous request. Each run
                                            // reads App.accessTokenSHA256 at that moment.
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    SendFile(datalist.get(0).data.formID,datalist.get(0).data.buttons.get(finalI-1).url,
                                                            datalist.get(0).data.cells.get(finalSelectFileCount).fileList.get(finalSelectFile).url,datalist.get(0).data.cells.get(finalSelectFileCount).fileList.get(finalSelectFile).title,finalSelectFileCount,finalSelectFile, App.tokenKey, App.accessTokenSHA256);
                                                }
                                            }, 500);

                                        }
                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else{
                    // getForm reloads this screen with the button url through a GetMainForm token
                    // request.
                    if (datalist.get(0).data.buttons.get(i - 1).type.equals("getForm")){
                        getDisposableToken(App.tokenURL,App.accessToken,"GetMainForm",datalist.get(0).data.buttons.get(i - 1).url);
                    }else {
                        // subForm lists the button's actions by title in a dialog and handles the
                        // user's choice by its actionType.
                        if (datalist.get(0).data.buttons.get(i - 1).type.equals("subForm")){
                            final String[] MainSpinnerData = new String[datalist.get(0).data.buttons.get(i - 1).actions.size()];
                            for(int count=0;count<datalist.get(0).data.buttons.get(i - 1).actions.size();count++){
                                MainSpinnerData[count] = datalist.get(0).data.buttons.get(i - 1).actions.get(count).title;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(FPCDynamicFormList.this);
                            builder.setTitle("功能列");
                            builder.setCancelable(false);

                            final int finalI = i;
                            builder.setItems(MainSpinnerData, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    if(datalist.get(0).data.buttons.get(finalI - 1).actions.get(which).actionType.equals("form")){
                                        Intent intent = new Intent(FPCDynamicFormList.this,FPCDynamicFormList.class);
                                        String formAPI = datalist.get(0).data.buttons.get(finalI - 1).actions.get(which).url;
                                        intent.putExtra("url",formAPI);
                                        intent.putExtra("isMainForm","false");
                                        intent.putExtra("tokenURL",App.tokenURL);
                                        intent.putExtra("accessToken",App.accessToken);
                                        intent.putExtra("tokenKey",App.tokenKey);
                                        intent.putExtra("mode","NewForm");
                                        startActivity(intent);

                                    }else  if(datalist.get(0).data.buttons.get(finalI - 1).actions.get(which).actionType.equals("link")){
                                        Uri uri = Uri.parse(datalist.get(0).data.buttons.get(finalI - 1).actions.get(which).url);
                                        Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent1);

                                    }else  if(datalist.get(0).data.buttons.get(finalI - 1).actions.get(which).actionType.equals("getFormById")){

                                        // 取得動態數據用的token
                                        getDisposableToken(App.tokenURL, App.accessToken, "GetFormById", datalist.get(0).data.formID);
                                    }else{

                                        // An action type not handled above only shows its title as
                                        // a toast.
                                        Toast.makeText(context,MainSpinnerData[which],Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.dismiss();

                                }
                            });

                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog MainDialog = builder.create();
                            MainDialog.show();
                        }else if(datalist.get(0).data.buttons.get(i - 1).type.equals("form")){
                            Intent intent=new Intent(FPCDynamicFormList.this,FPCDynamicFormList.class);
                            String formAPI = datalist.get(0).data.buttons.get(i - 1).url;
                            intent.putExtra("url",formAPI);
                            intent.putExtra("isMainForm","false");
                            intent.putExtra("tokenURL",App.tokenURL);
                            intent.putExtra("accessToken",App.accessToken);
                            intent.putExtra("tokenKey",App.tokenKey);
                            intent.putExtra("mode","NewForm");
                            startActivity(intent);

                        }else  if(datalist.get(0).data.buttons.get(i - 1).type.equals("link")){
                            Uri uri = Uri.parse(datalist.get(0).data.buttons.get(i - 1).url);
                            Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent1);

                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns picker results into new fileList entries on the cell at functionFilePosition. A
     * cancelled result skips everything except the superclass call. File (2) and camera (1)
     * results fill title and type in their branch and share the url assignment after the branches.
     * Photo (3) results do all of it inside their branch and return early. Other codes go only to
     * the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if(resultCode != RESULT_CANCELED){
            if (requestCode == REQUEST_SELECT_FILE){
                if (data == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                Uri uri = data.getData();
                // getRealPathFromUri can return null for URIs it cannot resolve, and the substring
                // below needs a non-null path. Example: a path ending in /Download/a.pdf gives the
                // name a.pdf.
                String realPath = getRealPathFromUri(context, uri,requestCode);
                Calendar c = Calendar.getInstance();
                Date now = c.getTime();
                CharSequence strDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", now);

                photoUrl = realPath;
                photofilename = photoUrl.substring(photoUrl.lastIndexOf("/")+1,photoUrl.length());
                // Recorded in PhotoList as type "file". The form entry is typed "attachment" and
                // gets its url after the branches.
                photo photo = new photo(photofilename,photoUrl,null,"file");
                PhotoList.add(photo);

                FPCDynamicFormDynamicfileList fpcDynamicFormDynamicfileList=new FPCDynamicFormDynamicfileList();

                // The new entry is appended and then filled through get(size - 1), which is the
                // entry just added.
                datalist.get(0).data.cells.get(functionFilePosition).fileList.add(fpcDynamicFormDynamicfileList);
                datalist.get(0).data.cells.get(functionFilePosition).fileList
                        .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).title  = photofilename;
                datalist.get(0).data.cells.get(functionFilePosition).fileList
                        .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).type  = "attachment";

            }else if(requestCode == REQUEST_SELECT_PHOTO){
                if (data != null) {

                    try {
                        Uri originalUri = data.getData();

                        // A random UUID names the copy, so repeated picks of the same image
                        // produce separate files.
                        String imageName1 = UUID.randomUUID().toString();
                        String pathallmainfile = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String path = getRealPathFromUri(context, originalUri,requestCode);

                        String folder = pathallmainfile + Photo_document;
                        String newfile = folder + "/" + "photo" + "_" + imageName1 + ".jpg";
                        File oldfile = new File(path);

                        // The first decode only reads the bounds into opts. The second decodes at
                        // inSampleSize 2, half of each side, so a 4000x3000 image becomes
                        // 2000x1500 with a quarter of the pixels.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(oldfile.getAbsolutePath(), opts);
                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeFile(oldfile.getAbsolutePath(), opts);
                        FileInputStream fis = new FileInputStream(oldfile);
                        FileOutputStream fos = new FileOutputStream(newfile, false);
                        // 格式、照片的質量(0~100)、照片輸出流
                        if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)){
                            fos.write(0);
                            fis.close();

                            fos.close();

                            Calendar c = Calendar.getInstance();
                            Date now = c.getTime();
                            CharSequence strDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", now);

                            photoUrl = newfile;
                            photofilename = "photo" + "_" + imageName1 + ".jpg";
                            photo photo = new photo(photofilename, photoUrl,null,"photo");
                            PhotoList.add(photo);
                            FPCDynamicFormDynamicfileList fpcDynamicFormDynamicfileList=new FPCDynamicFormDynamicfileList();
                            datalist.get(0).data.cells.get(functionFilePosition).fileList.add(fpcDynamicFormDynamicfileList);
                            datalist.get(0).data.cells.get(functionFilePosition).fileList
                                    .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).title  = photofilename;
                            datalist.get(0).data.cells.get(functionFilePosition).fileList
                                    .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).type  = "picture";
                            datalist.get(0).data.cells.get(functionFilePosition).fileList
                                    .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).url  = photoUrl;
                            // This branch sets the url itself and refreshes the adapter, then
                            // returns before the shared tail below.
                            dynamicFormListAdapter.notifyDataChange();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
            else if(requestCode == 1){
                // Camera result: the image was written to the file chosen in cameraForPhoto, so
                // the path comes from that field, not from data.
                photoUrl = Uri.parse(file.getAbsolutePath()).toString();
                photofilename = filename;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoUrl, options);
                options.inJustDecodeBounds = false;
                // Decodes at inSampleSize 4, a quarter of each side, so 4000x3000 becomes
                // 1000x750. The EXIF rotation is read from the original file before it is
                // overwritten, because Bitmap.compress writes no orientation tag. The rotation is
                // applied to the pixels instead.
                options.inSampleSize = 4;
                // A File re-created from the path string. Inside this branch it shadows the field
                // of the same name.
                File file=new File(photoUrl);
                int degree = getBitmapDegree(file.getAbsolutePath());
                Bitmap bitmap= rotateBitmapByDegree(BitmapFactory.decodeFile(photoUrl, options),degree);
                FileOutputStream fos = null;
                try {
                    // Overwrites the captured file in place with the smaller, upright JPEG at
                    // quality 80.
                    fos = new FileOutputStream(file);
                    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)){
                        fos.flush();
                        fos.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Calendar c = Calendar.getInstance();
                Date now = c.getTime();
                CharSequence strDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", now);
                photo photo = new photo(photofilename,photoUrl,null,"photo");
                PhotoList.add(photo);
                FPCDynamicFormDynamicfileList fpcDynamicFormDynamicfileList=new FPCDynamicFormDynamicfileList();
                datalist.get(0).data.cells.get(functionFilePosition).fileList.add(fpcDynamicFormDynamicfileList);
                datalist.get(0).data.cells.get(functionFilePosition).fileList
                        .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).title  = photofilename;
                datalist.get(0).data.cells.get(functionFilePosition).fileList
                        .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).type  = "picture";

            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }


            // Shared tail for file and camera results: the entry added last in the selected cell
            // gets photoUrl as its url.
            datalist.get(0).data.cells.get(functionFilePosition).fileList
                    .get(datalist.get(0).data.cells.get(functionFilePosition).fileList.size()-1).url  = photoUrl;
            dynamicFormListAdapter.notifyDataChange();

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * After a selection screen closes, copies its result into the cell it was opened for. This
     * runs only once the adapter exists, so a resume before the form loads does nothing. Both
     * selection screens are handled the same way, through their static selectdata and position.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dynamicFormListAdapter != null) {
            invalidateOptionsMenu();

            // 將選擇頁回傳的資料寫回對應欄位
            ArrayList<FPCDynamicSearchJSON> selectdata = FPCDynamicSelectionList.selectdata;
            if (selectdata != null && selectdata.size() != 0) {
                // The returned list replaces the cell's entries rather than merging with them.
                FPCDynamicFormCells cell = datalist.get(0).data.cells.get(FPCDynamicSelectionList.position);
                cell.dynamicField = new ArrayList<>();
                for (int i = 0; i < FPCDynamicSelectionList.selectdata.get(0).data.size(); i++) {
                    FPCDynamicSearchMainMenu selected = FPCDynamicSelectionList.selectdata.get(0).data.get(i);
                    FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                    cell.dynamicField.add(fpcDynamicSearchMainMenu);
                    fpcDynamicSearchMainMenu.name = selected.name;
                    fpcDynamicSearchMainMenu.id = selected.id;
                    fpcDynamicSearchMainMenu.isSelected = selected.isSelected;
                    fpcDynamicSearchMainMenu.isRemove = selected.isRemove;
                    fpcDynamicSearchMainMenu.jsonString = selected.jsonString;
                    fpcDynamicSearchMainMenu.keyValueArray = selected.keyValueArray;
                    // Each chosen entry takes the id of the option with the same name. The last
                    // matching option wins, and entries with no match keep their own id. Example:
                    // with options A=1 and B=2, a returned entry named B with id x ends up with id
                    // 2.
                    for (int j = 0; j < cell.options.size(); j++) {
                        if (cell.options.get(j).name.equals(selected.name)) {
                            fpcDynamicSearchMainMenu.id = cell.options.get(j).id;
                        }
                    }
                }
                getselectdatalist = datalist;
                // The results are replaced by a single fresh wrapper, so data already applied here
                // is discarded.
                FPCDynamicSelectionList.selectdata = new ArrayList<>();
                FPCDynamicSelectionList.selectdata.add(new FPCDynamicSearchJSON());
            } else {
                // When nothing was returned and isAllClear is set in GlobalData, the cell at the
                // stored position is emptied.
                if (GlobalData.GD.isAllClear) {
                    datalist.get(0).data.cells.get(FPCDynamicSelectionList.position).dynamicField = new ArrayList<>();
                } else if (datalist.get(0).data.cells.get(FPCDynamicSelectionList.position).dynamicField.size() == 0) {
                    datalist.get(0).data.cells.get(FPCDynamicSelectionList.position).dynamicField = new ArrayList<>();
                }
                getselectdatalist = datalist;
            }
            // position goes back to 0 after each resume, so a later result without a newly set
            // position targets the first cell.
            FPCDynamicSelectionList.position = 0;

            ArrayList<FPCDynamicSearchJSON> spinnerSelectdata = FPCDynamicSelectionBySpinnerList.selectdata;
            if (spinnerSelectdata != null && spinnerSelectdata.size() != 0) {
                // The same merge, for results from the spinner-based single-selection screen.
                FPCDynamicFormCells cell = datalist.get(0).data.cells.get(FPCDynamicSelectionBySpinnerList.position);
                cell.dynamicField = new ArrayList<>();
                for (int i = 0; i < FPCDynamicSelectionBySpinnerList.selectdata.get(0).data.size(); i++) {
                    FPCDynamicSearchMainMenu selected = FPCDynamicSelectionBySpinnerList.selectdata.get(0).data.get(i);
                    FPCDynamicSearchMainMenu fpcDynamicSearchMainMenu = new FPCDynamicSearchMainMenu();
                    cell.dynamicField.add(fpcDynamicSearchMainMenu);
                    fpcDynamicSearchMainMenu.name = selected.name;
                    fpcDynamicSearchMainMenu.id = selected.id;
                    fpcDynamicSearchMainMenu.isSelected = selected.isSelected;
                    fpcDynamicSearchMainMenu.isRemove = selected.isRemove;
                    fpcDynamicSearchMainMenu.jsonString = selected.jsonString;
                    fpcDynamicSearchMainMenu.keyValueArray = selected.keyValueArray;
                    for (int j = 0; j < cell.options.size(); j++) {
                        if (cell.options.get(j).name.equals(selected.name)) {
                            fpcDynamicSearchMainMenu.id = cell.options.get(j).id;
                        }
                    }
                }
                getselectdatalist = datalist;
                FPCDynamicSelectionBySpinnerList.selectdata = new ArrayList<>();
                FPCDynamicSelectionBySpinnerList.selectdata.add(new FPCDynamicSearchJSON());
            } else {
                if (GlobalData.GD.isAllClear) {
                    datalist.get(0).data.cells.get(FPCDynamicSelectionBySpinnerList.position).dynamicField = new ArrayList<>();
                } else if (datalist.get(0).data.cells.get(FPCDynamicSelectionBySpinnerList.position).dynamicField.size() == 0) {
                    datalist.get(0).data.cells.get(FPCDynamicSelectionBySpinnerList.position).dynamicField = new ArrayList<>();
                }
                getselectdatalist = datalist;
            }
            FPCDynamicSelectionBySpinnerList.position = 0;
            // Redraws once both result sets have been merged.
            dynamicFormListAdapter.notifyDataChange();
        }
    }

    /**
     * Creates an empty .mp4 file in documentPath, making any missing folders with mkdirs. The name
     * starts with "VIDEO_" plus the current time as yyyyMMdd_HHmmss. createTempFile adds a random
     * part before the suffix, so two calls in the same second still get different files.
     */
    public static File createVideoFile(String documentPath) throws IOException
    {

        String imageFileName = "VIDEO_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File storageDir = new File(documentPath);
        if (!storageDir.exists())
        {
            storageDir.mkdirs();
        }

        return File.createTempFile(imageFileName, ".mp4", storageDir);
    }
    /**
     * Starts the camera. The three permissions are checked in turn, and if any one is missing, all
     * three are requested and the method stops.
     */
    public void cameraForPhoto() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {

            File directory = Environment.getExternalStorageDirectory();
            String pathallmainfile = directory.getAbsolutePath();
            File file1 = new File(pathallmainfile + Main_document);
            File file2 = new File(pathallmainfile + Photo_document);
            // 下載檔的目錄
            File file3 = new File(pathallmainfile + Download_document);
            if (!file1.exists() && !file1.isDirectory()) {
                file1.mkdir();
            }
            if (!file2.exists() && !file2.isDirectory()) {
                file2.mkdir();
            }
            if (!file3.exists() && !file3.isDirectory()) {
                file3.mkdir();
            }

            // The output path and name are kept in the file and filename fields. The capture is
            // written to that path, and onActivityResult reads it back under request code 1.
            String imageFileName = UUID.randomUUID().toString();
            directory = Environment.getExternalStorageDirectory();
            pathallmainfile = directory.getAbsolutePath();
            file = new File(pathallmainfile+Photo_document+"/photo"+"_"+imageFileName+".jpg");
            filename = "photo"+"_"+imageFileName+".jpg";
            // FileProvider.getUriForFile throws if the path is not covered by the provider
            // configured for this authority. The camera app receives this content URI as its
            // output target.
            Uri uri = FileProvider.getUriForFile(context,getPackageName()+".provider",file);
            Intent intent1 =  new Intent(actioncapture);
            intent1.putExtra(MediaStore.EXTRA_OUTPUT,uri);
            startActivityForResult(intent1, 1);
        }



    }

    /**
     * Opens the image gallery with ACTION_PICK. The result comes back under REQUEST_SELECT_PHOTO.
     */
    public void UpPhotoForPhoto(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            File directory = Environment.getExternalStorageDirectory();
            String pathallmainfile = directory.getAbsolutePath();
            File file1 = new File(pathallmainfile + Main_document);
            File file2 = new File(pathallmainfile + Photo_document);
            // 下載檔的目錄
            File file3 = new File(pathallmainfile + Download_document);
            if (!file1.exists() && !file1.isDirectory()) {
                file1.mkdir();
            }
            if (!file2.exists() && !file2.isDirectory()) {
                file2.mkdir();
            }
            if (!file3.exists() && !file3.isDirectory()) {
                file3.mkdir();
            }

            Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intentPhoto.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
            startActivityForResult(intentPhoto, REQUEST_SELECT_PHOTO);
        }
    }

    /**
     * Opens a chooser over ACTION_GET_CONTENT handlers with the listed types. The result comes
     * back under REQUEST_SELECT_FILE, and getRealPathFromUri turns it into a path.
     */
    public void UploadFile(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermission();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermission();
        } else {
            File directory = Environment.getExternalStorageDirectory();
            String pathallmainfile = directory.getAbsolutePath();
            File file1 = new File(pathallmainfile + Main_document);
            File file2 = new File(pathallmainfile + Photo_document);
            // 下載檔的目錄
            File file3 = new File(pathallmainfile + Download_document);
            if (!file1.exists() && !file1.isDirectory()) {
                file1.mkdir();
            }
            if (!file2.exists() && !file2.isDirectory()) {
                file2.mkdir();
            }
            if (!file3.exists() && !file3.isDirectory()) {
                file3.mkdir();
            }

            Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_LOCAL_ONLY,true);

            Intent chooserFile = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("application/pdf|application/msword|application/vnd.ms-excel|application/vnd.ms-powerpoint|text/plain|video/mp4|audio/mp3"), "選擇檔案");
            startActivityForResult(chooserFile,REQUEST_SELECT_FILE);

        }

    }

    /**
     * Requests the camera permission and both storage permissions together under
     * REQUEST_PERMISSION, whichever one was missing. Callers stop after calling this, so the
     * action has to be started again.
     */
    private void requestPermission()
    {
        // Grant Permission
        ActivityCompat.requestPermissions(FPCDynamicFormList.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
    }
    /**
     * 轉成檔案路徑
     * @param context 上下文
     * @param uri 取得資訊
     * @param requestCode 請求
     * @return 回傳檔案路徑(String)
     */
    public static String getRealPathFromUri(Context context, Uri uri,int requestCode) {
        // KITKAT is API 19, where document URIs from the storage picker appear. Older versions
        // only need the plain content query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getRealPathFromUriAboveApi19(context, uri,requestCode);
        } else {
            return getRealPathFromUriBelowAPI19(context, uri,requestCode);
        }
    }

    /**
     * Maps the EXIF orientation to a clockwise angle: ROTATE_90, 180 and 270 give those degrees.
     * Normal, flipped or missing tags and read errors all give 0.
     */
    private int getBitmapDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Returns a rotated copy of bitmap, or bitmap itself if the copy cannot be made because memory
     * ran out. The source is recycled only when a different bitmap is returned. With degree 0,
     * createBitmap can hand back the same immutable bitmap, and recycling it would leave the
     * caller with an unusable one.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Bitmap returnBm = null;

        // 根据旋转角度，生成旋转矩阵
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            // 将原始图片按照旋转矩阵进行旋转，并得到新的图片
            returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {

        }
        if (returnBm == null) {
            returnBm = bitmap;
        }
        if (bitmap != returnBm) {
            bitmap.recycle();
        }
        return returnBm;
    }
    /*
     * API 19 之後的取得方式
     * @param context   上下文
     */
    @SuppressLint("NewApi")
    public static String getRealPathFromUriAboveApi19(Context context, Uri uri, int requestCode) {
        // Resolves a URI to a file path, or null. Media document URIs look up the image row by id,
        // and downloads document URIs look up the public downloads table. Other document providers
        // give null. Plain content URIs are queried directly, and file URIs use their path.
        String filePath = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);

            if (isMediaDocument(uri)) {
                // 使用 ':' 分割字符串返回字符串数组
                String[] split = docId.split(":");

                String selection = MediaStore.Images.Media._ID + "=?";
                // A media docId has the form type:id, so "image:42" selects the row with _ID 42.
                // The lookup always uses the images table.
                String[] selectionArgs = {split[1]};

                filePath = getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs,requestCode);
            } else if (isDownloadsDocument(uri)) {
                // The downloads docId must parse as a long. Example: docId "57" is appended as 57
                // to the public_downloads URI, while a non-numeric id throws
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                filePath = getDataColumn(context, contentUri, null, null,requestCode);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = getDataColumn(context, uri, null, null,requestCode);
        } else if ("file".equals(uri.getScheme())) {
            filePath = uri.getPath();
        }
        return filePath;

    }

    /**

     * API 19 之前

     *

     * @param context

     */

    public static String getRealPathFromUriBelowAPI19(Context context, Uri uri,int requestCode) {
        // Before API 19, every URI is treated as a plain content URI.
        return getDataColumn(context, uri, null, null,requestCode);
    }

    /**
     * 通過 uri、selection 以及 selectionArgs 獲取檔案路徑
     *
     * @param context           上下文
     * @param selection         獲取資料時進行區分
     * @param selectionArgs     獲取資料時進行區分
     * @return
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs,int requestCode) {

        // Reads the DATA column of the first matching row. Returns null when the query yields no
        // cursor or no rows, or throws.
        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {column};

        try {

            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(projection[0]);
                return cursor.getString(column_index);

            }

        } catch (Exception e) {

            if (cursor != null) {
                cursor.close();
            }
        }

        return null;

    }

    /**
     * @param uri 表示檔案的 Uri
     * @return 如果是 MediaStore 檔案返回 true
     */
    public static boolean isMediaDocument(Uri uri) {
        // Compares only the authority, so any URI from the media documents provider counts,
        // whatever its path.
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri 表示 Uri
     * @return 如果是 DownloadsProvider 檔案返回 true
     */
    public static boolean isDownloadsDocument(Uri uri) {
        // Compares only the authority against the downloads documents provider.
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());

    }

    /**
     * Date picker for a cell. The stored value is the picked day at local midnight, as a string of
     * epoch milliseconds. The picker opens at the calendar captured in initial().
     */
    public void DateSelect(final int position){

        mYear = String.valueOf(calendar.get(Calendar.YEAR));
        mMonth = String.valueOf(calendar.get(Calendar.MONTH));
        mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, final int year, int monthOfYear, int dayOfMonth)
            {
                String formatmonth;
                String formatdat;
                // DatePicker months count from 0, so monthOfYear 2 is written as "03". Months and
                // days below 10 get a leading zero, so day 5 becomes "05".
                int month=monthOfYear+1;
                if(month>=10){
                    formatmonth=String.valueOf(month);

                }else{
                    formatmonth ="0"+String.valueOf(month);
                }
                if(dayOfMonth>=10){
                    formatdat=String.valueOf(dayOfMonth);

                }else{
                    formatdat ="0"+String.valueOf(dayOfMonth);
                }
                try {
                    String alltimes = String.valueOf(year)+"-"+formatmonth+"-"+formatdat;
                    Date datetimes = new Date();
                    String timeevent = "yyyy-MM-dd";
                    // SimpleDateFormat parses in the device time zone, so the same picked day
                    // gives different millisecond values in different zones.
                    datetimes = new SimpleDateFormat(timeevent).parse(alltimes);
                    long alltime = datetimes.getTime();
                    String alltimeString = String.valueOf(alltime);

                    datalist.get(0).data.cells.get(position).textValue = String.valueOf(datetimes.getTime());
                    dynamicFormListAdapter.notifyDataChange();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, Integer.valueOf(mYear).intValue(), Integer.valueOf(mMonth).intValue(), Integer.valueOf(mDay).intValue()).show();
    }


    /**
     * Date first, then time: the time dialog opens from the date callback, and the value is stored
     * only after both are chosen. The cell before this one is treated as the start time for the
     * range check.
     */
    public void DateAndTimeSelect(final int position){

        mYear = String.valueOf(calendar.get(Calendar.YEAR));
        mMonth = String.valueOf(calendar.get(Calendar.MONTH));
        mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, final int year, int monthOfYear, int dayOfMonth)
            {
                final String formatmonth;
                final String formatdat;
                int month=monthOfYear+1;
                if(month>=10){
                    formatmonth=String.valueOf(month);

                }else{
                    formatmonth ="0"+String.valueOf(month);
                }
                if(dayOfMonth>=10){
                    formatdat=String.valueOf(dayOfMonth);

                }else{
                    formatdat ="0"+String.valueOf(dayOfMonth);
                }


                // The time defaults come from the same fixed calendar as the date defaults.
                mHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                mMinute = String.valueOf(calendar.get(Calendar.MINUTE));
                mSecond = String.valueOf(calendar.get(Calendar.SECOND));



                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                        String formathour;
                        String formatminute;
                        if(hourOfDay>=10){
                            formathour=String.valueOf(hourOfDay);

                        }else{
                            formathour ="0"+String.valueOf(hourOfDay);
                        }
                        if(minute>=10){
                            formatminute=String.valueOf(minute);

                        }else{
                            formatminute ="0"+String.valueOf(minute);
                        }
                        try {
                            String alltimes = String.valueOf(year)+"-"+formatmonth+"-"+formatdat+" "+formathour+":"+formatminute;
                            Date datetimes = new Date();
                            String timeevent = "yyyy-MM-dd HH:mm";
                            datetimes = new SimpleDateFormat(timeevent).parse(alltimes);
                            long alltime = datetimes.getTime();
                            String alltimeString = String.valueOf(alltime);

                            // The value is set first and then checked against the cell at position
                            // - 1. That cell's textValue must be empty or a millisecond number. If
                            // position is 0, get(-1) throws and the catch only logs it, leaving
                            // the value set here.
                            datalist.get(0).data.cells.get(position).textValue = String.valueOf(datetimes.getTime());

                            // 前一欄為開始時間，結束時間不可早於開始時間
                            if(datalist.get(0).data.cells.get(position-1).textValue.equals(""))
                            {
                                datalist.get(0).data.cells.get(position).textValue = String.valueOf(datetimes.getTime());
                            }
                            else
                            {
                                // Example: with a start of 1000, picking 900 clears the value and
                                // shows the toast, while picking 1000 or later keeps it.
                                if(datetimes.getTime() < Long.valueOf(datalist.get(0).data.cells.get(position-1).textValue))
                                {
                                    datalist.get(0).data.cells.get(position).textValue = "";
                                    Toast.makeText(context, "結束時間不可小於開始時間",Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    datalist.get(0).data.cells.get(position).textValue = String.valueOf(datetimes.getTime());
                                }
                            }
                            dynamicFormListAdapter.notifyDataChange();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }, Integer.valueOf(mHour).intValue(), Integer.valueOf(mMinute).intValue(), true).show();
            }
        }, Integer.valueOf(mYear).intValue(), Integer.valueOf(mMonth).intValue(), Integer.valueOf(mDay).intValue()).show();
    }

    /**
     * Time-only picker. Parsing just HH:mm puts the time on the epoch day in the device zone, so
     * the stored value is milliseconds since the epoch. Example: 08:30 in a UTC zone is stored as
     * 30600000.
     */
    public void TimeSelect(final int position){
        mHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        mMinute = String.valueOf(calendar.get(Calendar.MINUTE));
        mSecond = String.valueOf(calendar.get(Calendar.SECOND));

                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String formathour;
                        String formatminute;
                        // Hour and minute are padded to two digits before the HH:mm string is
                        // parsed.
                        if(hourOfDay>=10){
                            formathour=String.valueOf(hourOfDay);

                        }else{
                            formathour ="0"+String.valueOf(hourOfDay);
                        }
                        if(minute>=10){
                            formatminute=String.valueOf(minute);

                        }else{
                            formatminute ="0"+String.valueOf(minute);
                        }
                        try {
                            String alltimes = formathour+":"+formatminute;
                            Date datetimes = new Date();
                            String timeevent = "HH:mm";
                            datetimes = new SimpleDateFormat(timeevent).parse(alltimes);
                            long alltime = datetimes.getTime();
                            String alltimeString = String.valueOf(alltime);

                            datalist.get(0).data.cells.get(position).textValue = String.valueOf(datetimes.getTime());

                            dynamicFormListAdapter.notifyDataChange();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }

                    }
                }, Integer.valueOf(mHour).intValue(), Integer.valueOf(mMinute).intValue(), true).show();
    }
    /**
     * Asks the update endpoint whether a forced update is required, posting the token under
     * tokenKey. APP_FORCE_UPDATE shows the blocking update dialog, and any other result is shown
     * as a load failure.
     */
    public void Update(String url, String tokenKey, String accessToken){

        OkHttpClient client = new OkHttpClient();

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add(tokenKey, accessToken);
        FormBody formBody = formBodyBuilder.build();

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.post(formBody);
        Request request = builder.build();


        client.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,"讀取失敗",Toast.LENGTH_SHORT).show();
                        hideProgressBar(context);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                print(responseText);

                Gson gson = new Gson();
                final CheckAppUpdateMainMenu CheckAppUpdate = gson.fromJson(responseText, CheckAppUpdateMainMenu.class);
                if(CheckAppUpdate.result.equals("APP_FORCE_UPDATE")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            androidx.appcompat.app.AlertDialog.Builder Update = new androidx.appcompat.app.AlertDialog.Builder(FPCDynamicFormList.this);

                            Update.setCancelable(false);
                            Update.setTitle("您必須更新App版本才能繼續操作");
                            Update.setMessage(CheckAppUpdate.updateComment);
                            Update.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CheckAppUpdate.storeAppURL)));
                                    finish();
                                }
                            });
                            Update.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            Update.show();

                        }
                    });


                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"讀取失敗",Toast.LENGTH_SHORT).show();
                            hideProgressBar(context);
                        }
                    });
                }

            }
        });
    }
    /**
     * Uploads one attached file as multipart form data to API.rootPath + "tempupload". The file
     * goes under "file", named by title, and the token goes under tokenKey. The url, cell position
     * and file position are not sent; they are handed to UploadFileCallback together with the
     * token, and that callback handles the response.
     */
    public void SendFile(String formID, String url, String filePath, String title, final int position, final int filePosition, String tokenKey, String token)
    {
        progress.create();
        // Shows the shared ProgressDialog. With several files, each call shows the same dialog.
        progress.show();
        File file = new File(filePath);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Five-minute timeouts on connect, read and write, to allow for large files.
        clientBuilder.connectTimeout(300L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(300L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(300L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        // Sent as application/octet-stream whatever the file type. filePath must name an existing
        // local file, because the body reads it when the request is written.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        String urlRootPath = API.rootPath + "tempupload";
        MultipartBody.Builder multipartbody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file",title,requestBody)
                .addFormDataPart(tokenKey, token)
                ;

        MultipartBody formBody = multipartbody.build();

        Request.Builder builder = new Request.Builder();
        builder.url(urlRootPath);
        builder.post(formBody);
        Request request = builder.build();


        client.newCall(request).enqueue(new UploadFileCallback(FPCDynamicFormList.this, position, filePosition, url, tokenKey, token));
    }

    /**
     * Submits the whole form after 500 ms on the main thread. datalist.get(0).data is serialized
     * with Gson when the delay ends, so changes made during the wait are included.
     */
    public void sendData(final String formId, final String url, final String tokenKey, final String token)
    {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

                clientBuilder.connectTimeout(300L, TimeUnit.SECONDS);
                clientBuilder.readTimeout(300L, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(300L, TimeUnit.SECONDS);

                OkHttpClient client = clientBuilder.build();


                Gson gson_send = new Gson();

                String json = gson_send.toJson(datalist.get(0).data);

                try {
                    // Each submit also writes the JSON to output.txt at the external storage root,
                    // replacing the previous copy. A write failure is only logged and does not
                    // stop the submit.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "output.txt";
                    FileOutputStream outFile = new FileOutputStream(path);
                    outFile.write(json.getBytes());
                    outFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Form fields are formId, the serialized form as formString, and the token under
                // its key name.
                FormBody.Builder formBodyBuilder = new FormBody.Builder();
                formBodyBuilder.add("formId", formId);
                formBodyBuilder.add("formString", json);
                formBodyBuilder.add(tokenKey, token);
                FormBody formBody = formBodyBuilder.build();

                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.post(formBody);
                Request request = builder.build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();

                        // A network failure shows a dialog and leaves the counters unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setTitle("Message");
                                builder.setMessage("同步資料失敗！");
                                builder.setCancelable(false);
                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                android.app.AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final String result = response.body().string();
                        // A non-2xx status throws inside the callback, so neither result dialog is
                        // shown in that case.
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected" + response);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder;
                                // Result "FAIL" shows the server's msg and keeps the screen open.
                                // Any other result is treated as done, and the screen closes on
                                // confirm.
                                SendDataResult sendDataResult = new Gson().fromJson(result,SendDataResult.class);
                                if (sendDataResult.result.equals("FAIL")) {
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle("提示訊息");
                                    builder.setMessage(sendDataResult.msg);
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("確認", new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(final DialogInterface dialog, int whichButton)
                                        {
                                            // Both dialogs reset FileAllSize and alreadySendFile,
                                            // so the next send counts its files from zero.
                                            FileAllSize=0;
                                            alreadySendFile=0;
                                            dialog.dismiss();
                                        }
                                    });

                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                } else {
                                    builder = new AlertDialog.Builder(context);
                                    builder.setTitle("提示訊息");
                                    builder.setMessage("完成");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FileAllSize=0;
                                            alreadySendFile=0;
                                            finish();
                                            dialog.dismiss();

                                        }
                                    });
                                    AlertDialog dialogFail = builder.create();
                                    dialogFail.show();

                                }
                            }
                        });

                    }
                });



            }
        }, 500);
    }
}
