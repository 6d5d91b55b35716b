/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCallLog: the record of one call of the
 * stand-in core (direction, parties, start time, duration, status).
 */
package org.linphone.core;

public class LinphoneCallLog {

	public enum CallStatus {
		Success(0), Aborted(1), Missed(2), Declined(3);

		private final int value;

		CallStatus(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	public enum CallDirection {
		Incoming, Outgoing
	}

	private final LinphoneCall call;
	private final CallDirection direction;
	private final long timestamp = System.currentTimeMillis();
	private volatile CallStatus status = CallStatus.Aborted;

	LinphoneCallLog(LinphoneCall call, boolean incoming) {
		this.call = call;
		this.direction = incoming ? CallDirection.Incoming : CallDirection.Outgoing;
	}

	public CallDirection getDirection() {
		return direction;
	}

	/** 对端地址 */
	public LinphoneAddress getRemoteAddress() {
		return call.getRemoteAddress();
	}

	/** 开始时间（毫秒） */
	public long getTimestamp() {
		return timestamp;
	}

	/** 通话时长（秒） */
	public int getCallDuration() {
		return call.getDuration();
	}

	/** 通话结束时定下的结果 */
	public CallStatus getStatus() {
		return status;
	}

	void setStatus(CallStatus status) {
		this.status = status;
	}
}
