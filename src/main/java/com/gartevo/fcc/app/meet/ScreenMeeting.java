/*
 * Shows the conference held in MyApp.globalmeet and tracks which attendees are present, using
 * status messages. These arrive as ACTION_MEETING_STATUS broadcasts after the screen subscribes to
 * the meeting's MQTT topic. The receiver refills the present list and either redraws the member
 * list or ends the meeting. endMeeting clears the shared meeting state and broadcasts the end. It
 * is reached both from the end button and from any status that is not running.
 */
package com.gartevo.fcc.app.meet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.ScreenMain;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.mqtt.MessageManager;
import com.gartevo.fcc.utils.MeetMembersFactory;
import com.galrazo.library.model.MeetMemberModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议页面：会议名、参会人及其是否在会，状态来自MQTT主题/conf/{mid}/status；结束会议
 */
public class ScreenMeeting extends Activity {

	private ArrayAdapter<String> adapter;
	private TextView stateView;
	private final List<String> present = new ArrayList<String>();

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Status for any other meeting id, or arriving after the meeting was cleared, is
			// ignored.
			if (MyApp.globalmeet == null || !MyApp.globalmeet.getId().equals(intent.getStringExtra("mid"))) {
				return;
			}
			present.clear();
			try {
				JSONArray uids = new JSONObject(intent.getStringExtra("json")).optJSONArray("members");
				// A missing "members" array leaves nobody marked present. A parse error keeps only
				// the uids read before it.
				for (int i = 0; uids != null && i < uids.length(); i++) {
					present.add(uids.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any status other than 1, including a missing one, ends the meeting on this device.
			if (intent.getIntExtra("status", 0) == 1) {
				stateView.setText(R.string.meet_state_running);
				showMembers();
			} else {
				endMeeting();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_meet);
		// Without a current meeting the screen closes before it registers the receiver, and
		// onDestroy relies on that.
		if (MyApp.globalmeet == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.title)).setText(MyApp.globalmeet.getConfName());
		stateView = (TextView) findViewById(R.id.meet_state);
		findViewById(R.id.meet_pick).setVisibility(View.GONE);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.lv_list)).setAdapter(adapter);
		showMembers();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView end = (TextView) findViewById(R.id.confirm);
		end.setText(R.string.meet_end);
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endMeeting();
			}
		});
		IntentFilter filter = new IntentFilter(MessageManager.ACTION_MEETING_STATUS);
		// From API 33 on, a runtime receiver must state whether it is exported. NOT_EXPORTED keeps
		// it to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// 订阅会议状态（服务器保留最新状态，订阅后即收到）
		if (MyApp.mClient != null) {
			MyApp.mClient.subMeetingTopic(MyApp.globalmeet.getId());
		}
	}

	/** 主持人与参会人，在会的标出 */
	private void showMembers() {
		adapter.clear();
		List<MeetMemberModel> all = new ArrayList<MeetMemberModel>();
		// The master is listed first, and a ✓ marks uids named in the latest status.
		if (MeetMembersFactory.getMaster() != null) {
			all.add(MeetMembersFactory.getMaster());
		}
		all.addAll(MeetMembersFactory.getMeetMemberList());
		for (MeetMemberModel m : all) {
			adapter.add(m.getName() + (present.contains(m.getUid()) ? " ✓" : ""));
		}
		adapter.notifyDataSetChanged();
	}

	/** 结束会议：取消订阅，通知服务器，清除会议 */
	private void endMeeting() {
		if (MyApp.globalmeet != null) {
			if (MyApp.mClient != null) {
				MyApp.mClient.unSubMeetingTopic(MyApp.globalmeet.getId());
			}
			ScreenMain.conferFinish();
			MeetMembersFactory.clearMeetMemberList();
			MeetMembersFactory.clearMaster();
			sendBroadcast(new Intent(MyApp.ACTION_UPDATE_MEET_END));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// adapter is set only after the early-finish check, so a non-null adapter means the
		// receiver was registered. Unregistering a receiver that was never registered would throw.
		if (adapter != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
