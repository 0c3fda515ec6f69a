/*
 * Describes a local photo or video that can be shared: its file name, its cover name and its
 * creation time in milliseconds. It is passed between components through Parcel.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 可分享的本地图片/视频：文件名、封面地址、拍摄时间(毫秒)
 */
public class SocialShareItem implements Parcelable {
	private String fileName;
	private String coverName;
	/**
	 * This value is in milliseconds, whereas Comment.create_time is in seconds, so mixing the two
	 * is off by a factor of 1000.
	 */
	private long createTime;

	public SocialShareItem() {
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCoverName() {
		return coverName;
	}

	public void setCoverName(String coverName) {
		this.coverName = coverName;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public static final Creator<SocialShareItem> CREATOR = new Creator<SocialShareItem>() {
		@Override
		public SocialShareItem createFromParcel(Parcel parcel) {
			// The read order of string, string, long must mirror writeToParcel exactly, or every
			// later field is read wrongly.
			SocialShareItem item = new SocialShareItem();
			item.fileName = parcel.readString();
			item.coverName = parcel.readString();
			item.createTime = parcel.readLong();
			return item;
		}

		@Override
		public SocialShareItem[] newArray(int i) {
			return new SocialShareItem[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(fileName);
		parcel.writeString(coverName);
		parcel.writeLong(createTime);
	}
}
