/*
 * Keeps one process-wide instance whose single-thread executor queues every HTTP GET, so requests
 * leave in the order they are made and never block the caller. The four event methods share
 * report, which fills the event, id and tr parameters and passes them, with the stored report
 * address, to sendReport; trackings can call sendReport directly with their own address.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends trackings and the SDK's own reports as GET requests, one at a time and in order, off the
 * main thread. The reports go to the address that the SDK's caller gives with setReportUrl, with
 * the event, the ad's id and its tracking value as parameters.
 */
public class ReportManager {

    private static ReportManager instance;
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String reportUrl;

    /**
     * The context is not used; synchronization keeps two first callers from making two instances.
     */
    public static synchronized ReportManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void reportAppDownloadFail(String id, String tracking) {
        report("download_fail", id, tracking);
    }

    public void reportAppDownloadSuccess(String id, String tracking) {
        report("download_success", id, tracking);
    }

    public void reportAppInstall(String id, String tracking) {
        report("install", id, tracking);
    }

    public void reportAppOpen(String id, String tracking) {
        report("open", id, tracking);
    }

    /**
     * HashMap keeps no order, so the three parameters may appear in the query in any order; a null
     * id or tracking is sent as the text null.
     */
    private void report(String event, String id, String tracking) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("event", event);
        params.put("id", id);
        params.put("tr", tracking);
        sendReport(reportUrl, params);
    }

    /** params, when given, are added to the url's query. */
    public void sendReport(String url, Map<String, String> params) {
        // Reports made before setReportUrl, or with an empty address, are logged and dropped,
        // never queued.
        if (TextUtils.isEmpty(url)) {
            Logger.e("----->ReportManager", "no address to report " + params + " to");
            return;
        }
        final StringBuilder address = new StringBuilder(url);
        if (params != null) {
            try {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // The first parameter opens the query and later ones join it: "/t" with a=b
                    // becomes "/t?a=b", and "/t?x=1" becomes "/t?x=1&a=b".
                    address.append(address.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address.toString()).openConnection();
                    // getResponseCode sends the request and waits for the reply; the body is never
                    // read, and a failure is only logged, with no retry.
                    Logger.e("----->ReportManager", address + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Logger.e("----->ReportManager", "report failed: " + address + " " + e);
                }
            }
        });
    }
}
