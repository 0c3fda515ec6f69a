/*
 * Lists media files stored on the phone and drives selection and deletion for the local page.
 * loadTab starts a loader under a new id each time; onCreateLoader builds a LocalFileLoader only
 * when no load is running and otherwise marks a reload, which onFilesLoaded starts after it
 * publishes the results. LocalFileLoader reads the video, event, wonderful and photo directories
 * in the background, keeps the entries of the wanted kind, gives each a thumbnail URL and numbers
 * them by creation date. The parent's bottom-left button toggles select-all through
 * onBottomLeftClick, and deleteSelectedFiles removes files from disk and the list, then tells the
 * parent.
 */
package com.torneren.V3.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.torneren.V3.AppConfig;
import com.torneren.V3.R;
import com.torneren.V3.WrappedAsyncTaskLoader;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.MapFactory;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.TopToast;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MediaLocalFileFragment extends AbsMediaFileFragment implements LoaderManager.LoaderCallbacks<List<X1File>> {
    private static final String TAG = "MediaLocalFileFragment";
    /**
     * True from the moment a loader is created until onFilesLoaded handles its result.
     */
    private boolean loading = false;
    /**
     * Set when a load is asked for while another is running; consumed at the end of onFilesLoaded.
     */
    private boolean reloadPending = false;
    /**
     * Increased on each loadTab, so initLoader gets an id it has not seen and builds a new loader
     * rather than handing back an earlier loader's data.
     */
    private int loaderId = 0;
    public static MediaLocalFileFragment newInstance(int type) {
        MediaLocalFileFragment fragment = new MediaLocalFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FILE_TYPE_KEY, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Local items have no download icon in the grid.
        adapter.setDownloadIconVisible(false);
    }

    public void clearEditingFlags() {
        // Reloading builds new X1File objects from disk, which replace the old ones in allFiles
        // and the adapter.
        loadTab(fileType);
    }

    @Override
    protected void setupLoadingLayout(TornerenLoadingLayout layout) {
        if (layout != null) {
            layout.setErrorImageResource(R.mipmap.icon_local_file_empty);
            layout.setErrorTipsResource(R.string.file_list_empty_for_local);
        }
    }

    @Override
    public void loadTab(int type) {
        // The loading layout appears only when the type changes. A reload of the same type keeps
        // the current grid on screen until the new data arrives.
        if (this.fileType != type) {
            showLoading();
        }
        this.fileType = type;
        // The post-increment passes the old id, e.g. 0 on the first call, and leaves 1 for the
        // next.
        getLoaderManager().initLoader(loaderId++, null, this);
    }

    @Override
    protected void deleteSelectedFiles() {
        for (X1File selected : selectedFiles) {
            File file = new File(selected.getLocation());
            if (file.exists()) {
                file.delete();
            }
        }
        // The list update below removes every selected entry whatever each delete returned.
        onDeleteFinished();
    }

    private void onDeleteFinished() {
        // removeAll matches by X1File.equals. When nothing remains, or the list was already empty,
        // the empty layout is shown.
        if (!CollectionUtils.isEmpty(allFiles)) {
            allFiles.removeAll(selectedFiles);
            adapter.replaceItems(allFiles);
            if (allFiles.size() == 0) {
                showEmpty();
            }
        } else {
            showEmpty();
        }
        // The selection is cleared before the success toast, then the parent is notified.
        resetSelection();
        TopToast.showRes(R.string.file_delete_success, true);
        notifyParentFragment();
    }

    @Override
    protected void onBottomLeftClick() {
        if (!CollectionUtils.isEmpty(allFiles)) {
            int count = selectedFiles == null ? 0 : selectedFiles.size();
            if (count < allFiles.size()) {
                selectAll();
            } else {
                deselectAll();
            }
        }
    }

    /**
     * Marks every file as editing and makes selectedFiles a copy of allFiles. The parent then
     * shows the full count and a label offering to undo select-all.
     */
    private void selectAll() {
        if (!CollectionUtils.isEmpty(allFiles)) {
            for (X1File file : allFiles) {
                file.setEditing(true);
            }
            if (selectedFiles == null) {
                selectedFiles = ListFactory.newArrayList();
            } else {
                selectedFiles.clear();
            }
            selectedFiles.addAll(allFiles);
            updateSelectTitle(selectedFiles.size(), true);

            adapter.notifyDataSetChanged();
        }
    }

    private void updateSelectTitle(int count, boolean isAllSelected) {
        // getParentFragment is cast to MediaFileContentFragment, so this page must be hosted
        // there; a null parent skips the update.
        MediaFileContentFragment parent = (MediaFileContentFragment)getParentFragment();
        if (parent != null) {
            parent.setSelectedCount(count);
            parent.setSelectAllText(isAllSelected ? R.string.file_download_not_select_all : R.string.file_download_select_all);
        }
    }

    private void deselectAll() {
        // An already empty selection changes nothing, not even the parent's count or label.
        if (!CollectionUtils.isEmpty(selectedFiles)) {
            for (X1File file : selectedFiles) {
                file.setEditing(false);
            }
            selectedFiles.clear();
            updateSelectTitle(selectedFiles.size(), false);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<List<X1File>> onCreateLoader(int id, Bundle args) {
        // The loading flag blocks a second concurrent loader; onFilesLoaded clears it and then
        // runs the reload asked for meanwhile.
        if (!loading) {
            loading = true;
            return new LocalFileLoader(getActivity(), fileType);
        }
        // The queued reload reads fileType only when it runs, so it uses the latest type asked
        // for.
        reloadPending = true;
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<X1File>> loader, List<X1File> data) {
        onFilesLoaded(loader, data);
    }

    public void onFilesLoaded(Loader<List<X1File>> loader, List<X1File> data) {
        // Null or empty data empties allFiles, shows the empty layout and disables
        // pull-to-refresh. Otherwise the data is sorted by name before it is stored.
        if (CollectionUtils.isEmpty(data)) {
            // allFiles is cleared in place rather than replaced.
            if (allFiles != null) {
                allFiles.clear();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.showEmptyLayout();
            gridView.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        } else {
            // The list is sorted with nameComparator before it is stored, so allFiles and the
            // adapter hold entries in the same order.
            Collections.sort(data, nameComparator);
            updateFileList(data);

            loadingLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }
        loading = false;
        refreshLayout.setRefreshing(false);
        // The adapter gets the data even when it is null or empty, which clears the grid.
        adapter.replaceItems(data);
        // The queued reload starts only after loading is reset, so onCreateLoader accepts it.
        if (reloadPending) {
            reloadPending = false;
            loadTab(fileType);
        }
    }

    private void updateFileList(List<X1File> data) {
        if (allFiles == null) {
            // allFiles holds its own copy of the entries, separate from the data list.
            allFiles = ListFactory.newArrayList(data);
        } else {
            allFiles.clear();
            allFiles.addAll(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<X1File>> loader) {

    }

    @Override
    protected boolean isLocalFile() {
        return true;
    }

    @Override
    protected String getPageName() {
        // Any type numerically below TYPE_PHOTO names the page as video.
        return TAG + (fileType < TYPE_PHOTO ? "_video" : "_photo");
    }

    private static class LocalFileLoader extends WrappedAsyncTaskLoader<List<X1File>> {
        private int fileType;

        public LocalFileLoader(Context context, int fileType) {
            super(context);
            this.fileType = fileType;
        }

        @Override
        public List<X1File> loadInBackground() {
            return loadFiles();
        }

        /**
         * Makes sure all four directories exist, then lists three of them. A directory that is
         * missing, unreadable or empty leaves its list null.
         */
        public List<X1File> loadFiles() {
            CCGlobal.checkDir(CCGlobal.VIDEO_DIR);
            CCGlobal.checkDir(CCGlobal.SOS_DIR);
            CCGlobal.checkDir(CCGlobal.WONDERFUL_DIR);
            CCGlobal.checkDir(CCGlobal.PHOTO_DIR);

            File videoDir = new File(CCGlobal.VIDEO_DIR);
            File sosDir = new File(CCGlobal.SOS_DIR);
            File wondDir = new File(CCGlobal.WONDERFUL_DIR);
            List<File> files = ListFactory.newArrayList();

            List<X1File> resultFiles = null;
            List<File> videoFiles = null;
            if (videoDir.exists()) {
                File[] videoFileArray = videoDir.listFiles();
                if (videoFileArray != null && videoFileArray.length > 0) {
                    videoFiles = Arrays.asList(videoFileArray);
                }
            }
            List<File> sosFiles = null;
            if (sosDir.exists()) {
                File[] sosFileArray = sosDir.listFiles();
                if (sosFileArray != null && sosFileArray.length > 0) {
                    sosFiles = Arrays.asList(sosFileArray);
                }
            }
            List<File> wondFiles = null;
            if (wondDir.exists()) {
                File[] wondFileArray = wondDir.listFiles();
                if (wondFileArray != null && wondFileArray.length > 0) {
                    wondFiles = Arrays.asList(wondFileArray);
                }
            }

            List<X1File> dataList = ListFactory.newArrayList();

            // The all type merges video, event and wonderful files in that order. The photo
            // directory is listed only for TYPE_PHOTO, and an unknown type adds nothing.
            switch (fileType) {
                case TYPE_VIDEO_NORMAL: // all
                    if (!CollectionUtils.isEmpty(videoFiles)) {
                        files.addAll(videoFiles);
                    }
                    if (!CollectionUtils.isEmpty(sosFiles)) {
                        files.addAll(sosFiles);
                    }
                    if (!CollectionUtils.isEmpty(wondFiles)) {
                        files.addAll(wondFiles);
                    }
                    break;
                case TYPE_VIDEO_WONDERFUL: // wonderful
                    if (!CollectionUtils.isEmpty(wondFiles)) {
                        files.addAll(wondFiles);
                    }
                    break;
                case TYPE_VIDEO_EVENT: // warning
                    if (!CollectionUtils.isEmpty(sosFiles)) {
                        files.addAll(sosFiles);
                    }
                    break;
                case TYPE_PHOTO: // photo
                    File photoDir = new File(CCGlobal.PHOTO_DIR);
                    if (photoDir.exists()) {
                        File[] photoFileArray = photoDir.listFiles();
                        List<File> photoFiles = photoFileArray == null ? null : Arrays.asList(photoFileArray);
                        if (!CollectionUtils.isEmpty(photoFiles)) {
                            files.addAll(photoFiles);
                        }
                    }
                    break;
            }

            if (!CollectionUtils.isEmpty(files)) {
                for (File file : files) {
                    // exclude tmp files.
                    if (file.getPath().contains("_DLTMP")) {
                        continue;
                    }
                    X1File x1File = new X1File(file);
                    x1File.setThumbUrl(buildThumbUrl(x1File.getLocation(), x1File.getType()));
                    // Only files whose kind matches are kept: photo entries for TYPE_PHOTO and
                    // video entries for every other type, so a photo found in a video directory is
                    // dropped.
                    switch (fileType) {
                        case TYPE_PHOTO:
                            if (x1File.getType() == X1File.TYPE_PHOTO) {
                                dataList.add(x1File);
                            }
                            break;
                        default: // others.
                            if (x1File.getType() == X1File.TYPE_VIDEO) {
                                dataList.add(x1File);
                            }
                            break;
                    }
                }

                // files sharing a creation date share a section number
                Map<String, Integer> sections = MapFactory.newHashMap();
                int size = dataList.size();
                // Section numbers start at 1 in order of first appearance, e.g. dates A, B, A give
                // sections 1, 2, 1. The list is not yet sorted at this point, because
                // onFilesLoaded sorts it afterwards.
                int section = 1;
                for (int i = 0; i < size; ++i) {
                    X1File file = dataList.get(i);
                    String time = FileUtils.parseCreateTime(file.getName());
                    file.setCreateTime(time);
                    if (!sections.containsKey(time)) {
                        file.setSection(section);
                        sections.put(time, section++);
                    } else {
                        file.setSection(sections.get(time));
                    }
                }
                resultFiles = dataList;
            }
            // Returns null when no directory gave files. When everything was filtered out, it
            // returns an empty list, and onFilesLoaded treats both cases as empty.
            return resultFiles;
        }

        private String buildThumbUrl(String file, int type) {
            if (type == X1File.TYPE_PHOTO) {
                return (file.contains("_local") ? "file:///" + file: toHttpThumbUrl(file));
            }
            return toHttpThumbUrl(file);
        }

        private String toHttpThumbUrl(String file) {
            return CCGlobal.getFileThumbUrl(file.replace(CCGlobal.MAIN_DIR, AppConfig.DEVICE_SD_URL));
        }
    }

}
