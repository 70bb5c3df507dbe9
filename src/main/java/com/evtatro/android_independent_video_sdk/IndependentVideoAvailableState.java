/*
 * Two states, Available and Unavailable, with no data attached.
 */
package com.evtatro.android_independent_video_sdk;

/*
* 视频是否可播放
* */
public enum IndependentVideoAvailableState {
    Available,
    Unavailable
}
