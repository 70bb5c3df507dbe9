/*
 * Parses one ad's JSON into a model with scalar fields, three string arrays, three maps of
 * tracking lists and the raw download_trackings text. AdUnit.parse builds one model per entry of
 * its videos array. IndependentService reads itemId and tracking for failure and install reports,
 * and the "start" list of downloadTrackingMap when a download is pending. The model is
 * Serializable, so any field added here must be serializable or transient, or writing the model
 * fails. propertyChange has an empty body, so events sent to it have no effect.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad from an ad response. parse never sets the fields from orId on.
 */
public class VideoAdModel implements PropertyChangeListener, Serializable{
    public String adId;
    public String itemId;
    public int campaignId;
    public double point;
    public String tracking;
    public boolean autoClose;
    public String prompt;
    public double minImpressions;
    public String detail;
    public String detailType;
    public double expireTime;
    public int openType;
    public int videoTemplateId;
    public String url;
    public String itunesId;
    public String appName;     //app名称
    public String packageName; //包名
    public String[] clickTrackings;
    public String[] frequency;
    public String[] winNoticeUrls;
    public Map<String, String[]> impProgress;
    public Map<String, String[]> downloadTrackingMap;

    public Map<String, String[]> videoTrackings;
    /**
     * Both this field and downloadTrackingMap come from the "download_trackings" key; this raw
     * text is an empty string when the key is absent.
     */
    public String downloadTrackingsRaw;


    public String  orId;
    public String  unitName;
    public String  reservedStr3;
    public String  vorId;

    public String  sid;
    public String  reservedStr6;
    public String  dmId;
    public int     state;
    public int     reservedInt2;
    public int     reservedInt3;
    public String  reservedLabel;


    public VideoAdModel() {

    }

    /**
     * Returns null for empty input. Any exception, including malformed text under impProgress,
     * download_trackings or video_trackings, is caught and also gives null. Missing strings become
     * "", missing ints 0, and autoClose false.
     */
    public static VideoAdModel parse(String data) {

        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            VideoAdModel videoAdModel = new VideoAdModel();
            videoAdModel.adId = jsonObject.optString("adid");
            videoAdModel.itemId = jsonObject.optString("id");
            videoAdModel.campaignId = jsonObject.optInt("cid");
            // optDouble returns NaN for a missing or non-numeric key, so point, minImpressions and
            // expireTime are NaN rather than 0 when absent, and any comparison with them is false.
            videoAdModel.point = jsonObject.optDouble("point");
            videoAdModel.tracking = jsonObject.optString("tr");
            videoAdModel.autoClose = jsonObject.optBoolean("autoClose");
            videoAdModel.prompt = jsonObject.optString("prompt");
            videoAdModel.minImpressions = jsonObject.optDouble("imp_min");
            videoAdModel.detail = jsonObject.optString("detail");
            videoAdModel.detailType = jsonObject.optString("detail_type");
            videoAdModel.expireTime = jsonObject.optDouble("expire");
            videoAdModel.openType = jsonObject.optInt("openType");
            videoAdModel.videoTemplateId = jsonObject.optInt("templateId");
            videoAdModel.url = jsonObject.optString("url");
            videoAdModel.itunesId = jsonObject.optString("itunesId");
            videoAdModel.appName = jsonObject.optString("app_name");
            videoAdModel.packageName = jsonObject.optString("pkg_name");

            // Each of the three arrays is set only when it is present and non-empty, so callers
            // see null, never a zero-length array. Elements are stored as text, so [1,"x"] becomes
            // {"1","x"}.
            JSONArray clickTrackings = jsonObject.optJSONArray("clk_trackings");
            if (null != clickTrackings && clickTrackings.length() > 0) {
                videoAdModel.clickTrackings = new String[clickTrackings.length()];
                for(int i = 0; i < clickTrackings.length(); i++) {
                    videoAdModel.clickTrackings[i] = clickTrackings.get(i).toString();
                }
            }

            JSONArray winNoticeUrls = jsonObject.optJSONArray("win_notice_urls");
            if (null != winNoticeUrls && winNoticeUrls.length() > 0 )
            {
                videoAdModel.winNoticeUrls = new String[winNoticeUrls.length()];
                for(int i=0; i<winNoticeUrls.length(); i++)
                {
                    videoAdModel.winNoticeUrls[i] = winNoticeUrls.get(i).toString();
                }
            }

            JSONArray freqArray = jsonObject.optJSONArray("freq");
            if (null != freqArray && freqArray.length() > 0) {
                videoAdModel.frequency = new String[freqArray.length()];
                for (int i = 0; i < freqArray.length(); i++) {
                    videoAdModel.frequency[i] = freqArray.get(i).toString();
                }
            }

            // The three maps follow parseMap's rules, so a key whose list is empty or not an array
            // is absent from its map.
            videoAdModel.impProgress = parseMap(jsonObject, "impProgress");
            videoAdModel.downloadTrackingMap = parseMap(jsonObject, "download_trackings");
            videoAdModel.downloadTrackingsRaw = jsonObject.optString("download_trackings");

            videoAdModel.videoTrackings = parseMap(jsonObject, "video_trackings");

            return videoAdModel;
        } catch (Exception e) {
            Log.e("----->VideoAdModel", "parser:"+e.toString());
            return null;
        }
    }

    /**
     * Uses the same logic as the private map parser in CacheModel. Returns null when the key is
     * absent or empty, and throws JSONException when its text is not an object. Otherwise it maps
     * each key holding a non-empty array to its elements as strings, for example
     * {"start":["u1"],"finish":[]} gives only start mapped to ["u1"].
     */
    public static Map<String, String[]> parseMap(JSONObject jsonObject, String key) throws JSONException {

        String trackingStr = jsonObject.optString(key);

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


    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

    }
}
