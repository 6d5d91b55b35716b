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

	public SipCallMessage() {
	}

	public SipCallMessage(String sender, String receiver, int type, String number, long time) {
		this.sender = sender;
		this.receiver = receiver;
		this.type = type;
		this.number = number;
		this.time = time;
	}

	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public String getReceiver() { return receiver; }
	public void setReceiver(String receiver) { this.receiver = receiver; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getNumber() { return number; }
	public void setNumber(String number) { this.number = number; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
}
