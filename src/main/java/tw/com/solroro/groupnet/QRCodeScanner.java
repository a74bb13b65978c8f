package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.LayoutIds;
import app.core.ResourceUtils;
import app.core.ViewIds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;
import tw.com.solroro.groupnet.Common.DisposableToken;
import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;
import tw.com.solroro.groupnet.Common.ExtensionTableMainMenu;

public class QRCodeScanner extends BaseActivity {
    /**
     * Last value accepted by handleBarcodes. The link dialog's open button reads it later, so it
     * must not change while a dialog is up, which dialogShowing ensures.
     */
    public String scannedValue= "";
    public SurfaceView surfaceView;
    public TextView statusView;
    public LinearLayout containerLayout;
    public BarcodeDetector barcodeDetector;
    public CameraSource cameraSource;
    /**
     * Set when a detection is accepted and cleared only by a dialog button; while it is true,
     * every new detection is dropped. After a dial branch it stays true, because the activity
     * finishes.
     */
    public Boolean dialogShowing=false;
    /**
     * Holds at most one parsed table, which loadExtensionTable replaces as a whole. handleBarcodes
     * reads only element 0 and skips the extension lookup while the list is empty.
     */
    public ArrayList<ExtensionTableMainMenu> extensionTables=new ArrayList<ExtensionTableMainMenu>();
    public static String extensionTableUrl = "https://appcloud.example/appPermission/getExtensionTable";

    /**
     * Fetches a one-time token, then opens url in BaseWebActivity with the "title", "webURL" and
     * "webToken" extras, the token extra being its accessTokenSHA256. The link dialog calls this
     * after stopping the camera, so the failure path restarts it.
     */
    public void openWebPage(String title,String url){
        DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken", new String[0], new DisposableTokenCallback() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                // The response must be a JSON object whose "data" member maps onto
                // DisposableToken.
                DisposableToken disposableToken = gson.fromJson(JsonParser.parseString(response).getAsJsonObject().get("data"), DisposableToken.class);
                String accessTokenSHA256=disposableToken.accessTokenSHA256 ;
                Intent intent = new Intent();
                intent.setClass(QRCodeScanner.this, BaseWebActivity.class);
                intent.putExtra("webURL", url);
                intent.putExtra("webToken", accessTokenSHA256);
                intent.putExtra("title",title);
                startActivity(intent);
            }

            @Override
            public void onFailure() {
                // Starting the camera uses the surface holder, so the call is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCamera();
                    }
                });
            }

        });
    }
    /**
     * Requests the extension table and parses the whole response body as one
     * ExtensionTableMainMenu. On failure the list stays as it was (empty on first load), so
     * scanned codes fall through to the phone-number checks.
     */
    public void loadExtensionTable(){
        DisposableTokenRequester.requestDisposableToken(extensionTableUrl, new String[0], new DisposableTokenCallback() {
            @Override
            public void onResponse(String response) {

                Gson gson = new Gson();
                ExtensionTableMainMenu extensionTableMainMenu = gson.fromJson(response, ExtensionTableMainMenu.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped on the UI thread, where handleBarcodes reads it, so
                        // a reader never sees a half-built list.
                        extensionTables=new ArrayList<ExtensionTableMainMenu>();
                        extensionTables.add(extensionTableMainMenu);
                    }
                });
            }

            @Override
            public void onFailure() {
            }

        });

    }
    /**
     * Must run before initDetector, which uses surfaceView; onCreate calls this, and onResume
     * builds the detector afterwards.
     */
    public final void bindViews() {
        containerLayout = findViewById(ViewIds.scannerContainer);
        surfaceView = findViewById(ViewIds.scannerSurface);
        statusView = findViewById(ViewIds.scannerHint);
        statusView.setText(ResourceUtils.getStringResource(AppResourceIds.scannerHint));
    }

    /**
     * Builds a detector for all barcode formats and a camera source that feeds it, then ties
     * camera start and stop to the preview surface. onResume calls this only while either object
     * is null, so it runs once per activity instance.
     */
    public final void initDetector() {
        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        // 1920x1080 is only a requested preview size. Autofocus is on so that small codes can be
        // read.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true)
                .build();

        // The camera can only draw once the surface exists, so starting is tied to surfaceCreated
        // rather than to onResume.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Runs for each processed frame; frames with no barcodes are ignored here, and
                // handleBarcodes guards against repeats.
                final SparseArray<Barcode> barcodeSparseArray = detections.getDetectedItems();

                if (barcodeSparseArray.size() > 0) {
                    handleBarcodes(barcodeSparseArray);
                }
            }
        });
    }

    /**
     * Compiles the pattern on every call and requires the whole string to match, not just a part
     * of it.
     */
    public static boolean matchesPattern(String s, String pattern) {
        Pattern p = Pattern.compile(pattern);
        return p.matcher(s).matches();
    }

    public static boolean isMobileNumber(String phoneNumber) {
        // Matches one or more "09" pairs followed by exactly eight digits. For example,
        // "0912345678" matches as "09" + "12345678", while "091234567" (seven digits after) does
        // not.
        return matchesPattern(phoneNumber, "(09)+[\\d]{8}");
    }

    public static boolean isLandlineNumber(String phoneNumber) {
        // Matches a 0, one or two more digits, an optional hyphen, then six to eight digits.
        // "02-12345678" matches as "02", "-", "12345678", and "0212345678" matches without the
        // hyphen.
        return matchesPattern(phoneNumber, "0\\d{1,2}-?(\\d{6,8})");
    }

    /**
     * Starts the preview if camera permission is held; otherwise it asks for permission, and
     * onRequestPermissionsResult calls back here once it is granted. An IOException from start is
     * only printed, so the preview stays off.
     */
    public final void startCamera() {
        try {
            if (ContextCompat.checkSelfPermission(QRCodeScanner.this, android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                cameraSource.start(surfaceView.getHolder());
            } else {
                // Request code 201 is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(
                        QRCodeScanner.this,
                        new String[]{android.Manifest.permission.CAMERA},
                        201);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes only the first detected barcode (index 0) and makes every decision on the UI thread,
     * where dialogShowing lives, so two frames cannot both pass the check.
     */
    public final void handleBarcodes(SparseArray<Barcode> barcodes) {
        Barcode barcode = barcodes.valueAt(0);
        final String detectedValue=barcode.displayValue;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!dialogShowing) {
                    dialogShowing=true;
                    scannedValue=detectedValue;
                    vibrate();
                    // A value containing a scheme anywhere, not only at the start, counts as a
                    // link. The camera is stopped so no more frames arrive behind the dialog.
                    if(scannedValue.toString().contains("http://")||scannedValue.toString().contains("https://")){
                        cameraSource.stop();
                        AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeScanner.this);
                        builder.setTitle(ResourceUtils.getStringResource(AppResourceIds.scanResultTitle));
                        builder.setMessage(ResourceUtils.getStringResource(AppResourceIds.openLinkPrompt)+"\n"+scannedValue.toString());
                        builder.setCancelable(false);
                        builder.setPositiveButton(ResourceUtils.getStringResource(AppResourceIds.positiveButton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // dialogShowing is cleared here, but the camera is restarted only
                                // by openWebPage when the token request fails.
                                openWebPage(ResourceUtils.getStringResource(AppResourceIds.webPageTitle), scannedValue);
                                dialogShowing=false;
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(ResourceUtils.getStringResource(AppResourceIds.negativeButton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancelling resumes scanning: the guard is cleared and the camera
                                // is restarted.
                                dialogShowing=false;
                                startCamera();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    } else {
                        // A code of the form "<extension code>-<number>" dials the extension's phone number followed by the number
                        Boolean callExtensionTable=false;
                        String calledExtensionCode="";
                        // Compares the part before the first hyphen with each code in the table.
                        // The loop does not break, so the last matching entry wins. Example:
                        // scanning "A1-123" with an entry whose code is "A1" and phoneNumber is
                        // "0223456789" sets calledExtensionCode to "0223456789".
                        for(int i=0;!extensionTables.isEmpty()&&i<extensionTables.get(0).data.size();i++){
                            if(scannedValue.toString().contains("-")){
                                if(extensionTables.get(0).data.get(i).code.equals(scannedValue.toString().substring(0,scannedValue.toString().indexOf("-")))){
                                    callExtensionTable=true;
                                    calledExtensionCode=extensionTables.get(0).data.get(i).phoneNumber;
                                }
                            }
                        }
                        if(callExtensionTable){
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            // Continuing the example, the dial URI is "tel:0223456789,123": the
                            // extension's number, a comma, then everything after the first hyphen.
                            // The activity then finishes with dialogShowing still set.
                            callIntent.setData(Uri.parse(String.format("tel:%1$s", calledExtensionCode+","+scannedValue.toString().substring(scannedValue.toString().indexOf("-")+1,scannedValue.toString().length()))));
                            startActivity(callIntent);
                            QRCodeScanner.this.finish();
                        }else if(scannedValue.toString().substring(0,1).equals("+")){

                            // A value starting with "+" is dialed as it stands, with no further
                            // format check.
                            String phoneNumber="";
                            phoneNumber=scannedValue.toString();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(String.format("tel:%1$s", phoneNumber)));
                            startActivity(callIntent);
                            QRCodeScanner.this.finish();
                        }else if(isMobileNumber(scannedValue.toString())){

                            // Mobile pattern matched; the raw value is dialed.
                            String phoneNumber="";
                            phoneNumber=scannedValue.toString();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(String.format("tel:%1$s", phoneNumber)));
                            startActivity(callIntent);
                            QRCodeScanner.this.finish();
                        }else if(isLandlineNumber(scannedValue.toString())){

                            // Landline pattern matched; a hyphen, if present, stays in the dialed
                            // number.
                            String phoneNumber="";
                            phoneNumber=scannedValue.toString();
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(String.format("tel:%1$s", phoneNumber)));
                            startActivity(callIntent);
                            QRCodeScanner.this.finish();
                        }else{

                            // No rule matched. The camera keeps running here, but detections are
                            // dropped while dialogShowing is set; the button clears the flag and
                            // calls startCamera.
                            AlertDialog.Builder builder = new AlertDialog.Builder(QRCodeScanner.this);
                            builder.setTitle(ResourceUtils.getStringResource(AppResourceIds.scanResultTitle));
                            builder.setMessage(ResourceUtils.getStringResource(AppResourceIds.unrecognizedCode));
                            builder.setCancelable(false);
                            builder.setPositiveButton(ResourceUtils.getStringResource(AppResourceIds.positiveButton),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialogShowing=false;
                                    startCamera();
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    }
                }
            }

        });

    }
    /**
     * Buzzes for 200 ms on each accepted scan, or not at all if no vibrator service is returned.
     */
    public final void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.qrCodeScanner);
        // The table arrives asynchronously, so scans made before it arrives see an empty list and
        // skip the extension lookup.
        loadExtensionTable();

        bindViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the camera and detector; either may be null if onResume never built them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the preview so the camera is not held while paused; both objects are kept for reuse.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 201 with a non-empty result is handled. A denial, any other code, or
        // an empty result (an interrupted request) finishes the activity.
        if (requestCode == 201 && grantResults.length > 0) {
            if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_DENIED) {
                finish();
            } else {
                startCamera();
            }
        } else {
            finish();
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Builds the detector and camera on the first resume only; the surface callback then
        // starts the camera.
        if (cameraSource == null || barcodeDetector == null) {
            initDetector();
        }
    }
}
