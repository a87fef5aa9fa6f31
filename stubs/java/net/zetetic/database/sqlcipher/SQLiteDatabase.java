// Stands in for SQLCipher's Java layer, net.zetetic.database.sqlcipher.SQLiteDatabase, whose
// native library is built for Android only and does not load on this host. Only the members the
// project calls, each handed on to Android's own android.database.sqlite.SQLiteDatabase, which
// keeps the data unencrypted.
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A database opened by this package's SQLiteOpenHelper.
 */
public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    /**
     * Returns the number of rows removed.
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }
}
