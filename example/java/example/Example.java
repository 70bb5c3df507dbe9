package example;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evtatro.android_independent_video_sdk.IndependentService;
import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.ApkDownloadHelper;
import com.evtatro.android_independent_video_sdk.data.database.AdCacheDatabase;
import com.evtatro.android_independent_video_sdk.model.AdUnit;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import adserver.AdServerStandIn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric plays the host and this class the app that embeds the SDK: an ad is clicked on
 * wifi, its APK downloads from the ad server stand-in, the app gets installed, and what the
 * stand-in received is printed. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = new AdServerStandIn();
        // Registers a 200000-byte body as the APK that the ad's download address below points to.
        server.serve("/apk/com.example.game.apk", new byte[200000]);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_WIFI network, so DownloadFileUtils.getNetworkType returns "wifi" for
        // this app.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // the embedding app: the report address, the download service, an ad from the ad server
        ReportManager.getInstance(app).setReportUrl(server.url("/report"));
        // Only onCreate is driven; the service is created but not started with an intent.
        Robolectric.buildService(IndependentService.class).create();
        AdUnit unit = AdUnit.parse("{\"orid\":\"r1\",\"sid\":\"site\",\"videos\":[{\"adid\":\"ad-1\",\"id\":\"item-1\",\"cid\":42,"
                + "\"tr\":\"tracking-1\",\"detail\":\"A game\",\"app_name\":\"Example Game\",\"pkg_name\":\"com.example.game\","
                + "\"download_trackings\":{\"start\":[\"" + server.url("/track/start") + "\"],"
                + "\"finish\":[\"" + server.url("/track/finish") + "\"]}}]}");
        VideoAdModel ad = unit.videos.get(0);
        ad.reservedStr3 = "7";
        // Points the ad's reservedStr6 at the APK registered above.
        ad.reservedStr6 = server.url("/apk/com.example.game.apk");
        AdCacheDatabase.getInstance(app).saveAd(ad);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApkDownloadHelper.getInstance(activity).onAdClick(ad);
        // Waits at most 500 passes of 10 ms, about five seconds, for the finish tracking to
        // arrive, idling the main looper each pass so posted download events run.
        for (int i = 0; i < 500 && !server.requests().toString().contains("/track/finish"); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Robolectric records started activities instead of showing them; this prints the next
        // one, or null if none was started.
        System.out.println("install screen: " + shadowOf(app).getNextStartedActivity());

        // Stands in for the system's package-added broadcast that follows an install of the game's
        // package.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        // A shorter wait, about one second, for a request that carries event=install.
        for (int i = 0; i < 100 && !server.requests().toString().contains("event=install"); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("the ad server stand-in received:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
