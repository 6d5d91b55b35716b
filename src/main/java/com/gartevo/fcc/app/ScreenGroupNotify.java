/*
 * Lists the logged-in user's group notification texts, marks them read and cancels the group
 * notification in the status bar.
 */
package com.gartevo.fcc.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组通知列表（groupnotify表，新的在前）。打开后通知标为已读，并清除群组通知栏提示。
 */
public class ScreenGroupNotify extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_group_notify);
		findViewById(R.id.group_notify_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		List<String> texts = new ArrayList<String>();
		// Without a login the list is empty, but the status-bar notification is still cancelled.
		if (LoginControler.checkIsElggLogin()) {
			String loginUid = MyApp.userInfo.getUid();
			// The texts are read before they are marked read.
			texts = DatabaseControler.getInstance().getGroupNotifyTexts(loginUid);
			DatabaseControler.getInstance().setGroupNotifyRead(loginUid);
		}
		((ListView) findViewById(R.id.group_notify_list)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
		GlobalNotificationControler.getInstance().cancelGroupNotification();
	}
}
