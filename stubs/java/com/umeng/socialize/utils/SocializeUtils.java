/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.utils.SocializeUtils: shows or closes a
 * dialog only when that is safe (not already in that state, window still there).
 */
package com.umeng.socialize.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class SocializeUtils {

	public static void safeShowDialog(Dialog dialog) {
		if (dialog == null || dialog.isShowing()) {
			return;
		}
		Context c = dialog.getContext();
		if (c instanceof Activity && ((Activity) c).isFinishing()) {
			return;
		}
		try {
			dialog.show();
		} catch (RuntimeException e) {
			// the window is gone
		}
	}

	public static void safeCloseDialog(Dialog dialog) {
		if (dialog == null || !dialog.isShowing()) {
			return;
		}
		try {
			dialog.dismiss();
		} catch (RuntimeException e) {
			// the window is gone
		}
	}
}
