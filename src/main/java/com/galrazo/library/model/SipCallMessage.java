package com.galrazo.library.model;

/**
 * 通过 MQTT（/e/{eid}/u/notice/{uid}）发给对方的 SIP 通话通知，如挂断或未接来电提醒。
 */
public class SipCallMessage {
	private String sender;
	private String receiver;
	/** 通知类型 */
	private int type;
	/** 主叫号码 */
	private String number;
	private long time;

	public SipCallMessage(String sender, String receiver, int type, String number, long time) {
		this.sender = sender;
		this.receiver = receiver;
		this.type = type;
		this.number = number;
		this.time = time;
	}

	public String getSender() { return sender; }
	public String getReceiver() { return receiver; }
	public int getType() { return type; }
	public String getNumber() { return number; }
	public long getTime() { return time; }
}
