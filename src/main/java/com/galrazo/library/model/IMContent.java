/*
 * Holds one content block of a message, such as text, a file, media or a location, and can be sent
 * through an Android Parcel. Different content types use different fields; for example, the
 * location type fills locInfo. writeToParcel and CREATOR handle all sixteen fields in one fixed
 * order. The nested ChatLocationInfo goes through Java serialization because it is not Parcelable.
 */
package com.galrazo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条 IM 的一个内容块（对应数据库 content 表）。
 * contentType: 0 文本, 1 图片, 2 语音, 3/4/5 文件, 7 表情, 9 位置, 10 集群文本/文件回执。
 */
public class IMContent implements Parcelable {
	private long id;
	private long imid;
	/**
	 * With the no-arg constructor, a block starts at -1, which is not one of the listed types,
	 * until setContentType is called.
	 */
	private int contentType = -1;
	private String text;
	private String link;
	private String path;
	private String format;
	private int length;
	private String contentName;
	private long contentSize;
	private int progress;
	private String checkSum;
	private String thumUrl;
	private String oriUrl;
	/**
	 * This is the only field that is not a String or a number. It travels through the Parcel by
	 * Java serialization.
	 */
	private ChatLocationInfo locInfo;
	private String fileReceiveFromTerminal;

	public IMContent() {
	}

	/**
	 * This constructor is for blocks that carry only text. The other fields stay null or 0.
	 */
	public IMContent(int contentType, String text) {
		this.contentType = contentType;
		this.text = text;
	}

	/**
	 * This constructor is for file-like blocks that carry a name and a size. Note that the name
	 * comes before the type here.
	 */
	public IMContent(String contentName, int contentType, String text, long contentSize) {
		this.contentName = contentName;
		this.contentType = contentType;
		this.text = text;
		this.contentSize = contentSize;
	}

	/**
	 * The id and imid fields have setters but no getters. They still survive the Parcel round
	 * trip.
	 */
	public void setId(long id) { this.id = id; }
	public void setImid(long imid) { this.imid = imid; }
	public int getContentType() { return contentType; }
	public void setContentType(int contentType) { this.contentType = contentType; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public String getContentName() { return contentName; }
	public void setContentName(String contentName) { this.contentName = contentName; }
	public long getContentSize() { return contentSize; }
	public void setContentSize(long contentSize) { this.contentSize = contentSize; }
	public int getProgress() { return progress; }
	public void setProgress(int progress) { this.progress = progress; }
	public String getCheckSum() { return checkSum; }
	public void setCheckSum(String checkSum) { this.checkSum = checkSum; }
	public String getThumUrl() { return thumUrl; }
	public void setThumUrl(String thumUrl) { this.thumUrl = thumUrl; }
	public String getOriUrl() { return oriUrl; }
	public void setOriUrl(String oriUrl) { this.oriUrl = oriUrl; }
	public ChatLocationInfo getLocInfo() { return locInfo; }
	public void setLocInfo(ChatLocationInfo locInfo) { this.locInfo = locInfo; }
	public String getFileReceiveFromTerminal() { return fileReceiveFromTerminal; }
	public void setFileReceiveFromTerminal(String fileReceiveFromTerminal) { this.fileReceiveFromTerminal = fileReceiveFromTerminal; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel field by field. One mismatch moves every
		// later read.
		dest.writeLong(id);
		dest.writeLong(imid);
		dest.writeInt(contentType);
		dest.writeString(text);
		dest.writeString(link);
		dest.writeString(path);
		dest.writeString(format);
		dest.writeInt(length);
		dest.writeString(contentName);
		dest.writeLong(contentSize);
		dest.writeInt(progress);
		dest.writeString(checkSum);
		dest.writeString(thumUrl);
		dest.writeString(oriUrl);
		// A null locInfo is allowed. readSerializable then returns null, so non-location blocks
		// come back with no location.
		dest.writeSerializable(locInfo);
		dest.writeString(fileReceiveFromTerminal);
	}

	public static final Parcelable.Creator<IMContent> CREATOR = new Parcelable.Creator<IMContent>() {
		@Override
		public IMContent createFromParcel(Parcel in) {
			// Every field is read from the Parcel, so the -1 default is always replaced by the
			// value that was written.
			IMContent c = new IMContent();
			c.id = in.readLong();
			c.imid = in.readLong();
			c.contentType = in.readInt();
			c.text = in.readString();
			c.link = in.readString();
			c.path = in.readString();
			c.format = in.readString();
			c.length = in.readInt();
			c.contentName = in.readString();
			c.contentSize = in.readLong();
			c.progress = in.readInt();
			c.checkSum = in.readString();
			c.thumUrl = in.readString();
			c.oriUrl = in.readString();
			// The cast is needed because readSerializable returns a plain Serializable.
			c.locInfo = (ChatLocationInfo) in.readSerializable();
			c.fileReceiveFromTerminal = in.readString();
			return c;
		}

		@Override
		public IMContent[] newArray(int size) {
			return new IMContent[size];
		}
	};
}
