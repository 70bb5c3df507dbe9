/*
 * Keeps one shared instance that starts downloads and relays their events to registered listeners.
 * Each DownloadTask it creates gets the manager itself as its DownloadListener, so every task's
 * start, progress, completion and error events arrive here and are forwarded to each registered
 * listener in the order they were added.
 */
package com.evtatro.android_independent_video_sdk.data.downloader;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadManager implements DownloadListener {

    private static DownloadManager instance;
    /**
     * Stays null until the first addListener, and until then every event is dropped. The
     * copy-on-write list lets a listener add or remove listeners while an event is being
     * forwarded, because each loop walks a snapshot.
     */
    private List<DownloadListener> listeners;

    private DownloadManager() {

    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static DownloadManager getInstance() {
        if (null == instance) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * An empty or null url starts nothing, and listeners hear nothing about it.
     */
    public void startDownload(Context context, int downloadId, String url) {
        if (!TextUtils.isEmpty(url)) {
            new DownloadTask(context, downloadId, url, this).startDownloading();
        }
    }

    /**
     * The callback also receives the Start, Progressing, Completed and Fail states; the empty-url
     * check happens inside the task's startDownloading.
     */
    public void startDownloadWithCallback(Context context, int downloadId, String url, DownloadStateCallback callback) {
        new DownloadTask(context, downloadId, url, this).start(callback);
    }

    /**
     * Adding the same listener twice makes it receive each event twice, and one removeListener
     * call drops only one of those entries.
     */
    public void addListener(DownloadListener downloadListener) {
        if (null == listeners) {
            listeners = new CopyOnWriteArrayList<>();
        }
        listeners.add(downloadListener);
    }

    public void removeListener(DownloadListener downloadListener) {
        if (null != listeners) {
            listeners.remove(downloadListener);
        }
    }

    @Override
    public void onStart(int downloadId) {
        if (null != listeners) {
            for (DownloadListener listener : listeners) {
                listener.onStart(downloadId);
            }
        }
    }

    @Override
    public void onProgress(int downloadId, float total, float downloaded) {
        if (null != listeners) {
            for (DownloadListener listener : listeners) {
                listener.onProgress(downloadId, total, downloaded);
            }
        }
    }

    @Override
    public void onComplete(int downloadId, String path) {
        if (null != listeners) {
            for (DownloadListener listener : listeners) {
                listener.onComplete(downloadId, path);
            }
        }
    }

    @Override
    public void onError(int downloadId, String error) {
        if (null != listeners) {
            for (DownloadListener listener : listeners) {
                listener.onError(downloadId, error);
            }
        }
    }
}
