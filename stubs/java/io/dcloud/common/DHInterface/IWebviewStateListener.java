/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.IWebviewStateListener.
 * pType: -1 webview ready (pArgs the IWebview), 0 page started, 1 page finished,
 * 3 progress (pArgs 0-100), 4 title received (pArgs the title).
 */
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {

	Object onCallBack(int pType, Object pArgs);
}
