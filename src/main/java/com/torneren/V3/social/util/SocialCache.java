/*
 * Keeps the latest post list as one JSON string in private SharedPreferences so it can be shown at
 * startup. writeCache replaces the stored list, and readCache parses it back.
 */
package com.torneren.V3.social.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.torneren.V3.social.model.Social;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.List;

/**
 * 动态列表首页缓存，启动时先显示
 */
public class SocialCache {
	private static final String PREF_NAME = "social_cache";
	private static final String KEY_LIST = "social_list";

	/**
	 * 读取缓存的列表；没有缓存或缓存为空时返回null
	 */
	public static List<Social> readCache(Context context) {
		String json = getPreferences(context).getString(KEY_LIST, null);
		if (json == null) {
			return null;
		}
		try {
			List<Social> list = JSON.parseArray(json, Social.class);
			// An empty parsed list is treated like no cache, so callers only need to check for
			// null.
			return list == null || list.isEmpty() ? null : list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void writeCache(Context context, List<Social> list) {
		// apply writes asynchronously, so this call returns before the data reaches disk.
		getPreferences(context).edit().putString(KEY_LIST, JSON.toJSONString(list)).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
