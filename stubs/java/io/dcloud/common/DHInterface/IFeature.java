/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.IFeature: a native feature
 * that pages reach through plus.bridge.execSync(feature, action, args).
 */
package io.dcloud.common.DHInterface;

public interface IFeature {

	void init(AbsMgr pFeatureMgr, String pFeatureName);

	String execute(IWebview pWebViewImpl, String pActionName, String[] pJsArgs);

	void dispose(String pAppid);
}
