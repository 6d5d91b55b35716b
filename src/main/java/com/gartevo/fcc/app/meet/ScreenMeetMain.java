/*
 * Starts a conference. The user picks attendees in ScreenGroupEnterpriseMemberPicker, and the
 * returned uids are resolved against the organization tree into MeetMemberModel entries. The start
 * button then asks MyApp.getIsoapControler() to create the meeting. On success the meeting and its
 * attendee list are stored in shared static state (MyApp.globalmeet and MeetMembersFactory) before
 * ScreenMeeting is started, because ScreenMeeting reads them in onCreate and closes when no
 * meeting is set.
 */
package com.gartevo.fcc.app.meet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.ScreenGroupEnterpriseMemberPicker;
import com.gartevo.fcc.core.Config;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.ConferenceInfo;
import com.gartevo.fcc.utils.MeetMembersFactory;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.MeetMemberModel;
import com.galrazo.library.utils.net.RequestListener;

import java.util.ArrayList;

/**
 * 发起会议：从通讯录选择参会人（最多Config.MAX_MEET_PICK_NUM人），向服务器创建会议后进入会议页面
 */
public class ScreenMeetMain extends Activity {

	/**
	 * Request code for the picker, also passed to it as the "startFor" extra.
	 */
	private static final int PICK_MEMBERS = 1;

	private final ArrayList<MeetMemberModel> members = new ArrayList<MeetMemberModel>();
	private ArrayAdapter<String> adapter;
	private View startButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_meet);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.meet_pick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScreenMeetMain.this, ScreenGroupEnterpriseMemberPicker.class);
				intent.putExtra("isCreateDisGroup", false);
				Bundle bundle = new Bundle();
				bundle.putInt("startFor", PICK_MEMBERS);
				bundle.putInt("MAX_GROUPMEMBERS_NUM", Config.MAX_MEET_PICK_NUM);
				intent.putExtras(bundle);
				startActivityForResult(intent, PICK_MEMBERS);
			}
		});
		startButton = findViewById(R.id.confirm);
		startButton.setEnabled(false);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createConference();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_MEMBERS || resultCode != RESULT_OK || data == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		ArrayList<String> uids = (ArrayList<String>) data.getSerializableExtra("dataList");
		// Each result replaces the previous selection rather than adding to it.
		members.clear();
		adapter.clear();
		if (uids != null) {
			for (String uid : uids) {
				// The cap is checked again here even though the picker gets the same limit. Uids
				// beyond it are dropped, with a toast.
				if (members.size() >= Config.MAX_MEET_PICK_NUM) {
					Toast.makeText(this, getString(R.string.meet_max_members, Config.MAX_MEET_PICK_NUM),
							Toast.LENGTH_SHORT).show();
					break;
				}
				Contacts c = GlobalOrganizationManager.searchContactsByUid(MyApp.root_org, uid);
				// Uids not found under MyApp.root_org are skipped without notice, so the list can
				// end up shorter than the returned uids.
				if (c != null) {
					members.add(new MeetMemberModel(c.getUid(), c.getName(), c.getCentrexShortNum()));
					adapter.add(c.getName());
				}
			}
		}
		adapter.notifyDataSetChanged();
		startButton.setEnabled(!members.isEmpty());
	}

	private void createConference() {
		if (!LoginControler.checkIsElggLogin() || members.isEmpty()) {
			return;
		}
		// Disabled while the request is in flight to block a second submit; only the failure path
		// enables it again.
		startButton.setEnabled(false);
		String[] uids = new String[members.size()];
		for (int i = 0; i < uids.length; i++) {
			uids[i] = members.get(i).getUid();
		}
		// The conference is named after the current user, preferring the name on the contact
		// record.
		String confName = MyApp.userInfo.getUser() != null ? MyApp.userInfo.getUser().getName() : MyApp.userInfo.getName();
		MyApp.getIsoapControler().asyncCreateConference(confName, uids, new RequestListener() {
			@Override
			public void onComplete(String response) {
				try {
					Bundle result = MyApp.getIldapResultHandle().analysisCreateConference(response);
					if (result.getInt("success") == 1) {
						onCreated(result.getString("mid"), result.getString("confName"));
						return;
					}
				} catch (BaseException e) {
					e.printStackTrace();
				}
				// A reply without success == 1, or one that fails to parse, is handled like a
				// request error.
				onError(null);
			}

			@Override
			public void onError(BaseException e) {
				startButton.setEnabled(true);
				Toast.makeText(ScreenMeetMain.this, R.string.meet_create_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void onCreated(String mid, String confName) {
		MyApp.globalmeet = new ConferenceInfo(mid, confName);
		MeetMembersFactory.setMeetMemberList(members);
		Contacts me = MyApp.userInfo.getUser();
		MeetMembersFactory.setMaster(new MeetMemberModel(MyApp.userInfo.getUid(),
				me == null ? MyApp.userInfo.getName() : me.getName(), me == null ? null : me.getCentrexShortNum()));
		// ScreenMain is told a meeting is active before ScreenMeeting opens.
		sendBroadcast(new Intent(com.gartevo.fcc.app.ScreenMain.IS_MEETING));
		startActivity(new Intent(this, ScreenMeeting.class));
		finish();
	}
}
