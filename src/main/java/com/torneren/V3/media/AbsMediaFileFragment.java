/*
 * Shows one tab of media files in a sticky-header grid and sends each tap either to selection (in
 * edit mode) or to a photo or video viewer. fileType is fixed in onCreate from the arguments, and
 * the subclass's loadTab is called with it from onResume, when the tab becomes visible with an
 * empty adapter, on pull-to-refresh and on any RESULT_OK from a viewer. Selection is held twice,
 * as membership in selectedFiles and as each X1File's editing flag, and toggleSelection keeps the
 * two in step. The parent MediaFileContentFragment is told the selected count and the select-all
 * label through updateSelectTitle. showLoading and showEmpty use views found in onCreateView, so
 * they need it to have run first.
 */
package com.torneren.V3.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torneren.V3.AppConfig;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.R;
import com.torneren.V3.media.view.ShowPhotosActivity;
import com.torneren.V3.media.view.ShowVideoActivity;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.Comparator;
import java.util.List;

/**
 * Base for media grid tabs: loading/empty layouts, edit-mode selection, and opening photos or
 * videos. Subclasses supply loading and the actions behind deleteSelectedFiles and onBottomLeftClick.
 */
public abstract class AbsMediaFileFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    /**
     * These codes are used both as startActivityForResult request codes and as the FILE_TYPE_KEY
     * argument value that onCreate checks.
     */
    public static final int REQUEST_CODE_PHOTO = 0x1001;
    public static final int REQUEST_CODE_VIDEO = 0x1002;
    /**
     * Tab types handed to loadTab; the three video kinds are below TYPE_PHOTO, so one comparison
     * tells video from photo.
     */
    protected static final int TYPE_VIDEO_NORMAL = 0;
    protected static final int TYPE_VIDEO_WONDERFUL = 1;
    protected static final int TYPE_VIDEO_EVENT = 2;
    protected static final int TYPE_PHOTO = 3;
    protected static final String FILE_TYPE_KEY = "AbsMediaFileFragment.file.type";

    protected SwipeRefreshLayout refreshLayout;
    protected StickyGridHeadersGridView gridView;
    protected MediaFileAdapter adapter;
    protected TornerenLoadingLayout loadingLayout;
    /**
     * Full list for the tab; openFile publishes it to AppConfig.x1Files so the photo viewer can
     * index it by grid position.
     */
    protected List<X1File> allFiles;
    /**
     * Created lazily by toggleSelection or resetSelection; getSelectedCount counts null as zero.
     */
    protected List<X1File> selectedFiles;
    protected int fileType = TYPE_VIDEO_NORMAL;
    /**
     * Orders by name in descending order, e.g. "b" before "a", because rhs is compared to lhs; a
     * null on either side counts as equal.
     */
    protected Comparator<X1File> nameComparator = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareFiles((X1File) lhs, (X1File) rhs);
        }

        public int compareFiles(X1File lhs, X1File rhs) {
            if (lhs != null && rhs != null) {
                return rhs.getName().compareTo(lhs.getName());
            }
            return 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to REQUEST_CODE_VIDEO, so only an explicit
            // REQUEST_CODE_PHOTO turns the tab into TYPE_PHOTO.
            final int type = getArguments().getInt(FILE_TYPE_KEY, REQUEST_CODE_VIDEO);
            if (type == REQUEST_CODE_PHOTO) {
                fileType = TYPE_PHOTO;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_media_file_list, container, false);
        refreshLayout = ViewUtils.findView(view, R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.color_torneren_blue, R.color.color_torneren_red,
                R.color.color_torneren_green);
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh starts disabled; the subclass enables it once a load produces a
        // non-empty list.
        refreshLayout.setEnabled(false);
        gridView = ViewUtils.findView(view, R.id.file_gird_view);
        adapter = new MediaFileAdapter(getActivity());
        gridView.setAdapter(adapter);

        loadingLayout = ViewUtils.findView(view, R.id.file_loading_view);
        // Hook for subclasses to style the loading layout; it runs after the view is found and
        // before any load can show it.
        setupLoadingLayout(loadingLayout);

        // Universal Image Loader pauses image loading while the grid scrolls and while it flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));
        gridView.setOnItemClickListener(this);
        return view;
    }

    protected void setupLoadingLayout(TornerenLoadingLayout loadingLayout) {
    }

    /**
     * Casts the parent to MediaFileContentFragment; with no parent nothing happens, and
     * refreshList is asked for only on local-file tabs.
     */
    protected void notifyParentFragment() {
        final MediaFileContentFragment fileContentFragment = (MediaFileContentFragment) getParentFragment();
        if (fileContentFragment != null) {
            fileContentFragment.dismissLoading();
            if (isLocalFile()) {
                fileContentFragment.refreshList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // needRefresh is not declared in this class.
        if (needRefresh) {
            loadTab(fileType);
        }
        // The adapter is null until onCreateView has run.
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // isAdded keeps a load from starting before attachment, and the empty check keeps a
            // filled tab from reloading each time it is swiped back into view.
            if (isAdded() && isAdapterEmpty()) {
                loadTab(fileType);
            }
        }
    }

    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showLoading();
    }

    protected void showEmpty() {
        gridView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showEmptyLayout();
    }

    protected abstract void loadTab(int tabType);

    protected abstract void deleteSelectedFiles();

    protected abstract void onBottomLeftClick();

    protected abstract boolean isLocalFile();

    /**
     * 设置或取消编辑状态
     */
    protected void setEditMode(boolean enable) {
        // Leaving edit mode empties the list but leaves the files' editing flags alone; cancelEdit
        // is the path that clears those flags.
        if (!enable) {
            if (!CollectionUtils.isEmpty(selectedFiles)) {
                selectedFiles.clear();
            }
        }
        adapter.setEditMode(enable);
    }

    /**
     * Refresh the adapter.
     */
    public void refreshAdapter() {
        if ( adapter != null ) {
            adapter.notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        return selectedFiles == null ? 0 : selectedFiles.size();
    }

    /**
     * 取消编辑模式的时候清空状态
     */
    public void resetSelection() {
        // Clearing in place keeps the list object that getSelectedFiles handed out, so earlier
        // callers also see it empty.
        if (selectedFiles != null) {
            selectedFiles.clear();
        } else {
            selectedFiles = ListFactory.newArrayList();
        }
        // force makes the label read "select all" even when the count of 0 equals an empty list's
        // size.
        updateSelectTitle(0, true);
    }

    /**
     * Nothing is sent when there is no parent or allFiles is empty. Example: with 5 files,
     * selecting the fifth gives count 5, so the label switches to "not select all"; deselecting
     * one gives 4 and brings back "select all".
     */
    private void updateSelectTitle(int count, boolean force) {
        final MediaFileContentFragment fragment = (MediaFileContentFragment) getParentFragment();
        if (fragment == null ) {
            return;
        }
        if ( CollectionUtils.isEmpty(allFiles) ) {
            return;
        }
        fragment.setSelectedCount(count);
        boolean isSelectAll = count == allFiles.size();
        if (isSelectAll && !force) {
            fragment.setSelectAllText(R.string.file_download_not_select_all);
        } else {
            fragment.setSelectAllText(R.string.file_download_select_all);
        }
    }

    /**
     * Returns the live list, not a copy, and may return null before any selection.
     */
    public List<X1File> getSelectedFiles() {
        return selectedFiles;
    }

    public void cancelEdit() {
        if (adapter != null) {
            // Flags are cleared before leaving edit mode because setEditMode redraws only when the
            // mode changes, and that redraw must see unchecked files.
            clearEditingFlags();
            adapter.setEditMode(false);
        }
    }


    private void clearEditingFlags() {
        if (!CollectionUtils.isEmpty(selectedFiles)) {
            for (X1File file : selectedFiles) {
                file.setEditing(false);
            }
        }
    }

    public boolean isAdapterEmpty() {
        return adapter == null || adapter.isEmpty();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            final X1File file = adapter.getItem(position);
            if (file != null) {
                // In edit mode a tap toggles selection; otherwise it opens the file.
                if (adapter.getEditMode()) {
                    toggleSelection(file);
                } else {
                    openFile(file, position);
                }
            }
        }
    }

    /**
     * The editing flag drives the cell's checkbox in the adapter, and list membership drives the
     * counts, so both change together.
     */
    private void toggleSelection(X1File file) {
        if (selectedFiles == null) {
            selectedFiles = ListFactory.newArrayList();
        }
        if (file.isEditing()) {
            file.setEditing(false);
            selectedFiles.remove(file);
        } else {
            file.setEditing(true);
            selectedFiles.add(file);
        }
        // The title is updated before redrawing so the parent's count matches the checkboxes
        // shown.
        updateSelectTitle(selectedFiles.size(), false);
        adapter.notifyDataSetChanged();
    }

    private void openFile(X1File file, int position) {
        if (file.getType() == X1File.TYPE_PHOTO) {
            // The viewer gets the adapter position as its index into this shared list, so both
            // must be in the same order.
            AppConfig.x1Files = this.allFiles;
            final Intent intent = new Intent(getActivity(), ShowPhotosActivity.class);
            intent.putExtra(X1File.PARAM_INDEX, position);
            intent.putExtra(ShowPhotosActivity.localFileExtra, isLocalFile());
            getResultHost().startActivityForResult(intent, REQUEST_CODE_PHOTO);
        } else {
            final Intent intent = new Intent(getActivity(), ShowVideoActivity.class);
            // Videos pass the single file as an extra rather than the whole list.
            intent.putExtra(X1File.PARAM_URLS, file);
            getResultHost().startActivityForResult(intent, REQUEST_CODE_VIDEO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled viewer leaves the list as it is; only RESULT_OK reloads the tab.
        if ( resultCode == Activity.RESULT_OK ) {
            loadTab(fileType);
        }
    }

    @Override
    public void onRefresh() {
        loadTab(fileType);
    }
}
