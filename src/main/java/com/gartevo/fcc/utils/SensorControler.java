/*
 * Turns accelerometer samples into a focus request. A large change between consecutive samples
 * marks the phone as moving. The first sample that arrives more than STILL_DELAY after the last
 * large change, with no new large change in between, fires onFocus once. onStart registers this
 * singleton with the system sensor service and onStop unregisters it; the focus listener is set
 * separately.
 */
package com.gartevo.fcc.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.gartevo.fcc.core.MyApp;

/**
 * 加速度传感器：手机移动后静止下来时通知对焦（onStart开始监听，onStop停止）
 */
public class SensorControler implements IActivityLifiCycle, SensorEventListener {

	/** 移动超过此值（m/s²）视为移动 */
	private static final float MOVE_THRESHOLD = 1.4f;
	/** 静止多久后对焦（毫秒） */
	private static final long STILL_DELAY = 500;

	private static SensorControler instance;

	private SensorManager sensorManager;
	private CameraFocusListener cameraFocusListener;
	private float lastX, lastY, lastZ;
	private boolean hasLast;
	private boolean moved;
	private long stillSince;

	public interface CameraFocusListener {
		void onFocus();
	}

	private SensorControler() {
		sensorManager = (SensorManager) MyApp.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static synchronized SensorControler getInstance() {
		if (instance == null) {
			instance = new SensorControler();
		}
		return instance;
	}

	public void setCameraFocusListener(CameraFocusListener listener) {
		this.cameraFocusListener = listener;
	}

	@Override
	public void onStart() {
		// Cleared so the first sample after a restart only seeds the last values, and an old
		// movement cannot trigger focus.
		hasLast = false;
		moved = false;
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onStop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		long now = System.currentTimeMillis();
		if (hasLast) {
			// Sum of the absolute axis changes. E.g. going from (0,0,9.8) to (1,0.5,9.8) gives
			// 1.5, which is above MOVE_THRESHOLD, so it counts as movement and restarts the still
			// timer.
			float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
			if (delta > MOVE_THRESHOLD) {
				moved = true;
				stillSince = now;
			} else if (moved && now - stillSince > STILL_DELAY) {
				moved = false;
				if (cameraFocusListener != null) {
					cameraFocusListener.onFocus();
				}
			}
		}
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
