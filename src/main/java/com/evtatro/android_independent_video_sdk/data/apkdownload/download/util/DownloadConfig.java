package com.evtatro.android_independent_video_sdk.data.apkdownload.download.util;

/**
 * Settings shared by every download manager.
 */
public class DownloadConfig {
    // 同时下载的最大任务数
    public static int maxConcurrent = 3;
    // APK保存目录，为空则存在应用自己的目录
    public static String saveDir;
    // 未下载完成的文件后缀
    public static String tempSuffix = ".tmp";
}
