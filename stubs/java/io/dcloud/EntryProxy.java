/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.EntryProxy, which a host activity uses to start
 * and stop the runtime: onCreate tells the listener that the core is ready and then that its
 * initialisation has ended; onStop tells it that the core stops.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.feature.internal.sdk.SDK;

public class EntryProxy {

	private final ICore.ICoreStatusListener listener;
	private final ICore core = new ICore() {
	};

	private EntryProxy(ICore.ICoreStatusListener listener) {
		this.listener = listener;
	}

	public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
		return new EntryProxy(listener);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object splashView) {
		listener.onCoreReady(core);
		listener.onCoreInitEnd(core);
	}

	public void onStop(Activity activity) {
		listener.onCoreStop();
	}
}
