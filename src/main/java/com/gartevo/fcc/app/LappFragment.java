/*
 * Displays the light-app table for one home tab. The table is built once and the root view is
 * reused when the view is recreated; the list comes from AppConfig and is redrawn when ScreenMain
 * forwards update broadcasts. Unread counts are filled in on a background executor, and person
 * info fetched from the server fills the table header. Clicking an item opens a meeting screen, a
 * deep link, or a web or shake screen, depending on the app's call type.
 */
package com.gartevo.fcc.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.meet.ScreenMeetMain;
import com.gartevo.fcc.app.meet.ScreenMeeting;
import com.gartevo.fcc.app.webbrowser.fiveplus.FivePlusWebViewActivity;
import com.gartevo.fcc.core.AppConfig;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.URLUtils;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galrazo.fccinterface.FcController;
import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.FcResultHandler;
import com.galrazo.fccinterface.model.PersonInfo;
import com.galrazo.fccinterface.net.RequestListener;
import com.galrazo.library.model.LAppModel;

import java.util.List;

/**
 * 首页标签：以TableViewLayout显示AppConfig中的轻应用（多列时为表格，带个人信息表头），点击打开对应界面
 */
public class LappFragment extends Fragment {
	private static final String ARG_TAB_ID = "tabId";
	private static final String ARG_TITLE = "title";
	private static final String ARG_COLUMNS = "columns";

	private View rootView;
	private ImageView meButton;
	private TableViewLayout tableViewLayout;
	private List<LAppModel> lappList;
	private PersonInfo personInfo;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static LappFragment newInstance(int tabId, String title, int columns) {
		LappFragment fragment = new LappFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TAB_ID, tabId);
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_COLUMNS, columns);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept in the fragment; when the view is created again it is detached
		// from its old parent and returned instead of being inflated anew.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_lapp, container, false);
			((TextView) rootView.findViewById(R.id.tv_title)).setText(getArguments().getString(ARG_TITLE));
			meButton = (ImageView) rootView.findViewById(R.id.me_button);
			meButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SlidingFragmentActivity) getActivity()).getSlidingMenu().showMenu();
				}
			});
			tableViewLayout = new TableViewLayout(getActivity(),
					(LinearLayout) rootView.findViewById(R.id.ll_table_layout));
			tableViewLayout.setColumnsNum(getArguments().getInt(ARG_COLUMNS));
			tableViewLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only LAppModel items open anything; any other item type is ignored.
					Object item = parent.getItemAtPosition(position);
					if (item instanceof LAppModel) {
						openLightApp((LAppModel) item);
					}
				}
			});
			refreshList();
			if (LoginControler.checkIsElggLogin()) {
				// Without login only the cached list is shown.
				AppConfig.asyncGetLAppList();
				getPersonInfo();
			}
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		// Runs on every view creation, so a reused root still shows the current icon.
		ScreenMain.updateUserIcon(meButton);
		return rootView;
	}

	/** 按轻应用类型打开：会议、fcc://链接、摇一摇应用或网页应用 */
	private void openLightApp(LAppModel app) {
		// Call type 0 opens the meeting list, or the running meeting when MyApp.globalmeet is set;
		// types other than 0 and 1 do nothing.
		if (app.getLApp_Call_Type() == 0) {
			startActivity(new Intent(getActivity(), MyApp.globalmeet == null ? ScreenMeetMain.class : ScreenMeeting.class));
		} else if (app.getLApp_Call_Type() == 1) {
			String url = app.getLAppURL();
			if (url.contains("fcc://")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return;
			}
			Intent intent = new Intent(getActivity(), url.contains("&nativemoethod=shake")
					? ScreenShakeApp.class : FivePlusWebViewActivity.class);
			// URLUtils.changeURL is passed the app URL together with the user's uid, eguid, auth
			// token and current child id, and its result is what the page loads.
			intent.putExtra("url", URLUtils.changeURL(url, MyApp.userInfo.getUid(), MyApp.userInfo.getEguid(),
					MyApp.userInfo.getAuthToken(), "", "", MyApp.currentChildId, false));
			intent.putExtra("lappID", app.getLAppID() + "");
			intent.putExtra("title", "");
			startActivity(intent);
		}
	}

	/** 重新读取AppConfig中的列表并显示，再刷新未读数 */
	private void refreshList() {
		if (tableViewLayout == null) {
			return;
		}
		lappList = AppConfig.getLightList();
		if (lappList == null) {
			// A null list starts an asynchronous load from the database, and the table is given
			// null for now.
			AppConfig.asyncGetLightAppListFromDB();
		}
		tableViewLayout.setDataList(lappList);
		tableViewLayout.show();
		updateUnreadNum();
	}

	/** 后台读取各轻应用的未读数（类型为应用id+1000），完成后重绘 */
	private void updateUnreadNum() {
		// Keeps the list so that the background result can be compared with lappList later.
		final List<LAppModel> list = lappList;
		if (list == null || !LoginControler.checkIsElggLogin()) {
			return;
		}
		final String uid = MyApp.userInfo.getUid();
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				for (LAppModel app : list) {
					// An id of -1 is skipped; ids that are not numbers are logged and their count
					// is left unchanged. For id 7 the type looked up is 1007.
					if (!"-1".equals(app.getLAppID())) {
						try {
							app.setUnreadNum(DatabaseControler.getInstance().getAllAppNotRead(uid,
									Integer.parseInt(app.getLAppID()) + 1000));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Redraws only if refreshList has not replaced the list in the meantime; the
				// counts were written into the models of the list kept above.
				if (tableViewLayout != null && list == lappList) {
					tableViewLayout.notifyDataSetChanged(list);
				}
			}
		}.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
	}

	/** 从fcc接口获取个人信息（家长、教职工、教师、园长），显示在表头 */
	private void getPersonInfo() {
		FcController.asyncGetPersonInfo(MyApp.userInfo.getUid(), MyApp.userInfo.getAuthToken(), new RequestListener() {
			@Override
			public void onComplete(String result) {
				try {
					final PersonInfo info = FcResultHandler.analysisPersonInfo(result);
					// The listener may run off the main thread, so the UI update is posted to the
					// main-looper handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (info != null) {
								personInfo = info;
								refreshHeader();
							}
						}
					});
				} catch (FcException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(FcException e) {
				e.printStackTrace();
			}
		});
	}

	private void refreshHeader() {
		// Header updates apply only when the table's show type is 1.
		if (tableViewLayout == null || tableViewLayout.getShowType() != 1) {
			return;
		}
		if (personInfo != null) {
			tableViewLayout.setPersonInfo(personInfo);
		} else {
			// Without fetched info the table refreshes its header by itself.
			tableViewLayout.refreshHeader();
		}
	}

	/**
	 * 处理主界面转来的广播
	 */
	public void handleBroadCast(String action) {
		if (MyApp.ACTION_USERLOGINSUCCESS.equals(action)) {
			// A new login discards the previous user's info before reloading the list, the apps
			// and the header data.
			personInfo = null;
			refreshList();
			AppConfig.asyncGetLAppList();
			getPersonInfo();
		} else if (MyApp.ACTION_UPDATE_LAPP.equals(action)) {
			refreshList();
		} else if (ScreenMain.IS_MEETING.equals(action) || MyApp.ACTION_UPDATE_MEET_END.equals(action)) {
			if (tableViewLayout != null) {
				tableViewLayout.notifyDataSetChanged(lappList);
			}
		} else if (MyApp.ACTION_UPDATE_USERICON.equals(action) || MyApp.ACTION_UPDATE_NICKNAME.equals(action)
				|| MyApp.ACTION_UPDATE_CONTACTS.equals(action) || MyApp.ACTION_FINISH_LOADING_CONTACTS.equals(action)) {
			ScreenMain.updateUserIcon(meButton);
			refreshHeader();
		} else if (MyApp.ACTION_UPDATE_PARENTS.equals(action)) {
			if (LoginControler.checkIsElggLogin()) {
				getPersonInfo();
			}
		} else if (MyApp.ACTION_NET_CONNECTED.equals(action)) {
			// On reconnect the remote list is fetched again only when it is missing or has at most
			// one entry.
			if (LoginControler.checkIsElggLogin() && (lappList == null || lappList.size() <= 1)) {
				AppConfig.asyncGetLAppList();
			}
		} else {
			// ScreenMain.UPDATE_ADAPTER及新消息、群组通知等：刷新未读数
			updateUnreadNum();
		}
	}
}
