/*
 * Holds the user's settings: ring and vibrate start enabled, do-not-disturb starts disabled, and
 * the public background field starts as null.
 */
package com.gartevo.fcc.model;

/**
 * 用户的全局设置：背景、响铃、振动、免打扰。
 */
public class ConfigModel {

	public String background;
	private boolean isRing = true;
	private boolean isVibrate = true;
	private boolean isUnDisturb = false;

	public boolean isRing() {
		return isRing;
	}

	public void setRing(boolean isRing) {
		this.isRing = isRing;
	}

	public boolean isVibrate() {
		return isVibrate;
	}

	public void setVibrate(boolean isVibrate) {
		this.isVibrate = isVibrate;
	}

	public boolean isUnDisturb() {
		return isUnDisturb;
	}

	public void setUnDisturb(boolean isUnDisturb) {
		this.isUnDisturb = isUnDisturb;
	}
}
