/*
 * Parses the JSON that IndependentService.onPause reads from PrefsStore. It yields the ad id and
 * tracking string for the download success report, plus a map of tracking URL lists keyed by event
 * name such as "finish".
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheModel {

    public long    sid;
    public String  id;
    public String tracking;
    public long cid;

    public Map<String, String[]> downloadTrackings;

    /**
     * Returns null for empty input, or when either the outer JSON or the download_trackings value
     * fails to parse; missing sid or cid become 0, and missing id or tr become empty strings.
     */
    public static CacheModel parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return  null;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            CacheModel cacheModel = new CacheModel();
            cacheModel.sid = jsonObject.optLong("sid");
            cacheModel.id = jsonObject.optString("id");
            cacheModel.tracking = jsonObject.optString("tr");
            cacheModel.cid = jsonObject.optLong("cid");

            cacheModel.downloadTrackings = parseTrackingMap(jsonObject, "download_trackings");

            return cacheModel;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("----->DCacheModel", "parse:"+e.toString());
            return  null;
        }
    }

    /**
     * Accepts the value either as a nested object or as a string holding object text, because
     * optString yields the text in both cases. Keys without a non-empty array are dropped, and
     * elements are stored as text: {"finish":["a",7],"start":[]} gives only finish mapped to
     * ["a","7"].
     */
    private static Map<String, String[]> parseTrackingMap(JSONObject jsonObject, String key) throws JSONException {

        String  trackingStr  = jsonObject.optString(key);
        if (TextUtils.isEmpty(trackingStr)) {
            return null;
        }
        JSONObject track = new JSONObject(trackingStr);
        if (null != track) {
            Map<String, String[]> map = new HashMap<>();
            Iterator<String> iterator = track.keys();
            while (iterator.hasNext()) {
                String typeKey = iterator.next();
                JSONArray  array = track.optJSONArray(typeKey);
                if (null != array && array.length() > 0) {
                    String[] trackingArray = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        trackingArray[i] = array.get(i).toString();
                    }
                    map.put(typeKey, trackingArray);
                }
            }
            return map;
        }
        return null;
    }
}
