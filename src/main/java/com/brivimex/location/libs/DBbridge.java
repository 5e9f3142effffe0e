package com.brivimex.location.libs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地 SQLite 数据库
 */
public class DBbridge extends SQLiteOpenHelper {
    /**
     * location 表的列，按此顺序读取
     */
    public static final String[] CLS = {"id", "lat", "lnt", "speed", "alt", "acc", "record_time", "add_time"};

    public DBbridge(Context ctx) {
        super(ctx, "location.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table location (id integer primary key autoincrement, lat text, lnt text, speed text, alt text, acc text, record_time text, add_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String table, ContentValues cv) {
        return getWritableDatabase().insert(table, null, cv);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
    }
}
