/*
 * Submits a member selection from an activity, either by creating a discussion group and then
 * inviting the selected members into it, or by inviting them to an existing group. submitResult
 * picks the path. The creation result is posted as a message to CreateGroupHandler, which on
 * success saves the group, stores it in the group field, starts the invites and opens the group's
 * chat. Invite results go to handleInviteMembers, which dismisses the progress dialog and shows
 * its toasts through the same handler. The handler is made during construction, so the object must
 * be built on a thread with a Looper, such as the main thread.
 */
package com.gartevo.fcc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.GroupHelper;
import com.gartevo.fcc.app.ScreenGroupMain;
import com.gartevo.fcc.app.ScreenIMChat;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.utils.view.CommonToast;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.GroupMember;
import com.galrazo.library.utils.net.RequestListener;

import java.util.List;

public class GroupSubmit{

	/** 正在创建群组 **/
	private volatile boolean isCreateGroupRunning = false;

	/** 活动页面引用 **/
	private Activity activity;
	
	/** 群成员** */
	private List<GroupMember> groupMemberList;

	/** 想要创建的群组 **/
	private Group group;
	
	/** 想要邀请的群组成员 **/
	private List<String> selectedGroupMembersUid;

	/** 进度条 **/
	private ProgressDialog progressDialog;
	
	/** 是否存在 **/
	private boolean isExists = true;

	/** 处理创建群组的消息 **/
	private CreateGroupHandler handler = new CreateGroupHandler();

	/**
	 * Set by submitResult; handleInviteMembers reads it to skip the success toast and exit when a
	 * discussion group was just created, because that path opens the chat instead.
	 */
	private boolean isCreateDisGroup;

	/**
	 * Only stores the references. groupMemberList feeds the generated group name and
	 * selectedGroupMembersUid the invite list; neither is read until submitResult runs.
	 */
	public GroupSubmit(Activity activity, List<GroupMember> groupMemberList, Group group, List<String> selectedGroupMembersUid) {
		super();
		this.activity = activity;
		this.groupMemberList = groupMemberList;
		this.group = group;
		this.selectedGroupMembersUid = selectedGroupMembersUid;
	}

	/** 提交：创建讨论组或邀请成员 **/
	public void submitResult(boolean isCreateDisGroup) {
		// Stored before branching because the invite result, which arrives later, reads it.
		this.isCreateDisGroup = isCreateDisGroup;

		if (isCreateDisGroup) {
			createDisGroup();// 创建讨论组
		} else {
			// false, because here the invites go to an already existing group.
			sumitInvite(false);
		}
	}

	/** 创建讨论组 **/
	private void createDisGroup() {
		// While a creation is in flight, a second call does nothing, not even show a dialog.
		if (!isCreateGroupRunning) {
			final String name;
			final String desc;
			final String uid;
			final String ownerName;
			int groupType = ScreenGroupMain.TYPE_DISCUSSION;
			/** 请求创建讨论组 **/
			progressDialog = ProgressDialog.show(activity, "", "正在创建。。。。",
					true, false);
			/** 判断是否登录 **/
			if (LoginControler.checkIsElggLogin()) {
				// Set before the async request so repeat taps are ignored while it is in flight; the
				// handler clears it when the result comes.
				isCreateGroupRunning = true;
				final String auth_token = MyApp.userInfo.getAuthToken();
				uid = MyApp.userInfo.getUid();
				ownerName = MyApp.userInfo.getName();
				String ownerScreenName = "";

				Contacts contact = MyApp.userInfo.getUser();
				// The signed-in user's own contact name is preferred; otherwise the name is looked
				// up by uid in MyApp.root_org.
				if (contact != null&&contact.getName()!=null) {
					ownerScreenName = contact.getName();
				} else {
					contact = GlobalOrganizationManager.searchContactsByUid(MyApp
							.root_org, MyApp.userInfo.getUid());
					ownerScreenName = contact.getName();
				}

				/*** 创建群组名字 ***/
				name = createDisGroupName(ownerScreenName);
				// The description repeats the generated name.
				desc = name;

				// The listener runs on the request's thread, so both outcomes reach the UI only as
				// messages to handler.
				MyApp.getIelggControler().asyncCreateGroup(name, desc,
						groupType, auth_token, new RequestListener() {

							// Code 0 falls to the handler's default branch, which shows the
							// creation failure.
							public void onError(BaseException e) {
								/** 请求失败 **/
								handler.sendEmptyMessage(0);
							}

							public void onComplete(String result) {
								try {
									Bundle bundle = MyApp
											.getIelggResultHandle()
											.analysisCreateGroup(result);
									// Only a code of 1 carries the bundle with name, desc, uid and
									// ownerName that the handler passes to
									// GroupHelper.saveNewGroup; any other code is sent without
									// data and counts as failure.
									int success = bundle.getInt("success");
									Message message = new Message();
									if (success == 1) {
										bundle.putString("name", name);
										bundle.putString("desc", desc);
										bundle.putString("uid", uid);
										bundle.putString("ownerName", ownerName);
										message.setData(bundle);
									}
									message.what = success;
									handler.sendMessage(message);
								} catch (BaseException e) {
									e.printStackTrace();
									handler.sendEmptyMessage(e.getStatusCode());
								}
							}
						});
			} else {
				// The handler has no case for -1000, so a missing login shows the creation failure
				// toast and dismisses the dialog.
				handler.sendEmptyMessage(-1000);
			}
		}

	}
	
	/**
	 * Copies the selected uids into an array and invites them to group; with no group, or a null
	 * or empty selection, it only shows a warning.
	 */
	private void sumitInvite(boolean isDisGroupAndFirstInvite) {
		// 提交邀请信息
		if (group != null
				&& ( selectedGroupMembersUid != null && selectedGroupMembersUid
						.size() > 0)) {
			// 发送邀请
			String[] uidArr = new String[selectedGroupMembersUid.size()];
			selectedGroupMembersUid.toArray(uidArr);
			inviteMembers(group.getId(), uidArr, isDisGroupAndFirstInvite);
		} else {
			new CommonToast(activity, activity.getResources().getDrawable(
					R.drawable.toasticon_warn),
					"请选择成员").show();
		}
	}

	/**
	 * @param uidArr
	 *            ： 加入对象的uid列表
	 */
	private void inviteMembers(String groupId, String[] uidArr, final boolean isDisGroupAndFirstInvite) {
		// The dialog is shown before the login check so every outcome, including not logged in,
		// passes through handleInviteMembers, which dismisses it.
		progressDialog = ProgressDialog.show(activity, "", "正在提交邀请请求...",
				true, false);
		if (LoginControler.checkIsElggLogin()) {
			String auth_token = MyApp.userInfo.getAuthToken();

			Log.v("GroupSubmit_watch", "{"+uidArr.toString()+"}___String");
			MyApp.getIelggControler().asyncInviteJoinGroup(groupId, uidArr,
					auth_token, true, new RequestListener() {

						public void onError(BaseException e) {
							// Results here go straight to handleInviteMembers on the callback's
							// thread, which posts its toasts to handler.
							handleInviteMembers(0);
						}

						public void onComplete(String result) {
							try {
								boolean isSuccess = MyApp
										.getIelggResultHandle()
										.analysisInviteJoinGroup(result);

								if (isSuccess) {
									Log.v("GroupSubmit_watch", "{success}");
									handleInviteMembers(1);
								} else {
									handleInviteMembers(0);
								}

							} catch (BaseException e) {
								e.printStackTrace();
								handleInviteMembers(e.getStatusCode());
							}
						}

					});
		} else {
			handleInviteMembers(-1000);
		}
	}

	/**
	 * 该函数功能：处理邀请结果
	 * 
	 * @param what
	 *            结果码：1 成功，-1000 未登录，其他为失败
	 */
	private void handleInviteMembers(int what) {

		// The dismissal is skipped once enterDisGroupChat has cleared activity.
		if (activity != null && progressDialog != null
				&& progressDialog.isShowing()&&isExists) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		switch (what) {
		case -1000:
			// Comes straight from inviteMembers on the caller's thread, which has a Looper already.
			new CommonToast(activity, activity.getResources()
					.getDrawable(R.drawable.toasticon_warn),
					"请先登录").show();
			break;
		case 1:
			// A new discussion group opens its chat instead of a toast.
			if (!isCreateDisGroup) {
				// Results come on the request's thread, which has no Looper: the toast is shown
				// on the handler's thread.
				handler.post(new Runnable() {
					public void run() {
						// The group type picks the wording: a discussion group is said to have
						// gained members, any other group to have had invitations sent.
						if (group != null && group.getGroupType() == ScreenGroupMain.TYPE_DISCUSSION) {
							// 目的：添加讨论组成员成功
							if (activity != null) {
								new CommonToast(activity, activity.getResources()
										.getDrawable(R.drawable.toasticon_success),
										"添加讨论组成员成功").show();
								if (activity != null) {
									// After the toast, the same exit call is made as in
									// enterDisGroupChat.
									SysApplication.getInstance().exit();
								}
							}
						} else {
							// 目的：向新群组成员发送邀请成功
							if (activity != null) {
								new CommonToast(activity, activity.getResources()
										.getDrawable(R.drawable.toasticon_success),
										"向新群组成员发送邀请成功").show();
								if (activity != null) {
									SysApplication.getInstance().exit();
								}
							}
						}
					}
				});
			}
			break;

		default:
			// Shown on the handler's thread, as for a success, with the application's context: a new
			// discussion group's chat has been entered and activity dropped by now.
			handler.post(new Runnable() {
				public void run() {
					if (group != null && group.getGroupType() == ScreenGroupMain.TYPE_DISCUSSION) {
						// 目的：添加讨论组成员失败
						new CommonToast(MyApp.getContext(), MyApp.getContext().getResources()
								.getDrawable(R.drawable.toasticon_fail),
								"添加讨论组成员失败").show();
					} else {
						// 目的：向新群组成员发送邀请失败
						new CommonToast(MyApp.getContext(), MyApp.getContext().getResources()
								.getDrawable(R.drawable.toasticon_fail),
								"向新群组成员发送邀请失败").show();
					}
				}
			});
			break;
		}
	}

	/** 进入讨论组聊天界面 ***/
	private void enterDisGroupChat(Group group) {
		/** 进入讨论组聊天界面 ***/
		if (group != null) {
			// imType 1 and the saved group travel as extras to the chat screen.
			Intent intent = new Intent(activity, ScreenIMChat.class);
			intent.putExtra("imType", 1);
			intent.putExtra("group", group);
			activity.startActivity(intent);
		}
		// The activity is finished even when group is null. activity is cleared last, so later
		// invite results skip the dialog step and show failures with the application context.
		activity.finish();
		SysApplication.getInstance().exit();
		activity = null;
	}
	

	/** 创造复杂讨论组名字 ****/
	private String createDisGroupName(String ownerName) {

		// Starts with the owner's name and appends at most three member names, separated by
		// spaces. For example, owner A with members B, C, D, E gives "A B C D".
		String disGroupName = ownerName;
		int nuNames = 0;

		/** 在创建者名字后接上前面三个人的昵称组成群组名 **/
		for (GroupMember temp : groupMemberList) {
			disGroupName += " " + temp.getName();
			/** 达到上限 **/
			if (++nuNames >= 3) {
				break;
			}
		}

		/*** 最后对disGroupName进行判空处理 ***/
		if ("".equals(disGroupName)) {
			/*** 如果产生的群组名为空，就使用默认名 ***/
			disGroupName = "default";
		}
		return disGroupName;
	}

	/**
	 * 该类的功能：处理创建讨论组消息
	 */
	@SuppressLint("HandlerLeak")
	private class CreateGroupHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared before any branch so that a failed creation can be tried again.
			isCreateGroupRunning = false;

			if (progressDialog != null && progressDialog.isShowing()&&isExists) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			switch (msg.what) {
			/*** 创建讨论组成功 ***/
			case 1:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					// The saved group replaces the field so that sumitInvite(true) invites the
					// selected members into it. That request starts before the chat opens, and its
					// result arrives after activity has been cleared.
					Group group = GroupHelper.saveNewGroup(activity, bundle,
							ScreenGroupMain.TYPE_DISCUSSION);
					GroupSubmit.this.group = group;
					sumitInvite(true);
					new CommonToast(activity, activity.getResources()
							.getDrawable(R.drawable.toasticon_success),
							"创建讨论组成功").show();
					enterDisGroupChat(group);
				}
				break;
			/*** 创建讨论组失败 ***/
			default:
				// Any code other than 1 lands here, including a request error's 0, an exception's
				// status code and -1000 for no login.
				new CommonToast(activity, activity.getResources().getDrawable(
						R.drawable.toasticon_fail), "创建讨论组失败")
						.show();
				break;
			}
		}
	}

}
