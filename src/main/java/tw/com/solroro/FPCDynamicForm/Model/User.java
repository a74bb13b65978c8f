/*
 * Keeps the signed-in user's account, tokens, name, numeric id and text scale in static fields,
 * backed by the shared preferences held in App.sp. Every getter except getAccessToken reads
 * preferences only while its field still holds the empty default ("", 0 or 1.5f), then keeps the
 * value in the field. Each setter updates its field and writes it through with apply. clearAllData
 * resets every field to those defaults and stores them, so later getters read back the blanked
 * values.
 */
package tw.com.solroro.FPCDynamicForm.Model;

import android.content.Context;
import android.content.SharedPreferences;

import tw.com.solroro.FPCDynamicForm.App;
import tw.com.solroro.FPCDynamicForm.Util.JSONKey;

public class User {
	public static String _account = "";
	/**
	 * Holds a value only while getAccessToken copies the older Token entry across, and is set back
	 * to empty right after.
	 */
	public static String _Token = "";
	public static String _accessToken = "";
	public static String _refreshToken = "";
	public static String _name = "";
	public static int _aid = 0;
	public static float wordSize = 1.50f;
	
	public static String getAccount() {
		if (_account.equals("")) {
			_account = App.sp.getString(JSONKey.account, "");
			App.sp.edit().putString(JSONKey.account, _account).apply();
		}
		return _account;
	}
	/**
	 * Reads the stored access token again on every call rather than keeping it. When none is
	 * stored, it copies the Token entry from a second preferences file into the accessToken key
	 * and blanks the old entry. If that entry is empty too, an empty string is stored and
	 * returned.
	 */
	public static String getAccessToken() {
		_accessToken = App.sp.getString(JSONKey.accessToken, "");
		if(_accessToken.equals("") && _Token.equals("")){
			//上一版token未清除
			SharedPreferences sharedPreferences = App.sInstance.getSharedPreferences("titanium", Context.MODE_PRIVATE);
			_Token = sharedPreferences.getString(JSONKey.Token, "");
			_accessToken = _Token;//存入accessToken
			App.sp.edit().putString(JSONKey.accessToken, _accessToken).apply();

			//清除舊的Token
			sharedPreferences.edit().putString(JSONKey.Token, "").apply();
			_Token = "";
		}
		return _accessToken;
	}
	public static String getRefreshToken() {
		if (_refreshToken.equals("")) {
			_refreshToken = App.sp.getString(JSONKey.refreshToken, "");
			App.sp.edit().putString(JSONKey.refreshToken, _refreshToken).apply();
		}
		return _refreshToken;
	}
	public static String getName() {
		if (_name.equals("")) {
			_name = App.sp.getString(JSONKey.name, "");
			App.sp.edit().putString(JSONKey.name, _name).apply();
		}
		return _name;
	}
	public static int getAid() {
		// Zero means not loaded, so a stored id of 0 is read from preferences on every call.
		if (_aid == 0) {
			_aid = App.sp.getInt(JSONKey.aid, 0);
			App.sp.edit().putInt(JSONKey.aid, _aid).apply();
		}
		return _aid;
	}
	public static Float getwordSize() {
		// 1.5f is both the default and the not-loaded marker. When App.sp is still null, the
		// default is returned without touching preferences.
		if (wordSize == 1.5f){
			if (App.sp != null) {
				wordSize = App.sp.getFloat("WordSize", 1.5f);
				App.sp.edit().putFloat("WordSize", wordSize).apply();
			}
		}
		return wordSize;
	}

	public static void setAccount(String value) {
		_account = value;
		App.sp.edit().putString(JSONKey.account, _account).apply();
	}
	public static void setAccessToken(String value) {
		_accessToken = value;
		App.sp.edit().putString(JSONKey.accessToken, _accessToken).apply();
	}
	public static void setRefreshToken(String value) {
		_refreshToken = value;
		App.sp.edit().putString(JSONKey.refreshToken, _refreshToken).apply();
	}
	public static void setName(String value) {
		_name = value;
		App.sp.edit().putString(JSONKey.name, _name).apply();
	}
	public static void setAid(int value) {
		_aid = value;
		App.sp.edit().putInt(JSONKey.aid, _aid).apply();
	}
	public static void setwordSize(Float value) {
		wordSize = value;
		App.sp.edit().putFloat("WordSize", wordSize).apply();
	}

	public static void clearAllData() {
		_accessToken = "";
		_refreshToken = "";
		_account = "";
		_name = "";
		_aid = 0;
		// This resets to the 1.5 default, which getwordSize reads as "not loaded" and re-reads from
		// preferences.
		wordSize = 1.50f;
		App.sp.edit().putString(JSONKey.accessToken, _accessToken).apply();
		App.sp.edit().putString(JSONKey.refreshToken, _refreshToken).apply();
		App.sp.edit().putString(JSONKey.account, _account).apply();
		App.sp.edit().putString(JSONKey.name, _name).apply();
		App.sp.edit().putInt(JSONKey.aid, _aid).apply();
		App.sp.edit().putFloat("WordSize", wordSize).apply();
	}
}
