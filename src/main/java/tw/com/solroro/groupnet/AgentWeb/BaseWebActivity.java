/*
 * Shows a web page chosen by launch extras. Plain http addresses go to an external browser and the
 * activity finishes. A "JsonData" extra supplies a link and title and starts a disposable-token
 * request. Otherwise a "webURL" extra, with the "webToken" value added for portal and calendar
 * hosts, is handed to a WebFragment added to the container. onCreate reads the extras, shows a
 * progress dialog, picks a title and then takes one of these paths; later key and menu events go
 * to the fragment once it exists.
 */
package tw.com.solroro.groupnet.AgentWeb;

import app.core.BaseActivity;
import app.core.LayoutIds;
import app.core.MenuIds;
import app.core.ThemeResources;
import app.core.ViewIds;

import web.FeatureItem;
import web.ResponseData;
import web.WebFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.PermissionInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;

/**
 * Opens plain http links in an external browser; other links are shown in a WebFragment, with the
 * token added for portal hosts and the calendar.
 */
public class BaseWebActivity extends BaseActivity {
    /**
     * Twenty label and value pairs; each value is a distinct power of two, from 1 up to 524288,
     * and the entries are not listed in value order.
     */
    public static final FeatureItem[] features = new FeatureItem[]{
            new FeatureItem("Activity 使用 AgentWeb", 1),
            new FeatureItem("Fragment 使用 AgentWeb ", 2),
            new FeatureItem("H5文件下载", 4),
            new FeatureItem("input标签文件上传", 8),
            new FeatureItem("Js 通信文件上传,兼用Android 4.4Kitkat", 262144),
            new FeatureItem("Js 通信", 16),
            new FeatureItem("Video 视频全屏播放", 32),
            new FeatureItem("自定义进度条", 64),
            new FeatureItem("自定义设置", 128),
            new FeatureItem("电话 ， 信息 ， 邮件", 256),
            new FeatureItem("自定义 WebView", 131072),
            new FeatureItem("下拉回弹效果", 512),
            new FeatureItem("Jsbridge 例子", 1024),
            new FeatureItem("继承 BaseAgentWebActivity", 2048),
            new FeatureItem("继承 BaseAgentWebFragment", 4096),
            new FeatureItem("SmartRefresh 下拉刷新", 8192),
            new FeatureItem("地图", 16384),
            new FeatureItem("VasSonic 首屏秒开", 32768),
            new FeatureItem("与ToolBar联动", 65536),
            new FeatureItem("原生文件下载", 524288)};
    /**
     * The launching intent, kept after onCreate so the fragment-loading task can read the "title"
     * extra from it.
     */
    public Intent intent;
    /**
     * Assigned from the fragment only when the back menu item is chosen; null until then.
     */
    public AgentWeb agentWeb;


    public FrameLayout container;
    public PermissionInterceptor permissionInterceptor;
    public android.content.Context context;
    /**
     * These empty initial values are replaced in onCreate by getStringExtra, which yields null for
     * an absent extra, so jsonData, webUrl and token may be null afterwards.
     */
    public String jsonData = "";
    /**
     * The address finally loaded: the "link" field on the JSON path, or webUrl with quotes removed
     * and possibly a token added.
     */
    public String linkUrl = "";
    public String webUrl = "";
    public String title = "";
    public String token = "";
    /**
     * Shown at the start of onCreate and dismissed either on the external-browser path or in
     * onDestroy.
     */
    public ProgressDialog progressDialog;
    public FragmentManager fragmentManager;
    public FragmentTransaction transaction;
    /**
     * Null until the webURL path commits its transaction, which is why the key and menu handlers
     * check it first.
     */
    public WebFragment webFragment;

    {
        // Returns false for every URL, permission set and action it is given.
        permissionInterceptor = new PermissionInterceptor() {
            @Override
            public boolean intercept(String url, String[] permissions, String action) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("url:")
                        .append(url)
                        .append("  permission:")
                        .append(permissions)
                        .append(" action:")
                        .append(action);

                return false;
            }
        };

    }

    /**
     * Requests a disposable token from the requester's configured URL with no extra parameters. On
     * success Gson parses the response into ResponseData, and requireNonNull throws if parsing
     * yields null, as Gson does for empty input. On failure an empty task is posted to the UI
     * thread.
     */
    public void loadData() {
        String disposableTokenUrl = DisposableTokenRequester.disposableTokenUrl;
        DisposableTokenRequester.requestDisposableToken(disposableTokenUrl, new String[]{}, new DisposableTokenCallback() {
            @Override
            public void onResponse(String data) {
                Gson gson = new Gson();
                Objects.requireNonNull(gson.fromJson(data, ResponseData.class));
                // Always ends with a NullPointerException.
                throw null;
            }

            @Override
            public void onFailure() {
                BaseWebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("onResult:").append(requestCode).append(" onResult:").append(resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only passes the change on to the superclass; neither orientation case does anything further.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWeb);
        context = BaseWebActivity.this;
        intent = getIntent();
        jsonData = intent.getStringExtra("JsonData");
        // webURL may be absent, so it is checked for null before it is dereferenced below.
        webUrl = intent.getStringExtra("webURL");
        token = intent.getStringExtra("webToken");
        container = (FrameLayout) this.findViewById(ViewIds.container);
        fragmentManager = getSupportFragmentManager();
        // The dialog is shown before any branch runs, so a path that ends the activity early has
        // to dismiss it, as the http branch does.
        progressDialog = new ProgressDialog(context, ThemeResources.themeResource);
        progressDialog.show();
        // Title order: "typeText", then "titleName", else the fallback label. Both loading paths
        // below may overwrite it.
        if (intent.getStringExtra("typeText") != null) {
            title = intent.getStringExtra("typeText");
        } else if (intent.getStringExtra("titleName") == null) {
            title = "返回";
        } else {
            title = intent.getStringExtra("titleName");
        }

        // Plain http links are handed to an external browser.
        if (webUrl != null && webUrl.startsWith("http://")){

            progressDialog.dismiss();

            String url = webUrl;
            Intent intent = new Intent("android.intent.action.VIEW");
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
            // finish() followed by return keeps the rest of onCreate from running, so no fragment
            // is added for this address.
            finish();

            return;
        }

        // JsonData takes priority over webURL; when both are absent, or webURL is empty, no page
        // is loaded.
        if (jsonData != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonData);
                // getString throws JSONException when "link" or "title" is missing; that skips
                // loadData, and the exception is only printed.
                linkUrl = jsonObject.getString("link");
                title = jsonObject.getString("title");
                loadData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (webUrl != null && !webUrl.equals("")) {
            // onCreate already runs on the UI thread, so runOnUiThread executes this task
            // immediately rather than posting it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing every double quote lets an address that arrived wrapped in quotes
                    // parse as a URL for the host check.
                    String linkUrlChik = webUrl.replace("\"", "");
                    // Links to the portal host carry the token as a query parameter.
                    if (isPortalHost(linkUrlChik)) {
                        // With token TOK: "…/a?token=" becomes "…/a?token=TOK", "…/a?x=1&token="
                        // becomes "…&token=TOK", "…/a?id=" becomes "…/a?id=TOK&token=TOK",
                        // "…/a?x=1" becomes "…/a?x=1&token=TOK" and "…/a" becomes "…/a?token=TOK".
                        // A missing webToken leaves token null, which StringBuilder appends as the
                        // text "null".
                        if (linkUrlChik.endsWith("?token=")) {
                            linkUrl = (new StringBuilder().append(linkUrlChik).append(token).toString());
                        } else if ((linkUrlChik.contains("?") && linkUrlChik.endsWith("&token="))) {
                            linkUrl = (new StringBuilder().append(linkUrlChik).append(token).toString());
                        } else if ((linkUrlChik.contains("?") && linkUrlChik.endsWith("="))) {
                            linkUrl = (new StringBuilder().append(linkUrlChik).append(token).append("&token=").append(token).toString());
                        } else if ((linkUrlChik.contains("?") && !linkUrlChik.endsWith("="))) {
                            linkUrl = (new StringBuilder().append(linkUrlChik).append("&token=").append(token).toString());
                        } else if (!linkUrlChik.contains("?") && !linkUrlChik.endsWith("=")) {
                            linkUrl = (new StringBuilder().append(linkUrlChik).append("?token=").append(token).toString());
                        } else {
                            // Reached only when the link has no "?" but ends with "=": "…/a="
                            // becomes "…/a=?token=TOK".
                            linkUrl = (new StringBuilder().append(linkUrlChik).append("?token=").append(token).toString());
                        }
                    } else {
                        linkUrl = linkUrlChik;
                    }
                    // Replaces the title chosen earlier with the "title" extra, when that extra is
                    // present.
                    String titleExtra = intent.getStringExtra("title");
                    if (titleExtra != null) {
                        title = titleExtra;
                    }

                    transaction = fragmentManager.beginTransaction();
                    Bundle webBundle = new Bundle();
                    webFragment = WebFragment.newInstance(webBundle);
                    transaction.add(ViewIds.container, webFragment, WebFragment.class.getName());
                    webBundle.putString("url_key", linkUrl);
                    webBundle.putString("titlename", title);
                    transaction.commit();
                }
            });
        }
    }


    /**
     * Case-insensitive match on the exact host or any subdomain of it. A host that merely ends
     * with the same letters but has no dot before them does not match. A URL with no parseable
     * host is never treated as a portal link. The calendar's host takes the token too.
     */
    private static boolean isPortalHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Locale.ROOT avoids locale-specific case rules, so "Sub.PORTAL.example" becomes
        // "sub.portal.example" and passes the subdomain test under any device locale.
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("portal.example") || host.endsWith(".portal.example") || host.equals("calendar.example");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.webMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids a
        // leaked-window error.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees the key first; only when it reports the key unhandled does the
        // activity's default handling, such as closing on Back, run.
        if (webFragment != null) {
            return webFragment.onFragmentKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item steps back through the page history when there is any; the event still
        // reaches the superclass in every case.
        if (item.getItemId() == ViewIds.backButton && webFragment != null) {
            agentWeb = webFragment.agentWeb;
            if (agentWeb.getWebCreator().getWebView().canGoBack()) {
                agentWeb.getWebCreator().create().getWebView().goBack();
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
