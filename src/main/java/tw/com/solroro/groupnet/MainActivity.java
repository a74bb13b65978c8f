/*
 * Hosts the app's three-page home screen: a contacts page, a conversations page and a profile and
 * settings page. All three are built by one nested fragment class keyed by a section number and
 * paged by a ViewPager with custom tab views. The activity registers itself as ChatClient's
 * listener for list refreshes, unread counts, profile data, session errors and update prompts; the
 * callbacks that touch views post that work to the UI thread and rebuild the search-filtered lists
 * that the adapters read in place. Static fields carry views, queries and lists between the
 * fragment and the activity, and each page rebuild reassigns them. Avatar changes run in order
 * through the permission request, the camera or gallery, cropping, compression and upload, and the
 * settings switches are synced with the server over OkHttp.
 */
package tw.com.solroro.groupnet;

import app.core.ImageLoaderHolder;

import app.core.ChatClient;
import app.core.DrawableIds;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.MenuIds;
import core.StringIds;
import app.core.ViewIds;
import app.core.VisibleItemFinder;

import listener.ChannelCreatedListener;
import listener.ChannelListener;
import listener.ChatSessionListener;
import listener.GroupItemListener;
import listener.MessageCallback;
import listener.RefreshListener;
import listener.UploadCallback;

import model.ChannelInfo;
import model.ContactInfo;
import model.FileInfo;

import badge.BadgeHelper;

import okhttp3.FormBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tw.com.solroro.groupnet.AgentWeb.BaseWebActivity;
import tw.com.solroro.groupnet.Common.CircleTransformation;
import tw.com.solroro.groupnet.Common.ListDividerDecoration;
import tw.com.solroro.groupnet.Common.TextSizes;

/**
 * Implements the listener interfaces that ChatClient calls back into; onCreate puts this instance
 * into ChatClient's listener slots and onDestroy clears them. Callbacks that touch views wrap that
 * work in runOnUiThread, so they can be invoked from any thread.
 */
public class MainActivity extends AppCompatActivity implements GroupItemListener, ChannelCreatedListener,
		ChatSessionListener, RefreshListener, ChannelListener {
	/**
	 * Set when the contacts page view is created; onDataRefreshed does nothing while it is null,
	 * so refreshes that arrive before that page exists are dropped, and the page fills itself from
	 * ChatClient when it is built.
	 */
	public static RecyclerView groupRecyclerView;
	/**
	 * Built over filteredGroups, filteredChannels and filteredFriends and keeps those list
	 * references, so every refresh clears and refills the same lists and then calls
	 * notifyDataSetChanged instead of assigning new lists.
	 */
	public static SectionedContactAdapter groupAdapter;
	/**
	 * Reads channelSearchResults directly, so that list must be refilled in place and never
	 * replaced.
	 */
	public static ChatAdapter channelAdapter;
	public static TextView groupSearchClear;
	public static EditText groupSearchInput;
	public static TextWatcher groupSearchWatcher;
	public static TextView channelSearchClear;
	public static View.OnClickListener bannerClickListener;
	/**
	 * Profile values filled by onProfileLoaded. The profile page reads them when its view is
	 * built, and the photo flow copies avatarUrl into pendingImageUrl before cropping.
	 */
	public static String userAccount = "", userName = "", avatarUrl = "", avatarFileName = "";
	public static TextView accountLabel, nameLabel;
	public static ImageView avatarView;
	public static RelativeLayout fontSizeLayout;
	public static TextView fontSizeLabel, fontSizeValue;
	public static EditText channelSearchInput;
	public static TextWatcher channelSearchWatcher;
	public static ImageView pushModeIcon, hintIcon, defaultSoundIcon, enameIcon;
	public static RecyclerView channelRecyclerView;

	/**
	 * appContext, currentActivity and the four switch icons below are set together when the
	 * profile page is built; fetchSettings does nothing until all six are non-null.
	 */
	public static Context appContext;
	public static Activity currentActivity;
	public String appCode = "FPCIM", cacheDirectory = "";
	public int requestCode = 1001;
	/**
	 * Keeps onServerError from stacking session-expired dialogs; it is cleared only when the user
	 * presses that dialog's login button.
	 */
	public boolean sessionDialogShown = false;

	public ViewPager viewPager;
	public TextView firstTabTitle, firstTabBadge, secondTabTitle, secondTabBadge, thirdTabTitle, thirdTabBadge;
	public SectionsPagerAdapter pagerAdapter;
	/**
	 * Content URI given to the camera as its output target; onActivityResult reads the photo back
	 * from it for request code 1, so it must still hold the same value when that result arrives.
	 */
	public Uri pendingCaptureUri;

	/**
	 * Filtered copies of ChatClient's friend, favorite and channel lists. The first three feed
	 * groupAdapter and channelSearchResults feeds channelAdapter, so they are only ever cleared
	 * and refilled in place.
	 */
	public static ArrayList filteredFriends = new ArrayList(), filteredGroups = new ArrayList(), filteredChannels = new ArrayList(),
	channelSearchResults = new ArrayList();
	/**
	 * The current search texts; an empty string means no filter. They are static so
	 * onDataRefreshed and onChannelListChanged can reapply a query typed in the fragment when
	 * ChatClient later reports new data.
	 */
	public static String groupSearchQuery = "", channelSearchQuery = "", logTag = MainActivity.class.getSimpleName(),
			filesDirPath = "";
	/**
	 * Set while the conversations list sits within five items of its end, so a scroll that stays
	 * near the end requests more data once instead of on every scroll state change.
	 */
	public static boolean isLoadingMore = false;

	/**
	 * Gallery permissions for API 33 and later, where the granular media permissions take the
	 * place of the storage pair below.
	 */
	private static final String[] MEDIA_PERMISSIONS_TIRAMISU = new String[] {
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.READ_MEDIA_VIDEO
	};
	/**
	 * Gallery permissions below API 33; hasAllPermissions ignores a missing write grant, so only
	 * the read grant decides whether the picker opens.
	 */
	private static final String[] MEDIA_PERMISSIONS = new String[] {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final String[] CAMERA_PERMISSIONS = new String[] {
			Manifest.permission.CAMERA
	};

	/**
	 * Registered in a field initializer because the Activity Result API requires registration
	 * before the activity is started; the callback resumes whichever flow pendingSourceType names.
	 */
	public ActivityResultLauncher<String[]> mediaPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionsResult((Map<String, Boolean>) result));
	/**
	 * Its result goes to onNotificationPermissionResult, which fetches the push token when granted
	 * and shows the reminder dialog otherwise.
	 */
	public final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			result -> onNotificationPermissionResult((Boolean) result));
	/**
	 * Snapshot of avatarUrl taken just before a new photo is cropped. onProfileLoaded ignores a
	 * profile avatar equal to it, so a profile update still naming the old picture can't overwrite
	 * the freshly uploaded one.
	 */
	public static String pendingImageUrl = "";
	/**
	 * 1 means camera and 3 means gallery, the same numbers used as request codes; any other value
	 * makes ensureMediaPermissions return false without asking for anything.
	 */
	public int pendingSourceType = 0;

	public static ImageView getAvatarView() {
		return avatarView;
	}

	/**
	 * The static setters return what they stored so the call can be used inline; the profile page
	 * uses the icon and context setters to publish its views for fetchSettings.
	 */
	public static ImageView setAvatarView(ImageView imageView) {
		avatarView = imageView;
		return avatarView;
	}

	public static TextView getAccountLabel() {
		return accountLabel;
	}

	public static TextView setAccountLabel(TextView textView) {
		accountLabel = textView;
		return accountLabel;
	}

	public static TextView getNameLabel() {
		return nameLabel;
	}

	/**
	 * Opens this app's system details page, where the user can grant permissions refused earlier;
	 * the notification tip dialog uses it.
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", context.getPackageName(), null));
		// NEW_TASK is needed because the context passed in may not be an activity; NO_HISTORY and
		// EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recent tasks
		// once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

	public static TextView setNameLabel(TextView textView) {
		nameLabel = textView;
		return nameLabel;
	}

	/**
	 * Static bridge so the fragment and dialog listeners can reach instance behaviour on a given
	 * activity; the other static helpers taking a MainActivity follow the same pattern.
	 */
	public static void startCallPermissionRequest(MainActivity activity) {
		activity.requestCallPermissions();
	}

	public static boolean setSessionDialogShown(MainActivity activity, boolean shown) {
		activity.sessionDialogShown = shown;
		return shown;
	}

	public static TextView getGroupSearchClear() {
		return groupSearchClear;
	}

	public static TextView setGroupSearchClear(TextView textView) {
		groupSearchClear = textView;
		return groupSearchClear;
	}

	public static void onGroupSearchClear(MainActivity activity) {
		activity.clearGroupSearch();
	}

	public static TextWatcher getGroupSearchWatcher() {
		return groupSearchWatcher;
	}

	public static TextWatcher setGroupSearchWatcher(TextWatcher textWatcher) {
		groupSearchWatcher = textWatcher;
		return groupSearchWatcher;
	}

	public static TextView getChannelSearchClear() {
		return channelSearchClear;
	}

	public static TextView setChannelSearchClear(TextView textView) {
		channelSearchClear = textView;
		return channelSearchClear;
	}

	public static void onChannelSearchClear(MainActivity activity) {
		activity.clearChannelSearch();
	}

	public static ViewPager getViewPager(MainActivity activity) {
		return activity.viewPager;
	}

	public static TextWatcher getChannelSearchWatcher() {
		return channelSearchWatcher;
	}

	public static TextWatcher setChannelSearchWatcher(TextWatcher textWatcher) {
		channelSearchWatcher = textWatcher;
		return channelSearchWatcher;
	}

	public static boolean isLoadingMore() {
		return isLoadingMore;
	}

	public static boolean setLoadingMore(boolean loadingMore) {
		isLoadingMore = loadingMore;
		return isLoadingMore;
	}

	public static void startCameraCaptureFor(MainActivity activity) {
		activity.startCameraCapture();
	}

	public static void startGalleryPickFor(MainActivity activity) {
		activity.startGalleryPick();
	}

	public static RelativeLayout getFontSizeLayout() {
		return fontSizeLayout;
	}

	public static RelativeLayout setFontSizeLayout(RelativeLayout relativeLayout) {
		fontSizeLayout = relativeLayout;
		return fontSizeLayout;
	}

	public static TextView getFontSizeLabel() {
		return fontSizeLabel;
	}

	public static TextView setFontSizeLabel(TextView textView) {
		fontSizeLabel = textView;
		return fontSizeLabel;
	}

	public static TextView getFontSizeValue() {
		return fontSizeValue;
	}

	public static TextView setFontSizeValue(TextView textView) {
		fontSizeValue = textView;
		return fontSizeValue;
	}

	public static ArrayList getFilteredFriends() {
		return filteredFriends;
	}

	public static String getGroupSearchQuery() {
		return groupSearchQuery;
	}

	public static String setGroupSearchQuery(String str) {
		groupSearchQuery = str;
		return groupSearchQuery;
	}

	public static ArrayList getChannelSearchResults() {
		return channelSearchResults;
	}

	public static String getChannelSearchQuery() {
		return channelSearchQuery;
	}

	public static String setChannelSearchQuery(String str) {
		channelSearchQuery = str;
		return channelSearchQuery;
	}

	public static Context setAppContext(Context context) {
		appContext = context;
		return appContext;
	}

	public static Activity setCurrentActivity(Activity activity) {
		currentActivity = activity;
		return currentActivity;
	}

	public static ImageView setPushModeIcon(ImageView imageView) {
		pushModeIcon = imageView;
		return pushModeIcon;
	}

	public static ArrayList getFilteredGroups() {
		return filteredGroups;
	}

	public static ImageView setHintIcon(ImageView imageView) {
		hintIcon = imageView;
		return hintIcon;
	}

	public static ImageView setEnameIcon(ImageView imageView) {
		enameIcon = imageView;
		return enameIcon;
	}

	public static ImageView setDefaultSoundIcon(ImageView imageView) {
		defaultSoundIcon = imageView;
		return defaultSoundIcon;
	}

	/**
	 * Entry point the profile page calls after publishing its views; it only runs fetchSettings.
	 */
	public static void reloadSettings() {
		fetchSettings();
	}

	public static ArrayList getFilteredChannels() {
		return filteredChannels;
	}

	public static String getPendingImageUrl() {
		return pendingImageUrl;
	}

	/**
	 * Pulls all server-side user settings and mirrors them into ChatClient flags, shared
	 * preferences and the four switch icons on the profile page. It posts the access token to
	 * getAllSetting asynchronously; each key present in the returned data is applied on its own,
	 * and a missing key leaves its flag and icon unchanged. Network failures and non-success
	 * responses are dropped without any message.
	 */
	public static void fetchSettings() {
		// The statics are copied into finals so the callback works on the views that existed when
		// the request was made, even if the profile page is rebuilt and the statics are replaced
		// while the request is in flight.
		final Context threadAppContext = appContext;
		final Activity threadCurrentActivity = currentActivity;
		final ImageView pushIcon = pushModeIcon;
		final ImageView hintIcon = MainActivity.hintIcon;
		final ImageView enameIcon = MainActivity.enameIcon;
		final ImageView voipIcon = defaultSoundIcon;
		// All six must be set, which happens only once the profile page view has been created;
		// before that the call does nothing, and that page calls reloadSettings itself once its
		// views exist.
		if (threadAppContext != null && threadCurrentActivity != null &&
				pushIcon != null && hintIcon != null &&
				voipIcon != null && enameIcon != null) {
			// No request is sent while ChatClient holds no access token.
			if (ChatClient.accessToken.equals("")) return;

			OkHttpClient c = new OkHttpClient();
			FormBody data = new FormBody.Builder()
					.add("accessToken", ChatClient.accessToken)
					.build();
			Request loginRequest = new Request.Builder()
					.url(ChatClient.currentServerUrl + ChatClient.apiPath + "getAllSetting")
					.post( data )
					.build();
			// enqueue runs the call on OkHttp's background threads, so every view change inside
			// onResponse is posted back through runOnUiThread.
			c.newCall(loginRequest).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response == null) return;
					// A non-2xx response is closed right away so its connection is released; on
					// success the body is read once and then closed for the same reason.
					if (!response.isSuccessful()) { response.close(); return; }

					String responseData = response.body().string();
					response.body().close();

					try {
						JSONObject object = new JSONObject(responseData);
						// Only a result of SUCCESS applies anything; any other result or a missing
						// result key leaves every setting as it was.
						if (!object.isNull("result")) {
							if (object.getString("result").equals("SUCCESS")) {
								JSONObject data = object.getJSONObject("data");
								// JPush on: the isJPushMode preference is saved, JPush is
								// initialized, its registration ID is stored as JPushToken when
								// one is available, push is resumed, and the mode is mirrored into
								// ChatClient.cacheLoaded, which the profile page's first switch
								// reads.
								if (!data.isNull("isPushJPush")) {
									if (data.getBoolean("isPushJPush")) {
										// commit writes synchronously, which blocks only the
										// OkHttp worker thread this callback runs on, not the UI
										// thread.
										SharedPreferences preferences = threadAppContext.getSharedPreferences("DATA", 0);
										preferences.edit().putBoolean("isJPushMode", true).commit();
										MyApplication.initJPush();
										String jpushToken = JPushInterface.getRegistrationID(MyApplication.getInstance());
										if (jpushToken != null) {
											preferences.edit().putString("JPushToken", jpushToken).commit();
										}
										JPushInterface.resumePush(MyApplication.instance);
										ChatClient.cacheLoaded = true;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (pushIcon == null) return;
												pushIcon.setImageResource(DrawableIds.switch_on);
											}
										});
									} else {
										SharedPreferences preferences = threadAppContext.getSharedPreferences("DATA", 0);
										preferences.edit().putBoolean("isJPushMode", false).commit();
										MyApplication.initJPush();
										String jpushToken = JPushInterface.getRegistrationID(MyApplication.getInstance());
										if (jpushToken != null) {
											preferences.edit().putString("JPushToken", jpushToken).commit();
										}
										// JPush off repeats the same steps but stops push and
										// clears ChatClient.cacheLoaded; JPush is initialized in
										// both branches, so the stored registration ID is
										// refreshed either way.
										JPushInterface.stopPush(MyApplication.instance);
										ChatClient.cacheLoaded = false;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (pushIcon == null) return;
												pushIcon.setImageResource(DrawableIds.switch_off);
											}
										});
									}
								}

								// disableHint is mirrored into ChatClient.noteLoaded, which the
								// profile page reads for the second switch.
								if (!data.isNull("disableHint")) {
									if (data.getBoolean("disableHint")) {
										ChatClient.noteLoaded = true;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (hintIcon == null) return;
												hintIcon.setImageResource(DrawableIds.switch_on);
											}
										});
									} else {
										ChatClient.noteLoaded = false;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (hintIcon == null) return;
												hintIcon.setImageResource(DrawableIds.switch_off);
											}
										});
									}
								}

								// isEnableEName is mirrored into ChatClient.pendingReconnect,
								// which the profile page reads for the third switch.
								if (!data.isNull("isEnableEName")) {
									if (data.getBoolean("isEnableEName")) {
										ChatClient.pendingReconnect = true;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (enameIcon == null) return;
												enameIcon.setImageResource(DrawableIds.switch_on);
											}
										});
									} else {
										ChatClient.pendingReconnect = false;
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (enameIcon == null) return;
												enameIcon.setImageResource(DrawableIds.switch_off);
											}
										});
									}
								}

								// isDefaultSound is mirrored into ChatClient.voipEnabled and also
								// persisted as isDefaultSoundMode; the profile page reads
								// voipEnabled for the fourth switch.
								if (!data.isNull("isDefaultSound")) {
									if (data.getBoolean("isDefaultSound")) {
										ChatClient.voipEnabled = true;
										threadAppContext.getSharedPreferences("DATA", 0).edit().putBoolean("isDefaultSoundMode", true).commit();
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (voipIcon == null) return;
												voipIcon.setImageResource(DrawableIds.switch_on);
											}
										});
									} else {
										ChatClient.voipEnabled = false;
										threadAppContext.getSharedPreferences("DATA", 0).edit().putBoolean("isDefaultSoundMode", false).commit();
										if (threadCurrentActivity == null) return;
										threadCurrentActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (voipIcon == null) return;
												voipIcon.setImageResource(DrawableIds.switch_off);
											}
										});
									}
								}

								// The three app URLs are stored in ChatClient.serverPublicKey,
								// ChatClient.sessionToken and ChatClient.lastError in that order;
								// as with the switches, an absent key keeps the previous value.
								if (!data.isNull("storeAppURL")) {
									ChatClient.serverPublicKey = data.getString("storeAppURL");
								}
								if (!data.isNull("webDownloadAppURL")) {
									ChatClient.sessionToken = data.getString("webDownloadAppURL");
								}
								if (!data.isNull("androidAppURL")) {
									ChatClient.lastError = data.getString("androidAppURL");
								}
							}
						}
					} catch (Exception ex) {
						// A JSON error stops processing at that point, so keys already handled
						// stay applied while the ones after the failing key are skipped.
						ex.printStackTrace();
					}
				}
			});
		}
		return;
	}

	/**
	 * Static wrapper so network callbacks and dialog buttons can log out a given activity.
	 */
	public static void forceLogout(MainActivity clazz) {
		clazz.logoutAndShowLogin();
		return;
	}

	/**
	 * Before API 23 drawing overlays needs no runtime grant, so it counts as granted.
	 */
	public boolean hasOverlayPermission() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.canDrawOverlays(this) : true;
	}

	/**
	 * Opens the system overlay settings for this package; the overlay tip dialog in onCreate calls
	 * it.
	 */
	public void requestOverlayPermission() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, 101);
		return;
	}

	/**
	 * Requested with code 12 when the user picks a call option without CALL_PHONE; the call is not
	 * retried afterwards, so the user has to pick the option again after granting.
	 */
	public final void requestCallPermissions() {
		ActivityCompat.requestPermissions(this, new String[] {
				"android.permission.CALL_PHONE",
				"android.permission.CALL_PRIVILEGED"
		}, 12);
		return;
	}

	/**
	 * Clearing the input text fires the channel watcher, which refills the list and hides the
	 * clear button; onChannelListChanged then rebuilds the list from the now empty query, which
	 * also covers the case where the input view does not exist yet.
	 */
	public final void clearChannelSearch() {
		channelSearchQuery = "";
		if (channelSearchInput != null) channelSearchInput.setText("");
		onChannelListChanged();
		return;
	}

	/**
	 * Same steps as clearChannelSearch for the contacts page, ending with onDataRefreshed so all
	 * three sections show unfiltered.
	 */
	public final void clearGroupSearch() {
		groupSearchQuery = "";
		if (groupSearchInput != null) groupSearchInput.setText("");
		onDataRefreshed();
		return;
	}

	/**
	 * Rebuilds channelSearchResults from ChatClient.instance.channelList under the stored channel
	 * query, then notifies channelAdapter. Nothing happens until the conversations page has
	 * created its RecyclerView, and the rebuild is skipped while that view has no adapter.
	 */
	@Override
	public void onChannelListChanged() {
		if (channelRecyclerView != null) {
			// Posted to the UI thread because this can be called from any thread, while the list
			// it changes is the one the adapter reads during layout.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (channelRecyclerView.getAdapter() != null) {
						getChannelSearchResults().clear();
						// Matching is a case-insensitive substring test: with the query "ab", a
						// channel named "Lab Team" matches because "LAB TEAM" contains "AB"; an
						// empty query copies every channel.
						if (getChannelSearchQuery().length() > 0) {
							getChannelSearchQuery();
							// Keep only channels whose name contains the query
							for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
								if (channel.name.toUpperCase().contains(getChannelSearchQuery().toUpperCase())) {
									getChannelSearchResults().add(channel);
								}
							}
						} else {
							// Populate the whole list when search query is empty
							Iterator<ChannelInfo> ite5 = ChatClient.instance.channelList.iterator();
							while (ite5.hasNext()) {
								ChannelInfo channel = ite5.next();
								getChannelSearchResults().add(channel);
							}
						}
						channelAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		return;
	}

	/**
	 * Stores the Firebase token into ChatClient.pushToken and the pushToken preference; when Play
	 * Services are absent or no token is available yet, both keep their previous values. Called at
	 * start-up and again when notification permission is granted.
	 */
	public final void fetchFcmToken() {
		if (MyApplication.isPlayServicesAvailable()) {
			SharedPreferences prefs = getSharedPreferences("DATA", 0);
			String tokenString = FirebaseInstanceId.getInstance().getToken();
			if (tokenString != null) {
				ChatClient.pushToken = tokenString;
				prefs.edit().putString("pushToken", tokenString).commit();
			}
		}
		return;
	}

	/**
	 * Gallery step of the avatar flow: the picked image is compressed into a local file, exposed
	 * through the app's FileProvider authority and handed to the cropper with a fixed aspect ratio
	 * and guidelines; the crop result comes back through onActivityResult.
	 */
	public final void startImageCrop(Intent data) {
		FileInfo cropFileInfo = FileUtils.compressImageFromUri(data.getData(), 1536);
		File cropTargetFile = new File(cropFileInfo.path);
		Uri uri = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", cropTargetFile);
		CropImage.activity(uri).setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).start(this);
		return;
	}

	/**
	 * pendingSourceType is set before the permission check because both ensureMediaPermissions and
	 * the launcher callback read it to know which flow to resume.
	 */
	public final void startCameraCapture() {
		pendingSourceType = 1;
		// When permissions are missing, the system request has been launched and this returns;
		// onPermissionsResult opens the camera after the user answers.
		if (ensureMediaPermissions()) {
			openCameraCapture();
		}
		return;
	}

	public final void startGalleryPick() {
		pendingSourceType = 3;
		if (ensureMediaPermissions()) {
			openGalleryPicker();
		}
		return;
	}

	/**
	 * Returns true only when every permission the chosen source needs is already held. Otherwise
	 * it launches the system request and returns false, so the caller waits for
	 * onPermissionsResult; an unknown source type returns false without launching anything.
	 */
	public final boolean ensureMediaPermissions() {
		String[] perms = null;
		if (pendingSourceType == 1) {
			perms = CAMERA_PERMISSIONS;
		} else if (pendingSourceType == 3) {
			if (Build.VERSION.SDK_INT >= 33) {
				perms = MEDIA_PERMISSIONS_TIRAMISU;
			} else {
				perms = MEDIA_PERMISSIONS;
			}
		}
		if (perms == null) return false;
		if (!hasAllPermissions(perms)) {
			mediaPermissionLauncher.launch(perms);
			return false;
		}
		return true;
	}

	/**
	 * Returns false for a null array and true for an empty one. A denied WRITE_EXTERNAL_STORAGE,
	 * matched exactly or by its suffix, is skipped, so {READ granted, WRITE denied} counts as all
	 * granted while {READ denied} does not.
	 */
	public final boolean hasAllPermissions(String[] strArr) {
		if (strArr != null) {
			for (String pkg : strArr) {
				if (ContextCompat.checkSelfPermission(this, pkg) != PackageManager.PERMISSION_GRANTED) {
					// A missing write permission alone does not block access
					if (!pkg.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (!pkg.endsWith("WRITE_EXTERNAL_STORAGE")) return false;
					}
				} else {
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Launcher callback for the camera and gallery permissions; it either explains the refusal
	 * with a settings dialog or resumes the flow that pendingSourceType names.
	 */
	public final void onPermissionsResult(Map<String, Boolean> map) {
		// The dialog shows only when some answer was false, except when both storage permissions
		// were answered and read was granted. Traces: {CAMERA: false} shows the dialog; {READ:
		// true, WRITE: false} opens the gallery; {READ_MEDIA_IMAGES: true, READ_MEDIA_VIDEO: true}
		// has no false value and opens the gallery.
		if ((!map.containsKey(Manifest.permission.READ_EXTERNAL_STORAGE) ||
				!map.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				!map.get(Manifest.permission.READ_EXTERNAL_STORAGE).booleanValue()) &&
				map.containsValue(false)) {
			int sourceType = pendingSourceType;
			String message = "";
			if (sourceType == 1) {
				message = getResources().getString(StringIds.camera_permission_required);
			} else if (sourceType == 3) {
				message = getResources().getString(StringIds.gallery_permission_required);
			}
			// The message depends on which flow was refused and is empty for any other source
			// type; the settings button is handled by DialogOkListener.
			FileUtils.showConfirmDialogWithCancel(this, message,
					getResources().getString(StringIds.settings), new DialogOkListener(this));
		} else {
			int sourceType = pendingSourceType;
			if (sourceType == 1) {
				openCameraCapture();
			} else if (sourceType == 3) {
				openGalleryPicker();
			}
		}
		return;
	}

	/**
	 * Runs only if some app can handle the capture intent; the photo goes to a new file in the app
	 * cache directory and the result comes back with request code 1.
	 */
	public final void openCameraCapture() {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (captureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				// If the file can't be created, photoFile stays null and nothing is launched, with
				// no message to the user.
				photoFile = FileUtils.createImageFile(MyApplication.cachePath);
			} catch (IOException ignored) {
				// Ignore and show no photo UI on failure.
			}
			if (photoFile != null) {
				// Wrapped through FileProvider so the camera app receives a content URI it is
				// allowed to write to instead of a raw file path.
				pendingCaptureUri = FileProvider.getUriForFile(
						this,
						"tw.com.solroro.groupnet.provider",
						new File(photoFile.getAbsolutePath()));
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCaptureUri);
				startActivityForResult(captureIntent, 1);
			}
		}
	}

	/**
	 * Picks from the shared image collection, asking for items already on the device only; the
	 * result comes back with request code 3 and goes to startImageCrop.
	 */
	public final void openGalleryPicker() {
		Intent intent6;
		intent6 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent6.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
		startActivityForResult(intent6, 3);
	}

	/**
	 * Only API 33 and later require a runtime notification grant. If the user declined before, the
	 * rationale tip is shown instead of prompting again; otherwise the system request is launched.
	 */
	public final void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT >= 33) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					showNotificationPermissionTip();
				} else {
					notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
				}
			}
		}
	}

	/**
	 * A grant triggers a token fetch right away; a refusal falls back to the tip dialog.
	 */
	public final void onNotificationPermissionResult(Boolean granted) {
		if (granted) {
			fetchFcmToken();
			return;
		}
		showNotificationPermissionTip();
	}

	/**
	 * Offers the app settings page or a don't-remind choice; choosing don't remind stores a flag
	 * that makes every later call return before showing anything.
	 */
	public final void showNotificationPermissionTip() {
		SharedPreferences preferences = getSharedPreferences("DATA", 0);
		if (preferences.getBoolean("dontRemindNotificationPermissionTip", false)) {
			return;
		}
		FileUtils.showDialogWithExtraButton(this,
				getResources().getString(StringIds.notification_permission_tip),
				getResources().getString(StringIds.settings),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openAppSettings(MainActivity.this);
					}
				},
				getResources().getString(StringIds.dont_remind),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences preferences = getSharedPreferences("DATA", 0);
						preferences.edit()
								.putBoolean("dontRemindNotificationPermissionTip", true)
								.commit();
					}
				});
	}

	/**
	 * Tears down the session: disconnects the socket, clears ChatClient's session, wipes the
	 * stored account id, access token, update tip time, encryption version and every qb
	 * credential, then opens the login screen.
	 */
	public final void logoutAndShowLogin() {
		// Log out
		ChatClient.instance.disconnectSocket();
		ChatClient.instance.clearSession();
		SharedPreferences prefs = getSharedPreferences("DATA", 0);
		prefs.edit().putInt("aid", 0).putString("accessToken", "").commit();
		// Resetting updateTipTime to 0 lets the next suggested-update prompt appear right after
		// the next login instead of waiting out the six-hour window.
		prefs.edit().putLong("updateTipTime", 0).commit();
		prefs.edit().putInt("qbApplicationID", 0)
				.putInt("qbUserID", 0)
				.putString("qbLogin", "")
				.putString("qbPassword", "")
				.putString("qbAuthKey", "")
				.putString("qbAuthorizationSecret", "")
				.putString("qbAccountKey", "")
				.commit();
		prefs.edit().putString("encryptVersion", "").commit();

		// viewPager is set in onCreate; before that there is no screen to navigate from, so only
		// the stored state is cleared.
		if (viewPager == null) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent newIntent = new Intent();
				newIntent.setClass(MainActivity.this, LoginActivity.class);
				startActivity(newIntent);
				// Selects the conversations page behind the login screen, so returning from login
				// lands there.
				MainActivity.getViewPager(MainActivity.this).setCurrentItem(1);
			}
		});
		return;
	}

	/**
	 * Shows the unread total on the conversations tab badge and on the launcher icon badge; it can
	 * be called from any thread, hence the posting.
	 */
	@Override
	public void onUnreadCountChanged(final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A positive count shows the number, while zero or a negative count hides the
				// badge as INVISIBLE, keeping its layout space; for example, count 3 shows "3" and
				// count 0 hides it.
				if (secondTabBadge != null && count > 0) {
					secondTabBadge.setText(String.valueOf(count));
					secondTabBadge.setVisibility(View.VISIBLE);
				} else if (secondTabBadge != null && count <= 0) {
					secondTabBadge.setVisibility(View.INVISIBLE);
				}

				if (getApplicationContext() != null) {
					// The launcher badge is updated even when the tab badge view does not exist.
					BadgeHelper.setBadgeCount(getApplicationContext(), count);
				}
			}
		});
		return;
	}

	/**
	 * Continues the avatar flow after the picker returns: request 3 (gallery) and request 1
	 * (camera) both lead into the cropper, and the crop result is compressed and uploaded. Any
	 * result other than RESULT_OK from the picker or camera ends the flow without a message.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes 1 and 3 are the codes used by openCameraCapture and openGalleryPicker, and
		// also the pendingSourceType values. Both paths copy the current avatarUrl into
		// pendingImageUrl before cropping, which onProfileLoaded compares against.
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			pendingImageUrl = avatarUrl;
			startImageCrop(data);
		}

		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Selecting from camera
			pendingImageUrl = avatarUrl;
			// Reads the camera output back from pendingCaptureUri, compresses it and opens the
			// same fixed-ratio cropper that startImageCrop uses for gallery images.
			FileInfo cropFileInfo = FileUtils.compressImageFromUri(pendingCaptureUri, 1536);
			File cropTargetFile = new File(cropFileInfo.path);
			Uri uri = FileProvider.getUriForFile(this, "tw.com.solroro.groupnet.provider", cropTargetFile);
			CropImage.activity(uri).setFixAspectRatio(true).setGuidelines(CropImageView.Guidelines.ON).start(this);
		}

		// The crop result is recognized by this request code and decoded with
		// CropImage.getActivityResult.
		if (requestCode == 203) {
			final CropImageView.CropResult result = CropImage.getActivityResult(data);

			// handle result of CropImageActivity
			if (resultCode == Activity.RESULT_OK) {
				// The cropped image is compressed again, passing 256 instead of the 1536 used
				// before cropping, and then uploaded as the user's avatar.
				FileInfo compressedFileInfo = FileUtils.compressImageFromUri(result.getUri(), 256);
				final String localFilePath = compressedFileInfo.path;
				FileUtils.uploadAvatarFile(localFilePath, true, 0, new UploadCallback() {
					@Override
					public void onUploaded(String remoteUploadFilename) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The uploaded name becomes avatarUrl on the UI thread and is
								// loaded into the profile avatar, clipped to a circle; if the
								// profile page has no avatar view yet, only avatarUrl changes.
								avatarUrl = remoteUploadFilename;
								if (getAvatarView() == null) return;
								ImageLoaderHolder.getImageLoader(MainActivity.this).load(avatarUrl)
										.transform(new CircleTransformation())
										.into(getAvatarView());
							}
						});
					}
				});
			} else if (resultCode == 204) {
				result.getError();
			}
		}
	}

	/**
	 * Shows the action menu for a contact-list entry, which may be a person or a group. Options
	 * are matched by their displayed text rather than their position, so entries can be added or
	 * reordered without index bookkeeping.
	 */
	@Override
	public void onContactSelected(ContactInfo friend, boolean isRemindedFriend) {
		final int selectedItemCid = friend.aid;
		String extCode = friend.extensionNumber;
		// An extension such as "12-345" splits into the prefix 12, looked up in ChatClient's
		// extensionNumberMap to get a phone number, and the extension 345, dialed after a comma
		// pause as tel:<number>,345. Without a match every call field is empty and no call option
		// is offered.
		Matcher extMatcher = Pattern.compile("(\\d+)-(\\d+)").matcher(extCode);
		String extCallCode, extPhoneUrl, extDisplayUrl;
		if (extMatcher.find()) {
			extCallCode = extMatcher.group(2);
			extPhoneUrl = (String) ChatClient.instance.extensionNumberMap.get(extMatcher.group(1));
			extDisplayUrl = getResources().getString(StringIds.call_phone) + " " + extMatcher.group(1) + "-" + extMatcher.group(2);
		} else {
			extPhoneUrl = "";
			extDisplayUrl = "";
			extCallCode = "";
		}
		final ContactInfo frd = friend;

		final boolean isGrp = friend.isGroup;

		// Options differ for group and friend
		final String[] options = new String[0];
		ArrayList<String> optionList = new ArrayList<String>();
		optionList.add(getResources().getString(StringIds.start_chat));
		// The call option appears only when the prefix maps to a non-empty phone number.
		if (extPhoneUrl != null && !extPhoneUrl.equals("") && (extDisplayUrl != null || !extDisplayUrl.equals(""))) {
			optionList.add(extDisplayUrl);
		}
		// The favourite action flips: an entry already favourited offers invite_cancel, any other
		// offers invite.
		if (isRemindedFriend) {
			optionList.add(getResources().getString(StringIds.invite_cancel));
		} else {
			optionList.add(getResources().getString(StringIds.invite));
		}
		if (isGrp) {
			optionList.add(getResources().getString(StringIds.edit_group));
			// Member reports appear only when the enableSpeechesStatisticFeatureFlag preference is
			// true.
			if (MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableSpeechesStatisticFeatureFlag", false)) {
				optionList.add(getString(StringIds.member_report));
			}
			optionList.add(getResources().getString(StringIds.leave_group));
		} else {
			optionList.add(getResources().getString(StringIds.send_note));
			optionList.add(getResources().getString(StringIds.set_nickname));
			optionList.add(getResources().getString(StringIds.delete_friend));
		}
		final String[] optionArray = optionList.toArray(options);
		final String extPhone = extPhoneUrl;
		final String extDisplay = extDisplayUrl;
		final String extPhoneCode = extCallCode;

		// People are titled with name and account in brackets, groups with their name only.
		AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
		if (!friend.isGroup) {
			builder6.setTitle(friend.name + " [" + friend.account + "]");
		} else {
			builder6.setTitle(friend.name);
		}
		builder6.setItems(optionArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If CALL_PHONE is missing, the permission request is started and the call
						// is abandoned; the user must tap the option again after granting.
						if (optionArray[which].equals(extDisplay) &&
								!extPhone.equals("") && !extDisplay.equals("")) {
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
								startCallPermissionRequest(MainActivity.this);
								return;
							}

							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + extPhone + "," + extPhoneCode));
							startActivity(callIntent);
						}

						if (optionArray[which].equals(getResources().getString(StringIds.send_note))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SendNotes.class);
							intent.putExtra("account", frd.account);
							intent.putExtra("name", frd.name);
							startActivity(intent);
						}
						// Groups open their chat directly through onChannelCreated; for a person
						// the channel is created through ChatClient.createPersonalChannel instead.
						if (optionArray[which].equals(getResources().getString(StringIds.start_chat))) {
							if (frd.isGroup) {
								onChannelCreated(frd.cid, frd.name, frd.isGroup);
							} else {
								ChatClient.instance.createPersonalChannel(frd.aid, frd.name);
							}
						}
						if (optionArray[which].equals(getResources().getString(StringIds.edit_group))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, EditGroupActivity.class);
							intent.putExtra("cid", frd.cid);
							intent.putExtra("name", frd.name);
							intent.putExtra("avatar", frd.getAvatar());
							startActivity(intent);
						}

						if (optionArray[which].equals(getResources().getString(StringIds.leave_group)) ||
								optionArray[which].equals(getResources().getString(StringIds.delete_friend))) {
							AlertDialog.Builder blockBuilder = new AlertDialog.Builder(MainActivity.this);
							String targetPrompt;
							if (optionArray[which].equals(getResources().getString(StringIds.leave_group))) {
								targetPrompt = getResources().getString(StringIds.confirm_leave) + " " + frd.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							} else {
								targetPrompt = getResources().getString(StringIds.confirm_delete) + " " + frd.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							}
							blockBuilder.setPositiveButton(getResources().getString(StringIds.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog2, int which2)
										{
											// After confirmation, a group of type 1 is deleted,
											// any other group is left, and a person is hidden with
											// hideFriend.
											if (frd.isGroup) {
												if (frd.type == 1) {
													ChatClient.instance.deleteChannel(frd.cid);
												} else {
													ChatClient.instance.leaveGroup(frd.cid);
												}
											} else {
												ChatClient.instance.hideFriend(frd.aid);
											}
										}
									});
							blockBuilder.setNegativeButton(getResources().getString(StringIds.cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog3, int which3)
										{
										}
									});
							blockBuilder.show();
						}

						if (optionArray[which].equals(getResources().getString(StringIds.set_nickname))) {
							AlertDialog.Builder nameBuilder = new AlertDialog.Builder(MainActivity.this);
							nameBuilder.setTitle(getResources().getString(StringIds.enter_nickname));
							final EditText newNickname = new EditText(MainActivity.this);
							newNickname.setText("");
							newNickname.setInputType(InputType.TYPE_CLASS_TEXT);
							nameBuilder.setView(newNickname);
							nameBuilder.setPositiveButton(getResources().getString(StringIds.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog2, int which2)
										{
											// Names up to 30 characters go to updateAliasName; a
											// longer one shows an alert and is discarded, so 31
											// characters means typing the name again.
											String newNameStr = newNickname.getText().toString();
											// Check nickname length
											if (newNameStr.length() > 30) {
												AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
												alertBuilder.setTitle(getResources().getString(StringIds.nickname_too_long));
												alertBuilder.setPositiveButton(getResources().getString(StringIds.ok),
														new DialogInterface.OnClickListener()
														{
															public void onClick(DialogInterface dialog3, int which3)
															{
															}
														});
												alertBuilder.show();
											} else {
												ChatClient.instance.updateAliasName(frd.cid, newNameStr);
											}
										}
									});
							nameBuilder.setNegativeButton(getResources().getString(StringIds.cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog2, int which2)
										{
											dialog2.cancel();
										}
									});
							nameBuilder.show();
						}

						// For a person the favourite call passes 0 first and the account id
						// second; the group and channel menus pass the cid first and 0 second.
						if (
								optionArray[which].equals(getResources().getString(StringIds.invite)) ||
										optionArray[which].equals( getResources().getString(StringIds.invite_cancel))
						) {
							// Friend invitation or cancellation handler
							ChatClient.instance.editMyFavorite(0, selectedItemCid, isRemindedFriend);
						}

						if (isGrp &&
								optionArray[which].equals(getResources().getString(StringIds.member_report))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SearchSpeechesActivity.class);
							intent.putExtra("cid", friend.cid);
							startActivity(intent);
						}
					}
				});
		builder6.show();
		return;
	}

	/**
	 * Menu for an entry from the favourite group list. It mirrors onContactSelected but adds a
	 * group note option and offers no call, nickname or delete-friend option, even though the
	 * extension fields are still computed.
	 */
	@Override
	public void onGroupSelected(ContactInfo group, boolean isRemindedFriend) {
		final int selectedItemCid = group.cid;
		String extCode = group.extensionNumber;
		Matcher extMatcher = Pattern.compile("(\\d+)-(\\d+)").matcher(extCode);
		String extCallCode, extPhoneUrl, extDisplayUrl;
		if (extMatcher.find()) {
			extCallCode = extMatcher.group(2);
			extPhoneUrl = (String) ChatClient.instance.extensionNumberMap.get(extMatcher.group(1));
			extDisplayUrl = getResources().getString(StringIds.call_phone) + " " + extMatcher.group(1) + "-" + extMatcher.group(2);
		} else {
			extPhoneUrl = "";
			extDisplayUrl = "";
			extCallCode = "";
		}
		final ContactInfo frd = group;

		final boolean isGrp = group.isGroup;

		final String[] options = new String[0];
		ArrayList<String> optionList = new ArrayList<String>();
		optionList.add(getResources().getString(StringIds.start_chat));
		if (isRemindedFriend) {
			optionList.add(getResources().getString(StringIds.invite_cancel));
		} else {
			optionList.add(getResources().getString(StringIds.invite));
		}
		if (isGrp) {
			optionList.add(getResources().getString(StringIds.send_group_note));
			optionList.add(getResources().getString(StringIds.edit_group));
			if (MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableSpeechesStatisticFeatureFlag", false)) {
				optionList.add(getString(StringIds.member_report));
			}
			optionList.add(getResources().getString(StringIds.leave_group));
		}
		final String[] optionArray = optionList.toArray(options);

		final String extPhone = extPhoneUrl;
		final String extDisplay = extDisplayUrl;
		final String extPhoneCode = extCallCode;

		AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
		if (!group.isGroup) {
			builder6.setTitle(group.name + " [" + group.account + "]");
		} else {
			builder6.setTitle(group.name);
		}
		builder6.setItems(optionArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (optionArray[which].equals(extDisplay) &&
								!extPhone.equals("") && !extDisplay.equals("")) {
							if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE)
									!= PackageManager.PERMISSION_GRANTED) {
								startCallPermissionRequest(MainActivity.this);
								return;
							}

							Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + extPhone + "," + extPhoneCode));
							startActivity(callIntent);
						}

						if (optionArray[which].equals(getResources().getString(StringIds.send_note))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SendNotes.class);
							intent.putExtra("account", frd.account);
							intent.putExtra("name", frd.name);
							startActivity(intent);
						}
						// Group notes open SendNotes with the group's cid in place of an account.
						if (optionArray[which].equals(getResources().getString(StringIds.send_group_note))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SendNotes.class);
							intent.putExtra("cid", frd.cid);
							intent.putExtra("name", frd.name);
							startActivity(intent);
						}
						if (optionArray[which].equals(getResources().getString(StringIds.start_chat))) {
							if (frd.isGroup) {
								onChannelCreated(frd.cid, frd.name, frd.isGroup);
							} else {
								ChatClient.instance.createPersonalChannel(frd.aid, frd.name);
							}
						}
						if (optionArray[which].equals(getResources().getString(StringIds.edit_group))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, EditGroupActivity.class);
							intent.putExtra("cid", frd.cid);
							intent.putExtra("name", frd.name);
							intent.putExtra("avatar", frd.getAvatar());
							startActivity(intent);
						}
						if (optionArray[which].equals(getResources().getString(StringIds.leave_group)) ||
								optionArray[which].equals(getResources().getString(StringIds.delete_friend))) {
							AlertDialog.Builder blockBuilder = new AlertDialog.Builder(MainActivity.this);
							String targetPrompt;
							if (optionArray[which].equals(getResources().getString(StringIds.leave_group))) {
								targetPrompt = getResources().getString(StringIds.confirm_leave) + " " + frd.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							} else {
								targetPrompt = getResources().getString(StringIds.confirm_delete) + " " + frd.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							}
							blockBuilder.setPositiveButton(getResources().getString(StringIds.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog2, int which2)
										{
											if (frd.isGroup) {
												if (frd.type == 1) {
													ChatClient.instance.deleteChannel(frd.cid);
												} else {
													ChatClient.instance.leaveGroup(frd.cid);
												}
											} else {
												ChatClient.instance.hideFriend(frd.aid);
											}
										}
									});
							blockBuilder.setNegativeButton(getResources().getString(StringIds.cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog3, int which3)
										{
										}
									});
							blockBuilder.show();
						}

						if (
								optionArray[which].equals(getResources().getString(StringIds.invite)) ||
										optionArray[which].equals( getResources().getString(StringIds.invite_cancel))
						) {
							// Group invitation or cancellation handler
							ChatClient.instance.editMyFavorite(selectedItemCid, 0, isRemindedFriend);
						}
						if (isGrp &&
								optionArray[which].equals(getResources().getString(StringIds.member_report))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SearchSpeechesActivity.class);
							intent.putExtra("cid", selectedItemCid);
							startActivity(intent);
						}
					}
				});
		builder6.show();
		return;
	}

	/**
	 * Rebuilds the three contacts-page lists from ChatClient's friend, favorite and channel lists
	 * under the stored query, then notifies groupAdapter. Nothing runs until the contacts page has
	 * created its RecyclerView, and the rebuild is skipped while that view has no adapter.
	 */
	@Override
	public void onDataRefreshed() {
		if (groupRecyclerView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (groupRecyclerView.getAdapter() != null) {
						getFilteredGroups().clear();
						getFilteredChannels().clear();
						getFilteredFriends().clear();
						// Each list is filtered with the same case-insensitive substring test;
						// with an empty query every item is copied, so 5 friends, 2 favourites and
						// 9 channels give 5, 2 and 9 entries.
						if (getGroupSearchQuery().length() > 0) {
							getGroupSearchQuery();
							// Keep only entries whose name contains the query
							for (ContactInfo friend : (ArrayList<ContactInfo>) ChatClient.instance.friendList) {
								if (friend.name.toUpperCase().contains(getGroupSearchQuery().toUpperCase())) {
									getFilteredFriends().add(friend);
								}
							}
							for (ContactInfo group : (ArrayList<ContactInfo>) ChatClient.instance.favoriteList) {
								if (group.name.toUpperCase().contains(getGroupSearchQuery().toUpperCase())) {
									getFilteredGroups().add(group);
								}
							}
							for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
								if (channel.name.toUpperCase().contains(getGroupSearchQuery().toUpperCase())) {
									getFilteredChannels().add(channel);
								}
							}
						} else {
							// Populate the whole list when search query is empty
							Iterator<ContactInfo> ite3 = ChatClient.instance.friendList.iterator();
							while (ite3.hasNext()) {
								ContactInfo friend = ite3.next();
								getFilteredFriends().add(friend);
							}
							Iterator<ContactInfo> ite4 = ChatClient.instance.favoriteList.iterator();
							while (ite4.hasNext()) {
								ContactInfo group = ite4.next();
								getFilteredGroups().add(group);
							}
							Iterator<ChannelInfo> ite5 = ChatClient.instance.channelList.iterator();
							while (ite5.hasNext()) {
								ChannelInfo channel = ite5.next();
								getFilteredChannels().add(channel);
							}
						}
						groupAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		return;
	}

	/**
	 * Builds the tabbed home screen, wires the activity into ChatClient, chooses between the login
	 * screen and a socket connection from the stored credentials, and starts on the conversations
	 * page. The listeners are installed before connectSocket, so events from that connection find
	 * this activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_main);

		// Static so banner views elsewhere can share one listener; a click hands this activity to
		// FileUtils.openUrlOrShowDialog.
		bannerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileUtils.openUrlOrShowDialog(MainActivity.this);
			}
		};

		// Clear all notifications
		NotificationManager nem = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification the app has posted is dismissed when the home screen is created.
		nem.cancelAll();

		// Make sure the cache directory exists
		this.cacheDirectory = MyApplication.cachePath;
		File dir = new File(cacheDirectory);
		// mkdir creates only the last directory, so the parent of the cache path must already
		// exist; camera photos are created in this directory.
		if(!dir.exists()) {
			dir.mkdir();
		}

		filesDirPath = getFilesDir().getAbsolutePath();

		// Prepare the chat client
		ChatClient.homeListener = this;
		// This one instance fills all six listener slots; onDestroy clears the same six.
		ChatClient.listRefreshListener = this;
		ChatClient.profileListener = this;
		ChatClient.channelListener = this;
		ChatClient.unreadListener = this;
		ChatClient.clientEventListener = this;
		ChatClient.instance.context = MyApplication.instance;

		androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(ViewIds.main_toolbar);
		setSupportActionBar(toolbar);

		// Create the adapter that will return a fragment
		// for each of the three primary sections of the activity.
		pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = (androidx.viewpager.widget.ViewPager) findViewById(ViewIds.container);
		// The adapter creates one PlaceholderFragment per page, with section numbers 1 to 3.
		viewPager.setAdapter(pagerAdapter);

		// Customization of TabLayout, create a tab title view
		TabLayout tabLayout = (TabLayout) findViewById(ViewIds.tab_layout);
		tabLayout.setupWithViewPager(viewPager);

		// Each tab gets a custom view with a title and a badge; the TabLayout is set up with the
		// pager first so the three tabs exist for getTabAt.
		View firstTab = getLayoutInflater().inflate(LayoutIds.mytab, null);
		firstTabTitle = (TextView) firstTab.findViewById(ViewIds.title);
		firstTabTitle.setText(getResources().getString(StringIds.tab_contacts));
		firstTabBadge = (TextView) firstTab.findViewById(ViewIds.badge);
		firstTabBadge.setVisibility(View.GONE);
		TabLayout.Tab firstTabItem = tabLayout.getTabAt(0);
		firstTabItem.setCustomView(firstTab);

		View secondTab = getLayoutInflater().inflate(LayoutIds.mytab, null);
		secondTabTitle = (TextView) secondTab.findViewById(ViewIds.title);
		secondTabTitle.setText(getResources().getString(StringIds.tab_channels));
		secondTabBadge = (TextView) secondTab.findViewById(ViewIds.badge);
		// The conversations badge starts INVISIBLE because onUnreadCountChanged switches it
		// between VISIBLE and INVISIBLE; the other two badges stay GONE.
		secondTabBadge.setVisibility(View.INVISIBLE);
		TabLayout.Tab secondTabItem = tabLayout.getTabAt(1);
		secondTabItem.setCustomView(secondTab);

		View thirdTab = getLayoutInflater().inflate(LayoutIds.mytab, null);
		thirdTabTitle = (TextView) thirdTab.findViewById(ViewIds.title);
		thirdTabTitle.setText(getResources().getString(StringIds.tab_me));
		thirdTabBadge = (TextView) thirdTab.findViewById(ViewIds.badge);
		thirdTabBadge.setVisibility(View.GONE);
		TabLayout.Tab thirdTabItem = tabLayout.getTabAt(2);
		thirdTabItem.setCustomView(thirdTab);

		// Page changes trigger data loads. The contacts page requests the initial data until the
		// full set is loaded; the conversations page requests it until the initial set is loaded
		// and asks for recent data after that.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Position 2, the profile page, loads nothing here; it fetches settings when its
				// view is built.
				if (position == 0) {
					if (!ChatClient.fullInitialDataLoaded) {
						ChatClient.instance.requestInitialData();
					}
				} else if (position == 1) {
					if (!ChatClient.initialDataLoaded) {
						ChatClient.instance.requestInitialData();
					} else {
						ChatClient.instance.recentInitialDataRequest();
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Restore user credentials
		SharedPreferences prefs = getSharedPreferences("DATA", 0);
		// The stored credentials decide the start-up path: an empty token opens the login screen,
		// and the socket connects only with both a positive account id and a non-empty token.
		int aid = prefs.getInt("aid", 0);
		String accessToken = prefs.getString("accessToken", "");

		// The push token is refreshed before any login screen or connection starts.
		fetchFcmToken();
		if (accessToken.equals("")) {
			// Show login activity
			Intent activityIntent = new Intent();
			activityIntent.setClass(this, LoginActivity.class);
			startActivity(activityIntent);
		}

		if (aid > 0 && !accessToken.equals("")) {
			ChatClient.instance.connectSocket();
		}

		// Opens on the conversations page.
		viewPager.setCurrentItem(1);

		// The overlay tip shows on every start while the permission is missing, until the user
		// picks don't remind.
		if (!hasOverlayPermission() &&
				!getSharedPreferences("DATA", 0).
						getBoolean("dontRemindScreenOverlayPermissionTip", false)) {
			FileUtils.showDialogWithExtraButton(this,
					getResources().getString(StringIds.overlay_permission_tip),
					getResources().getString(StringIds.settings),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestOverlayPermission();
						}
					},
					getResources().getString(StringIds.dont_remind),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences preferences = getSharedPreferences("DATA", 0);
							preferences.edit()
									.putBoolean("dontRemindScreenOverlayPermissionTip", true)
									.commit();
						}
					});
		}

		// The queries and input views are static and may survive from an earlier instance, so both
		// searches restart empty.
		groupSearchQuery = "";
		if (groupSearchInput != null) groupSearchInput.setText("");
		channelSearchQuery = "";
		if (channelSearchInput != null) channelSearchInput.setText("");

		// Request notification permission
		requestNotificationPermission();
		return;
	}

	/**
	 * One fragment class serves all three pages, choosing its layout and menu from the section
	 * number argument: 1 is the contacts list, 2 the conversations list, and any other value the
	 * profile and settings page. It publishes its views and adapters through MainActivity's
	 * statics and casts its context to MainActivity, so it only works hosted by that activity.
	 */
	public static class PlaceholderFragment
			extends Fragment {
		private static final String ARG_SECTION_NUMBER = "section_number";

		/**
		 * Section numbers start at 1, one more than the pager position.
		 */
		public static PlaceholderFragment newInstance(final int sectionNumber) {
			final PlaceholderFragment placeholderFragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(PlaceholderFragment.ARG_SECTION_NUMBER, sectionNumber);
			placeholderFragment.setArguments(args);
			return placeholderFragment;
		}

		/**
		 * Menus come from the fragments, since the activity's onCreateOptionsMenu inflates
		 * nothing. On the contacts page the first item shows only for super users; on every page
		 * the first item is pinned to the action bar.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);

			if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
				inflater.inflate(MenuIds.task_list_menu, menu);
				if (ChatClient.isSuperUser) {
					menu.getItem(0).setVisible(true);
				} else {
					menu.getItem(0).setVisible(false);
				}
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
				inflater.inflate(MenuIds.channel_list_menu, menu);
				menu.getItem(0).setVisible(true);
				menu.getItem(1).setVisible(true);
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else if (getArguments().getInt(ARG_SECTION_NUMBER) == 3) {
				inflater.inflate(MenuIds.user_menu, menu);
				menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		/**
		 * Builds the page for the section number and wires its search, list and settings views
		 * into the activity's statics; each rebuild overwrites those statics with the new views.
		 */
		@Override
		public View onCreateView(final LayoutInflater inflater,
									final ViewGroup container,
									Bundle savedInstanceState) {
			View view = null;
			// Needed for onCreateOptionsMenu above to be called for this fragment.
			setHasOptionsMenu(true);

			// Set up interface component
			if (getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
				view = inflater.inflate(LayoutIds.content_task_list, container, false);
				groupSearchInput = (EditText) view.findViewById(ViewIds.task_search_input);
				groupSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
				groupSearchClear = (TextView) view.findViewById(ViewIds.task_search_clear);
				// The context is the hosting MainActivity; a null context means the fragment is
				// detached, and the click is ignored.
				getGroupSearchClear().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity currentActivity = ((MainActivity) getContext());
						if (currentActivity == null) return;

						MainActivity.onGroupSearchClear(currentActivity);
					}
				});
				// Same filtering as onDataRefreshed, run on every keystroke; it also shows the
				// clear button for a non-empty query and hides it otherwise.
				groupSearchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
						// Init search parameters
						filteredGroups.clear();
						filteredChannels.clear();
						filteredFriends.clear();
						// Storing the query statically lets onDataRefreshed reapply it when
						// ChatClient reports new data after the user has typed.
						setGroupSearchQuery(text.toString());

						if (groupSearchQuery.length() > 0) {
							getGroupSearchQuery();
							// Keep only entries whose name contains the query
							for (ContactInfo friend : (ArrayList<ContactInfo>) ChatClient.instance.friendList) {
								if (friend.name.toUpperCase().contains(groupSearchQuery.toUpperCase())) {
									filteredFriends.add(friend);
								}
							}
							for (ContactInfo group : (ArrayList<ContactInfo>) ChatClient.instance.favoriteList) {
								if (group.name.toUpperCase().contains(groupSearchQuery.toUpperCase())) {
									filteredGroups.add(group);
								}
							}
							for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
								if (channel.name.toUpperCase().contains(groupSearchQuery.toUpperCase())) {
									filteredChannels.add(channel);
								}
							}
							if (getGroupSearchClear() != null) getGroupSearchClear().setVisibility(View.VISIBLE);
						} else {
							// Populate the whole list when search query is empty
							for (ContactInfo friend : (ArrayList<ContactInfo>) ChatClient.instance.friendList) {
								filteredFriends.add(friend);
							}
							for (ContactInfo group : (ArrayList<ContactInfo>) ChatClient.instance.favoriteList) {
								filteredGroups.add(group);
							}
							for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
								filteredChannels.add(channel);
							}
							if (getGroupSearchClear() != null) getGroupSearchClear().setVisibility(View.INVISIBLE);
						}
						groupAdapter.notifyDataSetChanged();
					}

					@Override
					public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
					}

					@Override
					public void afterTextChanged (Editable editable) {
					}
				};
				groupSearchInput.addTextChangedListener(groupSearchWatcher);

				// Populate the whole group list for display
				filteredGroups.clear();
				// The lists start unfiltered, matching the empty query that onCreate set.
				filteredChannels.clear();
				filteredFriends.clear();
				for (ContactInfo friend : (ArrayList<ContactInfo>) ChatClient.instance.friendList) {
					filteredFriends.add(friend);
				}
				for (ContactInfo group : (ArrayList<ContactInfo>) ChatClient.instance.favoriteList) {
					filteredGroups.add(group);
				}
				for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
					filteredChannels.add(channel);
				}

				// The adapter is created over the three static lists, so later refreshes only
				// refill them and call notifyDataSetChanged.
				groupRecyclerView = (RecyclerView) view.findViewById(ViewIds.task_recycler_view);
				groupAdapter = new SectionedContactAdapter(getContext(), filteredGroups, filteredChannels, filteredFriends);
				// The adapter reports selections to the hosting activity through these casts,
				// which succeed because MainActivity implements both interfaces.
				groupAdapter.itemCallback = (ChannelCreatedListener) getContext();
				groupAdapter.selectionManager = (RefreshListener) getContext();
				groupAdapter.setOnItemClickListener(new SectionedContactAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v) {
						// Each row's tag is read as a ChannelInfo; the chat screen receives the
						// same three extras that onChannelCreated sends.
						final int cid = ((ChannelInfo) v.getTag()).cid;
						String name = ((ChannelInfo) v.getTag()).name;
						final boolean isChannel = ((ChannelInfo) v.getTag()).isGroup;

						Intent newIntent = new Intent();
						newIntent.setClass(getContext(), ChatActivity.class);
						newIntent.putExtra("cid", cid);
						newIntent.putExtra("titleLabel", name);
						newIntent.putExtra("isGroup", isChannel);
						startActivity(newIntent);
					}
				});
				groupRecyclerView.setAdapter(groupAdapter);
				groupRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			} else if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
				view = inflater.inflate(LayoutIds.content_channel_list, container, false);
				channelSearchInput = (EditText) view.findViewById(ViewIds.channel_search_input);
				channelSearchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
				channelSearchClear = (TextView) view.findViewById(ViewIds.channel_search_clear);
				getChannelSearchClear().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity currentActivity = ((MainActivity) getContext());
						if (currentActivity == null) return;
						MainActivity.onChannelSearchClear(currentActivity);
					}
				});
				// Refilters channelSearchResults on every keystroke with the same case-insensitive
				// test as onChannelListChanged, and shows the clear button only for a non-empty
				// query.
				channelSearchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
						channelSearchResults.clear();
						setChannelSearchQuery(text.toString());

						// While the full data isn't loaded, a query of exactly one character
						// requests it; returning to a one-character query later repeats the
						// request until the full set has arrived.
						if (!ChatClient.fullInitialDataLoaded && getChannelSearchQuery().length() == 1) {
							ChatClient.instance.requestInitialData();
						}

						if (getChannelSearchQuery().length() > 0) {
							getChannelSearchQuery();
							// Keep only channels whose name contains the query
							for (ChannelInfo channel : (ArrayList<ChannelInfo>) ChatClient.instance.channelList) {
								if (channel.name.toUpperCase().contains(getChannelSearchQuery().toUpperCase())) {
									channelSearchResults.add(channel);
								}
							}
							if (getChannelSearchClear() != null) getChannelSearchClear().setVisibility(View.VISIBLE);
						} else {
							// Hide close button
							if (getChannelSearchClear() != null) getChannelSearchClear().setVisibility(View.INVISIBLE);
							// Populate the whole list when search query is empty
							Iterator<ChannelInfo> ite5 = ChatClient.instance.channelList.iterator();
							while (ite5.hasNext()) {
								ChannelInfo channel = ite5.next();
								channelSearchResults.add(channel);
							}

						}
						channelAdapter.notifyDataSetChanged();
					}

					@Override
					public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after) {
					}

					@Override
					public void afterTextChanged (Editable editable) {
					}
				};
				channelSearchInput.addTextChangedListener(channelSearchWatcher);

				// Populate the whole channel list for display
				channelSearchResults.clear();
				Iterator<ChannelInfo> ite5 = ChatClient.instance.channelList.iterator();
				while (ite5.hasNext()) {
					ChannelInfo channel = ite5.next();
					channelSearchResults.add(channel);
				}

				// Once this is set, onChannelListChanged starts rebuilding the conversations list.
				channelRecyclerView = (RecyclerView) view.findViewById(ViewIds.channel_recycler_view);
				// Paging is checked on scroll state changes, not on every scrolled pixel.
				channelRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						VisibleItemFinder vf = VisibleItemFinder.of(recyclerView);
						int countItem = recyclerView.getChildCount();
						int totalItem = vf.getItemCount();
						int firstVisibleItem = vf.findFirstVisiblePosition();
						int lastVisibleItem = vf.findLastVisiblePosition();
						// Load more when reaching the end of the list
						if (lastVisibleItem >= totalItem - 5) {
							// Request more and prevent requesting for the second time
							if (!isLoadingMore() && !ChatClient.fullInitialDataLoaded) {
								ChatClient.instance.requestInitialData();
							}
							// With 40 items, a last visible position of 35 or more counts as near
							// the end; the first such event requests data, and isLoadingMore
							// blocks repeats until a later event finds the list further from the
							// end and clears the flag.
							setLoadingMore(true);
						} else {
							setLoadingMore(false);
						}
					}
				});
				// channelAdapter reads channelSearchResults directly; the watcher and
				// onChannelListChanged refill that same list in place.
				channelAdapter = new ChatAdapter(getContext(), channelSearchResults);
				// A row click opens the chat; the action callback shows a per-conversation menu
				// matched by option text.
				channelAdapter.setOnItemActionListener(new ChatAdapter.OnItemActionListener() {
					@Override
					public void onActionClick(View view, Object message) {
						final int cid = ((ChannelInfo) message).cid;
						final String name = ((ChannelInfo) message).name;
						final boolean isChannel = ((ChannelInfo) message).isGroup;
						final boolean isPinned = ((ChannelInfo) message).isOnTop;
						final boolean isHidden = ((ChannelInfo) message).isHide;
						final String avatar = ((ChannelInfo) message).getAvatar();

						// Options depend on the conversation: edit only for groups, pin or unpin
						// and hide or unhide by its current state, member report for groups behind
						// the feature flag, nickname only for one-to-one chats, and leave always.
						final String[] options = new String[0];
						ArrayList<String> optionList = new ArrayList<String>();
						if (isChannel) {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.edit_group));
						}
						optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.mark_as_read));
						if (isPinned) {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.unpin));
						} else {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.pin));
						}
						if (isHidden) {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.unhide));
						} else {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.hide));
						}
						if (MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableSpeechesStatisticFeatureFlag", false)) {
							if (isChannel)
								optionList.add(PlaceholderFragment.this.getString(StringIds.member_report));
						}
						if (!isChannel) {
							optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.set_nickname));
						}
						optionList.add(PlaceholderFragment.this.getResources().getString(StringIds.leave_channel));
						final String[] optionArray = optionList.toArray(options);

						AlertDialog.Builder builder5 = new AlertDialog.Builder(getContext());
						builder5.setItems(optionArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.edit_group))) {
											Intent intent = new Intent();
											intent.setClass(getContext(), EditGroupActivity.class);
											intent.putExtra("cid", cid);
											intent.putExtra("name", name);
											intent.putExtra("avatar", avatar);
											startActivity(intent);
										}
										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.leave_channel))) {
											AlertDialog.Builder exitBuilder = new AlertDialog.Builder(getContext());
											exitBuilder.setTitle(PlaceholderFragment.this.getResources().getString(StringIds.leave_channel_confirm));
											exitBuilder.setPositiveButton(PlaceholderFragment.this.getResources().getString(StringIds.ok),
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
															// Leaving asks for confirmation first; mark as read,
															// pin and hide act at once.
															ChatClient.instance.leaveGroup(cid);
														}
													});
											exitBuilder.setNegativeButton(PlaceholderFragment.this.getResources().getString(StringIds.cancel),
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
														}
													});
											exitBuilder.show();
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.mark_as_read))) {
											ChatClient.instance.markAsRead(cid);
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.unpin))) {
											ChatClient.instance.setChannelOnTop(cid, false);
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.pin))) {
											ChatClient.instance.setChannelOnTop(cid, true);
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.hide))) {
											ChatClient.instance.hideChannel(cid);
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.unhide))) {
											ChatClient.instance.unhideChannel(cid);
										}

										if (optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.set_nickname))) {
											// Rename the selected conversation
											AlertDialog.Builder nameBuilder = new AlertDialog.Builder(getContext());
											nameBuilder.setTitle(PlaceholderFragment.this.getResources().getString(StringIds.enter_nickname));
											final EditText newNickname = new EditText(getContext());
											newNickname.setText("");
											newNickname.setInputType(InputType.TYPE_CLASS_TEXT);
											nameBuilder.setView(newNickname);
											nameBuilder.setPositiveButton(PlaceholderFragment.this.getResources().getString(StringIds.ok),
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
															// Same 30-character limit as the contact menu; the
															// alias is set for this conversation's cid.
															String newNameStr = newNickname.getText().toString();
															// Check nickname length
															if (newNameStr.length() > 30) {
																AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
																alertBuilder.setTitle(PlaceholderFragment.this.getResources().getString(StringIds.nickname_too_long));
																alertBuilder.setPositiveButton(PlaceholderFragment.this.getResources().getString(StringIds.ok),
																		new DialogInterface.OnClickListener()
																		{
																			public void onClick(DialogInterface dialog, int which)
																			{
																			}
																		});
																alertBuilder.show();
															} else {
																ChatClient.instance.updateAliasName(cid, newNameStr);
															}
														}
													});
											nameBuilder.setNegativeButton(PlaceholderFragment.this.getResources().getString(StringIds.cancel),
													new DialogInterface.OnClickListener()
													{
														public void onClick(DialogInterface dialog, int which)
														{
															dialog.cancel();
														}
													});
											nameBuilder.show();
										}
										if (isChannel &&
												optionArray[which].equals(PlaceholderFragment.this.getResources().getString(StringIds.member_report))) {
											Intent intent = new Intent();
											intent.setClass(getContext(), SearchSpeechesActivity.class);
											intent.putExtra("cid", cid);
											startActivity(intent);
										}
									}
								});
						builder5.show();
					}

					@Override
					public void onItemClick(View view) {
						// Opens the chat with the row's ChannelInfo values, as the contacts page
						// does.
						final int cid = ((ChannelInfo) view.getTag()).cid;
						String name = ((ChannelInfo) view.getTag()).name;
						final boolean isChannel = ((ChannelInfo) view.getTag()).isGroup;

						Intent newIntent2 = new Intent();
						newIntent2.setClass(getContext(), ChatActivity.class);
						newIntent2.putExtra("cid", cid);
						newIntent2.putExtra("titleLabel", name);
						newIntent2.putExtra("isGroup", isChannel);
						startActivity(newIntent2);
					}
				});
				channelRecyclerView.addItemDecoration( new ListDividerDecoration(getContext()));
				channelRecyclerView.setAdapter(channelAdapter);
				channelRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
			} else {
				// Profile and settings page: it rebinds the statics for the labels and the avatar,
				// applies the stored font size, sets each switch from ChatClient's flags, and then
				// asks the server for the current settings.
				view = inflater.inflate(LayoutIds.content_user, container, false);
				TextView versionNumber = (TextView) view.findViewById(ViewIds.version_number);
				versionNumber.setText(getResources().getString(StringIds.version) + " 6.8.1");
				final Button logoutButton = (Button) view.findViewById(ViewIds.logout_button);
				// Both branches take the view from this layout, so the static always points at the
				// newest page.
				if (accountLabel == null) {
					accountLabel = (TextView) view.findViewById(ViewIds.account_text_view);
				} else {
					accountLabel = (TextView) view.findViewById(ViewIds.account_text_view);
				}
				if (nameLabel == null) {
					nameLabel = (TextView) view.findViewById(ViewIds.name_text_view);
				} else {
					nameLabel = (TextView) view.findViewById(ViewIds.name_text_view);
				}

				// Tapping the account or the name opens SendNotes addressed to the signed-in user.
				accountLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent newIntent = new Intent();
						newIntent.setClass(getContext(), SendNotes.class);

						newIntent.putExtra("account", userAccount);
						newIntent.putExtra("name", userName);
						startActivity(newIntent);
					}
				});

				nameLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent newIntent = new Intent();
						newIntent.setClass(getContext(), SendNotes.class);

						newIntent.putExtra("account", userAccount);
						newIntent.putExtra("name", userName);
						startActivity(newIntent);
					}
				});

				if (avatarView == null) {
					avatarView = (ImageView) view.findViewById(ViewIds.avatar_image_view);
				} else {
					avatarView = (ImageView) view.findViewById(ViewIds.avatar_image_view);
				}
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Avatar menu: index 0 runs the camera flow, 1 the gallery flow, and 2
						// asks for confirmation before deleting the avatar on the server.
						final String[] photoOptionArray = {
								getResources().getString(StringIds.take_photo),
								getResources().getString(StringIds.choose_photo),
								getResources().getString(StringIds.delete_avatar)
						};

						AlertDialog.Builder builder77 = new AlertDialog.Builder(getContext());
						builder77.setItems(photoOptionArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											startCameraCaptureFor((MainActivity) getContext());
										} else if (which == 1) {
											startGalleryPickFor((MainActivity) getContext());
										} else if (which == 2) {
											AlertDialog.Builder resetBuilder = new AlertDialog.Builder(getContext());
											resetBuilder.setTitle(getResources().getString(StringIds.delete_avatar_confirm));
											resetBuilder.setPositiveButton(getResources().getString(StringIds.ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// The delete request posts the token with cid 0 to
													// the deleteavatar upload endpoint; failures and
													// non-success statuses are ignored.
													OkHttpClient c = new OkHttpClient();
													FormBody data = new FormBody.Builder()
															.add("accessToken", ChatClient.accessToken)
															.add("cid", String.valueOf(0))
															.build();
													Request loginRequest = new Request.Builder()
															.url(ChatClient.currentServerUrl + ChatClient.uploadPath + "deleteavatar")
															.post( data )
															.build();
													c.newCall(loginRequest).enqueue(new Callback() {
														@Override
														public void onFailure(Call call, IOException e) {
														}

														@Override
														public void onResponse(Call call, Response response) throws IOException {
															if (response == null) return;
															if (!response.isSuccessful()) { response.close(); return; }

															String responseData = response.body().string();
															response.body().close();

															try {
																JSONObject object = new JSONObject(responseData);
																// Code 401 resets the avatar to the default drawable
																// and clears avatarUrl on the UI thread; code 402
																// and any other code change nothing visible.
																if (!object.isNull("code")) {
																	if (object.getInt("code") == 401) {
																		if (getActivity() == null) return;
																		getActivity().runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				if (getAvatarView() == null) return;
																				getAvatarView().setImageResource(DrawableIds.avatar_default);
																				avatarUrl = "";
																			}
																		});
																	} else if (object.getInt("code") == 402) {
																		if (getActivity() == null) return;
																		getActivity().runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																			}
																		});
																	}
																}
															} catch (Exception ex) {
																ex.printStackTrace();
															}
														}
													});
												}
											});
											resetBuilder.setNegativeButton(getResources().getString(StringIds.cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											resetBuilder.show();
										}
									}
								});
						builder77.show();
					}
				});

				// TextSize
				fontSizeLabel = (TextView) view.findViewById(ViewIds.fontsize_text_view);
				fontSizeValue = (TextView) view.findViewById(ViewIds.fontsize_text_view2);
				// fontSizeMode runs from 1 to 4 and defaults to 2; the matching TextSizes preset
				// is applied before the label sizes are read, so a stored 3 gives large text here.
				// A value outside 1 to 4 keeps whatever preset is already active.
				int fontSizeMode = getContext().getSharedPreferences("DATA", 0).getInt("fontSizeMode", 2);
				if (fontSizeMode == 1) {
					TextSizes.useSmallTextSizes();
					fontSizeValue.setText(getResources().getString(StringIds.font_small));
				} else if (fontSizeMode == 2) {
					TextSizes.useDefaultTextSizes();
					fontSizeValue.setText(getResources().getString(StringIds.font_default));
				} else if (fontSizeMode == 3) {
					TextSizes.useLargeTextSizes();
					fontSizeValue.setText(getResources().getString(StringIds.font_large));
				} else if (fontSizeMode == 4) {
					TextSizes.useExtraLargeTextSizes();
					fontSizeValue.setText(getResources().getString(StringIds.font_extra_large));
				}
				fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
				fontSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
				fontSizeLayout = (RelativeLayout) view.findViewById(ViewIds.fontsize_layout);
				fontSizeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String[] fontsizeOptionArray = {
								getResources().getString(StringIds.font_small),
								getResources().getString(StringIds.font_default),
								getResources().getString(StringIds.font_large),
								getResources().getString(StringIds.font_extra_large)
						};

						AlertDialog.Builder builder77 = new AlertDialog.Builder(getContext());
						builder77.setItems(fontsizeOptionArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Dialog index which maps to stored mode which + 1:
										// picking the third entry (which 2) applies the large
										// preset and stores 3.
										SharedPreferences prefs = getContext().getSharedPreferences("DATA", 0);
										if (which == 0) {
											TextSizes.useSmallTextSizes();
											fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setText( getResources().getString(StringIds.font_small) );
											prefs.edit().putInt("fontSizeMode", 1).commit();
										} else if (which == 1) {
											TextSizes.useDefaultTextSizes();
											fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setText( getResources().getString(StringIds.font_default) );
											prefs.edit().putInt("fontSizeMode", 2).commit();
										} else if (which == 2) {
											TextSizes.useLargeTextSizes();
											fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setText( getResources().getString(StringIds.font_large) );
											prefs.edit().putInt("fontSizeMode", 3).commit();
										} else if (which == 3) {
											TextSizes.useExtraLargeTextSizes();
											fontSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, TextSizes.headingSize);
											fontSizeValue.setText( getResources().getString(StringIds.font_extra_large) );
											prefs.edit().putInt("fontSizeMode", 4).commit();
										}
									}
								});
						builder77.show();
					}
				});

				// Load avatar image
				if (getAvatarView() != null && !avatarUrl.equals("")) {
					// With no avatarUrl the layout's own image stays until onProfileLoaded sets
					// one.
					ImageLoaderHolder.getImageLoader(getContext()).load(avatarUrl)
							.transform(new CircleTransformation())
							.into(getAvatarView());
				}

				// Load account name
				if (getAccountLabel() != null)
					getAccountLabel().setText(userAccount);

				if (getNameLabel() != null)
					getNameLabel().setText(userName);

				// The first switch shows ChatClient.cacheLoaded, which fetchSettings and the
				// toggle below keep in step with the server's JPush mode.
				final ImageView pushModeIcon = (ImageView) view.findViewById(ViewIds.setting_1_icon);
				RelativeLayout pushModeLayout = (RelativeLayout) view.findViewById(ViewIds.setting_1_layout);
				if (ChatClient.cacheLoaded) {
					if (pushModeIcon != null)
						pushModeIcon.setImageResource(DrawableIds.switch_on);
				} else {
					if (pushModeIcon != null)
						pushModeIcon.setImageResource(DrawableIds.switch_off);
				}
				pushModeLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The switch flips only after the server answers: code 301 turns JPush on
						// and 302 turns it off, each repeating the JPush steps of fetchSettings
						// and calling verifyToken. Failures and other codes leave the switch as it
						// was.
						final boolean newStatus = !ChatClient.cacheLoaded;		// Toggle mode

						// Update settings, then update display
						OkHttpClient c = new OkHttpClient();
						FormBody data = new FormBody.Builder()
								.add("accessToken", ChatClient.accessToken)
								.add("command", String.valueOf(newStatus))
								.build();
						Request loginRequest = new Request.Builder()
								.url(ChatClient.currentServerUrl + ChatClient.apiPath + "setUsingJPush")
								.post( data )
								.build();
						c.newCall(loginRequest).enqueue(new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								if (response == null) return;
								if (!response.isSuccessful()) { response.close(); return; }

								String responseData = response.body().string();
								response.body().close();

								try {
									JSONObject object = new JSONObject(responseData);
									if (!object.isNull("code")) {
										if (object.getInt("code") == 301) {
											// Turn JPush on
											SharedPreferences preferences = getContext().getSharedPreferences("DATA", 0);
											preferences.edit().putBoolean("isJPushMode", true).commit();
											MyApplication.initJPush();
											String jpushToken = JPushInterface.getRegistrationID(MyApplication.getInstance());
											if (jpushToken != null) {
												preferences.edit().putString("JPushToken", jpushToken).commit();
											}
											JPushInterface.resumePush(MyApplication.instance);
											ChatClient.instance.verifyToken();
											if (getActivity() == null) return;
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (pushModeIcon == null) return;
													ChatClient.cacheLoaded = true;
													pushModeIcon.setImageResource(DrawableIds.switch_on);
												}
											});
										} else if (object.getInt("code") == 302) {
											// Turn JPush off
											SharedPreferences preferences = getContext().getSharedPreferences("DATA", 0);
											preferences.edit().putBoolean("isJPushMode", false).commit();
											MyApplication.initJPush();
											String jpushToken = JPushInterface.getRegistrationID(MyApplication.getInstance());
											if (jpushToken != null) {
												preferences.edit().putString("JPushToken", jpushToken).commit();
											}
											JPushInterface.stopPush(MyApplication.instance);
											ChatClient.instance.verifyToken();
											if (getActivity() == null) return;
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (pushModeIcon == null) return;
													ChatClient.cacheLoaded = false;
													pushModeIcon.setImageResource(DrawableIds.switch_off);
												}
											});
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				});

				ImageView defaultSoundIcon = (ImageView) view.findViewById(ViewIds.setting_4_icon);
				RelativeLayout defaultSoundLayout = (RelativeLayout) view.findViewById(ViewIds.setting_4_layout);
				if (ChatClient.voipEnabled) {
					if (defaultSoundIcon != null)
						defaultSoundIcon.setImageResource(DrawableIds.switch_on);
				} else {
					if (defaultSoundIcon != null)
						defaultSoundIcon.setImageResource(DrawableIds.switch_off);
				}
				// The sound, hint and ename switches get their own listener classes, built from
				// this fragment and the icon; their initial state comes from voipEnabled,
				// noteLoaded and pendingReconnect.
				defaultSoundLayout.setOnClickListener(new SoundModeToggleListener(this, defaultSoundIcon));

				ImageView hintIcon = (ImageView) view.findViewById(ViewIds.setting_2_icon);
				RelativeLayout hintLayout = (RelativeLayout) view.findViewById(ViewIds.setting_2_layout);
				if (ChatClient.noteLoaded) {
					if (hintIcon != null)
						hintIcon.setImageResource(DrawableIds.switch_on);
				} else {
					if (hintIcon != null)
						hintIcon.setImageResource(DrawableIds.switch_off);
				}
				hintLayout.setOnClickListener(new HintToggleListener(this, hintIcon));

				ImageView enameIcon = (ImageView) view.findViewById(ViewIds.setting_3_icon);
				RelativeLayout enameLayout = (RelativeLayout) view.findViewById(ViewIds.setting_3_layout);
				if (ChatClient.pendingReconnect) {
					if (enameIcon != null)
						enameIcon.setImageResource(DrawableIds.switch_on);
				} else {
					if (enameIcon != null)
						enameIcon.setImageResource(DrawableIds.switch_off);
				}
				enameLayout.setOnClickListener(new EnameToggleListener(this, enameIcon));

				// Publishing these six values is what lets fetchSettings run; the pushModeIcon
				// passed here is the local view above, so the server result and the toggle update
				// the same icon.
				setAppContext(getContext());
				setCurrentActivity(getActivity());
				setPushModeIcon(pushModeIcon);
				setHintIcon(hintIcon);
				setEnameIcon(enameIcon);
				setDefaultSoundIcon(defaultSoundIcon);

				// Fetch all settings from server
				reloadSettings();
			}

			return view;
		}
	}

	/**
	 * Supplies the three pages; it is an inner class so getPageTitle can read the activity's
	 * resources.
	 */
	public class SectionsPagerAdapter
		extends FragmentPagerAdapter {
		public SectionsPagerAdapter(final FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(final int position) {
			// Pager position 0 to 2 becomes section number 1 to 3.
			return PlaceholderFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			switch (position) {
				case 0:
					return getResources().getString(StringIds.tab_contacts);
				case 1:
					return getResources().getString(StringIds.tab_channels);
				case 2:
					return getResources().getString(StringIds.tab_me);
			}
			// Any position outside 0 to 2 gets a null title.
			return null;
		}
	}

	/**
	 * Returns true without inflating anything, so the visible items are the ones the current
	 * page's fragment adds.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return true;
	}

	/**
	 * Handles every page's menu items in the activity. Only the logout item returns true directly;
	 * the others are acted on and then passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int paramInt = item.getItemId();
		// Adding a friend opens the employee search in add-friend mode with cid 0.
		if (paramInt == ViewIds.menu_action_create) {
			Intent newIntent2 = new Intent();
			newIntent2.setClass(this, SearchEmployeeActivity.class);
			newIntent2.putExtra("cid", 0);
			newIntent2.putExtra("isAddFriendMode", true);
			startActivity(newIntent2);
		}
		if (paramInt == ViewIds.menu_action_addgroup) {
			Intent newIntent2 = new Intent();
			newIntent2.setClass(this, SearchGroupActivity.class);
			startActivity(newIntent2);
		}
		// The add menu offers create group, notes and gallery; the choice is matched by its
		// displayed text.
		if (paramInt == ViewIds.menu_action_addmenu) {
			final String[] options = new String[0];
			ArrayList<String> optionList = new ArrayList<String>();
			optionList.add(getResources().getString(StringIds.create_group));
			optionList.add(getResources().getString(StringIds.notes));
			optionList.add(getResources().getString(StringIds.gallery));
			final String[] optionArray = optionList.toArray(options);

			AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
			builder7.setItems(optionArray,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (optionArray[which].equals(getString(StringIds.create_group))) {
								Intent newIntent2 = new Intent();
								newIntent2.setClass(MainActivity.this, CreateGroupActivity.class);
								startActivity(newIntent2);
							} else if (optionArray[which].equals(getString(StringIds.notes))) {
								Intent newIntent2 = new Intent();
								newIntent2.setClass(MainActivity.this, NoteListActivity.class);
								startActivity(newIntent2);
							} else if (optionArray[which].equals(getString(StringIds.gallery))) {
								Intent newIntent2 = new Intent();
								newIntent2.setClass(MainActivity.this, GalleryListActivity.class);
								startActivity(newIntent2);
							} else if (optionArray[which].equals(getString(StringIds.scan_qr_code))) {
								Intent newIntent2 = new Intent();
								newIntent2.setClass(MainActivity.this, QRCodeScanner.class);
								newIntent2.putExtra("titleName", getString(StringIds.scan_qr_code));
								startActivity(newIntent2);
							} else if (optionArray[which].equals(getString(StringIds.check_server))) {
								ChatClient.instance.switchServer(Boolean.TRUE, new MessageCallback() {
									@Override
									public void onResult(String output) {
										Toast.makeText(MainActivity.this, ChatClient.currentServerUrl, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
			builder7.show();
		}
		// The calendar first obtains a one-time token from getDisposableToken, then opens the web
		// activity with the calendar address and the accessTokenSHA256 value as separate extras. A
		// failed request or a reply without that value opens nothing.
		if (paramInt == ViewIds.action_calendar) {
			OkHttpClient c = new OkHttpClient();
			FormBody data = new FormBody.Builder()
					.add("accessToken", ChatClient.accessToken)
					.build();
			Request loginRequest = new Request.Builder()
					.url( ChatClient.currentServerUrl + ChatClient.apiPath + "getDisposableToken" )
					.post( data )
					.build();
			c.newCall(loginRequest).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response == null) return;
					if (!response.isSuccessful()) { response.close(); return; }

					String responseData = response.body().string();
					response.body().close();

					try {
						JSONObject object = new JSONObject(responseData);
						if (!object.isNull("data")) {
							JSONObject jdata = object.getJSONObject("data");
							if (!jdata.isNull("accessTokenSHA256")) {
								String userToken = jdata.getString("accessTokenSHA256");

								Intent newIntent2 = new Intent();
								newIntent2.setClass(MainActivity.this, BaseWebActivity.class);
								newIntent2.putExtra("webURL", "https://calendar.example/Personal_Calendar/Mobile/Calendar.aspx?token1=");
								newIntent2.putExtra("webToken", userToken);
								newIntent2.putExtra("title", getResources().getString(StringIds.calendar));
								startActivity(newIntent2);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		if (paramInt == ViewIds.action_scan) {
			// Open barcode scanner
			Intent newIntent2 = new Intent();
			newIntent2.setClass(this, QRCodeScanner.class);
			newIntent2.putExtra("titleName", getString(StringIds.scan_qr_code));
			startActivity(newIntent2);
		}
		if (paramInt == ViewIds.action_add_channel) {
			// Add channel
			Intent newIntent2 = new Intent();
			newIntent2.setClass(this, ChannelEditingActivity.class);
			startActivity(newIntent2);
		}
		// Logout asks for confirmation, posts the token to the logout endpoint, and runs
		// forceLogout only when the reply has no error key; a failed request or an error reply
		// keeps the user signed in.
		if (paramInt == ViewIds.action_logout) {
			AlertDialog.Builder exitBuilder = new AlertDialog.Builder(this);
			exitBuilder.setTitle(getResources().getString(StringIds.logout_confirm));
			exitBuilder.setPositiveButton(getResources().getString(StringIds.logout),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							OkHttpClient c = new OkHttpClient();
							FormBody data = new FormBody.Builder()
									.add("accessToken", ChatClient.accessToken)
									.build();
							Request loginRequest = new Request.Builder()
									.url( ChatClient.currentServerUrl + ChatClient.apiPath + "logout" )
									.post( data )
									.build();

							c.newCall(loginRequest).enqueue(new Callback() {
								@Override
								public void onFailure(Call call, IOException e) {
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException {
									if (response == null) return;
									if (!response.isSuccessful()) { response.close(); return; }

									String responseData = response.body().string();
									response.body().close();

									try {
										JSONObject object = new JSONObject(responseData);
										if (!object.isNull("error")) {
										} else {
											forceLogout(MainActivity.this);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
						}
					});
			exitBuilder.setNegativeButton(getResources().getString(StringIds.cancel),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
			exitBuilder.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Menu for an entry from the channel section of the contacts page; only group channels get
	 * chat, note, edit, report and leave actions, and confirming removal of a non-group does
	 * nothing.
	 */
	@Override
	public void onChannelSelected(ChannelInfo selectedChannel, boolean isRemindedFriend) {
		final int selectedItemCid = selectedChannel.cid;
		final boolean isGrp = selectedChannel.isGroup;

		final String[] options = new String[0];
		ArrayList<String> optionList = new ArrayList<String>();
		optionList.add(getResources().getString(StringIds.start_chat));
		if (isRemindedFriend) {
			optionList.add(getResources().getString(StringIds.invite_cancel));
		} else {
			optionList.add(getResources().getString(StringIds.invite));
		}
		if (isGrp) {
			optionList.add(getResources().getString(StringIds.send_group_note));
			optionList.add(getResources().getString(StringIds.edit_group));
			if (MyApplication.instance.getSharedPreferences("DATA", 0).getBoolean("enableSpeechesStatisticFeatureFlag", false)) {
				optionList.add(getString(StringIds.member_report));
			}
			optionList.add(getResources().getString(StringIds.leave_group));
		}
		final String[] optionArray = optionList.toArray(options);

		AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
		builder6.setTitle(selectedChannel.name);
		builder6.setItems(optionArray,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (optionArray[which].equals(getResources().getString(StringIds.start_chat))) {
							// Starting a chat here works only for groups; for other channels the
							// choice is ignored.
							if (selectedChannel.isGroup) {
								onChannelCreated(selectedChannel.cid, selectedChannel.name, selectedChannel.isGroup);
							}
						}
						if (optionArray[which].equals(getResources().getString(StringIds.edit_group))) {
							Intent newIntent2 = new Intent();
							newIntent2.setClass(MainActivity.this, EditGroupActivity.class);
							newIntent2.putExtra("cid", selectedChannel.cid);
							newIntent2.putExtra("name", selectedChannel.name);
							newIntent2.putExtra("avatar", selectedChannel.getAvatar());
							startActivity(newIntent2);
						}

						if (optionArray[which].equals(getResources().getString(StringIds.send_group_note))) {
							Intent newIntent2 = new Intent();
							newIntent2.setClass(MainActivity.this, SendNotes.class);
							newIntent2.putExtra("cid", selectedChannel.cid);
							newIntent2.putExtra("name", selectedChannel.name);
							startActivity(newIntent2);
						}

						if (optionArray[which].equals(getResources().getString(StringIds.leave_group)) ||
								optionArray[which].equals(getResources().getString(StringIds.delete_friend))) {
							AlertDialog.Builder blockBuilder = new AlertDialog.Builder(MainActivity.this);
							String targetPrompt;
							if (optionArray[which].equals(getResources().getString(StringIds.leave_group))) {
								targetPrompt = getResources().getString(StringIds.confirm_leave) + " " + selectedChannel.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							} else {
								targetPrompt = getResources().getString(StringIds.confirm_delete) + " " + selectedChannel.name + " " + getResources().getString(StringIds.question_suffix);
								blockBuilder.setTitle(targetPrompt);
							}
							blockBuilder.setPositiveButton(getResources().getString(StringIds.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog2, int which2)
										{
											if (selectedChannel.isGroup) {
												if (selectedChannel.type == 1) {
													ChatClient.instance.deleteChannel(selectedChannel.cid);
												} else {
													ChatClient.instance.leaveGroup(selectedChannel.cid);
												}
											}
										}
									});
							blockBuilder.setNegativeButton(getResources().getString(StringIds.cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog3, int which3)
										{
										}
									});
							blockBuilder.show();
						}
						// Favourite toggling passes the channel cid first and 0 second, like the
						// group menu.
						if (
								optionArray[which].equals(getResources().getString(StringIds.invite)) ||
										optionArray[which].equals( getResources().getString(StringIds.invite_cancel))
						) {
							// Invitation or cancellation handler
							ChatClient.instance.editMyFavorite(selectedItemCid, 0, isRemindedFriend);
						}
						if (isGrp &&
								optionArray[which].equals(getResources().getString(StringIds.member_report))) {
							Intent intent = new Intent();
							intent.setClass(MainActivity.this, SearchSpeechesActivity.class);
							intent.putExtra("cid", selectedItemCid);
							startActivity(intent);
						}
					}
				});
		builder6.show();
	}

	/**
	 * Shows one non-cancelable session-expired dialog however many errors arrive; its only button
	 * clears the flag and logs out, so a later expiry can show the dialog again.
	 */
	@Override
	public void onServerError() {
		// The flag is checked and set before posting, so a second call on the same thread returns
		// here instead of queueing another dialog.
		if (sessionDialogShown) {
			return;
		}
		sessionDialogShown = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder exitBuilder = new AlertDialog.Builder(MainActivity.this);
				exitBuilder.setTitle(getResources().getString(StringIds.session_expired));
				exitBuilder.setCancelable(false);
				exitBuilder.setPositiveButton(getResources().getString(StringIds.login_again),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								setSessionDialogShown(MainActivity.this, false);
								forceLogout(MainActivity.this);
							}
						});
				exitBuilder.show();
			}
		});
		return;
	}

	/**
	 * Non-cancelable prompt whose only button opens remoteUrl in a viewer; the user has no way to
	 * dismiss it other than that button.
	 */
	@Override
	public void onForceUpdate(final String remoteUrl) {
		// Handle force update tip
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder exitBuilder = new AlertDialog.Builder(MainActivity.this);
				exitBuilder.setCancelable(false); // Set non-cancelable
				exitBuilder.setTitle(getResources().getString(StringIds.force_update));
				exitBuilder.setPositiveButton(getResources().getString(StringIds.update),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUrl)));
							}
						});
				exitBuilder.show();
			}
		});
		return;
	}

	/**
	 * Shows a dismissible update prompt at most once every six hours, 6 × 3,600,000 ms =
	 * 21,600,000 ms; if the last prompt was stored at time T, calls before T plus six hours show
	 * nothing.
	 */
	@Override
	public void onSuggestUpdate(final String remoteUrl) {
		// Handle update tip, shown at most once every six hours
		SharedPreferences prefs = getSharedPreferences("DATA", 0);
		long lastNotificationTime = prefs.getLong("updateTipTime", 0);
		if ((System.currentTimeMillis() - lastNotificationTime) >= 6 * 3600000) {
			// The new time is saved before the dialog is posted, so the prompt counts as shown
			// even if the user picks later, and calls in the same window see the new time.
			prefs.edit().putLong("updateTipTime", System.currentTimeMillis()).commit();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder exitBuilder = new AlertDialog.Builder(MainActivity.this);
					exitBuilder.setCancelable(false); // Set non-cancelable
					exitBuilder.setTitle(getResources().getString(StringIds.update_available));
					exitBuilder.setPositiveButton(getResources().getString(StringIds.update),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUrl)));
								}
							});
					exitBuilder.setNegativeButton(getResources().getString(StringIds.later),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});
					exitBuilder.show();
				}
			});
		}
		return;
	}

	/**
	 * Opens ChatActivity with the cid, title and group flag; the menus above call it directly for
	 * groups.
	 */
	@Override
	public void onChannelCreated(int cid, String titleLabel, boolean isGroup) {
		Intent intent = new Intent();
		intent.setClass(this, ChatActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("titleLabel", titleLabel);
		intent.putExtra("isGroup", isGroup);
		startActivity(intent);
	}

	/**
	 * These callbacks need no action on the home screen and return immediately.
	 */
	@Override
	public void onMessagesReloaded(int cid, boolean isGroup, Long createdAt, int unreadMessages) {
		return;
	}

	@Override
	public void onMessagesUpdated(int userID, boolean alertUser, boolean isStatusChanged) {
		return;
	}

	@Override
	public void onConnectError() {
		return;
	}

	/**
	 * Publishes the user's profile into the statics and the profile page views on the UI thread;
	 * the avatar address is built as server URL + upload path + "avatarfile/" + file name.
	 */
	@Override
	public void onProfileLoaded(String avatarFile, String account, String name) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String newAvatar = ChatClient.currentServerUrl + ChatClient.uploadPath + "avatarfile/" + avatarFile;
				// An empty file name, or an address equal to pendingImageUrl, keeps the current
				// avatarUrl: after a new photo is uploaded, a profile still naming the old file
				// leaves the new avatarUrl in place, and that is what gets loaded below.
				if (!avatarFile.equals("") && !newAvatar.equals(getPendingImageUrl())) {
					avatarUrl = newAvatar;
					avatarFileName = avatarFile;
				}
				userAccount = account;
				userName = name;
				// Load avatar image
				if (getAvatarView() != null && !avatarFile.equals("")) {
					ImageLoaderHolder.getImageLoader(MainActivity.this).load(avatarUrl)
							.transform(new CircleTransformation())
							.into(getAvatarView());
				} else if (getAvatarView() != null) {
					// With no avatar file the placeholder drawable is shown, even though avatarUrl
					// may still hold an earlier address.
					ImageLoaderHolder.getImageLoader(MainActivity.this).load(DrawableIds.avatar_placeholder)
							.transform(new CircleTransformation())
							.into(getAvatarView());
				}
				// Load account name
				if (getAccountLabel() != null)
					getAccountLabel().setText(userAccount);

				if (getNameLabel() != null)
					getNameLabel().setText(userName);
			}
		});
		return;
	}

	@Override
	public void onReconnected() {
		return;
	}

	/**
	 * Each return to the foreground starts periodic updates, reconnects the socket and loads data:
	 * the initial data until ChatClient reports it loaded, recent data after that.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ChatClient.instance.startPeriodicUpdate();
		ChatClient.instance.connectSocket();
		JPushInterface.onResume(this);

		if (!ChatClient.initialDataLoaded) {
			ChatClient.instance.requestInitialData();
		} else {
			ChatClient.instance.recentInitialDataRequest();
		}

		// ChatClient.connecting is consumed here: it is reset before fetchSettings, so each time
		// it is set leads to one settings fetch.
		if (ChatClient.connecting) {
			ChatClient.connecting = false;
			fetchSettings();
		}

		ImageView bannerLayout = (ImageView) findViewById(ViewIds.main_banner);
		if (bannerLayout == null) return;

		// The banner image mirrors the isBackupRoute preference, which is also copied into
		// ChatClient.usingBackupRoute; a layout without the banner returns before this.
		ChatClient.usingBackupRoute = getSharedPreferences("DATA", 0).getBoolean("isBackupRoute", false);
		if (ChatClient.usingBackupRoute) {
			bannerLayout.setImageResource(DrawableIds.switch_on);
		} else {
			bannerLayout.setImageResource(DrawableIds.switch_off);
		}
		return;
	}

	/**
	 * Periodic updates stop while the activity is in the background and start again in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ChatClient.instance.stopPeriodicUpdate();

		JPushInterface.onPause(this);
		return;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ChatClient.foregroundActive = true;
		// Clears the six listener slots filled in onCreate so ChatClient no longer calls into this
		// destroyed instance.
		ChatClient.homeListener = null;
		ChatClient.listRefreshListener = null;
		ChatClient.profileListener = null;
		ChatClient.channelListener = null;
		ChatClient.unreadListener = null;
		ChatClient.clientEventListener = null;
		return;
	}
}
