/*
 * Mutable holder passed to AdCacheDatabase.saveFrequency and returned by getFrequency, one per
 * frequency id.
 */
package com.evtatro.android_independent_video_sdk.model;

/**
 * Impression and click caps of one frequency id. Times are seconds since the epoch.
 */
public class FrequencyModel {
    public String frequencyId;
    public int    impNumber;
    public int    impMaxNumber;
    public int    clickNumber;
    public int    clickMaxNumber;
    public double updateTime;
    public double expireTime;
}
