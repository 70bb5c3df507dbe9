/*
 * Turns a click on a video ad into the next app-download step. onAdClick builds a DownloadTask
 * from the ad and lets DownloadManager replace it with the task it tracks. It then branches on
 * that task's status: it shows a toast, installs the finished file, reports and opens an installed
 * app, or starts or resumes a download. Starting or resuming goes through a network check that,
 * off wifi, waits for the user's choice in a dialog. After that, a JSON download record is written
 * to PrefsStore under the campaign id and the task is enqueued.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;
import com.evtatro.android_independent_video_sdk.data.prefs.PrefsStore;
import com.evtatro.android_independent_video_sdk.util.CellularDialog;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

public class ApkDownloadHelper {

    /**
     * Shared across calls; holds whichever Activity was passed to the most recent getInstance.
     */
    private static ApkDownloadHelper instance;
    private Activity activity;
    private ApkDownloadHelper(Activity act) {
        activity = act;
    }

    /**
     * Each call hands the singleton its caller's Activity, so dialogs and toasts use the current
     * screen.
     */
    public static ApkDownloadHelper getInstance(Activity act) {
        if (instance == null) {
            synchronized (ApkDownloadHelper.class) {
                if (instance == null) {
                    instance = new ApkDownloadHelper(act);
                }
            }
        }
        instance.activity = act;
        return instance;
    }

    /**
     * A null ad does nothing, and any status not handled below falls to default and does nothing.
     */
    public void onAdClick(final VideoAdModel ad) {
        if (ad != null ) {
            DownloadTask task = new DownloadTask();
            task.setId(ad.campaignId);
            task.setPackageName(ad.packageName);
            task.setAppName(ad.appName);
            task.setReservedStr6(ad.reservedStr6);
            // The returned task, not the one built above, carries the status the switch reads, so
            // it replaces the local variable.
            task = DownloadManager.getInstance(activity).registerTask(task);
            switch (task.getStatus()){
                case 1://等待下载
                    Toast toast = Toast.makeText(activity, "已加入下载队列，请稍后", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case 2://下载中
                    Toast toast2 = Toast.makeText(activity, "应用正在下载中…", Toast.LENGTH_SHORT);
                    toast2.show();
                    break;
                case 4://下载完成，安装应用
                    DownloadManager.getInstance(activity).installTask(activity, task);
                    break;
                case 5://已安装
                    ReportManager.getInstance(activity).reportAppOpen(ad.itemId, ad.tracking);
                    // Each URL under the ad's open key is sent; a missing map or key sends
                    // nothing.
                    String[] arr = ad.downloadTrackingMap != null ? ad.downloadTrackingMap.get("open") : null;
                    if(null != arr){
                        for(String url : arr){
                            ReportManager.getInstance(activity).sendReport(url, null);
                        }
                    }
                    DownloadManager.getInstance(activity).openTask(activity, task);
                    break;
                case 0:
                    // Passes false so the network check runs and may show the cellular dialog.
                    checkNetworkAndDownload(task, ad, false);
                    break;
                // Statuses 3 and 8 go through the same network check as status 0. enqueueTask
                // starts only status 0 and passes 3 or 8 to resumeTask.
                case 3:
                case 8:
                    checkNetworkAndDownload(task, ad, false);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * On wifi, or once confirmed, the record is saved and the task is enqueued at once. On any
     * other network, the dialog's first listener confirms and the second one reports a download
     * failure.
     */
    private void checkNetworkAndDownload(final DownloadTask task, final VideoAdModel ad, boolean confirmed) {
        // The confirm listener re-enters with confirmed true, which skips this check and goes
        // straight to saving and enqueueing.
        if (!confirmed && !"wifi".equals(DownloadFileUtils.getNetworkType(activity))) {
            CellularDialog.show(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkNetworkAndDownload(task, ad, true);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining only reports a failure; the task keeps its current status and is
                    // not enqueued.
                    ReportManager.getInstance(activity).reportAppDownloadFail(ad.itemId, ad.tracking);
                }
            });
        } else {
            // An empty raw value becomes a quoted empty string, so the download_trackings field
            // below still has a value after its colon.
            if(TextUtils.isEmpty(ad.downloadTrackingsRaw)){
                ad.downloadTrackingsRaw = "\"\"";
            }
            // Long.parseLong throws NumberFormatException when reservedStr3 is not a whole number,
            // and then nothing is saved or enqueued.
            String downloadRecord = "{\n" +
                    "    \"id\": \"" + ad.itemId + "\",\n" +
                    "    \"sid\":" + Long.parseLong(ad.reservedStr3) + ",\n" +
                    "    \"tr\": \"" + ad.tracking + "\",\n" +
                    "    \"cid\":" + ad.campaignId + ",\n" +
                    "    \"download_trackings\": " + ad.downloadTrackingsRaw + "\n" +
                    "}";
            // Keyed by the campaign id as text, so a second download of the same campaign
            // overwrites the earlier record.
            PrefsStore.getInstance(activity).putString(String.valueOf(ad.campaignId), downloadRecord);
            enqueueTask(task);
        }

    }

    private void enqueueTask(DownloadTask task) {
        if (task.getStatus() == 0) {
            DownloadManager.getInstance(activity).startTask(task);

        }
        // A separate if rather than else-if, so this reads the status as it stands after startTask
        // returns.
        if (task.getStatus() == 8 ||
                task.getStatus() == 3) {
            DownloadManager.getInstance(activity).resumeTask(task);
        }
        // Shown on every call, whichever branch above ran.
        Toast toast = Toast.makeText(activity, task.getName() + " 已加入下载队列，请稍后", Toast.LENGTH_SHORT);
        toast.show();
    }
}
