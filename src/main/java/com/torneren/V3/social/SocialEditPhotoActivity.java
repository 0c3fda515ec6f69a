/*
 * Builds and posts a photo share from a title, a text and a list of local file paths. The grid and
 * an empty submit both open PhotoSelectorActivity with the current paths, and its result replaces
 * the whole list; submit with paths starts PublishTask on a copy of that list. PublishTask uploads
 * each file in turn on a background thread, then posts the collected urls, and onPostExecute hides
 * the loading dialog and acts on the result. The protected hooks for type, limit, title, upload
 * and media fields let a subclass post other media through the same flow.
 */
package com.torneren.V3.social;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.http.HttpPostRequest;
import com.torneren.V3.network.MultipartUploader;
import com.torneren.V3.social.adapter.OnItemClickListener;
import com.torneren.V3.social.adapter.PhotoGridAdapter;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发布图片分享：标题、内容、最多9张图片（PhotoSelectorActivity选择）。
 * 发布时先逐个上传图片，再用上传得到的地址创建分享，成功后返回RESULT_OK
 */
public class SocialEditPhotoActivity extends TornerenBaseActivity implements View.OnClickListener {
    /**
     * Request code matched in onActivityResult to pick out the picker's result.
     */
    private static final int REQUEST_SELECT = 0;

    private TornerenHeadView headView;
    private EditText titleInput;
    private EditText contentInput;
    private PhotoGridAdapter mediaAdapter;
    /** 已选的本地文件路径 */
    private ArrayList<String> mediaPaths = new ArrayList<>();

    private ConfirmLoadingDialog loadingDialog;
    private PublishTask publishTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_social_edit);

        headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setAllDetails(R.drawable.selector_return_btn, getTitleRes(), R.string.social_submit);
        headView.setLeftClickListener(this);
        headView.setRightClickListener(this);
        titleInput = (EditText) findViewById(R.id.et_title_socialEdit);
        contentInput = (EditText) findViewById(R.id.et_content_socialEdit);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_media_socialEdit);
        // Three columns, so the nine-photo limit fills a 3 by 3 grid.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mediaAdapter = new PhotoGridAdapter(this, mediaPaths, getMaxCount(), "file://");
        // 点击添加格或已选的图片都打开选择页，在选择页里增删
        mediaAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The position is ignored: every cell opens the same picker with the full
                // selection.
                chooseMedia();
            }
        });
        recyclerView.setAdapter(mediaAdapter);
    }

    /** 选择类型，也是分享的category：1图片，2视频 */
    protected int getMediaType() {
        return PhotoSelectorActivity.TYPE_PHOTO;
    }

    protected int getMaxCount() {
        return 9;
    }

    protected int getTitleRes() {
        return R.string.social_sharePhoto;
    }

    /**
     * 上传一张图片，成功时data为{"url":"..."}
     */
    protected HttpResult uploadMedia(String path) {
        // Every file goes up as image/jpeg in the part named img, whatever its real format.
        return uploadFile("http://up.vendor.example/upimage", "img", "image/jpeg", path);
    }

    /**
     * 分享的媒体字段：图片地址数组
     */
    protected void addMediaParams(List<NameValuePair> params, List<String> urls) {
        // The urls go as one JSON array string, for example ["u1","u2"] for two photos.
        params.add(new BasicNameValuePair("imgs_url", JSON.toJSONString(urls)));
    }

    private void chooseMedia() {
        Intent intent = new Intent(this, PhotoSelectorActivity.class);
        intent.putExtra("type", getMediaType());
        // The current selection is passed under list, the same key the result comes back in.
        intent.putStringArrayListExtra("list", mediaPaths);
        startActivityForResult(intent, REQUEST_SELECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the picker, or a result without data, leaves the selection as it was.
        if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK && data != null) {
            // 关闭选择页时list为null，保留原来的选择
            ArrayList<String> list = data.getStringArrayListExtra("list");
            if (list != null) {
                // The picker returns the whole selection, so the old paths are replaced, not
                // merged.
                mediaPaths.clear();
                mediaPaths.addAll(list);
                mediaAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_button:
            case R.id.head_left_tv:
                finish();
                break;
            case R.id.head_right_button:
            case R.id.head_right_tv: // 发布
                // With no photos, submit opens the picker instead, so publish only ever runs with
                // at least one path.
                if (mediaPaths.isEmpty()) {
                    chooseMedia();
                } else {
                    publish();
                }
                break;
            default:
                break;
        }
    }

    private void publish() {
        showLoading();
        // A run still in progress is cancelled, so AsyncTask calls onCancelled instead of its
        // onPostExecute and only the newest run's result is acted on.
        if (publishTask != null) {
            publishTask.cancel(true);
            publishTask = null;
        }
        // The copy keeps a later change to mediaPaths from altering the list being uploaded.
        publishTask = new PublishTask(titleInput.getText().toString(), contentInput.getText().toString(),
                new ArrayList<>(mediaPaths));
        // executeParallel uses the thread pool executor, so the upload does not queue behind other
        // AsyncTasks on the serial executor.
        AsyncTaskCompat.executeParallel(publishTask);
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setMessage(R.string.social_tip_request);
        } else {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 用MultipartUploader上传一个文件（同头像上传），返回服务端的HttpResult；网络失败返回null
     */
    protected HttpResult uploadFile(String url, String partName, String contentType, String path) {
        File file = new File(path);
        List<String[]> params = new ArrayList<String[]>();
        // Every upload also sends the form field type=2.
        params.add(new String[]{"type", "2"});
        // The file part lists part name, file name, content type and local path, in that order.
        String[] filePart = new String[]{partName, file.getName(), contentType, path};
        MultipartUploader uploader = new MultipartUploader(url);
        uploader.setFormData(params, filePart);
        // Any exception, from the network or from JSON parsing, ends in null, which onPostExecute
        // shows as the network being unavailable.
        try {
            byte[] result = uploader.upload(this);
            // An empty or missing response also gives null.
            if (!CollectionUtils.isEmpty(result)) {
                return JSONObject.parseObject(new String(result, "UTF-8"), HttpResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 创建分享
     */
    private HttpResult postShare(String title, String content, List<String> urls) {
        HttpPostRequest request = new HttpPostRequest(this, "http://api.service.example/share/add");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The category is the media type, so a subclass's type also changes what is posted.
        params.add(new BasicNameValuePair("category", String.valueOf(getMediaType())));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("content", content));
        addMediaParams(params, urls);
        request.setFormBody(params);
        // Blocking read on the background thread; an empty body or a parse error gives null.
        byte[] data = request.readBytes();
        if (!CollectionUtils.isEmpty(data)) {
            try {
                return JSONObject.parseObject(new String(data, "UTF-8"), HttpResult.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 逐个上传媒体文件，全部成功后创建分享；任何一步失败即返回该步结果
     */
    private class PublishTask extends AsyncTask<Void, Void, HttpResult> {
        private String title;
        private String content;
        private List<String> paths;

        PublishTask(String title, String content, List<String> paths) {
            this.title = title;
            this.content = content;
            this.paths = paths;
        }

        @Override
        protected HttpResult doInBackground(Void... params) {
            List<String> urls = new ArrayList<>();
            // Uploads go one after another; with three photos where the second fails, that result
            // is returned, the third is never sent and no share is created.
            for (String path : paths) {
                HttpResult result = uploadMedia(path);
                if (result == null || result.getCode() != 0) {
                    return result;
                }
                // The url is read from the JSON in data; if the key is missing, getString yields
                // null and null is added.
                urls.add(JSONObject.parseObject(result.getData()).getString("url"));
            }
            // Reached only when every upload returned code 0.
            return postShare(title, content, urls);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            // The dialog is hidden on every outcome before the result is handled.
            hideLoading();
            // Null means an upload or the post got no usable response; any nonzero code is shown
            // through showServerError.
            if (result == null) {
                TopToast.showRes(R.string.net_work_unavailable, false);
            } else if (result.getCode() == 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                result.showServerError(SocialEditPhotoActivity.this);
            }
        }
    }
}
