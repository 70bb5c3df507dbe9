package com.dvx.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the outside SDK's SQLite helper: creates the tables from the given statements and
 * hands upgrades to the listener. Each call opens the database again if close() shut it.
 */
public class DbHelper extends SQLiteOpenHelper {

    private final String[] createSqls;
    private final DbUpgradeListener listener;

    public DbHelper(Context context, String dbName, String[] createSqls, int version, DbUpgradeListener listener) {
        super(context, dbName, null, version);
        this.createSqls = createSqls;
        this.listener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : createSqls) {
            db.execSQL(sql);
        }
    }

    /** Tables new to this version are created, then the listener alters the old ones. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
        listener.onUpgrade(db, oldVersion, newVersion);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return getWritableDatabase().rawQuery(sql, selectionArgs);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }
}
