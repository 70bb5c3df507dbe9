/*
 * Resets all static SDK state before each test and gives subclasses a local HTTP server plus
 * helpers for network type, waiting and test data. setUpSdk uses reflection to null out the static
 * instance field of each singleton class and resets the download registry and config by hand. Only
 * after that does it point the new ReportManager at the server's /report path. await and settle
 * drive Robolectric's main looper, so callbacks that background download threads post to it
 * actually run. bytes makes repeatable file content, so a download can be compared byte for byte
 * with what was served.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.ApkDownloadHelper;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadEventHandler;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadTaskRegistry;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.database.AdCacheDatabase;
import com.evtatro.android_independent_video_sdk.data.prefs.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import adserver.AdServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new Application, fresh SDK singletons and a running ad server stand-in for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected AdServerStandIn server;

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Two different classes are named DownloadManager, in two packages, so both are written
        // out in full.
        for (Class<?> type : new Class<?>[] { AdCacheDatabase.class, ApkDownloadHelper.class, PrefsStore.class,
                ReportManager.class, DownloadEventHandler.class,
                com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager.class,
                com.evtatro.android_independent_video_sdk.data.downloader.DownloadManager.class }) {
            // Each class listed must have a static field named exactly "instance". If one is
            // renamed, getDeclaredField throws and every test fails in setup. Setting it to null
            // drops the object the previous test created.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // These statics are not singletons, so the reflection loop does not reach them; they are
        // set back to fixed values here.
        DownloadTaskRegistry.taskMap.clear();
        DownloadConfig.maxConcurrent = 3;
        DownloadConfig.saveDir = null;
        server = new AdServerStandIn();
        // This must run after the reset, so the report url goes to the ReportManager built for
        // this test, not a discarded one.
        ReportManager.getInstance(app).setReportUrl(server.url("/report"));
    }

    @After
    public void stopServer() {
        // stop also releases any response paused by holdAfter, so no handler thread stays blocked
        // after the test.
        server.stop();
    }

    protected void setWifi(boolean wifi) {
        // Robolectric's shadow replaces the active network, so SDK code that asks
        // ConnectivityManager sees a connected Wi-Fi or mobile network.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run posted work by itself. Idling it each pass
            // runs the callbacks that download threads posted, before the condition is checked.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // A timeout fails the test with an AssertionError. An exception thrown by the condition
        // ends the wait at once.
        fail("timed out");
    }

    /** Gives background work time to finish, then runs what it posted. */
    protected void settle() throws Exception {
        // There is no condition to wait for, so it sleeps a fixed time. It is used to check that
        // something did not happen.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
    }

    protected static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // For example, i = 0 gives 7, i = 1 gives 38, and i = 9 gives 286, which wraps to 30.
            // The pattern repeats only every 256 bytes, so shifted or cut data fails the compare.
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }
}
