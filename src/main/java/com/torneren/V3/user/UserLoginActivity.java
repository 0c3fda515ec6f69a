/*
 * Logs the user in either through WeChat or with a phone number and password. loginActions holds
 * the current mode. In WeChat mode, the main button starts WeChat authorisation and the bottom
 * button switches to phone mode and reveals the form. In phone mode, the main button posts the
 * credentials and the bottom button starts WeChat. The WeChat path authorises through the Umeng
 * share SDK, fetches the profile, and asks the server whether that unionid is bound. An unbound
 * account goes to RegisterAndResetActivity and is checked again when that returns OK. Both paths
 * end in onLoginResult, which saves the session and closes the screen.
 */
package com.torneren.V3.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.V3MainActivity;
import com.torneren.V3.R;
import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.http.HttpPostRequest;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.util.UiUtil;
import com.torneren.V3.social.widget.dialog.LoadingDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 用户登录页面
public class UserLoginActivity extends TornerenBaseActivity implements View.OnClickListener {
    private static final String TAG = UserLoginActivity.class.getSimpleName();

    private Button loginButton;
    private ImageButton passwordToggle; // (明/密文)切换
    private EditText passwordInput; // 密码输入框
    private EditText phoneInput;//手机号码输入
    private TornerenHeadView headView;//头部
    /**
     * Filled from the profile callback and reused both for the registration extras and for the
     * recheck after registration.
     */
    private Map<String, String> wechatUserInfo; // 微信帐号信息

    private UMShareAPI umShareApi;
    /**
     * Each task kind keeps at most one instance; starting a new one cancels the previous.
     */
    private LoginTask loginTask; // 登录任务
    private WechatVerifyTask wechatTask; // 微信验证任务
    private LoadingDialog loadingDialog;
    private LoginActions loginActions;//选择微信登陆或手机登陆

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_user_login);

        // The screen starts in WeChat mode. bindViews runs only when switching to phone mode, so
        // phoneInput and passwordInput stay null until then.
        loginActions = new WechatLoginActions();
        initViews();
    }

    //初始化返回、中间文字、主按键监听
    private void initViews() {
        // Created here, not lazily, because LoginTask dismisses it without a null check.
        loadingDialog=new LoadingDialog(this);
        headView= ViewUtils.findView(this, R.id.head_view);
        headView.setCenterDetail(R.string.login);
        headView.setLeftDetail(R.drawable.selector_return_btn);
        headView.setLeftClickListener(this);


        loginButton = ViewUtils.findView(this, R.id.click_submit);
        // Both buttons reach onClick, which hands them to whichever LoginActions is current.
        ViewUtils.setClickListener(this, R.id.click_submit, this);
        ViewUtils.setClickListener(this, R.id.click_bottomBtn, this);
    }
    private class WechatLoginActions implements LoginActions {

        @Override
        public void onPrimaryAction() {
            startWechatLogin();
        }

        @Override
        public void onSecondaryAction() {
            // Switches mode once. No code path sets WechatLoginActions again; in phone mode the
            // bottom button calls startWechatLogin directly.
            loginActions = new PhoneLoginActions();
            bindViews();
        }

    }
    /**
     * One listener serves both SDK calls. onComplete first sees authorisation (action 0), which
     * requests the profile through this same listener, and then sees the profile (action 2).
     */
    private UMAuthListener authListener=new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Logger.debug("action = " + action + "; data = " + data.toString());
            if (action == 0) { // 授权完成
                umShareApi.getPlatformInfo(UserLoginActivity.this, platform, authListener);
            } else if (action == 2) { // 获取用户资料完成
                if (wechatUserInfo == null) {
                    wechatUserInfo = new HashMap<>();
                }
                // Cleared so values from an earlier attempt cannot mix with the new profile.
                wechatUserInfo.clear();
                wechatUserInfo.put("nickname", data.get("nickname"));
                wechatUserInfo.put("openid", data.get("openid"));
                wechatUserInfo.put("headimgurl", data.get("headimgurl"));
                wechatUserInfo.put("unionid", data.get("unionid"));
                // The unionid is the key the server checks for a phone binding.
                startWechatVerify(data.get("unionid"));
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            // Errors and cancels are only logged, and no toast is shown.
            Logger.debug("action = " + action + "; t = " + t.toString());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Logger.debug("cancel--->action = " + action);
        }
    };

    private void startWechatLogin() {
        // The SDK handle is created on the first WeChat attempt and reused afterwards.
        if (umShareApi == null) {
            umShareApi = UMShareAPI.get(this);
        }

        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.file_waitting_download));
        // Config.dialog is a static SDK field, so this progress dialog replaces any one set
        // earlier.
        Config.dialog = pd;

        // Authorisation starts only when WeChat is installed; otherwise the user gets a toast.
        if (umShareApi.isInstall(this, SHARE_MEDIA.WEIXIN)) {
            umShareApi.doOauthVerify(this, SHARE_MEDIA.WEIXIN, authListener);
        } else {
            TopToast.showText("还未安装微信", false);
        }
    }

    // 尝试登录
    private void attemptLogin() {
        // Stops here unless UiUtil accepts both fields as filled in.
        if (!UiUtil.validateNotEmpty(phoneInput, passwordInput)) {
            return;
        }
        // Stays disabled until LoginTask's result re-enables it, so repeated taps cannot start
        // overlapping logins.
        loginButton.setEnabled(false);

        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        loginTask = new LoginTask();
        AsyncTaskCompat.executeParallel(loginTask);
        loadingDialog.show();
    }


    private void bindViews() {
        phoneInput=ViewUtils.findView(this, R.id.id_inputPhone);
        passwordInput = ViewUtils.findView(this, R.id.id_inputPassword);
        passwordToggle = ViewUtils.findView(this, R.id.click_passwordState);
        // The selected state means the password is shown as plain text. Starting unselected, a
        // click applies HideReturnsTransformationMethod, which reveals the text, and then marks
        // the toggle selected; the next click masks the text again.
        ViewUtils.setClickListener(this, R.id.click_passwordState, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordToggle.isSelected()) {
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordToggle.setSelected(!passwordToggle.isSelected());
            }
        });

        // Reveals the phone and password rows and relabels the buttons: the main button now logs
        // in and the bottom button offers WeChat.
        ViewUtils.setVisibility(this, R.id.layout_phoneNumber, View.VISIBLE);
        ViewUtils.setVisibility(this, R.id.layout_password, View.VISIBLE);
        loginButton.setText(R.string.login);
        Button bottomButton = ViewUtils.findView(this, R.id.click_bottomBtn);
        bottomButton.setText(R.string.login_type_wechat);
    }


    private void startWechatVerify(String unionId) {
        if (wechatTask != null) {
            wechatTask.cancel(true);
            wechatTask = null;
        }
        wechatTask = new WechatVerifyTask();
        // Must be set before execute, because the worker thread reads the field in
        // checkBindingInBackground.
        wechatTask.setUnionId(unionId);
        AsyncTaskCompat.executeParallel(wechatTask);
    }

    /**
     * Runs on the main thread once the server reports success. V3MainActivity is started unless
     * the launching intent carried "from" equal to 1; a missing extra reads as 0. In both cases
     * RESULT_OK is set first.
     */
    private void onLoginResult(HttpResult result) {
        UserSession.saveLogin(this, result);
        if (!StringUtils.isEmpty(result.getMsg())) {
            TopToast.showText(result.getMsg(), true);
        }
        setResult(RESULT_OK);
        if (getIntent().getIntExtra("from", 0) != 1) {
            startActivity(new Intent(this, V3MainActivity.class));
        }
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.head_left_tv:
            case R.id.head_left_button:
                finish();
                break;
            case R.id.click_submit://主按键
                loginActions.onPrimaryAction();
                break;
            case R.id.click_bottomBtn://副按键
                loginActions.onSecondaryAction();
                break;
        }
    }

    //登陆成功
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one used for RegisterAndResetActivity. On OK, the stored unionid
        // is checked again so that a newly bound account logs in.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            startWechatVerify(wechatUserInfo.get("unionid"));
        }
    }
    /**
     * Runs on LoginTask's worker thread and posts phone and passwd as form fields. Returns the
     * parsed HttpResult, or null when the body is empty or is not valid UTF-8 JSON.
     */
    private HttpResult requestLogin() {
        HttpPostRequest request = new HttpPostRequest(this, "https://api.vendor.example/user/login");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("phone", phoneInput.getText().toString()));
        params.add(new BasicNameValuePair("passwd", passwordInput.getText().toString()));
        request.setFormBody(params);
        byte[] result = request.readBytes();
        if (!CollectionUtils.isEmpty(result)) {
            try {
                return JSON.parseObject(new String(result, "UTF-8"), HttpResult.class);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    private HttpResult requestWechatBinding(String unionId) {
        // Sends the unionid as a GET query parameter; the null rules are the same as in
        // requestLogin.
        String url = "http://api.vendor.example/wechat/checkIsBindMobile?unionid=" + unionId;
        HttpGetRequest request = new HttpGetRequest(this, url);
        byte[] result = request.readBytes();
        if (!CollectionUtils.isEmpty(result)) {
            try {
                return JSON.parseObject(new String(result, "UTF-8"), HttpResult.class);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Two strategies implement this interface; onClick forwards the two buttons to whichever is
     * current.
     */
    private interface LoginActions {
        public void onPrimaryAction();//主按键
        public void onSecondaryAction();//附按键
    }
    private class PhoneLoginActions implements LoginActions {

        @Override
        public void onPrimaryAction() {
            attemptLogin();
        }

        @Override
        public void onSecondaryAction() {
            startWechatLogin();
        }

    }

    /**
     * Checks a unionid against the server off the main thread and routes the answer in
     * onPostExecute.
     */
    private class WechatVerifyTask extends AsyncTask<Void, Integer, HttpResult> {

        private String wechatUnionId;

        public void setUnionId(String unionId) {
            wechatUnionId = unionId;
        }
        @Override
        protected HttpResult doInBackground(Void... params) {
            return checkBindingInBackground(params);
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            onBindingResult(httpResult);
        }

        protected HttpResult checkBindingInBackground(Void... voids) {
            return requestWechatBinding(wechatUnionId);
        }

        /**
         * Code 111 sends the stored profile to RegisterAndResetActivity with request code 0. Code
         * 0 completes the login. Any other code toasts the server message, or the
         * network-unavailable text when that message is empty; a null result toasts the network
         * text.
         */
        protected void onBindingResult(HttpResult result) {
            super.onPostExecute(result);
            String noNetworkMsg = getString(R.string.net_work_unavailable);
            if (result != null) {
                Log.i(TAG, "wechat verify result:" + result);
                if (result.getCode() == 111) {
                    Intent intent = new Intent(UserLoginActivity.this, RegisterAndResetActivity.class);
                    intent.putExtra("nickname", wechatUserInfo.get("nickname"));
                    intent.putExtra("openid", wechatUserInfo.get("openid"));
                    intent.putExtra("headimgurl", wechatUserInfo.get("headimgurl"));
                    intent.putExtra("unionid", wechatUserInfo.get("unionid"));
                    startActivityForResult(intent, 0);
                    return;
                }
                if (result.getCode() == 0) {
                    onLoginResult(result);
                    return;
                }
                if (!StringUtils.isEmpty(result.getMsg())) {
                    noNetworkMsg = result.getMsg();
                }
            }
            TopToast.showText(noNetworkMsg, false);
        }
    }

    //手机登陆
    private class LoginTask extends AsyncTask<Void, Integer, HttpResult> {
        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestLoginInBackground(params);
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            onLoginTaskResult(httpResult);
        }

        protected HttpResult requestLoginInBackground(Void... voids) {
            return requestLogin();
        }

        /**
         * The dialog is dismissed and the button re-enabled before anything else, so every outcome
         * leaves the form usable. Code 0 logs in; otherwise the server message, or the network
         * text when it is empty or the result is null, is toasted.
         */
        protected void onLoginTaskResult(HttpResult result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            loginButton.setEnabled(true);

            String errMsg = getString(R.string.net_work_unavailable);
            if (result != null) {
                Log.i(TAG, "login result:" + result);
                if (result.getCode() == 0) {
                    onLoginResult(result);
                } else {
                    if (!StringUtils.isEmpty(result.getMsg())) {
                        errMsg = result.getMsg();
                    }
                    TopToast.showText(errMsg, false);
                }
                return;
            }
            TopToast.showText(errMsg, false);
        }
    }


}
