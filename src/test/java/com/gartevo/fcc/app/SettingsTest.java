/*
 * Drives the system settings screen, the global ring and vibrate notifications, the version check
 * and version screen, and the test screen under Robolectric with TestMyApp as the application.
 * Most tests log a user in through UiTests.login, build each screen with a full setup(), and check
 * both the views and the values kept in MyApp and ConfigControler. ConfigControler.clear() stands
 * for an app restart: a screen built after it has to read its values back from storage. setUp
 * creates NativeService before each test and tearDown logs out, so no test starts with a session
 * left over from another.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.core.UiTests.login;
import static com.gartevo.fcc.core.UiTests.nextStarted;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.TestMyApp;
import com.gartevo.fcc.download.UpdateManager;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.view.BarView;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** System settings, ring and vibrate notifications, version update, the test screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMyApp.class)
public class SettingsTest {

	@Before
	public void setUp() {
		Robolectric.setupService(NativeService.class);
	}

	@After
	public void tearDown() {
		// Runs after failing tests too, so a user logged in by one test never carries into the
		// next.
		LoginControler.getInstance().logOut();
	}

	/**
	 * Each call builds a new instance through the whole lifecycle, so a screen built after
	 * ConfigControler.clear() shows what it reads from storage, not what the last instance held.
	 */
	private static ScreenSystemSettings settings() {
		return Robolectric.buildActivity(ScreenSystemSettings.class).setup().get();
	}

	private static SwitchButton switchOf(ScreenSystemSettings s, int id) {
		return s.findViewById(id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Sets the time in the picker that the row opens and presses OK. */
	private static void pickTime(ScreenSystemSettings s, int row, int hour, int minute) {
		s.findViewById(row).performClick();
		// The latest dialog is the picker the row click just opened; the cast fails if the row
		// opened anything else.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		// The time only takes effect on the positive button; updateTime alone only moves the
		// picker.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void switchesAreSavedAndTimesChecked() throws Exception {
		login("zhangsan");
		ScreenSystemSettings s = settings();
		switchOf(s, R.id.isring_switch).setChecked(false);
		switchOf(s, R.id.isvibrate_switch).setChecked(false);
		switchOf(s, R.id.undisturb_switch).setChecked(true);
		ConfigControler.clear(); // a restart reads them back from storage
		s = settings();
		assertFalse(switchOf(s, R.id.isring_switch).isChecked());
		assertFalse(switchOf(s, R.id.isvibrate_switch).isChecked());
		assertTrue(switchOf(s, R.id.undisturb_switch).isChecked());

		// Seconds are stored as 00: picking 9:30 keeps "09:30:00" in MyApp while the row shows
		// only "09:30".
		pickTime(s, R.id.undisturb_starttime_layout, 9, 30);
		assertEquals("09:30:00", MyApp.unDisturbStartTime);
		assertEquals("09:30", text(s.getWindow().getDecorView(), R.id.undisturb_start_time));
		// The end time from before the pick, to show that a rejected pick leaves it unchanged.
		String end = MyApp.unDisturbEndTime;
		// 7:00 is earlier than the 9:30 start, so the pick is refused with the end_time_later
		// toast.
		pickTime(s, R.id.undisturb_endtime_layout, 7, 0);
		assertEquals(s.getString(R.string.end_time_later), ShadowToast.getTextOfLatestToast());
		assertEquals(end, MyApp.unDisturbEndTime);
		// 16:00 is later than 9:30, so this pick is stored.
		pickTime(s, R.id.undisturb_endtime_layout, 16, 0);
		MyApp.unDisturbStartTime = "08:00:00"; // a restart reads both times back from storage
		MyApp.unDisturbEndTime = "15:00:00";
		ConfigControler.clear();
		ConfigControler.getInstance().getUnDisturbEndTime(); // each from its own file, whichever is read first
		ConfigControler.getInstance().getUnDisturbStartTime();
		// Both values come from storage, not from the 08:00 and 15:00 written into MyApp just
		// before the clear.
		assertEquals("09:30:00", MyApp.unDisturbStartTime);
		assertEquals("16:00:00", MyApp.unDisturbEndTime);

		// With nobody logged in the ring switch will not turn on: it springs back off and a toast
		// asks the user to wait for the information.
		LoginControler.getInstance().logOut();
		s = settings();
		switchOf(s, R.id.isring_switch).setChecked(true);
		assertFalse(switchOf(s, R.id.isring_switch).isChecked());
		assertEquals(s.getString(R.string.getting_information_please_later), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weixinSwitchFollowsServerAndOffersBinding() throws Exception {
		login("zhangsan");
		ScreenSystemSettings s = settings();
		// The switch sends the change to the server; waitFor polls until the success toast
		// appears.
		switchOf(s, R.id.weixin_switch).setChecked(true);
		waitFor(() -> s.getString(R.string.set_up_success).equals(ShadowToast.getTextOfLatestToast()));
		// User 10001's wxflag is updated both in the in-memory user info and in that user's
		// contact row in the database.
		assertEquals(1, MyApp.userInfo.getUser().getWxflag());
		assertEquals(1, DatabaseControler.getInstance().getContactsInfo("10001", "10001").getWxflag());

		LoginControler.getInstance().logOut();
		login("lisi");
		// For this user the server refuses the change: the switch returns to off, wxflag stays 0,
		// and a dialog offers to bind an account.
		ScreenSystemSettings unbound = settings();
		switchOf(unbound, R.id.weixin_switch).setChecked(true);
		waitFor(() -> !switchOf(unbound, R.id.weixin_switch).isChecked());
		assertEquals(0, MyApp.userInfo.getUser().getWxflag());
		// Confirming the dialog opens ScreenWebBrowser on MyApp.bindWeixinUrl with the bindweixin
		// title.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		Intent web = nextStarted(unbound, ScreenWebBrowser.class);
		assertEquals(MyApp.bindWeixinUrl, web.getStringExtra("url"));
		assertEquals(unbound.getString(R.string.bindweixin), web.getStringExtra("title"));
	}

	@Test
	public void ringAndVibrateNotificationsFollowSettings() throws Exception {
		login("zhangsan");
		// The notifications below are shown with MyApp.isPhoneCallIdle set to false.
		MyApp.isPhoneCallIdle = false;
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ScreenSystemSettings s = settings();
		switchOf(s, R.id.isring_switch).setChecked(false);
		switchOf(s, R.id.isvibrate_switch).setChecked(true);
		// The controller reads the switches as they are now: with ring off and vibrate on, only
		// VIBRATE_ID is posted.
		GlobalNotificationControler.getInstance().showRingNotification();
		GlobalNotificationControler.getInstance().showVibrateNotification();
		assertNull(shadowOf(nm).getNotification(GlobalNotificationControler.RING_ID));
		assertNotNull(shadowOf(nm).getNotification(GlobalNotificationControler.VIBRATE_ID));

		// Clears both notifications so the second round starts from none and an old post cannot
		// satisfy its assertions.
		nm.cancelAll();
		switchOf(s, R.id.isring_switch).setChecked(true);
		switchOf(s, R.id.isvibrate_switch).setChecked(false);
		GlobalNotificationControler.getInstance().showRingNotification();
		GlobalNotificationControler.getInstance().showVibrateNotification();
		assertNotNull(shadowOf(nm).getNotification(GlobalNotificationControler.RING_ID));
		assertNull(shadowOf(nm).getNotification(GlobalNotificationControler.VIBRATE_ID));
	}

	@Test
	public void newerVersionIsOfferedShownAndDownloaded() throws Exception {
		login("zhangsan");
		// ScreenMain asks the test server for the app version on start; the server offers version
		// 2 against the installed 1, so the offer dialog's title is update_found with 2.
		ScreenMain m = Robolectric.buildActivity(ScreenMain.class).setup().get();
		String offer = m.getString(R.string.update_found, 2);
		waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& offer.equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title)));

		VersionActivity v = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertEquals("1", text(v.getWindow().getDecorView(), R.id.version_code));
		assertEquals("2", text(v.getWindow().getDecorView(), R.id.new_version_code));
		// The update button downloads the package and then starts a view intent with the APK MIME
		// type; waitFor polls until that intent is queued.
		v.findViewById(R.id.update_button).performClick();
		waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
		Intent install = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(UpdateManager.APK_MIME_TYPE, install.getType());
		// The intent's URI has to open and yield at least one byte, so the downloaded file is
		// there and readable.
		assertTrue(v.getContentResolver().openInputStream(install.getData()).read() >= 0);

		// From here the server reports version 1, the same as the installed one.
		TestMyApp.server().setAppVersion(1);
		Dialog before = ShadowDialog.getLatestDialog();
		ScreenMain same = Robolectric.buildActivity(ScreenMain.class).setup().get();
		// Waits until the stored share info parses to version 1, so the second main screen has
		// finished its check before the dialog is compared.
		waitFor(() -> MyApp.getIelggResultHandle().analysisGetAppVersion(ConfigControler.getShareInfo()).getVersion() == 1);
		// Same object as before: the second check opened no new offer dialog.
		assertTrue(ShadowDialog.getLatestDialog() == before);
		VersionActivity v2 = Robolectric.buildActivity(VersionActivity.class).setup().get();
		// With no newer version the version screen hides its update button.
		assertEquals(View.GONE, v2.findViewById(R.id.update_button).getVisibility());
		same.finish();
	}

	@Test
	public void versionScreenOpensWithUnreadableUpdateInfo() throws Exception {
		// With empty share info the version screen still opens, shows the installed version 1, and
		// hides the update button.
		ConfigControler.saveShareInfo("");
		VersionActivity v = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertEquals("1", text(v.getWindow().getDecorView(), R.id.version_code));
		assertEquals(View.GONE, v.findViewById(R.id.update_button).getVisibility());
	}

	@Test
	public void testScreenBarsMoveWithValues() throws Exception {
		TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
		BarView bar = t.findViewById(R.id.bar_view);
		Set<Integer> levels = new HashSet<Integer>();
		// levels.add is false for a level already seen, so the wait ends only on a call that adds
		// a new level once at least three different levels have been seen.
		waitFor(() -> levels.add(bar.getLevel()) && levels.size() >= 3);
	}
}
