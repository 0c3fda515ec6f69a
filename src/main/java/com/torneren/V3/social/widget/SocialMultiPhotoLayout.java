/*
 * Builds a grid of square thumbnails, three per row, inside a vertical LinearLayout. Tapping a
 * thumbnail starts SocialPhotoExplorerActivity with the full list of source URLs and the index
 * that was tapped.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torneren.V3.social.SocialPhotoExplorerActivity;
import com.torneren.V3.social.util.MediaUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 多图动态：每行3张的方形缩略图，点击第N张在大图浏览中从第N张打开
 */
public class SocialMultiPhotoLayout extends LinearLayout {

	private static final int COLUMNS = 3;

	public SocialMultiPhotoLayout(Context context) {
		this(context, null);
	}

	public SocialMultiPhotoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * @param previews 缩略图地址，显示用
	 * @param photos   原图地址，大图浏览用；为空时用缩略图
	 */
	public void setPhotos(List<String> previews, List<String> photos) {
		// Old rows are removed, so repeated calls rebuild the grid rather than add to it.
		removeAllViews();
		// The list is copied into an ArrayList so it can go into the Intent as a Serializable
		// extra.
		final ArrayList<String> sources = new ArrayList<>(photos != null ? photos : previews);
		List<String> shown = previews != null ? previews : photos;
		int space = (int) (4 * getResources().getDisplayMetrics().density);
		// Four gaps surround three cells. At 1080px width and density 3, space is 12 and size is
		// (1080 - 48) / 3 = 344. The gaps are filled by the left padding plus each cell's right
		// margin.
		int size = (getResources().getDisplayMetrics().widthPixels - space * (COLUMNS + 1)) / COLUMNS;
		setPadding(space, 0, space, space);
		LinearLayout row = null;
		for (int i = 0; i < shown.size(); i++) {
			// Indices 0, 3, 6 and so on open a new row, so row is never null when an image is
			// added.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				addView(row);
			}
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(0, space, space, 0);
			row.addView(imageView, params);
			ImageLoader.getInstance().displayImage(shown.get(i), imageView, MediaUtil.getPhotoOptions());
			final int position = i;
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), SocialPhotoExplorerActivity.class);
					intent.putExtra("source", sources);
					intent.putExtra("position", position);
					getContext().startActivity(intent);
				}
			});
		}
	}
}
