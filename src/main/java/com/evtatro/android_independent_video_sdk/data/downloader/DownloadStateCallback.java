/*
 * Single callback through which a download's stage changes arrive.
 */
package com.evtatro.android_independent_video_sdk.data.downloader;

/**
 * path is the file's path with Completed, null with the other states.
 */
public interface DownloadStateCallback {
    void onStateChanged(DownloadState state, String path);
}
