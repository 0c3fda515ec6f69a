/*
 * Shows a two-page pager for one media kind, chosen by the argument given to newInstance: files on
 * the phone on page 0 and files on the device on page 1. The radio tabs and the pager drive each
 * other: checking a tab moves the pager, and selecting a page clicks the matching tab, moves the
 * indicator and clears editing on the other page. Select mode is shared state. The head's right
 * action toggles it, the bottom window is shown while it is on, and the download and delete
 * buttons act on the page that currentPage names. Device replies reach the device page first and
 * are then checked here, and download-list changes reload the local page and refresh the device
 * page.
 */
package com.torneren.V3.media;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torneren.V3.AnalyticsEvents;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.FragmentListPagerAdapter;
import com.torneren.V3.R;
import com.torneren.V3.animation.ArrowAnimator;
import com.torneren.V3.animation.TranslationHelper;
import com.torneren.V3.media.download.MediaDownloadActivity;
import com.torneren.V3.media.download.MediaDownloadManager;
import com.torneren.V3.model.X1File;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenBottomWindow;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.NoSlideViewPager;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.torneren.V3.widget.dialog.MoreOperationWindow;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.util.Collections;
import java.util.List;

/**
 * Description: holds the local and device file tabs for videos or photos.
 */
public class MediaFileContentFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, PopupWindow.OnDismissListener,
        RadioGroup.OnCheckedChangeListener, MediaDownloadManager.DownloadListener {
    /**
     * TAG prefixes the page name, which keys this fragment's listener in MediaDownloadManager, so
     * the video and photo tabs each keep their own listener.
     */
    private static final String TAG = "MediaFileContentFragment";
    /**
     * Argument key written by newInstance and read back in onCreate.
     */
    private static final String FILE_TYPE_KEY = "MediaFileContentFragment.file.type";
    private TornerenHeadView headView;
    private NoSlideViewPager viewPager;
    private View indicatorView;
    private RadioGroup tabGroup;
    /**
     * Pager index of the page on screen: 0 is the local page and any value above 0 is the device
     * page, the same split that getCurrentFragment, setUserVisibleHint and the bottom window use.
     */
    private int currentPage = 0;
    private TornerenBottomWindow bottomWindow;
    private MoreOperationWindow moreWindow;
    /**
     * Written only in setBottomWindowVisible, as the inverse of its argument, so it is true
     * exactly while the bottom window has been asked to show.
     */
    private boolean selectMode = false;
    private ConfirmLoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private MediaLocalFileFragment localFragment;
    private MediaDevFileFragment remoteFragment;
    /**
     * Category passed to both pages' loadTab: the more-window items set 0, 1 or 2, and initHead
     * picks the title from it.
     */
    private int category = 0;
    // 4098: video files, anything else: photos
    private int fileType = AbsMediaFileFragment.REQUEST_CODE_VIDEO;

    /**
     * Storing the type in the arguments Bundle rather than a field lets the platform restore it
     * when it recreates the fragment.
     */
    public static MediaFileContentFragment newInstance(int type) {
        MediaFileContentFragment fragment = new MediaFileContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FILE_TYPE_KEY, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, fileType keeps its video default.
        if (getArguments() != null) {
            fileType = getArguments().getInt(FILE_TYPE_KEY, AbsMediaFileFragment.REQUEST_CODE_VIDEO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_media_file_content, container, false);
        headView = ViewUtils.findView(layout, R.id.head_view);
        headView.setRightClickListener(this);
        initHead();

        viewPager = ViewUtils.findView(layout, R.id.file_viewpager);
        // The local fragment is added first, so its index 0 and the remote index 1 match the
        // currentPage split.
        List<Fragment> fragments = ListFactory.newArrayList();
        localFragment = MediaLocalFileFragment.newInstance(fileType);
        remoteFragment = MediaDevFileFragment.newInstance(fileType);
        fragments.add(localFragment);
        fragments.add(remoteFragment);

        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count (2) keeps both child fragments alive, so localFragment
        // and remoteFragment stay attached while the user switches pages.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.addOnPageChangeListener(this);
        viewPager.setSlideEnabled(true);

        indicatorView = ViewUtils.findView(layout, R.id.indicator_view);
        // Each tab's indicator is screen width divided by the page count, e.g. 1080 px / 2 = 540
        // px; onPageSelected shifts it by this width times the position.
        setIndicatorWidth(fragments.size());

        tabGroup = ViewUtils.findView(layout, R.id.tab_group);
        tabGroup.setOnCheckedChangeListener(this);
        // This runs after the check listener is set, because its performClick fires
        // onCheckedChanged, which puts the pager on item 0.
        initTabs();

        bottomWindow = new TornerenBottomWindow(getActivity());
        bottomWindow.setClickListeners(this, this);
        bottomWindow.setLeftHidden(false);
        // The bottom window starts with a selected count of 0 before any page reports a selection.
        setSelectedCount(0);

        return layout;
    }

    /**
     * For video, the head gets a left drop-down opener, a category title and a select action.
     * Photos get only a title and a right action and no left click listener, so the more window
     * cannot be opened for them.
     */
    private void initHead() {
        if (fileType == AbsMediaFileFragment.REQUEST_CODE_VIDEO) {
            headView.setAllDetails(R.drawable.selector_file_more_bg,
                    R.string.file_all_list, R.string.file_select_action);
            // Category 2 has no branch here, so that case keeps the center text set by
            // setAllDetails.
            if (category == 0) {
                headView.setCenterDetail(R.string.file_all_list);
            } else if (category == 1) {
                headView.setCenterDetail(R.string.file_wonderful_list);
            }
            headView.setLeftClickListener(this);
        } else {
            headView.setCenterDetail(R.string.torneren_tab_photo);
            headView.setRightDetail(R.string.file_select_action);
        }
    }

    /**
     * Each radio button's id is replaced by its index 0..n-1. That makes checkedId in
     * onCheckedChanged a valid pager index and lets findView(tabGroup, position) locate a tab by
     * position.
     */
    private void initTabs() {
        int childCount = tabGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            ((RadioButton)tabGroup.getChildAt(i)).setId(i);
        }
        View defaultChild = ViewUtils.findView(tabGroup, 0);
        defaultChild.performClick();
    }

    private void setIndicatorWidth(int count) {
        int width = ScreenUtils.getScreenWidth(getActivity()) / count;
        ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
        params.width = width;
        indicatorView.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once registered, the manager's callbacks reach onListChanged and the other
        // DownloadListener methods below.
        MediaDownloadManager.getInstance().addListener(getPageName(), this);
        if (fileType == AbsMediaFileFragment.REQUEST_CODE_VIDEO) {
            // Logs the initial all category, and only for video, matching the category 0 title set
            // in initHead.
            AnalyticsEvents.onFileCategoryClick(getContext(), 0); // all
        }
    }

    /**
     * 当前 fragment 是否可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes the hint on only to the page now on screen. The other page keeps whatever hint it
        // last received.
        if (currentPage > 0) {
            if (remoteFragment != null) {
                remoteFragment.setUserVisibleHint(isVisibleToUser);
            }
        } else if (localFragment != null) {
            localFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    protected String getPageName() {
        return TAG + (fileType == AbsMediaFileFragment.REQUEST_CODE_VIDEO ? "_video" : "_photo");
    }

    /**
     * Each page's loadTab receives the raw category value as its type. For the local page, a
     * changed value shows the loading layout before reloading.
     */
    private void setCategory(int category) {
        this.category = category;
        if (localFragment != null) {
            localFragment.loadTab(category);
        }
        if (remoteFragment != null) {
            remoteFragment.loadTab(category);
        }
    }

    @Override
    public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
        // The device page handles each reply first. handleIOCtrl then applies the select-mode rule
        // for this container.
        if (remoteFragment != null) {
            remoteFragment.onIOCtrlReturn(msg);
        }
        handleIOCtrl(msg);
    }

    private void handleIOCtrl(IOCtrlReturnMsg msg) {
        if (msg == null) {
            return;
        }
        // Only this one reply type is acted on. Its data is parsed, and a value of 0 ends select
        // mode. The isAdded check keeps exitSelectMode from touching views and windows after the
        // fragment has been detached.
        switch (msg.getIOCTRLType()) {
            case 41069:
                UNIOCtrlDefs.AW_cdr_cmd_resp iocResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
                if (iocResp.value == 0 && isAdded()) {
                    exitSelectMode();
                }
                break;
        }
    }

    private void setHeadDetail(int left, int right) {
        if (headView != null) {
            headView.setLeftDetail(left);
            headView.setRightDetail(right);
        }
    }

    public void refreshCurrent() {
        // Video reloads the device page for the current category. Photos always reload it with
        // TYPE_PHOTO, whatever the category.
        if (remoteFragment != null) {
            remoteFragment.loadTab(fileType == AbsMediaFileFragment.REQUEST_CODE_VIDEO ? category : AbsMediaFileFragment.TYPE_PHOTO);
        }
    }

    public void refreshList() {
        if (remoteFragment != null) {
            remoteFragment.refreshAdapter();
        }
    }

    private AbsMediaFileFragment getCurrentFragment() {
        // Maps the pager index to a page object: 0 gives the local page, and anything higher gives
        // the device page.
        return currentPage > 0 ? remoteFragment : localFragment;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (tabGroup != null) {
            // The tab click goes through onCheckedChanged, which asks the pager for the page it
            // already shows.
            View defaultChild = ViewUtils.findView(tabGroup, position);
            defaultChild.performClick();
        }
        // With two pages, the one cleared here is the page just left: position 0 clears the device
        // page, and position 1 clears the local page.
        if (position <= 0) {
            remoteFragment.cancelEdit();
            remoteFragment.resetSelection();
        } else {
            localFragment.cancelEdit();
            localFragment.resetSelection();
        }
        // Moves the indicator to the new tab, e.g. 540 px × 1 = 540 px for the device page, or
        // back to 0 for the local page.
        TranslationHelper.translateX(indicatorView, indicatorView.getWidth() * position);
        currentPage = position;

        // Switching pages always leaves select mode: the bottom window closes and the head shows
        // the select action again.
        setBottomWindowVisible(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (viewPager != null) {
            // checkedId is the tab's index, set in initTabs, so it can be used directly as the
            // pager item.
            viewPager.setCurrentItem(checkedId);
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves the head buttons, the more-window items and the bottom window
        // buttons.
        switch (v.getId()) {
            case R.id.item_file_all:
                // Picking the category already shown skips the reload, but the window still closes
                // and the click is still logged.
                if (category != 0) {
                    headView.setCenterDetail(R.string.file_all_list);
                    setCategory(0);
                }
                dismissMoreWindow();
                AnalyticsEvents.onFileCategoryClick(getContext(), 0); // all
                break;
            case R.id.item_file_wonderful:
                if (category != 1) {
                    headView.setCenterDetail(R.string.file_wonderful_list);
                    setCategory(1);
                }
                dismissMoreWindow();
                AnalyticsEvents.onFileCategoryClick(getContext(), 1); // wonderful
                break;
            case R.id.item_file_warn:
                if (category != 2) {
                    headView.setCenterDetail(R.string.file_warn_list);
                    setCategory(2);
                }
                dismissMoreWindow();
                AnalyticsEvents.onFileCategoryClick(getContext(), 2); // warn
                break;
            case R.id.item_file_download_layout:
                startActivity(new Intent(getContext(), MediaDownloadActivity.class));
                dismissMoreWindow();
                AnalyticsEvents.onFileCategoryClick(getContext(), 3); // download
                break;
            case R.id.head_left_button:
            case R.id.head_left_tv:
                // Leaves select mode before the drop-down opens. showMoreWindow toggles, so a
                // second tap closes an open window.
                exitSelectMode();
                showMoreWindow(v);
                break;
            case R.id.head_right_tv:
            case R.id.head_right_button:
                onHeadRightClick();
                break;
            case R.id.bottom_left_text:
            case R.id.bottom_left_button:
                onDownloadClick();
                break;
            case R.id.bottom_right_button:
                onDeleteClick();
                break;
        }
    }

    private void onHeadRightClick() {
         if (selectMode) {
            exitSelectMode();
        } else {
            enterSelectMode();
        }
        // The click is logged with the media type whether select mode was entered, left or
        // refused.
        AnalyticsEvents.onEventWithSourceType(getContext(), "click_file_select_event", fileType);
    }

    private void enterSelectMode() {
        AbsMediaFileFragment curFragment = getCurrentFragment();
        // An empty page cannot enter select mode, so the bottom window stays hidden and selectMode
        // stays false.
        if (curFragment != null && !curFragment.isAdapterEmpty()) {
            setBottomWindowVisible(false);
            curFragment.setEditMode(true);
        }
    }

    public void exitSelectMode() {
        // Leaves select mode before clearing the page, so the head and bottom window reset even
        // when no page exists yet.
        setBottomWindowVisible(true);
        AbsMediaFileFragment curFragment = getCurrentFragment();
        if (curFragment != null) {
            curFragment.cancelEdit();
            curFragment.resetSelection();
        }
    }

    private void setBottomWindowVisible(boolean visible) {
        // The argument is true to leave select mode, which dismisses the bottom window and shows
        // the select action. False shows the window and the cancel action.
        if (visible) {
            setHeadDetail(-1, R.string.file_select_action); // select
            bottomWindow.dismiss();
        } else {
            setHeadDetail(-1, R.string.file_select_cancel); // cancel
            // The device page hides the bottom-left button, while the local page shows it for its
            // select-all toggle.
            bottomWindow.setLeftHidden(currentPage > 0);
            bottomWindow.showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
        }
        selectMode = !visible;
    }

    private void onDownloadClick() {
        AbsMediaFileFragment curFragment = getCurrentFragment();
        // On the device page, a nonempty selection leaves select mode and then calls
        // onBottomLeftClick on the remote fragment. An empty selection only shows a toast. On the
        // local page the same call toggles select-all.
        if (currentPage > 0) {
            if (curFragment != null && curFragment.getSelectedCount() > 0) {
                curFragment.cancelEdit();
                setBottomWindowVisible(true);
                curFragment.onBottomLeftClick();
            } else {
                TopToast.showRes(R.string.file_download_list_empty, false);
            }
            // On the device page, the download click is logged whether or not anything was
            // selected.
            AnalyticsEvents.onEvent(getContext(), "click_file_download_event");
        } else {
            if (curFragment != null) {
                curFragment.onBottomLeftClick();
            }
        }
    }

    private void onDeleteClick() {
        AbsMediaFileFragment curFragment = getCurrentFragment();
        // The confirm dialog opens only for a nonempty selection. An empty one gets a toast
        // instead, and the click is logged in both cases.
        if (curFragment != null && curFragment.getSelectedCount() > 0) {
            showDeleteDialog(curFragment);
        } else {
            TopToast.showRes(R.string.file_delete_list_empty, false);
        }
        AnalyticsEvents.onEventWithSourceType(getContext(), "click_file_delete_event", fileType);
    }

    /**
     * True only when both lists are nonempty and share at least one file. Collections.disjoint
     * compares with X1File.equals, so matching depends on how X1File defines equality.
     */
    private boolean hasDownloadedSelection(AbsMediaFileFragment curFragment) {
        List<X1File> downloadFiles = MediaDownloadManager.getInstance().getDownloadList();
        List<X1File>selectedFiles = curFragment.getSelectedFiles();
        return !CollectionUtils.isEmpty(downloadFiles) && !CollectionUtils.isEmpty(selectedFiles) &&
                !Collections.disjoint(downloadFiles, selectedFiles);
    }

    /**
     * A single ConfirmDialog is built lazily and reused. Each call replaces its text and both
     * listeners, so the listeners always refer to the current page.
     */
    private void showDeleteDialog(final AbsMediaFileFragment curFragment) {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog(getActivity());
        }
        final boolean downloadSelected = hasDownloadedSelection(curFragment);
        confirmDialog.show();
        confirmDialog.setCancelable(false);
        confirmDialog.setContentText(downloadSelected ? R.string.file_delete_with_download : R.string.file_delete_confirm_tips);
        confirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The check is repeated at confirm time because the download list can change while
                // the dialog is open. Matching files leave the manager's list before the page
                // deletes them.
                if (hasDownloadedSelection(curFragment)) {
                    MediaDownloadManager.getInstance().removeFiles(curFragment.getSelectedFiles());
                }
                // Order: editing stops and select mode ends before the loading dialog shows. The
                // page's delete then runs with its selection still in place, since resetSelection
                // is not called here.
                curFragment.cancelEdit();
                setBottomWindowVisible(true);
                showDeleteLoading();
                // deleteSelectedFiles performs the delete in the current fragment. The loading dialog
                // stays up until dismissLoading is called.
                curFragment.deleteSelectedFiles();
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // Cancelling the dialog also leaves select mode and clears the page's selection.
                exitSelectMode();
            }
        });
    }

    private void showDeleteLoading() {
        // Removes any top toast before the loading dialog is built lazily and shown.
        TopToast.hide();
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(getActivity());
        }
        loadingDialog.show();
        // The message is set after show, on the reused dialog.
        loadingDialog.setMessage(R.string.file_delete_ing);
    }

    public void dismissLoading() {
        // Does nothing when no loading dialog was ever created or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Child pages call this to update the count shown in the bottom window; the local page calls
     * it from updateSelectTitle.
     */
    public void setSelectedCount(int count) {
        bottomWindow.setSelectedCount(count);
    }

    public void setSelectAllText(int resId) {
        bottomWindow.setLeftText(resId);
    }

    /**
     * Toggles the drop-down. The window is built once with this fragment as its dismiss and item
     * listener, and the download count is read again on each open, with a null list counted as 0.
     */
    private void showMoreWindow(View anchor) {
        if (moreWindow != null && moreWindow.isShowing()) {
            moreWindow.dismiss();
        } else {
            if (moreWindow == null) {
                moreWindow = new MoreOperationWindow(getActivity());
                moreWindow.setOnDismissListener(this);
                moreWindow.setItemListeners(this, this, this, this);
            }
            List<X1File> downloadFiles = MediaDownloadManager.getInstance().getDownloadList();
            int count = downloadFiles == null ? 0: downloadFiles.size();
            moreWindow.setDownloadCount(count);
            moreWindow.showAsDropDown(headView);
            // The arrow on the tapped view turns when the window opens. onDismiss turns the head's
            // left button back when it closes.
            ArrowAnimator.rotate(anchor, true);
        }
    }

    private void dismissMoreWindow() {
        if (moreWindow != null && moreWindow.isShowing()) {
            moreWindow.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        if (headView != null) {
            // Turns back the head's left button arrow, whichever of the two left views opened the
            // window.
            ArrowAnimator.rotate(ViewUtils.findView(headView, R.id.head_left_button), false);
        }
    }

    @Override
    public void onListChanged(List<X1File> list) {
        if (localFragment != null) {
            localFragment.clearEditingFlags();
        }
        if (remoteFragment != null) {
            remoteFragment.refreshAdapter();
        }
    }

    @Override
    public void onProgressChanged(String fileName, float progress, float speed) {

    }

    @Override
    public void onStorageInsufficient() {

    }
}
