/*
 * Compound settings row that inflates a fixed layout into itself and configures it once from the
 * settingItem XML attributes. After that, setters pass values through to its child views. The
 * settingMode attribute chooses between a value area and a toggle. Clicks on the whole row and
 * checked changes on the toggle are reported through separate listeners. All state lives in the
 * child views, so the value text and toggle state are read back from them.
 */
package com.torneren.V3.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;

public class SettingItemView extends RelativeLayout {
	private TextView nameView;
	private ImageView tagView;
	private ImageView arrowView;
	private ToggleButton toggleButton;
	private TextView valueView;
	private View valueContent;

	public SettingItemView(Context context) {
		this(context, null);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		// With this as the root, the layout's children are attached to this RelativeLayout and the
		// returned view is the row itself, so the background applies to the whole row.
		View view = View.inflate(context, R.layout.item_setting_item_view, this);
		view.setBackgroundResource(R.drawable.setting_item_bg);
		this.nameView = ViewUtils.findView(view,  R.id.setting_item_name);
		this.tagView = ViewUtils.findView(view, R.id.setting_item_tag);
		this.valueView = ViewUtils.findView(view,  R.id.setting_item_tips);
		this.valueContent = ViewUtils.findView(view, R.id.setting_value_content);
		this.toggleButton = ViewUtils.findView(view,   R.id.setting_item_toggle);
		this.arrowView = ViewUtils.findView(view, R.id.setting_item_crow);

		// Without attributes, as with the context-only constructor, none of the steps below run
		// and the children keep the layout's own text, visibility and colours.
		if (null != attrs) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.settingItem);

			String name = typedArray
					.getString(R.styleable.settingItem_settingName);
			this.nameView.setText(name);

			// 0: 显示数值，1: 显示开关，其他: 显示数值并隐藏箭头
			int showToggle = typedArray.getInt(
					R.styleable.settingItem_settingMode, 0);
			// Mode 0, which is also the default when the attribute is unset, shows the value area
			// and hides the toggle. Mode 1 does the reverse. Any other number, for example 2,
			// shows the value area and also hides the arrow, which modes 0 and 1 leave as the
			// layout sets it.
			if (showToggle == 0) {
				this.toggleButton.setVisibility(View.GONE);
				this.valueContent.setVisibility(View.VISIBLE);
			} else if (showToggle == 1) {
				this.toggleButton.setVisibility(View.VISIBLE);
				this.valueContent.setVisibility(View.GONE);
			} else {
				this.arrowView.setVisibility(View.GONE);
				toggleButton.setVisibility(View.GONE);
				valueContent.setVisibility(View.VISIBLE);
			}

			int toggleChecked = typedArray.getInt(
					R.styleable.settingItem_settingToggleState, 0);
			// Any positive integer counts as checked, for example 1 or 2, while 0 or a missing
			// attribute means unchecked. This is applied in every mode, so a hidden toggle still
			// carries the state.
			toggleButton.setChecked(toggleChecked > 0);

			String valueString = typedArray
					.getString(R.styleable.settingItem_settingValue);
			// An empty or missing value keeps the layout's own text instead of clearing it.
			if (false == StringUtils.isEmpty(valueString)) {
				valueView.setText(valueString);
			}

			// Without the attribute, the text colour falls back to color_torneren_text_gray.
			int valueColor = typedArray.getColor(
					R.styleable.settingItem_settingValueColor,
					getResources().getColor(R.color.color_torneren_text_gray));
			valueView.setTextColor(valueColor);

			int leftDrawableResId = typedArray.getResourceId(R.styleable.settingItem_settingLeftIcon, 0);
			// The default of 0 means the attribute was absent, so the icon slot is only touched
			// for a real resource id.
			if (leftDrawableResId > 0) {
				nameView.setCompoundDrawablesWithIntrinsicBounds(leftDrawableResId, 0, 0, 0);
			}
			
			int rightDrawableResId = typedArray.getResourceId(R.styleable.settingItem_settingRightTag, 0);
			if (rightDrawableResId > 0) {
				tagView.setBackgroundResource(rightDrawableResId);
			}
			
			// Returns the TypedArray to its pool; it must not be read after this.
			typedArray.recycle();
		}
	}

	/**
	 * The listener is registered on the row itself, not on the toggle; changes to the toggle go
	 * through setToggleBtnCheckedListener instead.
	 */
	public void setOnItemClickListener(View.OnClickListener listener) {
		this.setOnClickListener(listener);
	}

	public void setSettingItemValue(int resId) {
		this.valueView.setText(resId);
	}
	
	public void setValueWithBackground(int resId, int backgroundResId) {
		this.valueView.setText(resId);
		this.valueView.setBackgroundResource(backgroundResId);
	}

	public void setSettingItemValue(String string) {
		valueView.setText(string);
	}
	
	/**
	 * Returns whatever text is shown now: the XML value, the last setter's value, or the layout's
	 * default.
	 */
	public String getSettingItemValue(){
		return	valueView.getText().toString();
			
	}

	public void setToggleChecked(boolean isChecked) {
		toggleButton.setChecked(isChecked);
	}

	public void setToggleBtnCheckedListener(
			CompoundButton.OnCheckedChangeListener onCheckedListener) {
		toggleButton.setOnCheckedChangeListener(onCheckedListener);
	}

	/**
	 * Always flips the state, so a listener set through setToggleBtnCheckedListener fires on every
	 * call.
	 */
	public void toggleChecked() {
		toggleButton.toggle();
	}

	public boolean isToggleChecked() {
		return toggleButton.isChecked();
	}
}
