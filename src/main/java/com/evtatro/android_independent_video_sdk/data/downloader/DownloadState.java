/*
 * The four stages a video download reports through DownloadStateCallback.
 */
package com.evtatro.android_independent_video_sdk.data.downloader;

public enum DownloadState {
    Start,
    Progressing,
    Completed,
    Fail
}
