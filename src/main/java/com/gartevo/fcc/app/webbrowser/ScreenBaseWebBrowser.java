package com.gartevo.fcc.app.webbrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.galrazo.library.utils.net.CheckNetWork;

/**
 * 
 * @ClassName: ScreenBaseWebBrowser.java
 * @Description:应用 详情
 *
 */
public class ScreenBaseWebBrowser extends Activity {

	private WebView webView;
	private JavaScriptInterfaceImpl jsImpl;
	private ImageButton back;
	private ProgressDialog dialog;
	private String titleText = "";
	private String url;
	private TextView title;
	private TextView blank1;
	private TextView blank2;
	private TextView close1;
	private ProgressBar pbWebview;
	private String lightAppID="1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_web_browser);
		init();
		initListener();
	}

	private void init() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		titleText = intent.getStringExtra("title");
		lightAppID = intent.getStringExtra("lappID");
		Log.e("ScreenBaseWebBrowser:", "lightAppID = " + lightAppID);
		// getStringExtra has already overwritten the field's initial value, so an absent lappID is
		// set back to "1" here.
		if(lightAppID==null){
			lightAppID="1";
		}
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.back);
		blank1 = (TextView) findViewById(R.id.blank1);
		blank2 = (TextView) findViewById(R.id.blank2);
		close1 = (TextView) findViewById(R.id.close1);

		webView = (WebView) findViewById(R.id.webview);
		pbWebview = (ProgressBar) findViewById(R.id.pb_webview);

		// An empty or missing title leaves the view for onReceivedTitle to fill.
		if (!TextUtils.isEmpty(titleText)) {
			title.setText(titleText);
		}

		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// The dialog and WebView are handed to jsImpl, and the light app id is set before init().
		dialog = new ProgressDialog(this);
		jsImpl = new JavaScriptInterfaceImpl(this, webView, dialog);
		jsImpl.setLightAppID(lightAppID);
		jsImpl.init();

		// 应用缓存目录
		String appCachePath = getApplicationContext().getDir("cache", MODE_PRIVATE).getPath();
		if (appCachePath == null) {
			appCachePath = "";
		}
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCachePath(appCachePath);
		// With a network available the normal cache rules apply; offline, LOAD_NO_CACHE skips the
		// cache.
		if (CheckNetWork.isNetWorkAvailable(this)) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}

		webView.getSettings().setDomStorageEnabled(true);
		// 5 * 1024 * 1024 is 5,242,880 bytes.
		webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024);
		webView.getSettings().setDatabaseEnabled(true);
		String dir = getApplicationContext().getDir("database", MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dir);

		// Loading comes last, so every setting above is already in place for the first page.
		webView.loadUrl(url);
	}

	private void initListener() {
		// The back button and both blank areas all call back(); only close1 finishes the activity
		// directly.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		blank1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		blank2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		close1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/**
	 * The activity does not finish itself here; what happens is decided by jsImpl.back().
	 */
	public void back() {
		if (jsImpl != null) {
			jsImpl.back();
		}
	}

	private void close() {
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to jsImpl without filtering by requestCode.
		if (jsImpl != null) {
			jsImpl.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key takes the same path as the on-screen back button instead of
		// finishing the activity.
		back();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// jsImpl is torn down before super.onDestroy().
		if (jsImpl != null) {
			jsImpl.onDestroy();
		}
		super.onDestroy();
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String titleString) {
			super.onReceivedTitle(view, titleString);
			// Replaces the title only when the Intent gave none, or only spaces.
			if (titleText == null || titleText.trim().equals("")) {
				title.setText(titleString);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			// The bar hides at 100 and reappears on the next lower value, so a new page load shows
			// it again.
			if (newProgress == 100) {
				pbWebview.setVisibility(View.GONE);
			} else {
				if(pbWebview.getVisibility() == View.GONE){
					pbWebview.setVisibility(View.VISIBLE);
				}
				pbWebview.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 1 MB yields a 2 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.contains("fcc://")){
				startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));		
				finish();
				return true;
			}
			Log.w("shouldOverrideUrlLoading", url + "");
			// Every other link is loaded here, so navigation stays inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// 证书有问题时停止加载
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

	}
}
