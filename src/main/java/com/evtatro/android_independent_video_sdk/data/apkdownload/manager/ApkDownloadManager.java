/*
 * Turns download-task events into one system notification per task, posted under the task id cast
 * to int. start, updateProgress and complete all go through show, so each call replaces that
 * task's current notification, and remove cancels it by the same cast id.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.manager;

import android.app.NotificationManager;
import android.content.Context;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;

/**
 * The download service's notifications: one per task, under the task id, showing its status text
 * and, while it downloads, its progress.
 */
public class ApkDownloadManager {

    private Context context;

    public ApkDownloadManager(Context context) {
        this.context = context;
    }

    public void start(DownloadTask task) {
        show(task);
    }

    public void updateProgress(DownloadTask task) {
        show(task);
    }

    public void complete(DownloadTask task) {
        show(task);
    }

    public void remove(long id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
    }

    private void show(DownloadTask task) {
        // Progress is only computed for status 2; every other status passes -1 to
        // showNotification.
        int progress = task.getStatus() == 2 ? DownloadFileUtils.getProgress(task) : -1;
        DownloadFileUtils.showNotification(context, (int) task.getId(), DownloadFileUtils.buildStatusText(context, task), progress);
    }
}
