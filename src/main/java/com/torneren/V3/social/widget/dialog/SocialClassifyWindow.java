/*
 * A full-screen popup with two groups of choices: sort (hand-picked, newest, mine) and scope (all,
 * photo, video). Both selections live in static fields, so every instance and the static getters
 * share them, and they outlast any one popup. A click first re-enables its group, then stores the
 * new index and disables the chosen view, so the disabled view marks the current choice. The
 * registered listener is then told, and it reads the result through getListType, getLabel and
 * getScopeIndex.
 */
package com.torneren.V3.social.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.ViewUtils;

public class SocialClassifyWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Request path strings returned by getListType, one for each sort choice.
     */
    public static final String TYPE_WONDERFUL = "mix/wonderful";
    public static final String TYPE_LAST_CMT = "mix/last_cmt";
    public static final String TYPE_SHARE_LISTS = "share/lists";

    /**
     * Values stored in sortIndex. updateSelection and the getters switch on them.
     */
    public static final int SORT_HANDPICK = 0;
    public static final int SORT_NEW = 1;
    public static final int SORT_MINE = 2;

    /**
     * Values stored in scopeIndex. getScopeIndex returns them as a string.
     */
    public static final int SCOPE_ALL = 0;
    public static final int SCOPE_PHOTO = 1;
    public static final int SCOPE_VIDEO = 2;

    /**
     * Static so the choice survives across popups. The starting value 0 means hand-picked sort and
     * all scopes.
     */
    private static int sortIndex = 0;
    private static int scopeIndex = 0;

    private TextView choiceView;
    private TextView newView;
    private TextView mineView;

    private TextView allView;
    private TextView photoView;
    private TextView videoView;

    public SocialClassifyWindow(Context context) {
        super(context);
        initView(context);
        this.context = context;
    }

    private int lastIndex = 0;

    /**
     * Any sortIndex other than NEW or MINE falls to the default, so hand-picked maps to
     * TYPE_WONDERFUL. For example, after a tap on layout_new, sortIndex is 1 and the result is
     * "mix/last_cmt".
     */
    public static String getListType() {
        String type;
        switch (sortIndex) {
            case SORT_NEW:
                type = TYPE_LAST_CMT;
                break;
            case SORT_MINE:
                type = TYPE_SHARE_LISTS;
                break;
            default:
                type = TYPE_WONDERFUL;
                break;
        }
        return type;
    }


    /**
     * Follows the same mapping as getListType, returning the short label string for the current
     * sort choice.
     */
    public static String getLabel(Context context) {
        String label;
        switch (sortIndex) {
            case SORT_NEW:
                label = context.getString(R.string.social_list_new_abb);
                break;
            case SORT_MINE:
                label = context.getString(R.string.social_list_mine_abb);
                break;
            default:
                label = context.getString(R.string.social_list_handpick_abb);
                break;
        }
        return label;
    }

    /**
     * Returns the scope as a decimal string. For example, SCOPE_VIDEO gives "2".
     */
    public static String getScopeIndex() {
        return String.valueOf(scopeIndex);
    }

    public void setListener(OnClassifySelectedListener listener) {
        this.listener = listener;
    }

    public OnClassifySelectedListener listener;

    /**
     * Inflated without a parent. The popup fills its container, so its own layout decides where
     * the visible choices sit.
     */
    private void initView(Context context) {
        View view = View.inflate(context, R.layout.fragment_social_classify, null);

        choiceView = ViewUtils.findView(view, R.id.layout_choice);
        newView = ViewUtils.findView(view, R.id.layout_new);
        mineView = ViewUtils.findView(view, R.id.layout_mine);

        allView = ViewUtils.findView(view, R.id.layout_all);
        photoView = ViewUtils.findView(view, R.id.layout_photo);
        videoView = ViewUtils.findView(view, R.id.layout_video);

        choiceView.setOnClickListener(this);
        newView.setOnClickListener(this);
        mineView.setOnClickListener(this);
        allView.setOnClickListener(this);
        photoView.setOnClickListener(this);
        videoView.setOnClickListener(this);
        setContentView(view);
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
        // A transparent background is set so that, with focusable and outside-touchable on,
        // touches outside the content can dismiss the popup.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.style_scale_window_animation);
    }

    /**
     * This method only disables views. It relies on every view starting enabled, or on enableGroup
     * having just re-enabled the group, so that only the current choice ends up disabled.
     */
    private void updateSelection() {
        switch (sortIndex) {
            case SORT_HANDPICK:
                choiceView.setEnabled(false);
                break;
            case SORT_NEW:
                newView.setEnabled(false);
                break;
            case SORT_MINE:
                mineView.setEnabled(false);
                break;
        }

        switch (scopeIndex) {
            case SCOPE_ALL:
                allView.setEnabled(false);
                break;
            case SCOPE_PHOTO:
                photoView.setEnabled(false);
                break;
            case SCOPE_VIDEO:
                videoView.setEnabled(false);
                break;
        }
    }

    /**
     * Re-enables all three views of whichever group the clicked id belongs to and leaves the other
     * group untouched. An id in neither group changes nothing.
     */
    private void enableGroup(int id) {
        switch (id) {
            case R.id.layout_choice:
            case R.id.layout_new:
            case R.id.layout_mine:
                choiceView.setEnabled(true);
                newView.setEnabled(true);
                mineView.setEnabled(true);
                break;
            case R.id.layout_all:
            case R.id.layout_photo:
            case R.id.layout_video:
                allView.setEnabled(true);
                photoView.setEnabled(true);
                videoView.setEnabled(true);
                break;
        }
    }

    /**
     * Assigned in the constructor after initView, and read only by updateMineVisibility, which
     * runs when the popup is shown.
     */
    private Context context;

    /**
     * Hiding the view does not reset sortIndex, so a SORT_MINE choice stays stored after logout.
     */
    private void updateMineVisibility() {
        if (UserSession.isLoggedIn(context)) {
            mineView.setVisibility(View.VISIBLE);
        } else {
            mineView.setVisibility(View.GONE);
        }
    }

    /**
     * The selection and the "mine" visibility are refreshed on each show, after super, because the
     * static state may have changed while the popup was hidden.
     */
    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        updateSelection();
        updateMineVisibility();
    }

    @Override
    public void onClick(View v) {
        // Re-enabling before the index changes means the disabled state no longer marks the old
        // choice; updateSelection then disables the new one.
        enableGroup(v.getId());
        switch (v.getId()) {
            case R.id.layout_choice:
                sortIndex = SORT_HANDPICK;
                break;
            case R.id.layout_new:
                sortIndex = SORT_NEW;
                break;
            case R.id.layout_mine:
                sortIndex = SORT_MINE;
                break;
            case R.id.layout_all:
                scopeIndex = SCOPE_ALL;
                break;
            case R.id.layout_photo:
                scopeIndex = SCOPE_PHOTO;
                break;
            case R.id.layout_video:
                scopeIndex = SCOPE_VIDEO;
                break;
        }
        updateSelection();
        // The listener is optional. The selection is stored even when none is set.
        if (listener != null) {
            listener.onSelected();
        }
    }

    /**
     * The callback carries no arguments. Receivers read the new choice from the static getters.
     */
    public interface OnClassifySelectedListener {
        void onSelected();
    }
}
