/*
 * Robolectric tests for the home grid, the header pager of children or class, pushed light-app
 * messages and SynergyFragment, all under TestMyApp, whose server the push helper posts to. Most
 * tests start ScreenMain through main(), then poll with waitFor, because the app list, unread
 * counts and header pages fill in after the screen is built. The position, row and click helpers
 * find an app by name in any AdapterView, draw its row fresh, or tap it and return the started
 * Intent. A push is followed from the HTTP post through the database count, the grid and tab
 * badges, the notification and the messages list, down to the page that clears it.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.core.UiTests.login;
import static com.gartevo.fcc.core.UiTests.nextStarted;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.LappGridHeaderAdapter;
import com.gartevo.fcc.adapter.TableGridAdapter;
import com.gartevo.fcc.app.meet.ScreenMeetMain;
import com.gartevo.fcc.app.webbrowser.fiveplus.FivePlusWebViewActivity;
import com.gartevo.fcc.core.AppConfig;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.core.TestMyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.URLUtils;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.LAppModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home tab (LappFragment through TableViewLayout and its adapters) and SynergyFragment. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMyApp.class)
public class LappFragmentTest {

	@After
	public void tearDown() {
		// Logs out after every test; headerShowsChildrenForParentAndClassForTeacher also logs out
		// midway before its second login.
		LoginControler.getInstance().logOut();
	}

	/**
	 * Registers NativeService first, then logs in, then builds and resumes ScreenMain, so the
	 * screen starts with a logged-in session and a running service.
	 */
	private static ScreenMain main(String user) throws Exception {
		Robolectric.setupService(NativeService.class);
		login(user);
		return Robolectric.buildActivity(ScreenMain.class).setup().get();
	}

	/** The adapter position of the app named name in list (grid positions include the header row). */
	private static int position(AdapterView<?> list, String name) {
		// Linear scan over adapter items; entries that are not LAppModel, such as the header row,
		// are skipped by the instanceof check.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof LAppModel && name.equals(((LAppModel) item).getLAppName())) {
				return i;
			}
		}
		// -1 means not listed; tests compare against 0 to wait for an app to appear or to be gone
		// after a redraw.
		return -1;
	}

	/** The row view the adapter draws for the app named name. */
	private static View row(AdapterView<?> list, String name) {
		// Draws a fresh row with no convertView; the cast holds because every AdapterView is a
		// ViewGroup.
		return list.getAdapter().getView(position(list, name), null, (ViewGroup) list);
	}

	private static Intent click(ScreenMain m, AdapterView<?> list, String name, Class<?> opens) {
		int p = position(list, name);
		// Passes the adapter's own id for that position, so click listeners that read the id see
		// the real value.
		list.performItemClick(null, p, list.getAdapter().getItemId(p));
		// With opens null, the next started activity of any kind is taken, as for the ACTION_VIEW
		// album link; otherwise nextStarted looks for one aimed at the given class.
		return opens == null ? shadowOf(m).getNextStartedActivity() : nextStarted(m, opens);
	}

	@Test
	public void homeTabShowsSeedAppsSignInEntryAndBadgesAndRedraws() throws Exception {
		ScreenMain m = main("zhangsan");
		AdapterView<?> grid = m.findViewById(R.id.gv_grid);
		waitFor(() -> position(grid, "通知公告") >= 0);
		for (String name : new String[] { "宝宝食谱", "摇一摇", "视频会议", "班级相册", "签到" }) {
			assertEquals(name, ((TextView) row(grid, name).findViewById(R.id.title)).getText().toString());
		}
		// The sign-in entry must get a drawable even though it is not one of the fetched apps.
		assertNotNull(((ImageView) row(grid, "签到").findViewById(R.id.icon)).getDrawable());
		// With no unread messages the badge is INVISIBLE, not GONE, so the cell keeps its layout.
		assertEquals(View.INVISIBLE, row(grid, "通知公告").findViewById(R.id.count_badge).getVisibility());

		// Stores a latest-chat record for uid 10001, then the IM-tag broadcast makes the grid
		// recount; the notice app's badge turning visible shows the grid picked up the stored
		// record.
		DatabaseControler.getInstance().updateLatestChat(1001, "1", "10001",
				new IM("1", "10001", 0, false, 0, false, IM.TYPE_PERSONAL, null, null, 0, 1000L));
		m.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_IM_TAG));
		waitFor(() -> row(grid, "通知公告").findViewById(R.id.count_badge).getVisibility() == View.VISIBLE);

		List<LAppModel> updated = new ArrayList<LAppModel>();
		// The replacement list holds a single app with a local server url; the trailing arguments
		// are passed as they stand.
		updated.add(new LAppModel("7", "成长档案", "", 1, "", 1, "http://127.0.0.1/lapp/7", "", 0, 0));
		AppConfig.getInstance().setLightList(updated);
		m.sendBroadcast(new Intent(MyApp.ACTION_UPDATE_LAPP));
		// Both conditions must hold at once: the new app is drawn and the earlier seed app is
		// gone, so the grid is rebuilt from the new list rather than appended to.
		waitFor(() -> position(grid, "成长档案") >= 0 && position(grid, "通知公告") < 0);
	}

	@Test
	public void tappedAppOpensItsScreenWithFilledUrl() throws Exception {
		ScreenMain m = main("zhangsan");
		AdapterView<?> grid = m.findViewById(R.id.gv_grid);
		waitFor(() -> position(grid, "视频会议") >= 0);
		// Clears earlier log lines so the token check below only covers logging done by the clicks
		// that follow.
		ShadowLog.reset();
		String token = MyApp.userInfo.getAuthToken();
		// The notice app opens FivePlusWebViewActivity, and its url extra must carry this user's
		// uid and current auth token.
		String url = click(m, grid, "通知公告", FivePlusWebViewActivity.class).getStringExtra("url");
		assertTrue(url, url.contains("uid=10001") && url.contains("auth_token=" + token));
		// changeURL fills a template that ends with an empty auth_token parameter, so the filled
		// url ends with the token; the other arguments are passed as they stand.
		assertTrue(URLUtils.changeURL("/lapp/page/1?app=1&auth_token=", "10001", "", token, false).endsWith(token));
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) { // the filled url, token and all, stays out of the log
			assertFalse(log.tag, String.valueOf(log.msg).contains(token));
		}
		assertTrue(click(m, grid, "摇一摇", ScreenShakeApp.class).getStringExtra("url").contains("uid=10001"));
		// The album entry starts an ACTION_VIEW intent on an app-scheme URI rather than a web
		// page.
		Intent view = click(m, grid, "班级相册", null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("fcc://fcc.app/album", view.getDataString());
		// The meeting app opens its native screen; nextStarted fails the test if no such start is
		// found.
		click(m, grid, "视频会议", ScreenMeetMain.class);
	}

	/** A user whose stored list is empty gets the list from the server. */
	@Test
	public void emptyStoredListIsFetched() throws Exception {
		login("zhangsan");
		// Clearing the list after login and reloading it from the database leaves the loader with
		// nothing stored.
		AppConfig.clearLightList();
		AppConfig.asyncGetLightAppListFromDB();
		// More than one entry rules out a list holding only the sign-in entry; the fetched list
		// must start with the notice app.
		waitFor(() -> AppConfig.getLightList() != null && AppConfig.getLightList().size() > 1);
		assertEquals("通知公告", AppConfig.getLightList().get(0).getLAppName());
	}

	@Test
	public void headerShowsChildrenForParentAndClassForTeacher() throws Exception {
		// This user is a parent with two children, so the header has two pages.
		ScreenMain m = main("chenma");
		ViewPager header = m.findViewById(R.id.vp_child);
		// The header is ready only when both pages exist and the first child is selected as
		// current.
		waitFor(() -> header.getAdapter().getCount() == 2 && "k01".equals(MyApp.currentChildId));
		View first = pageShowing(header, "陈小明");
		assertTrue(((TextView) first.findViewById(R.id.tv_age)).getText().toString().contains("岁"));
		// On the first page the left arrow is GONE and the right one shows; on the last page the
		// right arrow is GONE, as checked below.
		assertEquals(View.GONE, first.findViewById(R.id.imgleft_cld).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgright_cld).getVisibility());
		assertEquals("爸爸", ((TextView) first.findViewById(R.id.tv_parent2)).getText().toString());
		// A parent slot with nobody in it shows the add-new-parent text instead of a name.
		assertEquals(m.getString(R.string.add_new_parent), ((TextView) first.findViewById(R.id.tv_parent3)).getText().toString());
		first.findViewById(R.id.layout_child).performClick();
		assertTrue(nextStarted(m, ScreenWebBrowser.class).getStringExtra("url").contains("childdetail"));
		// Paging the header updates the global MyApp.currentChildId, here from k01 to k02.
		header.setCurrentItem(1);
		assertEquals("k02", MyApp.currentChildId);
		assertEquals(View.GONE, pageShowing(header, "陈小红").findViewById(R.id.imgright_cld).getVisibility());

		// Logs out before the second login in the same test so the teacher's session replaces the
		// parent's.
		LoginControler.getInstance().logOut();
		m = main("wanglaoshi");
		ViewPager teacher = m.findViewById(R.id.vp_child);
		// For a teacher the header page shows the teacher's name with the class name in the age
		// field, and tapping the picture opens the class detail page.
		waitFor(() -> pageShowing(teacher, "王老师") != null
				&& "大一班".equals(((TextView) pageShowing(teacher, "王老师").findViewById(R.id.tv_age)).getText().toString()));
		pageShowing(teacher, "王老师").findViewById(R.id.img_child).performClick();
		assertTrue(nextStarted(m, ScreenWebBrowser.class).getStringExtra("url").contains("classdetail"));
	}

	/** The header page whose name text is name, or null. */
	private static View pageShowing(ViewPager pager, String name) {
		// Searches only the pages the pager has created as child views, not the adapter, and
		// returns null when no created page shows name.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (name.equals(((TextView) page.findViewById(R.id.tv_children)).getText().toString())) {
				return page;
			}
		}
		return null;
	}

	/** The light app's own back end pushes a message to the user through the stand-in. */
	private static void push(String title, String url) throws Exception {
		// The push goes over plain HTTP to the test server's /lapp/push path, as the app's back
		// end would send it.
		HttpURLConnection c = (HttpURLConnection) new URL(TestMyApp.server().getBaseUrl() + "/lapp/push").openConnection();
		c.setDoOutput(true);
		// Title and url are URL-encoded as UTF-8 so non-ASCII titles and the url's own ? and &
		// stay single form values.
		c.getOutputStream().write(("appid=1&uids=10001&title=" + URLEncoder.encode(title, "UTF-8") + "&url="
				+ URLEncoder.encode(url, "UTF-8")).getBytes("UTF-8"));
		// Any reply other than 200 fails the test here, before any waiting on the app side.
		assertEquals(200, c.getResponseCode());
	}

	/** Pushed light-app messages are counted on both tabs, listed, notified and cleared by opening. */
	@Test
	public void lightAppMessagesAreCountedListedNotifiedAndClearedByOpening() throws Exception {
		ScreenMain m = main("zhangsan");
		AdapterView<?> grid = m.findViewById(R.id.gv_grid);
		waitFor(() -> position(grid, "通知公告") >= 0);
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the polling lambdas pass the found intent back out, because
		// captured locals must be effectively final.
		Intent[] page = new Intent[1];
		// The pushed url carries empty uid and auth_token values for the app to fill in.
		push("运动会通知", "/lapp/page/1?notice=1&uid=&auth_token=");
		waitFor(() -> { // the notification of a single message opens its own url, filled once
			Notification n = shadowOf(nm).getNotification(GlobalNotificationControler.LAPP_NOTIGY_ID);
			page[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			return page[0] != null;
		});
		// For a single message, the notification's saved intent opens the pushed url with uid
		// 10001 and the user's token filled in once each.
		assertTrue(page[0].getStringExtra("url").endsWith(
				"/lapp/page/1?notice=1&uid=10001&auth_token=" + MyApp.userInfo.getAuthToken()));
		push("放假通知", "/lapp/page/1?notice=2&uid=&auth_token=");
		TextView badge = (TextView) m.findViewById(R.id.message_tab).findViewById(R.id.count_badge);
		// After two pushes, both the grid model's unread count for the notice app and the
		// messages-tab badge text read 2.
		waitFor(() -> ((LAppModel) grid.getAdapter().getItem(position(grid, "通知公告"))).getUnreadNum() == 2
				&& "2".equals(badge.getText().toString()));
		assertEquals(View.VISIBLE, row(grid, "通知公告").findViewById(R.id.count_badge).getVisibility());
		waitFor(() -> { // the notification of the second message opens the app's own page
			Notification n = shadowOf(nm).getNotification(GlobalNotificationControler.LAPP_NOTIGY_ID);
			page[0] = n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
			return page[0] != null && page[0].getStringExtra("url").contains("/lapp/page/1?app=1&uid=10001");
		});
		// With two messages, the notification targets ScreenWebBrowser on the app's own page
		// instead of either pushed url.
		assertEquals(ScreenWebBrowser.class.getName(), page[0].getComponent().getClassName());

		m.findViewById(R.id.message_tab).performClick();
		ListView chats = (ListView) m.findViewById(R.id.message_list);
		// Both messages fold into a single row for the notice app.
		waitFor(() -> chats.getCount() == 1);
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("通知公告", ((TextView) row.findViewById(R.id.chat_name)).getText().toString());
		// The row shows the title of the later push as its newest text.
		assertEquals("放假通知", ((TextView) row.findViewById(R.id.chat_newest)).getText().toString());
		chats.performItemClick(null, 0, 0);
		// The started browser intent is built into a live activity so that the app's page is
		// showing while the counts clear and the next push arrives.
		ActivityController<ScreenWebBrowser> opened = Robolectric.buildActivity(ScreenWebBrowser.class,
				nextStarted(m, ScreenWebBrowser.class)).setup();
		waitFor(() -> badge.getVisibility() == View.GONE);
		// The database count of unread app messages for uid 10001 drops to 0 once the page is
		// open.
		assertEquals(0, DatabaseControler.getInstance().getAllAppNotRead("10001"));

		// while the app's page shows, a new message is counted without a notification
		nm.cancelAll();
		push("开学通知", "/lapp/page/1?notice=3&uid=&auth_token=");
		waitFor(() -> "1".equals(badge.getText().toString()));
		opened.pause();
		// After the third push the tab badge reads 1, but the notification lookup must come back
		// null even once the page is paused.
		assertNull(shadowOf(nm).getNotification(GlobalNotificationControler.LAPP_NOTIGY_ID));
	}

	@Test
	public void synergyFragmentInMainListsAndOpensAppsAndMenu() throws Exception {
		ScreenMain m = main("zhangsan");
		// SynergyFragment reads the shared AppConfig list, so the test waits for more than the
		// sign-in entry before adding it.
		waitFor(() -> AppConfig.getLightList() != null && AppConfig.getLightList().size() > 1);
		SynergyFragment synergy = SynergyFragment.newInstance();
		// The fragment is added on top of ScreenMain's content so that its menu button can reach
		// ScreenMain's sliding menu.
		m.getSupportFragmentManager().beginTransaction().add(android.R.id.content, synergy).commitNow();
		ListView list = synergy.getView().findViewById(R.id.my_school_list);
		assertEquals("通知公告", ((TextView) row(list, "通知公告").findViewById(R.id.text)).getText().toString());
		// Apps opened from this list get the same filled url as from the home grid.
		assertTrue(click(m, list, "宝宝食谱", FivePlusWebViewActivity.class).getStringExtra("url").contains("uid=10001"));
		click(m, list, "视频会议", ScreenMeetMain.class);
		synergy.getView().findViewById(R.id.me_button).performClick();
		assertTrue(m.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void headerPagesAndRecycledGridCellsShowTheirOwnEntries() throws Exception {
		ScreenMain m = main("zhangsan");
		// The header adapter is driven directly with a bare ViewPager as container; position 1
		// must show the second name.
		View second = (View) new LappGridHeaderAdapter(m, Arrays.asList("张三", "李四")).instantiateItem(new ViewPager(m), 1);
		assertEquals("李四", ((TextView) second.findViewById(R.id.tv_children)).getText().toString());

		List<LAppModel> apps = new ArrayList<LAppModel>();
		// The first app's icon is a remote url on the test server, so drawing its cell starts a
		// download; the second entry's icon field is passed as it stands.
		apps.add(new LAppModel("7", "成长档案", "", 1, TestMyApp.server().getBaseUrl() + "/icons/7.png", 1, "http://127.0.0.1/lapp/7", "", 0, 0));
		apps.add(new LAppModel("-1", "签到", "", 0, "2130838240", 1, "fcc://fcc.app/openwith", "", 0, 0));
		TableGridAdapter grid = new TableGridAdapter(m, apps);
		View cell = grid.getView(0, null, null); // its remote icon starts loading
		grid.getView(1, cell, null); // the cell is reused for the local icon
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);
		Drawable local = icon.getDrawable();
		// Thirty rounds of idling the main looper and sleeping 50 ms give about 1.5 s for the
		// remote icon to finish; the reused cell must still hold the local drawable object
		// afterwards.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertSame(local, icon.getDrawable());
	}

	@Test
	public void synergyListIsSwappedOnTheMainThread() throws Exception {
		ScreenMain m = main("zhangsan");
		waitFor(() -> AppConfig.getLightList() != null && AppConfig.getLightList().size() > 1);
		SynergyFragment synergy = SynergyFragment.newInstance();
		// Built before the fragment is attached, so the view is first drawn from this one-entry
		// list.
		List<LAppModel> placeholder = new ArrayList<LAppModel>(); // the sign-in entry only
		placeholder.add(new LAppModel("-1", "签到", "", 0, "2130838240", 1, "fcc://fcc.app/openwith", "", 0, 0));
		// Sets the private field by reflection, by name, so renaming the field breaks this test.
		ReflectionHelpers.setField(synergy, "mySchoolItem", placeholder);
		m.getSupportFragmentManager().beginTransaction().add(android.R.id.content, synergy).commitNow();
		ListView list = synergy.getView().findViewById(R.id.my_school_list);
		// Called on the test thread, not the main thread; the checks below look at what happens to
		// the field before the main looper runs.
		synergy.handleBroadCast(MyApp.ACTION_USERLOGINSUCCESS);
		for (int i = 0; i < 30; i++) { // until the main thread runs, the adapter keeps the list the view was told of
			Thread.sleep(50);
			// Identity check: the field must still be the same list object, not merely a list with
			// equal contents.
			assertSame(placeholder, ReflectionHelpers.getField(synergy, "mySchoolItem"));
		}
		// Once the main looper runs, the view shows the full list of more than one entry.
		waitFor(() -> list.getCount() > 1);
	}
}
