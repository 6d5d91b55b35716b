/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMImage: a share thumbnail given by
 * URL or drawable resource (kept, not fetched).
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String imageUrl;
	private final int resId;

	public UMImage(Context context, String imageUrl) {
		this.imageUrl = imageUrl;
		this.resId = 0;
	}

	public UMImage(Context context, int resId) {
		this.imageUrl = null;
		this.resId = resId;
	}
}
