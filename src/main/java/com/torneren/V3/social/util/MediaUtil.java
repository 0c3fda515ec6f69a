package com.torneren.V3.social.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torneren.V3.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 图片加载选项与媒体Uri解析
 */
public class MediaUtil {

	/**
	 * Each of these is built lazily by its matching getter and stays null until that getter is
	 * first called.
	 */
	private static DisplayImageOptions photoOptions;
	private static DisplayImageOptions plainOptions;
	private static DisplayImageOptions headOptions;

	/**
	 * 动态图片：加载中、失败、空地址都显示默认图片；缓存到内存和磁盘（预览与保存都读磁盘缓存）
	 */
	public static DisplayImageOptions getPhotoOptions() {
		if (photoOptions == null) {
			// IN_SAMPLE_INT decodes at an integer subsample of the source, and RGB_565 uses 2
			// bytes per pixel instead of 4, which keeps thumbnails light. considerExifParams
			// applies the photo's EXIF rotation.
			photoOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.mipmap.social_default_photo)
					.showImageOnFail(R.mipmap.social_default_photo)
					.showImageForEmptyUri(R.mipmap.social_default_photo)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return photoOptions;
	}

	/**
	 * 不带默认图片，由调用者先设置占位图
	 */
	public static DisplayImageOptions getPlainOptions() {
		if (plainOptions == null) {
			plainOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return plainOptions;
	}

	/**
	 * 头像：默认显示默认头像
	 */
	public static DisplayImageOptions getHeadOptions() {
		if (headOptions == null) {
			// Same as the photo options, but without considerExifParams and with the default head
			// image for loading, failure and empty URLs.
			headOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.mipmap.social_default_head)
					.showImageOnFail(R.mipmap.social_default_head)
					.showImageForEmptyUri(R.mipmap.social_default_head)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}
		return headOptions;
	}

	/**
	 * file://的Uri直接取路径，其他返回null
	 */
	public static String uriToFilePath(Uri uri) {
		if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * content://的Uri通过媒体库查询文件路径，查不到返回null
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		String path = null;
		// Only the DATA column is requested. A missing cursor or an empty result leaves path null,
		// and the cursor is closed whenever it exists.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null,
				null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
