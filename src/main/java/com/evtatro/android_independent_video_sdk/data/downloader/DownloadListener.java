/*
 * Callback contract for one video download; every event carries the caller's id, so one listener
 * can follow several downloads.
 */
package com.evtatro.android_independent_video_sdk.data.downloader;

/**
 * Events of a video file download, identified by the caller's download id.
 */
public interface DownloadListener {
    void onStart(int downloadId);

    void onProgress(int downloadId, float total, float downloaded);

    void onComplete(int downloadId, String path);

    void onError(int downloadId, String error);
}
