/*
 * Keeps the download records in step with packages the system installs, removes or replaces. On
 * each broadcast it fetches the shared DownloadManager, its task manager and a fresh DownloadDao.
 * It then matches the intent's data string against "package:" plus each known task's package name.
 * Installs mark the task with flag 5, store it and register it. Removals delete the record and
 * registry entry unless the task carries flag 1, and replacements update the stored row. Install
 * and removal results reach listeners through DownloadManager's onFinish and onFail.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDao;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;
import com.evtatro.android_independent_video_sdk.util.Logger;

import java.util.ArrayList;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    /**
     * These four fields are reassigned on every onReceive, so they only hold state for the
     * broadcast being handled.
     */
    private DownloadObserver listener;
    private DownloadDao database;
    private ApkDownloadManager taskManager;
    private ArrayList<DownloadTask> tasks;

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = DownloadManager.getInstance(context);
        listener = downloadManager;
        taskManager = downloadManager.getTaskManager();
        // A new DownloadDao is opened for each broadcast rather than kept between them.
        database = new DownloadDao(context);

        String broadcastAction = intent.getAction();
        Logger.e("----->DownloadBroad", "onReceive:" + broadcastAction);
        try {
            // All three branches search this snapshot and take the first task whose package
            // matches.
            tasks = taskManager.getSortedDownloads();
            String dataString = intent.getDataString();
            if (Intent.ACTION_PACKAGE_ADDED.equals(broadcastAction)) {
                //监听包添加
                Logger.e("----->DownloadBroad", "onReceive:检测到安装完成，安装包名：" + dataString);
                boolean isHave = false;
                DownloadTask targetTask = null;
                for (DownloadTask task : tasks) {
                    String pkg = "package:" + task.getPackageName();
                    if (pkg.equals(dataString)) {
                        isHave = true;
                        targetTask = task;
                        break;
                    }
                }
                // With no match, the task built here has only its package name and flag set before
                // it is registered and stored.
                if (!isHave) {
                    //数据库不存在，可能是外部安装的
                    targetTask = new DownloadTask();
                    targetTask.setPackageName(dataString.substring("package:".length()));
                    targetTask.setFlag(5);
                    DownloadTaskRegistry.register(targetTask);
                    database.insert(targetTask);
                    // No notification is shown for a package with no matching task, only the
                    // listener callback.
                    listener.onFinish(targetTask);
                    Logger.e("----->DownloadBroad", "onReceive:处理在外面第三方安装！！");
                } else {
                    //数据库存在，更新数据库
                    Logger.e("----->DownloadBroad", "onReceive:已安装包名在数据库中存在，更新数据库！");
                    targetTask.setFlag(5);
                    database.insert(targetTask);
                    DownloadTaskRegistry.register(targetTask);
                    // The notification text is built from the task after its flag becomes 5.
                    DownloadFileUtils.showNotification(context, DownloadFileUtils.buildStatusText(context, targetTask));
                    listener.onFinish(targetTask);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(broadcastAction)) {
                //监听包删除
                Logger.e("----->DownloadBroad", "onReceive:检测到包被卸载，包名：" + dataString);
                boolean isHave = false;
                DownloadTask targetTask = null;
                for (DownloadTask task : tasks) {
                    String pkg = "package:" + task.getPackageName();
                    if (pkg.equals(dataString)) {
                        isHave = true;
                        targetTask = task;
                        break;
                    }
                }
                if (!isHave) {
                    //数据库不存在
                    targetTask = new DownloadTask();
                    targetTask.setPackageName(dataString.substring("package:".length()));
                    targetTask.setFlag(9);
                    // Removal is by package name here because only the package name is known for
                    // this task; the matched branch below removes by id.
                    DownloadTaskRegistry.removeByPackage(targetTask.getPackageName());
                    database.deleteByPackageName(targetTask.getPackageName());
                    listener.onFail(targetTask);
                    Logger.e("----->DownloadBroad", "onReceive:处理在外面用第三方工具卸载，导致更新角标和更新列表无法更新的问题！！");
                } else {
                    //数据库中存在
                    Logger.e("----->DownloadBroad", "onReceive:已卸载包名在数据库中存在，更新数据库！包名：" + targetTask.getPackageName());
                    // A task with flag 1 keeps its record and registry entry, and no listener is
                    // called for this removal.
                    if (targetTask.getFlag() == 1) {
                        Logger.e("----->DownloadBroad", "onReceive:如果数据库有更新标记，则认为是更新，不做删除处理！！");
                    } else {
                        targetTask.setFlag(9);
                        database.deleteById(targetTask.getId());
                        DownloadFileUtils.showNotification(context, DownloadFileUtils.buildStatusText(context, targetTask));
                        DownloadTaskRegistry.remove(targetTask.getId());
                        listener.onFail(targetTask);
                        Logger.e("----->DownloadBroad", "onReceive:回调onUninstallSuccess！！");
                    }
                }

            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(broadcastAction)) {
                //监听包更新
                Logger.e("----->DownloadBroad", "onReceive:检测到包被更新，包名：" + dataString);
                for (DownloadTask task : tasks) {
                    String pkg = "package:" + task.getPackageName();
                    if (pkg.equals(dataString)) {
                        // Only the stored row is updated; no flag changes and no listener is
                        // called.
                        database.update(task);
                        Logger.e("----->DownloadBroad", "onReceive:已更新包名在数据库中存在，包名：" + task.getPackageName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including the one substring throws for a null data string, is logged
            // here and the broadcast is otherwise dropped.
            Log.e("----->DownloadBroad", "onReceive:" + e.getMessage());
        }
    }
}
