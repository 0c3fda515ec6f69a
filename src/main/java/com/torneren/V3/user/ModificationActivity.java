/*
 * Lets the user edit one text value and send it to the server. The launching Intent supplies the
 * endpoint path, the query parameter name, the starting value, the title, whether empty input is
 * allowed, extra fixed parameters and a session key. The save button starts a SaveInfoTask, whose
 * background step builds a GET URL in requestSave and parses the JSON reply into an HttpResult.
 * onPostExecute then hides the loading dialog and either stores the new value in UserSession and
 * finishes with RESULT_OK, or shows an error toast. A TextWatcher caps the input at 30 measured
 * units while the user types.
 */
package com.torneren.V3.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.widget.dialog.LoadingDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 修改用户信息
 */
public class ModificationActivity extends TornerenBaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys: the caller puts its values under these names and onCreate reads them
     * back.
     */
    public static final String EXTRA_HOST = "mHost";
    public static final String EXTRA_KEY = "mKey";
    public static final String EXTRA_VALUE = "mValue";
    public static final String EXTRA_TITLE = "mTitle";
    public static final String EXTRA_CAN_BE_NULL = "canBeNull";
    public static final String EXTRA_EXTRA = "extra";
    public static final String EXTRA_PREF_KEY = "pref_key";
    public static final String EXTRA_RESULT = "result";

    private EditText inputView;
    private String host;
    private String key;
    private String value;
    private String title;
    /**
     * Comma-separated list that requestSave reads as alternating names and values, for example
     * "uid,5,token,ab".
     */
    private String extra;
    private String prefKey;
    /**
     * When false, the save button refuses an empty input.
     */
    private boolean canBeNull;

    /**
     * Most recently started save; startSave cancels it before starting another.
     */
    private SaveInfoTask saveTask;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        super.setContentView(R.layout.activity_modification);

        // Every extra except canBeNull is read as a String and is null if absent; the launching
        // Intent must carry a Bundle of extras.
        Bundle bundle = getIntent().getExtras();
        host = bundle.getString(EXTRA_HOST);
        key = bundle.getString(EXTRA_KEY);
        value = bundle.getString(EXTRA_VALUE);
        title = bundle.getString(EXTRA_TITLE);
        canBeNull = bundle.getBoolean(EXTRA_CAN_BE_NULL, false);
        extra = bundle.getString(EXTRA_EXTRA);
        prefKey = bundle.getString(EXTRA_PREF_KEY);

        initViews();
    }

    private void initViews() {
        TornerenHeadView view = ViewUtils.findView(this, R.id.head_view);
        view.setCenterDetail(title);
        view.setRightDetail(R.string.user_saveInfo);
        view.setRightClickListener(this);
        view.setLeftDetail(R.drawable.selector_return_btn);
        view.setLeftClickListener(this);

        inputView = (EditText) this.findViewById(R.id.et_input_modification);
        // Puts the cursor after any prefilled value so that typing appends to it.
        inputView.requestFocus();
        if(!StringUtils.isEmpty(value)) {
            inputView.setText(value);
            inputView.setSelection(value.length());
        }
        inputView.setSelection(inputView.getText().toString().length());
        // Added last so that filling in the initial value does not run the length check.
        inputView.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher(){

        // Limit in measureLength units, which is 30 ASCII characters or 15 characters at or above
        // U+0080.
        private int maxLength = 30;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trims the edit back to the limit by deleting characters just before the cursor, one
            // at a time, so the most recently typed text is dropped. Example: 29 units are present
            // and the user types two ASCII letters at the end, giving 31; one pass deletes the
            // last letter and the loop stops at 30.
            int selection = inputView.getSelectionStart();
            int selectionend = inputView.getSelectionEnd();
            // Detached while the text is rewritten, because the delete and setText below would
            // otherwise call afterTextChanged again from inside itself.
            inputView.removeTextChangedListener(textWatcher);
            if (!StringUtils.isEmpty(inputView.getText().toString())) {
                inputView.getText().toString().trim();
                // selection > 0 stops the loop when nothing is left before the cursor, even if the
                // text is still over the limit.
                while (measureLength(s.toString()) > maxLength && selection > 0) {
                    s.delete(selection - 1, selectionend);
                    selection--;
                    selectionend--;
                }
            }
            inputView.setText(s);
            // setText resets the cursor, so it is put back where the deletions left it.
            inputView.setSelection(selection);
            inputView.addTextChangedListener(textWatcher);
        }


        // Counts 2 for any char at 0x0080 or above and 1 for the rest, so "ab中" measures 1 + 1 + 2
        // = 4. Chars are UTF-16 units, so a surrogate pair measures 4.
        private int measureLength(String value)
        {
            int vl = 0;
            char[] charArray = value.toCharArray();
            for(int i=0 ; i<charArray.length ;i++)
            {
                if(charArray[i] >= 0x2E80 && charArray[i] <= 0xFE4F || charArray[i] >=0xA13F && charArray[i]<=0xAA40 || charArray[i] >= 0x0080)//中文
                {
                    vl+=2;
                    continue;
                }
                vl+=1;
            }
            return vl ;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_tv:
            case R.id.head_left_button:
                finish();
                break;
            case R.id.head_right_tv:
            case R.id.head_right_button:
                // Checked only when empty input is disallowed; otherwise an empty value is sent as
                // an empty parameter.
                if (!canBeNull) { //不能为空的，判断长度
                    if (inputView.getText().length() == 0) {
                        TopToast.showRes(R.string.user_tip_inputNotNull, false);
                        return;
                    }
                }
                startSave();
                showLoading();
                break;
        }
    }

    private void startSave() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // request can finish the screen or show a toast.
        if (this.saveTask != null) {
            this.saveTask.cancel(true);
            this.saveTask = null;
        }
        this.saveTask = new SaveInfoTask();
        // executeParallel runs the task on the thread pool executor rather than the serial
        // default.
        AsyncTaskCompat.executeParallel(this.saveTask);
    }

    private void showLoading() {
        // Created on first use and reused for later saves.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private HttpResult requestSave() {
        StringBuilder requestUrl = new StringBuilder();
        requestUrl.append("http://api.service.example/").append(host).append("?");
        boolean appendSplit = false;
        if (!StringUtils.isEmpty(extra)) {//将多余的信息添加到Url中
            String[] extraArray = extra.split(",");
            // Steps two items at a time, so extra must hold an even number of items; with an odd
            // count, extraArray[i + 1] runs past the end and throws. Names and values are appended
            // without URL encoding.
            for (int i = 0; i < extraArray.length; i += 2) {
                if (i != 0) {
                    requestUrl.append("&");
                }
                String key_ = extraArray[i];
                String value_ = extraArray[i + 1];
                requestUrl.append(key_).append("=").append(value_);
                appendSplit = true;
            }
        }

        // Separates the extra pairs from the edited field only when at least one pair was written.
        if (appendSplit) {
            requestUrl.append("&");
        }

        String content = "";
        try {
            // Only the user's text is encoded, and URLEncoder turns a space into "+". A failure
            // returns null, which onPostExecute reports as network unavailable.
            content = URLEncoder.encode(inputView.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        requestUrl.append(key).append("=").append(content);

        HttpGetRequest r = new HttpGetRequest(this, requestUrl.toString());
        byte[] bytes = r.readBytes();
        // An empty or missing body, a decoding error or a JSON error all fall through to null.
        if (!CollectionUtils.isEmpty(bytes)) {
            try {
                String inputString = new String(bytes, "UTF-8");
                return JSON.parseObject(inputString, HttpResult.class);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private class SaveInfoTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestSave();
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            hideLoading();
            String showText = getString(R.string.net_work_unavailable);
            if (result != null) {
                // Code 0 counts as success. Any other code shows the server message, or the
                // network-unavailable text when that message is empty.
                if (result.getCode() == 0) {
                    if (!StringUtils.isEmpty(result.getMsg())) {
                        TopToast.showText(result.getMsg(), true);
                    }
                    //将信息存储到session中
                    UserSession.save(ModificationActivity.this, prefKey, inputView.getText().toString());
                    // The caller receives RESULT_OK with no data Intent.
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else {
                    if (!StringUtils.isEmpty(result.getMsg())) {
                        showText = result.getMsg();
                    }
                }
            }
            TopToast.showText(showText, false);
        }
    }

}
