/*
 * Sends one multipart/form-data POST made of optional text fields and at most one file, and
 * returns the response body as bytes. The caller sets the URL in the constructor, supplies the
 * parts through setFormData and then calls upload, which writes the opening boundary, the field
 * parts, the file part and the closing delimiter, in that order. The response lines are joined
 * into a single string. Any exception is printed and rethrown to the caller.
 */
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
    /**
     * This one boundary separates every part and also closes the body, so its bytes must not
     * appear inside the uploaded file.
     */
    final static String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    private String url;

    //普通参数
    private List<String[]> formParams;
    //上传文件参数
    private String[] filePart;

    public MultipartUploader(String url) {
        this.url = url;
    }

    /**
     * Each formParams entry is read as name then value, and filePart needs at least field name,
     * file name, content type and path. Either argument may be null.
     */
    public void setFormData(List<String[]> formParams, String[] filePart) {
        this.formParams = formParams;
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
            // The token from UrlConnectionRequest is sent as a header on every upload.
            conn.setRequestProperty("token", UrlConnectionRequest.getToken(context));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Both timeouts are 60000 ms, so a stalled connect or a stalled read each fails after
            // one minute.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);

            OutputStream os = conn.getOutputStream();

            //前缀boundary
            String NEWLINE = "\r\n";
            // Starting with CRLF puts the first field header on its own line after the opening
            // boundary. For example, one field a=1 produces --BOUNDARY CRLF, the header, a blank
            // line, 1, CRLF, then --BOUNDARY CRLF.
            StringBuffer sb = new StringBuffer(NEWLINE);
            // Closing delimiter. Its leading CRLF ends the content of the last part.
            String boundarycode = NEWLINE + "--" + BOUNDARY + "--" + NEWLINE;

            //封装参数
            if (formParams != null) {
                for (String[] fp : formParams) {
                    String name = fp[0];
                    String value = fp[1];

                    sb.append("Content-Disposition: form-data; name=\"")
                            .append(name).append("\"").append(NEWLINE)
                            .append(NEWLINE).append(value).append(NEWLINE).append("--")
                            .append(BOUNDARY).append(NEWLINE);
                }

                String pformStr = "--" + BOUNDARY + sb.toString();
                os.write(pformStr.getBytes("utf-8"));
            }

            //封装文件参数

            // The field parts already end with the boundary line that opens the file part.
            sb = new StringBuffer(formParams != null ? "" : "--" + BOUNDARY + NEWLINE);

            // With fewer than four entries, no file part is written and the opening boundary
            // prepared in sb is dropped, so the body holds only the fields and the closing
            // delimiter.
            if (!CollectionUtils.isEmpty(filePart) && 4 <= filePart.length) {

                String fieldName = filePart[0];
                String fileName = filePart[1]; //abc.mp4
                String contentType = filePart[2]; //application/octet-stream | image/jpeg
                String path = filePart[3];

                sb.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
                        .append(fileName).append("\"").append(NEWLINE)
                        .append("Content-Type: ").append(contentType).append(NEWLINE).append(NEWLINE);

                String pformStr = sb.toString();
                os.write(pformStr.getBytes("utf-8"));

                File file = new File(path);
                // If the path does not exist, the part headers are still sent, followed by empty
                // content.
                if (file.exists()) {

                    DataInputStream ds = new DataInputStream(new FileInputStream(file));

                    // The file is copied in 5120-byte chunks, so it is never held whole in memory.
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

                // readLine drops the line breaks, so a multi-line response is joined into one
                // string.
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

        // getBytes encodes the joined text with the platform default charset.
        return renturnStr.toString().getBytes();
    }
}
