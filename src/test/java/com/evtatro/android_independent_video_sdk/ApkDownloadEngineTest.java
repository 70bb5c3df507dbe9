/*
 * Exercises DownloadManager on its own: a listener is attached, files are saved to a fresh
 * temporary directory, and APK bytes come from the local server. Tests start, pause, resume,
 * redownload, stop and discard tasks. They then check the saved file, the order of listener
 * events, ranged requests, statuses in DownloadTaskRegistry, concurrency limits, restoration of
 * stored tasks, registerTask's reconciliation with files and installed packages, and the uninstall
 * and launch intents.
 */
package com.evtatro.android_independent_video_sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadTaskRegistry;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApkDownloadEngineTest extends SdkTestBase {

    /** Records each event by what it means, with the task's id. */
    static class Observer implements DownloadObserver {
        /**
         * Event labels in arrival order; every expected string below is written in these labels.
         * onFinish and onFail label by package name, every other callback by task id.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * Last error handed to onUpdated, read by the missing-APK test.
         */
        DownloadError error;

        public void onPending(DownloadTask task) { events.add("started " + task.getId()); }
        public void onResume(DownloadTask task) { events.add("waiting " + task.getId()); }
        public void onPause(DownloadTask task) { events.add("succeeded " + task.getId()); }
        public void onCancel(DownloadTask task) { events.add("paused " + task.getId()); }
        public void onAdded(DownloadTask task) { events.add("cancelled " + task.getId()); }
        public void onDelete(DownloadTask task) { events.add("resumed " + task.getId()); }
        public void onFinish(DownloadTask task) { events.add("installed " + task.getPackageName()); }
        public void onFail(DownloadTask task) { events.add("removed " + task.getPackageName()); }
        public void onRemoved(DownloadTask task) { events.add("progress " + task.getId()); }
        public void onUpdated(DownloadTask task, DownloadError err) {
            error = err;
            events.add("failed " + task.getId());
        }

        Callable<Boolean> heard(final String event) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return events.contains(event);
                }
            };
        }

        List<String> withoutProgress() {
            List<String> list = new ArrayList<String>(events);
            // List.remove drops one match per call, so the loop repeats until neither label is
            // left. For [waiting 1, progress 1, progress 1, succeeded 1], two passes remove and a
            // third ends the loop.
            while (list.remove("progress 1") || list.remove("progress 2")) { }
            return list;
        }
    }

    DownloadManager manager;
    Observer observer = new Observer();
    byte[] apk = bytes(100000);

    DownloadTask task(long id, String packageName) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setPackageName(packageName);
        task.setAppName("App " + id);
        // The address is the server path named after the package; only com.game and, where served,
        // com.other have bytes behind them.
        task.setReservedStr6(server.url("/" + packageName + ".apk"));
        return task;
    }

    File file(String packageName) {
        // setSaveDir in start() is what points saveDir at the temporary directory; the partial
        // file sits beside the APK with .tmp appended.
        return new File(DownloadConfig.saveDir, packageName + ".apk");
    }

    void start() throws Exception {
        manager = DownloadManager.getInstance(app);
        // The observer is attached before any task starts, so it records the first event.
        manager.addListener(observer);
        manager.setSaveDir(Files.createTempDirectory("apks").toString());
        server.serve("/com.game.apk", apk);
    }

    @Test
    public void startTaskDownloadsTheApkAndOpensTheInstallScreen() throws Exception {
        manager = DownloadManager.getInstance(app);
        // This listener removes itself inside the callback the base class records as waiting. This
        // shows that removal during dispatch is allowed and that the other observer still gets the
        // later events.
        Observer leaving = new Observer() {
            public void onResume(DownloadTask task) {
                manager.removeListener(this);
            }
        };
        manager.addListener(leaving);
        start();
        manager.startTask(task(1, "com.game"));
        await(observer.heard("succeeded 1"));
        assertArrayEquals(apk, Files.readAllBytes(file("com.game").toPath()));
        // Progress labels are stripped so the lifecycle order can be compared exactly.
        assertEquals("[waiting 1, started 1, succeeded 1]", observer.withoutProgress().toString());
        // Progress arrives only after the first two labels.
        assertTrue(observer.events.indexOf("progress 1") > 1);
        assertEquals(4, DownloadTaskRegistry.get(1).getTask().getStatus());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install screen is an ACTION_VIEW on the saved file's path.
        assertEquals(file("com.game").getPath(), install.getData().getPath());
        assertEquals("App 1 下载完成，点击安装", manager.getTaskStatusText(DownloadTaskRegistry.get(1).getTask()));
        assertFalse(manager.hasListener(leaving));
    }

    @Test
    public void pauseResumeDiscardAndDownloadAgain() throws Exception {
        start();
        // The response stalls after 30000 bytes until release, leaving time to pause mid-transfer.
        server.holdAfter(30000);
        DownloadTask task = task(1, "com.game");
        manager.startTask(task);
        await(observer.heard("progress 1"));
        manager.pauseTask(task);
        // Releasing lets the blocked transfer continue, so the worker can act on the pause.
        server.release();
        await(observer.heard("paused 1"));
        long partial = new File(file("com.game") + ".tmp").length();
        // The temporary file keeps what arrived: at least the 30000 bytes sent before the hold,
        // and fewer than the full 100000.
        assertTrue(partial >= 30000 && partial < apk.length);
        // registerTask with a new object of the same id returns the registered task's state,
        // paused status 3, not the fresh object's.
        assertEquals(3, manager.registerTask(task(1, "com.game")).getStatus());

        manager.resumeTask(task);
        await(observer.heard("succeeded 1"));
        assertEquals("[waiting 1, started 1, paused 1, waiting 1, resumed 1, succeeded 1]", observer.withoutProgress().toString());
        // The resume asks for the rest with a byte range starting at the partial size, and the
        // completed file equals the APK.
        assertEquals("/com.game.apk bytes=" + partial + "-", server.requests().get(1));
        assertArrayEquals(apk, Files.readAllBytes(file("com.game").toPath()));

        manager.redownloadTask(task);
        await(observer.heard("started 1"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return observer.events.lastIndexOf("succeeded 1") > observer.events.lastIndexOf("started 1");
            }
        });
        // Redownload requests the whole file again, without a range.
        assertEquals("/com.game.apk", server.requests().get(2));

        server.holdAfter(10000);
        manager.redownloadTask(task);
        await(observer.heard("progress 1"));
        // stopAll pauses the running task, which is why paused follows the latest start.
        manager.stopAll();
        server.release();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return observer.events.lastIndexOf("paused 1") > observer.events.lastIndexOf("started 1");
            }
        });
        manager.discardTask(DownloadTaskRegistry.get(1).getTask());
        settle();
        assertTrue(observer.events.contains("cancelled 1"));
        assertFalse(new File(file("com.game") + ".tmp").exists());
        // Discarding emits the cancelled label, deletes the partial file and unregisters the task.
        // restoreTasks does not bring it back, so its stored record is gone too.
        assertNull(DownloadTaskRegistry.get(1));
        manager.restoreTasks();
        assertNull(DownloadTaskRegistry.get(1));

        manager.resumeTask(task); // with no worker left, it starts afresh
        await(() -> observer.events.lastIndexOf("succeeded 1") > observer.events.lastIndexOf("cancelled 1"));
    }

    @Test
    public void aMissingApkFailsTheTask() throws Exception {
        start();
        manager.startTask(task(2, "com.none"));
        await(observer.heard("failed 2"));
        assertEquals(8, DownloadTaskRegistry.get(2).getTask().getStatus());
        // The error passed with the failure contains the server's 404.
        assertTrue(observer.error.toString().contains("404"));

        DownloadTask noAddress = task(3, "com.none");
        noAddress.setReservedStr6("");
        manager.startTask(noAddress);
        // A task with its address cleared also reaches the failed callback.
        await(observer.heard("failed 3"));
    }

    @Test
    public void withConcurrencyOneTheSecondTaskWaits() throws Exception {
        start();
        server.serve("/com.other.apk", bytes(2000));
        // With one slot, task 2 waits at status 1 while task 1 is held, and starts only after task
        // 1 succeeds.
        manager.setConcurrency(1);
        server.holdAfter(1000);
        manager.startTask(task(1, "com.game"));
        manager.startTask(task(2, "com.other"));
        await(observer.heard("started 1"));
        settle();
        assertFalse(observer.events.contains("started 2"));
        assertEquals(1, DownloadTaskRegistry.get(2).getTask().getStatus());
        server.release();
        await(observer.heard("succeeded 2"));
        assertTrue(observer.events.indexOf("succeeded 1") < observer.events.indexOf("started 2"));
    }

    @Test
    public void listsStoredAndSavedTasks() throws Exception {
        start();
        server.serve("/com.other.apk", bytes(2000));
        manager.startTask(task(1, "com.game"));
        await(observer.heard("succeeded 1"));
        // The short sleep keeps the two starts apart in time; getAllTasks then lists the later
        // task, id 2, first.
        Thread.sleep(5);
        manager.startTask(task(2, "com.other"));
        await(observer.heard("succeeded 2"));
        assertEquals(2, manager.getAllTasks().get(0).getId());
        assertEquals(1, manager.getAllTasks().get(1).getId());
        List<String> saved = new ArrayList<String>();
        for (DownloadTask task : manager.getTasks()) {
            saved.add(task.getPackageName() + " " + task.getStatus() + " " + task.getDownloadedSize());
        }
        // The order of getTasks is not asserted, so the labels are sorted first; each stored task
        // shows status 4 and its full size.
        java.util.Collections.sort(saved);
        assertEquals("[com.game 4 100000, com.other 4 2000]", saved.toString());

        // Emptying the registry and calling restoreTasks reloads the tasks from storage.
        DownloadTaskRegistry.taskMap.clear();
        manager.restoreTasks();
        assertEquals("com.other", DownloadTaskRegistry.get(2).getTask().getPackageName());
        assertEquals(4, manager.registerTask(task(1, "com.game")).getStatus());
    }

    @Test
    public void registerTaskReconcilesWorkersFilesAndPackages() throws Exception {
        start();
        // External storage is reported mounted, and an unknown package with no file registers at
        // status 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(0, manager.registerTask(task(5, "com.fresh")).getStatus());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.installed";
        shadowOf(app.getPackageManager()).installPackage(info);
        DownloadTask installed = manager.registerTask(task(6, "com.installed"));
        assertEquals(5, installed.getStatus());
        // An installed package registers at status 5 with install flag 1, without any download.
        assertEquals(1, installed.getInstallFlag());

        manager.startTask(task(1, "com.game"));
        await(observer.heard("succeeded 1"));
        assertEquals(4, manager.registerTask(task(1, "com.game")).getStatus());
        file("com.game").delete();
        // Deleting the finished APK makes registerTask report status 0 and drop the task from the
        // registry.
        assertEquals(0, manager.registerTask(task(1, "com.game")).getStatus());
        assertNull(DownloadTaskRegistry.get(1));

        // a worker brought back after a restart with a stale status 2 is paused; one that is fetching is not
        DownloadTask stale = task(7, "com.game");
        stale.setStatus(2);
        DownloadTaskRegistry.register(stale);
        new File(file("com.game") + ".tmp").createNewFile();
        assertEquals(3, manager.registerTask(task(7, "com.game")).getStatus());
        server.holdAfter(1000);
        manager.startTask(task(8, "com.game"));
        await(observer.heard("progress 8"));
        assertEquals(2, manager.registerTask(task(8, "com.game")).getStatus());
        server.release();
        await(observer.heard("succeeded 8"));
    }

    @Test
    public void uninstallAndLaunchScreens() throws Exception {
        start();
        DownloadTask task = task(1, "com.game");
        manager.uninstallTask(app, task);
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // The uninstall screen is ACTION_DELETE on the package URI.
        assertEquals("package:com.game", uninstall.getDataString());

        ComponentName launcher = new ComponentName("com.game", "com.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity for the package lets openTask resolve a launch intent.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        manager.openTask(app, task);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        // A task that was never started gets its own status text.
        assertEquals("App 1 未下载", manager.getTaskStatusText(task));
    }
}
