/*
 * Shows the storage page: SD-card total, free space and a used-space bar from CCGlobal.device,
 * phone storage from CollectionUtils, a cache-size item and a format item. refresh fills both
 * storage views and starts CacheSizeTask. Tapping the cache item runs ClearCacheTask, which shows
 * a loading dialog, clears the cache off the UI thread and then queries the size again. Formatting
 * goes through a confirm dialog that stops downloads and sends command 40991. Device replies
 * arrive through handleSettingMessage what 0 into handleIOCtrlReply, which updates the device's
 * capacity fields and redraws the SD views; what 3 closes the loading dialog.
 */
package com.torneren.V3.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.os.AsyncTaskCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.SettingItemView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

/**
 * 存储设置
 */
public class StorageSettingFragment extends BaseSettingFragment {
    private static final String TAG = "SettingStorageFragment";

    private TextView sdTotalText;
    private TextView sdAvailText;
    private ProgressBar sdProgressBar;
    private TextView phoneAvailText;
    private ProgressBar phoneProgressBar;

    private ConfirmDialog confirmDialog;
    private ConfirmLoadingDialog loadingDialog;

    private SettingItemView cacheItemView;

    /**
     * Holds the last started size query, so a new query can cancel one that is still running.
     */
    private CacheSizeTask cacheSizeTask;

    private ClearCacheTask clearCacheTask;

    /**
     * Set in onActivityCreated, so showFormatConfirm depends on that having run before any click.
     */
    private MediaDownloadManager downloadManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_storage, container, false);

        TornerenHeadView headView = ViewUtils.findView(view, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_group_storage);
        headView.setLeftClickListener(this);

        sdTotalText = ViewUtils.findView(view, R.id.sd_storage_total_text);
        sdAvailText = ViewUtils.findView(view, R.id.sd_storage_avail_text);
        sdProgressBar = ViewUtils.findView(view, R.id.sd_storage_progressBar);

        TextView phoneTotalText = ViewUtils.findView(view, R.id.phone_storage_total_text);
        String phoneTotal=CollectionUtils.formatPhoneTotal(getActivity());
        phoneTotalText.setText(getString(R.string.setting_storage_phone_total, phoneTotal));
        phoneAvailText= ViewUtils.findView(view, R.id.phone_storage_avail_text);
        phoneProgressBar=ViewUtils.findView(view,R.id.phone_storage_progressBar);
        // The phone bar counts kilobytes so the long byte total fits in an int: 64 GiB is
        // 68,719,476,736 bytes, which gives a max of 67,108,864.
        phoneProgressBar.setMax((int) (CollectionUtils.getPhoneTotalBytes() / 1024));

        ViewUtils.setClickListener(view, R.id.setting_storage_format_item, this);

        cacheItemView=ViewUtils.findView(view, R.id.cache_item_view);
        cacheItemView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //初始化逻辑
        downloadManager = MediaDownloadManager.getInstance();
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void refresh() {
        updateStorageInfo(true);
        phoneAvailText.setText(getString(R.string.setting_storage_avail,CollectionUtils.formatPhoneAvail(getActivity())));
        // This bar's progress is the available space, while the SD bar shows the used space.
        phoneProgressBar.setProgress((int) (CollectionUtils.getPhoneAvailBytes() / 1024));

        loadCacheSize();
    }


    /**
     * isSetting is true only from refresh, where it resets the SD views to zero when offline or
     * without a device. The reply handlers pass false, so a reply never clears them.
     */
    private void updateStorageInfo(boolean isSetting) {
        if (!CCGlobal.isOffLineMode && CCGlobal.device != null) {
            long total = CCGlobal.device.getTotal();
            long remain = CCGlobal.device.getRemain();
            //更新UI
            sdTotalText.setText(getString(R.string.setting_storage_sd_total, CCGlobal.getFileSizeInM2G(total)));
            // The label shows the remaining space; the bar below shows the used space.
            sdAvailText.setText(getString(R.string.setting_storage_avail, CCGlobal.getFileSizeInM2G(remain)));
            sdProgressBar.setMax((int) total);
            // Progress is the used space: total 1000 and remain 250 give 750 of 1000, a bar 75%
            // full. Both values are cast from long to int.
            sdProgressBar.setProgress((int) (total - remain));
        }else {
            if(isSetting) {
                sdTotalText.setText(getString(R.string.setting_storage_sd_total, "0.00GB"));
                sdAvailText.setText(getString(R.string.setting_storage_avail, "0.00GB"));
                sdProgressBar.setMax(100);
                sdProgressBar.setProgress(0);
            }
        }
    }

    //查询缓存大小
    private void loadCacheSize(){
        // The previous query is cancelled first so two results cannot race to set the label.
        cancelTask(cacheSizeTask);
        cacheSizeTask =new CacheSizeTask();
        AsyncTaskCompat.executeParallel(cacheSizeTask);
    }

    private class CacheSizeTask extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... voids) {
            return computeCacheSizeInBackground(voids);
        }

        @Override
        protected void onPostExecute(String s) {
            onCacheSizeComputed(s);
        }

        protected String computeCacheSizeInBackground(Void... params) {
            MediaDownloadManager downloadManager = MediaDownloadManager.getInstance();
            // Runs on a worker thread; CacheCleaner builds the size string and is told whether
            // downloads are active.
            return CacheCleaner.getCacheSize(downloadManager.hasDownloads());
        }

        protected void onCacheSizeComputed(String cacheSize){
            super.onPostExecute(cacheSize);
            // An empty result leaves the previous label in place.
            if(StringUtils.isEmpty(cacheSize)) {
                return;
            }
            if(cacheItemView!=null){
                cacheItemView.setSettingItemValue(cacheSize);
            }
        }
    }

    private void cancelTask(AsyncTask<?,?,?> task){
        // Only a task in RUNNING state is cancelled; a pending or finished task is left alone.
        // cancel(true) may interrupt the worker thread.
        if(task!=null&&task.getStatus()==AsyncTask.Status.RUNNING){
            task.cancel(true);
        }
    }

    private void startClearCache(){
        cancelTask(clearCacheTask);
        clearCacheTask=new ClearCacheTask();
        AsyncTaskCompat.executeParallel(clearCacheTask);
    }

    private class ClearCacheTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work, so the dialog is
            // visible for the whole clear.
            showLoadingDialog(R.string.setting_storage_clear_cache);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return clearCacheInBackground(voids);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onClearCacheFinished(aVoid);
        }

        protected Void clearCacheInBackground(Void... params){
            MediaDownloadManager downloadManager=MediaDownloadManager.getInstance();
            boolean downloading = downloadManager.hasDownloads();
            // The active-download flag is passed to CacheCleaner, as in the size query.
            CacheCleaner.clearCache(downloading);
            return null;
        }

        protected void onClearCacheFinished(Void aVoid){
            super.onPostExecute(aVoid);
            // After clearing, the size is queried again so the item shows the new value. The
            // success toast always follows, because clearCacheInBackground reports no result.
            loadCacheSize();
            dismissLoadingDialog();
            TopToast.showRes(R.string.setting_storage_clear_cache_success,true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
                forwardToParent(SettingContentFragment.PAGE_MAIN);
                break;
            case R.id.setting_storage_format_item:
                if (checkDeviceReady()) {
                    // A total of zero or less shows the card-removed toast instead of the confirm
                    // dialog.
                    if (CCGlobal.device.getTotal() <= 0) {
                        TopToast.showRes(R.string.setting_storage_TF_removed, false);
                    } else {
                        showFormatConfirm();
                    }
                }
                AnalyticsEvents.onEvent(getContext(), "click_set_storage_format_event");
                break;
            case R.id.cache_item_view:
                startClearCache();
                break;
        }
    }

    @Override
    protected void handleSettingMessage(Message msg) {
        switch (msg.what) {
            case 0:
                handleIOCtrlReply((IOCtrlReturnMsg) msg.obj);
                break;
            case 1:
                UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                break;
            // what 3 is the delayed message posted when a 40992 reply arrives.
            case 3:
                dismissLoadingDialog();
                break;
        }

    }

    private void showFormatConfirm() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        // The download state is read when the dialog opens, to pick the warning text, and read
        // again on confirm, to decide whether to stop all downloads.
        boolean downloading = downloadManager.hasDownloads();
        confirmDialog.show();
        confirmDialog.setContentText(downloading ? R.string.setting_sure_format_by_downloading : R.string.setting_sure_format_card);
        // New listeners are set on each show, replacing the previous ones on the reused dialog.
        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (downloadManager.hasDownloads()) {
                    downloadManager.stopAll();
                }
                showLoadingDialog(R.string.formating_device);
                // The loading dialog opened here stays up until the handler receives what 3.
                sendSetCommand(40991, 1);
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
    }

    private void showLoadingDialog(int resId) {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(getActivity());
        }
        // The dialog is not cancelable, so only dismissLoadingDialog closes it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        loadingDialog.setMessage(resId);
    }

    private void dismissLoadingDialog(){
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * 处理IOCtrl回复
     */
    private void handleIOCtrlReply(IOCtrlReturnMsg aw_cmd_resp) {
        int ioctrlType = aw_cmd_resp.getIOCTRLType();
        // The dismissal is scheduled before the connected check, so the loading dialog closes
        // after one second even when the rest of the reply is ignored.
        if (ioctrlType == 40992) {
            //发送延时
            handler.sendEmptyMessageDelayed(3, 1000);
        }
        if (connected && CCGlobal.device != null) {
            switch (ioctrlType) {
                case 40992:
                    UNIOCtrlDefs.AW_cdr_cmd_resp aw_cdr_cmd_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(aw_cmd_resp.getData());
                    // Only value 0 counts as a finished format; any other value leaves the views
                    // as they are, apart from the dialog closing.
                    if (aw_cdr_cmd_resp.value == 0) {
                        onFormatFinished();
                    }
                    break;
                case 41003:
                    UNIOCtrlDefs.AW_cdr_tf_capacity aw_cdr_tf_capacity = new UNIOCtrlDefs.AW_cdr_tf_capacity(aw_cmd_resp.getData());
                    // The capacity reply writes both fields to the shared device before the
                    // redraw.
                    CCGlobal.device.setRemain(aw_cdr_tf_capacity.remain);
                    CCGlobal.device.setTotal(aw_cdr_tf_capacity.total);
                    //更新UI
                    updateStorageInfo(false);
                    break;
                case 41069:
                    UNIOCtrlDefs.AW_cdr_cmd_resp cardResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(aw_cmd_resp.getData());
                    // Value 0 zeroes total and remain, so the format item then shows the
                    // card-removed toast.
                    if (cardResp.value == 0) {
                        //赋值remain
                        CCGlobal.device.setRemain(0);
                        CCGlobal.device.setTotal(0);
                        updateStorageInfo(false);
                    }
                    break;
            }

        }
    }

    private void onFormatFinished() {
        //格式化完成后
        CCGlobal.device.setRemain(CCGlobal.device.getTotal());
        updateStorageInfo(false);

        Intent intent = new Intent("refresh_list_filter");
        getContext().sendBroadcast(intent);
    }

}
