package com.gartevo.fcc.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.LAppModel;

import java.util.List;

/**
 * Lists the light apps returned by AppConfig.getLightList() and opens the matching meeting, web or
 * shake screen on tap. The adapter reads the mySchoolItem field directly, so every reassignment of
 * that field changes what the list shows.
 */
public class SynergyFragment extends Fragment {
    private View rootView;
    private ImageView meButton;
    private ListView foundList;
    private List<LAppModel> mySchoolItem;
    private static final String TAG = SynergyFragment.class.getCanonicalName();
    private int[] setImageViewArray = { R.drawable.meeting, R.drawable.vote,
            R.drawable.activity, R.drawable.topic, R.drawable.schedule };
    private String[] setTextviewArray;
    private MySchoolAdapter msa;
    private boolean firstRun = true;
    private String uid;
    String iconPath;

    private ImageLoader imageLoader;

    public static SynergyFragment newInstance() {
        return new SynergyFragment();
    }

    /**
     * MyApp.userInfo must already be set when this fragment is constructed, because its uid is
     * read here.
     */
    public SynergyFragment() {
        this.uid = MyApp.userInfo.getUid();
        iconPath = LDAPControler.createUserIconPath(uid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");


		// A list whose first entry has LAppID "-1" is treated as a placeholder, the same as a null
		// or empty list. A database reload is requested, and the rows shown now stay the same
		// until a later refresh.
		if (mySchoolItem == null) {
			mySchoolItem = AppConfig.getInstance().getLightList();
		}
		if (mySchoolItem == null || mySchoolItem.size() == 0
				|| mySchoolItem.size() > 0 && "-1".equals(mySchoolItem.get(0).getLAppID())) {

			AppConfig.asyncGetLightAppListFromDB();
		}

        // The root view is inflated once and reused, so init() and the click listeners are set up
        // only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.synergy_main, null);
            setTextviewArray = new String[] {
                    getResources().getString(R.string.meet),

                    getResources().getString(R.string.common_more) };

            init(rootView);
        }
        imageLoader = ImageLoader.getInstance();
        ViewGroup parent = (ViewGroup) rootView.getParent();

        // 防止重复加载，划出去时删除
        if (parent != null) {
            // The reused root view may still be attached to the previous container, and Android
            // refuses to add a view that already has a parent.
            parent.removeView(rootView);
        }
        // Redraws rows in case the list or the meeting state changed while the view was detached.
        if (msa != null) {
            msa.notifyDataSetChanged();
        }
        return rootView;
    }

    /**
     * 初始化控件
     * 
     */
    private void init(View rootView) {
        meButton = (ImageView) rootView.findViewById(R.id.me_button);

        foundList = (ListView) rootView.findViewById(R.id.my_school_list);

        msa = new MySchoolAdapter(getActivity());

        foundList.setAdapter(msa);
        msa.notifyDataSetChanged();
        foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

				if (mySchoolItem != null) {
					// Same as position < size. It ignores a click on a row that no longer exists
					// after the list was replaced with a shorter one.
					if (position + 1 <= mySchoolItem.size()) {

						// Call type 0 is the meeting entry and type 1 is URL based. Any other
						// value does nothing.
						switch (mySchoolItem.get(position).getLApp_Call_Type()) {
						// 本地会议
						case 0:
							// A non-null globalmeet is the same condition getView uses to mark the
							// meeting row as in progress, so that row reopens the running meeting.
							if (MyApp.globalmeet == null) {
								Intent intent = new Intent(getActivity(),
										ScreenMeetMain.class);
								startActivity(intent);
							} else {

								Intent intent = new Intent(getActivity(),
										ScreenMeeting.class);
								startActivity(intent);
							}

							break;
						case 1:
		
							if (mySchoolItem.get(position).getLAppURL().contains("fcc://")) {
								Intent  iii = new Intent(Intent.ACTION_VIEW,
		                                Uri.parse(mySchoolItem.get(position).getLAppURL()));
								startActivity(iii);
							}
							// 摇一摇应用
							else if (mySchoolItem.get(position).getLAppURL()
									.contains("&nativemoethod=shake")) {
								Intent ii = new Intent(getActivity(),
										ScreenShakeApp.class);
								// The URL is rewritten with the current user's ids and token and
								// with MyApp.currentChildId, which follows the header page
								// selected in TableViewLayout.
								ii.putExtra(
										"url",
										URLUtils.changeURL(
												mySchoolItem.get(position)
														.getLAppURL(),
												MyApp.userInfo.getUid(),
												MyApp.userInfo.getEguid(),
												MyApp.userInfo.getAuthToken(),
												"", "", 
												MyApp.currentChildId, false));
								ii.putExtra("lappID",
										mySchoolItem.get(position).getLAppID() + "");
								ii.putExtra("title", "");
								
								startActivity(ii);
							}

							else {
								Intent ii = new Intent(getActivity(),
										FivePlusWebViewActivity.class);
								ii.putExtra(
										"url",
										URLUtils.changeURL(
												mySchoolItem.get(position)
														.getLAppURL(),
												MyApp.userInfo.getUid(),
												MyApp.userInfo.getEguid(),
												MyApp.userInfo.getAuthToken(),
												"", "",
												MyApp.currentChildId, false));
								ii.putExtra("lappID",
										mySchoolItem.get(position).getLAppID() + "");
								ii.putExtra("title", "");

								startActivity(ii);

							}
							break;
						}
					}
				} else {
					// If the list is null, this tap only loads it; the next tap can open the app.
					mySchoolItem = AppConfig.getInstance().getLightList();
				}
            }
        });

        meButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {       	
                // The host activity must be a SlidingFragmentActivity, or this cast throws.
                SlidingFragmentActivity parent = (SlidingFragmentActivity) getActivity();
                parent.getSlidingMenu().showMenu();
            }
        });

    }

    // 加载应用列表
    @Override
    public void onResume() {
        super.onResume();
        // The first resume skips the check because onCreateView has just done it. On later resumes
        // a placeholder list is reloaded only while AppConfig.isCanReGetLappList() allows it.
        if (firstRun) {
        } else {
			if (mySchoolItem == null) {
				mySchoolItem = AppConfig.getInstance().getLightList();
			}
			if (mySchoolItem == null) {
				AppConfig.asyncGetLightAppListFromDB();
			} else if (mySchoolItem.size() == 0) {
				AppConfig.asyncGetLightAppListFromDB();
			} else if (AppConfig.isCanReGetLappList() && "-1".equals(mySchoolItem.get(0).getLAppID())) {
				AppConfig.asyncGetLightAppListFromDB();
			}
        }
        firstRun = false;
        // uid may be null when the fragment was built before login, so it is filled in once an
        // Elgg login is confirmed.
        if (uid == null && LoginControler.checkIsElggLogin()){
        	uid = LibApplication.userInfo.getUid();
        }

        // The path is recomputed only while empty, so a path built in the constructor is kept even
        // after uid changes here.
        if (TextUtils.isEmpty(iconPath)) {
            iconPath = LDAPControler.createUserIconPath(uid);
        }
        LDAPControler.getInstance().asyncGetUserIcon(uid, iconPath, meButton);
    }

    public void synchMeet(boolean isexistmeet, String confname) {
        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                Log.i("chenpu", "now in dataThread");
                if (isexistmeet) {

                    if (MyApp.userInfo.getSipInfo() != null) {

                        MyApp.userInfo.getSipInfo();
                    }
                } else {

                    if (MyApp.userInfo.getSipInfo() != null) {

                        MyApp.userInfo.getSipInfo();
                    }
                }
                return null;

            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);

            }

        }.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 处理来自广播接收器发过来的广播，去set各种View的内容
     * 
     * @param action
     *            从广播接收器接过来的action，用来判断动作
     */
    public void handleBroadCast(String action) {
        // action must not be null. This first comparison would throw.
        if (action.equals(MyApp.ACTION_USERLOGINSUCCESS)) {
            Log.w(TAG + " handleBroadCast", action);
            updateList();
        }
        //是否与会议相关
        else if (action.equals("IS_MEETING") || action.equals(MyApp.ACTION_UPDATE_MEET_END)) {
            if (msa != null) {
                msa.notifyDataSetChanged();
            }
        } else if (action.equals("update adapter")) {
            updateList();
        } else if (MyApp.ACTION_UPDATE_USERICON.equals(action)) {
            Contacts me = MyApp.userInfo.getUser();
            if (me != null && me.getUid() != null) {
                if (TextUtils.isEmpty(me.getIconPath())) {
                    // Stores the path on the Contacts object itself, so later icon loads reuse it.
                    me.setIconPath(LDAPControler.createUserIconPath(me.getUid()));
                }
                LDAPControler.getInstance().asyncGetUserIcon(me.getUid(), me.getIconPath(), meButton);
            }

            updateList();
        }
    }

    private void updateList() {
        // Unread counts are refreshed only after an Elgg login.
        if (LoginControler.checkIsElggLogin()) {
            getLatestChat();
        }

    }

    private void getLatestChat() {

        new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                DatabaseControler instance = DatabaseControler.getInstance();
                if (instance == null) {
                    DatabaseControler.getInstance();
                }
                // The list the adapter reads is swapped only in onPostExecute, on the UI thread.
                List<LAppModel> items = mySchoolItem;
				if (items == null || items.size() == 0
						|| items.size() > 0 && "-1".equals(items.get(0).getLAppID())) {

					items = AppConfig.getInstance().getLightList();
				}
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Placeholder entries are skipped. Other ids must parse as integers, and
                        // the unread lookup key is the id plus 1000, for example "12" gives 1012.
                        if (!"-1".equals(items.get(i).getLAppID())) {
                            items
                                    .get(i)
                                    .setUnreadNum(
                                            DatabaseControler
                                                    .getInstance()
                                                    .getAllAppNotRead(
                                                            MyApp.userInfo
                                                                    .getUid(),
                                                            Integer.parseInt(items
                                                                    .get(i)
                                                                    .getLAppID()) + 1000));
                        }
                    }
                }

                return items;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object object) {

                // Runs on the UI thread, so the list is swapped and the redraw picks up the counts
                // set in the background.
                mySchoolItem = (List<LAppModel>) object;
                if (msa != null) {
                    msa.notifyDataSetChanged();
                }
            }

        }.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);
    }

    private class MySchoolAdapter extends BaseAdapter {

        private LayoutInflater myInflater;

        private MySchoolAdapter(Context context) {
            myInflater = (LayoutInflater) context
                    .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = 0;
			if (mySchoolItem == null) {
				mySchoolItem = AppConfig.getInstance().getLightList();
			}

			if (mySchoolItem != null) {
				if (mySchoolItem.size() == 0 || mySchoolItem.size() > 0 && "-1".equals(mySchoolItem.get(0).getLAppID())) {
					AppConfig.asyncGetLightAppListFromDB();
				}
				count = mySchoolItem.size();
			} else {
				AppConfig.asyncGetLightAppListFromDB();
			}
			return count;
		}

        @Override
        public Object getItem(int position) {
            Object item = null;
            if (mySchoolItem != null) {
                item = mySchoolItem.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // Ids are always 0, so click handling relies on position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MySchoolHolder msh = null;
            if (convertView == null) {
                msh = new MySchoolHolder();
                convertView = myInflater.inflate(R.layout.synergy_item, null);
                msh.appIcon = (ImageView) convertView.findViewById(R.id.icon);
                msh.appName = (TextView) convertView
                        .findViewById(R.id.text);
                msh.count_badge = (BadgeView) convertView
                        .findViewById(R.id.count_badge);
                convertView.setTag(msh);
            } else {
                msh = (MySchoolHolder) convertView.getTag();
            }

            // The meeting row is found by its name containing the R.string.meet text. The suffix
            // is shown only while globalmeet is non-null.
            if (MyApp.globalmeet != null
                    && mySchoolItem
                            .get(position)
                            .getLAppName()
                            .contains(
                                    MyApp.getStringResources(R.string.meet))) {

                msh.appName.setText(mySchoolItem.get(position).getLAppName()
                        + "(" + "正在进行中" + ")");
                msh.appName
                        .setTextColor(getResources().getColor(
                                R.color.typeface_color23));
            } else {
                msh.appName
                        .setText(mySchoolItem.get(position).getLAppName());
                msh.appName.setTextColor(getResources().getColor(
                        R.color.text_main));

            }

            // For resource type 0, LAppIconUrl holds a drawable resource id as a decimal string.
            // Other types load it as an image URI through imageLoader, which onCreateView sets.
            if (mySchoolItem.get(position).getLApp_Res_Type() == 0) {
                msh.appIcon.setImageResource(Integer
                        .parseInt(mySchoolItem.get(position)
                                .getLAppIconUrl()));
            } else {
                imageLoader.displayImage(mySchoolItem.get(position)
                        .getLAppIconUrl(), msh.appIcon, setPaImageOptions());

            }

            // The badge is hidden rather than gone, so the row keeps its layout. Placeholder rows
            // never show it.
            if (!mySchoolItem.get(position).getLAppID().equals("-1")) {
                if (mySchoolItem.get(position).getUnreadNum() != 0) {

                    msh.count_badge.setVisibility(View.VISIBLE);
                } else {
                    msh.count_badge.setVisibility(View.INVISIBLE);
                }
            } else {
                msh.count_badge.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        private DisplayImageOptions setPaImageOptions() {
            int defaultImageId = R.drawable.default_group_icon;

            // The corner radius is half the icon dimension, which getDimension already gives in
            // pixels. For example, 48 px gives 24 px.
            float displayRound = getActivity().getResources().getDimension(
                    R.dimen.group_list_item_icon) / 2;
            int round = (int) displayRound;
            return new DisplayImageOptions.Builder()
                    .showStubImage(defaultImageId)
                    .showImageForEmptyUri(defaultImageId)
                    .showImageOnFail(defaultImageId).cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(round)).build();

        }

    }

    private class MySchoolHolder {
        private ImageView appIcon;
        private TextView appName;
        private BadgeView count_badge;
    }

}
