/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCore (the SIP stack). Nothing goes on
 * a network and there is no audio: calls are LinphoneCall objects that move through their states
 * on this core's own methods, and every listener hears each change (callState) on the thread that
 * made it. The far end is played by receiveCall / acceptedByRemote / terminatedByRemote.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {

	private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<LinphoneCoreListenerBase>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private boolean micMuted;
	private boolean speakerEnabled;
	private LinphoneAddress identity;

	public void addListener(LinphoneCoreListenerBase listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LinphoneCoreListenerBase listener) {
		listeners.remove(listener);
	}

	/** SIP注册：记下账号（不连接服务器） */
	public synchronized void register(String userName, String password, String domain) {
		identity = new LinphoneAddress(null, userName, domain);
	}

	public synchronized void unregister() {
		identity = null;
	}

	public synchronized boolean isRegistered() {
		return identity != null;
	}

	/** 呼叫一个号码或SIP地址，通话进入OutgoingInit */
	public LinphoneCall invite(String to) {
		LinphoneAddress remote = LinphoneAddress.parse(to, identity == null ? null : identity.getDomain());
		LinphoneCall call = new LinphoneCall(remote, false, null);
		synchronized (this) {
			calls.add(call);
		}
		changeState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		return call;
	}

	/** 对方来电（代替网络上的对端），通话进入IncomingReceived */
	public LinphoneCall receiveCall(String from, String alertInfo) {
		LinphoneCall call = new LinphoneCall(LinphoneAddress.parse(from, null), true, alertInfo);
		synchronized (this) {
			calls.add(call);
		}
		changeState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	/** 接听来电 */
	public void acceptCall(LinphoneCall call) {
		if (call != null && call.getState() == LinphoneCall.State.IncomingReceived) {
			connect(call);
		}
	}

	/** 对端接听了呼出的电话 */
	public void acceptedByRemote(LinphoneCall call) {
		if (call != null && call.getState() == LinphoneCall.State.OutgoingInit) {
			connect(call);
		}
	}

	/** 挂断（来电未接听时即拒接） */
	public void terminateCall(LinphoneCall call) {
		end(call, false, "Call terminated");
	}

	/** 对端挂断 */
	public void terminatedByRemote(LinphoneCall call) {
		end(call, true, "Call ended by remote");
	}

	public void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			end(call, false, "Call terminated");
		}
	}

	public synchronized LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public synchronized int getCallsNb() {
		return calls.size();
	}

	/** 当前通话：最近一个仍在进行的通话 */
	public synchronized LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	public synchronized void muteMic(boolean isMuted) {
		micMuted = isMuted;
	}

	public synchronized boolean isMicMuted() {
		return micMuted;
	}

	public synchronized void enableSpeaker(boolean value) {
		speakerEnabled = value;
	}

	public synchronized boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	/** 在当前通话中发送DTMF */
	public void sendDtmf(char number) {
		LinphoneCall call = getCurrentCall();
		if (call != null && call.isConnected()) {
			// The digit is only recorded on the call for getSentDtmfs, while the linphone SDK
			// sends it to the far end as an in-call tone or a SIP message.
			call.addDtmf(number);
		}
	}

	/** 服务停止时：结束所有通话，清除监听与注册 */
	public void destroy() {
		terminateAllCalls();
		listeners.clear();
		unregister();
	}

	private void connect(LinphoneCall call) {
		call.markConnected();
		// Connected and StreamsRunning are reported back to back on the calling thread, whereas
		// the linphone SDK reports each one later, as call setup and media start proceed.
		changeState(call, LinphoneCall.State.Connected, "Connected");
		changeState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	private void end(LinphoneCall call, boolean byRemote, String message) {
		synchronized (this) {
			// 结束的通话先移出列表，监听者在CallEnd时看到的是余下的通话
			if (call == null || !calls.remove(call)) {
				return;
			}
		}
		call.markEnded(byRemote);
		changeState(call, LinphoneCall.State.CallEnd, message);
		changeState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.setState(state);
		for (LinphoneCoreListenerBase l : listeners) {
			l.callState(this, call, state, message);
		}
	}
}
