/*
 * Base activity for enterprise member pickers: it lays out the picker screen, shows the root
 * organisation tree in a CommonEnterpriseMemberPickerListView, and wires the back, OK and search
 * buttons to hooks that subclasses fill in. The root organisation comes from the cached
 * MyApp.root_org, or is read from the database on a background task. A broadcast receiver
 * registered in onRegist redraws rows on contact, presence and sign updates, and reloads the tree
 * when contact loading finishes. Selection, check and image-view callbacks here do nothing or
 * answer false, so a subclass overrides the ones it needs.
 */
package com.gartevo.fcc.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.EnterpriseMemberPickerAdapter;
import com.gartevo.fcc.app.PickerActivity;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.RootOrgControler;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;

public abstract class ScreenCommonEnterpriseMemberPicker extends PickerActivity {

	private static String TAG = ScreenCommonEnterpriseMemberPicker.class.getCanonicalName();

	/**
	 * Must be set before initView, which copies it into the header only once.
	 */
	protected String companyName;
	protected EnterpriseMemberPickerAdapter adapter;
	protected CommonEnterpriseMemberPickerListView listView;
	private ImageButton back;
	protected ImageView search;
	protected LinearLayout selectedImageLayout;

	protected BroadcastReceiver broadcastReceiver;
	protected HorizontalScrollView scrollview;
	private TextView tvCompany;
	protected Button okButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_enterprise_member_picker);
	}

	/**
	 * Needs the layout set in onCreate. The adapter is attached before getOrganization so the tree
	 * has an adapter to fill. initSelected and initImageView then let a subclass apply an existing
	 * selection before the final refresh.
	 */
	protected void initView() {
		listView = (CommonEnterpriseMemberPickerListView) findViewById(R.id.contact_grouplist);
		back = (ImageButton) findViewById(R.id.back);
		search = (ImageView) findViewById(R.id.search);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_img_layout);
		okButton = (Button) findViewById(R.id.ok_button);
		scrollview = (HorizontalScrollView)findViewById(R.id.horizontalscrollview);
		tvCompany = (TextView) findViewById(R.id.companyName);
		tvCompany.setText(companyName);
		adapter = new EnterpriseMemberPickerAdapter(this,listView);
		listView.setAdapter(adapter);
		getOrganization();
		initSelected();
		initImageView();
		adapter.notifyDataSetChanged();
	}

	protected void initData() {
	}

	/**
	 * Uses the views found in initView, so it must be called after initView.
	 */
	protected void initListener() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				enter();
			}
		});

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

	}

	protected void initSelected(){
	}

	protected void initImageView(){
	}

	/**
	 * Does nothing unless the user is logged in. If a root org is cached, it is shown at once. If
	 * RootOrgControler is still loading, the select layout is hidden and the finish-loading
	 * broadcast calls this method again. Otherwise the org is read from the database for the
	 * current user.
	 */
	private void getOrganization() {
		if (LoginControler.checkIsElggLogin()) {
			if (MyApp.root_org != null) {
				listView.setSelectLayoutVisible();// 显示选中
				listView.clearSelectedLayout();// 清空已选
				listView.setTempRootOrg(MyApp.root_org);
				listView.updateDataAndUI(MyApp.root_org);
			} else if (RootOrgControler.getInstance().isLoadingRootOrg()) {
				Log.i(TAG, "loading");
				listView.setSelectLayoutGone();
			} else {
				// The raw Object types let doInBackground return an Organization, which
				// onPostExecute casts back on the UI thread.
				new AsyncTask<Object, Object, Object>() {

						@Override
						protected Organization doInBackground(Object... params) {
							return DatabaseControler
									.getInstance()
									.getOrganization(MyApp.userInfo.getUid());
						}

						@Override
						protected void onPostExecute(Object result) {
							final Organization org = (Organization) result;
							// A null result leaves the tree and the cache unchanged, so the next
							// call tries the database again.
							if (org != null) {
								// Caching here lets the next call take the first branch without
								// touching the database.
								MyApp.root_org = org;
								listView.clearSelectedLayout();// 清空已选
								listView.setTempRootOrg(MyApp.root_org);
								listView.updateDataAndUI(org);
							}
						}
				}.executeOnExecutor(MyApp.GLOABLE_ASYNC_TASK_EXECUTOR);

			}
		}
	}

	protected void onRegist() {

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "onReceive()");
				// Contact, presence and sign updates only redraw rows; only finish-loading
				// rebuilds the tree.
				if (MyApp.ACTION_UPDATE_CONTACTS.equals(action)) {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if (MyApp.ACTION_UPDATE_PRESENCE.equals(action)) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (MyApp.ACTION_UPDATE_SIGN.equals(action)) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (MyApp.ACTION_FINISH_LOADING_CONTACTS.equals(action)) {
					getOrganization();
				}
			};
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(MyApp.ACTION_UPDATE_SIGN);
		filter.addAction(MyApp.ACTION_UPDATE_PRESENCE);
		filter.addAction(MyApp.ACTION_UPDATE_CONTACTS);
		filter.addAction(MyApp.ACTION_FINISH_LOADING_CONTACTS);
		// Call at most once per instance, because onDestroy unregisters only the receiver stored
		// in broadcastReceiver.
		// Android 14 refuses a receiver of the app's own actions registered without an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field keeps a repeated call from unregistering twice, which would throw
		// IllegalArgumentException.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	protected void enter(){}

	protected void search(){}

	/**
	 * By default no member counts as myself, in a meeting, existing or selected, so every member
	 * can be picked until a subclass overrides these.
	 */
	@Override
	public boolean checkIsMyself(String uid) {
		return false;
	}

	@Override
	public boolean checkIsMeeting(String uid) {
		return false;
	}

	@Override
	public boolean checkIsExisted(String uid) {
		return false;
	}

	@Override
	public boolean checkIsSelected(String uid) {
		return false;
	}

	@Override
	public int checkIsOrgSelect(String oid, int sum) {
		// By default, NONE reports no selection state for any organisation.
		return CommonUtils.NONE;
	}

	@Override
	public void addSelected(Contacts contacts) {
	}

	@Override
	public void generateImageView(Contacts contacts) {
	}

	@Override
	public void removeSelected(String key, String oidkey) {
	}

	@Override
	public void removeSelected(String uid) {
	}

	@Override
	public void removeObject(String uid) {
	}

	@Override
	public void removeImageView(String uid) {
	}

	@Override
	public void addObject(Contacts contacts) {
	}

	@Override
	public void setOkButton() {
	}

	/**
	 * Returning false means no organisation is treated as over the member limit by default.
	 */
	@Override
	public boolean checkMaxMember(Organization org) {
		return false;
	}

}
