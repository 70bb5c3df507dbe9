/*
 * Starts one download for a URL and turns its callbacks into Handler messages, so the listener and
 * callback are notified on the thread that created the task. The constructor derives a file name
 * from the URL. startDownloading passes the URL and name to the call it makes, together with an
 * anonymous callback whose four overloads post start, progress, finished and exception messages.
 * handleMessage then sends each message to a handle method that reports to the DownloadListener,
 * the DownloadStateCallback, or both.
 */
package com.evtatro.android_independent_video_sdk.data.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.util.DebugLog;

import java.io.File;

/**
 * 负责处理视频资源的下载以及保存文件路径以及相关错误处理
 */
public class DownloadTask {

    /**
     * The first four codes reach the DownloadListener, and start also reaches the callback. The
     * last three are posted only when a DownloadStateCallback is set and reach only that callback.
     */
    private final int MSG_START = 0x01;
    private final int MSG_PROGRESS = 0x02;
    private final int MSG_FINISHED = 0x03;
    private final int MSG_ERROR = 0x04;
    private final int MSG_REPEAT_DOWNLOAD = 0x05;// 正在下载
    private final int MSG_FILE_EXISTS = 0x06;// 文件已经下载完成
    private final int MSG_FAILED = 0x07;// 下载失败
    private final String TAG = DownloadTask.class.getName();
    private Context context;
    private int downloadId = -1;
    private String url = null;
    private String fileName = null;
    private DownloadListener listener;
    private DownloadStateCallback stateCallback;

    public DownloadTask(Context context, int downloadId, String url, DownloadListener listener) {
        this.context = context;
        this.downloadId = downloadId;
        this.url = url;
        this.listener = listener;
        this.fileName = extractFileName(this.url);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread constructing the task.
     * It throws if that thread has no Looper, and every handle method runs on that thread.
     */
    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START:// 下载开始
                    handleStart(msg);
                    break;
                case MSG_PROGRESS:// 下载进度更新
                    handleProgress(msg);
                    break;
                case MSG_FINISHED:// 下载完成
                    handlePathReady(msg);
                    break;
                case MSG_ERROR:
                    handleError(msg);
                    break;
                case MSG_REPEAT_DOWNLOAD:
                    handleProgressing(msg);
                    break;
                case MSG_FILE_EXISTS:
                    handleCompleted(msg);
                    break;
                case MSG_FAILED:
                    handleFail(msg);
                    break;
            }
        }

    };

    private void handleStart(Message msg) {
        if (null != stateCallback) {
            stateCallback.onStateChanged(DownloadState.Start, null);
        }
        if (null != listener) {
            listener.onStart(downloadId);
        }
    }

    private void handleProgress(Message msg) {
        // The callback stores current and all under these keys. They are passed on as total then
        // downloaded, widened from long to float by the listener's onProgress signature.
        long count = msg.getData().getLong("count");
        long current = msg.getData().getLong("current");
        if (null != listener) {
            listener.onProgress(downloadId, count, current);
        }
    }

    private void handlePathReady(Message msg) {
        if (null != listener) {
            String path = msg.getData().getString("path");
            listener.onComplete(downloadId, path);
        }
    }

    private void handleError(Message msg) {
        if (null != listener) {
            listener.onError(downloadId, msg.getData().getString("error"));
        }
    }

    private void handleProgressing(Message msg) {
        if (null != stateCallback) {
            stateCallback.onStateChanged(DownloadState.Progressing, null);
        }
    }

    private void handleCompleted(Message msg) {
        if (null != stateCallback) {
            String path = msg.getData().getString("path");
            stateCallback.onStateChanged(DownloadState.Completed, path);
        }
    }

    private void handleFail(Message msg) {
        if (null != stateCallback) {
            stateCallback.onStateChanged(DownloadState.Fail, null);
        }
    }

    private String extractFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            if (!TextUtils.isEmpty(fileName) && fileName.length() > 200) {
                fileName = fileName.substring(fileName.length() - 200);
            }
            return fileName;
        }
        return null;
    }

    /**
     * The callback is set before starting because the exception handler reads it to choose between
     * the callback-only messages and MSG_ERROR.
     */
    public void start(DownloadStateCallback stateCallback) {
        this.stateCallback = stateCallback;
        startDownloading();
    }

    public void startDownloading() {
        // An empty URL only logs, so neither the listener nor the callback is told anything.
        if (TextUtils.isEmpty(url)) {
            DebugLog.log("the video url can not be  null");
            return;
        }
        cn.domob.android.a.a.a().a(context, url, null, fileName, false, null, null, new cn.domob.android.a.c() {
            @Override
            public void a(String startUrl, String info) {
                Message message = handler.obtainMessage();
                message.what = MSG_START;
                handler.sendMessage(message);
            }

            @Override
            public void a(long current, long all) {
                Message message = handler.obtainMessage();
                message.what = MSG_PROGRESS;
                Bundle bundle = new Bundle();
                bundle.putLong("current", current);
                bundle.putLong("count", all);
                message.setData(bundle);
                handler.sendMessage(message);
            }

            // handlePathReady reads the path entry; no handler reads the url entry.
            @Override
            public void a(String url, String adMd5, String adSource, File apkFile) {
                Message message = handler.obtainMessage();
                message.what = MSG_FINISHED;
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("path", apkFile.getPath());
                message.setData(bundle);
                handler.sendMessage(message);
            }

            // The url, optional path and error text are bundled for every exception. With a
            // callback set, the exception kind picks the repeat, file-exists or failed message and
            // the listener gets no error. Without one, every exception becomes MSG_ERROR for the
            // listener.
            @Override
            public void a(cn.domob.android.a.b downloadException) {
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("url", downloadException.e());
                // Without a file there is no path entry, so handleCompleted then reports a null
                // path.
                if (null != downloadException.d()) {
                    bundle.putString("path", downloadException.d().getPath());
                }
                bundle.putString("error", downloadException.c());
                message.setData(bundle);
                if (null != stateCallback) {
                    if (downloadException.a() == cn.domob.android.a.b.a.REPEAT_DOWNLOAD) {
                        message.what = MSG_REPEAT_DOWNLOAD;
                    } else if (downloadException.a() == cn.domob.android.a.b.a.DOWNLOADFILE_EXISTING) {
                        message.what = MSG_FILE_EXISTS;
                    } else {
                        message.what = MSG_FAILED;
                    }
                } else {
                    message.what = MSG_ERROR;
                }
                handler.sendMessage(message);
            }
        });

    }
}
