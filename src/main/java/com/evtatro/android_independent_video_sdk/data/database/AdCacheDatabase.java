/*
 * Stores the SDK's video ad data in a local SQLite database with four tables: ad records, cached
 * video resources, impression and click frequency counters, and app package download records. One
 * lazily created instance owns a DbHelper that is built from the four CREATE statements and
 * version 3, and this class acts as its upgrade listener. Each save method fills ContentValues,
 * looks for an existing row by the table's key column, then updates that row or inserts a new one.
 * Each read method maps the first matching row back into a model object. Every method that reaches
 * the helper ends by calling close on it, and array and map fields pass through private helpers
 * that turn them into delimited byte blobs and back.
 */
package com.evtatro.android_independent_video_sdk.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dvx.db.DbHelper;
import com.dvx.db.DbUpgradeListener;
import com.evtatro.android_independent_video_sdk.model.CacheItem;
import com.evtatro.android_independent_video_sdk.model.DownloadRecord;
import com.evtatro.android_independent_video_sdk.model.FrequencyModel;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.evtatro.android_independent_video_sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class AdCacheDatabase
  implements DbUpgradeListener
{
  /**
   * Volatile so that the unlocked null check in getInstance sees a fully built instance written by
   * another thread.
   */
  private static volatile AdCacheDatabase instance;
  /**
   * Table names used both in the CREATE statements and in every query, so renaming one here
   * changes the table that all methods use.
   */
  private String adTable = "Ad";
  private String videoCacheTable = "Ad_Cache";
  private String frequencyTable = "Ad_Frequency";
  private String packageTable = "package";
  private String createAdSql = "";
  private String createVideoCacheSql = "";
  private String createFrequencySql = "";
  private String createPackageSql = "";
  private DbHelper dbHelper;
  /**
   * Passed to DbHelper, and onUpgrade switches on it as the new version, so raising it means
   * adding a matching case there.
   */
  private int dbVersion = 3;
  private String dbName = "dvx_android_sdk_db.db";

  private AdCacheDatabase(Context paramContext) {
    // No column is declared PRIMARY KEY or UNIQUE, so only saveAd's lookup before writing keeps
    // one row per adid. saveAd never writes state or ts; updateAdState sets them, and
    // getRecentAdIds filters and reports on them.
    this.createAdSql = ("CREATE TABLE IF NOT EXISTS " + this.adTable + " (\n" + "[adid] var CHAR,\n" + "[appid] var CHAR,\n" + "[cid] INTEGER,\n" + "[orid] var CHAR,\n" + "[unitName] var CHAR,\n" + "[vorid] var CHAR,\n" + "[sid] var CHAR,\n" + "[dmid] var CHAR,\n" + "[point] DOUBLE,\n" + "[tr] TEXT,\n" + "[autoClose] INTEGER,\n" + "[prompt] var CHAR,\n" + "[impMin] DOUBLE,\n" + "[freq] BLOB,\n" + "[detail] BLOB,\n" + "[detailType] var CHAR,\n" + "[impProgress] BLOB,\n" + "[expire] DOUBLE,\n" + "[ts] DOUBLE,\n" + "[state] INTEGER,\n" + "[url] VAR CHAR,\n" + "[ad_open_type] INTEGER,\n" + "[ad_itunes_id] VAR CHAR,\n" + "[clk_trackings] BLOB,\n" + "[download_trackings] BLOB,\n" + "[video_trackings] BLOB,\n" + "[video_template_id] INTEGER,\n" + "[win_notice_urls] BLOB)");
    // Rows are keyed by rid on write but looked up by url in getVideoCache. The state column is
    // written only by updateVideoCacheState, and getFinishedVideoIds treats state 2 as finished.
    this.createVideoCacheSql = ("CREATE TABLE IF NOT EXISTS[" + this.videoCacheTable + "](\n" + "[rid] VAR CHAR," + "[type] INTEGER," + "[url] VAR CHAR," + "[state] INTEGER," + "[creatTime] DOUBLE," + "[expireTime] DOUBLE," + "[sid] VAR CHAR," + "[width] DOUBLE," + "[height] DOUBLE," + "[size] DOUBLE," + "[updateTime] DOUBLE" + ");");
    // Keyed by frequencyId through saveFrequency and getFrequency, again with no uniqueness
    // constraint in the schema.
    this.createFrequencySql = ("CREATE TABLE IF NOT EXISTS [" + this.frequencyTable + "](\n" + "[frequencyId] VARCHAR(128), \n" + "[impNumber] INTEGER, \n" + "[impMaxNumber] INTEGER, \n" + "[clickNumber] INTEGER, \n" + "[clickMaxNumber] INTEGER, \n" + "[updateTime] DOUBLE, \n" + "[expireTime] DOUBLE" + ");");
    // Keyed by packageName through savePackage and getPackage.
    this.createPackageSql = ("CREATE TABLE IF NOT EXISTS [" + this.packageTable + "](\n" + "[packageName] var CHAR,\n" + "[state] INTEGER,\n" + "[time_download] DOUBLE,\n" + "[time_added] DOUBLE,\n" + "[time_removed] DOUBLE,\n" + "[time_update] DOUBLE,\n" + "[updateTime] DOUBLE" + ");");
    String[] createSqls = new String[4];
    createSqls[0] = this.createAdSql;
    createSqls[1] = this.createVideoCacheSql;
    createSqls[2] = this.createFrequencySql;
    createSqls[3] = this.createPackageSql;
    // Hands over the table SQL and version, and passes this object so that the helper can call
    // back into onUpgrade.
    this.dbHelper = new DbHelper(paramContext, this.dbName, createSqls, this.dbVersion, this);
  }

  /**
   * Only the context from the first call is used to build the helper; contexts passed on later
   * calls are ignored.
   */
  public static AdCacheDatabase getInstance(Context paramContext) {
    if (instance == null) {
      synchronized (AdCacheDatabase.class) {
        // Checked again under the class lock so that two threads that both saw null do not each
        // build a helper.
        if (instance == null)
          instance = new AdCacheDatabase(paramContext);
      }
    }
    return instance;
  }

  /**
   * A null model only logs and returns. Array fields are stored through encodeArray and map fields
   * through encodeMap, and getAd reverses these steps.
   */
  public void saveAd(VideoAdModel paramVideoAdModel) {
    if (paramVideoAdModel == null) {
      Logger.e("---->", "insert ad is null");
      return;
    }if (this.dbHelper == null)
      return;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("adid", paramVideoAdModel.adId);
    localContentValues.put("appid", paramVideoAdModel.itemId);
    localContentValues.put("cid", Integer.valueOf(paramVideoAdModel.campaignId));
    localContentValues.put("orid", paramVideoAdModel.orId);
    localContentValues.put("unitName", paramVideoAdModel.unitName);
    localContentValues.put("vorid", paramVideoAdModel.vorId);
    localContentValues.put("sid", paramVideoAdModel.sid);
    localContentValues.put("dmid", paramVideoAdModel.dmId);
    localContentValues.put("point", Double.valueOf(paramVideoAdModel.point));
    localContentValues.put("tr", paramVideoAdModel.tracking);
    // The boolean is stored as 1 or 0, and getAd treats only 1 as true.
    localContentValues.put("autoClose", Integer.valueOf(paramVideoAdModel.autoClose ? 1 : 0));
    localContentValues.put("prompt", paramVideoAdModel.prompt);
    localContentValues.put("impMin", Double.valueOf(paramVideoAdModel.minImpressions));
    localContentValues.put("freq", encodeArray(paramVideoAdModel.frequency));
    try
    {
      // detail is stored as UTF-8 bytes in a BLOB, and getAd decodes it with the same charset, so
      // the two must stay in step.
      localContentValues.put("detail", paramVideoAdModel.detail.getBytes("utf-8"));
    } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
      localUnsupportedEncodingException.printStackTrace();
    }
    localContentValues.put("detailType", paramVideoAdModel.detailType);
    localContentValues.put("impProgress", encodeMap(paramVideoAdModel.impProgress));
    localContentValues.put("download_trackings", encodeMap(paramVideoAdModel.downloadTrackingMap));
    localContentValues.put("video_trackings", encodeMap(paramVideoAdModel.videoTrackings));
    localContentValues.put("expire", Double.valueOf(paramVideoAdModel.expireTime));
    localContentValues.put("url", paramVideoAdModel.url);
    localContentValues.put("ad_open_type", Integer.valueOf(paramVideoAdModel.openType));
    localContentValues.put("ad_itunes_id", paramVideoAdModel.itunesId);
    localContentValues.put("clk_trackings", encodeArray(paramVideoAdModel.clickTrackings));
    localContentValues.put("video_template_id", Integer.valueOf(paramVideoAdModel.videoTemplateId));
    localContentValues.put("win_notice_urls", encodeArray(paramVideoAdModel.winNoticeUrls));
    Cursor localCursor = null;
    try {
      // A row with this adid is updated in place; otherwise a new row is inserted. This manual
      // upsert is what keeps adid unique.
      localCursor = this.dbHelper.query(this.adTable, null, "adid=?", new String[] { paramVideoAdModel.adId }, null);
      if ((localCursor != null) && (localCursor.moveToNext())) {
        this.dbHelper.update(this.adTable, localContentValues, "adid=?", new String[] { paramVideoAdModel.adId });
        localCursor.close();
      } else {
        this.dbHelper.insert(this.adTable, localContentValues);
      }
    } catch (Exception localException) {
      // The failure is only logged and not rethrown, so a caller cannot tell whether the ad was
      // saved.
      Log.e("----->IDbHelper", "insertAdModel:" + localException.toString());
    }
    // Runs whether or not the try block threw, so the cursor is released on both paths.
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
  }

  /**
   * Looks up by campaign id rather than ad id. If several ads share a cid, only the first returned
   * row is mapped, and no ordering is requested. Returns null when no row matches.
   */
  public VideoAdModel getAd(int paramInt) {
    if (this.dbHelper == null)
      return null;
    VideoAdModel localVideoAdModel = null;
    // The int is turned into a string because selection arguments are bound as strings.
    Cursor localCursor = this.dbHelper.query(this.adTable, null, "cid=?", new String[] { paramInt + "" }, "");
    if ((localCursor != null) && (localCursor.moveToFirst())) {
      localVideoAdModel = new VideoAdModel();
      localVideoAdModel.adId = localCursor.getString(localCursor.getColumnIndex("adid"));
      localVideoAdModel.itemId = localCursor.getString(localCursor.getColumnIndex("appid"));
      localVideoAdModel.campaignId = localCursor.getInt(localCursor.getColumnIndex("cid"));
      localVideoAdModel.orId = localCursor.getString(localCursor.getColumnIndex("orid"));
      localVideoAdModel.unitName = localCursor.getString(localCursor.getColumnIndex("unitName"));
      localVideoAdModel.vorId = localCursor.getString(localCursor.getColumnIndex("vorid"));
      localVideoAdModel.sid = localCursor.getString(localCursor.getColumnIndex("sid"));
      localVideoAdModel.point = localCursor.getDouble(localCursor.getColumnIndex("point"));
      localVideoAdModel.dmId = localCursor.getString(localCursor.getColumnIndex("dmid"));
      localVideoAdModel.tracking = localCursor.getString(localCursor.getColumnIndex("tr"));
      localVideoAdModel.autoClose = localCursor.getInt(localCursor.getColumnIndex("autoClose")) == 1;
      localVideoAdModel.prompt = localCursor.getString(localCursor.getColumnIndex("prompt"));
      localVideoAdModel.minImpressions = localCursor.getDouble(localCursor.getColumnIndex("impMin"));
      // decodeArray gives null for a NULL or empty blob, so an ad saved with no frequency entries
      // comes back with frequency null, not an empty array.
      localVideoAdModel.frequency = decodeArray(localCursor.getBlob(localCursor.getColumnIndex("freq")));
      try
      {
        localVideoAdModel.detail = new String(localCursor.getBlob(localCursor.getColumnIndex("detail")), "utf-8");
      } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
        localUnsupportedEncodingException.printStackTrace();
      }
      localVideoAdModel.detailType = localCursor.getString(localCursor.getColumnIndex("detailType"));
      localVideoAdModel.expireTime = localCursor.getDouble(localCursor.getColumnIndex("expire"));
      // state is read here even though saveAd never writes it; it reflects the last updateAdState
      // call for this adid.
      localVideoAdModel.state = localCursor.getInt(localCursor.getColumnIndex("state"));
      localVideoAdModel.url = localCursor.getString(localCursor.getColumnIndex("url"));
      localVideoAdModel.openType = localCursor.getInt(localCursor.getColumnIndex("ad_open_type"));
      localVideoAdModel.itunesId = localCursor.getString(localCursor.getColumnIndex("ad_itunes_id"));
      localVideoAdModel.videoTemplateId = localCursor.getInt(localCursor.getColumnIndex("video_template_id"));
      localVideoAdModel.clickTrackings = decodeArray(localCursor.getBlob(localCursor.getColumnIndex("clk_trackings")));
      localVideoAdModel.winNoticeUrls = decodeArray(localCursor.getBlob(localCursor.getColumnIndex("win_notice_urls")));
      // decodeMap gives null only for a NULL blob; an ad saved with a null map is stored as an
      // empty blob and comes back as an empty map.
      localVideoAdModel.impProgress = decodeMap(localCursor.getBlob(localCursor.getColumnIndex("impProgress")));
      localVideoAdModel.downloadTrackingMap = decodeMap(localCursor.getBlob(localCursor.getColumnIndex("download_trackings")));
      localVideoAdModel.videoTrackings = decodeMap(localCursor.getBlob(localCursor.getColumnIndex("video_trackings")));
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return localVideoAdModel;
  }

  /**
   * A null item only logs and returns. state is left out of the values, so updating an existing
   * rid keeps its current state, and a new row has no state until updateVideoCacheState sets it.
   */
  public void saveVideoCache(CacheItem paramCacheItem) {
    if (paramCacheItem == null) {
      Logger.e("----->", "video cache is null");
      return;
    }if (this.dbHelper == null)
      return;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("rid", paramCacheItem.resourceId);
    localContentValues.put("type", Integer.valueOf(paramCacheItem.type));
    localContentValues.put("url", paramCacheItem.url);
    localContentValues.put("creatTime", Double.valueOf(paramCacheItem.createTime));
    localContentValues.put("expireTime", Double.valueOf(paramCacheItem.expireTime));
    localContentValues.put("sid", paramCacheItem.sid);
    localContentValues.put("width", Double.valueOf(paramCacheItem.width));
    localContentValues.put("height", Double.valueOf(paramCacheItem.height));
    localContentValues.put("size", Double.valueOf(paramCacheItem.size));
    localContentValues.put("updateTime", Double.valueOf(paramCacheItem.updateTime));
    // The lookup uses rid, the same key the update and updateVideoCacheState use.
    Cursor localCursor = this.dbHelper.query(this.videoCacheTable, null, "rid=?", new String[] { paramCacheItem.resourceId }, null);
    if ((localCursor != null) && (localCursor.moveToNext()))
      this.dbHelper.update(this.videoCacheTable, localContentValues, "rid=?", new String[] { paramCacheItem.resourceId });
    else
      this.dbHelper.insert(this.videoCacheTable, localContentValues);
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
  }

  /**
   * An empty or null url returns null before any query. Only the first row with this url is
   * mapped.
   */
  public CacheItem getVideoCache(String paramString) {
    if (TextUtils.isEmpty(paramString)) {
      Logger.e("---->", "getvideocache url is null");
      return null;
    }if (this.dbHelper == null)
      return null;
    CacheItem localCacheItem = null;
    Cursor localCursor = this.dbHelper.query(this.videoCacheTable, null, "url=?", new String[] { paramString }, null);
    if ((localCursor != null) && localCursor.moveToFirst()) {
      localCacheItem = new CacheItem();
      localCacheItem.resourceId = localCursor.getString(localCursor.getColumnIndex("rid"));
      localCacheItem.type = localCursor.getInt(localCursor.getColumnIndex("type"));
      localCacheItem.url = localCursor.getString(localCursor.getColumnIndex("url"));
      localCacheItem.state = localCursor.getInt(localCursor.getColumnIndex("state"));
      localCacheItem.createTime = localCursor.getDouble(localCursor.getColumnIndex("creatTime"));
      localCacheItem.expireTime = localCursor.getDouble(localCursor.getColumnIndex("expireTime"));
      localCacheItem.sid = localCursor.getString(localCursor.getColumnIndex("sid"));
      localCacheItem.width = localCursor.getDouble(localCursor.getColumnIndex("width"));
      localCacheItem.height = localCursor.getDouble(localCursor.getColumnIndex("height"));
      localCacheItem.size = localCursor.getDouble(localCursor.getColumnIndex("size"));
      localCacheItem.updateTime = localCursor.getDouble(localCursor.getColumnIndex("updateTime"));
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return localCacheItem;
  }

  /**
   * A null model only logs and returns. The upsert is keyed on frequencyId.
   */
  public void saveFrequency(FrequencyModel paramFrequencyModel) {
    if (paramFrequencyModel == null) {
      Logger.e("---->", "frequency is null");
      return;
    }if (this.dbHelper == null)
      return;
    // Overwrites updateTime on the caller's own object with whole seconds since the epoch, so the
    // caller sees the stored value after the call.
    paramFrequencyModel.updateTime = (System.currentTimeMillis() / 1000L);
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("frequencyId", paramFrequencyModel.frequencyId);
    localContentValues.put("clickMaxNumber", Integer.valueOf(paramFrequencyModel.clickMaxNumber));
    localContentValues.put("clickNumber", Integer.valueOf(paramFrequencyModel.clickNumber));
    localContentValues.put("expireTime", Double.valueOf(paramFrequencyModel.expireTime));
    localContentValues.put("impMaxNumber", Integer.valueOf(paramFrequencyModel.impMaxNumber));
    localContentValues.put("impNumber", Integer.valueOf(paramFrequencyModel.impNumber));
    localContentValues.put("updateTime", Double.valueOf(paramFrequencyModel.updateTime));
    Cursor localCursor = this.dbHelper.query(this.frequencyTable, null, "frequencyId=?", new String[] { paramFrequencyModel.frequencyId }, null);
    if ((localCursor != null) && (localCursor.moveToNext()))
      this.dbHelper.update(this.frequencyTable, localContentValues, "frequencyId=?", new String[] { paramFrequencyModel.frequencyId });
    else
      this.dbHelper.insert(this.frequencyTable, localContentValues);
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
  }

  /**
   * A null record only logs and returns. The upsert is keyed on packageName.
   */
  public void savePackage(DownloadRecord paramDownloadRecord) {
    if (paramDownloadRecord == null)
    {
      Logger.e("---->", "packageModel is null");
      return;
    }
    if (this.dbHelper == null)
      return;
    // Like saveFrequency, this stamps the caller's record with the current time in seconds before
    // writing it.
    paramDownloadRecord.updateTime = (System.currentTimeMillis() / 1000L);
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("packageName", paramDownloadRecord.packageName);
    localContentValues.put("state", Integer.valueOf(paramDownloadRecord.state));
    localContentValues.put("time_download", Double.valueOf(paramDownloadRecord.timeDownload));
    localContentValues.put("time_added", Double.valueOf(paramDownloadRecord.timeAdded));
    localContentValues.put("time_removed", Double.valueOf(paramDownloadRecord.timeRemoved));
    localContentValues.put("time_update", Double.valueOf(paramDownloadRecord.timeUpdate));
    localContentValues.put("updateTime", Double.valueOf(paramDownloadRecord.updateTime));
    Cursor localCursor = this.dbHelper.query(this.packageTable, null, "packageName=?", new String[] { paramDownloadRecord.packageName }, null);
    if ((localCursor != null) && (localCursor.moveToNext()))
      this.dbHelper.update(this.packageTable, localContentValues, "packageName=?", new String[] { paramDownloadRecord.packageName });
    else
      this.dbHelper.insert(this.packageTable, localContentValues);
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
  }

  /**
   * An empty or null name returns null without a query. Returns null when no row matches.
   */
  public DownloadRecord getPackage(String paramString) {
    if (TextUtils.isEmpty(paramString))
      return null;
    if (this.dbHelper == null)
      return null;
    DownloadRecord localDownloadRecord = null;
    Cursor localCursor = this.dbHelper.query(this.packageTable, null, "packageName=?", new String[] { paramString }, null);
    if ((localCursor != null) && (localCursor.moveToFirst())) {
      localDownloadRecord = new DownloadRecord();
      localDownloadRecord.packageName = localCursor.getString(localCursor.getColumnIndex("packageName"));
      localDownloadRecord.state = localCursor.getInt(localCursor.getColumnIndex("state"));
      localDownloadRecord.updateTime = localCursor.getDouble(localCursor.getColumnIndex("updateTime"));
      localDownloadRecord.timeAdded = localCursor.getDouble(localCursor.getColumnIndex("time_added"));
      localDownloadRecord.timeDownload = localCursor.getDouble(localCursor.getColumnIndex("time_download"));
      localDownloadRecord.timeRemoved = localCursor.getDouble(localCursor.getColumnIndex("time_removed"));
      localDownloadRecord.timeUpdate = localCursor.getDouble(localCursor.getColumnIndex("time_update"));
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return localDownloadRecord;
  }

  /**
   * An empty or null id returns null without a query. Returns null when no stored counters exist
   * for this id.
   */
  public FrequencyModel getFrequency(String paramString) {
    if (TextUtils.isEmpty(paramString))
      return null;
    if (this.dbHelper == null)
      return null;
    FrequencyModel localFrequencyModel = null;
    Cursor localCursor = this.dbHelper.query(this.frequencyTable, null, "frequencyId=?", new String[] { paramString }, null);
    if ((localCursor != null) && (localCursor.moveToFirst())) {
      localFrequencyModel = new FrequencyModel();
      localFrequencyModel.frequencyId = localCursor.getString(localCursor.getColumnIndex("frequencyId"));
      localFrequencyModel.clickMaxNumber = localCursor.getInt(localCursor.getColumnIndex("clickMaxNumber"));
      localFrequencyModel.clickNumber = localCursor.getInt(localCursor.getColumnIndex("clickNumber"));
      localFrequencyModel.impMaxNumber = localCursor.getInt(localCursor.getColumnIndex("impMaxNumber"));
      localFrequencyModel.impNumber = localCursor.getInt(localCursor.getColumnIndex("impNumber"));
      localFrequencyModel.updateTime = localCursor.getDouble(localCursor.getColumnIndex("updateTime"));
      localFrequencyModel.expireTime = localCursor.getDouble(localCursor.getColumnIndex("expireTime"));
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return localFrequencyModel;
  }

  /**
   * Joins the rid of every cache row whose state is 2, each followed by a comma. For rows a and b
   * the result is "a,b,", with a trailing comma. When there are no rows, or no helper, it returns
   * the empty string.
   */
  public String getFinishedVideoIds() {
    if (this.dbHelper == null)
      return "";
    String str = "";
    Cursor localCursor = this.dbHelper.rawQuery("select rid from " + this.videoCacheTable + " where state=2", null);
    if ((localCursor != null) && (localCursor.moveToFirst())) {
      do {
        str = str + localCursor.getString(localCursor.getColumnIndex("rid")) + ",";
      }while (localCursor.moveToNext());
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return str;
  }

  public String getRecentAdIds() {
    if (this.dbHelper == null)
      return "";
    String str = "";
    // Takes at most 10 ads with state 1, newest expiry first, and formats each as adid:ts followed
    // by a comma. Because ts is read as a double, a ts of 1700000000 prints as "1.7E9", giving for
    // example "x:1.7E9,".
    Cursor localCursor = this.dbHelper.rawQuery("select adid,ts from " + this.adTable + " where state=1 order by expire desc limit 10", null);
    if ((localCursor != null) && (localCursor.moveToFirst())) {
      do {
        str = str + localCursor.getString(localCursor.getColumnIndex("adid")) + ":" + localCursor.getDouble(localCursor.getColumnIndex("ts")) + ",";
      }while (localCursor.moveToNext());
      localCursor.close();
    }
    if (localCursor != null)
      localCursor.close();
    this.dbHelper.close();
    return str;
  }

  public String getDefaultString() {
    return "";
  }

  public String getDefaultText()
  {
    return "";
  }

  /**
   * Does nothing for an empty rid. If no row has this rid, the update matches nothing and no row
   * is created.
   */
  public void updateVideoCacheState(String paramString, int paramInt) {
    if (this.dbHelper == null)
      return;
    if (TextUtils.isEmpty(paramString))
      return;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("state", Integer.valueOf(paramInt));
    this.dbHelper.update(this.videoCacheTable, localContentValues, "rid=?", new String[] { paramString });
    this.dbHelper.close();
  }

  public void updateAdState(String paramString, int paramInt) {
    if (this.dbHelper == null)
      return;
    if (TextUtils.isEmpty(paramString))
      return;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put("state", Integer.valueOf(paramInt));
    // Records when the state changed, in whole seconds since the epoch; getRecentAdIds reports
    // this value.
    localContentValues.put("ts", Long.valueOf(System.currentTimeMillis() / 1000L));
    this.dbHelper.update(this.adTable, localContentValues, "adid=?", new String[] { paramString });
    this.dbHelper.close();
  }

  /**
   * Unlike the update methods, this passes the id straight through without checking for an empty
   * value.
   */
  public void deleteAd(String paramString) {
    if (this.dbHelper == null)
      return;
    this.dbHelper.delete(this.adTable, "adid=?", new String[] { paramString });
    this.dbHelper.close();
  }

  @Override
  public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVersion, int newVersion) {
    // A downgrade, or a call with equal versions, changes nothing.
    if (newVersion <= oldVersion)
      return;
    // Only the target version chooses the branch, so going from version 1 or 2 to 3 runs only case
    // 3.
    switch (newVersion) {
    case 3:
      try
      {
        // Adds the two tracking columns that saveAd and getAd use, for databases made before
        // version 3. Fresh databases already get them from the CREATE statement.
        paramSQLiteDatabase.execSQL("ALTER TABLE " + this.adTable + " ADD download_trackings BLOB;");
        paramSQLiteDatabase.execSQL("ALTER TABLE " + this.adTable + " ADD video_trackings BLOB;");
      }
      catch (Exception localException)
      {
        // A failed ALTER, for example when a column already exists, is only logged, and the method
        // still reaches the log line below.
        Log.e("----->DbHelper", "onUpgrade:" + localException.toString());
      }
      Logger.e("----->", "db update :3");
      break;
    // Cases 4 and 5 only log and change no schema.
    case 4:
      Logger.e("----->", "db update :4");
      break;
    case 5:
      Logger.e("----->", "db update :5");
      break;
    default:
      break;
    }
  }

  /**
   * Builds key&&&& then each value followed by ####, then @@@@ for every entry. For example, {k:
   * [a, b]} becomes "k&&&&a####b####@@@@". A null map encodes to empty bytes. Keys and values must
   * not contain these delimiter sequences, or decodeMap will split them differently. The bytes use
   * the platform default charset.
   */
  private byte[] encodeMap(Map<String, String[]> paramMap) {
    String encoded = "";
    if (paramMap == null) {
      return encoded.getBytes();
    }

    for (String key : paramMap.keySet()) {
      encoded = encoded + key + "&&&&";
      String[] values = paramMap.get(key);
      for (String value : values) {
        encoded = encoded + value + "####";
      }
      encoded = encoded + "@@@@";
    }
    return encoded.getBytes();
  }

  /**
   * Splits on @@@@, then &&&&, then ####. Java's split drops trailing empty strings, so
   * "k&&&&a####b####@@@@" decodes to {k: [a, b]}. A key whose value array was empty, stored as
   * "k&&&&@@@@", comes back mapped to null. Empty bytes produce one empty key that is skipped, so
   * the result is an empty map, not null.
   */
  private Map<String, String[]> decodeMap(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null)
      return null;

    String[] entries = new String(paramArrayOfByte).split("@@@@");
    Map<String, String[]> map = new HashMap<String, String[]>();
    for (String entry : entries) {
      String[] parts = entry.split("&&&&");
      String key = "";
      if (parts.length > 0) {
        key = parts[0];
      }
      String[] values = null;
      if (parts.length > 1) {
        values = parts[1].split("####");
      }
      if (!TextUtils.isEmpty(key)) {
        map.put(key, values);
      }
    }
    return map;
  }

  /**
   * Appends === after every element, so [a, b] becomes "a===b===". A null array encodes to empty
   * bytes. Elements must not contain === or they will split apart on decoding.
   */
  private byte[] encodeArray(String[] paramArrayOfString) {
    String encoded = "";
    if (paramArrayOfString == null) {
      return encoded.getBytes();
    }
    for (String value : paramArrayOfString) {
      encoded = encoded + value + "===";
    }
    return encoded.getBytes();
  }

  /**
   * Empty or NULL blobs decode to null, so an empty array and a null array cannot be told apart
   * after a round trip. Because split drops trailing empty strings, "a===b===" gives [a, b], and
   * [""], stored as "===", gives an empty array.
   */
  private String[] decodeArray(byte[] paramArrayOfByte) {
    if (paramArrayOfByte == null)
      return null;
    String str = new String(paramArrayOfByte);

    if (TextUtils.isEmpty(str))
      return null;
    return str.split("===");
  }
}
