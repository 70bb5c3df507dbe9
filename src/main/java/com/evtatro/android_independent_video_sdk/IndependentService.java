/*
 * Runs as a started Android service that turns download events for ad APKs into tracking reports
 * and registers a receiver for package added and removed broadcasts. onCreate must run first: it
 * sets the application context and the ApkDownloadManager that the event methods use, adds this
 * object as a listener on the shared DownloadManager, and registers the receiver; onDestroy undoes
 * both registrations. Three event methods look the ad up in AdCacheDatabase by the task id
 * narrowed to int and report through ReportManager, while onPause reads a CacheModel JSON string
 * from PrefsStore instead. Five event methods only log.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.domob.android.b.h;

import com.evtatro.android_independent_video_sdk.data.apkdownload.manager.ApkDownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadBroadcastReceiver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadStateListener;
import com.evtatro.android_independent_video_sdk.data.database.AdCacheDatabase;
import com.evtatro.android_independent_video_sdk.data.prefs.PrefsStore;
import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.util.Logger;
import com.evtatro.android_independent_video_sdk.model.CacheModel;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

public class IndependentService extends Service implements DownloadObserver {

    private Context context;
    private h logger = new h(IndependentService.class.getName());

    /**
     * Created in onCreate; every event method that touches it relies on onCreate having run before
     * any download event arrives.
     */
    private ApkDownloadManager apkDownloadManager;
    private DownloadStateListener callback;
    private DownloadBroadcastReceiver downloadReceiver;



    /**
     * The receiver is registered on the application context, so onDestroy must unregister it from
     * that same context. The "package" data scheme is needed because package added and removed
     * broadcasts carry a package: URI, and an IntentFilter with actions but no scheme does not
     * match intents that have data.
     */
    private void registerPackageReceiver() {
        downloadReceiver = new DownloadBroadcastReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");

        context.registerReceiver(downloadReceiver, filter);
    }

    public void setCallback(DownloadStateListener callback) {
        this.callback = callback;
    }

    @Override
    public void onAdded(DownloadTask task) {
        Logger.e("onDownloadCancel"+task.getName());
    }

    /**
     * Reports an app download failure with the cached ad's itemId and tracking string.
     */
    @Override
    public void onUpdated(DownloadTask task, DownloadError error) {
        Log.e("----->Ins", "dappFailed:"+error.toString());
        Logger.e("onDownloadFailed"+task.getName());
        logger.b("onDownloadFailed:" + task.getSummary());
        // The task id is narrowed to the int key of AdCacheDatabase; when no cached ad matches,
        // the failure is logged but not reported.
        VideoAdModel model = AdCacheDatabase.getInstance(context).getAd((int) task.getId());
        if (null == model) {
            return;
        }
        ReportManager.getInstance(context).reportAppDownloadFail(model.itemId, model.tracking);
    }

    @Override
    public void onCancel(DownloadTask task) {
        Logger.e("onDownloadPause"+task.getName());
    }

    @Override
    public void onDelete(DownloadTask task) {
        Logger.e("onDownloadResume"+task.getName());
    }

    /**
     * apkDownloadManager.start runs whether or not a cached ad or a "start" list exists; the
     * trackings go out first, one sendReport per URL.
     */
    @Override
    public void onPending(DownloadTask task) {
        Logger.e("onDownloadStart"+task.getName());
        VideoAdModel model = AdCacheDatabase.getInstance(context).getAd((int) task.getId());
        // send the "start" download trackings of the cached ad
        if (null != model && null != model.downloadTrackingMap) {
            String[] arr = model.downloadTrackingMap.get("start");
            if (null != arr) {
                for (String item : arr) {
                    ReportManager.getInstance(context).sendReport(item, null);
                }
            }
        }
        apkDownloadManager.start(task);
    }

    /**
     * The task is marked complete before any lookup, so completion is recorded even without
     * tracking data. That data comes from PrefsStore under the decimal task id (id 42 gives key
     * "42"); an empty or unparsable entry ends the method with no reports. Otherwise the success
     * report uses cacheModel.id and tracking, and then each "finish" URL is sent.
     */
    @Override
    public void onPause(DownloadTask task) {
        Logger.e("onDownloadSuccess"+task.getName());
        logger.b("onDownloadSuccess : " + task.getSummary());

        apkDownloadManager.complete(task);

        String data = PrefsStore.getInstance(context).getString(String.valueOf(task.getId()));
        CacheModel cacheModel = CacheModel.parse(data);
        if (null == cacheModel) {
            return;
        }

        ReportManager.getInstance(context).reportAppDownloadSuccess(cacheModel.id, cacheModel.tracking);
        if (null != cacheModel.downloadTrackings) {
            String[] arr = cacheModel.downloadTrackings.get("finish");
            if (null != arr) {
                for (String item : arr) {
                    ReportManager.getInstance(context).sendReport(item, null);
                }
            }
        }

    }

    @Override
    public void onResume(DownloadTask task) {
        Logger.e("onDownloadWaiting"+task.getName());
    }

    /**
     * Removes the task from apkDownloadManager, then reports an app install for the cached ad
     * found by the same narrowed id; nothing is reported if the ad is not cached.
     */
    @Override
    public void onFinish(DownloadTask task) {
        Logger.e("onInstallSuccess"+task.getName());
        if (null != task) {
            apkDownloadManager.remove(task.getId());
        }

        VideoAdModel model = AdCacheDatabase.getInstance(context).getAd((int) task.getId());
        if (null == model) {
            return;
        }
        ReportManager.getInstance(context).reportAppInstall(model.itemId, model.tracking);
    }

    @Override
    public void onRemoved(DownloadTask task) {
        logger.b("onProgressChange : " + task.getSummary());
        apkDownloadManager.updateProgress(task);
    }

    @Override
    public void onFail(DownloadTask task) {
        Logger.e("onUninstallSuccess"+task.getName());
    }

    /**
     * No binder is offered, so a client that binds gets no interface to call.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The application context is used for both registerReceiver here and unregisterReceiver in
     * onDestroy, so the two calls go through one context.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        apkDownloadManager = new ApkDownloadManager(context);
        // Paired with DownloadManager.removeListener(this) in onDestroy.
        DownloadManager.getInstance(context).addListener(this);

        registerPackageReceiver();
    }

    @Override
    public void onDestroy() {

        logger.b("onDestroy");

        DownloadManager.getInstance(context).removeListener(this);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps teardown from crashing and lets super.onDestroy run.
        if (null != downloadReceiver) {
            try {
                context.unregisterReceiver(downloadReceiver);
            }catch (Exception e) {
                e.printStackTrace();

            }
        }

        super.onDestroy();
    }
}
