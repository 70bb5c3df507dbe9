/*
 * Maps DownloadTask objects to rows of one table through DbHelper, with the url column holding
 * reservedStr6. Each method works under the class-wide lock and ends by closing the helper, so no
 * call relies on a connection that another left open. toValues writes the rows and getAll reads
 * them back under the same column names, so a new field must be added to the create statement and
 * to both.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dvx.db.DbHelper;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored download tasks, one row per task id. Calls are serialized across instances, since the
 * workers save from their own threads, and the database is closed after each one.
 */
public class DownloadDao {

    private static final String TABLE = "download_task";
    private DbHelper dbHelper;

    public DownloadDao(Context context) {
        // id is the INTEGER PRIMARY KEY, so a second row with the same id would clash; for that
        // reason insert deletes first.
        String createSql = "CREATE TABLE IF NOT EXISTS " + TABLE + " ([id] INTEGER PRIMARY KEY, [packageName] VARCHAR,"
                + " [appName] VARCHAR, [url] VARCHAR, [status] INTEGER, [version] INTEGER, [tag] VARCHAR,"
                + " [downloadedSize] INTEGER, [totalSize] INTEGER, [installFlag] INTEGER, [flag] INTEGER)";
        dbHelper = new DbHelper(context, "apk_download.db", new String[] { createSql }, 1, null);
    }

    /** Saves the task, replacing a stored one with the same id. */
    public void insert(DownloadTask task) {
        synchronized (DownloadDao.class) {
            // Deleting and then inserting works as a replace whether or not a row existed; doing
            // both under the lock keeps another save from landing between them.
            dbHelper.delete(TABLE, "id=?", new String[] { String.valueOf(task.getId()) });
            dbHelper.insert(TABLE, toValues(task));
            dbHelper.close();
        }
    }

    /**
     * Changes the stored row whose id matches the task's.
     */
    public void update(DownloadTask task) {
        synchronized (DownloadDao.class) {
            dbHelper.update(TABLE, toValues(task), "id=?", new String[] { String.valueOf(task.getId()) });
            dbHelper.close();
        }
    }

    public List<DownloadTask> getAll() {
        List<DownloadTask> list = new ArrayList<DownloadTask>();
        synchronized (DownloadDao.class) {
            // Reads every row with no filter or ordering; columns are looked up by name, so their
            // order in the table does not matter.
            Cursor cursor = dbHelper.query(TABLE, null, null, null, null);
            while (cursor.moveToNext()) {
                DownloadTask task = new DownloadTask();
                task.setId(cursor.getLong(cursor.getColumnIndex("id")));
                task.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
                task.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
                task.setReservedStr6(cursor.getString(cursor.getColumnIndex("url")));
                task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                task.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                task.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                task.setDownloadedSize(cursor.getLong(cursor.getColumnIndex("downloadedSize")));
                task.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
                task.setInstallFlag(cursor.getInt(cursor.getColumnIndex("installFlag")));
                task.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
                list.add(task);
            }
            // Both the cursor and the helper are closed before the lock is released.
            cursor.close();
            dbHelper.close();
        }
        return list;
    }

    public void deleteById(long id) {
        synchronized (DownloadDao.class) {
            dbHelper.delete(TABLE, "id=?", new String[] { String.valueOf(id) });
            dbHelper.close();
        }
    }

    /**
     * Removes every row for the package, whatever its id.
     */
    public void deleteByPackageName(String packageName) {
        synchronized (DownloadDao.class) {
            dbHelper.delete(TABLE, "packageName=?", new String[] { packageName });
            dbHelper.close();
        }
    }

    /**
     * Column names here must match the create statement and getAll; url carries reservedStr6 and
     * appName comes from getName.
     */
    private ContentValues toValues(DownloadTask task) {
        ContentValues values = new ContentValues();
        values.put("id", task.getId());
        values.put("packageName", task.getPackageName());
        values.put("appName", task.getName());
        values.put("url", task.getReservedStr6());
        values.put("status", task.getStatus());
        values.put("version", task.getVersion());
        values.put("tag", task.getTag());
        values.put("downloadedSize", task.getDownloadedSize());
        values.put("totalSize", task.getTotalSize());
        values.put("installFlag", task.getInstallFlag());
        values.put("flag", task.getFlag());
        return values;
    }
}
