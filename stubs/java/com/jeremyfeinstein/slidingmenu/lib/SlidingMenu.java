/*
 * Stand-in for jfeinstein's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu):
 * a small working menu. The behind view lies under the content; showMenu()/toggle() show it and
 * slide the content aside by the width less the behind offset, telling the OnOpenListener;
 * showContent()/toggle() hide it again. No dragging, shadow or fade is drawn: those setters (and
 * setSlidingEnabled, setBehindScrollScale, setTouchModeAbove) are accepted and unused.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private OnOpenListener openListener;
	private boolean menuShowing;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** 菜单（后面）的视图 */
	public void setMenu(View v) {
		behind.removeAllViews();
		behind.addView(v, layoutParams(v));
	}

	/** 内容（前面）的视图 */
	public void setContent(View v) {
		above.removeAllViews();
		above.addView(v, layoutParams(v));
	}

	private static ViewGroup.LayoutParams layoutParams(View v) {
		return v.getLayoutParams() != null ? v.getLayoutParams()
				: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void showMenu() {
		above.setTranslationX(Math.max(0, getWidth() - behindOffset));
		behind.setVisibility(View.VISIBLE);
		if (!menuShowing) {
			menuShowing = true;
			if (openListener != null) {
				openListener.onOpen();
			}
		}
	}

	public void showContent() {
		menuShowing = false;
		above.setTranslationX(0);
		behind.setVisibility(View.GONE);
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setSlidingEnabled(boolean b) {
	}

	public void setBehindOffsetRes(int resID) {
		behindOffset = (int) getContext().getResources().getDimension(resID);
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setShadowDrawable(int resId) {
	}

	public void setFadeEnabled(boolean b) {
	}

	public void setBehindScrollScale(float f) {
	}

	public void setFadeDegree(float f) {
	}

	public void setTouchModeAbove(int i) {
	}

}
