/*
 * Parses one ad response into a unit: identifiers are copied from top-level keys, and a list of
 * video ads is built with VideoAdModel.parse.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {

    public String requestId;
    public String unitName;
    public String videoRequestId;
    public List<VideoAdModel> videos;
    public String dspMediaId;
    public String siteId;

    public AdUnit() {

    }

    /**
     * Returns null for empty input or malformed JSON; missing identifier keys become empty
     * strings. videos stays null when the array is missing or empty, but becomes an empty list
     * when every entry fails to parse.
     */
    public static AdUnit parse(String responseStr) {

        if (TextUtils.isEmpty(responseStr)) return null;

        try {
            JSONObject jsonObject = new JSONObject(responseStr);
            AdUnit u = new AdUnit();
            u.requestId = jsonObject.optString("orid");
            u.unitName = jsonObject.optString("unitName");
            u.videoRequestId = jsonObject.optString("vorid");
            u.dspMediaId = jsonObject.optString("dmid");
            u.siteId = jsonObject.optString("sid");

            JSONArray videosArr = jsonObject.optJSONArray("videos");
            if (null != videosArr && videosArr.length() > 0)
            {
                List<VideoAdModel> videoAdModels = new ArrayList<> ();
                for (int i=0; i<videosArr.length(); i++) {
                    // An entry that is not an object makes getJSONObject throw, which fails the
                    // whole unit instead of skipping that entry.
                    VideoAdModel model = VideoAdModel.parse(videosArr.getJSONObject(i).toString());
                    if (null != model) {
                        videoAdModels.add(model);
                    }
                }
                u.videos = videoAdModels;
            }
            return u;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
