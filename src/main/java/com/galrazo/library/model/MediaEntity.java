/*
 * Describes one media file: paths to the original and to its thumbnail, and a size. It is sent
 * between components through an Android Parcel. The fields are public and mutable, and
 * writeToParcel and CREATOR keep the same three-field order.
 */
package com.galrazo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图库或录像选出的一个媒体文件。
 */
public class MediaEntity implements Parcelable {
	public String originalPath;
	public String thumbnailPath;
	public long size;

	public MediaEntity() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of paths then size must match createFromParcel. Null paths come back as null.
		dest.writeString(originalPath);
		dest.writeString(thumbnailPath);
		dest.writeLong(size);
	}

	public static final Parcelable.Creator<MediaEntity> CREATOR = new Parcelable.Creator<MediaEntity>() {
		@Override
		public MediaEntity createFromParcel(Parcel in) {
			MediaEntity m = new MediaEntity();
			m.originalPath = in.readString();
			m.thumbnailPath = in.readString();
			m.size = in.readLong();
			return m;
		}

		@Override
		public MediaEntity[] newArray(int size) {
			return new MediaEntity[size];
		}
	};
}
