/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCall: one call of the stand-in
 * LinphoneCore, with its state, remote address, duration, call log and the DTMF sent in it.
 */
package org.linphone.core;

import android.os.SystemClock;

public class LinphoneCall {

	/**
	 * Only the states this stub's core moves a call through; the linphone SDK's State also has
	 * progress, ringing, pause and other states.
	 */
	public enum State {
		Idle, IncomingReceived, OutgoingInit, Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	private final LinphoneAddress remoteAddress;
	private final String alertInfo;
	private final LinphoneCallLog callLog;
	private final StringBuilder dtmfs = new StringBuilder();
	private volatile State state = State.Idle;
	private long connectedAt;
	private long endedAt;

	LinphoneCall(LinphoneAddress remoteAddress, boolean incoming, String alertInfo) {
		this.remoteAddress = remoteAddress;
		this.alertInfo = alertInfo;
		this.callLog = new LinphoneCallLog(this, incoming);
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/** 呼叫的SIP头，来电时对端可带Alert-Info */
	public String getCustomHeader(String name) {
		return "Alert-Info".equalsIgnoreCase(name) ? alertInfo : null;
	}

	public LinphoneCallLog getCallLog() {
		return callLog;
	}

	/** 通话时长（秒），未接通为0 */
	public synchronized int getDuration() {
		if (connectedAt == 0) {
			return 0;
		}
		long end = endedAt != 0 ? endedAt : SystemClock.elapsedRealtime();
		return (int) ((end - connectedAt) / 1000);
	}

	/** 本通话中已发送的DTMF */
	public synchronized String getSentDtmfs() {
		return dtmfs.toString();
	}

	synchronized boolean isConnected() {
		return connectedAt != 0 && endedAt == 0;
	}

	synchronized void addDtmf(char c) {
		dtmfs.append(c);
	}

	void setState(State s) {
		state = s;
	}

	synchronized void markConnected() {
		connectedAt = SystemClock.elapsedRealtime();
	}

	synchronized void markEnded(boolean byRemote) {
		endedAt = SystemClock.elapsedRealtime();
		LinphoneCallLog.CallStatus status;
		if (connectedAt != 0) {
			status = LinphoneCallLog.CallStatus.Success;
		} else if (callLog.getDirection() == LinphoneCallLog.CallDirection.Incoming) {
			status = LinphoneCallLog.CallStatus.Missed;
		} else {
			status = byRemote ? LinphoneCallLog.CallStatus.Declined : LinphoneCallLog.CallStatus.Aborted;
		}
		callLog.setStatus(status);
	}
}
