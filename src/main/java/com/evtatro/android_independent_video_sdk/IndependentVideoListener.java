/*
 * Callbacks for a video ad's loading, presentation, playback, closing and availability, with
 * errors passed as strings.
 */
package com.evtatro.android_independent_video_sdk;

/*
* 视频回调
* */
public interface IndependentVideoListener {
    void videoDidStartLoad();
    void videoDidFinishLoad(boolean success);
    void videoDidLoadError(String error);
    void videoDidClosed();
    void videoCompletePlay();
    void videoPlayError(String error);
    void videoWillPresent();
    void videoVailable(IndependentVideoAvailableState state);
}
