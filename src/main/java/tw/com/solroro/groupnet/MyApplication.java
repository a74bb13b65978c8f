/*
 * Application entry point that sets up shared client state before any screen runs. On start it
 * records itself as the singleton and picks the server and socket addresses, using the company
 * code stored in the "DATA" preferences when it matches a known entry. It also restores the user
 * id and access token into ChatClient, applies the saved font size, and starts or stops JPush push
 * messages. Last, it empties the temporary folder.
 */
package tw.com.solroro.groupnet;

import app.core.ChatClient;
import app.core.FileUtils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyApplication extends Application {

	/**
	 * Set at the start of onCreate. isPlayServicesAvailable and initJPush read it, so they must
	 * only be called after that.
	 */
	public static MyApplication instance;
	public boolean initialized = false;

	/**
	 * Maps a stored company code to the base server URL. An unmatched code, including the empty
	 * default, keeps the primary server URL.
	 */
	public static final Map serverUrls = new HashMap() {{
		// 選擇公司識別代號對應的伺服器位址
		put("FPCIM", "https://app.server-a.example/");
		put("FPCNBIM", "https://server-b.example/");
		put("XU", "https://server-c.example/");
		put("KEYARROW", "https://server-d.example/");
		put("TEST", "https://staging.server-a.example/");
		put("TEST__BACKUP_ROUTE", "https://server-e.example/"); // 測試備用連線路由
	}};
	/**
	 * Maps a stored company code to the socket address. Some entries are empty strings, and those
	 * are still assigned as is.
	 */
	public static final Map socketUrls = new HashMap() {{
		// 選擇公司識別代號對應的 Socket 位址
		put("FPCIM", "wss://socket.server-a.example");
		put("FPCNBIM", "wss://socket.server-a.example");
		put("XU", "");
		put("KEYARROW", "");
		put("TEST", "wss://socket.server-a.example");
		put("TEST__BACKUP_ROUTE", "wss://socket.server-a.example"); // 測試備用連線路由
	}};

	public static String cachePath = "";
	public static MyApplication getInstance() {
		return instance;
	}
	public static String companyCode = "";

	/**
	 * Returns true only when Google Play Services reports SUCCESS. Every other status code gives
	 * false.
	 */
	public static boolean isPlayServicesAvailable() {
		// 檢查 Android 設備上是否具有相應的 Google Play Services（Google Play 服務），並取得狀態碼
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(instance);
		if (statusCode != ConnectionResult.SUCCESS) { // 行動裝置不支援 Google Play 服務
			GooglePlayServicesUtil.isUserRecoverableError(statusCode); // 是否為Google可處理的錯誤
			return false;
		}
		return true;
	}

	/**
	 * Initializes JPush against the application instance, installs a basic notification builder as
	 * the default, and resumes pushing.
	 */
	public static void initJPush(){
		JPushInterface.setDebugMode(true); 	// 設定開啟日誌
		// 建立 JPush 的通知訊息建構工具
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(getInstance());
		// 初始化 JPush
		JPushInterface.init(getInstance());
		// 設定 建構工具 為 JPush 的預設 推播通知訊息建構工具
		JPushInterface.setDefaultPushNotificationBuilder(builder);
		// 啟用 JPush 推播服務
		JPushInterface.resumePush(getInstance());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, because the JPush setup further down reaches the application through
		// getInstance().
		instance = this;
		cachePath = getFilesDir().getPath() + File.separator + "FPCIMTEMP";
		ChatClient.currentServerUrl = ChatClient.primaryServerUrl;
		ChatClient.socketUrl = ChatClient.defaultSocketUrl;
		ChatClient.vipSocketPath = "/socket.io/socket4vip";
		// This fixed address replaces the default assigned two lines above. The company code
		// lookup below may still replace it.
		ChatClient.socketUrl = "wss://socket.server-a.example";
		ChatClient.instance.updateServerUrl();
		// 圖片載入使用帶有 accesstoken 標頭的 HTTP 用戶端
		Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this,
				new OkHttpClient.Builder()
						.addInterceptor(new Interceptor() {
							@Override
							public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
								// The token is read on each image request, not when the client is
								// built, so a token loaded or changed later is still sent.
								Request request = chain.request()
										.newBuilder()
										.addHeader("accesstoken", ChatClient.accessToken)
										.build();
								return chain.proceed(request);
							}
						}).build())
				.build());

		SharedPreferences preferences = getSharedPreferences("DATA", Context.MODE_PRIVATE);
		// 依公司識別代號選擇對應的伺服器位址
		companyCode = preferences.getString("companyCode", "");
		// For example, a stored code of "TEST" selects its staging URL, while an empty or unknown
		// code leaves the earlier value.
		if (serverUrls.containsKey(companyCode)) {
			ChatClient.currentServerUrl = (String) serverUrls.get(companyCode);
		}
		if (socketUrls.containsKey(companyCode)) {
			ChatClient.socketUrl = (String) socketUrls.get(companyCode);
		}
		ChatClient.myAid = preferences.getInt("aid", 0);
		ChatClient.accessToken = preferences.getString("accessToken", "");
		try {
			// Modes 1 to 4 choose small, default, large and extra-large text. The default is 2,
			// and any other value leaves the sizes untouched.
			int fontSizeMode = preferences.getInt("fontSizeMode", 2);
			if (fontSizeMode == 1) {
				tw.com.solroro.groupnet.Common.TextSizes.useSmallTextSizes();
			} else if (fontSizeMode == 2) {
				tw.com.solroro.groupnet.Common.TextSizes.useDefaultTextSizes();
			} else if (fontSizeMode == 3) {
				tw.com.solroro.groupnet.Common.TextSizes.useLargeTextSizes();
			} else if (fontSizeMode == 4) {
				tw.com.solroro.groupnet.Common.TextSizes.useExtraLargeTextSizes();
			}
		} catch (NoClassDefFoundError e) {
			// 字型設定類別不存在時略過
		}
		// An empty stored token means push has never been registered, so JPush is started and its
		// registration ID is saved. A null ID is turned into an empty string in ChatClient.
		if (preferences.getString("JPushToken", "").equals("")) {
			initJPush();
			// 啟用 JPush 推播服務
			JPushInterface.resumePush(this);
			// 取得 JPush 的 ID
			final String jpushToken = JPushInterface.getRegistrationID(getInstance());
			// commit writes synchronously before startup continues.
			preferences.edit().putString("JPushToken", jpushToken).commit();
			if (jpushToken != null) {
				ChatClient.jpushToken = jpushToken;
			} else {
				ChatClient.jpushToken = "";
			}
		} else {
			// Once a token is stored, the saved isJPushMode choice decides whether push is resumed
			// or stopped.
			if (preferences.getBoolean("isJPushMode", false)) {
				initJPush();
				// 啟用 JPush 推播服務
				JPushInterface.resumePush(this);
			} else {
				JPushInterface.stopPush(this);
			}
		}

		// The temporary folder is removed on every start, and any error is ignored so that startup
		// goes on.
		try {
			// 清除暫存資料夾
			if (!cachePath.equals("")) FileUtils.deleteRecursive(new File(cachePath));
		} catch (Exception e) {
			// 刪除失敗時略過
		}
	}

}
