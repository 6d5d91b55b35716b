/*
 * Drives VideoRecordActivity with Robolectric shadows in place of the camera, the camcorder
 * profiles, the preview surface and the media recorder. open() registers a back camera and two
 * profiles, builds the screen, and calls each surfaceCreated callback itself, because the fake
 * surface holder does not fire them. record() clicks record twice with two seconds of main-looper
 * time between, then creates the file the activity named, because the shadow recorder writes
 * nothing. The tests cover returning the recording, cancel deleting it, a first prepare that
 * fails, a media library that takes no entry, and keeping the flipped camera when the surface
 * comes back.
 */
package com.gartevo.fcc.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gartevo.fcc.R;
import com.galrazo.library.model.MediaEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordActivityTest {

	/** Opens the screen and lets the system create its preview surface. */
	private static VideoRecordActivity open() {
		// Camera id 0 faces back; the flip test adds id 1 facing front.
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
		// Both qualities are registered for camera 0 with the same profile values, so the screen
		// finds a profile at either one.
		for (int q : new int[] { android.media.CamcorderProfile.QUALITY_480P, android.media.CamcorderProfile.QUALITY_CIF }) {
			org.robolectric.shadows.ShadowCamcorderProfile.addProfile(0, q, org.robolectric.shadows.ShadowCamcorderProfile
					.createProfile(20, q, 2, 2, 800000, 15, 640, 480, 3, 96000, 44100, 1));
		}
		VideoRecordActivity a = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
		SurfaceView sv = (SurfaceView) a.findViewById(R.id.surfaceView);
		// Calls each registered callback as the system would when the surface appears, passing the
		// view's own holder.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		return a;
	}

	/** Starts and stops a recording; returns the file the recorder wrote. */
	private static File record(VideoRecordActivity a) throws Exception {
		a.findViewById(R.id.record).performClick();
		// Runs two seconds of posted work and timers between start and stop, so the recording has
		// a length.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		a.findViewById(R.id.record).performClick();
		// recordFile is private, so it is read by reflection; it is the path the activity gave the
		// recorder.
		File f = org.robolectric.util.ReflectionHelpers.getField(a, "recordFile");
		f.getParentFile().mkdirs();
		f.createNewFile(); // what the device's recorder writes
		return f;
	}

	@Test
	public void recordingIsReturnedAsMediaEntityAndCancelDeletesIt() throws Exception {
		VideoRecordActivity a = open();
		File f = record(a);
		// Next returns RESULT_OK with a MediaEntity under "video" whose originalPath is the
		// recorded file, and finishes the screen.
		a.findViewById(R.id.next).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		MediaEntity video = shadowOf(a).getResultIntent().getParcelableExtra("video");
		assertEquals(f.getAbsolutePath(), video.originalPath);
		assertTrue(a.isFinishing());

		VideoRecordActivity b = open();
		File g = record(b);
		b.findViewById(R.id.cancel).performClick();
		// Cancel asks for confirmation first; the delete happens in posted work, which the idle
		// call runs before the file is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(g.exists());
		assertTrue(b.isFinishing());
	}

	/** The device's recorder, whose first prepare fails (as with no room for the file). */
	@Implements(MediaRecorder.class)
	public static class FirstPrepareFails extends ShadowMediaRecorder {
		/**
		 * Static, so the failure happens only on the first prepare in the run; every later prepare
		 * goes to ShadowMediaRecorder.
		 */
		private static boolean failed;

		@Override
		@Implementation
		protected void prepare() {
			if (!failed) {
				failed = true;
				// raise casts to a type parameter inferred here as RuntimeException, which lets a
				// checked IOException leave prepare() without being declared; the cast does
				// nothing at runtime.
				FirstPrepareFails.<RuntimeException>raise(new IOException("no room"));
			}
			super.prepare();
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable t) throws T {
			throw (T) t;
		}
	}

	/** A media library that takes no entry (storage unavailable). */
	public static class NoMediaStore extends ContentProvider {
		/**
		 * Every method answers null or 0, so an insert into the media library yields no Uri.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	@Config(shadows = FirstPrepareFails.class)
	public void failedStartLeavesPreviewAndCancelAndRecordingIsKeptWithoutMediaLibrary() throws Exception {
		// Registered under MediaStore.AUTHORITY, so in this test the screen's media-library calls
		// reach NoMediaStore.
		Robolectric.setupContentProvider(NoMediaStore.class, MediaStore.AUTHORITY);
		VideoRecordActivity a = open();
		// This start fails in prepare; the preview must keep running and cancel must stay
		// clickable.
		a.findViewById(R.id.record).performClick();
		Camera camera = ReflectionHelpers.getField(a, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(a.findViewById(R.id.cancel).isClickable());

		// After two more seconds a full recording works, since only the first prepare fails, and
		// the result still carries the file even though the library took no entry.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		File f = record(a);
		a.findViewById(R.id.next).performClick();
		assertEquals(f.getAbsolutePath(), ((MediaEntity) shadowOf(a).getResultIntent().getParcelableExtra("video")).originalPath);
	}

	@Test
	public void cameraChosenWithFlipIsReopenedWhenTheSurfaceReturns() {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		VideoRecordActivity a = open();
		// Flip opens the front camera, id 1.
		a.findViewById(R.id.flip).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		SurfaceView sv = (SurfaceView) a.findViewById(R.id.surfaceView);
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceDestroyed(sv.getHolder()); // the user leaves and comes back
			cb.surfaceCreated(sv.getHolder());
		}
		// After the surface is destroyed and created again the screen reopens camera 1, not the
		// back camera 0.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}
}
