/*
 * Feeds an expandable list with two groups. Group 0 always holds one row for the network currently
 * joined. Group 1 exists only when the searched list is non-empty or a device name is set, and
 * holds the searched Wi-Fi entries followed by an optional offline row for the device.
 * getChildrenCount decides how many rows group 1 has, and while counting it flags the entry whose
 * name equals the device name as saved; getChildView then shows that entry's saved state. Rows are
 * bound through view holders, so every bind resets gravity and visibility for the kind of row it
 * draws.
 */
package com.torneren.V3.recorder.wifi;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.X1WiFi;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;

import java.util.List;

/**
 * expandable list adapter for X1 wifi searching and selecting.
 */
public class WifiSelectAdapter extends BaseExpandableListAdapter {

	private Context context;
	private LayoutInflater inflater; 
	private List<X1WiFi> wifiList;
	/**
	 * Entry drawn by the most recent getChildView call for a searched row; each such bind
	 * overwrites it.
	 */
	private X1WiFi boundWifi;
	/**
	 * Name of the joined network, shown in group 0; when it is empty, the phone network label is
	 * shown instead.
	 */
	private String connectedName;
	/**
	 * A non-empty device name turns on group 1 and, if no searched entry has this name, adds an
	 * offline row at the end of that group.
	 */
	private String deviceName;
	
	public WifiSelectAdapter(Context context, String connectedWiFi, List<X1WiFi> list, String deviceName) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.connectedName = connectedWiFi;
		this.wifiList = list;
		this.deviceName = deviceName;
	}
	
	public void setConnectedName(String name) {
		this.connectedName = name;
		// Redraws the list so that group 0 picks up the new name.
		notifyDataSetChanged();
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (groupPosition == 0) {
			return StringUtils.isEmpty(connectedName) ? context.getResources().getString(R.string.phone_network) : connectedName;
		} else if (!CollectionUtils.isEmpty(wifiList)) {
			// Positions past the end of the searched list map to the device name, matching the
			// offline row that getChildrenCount appends.
			return childPosition >= wifiList.size() ? deviceName : wifiList.get(childPosition).getName();
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just the child position, so rows in different groups can share the same id.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		// A recycled view may last have drawn a row of the other kind, so each branch below sets
		// gravity and visibility every time.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_wifi_select_child_view, null);
			holder = new ChildViewHolder();
			holder.nameView = ViewUtils.findView(convertView, R.id.wifi_child_name);
			holder.stateView = ViewUtils.findView(convertView, R.id.wifi_child_state);
			holder.lockView = ViewUtils.findView(convertView, R.id.wifi_child_lock);
			holder.levelView = ViewUtils.findView(convertView, R.id.wifi_child_level);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder)convertView.getTag();
		}
		
		if (groupPosition == 0) {
			holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
			// An empty name, any name containing "unknown" and the bare "0x" all fall back to the
			// phone network label.
			if (StringUtils.isEmpty(connectedName) || connectedName.contains("unknown") || "0x".equals(connectedName)) {
				holder.nameView.setText(R.string.phone_network);
			} else {
				holder.nameView.setText(connectedName);
			}
			holder.stateView.setVisibility(View.GONE);
			holder.lockView.setVisibility(View.GONE);
			holder.levelView.setVisibility(View.GONE);
		} else {
			// Child positions below the list size bind searched entries; any further position is
			// the offline device row.
			if (wifiList != null && childPosition < wifiList.size()) {
				holder.nameView.setGravity(Gravity.BOTTOM);
				holder.stateView.setVisibility(View.VISIBLE);
				holder.lockView.setVisibility(View.VISIBLE);
				holder.levelView.setVisibility(View.VISIBLE);
				boundWifi = wifiList.get(childPosition);
				holder.nameView.setText(boundWifi.getName());
				// The saved flag comes either from the entry itself or from getChildrenCount
				// matching the device name; every other entry shows the protected label.
				if (boundWifi.isSaved()) {
					holder.stateView.setText(R.string.wifi_saved);
				} else {
					holder.stateView.setText(R.string.wifi_protected);
				}
				if (boundWifi.isSecured()) {
					holder.lockView.setVisibility(View.VISIBLE);
				} else {
					holder.lockView.setVisibility(View.GONE);
				}
				// Strength is passed unchanged as the image's drawable level, so the drawable
				// picks its look from that number.
				holder.levelView.setImageLevel(boundWifi.getStrength());
			} else {
				// Offline device row: the lock and signal icons are hidden, and the offline label
				// is set only when a device name exists.
				holder.nameView.setGravity(Gravity.BOTTOM);
				holder.stateView.setVisibility(View.VISIBLE);
				holder.lockView.setVisibility(View.GONE);
				holder.levelView.setVisibility(View.GONE);
				if (!StringUtils.isEmpty(deviceName)) {
					holder.nameView.setText(deviceName);
					holder.stateView.setText(R.string.wifi_offline);
				}
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int count = 0;
		if (groupPosition == 0) {
			count = 1;
		} else if (groupPosition == 1) {
			// Example: searched list [A, B] with device name B marks B as saved and returns 2;
			// with device name C it returns 1 + 2 = 3, and the third row shows C as offline; with
			// no device name it returns 0 + 2 = 2.
			count = StringUtils.isEmpty(deviceName) ? 0 : 1;
			if (!CollectionUtils.isEmpty(wifiList)) {
				boolean hasSaved = false;
				for (X1WiFi wifi : wifiList) {
					if (null != wifi && wifi.getName().equals(deviceName)) {
						// The flag is set on the shared X1WiFi object, so it persists after
						// counting; the loop stops at the first match, so only one entry is
						// marked.
						wifi.setSaved(true);
						hasSaved = true;
						break;
					}
				}
				// the offline device gets its own row only when it is not in the searched list
				if (hasSaved) {
					count = wifiList.size();
				} else {
					count += wifiList.size();
				}
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Without searched entries and without a device name, only group 0 is shown.
		return !CollectionUtils.isEmpty(wifiList) || !StringUtils.isEmpty(deviceName) ? 2 : 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder = null;
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.item_wifi_select_group_view, null);
			holder = new GroupViewHolder();
			holder.nameView = ViewUtils.findView(convertView, R.id.wifi_group_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder)convertView.getTag();
		}
		// Group headers: 0 is the current connection, 1 is the searched list.
		if (groupPosition == 0) {
			holder.nameView.setText(R.string.wifi_current_connected);
		} else if (groupPosition == 1) {
			holder.nameView.setText(R.string.wifi_searched_list);
		}
		return convertView;
	}

	private static class GroupViewHolder {
		private TextView nameView;
	}
	
	private static class ChildViewHolder {
		private TextView nameView;
		private TextView stateView;
		private ImageView lockView;
		private ImageView levelView;
	}
}
