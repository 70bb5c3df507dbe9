package com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;

/**
 * Interface class definitions for classes that want to observe download state changed.
 * The events: onPending download started, onRemoved progress, onPause download succeeded,
 * onCancel paused, onDelete resumed, onResume waiting, onAdded cancelled, onUpdated failed,
 * onFinish app installed, onFail app removed.
 */
public interface DownloadObserver {
    /**
     * Each callback receives the task whose state changed; only onUpdated also carries a
     * DownloadError, for a failure while that state was updated.
     */
    void onPending(DownloadTask task);

    void onResume(DownloadTask task);

    void onPause(DownloadTask task);

    void onCancel(DownloadTask task);

    void onAdded(DownloadTask task);

    void onDelete(DownloadTask task);

    void onFinish(DownloadTask task);

    void onFail(DownloadTask task);

    /**
     * @param task task
     * @param err any error occurred while state is updated
     */
    void onUpdated(DownloadTask task, DownloadError err);

    void onRemoved(DownloadTask task);
}
