package com.torneren.V3.network;

import android.content.Context;

import com.torneren.V3.http.UrlConnectionRequest;
import com.torneren.V3.util.CollectionUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class MultipartUploader {
    final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    private String url;

    //普通参数
    private List<String[]> fileParams;
    //上传文件参数
    private String[] filePart;

    public MultipartUploader(String url) {
        this.url = url;
    }

    public void setFormData(List<String[]> fileParams, String[] filePart) {
        this.fileParams = fileParams;
        this.filePart = filePart;
    }


    public byte[] upload(Context context) throws Exception {

        HttpURLConnection conn = null;
        String line = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        StringBuilder renturnStr = new StringBuilder();

        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + BOUNDARY);
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("token", UrlConnectionRequest.getToken(context));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);

            OutputStream os = conn.getOutputStream();

            //前缀boundary
            String NEWLINE = "\r\n";
            StringBuffer sb = new StringBuffer(NEWLINE);
            String boundarycode = NEWLINE + "--" + BOUNDARY + "--" + NEWLINE;

            //封装参数
            if (fileParams != null) {
                for (String[] fp : fileParams) {
                    String p1 = fp[0]; //name
                    String p2 = fp[1]; //value

                    sb.append("Content-Disposition: form-data; name=\"")
                            .append(p1).append("\"").append(NEWLINE)
                            .append(NEWLINE).append(p2).append(NEWLINE).append("--")
                            .append(BOUNDARY).append(NEWLINE);
                }

                String pformStr = "--" + BOUNDARY + sb.toString();
                os.write(pformStr.getBytes("utf-8"));
            }

            //封装文件参数

            // The field parts already end with the boundary line that opens the file part.
            sb = new StringBuffer(fileParams != null ? "" : "--" + BOUNDARY + NEWLINE);

            if (!CollectionUtils.isEmpty(filePart) && 4 <= filePart.length) {

                String p1 = filePart[0];
                String p2 = filePart[1]; //abc.mp4
                String p3 = filePart[2]; //application/octet-stream | image/jpeg
                String p4 = filePart[3]; //path

                sb.append("Content-Disposition: form-data; name=\"").append(p1).append("\"; filename=\"")
                        .append(p2).append("\"").append(NEWLINE)
                        .append("Content-Type: ").append(p3).append(NEWLINE).append(NEWLINE);

                String pformStr = sb.toString();
                os.write(pformStr.getBytes("utf-8"));

                File file = new File(p4);
                if (file.exists()) {

                    DataInputStream ds = new DataInputStream(new FileInputStream(file));

                    int bufferSize = 1024 * 5;
                    byte[] datas = new byte[bufferSize];

                    int len = 0;
                    try {
                        while ((len = ds.read(datas)) != -1) {
                            os.write(datas, 0, len);
                        }
                    } finally {
                        ds.close();
                    }
                }
            }

            os.write(boundarycode.getBytes("utf-8"));
            os.flush();
            os.close();

            //获取返回值
            try {
                inputStream = conn.getInputStream();
                byteArrayOutputStream = new ByteArrayOutputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        inputStream));

                while ((line = reader.readLine()) != null) {
                    renturnStr.append(line);
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    if (byteArrayOutputStream != null) byteArrayOutputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return renturnStr.toString().getBytes();
    }
}
