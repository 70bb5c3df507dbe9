/*
 * Builds media cache entries from JSON, either from a single object or from the "cache" array of a
 * response, keeping the resource id, expiry, size and URL.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One media entry from the "cache" array. parse never sets sid and the fields below it.
 */
public class CacheItem {
    public String   resourceId;    //媒体资源id
    public long     expires;       //资源过期时间
    public double   width;         //媒体文件宽度
    public double   height;        //媒体文件高度
    public String   url;           //媒体文件地址

    public  String sid;
    public  double size;
    public  double updateTime;
    public  int type;
    public  int state;
    public  double createTime;
    public  double expireTime;

    public CacheItem() {

    }

    /**
     * Returns null for empty input or malformed JSON; absent keys give empty strings or 0.
     */
    public static CacheItem parse(String data) {
        if (TextUtils.isEmpty(data)) return null;

        try {
            JSONObject jsonObject = new JSONObject(data);
            CacheItem cacheItem = new CacheItem();
            cacheItem.resourceId = jsonObject.optString("rid");
            // Fractional width and height lose their fraction: 1080.5 is read as 1080.
            cacheItem.expires = jsonObject.optLong("expires");
            cacheItem.width = jsonObject.optInt("width");
            cacheItem.height = jsonObject.optInt("height");
            cacheItem.url = jsonObject.optString("url");
            return cacheItem;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for empty input, malformed JSON, or a missing or empty "cache" array. Each
     * element is turned back into text and passed to parse. An element that is not an object fails
     * there and is skipped, so {"cache":[{"rid":"a"},5]} gives a one-item list.
     */
    public static List<CacheItem> parseList(String data) {

        if (TextUtils.isEmpty(data)) return null;

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray array = jsonObject.optJSONArray("cache");
            if (null == array || array.length() <= 0) return null;

            List<CacheItem> cacheItems = new ArrayList<CacheItem>();
            for (int i=0; i< array.length(); i++) {
                CacheItem cacheItem = parse(array.get(i).toString());
                if (null != cacheItem) {
                    cacheItems.add(cacheItem);
                }
            }
            return cacheItems;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
