/*
 * Plain holder for one package's download state and time stamps, saved and read through
 * AdCacheDatabase.
 */
package com.evtatro.android_independent_video_sdk.model;

/**
 * A row of the package table. Times are seconds since the epoch.
 */
public class DownloadRecord {
    public String packageName;
    public int    state;
    public double timeDownload;
    public double timeAdded;
    public double timeRemoved;
    public double timeUpdate;
    public double updateTime;
}
