package com.gartevo.fcc.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.webbrowser.ScreenBaseWebBrowser;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.utils.LogUtils;

public class ScreenShakeApp extends ScreenBaseWebBrowser {
	
	private final String TAG = ScreenShakeApp.class.getCanonicalName();
	
	private WebView webView;
	private TextView title;
	private TextView blank1;
	private TextView blank2;
	private ImageButton back;
	private String url;
	private String titleText = "";
	private DatabaseControler databaseControler;
	
	private String lightAppID = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		initListener();
		
		if (lightAppID != null && !lightAppID.equals("")) {
			updateUnreadTag(lightAppID);
		}
		
		LogUtils.e("ScreenShakeActivity");
	}
	
	/**
	 * Reads the launch extras and binds the views; it has to run before initListener, which
	 * attaches handlers to these views.
	 */
	private void init() {
		Intent intent = this.getIntent();
		url = intent.getStringExtra("url");
		titleText = intent.getStringExtra("title");
		lightAppID = intent.getStringExtra("lappID");
		
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.back);
		blank1 = (TextView)findViewById(R.id.blank1);
		blank2 = (TextView)findViewById(R.id.blank2);
		webView = (WebView) findViewById(R.id.webview);
		
		// A missing or empty "title" extra keeps the title text set by the layout.
		if (!TextUtils.isEmpty(titleText)) {
			title.setText(titleText);
		}
	}
	
	private void initListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		// Taps on either blank area act the same as the back button.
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
		
		databaseControler = DatabaseControler.getInstance();
	}

	private void close() {
		ScreenShakeApp.this.finish();
	}
	
	/**
	 * Resets the unread count for this light app and tells other screens to refresh their badges.
	 * The work runs on a new thread so the database write stays off the UI thread. MyApp.userInfo
	 * must be non-null here.
	 */
	private void updateUnreadTag(final String appid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (databaseControler == null) {
					databaseControler = DatabaseControler.getInstance();
				}
				
				GlobalNotificationControler.getInstance().cancelLAppNotification();
				databaseControler.updateLatestChatCount(appid, MyApp.userInfo.getUid(), 0);
				
				// Sent only after the count is stored as 0, so receivers that reload it see the
				// cleared value.
				ScreenShakeApp.this.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
				
			}
			
		}).start();
		
		
	}
}
