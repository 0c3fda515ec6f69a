/*
 * Lists the files stored on the recorder device, loaded through the MediaFileLoader singleton, and
 * deletes or queues downloads for the selected ones. onActivityCreated registers this fragment as
 * a loader listener under its page name and registers a receiver for ACTION_REFRESH_LIST; loadTab
 * asks the loader for a type, and onListLoaded stores the answer and posts message 8 so
 * updateListView rebinds the grid on the handler's thread. Device traffic also goes through
 * uiHandler: outgoing control messages as message 1, replies from onIOCtrlReturn as message 2. A
 * delete runs deleteTask on DownloadQueue, collects refusals in deleteRefused, and one second
 * later onDeleteFinished either reloads from the device or removes the files from the local list.
 */
package com.torneren.V3.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torneren.V3.R;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.media.loader.MediaFileLoader;
import com.torneren.V3.model.X1File;
import com.torneren.V3.recorder.RecorderShowFragment;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.DownloadQueue;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.TopToast;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class MediaDevFileFragment extends AbsMediaFileFragment implements MediaFileLoader.MediaListListener {

    public static final int MAX_FILE_COUNT = 100;
    /**
     * Broadcast action that makes a registered instance reload its current tab.
     */
    public static final String ACTION_REFRESH_LIST = "refresh_list_filter";
    private static final String TAG = "MediaDevFileFragment";

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * fragment; every view change and outgoing device message in this class passes through it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                    break;
                case 2:
                    handleIOCtrlReturn((IOCtrlReturnMsg) msg.obj);
                    break;
                case 5://delete success.
                    onDeleteFinished();
                    break;
                case 7:
                    //show toast.
                    TopToast.showText((String) msg.obj, msg.arg1 == 1 ? true : false);
                    break;
                case 8:
                    updateListView();
                    break;
            }
        }
    };

    /**
     * Stays null until onActivityCreated registers it; unregisterRefreshReceiver checks for that.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Set when the recorder answers a delete with a value other than 0 (41005).
     */
    private boolean deleteRefused = false;

    /**
     * Runs on DownloadQueue, not the main thread; each message is handed to uiHandler to send.
     * selectedFiles must stay unchanged until onDeleteFinished runs.
     */
    private Runnable deleteTask = new Runnable() {
        @Override
        public void run() {
            //执行删除
            for (X1File f : selectedFiles) {
                // Null entries are skipped; a null location would fail at getBytes.
                if (f != null) {
                    final String remotePath = f.getLocation();
                    try {
                        byte[] bytes = remotePath.getBytes("UTF-8");
                        // One message per file, addressed with the device session id and carrying
                        // the UTF-8 path packed by AW_cdr_handle_file.
                        IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.device.getSid(),
                                41004,
                                UNIOCtrlDefs.AW_cdr_handle_file.combindContent(bytes),
                                UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize());
                        sendIOCtrlMessage(msg);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The outcome is taken after one second; a refusal (41005) has arrived by then.
            uiHandler.sendEmptyMessageDelayed(5, 1000);
        }
    };

    private MediaFileLoader mediaFileLoader;

    public MediaDevFileFragment() {
        // The same singleton that loadTab later fetches again, kept here to add the listener.
        mediaFileLoader = MediaFileLoader.getInstance();
    }

    /**
     * Pass REQUEST_CODE_PHOTO for a photo tab; any other value gives the normal video tab.
     */
    public static MediaDevFileFragment newInstance(int type) {
        MediaDevFileFragment fragment = new MediaDevFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FILE_TYPE_KEY, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupLoadingLayout(TornerenLoadingLayout loadingLayout) {
        if ( loadingLayout != null ) {
            loadingLayout.setErrorImageResource(R.mipmap.icon_recorder_file_empty);
            loadingLayout.setErrorTipsResource(R.string.file_list_empty_for_recorder);
        }
    }

    /**
     * Clears in place when a list exists, which empties whatever list object onListLoaded last
     * stored.
     */
    private void resetFileList() {
        if (allFiles == null) {
            allFiles = ListFactory.newArrayList();
        } else {
            allFiles.clear();
        }
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadTab(fileType);
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_REFRESH_LIST);
        // Registered on the activity, so it needs getActivity() to be non-null, as it is in
        // onActivityCreated; onDestroy unregisters it.
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        if ( refreshReceiver != null ) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    public void loadTab(int type) {
        // Loads only when offline mode is off, the device is initialised, and its capacity is
        // unknown (null device) or above zero. Example: a reported total of 0 takes the else
        // branch, which empties the grid, stops refreshing and shows the empty layout.
        if (!CCGlobal.isOffLineMode && CCGlobal.isInitDevice &&
                (CCGlobal.device == null || CCGlobal.device.getTotal() > 0 )) {
            // The loading layout is shown only when switching type or when nothing is listed, so a
            // pull-to-refresh on a filled grid keeps the grid visible.
            if (fileType != type || isAdapterEmpty()) {
                showLoading();
            }
            // Set before the request so onListLoaded accepts only answers for the new type.
            fileType = type;
            MediaFileLoader.getInstance().loadTab(type);
        } else {
            if (adapter != null) {
                adapter.clearItems();
            }
            resetFileList();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
            showEmpty();
        }
    }

    /**
     * Runs on the handler thread via message 8. An empty result shows an error layout with a null
     * retry listener and disables refresh; a non-empty one shows the grid and enables refresh.
     */
    private void updateListView() {
        adapter.replaceItems(allFiles);
        refreshLayout.setRefreshing(false);
        if (CollectionUtils.isEmpty(allFiles)) {
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.showErrorWithRetry(null);
            gridView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        } else {
            gridView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            refreshLayout.setEnabled(true);
        }
    }

    @Override
    protected void deleteSelectedFiles() {
        // Starts deleting the selected files on the device.
        if (!CollectionUtils.isEmpty(selectedFiles)) {
            // Cleared before the task starts so a refusal from an earlier delete is not counted
            // again.
            deleteRefused = false;
            DownloadQueue.execute(deleteTask);
        }
    }

    @Override
    protected void onBottomLeftClick() {
        if (!CollectionUtils.isEmpty(selectedFiles)) {
            // Files are queued in descending name order.
            Collections.sort(selectedFiles, nameComparator);
            if (checkStorageEnough()) {
                MediaDownloadManager.getInstance().addFiles(selectedFiles);
                TopToast.showRes(R.string.file_add_to_download_list, true);
            }
            // The selection is cleared whether or not storage sufficed, so a refused download must
            // be selected again.
            selectedFiles.clear();
        }
    }

    /**
     * Adds sizes one by one and fails once the running total reaches available bytes minus the
     * reserve. Example: 600 MB free and files of 300 MB and 250 MB give 550 MB at the second file,
     * which is at least 500 MB, so false. The loop keeps going, queueing the toast again for each
     * later file still over the limit.
     */
    private boolean checkStorageEnough() {
        long totalSize = 0;
        boolean isEnough = true;
        for (int i = 0; i < selectedFiles.size(); i++) {
            totalSize += selectedFiles.get(i).getSize();
            // keep 100 MB of free space in reserve
            if (totalSize >= CollectionUtils.getPhoneAvailBytes() - 104857600L) {
                showToast(getString(R.string.file_download_fail_storage_unenough), false);
                isEnough = false;
            }
        }
        return isEnough;
    }

    private void onDeleteFinished() {
        // A refused delete keeps the files: the list is read again from the recorder.
        if (deleteRefused) {
            resetSelection();
            TopToast.showRes(R.string.file_delete_fail, false);
            notifyParentFragment();
            loadTab(fileType);
            return;
        }
        // removeAll must run before resetSelection, which empties selectedFiles; the empty layout
        // is shown once the last file is gone.
        if (!CollectionUtils.isEmpty(allFiles)) {
            allFiles.removeAll(selectedFiles);
            if ( allFiles.size() == 0 ) {
                showEmpty();
            }
            adapter.replaceItems(allFiles);
        }
        // Success is reported when no refusal arrived within the delay, not from a positive reply
        // for each file.
        resetSelection();
        TopToast.showRes(R.string.file_delete_success, true);
        notifyParentFragment();
    }

    /**
     * Posts a message to the UI handler, which sends it to the device.
     *
     * @param msg
     */
    private void sendIOCtrlMessage(IOCtrlMessage msg) {
        // A null message is ignored; the actual send happens on the handler's thread, not on
        // DownloadQueue.
        if (msg != null) {
            Message tm = uiHandler.obtainMessage();
            tm.obj = msg;
            tm.what = 1;
            tm.sendToTarget();
        }
    }

    /**
     * Call this method to get response from service.
     *
     * @param msg
     */
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        Message message = uiHandler.obtainMessage();
        message.what = 2;
        message.obj = msg;
        message.sendToTarget();
    }


    private void handleIOCtrlReturn(IOCtrlReturnMsg msg) {
        // Reply types not listed here are ignored.
        switch (msg.getIOCTRLType()) {
            case 41003:
                // Stores the reported capacity on the shared device, which loadTab's capacity
                // condition reads on later loads.
                UNIOCtrlDefs.AW_cdr_tf_capacity resp = new UNIOCtrlDefs.AW_cdr_tf_capacity(msg.getData());
                CCGlobal.device.setRemain(resp.remain);
                CCGlobal.device.setTotal(resp.total);
                checkDeviceCapacity();
                break;
            case 41005:
                // Only a non-zero value sets the flag and a zero never clears it, so one refusal
                // among several files marks the whole batch refused.
                if (new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData()).value != 0) {
                    deleteRefused = true;
                }
                break;
            case 41069:
                // Zero shows the empty layout; otherwise the tab reloads if nothing is listed, or
                // simply reveals the existing grid.
                UNIOCtrlDefs.AW_cdr_cmd_resp res = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                if (res.value == 0) {
                    showEmpty();
                } else if (isAdapterEmpty()) {
                    loadTab(fileType);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void checkDeviceCapacity() {
        // A total of zero or less drops the list and shows the empty layout.
        if ( CCGlobal.device.getTotal() <= 0 ) {
            resetFileList();
            showEmpty();
        }
    }

    /**
     * Show toast to the user.
     *
     * @param message
     * @param success
     */
    private void showToast(String message, boolean success) {
        // The toast is only posted when RecorderShowFragment.portrait is true; otherwise the
        // message is dropped.
        if (RecorderShowFragment.portrait) {
            Message msg = uiHandler.obtainMessage();
            msg.what = 7;
            msg.obj = message;
            msg.arg1 = success ? 1 : 0;
            msg.sendToTarget();
        }
    }

    @Override
    protected boolean isLocalFile() {
        return false;
    }

    @Override
    protected String getPageName() {
        // Video types 0 to 2 give "MediaDevFileFragment_video" and TYPE_PHOTO gives
        // "MediaDevFileFragment_photo"; the same string is the loader listener key.
        return TAG + (fileType < TYPE_PHOTO ? "_video" : "_photo");
    }

    @Override
    public void onListLoaded(int type, List<X1File> list) {
        // Lists for other types are ignored; the list is stored by reference, and the adapter is
        // touched only later on the handler's thread.
        if (type == fileType) {
            allFiles = list;
            uiHandler.sendEmptyMessage(8);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has run by now, so adapter exists; the listener key uses the fileType fixed
        // in onCreate.
        super.onActivityCreated(savedInstanceState);
        registerRefreshReceiver();
        mediaFileLoader.addListener(getPageName(), this);
        adapter.setDownloadIconVisible(true);
        resetFileList();
    }

    @Override
    public void onDestroy() {
        unregisterRefreshReceiver();
        super.onDestroy();
    }
}
