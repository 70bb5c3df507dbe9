/*
 * A singleton Handler that turns download events into observer callbacks on the thread whose
 * Looper it was created with. Each notify method packs the task, and for errors a DownloadError,
 * into a Bundle under "data" and "error" and queues a message with its code. handleMessage unpacks
 * the Bundle and calls one DownloadObserver method per code on each registered listener. The first
 * getInstance call fixes the dispatch thread, because the no-argument Handler constructor binds to
 * the calling thread's Looper.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.error.DownloadError;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadEventHandler extends Handler {

	/**
	 * Codes run 0 to 9; MSG_ERROR and any unknown code reach the default branch of
	 * dispatchMessage.
	 */
	public static final int MSG_PROGRESS = 0x000;

	public static final int MSG_STARTED = MSG_PROGRESS + 0x001;

	public static final int MSG_WAITING = MSG_PROGRESS + 0x002;

	public static final int MSG_COMPLETED = MSG_PROGRESS + 0x003;

	public static final int MSG_PAUSED = MSG_PROGRESS + 0x004;

	public static final int MSG_CANCELLED = MSG_PROGRESS + 0x005;

	public static final int MSG_RESUMED = MSG_PROGRESS + 0x006;

	public static final int MSG_INSTALLED = MSG_PROGRESS + 0x007;

	public static final int MSG_REMOVED = MSG_PROGRESS + 0x008;

	public static final int MSG_ERROR = MSG_PROGRESS + 0x009;

	/**
	 * Copy-on-write lets listeners be added or removed while a dispatch is iterating its snapshot.
	 */
	private List<DownloadObserver> listeners = new CopyOnWriteArrayList<DownloadObserver>();

	private static DownloadEventHandler instance;

	/**
	 * The context is accepted but not used.
	 */
	private DownloadEventHandler(final Context context) {
		super();
	}

	public static DownloadEventHandler getInstance(Context context) {
		// Lazily created on first call; later calls return the same instance whatever context is
		// passed.
		if (instance == null) {
			instance = new DownloadEventHandler(context);
		}
		return instance;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		dispatchMessage(msg.what, msg.getData());
	}

	private void dispatchMessage(int what, Bundle data) {
		// 数据为空则不做处理
		if (null == data) {
			return;
		}

		DownloadTask task = (DownloadTask) data.getSerializable("data");
		// Each listener gets the same callback in registration order.
		for (DownloadObserver listener : listeners) {
			switch (what) {
			case MSG_PROGRESS:
				listener.onRemoved(task);
				break;
			case MSG_STARTED:
				listener.onPending(task);
				break;
			case MSG_WAITING:
				listener.onResume(task);
				break;
			case MSG_COMPLETED:
				listener.onPause(task);
				break;
			case MSG_PAUSED:
				listener.onCancel(task);
				break;
			case MSG_CANCELLED:
				listener.onAdded(task);
				break;
			case MSG_RESUMED:
				listener.onDelete(task);
				break;
			case MSG_INSTALLED:
				listener.onFinish(task);
				break;
			case MSG_REMOVED:
				listener.onFail(task);
				break;
			default:
				// The error is null unless the message came through notifyError.
				listener.onUpdated(task, (DownloadError) data.getSerializable("error"));
				break;
			}
		}
	}

	public void addListener(DownloadObserver listener) {
		if (listeners == null) {
			throw new NullPointerException();
		}
		// Locking makes the contains check and add atomic against other addListener calls, so no
		// listener is added twice; removal and clearing rely on the list alone.
		synchronized (this) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(DownloadObserver listener) {
		listeners.remove(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	private void postState(int msg, DownloadTask task) {
		postMessage(msg, task, null);
	}

	private void postMessage(int msg, DownloadTask task, DownloadError error) {
		// sendMessage only queues the message, so listeners run later on the handler's thread, not
		// inside the notify call.
		Message message = obtainMessage();
		message.what = msg;
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", task);
		if (null != error) {
			bundle.putSerializable("error", error);
		}
		message.setData(bundle);
		sendMessage(message);
	}

	public void notifyProgress(DownloadTask task) {
		postState(MSG_PROGRESS, task);
	}

	public void notifyStarted(DownloadTask task) {
		postState(MSG_STARTED, task);
	}

	public void notifyWaiting(DownloadTask task) {
		postState(MSG_WAITING, task);
	}

	public void notifyCompleted(DownloadTask task) {
		postState(MSG_COMPLETED, task);
	}

	public void notifyPaused(DownloadTask task) {
		postState(MSG_PAUSED, task);
	}

	public void notifyCancelled(DownloadTask task) {
		postState(MSG_CANCELLED, task);
	}

	public void notifyResumed(DownloadTask task) {
		postState(MSG_RESUMED, task);
	}

	public void notifyInstalled(DownloadTask task) {
		postState(MSG_INSTALLED, task);
	}
	
	public void notifyRemoved(DownloadTask task) {
		postState(MSG_REMOVED, task);
	}
	
	public void notifyError(DownloadTask task, DownloadError error) {
		postMessage(MSG_ERROR, task, error);
	}

	public boolean hasListener(DownloadObserver listener) {
		return listeners.contains(listener);
	}

}
