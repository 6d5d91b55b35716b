/*
 * Answers the synchronous JavaScript action "test" with a fixed string wrapped as a JavaScript
 * value; every other action name yields null, and init and dispose keep no state.
 */
package com.gartevo.fcc.app.webbrowser.fiveplus;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

public class WebViewMode_FeatureImpl implements IFeature {

  @Override
  public void init(AbsMgr pFeatureMgr, String pFeatureName) {
    
  }

  @Override
  public String execute(IWebview pWebViewImpl, String pActionName, String[] pJsArgs) {
    if( "test".equals(pActionName)){
      return JSUtil.wrapJsVar("xxxxxxxxxx");
    }
    return null;
  }

  @Override
  public void dispose(String pAppid) {
    
  }

}
