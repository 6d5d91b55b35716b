/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. NO ENCRYPTION: every
 * call hands on to Android's own android.database.sqlite.SQLiteDatabase; the database file is
 * plain SQLite and the password given to the open helper is accepted and unused.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

/**
 * Forwards each call unchanged to the wrapped Android database, and wraps only the cursors it
 * returns so that they fit the net.sqlcipher Cursor type; a null cursor stays null.
 */
public class SQLiteDatabase {

	/** 由替身传给Android的游标工厂位置；替身不使用自定义游标 */
	public interface CursorFactory {
	}

	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return wrap(db.rawQuery(sql, selectionArgs));
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		return wrap(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public boolean isReadOnly() {
		return db.isReadOnly();
	}

	public void close() {
		db.close();
	}

	private static Cursor wrap(android.database.Cursor c) {
		return c == null ? null : new WrappedCursor(c);
	}

	private static class WrappedCursor extends CursorWrapper implements Cursor {
		WrappedCursor(android.database.Cursor c) {
			super(c);
		}
	}
}
