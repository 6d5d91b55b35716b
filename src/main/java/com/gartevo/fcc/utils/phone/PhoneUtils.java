/*
 * Wraps linphone core calls for placing, answering and ending SIP calls, and ties calls to the
 * company directory. Every core access goes through
 * LinphoneManager.getLcIfManagerNotDestroyedOrNull and does nothing when that returns null.
 * Numbers are resolved against MyApp.root_org by findContactsByNumber, which also classifies the
 * number type stored in the call log. At call end, finishCall calls saveCallLog, which fills and
 * saves the pending CallLog supplied by the ScreenCall Callbacks and broadcasts it to open contact
 * detail pages.
 */
package com.gartevo.fcc.utils.phone;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.app.FragmentContactDetail;
import com.gartevo.fcc.app.GlobalOrganizationManager;
import com.gartevo.fcc.app.ScreenCall;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.FloatService;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.CallLog;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Organization;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * 电话相关：发起/接听/挂断SIP呼叫，号码处理，通话记录
 */
public class PhoneUtils {

	/** 号码类型名称，下标即CallLog的remoteType */
	public static int[] numTypeArray = new int[] { R.string.num_type_short, R.string.num_type_centrex,
			R.string.num_type_mobile, R.string.num_type_local, R.string.num_type_unknown };

	/** ScreenCall实现，供各通话页面取得当前通话信息 */
	public interface Callbacks {
		LinphoneCall getCall();

		Contacts getRemoteParty();

		String getRemotePartyNum();

		int getRemotePartyType();

		CallLog getLatestCallLog();
	}

	/**
	 * 通过linphone呼叫号码，并显示呼出页面
	 */
	public static void createNewOutgoingCall(Context context, String number) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// A missing core or an empty number makes this a no-op: nothing is dialed and no screen
		// opens.
		if (lc == null || TextUtils.isEmpty(number)) {
			return;
		}
		lc.invite(number);
		Contacts contacts = new Contacts();
		// The dialed number is looked up in the directory to fill the screen's contact. When no
		// centrex short number results, the dialed number is put there instead.
		getRemotePartyByNumber(contacts, number);
		if (TextUtils.isEmpty(contacts.getCentrexShortNum())) { // ScreenCall显示短号
			contacts.setCentrexShortNum(number);
		}
		Intent intent = new Intent(context, ScreenCall.class);
		intent.putExtra("isOutgoingInit", true);
		intent.putExtra("contacts", contacts);
		// Needed because the context passed in may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static LinphoneCall getCurrentCall() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		return lc == null ? null : lc.getCurrentCall();
	}

	/** 接听来电 */
	public static boolean answer(Context context, LinphoneCall call) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// Only a call still in IncomingReceived can be accepted; anything else returns false
		// without acting.
		if (lc == null || call == null || call.getState() != LinphoneCall.State.IncomingReceived) {
			return false;
		}
		lc.acceptCall(call);
		// True only if the state has already reached Connected or StreamsRunning when acceptCall
		// returns; otherwise false, although the accept was issued.
		return call.getState() == LinphoneCall.State.Connected || call.getState() == LinphoneCall.State.StreamsRunning;
	}

	/** 挂断（拒接） */
	public static void hangUp(LinphoneCall call) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null && call != null) {
			lc.terminateCall(call);
		}
	}

	/** 注册linphone事件监听（linphone未启动时不注册） */
	public static void addListener(LinphoneCoreListenerBase listener) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.addListener(listener);
		}
	}

	/** 注销linphone事件监听 */
	public static void removeListener(LinphoneCoreListenerBase listener) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(listener);
		}
	}

	/** 通话页面上显示对方姓名和号码（R.id.call_name、R.id.call_number） */
	public static void showRemoteParty(View view, Callbacks callbacks) {
		Contacts remote = callbacks.getRemoteParty();
		((TextView) view.findViewById(R.id.call_name)).setText(remote == null ? null : remote.getName());
		((TextView) view.findViewById(R.id.call_number)).setText(callbacks.getRemotePartyNum());
	}

	/** 通话结束：保存通话记录，关闭悬浮框和通话页面 */
	public static void finishCall(ScreenCall activity, LinphoneCall call) {
		// The call must be non-null, and its status is taken from the linphone call log. The
		// record is saved before the float service stops and the screen finishes.
		saveCallLog(activity, activity, call, call.getCallLog().getStatus().toInt());
		activity.stopService(new Intent(activity, FloatService.class));
		activity.finish();
	}

	/** 在当前通话中发送DTMF（替身核心没有声音，不播放按键音） */
	public static void sendAndPlayDTMF(char dtmf) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.sendDtmf(dtmf);
		}
	}

	/** 去掉号码中的空格、横线和国家码 */
	public static String getRegularNumber(String number) {
		// Null becomes an empty string so callers can search it; e.g. "+86 10-1234" gives
		// "101234".
		if (number == null) {
			return "";
		}
		String n = number.replace(" ", "").replace("-", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		}
		return n;
	}

	/** 非空且只含数字（可带开头的+） */
	public static boolean isLegalNumber(String number) {
		// "+123" passes, while "12+3", "+" and null fail.
		return !TextUtils.isEmpty(number) && number.matches("\\+?[0-9]+");
	}

	/**
	 * 按通话的对方号码在组织架构中查找联系人，找到时填入remoteParty
	 * @return 号码类型（CallLog的remoteType）
	 */
	public static int getRemotePartyByCall(Contacts remoteParty, LinphoneCall call) {
		return getRemotePartyByNumber(remoteParty, getRemoteNumberByCall(call));
	}

	private static int getRemotePartyByNumber(Contacts remoteParty, String number) {
		// With no number, the type is unknown and no directory lookup is made.
		if (TextUtils.isEmpty(number)) {
			return CallLog.UNKNOWN_NUM;
		}
		Contacts found = findContactsByNumber(MyApp.root_org, number);
		if (found == null) {
			// For a number not in the directory, a legal number of 11 or more characters counts as
			// mobile, e.g. "12345678901", while "8001" is unknown.
			return isLegalNumber(number) && number.length() >= 11 ? CallLog.MOBILE_NUM : CallLog.UNKNOWN_NUM;
		}
		// remoteParty is the caller's object and is filled field by field; a null one skips the
		// copy but still gets the type computed.
		if (remoteParty != null) {
			remoteParty.setUid(found.getUid());
			remoteParty.setOid(found.getOid());
			remoteParty.setName(found.getName());
			remoteParty.setIconPath(found.getIconPath());
			remoteParty.setMobileNum(found.getMobileNum());
			remoteParty.setShortNum(found.getShortNum());
			remoteParty.setCentrexShortNum(found.getCentrexShortNum());
			remoteParty.setSipNum(found.getSipNum());
		}
		// The short number is checked before the centrex number; a match on the mobile or SIP
		// number falls through to mobile.
		if (number.equals(found.getShortNum())) {
			return CallLog.SHORT_NUM;
		} else if (number.equals(found.getCentrexShortNum())) {
			return CallLog.CENTREX_SHORT_NUM;
		}
		return CallLog.MOBILE_NUM;
	}

	/**
	 * Searches depth-first and returns the first contact whose centrex, short or SIP number equals
	 * the number exactly, or whose normalized mobile number does. An organization's own contacts
	 * are checked before its sub-organizations.
	 */
	private static Contacts findContactsByNumber(Organization org, String number) {
		if (org == null) {
			return null;
		}
		if (org.getContactsList() != null) {
			for (Contacts c : org.getContactsList()) {
				if (number.equals(c.getCentrexShortNum()) || number.equals(c.getShortNum())
						|| number.equals(c.getSipNum()) || number.equals(getRegularNumber(c.getMobileNum()))) {
					return c;
				}
			}
		}
		if (org.getOrganizationList() != null) {
			for (Organization o : org.getOrganizationList()) {
				Contacts c = findContactsByNumber(o, number);
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** 对方号码（SIP地址的用户名） */
	public static String getRemoteNumberByCall(LinphoneCall call) {
		if (call == null || call.getRemoteAddress() == null) {
			return null;
		}
		// Returns only the user part of the SIP address, the part before the @.
		return call.getRemoteAddress().getUserName();
	}

	/** 通话的Alert-Info头，没有时为null */
	public static String getAlertInfoHeader(LinphoneCall call) {
		return call == null ? null : call.getCustomHeader("Alert-Info");
	}

	/**
	 * 通话结束：补全并保存通话记录，通知打开的联系人页面
	 */
	public static void saveCallLog(Context context, Callbacks callbacks, LinphoneCall call, int callStatus) {
		CallLog log = callbacks.getLatestCallLog();
		// A positive id means the record was already saved, so a second call for the same call
		// does nothing.
		if (log == null || log.getId() > 0) { // 没有记录或已保存
			return;
		}
		Contacts remote = callbacks.getRemoteParty();
		String number = callbacks.getRemotePartyNum();
		log.setRemoteContact(number);
		// The display name falls back to the number when no named contact is known.
		log.setRemoteDisplayName(remote != null && remote.getName() != null ? remote.getName() : number);
		log.setCallName(remote == null ? null : remote.getName());
		log.setCallUid(remote == null ? null : remote.getUid());
		// 0 for incoming and 1 for outgoing; it is also 1 when call is null.
		log.setCallDirection(call != null && call.getCallLog().getDirection() == LinphoneCallLog.CallDirection.Incoming ? 0 : 1);
		log.setCallStatus(callStatus);
		int duration = call == null ? 0 : call.getDuration();
		log.setCallDuration(duration);
		// Stores the start time. Duration is in seconds, so a 90-second call is dated 90000 ms
		// before now.
		log.setCallTimestamp(System.currentTimeMillis() - duration * 1000L);
		DatabaseControler.getInstance().saveCallLog(log);
		Intent intent = new Intent(FragmentContactDetail.ACTION_UPDATE_LATEST_CALLLOG);
		intent.putExtra(FragmentContactDetail.EXTRA_LATEST_CALLLOG, log);
		// Lets an open contact detail page show the new latest call.
		context.sendBroadcast(intent);
	}
}
