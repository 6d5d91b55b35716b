/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor. NO ENCRYPTION: the stand-in hands on
 * to Android's own android.database.sqlite, so this is simply an Android Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
