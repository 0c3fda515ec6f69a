/*
 * Wraps the single cover-image URL of a post, with a readable toString and Parcel support that
 * writes and reads only that one string.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 动态的封面图片信息
 */
public class SocialCover implements Parcelable {
	private String url;

	public SocialCover() {
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "SocialCover{" + "url='" + url + '\'' + '}';
	}

	public static final Creator<SocialCover> CREATOR = new Creator<SocialCover>() {
		@Override
		public SocialCover createFromParcel(Parcel parcel) {
			SocialCover cover = new SocialCover();
			// Reads the one string that writeToParcel wrote, and a null url comes back as null.
			cover.url = parcel.readString();
			return cover;
		}

		@Override
		public SocialCover[] newArray(int i) {
			return new SocialCover[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(url);
	}
}
