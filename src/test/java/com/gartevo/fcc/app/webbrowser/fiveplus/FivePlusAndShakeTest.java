package com.gartevo.fcc.app.webbrowser.fiveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenShakeApp;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.UiTests;
import com.gartevo.fcc.login.LoginControler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import io.dcloud.feature.internal.sdk.SDK;

@RunWith(RobolectricTestRunner.class)
public class FivePlusAndShakeTest {

	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) {
					return w;
				}
			}
		}
		return null;
	}

	@Test
	public void fivePlusOpensTheUrlAndThePagesFeatureTAndShareWork() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FivePlusWebViewActivity.class)
				.putExtra("url", "http://127.0.0.1/lapp/page/1").putExtra("lappID", "1").putExtra("title", "通知公告");
		FivePlusWebViewActivity a = Robolectric.buildActivity(FivePlusWebViewActivity.class, i).setup().get();
		WebView web = findWebView(a.findViewById(R.id.fl_layout));
		assertEquals("http://127.0.0.1/lapp/page/1", shadowOf(web).getLastLoadedUrl());
		SDK.JsBridge bridge = (SDK.JsBridge) shadowOf(web).getJavascriptInterface("plusBridge");
		assertTrue(String.valueOf(bridge.execSync("T", "test", "[]")).contains("xxxxxxxxxx"));
		// the page's Share opens the share board
		ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("JavaScriptInterface"), "sendToNative",
				ClassParameter.from(String.class, "{\"name\":\"Share\",\"params\":{\"title\":\"T1\",\"data\":\"http://127.0.0.1/s\"}}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void aLayoutPassBeforeTheCoreIsReadyIsSkipped() {
		android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		a.setContentView(R.layout.screen_fiveplus_webview);
		ViewGroup root = (ViewGroup) a.findViewById(R.id.web_layout);
		new WebviewMode(a, root, "http://127.0.0.1/lapp/page/1", "1"); // the core initialises later
		root.findViewById(R.id.fl_layout).getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(null, findWebView(root.findViewById(R.id.fl_layout)));
	}

	@Test
	public void shakeAppOpensItsUrlAndClearsTheAppsUnreadCount() throws Exception {
		UiTests.login("zhangsan");
		ContentValues cv = new ContentValues();
		cv.put("cid", "3");
		cv.put("loginUid", "10001");
		cv.put("type", 2);
		cv.put("count", 4);
		DatabaseControler.getInstance().getDatabase().insert("latestchat", null, cv);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ScreenShakeApp.class)
				.putExtra("url", "http://127.0.0.1/lapp/page/3").putExtra("lappID", "3").putExtra("title", "");
		ScreenShakeApp a = Robolectric.buildActivity(ScreenShakeApp.class, i).setup().get();
		assertEquals("http://127.0.0.1/lapp/page/3", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		for (int n = 0; n < 100 && DatabaseControler.getInstance().getLatestChatCount("3", "10001") != 0; n++) {
			Thread.sleep(50);
		}
		assertEquals(0, DatabaseControler.getInstance().getLatestChatCount("3", "10001"));
		for (int n = 0; n < 100 && !sent(MyApp.ACTION_UPDATE_IM_TAG); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(sent(MyApp.ACTION_UPDATE_IM_TAG));
	}

	private static boolean sent(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
