/*
 * Settings page listing the app itself and each known device with its installed version and, where
 * known, a newer one. The app row takes its update from JSON cached in SettingPreferences and
 * keeps the parsed object as the row's tag. Device rows come from the version DAO through
 * DeviceInfoAdapter. Tapping a row marks a version record as type 1 (app) or type 2 (device) and
 * hands it to UpdateInfoActivity as an intent extra; when no update is attached, it shows a toast
 * saying the version is newest instead.
 */
package com.torneren.V3.setting.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.setting.BaseSettingFragment;
import com.torneren.V3.setting.SettingContentFragment;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.util.List;

public class SettingUpdateFragment extends BaseSettingFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "SettingUpdateFragment";

    private ListView deviceList;
    private DeviceInfoAdapter adapter;
    private View updateItemView;
    private ManufacturerVersionDao versionDao;

    @Override
    protected void handleSettingMessage(Message msg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                com.torneren.V3.R.layout.fragment_setting_version_update, container, false);
        TornerenHeadView headView = ViewUtils.findView(view,
                com.torneren.V3.R.id.head_view);
        headView.setLeftCenterDetail(com.torneren.V3.R.drawable.selector_return_btn,
                com.torneren.V3.R.string.setting_group_update);
        headView.setLeftClickListener(this);

        updateItemView = ViewUtils.findView(view, R.id.setting_update_verdion_app);
        // The app row reuses the device item layout, so its manufacturer block is hidden and a
        // fixed title is set.
        ViewUtils.setVisibility(updateItemView, R.id.device_facturer_layout, View.GONE);
        TextView title = ViewUtils.findView(updateItemView, R.id.update_title);
        title.setText(R.string.setting_version_app);
        updateItemView.setOnClickListener(this);
        // The app's update state is read only here, so a newly cached update appears once the view
        // is created again.
        refreshVersionInfo(getActivity());

        deviceList = ViewUtils.findView(view, R.id.setting_devices_list);
        deviceList.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Reloads every device row from the database. It uses deviceList, so it must run after
     * onCreateView has set it; the DAO and adapter are created on the first call and reused.
     */
    @Override
    protected void refresh() {
        FragmentActivity activity = getActivity();

        if (versionDao == null) {
            versionDao = new ManufacturerVersionDao(activity);
        }

        List<ManufacturerVersionEntity> devices = versionDao.findAll();
        if (adapter == null) {
            adapter = new DeviceInfoAdapter(getActivity());
            adapter.replaceItems(devices);
            deviceList.setAdapter(adapter);
        } else {
            adapter.replaceItems(devices);
        }
    }

    /**
     * The row's tag is set only when parsing yields an object, and the click handler reads that
     * tag. An empty or unparsable cache therefore leads to the newest-version toast. After a parse
     * error the new-version layout keeps the visibility the layout gave it.
     */
    private void refreshVersionInfo(Context context) {
        TextView currentText = ViewUtils.findView(updateItemView, R.id.current_version);
        TextView newVersionText = ViewUtils.findView(updateItemView, R.id.new_version);
        currentText.setText(ScreenUtils.getVersionName(context));
        String updateInfo = SettingPreferences.getUpdateInfo(context);
        if (StringUtils.isEmpty(updateInfo)) {
            ViewUtils.setVisibility(updateItemView, R.id.new_version_layout, View.GONE);
        } else {
            try {
                UpdateInfoEntity.UpdateInfo info = JSON.parseObject(updateInfo, UpdateInfoEntity.UpdateInfo.class);
                if (info != null) {
                    newVersionText.setText(info.getVersion_name());
                    updateItemView.setTag(info);
                    ViewUtils.setVisibility(updateItemView, R.id.new_version_layout, View.VISIBLE);
                } else {
                    ViewUtils.setVisibility(updateItemView, R.id.new_version_layout, View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.torneren.V3.R.id.head_left_button:
                forwardToParent(SettingContentFragment.PAGE_MAIN);
                break;
            case R.id.setting_update_verdion_app:
                // The tag is null unless refreshVersionInfo parsed an update, and startAppUpdate
                // treats null as up to date.
                UpdateInfoEntity.UpdateInfo info = (UpdateInfoEntity.UpdateInfo) v.getTag();
                startAppUpdate(v.getContext(), info);
                break;
        }
    }

    private void startAppUpdate(Context context, UpdateInfoEntity.UpdateInfo info) {
        if (info != null) {
            // Type 1 makes UpdateInfoActivity and UpdateInfoLoader treat the record as the app's
            // own update, with the installed version name as the current version.
            ManufacturerVersionEntity entity = new ManufacturerVersionEntity();
            entity.setType(1);
            entity.setVersion(ScreenUtils.getVersionName(context));
            entity.setUpdateInfo(info);
            openUpdateInfo(entity);
        } else {
            TopToast.showRes(R.string.setting_update_version_newest, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ManufacturerVersionEntity entity = (ManufacturerVersionEntity) parent.getItemAtPosition(position);
        // The item is the adapter's own record, so setting its type also changes the listed
        // object.
        if (entity != null && entity.getUpdateInfo() != null) {
            entity.setType(2);
            openUpdateInfo(entity);
        } else {
            TopToast.showRes(R.string.setting_update_version_newest, true);
        }
    }

    private void openUpdateInfo(ManufacturerVersionEntity info) {
        Intent intent = new Intent(getActivity(), UpdateInfoActivity.class);
        // The entity travels as a serializable extra and is read back by UpdateInfoActivity with
        // getSerializableExtra under the same key.
        intent.putExtra(UpdateInfoActivity.EXTRA_UPDATE_INFO, info);
        startActivity(intent);
    }
}
