package com.torneren.V3.http;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * Adds 30-second timeouts and optional cookie handling to UrlConnectionRequest. Any subclass applyMethod
 * runs inside the UrlConnectionRequest constructor, before fields of this class are assigned.
 */
public abstract class BaseHttpRequest extends UrlConnectionRequest {

    public static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    public static final int READ_TIMEOUT_MS = 30 * 1000;

    private boolean useCookies;
    protected Context context;

    /**
     * Creates a new request.
     */
    protected BaseHttpRequest(Context context, final String url) {
        // Defaults: cookie header initialised, response cookies not saved.
        this(context, url, true, false);
    }

    /**
     * Creates a new request.
     */
    protected BaseHttpRequest(Context context, final String url, boolean initCookies, boolean useUserCookies) {
        super(url, context);
        this.context = context;
        initCookies(initCookies);
        setUseCookies(useUserCookies);
    }

    @Override
    protected void applyMethod(HttpURLConnection connection) {
        super.applyMethod(connection);

        // The connection field is already set at this point because UrlConnectionRequest assigns it before
        // calling applyMethod.
        setConnectTimeout(CONNECT_TIMEOUT_MS);
        setReadTimeout(READ_TIMEOUT_MS);
    }

    private void initCookies(boolean initCookies) {
        final String cookieHeader;

        if (initCookies) {
            cookieHeader = loadCookieHeader(context);
        } else {
            // With initCookies false the Cookie header is set to an empty string.
            cookieHeader = "";
        }
        setCookieHeader(cookieHeader);
    }

    private void setUseCookies(boolean useCookies) {
        this.useCookies = useCookies;
    }

    /**
     * Requests of this class send no body; HttpPostRequest overrides this.
     */
    @Override
    protected void writeBody(HttpURLConnection connection) throws IOException {
    }

    @Override
    protected void handleCookies(HttpURLConnection connection) {
        // Response cookies are handled only when useUserCookies was passed as true.
        if (useCookies) {
            saveCookies(context, getCookies());
        }
    }

    private String loadCookieHeader(Context context) {
        return null;
    }

    private void saveCookies(Context context, List<Cookie> cookies) {
    }
}
