/*
 * Shows the download queue kept by MediaDownloadManager and lets the user pick queued files and
 * remove them. While resumed, the screen is registered as a manager listener under TAG, so list
 * changes, progress and low-storage events flow back into the adapter and toasts; onPause
 * unregisters it. An edit mode, toggled from the header's right view, shows the bottom bar and the
 * checkboxes. Selection is kept both as the selected flag on each X1File and in selectedFiles;
 * selectAll, deselectAll, clearSelection and onItemClick update both together. Removing a
 * selection that holds the file now downloading asks for confirmation first.
 */
package com.torneren.V3.media.download;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.meltelin.un.tool.download.UNDLTool;

import java.util.List;

public class MediaDownloadActivity extends TornerenBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MediaDownloadManager.DownloadListener {

    /**
     * Key passed to addListener in onResume and to removeListener in onPause, so the two calls
     * must use the same value.
     */
    private static final String TAG = MediaDownloadActivity.class.getName();

    private TornerenHeadView headView;
    private ListView listView;
    private TornerenLoadingLayout loadingLayout;
    private MediaDownloadAdapter adapter;
    private Button selectButton;
    private MediaDownloadManager downloadManager;

    /**
     * Drives the select button: it is set true by selectAll and false by deselectAll, and the
     * button calls whichever one it does not name.
     */
    private boolean allSelected = false;
    private boolean editMode = false;
    /**
     * Files chosen in edit mode; the list is handed straight to the manager's removeFiles, which
     * drops matching entries from its queue by equals.
     */
    private List<X1File> selectedFiles;
    private ConfirmDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_download);
        initViews();
        // Creates the empty selection list before any click can reach onItemClick or
        // onDeleteClick.
        resetSelectedFiles();
        downloadManager = MediaDownloadManager.getInstance();
    }

    private void initViews() {
        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.file_download_list);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);

        listView = ViewUtils.findView(this, R.id.download_listview);
        adapter = new MediaDownloadAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);

        selectButton = ViewUtils.findView(this, R.id.file_select_button);
        selectButton.setOnClickListener(this);
        ViewUtils.setClickListener(this, R.id.file_delete_button, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the refresh and the queue kick, so list changes that the kick causes
        // (skipped or dropped files) reach this screen.
        downloadManager.addListener(TAG, this);
        refreshList(downloadManager.getDownloadList());
        // Does nothing when a download is already current or the queue is empty.
        downloadManager.startNextDownload();
        UNDLTool.getInstance().onResumeDownload();
    }

    private void refreshList(List<X1File> files) {
        // For an empty or null list, the edit entry and bottom bar are hidden and the empty layout
        // replaces the list.
        if (CollectionUtils.isEmpty(files)) {
            headView.hideRightView();

            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.showEmptyLayout();
            listView.setVisibility(View.GONE);

            ViewUtils.setVisibility(this, R.id.download_bottom_layout, View.GONE);
        } else {
            headView.setRightDetail(R.string.file_download_edit);
            loadingLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.replaceItems(files);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        downloadManager.removeListener(TAG);
    }

    @Override
    public void onListChanged(List<X1File> files) {
        // Drops selections that are no longer queued, so a later delete only names files still in
        // the list; an empty incoming list leaves the selection as it is.
        if (!CollectionUtils.isEmpty(files) && !CollectionUtils.isEmpty(selectedFiles)) {
            selectedFiles.retainAll(files);
        }
        refreshList(files);
    }

    @Override
    public void onProgressChanged(String fileName, float progress, float speed) {
        if (null != adapter) {
            String speedStr = formatSpeed(speed);
            adapter.setProgress(fileName, progress, speedStr);
        }
    }

    @Override
    public void onStorageInsufficient() {
        TopToast.showRes(R.string.file_download_storage_unenough, false);
    }

    /**
     * Speeds of 1024 or more are divided by 1024 and shown with the M format, e.g. 1536 becomes
     * 1.5; smaller values go to the KB format unchanged.
     */
    private String formatSpeed(float speed) {
        if (speed >= 1024f) {
            return getString(R.string.file_download_speed_M, speed / 1024f);
        }
        return getString(R.string.file_download_speed_KB, speed);
    }

    /**
     * Only resets the selection list; clearSelection relies on this.
     */
    private void resetSelectedFiles() {
        if (null == selectedFiles) {
            selectedFiles = ListFactory.newArrayList();
        } else {
            selectedFiles.clear();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left_button:
                onBackClick();
                break;
            case R.id.head_right_tv:
                onEditClick();
                break;
            case R.id.file_select_button:
                if (allSelected) {
                    deselectAll();
                } else {
                    selectAll();
                }
                break;
            case R.id.file_delete_button:
                onDeleteClick();
                break;
        }
    }

    private void onBackClick() {
        if (editMode) {
            exitEditMode();
        } else {
            finish();
        }
    }

    private void selectAll() {
        // Marks every queued file selected and copies the whole list into selectedFiles; a null
        // list leaves the button, the flags and the selection unchanged.
        List<X1File> downloadList = downloadManager.getDownloadList();
        if (null != downloadList) {
            for (X1File info : downloadList) {
                info.setSelected(true);
            }
            selectedFiles.clear();
            selectedFiles.addAll(downloadList);
            selectButton.setText(R.string.file_download_not_select_all);
            adapter.replaceItems(downloadList);
            allSelected = true;
        }
    }

    private void deselectAll() {
        List<X1File> downloadList = downloadManager.getDownloadList();
        if (null != downloadList) {
            for (X1File info : downloadList) {
                info.setSelected(false);
            }
            selectedFiles.clear();
            selectButton.setText(R.string.file_download_select_all);
            adapter.replaceItems(downloadList);
            allSelected = false;
        }
    }

    /**
     * True only when a download is current and that file is in the selection, the one case where
     * removal stops a running download.
     */
    private boolean isCurrentSelected() {
        X1File currentFile = downloadManager.getCurrentFile();
        return null != currentFile &&
                selectedFiles.contains(currentFile);
    }

    private void onDeleteClick() {
        // With nothing selected only a toast appears. If the running file is selected the dialog
        // asks first; otherwise the files are removed at once and edit mode ends.
        if (CollectionUtils.isEmpty(selectedFiles)) {
            TopToast.showRes(R.string.file_delete_list_empty, false);
        } else {
            if (isCurrentSelected()) {
                showCancelDialog();
            } else {
                downloadManager.removeFiles(selectedFiles);
                exitEditMode();
            }
        }
    }

    /**
     * clearSelection runs before setEditMode(false), so the adapter's redraw shows every checkbox
     * unchecked.
     */
    private void exitEditMode() {
        headView.setRightDetail(R.string.file_download_edit);
        ViewUtils.setVisibility(this, R.id.download_bottom_layout, View.GONE);
        clearSelection();
        adapter.setEditMode(false);
        editMode = false;
    }

    private void enterEditMode() {
        headView.setRightDetail(R.string.file_select_cancel);
        ViewUtils.setVisibility(this, R.id.download_bottom_layout, View.VISIBLE);
        adapter.setEditMode(true);
        editMode = true;
    }

    private void onEditClick() {
        // With an empty queue, edit mode is forced off and the header reset without touching the
        // selection or the bottom bar.
        if (CollectionUtils.isEmpty(downloadManager.getDownloadList())) {
            editMode = false;
            headView.setRightDetail(R.string.file_download_edit);
            TopToast.showRes(R.string.file_downloading_list_empty, false);
        } else {
            if (editMode) {
                exitEditMode();
            } else {
                enterEditMode();
            }
            // The analytics event is sent only when the mode actually toggles.
            AnalyticsEvents.onEvent(this, "click_edit_download_event");
        }
    }

    private void clearSelection() {
        resetSelectedFiles();
        List<X1File> downloadList = downloadManager.getDownloadList();
        if (null != downloadList) {
            for (X1File info : downloadList) {
                info.setSelected(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks outside edit mode are ignored.
        if (editMode) {
            X1File info = (X1File) adapterView.getItemAtPosition(i);
            if (null == selectedFiles) {
                selectedFiles = ListFactory.newArrayList();
            }
            // Toggles both the item's flag and its membership in selectedFiles, then redraws so
            // the checkbox follows.
            if (info.isSelected()) {
                info.setSelected(false);
                selectedFiles.remove(info);
            } else {
                info.setSelected(true);
                selectedFiles.add(info);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean superBack = true;
        // Back in edit mode only leaves edit mode and returns false without calling super; any
        // other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
            exitEditMode();
            superBack = false;
        }
        return superBack ? super.onKeyDown(keyCode, event) : false;
    }

    private void showCancelDialog() {
        // One dialog is created lazily and reused; its listeners are set again on each show.
        if (null == confirmDialog) {
            confirmDialog = new ConfirmDialog(MediaDownloadActivity.this);
        }
        confirmDialog.show();
        // Not cancelable, so it closes only through the confirm or cancel button.
        confirmDialog.setCancelable(false);
        confirmDialog.setContentText(R.string.file_download_cancel_tips);

        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                // Confirm removes the selection including the running file, which makes the
                // manager call exitDownload on the tool.
                downloadManager.removeFiles(selectedFiles);
                exitEditMode();
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel removes nothing and just leaves edit mode, which also clears the
                // selection.
                confirmDialog.dismiss();
                exitEditMode();
            }
        });
    }
}
