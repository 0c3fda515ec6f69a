/*
 * Shows the details of one pending update and guides the user through getting it onto its target,
 * according to the type of the version record passed in. Type 1 downloads and installs an app
 * package; type 2 downloads a device image named full_img.fex and pushes it to the connected
 * device. Downloads run on DownloadQueue, and their callbacks are forwarded into a main-thread
 * Handler that drives the progress dialog and the downloaded flag. For the device push, a
 * background thread serves the file on port 8888 while the main thread sends the phone's Wi-Fi
 * address and that port to the device in a control message.
 */
package com.torneren.V3.setting.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.network.AdasUploader;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.recorder.wifi.WifiHelper;
import com.torneren.V3.util.BitmapSaver;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.DownloadQueue;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.IoUtils;
import com.torneren.V3.util.common.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TopToast;
import com.torneren.V3.widget.dialog.ConfirmDialog;
import com.torneren.V3.widget.dialog.ConfirmLoadingDialog;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

public class UpdateInfoActivity extends TornerenBaseActivity implements View.OnClickListener,UNDLRunnableListener {
    /**
     * Intent extra key under which callers put a serializable ManufacturerVersionEntity.
     */
    public static final String EXTRA_UPDATE_INFO = "UpdateInfoActivity.update.info";
    private TornerenHeadView headView;
    private TextView currentVersionText;
    private TextView newestVersionText;
    private TextView updateContentText;
    private Button downloadButton;
    private TextView packageFileInfoText;

    private ManufacturerVersionEntity manufacturerVersion;

    private UNDLRunnable downloadTask;
    private DownLoadingDialog downLoadingDialog;
    private ConfirmDialog wifiConfirmDialog;
    private ConfirmDialog otaConfirmDialog;
    private ConfirmLoadingDialog loadingDialog;
    private WifiHelper networkHelper;
    /**
     * Volatile because the upload thread writes it while onDestroy, on the main thread, reads it
     * to close the listening socket.
     */
    private volatile ServerSocket otaServer;

    /**
     * Activity-local codes, kept apart from the 100 to 104 codes the download task reports through
     * downloadRtn.
     */
    private static final int MSG_DOWNLOAD_FINISHED = 0x1234;
    private static final int MSG_NETWORK_CHECK = 0x1235;
    private static final int MSG_UPLOAD_FINISHED = 0x1236;
    private static final int MSG_UPLOAD_FAILED = 0x1237;

    /**
     * 1 means app update and 2 means device update. Any other value keeps the default download
     * directory, and clicks then take the device path.
     */
    private int updateType = 0;
    private String apkFileName;
    private String saveDir;
    /**
     * Device image directory, set only by buildDownloadDir and used by startOtaUpload to find the
     * image.
     */
    private String downloadPath;
    /**
     * Set from the file's presence at load and again when a download finishes; it decides whether
     * the button downloads the package or installs or uploads it.
     */
    private boolean downloaded = false;
    private UpdateInfoEntity.UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.torneren.V3.R.layout.activity_update_info);
        initViews();
        loadUpdateInfo();

        // Obtained after loadUpdateInfo because nothing in loading needs it, and startDownload
        // reads it only after a click.
        networkHelper = WifiHelper.getInstance(this);
    }

    private void initViews() {
        headView = ViewUtils.findView(this, com.torneren.V3.R.id.head_view);
        headView.setLeftCenterDetail(com.torneren.V3.R.drawable.selector_return_btn, com.torneren.V3.R.string.setting_update_version_info);
        headView.setLeftClickListener(this);

        currentVersionText = ViewUtils.findView(this, com.torneren.V3.R.id.update_current_version);
        newestVersionText = ViewUtils.findView(this, com.torneren.V3.R.id.update_newest_version);
        updateContentText = ViewUtils.findView(this, com.torneren.V3.R.id.update_info_content);
        downloadButton = ViewUtils.findView(this, com.torneren.V3.R.id.download_package_btn);
        packageFileInfoText = ViewUtils.findView(this, com.torneren.V3.R.id.package_file_info);

        downloadButton.setOnClickListener(this);
    }

    private void loadUpdateInfo() {
        // A missing extra finishes the activity, while a record without update info leaves the
        // version fields empty.
        manufacturerVersion = (ManufacturerVersionEntity) getIntent().getSerializableExtra(EXTRA_UPDATE_INFO);
        if (manufacturerVersion != null) {
            updateType = manufacturerVersion.getType();
            if (updateType == 1) {
                headView.setCenterDetail(com.torneren.V3.R.string.setting_version_app);
                downloadButton.setText(com.torneren.V3.R.string.update_info_download_app);
            }

            UpdateInfoEntity.UpdateInfo updateInfo = manufacturerVersion.getUpdateInfo();
            if (manufacturerVersion == null || updateInfo == null) {
                return;
            } else {
                newestVersionText.setText(updateInfo.getVersion_name());
                updateContentText.setText(updateInfo.getDesc());
                String dir = CCGlobal.DOWNLOAD_DIR;
                if (updateType == 1) {
                    currentVersionText.setText(manufacturerVersion.getVersion());
                    // The APK name embeds the version code, e.g. version code 57 gives
                    // CDR_V3_57.apk, so a package already downloaded for that version is found
                    // again.
                    apkFileName = "CDR_V3_" + updateInfo.getVersion_code() + ".apk";
                    downloaded = BitmapSaver.fileExists(dir + File.separator + apkFileName);
                } else if (updateType == 2) {
                    StringBuilder sb = new StringBuilder(manufacturerVersion.getModel());
                    sb.append("-");
                    sb.append(manufacturerVersion.getVersion());
                    sb.append("-");
                    sb.append(CollectionUtils.formatTime(manufacturerVersion.getBuildtime()));
                    currentVersionText.setText(sb.toString());
                    // Device images go in a separate folder per manufacturer, model and version,
                    // so images for different devices do not overwrite one another.
                    dir = buildDownloadDir();
                    downloaded = BitmapSaver.fileExists(dir + File.separator + "full_img.fex");
                }
                this.saveDir = dir;
                this.updateInfo = updateInfo;
                refreshPackageState(updateInfo.getSize());
            }
        } else {
            finish();
        }
    }

    /**
     * Builds DOWNLOAD_DIR/manufacturer_model-version, e.g. manufacturer A, model B and version 3
     * give DOWNLOAD_DIR/A_B-3, and also records the result in downloadPath for the upload.
     */
    private String buildDownloadDir() {
        StringBuilder sb = new StringBuilder(CCGlobal.DOWNLOAD_DIR);
        sb.append(File.separator);
        sb.append(manufacturerVersion.getManufacturer());
        sb.append("_");
        sb.append(manufacturerVersion.getModel());
        sb.append("-");
        sb.append(manufacturerVersion.getVersion());
        downloadPath = sb.toString();
        return sb.toString();
    }

    /**
     * The size is shown only while the package is missing; once it is downloaded, the button
     * switches to install or update instead.
     */
    private void refreshPackageState(long size) {
        if (downloaded) {
            packageFileInfoText.setText(com.torneren.V3.R.string.update_info_package_downloaded);
            if (updateType == 1) {
                downloadButton.setText(com.torneren.V3.R.string.update_info_install_app);
            } else {
                downloadButton.setText(com.torneren.V3.R.string.update_info_update_device);
            }
        } else {
            packageFileInfoText.setText(getString(R.string.update_info_package_undownload_size,
                    CCGlobal.getFileSizeInByte2M(size)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.torneren.V3.R.id.download_package_btn:
                // One button serves both steps: before the download it fetches the file, and
                // afterwards it installs the APK or starts the device checks.
                if (downloaded) {
                    if (updateType == 1) {
                        installApk();
                    } else {
                        checkOtaDevice();
                    }
                } else {
                    if (updateType == 1) {
                        startDownload(apkFileName, saveDir, updateInfo);
                    } else {
                        startDownload("full_img.fex", saveDir, updateInfo);
                    }
                }
                break;
            case com.torneren.V3.R.id.head_left_button:
                finish();
                break;
            default:
                break;
        }
    }

    private void startDownload(String fileName, String saveDir, UpdateInfoEntity.UpdateInfo update) {
        if (update != null) {
            String downloadUrl = update.getDownload_url();
            // An update without a download URL makes the click do nothing.
            if (!StringUtils.isEmpty(downloadUrl)) {
                // While the helper reports the current Wi-Fi outside offline mode, the user is
                // first asked to switch networks, and the download is retried from
                // MSG_NETWORK_CHECK.
                if (networkHelper.isCurrentWifiAvailable() && !CCGlobal.isOffLineMode) {
                    showWifiConfirm();
                } else if (networkHelper.isNetworkConnected(this)) {
                    UNDLFile dlFile = new UNDLFile(fileName, downloadUrl, saveDir, update.getSize());
                    downloadTask = new UNDLRunnable(dlFile, this);
                    // Start, progress and completion arrive later through downloadRtn.
                    DownloadQueue.execute(downloadTask);
                } else {
                    TopToast.showRes(R.string.net_work_unavailable, false);
                }
            }
        }
    }

    private void showWifiConfirm() {
        if (wifiConfirmDialog == null) {
            wifiConfirmDialog = new ConfirmDialog(this);
        }
        wifiConfirmDialog.show();
        wifiConfirmDialog.setCancelable(true);
        wifiConfirmDialog.setContentText(R.string.wifi_current_device_tips);
        wifiConfirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiConfirmDialog.dismiss();
                showLoadingDialog(R.string.wifi_change_device_to_net);
                networkHelper.reconnectSavedNetwork(v.getContext());
                // Starts a once-a-second poll that stops only when a network is connected or the
                // activity is destroyed.
                handler.sendEmptyMessageDelayed(MSG_NETWORK_CHECK, 1 * 1000);
            }
        });

        wifiConfirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiConfirmDialog.dismiss();
            }
        });
    }

    /**
     * The dialog is reused across downloads, and show() comes first because DownLoadingDialog
     * finds its views only when first shown.
     */
    private void showDownloadDialog() {
        if (downLoadingDialog == null) {
            downLoadingDialog = new DownLoadingDialog(this);
        }
        downLoadingDialog.show();
        downLoadingDialog.setCancelable(false);
        downLoadingDialog.setProgress(0);
        downLoadingDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the task reference lets a later click start a fresh download.
                if (downloadTask != null) {
                    downloadTask.cancelDownload();
                    downloadTask = null;
                }
                downLoadingDialog.dismiss();
            }
        });
    }

    private void dismissDownloadDialog() {
        if (downLoadingDialog != null && downLoadingDialog.isShowing()) {
            downLoadingDialog.dismiss();
        }
    }

    private void showLoadingDialog(int resid) {
        if (loadingDialog == null) {
            loadingDialog = new ConfirmLoadingDialog(this);
        }
        loadingDialog.show();
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage(resid);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void installApk() {
        // Always looks in DOWNLOAD_DIR, where type 1 downloads are saved; if the file is gone,
        // nothing happens.
        String filePath = CCGlobal.DOWNLOAD_DIR + File.separator + apkFileName;
        File apkFile = new File(filePath);
        if (apkFile.exists()) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            // Hands the file to the system package installer through a file URI, in a new task.
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    private void checkOtaDevice() {
        // The upload needs online mode, an initialised device and a device object, since
        // isSameDevice and startOtaUpload read CCGlobal.device.
        if (!CCGlobal.isOffLineMode && CCGlobal.isInitDevice && CCGlobal.device != null) {
            if (isSameDevice()) {
                showOtaWarning();
            } else {
                TopToast.showRes(R.string.update_info_ota_change_device, false);
            }
        } else {
            TopToast.showRes(R.string.update_info_ota_device_offline, false);
        }
    }

    /**
     * The image goes only to the device whose listing was opened. The manufacturer must match, and
     * model-version must equal the device's OTA version, e.g. model B and version 3 must give B-3.
     */
    private boolean isSameDevice() {
        boolean isSame = false;
        if (manufacturerVersion != null) {
            String product = manufacturerVersion.getModel();
            String version = manufacturerVersion.getVersion();
            String facturerKey = manufacturerVersion.getManufacturer();
            String deviceVersion = product + "-" + version;
            if (facturerKey.equals(CCGlobal.device.getManufacturer())
                    && deviceVersion.equals(CCGlobal.device.getOtaVersion())) {
                isSame = true;
            }
        }
        return isSame;
    }

    private void showOtaWarning() {
        if (otaConfirmDialog == null) {
            otaConfirmDialog = new ConfirmDialog(this);
        }
        otaConfirmDialog.show();
        otaConfirmDialog.setContentText(R.string.update_info_ota_warning);
        otaConfirmDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otaConfirmDialog.dismiss();
                startOtaUpload();
            }
        });

        otaConfirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otaConfirmDialog.dismiss();
            }
        });
    }

    private void startOtaUpload() {
        byte[] address = null;
        byte[] port = null;

        // Relies on downloadPath from buildDownloadDir, which runs only for type 2 records.
        final String filePath = downloadPath + File.separator + "full_img.fex";
        File file = new File(filePath);
        if (file.exists()) {
            showLoadingDialog(R.string.setting_update_uploading_file);
            new Thread() {

                @Override
                public void run() {
                    ServerSocket server = null;
                    Socket socket = null;
                    InputStream fips = null;
                    try {
                        // The field copy lets onDestroy close the listener, which makes a blocked
                        // accept throw and end in MSG_UPLOAD_FAILED.
                        server = otaServer = new ServerSocket(8888);
                        // Serves exactly one connection: the first client to connect receives the
                        // whole image, and then the listener is closed.
                        socket = server.accept();
                        if (socket.isConnected() && !socket.isClosed()) {
                            BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
                            File file = new File(filePath);
                            fips = new FileInputStream(file);
                            byte[] buff = new byte[1024 * 4];

                            int len = 0;
                            // Copies in 4 KB chunks until read returns -1 at the end of the file.
                            while ((len = fips.read(buff)) > 0) {
                                os.write(buff, 0, len);
                            }
                            os.flush();
                            os.close();
                            fips.close();
                        }
                        socket.close();
                        server.close();

                        // Posted only after both sockets are closed. Any exception posts
                        // MSG_UPLOAD_FAILED instead, and the finally block closes whatever is
                        // still open.
                        handler.sendEmptyMessage(MSG_UPLOAD_FINISHED);

                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                    } finally {
                        IoUtils.close(fips, true);
                        closeOtaSocket(server, socket);
                    }
                }
            }.start();

            // 发送局域网地址和端口
            try {
                // The device is sent the phone's Wi-Fi IP as dotted text and the port as text,
                // both as UTF-8 bytes. UTF-8 is always available in Java, so the catch only
                // satisfies the checked exception.
                address = ipToString(networkHelper.getConnectionInfo().getIpAddress()).getBytes("UTF-8");
                port = "8888".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Sent once the server thread has been started, so the device learns where to fetch
            // the image from.
            IOCtrlMessage ioCtrlMessage = new IOCtrlMessage(
                    CCGlobal.device.getSid(), 41067,
                    UNIOCtrlDefs.AW_cdr_ota_adress.combindContent(
                            address, port),
                    UNIOCtrlDefs.AW_cdr_ota_adress.getTotalSize());
            UNTool.getInstance().sendIOCtrlMsg(ioCtrlMessage);
        } else {
            TopToast.showRes(R.string.update_info_ota_packege_unexist, false);
        }
    }

    /**
     * Accepts nulls, so onDestroy can call it without a client socket and the upload thread can
     * call it after partial setup.
     */
    private void closeOtaSocket(ServerSocket server, Socket socket) {
        try {
            if (server != null) {
                server.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int holds the first octet in its lowest byte, so 0x04030201 becomes 1.2.3.4.
     */
    private String ipToString(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF)
                + "." + (ip >> 24 & 0xFF);
    }

    /**
     * Bound to the main thread that creates the activity, so all dialog and view updates from
     * download and upload callbacks happen there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // download completed
                case 100:
                    downLoadingDialog.setProgress(1f);
                    downloadTask = null;
                    // The one-second delay keeps 100% visible before the dialog closes.
                    handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_FINISHED, 1 * 1000);
                    break;
                // download stopped or failed
                case 101:
                case 102:
                    dismissDownloadDialog();
                    downloadTask = null;
                    break;
                // download progress
                case 104:
                    UNDLFile dlFile = (UNDLFile) msg.obj;
                    // Progress is the file's completed fraction, which the dialog turns into a
                    // rounded-up percentage.
                    downLoadingDialog.setProgress(dlFile.getProgress());
                    break;
                // download started
                case 103: {
                    showDownloadDialog();
                    break;
                }
                case MSG_DOWNLOAD_FINISHED: {
                    dismissDownloadDialog();
                    packageFileInfoText.setText(R.string.update_info_package_downloaded);
                    downloaded = true;
                    // An app package starts installing at once, while a device image waits for the
                    // user to press update.
                    if (updateType == 1) {
                        installApk();
                        downloadButton.setText(R.string.update_info_install_app);
                    } else {
                        downloadButton.setText(R.string.update_info_update_device);
                    }
                    break;
                }
                case MSG_NETWORK_CHECK: {
                    if (networkHelper.isNetworkConnected(UpdateInfoActivity.this)) {
                        dismissLoadingDialog();
                        AdasUploader.getInstance(UpdateInfoActivity.this).startUpload();
                        if (updateType == 1) {
                            startDownload(apkFileName, saveDir, updateInfo);
                        } else {
                            startDownload("full_img.fex", saveDir, updateInfo);
                        }
                    } else {
                        // Retries every second with no limit.
                        handler.sendEmptyMessageDelayed(MSG_NETWORK_CHECK, 1 * 1000);
                    }
                    break;
                }
                case MSG_UPLOAD_FINISHED: {
                    dismissLoadingDialog();
                    TopToast.showRes(R.string.update_info_ota_upload_success, true);
                    break;
                }
                case MSG_UPLOAD_FAILED: {
                    dismissLoadingDialog();
                    TopToast.showRes(R.string.update_info_ota_upload_fail, false);
                    break;
                }
            }


        }

        ;
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the wait for a network and frees the port no recorder has taken
        // the image from yet.
        handler.removeMessages(MSG_NETWORK_CHECK);
        dismissLoadingDialog();
        closeOtaSocket(otaServer, null);
    }

    @Override
    public void downloadRtn(int what, UNDLRunnable task) {
        android.os.Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = task.getDlFile();
        msg.sendToTarget();
    }
}
