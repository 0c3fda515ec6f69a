/*
 * Shows a bottom-anchored option list and reports the user's pick to an OnOptionSelectedListener.
 * showOptions loads the option strings into the PortraitSetAdapter and chooses between check mode
 * with a current index and plain list mode. In check mode a tap on a new item updates the mark and
 * calls the listener, and every tap closes the dialog. The adapter exists only after onCreate, and
 * initView creates it with no items, so showOptions has to be called after the dialog has been
 * created or its options are lost.
 */
package com.torneren.V3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torneren.V3.R;
import com.torneren.V3.setting.PortraitSetAdapter;
import com.torneren.V3.util.ScreenUtils;

public class PortraitSettingDialog extends Dialog implements AdapterView.OnItemClickListener {
    private Context context;
    private PortraitSetAdapter adapter;
    private ListView listView;
    private OnOptionSelectedListener optionListener;
    /**
     * Holds the value passed to showOptions as curValue and hands it back unchanged to the
     * listener. It is -1 when the single-argument showOptions was used.
     */
    private int selectedValue;

    public interface OnOptionSelectedListener {
        public void onOptionSelected(int index, int selectedValue);
    }

    public PortraitSettingDialog(Context context) {
        this(context, R.style.portrait_set_dialog);
    }

    public PortraitSettingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_portrait_setting);
        findViewById(R.id.por_set_cancel).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        adapter = new PortraitSetAdapter(context, null);
        listView = findViewById(R.id.por_set_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(context);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    }

    private void setSelectedIndex(int selectedIndex) {
        if (null != adapter) {
            adapter.setSelectedIndex(selectedIndex);
            adapter.notifyDataSetChanged();
        }
    }

    private void setOptionItems(String[] optionItems) {
        if (null != adapter) {
            adapter.setItems(optionItems);
            adapter.notifyDataSetChanged();
        }
    }

    private void setSelectable(boolean isShowCheck) {
        if (null != adapter) {
            adapter.setShowCheck(isShowCheck);
            adapter.notifyDataSetChanged();
        }
    }

    private void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void showOptions(String[] opts, int curValue, int index) {

        refreshOptions(opts, curValue, true, index);
    }

    public void showOptions(String[] opts) {

        refreshOptions(opts, -1, false, -1);
    }

    /**
     * The steps run in order: value first, then items, then check mode, then the index, and each
     * adapter step refreshes the list. For example, showOptions(opts, 5, 2) marks row 2 and keeps
     * 5, while showOptions(opts) clears the mark with index -1.
     */
    private void refreshOptions(String[] opts, int curValue, boolean isSelectable, int index) {
        setSelectedValue(curValue);
        setOptionItems(opts);
        setSelectable(isSelectable);
        if (isSelectable) {

            setSelectedIndex(index);
        } else {

            setSelectedIndex(-1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a tap on a different row in check mode changes the selection and notifies the
        // listener, passing the tapped position and the stored selectedValue. Tapping the marked
        // row, or any row in plain mode, just closes the dialog.
        if (adapter.isShowCheck() && adapter.getSelectedIndex() != position) {
            setSelectedIndex(position);
            if (optionListener != null) {
                optionListener.onOptionSelected(position, selectedValue);
            }
        }
        dismiss();
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.optionListener = listener;
    }

}
