/*
 * Searches company contacts, device contacts, the user's groups and departments for a key in one
 * background pass and returns a single ordered list. setParams stores the switches, the contact
 * range and the callback on the shared singleton, and search must follow it. search captures the
 * callback at once, but doSearch reads the other fields while it runs on its own thread. doSearch
 * walks MyApp.root_org through collect, tests each contact with matchContact, queries the phone
 * book in searchLocalContacts and concatenates the buckets. All text comparison goes through
 * indexOf, which lower-cases the text and expects a lower-cased key.
 */
package com.gartevo.fcc.utils;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.model.ContactBeanSearchItem;
import com.gartevo.fcc.model.ContactSearchItem;
import com.gartevo.fcc.model.GroupSearchItem;
import com.gartevo.fcc.model.OrganizationSearchItem;
import com.gartevo.fcc.model.SearchResultModel;
import com.gartevo.fcc.model.SearchType;
import com.gartevo.fcc.utils.phone.PhoneUtils;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.Group;
import com.galrazo.library.model.Organization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 联系人搜索：在通讯录（MyApp.root_org）、手机通讯录、群组和部门中按姓名、拼音首字母、全拼和号码匹配。
 * 搜索在后台线程进行，结果按分类排好，在主线程交给CallBack。
 */
public class SearchContacts {

	public interface CallBack {
		void onComplete(ArrayList<SearchResultModel> result);

		void onError();
	}

	/**
	 * Single shared instance, so the settings from the last setParams call apply to every caller.
	 */
	private static SearchContacts instance;

	private boolean searchContacts, searchLocal, searchGroup, searchOrg, searchUnknown;
	private List<Contacts> range;
	private boolean matchName, matchPinyin, matchInitial, matchNumber;
	private CallBack callBack;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized SearchContacts getInstance() {
		if (instance == null) {
			instance = new SearchContacts();
		}
		return instance;
	}

	/**
	 * @param range 搜索的联系人范围，null 为整个通讯录
	 * @param sortByType 不使用：结果总按搜索的顺序排列（联系人、手机联系人、未知号码、群组、部门）
	 */
	public void setParams(boolean searchContacts, boolean searchLocal, boolean searchGroup, boolean searchOrg,
			boolean searchUnknown, List<Contacts> range, boolean matchName, boolean sortByType,
			boolean matchPinyin, boolean matchInitial, boolean matchNumber, CallBack callBack) {
		this.searchContacts = searchContacts;
		this.searchLocal = searchLocal;
		this.searchGroup = searchGroup;
		this.searchOrg = searchOrg;
		this.searchUnknown = searchUnknown;
		this.range = range;
		this.matchName = matchName;
		this.matchPinyin = matchPinyin;
		this.matchInitial = matchInitial;
		this.matchNumber = matchNumber;
		this.callBack = callBack;
	}

	public void search(final String key, String tag) {
		// Copied before the thread starts, so a later setParams with another callback does not
		// redirect this search's result.
		final CallBack cb = callBack;
		if (cb == null) {
			return;
		}
		// A blank key completes at once on the calling thread with an empty list and starts no
		// thread.
		if (key == null || key.trim().length() == 0) {
			cb.onComplete(new ArrayList<SearchResultModel>());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null when doSearch throws; the main-thread post below turns that into
				// onError instead of onComplete.
				ArrayList<SearchResultModel> result = null;
				try {
					result = doSearch(key.trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ArrayList<SearchResultModel> res = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (res == null) {
							cb.onError();
						} else {
							cb.onComplete(res);
						}
					}
				});
			}
		}).start();
	}

	private ArrayList<SearchResultModel> doSearch(String key) {
		ArrayList<SearchResultModel> contactsRes = new ArrayList<SearchResultModel>();
		ArrayList<SearchResultModel> localRes = new ArrayList<SearchResultModel>();
		ArrayList<SearchResultModel> groupRes = new ArrayList<SearchResultModel>();
		ArrayList<SearchResultModel> orgRes = new ArrayList<SearchResultModel>();
		// The key is lower-cased once here, and indexOf lower-cases each text, which makes every
		// match case-insensitive.
		String lower = key.toLowerCase(Locale.US);
		if (searchContacts) {
			List<Contacts> list = range;
			// Without a range, the whole tree from MyApp.root_org is flattened and department
			// names are matched in the same walk. With a range, no tree is walked, so orgRes stays
			// empty.
			if (list == null) {
				list = new ArrayList<Contacts>();
				collect(MyApp.root_org, list, orgRes, lower);
			}
			for (Contacts c : list) {
				SearchResultModel m = matchContact(c, lower);
				if (m != null) {
					contactsRes.add(m);
				}
			}
		} else if (searchOrg) {
			// Contacts are not searched here, but the walk is still needed to match department
			// names; the collected contacts are discarded.
			collect(MyApp.root_org, new ArrayList<Contacts>(), orgRes, lower);
		}
		if (searchLocal) {
			searchLocalContacts(lower, localRes);
		}
		if (searchGroup && MyApp.userInfo != null) {
			List<Group> groups = DatabaseControler.getInstance().getGroupList(MyApp.userInfo.getUid());
			for (Group g : groups) {
				// The highlight offset comes from the lower-cased name and its length from the
				// trimmed key.
				int i = indexOf(g.getName(), lower);
				if (i >= 0) {
					groupRes.add(new GroupSearchItem(g, SearchType.GROUP_NAME, i, key.length()));
				}
			}
		}
		// Buckets are concatenated in a fixed order: contacts, device contacts, the unknown
		// number, groups, then departments.
		ArrayList<SearchResultModel> result = new ArrayList<SearchResultModel>();
		result.addAll(contactsRes);
		result.addAll(localRes);
		// Offers the key as a dialable unknown number only when it holds just digits and '+', e.g.
		// "+12345", and nothing matched in the contact or device buckets.
		if (searchUnknown && contactsRes.isEmpty() && localRes.isEmpty() && key.matches("[0-9+]+")) {
			Contacts unknown = new Contacts();
			unknown.setName(key);
			unknown.setMobileNum(key);
			result.add(new ContactSearchItem(unknown, SearchType.UNKNOWN_NUM, 0, key.length()));
		}
		result.addAll(groupRes);
		if (searchOrg) {
			result.addAll(orgRes);
		}
		return result;
	}

	/** 收集部门org下的全部联系人，同时匹配部门名称 */
	private void collect(Organization org, List<Contacts> out, List<SearchResultModel> orgRes, String key) {
		// Recursion is depth-first; each organization's own contacts are added before its
		// sub-organizations are visited.
		if (org == null) {
			return;
		}
		if (org.getContactsList() != null) {
			for (Contacts c : org.getContactsList()) {
				// Contacts flagged invisible (1) are left out of the results.
				if (c != null && c.getInvisible() != 1) {
					out.add(c);
				}
			}
		}
		if (org.getOrganizationList() != null) {
			for (Organization sub : org.getOrganizationList()) {
				// Only sub-organization names are matched, so the root organization itself never
				// appears as a result.
				int i = indexOf(sub.getName(), key);
				if (i >= 0) {
					orgRes.add(new OrganizationSearchItem(sub, SearchType.ORG_NAME, i, key.length()));
				}
				collect(sub, out, orgRes, key);
			}
		}
	}

	/**
	 * Returns one item for the first rule that hits, tried in the order name, initials, pinyin,
	 * then numbers, or null when none hits. The SearchType and span drive highlighting.
	 */
	private SearchResultModel matchContact(Contacts c, String key) {
		int i;
		if (matchName && (i = indexOf(c.getName(), key)) >= 0) {
			return new ContactSearchItem(c, SearchType.CONTACT_NAME, i, key.length());
		}
		// The offset found in the initials is reused on the name, so it is accepted only when the
		// span fits inside the name. E.g. with a 3-character name, a 2-letter key matching at 2 is
		// rejected.
		if (matchInitial && (i = indexOf(c.getInitial(), key)) >= 0 && c.getName() != null
				&& i + key.length() <= c.getName().length()) {
			return new ContactSearchItem(c, SearchType.CONTACT_INITIAL, i, key.length());
		}
		if (matchPinyin && indexOf(c.getPinyin(), key) >= 0 && c.getName() != null) {
			// A pinyin position does not map to characters, so the whole name is highlighted.
			return new ContactSearchItem(c, SearchType.CONTACT_PINYIN, 0, c.getName().length());
		}
		if (matchNumber) {
			if ((i = indexOf(c.getCentrexShortNum(), key)) >= 0) {
				return new ContactSearchItem(c, SearchType.CONTACT_CENTREX, i, key.length());
			}
			// Only the mobile number is normalized with getRegularNumber before matching; centrex
			// and short numbers are compared as stored.
			if (!TextUtils.isEmpty(c.getMobileNum())
					&& (i = indexOf(PhoneUtils.getRegularNumber(c.getMobileNum()), key)) >= 0) {
				return new ContactSearchItem(c, SearchType.CONTACT_MOBILE, i, key.length());
			}
			if ((i = indexOf(c.getShortNum(), key)) >= 0) {
				return new ContactSearchItem(c, SearchType.CONTACT_SHORT, i, key.length());
			}
		}
		return null;
	}

	/**
	 * Reads one row per phone number from the device provider, so a contact with two numbers can
	 * produce two items. Each row gets at most one item, checked by name, then raw number, then
	 * normalized number. Any exception ends the scan quietly and keeps the items added so far, and
	 * the finally block closes the cursor.
	 */
	private void searchLocalContacts(String key, List<SearchResultModel> out) {
		Cursor c = null;
		try {
			c = MyApp.getContext().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			while (c != null && c.moveToNext()) {
				ContactBean bean = new ContactBean(c.getLong(0), c.getString(1), c.getString(2));
				int i;
				if (matchName && (i = indexOf(bean.getDisplayName(), key)) >= 0) {
					out.add(new ContactBeanSearchItem(bean, SearchType.LOCAL_NAME, i, key.length()));
				} else if (matchNumber && (i = indexOf(bean.getPhoneNum(), key)) >= 0) {
					out.add(new ContactBeanSearchItem(bean, SearchType.LOCAL_NUM, i, key.length()));
				} else if (matchNumber && bean.getPhoneNum() != null
						&& (i = indexOf(PhoneUtils.getRegularNumber(bean.getPhoneNum()), key)) >= 0) {
					out.add(new ContactBeanSearchItem(bean, SearchType.LOCAL_REGULAR_NUM, i, key.length()));
				}
			}
		} catch (Exception e) {
			// 没有读取手机通讯录的权限时不搜索本地联系人
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * A null text never matches. The text is lower-cased with Locale.US but the key is used as
	 * given, so callers pass it already lower-cased.
	 */
	private static int indexOf(String text, String key) {
		if (text == null) {
			return -1;
		}
		return text.toLowerCase(Locale.US).indexOf(key);
	}
}
