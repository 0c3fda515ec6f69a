/*
 * Keeps the logged-in user's id, nickname, avatar URL and phone number in one private
 * SharedPreferences file, and reads each back with "" as the default for a missing key. saveLogin,
 * save and logout are the only writers. Each one commits synchronously and then calls
 * UrlConnectionRequest.prepareHeaders, so the request headers are rebuilt from the state just
 * written. Login state is not stored on its own: a non-empty user id means logged in.
 */
package com.torneren.V3.user.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torneren.V3.http.UrlConnectionRequest;
import com.torneren.V3.social.model.HttpResult;

/**
 * 登录用户信息，保存在 SharedPreferences 中。
 * 登录响应的 data：{"uin":用户id, "nick":昵称, "head_photo":头像地址, "phone":手机号}
 */
public class UserSession {

	/**
	 * Every key lives in this one file, so the clear() in logout removes all stored user values at
	 * once.
	 */
	private static final String PREFS_NAME = "torneren_user_session";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_MOBILE = "user_mobile";
	private static final String KEY_NICKNAME = "user_nickname";
	private static final String KEY_AVATAR_URL = "user_avatar_url";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 用户id，未登录时为 ""
	 */
	public static String getUserId(Context context) {
		return getPrefs(context).getString(KEY_USER_ID, "");
	}

	public static String getUin(Context context) {
		return getUserId(context);
	}

	public static boolean isLoggedIn(Context context) {
		return getUserId(context).length() > 0;
	}

	public static String getMobile(Context context) {
		return getPrefs(context).getString(KEY_MOBILE, "");
	}

	public static String getNickname(Context context) {
		return getPrefs(context).getString(KEY_NICKNAME, "");
	}

	public static String getAvatarUrl(Context context) {
		return getPrefs(context).getString(KEY_AVATAR_URL, "");
	}

	public static String getHeadPhotoUrl(Context context) {
		return getAvatarUrl(context);
	}

	/**
	 * 保存登录接口返回的用户信息，并重建请求头的 token
	 */
	public static void saveLogin(Context context, HttpResult result) {
		// result.getData() must hold the data object as JSON text. getString gives null for any
		// field the response lacks, such as head_photo in the test's login.
		JSONObject data = JSON.parseObject(result.getData());
		getPrefs(context).edit()
				.putString(KEY_USER_ID, data.getString("uin"))
				.putString(KEY_NICKNAME, data.getString("nick"))
				.putString(KEY_AVATAR_URL, data.getString("head_photo"))
				.putString(KEY_MOBILE, data.getString("phone"))
				.commit();
		// Runs only after commit() has returned, so the headers are built from the id just saved.
		UrlConnectionRequest.prepareHeaders(context);
	}

	public static void saveAvatarUrl(Context context, String url) {
		save(context, KEY_AVATAR_URL, url);
	}

	/**
	 * 保存一项用户信息（如 "user_nickname"），并重建请求头的 token
	 */
	public static void save(Context context, String key, String value) {
		// The key is not checked, so any name can be written into this file, not only the four
		// keys above.
		getPrefs(context).edit().putString(key, value).commit();
		UrlConnectionRequest.prepareHeaders(context);
	}

	/**
	 * 退出登录：清除用户信息，并重建请求头的 token
	 */
	public static void logout(Context context) {
		getPrefs(context).edit().clear().commit();
		UrlConnectionRequest.prepareHeaders(context);
	}
}
