// Stands in for SQLCipher's Java layer, net.zetetic.database.sqlcipher.SQLiteOpenHelper, whose
// native library is built for Android only and does not load on this host. Only the members the
// project calls. It hands on to Android's own android.database.sqlite.SQLiteOpenHelper.
// The password is taken as the caller passes it and then not used: Android's SQLite has no
// encryption, so the database file is written unencrypted.
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens the database through an Android helper and passes its onCreate, onUpgrade and onDowngrade
 * calls on to the subclass, each with the Android database wrapped in this package's
 * SQLiteDatabase.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final int minimumSupportedVersion;
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private boolean minimumVersionChecked = false;

    /**
     * A file whose version is above 0 and below minimumSupportedVersion is deleted on first open,
     * so onCreate builds it again instead of onUpgrade. The hook would run around keying, which
     * does not take place here; the caller passes null.
     */
    public SQLiteOpenHelper(Context context, String name, String password,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version,
                            int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            Object databaseHook, boolean enableWriteAheadLogging) {
        this.context = context;
        this.name = name;
        this.minimumSupportedVersion = minimumSupportedVersion;
        this.helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, errorHandler) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onDowngrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
        this.helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * As in Android's helper, a downgrade is refused unless the subclass handles it.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public SQLiteDatabase getWritableDatabase() {
        dropUnsupportedVersion();
        return new SQLiteDatabase(helper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        dropUnsupportedVersion();
        return new SQLiteDatabase(helper.getReadableDatabase());
    }

    private synchronized void dropUnsupportedVersion() {
        if (minimumVersionChecked) {
            return;
        }
        minimumVersionChecked = true;
        File file = context.getDatabasePath(name);
        if (!file.exists()) {
            return;
        }
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        int version = db.getVersion();
        db.close();
        if (version > 0 && version < minimumSupportedVersion) {
            android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
        }
    }
}
