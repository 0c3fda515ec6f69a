/*
 * Asks the update service whether a newer version exists for one version record and returns the
 * parsed reply, or null. Type 1 records query the app endpoint with the package name. Other types
 * query the OTA endpoint with the manufacturer, model-version and build time. The raw bytes are
 * checked for the expected reply fields before fastjson maps them onto UpdateInfoEntity.
 */
package com.torneren.V3.setting.update;

import android.content.Context;

import com.torneren.V3.http.HttpGetRequest;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ScreenUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.UnsupportedEncodingException;

public class UpdateInfoLoader {

    /**
     * Returns null for a null record, an empty reply, a reply missing any of the expected keys, or
     * one that fails to parse.
     */
    public static UpdateInfoEntity fetchUpdateInfo(Context context, ManufacturerVersionEntity entity) {
        if (entity == null) {
            return null;
        }
        String url;
        if (entity.getType() == 1) {
            url = buildAppUrl(context, entity);
        } else {
            url = buildOtaUrl(context, entity);
        }
        HttpGetRequest request = new HttpGetRequest(context, url);
        byte[] result = request.readBytes();
        return parseUpdateInfo(result);
    }

    private static String buildOtaUrl(Context context, ManufacturerVersionEntity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.updates.example/client/ota_up?");
        sb.append("client_key=").append(ScreenUtils.getClientKey(context));
        sb.append("&company_key=").append(entity.getManufacturer());
        sb.append("&product_key=").append("");
        // Sent as model-version, e.g. model B and version 3 give version_name=B-3, the same form
        // UpdateInfoActivity compares with the device's OTA version.
        sb.append("&version_name=").append(entity.getModel()).append("-").append(entity.getVersion());
        sb.append("&build_time=").append(entity.getBuildtime());
        return sb.toString();
    }


    private static UpdateInfoEntity parseUpdateInfo(byte[] data) {
        if (!CollectionUtils.isEmpty(data)) {
            try {
                String json = new String(data, "UTF-8");
                // Plain text checks reject a reply that lacks any of the four keys or holds an
                // HTML page, before any parsing is attempted.
                if (!json.contains("code") || !json.contains("subcode") || !json.contains("msg")
                        || !json.contains("data") || json.contains("<html>")) {
                    return null;
                }
                return JSON.parseObject(json, UpdateInfoEntity.class);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static String buildAppUrl(Context context, ManufacturerVersionEntity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://api.updates.example/client/app_up?");
        sb.append("company_key=").append(entity.getManufacturer());
        sb.append("&package_name=").append(context.getPackageName());
        sb.append("&version_code=").append(entity.getBuildtime());
        return sb.toString();
    }
}
