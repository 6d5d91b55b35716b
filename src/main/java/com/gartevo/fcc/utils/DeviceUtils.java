/*
 * Reads the device model, manufacturer and OS release from android.os.Build.
 */
package com.gartevo.fcc.utils;

import android.os.Build;

/**
 * 设备信息
 */
public class DeviceUtils {

	/** 系统版本，如 "15" */
	public static String GetAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String GetDeviceModel() {
		return Build.MODEL;
	}

	public static String GetDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/** 设备名：厂商 + 型号 */
	public static String GetDeviceName() {
		String manufacturer = GetDeviceManufacturer();
		String model = GetDeviceModel();
		// Avoids repeating the maker when the model already begins with it, and the check is
		// case-sensitive: "Acme" with "Acme X1" gives "Acme X1", and "Acme" with "X1" also gives
		// "Acme X1".
		if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}
}
