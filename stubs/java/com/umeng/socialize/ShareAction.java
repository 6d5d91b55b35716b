/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.ShareAction. No share platforms: open()
 * hands the link's title, description and URL to Android's ACTION_SEND chooser and tells the
 * listener onStart, then onResult (or onError when nothing can take the share). setDisplayList is
 * accepted and unused.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {

	private final Activity activity;
	private UMWeb web;
	private UMShareListener listener;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction withMedia(UMWeb web) {
		this.web = web;
		return this;
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void open(ShareBoardConfig config) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		String text = null;
		if (web != null) {
			send.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
			send.putExtra(Intent.EXTRA_TITLE, web.getTitle());
			text = TextUtils.isEmpty(web.getDescription()) ? web.toUrl() : web.getDescription() + "\n" + web.toUrl();
		}
		send.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(send, config == null ? null : config.getTitleText());
		if (listener != null) {
			listener.onStart(SHARE_MEDIA.MORE);
		}
		try {
			activity.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			if (listener != null) {
				listener.onError(SHARE_MEDIA.MORE, e);
			}
			return;
		}
		if (listener != null) {
			listener.onResult(SHARE_MEDIA.MORE);
		}
	}
}
