/*
 * Stand-in for the linphone SDK's org.linphone.core.LinphoneCoreListenerBase: the listener that
 * the stand-in LinphoneCore tells of each call's state change; override what is wanted.
 */
package org.linphone.core;

public class LinphoneCoreListenerBase {

	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
	}
}
