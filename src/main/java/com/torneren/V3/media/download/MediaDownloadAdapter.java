/*
 * Renders each queued X1File as a row with name, size, thumbnail, progress and status text, plus a
 * checkbox shown only in edit mode. Progress is tracked for one file at a time: setProgress stores
 * the name, fraction and speed text of the active download and redraws the list, and getView
 * matches rows to it by name.
 */
package com.torneren.V3.media.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torneren.V3.AbsListAdapter;
import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.ViewUtils;
import com.meltelin.un.tool.util.CCGlobal;

public class MediaDownloadAdapter extends AbsListAdapter<X1File> {

    /**
     * Controls checkbox visibility; setEditMode redraws only when the value actually changes.
     */
    private boolean editMode = false;
    private String currentName;
    private String currentSpeed;
    private float currentProgress;

    public MediaDownloadAdapter(Context context) {
        super(context);
    }

    public void setEditMode(boolean edit) {
        if (editMode != edit) {
            this.editMode = edit;
            notifyDataSetChanged();
        }
    }

    /**
     * Called on every progress event; redrawing the whole list is what updates the matching row.
     */
    public void setProgress(String name, float progress, String speedStr) {
        currentName = name;
        currentProgress = progress;
        currentSpeed = speedStr;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (null == view) {
            // A new row looks up its views once and keeps them in a holder stored in the view's
            // tag; recycled rows reuse that holder.
            view = inflater.inflate(R.layout.item_media_download, null, false);
            holder = new ViewHolder();
            holder.checkBox = ViewUtils.findView(view, R.id.meida_file_check_box);
            holder.thumbView = ViewUtils.findView(view, R.id.media_file_thumb_view);
            holder.nameView = ViewUtils.findView(view, R.id.media_file_name);
            holder.speedView = ViewUtils.findView(view, R.id.media_file_speed);
            holder.sizeView = ViewUtils.findView(view, R.id.media_file_size);
            holder.progressView = ViewUtils.findView(view, R.id.media_file_progress);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        X1File info = items.get(i);
        bindCheckBox(holder, info);
        bindDetails(holder, info);
        return view;
    }

    private void bindCheckBox(ViewHolder holder, X1File info) {
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Checked only in edit mode for a selected file; the else branch also clears a checked
        // state left on a recycled row.
        if (editMode && null != info && info.isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    private void bindDetails(ViewHolder holder, X1File info) {
        if (null == holder || null == info) {
            return;
        }
        String name = info.getName();
        holder.nameView.setText(name);
        long size = info.getSize();
        // A size of zero or less hides the size text but keeps its space, because INVISIBLE is
        // used rather than GONE.
        if (0 >= size) {
            holder.sizeView.setVisibility(View.INVISIBLE);
        } else {
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.sizeView.setText(CCGlobal.getFileSize(info.getSize()));
        }

        displayImage(info.getThumbUrl(), holder.thumbView);

        // Only the row whose name equals the active download's shows progress; the fraction is
        // scaled to a percent, e.g. 0.456 becomes 46.
        if (name.equals(currentName)) {
            holder.progressView.setProgress(Math.round(currentProgress * 100));
            // The manager derives speed from file size, so a file without a size shows the
            // downloading label instead.
            if (size > 0) {
                holder.speedView.setText(currentSpeed);
            } else {
                holder.speedView.setText(R.string.file_downloading);
            }

        } else {
            // Every other row shows zero progress and the waiting label.
            holder.progressView.setProgress(0);
            holder.speedView.setText(R.string.file_waitting_download);
        }
    }

    private class ViewHolder {
        private CheckBox checkBox;
        private ImageView thumbView;
        private TextView nameView;
        private TextView speedView;
        private TextView sizeView;
        private ProgressBar progressView;
    }
}
