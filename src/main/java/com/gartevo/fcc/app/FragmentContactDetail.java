/*
 * Shows one person's detail screen inside a hosting activity: a header with name, signature,
 * avatar and favourite star, a drawer of labelled detail rows, a call-history list, and bottom
 * buttons for messaging and calling. The activity supplies the contact and its call logs through
 * Callback, read in onCreate and onCreateView. When it returns no contact, the stranger data held
 * statically on ScreenContactDetail drives the screen instead. Three cases shape almost every
 * branch: an organisation contact, a local phone-book contact (the argument flag), and a stranger,
 * with IsUnkownNumber and IsUnkownSipNum splitting strangers. A receiver registered in onCreate
 * and removed in onDestroy prepends new call logs and refreshes the contact or own nickname when
 * broadcasts arrive.
 */
package com.gartevo.fcc.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.CallHistoryDetailAdapter;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.ldap.LDAPControler;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.model.CallLogWrapper;
import com.gartevo.fcc.utils.ContactBean;
import com.gartevo.fcc.utils.dialog.CustomListDialog;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.gartevo.fcc.utils.view.CommonToast;
import com.gartevo.fcc.utils.view.PopMenu;
import com.lanfea.circleicon.CircleIcon;
import com.lanfea.drawer.BottomDrawer;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.model.CallLog;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.ContactsAttr;
import com.galrazo.library.utils.FileUtils;
import com.galrazo.library.utils.LogUtils;
import com.galrazo.library.utils.net.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BottomDrawer.Callback is met by an empty processAfterScrollOrAnimation, so drawer scroll or
 * animation ends trigger no work here.
 */
public class FragmentContactDetail extends Fragment implements BottomDrawer.Callback {

	/**
	 * Every key below is this canonical class name plus a suffix, so the update action, for
	 * example, is the full class name followed directly by update_latest_callLog with no
	 * separator.
	 */
	private static final String TAG = FragmentContactDetail.class
			.getCanonicalName().toString();
	public static final String CONTACT = TAG + "contact";
	/**
	 * Written only by newInstance and read in onCreate; being private, newInstance is the one way
	 * to set it.
	 */
	private static final String LOCAL_CONTACT_FLAG = TAG
			+ "isLocalContacts";

	/**
	 * Extra that carries a Serializable CallLog; the receiver reads it only when the intent's
	 * action is ACTION_UPDATE_LATEST_CALLLOG.
	 */
	public static final String EXTRA_LATEST_CALLLOG = TAG + "latest_callLog"; // 最新通话记录
	public static final String ACTION_UPDATE_LATEST_CALLLOG = TAG + "update_latest_callLog";


	/**
	 * Created on the first setCallLogInfo call; later calls only hand it a new list and notify it,
	 * so the ListView keeps one adapter.
	 */
	private CallHistoryDetailAdapter adapter;
	public static PopMenu popMenu;
	private LinearLayout drawer_layout;
	private LinearLayout layout_bottom;
	private View divider_bottom_layout;
	private ListView listView_calllog;
	private ImageView iv_show_or_hide_calllog;
	public CircleIcon iv_user_icon;
	private TextView tv_sign;
	private TextView tv_user_name;
	private ImageView iv_back;
	private FrameLayout head_view_contact_detail_fixed;
	private ImageView iv_star;
	private ImageView iv_nick;
	private FrameLayout empty_layout;
	/**
	 * Null means a stranger; for local phone-book entries it holds a ContactBean. The receiver may
	 * replace it when contacts change.
	 */
	private Contacts currentContact;
	/**
	 * The hosting activity, cast in onAttach; onCreate and onCreateView call it, so it must be set
	 * before either runs.
	 */
	private Callback callback;
	/**
	 * Holds the most recent list dialog from dialogMenu so its item listener can dismiss it after
	 * acting.
	 */
	private Dialog dialog;

	/**
	 * Both values are fixed in onCreate from the contact or the stranger wrapper and feed the SMS,
	 * call and hang-message actions and the dialog title; they stay null when neither source
	 * exists.
	 */
	private String contactName;
	private String contactMobileNum;
	private boolean isLocalContacts;
	/**
	 * Whether the shown contact is a favourite of the logged-in user; set by setContactsInfo and
	 * flipped by the star click only after the database call succeeds.
	 */
	private boolean isFContacts;

	/**
	 * Popup labels in an order the popup click handler depends on: position 0 takes a photo,
	 * position 1 picks one from the album.
	 */
	private String[] items = {
			MyApp.getStringResources(R.string.chat_camera),
			MyApp.getStringResources(R.string.Select_from_album) };
	/**
	 * Starts empty so setCallLogInfo and the receiver always have a list; onCreateView may replace
	 * it with the activity's own list object, after which the receiver's insert changes that
	 * shared list too.
	 */
	private ArrayList<CallLog> historyEventsList = new ArrayList<CallLog>();

	 private SoftReference<Bitmap> bitmap_fold = new
	 SoftReference<Bitmap>(null);
	 private SoftReference<Bitmap> bitmap_unfold = new SoftReference<Bitmap>(
			 null);

	/**
	 * Both flags are computed in onCreate only when the stranger wrapper exists, and by their
	 * conditions they can never both be true.
	 */
	private boolean IsUnkownNumber = false;
	private boolean IsUnkownSipNum = false;
	private CallLog latestCallLog = null; // 最新通话记录
	private boolean isEnterFromCallRecordList = false;
	/**
	 * Set first thing in onDestroy and checked before showing the hang-message result dialog,
	 * which may arrive after the screen is gone.
	 */
	private boolean isDestroyed = false; // 是否已销毁
	public void setEnterFromCallRecordList(boolean isEnterFromCallRecordList) {
		this.isEnterFromCallRecordList = isEnterFromCallRecordList;
	}

	/**
	 * One receiver serves three actions; a new call log and a contact update can both be handled,
	 * but the contact and nickname branches exclude each other.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 最新通话记录
			if (ACTION_UPDATE_LATEST_CALLLOG.equals(intent.getAction())) {
				// The field is overwritten even when the extra is missing, but the list changes
				// only when the log has a remote display name.
				latestCallLog = (CallLog) intent.getSerializableExtra(EXTRA_LATEST_CALLLOG);
				if (latestCallLog != null && historyEventsList != null
						&& latestCallLog.getRemoteDisplayName() != null) {
					// Inserted at index 0 so the newest log is first; setCallLogInfo then
					// refilters or rebinds the whole list.
					historyEventsList.add(0, latestCallLog);
					setCallLogInfo();
				}
			}

			// 好友、联系人变化，重新设置通讯录
			if (MyApp.ACTION_UPDATE_CONTACTS.equals(intent.getAction())) {
				// The replacement may be null or lack a uid, in which case the header is left
				// alone. contactName is not recomputed here, so setContactsInfo writes back the
				// name read in onCreate.
				currentContact = ScreenContactDetail.resetCurrentContact(currentContact);
				if (currentContact != null
						&& !TextUtils.isEmpty(currentContact.getUid())) {
					setContactsInfo();
				}
				// 自身昵称变化，更新名字
			} else if (MyApp.ACTION_UPDATE_NICKNAME.equals(intent.getAction())) {
				// Applies only when this screen shows the logged-in user; the new name is looked
				// up by uid in the organisation tree rooted at MyApp.root_org.
				if (tv_user_name != null && MyApp.userInfo != null
						&& MyApp.userInfo.getUid() != null
						&& currentContact != null && MyApp.userInfo.getUid().equals(currentContact.getUid())) {
					// A null result from the search leaves the old name in place.
					Contacts currentUser = GlobalOrganizationManager
							.searchContactsByUid(MyApp.root_org,
									MyApp.userInfo.getUid());
					if (currentUser != null) {
						tv_user_name.setText(currentUser.getName());
					}
				}

			}

		}
	};

	/**
	 * Index order matters: 0 department, 1 duty, 2 phone, 3 mobile, 4 email, 5 common number. Rows
	 * labelled with index 3 or 5 get an action button in checkIsItemVisible, and the stranger and
	 * local paths pick labels by these indexes.
	 */
	private int[] detailListItemStringId = {
			R.string.fragment_contact_detail_list_item_department,
			R.string.fragment_contact_detail_list_item_duty,
			R.string.fragment_contact_detail_list_item_phonenum,
			R.string.fragment_contact_detail_list_item_mobilenum,
			R.string.fragment_contact_detail_list_item_email,
			R.string.fragment_contact_detail_list_item_commonnum, };

	/**
	 * onCreate overwrites this with callback.getContact(), so a value set here lasts only if it is
	 * set after onCreate.
	 */
	public void setCurrentContact(Contacts contact) {
		this.currentContact = contact;
	}

	/**
	 * Stores the local-contact flag in the arguments, which survive fragment recreation, unlike a
	 * field set after construction.
	 */
	public static FragmentContactDetail newInstance(boolean isLocalContacts) {
		Bundle args = new Bundle();
		args.putBoolean(LOCAL_CONTACT_FLAG, isLocalContacts);
		FragmentContactDetail fragment = new FragmentContactDetail();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * getContact may return null for a stranger. getHisCallLogs may return null or an empty list;
	 * a non-empty result is cast to ArrayList in onCreateView, so it must be one.
	 */
	public interface Callback {
		Contacts getContact();

		List<CallLog> getHisCallLogs();
	}

	/**
	 * Throws ClassCastException if the hosting activity does not implement Callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		callback = (Callback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having run first, which the fragment lifecycle guarantees.
		currentContact = callback.getContact();
		if (currentContact != null) {
			// Phone-book entries use the display name and phone number rather than the
			// organisation name and mobile fields.
			if (currentContact instanceof ContactBean) {
				ContactBean localContact = (ContactBean) currentContact;
				contactName = localContact.getDisplayName();
				contactMobileNum = localContact.getPhoneNum();
			} else {
				contactName = currentContact.getName();
				contactMobileNum = currentContact.getMobileNum();
			}
		} else {// 陌生人
			if (ScreenContactDetail.strangerWrapper != null) {
				contactMobileNum = ScreenContactDetail.strangerWrapper
						.getDisplayNum();
				contactName = ScreenContactDetail.strangerWrapper
						.getTempsName();
			}
		}


		if (ScreenContactDetail.strangerWrapper != null) {
			// Example: with an empty centrex prefix, IsUnkownNumber is true for any stranger type
			// and IsUnkownSipNum is false. With a non-empty prefix, IsUnkownNumber needs type
			// EXTERNAL_NUM_UNKOWN and IsUnkownSipNum needs UNKNOWN_NUM. These run whenever the
			// static wrapper is set, even if a contact was found.
			IsUnkownNumber = (LibApplication.centrexPrefix == null || LibApplication.centrexPrefix
					.equals(""))
					|| ScreenContactDetail.strangerWrapper.getWrapperType() == CallLogWrapper.WrapperType.EXTERNAL_NUM_UNKOWN;
			IsUnkownSipNum = (LibApplication.centrexPrefix != null && !LibApplication.centrexPrefix
					.equals(""))
					&& ScreenContactDetail.strangerWrapper.getWrapperType() == CallLogWrapper.WrapperType.UNKNOWN_NUM;
		}

		// getArguments() returns null for a fragment not built through newInstance, so this line
		// needs that factory.
		isLocalContacts = getArguments().getBoolean(LOCAL_CONTACT_FLAG);
		IntentFilter mFilter = new IntentFilter(ACTION_UPDATE_LATEST_CALLLOG);// 最新通话记录
		mFilter.addAction(MyApp.ACTION_UPDATE_CONTACTS); // 通讯录变化
		mFilter.addAction(MyApp.ACTION_UPDATE_NICKNAME); // 好友、联系人昵称
		// Registered on the activity here and unregistered in onDestroy. Keep the two in this pair
		// of callbacks so each registration gets exactly one unregister.
		// Android 14 refuses a receiver of the app's own actions registered without an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mReceiver, mFilter);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_contact_detail,
				container, false);
		// Header views are looked up inside the fixed head view rather than the whole layout.
		head_view_contact_detail_fixed = (FrameLayout) view
				.findViewById(R.id.head_view_contact_detail_fixed);
		iv_show_or_hide_calllog = (ImageView) head_view_contact_detail_fixed
				.findViewById(R.id.iv_show_or_hide_calllog);
		iv_back = (ImageView) head_view_contact_detail_fixed
				.findViewById(R.id.iv_back);
		tv_user_name = (TextView) head_view_contact_detail_fixed
				.findViewById(R.id.tv_user_name);
		iv_user_icon = (CircleIcon) head_view_contact_detail_fixed
				.findViewById(R.id.iv_user_icon);
		iv_user_icon.setMovingBallVisiable(false);
		tv_sign = (TextView) head_view_contact_detail_fixed
				.findViewById(R.id.tv_sign);
		iv_star = (ImageView) head_view_contact_detail_fixed
				.findViewById(R.id.iv_star);
		iv_nick = (ImageView) head_view_contact_detail_fixed
				.findViewById(R.id.iv_nick);

		// 修改自身信息入口
		if (currentContact != null && currentContact.getUid() != null
				&& MyApp.userInfo != null && MyApp.userInfo.getUid() != null
                && MyApp.userInfo.getUid().equals(currentContact.getUid())) {
			// Viewing oneself swaps the favourite star for the edit-profile entry; any other
			// contact gets the star.
			iv_star.setVisibility(View.GONE);
			iv_nick.setVisibility(View.VISIBLE);
		} else {
			iv_star.setVisibility(View.VISIBLE);
			iv_nick.setVisibility(View.GONE);
		}

		empty_layout = (FrameLayout)view.findViewById(R.id.empty_layout);
		listView_calllog = (ListView) view.findViewById(R.id.listView_calllog);
		drawer_layout = (LinearLayout) view.findViewById(R.id.drawer_layout);
		divider_bottom_layout = view.findViewById(R.id.divider_bottom_layout);
		layout_bottom = (LinearLayout) view.findViewById(R.id.layout_bottom);


		// popMenu is static, so each new view replaces the one instance shared by every
		// FragmentContactDetail. The icon click reads it through the class name; onDestroy drops
		// the one this screen made.
		popMenu = new PopMenu(getActivity());
		popMenu.changeData(Arrays.asList(items), null);
		// 本地联系人不需要显示详细信息和收藏按钮
		if (!isLocalContacts) {

			// Organisation contacts get rows from the server attribute list; strangers and local
			// contacts get a single number row each.
			if (currentContact != null) {
				// 存在于当前数据库的联系人(与AB表匹配而来)
				setDetailInfoByAttrDisplay(currentContact); // 根据显示属性列表显示联系人信息

			} else {// 查无从人
				// A stranger cannot be starred and has no call-log toggle.
				iv_star.setVisibility(View.GONE);
				iv_show_or_hide_calllog.setVisibility(View.GONE);
				// IsUnkownNumber is only ever true when the wrapper existed in onCreate, so the
				// wrapper used below is present. The common-number label (index 5) makes
				// checkIsItemVisible show the row's action button.
				if (IsUnkownNumber) {
					if (ScreenContactDetail.strangerWrapper != null) {
						clearDrawerlayout();
					}
					// 普通电话号码
					setDetailItemInfo(
							getResources().getString(detailListItemStringId[5]),
							ScreenContactDetail.strangerWrapper.getDisplayNum());
				}

				// SIP strangers get the phone label (index 2), which is not one of the labels that
				// show the action button.
				if (IsUnkownSipNum) {
					// 普通电话号码
					clearDrawerlayout();
					setDetailItemInfo(
							getResources().getString(detailListItemStringId[2]),
							ScreenContactDetail.strangerWrapper.getDisplayNum());
				}

			}

		} else {
			//本地联系人
			clearDrawerlayout();
			// The mobile label (index 3) shows the action button, so a local contact's row opens
			// the number dialog.
			setDetailItemInfo(
					getResources().getString(detailListItemStringId[3]),
					contactMobileNum); // 直拨电话
		}

		//收藏和展开通话记录按钮
		if (isLocalContacts) {
			iv_star.setVisibility(View.GONE);
			iv_show_or_hide_calllog.setVisibility(View.GONE);
		}

		// 设置联系人
		setContactsInfo();

		// 设置通话记录
		if (callback.getHisCallLogs() != null
				&& !callback.getHisCallLogs().isEmpty()) {
			// The activity's list is used only when non-empty; otherwise the initial empty list
			// stays.
			historyEventsList = (ArrayList<CallLog>) callback.getHisCallLogs();
		}
		setCallLogInfo();
		showCallLog();

		// 发送信息按钮
		int text;
		// Phone-book contacts and strangers get the mobile-message label; organisation contacts
		// get the in-app message label.
		if (currentContact != null) {
			if (currentContact instanceof ContactBean) {
				text = R.string.fragment_contact_detail_btn_send_mobile_message;
			} else { // 存在于当前数据库的联系人(与AB表匹配而来)
				text = R.string.fragment_contact_detail_btn_send_message;
			}
		} else { // 陌生人
			text = R.string.fragment_contact_detail_btn_send_mobile_message;
		}
		//查无此人&&不是外部电话  把“发信息”去掉
		if (currentContact == null && !IsUnkownNumber) {
			View btn = layout_bottom
					.findViewById(R.id.btn_send_message);
			btn.setVisibility(View.GONE);
		} else {
			// The click handler runs the same local-or-external test: those open the SMS app,
			// while organisation contacts open the in-app chat with the contact passed as an
			// extra.
			setBottomLayoutBtn(R.id.btn_send_message,
					R.drawable.btn_detail_chat, getResources().getString(text),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 本地联系人 或 外部电话
							if (isLocalContacts || IsUnkownNumber) {
								sendMobileMessage();
							} else {
								Intent intent = new Intent(getActivity(),
										ScreenIMChat.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("currentFriend",
										currentContact);
								startActivity(intent);
							}

						}
					});
		}

		// 拨打电话按钮
		setBottomLayoutBtn(R.id.btn_call, R.drawable.btn_detail_call,
				getResources()
						.getString(
								R.string.fragment_contact_detail_btn_free_call),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 本地联系人 或 外部电话
						if (isLocalContacts || IsUnkownNumber) {
							freeMobileCall();
						} else {
							if (IsUnkownSipNum) {
								if (ScreenContactDetail.strangerWrapper != null) {
									PhoneUtils.createNewOutgoingCall(
											getActivity(),
											ScreenContactDetail.strangerWrapper
													.getDisplayNum());
								}
							} else {
								//设置短号优先
								PhoneUtils.createNewOutgoingCall(
										getActivity(),
										currentContact
												.getCentrexShortNum());
							}
						}
					}
				});

		// 直接拨号按钮
		View btn_call;
		// Direct dialling through the phone's own dialer is offered only for external strangers
		// and local contacts.
		if (IsUnkownNumber || isLocalContacts) {
			setBottomLayoutBtn(
					R.id.btn_mobilecall,
					R.drawable.btn_detail_mobilecall,
					getResources()
							.getString(
									R.string.fragment_contact_detail_btn_mobile_call),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							directMobileCall();
						}
					});
		} else {
			btn_call = layout_bottom.findViewById(R.id.btn_mobilecall);
			btn_call.setVisibility(View.GONE);
		}

		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		iv_nick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						ScreenContactsDetailModify.class);
				startActivity(intent);

			}
		});
		iv_star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Strangers have no contact to star, and starring needs a logged-in session.
				if (currentContact == null) {
					return;
				}
				if (!LoginControler.checkIsElggLogin()) { // 未登录，不能设置收藏
					return;
				}

				String loginUid = MyApp.userInfo.getUid();

				Activity context = getActivity();
				// The star toggles: an existing favourite is deleted, otherwise one is saved. On
				// success the state and icon flip and ACTION_UPDATE_F_CONTACTS is broadcast so
				// listeners can reload favourites.
				if (isFContacts) {
					boolean res = DatabaseControler.getInstance()
							.deleteFContact(currentContact.getUid(), loginUid);
					if (res) {
						// Toasts are skipped when the fragment has no activity, but the state
						// change still happens.
						if (context != null) {
							CommonToast toast_cancel_collect = new CommonToast(
									context,
									context.getResources().getDrawable(
                                            R.drawable.toasticon_success),
									getResources().getString(
											R.string.Cancel_contact_success));
							toast_cancel_collect.show();
						}
						isFContacts = false;
						iv_star.setImageResource(R.drawable.btn_star_unselected);
						Intent intent = new Intent(
								MyApp.ACTION_UPDATE_F_CONTACTS);
						getActivity().sendBroadcast(intent);
					} else {
						if (context != null) {
							CommonToast toast_cancel_collect = new CommonToast(
									context,
									context.getResources().getDrawable(
                                            R.drawable.toasticon_fail),
									getResources().getString(
											R.string.Cancel_contact_fail));
							toast_cancel_collect.show();
						}
					}
				} else {
					long res = DatabaseControler.getInstance().saveFContact(
							currentContact, loginUid);
					// A -1 from saveFContact shows the already-a-favourite message and leaves the
					// star unchanged.
					if (res == -1) {
						if (context != null) {
							CommonToast toast_cancel_collect = new CommonToast(
									context,
									context.getResources().getDrawable(
                                            R.drawable.toasticon_fail),
									getResources()
											.getString(
													R.string.already_common_contact));
							toast_cancel_collect.show();
						}
					} else {
						if (context != null) {
							CommonToast toast_cancel_collect = new CommonToast(
									context,
									context.getResources().getDrawable(
                                            R.drawable.toasticon_success),
									getResources().getString(
											R.string.Set_common_contact_success));
							toast_cancel_collect.show();
						}
						isFContacts = true;
						iv_star.setImageResource(R.drawable.btn_star_selected);
						Intent intent = new Intent(
								MyApp.ACTION_UPDATE_F_CONTACTS);
						getActivity().sendBroadcast(intent);
					}

				}
			}
		});

		// 修改头像
		iv_user_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one's own avatar opens the photo popup; any other avatar opens the number
				// dialog.
				if (MyApp.userInfo != null && MyApp.userInfo.getUid() != null
						&& currentContact != null
						&& MyApp.userInfo.getUid().equals(currentContact.getUid())) {
					if (popMenu != null) {
						// Centres the popup under the icon. Example: popup 300px wide, icon 100px
						// wide gives xoff 100; shifting left by 100 puts the popup centre at the
						// icon's left edge plus 50, the icon centre.
						int xoff = FragmentContactDetail.popMenu.getWidth() / 2
								- v.getWidth() / 2;
						popMenu.update();
						popMenu.showAsDropDown(v, -xoff, 0);
					}
				} else {
					dialogMenu();
				}
			}
		});

		//修改头像
		popMenu.setOnPopupWindowClickListener(new PopMenu.OnPopupWindowClickListener() {

			@Override
			public void onPopupWindowItemClick(int position) {
				// Each choice makes a fresh CropPhoto and stores it in ScreenContactDetail's
				// static field, replacing any earlier one.
				switch (position) {
					case 0:
						ScreenContactDetail.cropPhoto = new CropPhoto(getActivity());
						ScreenContactDetail.cropPhoto.takePhoto();
						break;
					case 1:
						ScreenContactDetail.cropPhoto = new CropPhoto(getActivity());
						ScreenContactDetail.cropPhoto.pickPhoto();
						break;
					default:
						break;
				}

			}
		});

		return view;
	}

	private void showCallLog() {
	}

	/***
	 * 发送消息
	 */
	private void sendMobileMessage() {
		// The raw number is normalised by getRegularNumber and validated; only a legal number
		// opens an SMS composer through an smsto: URI with ACTION_SENDTO.
		String number = null;
		if (contactMobileNum != null) {
			number = PhoneUtils.getRegularNumber(contactMobileNum);
		}
		if (PhoneUtils.isLegalNumber(number)) {
			Uri uri = Uri.parse("smsto:" + number);
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(sendIntent);
		} else {
			CommonToast toast_illegal_number = new CommonToast(
					getActivity(),
					getActivity().getResources().getDrawable(
                            R.drawable.toasticon_warn),
					getActivity().getResources().getString(
							R.string.illegal_number));
			toast_illegal_number.show();
		}
	}

	/***
	 * 号码操作对话框：发短信、直拨、发送挂断通知
	 */
	private void dialogMenu() {
		// Each string in contactDetail_dialog becomes a row bound to R.id.title. Positions 0, 1
		// and 2 map to SMS, direct call and hang message, so the array order must match the
		// switch.
		List<Map<String, String>> optionMenu = new ArrayList<Map<String, String>>();
		String[] menu = getResources().getStringArray(
				R.array.contactDetail_dialog);
		for (int i = 0; i < menu.length; i++) {
			Map<String, String> option = new HashMap<String, String>();
			option.put("id", menu[i]);
			optionMenu.add(option);
		}
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), optionMenu,
				R.layout.view_customlistdialog_item, new String[] { "id" },
				new int[] { R.id.title });

		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
					case 0:
						sendMobileMessage();
						// dialog is assigned below, after this listener is built, but a click can
						// only happen once the dialog exists, so the field is set by then.
						dialog.dismiss();
						break;
					case 1:
						directMobileCall();
						dialog.dismiss();
						break;
					case 2:
						sendHangMessage();
						dialog.dismiss();
						break;
				}
			}
		};
		// The dialog title is contactName, which is null when neither a contact nor a stranger
		// wrapper was available.
		dialog = CustomListDialog.onCreateDialog(getActivity(), adapter,
				listener, R.style.CustomListDialog, contactName);

	}

	/***
	 * 免费拨打
	 */
	private void freeMobileCall() {
		// After normalisation, spaces and every "+86" and "+" are stripped, then the centrex
		// prefix, when set, is prepended. Example: "+86 138 0000 0000" becomes "13800000000", and
		// with prefix P the call goes to P13800000000.
		String number = null;
		if (contactMobileNum != null) {
			number = PhoneUtils.getRegularNumber(contactMobileNum);
		}
		if (number == null || TextUtils.isEmpty(number)) {
			CommonToast toast_num_not_null = new CommonToast(getActivity(),
					getActivity().getResources().getDrawable(
                            R.drawable.toasticon_warn),
					getResources().getString(R.string.call_not_null));
			toast_num_not_null.show();
			return;
		}

		number = number.replace(" ", "");
		number = number.replace("+86", "");
		number = number.replace("+", "");
		// Catches input that was only a prefix or spaces, such as "+86", which strips to an empty
		// string.
		if (number == null || TextUtils.isEmpty(number)) {
			CommonToast toast_num_warn = new CommonToast(getActivity(),
					getActivity().getResources().getDrawable(
                            R.drawable.toasticon_warn),
					getResources().getString(R.string.Number_problem));
			toast_num_warn.show();
			return;
		}
		if (MyApp.centrexPrefix != null && !TextUtils.isEmpty(MyApp.centrexPrefix)) {
			PhoneUtils.createNewOutgoingCall(getActivity(),
					MyApp.centrexPrefix + number);
		} else {
			PhoneUtils.createNewOutgoingCall(getActivity(), number);
		}
	}

	/***
	 * 直接拨打手机号
	 */
	private void directMobileCall() {
		// ACTION_CALL dials immediately without the dialer screen, which Android allows only with
		// the CALL_PHONE permission.
		String number = null;
		if (contactMobileNum != null) {
			number = PhoneUtils.getRegularNumber(contactMobileNum);
		}
		if (PhoneUtils.isLegalNumber(number)) {
			Uri uri = Uri.parse("tel:" + number);
			Intent intent = new Intent(Intent.ACTION_CALL, uri);
			startActivity(intent);
		} else {
			CommonToast toast_num_warn = new CommonToast(getActivity(),
					getActivity().getResources().getDrawable(
                            R.drawable.toasticon_warn),
					getActivity().getResources().getString(
							R.string.illegal_number));
			toast_num_warn.show();
		}
	}

	/**
	 * Touches header views, so it needs onCreateView to have run; it is called there and from the
	 * receiver.
	 */
	public void setContactsInfo() {
		tv_user_name.setText(contactName);
		if (currentContact != null && !isLocalContacts) { // 存在于当前数据库的联系人(与AB表匹配而来)
			if (currentContact.getSign() != null) {
				// Short signatures are centred; 30 characters or more align to the start. Example:
				// a 12-character signature is centred.
				if ((currentContact.getSign()).length() < 30)
					tv_sign.setGravity(Gravity.BOTTOM | Gravity.CENTER);
				else
					tv_sign.setGravity(Gravity.BOTTOM | Gravity.START);
				tv_sign.setText(currentContact.getSign());
			}
			// The icon path is rebuilt from the uid on every call, then the avatar loads
			// asynchronously into iv_user_icon.
			currentContact.setIconPath(LDAPControler
					.createUserIconPath(currentContact.getUid()));
			if (currentContact.getUid() != null
					&& currentContact.getIconPath() != null) {
				LDAPControler.getInstance().asyncGetUserIcon(
						currentContact.getUid(), currentContact.getIconPath(),
						iv_user_icon);
			}
			// Reads the logged-in uid without a null check, so it needs MyApp.userInfo set. Only
			// the selected image is applied here; the unselected image is set only by the star
			// click.
			isFContacts = DatabaseControler.getInstance()
					.selectedIsFContactExist(currentContact.getUid(),
							MyApp.userInfo.getUid());
			if (isFContacts) { // 是否收藏
				iv_star.setImageResource(R.drawable.btn_star_selected);
			}
		} else if (currentContact != null && isLocalContacts) {
			// Local contacts are assumed to be ContactBean; their photo comes from the system
			// contacts provider by contact id.
			ContactBean localContact = (ContactBean) currentContact;
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					localContact.getContactId());
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(getActivity()
							.getContentResolver(), uri);
			Bitmap contactPhoto = BitmapFactory.decodeStream(input);
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (contactPhoto != null) {
				// The photo is marked high density before a rounded-corner copy with radius 2 is
				// placed inside the circle icon.
				contactPhoto.setDensity(DisplayMetrics.DENSITY_HIGH);
				iv_user_icon.setInnerImgBitmap(FileUtils
						.getRoundedCornerBitmap(contactPhoto, 2f));
			}
		} else if (ScreenContactDetail.strangerWrapper != null
				&& ScreenContactDetail.strangerWrapper.getDisplayNum() != null) {
			// A stranger's header shows the wrapper's temporary name, replacing contactName just
			// set above.
			tv_user_name.setText(ScreenContactDetail.strangerWrapper
					.getTempsName());
		}
	}

	/***
	 * 设置通话记录
	 */
	private void setCallLogInfo() {
		// 排除分机号
		if (isLocalContacts && (LibApplication.centrexPrefix != null
                && !LibApplication.centrexPrefix.equals(""))) {
			// For local contacts with a centrex prefix, logs whose type label reads 分机 are
			// dropped. getRemoteType must be a valid index into PhoneUtils.numTypeArray. The
			// filtered list is new on each call, so the adapter never holds historyEventsList in
			// this branch.
			ArrayList<CallLog> rehistoryEventsList = new ArrayList<CallLog>();
			for (CallLog callLog : historyEventsList) {
				if (!MyApp.getContext()
						.getString(
								PhoneUtils.numTypeArray[callLog
										.getRemoteType()]).equals("分机")) {
					rehistoryEventsList.add(callLog);
				}
			}
			if (adapter == null) {
				adapter = new CallHistoryDetailAdapter(getActivity(),
						R.layout.screen_call_history_detail_item,
						rehistoryEventsList);
				listView_calllog.setAdapter(adapter);

			} else {
				adapter.setHistoryEventsList(rehistoryEventsList);
				adapter.notifyDataSetChanged();
			}
		} else {
			// Otherwise the adapter is given historyEventsList itself, so later inserts into that
			// list show after notifyDataSetChanged.
			if (adapter == null) {
				adapter = new CallHistoryDetailAdapter(getActivity(),
						R.layout.screen_call_history_detail_item,
						historyEventsList);
				listView_calllog.setAdapter(adapter);

			} else {
				adapter.setHistoryEventsList(historyEventsList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/***
	 * 根据属性显示
	 */
	private void setDetailInfoByAttrDisplay(Contacts contacts) {
		// Without an attribute list, five fixed rows are built from currentContact, skipping the
		// short-number row when it is null.
		if (LibApplication.getInstance() != null && contacts != null) {
			List<ContactsAttr> attrList = LibApplication.getInstance()
					.getAttrList();

			// 没有属性列表时显示默认常用属性
			if (attrList == null || attrList.size() <= 0) {
				setDetailItemInfo(
						getResources().getString(detailListItemStringId[0]),
						currentContact.getDepartmentNumber());
				setDetailItemInfo(
						getResources().getString(detailListItemStringId[1]),
						currentContact.getEmployeeType());
				if (currentContact.getCentrexShortNum() != null)
					setDetailItemInfo(
							getResources()
									.getString(detailListItemStringId[2]),
							currentContact.getCentrexShortNum());

				setDetailItemInfo(
						getResources().getString(detailListItemStringId[3]),
						currentContact.getMobileNum());

				setDetailItemInfo(
						getResources().getString(detailListItemStringId[4]),
						currentContact.getEmail());
			} else {
				// With an attribute list, the drawer is emptied first so only attribute rows
				// appear, in attrList order.
				clearDrawerlayout();
				// 设置联系人属性
				LogUtils.w("workaddress", "|||: " + contacts.getAddress());
				// Only attributes with display equal to 1 are shown. The keys mobile,
				// extensionnumber and mail are restricted: they show when currentDutype is 2, 3 or
				// 4, when the contact's address is "3" and the key is mobile, or when the contact
				// is the logged-in user. Every other key always shows.
				for (ContactsAttr contactsAttr : attrList) {
					LogUtils.w("setDetailItemInfo", "key " + contactsAttr.getKey());
					LogUtils.w("setDetailItemInfo", "display " + contactsAttr.getDisplay());
					LogUtils.w("setDetailItemInfo", "expand " + contactsAttr.getExpand());
					// 显示条件
					if (contactsAttr != null && contactsAttr.getDisplay() == 1) {
						//工号、个人电话、直拨电话如果在对应的分类中，再判断属性，如：如果是外部联系人则不显示手机号
						if (contactsAttr.getKey().equals("mobile")
								|| contactsAttr.getKey().equals(
										"extensionnumber")
								|| contactsAttr.getKey().equals("mail")) {
							//当前登录用户是员工、财务、高管
							if (MyApp.currentDutype > 1
									&& MyApp.currentDutype < 5) {// 是员工、财务、高管
								// Values come from the expand-attribute lookup when expand is 1,
								// otherwise from the key; the same rule repeats in each branch
								// below.
								String name = contactsAttr.getName();
								String value;
								if (contactsAttr.getExpand() == 1) {
									value = contacts
											.getExpandAttrByExpandAttrId(contactsAttr
													.getExpandAttrId());
								} else {
									value = contacts.getAttrValueByKey(contactsAttr.getKey()); 
								}
								LogUtils.w("setDetailItemInfo", "sortlevel" + contactsAttr.getSortlevel());
								setDetailItemInfo(name, value);
							} else if (contacts.getAddress() != null && contacts
									.getAddress().equals("3") && contactsAttr
									.getKey().equals("mobile")) {
								//外部联系人只显示手机号
								String name = contactsAttr.getName();
								// Example: currentDutype 5 and address "3" show a mobile row but
								// not a mail or extensionnumber row.
								String value;
								if (contactsAttr.getExpand() == 1) {
									value = contacts
											.getExpandAttrByExpandAttrId(contactsAttr
													.getExpandAttrId());
								} else {
									value = contacts.getAttrValueByKey(contactsAttr.getKey());
								}
								LogUtils.w("setDetailItemInfo", "sortlevel" + contactsAttr.getSortlevel());
								setDetailItemInfo(name, value);
							} else  if  (MyApp.userInfo != null && contacts.getUid() != null) {
								//自己在查看自己的详情
								if (contacts.getUid().equals(MyApp.userInfo.getUid())) {
									// The logged-in user sees all three restricted keys on their
									// own page regardless of currentDutype.
									String name = contactsAttr.getName();
									String value;
									if (contactsAttr.getExpand() == 1) {
										value = contacts
												.getExpandAttrByExpandAttrId(contactsAttr
														.getExpandAttrId());
									} else {
										value = contacts.getAttrValueByKey(contactsAttr.getKey());
									}
									LogUtils.w("setDetailItemInfo", "sortlevel" + contactsAttr.getSortlevel());
									setDetailItemInfo(name, value);
								}
							}
						} else {
							// Unrestricted keys are shown whenever display is 1.
							String name = contactsAttr.getName();
							String value;
							if (contactsAttr.getExpand() == 1) {
								value = contacts
										.getExpandAttrByExpandAttrId(contactsAttr
												.getExpandAttrId());
							} else {
								value = contacts.getAttrValueByKey(contactsAttr.getKey());
							}
							LogUtils.w("setDetailItemInfo", "sortlevel" + contactsAttr.getSortlevel());
							setDetailItemInfo(name, value);
						}
					}
				}

			}
		}
	}

	/**
	 * Removes every row and divider, so later setDetailItemInfo calls start from an empty drawer.
	 */
	private void clearDrawerlayout() {
		if (drawer_layout != null) {
			drawer_layout.removeAllViews();
		}
	}

	/**
	 *@param name 项名称
	 */
	private boolean checkIsItemVisible(String name) {
		// Compares label text, so any row whose label equals the mobile or common-number string,
		// including a server attribute name, gets the action button.
		boolean res = false;
		if (!TextUtils.isEmpty(name)
				&& (name.equals(getResources().getString(
						detailListItemStringId[3])) || name
						.equals(getResources().getString(
								detailListItemStringId[5])))) {
			res = true;
		}
		return res;
	}

	/**
	 * @param detail_kind  项名称，detail_content 项值
	 */
	@SuppressLint("InflateParams")
	private void setDetailItemInfo(String detail_kind, String detail_content) {
		TextView tv_detail_kind = null;
		TextView tc_detail_content = null;
		Button button = null;
		// Inflated without a parent, so the XML layout params are dropped; the params set after
		// addView restore the fixed row height.
		View contact_detail_list_item = LayoutInflater.from(getActivity())
				.inflate(R.layout.contact_detail_list_item, null);
		if (contact_detail_list_item != null) {

			tv_detail_kind = (TextView) contact_detail_list_item
					.findViewById(R.id.tv_detail_kind);
			tc_detail_content = (TextView) contact_detail_list_item
					.findViewById(R.id.tc_detail_content);
			button = (Button) contact_detail_list_item
					.findViewById(R.id.button);
		}
		if (tv_detail_kind != null) {
			tv_detail_kind.setText(detail_kind);
		}
		// The button must exist in the row layout, since it is used without a null check here and
		// below.
		if (checkIsItemVisible(detail_kind)) { // 添加手机号
			button.setVisibility(View.VISIBLE);
		}
		if (tc_detail_content != null) {
			tc_detail_content.setText(detail_content);
		}
		// Every row's button opens the same dialog, which acts on contactMobileNum rather than on
		// this row's content.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogMenu();
			}
		});
		// Each row is followed by a divider line, so n rows add 2n children to the drawer.
		if (drawer_layout != null) {
			drawer_layout.addView(contact_detail_list_item);
			int height = getResources().getDimensionPixelSize(
					R.dimen.contact_detail_list_item_height);
			contact_detail_list_item
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, height));
			ImageView line;
			line = (ImageView) (LayoutInflater.from(getActivity()).inflate(
					R.layout.line2, null));
			drawer_layout.addView(line);
			int lineHeight = getResources().getDimensionPixelSize(R.dimen.line_height);
			line.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, lineHeight));
		}
	}

	/**
	 * 功能栏布局
	 */
	private void setBottomLayoutBtn(int resId, int btnImageId,
			String btnText, View.OnClickListener onClickListener) {
		ImageView btn_iv = null;
		TextView btn_text = null;
		// The message and direct-call buttons are made visible here because other paths may have
		// hidden them; those two ids must exist, as btn is used before its null check.
		View btn = layout_bottom.findViewById(resId);
		if (resId == R.id.btn_mobilecall) {
			btn.setVisibility(View.VISIBLE);
		}
		if (resId == R.id.btn_send_message) {
			btn.setVisibility(View.VISIBLE);
		}
		if (btn != null) {
			btn.setOnClickListener(onClickListener);
			btn_iv = (ImageView) btn.findViewById(R.id.btn_iv);
			btn_text = (TextView) btn.findViewById(R.id.btn_text);
		}
		if (btn_iv != null) {
			btn_iv.setImageResource(btnImageId);
		}
		if (btn_text != null) {
			btn_text.setText(btnText);
		}
	}

	private Bitmap loadBitmap(int drawableId) {
		Bitmap bitmap = null;
		InputStream is = MyApp.getContext().getResources()
				.openRawResource(drawableId);
		if (is != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		return bitmap;
	}

	@Override
	public void processAfterScrollOrAnimation() {
	}

	/***信息传递*/
	private void sendHangMessage() {
		// An empty number only warns. Otherwise the normalised number is sent asynchronously, and
		// the result is mapped to 1 on success, 0 when the response reports failure, or the
		// exception's status code.
		if (TextUtils.isEmpty(contactMobileNum)) {
			CommonToast toast_num_warn = new CommonToast(
					getActivity(),
					getActivity().getResources().getDrawable(
                            R.drawable.toasticon_warn),
					getActivity().getResources().getString(
							R.string.illegal_number));
			toast_num_warn.show();
		} else {
			String receiverNum = PhoneUtils.getRegularNumber(contactMobileNum);
			Log.w("receiverNum",receiverNum);
			MyApp.getIelggControler().asyncSendMessage(receiverNum, new RequestListener() {
				
				@Override
				public void onError(BaseException e) {
					handleSendHangeMessageResult(e.getStatusCode());
				}
				
				@Override
				public void onComplete(String response) {
					try {
						if(MyApp.getIelggResultHandle().analysisSendMessage(response)){
							handleSendHangeMessageResult(1);
						} else {
							handleSendHangeMessageResult(0);
						}
					} catch (BaseException e) {
						e.printStackTrace();
						handleSendHangeMessageResult(e.getStatusCode());
					}
				}
			});	
		}
	}
	
	/**
	 * Only 1 counts as success; 0 and every status code show the failure title.
	 */
	private void handleSendHangeMessageResult(int what){
		String title;
		switch (what) {
		case 1:
			title = getResources().getString(R.string.call_history_detail_send_notify_success);
			break;

		default:
			title = getResources().getString(R.string.call_history_detail_send_notify_failed);
			break;
		}
		// The callback can arrive after the screen has closed; the dialog needs a live,
		// non-finishing activity window, so it is skipped otherwise.
		if (!isDestroyed && !isDetached() && getActivity() != null && !getActivity().isFinishing()) {
			AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setPositiveButton(
					getResources().getString(R.string.contacts_sure),
                    new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
                                dialog.dismiss();
                            }
						}
					});
			builder.create().show();
		}
	}
	@Override
	public void onDestroy() {
		isDestroyed = true;
		// Unregisters once and nulls the receiver, so a second onDestroy call cannot unregister it
		// twice.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// The shared popup made on this screen goes with it.
		if (popMenu != null && popMenu.getContentView().getContext() == getActivity()) {
			popMenu.dismiss();
			popMenu = null;
		}
		super.onDestroy();
	}
}
