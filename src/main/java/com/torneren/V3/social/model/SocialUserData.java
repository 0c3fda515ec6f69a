/*
 * Carries the user shown on a post or comment, namely uin, nick and head photo URL, all as
 * strings. It has a field-by-field toString and Parcel support.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 动态/评论的用户信息
 */
public class SocialUserData implements Parcelable {
	/**
	 * This is kept as a String here, while reply marks in comment content carry uin as a JSON
	 * number.
	 */
	private String uin;
	private String nick;
	private String head_photo;

	public SocialUserData() {
	}

	public String getUin() {
		return uin;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getHead_photo() {
		return head_photo;
	}

	public void setHead_photo(String head_photo) {
		this.head_photo = head_photo;
	}

	@Override
	public String toString() {
		// A null field prints as the text null inside the quotes.
		return "SocialUserData{" + "uin='" + uin + '\'' + ", nick='" + nick + '\'' + ", head_photo='" + head_photo + '\''
				+ '}';
	}

	public static final Creator<SocialUserData> CREATOR = new Creator<SocialUserData>() {
		@Override
		public SocialUserData createFromParcel(Parcel parcel) {
			// All three fields are strings, read in write order: uin, nick, head_photo.
			SocialUserData user = new SocialUserData();
			user.uin = parcel.readString();
			user.nick = parcel.readString();
			user.head_photo = parcel.readString();
			return user;
		}

		@Override
		public SocialUserData[] newArray(int i) {
			return new SocialUserData[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(uin);
		parcel.writeString(nick);
		parcel.writeString(head_photo);
	}
}
