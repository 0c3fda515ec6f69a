/*
 * Builds a full-width popup menu with four operation items, a download count badge and a bottom
 * button that closes it. Unlike the dialogs in this package, its views are inflated in the
 * constructor, so the count and item listeners can be set before the popup is shown. Callers
 * supply one click listener per item through setItemListeners, and the popup does not dismiss
 * itself when an item is clicked.
 */
package com.torneren.V3.widget.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ViewUtils;

public class MoreOperationWindow extends PopupWindow {

    private TextView downloadCountView;
    private View allItem, wonderfulItem, warnItem, downloadItem;

    public MoreOperationWindow(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = View.inflate(context, R.layout.dialog_file_more_operation, null);
        allItem = ViewUtils.findView(view, R.id.item_file_all);
        wonderfulItem = ViewUtils.findView(view, R.id.item_file_wonderful);
        warnItem = ViewUtils.findView(view, R.id.item_file_warn);
        downloadItem = ViewUtils.findView(view, R.id.item_file_download_layout);
        downloadCountView = ViewUtils.findView(view, R.id.item_file_down_count);
        ViewUtils.setClickListener(view, R.id.bottom_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Setting a background drawable together with focusable and outside-touchable lets a touch
        // outside the popup, or the back key, close it.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.style_scale_window_animation);
    }

    public void setDownloadCount(int count) {
        // Zero or a negative count hides the badge. For example, 3 shows the text "3", while 0 or
        // -2 leaves only the item itself.
        if (count <= 0) {
            downloadCountView.setVisibility(View.GONE);
        } else {
            downloadCountView.setVisibility(View.VISIBLE);
            downloadCountView.setText(String.valueOf(count));
        }

    }

    public void setItemListeners(View.OnClickListener onAllListener, View.OnClickListener onWonderfulListener,
                                 View.OnClickListener onWarnListener, View.OnClickListener onDownloadListener) {
        allItem.setOnClickListener(onAllListener);
        wonderfulItem.setOnClickListener(onWonderfulListener);
        warnItem.setOnClickListener(onWarnListener);
        downloadItem.setOnClickListener(onDownloadListener);
    }

    public void setDismissListener(OnDismissListener listener) {
        setOnDismissListener(listener);
    }

}
