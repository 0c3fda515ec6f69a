/*
 * Binds X1File items into grid cells grouped under sticky section headers. Each cell shows a
 * thumbnail, a checkbox and selected overlay driven by editMode and the file's editing flag, a
 * badge for "_SOS" or "_WON" names, a downloaded mark when a local copy exists and
 * downloadIconVisible is set, and for videos an A/B tag and a start time read from the name.
 * Headers are grouped by getSection and titled with the file's create time. Item storage, the
 * inflater, getItem, getCount and displayImage come from AbsListAdapter.
 */
package com.torneren.V3.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.AbsListAdapter;
import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;

public class MediaFileAdapter extends AbsListAdapter<X1File> implements StickyGridHeadersSimpleAdapter {

    private boolean editMode = false;
    /**
     * Stays false unless setDownloadIconVisible(true) is called; the setter does not redraw, so
     * the change shows at the next bind.
     */
    private boolean downloadIconVisible = false;

    public MediaFileAdapter(Context context) {
        super(context);
    }

    public boolean getEditMode() {
        return editMode;
    }

    public void setEditMode(boolean mode) {
        // Redraws only on an actual change, which is why callers clear editing flags before
        // turning edit mode off.
        if ( this.editMode != mode ) {
            this.editMode = mode;
            notifyDataSetChanged();
        }
    }

    public boolean getDownloadIconVisible() {
        return downloadIconVisible;
    }

    public void setDownloadIconVisible(boolean v) {
        downloadIconVisible = v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled cells reuse their holder, so every bind step below must set each view's state
        // explicitly.
        if ( convertView == null ) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_media_file_view, null, false);
            holder.thumbView = ViewUtils.findView(convertView, R.id.media_file_thumb);
            holder.checkBox = ViewUtils.findView(convertView, R.id.media_file_checkbox);
            holder.startTimeView = ViewUtils.findView(convertView, R.id.media_video_start_time);
            holder.videoInfoView = ViewUtils.findView(convertView, R.id.media_file_video_info);
            holder.selectedIcon = ViewUtils.findView(convertView, R.id.media_file_selected_image);
            holder.downloadIcon = ViewUtils.findView(convertView, R.id.icon_file_download);
            holder.typeIcon = ViewUtils.findView(convertView, R.id.icon_file_type);
            holder.tagIcon = ViewUtils.findView(convertView, R.id.media_video_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(holder, position);
        return convertView;
    }

    private void bindItem(ViewHolder holder, int position) {
        // Positions outside the current list are skipped, leaving a recycled cell's old content.
        if ( holder != null && position >= 0 && position < getCount() ) {
            X1File file = getItem(position);
            bindEditState(holder, file);
            bindThumbAndInfo(holder, file);
        }
    }

    private void bindEditState(ViewHolder holder, X1File file) {
        // INVISIBLE rather than GONE keeps the checkbox's space, so cells keep their layout when
        // edit mode toggles.
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        boolean checked = file != null && file.isEditing();
        if ( editMode ) {
            if ( checked ) {
                holder.checkBox.setChecked(true);
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.selectedIcon.setVisibility(View.GONE);
            }
        } else {
            holder.checkBox.setChecked(false);
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    private void bindThumbAndInfo(ViewHolder holder, X1File file) {
        if ( file != null ) {
            String fileName = file.getName();
            // Default local path is the photo folder for photos and the video folder otherwise;
            // "_SOS" and "_WON" names are looked up in their own folders instead.
            String localFilePath = FileUtils.buildPath(file.getType() == X1File.TYPE_PHOTO ? CCGlobal.PHOTO_DIR : CCGlobal.VIDEO_DIR, fileName);
            // A name matching "_SOS" takes that branch even if it also contains "_WON".
            if ( fileName.contains("_SOS") ) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setBackgroundResource(R.mipmap.icon_file_warn);
                localFilePath = FileUtils.buildPath(CCGlobal.SOS_DIR, fileName);
            } else if ( fileName.contains("_WON") ) {
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setBackgroundResource(R.mipmap.icon_file_won);
                localFilePath = FileUtils.buildPath(CCGlobal.WONDERFUL_DIR, fileName);
            } else {
                holder.typeIcon.setVisibility(View.GONE);
            }
            int status = 0;
            // Checks the file system on every bind to decide whether a downloaded copy exists.
            File localFile = new File(localFilePath);
            if ( localFile.exists() ) {
                status = 2;
            }
            // Reset first because a recycled cell may still show the mark from another file.
            holder.downloadIcon.setVisibility(View.GONE);
            if ( status == 2 && downloadIconVisible ) {
                holder.downloadIcon.setVisibility(View.VISIBLE);
            }
            if ( file.getType() == X1File.TYPE_PHOTO ) {
                // INVISIBLE keeps the video info area's space for photos too.
                holder.videoInfoView.setVisibility(View.INVISIBLE);
            } else {
                holder.videoInfoView.setVisibility(View.VISIBLE);
                // Any uppercase "B" anywhere in the name selects the B tag, not only a suffix;
                // every other video gets the A tag.
                if(fileName.contains("B")){
                    holder.tagIcon.setBackgroundResource(R.mipmap.icon_video_file_tag_b);
                }else{
                    holder.tagIcon.setBackgroundResource(R.mipmap.icon_video_file_tag_a);
                }
                String startTimeStr = formatStartTime(holder.videoInfoView.getContext(), file.getName());
                if ( !StringUtils.isEmpty(startTimeStr) ) {
                    holder.startTimeView.setVisibility(View.VISIBLE);
                    holder.startTimeView.setText(startTimeStr);
                } else {
                    holder.startTimeView.setVisibility(View.INVISIBLE);
                }
            }
            displayImage(file.getThumbUrl(), holder.thumbView);
        }
    }

    /**
     * Builds a start time from the hour and minute of the start stamp before the first "_", e.g.
     * "20170601120000_20170601120100.mp4" gives "12:00" passed to the format string as "12" and
     * "00". Returns "" if there is no "_" before the first "." or fewer than six characters before
     * the "_".
     */
    private String formatStartTime(Context context, String name) {
        String timeStr = "";
        if ( !StringUtils.isEmpty(name) ) {
            int underscoreIndex = name.indexOf("_");
            int dotIndex = name.indexOf(".");
            if ( underscoreIndex >= 6 && underscoreIndex < dotIndex ) {
                String s = name.substring(underscoreIndex - 6, dotIndex);
                // Takes the stamp before "_" to end in six time digits (HHmmss).
                s = s.substring(0, 4);
                StringBuffer sb = new StringBuffer(s);
                sb.insert(2, ":");
                timeStr = sb.toString();
            }
        }
        // timeStr is always two characters, a colon and two characters here, so the split yields
        // the hour and minute for the format string.
        if ( !StringUtils.isEmpty(timeStr) ) {
            final String[] timeArr = timeStr.split(":");
            if ( timeArr != null && timeArr.length >= 2 ) {
                return context.getString(R.string.file_video_start_time, timeArr[0], timeArr[1]);
            }
        }
        return timeStr;
    }

    @Override
    public long getHeaderId(int position) {
        X1File file = getItem(position);
        return file == null ? 0 : file.getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if ( convertView == null ) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.item_media_file_header, parent, false);
            holder.titleView = ViewUtils.findView(convertView, R.id.item_header_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        X1File file = getItem(position);
        if ( file != null ) {
            // With a null item the title keeps the text from a recycled header view.
            holder.titleView.setText(file.getCreateTime());
        }
        return convertView;
    }

    /* ---------------- inner classes ---------------- */

    private static class HeaderViewHolder {
        private TextView titleView;
    }

    private static class ViewHolder {
        private ImageView thumbView;
        private CheckBox checkBox;
        private TextView startTimeView;
        private View videoInfoView;
        private ImageView selectedIcon;
        private ImageView downloadIcon;
        private ImageView typeIcon;
        private ImageView tagIcon;
    }

}
