package com.mivebex.konnectlibrary.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Settings of the library, such as the address of the unit to connect, kept as key/value pairs in
 * a small SQLite table.
 */
public class KonnectORM extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "konnect.db";
    private static final String TABLE_SETTINGS = "settings";

    private KonnectORM(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Null when the key is unset.
     */
    public static String getSettingValue(Context context, String key) {
        KonnectORM orm = new KonnectORM(context);
        try (Cursor cursor = orm.getReadableDatabase().query(TABLE_SETTINGS, new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            orm.close();
        }
    }

    /**
     * Sets the key, replacing an earlier value.
     */
    public static void addSetting(Context context, String key, String value) {
        KonnectORM orm = new KonnectORM(context);
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            orm.getWritableDatabase().insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            orm.close();
        }
    }
}
