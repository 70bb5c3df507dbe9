/*
 * Runs AdCacheDatabase against a real SQLite file through the application from SdkTestBase. One
 * test round-trips an ad with its parsed arrays and maps, then overwrites, marks and deletes it.
 * Another covers the video cache, frequency caps and package rows. The last hand-builds a
 * version-2 database and checks that the upgrade to version 3 keeps old rows and adds the tracking
 * columns.
 */
package com.evtatro.android_independent_video_sdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtatro.android_independent_video_sdk.data.database.AdCacheDatabase;
import com.evtatro.android_independent_video_sdk.model.CacheItem;
import com.evtatro.android_independent_video_sdk.model.DownloadRecord;
import com.evtatro.android_independent_video_sdk.model.FrequencyModel;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdCacheDatabaseTest extends SdkTestBase {

    @Test
    public void savedAdComesBackByCampaignAndIsUpdatedInPlace() {
        AdCacheDatabase db = AdCacheDatabase.getInstance(app);
        VideoAdModel ad = VideoAdModel.parse(ModelParsingTest.AD);
        ad.orId = "o1";
        ad.sid = "s1";
        db.saveAd(ad);
        // getAd takes the campaign id: 42 is the cid carried by ModelParsingTest.AD, as the
        // upgrade test's getAd(5) for a row with cid 5 also shows.
        VideoAdModel stored = db.getAd(42);
        assertTrue(stored.autoClose);
        assertEquals("o1", stored.orId);
        assertEquals("s1", stored.sid);
        assertEquals("ad1", stored.adId);
        assertEquals("item1", stored.itemId);
        assertEquals("<b>d</b>", stored.detail);
        assertEquals(7, stored.videoTemplateId);
        assertArrayEquals(new String[] { "c1", "5" }, stored.clickTrackings);
        assertArrayEquals(new String[] { "f1", "f2" }, stored.frequency);
        assertArrayEquals(new String[] { "p1" }, stored.impProgress.get("25"));
        assertArrayEquals(new String[] { "s1", "s2" }, stored.downloadTrackingMap.get("start"));
        // videoTrackings reads back as an empty map but winNoticeUrls as null, so code reading a
        // stored ad has to handle both forms.
        assertTrue(stored.videoTrackings.isEmpty());
        assertNull(stored.winNoticeUrls);

        // Saving the same ad again replaces its stored tracking, and getAd still returns a single
        // ad for the campaign.
        ad.tracking = "trk2";
        db.saveAd(ad);
        assertEquals("trk2", db.getAd(42).tracking);
        db.updateAdState("ad1", 1);
        // Recent ids are written as adid, colon, time in seconds, comma. A double near 1.7e9
        // prints the way Double.toString does, for example 1.7123456785E9, hence the E9 in the
        // pattern.
        assertTrue(db.getRecentAdIds().matches("ad1:\\d\\.\\d+E9,"));
        db.deleteAd("ad1");
        assertNull(db.getAd(42));
        assertEquals("", db.getRecentAdIds());
    }

    @Test
    public void videoCacheFrequencyAndPackageRecords() {
        AdCacheDatabase db = AdCacheDatabase.getInstance(app);
        CacheItem item = CacheItem.parseList("{\"cache\":[{\"rid\":\"r1\",\"url\":\"http://v/1.mp4\",\"width\":640}]}").get(0);
        item.sid = "s1";
        item.size = 2048;
        db.saveVideoCache(item);
        // Finished ids list only caches whose state has been set to 2, each followed by a comma.
        assertEquals("", db.getFinishedVideoIds());
        db.updateVideoCacheState("r1", 2);
        CacheItem stored = db.getVideoCache("http://v/1.mp4");
        assertEquals("r1", stored.resourceId);
        assertEquals(2, stored.state);
        assertEquals("s1", stored.sid);
        assertEquals(2048, stored.size, 0);
        assertEquals("r1,", db.getFinishedVideoIds());
        assertNull(db.getVideoCache("http://v/other.mp4"));

        FrequencyModel frequency = new FrequencyModel();
        frequency.frequencyId = "f1";
        frequency.impMaxNumber = 5;
        db.saveFrequency(frequency);
        frequency.impNumber = 2;
        // A second save under the same frequency id overwrites the row: impMaxNumber stays 5 and
        // impNumber takes the new 2.
        db.saveFrequency(frequency);
        FrequencyModel storedFrequency = db.getFrequency("f1");
        assertEquals(2, storedFrequency.impNumber);
        assertEquals(5, storedFrequency.impMaxNumber);
        // updateTime was never set on the model, so a value above 1.7e9 means saveFrequency stamps
        // the current time in seconds.
        assertTrue(storedFrequency.updateTime > 1.7e9);

        DownloadRecord record = new DownloadRecord();
        record.packageName = "com.game";
        record.state = 3;
        record.timeAdded = 12.5;
        db.savePackage(record);
        assertEquals(3, db.getPackage("com.game").state);
        assertEquals(12.5, db.getPackage("com.game").timeAdded, 0);
        assertNull(db.getPackage("com.other"));
    }

    @Test
    public void versionTwoDatabaseGainsTrackingColumns() {
        // The old file is built directly under the name AdCacheDatabase opens, with an Ad table
        // lacking download_trackings and video_trackings. It is closed at version 2 before
        // AdCacheDatabase first opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dvx_android_sdk_db.db"), null);
        old.execSQL("CREATE TABLE Ad ([adid] var CHAR, [appid] var CHAR, [cid] INTEGER, [orid] var CHAR, [unitName] var CHAR,"
                + " [vorid] var CHAR, [sid] var CHAR, [dmid] var CHAR, [point] DOUBLE, [tr] TEXT, [autoClose] INTEGER,"
                + " [prompt] var CHAR, [impMin] DOUBLE, [freq] BLOB, [detail] BLOB, [detailType] var CHAR, [impProgress] BLOB,"
                + " [expire] DOUBLE, [ts] DOUBLE, [state] INTEGER, [url] VAR CHAR, [ad_open_type] INTEGER,"
                + " [ad_itunes_id] VAR CHAR, [clk_trackings] BLOB, [video_template_id] INTEGER, [win_notice_urls] BLOB)");
        ContentValues values = new ContentValues();
        values.put("adid", "old");
        values.put("cid", 5);
        // Only adid, cid and an empty detail blob are set; every other column stays null, and the
        // row must still read back.
        values.put("detail", new byte[0]);
        old.insert("Ad", null, values);
        old.setVersion(2);
        old.close();

        AdCacheDatabase db = AdCacheDatabase.getInstance(app);
        assertEquals("old", db.getAd(5).adId);
        VideoAdModel ad = VideoAdModel.parse(ModelParsingTest.AD);
        db.saveAd(ad);
        // Storing and reading download trackings needs the column the upgrade added; the raw query
        // below confirms both new columns and version 3.
        assertArrayEquals(new String[] { "s1", "s2" }, db.getAd(42).downloadTrackingMap.get("start"));

        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath("dvx_android_sdk_db.db").getPath(), null, 0);
        Cursor cursor = upgraded.rawQuery("select * from Ad", null);
        assertTrue(Arrays.asList(cursor.getColumnNames()).containsAll(Arrays.asList("download_trackings", "video_trackings")));
        assertEquals(3, upgraded.getVersion());
        cursor.close();
        upgraded.close();
    }
}
