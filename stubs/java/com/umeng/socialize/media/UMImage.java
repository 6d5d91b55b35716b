/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.media.UMImage: a share thumbnail given by
 * URL or drawable resource (accepted and unused: nothing is fetched or shown).
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String imageUrl) {
	}

	public UMImage(Context context, int resId) {
	}
}
