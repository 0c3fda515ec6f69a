/*
 * Lets the user pick photos or videos from local storage and returns the chosen absolute paths to
 * the caller under the "list" extra. onCreate reads the mode and any preselected paths, then fills
 * shareItems from disk or MediaStore and posts a message to ActivityHandler. The handler then
 * shows the folder list or the item grid through showFragment. The step field tracks the folder,
 * photo and preview pages; the back button, the preview button and item clicks move it up and
 * down, so the order of the STEP constants matters. Every exit goes through the overridden
 * finish(), which sets RESULT_OK with the current selectedPaths.
 */
package com.torneren.V3.social;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.social.model.ImageFolder;
import com.torneren.V3.social.model.SocialShareItem;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class PhotoSelectorActivity extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    private static final String TAG = "PhotoSelectActivity";
    private static final int MSG_FOLDER_LIST = 0;
    private static final int MSG_PHOTO_LIST = 1;

    /**
     * PAGE_* choose which fragment showFragment displays and have the same values as the STEP_*
     * constants. Only STEP_* take part in the increment and decrement arithmetic.
     */
    private static final int PAGE_FOLDER = 0;
    private static final int PAGE_PHOTO = 1;
    private static final int PAGE_PREVIEW = 2;

    /**
     * The back and preview handlers move between pages with step-- and step++, so these values
     * must stay consecutive in the order folder, photo, preview.
     */
    private static final int STEP_FOLDER = 0;
    private static final int STEP_PHOTO = 1;
    private static final int STEP_PREVIEW = 2;

    /**
     * Built while the activity is constructed, so it is bound to that thread's looper and its
     * messages run on a later loop turn, after onCreate has returned.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    private ImageFolderListFragment folderFragment;
    private SocialSelectFragment photoFragment;
    private Fragment previewFragment;

    /**
     * Built lazily by loadFolders, at most once per activity, and left null when external storage
     * is not mounted.
     */
    private ArrayList<ImageFolder> folders;
    /**
     * One list that is cleared and refilled by each loader and then handed to the photo fragment,
     * so its contents describe whichever folder was loaded last.
     */
    private ArrayList<SocialShareItem> shareItems = new ArrayList<>();
    /**
     * Entries are either absolute paths or camera-directory paths built in onItemClick. Close sets
     * this to null, and onItemClick recreates it on the next toggle.
     */
    private ArrayList<String> selectedPaths;

    private RelativeLayout tipLayout;
    private TextView titleView;
    private ImageButton backButton;
    private TextView progressTipView;
    private LinearLayout bottomLayout;
    private Button previewButton;
    private TextView finishView;
    private TextView selectCountView;

    private String cameraDir;
    private String fileDir;
    private String coverDir;

    private int type;
    private int step;  // 当前页码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_photo_selector);

        initViews();
        bindListeners();
        // Starts on the item grid, and loadPhotoFolder may drop this back to STEP_FOLDER when the
        // app photo directory is empty.
        step = STEP_PHOTO;

        // A missing extra gives 0, which is neither constant; such a value goes through the photo
        // loading branch below.
        type = getIntent().getIntExtra("type", 0);
        selectedPaths = getIntent().getStringArrayListExtra("list");
        // The count badge is refreshed only when the caller passed a non-empty selection, so the
        // null list is not touched before it is replaced.
        if(selectedPaths != null && selectedPaths.size() > 0) {
            updateSelectCount();
        }
        if(selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        }
        updateTitle();

        // Empty directories tell the photo fragment and onItemClick that item file names are
        // already absolute paths.
        fileDir = "";
        coverDir = "";
        if(type == TYPE_VIDEO) {
            loadVideos();
        } else {
            loadPhotoFolder();
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title_photoSelector);
        backButton = findViewById(R.id.ib_back_photoSelector);
        tipLayout = findViewById(R.id.layout_tip_photoSelector);
        bottomLayout = findViewById(R.id.id_bottomLayout);

        previewButton = findViewById(R.id.btn_preview_photoSelect);
        // Preview and finish stay inactive until updateSelectCount sees at least one selected
        // path.
        previewButton.setEnabled(false);
        finishView = findViewById(R.id.tv_finish_photoSelect);

        finishView.setSelected(false);
        selectCountView = findViewById(R.id.tv_selectCount_photoSelect);
        selectCountView.setVisibility(View.GONE);
        progressTipView = findViewById(R.id.tv_progressTip_photoSelector);
    }

    private void bindListeners() {
        findViewById(R.id.layout_finish_photoSelect).setOnClickListener(this);
        findViewById(R.id.tv_close_photoSelector).setOnClickListener(this);
        backButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
    }

    private void updateTitle() {
        if(type == TYPE_VIDEO) {
            titleView.setText(R.string.social_shareVideo);
            // Video mode has no folder page to go back to, so the back button starts hidden.
            backButton.setVisibility(View.INVISIBLE);
        } else {
            titleView.setText(R.string.social_sharePhoto);
        }
    }

    /**
     * Builds one transaction that hides every existing fragment and then adds or shows only the
     * requested one. The first visit creates the fragment from a Bundle; later visits push the
     * current directories, items and selection into the existing instance before showing it.
     */
    private void showFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hideFragments(ft);

        Bundle bundle;
        switch (index) {
            case PAGE_FOLDER:
                if(folderFragment == null) {
                    bundle = new Bundle();
                    bundle.putParcelableArrayList("list", folders);
                    folderFragment = ImageFolderListFragment.newInstance(bundle);
                    folderFragment.setOnItemClickListener(this);
                    ft.add(R.id.content, folderFragment);
                } else {
                    ft.show(folderFragment);
                }
                break;

            case PAGE_PHOTO:
                if(photoFragment == null) {
                    bundle = new Bundle();
                    bundle.putParcelableArrayList("list", shareItems);
                    bundle.putInt("type", type);
                    bundle.putString("file_dir", fileDir);
                    bundle.putString("cover_dir", coverDir);
                    bundle.putStringArrayList("select", selectedPaths);
                    photoFragment = SocialSelectFragment.newInstance(bundle);
                    photoFragment.setOnItemClickListener(this);
                    ft.add(R.id.content, photoFragment);
                } else {
                    photoFragment.setDirectories(coverDir, fileDir);
                    photoFragment.setItems(shareItems);
                    photoFragment.setSelectedPaths(selectedPaths);
                    ft.show(photoFragment);
                }
                break;

            case PAGE_PREVIEW:
                if(previewFragment == null) {
                    bundle = new Bundle();
                    bundle.putStringArrayList("source", selectedPaths);
                    bundle.putString("prefix", "file://");
                    // Only TYPE_PHOTO gets the image pager; any other type gets the video player,
                    // which on a later visit is fed just the first selected path.
                    if(type == TYPE_PHOTO) {
                        previewFragment = PhotoPreviewFragment.newInstance(bundle);
                    } else {
                        previewFragment = VideoPlayerFragment.newInstance(bundle);
                    }
                    ft.add(R.id.content, previewFragment);
                } else {
                    if(type == TYPE_PHOTO) {
                        ((PhotoPreviewFragment) previewFragment).setImages(selectedPaths, "file://");
                    } else {
                        ((VideoPlayerFragment) previewFragment).setSourceUrl(selectedPaths.get(0));
                    }
                    ft.show(previewFragment);
                }
                break;
        }
        ft.commit();
    }

    private void hideFragments(FragmentTransaction ft) {
        if(folderFragment != null) {
            ft.hide(folderFragment);
        }
        if(photoFragment != null) {
            ft.hide(photoFragment);
        }
        if(previewFragment != null) {
            ft.hide(previewFragment);
        }
    }

    /**
     * Each folder entry is added only when it holds at least one image, so the list can have zero,
     * one or two entries. The camera entry comes first because it is added before the app
     * directory.
     */
    private void loadFolders() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "图片加载失败，找不到外部存储", Toast.LENGTH_SHORT).show();
            return;
        }

        folders = new ArrayList<>();
        loadCameraFolder();
        addFolder(CCGlobal.PHOTO_DIR);
    }

    /**
     * Depends on cameraDir, which is set only by loadCameraFolder, so loadFolders must have run
     * before the camera entry can be opened.
     */
    private void loadCameraPhotos() {
        shareItems.clear();
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // DATA LIKE 'dir%' is a prefix match on the stored path, which keeps only files under the
        // camera directory. The two placeholders limit results to JPEG and PNG, newest first.
        String selection = MediaStore.Images.Media.DATA + " LIKE '" + cameraDir + "%' and " +
                MediaStore.Images.Media.MIME_TYPE + " in (?,?) ";
        Cursor cursor = MediaStore.Images.Media.query(
                getContentResolver(),
                mImageUri,
                new String[]{
                        MediaStore.Images.Media.DATE_ADDED,
                        MediaStore.Images.Media.DISPLAY_NAME},
                selection,
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_ADDED + " DESC"
        );

        if(cursor != null) {
            while (cursor.moveToNext()) {
                SocialShareItem shareItem = new SocialShareItem();
                shareItem.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                shareItem.setCoverName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
                // DATE_ADDED holds seconds, so it is scaled to milliseconds; for example
                // 1500000000 becomes 1500000000000.
                shareItem.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000);
                shareItems.add(shareItem);
            }
            cursor.close();
            // Posted only when the query returned a cursor; with a null cursor the screen stays on
            // the folder page.
            handler.sendEmptyMessage(MSG_PHOTO_LIST);
        }
    }

    /**
     * Tries the app photo directory first. If it holds no files, the user is sent to the folder
     * page, with the bottom bar and the back button hidden.
     */
    private void loadPhotoFolder() {
        shareItems.clear();
        loadFiles(CCGlobal.PHOTO_DIR);
        if(shareItems.size() == 0) {
            step = STEP_FOLDER;
            bottomLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            if(folders == null) {
                loadFolders();
            }
            handler.sendEmptyMessage(MSG_FOLDER_LIST);
        } else {
            handler.sendEmptyMessage(MSG_PHOTO_LIST);
        }
    }

    /**
     * Merges both video directories into one list, in directory listing order, and always opens
     * the grid, even when the list is empty.
     */
    private void loadVideos() {
        loadFiles(CCGlobal.WONDERFUL_DIR);
        loadFiles(CCGlobal.SOS_DIR);
        handler.sendEmptyMessage(MSG_PHOTO_LIST);
    }

    /**
     * Keeps the finish highlight, the count badge and the preview button in step with the
     * selection size. Zero selected hides the badge and disables preview.
     */
    private void updateSelectCount() {
        if(selectedPaths.size() > 0) {
            finishView.setSelected(true);
            selectCountView.setText(String.valueOf(selectedPaths.size()));
            selectCountView.setVisibility(View.VISIBLE);
            previewButton.setEnabled(true);
        } else {
            finishView.setSelected(false);
            selectCountView.setVisibility(View.GONE);
            previewButton.setEnabled(false);
        }
    }

    /**
     * Called only from ActivityHandler; any message other than the two list messages is ignored.
     */
    public void showPage(Message msg) {
        switch (msg.what) {
            case MSG_FOLDER_LIST:
                tipLayout.setVisibility(View.GONE);
                showFragment(PAGE_FOLDER);
                break;

            case MSG_PHOTO_LIST:
                tipLayout.setVisibility(View.GONE);
                showFragment(PAGE_PHOTO);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close_photoSelector:
                // Clearing the list before finish() makes the result Intent carry null under
                // "list" instead of the current selection.
                selectedPaths = null;
                finish();
                break;
            case R.id.layout_finish_photoSelect:
                finish();
                break;
            case R.id.ib_back_photoSelector:
                // The button is made visible first and then hidden again below if the new step is
                // a first page, which is the folder page for photos or the grid for videos.
                backButton.setVisibility(View.VISIBLE);
                if(step == STEP_PREVIEW) {
                    previewButton.setVisibility(View.VISIBLE);
                }
                // Example: photo mode on the preview page moves from 2 to 1 and reshows the grid
                // with the preview button visible again; a second press moves to 0 and reopens the
                // folder list.
                step--;
                if(step == STEP_FOLDER || (
                        step == STEP_PHOTO && type == TYPE_VIDEO)) {
                    backButton.setVisibility(View.GONE);
                }

                if(step == STEP_FOLDER) {
                    bottomLayout.setVisibility(View.GONE);
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                }

                switch (step) {
                    case STEP_FOLDER:
                        if(folders == null) {
                            loadFolders();
                        }
                        handler.sendEmptyMessage(MSG_FOLDER_LIST);
                        break;

                    case STEP_PHOTO:
                        showFragment(PAGE_PHOTO);
                        break;
                }
                break;

            case R.id.btn_preview_photoSelect:
                // Preview is always entered from the grid, so step goes from 1 to 2 here.
                step++;
                previewButton.setVisibility(View.GONE);
                if(type == TYPE_VIDEO) {
                    backButton.setVisibility(View.VISIBLE);
                }
                showFragment(PAGE_PREVIEW);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(type == TYPE_PHOTO) {
            backButton.setVisibility(View.VISIBLE);
        }

        if(step == STEP_FOLDER) { // 文件夹
            bottomLayout.setVisibility(View.VISIBLE);
            // Position 0 loads the camera directory through MediaStore, and position 1 reloads the
            // app photo directory from disk. Step then advances to the grid whichever branch ran.
            switch (position) {
                case 0: // 本地相册
                    fileDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
                    coverDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
                    loadCameraPhotos();
                    break;
                case 1: // app photo directory
                    fileDir = "";
                    coverDir = "";
                    loadPhotoFolder();
                    break;
            }
            step++;

        } else if(step == STEP_PHOTO) { // 图片列表
            if(selectedPaths == null) {
                selectedPaths = new ArrayList<>();
            }
            // Camera items store only display names, so the key gets the directory prepended, e.g.
            // ".../DCIM/Camera" + "/" + "IMG_1.jpg". Disk items already hold absolute paths, so
            // with an empty fileDir the name itself is the key.
            String key = StringUtils.isEmpty(fileDir) ? "" : coverDir + File.separator;
            key += shareItems.get(position).getFileName();
            // Clicking an item toggles it: a selected path is removed, an unselected one is added
            // at the end. Duplicates therefore never build up.
            if(selectedPaths.contains(key)) {
                selectedPaths.remove(key);
            } else {
                selectedPaths.add(key);
            }
            updateSelectCount();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only from the first page of the current mode; on any other page the
        // back button's handler is reused so both paths share one set of step rules.
        if(type == TYPE_VIDEO && step == STEP_PHOTO
                || type == TYPE_PHOTO && step == STEP_FOLDER) {
            finish();
        } else {
            backButton.performClick();
        }
    }

    @Override
    public void finish() {
        // Every exit reports RESULT_OK, including the close button, which reports a null list
        // instead.
        Intent data = new Intent();
        data.putStringArrayListExtra("list", selectedPaths);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @SuppressWarnings("ConstantConditions")
    private void loadCameraFolder() {
        // The trailing slash keeps the LIKE prefix from matching sibling directories whose names
        // merely start with "Camera".
        cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Images.Media.DATA + " LIKE '" + cameraDir + "%' and " +
                MediaStore.Images.Media.MIME_TYPE + " in (?,?) ";
        // COUNT(*) in the projection turns the result into a single aggregate row: column 0 holds
        // the number of matches and DATA holds the path used as the folder cover.
        Cursor cursor = MediaStore.Images.Media.query(
                getContentResolver(),
                mImageUri,
                new String[]{"COUNT(*)", MediaStore.Images.Media.DATA},
                selection,
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_ADDED + " DESC"
        );

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ImageFolder folder = new ImageFolder();
            folder.setDir(cameraDir);
            folder.setImageCount(cursor.getInt(0));
            folder.setFirstImagePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
            folder.setDirName(getString(R.string.gallery));
            folders.add(folder);
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Lists the directory, sorts the entries by name in descending order and uses the first one as
     * the cover. For example, "b.jpg" sorts before "a.jpg". Nothing is added when the directory is
     * missing or empty.
     */
    private void addFolder(String dir) {
        File imageDir = new File(dir);
        File[] images = null;
        if(imageDir.exists()) {
            images = imageDir.listFiles();
        }
        if(!CollectionUtils.isEmpty(images)) {
            Arrays.sort(images, new Comparator<File>() {
                @Override
                public int compare(File s1, File s2) {
                    if(s1 == null || s2 == null) {
                        return 0;
                    }
                    return s2.getName().compareTo(s1.getName());
                }
            });

            ImageFolder folder = new ImageFolder();
            folder.setDir(dir);
            folder.setImageCount(images.length);
            folder.setFirstImagePath(images[0].getAbsolutePath());
            folder.setDirName(getString(R.string.app_name));
            folders.add(folder);
        }
    }

    /**
     * Appends one item per directory entry without clearing the list, which lets loadVideos merge
     * two directories. The time shown is parsed from the name, not read from file metadata.
     */
    private void loadFiles(String filePath) {
        File imageDir = new File(filePath);
        File[] files = null;
        if(imageDir.exists()) {
            files = imageDir.listFiles();
        }
        if(!CollectionUtils.isEmpty(files)) {

            X1File file;
            SocialShareItem shareItem;
            String name;

            // Shared across the loop: when a name cannot be parsed, the item gets the previous
            // file's time, or the time at which the Calendar was created for the first file.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");

            for(File img : files) {
                file = new X1File(img);
                file.setCreateTime(FileUtils.parseCreateTime(file.getName()));

                shareItem = new SocialShareItem();
                shareItem.setFileName(img.getAbsolutePath());
                shareItem.setCoverName(buildCoverName(file.getLocation(), file.getType()));
                try {
                    // "yyyyMMdd_HHmmss" is 15 characters, so exactly that prefix is parsed. Names
                    // shorter than 15 characters throw StringIndexOutOfBoundsException, which is
                    // caught with the parse failure.
                    name = file.getName().substring(0, 15);
                    calendar.setTime(format.parse(name));
                } catch (ParseException | StringIndexOutOfBoundsException e) {
                    // ignore
                }
                shareItem.setCreateTime(calendar.getTimeInMillis());

                shareItems.add(shareItem);
            }
        }
    }

    private String buildCoverName(String location, int type) {
        String coverName;
        if(type == X1File.TYPE_PHOTO) {
            if(location.contains("_local") || location.contains("DCIM/Camera")) {
                coverName = "file:///" + location;
            } else {
                coverName = toThumbUrl(location);
            }

        } else {
            coverName = toThumbUrl(location);
        }
        return coverName;
    }

    /**
     * Swaps the local root CCGlobal.MAIN_DIR for the fixed remote base, then lets CCGlobal build
     * the thumbnail URL from the rewritten path.
     */
    private String toThumbUrl(String extSrc) {
        extSrc = extSrc.replace(CCGlobal.MAIN_DIR, "http://192.168.100.1:80/mnt/extsd");
        return CCGlobal.getFileThumbUrl(extSrc);
    }

    /**
     * Static, and holds the activity only weakly, so pending messages do not keep a destroyed
     * activity alive. Messages that arrive after it has been collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<PhotoSelectorActivity> activityRef;

        private ActivityHandler(PhotoSelectorActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoSelectorActivity activity = activityRef.get();
            if(activity != null) {
                activity.showPage(msg);
            }
        }
    }
}
