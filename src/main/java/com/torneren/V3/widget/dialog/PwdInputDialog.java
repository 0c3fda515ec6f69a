/*
 * Collects a WiFi password for a given SSID in a centered dialog whose width is set from
 * ScreenUtils.getScreenWidth. show() clears the field and raises the soft keyboard shortly after,
 * and the caller sets the SSID and a connect listener. isPasswordValid and getPassword both read
 * the trimmed field text. Validation errors appear as the field's hint, and the text watcher
 * blanks that hint whenever the text changes. The views exist only after onCreate, so the setters
 * must follow show().
 */
package com.torneren.V3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.util.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: PwdInputDialog
 * @Description: Dialog for connecting WIFI by password
 * 用户连接WIFI密码的时候输入弹框
 */

public class PwdInputDialog extends Dialog {
    private Context context;
    private android.widget.Button cancelButton, connectButton;
    private TextView ssidView;
    private EditText pwdEdit;

    public PwdInputDialog(Context context) {
        this(context, R.style.confirm_dialog);
    }

    public PwdInputDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_pwdinput);

        cancelButton = findViewById(R.id.psw_cancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog through cancel(), so an OnCancelListener also fires.
                // The connect button has no default action.
                cancel();
            }
        });
        connectButton = findViewById(R.id.pwdinput_connect);
        ssidView = findViewById(R.id.pwdinput_ssid);
        pwdEdit = findViewById(R.id.pwdinput_pwd);
        pwdEdit.setFocusable(true);
        pwdEdit.setFocusableInTouchMode(true);
        pwdEdit.requestFocus();
        pwdEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the text clears an earlier error hint, including the setText("")
                // calls in show() and isPasswordValid.
                pwdEdit.setHint("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenUtils.getScreenWidth(context);
        window.setGravity(Gravity.CENTER);
        onWindowAttributesChanged(params);
    }

    @Override
    public void show() {
        super.show();
        // Clears any text from an earlier showing, so the field starts empty each time the dialog
        // opens.
        pwdEdit.setText("");
        // 定时弹出输入界面键盘
        final Timer timer = new Timer();
        // The keyboard request runs once, 100 ms after show(), once the just-shown window has had
        // time to come up with the field focused. The timer cancels itself after that single run
        // so its thread ends.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) pwdEdit.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pwdEdit, 0);
                timer.cancel();
            }
        }, 100);

    }

    /**
     * 设置WIFI名称
     *
     * @param ssid
     */
    public void setSsid(String ssid) {
        ssidView.setText(ssid);
    }

    public void setConnectListener(android.view.View.OnClickListener connectListener) {
        connectButton.setOnClickListener(connectListener);
    }

    /**
     * 判断输入密码合法性
     *
     * @return
     */
    public boolean isPasswordValid() {
        boolean result = false;
        String pwd = pwdEdit.getText().toString().trim();
        // The text is trimmed first, so a field of only spaces counts as empty. In both error
        // branches the field is cleared before the hint is set, because clearing fires the watcher
        // that blanks the hint. For example, " abc1234 " trims to 7 characters and is rejected,
        // while "abcd1234" passes.
        if (null == pwd || "".equals(pwd)) {
            pwdEdit.setText("");
            pwdEdit.setHint(context.getResources().getString(R.string.wifi_not_null));
            pwdEdit.setFocusable(true);
        } else if (pwd.length() < 8) {
            pwdEdit.setText("");
            pwdEdit.setHint(context.getResources().getString(R.string.wifi_length_short));
            pwdEdit.setFocusable(true);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns the trimmed text, the same text isPasswordValid checks.
     */
    public String getPassword() {
        // Spaces at either end are dropped, so a password that really starts or ends with a space
        // is returned without them.
        return pwdEdit.getText().toString().trim();
    }
}
