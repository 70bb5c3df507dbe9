/*
 * Holds the process's download workers by task id in a ConcurrentHashMap, shared by the workers'
 * threads and their callers. DownloadWorker reads the map directly to count running workers and to
 * pick the next waiting one. A worker must therefore be registered here to count toward the limit
 * or to be started later.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download workers of the process, by task id.
 */
public class DownloadTaskRegistry {

    public static final Map<Long, DownloadWorker> taskMap = new ConcurrentHashMap<Long, DownloadWorker>();

    public static DownloadWorker get(long id) {
        return taskMap.get(id);
    }

    public static void put(long id, DownloadWorker worker) {
        taskMap.put(id, worker);
    }

    /** Hands the task to its registered worker, if there is one. */
    public static void updateTask(DownloadTask task) {
        DownloadWorker worker = get(task.getId());
        if (worker != null) {
            worker.setTask(task);
        }
    }

    /** Workers that are fetching. */
    public static int runningCount() {
        int count = 0;
        for (DownloadWorker worker : taskMap.values()) {
            // A worker made by register starts out stopped, so it is never counted.
            if (!worker.stopped) {
                count++;
            }
        }
        return count;
    }

    /** Registers a task that may have no worker yet. A worker made here only holds the task for
     * lookups: it has no context to download with. */
    public static void register(DownloadTask task) {
        if (get(task.getId()) == null) {
            put(task.getId(), new DownloadWorker(task, null, null));
        } else {
            // An existing worker keeps its context and listener and only swaps in the new task.
            updateTask(task);
        }
    }

    public static void remove(long id) {
        taskMap.remove(id);
    }

    public static void removeByPackage(String packageName) {
        for (Map.Entry<Long, DownloadWorker> entry : taskMap.entrySet()) {
            // Removing while iterating is allowed on a ConcurrentHashMap; packageName must not be
            // null.
            if (packageName.equals(entry.getValue().getTask().getPackageName())) {
                taskMap.remove(entry.getKey());
            }
        }
    }
}
