/*
 * Holds one shared post with its texts, media links, counters, author and cover, and moves it
 * between components as a Parcelable. updateLiked, addComment and deleteComment adjust the cached
 * counters locally. writeToParcel and CREATOR must keep the same field order, because the parcel
 * is read back purely by position. Each string array is preceded by a length, and 0 stands for a
 * null or empty array.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * 动态信息
 * 
 */
public class Social implements Parcelable {
	/**
	 * This is the only category value the class names; isPhoto compares against it.
	 */
	public final static int CATEGORY_PHOTO = 1; // 图片
	private int id;
	private String title;
	private String share_url;
	private String content;
	private int category;
	private String video_url;
	private String obd_url;
	private String[] imgs_url;
	private String[] preview;// 预览图
	private String location;
	private int lookup_count;
	private int like_count;
	private int liked; // 1：已赞，0：没赞
	private int comment_count;
	private long create_time;
	private SocialUserData user; // 作者信息
	private SocialCover cover;// 图片信息

	public Social() {
	}

	public void addComment() {
		comment_count++;
	}

	public void deleteComment() {
		comment_count--;
	}

	public boolean isPhoto() {
		return category == CATEGORY_PHOTO;
	}

	/**
	 * Flips the like state and keeps the count in step: liked 0 with like_count 5 becomes liked 1
	 * with 6, and a second call returns to 0 and 5. Any liked value other than 1 counts as not
	 * liked, so the first call sets it to 1.
	 */
	public void updateLiked() {
		if (!isMyLike()) {
			liked = 1;
			like_count++;
		} else {
			liked = 0;
			like_count--;
		}
	}

	public boolean isMyLike() {
		return liked == 1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getVideo_url() {
		return video_url;
	}

	public void setVideo_url(String video_url) {
		this.video_url = video_url;
	}

	public String getObd_url() {
		return obd_url;
	}

	public void setObd_url(String obd_url) {
		this.obd_url = obd_url;
	}

	public String[] getImgs_url() {
		return imgs_url;
	}

	public void setImgs_url(String[] imgs_url) {
		this.imgs_url = imgs_url;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getLookup_count() {
		return lookup_count;
	}

	public void setLookup_count(int lookup_count) {
		this.lookup_count = lookup_count;
	}

	public int getLike_count() {
		return like_count;
	}

	public void setLike_count(int like_count) {
		this.like_count = like_count;
	}

	public int getComment_count() {

		return comment_count;
	}

	public void setComment_count(int comment_count) {
		this.comment_count = comment_count;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public SocialUserData getUser() {
		return user;
	}

	public void setUser(SocialUserData user) {
		this.user = user;
	}

	public SocialCover getCover() {
		return cover;
	}

	public void setCover(SocialCover cover) {
		this.cover = cover;
	}

	public String[] getPreview() {
		return preview;
	}

	public void setPreview(String[] preview) {
		this.preview = preview;
	}

	public int getLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}

	public String getShare_url() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	@Override
	public String toString() {
		return "MomentShare{" + "id=" + id + ", title='" + title + '\'' + ", content='" + content + '\'' + ", category="
				+ category + ", video_url='" + video_url + "" + obd_url + '\'' + ", imgs_url="
				+ Arrays.toString(imgs_url) + ", location='" + location + '\'' + ", lookup_count=" + lookup_count
				+ ", like_count=" + like_count + ", comment_count=" + comment_count + ", create_time=" + create_time
				+ ", user=" + user + ", cover=" + cover + ", preview=" + Arrays.toString(preview) + '}';
	}

	public static final Creator<Social> CREATOR = new Creator<Social>() {
		@Override
		public Social createFromParcel(Parcel parcel) {
			Social social = new Social();
			social.id = parcel.readInt();
			social.category = parcel.readInt();
			social.lookup_count = parcel.readInt();
			social.like_count = parcel.readInt();
			social.comment_count = parcel.readInt();
			social.liked = parcel.readInt();
			social.create_time = parcel.readLong();
			social.title = parcel.readString();
			social.content = parcel.readString();
			social.video_url = parcel.readString();
			social.obd_url = parcel.readString();
			social.location = parcel.readString();
			social.share_url = parcel.readString();
			// A length of 0 leaves the array null, so an empty array that was written out comes
			// back as null.
			int length = parcel.readInt();
			if (length > 0) {
				social.imgs_url = new String[length];
				// readStringArray fills the array allocated here, which is why the array is sized
				// from the length written before it.
				parcel.readStringArray(social.imgs_url);
			}
			length = parcel.readInt();
			if (length > 0) {
				social.preview = new String[length];
				parcel.readStringArray(social.preview);
			}
			// Nested objects are restored with their own class loaders, in the same order
			// writeParcelable stored them.
			social.user = parcel.readParcelable(SocialUserData.class.getClassLoader());
			social.cover = parcel.readParcelable(SocialCover.class.getClassLoader());
			return social;
		}

		@Override
		public Social[] newArray(int i) {
			return new Social[i];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Primitives go first, then strings, then the two length-prefixed arrays, then user and
		// cover. createFromParcel mirrors this exact sequence, so any new field must be added at
		// the same place in both.
		parcel.writeInt(id);
		parcel.writeInt(category);
		parcel.writeInt(lookup_count);
		parcel.writeInt(like_count);
		parcel.writeInt(comment_count);
		parcel.writeInt(liked);
		parcel.writeLong(create_time);
		parcel.writeString(title);
		parcel.writeString(content);
		parcel.writeString(video_url);
		parcel.writeString(obd_url);
		parcel.writeString(location);
		parcel.writeString(share_url);
		// Null and empty arrays are both written as a bare 0 with no array body, which matches the
		// length check on read.
		if (imgs_url != null && imgs_url.length != 0) {
			parcel.writeInt(imgs_url.length);
			parcel.writeStringArray(imgs_url);
		} else {
			parcel.writeInt(0);
		}
		if (preview != null && preview.length != 0) {
			parcel.writeInt(preview.length);
			parcel.writeStringArray(preview);
		} else {
			parcel.writeInt(0);
		}
		// The flags argument 0 asks for no special write behaviour; each nested value is written
		// with its class name so it can be rebuilt on read.
		parcel.writeParcelable(user, 0);
		parcel.writeParcelable(cover, 0);
	}
}
