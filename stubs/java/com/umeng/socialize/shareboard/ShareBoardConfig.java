/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.shareboard.ShareBoardConfig: the share
 * board's look; its title becomes the Android chooser's title.
 */
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

	public static final int SHAREBOARD_POSITION_CENTER = 2;
	public static final int BG_SHAPE_CIRCULAR = 1;

	private int position;
	private int menuItemShape;
	private boolean cancelButtonVisible;
	private String titleText;

	public void setShareboardPostion(int position) {
		this.position = position;
	}

	public void setMenuItemBackgroundShape(int shape) {
		this.menuItemShape = shape;
	}

	public void setCancelButtonVisibility(boolean visible) {
		this.cancelButtonVisible = visible;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public String getTitleText() {
		return titleText;
	}
}
