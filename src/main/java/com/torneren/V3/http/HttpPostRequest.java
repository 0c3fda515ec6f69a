/*
 * Sends a POST whose body is set after construction and written when readBytes or download sends
 * the request. The body may be any HttpEntity, a UTF-8 string or a UTF-8 form, and each setter
 * replaces the previous body, except that empty input leaves it unchanged. applyMethod, run from
 * the base constructor, enables output so writeBody can open the stream; with no body nothing is
 * written.
 */
package com.torneren.V3.http;

import android.content.Context;

import com.torneren.V3.util.common.IoUtils;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostRequest extends BaseHttpRequest {

    public static final String METHOD_POST = "POST";

    private HttpEntity body;

    /**
     * Creates a new empty POST request.
     */
    public HttpPostRequest(Context context, final String url) {
        super(context, url);
    }

    public HttpPostRequest(Context context, final String url, boolean initCookies, boolean useUserCookies) {
        super(context, url, initCookies, useUserCookies);
    }

    /**
     * Runs inside the UrlConnectionRequest constructor. setDoOutput must be set before writeBody can open
     * the output stream.
     */
    @Override
    protected void applyMethod(HttpURLConnection connection) {
        super.applyMethod(connection);

        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    /**
     * Sets an arbitrary body content to the request.
     *
     * @param body the request body
     */
    public void setBody(HttpEntity body) {
        this.body = body;
    }

    /**
     * Sets the body as a UTF-8 string entity.
     *
     * @param param the body text
     */
    public void setStringBody(String param) {
        // Text for which StringUtils.isEmpty is true leaves the earlier body in place; an
        // unsupported charset is only logged and also leaves the body as it was.
        if (!StringUtils.isEmpty(param)) {
            try {
                this.body = new StringEntity(param, "UTF-8");
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the body as URL encoded form entity.
     *
     * @param params the body parameters
     */
    public void setFormBody(List<NameValuePair> params) {
        // A null or empty list leaves the earlier body in place; pairs are joined as a URL-encoded
        // form, so a=1 and b="x y" become a=1&b=x+y.
        if (null != params && !params.isEmpty()) {
            try {
                this.body = new UrlEncodedFormEntity(params, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void writeBody(HttpURLConnection connection) throws IOException {
        super.writeBody(connection);

        // Runs from readBytes or download before the response code is read; the entity stream and
        // the connection output are both closed afterwards, even when copying fails.
        if (null != body) {
            InputStream in;
            try {
                final OutputStream out = connection.getOutputStream();
                in = body.getContent();
                try {
                    BitmapSaver.copyStream(in, out);
                } finally {
                    IoUtils.close(in, true);
                    IoUtils.close(out, true);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Rethrowing as IOException makes readBytes return null and download return false
                // instead of letting the runtime exception escape.
                throw new IOException();
            }
        }
    }

    /**
     * Builds the pairs that setFormBody accepts.
     */
    public static NameValuePair createParam(String name, String value) {
        return new BasicNameValuePair(name, value);
    }
}
