/*
 * Chooses camera picture and preview sizes that match a target aspect ratio, picking from the
 * sizes the camera reports. It also has helpers to check or log the supported sizes. Both public
 * getters share getPropSize, and the class is used through a lazily created singleton.
 */
package com.gartevo.fcc.app.gallery;

import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机参数：按屏幕宽高比挑选预览和照片尺寸
 */
public class CamParaUtil {

	private static final String TAG = "CamParaUtil";
	private static CamParaUtil instance;

	private final Comparator<Size> byWidth = new Comparator<Size>() {
		public int compare(Size a, Size b) {
			return a.width - b.width;
		}
	};

	public static synchronized CamParaUtil getInstance() {
		if (instance == null) {
			instance = new CamParaUtil();
		}
		return instance;
	}

	/** 比例rate（如"1.8"）相符且宽度不小于minWidth的最小尺寸；没有时取最接近该比例的尺寸 */
	private Size getPropSize(List<Size> list, String rate, int minWidth) {
		// rate must parse as a float or this throws NumberFormatException. An empty list returns
		// null.
		float r = Float.parseFloat(rate);
		List<Size> sorted = new ArrayList<Size>(list);
		Collections.sort(sorted, byWidth);
		Size best = null;
		for (Size s : sorted) {
			// Because sizes are walked in ascending width, the narrowest match is returned. With
			// 640x480, 1280x720 and 1920x1080, rate 1.78 and minWidth 1000 give 1280x720.
			if (s.width >= minWidth && equalRate(s, r)) {
				return s;
			}
			// The fallback ignores minWidth. On a tie the earlier, narrower size wins because the
			// comparison is strict.
			if (best == null || Math.abs((float) s.width / s.height - r) < Math.abs((float) best.width / best.height - r)) {
				best = s;
			}
		}
		return best;
	}

	private boolean equalRate(Size s, float rate) {
		// A size matches when width/height is within 0.05 of the rate, e.g. 1280/720 ≈ 1.778
		// matches 1.8.
		return Math.abs((float) s.width / s.height - rate) <= 0.05f;
	}

	public Size getPropPictureSize(List<Size> list, String rate, int minWidth) {
		return getPropSize(list, rate, minWidth);
	}

	public Size getPropPreviewSize(List<Size> list, String rate, int minWidth) {
		return getPropSize(list, rate, minWidth);
	}

	/** 是否支持 width x height 的预览 */
	public boolean checkIsPreviewSizeSupport(List<Size> list, int width, int height) {
		for (Size s : list) {
			if (s.width == width && s.height == height) {
				return true;
			}
		}
		return false;
	}

	public void printSupportPictureSize(Camera.Parameters params) {
		for (Size s : params.getSupportedPictureSizes()) {
			Log.i(TAG, "pictureSize: " + s.width + "x" + s.height);
		}
	}

	public void printSupportPreviewSize(Camera.Parameters params) {
		for (Size s : params.getSupportedPreviewSizes()) {
			Log.i(TAG, "previewSize: " + s.width + "x" + s.height);
		}
	}
}
