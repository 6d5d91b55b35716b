/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.IFrameView: the frame that
 * holds a webview; its main view is what gets attached and shown.
 */
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IFrameView {

	View obtainMainView();
}
