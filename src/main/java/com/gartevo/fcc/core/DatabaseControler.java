/*
 * Stores each signed-in user's local data in one SQLCipher database opened through
 * DataBaseOpenHelper: organizations and contacts, chat messages with their content rows,
 * recent-chat rows with unread counts, call logs, web-app caches, favourites, groups, group
 * notices, web apps, tabs and transfer records. Every row carries loginUid, and almost every query
 * filters on it. All public instance methods are synchronized on the one controller and reach the
 * connection through getDatabase, which opens it lazily and again after close(). Bulk syncs from
 * the server delete the user's rows and reinsert them inside one transaction. Single-row saves
 * emulate an upsert by update-then-insert or delete-then-insert.
 */
package com.gartevo.fcc.core;

import android.content.ContentValues;
import android.content.Context;

import com.gartevo.fcc.database.DataBaseOpenHelper;
import com.galrazo.library.model.Contacts;
import com.galrazo.library.model.IM;
import com.galrazo.library.model.IMContent;
import com.galrazo.library.model.Organization;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库访问，表结构见DataBaseOpenHelper（列名拼写以其为准）。
 * 新增SQL一律以参数传值（selectionArgs / ContentValues）。
 */
public class DatabaseControler {

	/**
	 * Created on first getInstance and set back to null by close(), so the controller after a
	 * close is a new object with its own helper.
	 */
	private static DatabaseControler instance;
	/**
	 * Key passed to SQLCipher each time getDatabase (re)opens the database.
	 */
	private static final String DB_PASSWORD = "";

	private DataBaseOpenHelper helper;
	/**
	 * Connection shared by every method of this instance; replaced by getDatabase whenever it is
	 * null or no longer open.
	 */
	private SQLiteDatabase db;

	private DatabaseControler(Context context) {
		helper = new DataBaseOpenHelper(context);
	}

	/**
	 * The class lock makes concurrent first calls build a single controller; the application
	 * context from MyApp is used, so callers need no Context of their own.
	 */
	public static synchronized DatabaseControler getInstance() {
		if (instance == null) {
			instance = new DatabaseControler(MyApp.getContext());
		}
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		// Checking isOpen as well as null means a connection closed elsewhere is reopened on the
		// next call instead of failing that query.
		if (db == null || !db.isOpen()) {
			db = helper.getWritableDatabase(DB_PASSWORD);
		}
		return db;
	}

	/** 关闭数据库（退出程序时），下次getInstance时重新打开 */
	public static synchronized void close() {
		// Only the connection of the current instance is closed; the instance is dropped even when
		// no connection was ever opened.
		if (instance != null && instance.db != null) {
			instance.db.close();
		}
		instance = null;
	}

	/**
	 * getColumnIndex returns -1 when the cursor has no such column; this helper and the two below
	 * turn that into null or 0 instead of throwing.
	 */
	private static String getString(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}

	private static int getInt(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? 0 : c.getInt(i);
	}

	private static long getLong(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? 0 : c.getLong(i);
	}

	// ---------------- 组织与联系人 ----------------

	/** 以服务器下发的组织和联系人替换该用户本地的数据 */
	public synchronized void saveOrganizationAndContacts(List<Organization> orgs, List<Contacts> contacts, String loginUid) {
		// Both deletes and all inserts run in one transaction: an exception before
		// setTransactionSuccessful makes endTransaction roll back, leaving the user's previous
		// organizations and contacts in place.
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete("organization", "loginUid=?", new String[] { loginUid });
			db.delete("contacts", "loginUid=?", new String[] { loginUid });
			// A null list is not an error: the delete above has already run, so that table is
			// simply left empty for this user.
			if (orgs != null) {
				for (Organization o : orgs) {
					ContentValues cv = new ContentValues();
					cv.put("oid", o.getOid());
					cv.put("loginUid", loginUid);
					cv.put("name", o.getName());
					cv.put("description", o.getDescription());
					cv.put("pid", o.getPid());
					// sortLevel is written to organizationSortLevel, the column that
					// getOrganization orders by and reads back.
					cv.put("organizationSortLevel", o.getSortLevel());
					cv.put("version", o.getVersion());
					db.insert("organization", null, cv);
				}
			}
			if (contacts != null) {
				for (Contacts c : contacts) {
					db.insert("contacts", null, contactsValues(c, loginUid));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Shared by the bulk save and updateContactsInfo, so both write the same column set; each
	 * column name here must match the one readContacts reads.
	 */
	private static ContentValues contactsValues(Contacts c, String loginUid) {
		ContentValues cv = new ContentValues();
		cv.put("uid", c.getUid());
		cv.put("loginUid", loginUid);
		cv.put("oid", c.getOid());
		cv.put("name", c.getName());
		cv.put("iconPath", c.getIconPath());
		cv.put("mobileNum", c.getMobileNum());
		cv.put("address", c.getAddress());
		cv.put("employeeNum", c.getEmployeeNum());
		cv.put("telephoneNum", c.getTelephoneNum());
		cv.put("extensionNum", c.getExtensionNum());
		cv.put("email", c.getEmail());
		cv.put("initial", c.getInitial());
		cv.put("pinyin", c.getPinyin());
		cv.put("departmentNum", c.getDepartmentNumber());
		cv.put("employeeType", c.getEmployeeType());
		cv.put("business", c.getBusiness());
		cv.put("sipNum", c.getSipNum());
		cv.put("shortNum", c.getShortNum());
		cv.put("sign", c.getSign());
		cv.put("contacstSortLevel", c.getSortLevel());
		cv.put("contactsCentrexSHortNum", c.getCentrexShortNum());
		cv.put("wxflag", c.getWxflag());
		cv.put("iconUrl", c.getIconUrl());
		cv.put("version", c.getVersion());
		cv.put("invisible", c.getInvisible());
		// Extension attribute i goes to column "expandAttr" + i, for example 3 to expandAttr3;
		// readContacts walks the same 1 to 10 range.
		for (int i = 1; i <= 10; i++) {
			cv.put("expandAttr" + i, c.getExpandAttrByExpandAttrId(i));
		}
		return cv;
	}

	/**
	 * Inverse of contactsValues, except that loginUid is not copied back into the model; a column
	 * the cursor lacks yields null or 0.
	 */
	private static Contacts readContacts(Cursor cursor) {
		Contacts c = new Contacts();
		c.setUid(getString(cursor, "uid"));
		c.setOid(getString(cursor, "oid"));
		c.setName(getString(cursor, "name"));
		c.setIconPath(getString(cursor, "iconPath"));
		c.setMobileNum(getString(cursor, "mobileNum"));
		c.setAddress(getString(cursor, "address"));
		c.setEmployeeNum(getString(cursor, "employeeNum"));
		c.setTelephoneNum(getString(cursor, "telephoneNum"));
		c.setExtensionNum(getString(cursor, "extensionNum"));
		c.setEmail(getString(cursor, "email"));
		c.setInitial(getString(cursor, "initial"));
		c.setPinyin(getString(cursor, "pinyin"));
		c.setDepartmentNumber(getString(cursor, "departmentNum"));
		c.setEmployeeType(getString(cursor, "employeeType"));
		c.setBusiness(getString(cursor, "business"));
		c.setSipNum(getString(cursor, "sipNum"));
		c.setShortNum(getString(cursor, "shortNum"));
		c.setSign(getString(cursor, "sign"));
		c.setSortLevel(getString(cursor, "contacstSortLevel"));
		c.setCentrexShortNum(getString(cursor, "contactsCentrexSHortNum"));
		c.setWxflag(getInt(cursor, "wxflag"));
		c.setIconUrl(getString(cursor, "iconUrl"));
		c.setVersion(getString(cursor, "version"));
		c.setInvisible(getInt(cursor, "invisible"));
		for (int i = 1; i <= 10; i++) {
			c.setExpandAttrByExpandAttrId(i, getString(cursor, "expandAttr" + i));
		}
		return c;
	}

	/** 查询一个联系人，没有时返回null */
	public synchronized Contacts getContactsInfo(String uid, String loginUid) {
		Contacts contacts = null;
		Cursor c = getDatabase().query("contacts", null, "uid=? and loginUid=?",
				new String[] { uid, loginUid }, null, null, null);
		// Only the first matching row is read; returns null when no contact has this uid for this
		// user.
		if (c.moveToNext()) {
			contacts = readContacts(c);
		}
		c.close();
		return contacts;
	}

	public synchronized List<Contacts> getAllContacts(String loginUid) {
		List<Contacts> list = new ArrayList<Contacts>();
		// Ordered by sort level, with the row id breaking ties, so equal levels keep the order of
		// the last sync.
		Cursor c = getDatabase().query("contacts", null, "loginUid=?",
				new String[] { loginUid }, null, null, "contacstSortLevel, id");
		while (c.moveToNext()) {
			list.add(readContacts(c));
		}
		c.close();
		return list;
	}

	/** 从本地数据库组装组织树（含各部门成员）；没有数据时返回null */
	public synchronized Organization getOrganization(String loginUid) {
		// Two queries are made: all organization rows first, then all of the user's contacts
		// through getAllContacts. Both lists are linked in memory by buildOrganizationTree.
		List<Organization> orgs = new ArrayList<Organization>();
		Cursor c = getDatabase().query("organization", null, "loginUid=?",
				new String[] { loginUid }, null, null, "organizationSortLevel, id");
		while (c.moveToNext()) {
			orgs.add(new Organization(getString(c, "oid"), getString(c, "name"), getString(c, "description"),
					getString(c, "pid"), getString(c, "organizationSortLevel"), getString(c, "version")));
		}
		c.close();
		// Without organization rows the result is null even if contacts are stored.
		if (orgs.isEmpty()) {
			return null;
		}
		return buildOrganizationTree(orgs, getAllContacts(loginUid));
	}

	/** 按pid把部门挂到上级部门下、把联系人放入所属部门；多个顶级部门时挂在一个虚拟根下 */
	public static Organization buildOrganizationTree(List<Organization> orgs, List<Contacts> contacts) {
		Map<String, Organization> map = new HashMap<String, Organization>();
		for (Organization o : orgs) {
			// Child and contact lists are replaced, not appended to, so rebuilding the tree from
			// the same objects does not duplicate children.
			o.setOrganizationList(new ArrayList<Organization>());
			o.setContactsList(new ArrayList<Contacts>());
			map.put(o.getOid(), o);
		}
		List<Organization> tops = new ArrayList<Organization>();
		for (Organization o : orgs) {
			Organization parent = o.getPid() == null ? null : map.get(o.getPid());
			// An organization whose pid is null, unknown or equal to its own oid counts as
			// top-level.
			if (parent != null && parent != o) {
				parent.getOrganizationList().add(o);
			} else {
				tops.add(o);
			}
		}
		Organization root;
		// A single top-level organization becomes the root itself; any other count produces the
		// synthetic root with oid "0".
		if (tops.size() == 1) {
			root = tops.get(0);
		} else {
			root = new Organization("0", "", "", null, "0", null);
			root.setOrganizationList(tops);
			// Registering the synthetic root under "0" files contacts whose oid is "0" on it, and
			// it replaces any real organization already mapped under "0".
			map.put("0", root);
		}
		if (contacts != null) {
			for (Contacts con : contacts) {
				// Contacts with no oid, or an oid that matches no organization, are attached to
				// the root.
				Organization o = con.getOid() == null ? null : map.get(con.getOid());
				(o != null ? o : root).getContactsList().add(con);
			}
		}
		return root;
	}

	/**
	 * Rewrites every contact column from the model, null fields included. Returns the number of
	 * rows changed, which is 0 when the contact isn't stored, since nothing is inserted.
	 */
	public synchronized int updateContactsInfo(Contacts contacts, String loginUid) {
		return getDatabase().update("contacts", contactsValues(contacts, loginUid), "uid=? and loginUid=?",
				new String[] { contacts.getUid(), loginUid });
	}

	public synchronized int updateContactsSign(String uid, String loginUid, String sign) {
		ContentValues cv = new ContentValues();
		cv.put("sign", sign);
		return getDatabase().update("contacts", cv, "uid=? and loginUid=?", new String[] { uid, loginUid });
	}

	public synchronized int updateContactsWxflag(String uid, String loginUid, int wxflag) {
		ContentValues cv = new ContentValues();
		cv.put("wxflag", wxflag);
		return getDatabase().update("contacts", cv, "uid=? and loginUid=?", new String[] { uid, loginUid });
	}

	// ---------------- 消息 ----------------

	/** 保存一条消息及其内容，返回IM表的id（失败为-1） */
	public synchronized long saveIMToDB(IM im, String loginUid) {
		// The IM row and all of its content rows are written in one transaction; -1 is returned
		// when the IM insert fails.
		SQLiteDatabase db = getDatabase();
		long id = -1;
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("sender", im.getSender());
			cv.put("receiver", im.getReceiver());
			cv.put("loginUid", loginUid);
			// A creattime of 0 is replaced by the current time in milliseconds, but the
			// substituted value is not written back into im. updateTheSendMessage finds the row by
			// this stored value.
			cv.put("creattime", im.getCreattime() != 0 ? im.getCreattime() : System.currentTimeMillis());
			// Flags are stored as 1 or 0; readIM treats only 1 as true.
			cv.put("isread", im.isIsread() ? 1 : 0);
			cv.put("sendtype", im.getSendtype());
			cv.put("isplay", im.isIsplay() ? 1 : 0);
			cv.put("messagetype", im.getMessagetype());
			cv.put("messageid", im.getMessageid());
			cv.put("seid", im.getSeid());
			cv.put("tss", im.getTss());
			cv.put("tsc", im.getTsc());
			id = db.insert("IM", null, cv);
			// Content rows are only written when the IM insert returned a real row id, and each
			// one references it through imid.
			if (id != -1 && im.getContent() != null) {
				for (IMContent content : im.getContent()) {
					ContentValues ccv = new ContentValues();
					ccv.put("imid", id);
					ccv.put("contenttype", content.getContentType());
					ccv.put("text", content.getText());
					ccv.put("link", content.getLink());
					ccv.put("path", content.getPath());
					ccv.put("format", content.getFormat());
					ccv.put("length", content.getLength());
					ccv.put("contentname", content.getContentName());
					ccv.put("contentSize", content.getContentSize());
					ccv.put("progress", content.getProgress());
					ccv.put("checksum", content.getCheckSum());
					ccv.put("thumurl", content.getThumUrl());
					ccv.put("oriurl", content.getOriUrl());
					// The model receives its imid and the new content row id; the id is -1 if that
					// content insert failed.
					content.setImid(id);
					content.setId(db.insert("content", null, ccv));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return id;
	}

	/** 是否已存有该消息（按messageid，避免离线同步和MQTT重复） */
	public synchronized boolean isIMExist(String messageid, String loginUid) {
		// A null messageid is reported as absent, so such messages always count as new.
		if (messageid == null) {
			return false;
		}
		// Only the id column is fetched, since existence is all that matters.
		Cursor c = getDatabase().query("IM", new String[] { "id" }, "messageid=? and loginUid=?",
				new String[] { messageid, loginUid }, null, null, null);
		boolean res = c.moveToNext();
		c.close();
		return res;
	}

	/**
	 * Builds the IM from one row and sets its row id; the content list is attached separately by
	 * getIMListBySeid.
	 */
	private static IM readIM(Cursor c) {
		IM im = new IM(getString(c, "sender"), getString(c, "receiver"), getLong(c, "creattime"),
				getInt(c, "isread") == 1, getInt(c, "sendtype"), getInt(c, "isplay") == 1,
				getInt(c, "messagetype"), getString(c, "messageid"), getString(c, "seid"),
				getLong(c, "tss"), getLong(c, "tsc"));
		im.setId(getLong(c, "id"));
		return im;
	}

	/**
	 * Not synchronized itself; it is reached only through getIMListBySeid, which already holds the
	 * lock. Ordering by id returns the parts in the order saveIMToDB inserted them.
	 */
	private List<IMContent> getIMContents(long imid) {
		List<IMContent> list = new ArrayList<IMContent>();
		Cursor c = getDatabase().query("content", null, "imid=?", new String[] { String.valueOf(imid) },
				null, null, "id");
		while (c.moveToNext()) {
			IMContent content = new IMContent(getInt(c, "contenttype"), getString(c, "text"));
			content.setId(getLong(c, "id"));
			content.setImid(imid);
			content.setLink(getString(c, "link"));
			content.setPath(getString(c, "path"));
			content.setFormat(getString(c, "format"));
			content.setLength(getInt(c, "length"));
			content.setContentName(getString(c, "contentname"));
			content.setContentSize(getLong(c, "contentSize"));
			content.setProgress(getInt(c, "progress"));
			content.setCheckSum(getString(c, "checksum"));
			content.setThumUrl(getString(c, "thumurl"));
			content.setOriUrl(getString(c, "oriurl"));
			list.add(content);
		}
		c.close();
		return list;
	}

	/** 一个会话的消息（含内容），按时间先后 */
	public synchronized List<IM> getIMListBySeid(String seid, String loginUid) {
		List<IM> list = new ArrayList<IM>();
		Cursor c = getDatabase().query("IM", null, "seid=? and loginUid=?", new String[] { seid, loginUid },
				null, null, "creattime, id");
		while (c.moveToNext()) {
			list.add(readIM(c));
		}
		c.close();
		// Contents are fetched after the IM cursor is closed, so only one cursor is open at a
		// time; n messages cost n + 1 queries.
		for (IM im : list) {
			im.setContent(getIMContents(im.getId()));
		}
		return list;
	}

	/** 删除一条消息（先删其内容，外键约束） */
	public synchronized void deleteIM(long id) {
		SQLiteDatabase db = getDatabase();
		// The content rows are deleted before their IM row.
		db.delete("content", "imid=?", new String[] { String.valueOf(id) });
		db.delete("IM", "id=?", new String[] { String.valueOf(id) });
	}

	/** 更新发送中消息的发送状态（按创建时间），有link时同时写入该类型内容的link */
	public synchronized void updateTheSendMessage(Context context, long creattime, int contentType, String link, int sendtype) {
		// Matches on creattime alone, with no loginUid or messageid. For example, creattime 1234
		// with a link updates sendtype on every IM row stored at 1234, and sets link on those
		// rows' content of the given contentType.
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query("IM", new String[] { "id" }, "creattime=?", new String[] { String.valueOf(creattime) },
				null, null, null);
		// Ids are collected and the cursor closed before any update runs; each id is read as a
		// string so it can be passed straight as a selection argument.
		List<String> ids = new ArrayList<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		for (String id : ids) {
			ContentValues cv = new ContentValues();
			cv.put("sendtype", sendtype);
			db.update("IM", cv, "id=?", new String[] { id });
			if (link != null) {
				ContentValues ccv = new ContentValues();
				ccv.put("link", link);
				db.update("content", ccv, "imid=? and contenttype=?", new String[] { id, String.valueOf(contentType) });
			}
		}
	}

	/** 更新消息内容的进度，checksum/path不为null时一并更新 */
	public synchronized void updateIMContentById(int imid, int progress, String checksum, String path) {
		// Applies to every content row of the message with this imid, not to a single content row.
		// progress is always written, while a null checksum or path leaves the stored value
		// unchanged.
		ContentValues cv = new ContentValues();
		cv.put("progress", progress);
		if (checksum != null) {
			cv.put("checksum", checksum);
		}
		if (path != null) {
			cv.put("path", path);
		}
		getDatabase().update("content", cv, "imid=?", new String[] { String.valueOf(imid) });
	}

	/** 消息的摘要文字（会话列表显示） */
	public static String getNewestText(IM im) {
		// Only the first content part decides the summary; a message with no parts yields an empty
		// string.
		if (im.getContent() == null || im.getContent().isEmpty()) {
			return "";
		}
		IMContent content = im.getContent().get(0);
		// Types 1, 2 and 9 give fixed labels, 3 to 5 give the file label followed by the file
		// name, and any other type gives the part's text (or "" when the text is null).
		switch (content.getContentType()) {
		case 1:
			return "[图片]";
		case 2:
			return "[语音]";
		case 3:
		case 4:
		case 5:
			return "[文件]" + (content.getContentName() == null ? "" : content.getContentName());
		case 9:
			return "[位置]";
		default:
			return content.getText() == null ? "" : content.getText();
		}
	}

	/**
	 * 更新最近会话：cid为会话对方（个人为对方uid，群组为群id），未读的消息使未读数加1。
	 */
	public synchronized void updateLatestChat(int imType, String cid, String loginUid, IM im) {
		// Keeps one row per cid, loginUid and type: an existing row gets the new time and summary.
		// Example: a stored count of 3 becomes 4 for an unread im and stays 3 for a read one. A
		// new row starts at 1 or 0.
		SQLiteDatabase db = getDatabase();
		// Same zero-time fallback as saveIMToDB, so the summary time matches the stored message
		// time.
		long time = im.getCreattime() != 0 ? im.getCreattime() : System.currentTimeMillis();
		Cursor c = db.query("latestchat", new String[] { "id", "count" }, "cid=? and loginUid=? and type=?",
				new String[] { cid, loginUid, String.valueOf(imType) }, null, null, null);
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("newest", getNewestText(im));
		if (c.moveToNext()) {
			long id = c.getLong(0);
			int count = c.getInt(1);
			cv.put("count", im.isIsread() ? count : count + 1);
			db.update("latestchat", cv, "id=?", new String[] { String.valueOf(id) });
		} else {
			cv.put("cid", cid);
			cv.put("loginUid", loginUid);
			cv.put("type", imType);
			cv.put("count", im.isIsread() ? 0 : 1);
			db.insert("latestchat", null, cv);
		}
		c.close();
	}

	/** 设置一个会话的未读数 */
	public synchronized void updateLatestChatCount(String cid, String loginUid, int count) {
		// Not filtered by type, so every recent-chat row with this cid for the user gets the same
		// count.
		ContentValues cv = new ContentValues();
		cv.put("count", count);
		getDatabase().update("latestchat", cv, "cid=? and loginUid=?", new String[] { cid, loginUid });
	}

	/** 一个会话的未读数 */
	public synchronized int getLatestChatCount(String cid, String loginUid) {
		// Sums over all rows with this cid, whatever their type; 0 when there are none.
		int count = 0;
		Cursor c = getDatabase().query("latestchat", new String[] { "count" }, "cid=? and loginUid=?",
				new String[] { cid, loginUid }, null, null, null);
		while (c.moveToNext()) {
			count += c.getInt(0);
		}
		c.close();
		return count;
	}

	/** 所有会话的未读数之和 */
	public synchronized int getAllNotReadCount(String loginUid) {
		// Sums counts across every recent-chat row of the user, web-app rows with type 1000 or
		// above included.
		return sumCount("select sum(count) from latestchat where loginUid=?", new String[] { loginUid });
	}

	// ---------------- 通话记录 ----------------

	/** 保存一条通话记录，返回行id */
	public synchronized long saveCallLog(com.galrazo.library.model.CallLog log) {
		// call_type is filled from getRemoteType; the generated row id is also written back into
		// log, and is -1 on failure.
		ContentValues cv = new ContentValues();
		cv.put("loginUid", log.getLoginUid());
		cv.put("remote_contact", log.getRemoteContact());
		cv.put("remote_displayname", log.getRemoteDisplayName());
		cv.put("call_direction", log.getCallDirection());
		cv.put("call_status", log.getCallStatus());
		cv.put("call_timestamp", log.getCallTimestamp());
		cv.put("call_duration", log.getCallDuration());
		cv.put("alert_info", log.getAlertInfo());
		cv.put("call_name", log.getCallName());
		cv.put("call_type", log.getRemoteType());
		cv.put("call_icon", log.getCallIcon());
		cv.put("call_uid", log.getCallUid());
		long id = getDatabase().insert("historycalllog", null, cv);
		log.setId(id);
		return id;
	}

	/** 与某联系人（uid，本地联系人为contactId）的通话记录，新的在前 */
	public synchronized ArrayList<com.galrazo.library.model.CallLog> getHistoryCallLogs(String loginUid, String key) {
		ArrayList<com.galrazo.library.model.CallLog> list = new ArrayList<com.galrazo.library.model.CallLog>();
		// Matches on call_uid; ties on timestamp fall back to the newer row id first.
		Cursor c = getDatabase().query("historycalllog", null, "loginUid=? and call_uid=?",
				new String[] { loginUid, key }, null, null, "call_timestamp desc, id desc");
		while (c.moveToNext()) {
			// loginUid and alert_info go through the constructor; every other field is set from
			// its own column afterwards.
			com.galrazo.library.model.CallLog log = new com.galrazo.library.model.CallLog(loginUid, getString(c, "alert_info"));
			log.setId(getLong(c, "id"));
			log.setRemoteContact(getString(c, "remote_contact"));
			log.setRemoteDisplayName(getString(c, "remote_displayname"));
			log.setCallDirection(getInt(c, "call_direction"));
			log.setCallStatus(getInt(c, "call_status"));
			log.setCallTimestamp(getLong(c, "call_timestamp"));
			log.setCallDuration(getInt(c, "call_duration"));
			log.setCallName(getString(c, "call_name"));
			log.setRemoteType(getInt(c, "call_type"));
			log.setCallIcon(getString(c, "call_icon"));
			log.setCallUid(getString(c, "call_uid"));
			list.add(log);
		}
		c.close();
		return list;
	}

	// ---------------- 轻应用缓存 ----------------

	/** 保存（同appID/type/key则覆盖），返回行id */
	public synchronized long saveLightAppCacheToDB(String loginUid, com.galrazo.library.model.LightAppCache cache) {
		// Any row with the same loginUid, appID, type and cacheKey is deleted first, so at most
		// one row per key is left after the insert. timestamp records the time of saving.
		String[] args = new String[] { loginUid, cache.getAppID(), cache.getType(), cache.getKey() };
		getDatabase().delete("lightappcache", "loginUid=? and appID=? and type=? and cacheKey=?", args);
		ContentValues cv = new ContentValues();
		cv.put("loginUid", loginUid);
		cv.put("appID", cache.getAppID());
		cv.put("type", cache.getType());
		cv.put("cacheKey", cache.getKey());
		cv.put("data", cache.getData());
		cv.put("timestamp", System.currentTimeMillis());
		return getDatabase().insert("lightappcache", null, cv);
	}

	/** 取缓存，没有时返回null */
	public synchronized com.galrazo.library.model.LightAppCache getLightAppCache(String loginUid, String appID, String type, String key) {
		com.galrazo.library.model.LightAppCache cache = null;
		// Only data is read; the other fields of the result come from the arguments.
		Cursor c = getDatabase().query("lightappcache", new String[] { "data" },
				"loginUid=? and appID=? and type=? and cacheKey=?", new String[] { loginUid, appID, type, key },
				null, null, null);
		if (c.moveToNext()) {
			cache = new com.galrazo.library.model.LightAppCache(loginUid, appID, type, key, c.getString(0));
		}
		c.close();
		return cache;
	}

	/** 清除一个应用的缓存，返回删除行数 */
	public synchronized int clearLightAppCache(String loginUid, String appID) {
		return getDatabase().delete("lightappcache", "loginUid=? and appID=?", new String[] { loginUid, appID });
	}

	/** 清除一个应用某类型的缓存，返回删除行数 */
	public synchronized int clearLightAppCache(String loginUid, String appID, String type) {
		return getDatabase().delete("lightappcache", "loginUid=? and appID=? and type=?",
				new String[] { loginUid, appID, type });
	}

	/** 删除一条缓存，返回删除行数 */
	public synchronized int deleteLightAppCache(String loginUid, String appID, String type, String key) {
		return getDatabase().delete("lightappcache", "loginUid=? and appID=? and type=? and cacheKey=?",
				new String[] { loginUid, appID, type, key });
	}

	// ---------------- 最近会话、收藏、群组、群组通知 ----------------

	/** 最近会话列表（置顶在前，新的在前） */
	public synchronized List<com.galrazo.library.model.LatestContactObject> getLatestChats(String loginUid) {
		List<com.galrazo.library.model.LatestContactObject> list = new ArrayList<com.galrazo.library.model.LatestContactObject>();
		// istop desc puts pinned chats first; within each group the newest time comes first.
		Cursor c = getDatabase().query("latestchat", null, "loginUid=?", new String[] { loginUid }, null, null,
				"istop desc, time desc");
		while (c.moveToNext()) {
			list.add(new com.galrazo.library.model.LatestContactObject(getString(c, "cid"), getString(c, "lappname"),
					getInt(c, "type"), getLong(c, "time"), getString(c, "newest"), getInt(c, "count"),
					getString(c, "logourl"), getString(c, "lturl"), getString(c, "lmurl"), getString(c, "logourl")));
		}
		c.close();
		return list;
	}

	/** 保存轻应用会话（type为应用id+1000），未读数、最新标题和链接取chat的值 */
	public synchronized void saveLightAppChat(com.galrazo.library.model.LatestContactObject chat, String loginUid) {
		// The row is updated first; only when no row matches cid, loginUid and type are those key
		// columns added and a new row inserted.
		ContentValues cv = new ContentValues();
		cv.put("time", chat.getTime());
		cv.put("newest", chat.getNewest());
		cv.put("count", chat.getChatCount());
		cv.put("lappname", chat.getName());
		cv.put("lmurl", chat.getLappUrl());
		cv.put("lturl", chat.getTargetURL());
		cv.put("logourl", chat.getIconUrl());
		String[] args = { chat.getCid(), loginUid, String.valueOf(chat.getType()) };
		if (getDatabase().update("latestchat", cv, "cid=? and loginUid=? and type=?", args) == 0) {
			cv.put("cid", chat.getCid());
			cv.put("loginUid", loginUid);
			cv.put("type", chat.getType());
			getDatabase().insert("latestchat", null, cv);
		}
	}

	/** 收藏联系人，已收藏返回-1 */
	public synchronized long saveFContact(Contacts contacts, String loginUid) {
		// The check and the insert both run under this instance's lock, so this method itself
		// never adds a second favourite for the same uid.
		if (selectedIsFContactExist(contacts.getUid(), loginUid)) {
			return -1;
		}
		ContentValues cv = new ContentValues();
		cv.put("f_contacts_uid", contacts.getUid());
		cv.put("loginUid", loginUid);
		return getDatabase().insert("f_contacts_table", null, cv);
	}

	public synchronized boolean deleteFContact(String contactUid, String loginUid) {
		// Returns true when at least one row was deleted.
		return getDatabase().delete("f_contacts_table", "f_contacts_uid=? and loginUid=?",
				new String[] { contactUid, loginUid }) > 0;
	}

	public synchronized boolean selectedIsFContactExist(String contactUid, String loginUid) {
		Cursor c = getDatabase().query("f_contacts_table", null, "f_contacts_uid=? and loginUid=?",
				new String[] { contactUid, loginUid }, null, null, null);
		boolean res = c.moveToNext();
		c.close();
		return res;
	}

	/** 收藏的联系人uid，按收藏先后 */
	public synchronized List<String> getFContactUids(String loginUid) {
		List<String> list = new ArrayList<String>();
		Cursor c = getDatabase().query("f_contacts_table", new String[] { "f_contacts_uid" }, "loginUid=?",
				new String[] { loginUid }, null, null, null);
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	/** 以服务器的群组列表替换本地的（null为空列表） */
	public synchronized void saveGroupList(ArrayList<com.galrazo.library.model.Group> groups, String loginUid) {
		// saveGroup re-enters the same monitor and uses the same connection, so its writes join
		// this transaction. A null list leaves the user with no groups.
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete("mygroup", "loginUid=?", new String[] { loginUid });
			if (groups != null) {
				for (com.galrazo.library.model.Group group : groups) {
					saveGroup(group, loginUid);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 保存一个群组（同gid则覆盖） */
	public synchronized void saveGroup(com.galrazo.library.model.Group group, String loginUid) {
		ContentValues cv = new ContentValues();
		cv.put("loginUid", loginUid);
		cv.put("gid", group.getId());
		cv.put("name", group.getName());
		cv.put("iconPath", group.getIconPath());
		cv.put("description", group.getDescription());
		cv.put("groupType", group.getGroupType());
		cv.put("memberCount", group.getMemberCount());
		cv.put("ownerName", group.getOwnerName());
		cv.put("groupver", group.getVersion());
		SQLiteDatabase db = getDatabase();
		// Update-then-insert keyed by gid and loginUid: the insert runs only when no existing row
		// was changed.
		if (db.update("mygroup", cv, "gid=? and loginUid=?", new String[] { group.getId(), loginUid }) == 0) {
			db.insert("mygroup", null, cv);
		}
	}

	public synchronized List<com.galrazo.library.model.Group> getGroupList(String loginUid) {
		List<com.galrazo.library.model.Group> list = new ArrayList<com.galrazo.library.model.Group>();
		// Ordered by row id, which is the order the groups were last saved in.
		Cursor c = getDatabase().query("mygroup", null, "loginUid=?", new String[] { loginUid }, null, null, "id");
		while (c.moveToNext()) {
			list.add(new com.galrazo.library.model.Group(getString(c, "gid"), getString(c, "name"),
					getString(c, "iconPath"), getString(c, "description"), getInt(c, "groupType"),
					getInt(c, "memberCount"), getString(c, "ownerName"), null, getInt(c, "groupver")));
		}
		c.close();
		return list;
	}

	public synchronized com.galrazo.library.model.Group getGroup(String gid, String loginUid) {
		// Loads the whole list and scans it; returns null when gid is null or not found.
		for (com.galrazo.library.model.Group g : getGroupList(loginUid)) {
			if (g.getId() != null && g.getId().equals(gid)) {
				return g;
			}
		}
		return null;
	}

	/** 保存一条未读的群组通知（消息体：ty、text、ts、gid、gn、uid、un） */
	public synchronized void saveGroupNotify(JSONObject notify, String loginUid) {
		// optInt, optLong and optString give 0 or "" for missing keys, so an incomplete notice is
		// still stored.
		ContentValues cv = new ContentValues();
		cv.put("loginUid", loginUid);
		cv.put("type", notify.optInt("ty"));
		cv.put("text", notify.optString("text"));
		cv.put("time", notify.optLong("ts"));
		cv.put("gid", notify.optString("gid"));
		cv.put("gn", notify.optString("gn"));
		cv.put("uid", notify.optString("uid"));
		cv.put("un", notify.optString("un"));
		getDatabase().insert("groupnotify", null, cv);
	}

	/** 群组通知文字，新的在前 */
	public synchronized List<String> getGroupNotifyTexts(String loginUid) {
		List<String> list = new ArrayList<String>();
		Cursor c = getDatabase().query("groupnotify", new String[] { "text" }, "loginUid=?",
				new String[] { loginUid }, null, null, "time desc, id desc");
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	public synchronized void setGroupNotifyRead(String loginUid) {
		// Marks every notice of the user as read in one update.
		ContentValues cv = new ContentValues();
		cv.put("isread", 1);
		getDatabase().update("groupnotify", cv, "loginUid=?", new String[] { loginUid });
	}

	// ---------------- 轻应用与标签 ----------------

	/** 以服务器下发的轻应用列表替换该用户本地的列表（保持服务器顺序） */
	public synchronized void saveLightAppList(List<com.galrazo.library.model.LAppModel> apps, String loginUid) {
		// Same replace-in-transaction pattern; apps must not be null, since it is iterated without
		// a check. Rows are inserted in list order, which getAllLightApp's ordering by id
		// reproduces.
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete("lightapp", "loginUid=?", new String[] { loginUid });
			for (com.galrazo.library.model.LAppModel app : apps) {
				ContentValues cv = new ContentValues();
				cv.put("loginUid", loginUid);
				cv.put("LAppID", app.getLAppID());
				cv.put("LAppName", app.getLAppName());
				cv.put("LAppDesc", app.getLAppDesc());
				cv.put("LAppIconUrl", app.getLAppIconUrl());
				cv.put("LAppURL", app.getLAppURL());
				cv.put("LAppAPI_Key", app.getLAppAPI_Key());
				cv.put("LAppVer", app.getLAppVer());
				cv.put("LAppAskApkVer", app.getLAppAskApkVer());
				cv.put("LApp_Res_Type", app.getLApp_Res_Type());
				cv.put("LApp_Call_Type", app.getLApp_Call_Type());
				db.insert("lightapp", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * LApp_Res_Type, LApp_Call_Type, LAppVer and LAppAskApkVer are read as ints; the other columns
	 * as strings.
	 */
	private static com.galrazo.library.model.LAppModel readLightApp(Cursor c) {
		return new com.galrazo.library.model.LAppModel(getString(c, "LAppID"), getString(c, "LAppName"),
				getString(c, "LAppDesc"), getInt(c, "LApp_Res_Type"), getString(c, "LAppIconUrl"),
				getInt(c, "LApp_Call_Type"), getString(c, "LAppURL"), getString(c, "LAppAPI_Key"),
				getInt(c, "LAppVer"), getInt(c, "LAppAskApkVer"));
	}

	public synchronized List<com.galrazo.library.model.LAppModel> getAllLightApp(String loginUid) {
		List<com.galrazo.library.model.LAppModel> list = new ArrayList<com.galrazo.library.model.LAppModel>();
		Cursor c = getDatabase().query("lightapp", null, "loginUid=?", new String[] { loginUid }, null, null, "id");
		while (c.moveToNext()) {
			list.add(readLightApp(c));
		}
		c.close();
		return list;
	}

	public synchronized com.galrazo.library.model.LAppModel getLightAppByID(String id, String loginUid) {
		com.galrazo.library.model.LAppModel app = null;
		// Returns the first row with this LAppID for the user, or null.
		Cursor c = getDatabase().query("lightapp", null, "loginUid=? and LAppID=?", new String[] { loginUid, id },
				null, null, null);
		if (c.moveToNext()) {
			app = readLightApp(c);
		}
		c.close();
		return app;
	}

	/** 以服务器下发的标签替换该用户本地的标签 */
	public synchronized void saveLightAppTabs(List<com.galrazo.library.model.LightAppTabModel> tabs, String loginUid) {
		// Replaces the user's tabs inside one transaction; tabs must not be null.
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete("lightapptab", "loginUid=?", new String[] { loginUid });
			for (com.galrazo.library.model.LightAppTabModel tab : tabs) {
				ContentValues cv = new ContentValues();
				cv.put("loginUid", loginUid);
				cv.put("tabID", tab.getTabID());
				cv.put("name", tab.getName());
				cv.put("iconurl", tab.getIconurl());
				cv.put("iconurl_selected", tab.getIconurl_selected());
				cv.put("iconurl_high", tab.getIconurl_high());
				cv.put("iconurl_selected_high", tab.getIconurl_selected_high());
				cv.put("show_column", tab.getShow_column());
				db.insert("lightapptab", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** 标签表，键为tabID */
	public synchronized HashMap<String, com.galrazo.library.model.LightAppTabModel> GetlightAppTabMap(String loginUid) {
		HashMap<String, com.galrazo.library.model.LightAppTabModel> map = new HashMap<String, com.galrazo.library.model.LightAppTabModel>();
		Cursor c = getDatabase().query("lightapptab", null, "loginUid=?", new String[] { loginUid }, null, null, "id");
		while (c.moveToNext()) {
			com.galrazo.library.model.LightAppTabModel tab = new com.galrazo.library.model.LightAppTabModel(
					getInt(c, "tabID"), getString(c, "name"), getString(c, "iconurl"), getString(c, "iconurl_selected"),
					getString(c, "iconurl_high"), getString(c, "iconurl_selected_high"), getInt(c, "show_column"));
			// Keys are tabID as a string, for example 3 becomes "3". Rows come in id order, so the
			// last row for a tabID wins.
			map.put(tab.getTabID() + "", tab);
		}
		c.close();
		return map;
	}

	// ---------------- 传输记录 ----------------

	/** 保存一条传输记录（同tid覆盖） */
	public synchronized long saveTransferRecord(com.galrazo.library.model.TransferModel model) {
		// Delete then insert keyed by tid and loginUid; the return value is the new row id.
		getDatabase().delete("transferrecord", "tid=? and loginUid=?", new String[] { model.getId(), model.getLoginUid() });
		ContentValues cv = new ContentValues();
		cv.put("loginUid", model.getLoginUid());
		cv.put("tid", model.getId());
		cv.put("type", model.getType());
		cv.put("fileName", model.getFileName());
		cv.put("url", model.getUrl());
		cv.put("localPath", model.getLocalPath());
		cv.put("contentSize", model.getContentSize());
		cv.put("progress", model.getProgress());
		cv.put("checksum", model.getCheckSum());
		return getDatabase().insert("transferrecord", null, cv);
	}

	/** 一个用户的全部传输记录 */
	public synchronized ArrayList<com.galrazo.library.model.TransferModel> getTransferRecordList(String loginUid) {
		ArrayList<com.galrazo.library.model.TransferModel> list = new ArrayList<com.galrazo.library.model.TransferModel>();
		Cursor c = getDatabase().query("transferrecord", null, "loginUid=?", new String[] { loginUid },
				null, null, "id");
		while (c.moveToNext()) {
			// Type, name, url, path and size go through the constructor; tid becomes the model id.
			com.galrazo.library.model.TransferModel m = new com.galrazo.library.model.TransferModel(getInt(c, "type"),
					getString(c, "fileName"), getString(c, "url"), getString(c, "localPath"), getLong(c, "contentSize"));
			m.setId(getString(c, "tid"));
			m.setLoginUid(loginUid);
			m.setCheckSum(getString(c, "checksum"));
			m.setProgress(getInt(c, "progress"));
			list.add(m);
		}
		c.close();
		return list;
	}

	/** 更新进度、本地路径和校验值 */
	public synchronized int updateTransferRecord(com.galrazo.library.model.TransferModel model) {
		// Null fields overwrite the stored values, unlike updateIMContentById. Returns the number
		// of rows updated.
		ContentValues cv = new ContentValues();
		cv.put("progress", model.getProgress());
		cv.put("localPath", model.getLocalPath());
		cv.put("checksum", model.getCheckSum());
		return getDatabase().update("transferrecord", cv, "tid=? and loginUid=?",
				new String[] { model.getId(), model.getLoginUid() });
	}

	public synchronized int deleteTransferRecordByTid(String tid, String loginUid) {
		return getDatabase().delete("transferrecord", "tid=? and loginUid=?", new String[] { tid, loginUid });
	}

	/** 轻应用会话（type为应用id+1000）的未读数之和 */
	public synchronized int getAllAppNotRead(String loginUid) {
		// type >= 1000 selects the web-app chats described above.
		return sumCount("select sum(count) from latestchat where loginUid=? and type>=1000", new String[] { loginUid });
	}

	/** 某个轻应用会话（type为应用id+1000）的未读数 */
	public synchronized int getAllAppNotRead(String loginUid, int type) {
		return sumCount("select sum(count) from latestchat where loginUid=? and type=?",
				new String[] { loginUid, String.valueOf(type) });
	}

	/**
	 * Reads the first column of the first row, or returns 0 if there is no row. It is not
	 * synchronized itself; every caller already holds the lock.
	 */
	private int sumCount(String sql, String[] args) {
		int count = 0;
		Cursor c = getDatabase().rawQuery(sql, args);
		if (c.moveToNext()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}
}
