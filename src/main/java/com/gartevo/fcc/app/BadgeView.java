/*
 * Text view styled as a badge: every constructor leads to the three-argument one, which sets the
 * background, white 10sp centred text and a minimum width.
 */
package com.gartevo.fcc.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.gartevo.fcc.R;

/**
 * 未读数徽标：红色圆点，可显示数字
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.badge_bg);
		setTextColor(0xFFFFFFFF);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		setGravity(Gravity.CENTER);
		// The minimum width is 10dp converted to pixels by screen density, for example 20px at
		// density 2.
		setMinWidth((int) (getResources().getDisplayMetrics().density * 10));
	}
}
