/*
 * Shows the signed-in user's nickname and avatar, and lets the user edit the nickname, replace the
 * avatar or log out. Replacing the avatar runs as a chain of activity results. The camera or
 * gallery returns an image URI, and startCrop asks the system crop activity for a square image
 * written to a file under CCGlobal.MAIN_DIR. The crop result then starts AvatarUploadTask, which
 * sends that file as a multipart form on a worker thread; on success it stores the returned URL in
 * UserSession and redraws. The fields cameraImageUri and cropImagePath carry state from one step
 * to the next, so each step relies on the one before having set them.
 */
package com.torneren.V3.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.network.MultipartUploader;
import com.torneren.V3.social.model.HttpResult;
import com.torneren.V3.social.util.MediaUtil;
import com.torneren.V3.social.widget.dialog.LoadingDialog;
import com.torneren.V3.social.widget.dialog.OperateDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

//个人信息页面
public class UserActivity extends TornerenBaseActivity implements View.OnClickListener{
    private static final String TAG = UserActivity.class.getSimpleName();
    /**
     * Passed as both outputX and outputY, so the cropped avatar is a square this many pixels on
     * each side.
     */
    private static final int CROP_SIZE = 600; // 裁剪图片边长
    /**
     * onActivityResult tells returning activities apart only by these codes, so they must stay
     * distinct from each other.
     */
    private final int requestNickname = 0; // 请求:编辑昵称
    private final int requestCamera = 1; // 请求:系统相机
    private final int requestGallery = 2; // 请求:系统图库
    private final int requestCrop = 8; // 请求:系统裁剪

    private TextView nicknameView;
    private ImageView headPhotoView;
    /**
     * Set by a successful nickname edit or by logout; finish() turns it into RESULT_OK so the
     * caller knows to reload user data.
     */
    private boolean userInfoChanged = false; // 用户信息是否已更改

    private OperateDialog avatarDialog ; // 设置头像对话框
    private LoadingDialog loadingDialog;
    /**
     * Set by openCamera before the camera starts and read again when its result arrives, because
     * the photo is written to this URI rather than returned in the result intent.
     */
    private Uri cameraImageUri;
    /**
     * These three fields are always set together by buildCropOutputUri; cropImagePath is the file
     * that uploadAvatarFile later sends.
     */
    private Uri cropImageUri; // 已裁剪图片的保存路径
    private File cropImageFile; // 已裁剪图片
    private String cropImagePath; // 已裁剪图片路径
    /**
     * At most one upload is kept; startUpload cancels any earlier task before starting a new one.
     */
    private AvatarUploadTask uploadTask;
    /**
     * Built on the first non-empty avatar URL and reused for every later display.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_user);

        // initViews must run first because refreshUserInfo writes into the views it looks up.
        initViews();
        refreshUserInfo();
    }

    //初始化返回与头像、昵称
    private void initViews() {
        TornerenHeadView head= ViewUtils.findView(this, R.id.head_view);
        head.setCenterDetail(R.string.user_info);
        head.setLeftDetail(R.drawable.selector_return_btn);
        head.setLeftClickListener(this);

        headPhotoView= ViewUtils.findView(this, R.id.id_userHeadPhoto);
        nicknameView= ViewUtils.findView(this, R.id.id_userNickname);

        // The three rows and the header's back button all route to onClick, which switches on the
        // view id.
        ViewUtils.setClickListener(this, R.id.click_editUserHeadPhoto, this);
        ViewUtils.setClickListener(this, R.id.click_editNickname, this);
        ViewUtils.setClickListener(this, R.id.click_logout, this);
    }

    /**
     * 上传图片
     */
    private void startUpload() {
        if (uploadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older
            // upload's result never reaches onUploadResult.
            uploadTask.cancel(true);
            uploadTask = null;
        }
        uploadTask = new AvatarUploadTask();
        // executeParallel uses the thread-pool executor, so the upload does not queue behind other
        // AsyncTasks on the serial executor.
        AsyncTaskCompat.executeParallel(uploadTask);
    }

    private void refreshUserInfo() {
        // Both values are read fresh from UserSession, so calling this after an edit or upload
        // shows whatever was saved there.
        nicknameView.setText(UserSession.getNickname(this));
        showAvatar(UserSession.getAvatarUrl(this));
    }

    private void showAvatar(String url) {
        // An empty or null URL shows the bundled default head at once, without going through the
        // image loader.
        if (StringUtils.isEmpty(url)) {
            headPhotoView.setImageResource(R.mipmap.social_default_head);
            return;
        }
        if (avatarOptions == null) {
            // Memory and disk caching are why onUploadResult evicts the new URL from both caches.
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888 and drops the alpha
            // channel.
            avatarOptions = new DisplayImageOptions.Builder().
                    showImageOnLoading(R.mipmap.social_default_head).
                    showImageOnFail(R.mipmap.social_default_head).
                    showImageForEmptyUri(R.mipmap.social_default_head).
                    cacheInMemory(true).
                    cacheOnDisk(true).
                    considerExifParams(false).
                    imageScaleType(ImageScaleType.IN_SAMPLE_INT).
                    bitmapConfig(Bitmap.Config.RGB_565).
                    build();
        }
        // Loads asynchronously; the default head appears while loading and on failure.
        ImageLoader.getInstance().displayImage(UserSession.getAvatarUrl(this), headPhotoView, avatarOptions);
    }

    private void showAvatarDialog() {
        // The first call builds the dialog and makes this activity the listener for its three
        // buttons, whose ids are handled in onClick; later calls only show it again.
        if (avatarDialog == null) {
            avatarDialog = new OperateDialog(this);
            avatarDialog.show();
            avatarDialog.setTexts(getString(R.string.user_avatarFromCamera), getString(R.string.user_avatarFromGalley));
            avatarDialog.setTopClickListener(this);
            avatarDialog.setBottomClickListener(this);
            avatarDialog.setCancelClickListener(this);
        } else {
            avatarDialog.show();
        }
    }

    private void hideAvatarDialog() {
        if (avatarDialog != null) {
            avatarDialog.dismiss();
        }
    }

    // 启动系统相机并拍照
    private void openCamera() {
        String tempCameramDir = "";
        // The directory is filled in only when external storage is mounted. Otherwise
        // tempCameramDir stays empty and the user sees a toast instead of the camera.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            tempCameramDir = CCGlobal.MAIN_DIR;
            File file = new File(tempCameramDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        if (StringUtils.isEmpty(tempCameramDir)) {
            TopToast.showRes(R.string.user_tip_saveImageFail, false);
        } else {
            // The file name is fixed, so each capture overwrites the previous temporary photo.
            cameraImageUri = Uri.fromFile(new File(tempCameramDir, "cdd_avatar_temp.jpg"));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, requestCamera);
        }

    }

    // 打开系统图库
    private void openGallery() {
        // Below API 19 the picker uses ACTION_GET_CONTENT, and from 19 up it uses ACTION_PICK on
        // MediaStore images. Both return the chosen image as data.getData() in onActivityResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), requestGallery);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "选择图片"), requestGallery);
        }
    }

    /**
     * Resolves a file path from the source URI only to reuse its extension. For example, a picked
     * image ending in ".png" gives MAIN_DIR + "cdd_crop.png"; when neither lookup yields a path or
     * extension, "jpg" is used.
     */
    private Uri buildCropOutputUri(Uri original) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(CCGlobal.MAIN_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Tries MediaUtil.uriToFilePath first and falls back to the context-based lookup when
            // it returns nothing.
            String originalPath = MediaUtil.uriToFilePath(original);
            if (StringUtils.isEmpty(originalPath)) {
                originalPath = MediaUtil.getFilePathFromUri(this, original);
            }
            String extension = BitmapSaver.getExtension(originalPath);
            if (StringUtils.isEmpty(extension)) {
                extension = "jpg";
            }
            cropImagePath = CCGlobal.MAIN_DIR + "cdd_crop." + extension;
            cropImageFile = new File(cropImagePath);
            cropImageUri = Uri.fromFile(cropImageFile);
            return cropImageUri;
        } else {
            TopToast.showRes(R.string.user_tip_saveImageFail, false);
            return null;
        }
    }

    // 启动系统裁剪图片
    private void startCrop(Uri uri) {
        Uri output = buildCropOutputUri(uri);
        // Null means storage was unavailable; the toast has already been shown inside
        // buildCropOutputUri.
        if (output == null) {
            return;
        }
        // The extras ask the crop activity for a 1:1 frame, output scaled to CROP_SIZE (scaling up
        // small sources), and the result written to the output URI rather than returned as a
        // bitmap.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE); // 输出图片大小
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        startActivityForResult(intent, requestCrop);
    }
    private void showLoading() {
        // Created on first use and reused; onUploadResult hides it on every outcome.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
    @Override
    public void onClick(View v) {
        // One handler serves the header's back button, the three rows and the avatar dialog's
        // three buttons.
        switch (v.getId()) {
            case R.id.head_left_tv:
            case R.id.head_left_button:
                finish();
                break;
            case R.id.click_editUserHeadPhoto:
                if(avatarDialog==null){
                    // On the first click this builds and shows the dialog, and the next line shows
                    // it again.
                    showAvatarDialog();
                }
                avatarDialog.show();
                break;
            case R.id.click_editNickname:
                Intent nicknameIntent = new Intent(this, ModificationActivity.class);
                // These extras describe the field for ModificationActivity. Its RESULT_OK is what
                // makes onActivityResult reload the nickname.
                nicknameIntent.putExtra("mHost", "user/edit_user");
                nicknameIntent.putExtra("mKey", "nick");
                nicknameIntent.putExtra("mValue", nicknameView.getText().toString());
                nicknameIntent.putExtra("mTitle", getString(R.string.user_nickname));
                nicknameIntent.putExtra("pref_key", "user_nickname");
                startActivityForResult(nicknameIntent, requestNickname);
                break;
            case R.id.click_logout:
                UserSession.logout(this);
                // Set before finish() so that finish() reports RESULT_OK after logout.
                userInfoChanged = true;
                finish();
                break;

            case R.id.operate_textTop:
                // Each choice starts its activity first and then dismisses the dialog.
                openCamera();
                hideAvatarDialog();
                break;
            case R.id.operate_textBottom:
                openGallery();
                hideAvatarDialog();
                break;
            case R.id.operate_cancel:
                hideAvatarDialog();
                break;

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestNickname && resultCode == RESULT_OK) {
            refreshUserInfo();
            // Only false-to-true changes happen here; the flag is never reset while the screen is
            // open.
            if (!userInfoChanged) {
                userInfoChanged = true;
            }
        }
        // This chain sends camera or gallery results on to cropping and sends the crop result to
        // upload. Any result that is not RESULT_OK ends the chain silently. The camera step uses
        // the saved cameraImageUri, and the gallery step uses the URI in the returned intent.
        if(resultCode==RESULT_OK){
             if (requestCode == requestCamera) { // 启动裁剪
                 startCrop(cameraImageUri);
             } else if (requestCode == requestGallery) { // 启动裁剪
                 startCrop(data.getData());
             } else if (requestCode == requestCrop) { // 上传头像
                 // The dialog is shown before the task starts; hideLoading in onUploadResult
                 // closes it whatever the outcome.
                 showLoading();
                 startUpload();
             }
        }

    }
    @Override
    public void finish() {
        // finish() is overridden so every exit reports the flag: the header back button, logout,
        // and the system back key, which calls finish().
        if (userInfoChanged) {
            setResult(RESULT_OK);
        }
        super.finish();
    }
    /**
     * Runs on AvatarUploadTask's worker thread and sends field type=1 plus the cropped file under
     * the part name img. Returns the parsed HttpResult, or null when the response is empty or any
     * exception occurs during upload or parsing.
     */
    private HttpResult uploadAvatarFile() {

        String filePath = cropImagePath;
        File file = new File(filePath);
        String fileName = file.getName();
        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[]{"type", "1"});
        String[] images = new String[]{"img", fileName, "image/jpeg", filePath};
        MultipartUploader uploader = new MultipartUploader("http://up.vendor.example/upimage");
        uploader.setFormData(params, images);
        try {
            // Blocking network call; it must stay off the main thread.
            byte[] result = uploader.upload(this);
            if (!CollectionUtils.isEmpty(result)) {
                return JSONObject.parseObject(new String(result, "UTF-8"), HttpResult.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * doInBackground runs on a worker thread; onPostExecute runs on the main thread, where the
     * views and dialogs may be touched.
     */
    private class AvatarUploadTask extends AsyncTask<Void, Integer, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {
            return requestUpload(params);
        }

        @Override
        protected void onPostExecute(HttpResult httpResult) {
            onUploadResult(httpResult);
        }

        protected HttpResult requestUpload(Void... voids) {
            return uploadAvatarFile();
        }

        /**
         * Example traces: code 0 with data {"head_url":"u"} toasts the message, evicts u from both
         * caches, saves u and redraws. A non-zero code with message "x" toasts x. A null result,
         * or code 0 with data that is not JSON, falls through to the network-unavailable toast.
         */
        protected void onUploadResult(HttpResult result) {
            super.onPostExecute(result);
            Log.i(TAG, "avatar result:" + result);
            hideLoading();

            String noNetworkMsg = getString(R.string.net_work_unavailable);

            if (result != null) {
                if (result.getCode() == 0) {
                    try {
                        if (!StringUtils.isEmpty(result.getMsg())) {
                            TopToast.showText(result.getMsg(), true);
                        }
                        org.json.JSONObject data = new org.json.JSONObject(result.getData());
                        String url = data.optString("head_url", "");
                        if (!StringUtils.isEmpty(url)) {
                            // The new URL may match the old one, so both cache entries are cleared
                            // to stop the previous image from being shown.
                            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
                            UserSession.saveAvatarUrl(UserActivity.this, url);
                        }
                        refreshUserInfo();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!StringUtils.isEmpty(result.getMsg())) {
                        noNetworkMsg = result.getMsg();
                    }
                }

            }
            TopToast.showText(noNetworkMsg, false);
        }
    }


}
