/*
 * Stand-in for the lanfea BottomDrawer widget (com.lanfea.drawer.BottomDrawer): only its Callback,
 * which a fragment implements; no drawer is created.
 */
package com.lanfea.drawer;

public final class BottomDrawer {

	private BottomDrawer() {
	}

	public interface Callback {
		/** 抽屉滑动或动画结束后调用 */
		void processAfterScrollOrAnimation();
	}
}
