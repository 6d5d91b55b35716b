/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.feature.internal.sdk.SDK (a host program that is
 * not rebuilt). createWebview makes an android.webkit.WebView that loads the URL and reports its
 * states to the listener (-1 ready, 0 started, 1 finished, 3 progress, 4 title). Each page gets a
 * small window.plus whose plus.bridge.execSync(feature, action, args) reaches, through the
 * "plusBridge" JavaScript interface, the IFeature class registered for that feature by
 * registerJsApi; the registered JS is run after the page has loaded.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

/**
 * Runs each page in a plain Android WebView inside a FrameLayout and links it to native features
 * through static maps that all webviews share under one lock. Registering a feature name replaces
 * its class and script and drops any cached instance; the bridge later builds that instance
 * lazily, by reflection through a no-argument constructor followed by init. After every page
 * finishes loading, the base plus.bridge script is run together with every registered script.
 * execSync turns the JSON argument array into strings, and gives null for an unknown feature or
 * for a failed parse or construction.
 */
public class SDK {

	public enum IntegratedMode {
		WEBVIEW
	}

	private static final String PLUS_JS = "window.plus=window.plus||{};window.plus.bridge={execSync:"
			+ "function(f,a,args){var r=plusBridge.execSync(f,a,JSON.stringify(args||[]));"
			+ "return r==null?null:JSON.parse(r);}};";

	private static final Map<String, String> featureClasses = new LinkedHashMap<String, String>();
	private static final Map<String, String> featureJs = new LinkedHashMap<String, String>();
	private static final Map<String, IFeature> features = new LinkedHashMap<String, IFeature>();

	/** 替身不需要运行时的核心，coreHandler不使用 */
	public static void initSDK(ICore coreHandler) {
	}

	/** 请求运行时自带的功能（如"UI"）；替身只记下它 */
	public static void requestFeature(String featureName, String appid, boolean autoStart) {
		synchronized (featureClasses) {
			if (!featureClasses.containsKey(featureName)) {
				featureClasses.put(featureName, null);
			}
		}
	}

	/** 注册一个功能：页面经plus.bridge调用featureName时交给className的IFeature，jsContent注入每个页面 */
	public static void registerJsApi(String featureName, String className, String jsContent) {
		synchronized (featureClasses) {
			featureClasses.put(featureName, className);
			featureJs.put(featureName, jsContent);
			features.remove(featureName);
		}
	}

	public static IWebview createWebview(Activity activity, String url, String appid, IWebviewStateListener listener) {
		Webview webview = new Webview(activity, listener);
		listener.onCallBack(-1, webview);
		webview.webView.loadUrl(url);
		return webview;
	}

	public static void attach(ViewGroup parent, IWebview webview) {
		View main = webview.obtainFrameView().obtainMainView();
		if (main.getParent() instanceof ViewGroup) {
			((ViewGroup) main.getParent()).removeView(main);
		}
		parent.addView(main, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	static IFeature feature(String featureName) throws ReflectiveOperationException {
		synchronized (featureClasses) {
			IFeature f = features.get(featureName);
			String className = featureClasses.get(featureName);
			if (f == null && className != null) {
				f = (IFeature) Class.forName(className).getDeclaredConstructor().newInstance();
				f.init(new AbsMgr() {
				}, featureName);
				features.put(featureName, f);
			}
			return f;
		}
	}

	static String injectedJs() {
		StringBuilder sb = new StringBuilder(PLUS_JS);
		synchronized (featureClasses) {
			for (String js : featureJs.values()) {
				sb.append(js);
			}
		}
		return sb.toString();
	}

	/** 页面与原生功能之间的桥：页面上的plus.bridge.execSync经此调用 */
	public static class JsBridge {

		private final IWebview webview;

		JsBridge(IWebview webview) {
			this.webview = webview;
		}

		@JavascriptInterface
		public String execSync(String featureName, String action, String argsJson) {
			try {
				IFeature f = feature(featureName);
				if (f == null) {
					return null;
				}
				String[] args = new String[0];
				if (argsJson != null) {
					JSONArray a = new JSONArray(argsJson);
					args = new String[a.length()];
					for (int i = 0; i < a.length(); i++) {
						args[i] = a.isNull(i) ? null : String.valueOf(a.get(i));
					}
				}
				return f.execute(webview, action, args);
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	private static class Webview implements IWebview, IFrameView {

		private final WebView webView;
		private final FrameLayout mainView;

		Webview(Activity activity, final IWebviewStateListener listener) {
			webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new JsBridge(this), "plusBridge");
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					listener.onCallBack(0, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					view.evaluateJavascript(injectedJs(), null);
					listener.onCallBack(1, url);
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					listener.onCallBack(3, newProgress);
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					listener.onCallBack(4, title);
				}
			});
			mainView = new FrameLayout(activity);
			mainView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}

		@Override
		public IFrameView obtainFrameView() {
			return this;
		}

		@Override
		public View obtainMainView() {
			return mainView;
		}

		@Override
		public WebView obtainWebview() {
			return webView;
		}

		/** 宿主区域大小变化时，让webview随之重新布局 */
		@Override
		public void onRootViewGlobalLayout(View rootView) {
			if (mainView.getWidth() != rootView.getWidth() || mainView.getHeight() != rootView.getHeight()) {
				mainView.requestLayout();
			}
		}
	}
}
