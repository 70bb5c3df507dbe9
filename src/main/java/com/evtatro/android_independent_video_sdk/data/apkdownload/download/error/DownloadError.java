/*
 * Immutable message holder whose toString puts "DownloadError: " before the text given.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.error;

import java.io.Serializable;

/**
 * What went wrong with a download.
 */
public class DownloadError implements Serializable {

    private final String message;

    public DownloadError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DownloadError: " + message;
    }
}
