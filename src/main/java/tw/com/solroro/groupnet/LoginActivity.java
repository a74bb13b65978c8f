/*
 * Collects a company code, account and password and sends them, with push tokens and device
 * details, to the server's login endpoint. The company code is upper-cased, saved in the "DATA"
 * preferences and used to look up a server URL in MyApplication.serverUrls. If the request fails,
 * ChatClient is asked to switch servers, and the login is retried once only when the reply is
 * "SERVER_CHANGED". processLoginResponse shows a dialog for error codes 1, 5, 6 and 10001. On
 * success or code 10002 it stores the aid, access token and account in ChatClient and preferences,
 * connects the socket and finishes. The login button stays unclickable while a request is in
 * flight.
 */
package tw.com.solroro.groupnet;

import app.core.AppResourceIds;
import app.core.ChatClient;
import app.core.FileUtils;
import app.core.LayoutIds;
import app.core.ViewIds;

import callbacks.Callback;
import listener.MessageCallback;

import tw.com.solroro.groupnet.Common.DisposableTokenCallback;
import tw.com.solroro.groupnet.Common.DisposableTokenRequester;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    public EditText companyInput, accountInput, passwordInput;
    public Button loginButton;
    /**
     * Hold the values from the last login tap. account is reused when the login result is stored.
     */
    public String companyCode = "", account = "", password = "";
    public String tag = "LoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.login);

        companyInput = findViewById(ViewIds.companyInput);
        accountInput = findViewById(ViewIds.accountInput);
        passwordInput = findViewById(ViewIds.passwordInput);
        loginButton = findViewById(ViewIds.loginButton);

        // Account and password start empty each time the screen is created. Only the company code
        // is restored from preferences.
        accountInput.setText("");
        passwordInput.setText("");

        SharedPreferences sharedPref =
                getSharedPreferences("DATA", Context.MODE_PRIVATE);
        companyCode = sharedPref.getString("companyCode", "");
        companyInput.setText(companyCode);
        // Fetched here and again on each tap, so the newest token goes into the request.
        fetchPushToken();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchPushToken();
                // Re-enabled by processLoginResponse or by either failure callback.
                loginButton.setClickable(false);
                // Upper-casing makes "abc" and "ABC" hit the same serverUrls key and the same
                // saved value.
                companyCode = companyInput.getText().toString().toUpperCase();
                account = accountInput.getText().toString();
                password = passwordInput.getText().toString();
                ChatClient.buildAccountSeed(account);

                SharedPreferences sharedPref =
                        getSharedPreferences("DATA", Context.MODE_PRIVATE);

                // commit() writes synchronously, so the code is saved before the request starts.
                sharedPref.edit().putString("companyCode", companyCode)
                        .commit();

                // An unknown company code leaves the previous currentServerUrl in place.
                if (MyApplication.serverUrls.containsKey(companyCode)) {
                    ChatClient.currentServerUrl = (String) MyApplication.serverUrls.get(companyCode);
                }
                ChatClient.instance.updateServerUrl();
                // Gives "" when no JPushToken was ever stored.
                ChatClient.jpushToken = sharedPref.getString("JPushToken", "");
                // ANDROID_ID is read only if no device id is set yet. The second check turns a
                // null result into "", so the param never holds null.
                if (ChatClient.deviceId == null)
                    ChatClient.deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                if (ChatClient.deviceId == null) {
                    ChatClient.deviceId = "";
                }
                // Alternating key and value entries: nine pairs sent to the login endpoint.
                String[] params = {
                        "account", account, "password", password,
                        "platformNumber", String.valueOf(ChatClient.platformNumber),
                        "appVersion", ChatClient.appVersion,
                        "pushToken", ChatClient.pushToken,
                        "JPushToken", ChatClient.jpushToken,
                        "model", ChatClient.deviceModel, "OSVersion", ChatClient.osVersion,
                        "deviceID", ChatClient.deviceId
                };
                // The endpoint is currentServerUrl, then apiPath, then "login", so it follows any
                // server change made above.
                DisposableTokenRequester.requestDisposableToken(
                        ChatClient.currentServerUrl + ChatClient.apiPath + "login", params, new DisposableTokenCallback() {
                            @Override
                            public void onResponse(String str) {
                                processLoginResponse(str);
                            }

                            @Override
                            public void onFailure() {
                                loginButton.setClickable(true);
                                // On failure, retry once if the server was switched
                                ChatClient.instance.switchServer(false, new MessageCallback() {
                                    @Override
                                    public void onResult(String message) {
                                        // Any other message ends the attempt without a dialog. The
                                        // button is already clickable again.
                                        if (message.equals("SERVER_CHANGED")) {
                                            // Retries with the same params against the URL that
                                            // switchServer has just updated.
                                            DisposableTokenRequester.requestDisposableToken(ChatClient.currentServerUrl + ChatClient.apiPath + "login", params, new DisposableTokenCallback() {
                                                @Override
                                                public void onResponse(String str) {
                                                    processLoginResponse(str);
                                                }

                                                @Override
                                                public void onFailure() {
                                                    loginButton.setClickable(true);
                                                    // runOnUiThread shows the dialog on the main thread,
                                                    // whatever thread reports the failure.
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                                            builder.setCancelable(false);
                                                            builder.setTitle(getResources().getString(AppResourceIds.errorConnecting));
                                                            builder.setPositiveButton(LoginActivity.this.getResources().getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                                }
                                                            });
                                                            builder.show();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Runs only when Play Services are available, and otherwise leaves ChatClient.pushToken
     * unchanged. A null token becomes "" without touching the saved "pushToken" value.
     */
    private void fetchPushToken() {
        if (MyApplication.isPlayServicesAvailable()) {
            SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
            String PushToken = FirebaseInstanceId.getInstance().getToken();
            if (PushToken != null) {
                ChatClient.pushToken = PushToken;
                sharedPreferences.edit().putString("pushToken", PushToken).commit();
            } else {
                ChatClient.pushToken = "";
            }
        }
    }

    /**
     * Starts the fetch with an empty callback, so login does not wait for its result.
     */
    public final void refreshSession() {
        FileUtils.fetchQuickbloxInfo(new Callback() {
            @Override
            public void onDone() {
            }
        });
    }

    public final void processLoginResponse(String responseString) {
        // Re-enabled first, so every reply unlocks the button, even one that fails to parse.
        loginButton.setClickable(true);
        try {
            JSONObject loginReturn = new JSONObject(responseString);
            String errMsg = "";
            // The branch is taken if either key is present, but both "error" and "code" are then
            // read. A reply with only one of them throws a JSONException, which is caught at the
            // end with no dialog.
            if (!loginReturn.isNull("error") || !loginReturn.isNull("code")) {
                errMsg = loginReturn.getString("error");
                int errCode = loginReturn.getInt("code");
                // Code 1 shows the wrong-login dialog. Non-cancelable dialogs here close only
                // through their OK button.
                if (errCode == 1)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(getResources().getString(AppResourceIds.wrongLoginError));
                            builder.setPositiveButton(LoginActivity.this.getResources().getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                        }
                    });
                }
                // Code 5 reports a missing company code.
                if (errCode == 5)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setTitle(getResources().getString(AppResourceIds.errorMissingCompanyCode));
                            builder.setCancelable(false);
                            builder.setPositiveButton(LoginActivity.this.getResources().getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                        }
                    });
                }
                // Code 6 reports an empty password.
                if (errCode == 6) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setTitle(getResources().getString(AppResourceIds.errorEmptyPassord));
                            builder.setCancelable(false);
                            builder.setPositiveButton(LoginActivity.this.getResources().getString(AppResourceIds.ok_button_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                            builder.show();
                        }
                    });
                }
                // Code 10001 stops the login: no credentials are stored and the screen stays open.
                // storeAppURL and webDownloadAppURL must be present, while androidAppURL becomes
                // "" when absent or null.
                if (errCode == 10001) {
                    final String storeAppUrl = loginReturn.getString("storeAppURL");
                    final String webDownloadUrl = loginReturn.getString("webDownloadAppURL");
                    final String androidAppUrl;
                    if (!loginReturn.isNull("androidAppURL")) {
                        androidAppUrl = loginReturn.getString("androidAppURL");
                    } else {
                        androidAppUrl = "";
                    }
                    // save the urls for later use
                    ChatClient.serverPublicKey = storeAppUrl;
                    ChatClient.sessionToken = webDownloadUrl;
                    ChatClient.lastError = androidAppUrl;
                    // tell the user and redirect the user to web site
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setCancelable(false);
                            builder.setTitle(getResources().getString(AppResourceIds.appUpdate));
                            builder.setPositiveButton(LoginActivity.this.getResources().getString(AppResourceIds.remindMeLater), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The only button on this non-cancelable dialog opens
                                    // storeAppURL through ACTION_VIEW.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeAppUrl)));
                                }
                            });
                            builder.show();
                        }
                    });
                }
                // Code 10002 stores the same URLs as 10001 but then completes the login like a
                // success.
                if (errCode == 10002) {
                    final String storeAppUrl = loginReturn.getString("storeAppURL");
                    final String webDownloadUrl = loginReturn.getString("webDownloadAppURL");
                    final String androidAppUrl;
                    if (!loginReturn.isNull("androidAppURL")) {
                        androidAppUrl = loginReturn.getString("androidAppURL");
                    } else {
                        androidAppUrl = "";
                    }
                    // save the urls for later use
                    ChatClient.serverPublicKey = storeAppUrl;
                    ChatClient.sessionToken = webDownloadUrl;
                    ChatClient.lastError = androidAppUrl;
                    // the login still goes through with the returned credentials
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The inner try is needed because Runnable.run cannot throw the
                            // checked JSONException. A missing aid or token is printed, and the
                            // screen stays open.
                            try {
                                int myAid = loginReturn.getInt("aid");
                                String accessToken = loginReturn.getString("accessToken");
                                ChatClient.accessToken = accessToken;
                                ChatClient.myAid = myAid;
                                ChatClient.account = account;
                                SharedPreferences sharedByDefaultPref =
                                        getSharedPreferences("DATA", Context.MODE_PRIVATE);
                                sharedByDefaultPref.edit().putInt("aid", myAid)
                                        .putString("accessToken", accessToken)
                                        .putString("account", account)
                                        .commit();
                                // The socket is connected only with a positive aid and a non-empty
                                // token. Otherwise the values are stored but the login screen
                                // remains.
                                if (myAid > 0 && !accessToken.equals("")) {
                                    ChatClient.instance.connectSocket();
                                    refreshSession();
                                    ChatClient.connecting = true;
                                    finish();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Reached only when the reply has neither "error" nor "code".
                int myAid = loginReturn.getInt("aid");
                String accessToken = loginReturn.getString("accessToken");
                ChatClient.accessToken = accessToken;
                ChatClient.myAid = myAid;
                ChatClient.account = account;
                SharedPreferences sharedByDefaultPref =
                        getSharedPreferences("DATA", Context.MODE_PRIVATE);
                sharedByDefaultPref.edit().putInt("aid", myAid)
                        .putString("accessToken", accessToken)
                        .putString("account", account)
                        .commit();
                // Same gate as for code 10002: aid 0 or an empty token saves the values but leaves
                // this screen open.
                if (myAid > 0 && !accessToken.equals("")) {
                    ChatClient.instance.connectSocket();
                    refreshSession();
                    ChatClient.connecting = true;
                    finish();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Without calling super, Back sends the user to the home screen and this activity is not
        // finished.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
