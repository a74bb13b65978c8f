/*
 * Shows one group's photo gallery as a three-column thumbnail grid and lets gallery managers
 * upload, select and delete photos, publish, rename or delete the gallery. Photo data lives in the
 * shared ChatClient.instance.galleryPhotoList; onCreate clears it and asks ChatClient for the
 * group's photos, and ChatClient calls back through the GalleryListener methods, which refresh the
 * grid. A server query for isGalleryManager sets isManager and isGroupDeleted, which decide
 * whether long-press selection and the option-menu actions are offered. Uploading runs in a fixed
 * order: the menu choice sets pendingAction, storage permissions are checked or requested, the
 * image picker opens, and the picked images are copied into the cache directory and then uploaded
 * one after another with toast progress.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.BaseActivity;
import app.core.ChatClient;
import app.core.DownloadView;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ViewIds;
import app.picker.ImagePickerIntentsKt;
import app.picker.ImagePickerLauncher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import listener.GalleryListener;
import listener.UploadCallback;

import model.GalleryPhoto;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;

import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as ChatClient.galleryListener in onCreate, so gallery events for any group reach this
 * instance and each handler filters by groupId.
 */
public class GalleryActivity extends BaseActivity implements GalleryListener {

    public LinearLayout actionBar;
    public Button cancelButton, deleteButton;
    public RecyclerView recyclerView;
    public ThumbnailAdapter adapter;
    /**
     * Holds the fid values of the photos picked in select mode; it is passed to
     * deleteGalleryPhotos and is replaced with a new list on each long-press that starts
     * selection.
     */
    public ArrayList selectedIds = new ArrayList();

    /**
     * Stays 0 until onCreate reads the "gid" extra; every server request and every incoming event
     * check uses it.
     */
    public int groupId = 0;
    public String groupName = "";
    public boolean titleFlag = false;

    public DownloadView overlayView;

    public int currentImageIndex = 0;
    /**
     * Viewer URLs in the same order as galleryPhotoList, so a viewer position is also a list
     * index; emptied when the viewer closes.
     */
    public ArrayList imageUrls = new ArrayList();

    /**
     * Starts false and is updated only by loadManagerStatus; it gates long-press selection and
     * every entry of the upload/actions dialog.
     */
    public boolean isManager = false;
    public boolean isGroupDeleted = false;

    /**
     * Set up as a field initializer so the launcher exists before the activity starts. The first
     * function supplies this activity; the second receives the picked Image items, copies each
     * into MyApplication.cachePath under its base name, then uploads the copies to this group in
     * order. Picked images sharing a base name are copied to the same cache file.
     */
    public ImagePickerLauncher imagePicker = ImagePickerIntentsKt.createLauncher(this, new Function0() {
        @Override
        public Object invoke() {
            return GalleryActivity.this;
        }
    }, new Function1<ArrayList, Unit>() {
        @Override
        public Unit invoke(ArrayList items) {
            String path = MyApplication.cachePath;
            ArrayList imagePaths = new ArrayList();

            for (int itemIdx=0; itemIdx<items.size(); itemIdx++) {
                Image item = (Image)items.get(itemIdx);
                Uri uri = item.getUri();

                // Only the last path segment is kept, so the copy lands directly inside the cache
                // directory; names that reduce to empty, "." or ".." are skipped and get no
                // upload.
                String originalFilename = baseName(FileUtils.getFileName(uri));
                if (originalFilename != null && (originalFilename.isEmpty() || originalFilename.equals(".") || originalFilename.equals(".."))) {
                    continue;
                }
                File photoFile = new File(path + File.separator + originalFilename);

                FileUtils.copyUriToFile(getApplicationContext(), uri, photoFile);
                String imagePath = photoFile.getAbsolutePath();
                imagePaths.add(imagePath);
            }

            Toast.makeText(GalleryActivity.this, AppResourceIds.uploadStarted, Toast.LENGTH_SHORT).show();
            // Upload starts at index 0 of imagePaths; onProgress reports the index of the part
            // just handled.
            FileUtils.uploadFilesSequentially(groupId, imagePaths, 0, new UploadCallback() {

                @Override
                public void onProgress(int partIdx) {
                    // The toast is posted to the UI thread because the progress callback's thread
                    // is not guaranteed to be the main one.
                    runOnUiThread(new Runnable(){
                        public void run() {
                            String message;

                            // With 3 paths, partIdx 0 shows the prefix, 2 and the suffix (3 - 0 -
                            // 1 remaining); partIdx 2 equals size - 1 and shows the finished
                            // message.
                            if (imagePaths.size() == partIdx + 1) {
                                message = getString(AppResourceIds.uploadFinished);
                            } else {
                                message = getString(AppResourceIds.uploadRemainingPrefix) + (imagePaths.size() - partIdx - 1) + getString(AppResourceIds.uploadRemainingSuffix);
                            }

                            Toast.makeText(GalleryActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            return Unit.INSTANCE;
        }
    });


    /**
     * Reduces a name to its final segment through java.io.File, so "dir/sub/a.jpg" becomes
     * "a.jpg"; a null name is passed through as null.
     */
    private static String baseName(String name) {
        if (name == null) return null;
        return new File(name).getName();
    }

    /**
     * Keeps the overlay in step with the viewer's page: remembers the position, sets the share
     * text to that page's URL, shows a counter and sets a save filename.
     */
    private ImageViewer.OnImageChangeListener createImageChangeListener() {
        return new ImageViewer.OnImageChangeListener() {
            @Override
            public void onImageChange(int position) {
                currentImageIndex = position;
                overlayView.setShareText((String)imageUrls.get(position));
                // Position is zero-based, so page 3 of a 10-photo list shows "3 / 10".
                overlayView.setDescription(String.valueOf(position + 1) + " / " + imageUrls.size());
                // The save name comes from the current time in milliseconds plus ".jpg", so it
                // changes on each page change rather than following the photo's own name.
                String fn = String.valueOf(System.currentTimeMillis()) + ".jpg";
                overlayView.setFilename(fn);
            }
        };
    }

    /**
     * Empties imageUrls when the viewer closes; the next tap rebuilds it from galleryPhotoList.
     */
    private ImageViewer.OnDismissListener createDismissListener() {
        return new ImageViewer.OnDismissListener() {
            @Override
            public void onDismiss() {
                imageUrls.clear();
                String remainingCount = String.valueOf(imageUrls.size());
            }
        };
    }

    // Action waiting for a permission result; 8 means a photo upload.
    public int pendingAction = 0;
    /**
     * Registered as a field initializer, since AndroidX requires result launchers to be registered
     * before the activity is started; its result goes to onPermissionResult.
     */
    public ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> onPermissionResult(result)
    );

    /**
     * Returns true only when the permissions for pendingAction are already held. Otherwise it
     * fires the permission request and returns false, so the caller must stop and let
     * onPermissionResult continue the flow. Any pendingAction other than 8 returns false without a
     * request.
     */
    private boolean checkStoragePermissions() {
        String[] shouldRequestPermissions = null;

        if (pendingAction == 8) {
            shouldRequestPermissions = new String[] {
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
            };

            // Below API 33 the legacy storage pair is asked for instead of the media-specific
            // permissions.
            if (Build.VERSION.SDK_INT < 33) {
                shouldRequestPermissions = new String[] {
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                };
            }
        }

        if (shouldRequestPermissions == null) return false;

        if (hasAllPermissions(shouldRequestPermissions)) {
            return true;
        } else {
            permissionLauncher.launch(shouldRequestPermissions);
        }

        return false;
    }

    /**
     * A denied WRITE_EXTERNAL_STORAGE is tolerated, so on older devices READ_EXTERNAL_STORAGE
     * alone is enough; any other denied permission returns false at once.
     */
    private boolean hasAllPermissions(String[] permissions) {
        if (permissions == null) return false;

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                String message = "Permission is not granted: " + permission;

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.endsWith("WRITE_EXTERNAL_STORAGE")) {
                    // a missing write permission does not block access
                } else {
                    return false;
                }

            } else {
                String message = "Permission already granted: " + permission;
            }
        }

        return true;
    }

    /**
     * Treats the request as granted when both legacy storage keys came back with READ granted, or
     * when no permission was refused. Below API 33, {READ:true, WRITE:false} passes through the
     * first test; on API 33+, {IMAGES:true, VIDEO:false} fails both and shows the denied dialog.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        if (
                (
                        result.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                result.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                                result.get(Manifest.permission.READ_EXTERNAL_STORAGE)
                ) ||
                        !result.containsValue(false)
        ) {
            if (pendingAction == 8) {
                openImagePicker();
            }
        } else {
            String message = "";
            if (pendingAction == 8) {
                message = getResources().getString(AppResourceIds.storagePermissionDenied);
            }

            // The dialog's confirm button runs AppSettingsListener, which opens the app's settings
            // page so the user can grant the permission by hand.
            FileUtils.showConfirmDialogWithCancel(
                    this,
                    message, getResources().getString(AppResourceIds.openSettings),
                    new AppSettingsListener(this)
            );
        }
    }

    /**
     * Opens the system details page for the package the given context belongs to.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK lets a context that is not an activity start it; NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * pendingAction must be set first because checkStoragePermissions and onPermissionResult both
     * branch on it; if a request was launched, the picker is opened later from onPermissionResult.
     */
    private void startUploadFlow() {
        pendingAction = 8;
        if (!checkStoragePermissions()) return;

        openImagePicker();
    }

    /**
     * Multi-select picker limited to 30 images, with no camera and no cropping; the picked images
     * arrive in the imagePicker callback.
     */
    private void openImagePicker() {
        ImagePickerConfig config = new ImagePickerConfig();
        config.setShowCamera(false);
        config.setCropEnabled(false);
        config.setMaxCount(30);
        config.setTitle(getResources().getString(AppResourceIds.confirm));
        config.setMultiSelect(true);
        config.setShowGallery(true);

        imagePicker.launch(config);
    }

    /**
     * Called by ChatClient after the photo list is filled. The adapter shares
     * ChatClient.instance.galleryPhotoList, so notifying it is enough to show the new data, and
     * the grid hidden in onCreate becomes visible.
     */
    @Override
    public void onGalleryPhotosLoaded(int groupId, String gname, boolean titleFlag) {
        // Events for other groups are dropped, since ChatClient has a single gallery listener.
        if (groupId != this.groupId) return;

        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);

        // An empty name leaves the title, flag and manager status unchanged.
        if (gname.equals("")) return;

        this.groupName = gname;
        this.titleFlag = titleFlag;

        if (titleFlag == true) {
            GalleryActivity.this.setTitle(getString(AppResourceIds.flaggedTitlePrefix) + gname);
        } else {
            GalleryActivity.this.setTitle(getString(AppResourceIds.titlePrefix) + gname);
        }

        // Manager status is fetched again after every load that carries a name.
        loadManagerStatus();
    }

    /**
     * Posts the group id to the isGalleryManager endpoint through a one-time token request and
     * stores the reply in isManager and isGroupDeleted.
     */
    public final void loadManagerStatus() {
        String url = ChatClient.currentServerUrl + ChatClient.apiPath + "isGalleryManager";

        DisposableTokenRequester.requestDisposableToken(url, new String[]{
                "gid", String.valueOf(groupId)
        }, new DisposableTokenCallback() {

            @Override
            public void onResponse(String body) {
                JSONObject result;

                try {
                    result  = new JSONObject(body);
                    // A missing or null isManager counts as not a manager.
                    if(result.isNull("isManager")==false) {
                        if (result.getBoolean("isManager") == true) {
                            GalleryActivity.this.isManager = true;
                        } else {
                            GalleryActivity.this.isManager = false;
                        }
                    } else {
                        GalleryActivity.this.isManager = false;
                    }
                    // isGroupDeleted changes only when the reply carries it; otherwise the last
                    // known value stays.
                    if(result.isNull("isGroupDeleted")==false) {
                        boolean isGroupDeleted = result.getBoolean("isGroupDeleted");
                        GalleryActivity.this.isGroupDeleted = isGroupDeleted;
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON leaves both flags as they were.
                    e.printStackTrace();
                }
            }

            // A failed request leaves isManager and isGroupDeleted unchanged.
            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Leaves select mode and hides the bar but does not clear selectedIds, so the delete
     * confirmation can still send the chosen ids.
     */
    public final void hideSelectionBar() {
        actionBar.setVisibility(View.GONE);
        adapter.setSelectMode(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * After the connection comes back, the photo list for this group is requested again.
     */
    @Override
    public void onReconnected() {
        ChatClient.instance.requestGalleryPhoto(groupId);
    }

    /**
     * Closes the screen only when the deleted gallery is the one shown here.
     */
    @Override
    public void onGalleryDeleted(int groupId) {
        if (this.groupId != groupId) return;

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the selection bar, grid and click handlers, then registers as ChatClient's gallery
     * listener before requesting photos, so the reply reaches this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.galleryLayout);

        // The starting intent must carry extras with "gid" and "name".
        groupId = getIntent().getExtras().getInt("gid");
        groupName = getIntent().getExtras().getString("name");
        GalleryActivity.this.setTitle(groupName);

        actionBar = (LinearLayout) findViewById(ViewIds.selectionBar);
        cancelButton = (Button)findViewById(ViewIds.cancelButton);
        deleteButton = (Button)findViewById(ViewIds.deleteButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectionBar();
            }
        });

        // The bar is hidden before the dialog opens; deletion is sent only on confirm and only
        // when at least one id is selected.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSelectionBar();

                AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                builder.setTitle(AppResourceIds.deletePhotosConfirm);
                builder.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (selectedIds.size() > 0) ChatClient.instance.deleteGalleryPhotos(groupId, selectedIds);
                    }
                });
                builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        recyclerView = (RecyclerView) findViewById(ViewIds.recyclerView);
        // The adapter is given the shared list itself, so later changes to it show up after
        // notifyDataSetChanged.
        adapter = new ThumbnailAdapter(this, ChatClient.instance.galleryPhotoList);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Kept invisible until onGalleryPhotosLoaded confirms data for this group.
        recyclerView.setVisibility(View.INVISIBLE);

        adapter.setOnItemClickListener(new ThumbnailAdapter.OnThumbnailClickListener() {
            @Override
            public void onItemClick(int position) {
                String message = "" + position;

                // In select mode a tap toggles the photo: its selected flag and its fid in
                // selectedIds are changed together, and the button label shows the count, e.g. "…
                // (2)".
                if (adapter.isSelectMode()) {
                    GalleryPhoto gp = (GalleryPhoto)ChatClient.instance.galleryPhotoList.get(position);
                    if (selectedIds.contains(gp.fid)) {
                        gp.selected = false;
                        int idx = selectedIds.indexOf(gp.fid);
                        if (idx >= 0) {
                            selectedIds.remove(idx);
                        }
                    } else {
                        gp.selected = true;
                        selectedIds.add(gp.fid);
                    }

                    deleteButton.setText(getString(AppResourceIds.deletePhotos) + " (" + selectedIds.size() + ")");
                    adapter.notifyDataSetChanged();
                } else {
                    // URLs are rebuilt from the whole list so viewer positions match adapter
                    // positions. A photo with path 7 and uuid a.jpg gives
                    // <server><uploadPath>mediafile/7/a.jpg.
                    imageUrls.clear();
                    currentImageIndex = position;

                    for (int idx=0; idx<ChatClient.instance.galleryPhotoList.size(); idx++) {
                        GalleryPhoto gp = (GalleryPhoto)ChatClient.instance.galleryPhotoList.get(idx);
                        String url = ChatClient.currentServerUrl + ChatClient.uploadPath + "mediafile/" + gp.path + "/" + gp.uuid;
                        imageUrls.add(url);
                    }

                    // A new overlay is made for each viewer; the change listener fills it with the
                    // share URL, counter and filename as pages change.
                    overlayView = new DownloadView(GalleryActivity.this);
                    new ImageViewer.Builder<>(GalleryActivity.this, imageUrls)
                            .setStartPosition(position)
                            .setImageChangeListener(createImageChangeListener())
                            .setOnDismissListener(createDismissListener())
                            .setOverlayView(overlayView)
                            .show();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        adapter.setOnItemLongClickListener(new ThumbnailAdapter.OnThumbnailLongClickListener() {
            @Override
            public boolean onItemLongClick(int position) {
                String message = "Long click " + position;

                // Non-managers only get a notice dialog; returning true consumes the long press
                // either way.
                if (isManager == false) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    };

                    FileUtils.showConfirmDialog(
                            GalleryActivity.this,
                            GalleryActivity.this.getString(AppResourceIds.notManager), GalleryActivity.this.getString(AppResourceIds.confirm),
                            listener
                    );

                    return true;
                }

                // Starting select mode resets every photo's flag and the id list, then selects the
                // pressed photo; a long press while already selecting does nothing.
                if (!adapter.isSelectMode()) {
                    selectedIds = new ArrayList();

                    for (int idx=0; idx<ChatClient.instance.galleryPhotoList.size(); idx++) {
                        GalleryPhoto gp = (GalleryPhoto)ChatClient.instance.galleryPhotoList.get(idx);
                        gp.selected = false;
                    }

                    adapter.setSelectMode(true);
                    GalleryPhoto gp = (GalleryPhoto)ChatClient.instance.galleryPhotoList.get(position);
                    gp.selected = true;
                    selectedIds.add(gp.fid);

                    adapter.notifyDataSetChanged();
                    actionBar.setVisibility(View.VISIBLE);
                    deleteButton.setText(AppResourceIds.deletePhotosOneSelected);
                }

                return true;
            }
        });

        ChatClient.galleryListener = this;

        // The shared list is emptied first so photos left from another gallery are not shown
        // before this group's reply arrives.
        ChatClient.instance.galleryPhotoList.clear();
        ChatClient.instance.requestGalleryPhoto(groupId);

        // Fetched here as well as after each load, so isManager is set even before any photos
        // arrive.
        loadManagerStatus();
    }

    /**
     * The listener is cleared only if it still points here, so a newer gallery screen that
     * registered itself keeps its registration.
     */
    @Override
    public void onDestroy() {
        if (ChatClient.galleryListener == this) ChatClient.galleryListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuIds.galleryMenu, menu);

        return true;
    }

    /**
     * The upload item opens a dialog of actions built from isManager, isGroupDeleted and the
     * "disableAppUploadFeatureFlag" preference; for a non-manager the list is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.uploadItem) {
            SharedPreferences sp = MyApplication.instance.getSharedPreferences("DATA", Context.MODE_PRIVATE);
            boolean disableUploadFlag = sp.getBoolean("disableAppUploadFeatureFlag", false);

            String[] emptyItems = new String[] {};
            ArrayList itemList = new ArrayList();

            if (isManager == true) {
                if(disableUploadFlag==false) {
                    itemList.add(getString(AppResourceIds.uploadPhotos));
                }
                if(isGroupDeleted==false) {
                    itemList.add(getString(AppResourceIds.publishGallery));
                }
                itemList.add(getString(AppResourceIds.renameGallery));
                itemList.add(getString(AppResourceIds.deleteGallery));
            }

            // The empty array only sets the result type; toArray returns a new String[] sized to
            // itemList.
            String[] items = (String[])itemList.toArray(emptyItems);

            AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen entry is matched by comparing its label with each resource
                    // string, so labels and actions stay paired even though the list varies.
                    if (items[which].equals(getString(AppResourceIds.uploadPhotos))) {
                        startUploadFlow();
                    } else if (items[which].equals(getString(AppResourceIds.publishGallery))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                        builder.setTitle(AppResourceIds.publishGalleryConfirm);
                        builder.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ChatClient.instance.publishGallery(groupId);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    } else if (items[which].equals(getString(AppResourceIds.renameGallery))) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(GalleryActivity.this);
                        alert.setTitle(AppResourceIds.renameGalleryTitle);
                        final EditText text = new EditText(GalleryActivity.this);
                        text.setText(groupName);
                        text.setInputType(InputType.TYPE_CLASS_TEXT);
                        alert.setView(text);

                        alert.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value =text.getText().toString();
                                // The new name must have 1 to 30 characters; an empty or
                                // 31-character name only shows an error dialog and nothing is
                                // sent.
                                if (value.length() == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                                    builder.setTitle(AppResourceIds.nameEmpty);
                                    builder.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                                    builder.show();
                                    return;
                                }

                                if (value.length() > 30) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                                    builder.setTitle(AppResourceIds.nameTooLong);
                                    builder.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                                    builder.show();
                                    return;
                                }

                                // Sends the rename; the title is not changed here and only updates
                                // when a later load brings the new name.
                                ChatClient.instance.alterGalleryName(groupId, text.getText().toString());
                            }
                        });

                        alert.setNegativeButton(getResources().getString(AppResourceIds.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                        alert.show();
                    } else if (items[which].equals(getString(AppResourceIds.deleteGallery))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                        builder.setTitle(AppResourceIds.deleteGalleryConfirm);
                        builder.setPositiveButton(getResources().getString(AppResourceIds.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ChatClient.instance.deleteGallery(groupId);
                            }
                        });
                        builder.setNegativeButton(getResources().getString(AppResourceIds.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                }
            });

            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each menu display and hides the menu's first item every time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.getItem(0);
        item.setVisible(false);
        return true;
    }
}
