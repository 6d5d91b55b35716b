/*
 * Holds one light-app tab and its icon URLs. It can also download the normal and selected icons on
 * a background thread into volatile fields. Calling startIconGetThread starts that download, and
 * until it finishes, or if it fails, the bitmaps stay null.
 */
package com.galrazo.library.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * 轻应用页签（对应数据库 lightapptab 表）；startIconGetThread 在后台取回页签图标。
 */
public class LightAppTabModel {
	private int tabID;
	private String name;
	private String iconurl;
	private String iconurl_selected;
	private String iconurl_high;
	private String iconurl_selected_high;
	/**
	 * The 3 is overwritten by the constructor, which always sets show_column. It only shows if
	 * another constructor is added.
	 */
	private int show_column = 3;
	/**
	 * The field is volatile, so a bitmap written by the download thread can be seen by other
	 * threads without locking.
	 */
	private volatile Bitmap icon;
	private volatile Bitmap iconSelected;

	public LightAppTabModel(int tabID, String name, String iconurl, String iconurl_selected,
			String iconurl_high, String iconurl_selected_high, int show_column) {
		this.tabID = tabID;
		this.name = name;
		this.iconurl = iconurl;
		this.iconurl_selected = iconurl_selected;
		this.iconurl_high = iconurl_high;
		this.iconurl_selected_high = iconurl_selected_high;
		this.show_column = show_column;
	}

	/**
	 * Each call starts a new thread and downloads both icons again. The method returns at once,
	 * before the download is done.
	 */
	public void startIconGetThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The high-resolution URL is used when it is not null. Otherwise the normal URL is
				// used.
				icon = getBitmap(iconurl_high != null ? iconurl_high : iconurl);
				// The selected icon is fetched only after the normal one finishes, on the same
				// thread.
				iconSelected = getBitmap(iconurl_selected_high != null ? iconurl_selected_high : iconurl_selected);
			}
		}).start();
	}

	private static Bitmap getBitmap(String url) {
		// Only strings that begin with "http" are fetched, which includes https. A null, relative
		// or file path gives null.
		if (url == null || !url.startsWith("http")) {
			return null;
		}
		try {
			InputStream in = new URL(url).openStream();
			try {
				// decodeStream returns null when the bytes are not an image that can be decoded.
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed in finally, so it is released even when decoding throws.
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public int getTabID() { return tabID; }
	public String getName() { return name; }
	public String getIconurl() { return iconurl; }
	public String getIconurl_selected() { return iconurl_selected; }
	public String getIconurl_high() { return iconurl_high; }
	public String getIconurl_selected_high() { return iconurl_selected_high; }
	public int getShow_column() { return show_column; }
}
