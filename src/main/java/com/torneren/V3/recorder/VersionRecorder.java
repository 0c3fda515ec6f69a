/*
 * Records the firmware version a device reports, keeping one stored row per manufacturer and
 * model. recordVersion splits the version string into model and version, then looks for the stored
 * row for that pair. If version and build time both match, the row is left alone. Otherwise the
 * row is deleted and a fresh one inserted, carrying over the stored update info only while that
 * update is still newer than the new firmware. isVersionNewer does the dotted numeric comparison.
 */
package com.torneren.V3.recorder;

import android.content.Context;

import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.ManufacturerVersionDao;
import com.torneren.V3.provider.dao.entity.ManufacturerVersionEntity;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.StringUtils;

import java.util.List;

public class VersionRecorder {

	/**
	 * 记录版本号：
	 * 
	 * @param context
	 * @param manufacturer
	 * @param versionInfo
	 *            记录格式：产品型号-版本名称-...，如 xxxxxx-V1.0.0
	 * @param buildTime
	 *            记录为编译时间
	 */
	public static void recordVersion(Context context, String manufacturer, String versionInfo,
			String buildTime) {
		if (StringUtils.isEmpty(versionInfo)) {
			return;
		}
		// "xxxxxx-V1.0.0" gives model "xxxxxx" and version "V1.0.0"; parts after a second dash are
		// ignored.
		String[] info = versionInfo.split("-");
		if (info == null || info.length < 2) {
			return;
		}
		if (StringUtils.isEmpty(manufacturer) || StringUtils.isEmpty(info[0]) || StringUtils.isEmpty(info[1])) {
			return;
		}
		ManufacturerVersionDao dao = new ManufacturerVersionDao(context);
		List<ManufacturerVersionEntity> versions = dao.findAll();
		boolean hasRecorded = false;
		ManufacturerVersionEntity entity = new ManufacturerVersionEntity();
		if (!CollectionUtils.isEmpty(versions)) {
			for (ManufacturerVersionEntity item : versions) {
				if (item == null) {
					continue;
				}
				if (manufacturer.equals(item.getManufacturer())
						&& info[0].equals(item.getModel())) {
					// Same version and build time means the record is current, so nothing is
					// written.
					if (info[1].equals(item.getVersion()) && buildTime.equals(item.getBuildtime())) {
						hasRecorded = true;
					} else {
						// 获取升级信息
						UpdateInfoEntity.UpdateInfo updateInfo = item.getUpdateInfo();
						if (updateInfo != null) {
							if (isVersionNewer(info[1], updateInfo.getVersion_name())) {
								entity.setUpdateInfo(updateInfo);
							}
						}
						dao.deleteByEntity(item);
					}
					// Only the first row matching manufacturer and model is examined.
					break;

				}
			}
		}
		if (!hasRecorded) {
			entity.setManufacturer(manufacturer);
			entity.setModel(info[0]);
			entity.setVersion(info[1]);
			entity.setBuildtime(buildTime);
			dao.insert(entity);
		}
	}

	/**
	 * 判断服务器版本是否比当前固件版本新
	 * 
	 * @param curFirmwareVersion
	 *            当前固件版本号：如 V1.0.0，首字符不参与比较
	 * @param serverVersionName
	 *            服务器版本名：格式 xxx-V1.0.1，取"-"后的第二段并去掉首字符后比较，段数不一致时返回false
	 */

	public static boolean isVersionNewer(String curFirmwareVersion, String serverVersionName) {
		boolean needUpdate = false;
		String[] versionInfo = serverVersionName.split("-");
		if (versionInfo.length >= 2) {
			// The leading character is dropped from both versions. With current "V1.2.0" and
			// server "abc-V1.3.0", "1.2.0" is compared with "1.3.0".
			String curVersion = curFirmwareVersion.substring(1);
			String serverVersion = versionInfo[1].substring(1);
			String[] curVersions = curVersion.split("\\.");
			String[] serverVersions = serverVersion.split("\\.");
			if (curVersions.length != serverVersions.length) {
				return false;
			}

			// Parts are compared left to right and the first unequal part decides. In the example,
			// 1 equals 1, then 2 is less than 3, so the result is true; equal versions give false.
			for (int i = 0, length = curVersions.length; i < length; i++) {
				int cur = CollectionUtils.toInt(curVersions[i], 0);
				int server = CollectionUtils.toInt(serverVersions[i], 0);
				if (cur < server) {
					needUpdate = true;
					break;
				}
				if (cur > server) {
					break;
				}
			}

		}

		return needUpdate;
	}

}
