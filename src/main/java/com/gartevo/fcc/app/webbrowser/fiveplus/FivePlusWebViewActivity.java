/*
 * Hosts a web app inside this screen. It reads the title, url and lappID extras from the launching
 * intent and builds a WebviewMode that draws into the web_layout container. That WebviewMode is
 * handed to EntryProxy, which is started in WEBVIEW mode. Back presses, activity results and
 * destruction are then forwarded to the JS object that WebviewMode exposes, with default Activity
 * behaviour used while that object is still null.
 */
package com.gartevo.fcc.app.webbrowser.fiveplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.gartevo.fcc.R;

import io.dcloud.EntryProxy;
import io.dcloud.feature.internal.sdk.SDK;

/**
 * 以5+运行时（webview模式）打开轻应用，extras：url、lappID、title
 */
public class FivePlusWebViewActivity extends Activity {

	private EntryProxy mEntryProxy;
	private WebviewMode webviewMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_fiveplus_webview);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.title)).setText(title);
		}
		// The title-bar back button goes through onBackPressed, so it follows the same rule as the
		// hardware key: the JS side handles it first.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ViewGroup rootView = (ViewGroup) findViewById(R.id.web_layout);
		webviewMode = new WebviewMode(this, rootView, intent.getStringExtra("url"), intent.getStringExtra("lappID"));
		// The proxy is created from the same webviewMode that owns rootView and the JS object, and
		// must exist before onCreate is forwarded to it.
		mEntryProxy = EntryProxy.init(this, webviewMode);
		mEntryProxy.onCreate(this, savedInstanceState, SDK.IntegratedMode.WEBVIEW, null);
	}

	@Override
	public void onBackPressed() {
		// Until the runtime has produced a JS object, the default behaviour finishes the activity.
		if (webviewMode.getJsImpl() != null) {
			webviewMode.getJsImpl().back();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (webviewMode.getJsImpl() != null) {
			webviewMode.getJsImpl().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// The runtime is stopped first, then the JS object is destroyed, and only after both does
		// the Activity itself tear down.
		mEntryProxy.onStop(this);
		if (webviewMode.getJsImpl() != null) {
			webviewMode.getJsImpl().onDestroy();
		}
		super.onDestroy();
	}
}
