package com.dvx.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for the outside SDK's upgrade hook of DbHelper.
 */
public interface DbUpgradeListener {
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
