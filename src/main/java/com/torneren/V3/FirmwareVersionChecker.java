/*
 * Sends version records to an update service and keeps what comes back. uploadVersionInfo checks
 * the phone app itself as a type 1 record, while syncPendingVersions re-checks every record stored
 * in the local DAO as type 2. Each record runs in its own UpdateCheckTask on the parallel
 * executor. A type 1 hit is saved to preferences; a type 2 hit first deletes a downloaded image
 * whose MD5 no longer matches, then is written back through the DAO. The singleton keeps the
 * Context and DAO it was first built with.
 */
package com.torneren.V3;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.setting.SettingPreferences;
import com.torneren.V3.setting.update.UpdateInfoLoader;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.common.StringUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FirmwareVersionChecker {

    private static FirmwareVersionChecker instance = null;
    private final ManufacturerVersionDao versionDao;
    private final Context context;

    private FirmwareVersionChecker(Context context) {
        this.context = context;
        versionDao = new ManufacturerVersionDao(context);
    }

    /**
     * Double-checked lazy creation; only the first caller's context is kept, and later callers'
     * contexts are ignored.
     */
    public static FirmwareVersionChecker getInstance(Context context) {
        if (instance != null) return instance;
        synchronized (FirmwareVersionChecker.class) {
            if (instance == null) {
                instance = new FirmwareVersionChecker(context);
            }
            return instance;
        }
    }

    /**
     * 上传手机当前版本信息
     */
    public void uploadVersionInfo() {
        ManufacturerVersionEntity versionInfo = new ManufacturerVersionEntity();
        String metaManufacturer = ScreenUtils.getMetaDataString(context, "V3_manufacturer");
        // Manufacturer fallback order: the connected device's manufacturer, then the value
        // ScreenUtils reads for the key V3_manufacturer, then the literal "common".
        if (CCGlobal.device != null && !StringUtils.isEmpty(CCGlobal.device.getManufacturer())) {
            versionInfo.setManufacturer(CCGlobal.device.getManufacturer());
        } else if (!StringUtils.isEmpty(metaManufacturer)) {
            versionInfo.setManufacturer(metaManufacturer);
        } else {
            versionInfo.setManufacturer("common");
        }
        versionInfo.setVersion(ScreenUtils.getVersionName(context));
        // The build time field is filled with the version code turned into text, not with a time.
        versionInfo.setBuildtime(String.valueOf(ScreenUtils.getVersionCode(context)));
        // Type 1 makes doInBackground save a found update to preferences instead of the DAO.
        versionInfo.setType(1);
        AsyncTaskCompat.executeParallel(new UpdateCheckTask(), versionInfo);
    }

    /**
     * 上传记录仪当前版本信息
     */
    public void syncPendingVersions() {
        List<ManufacturerVersionEntity> entities = versionDao.findAll();
        if (CollectionUtils.isEmpty(entities)) return;
        for (ManufacturerVersionEntity entity : entities) {
            if (entity != null) {
                // Type is forced to 2 so a found update goes back through the DAO; a null or empty
                // list returned early above.
                entity.setType(2);
                AsyncTaskCompat.executeParallel(new UpdateCheckTask(), entity);
            }
        }
    }

    private class UpdateCheckTask extends AsyncTask<ManufacturerVersionEntity, Void, Void> {
        @Override
        protected Void doInBackground(ManufacturerVersionEntity... versionInfo) {
            // 获取更新信息
            ManufacturerVersionEntity versionEntity = versionInfo[0];
            int type = versionEntity.getType();
            // Only a response with code 0 and up_flag 1 counts as an update; any other result,
            // including null, leaves preferences and DAO untouched.
            UpdateInfoEntity updateInfo = UpdateInfoLoader.fetchUpdateInfo(context, versionEntity);
            if (updateInfo != null && updateInfo.getCode() == 0) {
                UpdateInfoEntity.UpdateInfo info = updateInfo.getData();
                if (info != null && info.getUp_flag() == 1) { // 有更新
                    versionEntity.setUpdateInfo(info);
                    if (type == 1) {
                        SettingPreferences.saveUpdateInfo(context, info);
                    } else {
                        deleteStaleFile(versionEntity, info.getMd5());
                        // Insert runs after the stale-image check, with the entity now carrying
                        // the new update info.
                        versionDao.insert(versionEntity);
                    }
                }
            }
            return null;
        }

        /**
         * Compares the local full image for this record with the server MD5, ignoring case, and
         * deletes it when they differ; a missing file is left alone and a FileNotFoundException is
         * only printed.
         */
        private void deleteStaleFile(ManufacturerVersionEntity versionEntity, String serverMd5) {
            String filePath = buildFilePath(versionEntity);
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                try {
                    String fileMd5 = FileUtils.getFileMd5(imageFile);
                    if (!serverMd5.equalsIgnoreCase(fileMd5)) {
                        imageFile.delete();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Path is DOWNLOAD_DIR/manufacturer_model-version/full_img.fex, e.g. manufacturer
         * "common", model "A1", version "2.0" gives DOWNLOAD_DIR/common_A1-2.0/full_img.fex.
         */
        private String buildFilePath(ManufacturerVersionEntity versionEntity) {
            StringBuilder sb = new StringBuilder();
            sb.append(CCGlobal.DOWNLOAD_DIR).append(File.separator)
                    .append(versionEntity.getManufacturer()).append("_").append(versionEntity.getModel()).append("-")
                    .append(versionEntity.getVersion())
                    .append(File.separator).append(AppConfig.FULL_IMAGE_FILE_NAME);
            return sb.toString();
        }
    }


}
