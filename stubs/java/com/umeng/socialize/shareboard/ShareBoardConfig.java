/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.shareboard.ShareBoardConfig: the share
 * board's look; its title becomes the Android chooser's title, the other settings are accepted and
 * unused.
 */
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

	public static final int SHAREBOARD_POSITION_CENTER = 2;
	public static final int BG_SHAPE_CIRCULAR = 1;

	private String titleText;

	public void setShareboardPostion(int position) {
	}

	public void setMenuItemBackgroundShape(int shape) {
	}

	public void setCancelButtonVisibility(boolean visible) {
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getTitleText() {
		return titleText;
	}
}
