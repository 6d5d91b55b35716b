/*
 * Declares two no-argument callbacks, onStart and onStop, for implementers.
 */
package com.gartevo.fcc.utils;

public interface IActivityLifiCycle {
	public void onStart();
	
	public void onStop();
}
