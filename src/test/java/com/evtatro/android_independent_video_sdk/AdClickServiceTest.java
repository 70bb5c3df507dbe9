/*
 * Drives ad clicks through ApkDownloadHelper.onAdClick with IndependentService created and the ad
 * saved in AdCacheDatabase. It observes the results from outside: toasts, notifications, started
 * activities, the prefs record, task statuses in DownloadTaskRegistry, and the requests the local
 * server receives. The ad's cid 42 doubles as the download task id and the notification id. Cases
 * cover Wi-Fi and mobile clicks, repeated clicks in each task status, installed apps, failures,
 * and package install or removal broadcasts.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.evtatro.android_independent_video_sdk.data.apkdownload.ApkDownloadHelper;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadBroadcastReceiver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadTaskRegistry;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDao;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.database.AdCacheDatabase;
import com.evtatro.android_independent_video_sdk.data.prefs.PrefsStore;
import com.evtatro.android_independent_video_sdk.model.CacheModel;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdClickServiceTest extends SdkTestBase {

    ServiceController<IndependentService> service;
    Activity activity;
    VideoAdModel ad;
    byte[] apk = bytes(60000);

    @Before
    public void setUpAd() {
        // The service is created before any click, because creating it attaches its download
        // listener and package receiver, as the first test shows.
        service = Robolectric.buildService(IndependentService.class).create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = VideoAdModel.parse("{\"adid\":\"ad1\",\"id\":\"item1\",\"cid\":42,\"tr\":\"trk\",\"detail\":\"\",\"app_name\":\"Game\","
                + "\"pkg_name\":\"com.game\",\"download_trackings\":{\"start\":[\"" + server.url("/t/start") + "\"],"
                + "\"finish\":[\"" + server.url("/t/finish") + "\"],\"open\":[\"" + server.url("/t/open") + "\"]}}");
        // reservedStr3 becomes the stored record's sid 12, and reservedStr6 is the APK address the
        // download fetches.
        ad.reservedStr3 = "12";
        ad.reservedStr6 = server.url("/com.game.apk");
        AdCacheDatabase.getInstance(app).saveAd(ad);
        server.serve("/com.game.apk", apk);
        setWifi(true);
    }

    void click() {
        ApkDownloadHelper.getInstance(activity).onAdClick(ad);
    }

    /** The requests the stand-in received, reports by their event, in order. */
    List<String> received() {
        List<String> list = new ArrayList<String>();
        for (String request : server.requests()) {
            // A report becomes its event name, with ? appended when it lacks id=item1 or tr=trk;
            // any other request keeps only its path. So /report?event=open&id=item1&tr=trk reads
            // open, and /t/open?x=1 reads /t/open.
            String event = request.replaceAll(".*event=(\\w+).*", "$1");
            list.add(request.startsWith("/report") ? event + (request.contains("id=item1") && request.contains("tr=trk") ? "" : "?")
                    : request.replaceAll("\\?.*", ""));
        }
        return list;
    }

    Callable<Boolean> received(final String what) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return received().contains(what);
            }
        };
    }

    Callable<Boolean> status(final int status) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // The registry is keyed by the ad's cid; an unregistered task counts as not
                // matching.
                return DownloadTaskRegistry.get(42) != null && DownloadTaskRegistry.get(42).getTask().getStatus() == status;
            }
        };
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:com.game")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceListensOnlyWhileCreated() {
        IndependentService created = service.get();
        assertTrue(DownloadManager.getInstance(app).hasListener(created));
        List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // The package data scheme matters because package broadcasts carry a package: URI, and
            // a filter without that scheme would not match them.
            if (wrapper.broadcastReceiver instanceof DownloadBroadcastReceiver
                    && wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) && wrapper.intentFilter.hasDataScheme("package")) {
                receivers.add(wrapper.broadcastReceiver);
            }
        }
        assertEquals(1, receivers.size());
        service.destroy();
        assertFalse(DownloadManager.getInstance(app).hasListener(created));
        // Destroying the service detaches its listener and unregisters every receiver it had.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void clickOnWifiDownloadsWithReportsAndOpensTheInstallScreen() throws Exception {
        // The APK response is held partway so the progress notification can be seen before
        // release.
        server.holdAfter(20000);
        click();
        // The click has already stored a record under the cid in PrefsStore, carrying the item id,
        // the sid and the download trackings.
        CacheModel record = CacheModel.parse(PrefsStore.getInstance(app).getString("42"));
        assertEquals("item1", record.id);
        assertEquals(12, record.sid);
        assertArrayEquals(new String[] { server.url("/t/finish") }, record.downloadTrackings.get("finish"));
        assertEquals("Game 已加入下载队列，请稍后", ShadowToast.getTextOfLatestToast());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return notification(42) != null && notification(42).extras.getInt(Notification.EXTRA_PROGRESS) > 0;
            }
        });
        assertTrue(notification(42).extras.getString(Notification.EXTRA_TITLE).startsWith("Game 下载中 "));
        server.release();
        await(received("/t/finish"));
        List<String> got = received();
        Collections.sort(got.subList(0, 2)); // the start report and the APK request race
        // Past the racing pair, the download_success report comes before the finish tracking URL.
        assertEquals("[/com.game.apk, /t/start, download_success, /t/finish]", got.toString());
        assertEquals("Game 下载完成，点击安装", notification(42).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void clickOnMobileAsksFirst() throws Exception {
        setWifi(false);
        click();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Declining on mobile sends download_fail and registers no task.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(received("download_fail"));
        assertNull(DownloadTaskRegistry.get(42));

        activity.finish(); // the next click comes from a later screen
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        click();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The second dialog belongs to the new activity. The helper therefore shows it on the
        // Activity passed to the latest getInstance call, not on the finished one.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(status(4));
        assertEquals("Game 已加入下载队列，请稍后", ShadowToast.getTextOfLatestToast());
        await(received("/t/finish"));
    }

    @Test
    public void clicksWhileWaitingDownloadingPausedAndDownloaded() throws Exception {
        // With no download slots, the task stays at status 1, and a second click only shows a
        // toast.
        DownloadConfig.maxConcurrent = 0;
        click();
        await(status(1));
        click();
        assertEquals("已加入下载队列，请稍后", ShadowToast.getTextOfLatestToast());

        DownloadConfig.maxConcurrent = 3;
        // Clearing the registry drops the waiting task, so the next click registers a fresh one
        // that can start.
        DownloadTaskRegistry.taskMap.clear();
        server.holdAfter(20000);
        click();
        // Status 2 with some bytes received is the downloading case the next click meets.
        await(() -> status(2).call() && DownloadTaskRegistry.get(42).getTask().getDownloadedSize() > 0);
        click();
        assertEquals("应用正在下载中…", ShadowToast.getTextOfLatestToast());

        // Pausing and then releasing the held response lets the worker reach status 3; a click
        // then resumes it to completion.
        DownloadManager.getInstance(app).pauseTask(DownloadTaskRegistry.get(42).getTask());
        server.release();
        await(status(3));
        click();
        await(status(4));
        // A ranged request in the log shows the resume continued from the partial file.
        assertTrue(server.requests().toString().contains("/com.game.apk bytes="));

        // The completion above already queued an install screen; clearing that queue makes the
        // next check see only the screen this click opens.
        shadowOf(app).clearNextStartedActivities();
        click();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void clickOnInstalledAppReportsAndOpensIt() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.game";
        // The package is installed and given a MAIN/LAUNCHER activity, so the click resolves a
        // launch intent instead of downloading.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.game", "com.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        click();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        await(received("/t/open"));
        // An installed app gets the open report first, then its open tracking URL.
        assertEquals("[open, /t/open]", received().toString());
        // With the open tracking taken off the model passed to onAdClick, the next click sends
        // only the report. The wait is therefore on the list size, not on a URL.
        ad.downloadTrackingMap.remove("open");
        click();
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        await(() -> received().size() == 3);
        assertEquals("[open, /t/open, open]", received().toString());
    }

    @Test
    public void failedDownloadIsReportedAndAClickGoesOn() throws Exception {
        ad.reservedStr6 = server.url("/missing.apk");
        click();
        await(received("download_fail"));
        // An unserved APK path leaves the task registered at status 8 after the fail report.
        assertEquals(8, DownloadTaskRegistry.get(42).getTask().getStatus());
        ad.reservedStr6 = server.url("/com.game.apk");
        // The same ad with a working address downloads again to status 4, so a failed task does
        // not block a new click.
        click();
        await(status(4));
    }

    @Test
    public void installAndRemoveBroadcasts() throws Exception {
        click();
        await(received("/t/finish"));
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        await(received("install"));
        // The install broadcast sets flag 5 on the registered task and on its stored DownloadDao
        // row.
        assertEquals(5, DownloadTaskRegistry.get(42).getTask().getFlag());
        assertEquals(5, new DownloadDao(app).getAll().get(0).getFlag());
        // Package notifications go out under id -1, while the task's own notification 42 is
        // cancelled.
        assertEquals("Game 已安装", notification(-1).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(42));

        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertNull(DownloadTaskRegistry.get(42));
        assertTrue(new DownloadDao(app).getAll().isEmpty());
        assertEquals("Game 已卸载", notification(-1).extras.getString(Notification.EXTRA_TITLE));

        broadcast(Intent.ACTION_PACKAGE_ADDED);
        // An install with no known task registers a new one under id 0 for that package and stores
        // it with flag 5.
        DownloadTask external = DownloadTaskRegistry.get(0).getTask();
        assertEquals("com.game", external.getPackageName());
        assertEquals(5, new DownloadDao(app).getAll().get(0).getFlag());
        // Once that task's flag is 1, the removal broadcast leaves its stored row in place, unlike
        // the flag-5 removal earlier.
        external.setFlag(1);
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(1, new DownloadDao(app).getAll().size());
    }
}
