/*
 * Stateless static helpers for the save folder, the network type and notifications. Every path
 * comes from getSaveDir, so the worker's writes and the folder scans see the same place as long as
 * DownloadConfig.saveDir does not change between them. getProgress turns a task's byte counts into
 * the whole percent that both the status text and the worker's progress events use.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Files, network and notifications of the APK downloads. An APK is saved as its package name plus
 * ".apk" in DownloadConfig.saveDir, or in the app's external files folder when none is set.
 */
public class DownloadFileUtils {

    /**
     * Notifications go through this channel on Android 8.0 and later.
     */
    private static final String CHANNEL_ID = "apk_download";
    // 安装、卸载状态通知的id，与任务自己的通知分开
    private static final int STATUS_NOTIFICATION_ID = -1;

    /** "wifi", "mobile", or "none" without a connected network. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network at all, and a network still
        // connecting is not connected, so both give "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than wifi, ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getFilePath(Context context, DownloadTask task) {
        // With saveDir "/sdcard/apks" and package com.example.game this is
        // "/sdcard/apks/com.example.game.apk"; DownloadWorker writes to that path plus ".tmp"
        // until it is done.
        return new File(getSaveDir(context), task.getPackageName() + ".apk").getPath();
    }

    private static File getSaveDir(Context context) {
        if (DownloadConfig.saveDir != null) {
            return new File(DownloadConfig.saveDir);
        }
        return context.getExternalFilesDir("apk");
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static long fileLength(String path) {
        return new File(path).length();
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED means external storage is present and can be read and written.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Files in the save folder whose names start with the package name, partial ones included. */
    public static int countPackageFiles(Context context, String packageName) {
        int count = 0;
        // listFiles gives null when the folder is missing or unreadable, which counts as zero
        // files.
        File[] files = getSaveDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // This is a prefix match, so a paused download's "com.example.game.apk.tmp" and an
                // older "com.example.game.apk" count as 2.
                if (file.getName().startsWith(packageName)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A downloaded task (status 4) for each APK in the save folder. */
    public static ArrayList<DownloadTask> scanTasks(Context context) {
        ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
        File[] files = getSaveDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                // With the default ".tmp" suffix, partial files end in ".apk.tmp" and are skipped.
                if (file.getName().endsWith(".apk")) {
                    // Only what the file name and size reveal is set: the id stays 0, there is no
                    // address or tag, and the package name stands in as the app name.
                    DownloadTask task = new DownloadTask();
                    String packageName = file.getName().substring(0, file.getName().length() - ".apk".length());
                    task.setPackageName(packageName);
                    task.setAppName(packageName);
                    task.setStatus(4);
                    task.setDownloadedSize(file.length());
                    task.setTotalSize(file.length());
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /** The task's name and state, for example "Game 下载中 45%". An install flag wins over the status. */
    public static String buildStatusText(Context context, DownloadTask task) {
        String state;
        // Flag 1 is not checked here, so an update task shows its download status.
        if (task.getFlag() == 5) {
            state = "已安装";
        } else if (task.getFlag() == 9) {
            state = "已卸载";
        } else {
            switch (task.getStatus()) {
                case 1:
                    state = "等待下载";
                    break;
                case 2:
                    state = "下载中 " + getProgress(task) + "%";
                    break;
                case 3:
                    state = "已暂停";
                    break;
                case 4:
                    state = "下载完成，点击安装";
                    break;
                case 5:
                    state = "已安装";
                    break;
                case 6:
                    state = "重新下载";
                    break;
                case 8:
                    state = "下载失败";
                    break;
                default:
                    state = "未下载";
                    break;
            }
        }
        return task.getName() + " " + state;
    }

    public static int getProgress(DownloadTask task) {
        // Multiplies before dividing, in long arithmetic, and rounds down: 50000 of 200000 bytes
        // gives 25, and a total of 0 gives 0 instead of dividing by zero.
        return task.getTotalSize() > 0 ? (int) (task.getDownloadedSize() * 100 / task.getTotalSize()) : 0;
    }

    /** A status notification, replacing the previous one. */
    public static void showNotification(Context context, String text) {
        // Always uses the same id, so each status notification replaces the last; -1 leaves out
        // the progress bar and shows the done icon.
        showNotification(context, STATUS_NOTIFICATION_ID, text, -1);
    }

    /** Posts notification id with the text, and a progress bar unless progress is negative. */
    public static void showNotification(Context context, int id, String text, int progress) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8.0 and must exist before posting; creating one
            // again with the same id does not add a second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(progress < 0 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(text);
        if (progress >= 0) {
            // A determinate bar out of 100, so progress is read as a percent.
            builder.setProgress(100, progress, false);
        }
        manager.notify(id, builder.build());
    }
}
