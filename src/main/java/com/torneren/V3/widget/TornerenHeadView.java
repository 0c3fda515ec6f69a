/*
 * Title bar with a centre title and a left and a right slot, each slot holding an image button and
 * a text view. setLeftDetail and setRightDetail take one resource id and first try to load it as a
 * drawable. Only when that fails do they try it as a string, so a single int can give either look.
 * Click listeners go on both views of a slot, so the action does not depend on which view is
 * visible. The bar consumes every touch that reaches it.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

public class TornerenHeadView extends RelativeLayout {

	private TextView titleText;
	private ImageView leftButton;
	private TextView leftText;
	private ImageView rightButton;
	private TextView rightText;

	public TornerenHeadView(Context context) {
		this(context, null);
	}

	public TornerenHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TornerenHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflating into this attaches the layout's children directly to the bar.
		View view = inflate(context, R.layout.view_torneren_head, this);

		this.leftText = ViewUtils.findView(view,R.id.head_left_tv);
		this.titleText = ViewUtils.findView(view, R.id.head_title_tv);
		this.rightText = ViewUtils.findView(view,R.id.head_right_tv);
		this.leftButton = ViewUtils.findView(view,  R.id.head_left_button);
		this.rightButton = ViewUtils.findView(view, R.id.head_right_button);
		view.setBackgroundResource(R.color.torneren_head_view_bg);
	}

	/**
	 * Returning true claims every touch that no child handled, so such touches never reach views
	 * behind the bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void setLeftCenterDetail(int left, int center) {
		setLeftDetail(left);
		setCenterDetail(center);
	}

	public void setAllDetails(int left, int center, int right) {
		setLeftDetail(left);
		setCenterDetail(center);
		setRightDetail(right);
	}

	public void setLeftClickListener(View.OnClickListener l) {
		this.leftText.setOnClickListener(l);
		this.leftButton.setOnClickListener(l);
	}

	public void setRightClickListener(View.OnClickListener r) {
		this.rightText.setOnClickListener(r);
		this.rightButton.setOnClickListener(r);
	}

	/**
	 * Besides setting the listener, this puts the social_arrow_down icon at the right end of the
	 * title; nothing in this class removes that icon afterwards.
	 */
	public void setCenterClickListener(View.OnClickListener c) {
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.mipmap.social_arrow_down, 0);
		titleText.setOnClickListener(c);
	}

	public void setLeftDetail(int leftResId) {
		// Ids of 0 or below are ignored and the slot stays as it was. A drawable id shows the
		// image and leaves the text view untouched. For any other id, loading the drawable fails,
		// the image becomes INVISIBLE and the id is tried as a string.
		if (leftResId > 0) {
			if (!setImageFromRes(leftButton, leftResId)) {
				setTextFromRes(leftText, leftResId);
			}
		}
	}

	/**
	 * Sets the text and makes it visible without changing the left image.
	 */
	public void setLeftDetail(String string) {
		this.leftText.setText(string);
		this.leftText.setVisibility(View.VISIBLE);
	}

	public void setCenterDetail(int centerResId) {
        // Unlike the side slots, an id that does not exist here makes getString throw instead of
        // being ignored.
        setCenterDetail(getResources().getString(centerResId));
	}

	public void setCenterDetail(String string) {
		this.titleText.setText(string);
	}

	public void setRightDetail(int rightResId) {
		if (rightResId > 0) {
			if (!setImageFromRes(rightButton, rightResId)) {
				setTextFromRes(rightText, rightResId);
			}
		}
	}

	public void setRightDetail(String string) {
		this.rightText.setText(string);
		this.rightText.setVisibility(View.VISIBLE);
	}

	/**
	 * Both views of the slot are hidden; a later setRightDetail makes the matching view visible
	 * again.
	 */
	public void hideRightView() {
		this.rightText.setVisibility(View.GONE);
		this.rightButton.setVisibility(View.GONE);
	}

	public void hideLeftView() {
		this.leftButton.setVisibility(View.GONE);
		this.leftText.setVisibility(View.GONE);
	}

	/**
	 * Both left views become visible together, including one that has no content set.
	 */
	public void showLeftView() {
		this.leftButton.setVisibility(View.VISIBLE);
		this.leftText.setVisibility(View.VISIBLE);
	}

	/**
	 * @return false if the text could not be set
	 */
	private boolean setTextFromRes(TextView textView, int resId) {
		// Returns true only when text was set. In every other case the view ends up INVISIBLE, so
		// it keeps its space in the layout.
		if (resId <= 0) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			String str = resolveString(resId);
			if (str == null) {
				textView.setVisibility(View.INVISIBLE);
			} else {
				textView.setText(str);
				return true;
			}
		}

		return false;
	}

	/**
	 * Works like setTextFromRes: it returns true only when an image was set and otherwise leaves
	 * the view INVISIBLE.
	 */
	private boolean setImageFromRes(ImageView imageView, int resId) {
		if (resId <= 0) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			Drawable drawable = resolveDrawable(resId);
			if (drawable == null) {
				imageView.setVisibility(View.INVISIBLE);
			} else {
				imageView.setImageDrawable(drawable);
				return true;
			}
		}

		return false;
	}

	/**
	 * @return null if resId is invalid
	 */
	private String resolveString(int resId) {
		// A missing id becomes null rather than an exception, which lets callers treat it as a
		// failure.
		try {
			return getResources().getString(resId);
		} catch (Resources.NotFoundException e) {
			Log.d("TornerenHeadView", "getStringFromResId not found");
		}
		return null;
	}

	/**
	 * Any exception, not only NotFoundException, yields null, and setImageFromRes treats that as
	 * "not a drawable".
	 */
	private Drawable resolveDrawable(int resId) {
		Drawable drawable = null;
		try {
			drawable = getResources().getDrawable(resId);
		} catch (Resources.NotFoundException e) {
			Log.d("TornerenHeadView", "getDrawableFromResId not found");
		} catch (Exception e) {

		}

		return drawable;
	}
}
