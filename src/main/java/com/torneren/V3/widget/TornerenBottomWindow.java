/*
 * Bottom popup bar for a selection mode. It has a left control that is either a text or an image
 * button, a centre count and a right image button. The constructor builds and sizes the content
 * once. Callers then choose which left control is visible, update the count and attach click
 * handlers. Both left controls share one handler, so the action stays the same whichever of them
 * is shown.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

public class TornerenBottomWindow extends PopupWindow {

	private TextView leftText;
	private ImageButton leftButton;
	private TextView centerText;
	private ImageButton rightButton;

	/**
	 * Kept so that setSelectedCount can format its string after construction.
	 */
	private Context context;

	public TornerenBottomWindow(Context context) {
		super(context);
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		View view = View.inflate(context, R.layout.view_file_bottom_window,
				null);
		this.leftButton = ViewUtils.findView(view, R.id.bottom_left_button);
		this.rightButton = ViewUtils.findView(view,  R.id.bottom_right_button);
		this.centerText = ViewUtils.findView(view,R.id.bottom_center_text);
		this.leftText = ViewUtils.findView(view, R.id.bottom_left_text);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// An empty ColorDrawable has colour 0, which makes the popup's background transparent.
		setBackgroundDrawable(new ColorDrawable());
		setTouchable(true);
		// Outside touches are not sent to the popup, so it stays open while the screen behind it
		// is used.
		setOutsideTouchable(false);
		setAnimationStyle(R.style.style_bottom_window_animation);
	}

	/** Hides the left text and shows the left button instead, or the other way round. */
	public void setLeftHidden(boolean hidden) {
		if (hidden) {
			this.leftText.setVisibility(View.GONE);
			this.leftButton.setVisibility(View.VISIBLE);
		} else {
			this.leftText.setVisibility(View.VISIBLE);
			this.leftButton.setVisibility(View.GONE);
		}
	}

	public void setSelectedCount(int count) {
		// The count fills the placeholder of file_has_select_count; for example, 3 produces that
		// string with 3 in it.
		this.centerText.setText(context.getString(R.string.file_has_select_count,
				count));
	}

	public void setLeftText(int resId) {
		this.leftText.setText(resId);
	}

	public void setClickListeners(View.OnClickListener leftClick,
			View.OnClickListener rightClick) {
		this.leftButton.setOnClickListener(leftClick);
		this.leftText.setOnClickListener(leftClick);
		this.rightButton.setOnClickListener(rightClick);
	}
}
