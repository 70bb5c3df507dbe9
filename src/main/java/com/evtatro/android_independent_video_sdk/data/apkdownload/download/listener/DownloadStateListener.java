/*
 * Declares callbacks that receive a DownloadTask's start, state updates with an optional
 * DownloadError, finish and cancel, a resolved URL string and a failure message, plus two boolean
 * queries for paused and running.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;

/**
 * this class provides some callback when the download task state changed.
 */

public interface DownloadStateListener {
    void onUrlResolved(String realUrl);

    void onStart(DownloadTask task);

    void onStateUpdated(DownloadTask task, DownloadError err);

    boolean isPaused();

    boolean isRunning();

    void onFinish(DownloadTask task);

    void onFailed(String message);

    void onCancel(DownloadTask task);
}
