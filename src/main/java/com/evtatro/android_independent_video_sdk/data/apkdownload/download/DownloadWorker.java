/*
 * Runs one APK download as a small state machine shared between callers and a fetch thread. pause,
 * stop and abort only set the volatile request code, which the fetch loop checks before each read.
 * The thread then finishes through end, which saves the final status, posts it to the listener and
 * calls startNext. start and startNext share DownloadTaskRegistry's map and the class lock to keep
 * the running count under the limit.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDao;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one task's APK (its reservedStr6) on a thread of its own into its file plus
 * DownloadConfig.tempSuffix, and renames that when complete. At most DownloadConfig.maxConcurrent
 * workers fetch at once; the others wait with status 1 and start, oldest tag first, as one ends.
 * The listener hears every change on the main thread, and the task is saved on each status change.
 */
public class DownloadWorker {

    private static final int RUN = 0;
    private static final int PAUSE = 1;
    private static final int STOP = 2;
    private static final int ABORT = 3;

    /**
     * Event codes for post; they sit beside the end statuses 0, 3, 4 and 8 in one switch, so they
     * must not reuse those numbers.
     */
    private static final int STARTED = 1;
    private static final int PROGRESS = 2;
    private static final int RESUMED = 6;

    private DownloadTask task;
    private Context context;
    private DownloadObserver listener;
    private DownloadDao dao;
    /**
     * Bound to the main looper, so every listener call runs on the main thread whichever thread
     * posts it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread thread;
    /**
     * Read by the fetch thread before each buffer and written by callers, hence volatile.
     */
    private volatile int request = RUN;
    /**
     * Kept so that a worker started later from the waiting queue resumes or restarts as first
     * asked.
     */
    private boolean resume;
    private boolean waiting;

    /** True whenever the worker is not fetching. */
    public volatile boolean stopped = true;

    public DownloadWorker(DownloadTask task, Context context, DownloadObserver listener) {
        this.task = task;
        this.context = context;
        this.listener = listener;
        dao = new DownloadDao(context);
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    /**
     * Starts fetching, going on from the partial file when resuming, or leaves the task waiting
     * when the running workers are at the limit. Returns false when the task has no address.
     */
    public boolean start(boolean resume) {
        if (TextUtils.isEmpty(task.getReservedStr6())) {
            return false;
        }
        if (!stopped) {
            return true;
        }
        // After a pause, stopped turns true before the old thread has left its loop; joining it
        // first keeps two threads from writing the same temporary file.
        awaitThread();
        synchronized (DownloadWorker.class) {
            if (!stopped) {
                return true;
            }
            this.resume = resume;
            // The check and the claim happen under one class-wide lock, so two starts cannot both
            // see a free slot. With maxConcurrent 3 and three workers fetching, a fourth start is
            // queued with status 1 and returns true.
            waiting = DownloadTaskRegistry.runningCount() >= DownloadConfig.maxConcurrent;
            if (waiting) {
                task.setStatus(1);
                dao.insert(task);
                return true;
            }
            request = RUN;
            stopped = false;
        }
        task.setStatus(2);
        dao.insert(task);
        post(resume ? RESUMED : STARTED, null);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
        thread.start();
        return true;
    }

    public void pause() {
        if (!stopped) {
            request = PAUSE;
            stopped = true;
        } else if (waiting) {
            waiting = false;
            end(3, null);
        }
    }

    /** Stops fetching and removes the partial file and the stored task. */
    public void stop() {
        if (!stopped) {
            request = STOP;
            stopped = true;
        }
    }

    /** Ends the download as failed. */
    public void abort() {
        request = ABORT;
        stopped = true;
        // With no live thread, nothing would see the request, so the failure is recorded here;
        // otherwise the fetch loop reports it when it exits.
        if (thread == null || !thread.isAlive()) {
            end(8, new DownloadError("download aborted: " + task.getSummary()));
        }
    }

    /** Waits for a thread that is stopping, unless it is the caller: one that ends starts the next. */
    private void awaitThread() {
        try {
            if (thread != null && thread != Thread.currentThread()) {
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void fetch() {
        String path = DownloadFileUtils.getFilePath(context, task);
        File temp = new File(path + DownloadConfig.tempSuffix);
        try {
            // Resuming asks only for the bytes after the partial file: with 50000 bytes on disk
            // the request carries Range: bytes=50000-.
            long start = resume ? temp.length() : 0;
            temp.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(task.getReservedStr6()).openConnection();
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 reply ignores the range and sends the whole file, so the count restarts at
                // zero and the temporary file is overwritten rather than appended.
                start = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + task.getReservedStr6());
            }
            task.setDownloadedSize(start);
            // On a 206 reply the length is only the rest: 50000 on disk plus 150000 sent gives a
            // total of 200000.
            task.setTotalSize(start + connection.getContentLengthLong());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp, start > 0);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Starting at -1 makes the first read post progress; after that only a change of
                // whole percent posts, so even a large file sends about a hundred updates.
                int percent = -1;
                // Because request is checked before every read, a pause, stop or abort takes
                // effect within one 8192-byte buffer.
                while (request == RUN && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    task.setDownloadedSize(task.getDownloadedSize() + read);
                    int progress = DownloadFileUtils.getProgress(task);
                    if (percent != progress) {
                        percent = progress;
                        post(PROGRESS, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (request == RUN) {
                File file = new File(path);
                // Any older file at the final path is removed first so the rename does not meet
                // it.
                file.delete();
                if (!temp.renameTo(file)) {
                    throw new IOException("cannot save " + path);
                }
                end(4, null);
            } else if (request == PAUSE) {
                // The temporary file stays, so a later start(true) can resume from its length.
                end(3, null);
            } else if (request == STOP) {
                // Cancelling drops the partial data as well, and end(0) removes the stored row.
                temp.delete();
                end(0, null);
            } else {
                end(8, new DownloadError("download aborted: " + task.getSummary()));
            }
        } catch (IOException e) {
            end(8, new DownloadError(e.toString()));
        }
    }

    /** Records the final status, tells the listener and lets a waiting worker start. */
    private void end(int status, DownloadError error) {
        task.setStatus(status);
        // A cancelled task is deleted from storage and its size reset; every other outcome is
        // saved.
        if (status == 0) {
            task.setDownloadedSize(0L);
            dao.deleteById(task.getId());
        } else {
            dao.insert(task);
        }
        // Marked stopped before startNext, so this worker no longer counts toward the limit when
        // the next one checks.
        stopped = true;
        post(status, error);
        startNext();
    }

    private static void startNext() {
        DownloadWorker next = null;
        for (DownloadWorker worker : DownloadTaskRegistry.taskMap.values()) {
            // Tags are compared as strings and the smallest wins; next.start re-checks the limit
            // and may leave it waiting.
            if (worker.waiting && (next == null || next.task.getTag().compareTo(worker.task.getTag()) > 0)) {
                next = worker;
            }
        }
        if (next != null) {
            next.start(next.resume);
        }
    }

    /**
     * Tells the listener on the main thread. An event that ends a download is its status: 0
     * cancelled, 3 paused, 4 succeeded, 8 failed.
     */
    private void post(final int event, final DownloadError error) {
        // Captures the task now, so a later setTask does not change which task this event reports.
        final DownloadTask task = this.task;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case STARTED:
                        listener.onPending(task);
                        break;
                    case RESUMED:
                        listener.onDelete(task);
                        break;
                    case PROGRESS:
                        listener.onRemoved(task);
                        break;
                    case 3:
                        listener.onCancel(task);
                        break;
                    case 4:
                        listener.onPause(task);
                        break;
                    case 8:
                        listener.onUpdated(task, error);
                        break;
                    default:
                        listener.onAdded(task);
                        break;
                }
            }
        });
    }
}
