/*
 * Holds one instant message and its list of content blocks, and can be sent through an Android
 * Parcel. It has static helpers that build string keys. A session id is built from the message
 * type and the two parties, with the personal parties sorted so both sides get the same key. A
 * message id joins the two timestamps. writeToParcel and CREATOR must read and write the same
 * fields in the same order, and the content list is handed on to IMContent's own Parcelable code.
 */
package com.galrazo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条即时消息（对应数据库 IM 表），内容见 IMContent。
 * messagetype: 100 个人, 101 群组, 102 公众号, 106 发给自己（其他终端）。
 */
public class IM implements Parcelable {
	/**
	 * These are the values stored in messagetype. createSessionId also uses them as the prefix of
	 * the id.
	 */
	public static final int TYPE_PERSONAL = 100;
	public static final int TYPE_GROUP = 101;
	public static final int TYPE_PUBLIC = 102;
	public static final int TYPE_SELF = 106;

	/**
	 * The database row id is not part of either constructor. Set it with setId, or it stays 0.
	 */
	private long id;
	private String sender;
	private String receiver;
	private long creattime;
	private boolean isread;
	/** 发送状态 */
	private int sendtype;
	private boolean isplay;
	private int messagetype;
	private String messageid;
	private String seid;
	private long tss;
	private long tsc;
	private List<IMContent> content;

	public IM() {
	}

	/**
	 * This constructor leaves id at 0 and content null. Attach the content blocks afterwards with
	 * setContent.
	 */
	public IM(String sender, String receiver, long creattime, boolean isread, int sendtype, boolean isplay,
			int messagetype, String messageid, String seid, long tss, long tsc) {
		this.sender = sender;
		this.receiver = receiver;
		this.creattime = creattime;
		this.isread = isread;
		this.sendtype = sendtype;
		this.isplay = isplay;
		this.messagetype = messagetype;
		this.messageid = messageid;
		this.seid = seid;
		this.tss = tss;
		this.tsc = tsc;
	}

	/** 会话类型 imType（0 个人, 1 群组, 2 公众号）对应的消息类型 */
	public static int getMessageDetialType(int imType) {
		// For example, imType 1 gives 101 and imType 2 gives 102. Every other value, 0 or an
		// unexpected 5 alike, falls to 100 (personal).
		switch (imType) {
		case 1:
			return TYPE_GROUP;
		case 2:
			return TYPE_PUBLIC;
		default:
			return TYPE_PERSONAL;
		}
	}

	/** 会话id：个人会话对双方相同（两个uid按序拼接），群组/公众号会话为接收方id */
	public static String createSessionId(int detailType, String sender, String receiver) {
		// Group and public-account messages use only the receiver. For example, 101 with receiver
		// "g9" gives "101_g9". A null receiver here becomes the text "null".
		if (detailType == TYPE_GROUP || detailType == TYPE_PUBLIC) {
			return detailType + "_" + receiver;
		}
		// Null parties are swapped for empty strings, so the compareTo call below cannot throw.
		// Any detailType other than 101 or 102, including 106, takes this personal path.
		String a = sender == null ? "" : sender;
		String b = receiver == null ? "" : receiver;
		// The two ids are sorted, so the direction of the message does not matter. Sender "b" with
		// receiver "a" and sender "a" with receiver "b" both give "100_a_b". The prefix is always
		// 100, whatever detailType was passed in.
		return a.compareTo(b) <= 0 ? TYPE_PERSONAL + "_" + a + "_" + b : TYPE_PERSONAL + "_" + b + "_" + a;
	}

	public static String createMessageId(long tsc, long tss) {
		// The tsc value comes first. For example, tsc 5 and tss 7 give "5_7", and swapping the
		// arguments gives a different id.
		return tsc + "_" + tss;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getReceiver() { return receiver; }
	public void setReceiver(String receiver) { this.receiver = receiver; }
	public long getCreattime() { return creattime; }
	public void setCreattime(long creattime) { this.creattime = creattime; }
	public boolean isIsread() { return isread; }
	public void setIsread(boolean isread) { this.isread = isread; }
	public int getSendtype() { return sendtype; }
	public void setSendtype(int sendtype) { this.sendtype = sendtype; }
	public boolean isIsplay() { return isplay; }
	public void setIsplay(boolean isplay) { this.isplay = isplay; }
	public int getMessagetype() { return messagetype; }
	public void setMessagetype(int messagetype) { this.messagetype = messagetype; }
	public String getMessageid() { return messageid; }
	public void setMessageid(String messageid) { this.messageid = messageid; }
	public String getSeid() { return seid; }
	public void setSeid(String seid) { this.seid = seid; }
	public long getTss() { return tss; }
	public void setTss(long tss) { this.tss = tss; }
	public long getTsc() { return tsc; }
	public void setTsc(long tsc) { this.tsc = tsc; }
	public List<IMContent> getContent() { return content; }
	public void setContent(List<IMContent> content) { this.content = content; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each field is written in the exact order that createFromParcel reads it. If a field is
		// added, moved or removed on one side only, every later field is read wrongly.
		dest.writeLong(id);
		dest.writeString(sender);
		dest.writeString(receiver);
		dest.writeLong(creattime);
		// A Parcel here carries booleans as ints, 1 or 0. The reader turns them back by comparing
		// with 1.
		dest.writeInt(isread ? 1 : 0);
		dest.writeInt(sendtype);
		dest.writeInt(isplay ? 1 : 0);
		dest.writeInt(messagetype);
		dest.writeString(messageid);
		dest.writeString(seid);
		dest.writeLong(tss);
		dest.writeLong(tsc);
		// A null content list is written as a length of -1, and createTypedArrayList then gives
		// back null. So a null list stays null after the round trip.
		dest.writeTypedList(content);
	}

	public static final Parcelable.Creator<IM> CREATOR = new Parcelable.Creator<IM>() {
		@Override
		public IM createFromParcel(Parcel in) {
			IM im = new IM();
			im.id = in.readLong();
			im.sender = in.readString();
			im.receiver = in.readString();
			im.creattime = in.readLong();
			im.isread = in.readInt() == 1;
			im.sendtype = in.readInt();
			im.isplay = in.readInt() == 1;
			im.messagetype = in.readInt();
			im.messageid = in.readString();
			im.seid = in.readString();
			im.tss = in.readLong();
			im.tsc = in.readLong();
			// The content blocks are rebuilt through IMContent.CREATOR. That creator's field order
			// has to match IMContent.writeToParcel.
			im.content = in.createTypedArrayList(IMContent.CREATOR);
			return im;
		}

		@Override
		public IM[] newArray(int size) {
			return new IM[size];
		}
	};
}
