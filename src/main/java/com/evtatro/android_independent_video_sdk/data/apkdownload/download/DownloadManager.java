/*
 * Lazily builds one shared instance from the first Context it is given and keeps that context for
 * later calls. Commands flow from callers such as ApkDownloadHelper through this class to
 * ApkDownloadManager, and listener registration goes to DownloadEventHandler. Task events come
 * back through the DownloadObserver methods, each forwarding to one notifier of the event handler.
 * The package broadcast receiver also calls onFinish and onFail directly.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;

import java.util.ArrayList;

/**
 * Process-wide facade. Task work goes to ApkDownloadManager and listener dispatch goes to
 * DownloadEventHandler. It also observes ApkDownloadManager's events and passes them on to the
 * event handler.
 */
public class DownloadManager implements DownloadObserver {

  /**
   * Synchronized, so concurrent first calls still create one instance; the context passed on later
   * calls is ignored.
   */
  public static synchronized DownloadManager getInstance(Context context) {
    if (instance == null) {
      instance = new DownloadManager(context);
    }
    return instance;
  }

  /**
   * The first caller's context, used by getTaskStatusText and onPause.
   */
  private Context context;

  private DownloadEventHandler eventHandler;
  private ApkDownloadManager taskManager;
  private static DownloadManager instance;

  private DownloadManager(Context context) {
    this.context = context;
    eventHandler = DownloadEventHandler.getInstance(context);
    // Passing this routes task events back through the observer methods below and then on to the
    // event handler.
    taskManager = new ApkDownloadManager(context, this);

  }

  /**
   * The broadcast receiver takes this to read the sorted task list it matches packages against.
   */
  public ApkDownloadManager getTaskManager() {
    return taskManager;
  }

  public void installTask(Context context, DownloadTask task) {
    taskManager.installApk(context, task);
  }

  public void uninstallTask(Context context, DownloadTask task) {
    taskManager.uninstall(context, task);
  }

  public void openTask(Context context, DownloadTask task) {
    taskManager.launchApp(context, task);
  }

  public void setSaveDir(String path) {
    taskManager.setSaveDir(path);
  }

  public void setConcurrency(int concurrency) {
    taskManager.setMaxConcurrent(concurrency);
  }

  public void addListener(DownloadObserver listener) {
    eventHandler.addListener(listener);
  }

  public void removeListener(DownloadObserver listener) {
    eventHandler.removeListener(listener);
  }

  public boolean hasListener(DownloadObserver listener) {
    return eventHandler.hasListener(listener);
  }

  public void pauseTask(DownloadTask task) {
    taskManager.pause(task);
  }

  public void redownloadTask(DownloadTask task) {
    taskManager.redownload(task);
  }

  public void resumeTask(DownloadTask task) {
    taskManager.resume(task);
  }

  /**
   * Has the same effect as discardTask: both cancel the task through the task manager.
   */
  public void deleteTask(DownloadTask task) {
    discardTask(task);
  }

  public void discardTask(DownloadTask task) {
    taskManager.cancel(task);
  }

  public void stopAll() {
    taskManager.pauseAll();
  }

  public void clearListeners() {
    this.eventHandler.clearListeners();
  }

  /**
   * 开始下载
   * @param task
   */
  public void startTask(DownloadTask task) {

    taskManager.download(task);
  }

  /**
   * Returns the task manager's refreshed task; ApkDownloadHelper reads its status from this return
   * value rather than from the argument.
   */
  public DownloadTask registerTask(DownloadTask task) {
    return taskManager.refreshState(task);
  }

  /**
   * 获取当前下载列队
   * @return
   */
  public ArrayList<DownloadTask> getAllTasks() {
    return this.taskManager.getSortedDownloads();
  }

  /**
   * Unsorted counterpart of getAllTasks, taken from the task manager's getDownloads.
   */
  public ArrayList<DownloadTask> getTasks() {
    return this.taskManager.getDownloads();
  }

  public void restoreTasks() {
    this.taskManager.restoreTasks();
  }

  public void destroy() {
    this.taskManager.destroy();
  }

  @Override
  public void onRemoved(DownloadTask task) {
    this.eventHandler.notifyProgress(task);
  }

  @Override
  public void onPending(DownloadTask task) {
    this.eventHandler.notifyStarted(task);
  }

  @Override
  public void onResume(DownloadTask task) {
    this.eventHandler.notifyWaiting(task);
  }

  public String getTaskStatusText(DownloadTask task) {
    return DownloadFileUtils.buildStatusText(context, task);
  }

  @Override
  public void onPause(DownloadTask task) {
    installTask(context, task);
    this.eventHandler.notifyCompleted(task);
  }

  @Override
  public void onCancel(DownloadTask task) {
    this.eventHandler.notifyPaused(task);
  }

  @Override
  public void onDelete(DownloadTask task) {
    this.eventHandler.notifyResumed(task);
  }

  /**
   * 应用安装完成时回调方法
   * @param task
   */
  @Override
  public void onFinish(DownloadTask task) {
    // The broadcast receiver calls this after it records a package install, whether or not a
    // download task matched the package.
    this.eventHandler.notifyInstalled(task);
  }

  /**
   * The broadcast receiver calls this when a package removal deletes its record, and listeners
   * receive it as a removal.
   */
  @Override
  public void onFail(DownloadTask task) {
    this.eventHandler.notifyRemoved(task);
  }

  /**
   * The error is passed through to the listeners unchanged.
   */
  @Override
  public void onUpdated(DownloadTask task, DownloadError error) {
    this.eventHandler.notifyError(task, error);
  }

  @Override
  public void onAdded(DownloadTask task) {
    this.eventHandler.notifyCancelled(task);
  }

}
