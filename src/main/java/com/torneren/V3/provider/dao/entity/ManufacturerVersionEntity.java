/*
 * Plain Serializable holder pairing one app or firmware version record with the UpdateInfo the
 * server returned for it; it does no checking or comparison.
 */
package com.torneren.V3.provider.dao.entity;

import com.torneren.V3.model.UpdateInfoEntity;

import java.io.Serializable;

/**
 * 表manufacturer_verion的一条记录：厂商、型号、版本、编译时间及服务器返回的更新信息；
 * type 1 为手机App，2 为记录仪固件
 */
public class ManufacturerVersionEntity implements Serializable {

	/**
	 * Fixed so stored instances stay readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	private String manufacturer;
	private String model;
	private String version;
	private String buildtime;
	/**
	 * Only 1 and 2 are described above; any other int is stored as is.
	 */
	private int type;
	/**
	 * Null until an update result is set.
	 */
	private UpdateInfoEntity.UpdateInfo updateInfo;

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getBuildtime() {
		return buildtime;
	}

	public void setBuildtime(String buildtime) {
		this.buildtime = buildtime;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public UpdateInfoEntity.UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void setUpdateInfo(UpdateInfoEntity.UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}
}
