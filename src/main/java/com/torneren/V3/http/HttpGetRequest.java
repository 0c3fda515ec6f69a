/*
 * Issues a GET: getMethod supplies the verb that the base constructor applies, and applyMethod
 * enables input on top of the timeouts BaseHttpRequest adds. No body is ever written, because
 * writeBody is inherited unchanged.
 */
package com.torneren.V3.http;

import android.content.Context;

import java.net.HttpURLConnection;

public class HttpGetRequest extends BaseHttpRequest {

    public static final String METHOD_GET = "GET";

	public HttpGetRequest(Context context, final String url) {
		super(context, url);
	}

    public HttpGetRequest(Context context, final String url, boolean initCookies, boolean useUserCookies) {
        super(context, url, initCookies, useUserCookies);
    }

	@Override
	protected void applyMethod(HttpURLConnection connection) {
		super.applyMethod(connection);
		
        // Runs during the UrlConnectionRequest constructor, after the method has been set to GET.
        connection.setDoInput(true);
	}

	@Override
	protected String getMethod() {
		return METHOD_GET;
	}
}
