/*
 * Fetches the client configuration with a synchronous HTTP GET and returns its data section, or
 * null. The request URL is built from device values supplied by ScreenUtils, and the response
 * bytes are decoded as UTF-8 and parsed with fastjson into ClientInfoEntity.
 */
package com.torneren.V3.network;

import android.content.Context;

import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.model.ClientInfoEntity;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ScreenUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.UnsupportedEncodingException;

public class ClientInfoFetcher {

    public static ClientInfoEntity.ClientInfo fetchClientInfo(Context context) {
        String url = buildClientInfoUrl(context);
        final HttpGetRequest request = new HttpGetRequest(context, url);
        // readBytes returns the body directly, so this call blocks; AdasUploader invokes it from
        // doInBackground.
        byte[] response = request.readBytes();
        return parseClientInfo(response);
    }

    /**
     * Query values are appended exactly as ScreenUtils returns them, and platform is fixed to
     * android.
     */
    private static String buildClientInfoUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append("http://api.dashcam.example/client/client_info?");
        url.append("client_key=").append(ScreenUtils.getClientKey(context));
        url.append("&net=").append(ScreenUtils.getNetType(context));
        url.append("&sys_version_info=").append(ScreenUtils.getSystemVersionInfo());
        url.append("&platform=android");
        return url.toString();
    }

    private static ClientInfoEntity.ClientInfo parseClientInfo(byte[] response) {
        ClientInfoEntity clientInfoEntity;
        if (!CollectionUtils.isEmpty(response)) {
            try {
                String responseStr = new String(response, "UTF-8");
                // A body that lacks any of the four field names, or that contains an html tag,
                // returns null without being parsed.
                if (responseStr.contains("code") && responseStr.contains("subcode") && responseStr.contains("msg")
                        && responseStr.contains("data") && !responseStr.contains("<html>")) { // 只解析包含完整字段且不是HTML的响应
                    clientInfoEntity = JSON.parseObject(responseStr, ClientInfoEntity.class);
                    if (clientInfoEntity != null) {
                        // Returns the data section, which may itself be null if the JSON has no
                        // data object.
                        return clientInfoEntity.getData();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
