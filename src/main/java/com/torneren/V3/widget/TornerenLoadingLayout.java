/*
 * Overlay with two states, a progress indicator and an empty/error panel. showLoading and
 * showEmptyLayout switch between them, each hiding the other. The loadingView XML attributes set
 * the progress caption, error text and error image at inflation, and setters can change the error
 * text and image later. showErrorWithRetry shows the panel and makes the whole panel clickable
 * through one listener.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;

public class TornerenLoadingLayout extends RelativeLayout {

	private TextView errorTips;
	private ImageView errorImage;
	private ProgressBar progressBar;
	private RelativeLayout emptyLayout;

	public TornerenLoadingLayout(Context context) {
		this(context, null);
	}

	public TornerenLoadingLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TornerenLoadingLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		View view = inflate(context, R.layout.view_loading_layout, this);
		progressBar = ViewUtils.findView(view,
				R.id.loading_progress_bar);
		emptyLayout = ViewUtils.findView(view,R.id.layout_empty);

		// Configured only from XML, so it is kept as a local rather than a field.
		TextView progressTips = ViewUtils.findView(view, R.id.loading_tips);
		// 当数据为空或有错误时，提示
		errorTips = ViewUtils.findView(view,
				R.id.loading_error_tips);
		// 当数据为空或有错误时，显示
		errorImage = ViewUtils.findView(view,
				R.id.loading_error_image);

		// With no attributes, none of the defaults below apply and the children keep the layout's
		// own text and visibility.
		if (null != attrs) {

			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.loadingView);
			String progressString = typedArray
					.getString(R.styleable.loadingView_loadingTips);
			// An empty or missing caption hides the caption view instead of showing blank text.
			if (StringUtils.isEmpty(progressString)) {
				progressTips.setVisibility(View.GONE);
			} else {
				progressTips.setText(progressString);
				progressTips.setVisibility(View.VISIBLE);
			}

			String errorString = typedArray
					.getString(R.styleable.loadingView_loadingErrorTips);
			// Missing error text falls back to social_loadTip_loadDateFailClickRetry.
			if (StringUtils.isEmpty(errorString)) {
				errorTips.setText(R.string.social_loadTip_loadDateFailClickRetry);
			} else {
				errorTips.setText(errorString);
			}

			Drawable errorDrawable = typedArray
					.getDrawable(R.styleable.loadingView_loadingErrorImage);
			// The image is made visible only when the attribute supplies one; otherwise it keeps
			// the visibility set in the layout.
			if (null != errorDrawable) {

				errorImage.setBackgroundDrawable(errorDrawable);
				errorImage.setVisibility(View.VISIBLE);

			}

			typedArray.recycle();
		}
	}

	/**
	 * Unlike the XML path, this always makes the image visible, whatever resource is given.
	 */
	public void setErrorImageResource(int resId) {
		errorImage.setVisibility(View.VISIBLE);
		errorImage.setBackgroundResource(resId);
	}

	public void setErrorTipsResource(int resId) {
		errorTips.setText(resId);
	}
	
	public void showLoading(){
		progressBar.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the panel and sets its listener. The listener stays after showLoading, but the panel
	 * is then GONE and receives no clicks.
	 */
	public void showErrorWithRetry(OnClickListener listener) {
		showEmptyLayout();
		setErrorViewClickListener(listener);
	}

	public void showEmptyLayout() {
		this.progressBar.setVisibility(View.GONE);
		this.emptyLayout.setVisibility(View.VISIBLE);
	}

	public void setErrorViewClickListener(OnClickListener clickListener) {
		emptyLayout.setOnClickListener(clickListener);
	}
}
