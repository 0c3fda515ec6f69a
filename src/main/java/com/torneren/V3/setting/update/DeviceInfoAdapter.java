/*
 * Renders one list row per stored device version record. Each row shows the manufacturer and
 * model, the current version with its formatted build time, and a new-version line only when the
 * record carries update information. Rows are recycled: the first inflation of a row caches its
 * views in a holder kept as the view's tag, and later calls reuse that holder instead of searching
 * the layout again.
 */
package com.torneren.V3.setting.update;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torneren.V3.AbsListAdapter;
import com.torneren.V3.R;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;

public class DeviceInfoAdapter extends AbsListAdapter<ManufacturerVersionEntity> {

    public DeviceInfoAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent view, and the holder is built only once for each view the
            // list hands back for reuse.
            convertView = inflater.inflate(R.layout.item_device_version_info, null, false);
            holder = new ViewHolder();
            holder.manufacturerText = ViewUtils.findView(convertView, R.id.device_facturer);

            holder.currentVersionText = ViewUtils.findView(convertView, R.id.current_version);
            holder.newVersionText = ViewUtils.findView(convertView, R.id.new_version);

            holder.newVersionLayout = ViewUtils.findView(convertView, R.id.new_version_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ManufacturerVersionEntity item = getItem(position);
        // A null item leaves a recycled row showing whatever it displayed before.
        if (item != null) {
            String facturerKey = item.getManufacturer();
            String product = item.getModel();
            String version = item.getVersion();
            // Version and build time are joined with a hyphen, e.g. version 1.2 gives 1.2-
            // followed by the formatted build time.
            holder.currentVersionText.setText(version + "-" + CollectionUtils.formatTime(item.getBuildtime()));
            holder.manufacturerText.setText(facturerKey + " " + product);

            UpdateInfoEntity.UpdateInfo updateInfo = item.getUpdateInfo();
            // Visibility is set in both branches because a recycled row may still show the layout
            // from an earlier item.
            if (updateInfo != null) {
                holder.newVersionLayout.setVisibility(View.VISIBLE);
                holder.newVersionText.setText(updateInfo.getVersion_name());
            } else {
                holder.newVersionLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private class ViewHolder {

        private TextView manufacturerText;
        private TextView currentVersionText;
        private TextView newVersionText;
        private View newVersionLayout;
    }
}
