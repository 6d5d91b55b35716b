/*
 * Checks that two routes to the current database schema agree: a database the helper creates new,
 * and a file laid out and filled as version 11 that is then opened through the helper at version
 * 26. schema() reduces each database to a map from table name to column names, plus one entry
 * holding all index names, so the two routes can be compared with a single equality. The upgraded
 * file must also keep its old rows, fill the added columns of those rows, and report user_version
 * 26. Both databases are opened through DataBaseOpenHelper with the passphrase "pw".
 */
package com.gartevo.fcc.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The schema of version 26, built new and reached by upgrading a version-11 file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataBaseOpenHelperTest {
	/**
	 * Eighteen tables the new schema must have. The version-11 file below creates only the first
	 * twelve, so the upgrade itself must create transferrecord, lightapp, f_contacts_table,
	 * lightapptab, contactsattr and lightappcache.
	 */
	private static final String[] TABLES = { "organization", "contacts", "IM", "content", "latestchat", "mygroup",
			"groupmember", "publicaccount", "groupnotify", "historyconferenceinfo", "historyconferencemembers",
			"historycalllog", "transferrecord", "lightapp", "f_contacts_table", "lightapptab", "contactsattr",
			"lightappcache" };

	/** table -> column names, plus "index" -> index names */
	private static Map<String, Set<String>> schema(SQLiteDatabase db) {
		// Sorted map and sets, so a failing assertEquals prints both schemas in the same order.
		Map<String, Set<String>> m = new TreeMap<>();
		// Skips SQLite's own sqlite_ entries and android_metadata, so only the app's tables and
		// indexes are compared. Every entry whose type is not "index" is treated as a table and
		// read with table_info.
		Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'"
				+ " AND name <> 'android_metadata'", null);
		while (c.moveToNext()) {
			if (c.getString(0).equals("index")) {
				// All index names share the one key "index". A missing or extra index shows up,
				// but which table or columns it covers is not compared.
				m.computeIfAbsent("index", k -> new TreeSet<>()).add(c.getString(1));
			} else {
				Set<String> cols = new TreeSet<>();
				// Column 1 of table_info is the column name. Only names are collected, so a
				// changed type or default would not make the schemas differ.
				Cursor p = db.rawQuery("PRAGMA table_info(" + c.getString(1) + ")", null);
				while (p.moveToNext()) {
					cols.add(p.getString(1));
				}
				p.close();
				m.put(c.getString(1), cols);
			}
		}
		c.close();
		return m;
	}

	/**
	 * Returns the first column of the first row as text, and fails with the SQL as the message
	 * when the query yields no row.
	 */
	private static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		assertTrue(sql, c.moveToFirst());
		String s = c.getString(0);
		c.close();
		return s;
	}

	@Test
	public void newDatabaseAndUpgradeFrom11EndAtTheSameSchema() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The short constructor builds a database from nothing, and its schema becomes the target
		// the upgrade must match exactly.
		SQLiteDatabase fresh = new DataBaseOpenHelper(ctx).getWritableDatabase("pw");
		Map<String, Set<String>> want = schema(fresh);
		fresh.close();
		for (String t : TABLES) {
			assertTrue("missing table " + t, want.containsKey(t));
		}
		// These are spot checks on columns the version-11 tables below lack: contacts has no
		// expandAttr10 there, and IM has no ppid.
		assertTrue(want.get("contacts").contains("expandAttr10"));
		assertTrue(want.get("IM").contains("ppid"));

		// a file as version 11 left it, with rows in it
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase
				.openOrCreateDatabase(ctx.getDatabasePath("v11.db"), null);
		// Written through the platform's plain SQLiteDatabase with untyped columns, matching how
		// version 11 left the file. It is reopened through the helper and SQLCipher only after
		// setVersion and close.
		old.execSQL("CREATE TABLE organization(id integer primary key autoincrement,oid,loginUid,name,description,pid,organizationSortLevel)");
		old.execSQL("CREATE TABLE contacts(id integer primary key autoincrement,uid,loginUid,oid,name,iconPath,mobileNum,address,employeeNum,telephoneNum,extensionNum,email,initial,pinyin,departmentNum,employeeType,business,sipNum,shortNum,sign,contacstSortLevel,contactsCentrexSHortNum)");
		old.execSQL("CREATE TABLE IM(id integer primary key autoincrement,sender,receiver,loginUid,creattime,isread,sendtype,isplay,messagetype)");
		old.execSQL("CREATE TABLE content(id integer primary key autoincrement,imid,contenttype,text,link,path,format,length,contentname,contentSize,progress,checksum,thumurl,oriurl)");
		old.execSQL("CREATE TABLE latestchat(id integer primary key autoincrement,cid,loginUid,type,time,newest,count,istop)");
		old.execSQL("CREATE TABLE mygroup(id integer primary key autoincrement,loginUid,gid,name,iconPath,description,groupType,memberCount,ownerName)");
		old.execSQL("CREATE TABLE groupmember(id integer primary key autoincrement,gid,uid,type,userName)");
		old.execSQL("CREATE TABLE publicaccount(id integer primary key autoincrement,loginUid,pid,name,iconPath,description)");
		old.execSQL("CREATE TABLE groupnotify(id integer primary key autoincrement,loginUid,type,text,time,gid,gn,uid,un,si,ruid,isread)");
		old.execSQL("CREATE TABLE historyconferenceinfo(id integer primary key,conf_name,start_time,member_num,state,theme,creater,end_time,member_num_total,create_time,createruid)");
		old.execSQL("CREATE TABLE historyconferencemembers(id integer primary key autoincrement,conf_id,number,memberstate,is_moderator,is_mute,is_slient,memberuid,createruid,channel)");
		old.execSQL("CREATE TABLE historycalllog(id integer primary key autoincrement,loginUid,remote_contact)");
		// Rows in six of the old tables, some with Chinese text, so the upgrade must carry data
		// and text across, not just the structure.
		old.execSQL("INSERT INTO organization(oid,loginUid,name,pid) VALUES('o1','10001','行政部','0')");
		old.execSQL("INSERT INTO contacts(uid,loginUid,oid,name,mobileNum) VALUES('10002','10001','o1','李四','138')");
		old.execSQL("INSERT INTO IM(sender,receiver,loginUid,messagetype) VALUES('10002','10001','10001',100)");
		old.execSQL("INSERT INTO content(imid,contenttype,text) VALUES(1,0,'你好')");
		old.execSQL("INSERT INTO latestchat(cid,loginUid,count) VALUES('10002','10001',1)");
		old.execSQL("INSERT INTO mygroup(loginUid,gid,name) VALUES('10001','g1','大一班家长群')");
		// Sets user_version to 11. On the next open the helper compares this with 26 and runs its
		// upgrade path instead of creating the tables anew.
		old.setVersion(11);
		old.close();

		// The explicit name and version 26 make the helper open the version-11 file and upgrade it
		// from 11 to 26.
		SQLiteDatabase up = new DataBaseOpenHelper(ctx, "v11.db", null, 26).getWritableDatabase("pw");
		// Full equality: the upgraded file must have every table, column and index of the new
		// database, and nothing more.
		assertEquals(want, schema(up));
		assertEquals("行政部", one(up, "SELECT name FROM organization WHERE oid='o1'"));
		assertEquals("李四", one(up, "SELECT name FROM contacts WHERE uid='10002'"));
		// wxflag is not among the version-11 contact columns, so "0" shows the upgrade added it
		// and the existing row reads 0 in it.
		assertEquals("0", one(up, "SELECT wxflag FROM contacts WHERE uid='10002'"));
		assertEquals("10002", one(up, "SELECT sender FROM IM"));
		assertEquals("你好", one(up, "SELECT text FROM content WHERE imid=1"));
		// The integer 1 inserted into count reads back as the text "1".
		assertEquals("1", one(up, "SELECT count FROM latestchat WHERE cid='10002'"));
		// groupver is likewise added by the upgrade, and the old group row reads 0 in it.
		assertEquals("0", one(up, "SELECT groupver FROM mygroup WHERE gid='g1'"));
		// After the upgrade the file reports the helper's version, 26.
		assertEquals("26", one(up, "PRAGMA user_version"));
		up.close();
	}
}
