/*
 * Builds a Toast whose view is the inflated common_toast layout, showing the given icon and text
 * centered on screen for the short duration.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.fcc.R;

/**
 * 带图标的Toast
 */
public class CommonToast extends Toast {

	public CommonToast(Context context, Drawable icon, String text) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.common_toast, null);
		((ImageView) view.findViewById(R.id.toast_icon)).setImageDrawable(icon);
		((TextView) view.findViewById(R.id.toast_text)).setText(text);
		setView(view);
		setGravity(Gravity.CENTER, 0, 0);
		// Construction only configures the toast; callers still call show().
		setDuration(Toast.LENGTH_SHORT);
	}
}
