/*
 * Sends every file in CCGlobal.ADAS_DIR to a server on a background AsyncTask, one multipart POST
 * per file, and deletes each file the server accepts. The upload address is looked up through
 * ClientInfoFetcher and kept in the uploadUrl field, which every task of the singleton shares. The
 * same lookup also saves two other URLs to DeviceInfoPrefs. A file that fails to upload or is
 * rejected stays on disk for the next startUpload call.
 */
package com.torneren.V3.network;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import com.torneren.V3.model.ClientInfoEntity;
import com.torneren.V3.model.ServiceBaseEntity;
import com.torneren.V3.recorder.wifi.DeviceInfoPrefs;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class AdasUploader {
    private static AdasUploader instance;
    private String uploadUrl;
    private Context context;

    private AdasUploader(Context context) {
        this.context = context;
    }

    public static AdasUploader getInstance(Context context) {
        if (instance != null) return instance;
        synchronized (AdasUploader.class) {
            if (instance == null) instance = new AdasUploader(context);
        }
        return instance;
    }

    public void startUpload() {
        // executeParallel lets overlapping calls run at the same time instead of waiting on the
        // serial AsyncTask queue, so two tasks may walk the same directory.
        AsyncTaskCompat.executeParallel(new UploadTask());
    }

    private class UploadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The lookup runs only while uploadUrl is still empty. If the fetch returns null, the
            // field stays empty and this run uploads nothing, so the next call retries the lookup.
            if (StringUtils.isEmpty(uploadUrl)) {
                ClientInfoEntity.ClientInfo clientInfo = ClientInfoFetcher.fetchClientInfo(context);
                if (clientInfo != null) {
                    uploadUrl = clientInfo.getAdas_up_url();
                    DeviceInfoPrefs.setZhongAnUrl(context, clientInfo.getZongan_url());
                    DeviceInfoPrefs.setAdasUrl(context, clientInfo.getAdas_introduce_url());
                }

            }
            File dir = new File(CCGlobal.ADAS_DIR);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (!StringUtils.isEmpty(uploadUrl) && !CollectionUtils.isEmpty(files)) {
                    for (File file : files) {
                        // Layout that MultipartUploader expects for the file part: field name,
                        // file name, content type, then absolute path.
                        String[] form = new String[]{"file_name", file.getName(), "application/octet-stream", file.getAbsolutePath()};
                        MultipartUploader uploader = new MultipartUploader(uploadUrl);
                        uploader.setFormData(null, form);
                        // A failed upload is logged and the loop moves on to the next file,
                        // leaving the failed one for a later run.
                        try {
                            byte[] responseData = uploader.upload(context);
                            handleResponse(file, responseData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    private void handleResponse(File file, byte[] responseData) {
        // The file is deleted only when the UTF-8 JSON body parses with code 0. An empty body, any
        // other code or unparseable text leaves it on disk.
        if (!CollectionUtils.isEmpty(responseData)) {
            try {
                ServiceBaseEntity result = JSON.parseObject(new String(responseData, "UTF-8"), ServiceBaseEntity.class);
                if (result != null && result.getCode() == 0) {
                    file.delete();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
