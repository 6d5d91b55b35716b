/*
 * Exercises ScreenGroupEnterpriseMemberPicker and GroupSubmit under Robolectric: picking members
 * from the department tree, creating a discussion group from them, and inviting people into an
 * existing group. Tests open the picker with its create flag and member maximum as extras. They
 * pick members by expanding a department and clicking a flat list position. They then check the
 * result intent, the started chat, the database, a contacts list and the server's view of the
 * group. Network work finishes on other threads, so results are polled with waitFor, and toasts
 * are found by scanning every toast shown so far. Each test ends logged out.
 */
package com.gartevo.fcc.app;

import static com.gartevo.fcc.app.ScreenIMChatTest.login;
import static com.gartevo.fcc.core.UiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.common.CommonEnterpriseMemberPickerListView;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.GlobalNotificationControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.TestMyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.GroupSubmit;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.GroupMember;
import com.galrazo.library.model.Organization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Members picked in the tree come back as uids; a discussion group made from them is
 * on the server with its members, its chat opens and the contacts tab lists it; each member's app is told. */
@RunWith(RobolectricTestRunner.class)
public class ScreenGroupEnterpriseMemberPickerTest {

	/**
	 * Logs out so the next test starts without this test's session.
	 */
	@After
	public void tearDown() {
		LoginControler.getInstance().logOut();
	}

	/**
	 * createGroup goes in isCreateDisGroup and chooses between creating a discussion group and
	 * returning the picked uids. max goes in MAX_GROUPMEMBERS_NUM.
	 */
	private static ScreenGroupEnterpriseMemberPicker open(boolean createGroup, int max) {
		Intent intent = new Intent(MyApp.getContext(), ScreenGroupEnterpriseMemberPicker.class);
		intent.putExtra("isCreateDisGroup", createGroup);
		intent.putExtra("MAX_GROUPMEMBERS_NUM", max);
		return Robolectric.buildActivity(ScreenGroupEnterpriseMemberPicker.class, intent).setup().get();
	}

	/** Expands the department (collapsing the others) and taps its member at index child. */
	private static void tapMember(ScreenGroupEnterpriseMemberPicker picker, String dept, int child) {
		CommonEnterpriseMemberPickerListView view = (CommonEnterpriseMemberPickerListView) picker
				.findViewById(R.id.contact_grouplist);
		ExpandableListView elv = view.getGroupList();
		List<Object> data = view.getOrgData();
		// Collapsing every entry first makes the flat positions predictable. If several
		// organizations share the name, the last one is used.
		int g = -1;
		for (int i = 0; i < data.size(); i++) {
			elv.collapseGroup(i);
			if (data.get(i) instanceof Organization && dept.equals(((Organization) data.get(i)).getName())) {
				g = i;
			}
		}
		elv.expandGroup(g);
		// With all other groups collapsed, positions 0 to g are group rows and the expanded
		// group's children follow, so child c sits at g + 1 + c. For example, with g = 2 and child
		// 1 the flat position is 4.
		int flat = g + 1 + child;
		// The row view comes from the adapter, so the click handler gets a real view for that
		// position.
		elv.performItemClick(elv.getAdapter().getView(flat, null, elv), flat, 0);
	}

	@Test
	public void pickedMembersReturnAsUidsWithinTheMaximum() throws Exception {
		login("zhangsan");
		ScreenGroupEnterpriseMemberPicker picker = open(false, 1);
		tapMember(picker, "行政部", 0); // 张三 is the user: not pickable
		tapMember(picker, "行政部", 1); // 李四
		tapMember(picker, "教师组", 0); // 王老师: over the maximum of 1
		picker.findViewById(R.id.ok_button).performClick();

		ShadowActivity shadow = shadowOf((Activity) picker);
		// Without createGroup the picker returns RESULT_OK, with the picked uids as a serializable
		// list under dataList.
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(Arrays.asList("10002"), shadow.getResultIntent().getExtras().getSerializable("dataList"));
	}

	@Test
	public void discussionGroupIsCreatedWithTheMembersAndItsChatOpens() throws Exception {
		login("zhangsan");
		ScreenGroupEnterpriseMemberPicker picker = open(true, 16);
		tapMember(picker, "行政部", 1); // 李四
		tapMember(picker, "教师组", 0); // 王老师
		picker.findViewById(R.id.ok_button).performClick();

		ShadowActivity shadow = shadowOf((Activity) picker);
		// Creating the group involves the server, so the start of the chat is awaited rather than
		// read at once.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent chat = shadow.getNextStartedActivity();
		assertEquals(ScreenIMChat.class.getName(), chat.getComponent().getClassName());
		// imType 1 is the value the group chat in ScreenIMChatTest is opened with, alongside a
		// group extra.
		assertEquals(1, chat.getIntExtra("imType", 0));
		final Group group = (Group) chat.getSerializableExtra("group");
		assertEquals(ScreenGroupMain.TYPE_DISCUSSION, group.getGroupType());
		assertTrue(picker.isFinishing());
		assertEquals(group.getId(), DatabaseControler.getInstance().getGroup(group.getId(), "10001").getId());
		// A contacts screen built after the group is created must list the new group's name in one
		// of its rows.
		ContactsFragmentTest.Host contacts = Robolectric.buildActivity(ContactsFragmentTest.Host.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.contacts_list);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.contacts_item_name);
			listed |= group.getName().equals(name.getText().toString());
		}
		assertTrue(listed);

		// on the server: the group exists and the two picked members were invited into it
		final List<String> uids = new ArrayList<String>();
		waitFor(() -> {
			// The list is cleared on each poll, so members seen in an earlier attempt do not
			// count.
			uids.clear();
			Group g = MyApp.getIelggResultHandle().analysisGetGroupInfo(MyApp.getIelggControler()
					.syncGetGroupInfo(group.getId(), MyApp.userInfo.getAuthToken()), group.getId());
			for (GroupMember m : g.getMembers()) {
				uids.add(m.getUid());
			}
			return uids.contains("10002") && uids.contains("10003");
		});

		// Each invited member's app stores and shows the notice, and lists the group
		for (String member : new String[] { "lisi", "wanglaoshi" }) {
			// Each invited member logs in in turn, and the logout first ends the previous user's
			// session.
			LoginControler.getInstance().logOut();
			login(member);
			ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
			NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
			// The invite notice arrives asynchronously. Its content intent is opened as
			// ScreenGroupNotify, whose first list item must name the inviter and the group.
			waitFor(() -> shadowOf(nm).getNotification(GlobalNotificationControler.GROUP_NOTIFY_ID) != null);
			Intent open = shadowOf(shadowOf(nm).getNotification(GlobalNotificationControler.GROUP_NOTIFY_ID).contentIntent)
					.getSavedIntent();
			ScreenGroupNotify notify = Robolectric.buildActivity(ScreenGroupNotify.class, open).setup().get();
			assertEquals("张三邀请你加入群组“" + group.getName() + "”",
					((ListView) notify.findViewById(R.id.group_notify_list)).getAdapter().getItem(0));
			// After switching to the contacts tab, the new group must appear in the member's list,
			// and the rows are rebuilt from the adapter on each poll.
			main.findViewById(R.id.contact_tab).performClick();
			ListView tab = (ListView) main.findViewById(R.id.contacts_list);
			waitFor(() -> {
				for (int i = 0; i < tab.getAdapter().getCount(); i++) {
					View row = tab.getAdapter().getView(i, null, tab);
					if (group.getName().equals(((TextView) row.findViewById(R.id.contacts_item_name)).getText().toString())) {
						return true;
					}
				}
				return false;
			});
		}
	}

	/** Whether a toast with this text was shown (GroupSubmit's toasts carry an icon and a text view). */
	private static boolean toasted(String text) {
		// Scans every toast shown so far, not only the latest, so an earlier toast still counts
		// after a later one. It iterates over a copy of that list.
		for (Toast t : new ArrayList<Toast>(shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())) {
			if (text.equals(((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void inviteIntoAGroupAsksForLoginOrTellsSuccess() throws Exception {
		ScreenGroupEnterpriseMemberPicker picker = open(false, 16);
		Group group = new Group("g1", 1);
		// With nobody logged in, submitResult shows the login prompt at once, so it is asserted
		// without waiting.
		new GroupSubmit(picker, null, group, Arrays.asList("10002")).submitResult(false);
		assertTrue(toasted("请先登录"));
		login("zhangsan");
		// Once logged in, the same invite of 10002 into g1 goes to the server, and its success
		// toast is awaited.
		new GroupSubmit(picker, null, group, Arrays.asList("10002")).submitResult(false);
		waitFor(() -> toasted("向新群组成员发送邀请成功"));
	}

	/** A create that failed (token expired) can be tapped again; an invite into the new group that fails (the member
	 * has left the school) is told, and the request's thread ends. */
	@Test
	public void failedCreateCanBeRetriedAndFailedInviteIsTold() throws Exception {
		login("zhangsan");
		ScreenGroupEnterpriseMemberPicker picker = open(true, 16);
		GroupMember left = new GroupMember();
		left.setUid("10099");
		left.setName("赵六");
		// GroupSubmit gets a member list holding uid 10099 and no group, so submitResult(true)
		// creates a discussion group and then invites that uid.
		GroupSubmit submit = new GroupSubmit(picker, Arrays.asList(left), null, Arrays.asList("10099"));
		String token = MyApp.userInfo.getAuthToken();
		// Expiring the current token on the TestMyApp server makes the first create fail. The wait
		// also requires MyApp to hold a different token afterwards.
		TestMyApp.server().expireToken(token);
		submit.submitResult(true);
		waitFor(() -> toasted("创建讨论组失败") && !token.equals(MyApp.userInfo.getAuthToken()));
		// The same GroupSubmit is submitted again: the create now goes through, and the invite of
		// 10099 fails with its own toast.
		submit.submitResult(true);
		waitFor(() -> toasted("添加讨论组成员失败"));
		// This wait holds until no live thread's stack has a GroupSubmit frame, so the request
		// threads have all ended.
		waitFor(() -> Thread.getAllStackTraces().values().stream()
				.noneMatch(trace -> Arrays.toString(trace).contains(GroupSubmit.class.getName())));
	}
}
