/*
 * Caches downloaded files on disk by URL, with one DiskLruCache for each cache name under the app
 * cache directory. getInstance creates an instance for each name and remembers it. openEditor
 * writes a file for a URL, and getCachedFilePath later returns the on-disk path of a committed
 * entry. Both hash the URL with toKey, so they agree on the entry name.
 */
package com.torneren.V3.social.util;

import android.content.Context;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 按url缓存下载文件的磁盘缓存（DiskLruCache），每个缓存名一个实例，目录为应用缓存目录下的缓存名
 */
public class DiskCache {
	private static final String TAG = "DiskCache";
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, and the int product fits before it is widened to
	 * long.
	 */
	private static final long MAX_SIZE = 200 * 1024 * 1024;
	private static final Map<String, DiskCache> instances = new HashMap<>();

	private DiskLruCache lruCache;

	private DiskCache(Context context, String cacheName) {
		try {
			lruCache = DiskLruCache.open(new File(context.getCacheDir(), cacheName), 1, 1, MAX_SIZE);
		} catch (IOException e) {
			Log.e(TAG, "open cache " + cacheName + " failed", e);
		}
	}

	public static synchronized DiskCache getInstance(Context context, String cacheName) {
		DiskCache cache = instances.get(cacheName);
		if (cache == null) {
			// Storing the application context keeps the instance from holding on to the caller's
			// Context.
			cache = new DiskCache(context.getApplicationContext(), cacheName);
			instances.put(cacheName, cache);
		}
		return cache;
	}

	/**
	 * 已下载完成的文件路径；未缓存返回null
	 */
	public String getCachedFilePath(Context context, String url, String cacheName) {
		DiskLruCache cache = getInstance(context, cacheName).lruCache;
		try {
			String key = toKey(url);
			DiskLruCache.Snapshot snapshot = cache.get(key);
			// A non-null snapshot means the entry has a committed value. Closing it releases its
			// streams before the path is handed out.
			if (snapshot != null) {
				snapshot.close();
				// DiskLruCache把第0个值存为 <key>.0
				return new File(cache.getDirectory(), key + ".0").getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 为url打开写入编辑器，写完后commit，失败abort
	 */
	public DiskLruCache.Editor openEditor(String url) throws IOException {
		return lruCache.edit(toKey(url));
	}

	/**
	 * DiskLruCache的key只能是[a-z0-9_-]，用url的MD5
	 */
	private static String toKey(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			return String.valueOf(url.hashCode() & 0x7fffffff);
		}
	}
}
