/*
 * Hosts a DCloud webview inside a container taken from a caller's layout, with a progress bar and
 * title bound to page events. The core calls onCoreReady first, which initializes the SDK and
 * requests the UI feature. It then calls onCoreInitEnd, which registers the "T" JavaScript API and
 * creates the webview. Webview state callbacks attach the view hidden, track load progress and
 * reveal it once the page finishes. Once the webview exists, a JavaScriptInterfaceImpl is built on
 * its underlying WebView and given the light app id held at that moment.
 */
package com.gartevo.fcc.app.webbrowser.fiveplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.webbrowser.JavaScriptInterfaceImpl;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.feature.internal.sdk.SDK;

public class WebviewMode implements ICore.ICoreStatusListener{
		private JavaScriptInterfaceImpl jsImpl;
		LinearLayout btns = null;
		Activity activity = null;
		ViewGroup flLayout = null;
		private TextView title ;
		private ProgressBar pbWebview;
		private String url = null;
		private String lightAppID = null;
	
		/**
		 * The root view must contain the title, fl_layout and pb_webview ids; fl_layout is cast to
		 * FrameLayout, so another view type there throws ClassCastException.
		 */
		public WebviewMode(Activity activity,ViewGroup rootView , String url, String lightAppID){
			this.activity = activity;
			title = (TextView) rootView.findViewById(R.id.title);
			flLayout = (FrameLayout) rootView.findViewById(R.id.fl_layout);
			pbWebview = (ProgressBar) rootView.findViewById(R.id.pb_webview);
			this.url = url;
			this.lightAppID = lightAppID;
			btns = new LinearLayout(activity);
			flLayout.setBackgroundColor(Color.WHITE);
			// Every layout pass of the container is forwarded to the webview so it can follow size
			// changes; passes before the core has created the webview are skipped.
			flLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							if (webview != null) {
								webview.onRootViewGlobalLayout(flLayout);
							}
						}
					});
		}
	
		/**
		 * The API is registered before the webview is created so the page it loads can already
		 * call plus.T.test. The layout params follow AbsoluteLayout's (width, height, x, y) order:
		 * full width, height 800, placed at x 0, y 200.
		 */
		public void onCoreInitEnd(ICore coreHandler){
			SDK.registerJsApi(featureName,className,content);
			showWebview("test1", url, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,800, 0, 200));
		}
		
		IWebview webview = null;
		/**
		 * Must match the first argument of execSync in the injected script, or the bridge call
		 * does not reach the feature class.
		 */
		String featureName = "T";
		/**
		 * Named by string, so renaming or moving WebViewMode_FeatureImpl requires updating this
		 * value.
		 */
		String className = "com.gartevo.fcc.app.webbrowser.fiveplus.WebViewMode_FeatureImpl";
		/**
		 * Defines plus.T.test, which calls execSync('T','test',...) and so reaches the feature's
		 * execute with action "test".
		 */
		String content = "(function(plus){function test(){return plus.bridge.execSync('T','test',[arguments]);}plus.T = {test:test};})(window.plus);";

		private void showWebview(String appid,String url,ViewGroup.LayoutParams lp){
			webview = SDK.createWebview(activity, url,appid, new IWebviewStateListener(){

				@Override
				public Object onCallBack(int pType, Object pArgs) {
					switch(pType){
					// The view is hidden before attaching and stays hidden until the page-finished
					// case makes it visible, so a partly loaded page is not shown.
					case -1: // webview ready
						((IWebview) pArgs).obtainFrameView().obtainMainView().setVisibility(View.INVISIBLE);
						SDK.attach(flLayout, (IWebview) pArgs);
						break;
					case 3: // progress changed
						if(pbWebview!=null){
							// The progress argument goes through string concatenation and
							// parseInt, so a non-numeric value would throw NumberFormatException.
							int iProgress = Integer.parseInt(""+pArgs);
							pbWebview.setProgress(iProgress);
						}
						break;
					case 0: // page started
						if(pbWebview!=null){
							pbWebview.setVisibility(View.VISIBLE);
						}
						break;
					case 1: // page finished
						if(pbWebview!=null){
							pbWebview.setVisibility(View.GONE);
						}
						
						webview.obtainFrameView().obtainMainView().setVisibility(View.VISIBLE);
						break;
					case 4: // title received
						if(title!=null){
							title.setText(""+pArgs);
						}
						break;
					}
					return null;
				}
				
			});
			// Runs after createWebview returns, so jsImpl exists only once onCoreInitEnd has run;
			// before that getJsImpl returns null.
			WebView webviewInstance = webview.obtainWebview();
			jsImpl = new JavaScriptInterfaceImpl(activity,webviewInstance,new ProgressDialog(activity));
			// The id is set before init so that init already sees it.
			jsImpl.setLightAppID(lightAppID);
			jsImpl.init();
		}

		@Override
		public void onCoreReady(ICore coreHandler) {
			// Exceptions from SDK setup are only printed, and the core still goes on to call
			// onCoreInitEnd.
			try {
				SDK.initSDK(coreHandler);
				SDK.requestFeature("UI", null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean onCoreStop() {
			// Returns false and releases nothing.
			return false;
		}

		
		
		public JavaScriptInterfaceImpl getJsImpl() {
			return jsImpl;
		}

		/**
		 * Replaces only the reference returned by getJsImpl; the webview and its existing
		 * interface are not touched.
		 */
		public void setJsImpl(JavaScriptInterfaceImpl jsImpl) {
			this.jsImpl = jsImpl;
		}

		/**
		 * Changes only the field: a JavaScriptInterfaceImpl already built in showWebview keeps the
		 * id it was given, and only a later showWebview would use the new value.
		 */
		public void setLightAppID(String lightAppID) {
			this.lightAppID = lightAppID;
		}

	}
