/*
 * Screen for resetting a forgotten password or binding a WeChat account to a phone number;
 * initViews picks the mode by whether the extras contain "phone". Both modes share one flow. The
 * code button sends an SMS through SendSmsTask and starts a 60-second countdown on
 * countdownHandler. The submit button runs VerifyCodeTask, whose success chains into
 * WechatBindTask or ResetPasswordTask according to type. Each request builds a GET URL from the
 * input fields, and parseResult turns the reply into an HttpResult, where null means the request
 * or parse failed.
 */
package com.torneren.V3.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.AsyncTaskCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.util.UiUtil;
import com.torneren.V3.social.widget.dialog.LoadingDialog;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码
 */
public class RegisterAndResetActivity extends TornerenBaseActivity {
    private final String tag = RegisterAndResetActivity.class.getSimpleName();

    /**
     * Extra keys for the WeChat profile data, also used as keys into wechatInfo.
     */
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_OPENID = "openid";
    public static final String KEY_HEAD_IMG_URL = "headimgurl";
    public static final String KEY_UNION_ID = "unionid";

    /**
     * Values sent as the type query parameter; initViews sets type to TYPE_FORGET_PASSWORD or
     * TYPE_WECHAT_BIND.
     */
    private final static String TYPE_REGISTER = "0";                //注册
    private final static String TYPE_FORGET_PASSWORD = "1";  //忘记密码
    private final static String TYPE_WECHAT_BIND = "2";         // 微信绑定

    private boolean isCounting = false;
    /**
     * Seconds left before the code button is re-enabled; shown on the button and reset to 60 when
     * it reaches 0.
     */
    private int countdown = 60;

    private TornerenHeadView headView;
    private LoadingDialog loadingDialog;
    private Button submitButton;
    private ImageButton passwordToggle;
    private EditText phoneInput;
    private EditText securityCodeInput;
    private EditText passwordInput;
    private Button getCodeButton;

    private String type;        // 0 注册；1 忘记密码；2 微信绑定

    private SendSmsTask sendSmsTask;
    private VerifyCodeTask verifyCodeTask;
    private WechatBindTask wechatBindTask;
    private ResetPasswordTask resetPasswordTask;
    /**
     * Filled only in WeChat-bind mode and read by requestWechatBind.
     */
    private Map<String, String> wechatInfo;

    /**
     * Ticks once a second while what is 1. Trace: SendSmsTask shows 60, the ticks then show 59
     * down to 1, and the tick that takes countdown to 0 resets it to 60 and re-enables the button,
     * about 60 s after the send.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                countdown--;
                if (countdown > 0) {
                    getCodeButton.setText(getString(R.string.register_resendSms) + " " + countdown + " s");
                    // Reposts itself, so the chain continues until countdown reaches 0.
                    sendEmptyMessageDelayed(1, 1000);
                } else {
                    countdown = 60;
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(getString(R.string.register_resendSms));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_register_resetpassword);
        initViews();
    }

    private void initViews() {
        headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setBackgroundResource(R.color.color_black);
        headView.setLeftDetail(R.drawable.selector_return_btn);
        headView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadingDialog = new LoadingDialog(this);
        phoneInput = (EditText) findViewById(R.id.input_phone);
        securityCodeInput = (EditText) findViewById(R.id.input_securityCode);
        passwordInput = (EditText) findViewById(R.id.input_password);
        // The Intent must carry extras. A "phone" key selects forgot-password mode and prefills
        // the number; otherwise the WeChat fields are copied into wechatInfo.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("phone")) {
            headView.setCenterDetail(R.string.login_forgetPassword);
            phoneInput.setText(bundle.getString("phone"));
            type = TYPE_FORGET_PASSWORD;
        } else {
            headView.setCenterDetail(R.string.user_wechatBind);
            type = TYPE_WECHAT_BIND;
            wechatInfo = new HashMap<String, String>();
            wechatInfo.put(KEY_NICKNAME, bundle.getString(KEY_NICKNAME));
            wechatInfo.put(KEY_OPENID, bundle.getString(KEY_OPENID));
            wechatInfo.put(KEY_HEAD_IMG_URL, bundle.getString(KEY_HEAD_IMG_URL));
            wechatInfo.put(KEY_UNION_ID, bundle.getString(KEY_UNION_ID));
        }
        getCodeButton = (Button) findViewById(R.id.click_getSecurityCode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled from here until SendSmsTask finishes, so a second SMS
                // cannot be requested while one is in flight.
                if (UiUtil.validateNotEmpty(phoneInput)) {
                    getCodeButton.setEnabled(false);
                    loadingDialog.show();
                    startSendSms();
                }
            }
        });
        submitButton = (Button) findViewById(R.id.click_submit_wechat);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three fields must be non-empty. The submit button stays disabled until the
                // verify task, and any task it chains to, has finished.
                if (UiUtil.validateNotEmpty(phoneInput, passwordInput, securityCodeInput)) {
                    loadingDialog.show();
                    submitButton.setEnabled(false);
                    startVerifyCode();
                }
            }
        });
        passwordToggle = (ImageButton) findViewById(R.id.click_passwordState);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selected means the password is shown. A click swaps the transformation and then
                // flips the state; HideReturnsTransformationMethod displays the characters as
                // typed.
                if (passwordToggle.isSelected()) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordToggle.setSelected(!passwordToggle.isSelected());
            }
        });
    }

    /**
     * Accepts null for a task that was never started.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Each start method cancels the previous task of its kind, and a cancelled AsyncTask skips
     * onPostExecute, so only the newest result touches the UI.
     */
    private void startSendSms() {
        cancelTask(sendSmsTask);
        sendSmsTask = new SendSmsTask();
        AsyncTaskCompat.executeParallel(sendSmsTask);
    }

    private void startVerifyCode() {
        cancelTask(verifyCodeTask);
        verifyCodeTask = new VerifyCodeTask();
        AsyncTaskCompat.executeParallel(verifyCodeTask);
    }

    private void startWechatBind() {
        cancelTask(wechatBindTask);
        wechatBindTask = new WechatBindTask();
        AsyncTaskCompat.executeParallel(wechatBindTask);
    }

    private void startResetPassword() {
        cancelTask(resetPasswordTask);
        resetPasswordTask = new ResetPasswordTask();
        AsyncTaskCompat.executeParallel(resetPasswordTask);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            data.getStringExtra("car_text");
        }
    }

    /**
     * Blocks on the request and is reached only from doInBackground. An empty body, a decoding
     * error or a JSON error returns null, which each onPostExecute reports as network unavailable.
     */
    private HttpResult parseResult(HttpGetRequest r) {
        byte[] bytes = r.readBytes();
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

    // URL-encodes a query parameter value
    private static String encodeParam(String value) {
        // Falls back to the raw value if UTF-8 is unsupported, so the request is still sent.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }

    private HttpResult requestSendSms() {
        StringBuilder builder = new StringBuilder();
        // Sends phone and type, with the phone text appended without encoding. Example: phone 123
        // in forgot-password mode gives ...?phone=123&type=1.
        builder.append("http://api.service.example/").append("user/send_mobile_verify").append("?");
        builder.append("phone").append("=").append(phoneInput.getText().toString())
                .append("&")
                .append("type").append("=").append(type);
        HttpGetRequest r = new HttpGetRequest(this, builder.toString());
        return parseResult(r);
    }

    private HttpResult requestVerifyCode() {
        StringBuilder builder = new StringBuilder();
        // Checks the SMS code against phone and type before the second request is made.
        builder.append("https://api.service.example/").append("user/check_verify").append("?");
        builder.append("phone").append("=").append(phoneInput.getText().toString())
                .append("&")
                .append("type").append("=").append(type)
                .append("&")
                .append("code").append("=").append(securityCodeInput.getText().toString());
        HttpGetRequest r = new HttpGetRequest(this, builder.toString());
        return parseResult(r);
    }

    private HttpResult requestWechatBind() {
        // Stays empty if encoding fails, and the nickname is then sent blank.
        String nickname = "";
        try {
            nickname = URLEncoder.encode(wechatInfo.get(KEY_NICKNAME), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.service.example/").append("wechat/weiXinLogin").append("?");
        // Only the password and nickname are URL-encoded; phone, openid, headimgurl and unionid
        // are appended as stored.
        builder.append("phone").append("=").append(phoneInput.getText().toString())
                .append("&")
                .append("passwd").append("=").append(encodeParam(passwordInput.getText().toString()))
                .append("&")
                .append("nickname").append("=").append(nickname)
                .append("&")
                .append("openid").append("=").append(wechatInfo.get(KEY_OPENID))
                .append("&")
                .append("headimgurl").append("=").append(wechatInfo.get(KEY_HEAD_IMG_URL))
                .append("&")
                .append("unionid").append("=").append(wechatInfo.get(KEY_UNION_ID));
        HttpGetRequest r = new HttpGetRequest(this, builder.toString());
        return parseResult(r);
    }

    private HttpResult requestResetPassword() {
        StringBuilder builder = new StringBuilder();
        // Sends code, phone and the encoded password, after VerifyCodeTask has already accepted
        // the code.
        builder.append("https://api.service.example/").append("user/edit_passwd").append("?");
        builder.append("code").append("=").append(securityCodeInput.getText().toString())
                .append("&")
                .append("phone").append("=").append(phoneInput.getText().toString())
                .append("&")
                .append("passwd").append("=").append(encodeParam(passwordInput.getText().toString()));
        HttpGetRequest r = new HttpGetRequest(this, builder.toString());
        return parseResult(r);
    }

    private class SendSmsTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestSendSms();
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            super.onPostExecute(httpResult);
            // Unblocks the UI first. The success branch then disables the code button again for
            // the countdown, so the button stays enabled only after a failure.
            loadingDialog.dismiss();
            getCodeButton.setEnabled(true);
            String showText = getString(R.string.net_work_unavailable);
            if (httpResult != null) {
                if (httpResult.getCode() == 0) {
                    TopToast.showText(!StringUtils.isEmpty(httpResult.getMsg()) ?
                            httpResult.getMsg() : getString(R.string.user_tip_verifyCodeSendSuc), true);
                    getCodeButton.setEnabled(false);
                    getCodeButton.setText(getString(R.string.register_resendSms) + " ( " + countdown + " ) ");
                    // The label shows the full 60 first, and the handler takes over one second
                    // later.
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);
                    return;
                } else {
                    if (!StringUtils.isEmpty(httpResult.getMsg())) {
                        showText = httpResult.getMsg();
                    }
                }
            }
            TopToast.showText(showText, false);
        }
    }

    private class VerifyCodeTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestVerifyCode();
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            super.onPostExecute(httpResult);
            loadingDialog.dismiss();
            // Re-enabled so that a failed attempt can be retried. On success the button is
            // disabled and the dialog shown again, so the UI stays blocked through the chained
            // request.
            submitButton.setEnabled(true);
            String showText = getString(R.string.net_work_unavailable);
            if (httpResult != null) {
                if (httpResult.getCode() == 0) {
                    submitButton.setEnabled(false);
                    loadingDialog.show();
                    // initViews always sets type, so it is not null here; TYPE_FORGET_PASSWORD
                    // takes the reset path.
                    if (type.equals(TYPE_WECHAT_BIND)) {
                        startWechatBind();
                    } else {
                        startResetPassword();
                    }
                    return;
                } else {
                    if (!StringUtils.isEmpty(httpResult.getMsg())) {
                        showText = httpResult.getMsg();
                    }
                }
            }
            TopToast.showText(showText, false);
        }
    }

    private class WechatBindTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestWechatBind();
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            super.onPostExecute(httpResult);
            loadingDialog.dismiss();
            submitButton.setEnabled(true);
            String showText = getString(R.string.net_work_unavailable);
            if (httpResult != null) {
                if (httpResult.getCode() == 0) {
                    // Returns RESULT_OK to the caller with no data Intent and no toast.
                    setResult(RESULT_OK);
                    finish();
                    return;
                } else {
                    if (!StringUtils.isEmpty(httpResult.getMsg())) {
                        showText = httpResult.getMsg();
                    }
                }
            }
            TopToast.showText(showText, false);
        }
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestResetPassword();
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            super.onPostExecute(httpResult);
            loadingDialog.dismiss();
            submitButton.setEnabled(true);
            String showText = getString(R.string.net_work_unavailable);
            if (httpResult != null) {
                if (httpResult.getCode() == 0) {
                    // Shows the server message only when there is one, then finishes without
                    // setting a result.
                    if (!StringUtils.isEmpty(httpResult.getMsg())) {
                        TopToast.showText(httpResult.getMsg(), true);
                    }
                    finish();
                    return;
                } else {
                    if (!StringUtils.isEmpty(httpResult.getMsg())) {
                        showText = httpResult.getMsg();
                    }
                }
            }
            TopToast.showText(showText, false);
        }
    }

}
