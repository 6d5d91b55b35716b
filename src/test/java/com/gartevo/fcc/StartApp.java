package com.gartevo.fcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gartevo.fcc.app.ScreenLogin;
import com.gartevo.fcc.core.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app part of the start command (README "Start"), not a test: surefire runs it only when named
 * (-Dtest=StartApp). Robolectric is the app's host: the manifest's launcher activity is started the way the
 * system would start it, the screens and services the app asks for are started in turn, and each screen
 * reached is reported (its class and visible texts, and a dialog showing on it) in target/screens/report.txt,
 * with a PNG of it there. Properties: fcc.http.port (the stand-in's HTTP port, default 8080), fcc.user and
 * fcc.password (typed into the login screen when given), fcc.seconds (how long to follow the app, default 30).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class StartApp {

	/** The app with its server setting pointed at the stand-in that the start command runs. */
	public static class App extends MyApp {
		@Override
		public void onCreate() {
			getSharedPreferences(SERVER_SETTING, MODE_PRIVATE).edit().putString("host", "127.0.0.1")
					.putString("port", System.getProperty("fcc.http.port", "8080")).putBoolean("https", false)
					.putBoolean("ssl", false).commit();
			super.onCreate();
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File("target/screens");
	private PrintWriter report;
	private int screens;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		report = new PrintWriter(new FileWriter(new File(dir, "report.txt")), true);
		String user = System.getProperty("fcc.user");
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("fcc.seconds", 30);
		ActivityController<? extends Activity> current = launch(
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long reachedAt = System.currentTimeMillis();
		boolean reported = false;
		boolean typed = false;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
				startService(s);
			}
			Activity a = current.get();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null) {
				if (!reported) {
					report(a);
				}
				ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
				if (target == null || !app.getPackageName().equals(target.activityInfo.packageName)) {
					report.println("   -> handed to the system: " + next);
					continue;
				}
				ActivityController<? extends Activity> previous = current;
				current = launch(next.setClassName(app, target.activityInfo.name));
				previous.pause().stop();
				if (previous.get().isFinishing()) {
					previous.destroy();
				}
				reachedAt = System.currentTimeMillis();
				reported = false;
				typed = false;
			} else if (!reported && System.currentTimeMillis() - reachedAt > 3000) {
				report(a);
				reported = true;
			}
			if (a instanceof ScreenLogin && user != null && !typed && reported) {
				((EditText) a.findViewById(R.id.login_username)).setText(user);
				((EditText) a.findViewById(R.id.login_password)).setText(System.getProperty("fcc.password", "123456"));
				a.findViewById(R.id.login_button).performClick();
				typed = true;
			}
		}
		if (!reported) {
			report(current.get());
		}
		report.close();
	}

	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Robolectric.buildService(c, intent).create().startCommand(0, 1);
	}

	/** Writes the screen's class and visible texts (and a showing dialog's) to the report, and its PNG. */
	private void report(Activity a) throws Exception {
		screens++;
		List<String> texts = new ArrayList<String>();
		texts(a.getWindow().getDecorView(), texts);
		report.println(screens + ". " + a.getClass().getName() + " " + texts);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			List<String> dialogTexts = new ArrayList<String>();
			texts(d.getWindow().getDecorView(), dialogTexts);
			report.println("   dialog " + dialogTexts);
		}
		View root = a.getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			File png = new File(dir, screens + "-" + a.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			report.println("   " + png.getPath());
		}
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
