/*
 * Describes one image folder for the picker: its directory, image count, first image path and
 * display name. It is flattened through Parcel so it can travel in an Intent or Bundle.
 */
package com.torneren.V3.social.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图片文件夹：路径、图片数量、第一张图片路径、显示名
 */
public class ImageFolder implements Parcelable {
	private String dir;
	private int imageCount;
	private String firstImagePath;
	private String dirName;

	public ImageFolder() {
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public String getDirName() {
		return dirName;
	}

	public void setDirName(String dirName) {
		this.dirName = dirName;
	}

	public static final Creator<ImageFolder> CREATOR = new Creator<ImageFolder>() {
		@Override
		public ImageFolder createFromParcel(Parcel parcel) {
			// Fields are read in the same order that writeToParcel writes them (string, int,
			// string, string). Changing one side without the other shifts every later value.
			ImageFolder folder = new ImageFolder();
			folder.dir = parcel.readString();
			folder.imageCount = parcel.readInt();
			folder.firstImagePath = parcel.readString();
			folder.dirName = parcel.readString();
			return folder;
		}

		@Override
		public ImageFolder[] newArray(int i) {
			return new ImageFolder[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// The write order here sets the read order that CREATOR must follow.
		parcel.writeString(dir);
		parcel.writeInt(imageCount);
		parcel.writeString(firstImagePath);
		parcel.writeString(dirName);
	}
}
