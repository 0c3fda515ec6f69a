/*
 * Shows a swipeable full-screen gallery of the X1File list held in AppConfig.x1Files, opening at
 * the index passed in the intent, and lets the user share or download the shown photo or delete
 * it. A local file is deleted from disk at once. For a remote file, a 41004 command carrying the
 * file location is posted through the handler to UNTool; the reply arrives as a broadcast, which
 * returnReceiver forwards back through the handler to handleIoctrlReturn. Because photos is the
 * same list object as AppConfig.x1Files, each deletion edits that shared list in place, and finish
 * then reports RESULT_OK. Pages load through Universal Image Loader, which prefers a copy in
 * CCGlobal.PHOTO_DIR over the file's URL.
 */
package com.torneren.V3.media.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppConfig;
import com.torneren.V3.ImagePagerAdapter;
import com.torneren.V3.R;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.MediaOpener;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.NoSlideViewPager;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class ShowPhotosActivity extends TornerenBaseActivity implements View.OnClickListener {

    /**
     * 是否是本地文件
     */
    public static final String localFileExtra = "ShowPhotosActivity.local.file";

    private TornerenHeadView headView;

    private NoSlideViewPager photoPager;

    private List<X1File> photos;

    private PhotoPagerAdapter adapter;

    /**
     * Zero-based index into photos of the page on screen, kept in step by pageChangeListener and
     * clamped after a deletion.
     */
    private int currentIndex = 0;

    private boolean localFiles = true;

    /**
     * Set as soon as any deletion is attempted, so finish returns RESULT_OK to the caller.
     */
    private boolean resultChanged = false;

    private View bottomLayout;

    private ImageButton leftButton;

    private TextView pageInfoText;

    private ConfirmDialog deleteDialog;

    private ConfirmLoadingDialog loadingDialog;

    /**
     * Runs both halves of the remote delete on the thread that created the activity: what 1 sends
     * the IOCtrlMessage in obj through UNTool, and what 2 hands a reply from returnReceiver to
     * handleIoctrlReturn.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    UNTool.getInstance().sendIOCtrlMsg((IOCtrlMessage) msg.obj);
                    break;
                case 2:
                    handleIoctrlReturn((IOCtrlReturnMsg) msg.obj);
                    break;
            }
        }

    };

    /**
     * Forwards only ACTION_TURN_MSG broadcasts that carry a non-null IOCtrlReturnMsg, and passes
     * each as handler message 2.
     */
    private final BroadcastReceiver returnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) return;

            if (action.equals(V3MainActivity.ACTION_TURN_MSG)) {
                IOCtrlReturnMsg msg = (IOCtrlReturnMsg) intent.getSerializableExtra(V3MainActivity.EXTRA_IOCTRL_MSG);
                if (msg != null) {
                    Message msgInfo = handler.obtainMessage();
                    msgInfo.what = 2;
                    msgInfo.obj = msg;
                    handler.sendMessage(msgInfo);
                }
            }

        }

    };

    /**
     * initViews must run before initPhotos, because initPhotos sets the adapter, the page text and
     * the left button icon on the views it finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo_layout);
        initViews();
        initPhotos();
    }

    private void initViews() {
        photoPager = ViewUtils.findView(this, R.id.photo_pager);
        photoPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.torneren_padding_margin_10));
        photoPager.setSlideEnabled(true);
        // Keeps up to three built pages on each side of the current one, so recently seen photos
        // are not reloaded when swiping back.
        photoPager.setOffscreenPageLimit(3);

        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftDetail(R.drawable.selector_return_btn);
        headView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bottomLayout = ViewUtils.findView(this, R.id.view_photo_bottom_layout);
        bottomLayout.setBackgroundResource(R.mipmap.bg_video_play_bar);
        leftButton = ViewUtils.findView(bottomLayout, R.id.bottom_left_button);
        pageInfoText = ViewUtils.findView(bottomLayout, R.id.bottom_center_text);

        // The delete button is not kept in a field; onClick tells it apart from the left button by
        // its view id.
        ImageButton deleteButton = ViewUtils.findView(bottomLayout, R.id.bottom_right_button);
        deleteButton.setImageResource(R.drawable.selector_delete_btn);

        leftButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Takes the list from AppConfig and the start page and local flag from the intent. For
     * example, index 2 in a list of 5 opens the third photo and shows "3 / 5".
     */
    private void initPhotos() {
        // 获取参数
        Intent intent = getIntent();
        if (intent == null || CollectionUtils.isEmpty(AppConfig.x1Files)) {
            finish();
        } else {
            this.photos = AppConfig.x1Files;
            this.currentIndex = intent.getIntExtra(X1File.PARAM_INDEX, 0);
            this.localFiles = intent.getBooleanExtra(localFileExtra, true);
        }

        adapter = new PhotoPagerAdapter(photos);
        photoPager.setAdapter(adapter);
        photoPager.setCurrentItem(currentIndex);
        photoPager.addOnPageChangeListener(pageChangeListener);
        updatePageInfo(currentIndex);

        if (this.localFiles) {
            leftButton.setImageResource(R.drawable.selector_share_btn);
        } else {
            leftButton.setImageResource(R.drawable.selector_download_btn);
        }
    }

    /**
     * The receiver is registered here and unregistered in onPause, so delete replies are handled
     * only while the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerPhotoReceiver();
    }

    private void registerPhotoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(V3MainActivity.ACTION_TURN_MSG);
        registerReceiver(returnReceiver, filter);
    }

    private void handleIoctrlReturn(IOCtrlReturnMsg msg) {
        if (msg == null) return;
        switch (msg.getIOCTRLType()) {
            // 41005 is the reply to the 41004 delete command sent in deleteCurrentFile. Only a
            // value of 0 removes the photo from the list; any other value leaves the list
            // unchanged and tells of the failure.
            case 41005:
                // The raw reply bytes are parsed into a response whose value field carries the
                // status.
                UNIOCtrlDefs.AW_cdr_cmd_resp resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                if (resp.value == 0) {
                    onFileDeleted();
                } else {
                    dismissLoading();
                    TopToast.showRes(R.string.file_delete_fail, false);
                }
                break;
        }
    }

    /**
     * Converts the zero-based index to a one-based counter, so index 0 of 4 shows "1 / 4". A null
     * entry leaves both the title and the counter unchanged.
     */
    private void updatePageInfo(int index) {
        if (CollectionUtils.isEmpty(photos)) return;
        X1File file = photos.get(index);
        if (file != null) {
            headView.setCenterDetail(file.getName());
            String pageText = (index + 1) + " / " + photos.size();
            pageInfoText.setText(pageText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (returnReceiver != null) {
            unregisterReceiver(returnReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Reports RESULT_OK only after a deletion was attempted; otherwise the result is left as it
     * was.
     */
    @Override
    public void finish() {
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_left_button:
                shareOrDownload();
                break;
            case R.id.bottom_right_button:
                showDeleteConfirm();
                break;
        }
    }

    /**
     * One dialog is reused across taps, and its listeners are set again on each call. Confirm
     * reads the current page at that moment through deleteCurrentFile. setCancelable(false) leaves
     * the two buttons as the only way to close it.
     */
    private void showDeleteConfirm() {
        TopToast.hide();
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
        }

        deleteDialog.show();
        deleteDialog.setCancelable(false);
        deleteDialog.setContentText(R.string.file_delete_confirm_tips);
        deleteDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                showLoading(R.string.file_delete_ing);
                deleteCurrentFile();
            }
        });

        deleteDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

    }

    /**
     * The loading dialog stays up until dismissLoading is called, either from onFileDeleted or
     * from a failed 41005 reply.
     */
    private void showLoading(int resId) {
        TopToast.hide();
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setMessage(resId);
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Returns null when no adapter has been set yet.
     */
    private X1File getCurrentFile() {
        return adapter == null ? null : adapter.getItem(currentIndex);
    }

    /**
     * A null current file only closes the loading dialog. Otherwise the local path finishes at
     * once, and the remote path only sends the request and leaves completion to the reply.
     */
    private void deleteCurrentFile() {
        X1File file = getCurrentFile();
        if (file == null) {
            dismissLoading();
            return;
        }
        // Set before the outcome is known, so even a remote delete that later fails still makes
        // finish report RESULT_OK.
        resultChanged = true;
        if (localFiles) {
            // A file already missing from disk still counts as deleted, and its entry is removed
            // from the list.
            File localFile = new File(file.getLocation());
            if (localFile.exists()) {
                localFile.delete();
            }
            onFileDeleted();
        } else {
            try {
                // The location is encoded as UTF-8 and packed into an AW_cdr_handle_file payload
                // whose length is given by getTotalSize. The message is then posted as what 1, and
                // the loading dialog stays open until the 41005 reply arrives.
                byte[] fileData = file.getLocation().getBytes("UTF-8");
                IOCtrlMessage mCtrlMsg = new IOCtrlMessage(CCGlobal.device.getSid(),
                        41004,
                        UNIOCtrlDefs.AW_cdr_handle_file.combindContent(fileData),
                        UNIOCtrlDefs.AW_cdr_handle_file.getTotalSize());
                Message message = handler.obtainMessage();
                message.obj = mCtrlMsg;
                message.what = 1;
                handler.sendMessage(message);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the current entry from the shared list. For example, deleting index 2 from three
     * photos leaves two, so currentIndex is clamped to 1. A fresh adapter is set so that every
     * page is rebuilt from the shortened list.
     */
    private void onFileDeleted() {
        dismissLoading();
        photos.remove(currentIndex);
        if (!CollectionUtils.isEmpty(photos)) {
            TopToast.showRes(R.string.file_delete_success, true);
            adapter = new PhotoPagerAdapter(photos);
            photoPager.setAdapter(adapter);
            if (currentIndex >= photos.size()) {
                currentIndex = photos.size() - 1;
            }
            photoPager.setCurrentItem(currentIndex);
            updatePageInfo(currentIndex);
        } else {
            // When the last photo has been deleted, the gallery closes; resultChanged is already
            // true, so the caller gets RESULT_OK.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            finish();
        }
    }

    /**
     * On entry, currentIndex still holds the page being left, which is why it is used for the zoom
     * reset before it is overwritten with the new position.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            final PhotoPagerAdapter adapter = (PhotoPagerAdapter) photoPager.getAdapter();
            if (adapter != null) {
                updatePageInfo(position);
                // reset the zoom of the page that is being left
                PhotoView photoView = adapter.getPhotoView(currentIndex);
                if (photoView != null && photoView.getScale() != 1.0F) {
                    photoView.setScale(1.0F, 0.0F, 0.0F, false);
                }
            }
            currentIndex = position;
        }
    };

    /**
     * Each tap on a photo toggles the head bar and bottom bar together. Visibility is set first,
     * and the slide-out or slide-in animation then plays on each bar.
     */
    private PhotoViewAttacher.OnPhotoTapListener tapListener = new PhotoViewAttacher.OnPhotoTapListener() {
        @Override
        public void onPhotoTap(View view, float x, float y) {

            if (headView.getVisibility() == View.VISIBLE) {
                headView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                headView.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this, R.anim.push_top_out));
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this, R.anim.push_bottom_out));
            } else {
                headView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                headView.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this, R.anim.push_top_in));
                bottomLayout.startAnimation(AnimationUtils.loadAnimation(ShowPhotosActivity.this, R.anim.push_bottom_in));
            }

        }
    };

    /**
     * Acts on the page at currentIndex. Local photos are passed to MediaOpener with the pager as
     * the anchor view; remote ones are queued in MediaDownloadManager and confirmed with a toast.
     */
    private void shareOrDownload() {
        X1File file = null;
        if (adapter != null) {
            file = adapter.getItem(currentIndex);
        }
        if (file != null) {
            if (localFiles) {
                MediaOpener.open(this, photoPager, file);
            } else {
                MediaDownloadManager.getInstance().addFile(file);
                TopToast.showRes(R.string.file_add_to_download_list, true);
            }
        }
    }

    /**
     * Pages are built on demand by createView and cached by ImagePagerAdapter. getCachedView
     * returns the PhotoView inside a page rather than the whole page view.
     */
    private class PhotoPagerAdapter extends ImagePagerAdapter<X1File> {

        @Override
        public View getCachedView(int position) {
            return getPhotoView(position);
        }

        public PhotoPagerAdapter(List<X1File> list) {
            super(list);
        }

        /**
         * Returns null for a page that has not been built or is not cached, which
         * pageChangeListener checks before resetting the zoom.
         */
        public PhotoView getPhotoView(int index) {
            View view = super.getCachedView(index);
            return view == null ? null : ViewUtils.findView(view, R.id.photo_view);
        }

        @Override
        protected View createView(int index) {
            View view = View.inflate(ShowPhotosActivity.this, R.layout.item_pager_photo, null);
            PhotoView photoView = ViewUtils.findView(view, R.id.photo_view);
            TornerenLoadingLayout loadingLayout = ViewUtils.findView(view, R.id.loading_layout);
            photoView.setOnPhotoTapListener(tapListener);

            // 加载图片
            loadPhoto(index, photoView, loadingLayout);

            return view;
        }

        private void loadPhoto(int position, PhotoView photoView, TornerenLoadingLayout loadingLayout) {
            X1File file = photos.get(position);
            if (file == null) return;

            String localPath = getLocalPath(file.getName());
            String url = StringUtils.isEmpty(localPath) ? file.getUrl() : "file:///" + localPath;

            ImageLoader loader = ImageLoader.getInstance();
            // 加载出错后，点击进行重新加载
            loadingLayout.setErrorViewClickListener(createRetryListener(loader, url, photoView, loadingLayout));
            loader.displayImage(url, photoView, displayOptions, createLoadingListener(loadingLayout));
        }

        /**
         * Returns null when the file is absent, which makes loadPhoto fall back to the remote URL.
         */
        private String getLocalPath(String fileName) {
            String localPath = FileUtils.buildPath(CCGlobal.PHOTO_DIR, fileName);
            return new File(localPath).exists() ? localPath : null;
        }

        private View.OnClickListener createRetryListener(final ImageLoader loader, final String url,
                                                         final PhotoView photoView, final TornerenLoadingLayout loadingLayout) {

            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingLayout.showLoading();
                    loader.displayImage(url, photoView, displayOptions, createLoadingListener(loadingLayout));
                }
            };
        }

        /**
         * Shows the spinner while loading, switches to the empty layout on failure (tapping it
         * retries), and hides the whole overlay once the bitmap is shown. A null layout skips all
         * three.
         */
        private ImageLoadingListener createLoadingListener(final TornerenLoadingLayout layout) {
            return new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                        layout.showLoading();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (layout != null) {
                        layout.showEmptyLayout();
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                }
            };
        }

    }

}
