package com.gartevo.fcc.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gartevo.fcc.R;
import com.galrazo.library.model.MediaEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

	/** Opens the screen and lets the system create its preview surface. */
	private static VideoRecordActivity open() {
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		for (int q : new int[] { android.media.CamcorderProfile.QUALITY_480P, android.media.CamcorderProfile.QUALITY_CIF }) {
			org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, q, org.robolectric.shadows.ShadowCamcorderProfile
					.createProfile(20, q, 2, 2, 800000, 15, 640, 480, 3, 96000, 44100, 1));
		}
		VideoRecordActivity a = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
		SurfaceView sv = (SurfaceView) a.findViewById(R.id.surfaceView);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		return a;
	}

	/** Starts and stops a recording; returns the file the recorder wrote. */
	private static File record(VideoRecordActivity a) throws Exception {
		a.findViewById(R.id.record).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		a.findViewById(R.id.record).performClick();
		File f = org.robolectric.util.ReflectionHelpers.getField(a, "recordFile");
		f.getParentFile().mkdirs();
		f.createNewFile(); // what the device's recorder writes
		return f;
	}

	@Test
	public void recordingIsReturnedAsMediaEntityAndCancelDeletesIt() throws Exception {
		VideoRecordActivity a = open();
		File f = record(a);
		a.findViewById(R.id.next).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		MediaEntity video = shadowOf(a).getResultIntent().getParcelableExtra("video");
		assertEquals(f.getAbsolutePath(), video.originalPath);
		assertTrue(a.isFinishing());

		VideoRecordActivity b = open();
		File g = record(b);
		b.findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(g.exists());
		assertTrue(b.isFinishing());
	}
}
