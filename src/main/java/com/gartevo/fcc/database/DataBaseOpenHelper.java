/*
 * Builds and migrates the app's encrypted SQLite schema (organization tree, contacts, chat
 * messages and their content, recent chats, groups, conference and call history, transfers, light
 * apps and caches) through SQLCipher's open helper. A fresh database gets the whole current schema
 * from onCreate. An existing one goes through onUpgrade: below version 11 every core table is
 * dropped and rebuilt, otherwise a chain of version-guarded steps runs in ascending order. Two
 * schema-probe helpers read table definitions from sqlite_master so the version-18 step adds
 * columns only when they are missing. onOpen turns on foreign-key enforcement for each writable
 * connection.
 */
package com.gartevo.fcc.database;

import android.content.Context;
import android.text.TextUtils;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Database file name used by the one-argument constructor.
     */
    private static String dbname = "ICT2ANDROID";

    /**
     * Schema version stored in the database file; the helper compares it with the file's version
     * to choose onCreate or onUpgrade. It equals the highest guarded step (upgradeToVersion26), so
     * raising it needs a new guarded step called from onUpgrade and the same change mirrored in
     * onCreate.
     */
    private static int version = 26;

    /**
     * Passes name, factory and version straight through, so a caller can open a database other
     * than the fixed one, under its own version number.
     */
    public DataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Usual entry point: fixed file name, default cursor factory and the current schema version.
     */
    public DataBaseOpenHelper(Context context) {
        super(context, dbname, null, version);
    }

    /**
     * Called on every open, after any create or upgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // SQLite keeps foreign-key enforcement off by default and per connection, so it is
        // switched on here each time; a read-only connection is skipped because it cannot write
        // rows that would need checking. With it on, content.imid must match an existing IM.id,
        // and an IM row that content rows still point at cannot be deleted.
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs only when the file has no schema yet, or through upgradeToVersion. It builds the
     * version-26 layout in one pass, so no upgrade step runs on a fresh install. Any column or
     * table added in a new upgrade step must also be added here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce varchar lengths; varchar columns just get text affinity, so
        // longer values are stored whole.
        String CREATE_ORGANIZATION = "CREATE TABLE IF NOT EXISTS organization(id integer primary key autoincrement,oid varchar(32),loginUid varchar(32),name varchar(32),description varchar(32),pid varchar(32),organizationSortLevel varchar(16),version varchar(32))";
        db.execSQL(CREATE_ORGANIZATION);

        // This CREATE already holds every column that steps 13, 19, 20, 21 and 24 add with ALTER,
        // so a fresh database ends up with the same columns as a fully upgraded one.
        String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS contacts(id integer primary key autoincrement,uid varchar(32),loginUid varchar(32),oid varchar(32),name varchar(32),iconPath varchar(64),mobileNum varchar(16),address varchar(32),employeeNum varchar(32),telephoneNum varchar(32),extensionNum varchar(32),email varchar(32),initial varchar(16),pinyin varchar(64),departmentNum varchar(32),employeeType varchar(32),business varchar(32),sipNum varchar(32),shortNum varchar(32),sign varchar(32),contacstSortLevel varchar(16),contactsCentrexSHortNum varchar(16),wxflag integer default '0',iconUrl varchar(128),version varchar(32),invisible integer default '0',expandAttr1 varchar(32),expandAttr2 varchar(32),expandAttr3 varchar(32),expandAttr4 varchar(32),expandAttr5 varchar(32),expandAttr6 varchar(32),expandAttr7 varchar(32),expandAttr8 varchar(32),expandAttr9 varchar(32),expandAttr10 varchar(32) )";
        db.execSQL(CREATE_CONTACTS);

        // A declared type of long has none of SQLite's affinity keywords, so these columns get
        // numeric affinity and still store whole numbers as integers.
        String CREATE_IM = "CREATE TABLE IF NOT EXISTS IM(id integer primary key autoincrement,sender varchar(32),receiver varchar(32),loginUid varchar(32),creattime long,isread integer default '0',sendtype integer default '0',isplay integer default '0',messagetype integer default '0',messageid varchar(32),seid varchar(32),tss long,tsc long,tpc varchar(32),ppid long)";
        db.execSQL(CREATE_IM);

        // Each content row belongs to one IM row through imid. The constraint is only checked on
        // connections where onOpen has enabled foreign keys.
        String CREATE_CONTENT = "CREATE TABLE IF NOT EXISTS content(id integer primary key autoincrement,imid integer,contenttype integer default '-1',text varchar(512),link varchar(64),path varchar(64),format varchar(8),length long,contentname varchar(32),contentSize long,progress integer,checksum varchar(32),thumurl varchar(64),oriurl varchar(64),FOREIGN KEY(imid) REFERENCES IM(id))";
        db.execSQL(CREATE_CONTENT);

        String CREATE_LATEST_CHAT = "CREATE TABLE IF NOT EXISTS latestchat(id integer primary key autoincrement,cid varchar(32),loginUid varchar(32),type integer default '0',time long,newest varchar(32),count integer default '0',istop  long,lappname varchar(32),lmurl varchar(128),lturl varchar(128),logourl varchar(128))";
        db.execSQL(CREATE_LATEST_CHAT);

        String CREATE_GROUP = "CREATE TABLE IF NOT EXISTS mygroup(id integer primary key autoincrement,loginUid varchar(32),gid varchar(32),name varchar(32),iconPath varchar(64),description varchar(128),groupType integer,memberCount integer,ownerName varchar(32),groupver INTEGER default 0 )";
        db.execSQL(CREATE_GROUP);

        String CREATE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS groupmember(id integer primary key autoincrement,gid varchar(32),uid varchar(32),type integer,userName varchar(32),sipNum varchar(32),MobileNum varchar(32),loginUid varchar(32))";
        db.execSQL(CREATE_GROUP_MEMBER);

        String CREATE_PUBLIC_ACCOUNT = "CREATE TABLE IF NOT EXISTS publicaccount(id integer primary key autoincrement,loginUid varchar(32),pid varchar(32),name varchar(32),iconPath varchar(64),description varchar(128))";
        db.execSQL(CREATE_PUBLIC_ACCOUNT);

        String CREATE_GROUP_NOTIFY = "CREATE TABLE IF NOT EXISTS groupnotify(id integer primary key autoincrement,loginUid varchar(32),type integer,text varchar(128),time long,gid varchar(32),gn varchar(32),uid varchar(32),un varchar(32),si varchar(32),ruid varchar(32),isread integer default '0')";
        db.execSQL(CREATE_GROUP_NOTIFY);

        // Unlike the other tables, id here has no AUTOINCREMENT, so it is a plain rowid alias and
        // SQLite may reuse the id of a deleted highest row.
        String CREATE_HISCONFERENCEINFO = "CREATE TABLE IF NOT EXISTS historyconferenceinfo(id integer primary key ,conf_name varchar(32), start_time varchar(32),member_num varchar(11),state varchar(4),theme varchar(64),creater varchar(32),end_time varchar(32),member_num_total varchar(11),create_time varchar(32),createruid varchar(64))";
        db.execSQL(CREATE_HISCONFERENCEINFO);

        String CREATE_HISCONFERENCEMEMBER = "CREATE TABLE IF NOT EXISTS historyconferencemembers(id integer primary key autoincrement,conf_id integer,number varchar(32),memberstate varchar(4),is_moderator varchar(4),is_mute varchar(4),is_slient varchar(4),memberuid varchar(64),createruid varchar(64),channel varchar(4))";
        db.execSQL(CREATE_HISCONFERENCEMEMBER);

        String CREATE_HISTORYCALLLOG = "CREATE TABLE IF NOT EXISTS historycalllog(id integer primary key autoincrement,loginUid varchar(32),remote_contact varchar(32),remote_displayname varchar(32),call_direction integer,call_status integer,call_timestamp integer,call_duration integer,alert_info varchar(32),call_name varchar(32),call_type integer,call_icon varchar(64),call_uid varchar(32))";
        db.execSQL(CREATE_HISTORYCALLLOG);

        String CREATE_TRANSFERRECOAD = "CREATE TABLE IF NOT EXISTS transferrecord(id integer primary key autoincrement,loginUid varchar(32),tid varchar(32),type integer,fileName varchar(32),url varchar(32),localPath varchar(32),contentSize long,progress integer,checksum varchar(32))";
        db.execSQL(CREATE_TRANSFERRECOAD);

        String CREATE_LIGHT_APP_TABLE = "CREATE TABLE IF NOT EXISTS lightapp(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid VARCHAR(32),LAppID VARCHAR(32),LAppName VARCHAR(32),LAppDesc VARCHAR(128),LAppIconUrl VARCHAR(128),LAppIconGroupUrl VARCHAR(128),LAppIconGroupSelect VARCHAR(128),LAppURL VARCHAR(128),LAppAPI_Key VARCHAR(32),LAppVer INTEGER DEFAULT(0),LAppAskApkVer INTEGER DEFAULT(0),LApp_Res_Type INTEGER DEFAULT(1),LApp_Call_Type INTEGER DEFAULT(1),notice_way INTEGER,show_way INTEGER)";
        db.execSQL(CREATE_LIGHT_APP_TABLE);

        // Has no primary key column of its own, so nothing stops duplicate uid and loginUid pairs.
        String CREATE_F_CONTACTS = "CREATE TABLE IF NOT EXISTS f_contacts_table(f_contacts_uid varchar(32),loginUid varchar(32))";
        db.execSQL(CREATE_F_CONTACTS);

        String CREATE_LIGHT_APP_TAB_TABLE = "CREATE TABLE IF NOT EXISTS lightapptab(id INTEGER PRIMARY KEY AUTOINCREMENT, tabID INTEGER, name VARCHAR(32), iconurl VARCHAR(256), iconurl_selected VARCHAR(256), iconurl_high VARCHAR(256), iconurl_selected_high VARCHAR(256), show_column INTEGER DEFAULT(3), loginUid VARCHAR(32))";
        db.execSQL(CREATE_LIGHT_APP_TAB_TABLE);

        String CREATE_CONTACTSATTR_TABLE = "CREATE TABLE IF NOT EXISTS contactsattr(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid varchar(32),name VARCHAR(32),key VARCHAR(32),display INTEGER DEFAULT(0),expand INTEGER DEFAULT(0),sortlevel INTEGER DEFAULT(0),expandattrid INTEGER DEFAULT(0))";
        db.execSQL(CREATE_CONTACTSATTR_TABLE);

        // The index statements have no IF NOT EXISTS and throw if the name already exists. They
        // rely on running against tables that are new or were just dropped, because dropping a
        // table also drops its indexes.
        String CREATE_IDX_ORGANIZATION_OID = "CREATE INDEX idx_organization_oid ON organization ( oid )";
        db.execSQL(CREATE_IDX_ORGANIZATION_OID);

        String CREATE_IDX_ORGANIZATION_PID = "CREATE INDEX idx_organization_pid ON organization ( pid )";
        db.execSQL(CREATE_IDX_ORGANIZATION_PID);

        String CREATE_IDX_ORGANIZATION_LOGINUID = "CREATE INDEX idx_organization_loginUid ON organization ( loginUid )";
        db.execSQL(CREATE_IDX_ORGANIZATION_LOGINUID);

        String CREATE_IDX_ORGANIZATION_OID_LOGINUID = "CREATE INDEX idx_organization_oid_loginUid ON organization ( oid, loginUid )";
        db.execSQL(CREATE_IDX_ORGANIZATION_OID_LOGINUID);

        String CREATE_IDX_ORGANIZATION_PID_LOGINUID = "CREATE INDEX idx_organization_pid_loginUid ON organization ( pid, loginUid )";
        db.execSQL(CREATE_IDX_ORGANIZATION_PID_LOGINUID);

        String CREATE_IDX_CONTACTS_UID = "CREATE INDEX idx_contacts_uid ON contacts(uid)";
        db.execSQL(CREATE_IDX_CONTACTS_UID);

        String CREATE_IDX_CONTACTS_OID = "CREATE INDEX idx_contacts_oid ON contacts(oid)";
        db.execSQL(CREATE_IDX_CONTACTS_OID);

        String CREATE_IDX_CONTACTS_LOGINUID = "CREATE INDEX idx_contacts_loginUid ON contacts(loginUid)";
        db.execSQL(CREATE_IDX_CONTACTS_LOGINUID);

        String CREATE_IDX_CONTACTS_UID_LOGINUID = "CREATE INDEX idx_contacts_uid_loginUid ON contacts(uid, loginUid)";
        db.execSQL(CREATE_IDX_CONTACTS_UID_LOGINUID);

        String CREATE_IDX_CONTACTS_OID_LOGINUID = "CREATE INDEX idx_contacts_oid_loginUid ON contacts(oid, loginUid)";
        db.execSQL(CREATE_IDX_CONTACTS_OID_LOGINUID);

        String CREATE_IDX_CONTENT_IMID = "CREATE INDEX idx_content_imid ON content(imid)";
        db.execSQL(CREATE_IDX_CONTENT_IMID);

        // Also created without IF NOT EXISTS, so it must not already exist when onCreate runs.
        String CREATE_APP_CACHE_TABLE = "CREATE TABLE lightappcache(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid VARCHAR(32),timestamp INTEGER,type VARCHAR(128),cacheKey VARCHAR(128),data VARCHAR(512),appID VARCHAR(32))";
        db.execSQL(CREATE_APP_CACHE_TABLE);

    }

    /**
     * newVersion is not read. Each step compares only oldVersion with its own number, so every
     * step above the stored version runs. Example: oldVersion 20 skips steps 12 through 20 and
     * runs 21 to 26 in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions before 11 are not migrated. Their tables are dropped and rebuilt at the current
        // layout, and the rows in them are lost.
        if (oldVersion < 11) {
            upgradeToVersion(db, oldVersion);
        } else {

            // The order matters: later steps alter tables that earlier steps create or rebuild,
            // and step 18 probes columns that step 14 may have just added.
            upgradeToVersion12(db, oldVersion);
            upgradeToVersion13(db, oldVersion);
            upgradeToVersion14(db, oldVersion);
            upgradeToVersion18(db, oldVersion);
            upgradeToVersion19(db, oldVersion);
            upgradeToVersion20(db, oldVersion);
            upgradeToVersion21(db, oldVersion);
            upgradeToVersion22(db, oldVersion);
            upgradeToVersion23(db, oldVersion);
            upgradeToVersion24(db, oldVersion);
            upgradeToVersion25(db, oldVersion);
            upgradeToVersion26(db, oldVersion);

        }
    }

    /**
     * Drops the core tables and rebuilds everything through onCreate. Tables not in this list (for
     * example lightapp or contactsattr) are kept and only recreated if missing, because onCreate
     * uses IF NOT EXISTS for them.
     */
    private void upgradeToVersion(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 11) {
            String DROP_ORGANIZATION = "DROP TABLE IF EXISTS organization";
            db.execSQL(DROP_ORGANIZATION);

            String DROP_CONTACTS = "DROP TABLE IF EXISTS contacts";
            db.execSQL(DROP_CONTACTS);

            String DROP_IM = "DROP TABLE IF EXISTS IM";
            db.execSQL(DROP_IM);

            String DROP_CONTENT = "DROP TABLE IF EXISTS content";
            db.execSQL(DROP_CONTENT);

            String DROP_LATEST_CHAT = "DROP TABLE IF EXISTS latestchat";
            db.execSQL(DROP_LATEST_CHAT);

            String DROP_GROUP = "DROP TABLE IF EXISTS mygroup";
            db.execSQL(DROP_GROUP);

            String DROP_GROUP_MEMBER = "DROP TABLE IF EXISTS groupmember";
            db.execSQL(DROP_GROUP_MEMBER);

            String DROP_PUBLIC_ACCOUNT = "DROP TABLE IF EXISTS publicaccount";
            db.execSQL(DROP_PUBLIC_ACCOUNT);

            String DROP_GROUP_NOTIFY = "DROP TABLE IF EXISTS groupnotify";
            db.execSQL(DROP_GROUP_NOTIFY);

            String DROP_HISCONFERENCEINFO = "DROP TABLE IF EXISTS historyconferenceinfo";
            db.execSQL(DROP_HISCONFERENCEINFO);

            String DROP_HISCONFERENCEMEMBER = "DROP TABLE IF EXISTS historyconferencemembers";
            db.execSQL(DROP_HISCONFERENCEMEMBER);

            String DROP_HISTORYCALLLOG = "DROP TABLE IF EXISTS historycalllog";
            db.execSQL(DROP_HISTORYCALLLOG);

            String DROP_TRANSFERRECORD = "DROP TABLE IF EXISTS transferrecord";
            db.execSQL(DROP_TRANSFERRECORD);

            // onCreate can rebuild the indexes on organization, contacts and content because
            // dropping those tables removed the old ones.
            onCreate(db);
        }
    }

    //	drop table and create new table
    private void upgradeToVersion12(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        // Rebuilds the call log with the current columns. All existing call history rows are
        // discarded.
        if (argVersion < 12) {
            String DROP_HISTORYCALLLOG = "DROP TABLE IF EXISTS historycalllog";
            argSQLiteDatabase.execSQL(DROP_HISTORYCALLLOG);

            String CREATE_HISTORYCALLLOG = "CREATE TABLE IF NOT EXISTS historycalllog(id integer primary key autoincrement,loginUid varchar(32),remote_contact varchar(32),remote_displayname varchar(32),call_direction integer,call_status integer,call_timestamp integer,call_duration integer,alert_info varchar(32),call_name varchar(32),call_type integer,call_icon varchar(64),call_uid varchar(32))";
            argSQLiteDatabase.execSQL(CREATE_HISTORYCALLLOG);
        }
    }

    // add column
    private void upgradeToVersion13(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        // SQLite rejects ADD for a column that already exists, so this depends on the version
        // guard to run only on tables without wxflag.
        if (argVersion < 13) {
            String ADD_COLUMN_WXFLAG = "ALTER TABLE contacts ADD wxflag integer default '0'";
            argSQLiteDatabase.execSQL(ADD_COLUMN_WXFLAG);
        }
    }

    // add column
    private void upgradeToVersion14(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        // Adds the four light-app columns to the recent-chat table. Step 18 later detects them
        // through lappname and skips adding them again.
        if (argVersion < 14) {
            String sSqlLappname = "ALTER TABLE latestchat ADD lappname varchar(32)";
            argSQLiteDatabase.execSQL(sSqlLappname);

            String sSqlLmurl = "ALTER TABLE latestchat ADD lmurl varchar(128)";
            argSQLiteDatabase.execSQL(sSqlLmurl);

            String sSqlLturl = "ALTER TABLE latestchat ADD lturl varchar(128)";
            argSQLiteDatabase.execSQL(sSqlLturl);

            String sSqlLogourl = "ALTER TABLE latestchat ADD logourl varchar(128)";
            argSQLiteDatabase.execSQL(sSqlLogourl);
        }
    }

    // add table
    private void upgradeToVersion15(SQLiteDatabase argSQLiteDatabase, int argVersion) {

        // IF NOT EXISTS makes this a no-op when the transfer table is already there.
        if (argVersion < 15) {
            String sCreateTransferRecord = "CREATE TABLE IF NOT EXISTS transferrecord(id integer primary key autoincrement,loginUid varchar(32),tid varchar(32),type integer,fileName varchar(32),url varchar(32),localPath varchar(32),contentSize long,progress integer,checksum varchar(32))";
            argSQLiteDatabase.execSQL(sCreateTransferRecord);
        }
    }

    // drop table and create new table
    private void upgradeToVersion16(SQLiteDatabase argSQLiteDatabase, int argVersion) {

        // Recreates group members with the current layout; existing member rows are lost.
        if (argVersion < 16) {
            String DROP_GROUP_MEMBER = "DROP TABLE IF EXISTS groupmember";
            argSQLiteDatabase.execSQL(DROP_GROUP_MEMBER);
            String CREATE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS groupmember(id integer primary key autoincrement,gid varchar(32),uid varchar(32),type integer,userName varchar(32),sipNum varchar(32),MobileNum varchar(32),loginUid varchar(32))";
            argSQLiteDatabase.execSQL(CREATE_GROUP_MEMBER);
        }
    }

    // add column
    private void upgradeToVersion17(SQLiteDatabase argSQLiteDatabase, int argVersion) {

        // Adds the group version counter; existing groups read it as 0 through the column default.
        if (argVersion < 17) {
            String sAddGroupver = "alter table mygroup add groupver integer default 0";
            argSQLiteDatabase.execSQL(sAddGroupver);
        }
    }

    /**
     * Creates the light-app table, then repairs latestchat and mygroup by checking their stored
     * definitions instead of trusting the version number.
     */
    private void upgradeToVersion18(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        if (argVersion < 18) {

            //创建lightapp
            String CREATE_LIGHT_APP_TABLE = "CREATE TABLE IF NOT EXISTS lightapp(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid VARCHAR(32),LAppID VARCHAR(32),LAppName VARCHAR(32),LAppDesc VARCHAR(128),LAppIconUrl VARCHAR(128),LAppIconGroupUrl VARCHAR(128),LAppIconGroupSelect VARCHAR(128),LAppURL VARCHAR(128),LAppAPI_Key VARCHAR(32),LAppVer INTEGER DEFAULT(0),LAppAskApkVer INTEGER DEFAULT(0),LApp_Res_Type INTEGER DEFAULT(1),LApp_Call_Type INTEGER DEFAULT(1),notice_way INTEGER,show_way INTEGER)";
            // IF NOT EXISTS leaves an existing lightapp table and its rows untouched.
            argSQLiteDatabase.execSQL(CREATE_LIGHT_APP_TABLE);


            //缺少列时添加新列
            if (!selectIsLatestChatTableAddLappname(argSQLiteDatabase)) {
                // Runs only when latestchat exists and its CREATE text lacks lappname. The four
                // columns are treated as a set, so only lappname is checked. Example: coming from
                // 13, step 14 has just added them, the probe finds lappname, and this block is
                // skipped.
                String sSqlLappname = "ALTER TABLE latestchat ADD lappname varchar(32)";
                argSQLiteDatabase.execSQL(sSqlLappname);

                String sSqlLmurl = "ALTER TABLE latestchat ADD lmurl varchar(128)";
                argSQLiteDatabase.execSQL(sSqlLmurl);

                String sSqlLturl = "ALTER TABLE latestchat ADD lturl varchar(128)";
                argSQLiteDatabase.execSQL(sSqlLturl);

                String sSqlLogourl = "ALTER TABLE latestchat ADD logourl varchar(128)";
                argSQLiteDatabase.execSQL(sSqlLogourl);
            }


            // The same probe pattern for mygroup.groupver: added only if the table exists and its
            // definition does not mention groupver.
            if (!selectIsGroupTableAddGroupver(argSQLiteDatabase)) {
                String sAddGroupver = "alter table mygroup add groupver integer default 0";
                argSQLiteDatabase.execSQL(sAddGroupver);
            }

        }
    }

    private void upgradeToVersion19(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        if (argVersion < 19) {
            // Brings contacts and organization up to the iconUrl and version columns that onCreate
            // already defines.
            String ALTER_CONTACT_ADD_ICONURL = "alter table contacts add iconUrl varchar(128)";
            argSQLiteDatabase.execSQL(ALTER_CONTACT_ADD_ICONURL);
            String ALTER_ORGANIZATION_ADD_VERSION = "alter table organization add version varchar(32)";
            argSQLiteDatabase.execSQL(ALTER_ORGANIZATION_ADD_VERSION);

        }

    }

    /**
     * Adds contacts.version; existing rows get NULL because no default is given.
     */
    private void upgradeToVersion20(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        if (argVersion < 20) {
            String ALTER_CONTACT_ADD_VERSION = "alter table contacts add version varchar(32)";
            argSQLiteDatabase.execSQL(ALTER_CONTACT_ADD_VERSION);
        }
    }

    /**
     * Existing contacts get invisible = 0 from the column default. The friend-contacts link table
     * is created here for upgraded databases.
     */
    private void upgradeToVersion21(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        if (argVersion < 21) {
            String ALTER_CONTACT_ADD_INVISIBLE = "alter table contacts add invisible integer default '0'";
            argSQLiteDatabase.execSQL(ALTER_CONTACT_ADD_INVISIBLE);

            //添加表F_contacts
            String CREATE_F_CONTACTS = "CREATE TABLE IF NOT EXISTS f_contacts_table(f_contacts_uid varchar(32),loginUid varchar(32))";
            argSQLiteDatabase.execSQL(CREATE_F_CONTACTS);
        }
    }

    /**
     * Discards group members, transfer records and light apps and recreates them empty. latestchat
     * and mygroup use IF NOT EXISTS, so those statements only act if the tables are missing and
     * never change existing rows or columns.
     */
    private void upgradeToVersion22(SQLiteDatabase argSQLiteDatabase, int argVersion) {
        if (argVersion < 22) {

            // The names say ALTER, but these are plain DROP TABLE statements.
            String ALTER_TABLE_DROP_G_M = "DROP TABLE IF EXISTS groupmember";
            argSQLiteDatabase.execSQL(ALTER_TABLE_DROP_G_M);

            String ALTER_TABLE_DROP_TRANS = "DROP TABLE IF EXISTS transferrecord";
            argSQLiteDatabase.execSQL(ALTER_TABLE_DROP_TRANS);

            String ALTER_TABLE_DROP_LAPP = "DROP TABLE IF EXISTS lightapp";
            argSQLiteDatabase.execSQL(ALTER_TABLE_DROP_LAPP);

            // Has an effect only if latestchat is missing; when it is created here it already
            // includes the light-app columns from step 14.
            String CREATE_LATEST_CHAT = "CREATE TABLE IF NOT EXISTS latestchat(id integer primary key autoincrement,cid varchar(32),loginUid varchar(32),type integer default '0',time long,newest varchar(32),count integer default '0',istop  long,lappname varchar(32),lmurl varchar(128),lturl varchar(128),logourl varchar(128))";
            argSQLiteDatabase.execSQL(CREATE_LATEST_CHAT);


            String CREATE_GROUP = "CREATE TABLE IF NOT EXISTS mygroup(id integer primary key autoincrement,loginUid varchar(32),gid varchar(32),name varchar(32),iconPath varchar(64),description varchar(128),groupType integer,memberCount integer,ownerName varchar(32),groupver INTEGER default 0 )";
            argSQLiteDatabase.execSQL(CREATE_GROUP);

            String CREATE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS groupmember(id integer primary key autoincrement,gid varchar(32),uid varchar(32),type integer,userName varchar(32),sipNum varchar(32),MobileNum varchar(32),loginUid varchar(32))";
            argSQLiteDatabase.execSQL(CREATE_GROUP_MEMBER);

            String CREATE_TRANSFERRECOAD = "CREATE TABLE IF NOT EXISTS transferrecord(id integer primary key autoincrement,loginUid varchar(32),tid varchar(32),type integer,fileName varchar(32),url varchar(32),localPath varchar(32),contentSize long,progress integer,checksum varchar(32))";
            argSQLiteDatabase.execSQL(CREATE_TRANSFERRECOAD);

            String CREATE_LIGHT_APP_TABLE = "CREATE TABLE IF NOT EXISTS lightapp(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid VARCHAR(32),LAppID VARCHAR(32),LAppName VARCHAR(32),LAppDesc VARCHAR(128),LAppIconUrl VARCHAR(128),LAppIconGroupUrl VARCHAR(128),LAppIconGroupSelect VARCHAR(128),LAppURL VARCHAR(128),LAppAPI_Key VARCHAR(32),LAppVer INTEGER DEFAULT(0),LAppAskApkVer INTEGER DEFAULT(0),LApp_Res_Type INTEGER DEFAULT(1),LApp_Call_Type INTEGER DEFAULT(1),notice_way INTEGER,show_way INTEGER)";
            argSQLiteDatabase.execSQL(CREATE_LIGHT_APP_TABLE);

        }
    }

    /**
     * Adds the light-app tab table and the same lookup indexes onCreate builds on organization,
     * contacts and content.
     */
    private void upgradeToVersion23(SQLiteDatabase argSQLiteDatabase,
                                    int argVersion) {
        if (argVersion < 23) {
            String CREATE_LIGHT_APP_TAB_TABLE = "CREATE TABLE IF NOT EXISTS lightapptab(id INTEGER PRIMARY KEY AUTOINCREMENT, tabID INTEGER, name VARCHAR(32), iconurl VARCHAR(256), iconurl_selected VARCHAR(256), iconurl_high VARCHAR(256), iconurl_selected_high VARCHAR(256), show_column INTEGER DEFAULT(3), loginUid VARCHAR(32))";
            argSQLiteDatabase.execSQL(CREATE_LIGHT_APP_TAB_TABLE);
            // No IF NOT EXISTS, so each statement throws if an index of that name is already
            // present. The step relies on the version guard: only databases older than 23 reach
            // it.
            String CREATE_IDX_ORGANIZATION_OID = "CREATE INDEX idx_organization_oid ON organization ( oid )";
            argSQLiteDatabase.execSQL(CREATE_IDX_ORGANIZATION_OID);

            String CREATE_IDX_ORGANIZATION_PID = "CREATE INDEX idx_organization_pid ON organization ( pid )";
            argSQLiteDatabase.execSQL(CREATE_IDX_ORGANIZATION_PID);

            String CREATE_IDX_ORGANIZATION_LOGINUID = "CREATE INDEX idx_organization_loginUid ON organization ( loginUid )";
            argSQLiteDatabase.execSQL(CREATE_IDX_ORGANIZATION_LOGINUID);

            String CREATE_IDX_ORGANIZATION_OID_LOGINUID = "CREATE INDEX idx_organization_oid_loginUid ON organization ( oid, loginUid )";
            argSQLiteDatabase.execSQL(CREATE_IDX_ORGANIZATION_OID_LOGINUID);

            String CREATE_IDX_ORGANIZATION_PID_LOGINUID = "CREATE INDEX idx_organization_pid_loginUid ON organization ( pid, loginUid )";
            argSQLiteDatabase.execSQL(CREATE_IDX_ORGANIZATION_PID_LOGINUID);

            String CREATE_IDX_CONTACTS_UID = "CREATE INDEX idx_contacts_uid ON contacts(uid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTACTS_UID);

            String CREATE_IDX_CONTACTS_OID = "CREATE INDEX idx_contacts_oid ON contacts(oid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTACTS_OID);

            String CREATE_IDX_CONTACTS_LOGINUID = "CREATE INDEX idx_contacts_loginUid ON contacts(loginUid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTACTS_LOGINUID);

            String CREATE_IDX_CONTACTS_UID_LOGINUID = "CREATE INDEX idx_contacts_uid_loginUid ON contacts(uid, loginUid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTACTS_UID_LOGINUID);

            String CREATE_IDX_CONTACTS_OID_LOGINUID = "CREATE INDEX idx_contacts_oid_loginUid ON contacts(oid, loginUid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTACTS_OID_LOGINUID);

            String CREATE_IDX_CONTENT_IMID = "CREATE INDEX idx_content_imid ON content(imid)";
            argSQLiteDatabase.execSQL(CREATE_IDX_CONTENT_IMID);

        }
    }

    /**
     * Creates the contact-attribute definition table and adds the ten generic expandAttr columns
     * to contacts. These match the expandAttr1 to expandAttr10 columns in onCreate.
     */
    private void upgradeToVersion24(SQLiteDatabase argSQLiteDatabase,
                                    int argVersion) {
        if (argVersion < 24) {
            String CREATE_CONTACTSATTR_TABLE = "CREATE TABLE IF NOT EXISTS contactsattr(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid varchar(32),name VARCHAR(32),key VARCHAR(32),display INTEGER DEFAULT(0),expand INTEGER DEFAULT(0),sortlevel INTEGER DEFAULT(0),expandattrid INTEGER DEFAULT(0))";
            argSQLiteDatabase.execSQL(CREATE_CONTACTSATTR_TABLE);
            // Each ADD adds one nullable text column; existing contacts get NULL in all ten.
            String ADD_CONTACTS_expandAttr1 = "ALTER TABLE contacts ADD expandAttr1 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr1);
            String ADD_CONTACTS_expandAttr2 = "ALTER TABLE contacts ADD expandAttr2 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr2);
            String ADD_CONTACTS_expandAttr3 = "ALTER TABLE contacts ADD expandAttr3 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr3);
            String ADD_CONTACTS_expandAttr4 = "ALTER TABLE contacts ADD expandAttr4 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr4);
            String ADD_CONTACTS_expandAttr5 = "ALTER TABLE contacts ADD expandAttr5 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr5);
            String ADD_CONTACTS_expandAttr6 = "ALTER TABLE contacts ADD expandAttr6 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr6);
            String ADD_CONTACTS_expandAttr7 = "ALTER TABLE contacts ADD expandAttr7 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr7);
            String ADD_CONTACTS_expandAttr8 = "ALTER TABLE contacts ADD expandAttr8 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr8);
            String ADD_CONTACTS_expandAttr9 = "ALTER TABLE contacts ADD expandAttr9 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr9);
            String ADD_CONTACTS_expandAttr10 = "ALTER TABLE contacts ADD expandAttr10 varchar(32)";
            argSQLiteDatabase.execSQL(ADD_CONTACTS_expandAttr10);

        }
    }

    /**
     * Creates the light-app cache table for databases below 25.
     */
    private void upgradeToVersion25(SQLiteDatabase argSQLiteDatabase,
                                    int argVersion) {
        if (argVersion < 25) {
            // No IF NOT EXISTS: if lightappcache is already present, this throws and the upgrade
            // stops.
            String CREATE_APP_CACHE_TAB = "CREATE TABLE lightappcache(id INTEGER PRIMARY KEY AUTOINCREMENT,loginUid VARCHAR(32),timestamp INTEGER,type VARCHAR(128),cacheKey VARCHAR(128),data VARCHAR(512),appID VARCHAR(32))";
            argSQLiteDatabase.execSQL(CREATE_APP_CACHE_TAB);
        }
    }

    /**
     * Adds six columns to IM so upgraded message tables match the CREATE_IM layout.
     */
    private void upgradeToVersion26(SQLiteDatabase argSQLiteDatabase,
                                    int argVersion) {
        if (argVersion < 26) {

            // None of these columns has a default, so existing messages read NULL for all six.
            String ADD_IM_messageid = "ALTER TABLE IM ADD messageid varchar(32)";
            argSQLiteDatabase.execSQL(ADD_IM_messageid);

            String ADD_IM_seid = "ALTER TABLE IM ADD seid varchar(32)";
            argSQLiteDatabase.execSQL(ADD_IM_seid);

            String ADD_IM_tss = "ALTER TABLE IM ADD tss long";
            argSQLiteDatabase.execSQL(ADD_IM_tss);

            String ADD_IM_tsc = "ALTER TABLE IM ADD tsc long";
            argSQLiteDatabase.execSQL(ADD_IM_tsc);

            String ADD_IM_tpc = "ALTER TABLE IM ADD tpc varchar(32)";
            argSQLiteDatabase.execSQL(ADD_IM_tpc);

            String ADD_IM_ppid = "ALTER TABLE IM ADD ppid long";
            argSQLiteDatabase.execSQL(ADD_IM_ppid);
        }
    }

    /**
     * Returns whether latestchat already has lappname. It returns true when the table's CREATE
     * text cannot be found, so the caller adds no columns to a missing table (ALTER on a missing
     * table would fail).
     */
    private boolean selectIsLatestChatTableAddLappname(SQLiteDatabase argSQLiteDatabase) {

        String search = "lappname";
        boolean isValidate = true;
        String sql_create = selectTableCreateSql(argSQLiteDatabase, "latestchat");

        // A null or empty definition keeps the default true.
        if (!TextUtils.isEmpty(sql_create)) {
            // Plain substring match on the stored CREATE statement. Example: text containing
            // "lappname varchar(32)" yields true. Any other occurrence of the word would also
            // count.
            isValidate = sql_create.length() > search.length() && sql_create.contains(search);
        }
        return isValidate;
    }

    /**
     * Same rule as the latestchat probe, applied to mygroup and groupver: true when the table is
     * missing or its definition mentions groupver.
     */
    private boolean selectIsGroupTableAddGroupver(SQLiteDatabase argSQLiteDatabase) {
        String search = "groupver";
        boolean isValidate = true;
        String sql_create = selectTableCreateSql(argSQLiteDatabase, "mygroup");
        if (!TextUtils.isEmpty(sql_create)) {
            isValidate = sql_create.length() > search.length() && sql_create.contains(search);
        }
        return isValidate;
    }

    /**
     * Reads the original CREATE TABLE text of a table from SQLite's schema catalog, or returns
     * null if no table of that name exists.
     */
    private String selectTableCreateSql(SQLiteDatabase argSQLiteDatabase, String tableName) {
        String sqlCreate = null;
        String table = "sqlite_master";
        // Matches on tbl_name and type 'table' so index and trigger entries, which share the
        // tbl_name of their table, are excluded.
        String sqlSelect = "tbl_name = ? AND type = 'table'";
        // A null column list selects all catalog columns (type, name, tbl_name, rootpage, sql),
        // which is what makes index 4 valid below.
        Cursor cursor = argSQLiteDatabase.query(table, null, sqlSelect, new String[]{tableName}, null, null, null);
        if (null != cursor) {
            // Only the first matching row is read; the cursor is closed whether or not a row was
            // found.
            if (cursor.moveToNext()) {
                // column 4 of sqlite_master holds the CREATE statement
                sqlCreate = cursor.getString(4);
            }
            cursor.close();
        }
        return sqlCreate;
    }
}
