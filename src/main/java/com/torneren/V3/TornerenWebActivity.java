/*
 * Screen that shows one web page, behind a loading view; the page URL and the title resource id
 * come from the starting intent. onCreate binds the views and configures the WebView, then loads
 * the page. The chrome client hides the loading view once progress reaches 100 and no error is
 * flagged. The web client turns an error into a retry prompt, and retry reloads pageUrl. Back
 * steps through the WebView history before it leaves the screen.
 */
package com.torneren.V3;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;

/**
 * WebView页面
 * 
 */
@SuppressLint({"HandlerLeak", "SetJavaScriptEnabled"})
public class TornerenWebActivity extends TornerenBaseActivity {

    // Intent extra keys. EXTRA_TITLE carries a string resource id, not text.
    public static final String EXTRA_URL = "TornerenWebActivity.web.url";
    public static final String EXTRA_TITLE = "TornerenWebActivity.web.title";

    private TornerenHeadView headView;
    private RelativeLayout contentLayout;
    private WebView webView;
    private TornerenLoadingLayout loadingLayout;
    // Set by onReceivedError and cleared by retry. While it is true, reaching 100 percent progress
    // does not reveal the WebView, so a failed page stays hidden behind the retry prompt.
    private boolean loadFailed = false;

    // Kept so the retry listener can reload the same address.
    private String pageUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);
        // initViews binds the views and configures the WebView; it runs in
        // addition to the base class's window flags, which were set in super.onCreate.
        initViews();
        // Must run after initViews, because it uses headView and webView.
        loadPage();

    }


    private void initViews() {
        contentLayout = ViewUtils.findView(this, R.id.web_content_layout);

        headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftCenterDetail(R.drawable.selector_return_btn, R.string.setting_safety_video);
        headView.setLeftClickListener(finishClickListener);

        webView = ViewUtils.findView(this, R.id.torneren_web_view);
        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);

        // 默认显示加载框
        loadingLayout.showLoading();

        WebSettings settings = webView.getSettings();
        // 自适应屏幕大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 支持内容重新布局
        settings.setLoadWithOverviewMode(true);
        // 支持缩放
        settings.setSupportZoom(true);
        // 使用结合屏幕大小
        settings.setUseWideViewPort(true);
        // 支持JavaScript
        settings.setJavaScriptEnabled(true);
        // 设置支持插件
        settings.setPluginState(WebSettings.PluginState.ON);
        // 不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // android >=4.1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Keeps scripts in file URLs from reading other files or other origins. These setters
            // exist only from API 16, which is why the version check is there.
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }


    /**
     * 读取参数并加载页面
     */
    private void loadPage() {
        Intent intent = getIntent();
        if (intent != null) {
            // 标题
            int titleId = intent.getIntExtra(EXTRA_TITLE, R.string.setting_group_help);
            // 地址
            pageUrl = intent.getStringExtra(EXTRA_URL);

            headView.setCenterDetail(titleId);
            webView.loadUrl(pageUrl);
        } else {
            // 如若无参数，直接关闭
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView together with the activity, and onPause pauses it, so it does not
        // keep working while the screen is in the background.
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before it is destroyed. The field is then
            // nulled, so the retry listener's null check skips reloading once the activity is
            // gone.
            contentLayout.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // When the page has history, Back goes one page back instead of closing the screen;
        // otherwise the default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /** ------------------------- ↑↑ 系统方法 ↑↑ ------------------------- **/

    /**
     * 退出事件
     */
    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };



    /**
     * WEBCLIENT
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link loads in this same WebView, and returning true keeps navigation inside
            // the screen instead of handing the URL to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            view.stopLoading();
            // Made visible again because an earlier load that reached 100 percent may have set it
            // to GONE.
            loadingLayout.setVisibility(View.VISIBLE);
            loadingLayout.showErrorWithRetry(retryClickListener);
            webView.setVisibility(View.INVISIBLE);
            loadFailed = true;
        }

    };

    /**
     * 重试点击
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the flag first lets onProgressChanged reveal the WebView when the reload
            // completes.
            loadFailed = false;
            loadingLayout.showLoading();
            if (webView != null) {
                webView.loadUrl(pageUrl);
            }
        }
    };

    /**
     * WEBCHROMECLIENT
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: a load that fails sets loadFailed, so its later 100 percent leaves the
            // error prompt up. After a retry succeeds, 100 percent hides the loading layout and
            // shows the page.
            if (newProgress >= 100 && !loadFailed) {
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            super.onProgressChanged(view, newProgress);
        }
    };

}
