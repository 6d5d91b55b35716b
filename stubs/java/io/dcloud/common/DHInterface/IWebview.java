/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.IWebview: a webview of the
 * runtime, here an android.webkit.WebView inside its frame.
 */
package io.dcloud.common.DHInterface;

import android.view.View;
import android.webkit.WebView;

public interface IWebview {

	IFrameView obtainFrameView();

	WebView obtainWebview();

	void onRootViewGlobalLayout(View rootView);
}
