/*
 * Wraps one HttpURLConnection per instance: the constructor opens it with fixed Accept, encoding,
 * agent and Connection: close headers, lets the subclass set the method through applyMethod, and
 * adds token and hardware headers. Those two values are static strings built from user session and
 * device data the first time they are needed and kept until prepareHeaders rebuilds them.
 * readBytes or download then writes the subclass body, checks for status 200, reads the possibly
 * gzip-compressed response, lets handleCookies act and disconnects, so the connection is not used
 * again. Failures become null, false or 404, except that a null or malformed URL throws from the
 * constructor.
 */
package com.torneren.V3.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.IoUtils;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.Preconditions;
import com.torneren.V3.util.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 支持基本的系列操作，可用于发送请求。
 */
public abstract class UrlConnectionRequest {

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; zh-cn; Desire_A8181 Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    protected final String url;
    /**
     * Assigned before applyMethod runs, so overrides can already call setConnectTimeout and the
     * other setters that use this field.
     */
    protected final HttpURLConnection connection;
    /**
     * Captures only the first name=value pair: "sid=abc; Path=/" and a bare "sid=abc" both give
     * sid and abc.
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("([^=]+)=([^;]+);?");
    /**
     * Shared by every instance; filled lazily by ensureHeaders, getToken and getHardware, and
     * replaced only by prepareHeaders.
     */
    private static String token;
    private static String hardware;

    /**
     * 直接以URL字符串初始化请求对象。
     */
    public UrlConnectionRequest(String url, Context context) {
        // openConnection throws IllegalStateException for a malformed URL or an I/O failure while
        // opening, so no instance is built in either case.
        this.url = Preconditions.checkNotNull(url);
        this.connection = Preconditions.checkNotNull(openConnection(url));
        // The override runs while subclass fields are still unassigned, so it may rely only on the
        // connection argument and state of this class.
        applyMethod(this.connection);
        ensureHeaders(context);   //插入header的数据
        Log.i("xxxx", "init token");
        // Both values come from the static cache, which ensureHeaders has just filled if either
        // was empty.
        connection.addRequestProperty("token", token);
        connection.addRequestProperty("hardware", hardware);

    }

    /**
     * Builds the token only when the cached value is empty, so later changes to user or device
     * data are not seen until prepareHeaders runs.
     */
    public static String getToken(Context context) {
        if (StringUtils.isEmpty(token)) {
            buildToken(context);
        }
        return token;
    }

    public static String getHardware(Context context) {
        if (StringUtils.isEmpty(hardware)) {
            buildHardware(context);
        }
        return hardware;
    }

    /**
     * Rebuilds both values unconditionally; requests constructed afterwards send the new ones,
     * while existing instances keep the headers added when they were built.
     */
    public static void prepareHeaders(Context context) {
        buildToken(context);
        buildHardware(context);
    }

    private void ensureHeaders(Context context) {
        if (StringUtils.isEmpty(token)) {
            buildToken(context);
        }
        if (StringUtils.isEmpty(hardware)) {
            buildHardware(context);
        }
    }

    /**
     * 构造用户请求的token
     * token = 会员id;会员手机号;android_系统版本;OTA版本;会员名称;mini_厂商标识;cpuid;手机厂商_型号
     */
    private static void buildToken(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(UserSession.getUserId(context)).append(";");
        sb.append(UserSession.getMobile(context)).append(";");
        sb.append("android_").append(Build.VERSION.RELEASE).append(";");
        String version = DeviceInfoPrefs.getOtaVersion(context);
        // An empty OTA version still gets its separator below, so every later field keeps its
        // position in the semicolon-separated token.
        if(!StringUtils.isEmpty(version)){
            sb.append(version);
        }
        sb.append(";");
        sb.append(UserSession.getNickname(context)).append(";");
        // The value from ScreenUtils.getMetaDataString for the key V3_manufacturer is placed after
        // the mini_ prefix.
        final String customerId = ScreenUtils.getMetaDataString(context, "V3_manufacturer");
        sb.append("mini_").append(customerId).append(";");
        String cpuId = DeviceInfoPrefs.getCpuId(context);
        if (!StringUtils.isEmpty(cpuId)) {
            sb.append(cpuId);
        } else {
            sb.append("");
        }
        sb.append(";");
        sb.append(Build.MANUFACTURER).append("_").append(Build.MODEL);
        Logger.debug("token built");
        token = sb.toString();
    }

    /**
     * 硬件信息  CPUID;序列号;MAC地址
     */
    private static void buildHardware(Context context) {
        // Three fields joined by semicolons with none after the last; unlike buildToken, no field
        // is checked for emptiness first.
        StringBuilder sb = new StringBuilder();
        sb.append(DeviceInfoPrefs.getCpuId(context)).append(";");
        sb.append(DeviceInfoPrefs.getSnCode(context)).append(";");
        sb.append(DeviceInfoPrefs.getMacAddress(context));
        hardware = sb.toString();
    }

    /**
     * A ProtocolException, raised for a verb HttpURLConnection does not accept, is logged and
     * passed on to Preconditions.checkState(false).
     */
    protected void applyMethod(HttpURLConnection connection) {
        try {
            connection.setRequestMethod(getMethod());
        } catch (ProtocolException e) {
            e.printStackTrace();
            Preconditions.checkState(false);
        }
    }

    /**
     * Only prepares the connection and its headers without contacting the server; asking for gzip
     * here is why openResponseStream checks Content-Encoding. URL and I/O failures are both
     * rethrown as IllegalStateException.
     */
    protected HttpURLConnection openConnection(String url) {
        HttpURLConnection result;

        try {
            result = (HttpURLConnection) new URL(url).openConnection();
            result.setRequestProperty("Accept", "*/*");
            result.setRequestProperty("Accept-Language", "zh-cn");
            result.setRequestProperty("Accept-Charset", "utf-8");
            result.setRequestProperty("Accept-Encoding", "gzip");
            result.setRequestProperty("User-Agent", USER_AGENT);
            result.setRequestProperty("Connection", "close");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException();
        }
        return result;
    }

    protected abstract String getMethod();

    protected abstract void writeBody(HttpURLConnection connection) throws IOException;

    protected abstract void handleCookies(HttpURLConnection connection);

    /**
     * Sets the connection timeout in milliseconds. Default is 0.
     */
    public final void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    /**
     * Sets the socket read timeout in milliseconds. Default is 0.
     */
    public final void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    /**
     * Directly sets the value of request property {@code Cookie}.
     */
    public final void setCookieHeader(String cookieHeader) {
        // setRequestProperty replaces any earlier Cookie value instead of adding to it.
        connection.setRequestProperty("Cookie", cookieHeader);
    }

    /**
     * Converts the given list of cookies to a header and sets it to property
     * {@code Cookie}.
     *
     * @see #setCookieHeader(String)
     */
    public final void setCookies(List<Cookie> cookies) {
        final String cookieHeader = buildCookieHeader(cookies);
        setCookieHeader(cookieHeader);
    }

    /**
     * Gets all cookies from the response.
     */
    public final List<Cookie> getCookies() {
        // Parses the Set-Cookie headers of the response, so it is only meaningful after the
        // request has been sent, as when handleCookies runs.
        return readCookies(this.connection);
    }

    /**
     * Gets the integer value of the specified header field, or a default if there is no such value.
     *
     * @see HttpURLConnection#getHeaderFieldInt(String, int)
     */
    public final int getHeaderInt(String field, int defaultValue) {
        return connection.getHeaderFieldInt(field, defaultValue);
    }

    /**
     * Adds a new request property, appending it to the other values in that field.
     *
     * @param property the property field key
     * @param value    the property field value
     */
    public final void addHeader(String property, String value) {
        connection.addRequestProperty(property, value);
    }

    /**
     * Header names are compared ignoring case, so Set-Cookie and set-cookie both count; strings
     * that fail to parse are dropped, and an exception from getHeaderFields yields an empty list.
     */
    private static final List<Cookie> readCookies(HttpURLConnection conn) {
        Preconditions.checkNotNull(conn);
        final List<Cookie> result = ListFactory.newArrayList();
        final String setCookies = "Set-Cookie";
        Map<String, List<String>> headers = null;

        try {
            headers = conn.getHeaderFields();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (headers != null) {
            for (final String name : headers.keySet()) {
                if (setCookies.equalsIgnoreCase(name)) {
                    final List<String> cookies = headers.get(name);

                    if (cookies != null && !cookies.isEmpty()) {

                        for (final String cookieString : cookies) {
                            final BasicClientCookie parsed = parseCookie(cookieString);

                            if (parsed != null) {
                                result.add(parsed);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static BasicClientCookie parseCookie(String cookieString) {
        final Matcher matcher = COOKIE_PATTERN.matcher(cookieString);
        final BasicClientCookie result;

        // find accepts a pair anywhere in the string; a string with no = such as secure yields
        // null, which readCookies skips.
        if (matcher.find()) {
            final String name = matcher.group(1);
            final String value = matcher.group(2);
            result = new BasicClientCookie(name, value);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Sets the value of request property "If-Modified-Since". The HttpURLConnection will ask for the page only if it has been changed since the date
     * you specify. If it hasn't been changed, no data is sent::
     *
     * <pre>
     * response = get(someURL);
     *
     * if ( response.getResponseCode() == 304 )
     *     Log.w(&quot;offline? unchanged web page?&quot;);
     * else
     *     update();
     * </pre>
     *
     * @param millis the date in milliseconds since January 1, 1970 GMT
     */
    public final void setIfModifiedSince(long millis) {
        connection.setIfModifiedSince(millis);
    }

    /**
     * Gets the value of the Last-Modified header in milliseconds.
     */
    public final long getLastModified() {
        return connection.getLastModified();
    }

    /**
     * Gets the {@link HttpURLConnection#getResponseCode() response code} of the response.
     */
    public final int getResponseCode() {
        final int result;

        try {
            // An IOException is reported as 404, so isNotModified, isBadRequest and isNoContent
            // are all false when the server cannot be reached.
            result = connection.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            // return 404 instead
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
        return result;
    }

    /**
     * Whether the server returns status code 304.
     *
     * @see HttpURLConnection#HTTP_NOT_MODIFIED
     * @see #getResponseCode()
     */
    public final boolean isNotModified() {
        return getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Whether the server returns status code 400.
     *
     * @see HttpURLConnection#HTTP_BAD_REQUEST
     * @see #getResponseCode()
     */
    public final boolean isBadRequest() {
        return getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * Whether the server returns status code 204.
     *
     * @see HttpURLConnection#HTTP_NO_CONTENT
     * @see #getResponseCode()
     */
    public final boolean isNoContent() {
        return getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
    }

    /**
     * Example: cookies a=1 and b=2 give "a=1; b=2; ", and deleting the last two characters leaves
     * "a=1; b=2". A null or empty list gives the empty string.
     */
    protected static String buildCookieHeader(List<Cookie> cookies) {
        final String result;

        if (cookies != null && !cookies.isEmpty()) {
            final StringBuilder cookieHeader = new StringBuilder();

            for (final Cookie cookie : cookies) {
                cookieHeader.append(cookie.getName());
                cookieHeader.append("=");
                cookieHeader.append(cookie.getValue());
                cookieHeader.append("; ");
            }
            final int len = cookieHeader.length();

            if (len >= 2) {
                cookieHeader.delete(len - 2, len);
            }
            result = cookieHeader.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * The body is written before connect and getResponseCode, since output cannot be written once
     * the response has been requested. Any status but 200, including 304, returns null, as does
     * any I/O failure; on success handleCookies runs after the body is fully read. The outer
     * finally disconnects in every case, including the early returns.
     */
    public byte[] readBytes() {
        byte[] result = null;
        try {
            try {
                writeBody(this.connection);
                connection.connect();
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    final InputStream in = openResponseStream(connection);

                    try {
                        result = BitmapSaver.readAll(in);
                        handleCookies(this.connection);
                    } finally {
                        IoUtils.close(in, true);
                    }
                } else {
                    return null;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return null;
            } catch (SocketException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            connection.disconnect();
        }
        return result;
    }

    /**
     * Same flow as readBytes without the explicit connect, which getResponseCode performs itself;
     * the response is copied into out, which is left open for the caller. Returns true only for a
     * 200 response copied without an I/O failure.
     */
    public boolean download(OutputStream out) {
        try {
            try {
                writeBody(this.connection);
                final int code = connection.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    final InputStream in = openResponseStream(this.connection);

                    try {
                        BitmapSaver.copyStream(in, out);
                        handleCookies(this.connection);
                    } finally {
                        IoUtils.close(in, true);
                    }
                } else {
                    return false;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                return false;
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            connection.disconnect();
        }
        return true;
    }

    /**
     * Wraps the stream in GZIPInputStream whenever Content-Encoding contains gzip, matching the
     * Accept-Encoding header set in openConnection; otherwise the raw stream is returned.
     */
    protected InputStream openResponseStream(HttpURLConnection connection) throws IOException {
        final String encoding = connection.getContentEncoding();
        final InputStream result;

        if (encoding != null && encoding.contains("gzip")) {
            result = new GZIPInputStream(connection.getInputStream());
        } else {
            result = connection.getInputStream();
        }
        return result;
    }
}
