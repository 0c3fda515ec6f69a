/*
 * Turns an array of strings into rows of a single-choice list. When checks are shown, the row at
 * selectedIndex gets a check icon and the other rows get a white background. The selection, the
 * items and the check switch are plain fields whose setters do not notify the list, so callers
 * must call notifyDataSetChanged to redraw.
 */
package com.torneren.V3.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

/**
 * list adapter for portrait items.
 */
public class PortraitSetAdapter extends BaseAdapter implements View.OnClickListener {

	private String[] items;
	private LayoutInflater inflater;
	/**
	 * -1 means no row is selected, so no row gets the check icon.
	 */
	private int selectedIndex = -1;
	private boolean showCheck = true;
	/**
	 * Holds the holder of the last row bound; each getView call replaces it.
	 */
	private ViewHolder holder = null;
	
	public PortraitSetAdapter(Context context, String[] items) {
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public boolean isShowCheck() {
		return showCheck;
	}

	public void setShowCheck(boolean showCheck) {
		this.showCheck = showCheck;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so the list never asks getView for a row.
		return null != items ? items.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_portrait_set_child_view, null);
			holder = new ViewHolder();
			holder.tipView = ViewUtils.findView(convertView, R.id.por_set_item_tip);
			holder.checkView = ViewUtils.findView(convertView,R.id.por_set_item_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (items.length > 0) {
			holder.tipView.setText(items[position]);
		}
		if (showCheck) {
			// Unselected rows keep the check view visible with a white background, so the check
			// area stays the same size on every row.
			if(selectedIndex == position){
				holder.checkView.setBackgroundResource(R.mipmap.icon_por_set_checked);
			} else {
				holder.checkView.setBackgroundResource(R.color.color_white);
			}
			holder.checkView.setVisibility(View.VISIBLE);
		} else {
			// GONE takes the check view out of the layout for every row.
			holder.checkView.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		
	}

	public static class ViewHolder {
		private TextView tipView;
		private ImageView checkView;
	}
}
