/*
 * Robolectric tests that host ContactsFragment in a bare activity and read its list rows back as
 * plain text. The first test logs in, waits for uid 10001's group list to reach the database, and
 * checks the top level. It then opens a department, stars contact 10002 on a detail screen, passes
 * the favourites action to the fragment by hand, and types three search keys. The second test
 * builds a SearchResultAdapter directly and feeds a row drawn for a local phone contact back in as
 * the convertView for a group row. tearDown logs out after each test so one test's session does
 * not carry into the next.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.app.ScreenIMChatTest.login;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.SearchResultAdapter;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.ContactBeanSearchItem;
import com.gartevo.fcc.model.ContactSearchItem;
import com.gartevo.fcc.model.GroupSearchItem;
import com.gartevo.fcc.model.SearchResultModel;
import com.gartevo.fcc.utils.ContactBean;
import com.gartevo.fcc.utils.view.GeneralContactsListView;
import com.galrazo.library.model.Group;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The contacts tab lists departments, groups, members with presence, favourites and search matches. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

	/** Hosts the tab as ScreenMain's pager does. */
	public static class Host extends FragmentActivity {
		/**
		 * Kept on the host so a test can call the fragment's methods directly, as the favourites
		 * step does with handleBroadCast.
		 */
		ContactsFragment fragment;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			fragment = ContactsFragment.newInstance(this);
			// commitNow attaches the fragment synchronously, so its views exist as soon as setup()
			// returns and the activity's findViewById can reach them.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		}
	}

	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	/**
	 * Reads every adapter position, not just the visible ones, so assertions cover rows a real
	 * screen would need to scroll to.
	 */
	private static List<String> rows(ListView list) {
		List<String> res = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// convertView is null, so each getView call inflates a fresh row; the name and info
			// lookups read two separate inflations of the same position.
			TextView name = (TextView) a.getView(i, null, list).findViewById(R.id.contacts_item_name);
			TextView info = (TextView) a.getView(i, null, list).findViewById(R.id.contacts_item_info);
			// The empty string forces String concatenation of the two CharSequences: a member row
			// reads as name directly followed by presence text, and a row with empty info reads as
			// the bare name.
			res.add(name.getText() + "" + info.getText());
		}
		return res;
	}

	/** Types key into the search field and waits until the first match is the contact named expected. */
	private static void search(Host host, String key, final String expected) throws Exception {
		((EditText) host.findViewById(R.id.contacts_search)).setText(key);
		// Results are read from a separate search list, not the contacts list, and the first item
		// is cast to ContactSearchItem, so each key used here must put a contact match first.
		final ListView results = (ListView) host.findViewById(R.id.contacts_search_list);
		waitFor(() -> results.getAdapter().getCount() > 0
				&& expected.equals(((ContactSearchItem) results.getAdapter().getItem(0)).getContact().getName()));
	}

	@Test
	public void showsDepartmentsMembersFavouritesAndSearch() throws Exception {
		login("zhangsan");
		// The group list for uid 10001 fills in after login returns; waiting here means the top
		// level already holds departments and groups on the first read.
		waitFor(() -> !DatabaseControler.getInstance().getGroupList("10001").isEmpty());
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ListView list = (ListView) host.findViewById(R.id.contacts_list);
		List<String> top = rows(list);
		assertTrue(top.toString(), top.contains("行政部") && top.contains("教师组") && top.contains("家长")
				&& top.contains("大一班家长群"));

		// A department tap replaces the contents of the same ListView with its members, so rows()
		// is read again from the same list.
		list.performItemClick(null, top.indexOf("行政部"), 0);
		List<String> dept = rows(list);
		assertTrue(dept.toString(), dept.contains("张三在线") && dept.contains("李四离线"));

		// a favourite added on 李四's page
		Intent intent = new Intent(host, ScreenContactDetail.class);
		// The contact for uid 10002 is looked up in the organisation tree from MyApp.root_org and
		// passed to the detail screen as its CONTACT extra.
		intent.putExtra(FragmentContactDetail.CONTACT, GlobalOrganizationManager.searchContactsByUid(MyApp.root_org,
				"10002"));
		Robolectric.buildActivity(ScreenContactDetail.class, intent).setup().get().findViewById(R.id.iv_star)
				.performClick();
		// The fragment's handler is called directly with the favourites-update action instead of
		// relying on broadcast delivery between the two activities.
		host.fragment.handleBroadCast(new Intent(MyApp.ACTION_UPDATE_F_CONTACTS));
		list.performItemClick(null, 0, 0); // back to the top level
		top = rows(list);
		// Once a favourite exists, row 0 of the top level is the favourites heading and row 1 is
		// the starred contact with its presence text.
		assertEquals(host.getString(R.string.contacts_favourites), top.get(0));
		assertEquals("李四离线", top.get(1));

		// The three keys are a name character, a letter string and a digit string, and each call
		// waits for its own expected first match.
		search(host, "李", "李四");
		search(host, "wls", "王老师");
		search(host, "601", "张三");
	}

	@Test
	public void searchRowRecycledFromLocalContactForGroupShowsPictureIcon() throws Exception {
		login("zhangsan");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		ArrayList<SearchResultModel> data = new ArrayList<SearchResultModel>();
		// A ContactBeanSearchItem for a local phone contact goes first so its row is inflated
		// first; the numeric arguments are passed as they stand.
		data.add(new ContactBeanSearchItem(new ContactBean(1, "李老师", "13900000000"), 4, 0, 1));
		data.add(new GroupSearchItem(new Group("g1", 1), 2, 0, 0));
		GeneralContactsListView list = (GeneralContactsListView) host.findViewById(R.id.contacts_search_list);
		SearchResultAdapter adapter = new SearchResultAdapter(host, list, data, true, false);
		View row = adapter.getView(0, null, list);
		// Passing the contact row as convertView for the group row must return that same view, so
		// the adapter has to reset the icon state the contact left behind.
		assertSame(row, adapter.getView(1, row, list));
		// For the group, the picture icon shows while the round icon is hidden with INVISIBLE, not
		// GONE.
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_icon).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.circleViewIcon).getVisibility());
	}
}
