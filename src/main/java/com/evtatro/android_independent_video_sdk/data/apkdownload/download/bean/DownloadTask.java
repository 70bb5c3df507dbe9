/*
 * Plain serializable record of one APK download that DownloadDao stores column for column and
 * DownloadWorker updates in place as bytes arrive.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean;

import java.io.Serializable;

/**
 * One APK download. status: 0 none, 1 waiting, 2 downloading, 3 paused, 4 downloaded, 5 installed,
 * 6 download again, 8 failed. flag: 1 update, 5 installed, 9 removed.
 */
public class DownloadTask implements Serializable {

    /**
     * Primary key of the stored row and the key in DownloadTaskRegistry.
     */
    private long id;
    private String packageName;
    private String appName;
    private String reservedStr6;    //APK下载地址
    private int status;
    private int version;
    /**
     * DownloadWorker.startNext compares it as a string, and the smallest tag starts first among
     * queued tasks.
     */
    private String tag;             //开始下载的时间
    /**
     * downloadedSize and totalSize are byte counts; getProgress divides them and gives 0 while
     * totalSize is 0.
     */
    private long downloadedSize;
    private long totalSize;
    private int installFlag;
    /**
     * buildStatusText lets flags 5 and 9 override the status text; any other flag leaves it to
     * status.
     */
    private int flag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Reads the field set by setAppName.
     */
    public String getName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getReservedStr6() {
        return reservedStr6;
    }

    public void setReservedStr6(String reservedStr6) {
        this.reservedStr6 = reservedStr6;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public int getInstallFlag() {
        return installFlag;
    }

    public void setInstallFlag(int installFlag) {
        this.installFlag = installFlag;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * One-line dump of every field but version, tag and installFlag, used in the abort error
     * messages.
     */
    public String getSummary() {
        return "id=" + id + ", package=" + packageName + ", name=" + appName + ", status=" + status
                + ", flag=" + flag + ", " + downloadedSize + "/" + totalSize + " bytes, url=" + reservedStr6;
    }
}
