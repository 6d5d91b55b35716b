/*
 * Runs the main screen after login: three tab pages (home, messages, contacts) in a ViewPager
 * under a bottom tab bar, plus a sliding side menu showing the current user's icon, name, phone
 * and signature. onCreate sends the user back to the splash screen when the linphone manager is
 * not yet instantiated. Otherwise init checks the login, resolves the user's Contacts record,
 * registers a broadcast receiver and a linphone call listener, then builds the tabs and pages. The
 * receiver passes app broadcasts to the three fragments by fixed list index and refreshes the
 * unread badges. The static helpers conferFinish, exit, updateUserIcon and updateInfoSign work
 * only on the global MyApp state, and onDestroy removes the receiver and listener that init added.
 */
package com.gartevo.fcc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.MyFragmentPagerAdapter;
import com.gartevo.fcc.app.meet.ScreenMeeting;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.LocationContactUndateService;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.core.NativeService;
import com.gartevo.fcc.download.UpdateManager;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.mqtt.NotifyMessageManager;
import com.gartevo.fcc.utils.dialog.CustomListDialog;
import com.gartevo.fcc.utils.view.CustomDialog;
import com.gartevo.fcc.utils.view.PopMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lanfea.circleicon.CircleIcon;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.SipInfo;
import com.galrazo.library.utils.CommonFunction;
import com.galrazo.library.utils.FileUtils;
import com.galrazo.library.utils.net.RequestListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The fragment list is built in a fixed order (0 LappFragment, 1 MessageFragment, 2
 * ContactsFragment) that matches tabViewIdArray. The receiver, the unread counter and the
 * double-tap handler all cast by these indexes, so the two orders must change together.
 */
public class ScreenMain extends SlidingFragmentActivity {
	/**
	 * Custom action registered in the receiver's filter and handled in the same branch as
	 * ACTION_UPDATE_MEET_END.
	 */
	public final static String IS_MEETING = "IS_MEETING";
	/**
	 * Passed to LappFragment.handleBroadCast by setMessageUnreadCount just before a new unread
	 * count starts.
	 */
	public static final String UPDATE_ADAPTER = "update adapter";
	public static final int ACTION_NONE = 0;// 没有动作
	public static final int ACTION_RESTORE_LAST_STATE = 1;// 还原到上一次的状态
	public static final int ACTION_SHOW_AVSCREEN = 2;// 来电界面
	public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;// 内容共享
	public static final int ACTION_SHOW_SMS = 4;// 显示了短信键盘
	public static final int ACTION_SHOW_CHAT_SCREEN = 5;// 显示聊天对话界面

	public static final int DIALOG_LISTVIEW = 0;// 以ListView形式显示的Dialog
	public static final int DIALOG_ADD = 1;// 新建一个ListView
	/**
	 * Request code checked in onActivityResult: a RESULT_OK reply with this code runs init again.
	 */
	private static final int RC_SPLASH = 0;
	/**
	 * The position in this array is the tab index used everywhere. Its length of 3 is compared
	 * with the fragment count before each fragment is cast.
	 */
	private int[] tabViewIdArray = new int[] { R.id.me_tab, R.id.message_tab,
			R.id.contact_tab };
	/**
	 * Unselected icons, by tab index. resetTabBackground hard-codes the selected icons separately.
	 */
	private int[] mImageViewArray = new int[] {
			R.drawable.tabicon_home_normal, R.drawable.tabicon_msg_nor,
			R.drawable.tabicon_contact_nor };
	private int[] mTabTextArray = new int[] { R.string.discover,
			R.string.message, R.string.address_book };
	/**
	 * Copied into MyApp.currentTab so a new instance of this screen can reopen the same page.
	 * handleMessageButtonDoubleClick acts only while it is 1.
	 */
	private int currentTab = 0;
	/**
	 * Bound to the thread that builds the activity. logout uses it to post its toast after the
	 * current work finishes.
	 */
	private Handler handler = new Handler();
	private BroadcastReceiver broadcastReceiver;
	private LinearLayout user_ll;
	private TextView user_name_tv;
	private ImageView user_name_iv;
	private TextView user_signature_tv;
	/**
	 * Guards against overlapping unread counts. It is set before the background task starts and
	 * cleared in onPostExecute, so calls made while a count is running are dropped, not queued.
	 */
	private volatile boolean isGetMessageUnreadNum = false;

	private static final int SIGN_MODIFY = 1;
	private String sign;
	/**
	 * Read once, when the class loads. It is shown whenever the user's record has no signature.
	 */
	private static final String DEFAULT_SIGN = MyApp
			.getStringResources(R.string.Enjoy_myself_on_my_zone);
	/**
	 * Created on the first camera or album choice. onActivityResult passes photo results to it
	 * only if it exists.
	 */
	private CropPhoto cropPhoto;
	private String temporaryPhotoName = "temporary.jpg";
	/**
	 * Written inside the crop callback and read right after that call returns in onActivityResult.
	 */
	private File file;
	private String signmodify = null;
	/**
	 * Shared by the side menu's logout popup and showLogOutDialog, so whichever dialog opened last
	 * is the one held here.
	 */
	private Dialog dialog;

	private BadgeView messageBadgeView;// 消息界面的Badge
	public BadgeView contactsBadgeView;// 好友页面的Badge
	private ProgressDialog progressDialog;
    private static String TAG=ScreenMain.class.getCanonicalName();
	/**
	 * Stops a second icon upload while one is still running. It is cleared in onPostExecute.
	 */
	private volatile boolean isUploading = false;
	private BadgeView meetBadgeView;// 会议界面的Badge
	/**
	 * The order sets the popup positions: 0 takes a photo, 1 picks from the album.
	 */
	private String[] items = { MyApp.getStringResources(R.string.chat_camera),
			MyApp.getStringResources(R.string.Select_from_album) };
	/**
	 * Static, and replaced each time initSlidingMenu runs. The long-press handler always shows the
	 * most recently built menu.
	 */
	public static PopMenu popMenu;

	private ViewPager viewPager;
	private MyFragmentPagerAdapter viewsAdapter;
	/**
	 * Held so onDestroy can remove the same instance that init added to the linphone core.
	 */
	private LinphoneCoreListenerBase listener;// linphone事件监听

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "ScreenMain onCreate");
		// The contact update service is started before the linphone check, so it runs even when
		// this screen immediately redirects to the splash screen.
		Intent intent = new Intent(ScreenMain.this,
				LocationContactUndateService.class);
		startService(intent);//启动自动更新通讯录服务
		super.onCreate(savedInstanceState);
		if (!LinphoneManager.isInstanciated()) {//全局上下文是否初始化
			finish();//没有当前主界面会跳转到启动界面进行初始化
			// The splash screen is started with this screen's own intent, re-targeted, so its
			// extras go along.
			startActivity(getIntent().setClass(this, ScreenSplash.class));
		} else {
			// A window feature must be requested before setContentView, so this order is fixed.
			requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
			setContentView(R.layout.screen_main);//加载布局文件
			init();//初始化

		}
	}

	/**
	 * The crash report user id is the login name joined to the display name by a comma. With no
	 * display name the comma is left out, and with no user record the unknown_user string is used.
	 */
	private void initBugly() {
		Context context = getApplicationContext();
		// 初始化Bugly
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", MyApp.buglyisDebug);

		if (MyApp.userInfo != null && MyApp.userInfo.getUser() != null) {
			String nickname = "";
			if (MyApp.userInfo.getUser() != null
					&& MyApp.userInfo.getUser().getName() != null) {
				nickname = "," + MyApp.userInfo.getUser().getName();
			}
			CrashReport.setUserId(MyApp.userInfo.getName() + nickname);
		} else {
			CrashReport.setUserId(getResources().getString(
					R.string.unknown_user));
		}
	}

	/**
	 * The menu is rebuilt each time it opens. It has a single item, id 1, labelled exit-meeting
	 * while MyApp.globalmeet is set and plain exit otherwise.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (MyApp.globalmeet != null) {
			menu.clear();
			menu.add(0, 1, 0, R.string.exit_meeting);
		} else {
			menu.clear();
			menu.add(0, 1, 0, R.string.exit);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Item 1 ends the current meeting first, if there is one, and in both cases exits the
			// whole app.
			if (MyApp.globalmeet != null) {
				conferFinish();
				exit(ScreenMain.this);
			} else {
				exit(ScreenMain.this);
			}

			break;

		default:

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	/**
	 * initSlidingMenu runs first because it binds the user views that onResume and the receiver
	 * update later.
	 */
	private void init() {
		Log.d(TAG, "ScreenMain init");
		initSlidingMenu();//初始化 左滑页面
		// 获取每天开始的和结束免打扰时间
		ConfigControler.getInstance().getUnDisturbStartTime();// 禁止提示音起始时间
		ConfigControler.getInstance().getUnDisturbEndTime();
		// While this screen is in front, the volume keys adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		// 判断当前elgg是否登录过，如果确定没有登录需要进行自动登录
		if (!LoginControler.checkIsElggLogin()) {
			LoginControler.getInstance().autoLogin(
					new LoginControler.RegistSipHandler());
		}
		if (LoginControler.checkIsElggLogin()) {
			String uid = MyApp.userInfo.getUid();
			Contacts currentUser = null;
			// The in-memory organization tree is searched when it is loaded; otherwise the record
			// comes from the database, with the uid passed as both arguments. A null result is
			// stored as is.
			if (MyApp.root_org != null) {
				currentUser = GlobalOrganizationManager.searchContactsByUid(
						MyApp.root_org, uid);
			} else {
				currentUser = DatabaseControler.getInstance().getContactsInfo(
						uid, uid);
			}
			MyApp.userInfo.setUser(currentUser);
			// The receiver is registered before initViewPaper. Broadcasts can therefore arrive
			// while viewsAdapter is still null, which is why most branches check the fragment list
			// first.
			onRegist();//注册广播
			// 来电时打开通话页面（onDestroy中移除）
			listener = new LinphoneCoreListenerBase() {
				@Override
				public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
					// Only the IncomingReceived state opens the call screen; every other call
					// state is ignored here.
					if (state == LinphoneCall.State.IncomingReceived) {
						startActivity(new Intent(ScreenMain.this, ScreenCall.class));
					}
				}
			};
			LinphoneManager.getLc().addListener(listener);
			initTab();//初始化tab及未读信息提示框
			initViewPaper();//初始化主界面视图
			// Restores the last tab. onTabSelect is needed for non-zero tabs because setTabContent
			// styles tab 0 as selected by default.
			if (MyApp.currentTab != 0) {
				viewPager.setCurrentItem(MyApp.currentTab);
				onTabSelect(MyApp.currentTab);
			} else {
				viewPager.setCurrentItem(0);
			}
			// 检查版本更新
			UpdateManager.checkAppUpdate(this);
		} else {
			Intent intent = new Intent(this, ScreenLogin.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断当前linphone是否已经启动
		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this,
					NativeService.class));
		}

		setMessageUnreadCount();
		updateUserIcon(user_name_iv);
		updateInfoSign(user_signature_tv);
	}

	/**
	 * Counts ASCII digits (codes 48 to 57) and returns false only when the string mixes digits
	 * with other characters. For example "123" gives true, "abc" gives true (no digits at all) and
	 * "a1" gives false. A null argument throws.
	 */
	private boolean isOnlyNumber(String strnew_password) {
		int szCount = 0;
		int newpasswordCount = strnew_password.length();

		for (int i = 0; i < strnew_password.length(); i++) {
			char c = strnew_password.charAt(i);
			if (c >= 48 && c <= 57) {
				// c是数字
				szCount++;
			}
		}
		if (szCount != 0 && newpasswordCount != szCount) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 加载当前用户头像
	 * 
	 * @param user_Icon
	 *            ImageView 或 CircleIcon
	 */
	public static void updateUserIcon(Object user_Icon) {
		// Does nothing without a logged-in user record and uid. A missing icon path is first
		// filled in from the uid, then the load is routed by view type; any other type, including
		// null, is ignored.
		if (MyApp.userInfo != null) {
			Contacts contacts = MyApp.userInfo.getUser();
			if (contacts != null && contacts.getUid() != null) {
				if (TextUtils.isEmpty(contacts.getIconPath())) {
					contacts.setIconPath(LDAPControler
							.createUserIconPath(contacts.getUid()));
				}

				if (user_Icon instanceof ImageView)
					LDAPControler.getInstance().asyncGetUserIcon(
							contacts.getUid(), contacts.getIconPath(),
							(ImageView) user_Icon);
				else if (user_Icon instanceof CircleIcon)
					LDAPControler.getInstance().asyncGetUserIcon(
							contacts.getUid(), contacts.getIconPath(),
							(CircleIcon) user_Icon);
			}
		}
	}

	/**
	 * Shows the user's signature, or DEFAULT_SIGN when it is empty. Without a user record or uid
	 * the text view is left unchanged.
	 */
	public static void updateInfoSign(TextView user_signature_tv) {
		Contacts contacts = null;
		if (MyApp.userInfo != null) {
			contacts = MyApp.userInfo.getUser();
		}
		if (contacts != null && contacts.getUid() != null
				&& !TextUtils.isEmpty(contacts.getSign())) {
			if (user_signature_tv != null) {
				user_signature_tv.setText(contacts.getSign());
			}
		} else if (contacts != null && contacts.getUid() != null
				&& (contacts.getSign() == null || contacts.getSign() == "" || TextUtils
						.isEmpty(contacts.getSign()))) {
			if (user_signature_tv != null) {
				user_signature_tv.setText(DEFAULT_SIGN);
			}
		}
	}

	/**
	 * 注册广播
	 */
	public void onRegist() {
		// Each branch matches one action and forwards it to the fragments that use it, some of
		// which take the action string and others the whole intent.
		broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.e(TAG,"ScreenMain onReceive()|"+action);
				// The list stays null until initViewPaper has built the adapter.
				ArrayList<Fragment> fragmentArray = null;
				if (viewsAdapter != null) {
					fragmentArray = viewsAdapter.getFragmentsList();
				}
				if (MyApp.ACTION_USERLOGINSUCCESS.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray != null) {
							if (fragmentArray.size() == tabViewIdArray.length) {
								setMessageUnreadCount();
								LappFragment lappFragment = (LappFragment) fragmentArray.get(0);
								lappFragment.handleBroadCast(action);
								MessageFragment messaegFragment = (MessageFragment) fragmentArray.get(1);
								messaegFragment.handleBroadCast(action);
								ContactsFragment contactsFragment = (ContactsFragment) fragmentArray.get(2);
								contactsFragment.handleBroadCast(intent);
							}
						}
					}
				} else if (MyApp.ACTION_USERLOGOUTSUCCESS.equals(action)) {//退出
					// logout sends this action with no isLogout extra. When this screen triggers a
					// logout itself, it therefore receives its own broadcast and simply finishes.
					boolean isLogout = intent.getBooleanExtra("isLogout", false);
					if (isLogout) {
						logout(3);
					} else {
						finish();
					}
				} else if (MyApp.ACTION_USERLOGOUTMUSTSUCCESS.equals(action)) {
					// A forced logout ends any meeting, then logout(2) shows the "info changed"
					// toast and restarts this screen on top of the task.
					conferFinish();
					logout(2);
				} else if (MyApp.ACTION_RECEIVEWEIXIN.equals(action)) {//刷新未读数
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							setMessageUnreadCount();
							MessageFragment messaegFragment = (MessageFragment) fragmentArray
									.get(1);
							messaegFragment.handleBroadCast(action);
							LappFragment lappFragment =(LappFragment) fragmentArray.get(0);
							lappFragment.handleBroadCast(action);

						}
					}
				} else if (MyApp.ACTION_UPDATE_IM_TAG.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							setMessageUnreadCount();
							MessageFragment messaegFragment = (MessageFragment) fragmentArray
									.get(1);
							messaegFragment.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_UPDATE_PRESENCE.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
									.get(2);
							contactsFragment.handleBroadCast(intent);
						}
					}
				} else if (MyApp.ACTION_GROUP_DELETED.equals(action)) {

					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							setMessageUnreadCount();
							MessageFragment messaegFragment = (MessageFragment) fragmentArray
									.get(1);
							messaegFragment.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_UPDATE_CONTACTS.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							MessageFragment messaegFragment = (MessageFragment) fragmentArray.get(1);
							messaegFragment.handleBroadCast(action);
							ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
									.get(2);
							contactsFragment.handleBroadCast(intent);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_FINISH_LOADING_CONTACTS.equals(action)) {// 通讯录加载完成
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
									.get(2);						
							contactsFragment.handleBroadCast(intent);
							// The contacts badge is always hidden once loading ends. The message
							// badge is hidden only when the success extra is 1, and a missing
							// extra counts as 0.
							contactsBadgeView.setVisibility(View.GONE);
							int success=intent.getIntExtra("success", 0);
							if(success==1)messageBadgeView.setVisibility(View.GONE);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_OUTSYN_CONTACTS.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
									.get(2);
							contactsFragment.handleBroadCast(intent);
						}
					}
				} else if (MyApp.ACTION_NEW_GROUP_NOTIFY.equals(action)) {
					// 处理通知
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							setMessageUnreadCount();
							MessageFragment messaegFragment = (MessageFragment) fragmentArray
									.get(1);
							messaegFragment.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				}
				else if(action.equals(IS_MEETING)||action.equals(MyApp.ACTION_UPDATE_MEET_END)){
					// 处理通知
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							setMessageUnreadCount();
							MessageFragment messaegFragment = (MessageFragment) fragmentArray
									.get(1);
							messaegFragment.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				}else if (MyApp.ACTION_UPDATE_SIGN.equals(action)) {
					updateInfoSign(user_signature_tv);
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
									.get(2);
							contactsFragment.handleBroadCast(intent);
						}
					}
				} else if (MyApp.ACTION_NET_CONNECTED.equals(action)) {// 网络已连接
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							MessageFragment messageFragmen = (MessageFragment) fragmentArray
									.get(1);
							messageFragmen.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_NET_DISCONNECTED.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							MessageFragment messageFragmen = (MessageFragment) fragmentArray
									.get(1);
							messageFragmen.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_MQTT_CONNECT_EVENT.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							MessageFragment messageFragmen = (MessageFragment) fragmentArray
									.get(1);
							messageFragmen.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_UPDATE_MEET_CREATE.equals(action)) {// 自动会议
					// The meeting screen is started from the application context, so
					// FLAG_ACTIVITY_NEW_TASK is required. SINGLE_TOP reuses an instance already on
					// top.
					Intent it1 = new Intent(context, ScreenMeeting.class);
					it1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(it1);
				} else if (MyApp.ACTION_UPDATE_USERICON.equals(action)) {
					// 重新获取本地头像，刷新联系人
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							MessageFragment messageFragment = (MessageFragment) fragmentArray
									.get(1);
							messageFragment.handleBroadCast(action);
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);

						}
					}
					// Runs even when the fragments are not ready, so the side menu icon is
					// refreshed in every case.
					updateUserIcon(user_name_iv);
				} else if (MyApp.ACTION_START_UPDATE_CONTACTS.equals(action)) {

					ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
							.get(2);
					contactsFragment.handleBroadCast(intent);
				} else if (MyApp.ACTION_UPDATE_F_CONTACTS.equals(action)) {
					ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
							.get(2);
					contactsFragment.handleBroadCast(intent);
				} else if (MyApp.ACTION_UPDATE_GROUP_LIST.equals(action)) {
					ContactsFragment contactsFragment = (ContactsFragment) fragmentArray
							.get(2);
					contactsFragment.handleBroadCast(intent);
				} else if (MyApp.ACTION_UPDATE_LAPP.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							LappFragment lappFragment = (LappFragment) fragmentArray
									.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_UPDATE_LOCALCONTACT.equals(action)) {
					// 此处不做处理
				} else if (MyApp.ACTION_UPDATE_PARENTS.equals(action)) {
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							LappFragment lappFragment = (LappFragment) fragmentArray.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				} else if (MyApp.ACTION_UPDATE_NICKNAME.equals(action)) {
					// The side menu name is updated first and does not depend on the fragment
					// list.
					Contacts contacts = MyApp.userInfo.getUser();
					if(contacts != null){
						user_name_tv.setText(contacts.getName());
					}
					if (fragmentArray != null) {
						if (fragmentArray.size() == tabViewIdArray.length) {
							LappFragment lappFragment = (LappFragment) fragmentArray.get(0);
							lappFragment.handleBroadCast(action);
						}
					}
				}
			}
		};
		// Each action added here must also have a branch in onReceive above, or it is delivered
		// and silently ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_USERLOGINSUCCESS);
		filter.addAction(MyApp.ACTION_USERLOGOUTSUCCESS);
		filter.addAction(MyApp.ACTION_USERLOGOUTMUSTSUCCESS);
		filter.addAction(MyApp.ACTION_RECEIVEWEIXIN);
		filter.addAction(MyApp.ACTION_UPDATE_IM_TAG);
		filter.addAction(MyApp.ACTION_UPDATE_PRESENCE);
		filter.addAction(MyApp.ACTION_UPDATE_CONTACTS);
		filter.addAction(MyApp.ACTION_OUTSYN_CONTACTS);
		filter.addAction(MyApp.ACTION_NEW_GROUP_NOTIFY);
		filter.addAction(MyApp.ACTION_UPDATE_SIGN);
		filter.addAction(MyApp.ACTION_NET_CONNECTED);
		filter.addAction(MyApp.ACTION_NET_DISCONNECTED);
		filter.addAction(MyApp.ACTION_MQTT_CONNECT_EVENT);
		filter.addAction(MyApp.ACTION_UPDATE_MEET_CREATE);
		filter.addAction(MyApp.ACTION_UPDATE_USERICON);
		filter.addAction(MyApp.ACTION_START_UPDATE_CONTACTS);
		filter.addAction(MyApp.ACTION_UPDATE_F_CONTACTS);
		filter.addAction(MyApp.ACTION_UPDATE_GROUP_LIST);
		filter.addAction(MyApp.ACTION_FINISH_LOADING_CONTACTS);
		filter.addAction(MyApp.ACTION_UPDATE_LAPP);
		filter.addAction(MyApp.ACTION_UPDATE_LOCALCONTACT);
		filter.addAction(MyApp.ACTION_UPDATE_MEET_END);
		filter.addAction(IS_MEETING);
		filter.addAction(MyApp.ACTION_UPDATE_PARENTS);
		filter.addAction(MyApp.ACTION_UPDATE_NICKNAME);
		// Android 14 refuses a receiver of the app's own actions registered without an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter);
		}
	}

	/**
	 * 初始化侧滑
	 */
	private void initSlidingMenu() {

		// Loads the side menu layout; the lookups that follow resolve inside it.
		setBehindContentView(R.layout.screen_main_menu);
		user_ll = (LinearLayout) findViewById(R.id.user_ll);
		user_name_iv = (ImageView) findViewById(R.id.user_name_iv);
		user_name_tv = (TextView) findViewById(R.id.user_name_tv);
		final TextView userPhoneTv = (TextView) findViewById(R.id.user_phone_tv);
		user_signature_tv = (TextView) findViewById(R.id.user_signature_tv);
		RelativeLayout sign_out_rl = (RelativeLayout) findViewById(R.id.sign_out_rl);
		RelativeLayout mycomputer_rl = (RelativeLayout) findViewById(R.id.mycomputer_rl);
		RelativeLayout feedback_rl = (RelativeLayout) findViewById(R.id.feedback_rl);
		RelativeLayout password_reset_rl = (RelativeLayout) findViewById(R.id.password_reset_rl);
		RelativeLayout settings_rl = (RelativeLayout) findViewById(R.id.settings_rl);

		// These four views share onClickListener, which opens the contact detail screen for the
		// current user.
		user_ll.setOnClickListener(onClickListener);
		user_name_tv.setOnClickListener(onClickListener);
		userPhoneTv.setOnClickListener(onClickListener);
		user_name_iv.setOnClickListener(onClickListener);
		// 长按头像：拍照或从相册选取新头像
		user_name_iv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				popMenu.showAsDropDown(v);
				return true;
			}
		});

		// 头像点击
		popMenu = new PopMenu(this);
		popMenu.changeData(Arrays.asList(items), null);
		popMenu.setOnPopupWindowClickListener(new PopMenu.OnPopupWindowClickListener() {
			@Override
			public void onPopupWindowItemClick(int position) {
				// Both options create cropPhoto lazily. Its result comes back through
				// onActivityResult with CropPhoto's request codes.
				switch (position) {
				case 0:// 相机
					if (null == cropPhoto) {
						cropPhoto = new CropPhoto(ScreenMain.this);
					}
					cropPhoto.takePhoto();
					break;
				case 1:// 图库
					if (null == cropPhoto) {
						cropPhoto = new CropPhoto(ScreenMain.this);
					}
					cropPhoto.pickPhoto();
					break;
				}
			}
		});

		// 意见反馈
		feedback_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent0 = new Intent(ScreenMain.this,
						ScreenAboutus.class);
				startActivity(intent0);
			}
		});
		// 我的电脑
		mycomputer_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the chat screen with the logged-in user's own record as the conversation
				// partner.
				Contacts currentFriend = MyApp.userInfo.getUser();
				if (currentFriend != null && MyApp.userInfo != null
						&& MyApp.userInfo.getUser() != null) {
					Intent intent = new Intent(ScreenMain.this,
							ScreenIMChat.class);
					intent.putExtra("currentFriend", currentFriend);
					startActivity(intent);
				}
			}
		});
		// 个性签名
		user_signature_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intents = new Intent(ScreenMain.this,
						ScreenMainMenuSignature.class);
				Contacts contacts = MyApp.userInfo.getUser();
				if (contacts != null) {// without the user's record the last known signature is offered
					sign = contacts.getSign();
				}
				intents.putExtra("contacts", contacts);
				intents.putExtra("UserSign", sign);
				// The edited signature returns through onActivityResult under SIGN_MODIFY.
				startActivityForResult(intents, SIGN_MODIFY);
			}
		});

		// 密码重置
		password_reset_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intents = new Intent(ScreenMain.this,
						ScreenMainPasswordReset.class);
				startActivity(intents);
			}
		});

		// 系统设置
		settings_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScreenMain.this,
						ScreenSystemSettings.class);
				startActivity(intent);
			}
		});

		// 注销
		sign_out_rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no active meeting the prefix is empty and the confirmation shows only the
				// log-off question; during a meeting the meeting notice is placed in front of it.
				String meetinfo = "";
				if (MyApp.globalmeet != null) {
					meetinfo = getResources().getString(
							R.string.meet_sign_out_notify);
				}
				final String mi = meetinfo;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ScreenMain.this);
				// The dialog is shown before its window content is replaced with the logout_item
				// layout. The two row views are then looked up in that window.
				dialog = builder.create();
				dialog.show();
				Window window = dialog.getWindow();
				// 居中显示
				window.setGravity(Gravity.CENTER);
				// 设置窗口内容为xml文件
				window.setContentView(R.layout.logout_item);
				LinearLayout logout = (LinearLayout) window
						.findViewById(R.id.logout_account);
				logout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						CustomDialog.Builder CB = new CustomDialog.Builder(
								ScreenMain.this);
						CB.setMessage(mi
								+ getResources().getString(
										R.string.Do_you_want_to_log_in));
						CB.setTitle(getResources().getString(R.string.log_off));
						CB.setPositiveButton(
								getResources().getString(R.string.determine),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// conferFinish sends a finish request only when a meeting
										// is valid, but it always clears MyApp.globalmeet before
										// the logout.
										conferFinish();
										logout(3);
									}
								});
						CB.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						CB.show();
					}
				});

				LinearLayout close_softWare = (LinearLayout) window
						.findViewById(R.id.close_software);
				close_softWare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (MyApp.globalmeet != null) {
							conferFinish();
							exit(ScreenMain.this);
						} else {
							exit(ScreenMain.this);
						}

					}
				});

			}
		});

		// Menu setup: a resource offset and shadow, a behind-scroll scale of 0.25 and a fade of
		// 0.35. The full-screen touch mode set here is switched per page in onPageSelected.
		getSlidingMenu().setSlidingEnabled(true);
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setFadeEnabled(true);
		sm.setBehindScrollScale((float) 0.25);
		sm.setFadeDegree((float) 0.35);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBackgroundResource(R.drawable.img_frame_background);
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// Refreshes on every open, so changes made on other screens appear without
				// restarting this one.
				if (MyApp.userInfo != null) {
					final String uid = MyApp.userInfo.getUid();
					final String iconPath = LDAPControler
							.createUserIconPath(uid);
					LDAPControler.getInstance().asyncGetUserIcon(uid, iconPath,
							user_name_iv);
					final Contacts contacts = MyApp.userInfo.getUser();

					if (contacts != null) {

						user_name_tv.setText(contacts.getName());

						String mobileNum = contacts.getMobileNum();
						String mum = "";
						// A number longer than 7 characters is grouped 3-4-rest, so "12345678901"
						// becomes "123 4567 8901". A number of 7 or fewer characters, or an empty
						// one, shows an empty string.
						if (!TextUtils.isEmpty(mobileNum)
								&& mobileNum.length() > 7) {
							mum = mobileNum.subSequence(0, 3) + " "
									+ mobileNum.subSequence(3, 7) + " "
									+ mobileNum.substring(7);
						}
						userPhoneTv.setText(mum);

						if (contacts.getSign() != null
								&& !TextUtils.isEmpty(contacts.getSign())
								&& contacts.getSign() != "") {
							sign = contacts.getSign();
							user_signature_tv.setText(sign);
						} else {
							user_signature_tv.setText(DEFAULT_SIGN);
						}
					} else {
						// With no user record yet, the lookup runs off the main thread: the
						// organization tree first, then the database. onPostExecute stores and
						// shows the result only if it has a name and userInfo still exists.
						new AsyncTask<Object, Object, Contacts>() {

							@Override
							protected Contacts doInBackground(Object... params) {
								Contacts con = null;
								if (uid != null && !TextUtils.isEmpty(uid)) {
									if (MyApp.root_org != null) {
										con = GlobalOrganizationManager
												.searchContactsByUid(
														MyApp.root_org, uid);
									}

									if (con == null) {
										con = DatabaseControler.getInstance()
												.getContactsInfo(uid, uid);
									}
								}
								return con;
							}

							@Override
							protected void onPostExecute(Contacts result) {
								if (result != null && result.getName() != null) {
									if (MyApp.userInfo != null) {
										MyApp.userInfo.setUser(result);
										user_name_tv.setVisibility(View.VISIBLE);
										user_name_tv.setText(result.getName());
										if (result.getSign() != null
												&& !TextUtils.isEmpty(result
														.getSign())
												&& result.getSign() != "") {
											sign = result.getSign();
											user_signature_tv.setText(sign);
										} else {
											user_signature_tv
													.setText(DEFAULT_SIGN);
										}
									}
								}
							}
						}
								.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
					}
				}
			}
		});

	}

	/**
	 * 初始化底部的三个主页,并给其添加点击事件
	 */
	private void initTab() {
		// Binds each tab root by its position in tabViewIdArray, which becomes the index passed to
		// setTabContent.
		for (int i = 0; i < tabViewIdArray.length; i++) {
			setTabContent(findViewById(tabViewIdArray[i]), i);
		}
	}

	/**
	 * 初始化底部tab
	 * 
	 * @param view
	 *            tab的根布局
	 * @param index
	 *            每个tab的标识
	 */
	private void setTabContent(View view, int index) {
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		TextView tvText = (TextView) view.findViewById(R.id.tv_text);
		// Tab 0 starts in the selected look and carries the meet badge. Tab 2 holds the contacts
		// badge and tab 1 the message badge, all hidden at first.
		if (index == 0) {
			imageView.setBackgroundResource(R.drawable.tabicon_home_selected);
			tvText.setText(mTabTextArray[index]);
			tvText.setTextColor(getResources().getColor(R.color.text_press));
			// 初始化三个tab的徽标
			meetBadgeView = (BadgeView) view.findViewById(R.id.count_badge);
			meetBadgeView.setVisibility(View.GONE);
		} else if (index == 2) {
			imageView.setBackgroundResource(mImageViewArray[index]);
			tvText.setText(mTabTextArray[index]);
			contactsBadgeView = (BadgeView) view.findViewById(R.id.count_badge);
			contactsBadgeView.setVisibility(View.GONE);
		} else if (index == 1) {
			imageView.setBackgroundResource(mImageViewArray[index]);
			tvText.setText(mTabTextArray[index]);
			messageBadgeView = (BadgeView) view.findViewById(R.id.count_badge);
			messageBadgeView.setVisibility(View.GONE);
			// Tab 1 gets a touch listener for double taps in addition to the click listener below.
			// That touch listener returns false, so single clicks still reach the click listener.
			view.setOnTouchListener(new OnDoubleClickListener(
					new OnDoubleClickCallback() {
						@Override
						public void onDoubleClick() {
							handleMessageButtonDoubleClick();
						}
					}));
		}

		// 给底部的三个按钮添加监听
		view.setOnClickListener(new MyOnClickListener(index));
	}

	/**
	 * Cases 0 and 1 fall through to case 2, so all three tabs call onTabSelect with their own
	 * index.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {


			switch (index) {
			case 0:// 首页

			case 1:// 消息

			case 2:// 通讯录
				onTabSelect(index);
				break;
			}

		}
	}

	/**
	 * 设置当前tab，即改变当前tab的选中状态，并显示该tab页内容
	 * 
	 * @param fragmentTabHostIndex
	 *            各个tab的下标值
	 */
	public void onTabSelect(int fragmentTabHostIndex) {
		// Indexes of 3 or more are ignored; there is no check for negative values.
		if (fragmentTabHostIndex < tabViewIdArray.length) {
			resetTabBackground(fragmentTabHostIndex);
			currentTab = fragmentTabHostIndex;
			MyApp.currentTab=currentTab;
			// Switches without animation. This fires onPageSelected, which calls onTabSelect again
			// with the same page; that second setCurrentItem asks for the current item, which
			// ViewPager does not report again, so the two calls do not loop.
			viewPager.setCurrentItem(fragmentTabHostIndex, false);
		}
	}

	// 重置三个导航键的背景图片
	private void resetTabBackground(int index) {
		// Every tab is first reset to its normal icon and the minor text colour. Only the chosen
		// index then gets its selected icon and the press colour.
		View view = findViewById(tabViewIdArray[index]);
		ImageView img = (ImageView) view.findViewById(R.id.image);
		TextView tvText = (TextView) view.findViewById(R.id.tv_text);
		for (int i = 0; i < tabViewIdArray.length; i++) {
			View tempView = findViewById(tabViewIdArray[i]);
			ImageView tempImg = (ImageView) tempView.findViewById(R.id.image);
			TextView tempTvText = (TextView) tempView
					.findViewById(R.id.tv_text);
			if (i == 0) {
				tempImg.setBackgroundResource(mImageViewArray[0]);
			} else if (i == 1) {
				tempImg.setBackgroundResource(mImageViewArray[1]);
			} else if (i == 2) {
				tempImg.setBackgroundResource(mImageViewArray[2]);
			}
			tempTvText.setTextColor(getResources().getColor(R.color.text_minor));
		}

		switch (index) {
		case 0:
			img.setBackgroundResource(R.drawable.tabicon_home_selected);
			break;
		case 1:
			img.setBackgroundResource(R.drawable.tabicon_msg_selected);
			break;
		case 2:
			img.setBackgroundResource(R.drawable.tabicon_contact_selected);
			break;
		}
		tvText.setTextColor(getResources().getColor(R.color.text_press));
	}

	/**
	 * 初始化各页fragment
	 */
	private void initViewPaper() {
		// Runs at most once per activity instance, because the adapter is built only while
		// viewsAdapter is null.
		if (null == viewPager) {
			viewPager = (ViewPager) findViewById(R.id.view_pager);
		}
		if (viewsAdapter == null) {
			ArrayList<Fragment> fragmentArray;
			FragmentManager fm = getSupportFragmentManager();
			// After a recreation the FragmentManager may hold restored fragments. They are removed
			// so that the adapter list holds the only live instances, which the index casts depend
			// on.
			ArrayList<Fragment> fragmentArray1 = new ArrayList<Fragment>(fm
					.getFragments());
			if (fragmentArray1 != null) {
				// 移除已恢复的旧fragment
				FragmentTransaction transaction = fm.beginTransaction();
				for (Fragment fragment : fragmentArray1) {
					if (fragment != null) {
						transaction.remove(fragment);
						transaction.detach(fragment);
					}
				}
				transaction.commit();
				Fragment lappFragment = LappFragment.newInstance(19002, "首页",
						3);
				Fragment messageFragment = MessageFragment.newInstance();
				Fragment contactsFragment = ContactsFragment
						.newInstance(this);
				fragmentArray = new ArrayList<Fragment>();
				fragmentArray.add(lappFragment);
				fragmentArray.add(messageFragment);
				fragmentArray.add(contactsFragment);

			} else {
				fragmentArray = new ArrayList<Fragment>();
				Fragment lappFragment = LappFragment.newInstance(19002, "首页",
						3);
				Fragment messageFragment = MessageFragment.newInstance();
				Fragment contactsFragment = ContactsFragment
						.newInstance(this);
				fragmentArray.add(lappFragment);
				fragmentArray.add(messageFragment);
				fragmentArray.add(contactsFragment);

			}
			// The adapter holds this exact list, and getFragmentsList later returns it for the
			// receiver and the badge code.
			viewsAdapter = new MyFragmentPagerAdapter(fm, fragmentArray);
			viewPager.setAdapter(viewsAdapter);
			viewsAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(0);
			// Registered last, so the setCurrentItem(0) above does not go through onTabSelect.
			viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		}
	}

	/**
	 * 各个页面的切换的监听
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		public MyOnPageChangeListener() {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int picBedx, float percent, int arg2) {

		}

		@Override
		public void onPageSelected(int page) {// 当前显示的fragment page的下标
			Log.d(TAG, "The tab's index is: " + page);
			// The side menu can be dragged open only on the first page. On the other pages,
			// horizontal drags go to the ViewPager instead of opening the menu.
			if(page == 0){
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			}else{
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			}
			onTabSelect(page);
		}

	}

	/**
	 * 获取消息界面未读消息的个数
	 */
	public void setMessageUnreadCount() {
		// Only one count runs at a time. When logged out, both badges are simply hidden.
		if (LoginControler.checkIsElggLogin()) {
			if (!isGetMessageUnreadNum) {
				isGetMessageUnreadNum = true;
				// 调用公共号页面刷新 update adapter
				if (viewsAdapter != null) {
					// The home page is told to refresh on the main thread before the background
					// count starts.
					LappFragment lappFragment = (LappFragment) viewsAdapter
							.getFragmentsList().get(0);
					lappFragment.handleBroadCast(UPDATE_ADAPTER);
				}
				new AsyncTask<Object, Object, Integer>() {
					@Override
					protected Integer doInBackground(Object... params) {
						int result = 0;
						if (MyApp.userInfo != null
								&& MyApp.userInfo.getUid() != null) {
							String loginUid = MyApp.userInfo.getUid();
							result = DatabaseControler.getInstance()
									.getAllNotReadCount(loginUid);
							int lappUnreadCount = 0;
							lappUnreadCount = DatabaseControler.getInstance()
									.getAllAppNotRead(loginUid);
							// 公共号有未读时用负数标记
							if (lappUnreadCount > 0) {
								// A negative result marks unread app messages. With 5 unread
								// messages and 2 app messages the result is -5: the badge shows 5
								// and the meet badge appears. With 0 messages and 3 app messages,
								// 0 - 0 is still 0, so both badges hide.
								result = 0 - result;
							}
						}
						return result;
					}

					@Override
					protected void onPostExecute(Integer result) {
						// Cleared before the badges change, so the next call can start a fresh
						// count.
						isGetMessageUnreadNum = false;
						if (result > 0) {
							if (messageBadgeView != null) {
								messageBadgeView.setVisibility(View.VISIBLE);
								messageBadgeView.setText(String.valueOf(Math
										.abs(result)));
							}
							if (meetBadgeView != null) {
								meetBadgeView.setVisibility(View.GONE);
							}
						} else if (result < 0) {// 公共号有未读
							if (messageBadgeView != null) {
								messageBadgeView.setVisibility(View.VISIBLE);
								messageBadgeView.setText(String.valueOf(Math
										.abs(result)));
							}
							if (meetBadgeView != null) {

								displayMeetingTip(TIP_MEET);
							}
						} else {
							if (messageBadgeView != null) {

								messageBadgeView.setVisibility(View.GONE);
							}
							if (meetBadgeView != null) {

								meetBadgeView.setVisibility(View.GONE);
							}
						}
					}
				}
						.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
			}
		} else {
			if (messageBadgeView != null) {

				messageBadgeView.setVisibility(View.GONE);
			}
			if (meetBadgeView != null) {

				meetBadgeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Values for the side argument of displayMeetingTip.
	 */
	static final int TIP_MEET = 0;
	static final int TIP_CONTACT = 1;

	/**
	 * 设置会议和个人tab的标志
	 */
	public void displayMeetingTip(int side) {
		BadgeView badgeView = null;
		boolean isTip = false;
		if (side == TIP_MEET) {
			badgeView = meetBadgeView;
			isTip = true;
		} else if (side == TIP_CONTACT) {
			badgeView = contactsBadgeView;
			isTip = true;
		}

		if (badgeView != null) {
			if (isTip) {
				badgeView.setVisibility(View.VISIBLE);
			} else {
				badgeView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 通知服务器结束会议
	 */
	public static void conferFinish() {
		// The finish request is sent only when the user is logged in and has SIP info, and the
		// meeting has an id and a name other than "" or "0". Both callbacks ignore the server's
		// answer.
		if (LoginControler.checkIsElggLogin()) {
			SipInfo mysipinfo = null;
			if (MyApp.userInfo.getSipInfo() != null) {
				mysipinfo = MyApp.userInfo.getSipInfo();
			}
			if (mysipinfo != null
					&& MyApp.globalmeet != null
					&& MyApp.globalmeet.getConfName() != null
					&& !MyApp.globalmeet.getConfName().equals("")
					&& !MyApp.globalmeet.getConfName().equals("0")
					&& MyApp.globalmeet.getId() != null) {
				String phoneNum = (MyApp.userInfo.getUser() != null ? MyApp.userInfo.getUser().getMobileNum() : null) + ":"
						+ mysipinfo.getNumber();
				MyApp.getIsoapControler().asyncConferDelorFinish(
						MyApp.globalmeet.getId(), new RequestListener() {

							@Override
							public void onError(BaseException e) {

							}

							@Override
							public void onComplete(String response) {
							}
						});
			}
		}
		// Cleared in every case, whether or not a request was sent, and without waiting for the
		// reply.
		MyApp.globalmeet = null;

	}

	/**
	 * Mode 1 restarts this screen with no toast. Mode 2 shows the info-changed toast and restarts
	 * this screen. Any other mode, such as 0 or 3, shows the log-off toast and opens the login
	 * screen.
	 */
	private void logout(final int isForeceLeave) {
		LoginControler.getInstance().logOut();
		// This screen's own receiver catches the broadcast and, with no isLogout extra, finishes
		// the screen.
		sendBroadcast(new Intent(MyApp.ACTION_USERLOGOUTSUCCESS));
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (isForeceLeave != 1) {
					if (isForeceLeave == 2) {
						Toast.makeText(
								ScreenMain.this,
								getResources().getString(
										R.string.infor_changed_login_again),
								Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(
								ScreenMain.this,
								getResources().getString(
										R.string.log_off_success),
								Toast.LENGTH_SHORT).show();
					}

				}
			}
		});

		if (isForeceLeave == 1 || isForeceLeave == 2) {
			Intent intent = new Intent(ScreenMain.this, ScreenMain.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		Intent intent = new Intent(ScreenMain.this, ScreenLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	public static void exit(final Activity context) {
		// Posts to a Handler on the calling thread, which therefore needs a Looper, so the work
		// runs after the current event finishes.
		new Handler().post(new Runnable() {
			@Override
			public void run() {

				// Closes every tracked activity, resets the message list and the last meeting
				// name, then asks the server to leave; the reply is ignored.
				for (Activity activity : RLApplication.getInstance()
						.getActivitiesList()) {
					activity.finish();
				}
				MyApp.getIMHandler().getMessageListControler().asyncInitData();
				MyApp.userInfo.setLastConfName(null);
				MyApp.getIsoapControler().asyncLeaveLyncServer(
						MyApp.userInfo.getNumber(), new RequestListener() {

							@Override
							public void onError(BaseException e) {

							}

							@Override
							public void onComplete(String response) {

							}

						});
				

				Thread thread = new Thread() {

					@Override
					public void run() {
						context.sendBroadcast(new Intent(MyApp.ACTION_FORCESTOP));
						MyApp.getInstance().exit();
					}

				};
				thread.start();
				try {
					// Waits at most one second for the force-stop broadcast and app exit. The
					// finally block runs whether or not the thread finished or the join was
					// interrupted.
					thread.join(1000);
				} catch (Exception e) {
				} finally {

					// The linphone core is started or destroyed only when exactly one tracked
					// activity remains.
					if (RLApplication.getInstance().getActivitiesList()
							.size() == 1) {

						LinphoneCore lc = null;
						if (LinphoneManager.isInstanciated()) {
							lc = LinphoneManager
									.getLcIfManagerNotDestroyedOrNull();
						}
						if (lc != null) {
							if (!LinphoneService.isReady()) {
								context.startService(new Intent(
										Intent.ACTION_MAIN).setClass(
										context, NativeService.class));
							} else {
								try {
									LinphoneService.instance().destroy();// 关闭linphone
								} catch (Exception ex) {
								}
							}
						}
					}

					// The process is killed at the end of this path in every case.
					for (Activity activity : RLApplication.getInstance()
							.getActivitiesList()) {
						activity.finish();
					}

					RLApplication.destry();
					System.gc();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			}

		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == RC_SPLASH) {
				Log.d(TAG, "Result from splash screen");
				init();
			} else if (requestCode == SIGN_MODIFY) {
				String newSign = data.getStringExtra("sign");
				if (newSign != null) {
					sign = newSign;
					if (user_signature_tv != null) {
						user_signature_tv.setText(sign);
					}
					// The new signature is written to the in-memory record and to the database,
					// with the uid given as both the owner and the contact.
					if (LoginControler.checkIsElggLogin()) {
						Contacts contacts = MyApp.userInfo.getUser();
						if (contacts != null) {
							contacts.setSign(sign);
						}
						DatabaseControler.getInstance().updateContactsSign(
								MyApp.userInfo.getUid(),
								MyApp.userInfo.getUid(), sign);// 更新相应数据
					}
				}
			} else if ((requestCode == CropPhoto.REQUEST_PICK || requestCode == CropPhoto.REQUEST_CAMERA) && cropPhoto != null) {
				// Cleared so that an earlier photo is never uploaded again. The upload runs only
				// if handleResult saved a bitmap during the onActivityResult call just above.
				file = null;
				cropPhoto.onActivityResult(requestCode, resultCode, data, new CropPhoto.ResultCallback() {
					@Override
					public void handleResult(Bitmap bitmap) {
						if (bitmap != null) {
							file = FileUtils.saveCompressBitmapToSD(bitmap,
									FileUtils.getTemporaryFolderPath() + temporaryPhotoName);
						}
					}
				});
				if (file != null && LoginControler.checkIsElggLogin()) {
					uploadUserIcon(MyApp.userInfo.getUid(), file);
				}
			}
			updateUserIcon(user_name_iv);
		}
	}

	/**
	 * 上传新头像，成功后清除头像缓存并广播ACTION_UPDATE_USERICON
	 */
	private void uploadUserIcon(final String uid, final File iconFile) {
		// Returns quietly while an upload is running. The progress dialog is indeterminate and
		// cannot be cancelled.
		if (isUploading) {
			return;
		}
		isUploading = true;
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true, false);
		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				String res = MyApp.getIelggControler().updateUserInfo(uid, signmodify, iconFile);
				try {
					// Success needs a non-null response that the result parser accepts; a parse
					// exception counts as failure. On success the icon cache is cleared and
					// ACTION_UPDATE_USERICON makes the receiver reload the icons.
					return res != null && MyApp.getIldapResultHandle().analysisUpdateUserInfo(res);
				} catch (BaseException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				isUploading = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result) {
					NotifyMessageManager.deleteIconCache(uid);
					sendBroadcast(new Intent(MyApp.ACTION_UPDATE_USERICON));
				}
				Toast.makeText(ScreenMain.this, getResources().getString(
						result ? R.string.reset_icon_success : R.string.reset_icon_failed), Toast.LENGTH_SHORT).show();
			}
		}.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
	}

	/**
	 * 侧滑菜单的监听
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shared by the side menu's user row, name, phone and icon. Each opens the detail
			// screen for the logged-in user.
			Intent intent = new Intent(ScreenMain.this,
					ScreenContactDetail.class);
			Contacts contacts = MyApp.userInfo.getUser();
			intent.putExtra(FragmentContactDetail.CONTACT, contacts);
			startActivity(intent);
		}
	};

	@Override
	public void onBackPressed() {
		// Back is handed to CommonFunction.toHome in place of the default handling, which would
		// finish this activity.
		CommonFunction.toHome(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes what init registered. The listener is removed only while the linphone core still
		// exists.
		super.onDestroy();
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(listener);
		}
		PullToRefreshBase.defaultRefreshHeight=62;//给静态变量赋值为初始值
		System.gc();
	}

	/**
	 * Builds the list from the must_logout_dialog array. Only the first entry acts: it logs out in
	 * mode 0 and dismisses the dialog.
	 */
	private void showLogOutDialog() {
		List<Map<String, String>> choice = new ArrayList<Map<String, String>>();
		String[] choices = getResources().getStringArray(
				R.array.must_logout_dialog);
		for (int i = 0; i < choices.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("choice", choices[i]);
			choice.add(map);
		}
		SimpleAdapter simAdapter = new SimpleAdapter(ScreenMain.this, choice,
				R.layout.view_customlistdialog_item, new String[] { "choice" },
				new int[] { R.id.title });
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					logout(0);
					dialog.dismiss();
					break;

				default:
					break;
				}

			}
		};
		dialog = onCreateDialog(ScreenMain.this, simAdapter, listener,
				R.style.CustomListDialog, getResources().getString(
						R.string.choose_is_update));
	}

	/**
	 * Shows the dialog before returning it, so the caller can store it and dismiss it later.
	 */
	public Dialog onCreateDialog(Context context, SimpleAdapter adapter,
			AdapterView.OnItemClickListener listener, int themeid, String title) {
		Dialog dialog = null;
		CustomListDialog.Builder customBuilder = new CustomListDialog.Builder(
				context);
		customBuilder.setTitle(title).setAdapter(adapter, listener);

		dialog = customBuilder.create(themeid);
		dialog.show();
		return dialog;
	}

	private void handleMessageButtonDoubleClick() {
		// A double tap does something only while the message page is current; it scrolls that list
		// to the next unread item.
		if (currentTab == 1) {// 双击消息
			ArrayList<Fragment> fragmentArray = null;
			if (viewsAdapter != null) {
				fragmentArray = viewsAdapter.getFragmentsList();
			}
			if (fragmentArray != null) {
				if (fragmentArray.size() == tabViewIdArray.length) {
					MessageFragment messaegFragment = (MessageFragment) fragmentArray
							.get(1);
					messaegFragment.moveToNextUnreadCountPosition();
				}
			}
		}
	}

	static interface OnDoubleClickCallback {
		void onDoubleClick();
	}

	/**
	 * Two ACTION_DOWN events less than 400 ms apart count as a double tap. For example, presses at
	 * 1000 and 1300 ms fire the callback, and the stored time is reset to 0, so a third press at
	 * 1500 ms starts a new pair instead of firing again. It returns false, so click handling still
	 * proceeds.
	 */
	private static class OnDoubleClickListener implements View.OnTouchListener {
		OnDoubleClickCallback callback;
		long lastClick = 0;

		OnDoubleClickListener(OnDoubleClickCallback callback) {
			this.callback = callback;
		}

		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				long currentClick = System.currentTimeMillis();
				// 两次按下间隔小于400毫秒视为双击
				if (lastClick > 0
						&& currentClick - lastClick < 400) {
					if (callback != null) {
						callback.onDoubleClick();//回调接口 双击
					}
					lastClick = 0;
				} else {
					lastClick = currentClick;//记录本次按下时间
				}
			}
			return false;
		}
	}
}
