package com.gartevo.fcc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gartevo.fcc.login.LoginControler;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the UI job tests: waiting on the main looper and the stand-in, logging in. */
final class UiTests {
	private UiTests() {
	}

	/** Runs the main looper (advancing its clock) until cond holds; the stand-in and worker threads run meanwhile. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.call()) {
				return;
			}
			Thread.sleep(30);
		}
		fail("timed out");
	}

	/** Logs in a seed user through LoginControler and waits for the answer. */
	static void login(String name) throws Exception {
		assertEquals(0, login(name, "123456"));
	}

	/** Logs in through LoginControler; the server's error code, 0 on success. */
	static int login(String name, String password) throws Exception {
		final int[] res = { Integer.MIN_VALUE };
		LoginControler.getInstance().login(name, password, new LoginControler.LoginCallback() {
			public void onSuccess() {
				res[0] = 0;
			}

			public void onFailed(int code, String msg) {
				res[0] = code;
			}
		});
		waitFor(() -> res[0] != Integer.MIN_VALUE);
		return res[0];
	}

	/** The next activity started from a, which must be of class c. */
	static Intent nextStarted(Activity a, Class<?> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}
}
