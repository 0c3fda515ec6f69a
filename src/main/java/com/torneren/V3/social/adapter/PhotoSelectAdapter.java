/*
 * Feeds a sticky-header grid of media items, each shown as a cover thumbnail with a check box, and
 * remembers which items the user picked. An item is keyed by a path built from filePath and its
 * file name. toggleSelection and addSelectedPaths fill that set of paths, while getView and
 * isSelectable read it. Headers group items by the calendar day of their create time. The time
 * label and timeFormat exist only in mode 0.
 */
package com.torneren.V3.social.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.social.PhotoSelectorActivity;
import com.torneren.V3.social.model.SocialShareItem;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.util.common.StringUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 图片选择适配器
 * 
 */
public class PhotoSelectAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private static final String TAG = PhotoSelectAdapter.class.getSimpleName();
	private Context context;
	private List<SocialShareItem> items;
	/**
	 * Turns each create time into a yyyyMMdd string, which getHeaderId then parses so that items
	 * from one calendar day share a header id.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat headerFormat;
	/**
	 * Created on the first add or toggle; while it is null, every query treats the selection as
	 * empty.
	 */
	private Set<String> selectedPaths;
	private String coverDir;
	private String filePath;
	private int mode;

	public PhotoSelectAdapter(Context context, List<SocialShareItem> items, String coverDir, String filePath,
							  int mode) {
		this.context = context;
		this.items = items;
		this.filePath = filePath;
		this.coverDir = coverDir;
		this.mode = mode;
		this.headerFormat = new SimpleDateFormat("yyyy" + context.getString(R.string.year) + ""
				+ context.getString(R.string.month) + ""
				+ context.getString(R.string.day));
		// getView formats the time only under the same mode check, so the null timeFormat of other
		// modes is never used.
		if (this.mode == 0) {
			this.timeFormat = new SimpleDateFormat("" + context.getString(R.string.hour) + ""
					+ context.getString(R.string.min));
		}
	}

	public int getSelectedCount() {
		return (selectedPaths != null ? selectedPaths.size() : 0);
	}

	/**
	 * Returns true when the item's path is not yet selected, including when nothing has been
	 * selected at all; a selected item gives false.
	 */
	public boolean isSelectable(int position) {
		// Path key: with filePath "/a" and file name "b.jpg" this is "/a/b.jpg" where the
		// separator is "/", and with an empty filePath it is just "b.jpg". toggleSelection and
		// getView repeat the same rule, so all three must build it alike.
		String path = (StringUtils.isEmpty(filePath) ? "" : (filePath + File.separator)) + items.get(position).getFileName();
		return (selectedPaths == null || !selectedPaths.contains(path));
	}

	/**
	 * A null list is ignored, and repeated paths collapse in the set; the grid is not redrawn
	 * here.
	 */
	public void addSelectedPaths(List<String> paths) {
		if (paths != null) {
			if (selectedPaths == null) {
				selectedPaths = new HashSet<>();
			}
			selectedPaths.addAll(paths);
		}
	}

	public void toggleSelection(int position) {
		if (selectedPaths == null) {
			selectedPaths = new HashSet<>();
		}
		String path = (StringUtils.isEmpty(filePath) ? "" : (filePath + File.separator)) + items.get(position).getFileName();
		if (selectedPaths.contains(path)) {
			selectedPaths.remove(path);
		} else {
			selectedPaths.add(path);
		}
		// Redraws the grid so the check box and tint of the toggled cell follow the new state.
		notifyDataSetChanged();
	}

	/**
	 * Only swaps the directories: stored selection paths keep their old prefix, and nothing is
	 * redrawn until the next data change.
	 */
	public void setDirectories(String coverDir, String filePath) {
		this.filePath = filePath;
		this.coverDir = coverDir;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private String getCoverUrl(int position) {
		return coverDir.equals("") ? items.get(position).getCoverName() : "file://" + coverDir + File.separator
				+ items.get(position).getCoverName();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;
		if (convertView == null) {
			holder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_social_select_photo, parent, false);
			holder.photo = convertView.findViewById(R.id.id_photo);
			holder.videoTag = convertView.findViewById(R.id.id_videoTag);
			holder.timeView = convertView.findViewById(R.id.id_time);
			if (mode == PhotoSelectorActivity.TYPE_PHOTO) {
				holder.videoTag.setVisibility(View.GONE);
				holder.timeView.setVisibility(View.GONE);
			}
			holder.selector = convertView.findViewById(R.id.id_selector);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		SocialShareItem item = items.get(position);
		ImageLoader.getInstance().displayImage(getCoverUrl(position), holder.photo, MediaUtil.getPhotoOptions());

		// Reset before the selection is applied, because a recycled view may still carry the tint
		// and check of another item.
		holder.photo.setColorFilter(null);
		holder.selector.setChecked(false);

		String path = (StringUtils.isEmpty(filePath) ? "" : (filePath + File.separator)) + item.getFileName();
		if (selectedPaths != null && selectedPaths.contains(path)) {
			holder.photo.setColorFilter(Color.parseColor("#80000000"));
			holder.selector.setChecked(true);
		}

		if (mode == 0) {
			holder.timeView.setText(timeFormat.format(new Date(item.getCreateTime())));
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Parsed as a long, this gives one id per calendar day in the default time zone.
		return Long.parseLong(dayFormat.format(new Date(items.get(position).getCreateTime())));
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder headerHolder;
		if (convertView == null) {
			headerHolder = new HeaderHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_media_file_header, parent, false);
			headerHolder.headerText = convertView.findViewById(R.id.item_header_text);
			convertView.setTag(headerHolder);
		} else {
			headerHolder = (HeaderHolder) convertView.getTag();
		}

		headerHolder.headerText.setText(headerFormat.format(new Date(items.get(position).getCreateTime())));
		return convertView;
	}

	private class ItemHolder {
		private ImageView photo;
		private ImageView videoTag;
		private TextView timeView;
		private CheckBox selector;
	}

	public static class HeaderHolder {
		public TextView headerText;
	}
}
