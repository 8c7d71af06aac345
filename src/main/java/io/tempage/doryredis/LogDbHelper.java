/*
 * Opens log.db at schema version 1. The first open runs onCreate, which makes the single RedisLog
 * table that writers fill. onUpgrade does nothing, since no version above 1 exists.
 */
package io.tempage.doryredis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The server's output log: RedisLog holds one row per line, date in epoch milliseconds.
 */
public class LogDbHelper extends SQLiteOpenHelper {

    public LogDbHelper(Context context) {
        super(context, "log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE RedisLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, log TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
