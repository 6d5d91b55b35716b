/*
 * Covers the app's entry path and main screen: ScreenSplash starting NativeService, ScreenMain
 * sending a logged-out user to ScreenLogin, and ScreenLogin's checks. It also covers the three
 * tabs, the unread badge, and the sliding menu with the screens it starts. Tests run with
 * TestMyApp as the application, and main() sets up NativeService, logs a seed user in through
 * UiTests.login and builds ScreenMain. Started screens are read with nextStarted, and server-side
 * results are polled with waitFor. tearDown logs out and puts the static tab index back to 0,
 * since both outlive a single test.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.core.UiTests.login;
import static com.gartevo.fcc.core.UiTests.nextStarted;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.MyFragmentPagerAdapter;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.TestMyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.ConferenceInfo;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.IM;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, the main screen's tabs and sliding menu and what the menu opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMyApp.class)
public class ScreenMainTest {

	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
		MyApp.currentTab = 0;
	}

	private static ScreenMain main(String user) throws Exception {
		// The service is set up before logging in, as the chat tests' login does, and the main
		// screen is then built fully set up.
		Robolectric.setupService(NativeService.class);
		login(user);
		return Robolectric.buildActivity(ScreenMain.class).setup().get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void splashWaitsForServiceThenMainSendsToLoginOrShowsTabs() throws Exception {
		if (NativeService.isReady()) { // a fresh start: the SIP service is not running yet
			LinphoneService.instance().destroy();
		}
		Activity splash = Robolectric.buildActivity(ScreenSplash.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The splash must start NativeService. The test then creates and starts that service
		// itself, since Robolectric only records started services.
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(NativeService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
		// Once the service is up, the splash finishes and starts ScreenMain, and that intent is
		// reused for both main screens below.
		waitFor(splash::isFinishing);
		Intent toMain = nextStarted(splash, ScreenMain.class);

		// With nobody logged in, ScreenMain starts ScreenLogin and finishes.
		ScreenMain loggedOut = Robolectric.buildActivity(ScreenMain.class, toMain).setup().get();
		nextStarted(loggedOut, ScreenLogin.class);
		assertTrue(loggedOut.isFinishing());

		login("zhangsan");
		// a new start: only the saved login is left
		LoginControler.getInstance().logoutMqttAtInvalidNet();
		// Clearing the client and the user info leaves only the saved login. ScreenMain must
		// rebuild from it and show three pages, with LappFragment first.
		MyApp.mClient = null;
		MyApp.userInfo = null;
		ScreenMain m = Robolectric.buildActivity(ScreenMain.class, toMain).setup().get();
		ViewPager pager = m.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(((MyFragmentPagerAdapter) pager.getAdapter()).getFragmentsList().get(0) instanceof LappFragment);
		assertEquals("首页", text(m.findViewById(R.id.me_tab), R.id.tv_text));
		assertEquals("消息", text(m.findViewById(R.id.message_tab), R.id.tv_text));
		assertEquals("通讯录", text(m.findViewById(R.id.contact_tab), R.id.tv_text));
	}

	@Test
	public void loginScreenRefusesEmptyShowsServerErrorAndOpensMain() throws Exception {
		Robolectric.setupService(NativeService.class);
		ScreenLogin a = Robolectric.buildActivity(ScreenLogin.class).setup().get();
		EditText name = a.findViewById(R.id.login_username);
		EditText password = a.findViewById(R.id.login_password);
		View button = a.findViewById(R.id.login_button);

		// A user name without a password is refused locally with the login_empty toast.
		name.setText("zhangsan");
		button.performClick();
		assertEquals(a.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

		password.setText("wrong");
		button.performClick();
		// A wrong password goes to the server. Its error is shown as a toast, and the screen stays
		// open with nothing started.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());

		password.setText("123456");
		button.performClick();
		waitFor(a::isFinishing);
		// The right password finishes the login screen, starts ScreenMain with
		// FLAG_ACTIVITY_CLEAR_TOP, and makes checkIsElggLogin true.
		Intent i = nextStarted(a, ScreenMain.class);
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(LoginControler.checkIsElggLogin());
	}

	@Test
	public void tabsFollowTapsAndSwipesBadgeCountsUnreadAndDoubleTapMovesToIt() throws Exception {
		ScreenMain m = main("zhangsan");
		ViewPager pager = m.findViewById(R.id.view_pager);
		int press = m.getResources().getColor(R.color.text_press);
		int minor = m.getResources().getColor(R.color.text_minor);
		View msgTab = m.findViewById(R.id.message_tab);
		View homeTab = m.findViewById(R.id.me_tab);

		// Tapping the message tab moves the pager to page 1 and colours that tab's label
		// text_press, while the home label turns text_minor.
		msgTab.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(press, ((TextView) msgTab.findViewById(R.id.tv_text)).getCurrentTextColor());
		assertEquals(minor, ((TextView) homeTab.findViewById(R.id.tv_text)).getCurrentTextColor());

		// Chats u1 to u30 get times 1000 to 30000 and are read, while the chat with 10002 at 25500
		// is unread. Listed newest first, only u26 to u30 are newer, so the unread chat sits at
		// position 5, the sixth of 31 rows.
		for (int i = 1; i <= 30; i++) { // read chats around one unread chat, which is listed 6th
			DatabaseControler.getInstance().updateLatestChat(0, "u" + i, "10001",
					new IM("u" + i, "10001", 1000L * i, true, 0, false, IM.TYPE_PERSONAL, null, null, 0, 0));
		}
		DatabaseControler.getInstance().updateLatestChat(0, "10002", "10001",
				new IM("10002", "10001", 25500L, false, 0, false, IM.TYPE_PERSONAL, null, null, 0, 0));
		// The broadcast makes the main screen recount: the badge must show 1 for the single unread
		// chat, and the list must show 31 rows.
		m.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
		BadgeView badge = msgTab.findViewById(R.id.count_badge);
		ListView chats = m.findViewById(R.id.message_list);
		waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString())
				&& chats.getCount() == 31);
		// Two ACTION_DOWN events on the message tab act as a double tap, which scrolls the list to
		// the unread chat at position 5.
		msgTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		msgTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> chats.getFirstVisiblePosition() == 5);

		// Setting the pager directly stands for a swipe. Page 2 must update MyApp.currentTab and
		// swap the tab colours.
		pager.setCurrentItem(2);
		assertEquals(2, MyApp.currentTab);
		assertEquals(press, ((TextView) m.findViewById(R.id.contact_tab).findViewById(R.id.tv_text)).getCurrentTextColor());
		assertEquals(minor, ((TextView) msgTab.findViewById(R.id.tv_text)).getCurrentTextColor());
	}

	@Test
	public void menuShowsUserAndOpensEachScreen() throws Exception {
		ScreenMain m = main("zhangsan");
		// The menu opens asynchronously, so the test waits until it is showing before reading its
		// header. The header shows the phone number in groups of 3, 4 and 4 digits.
		m.getSlidingMenu().showMenu();
		waitFor(() -> m.getSlidingMenu().isMenuShowing());
		assertEquals("张三", text(m.getWindow().getDecorView(), R.id.user_name_tv));
		assertEquals("138 0000 0001", text(m.getWindow().getDecorView(), R.id.user_phone_tv));
		assertEquals("欢迎来到阳光幼儿园", text(m.getWindow().getDecorView(), R.id.user_signature_tv));

		// Each menu item is clicked and the next started screen is checked in turn. The own detail
		// page and the own chat both carry uid 10001.
		m.findViewById(R.id.user_ll).performClick();
		Intent detail = nextStarted(m, ScreenContactDetail.class);
		assertEquals("10001", ((Contacts) detail.getSerializableExtra(FragmentContactDetail.CONTACT)).getUid());
		m.findViewById(R.id.mycomputer_rl).performClick();
		assertEquals("10001", ((Contacts) nextStarted(m, ScreenIMChat.class).getSerializableExtra("currentFriend")).getUid());
		m.findViewById(R.id.user_signature_tv).performClick();
		nextStarted(m, ScreenMainMenuSignature.class);
		m.findViewById(R.id.password_reset_rl).performClick();
		nextStarted(m, ScreenMainPasswordReset.class);
		m.findViewById(R.id.settings_rl).performClick();
		nextStarted(m, ScreenSystemSettings.class);
		m.findViewById(R.id.feedback_rl).performClick();
		nextStarted(m, ScreenAboutus.class);
	}

	@Test
	public void signatureIsSavedShownInMenuAndStored() throws Exception {
		ScreenMain m = main("zhangsan");
		m.findViewById(R.id.user_signature_tv).performClick();
		// The menu passes the current signature in the UserSign extra.
		Intent request = nextStarted(m, ScreenMainMenuSignature.class);
		assertEquals("欢迎来到阳光幼儿园", request.getStringExtra("UserSign"));

		ScreenMainMenuSignature s = Robolectric.buildActivity(ScreenMainMenuSignature.class, request).setup().get();
		((EditText) s.findViewById(R.id.sign_edit)).setText("今天也要开心");
		s.findViewById(R.id.sign_submit).performClick();
		waitFor(s::isFinishing);
		// The signature screen's result is handed to the main screen by hand, since the two
		// activities are built separately. Then the menu, the database and the server must all
		// hold the new text.
		shadowOf(m).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

		assertEquals("今天也要开心", text(m.getWindow().getDecorView(), R.id.user_signature_tv));
		assertEquals("今天也要开心", DatabaseControler.getInstance().getContactsInfo("10001", "10001").getSign());
		assertTrue(MyApp.getIelggControler().syncGetPersonContact("10001", MyApp.userInfo.getAuthToken())
				.contains("今天也要开心"));
	}

	@Test
	public void passwordResetRefusesMismatchAndNewPasswordLogsIn() throws Exception {
		Robolectric.setupService(NativeService.class);
		login("zhangsan");
		ScreenMainPasswordReset p = Robolectric.buildActivity(ScreenMainPasswordReset.class).setup().get();
		((EditText) p.findViewById(R.id.old_password)).setText("123456");
		((EditText) p.findViewById(R.id.new_password)).setText("654321");
		((EditText) p.findViewById(R.id.repeat_password)).setText("654320");
		// The new and repeat passwords differ, so the password_mismatch toast is shown and the
		// screen stays open.
		p.findViewById(R.id.password_submit).performClick();
		assertEquals(p.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		((EditText) p.findViewById(R.id.repeat_password)).setText("654321");
		p.findViewById(R.id.password_submit).performClick();
		// With matching passwords the change goes to the server and the screen finishes.
		waitFor(p::isFinishing);
		LoginControler.getInstance().logOut();
		// Logging in again returns 10101 for the old password and 0 for the new one.
		assertEquals(10101, login("zhangsan", "123456"));
		assertEquals(0, login("zhangsan", "654321"));
	}

	@Test
	public void logoutFromMenuDialogReturnsToLogin() throws Exception {
		ScreenMain m = main("zhangsan");
		// Logout passes through two dialogs: the menu's alert dialog with logout_account, then a
		// confirmation whose positive button logs out.
		m.findViewById(R.id.sign_out_rl).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.logout_account).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(m::isFinishing);
		// After logout, checkIsElggLogin is false, and ScreenLogin is started with
		// FLAG_ACTIVITY_CLEAR_TOP.
		assertFalse(LoginControler.checkIsElggLogin());
		Intent i = nextStarted(m, ScreenLogin.class);
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void signatureAndLogoutInMeetingWorkWithoutOwnContactRecord() throws Exception {
		ScreenMain m = main("zhangsan");
		MyApp.userInfo.setUser(null); // the user's own record was not found
		m.findViewById(R.id.user_signature_tv).performClick();
		nextStarted(m, ScreenMainMenuSignature.class);

		// MyApp.globalmeet is set before logging out, and the logout must leave it null.
		MyApp.globalmeet = new ConferenceInfo("1", "例会");
		m.findViewById(R.id.sign_out_rl).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.logout_account).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(m::isFinishing);
		assertNull(MyApp.globalmeet);
	}
}
