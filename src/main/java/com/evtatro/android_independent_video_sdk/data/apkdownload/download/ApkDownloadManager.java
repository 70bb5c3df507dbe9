/*
 * Tracks APK download tasks and moves them through numeric status codes, keeping each task's
 * DownloadWorker in the static DownloadTaskRegistry under the task id. Progress also lives in
 * DownloadDao rows and in the temp and final files on disk. Starting, resuming, pausing and
 * cancelling go through the registry's workers. refreshState compares a task's registry status
 * with its files and installed package, and rewrites or drops stale entries. restoreTasks refills
 * the registry from the DAO, getSortedDownloads lists registry tasks newest tag first, and the
 * install, uninstall and launch calls fire system intents.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.bean.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDao;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadObserver;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadFileUtils;
import com.evtatro.android_independent_video_sdk.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件描述：下载管理类
 */
public class ApkDownloadManager {

	private Context context;

	private DownloadBroadcastReceiver receiver;	//广播接受者

	private DownloadDao dao;					//数据库操作类

	/**
	 * Receives onResume from startTask and onAdded from cancel, and is handed to every worker this
	 * class creates.
	 */
	private DownloadObserver   listener;	    //下载状态变更监听接口
	
	/**
	 * Holds only the result of the last getDownloads scan; no other method reads it.
	 */
	private ArrayList<DownloadTask> tasks;      //任务列表


	public ApkDownloadManager(Context context, DownloadObserver listener) {
		this.context = context;
		dao = new DownloadDao(context);
		this.listener=listener;
	}

	// 设置下载任务的最大并行数量
	public void setMaxConcurrent(int maxConcurrent) {
		// DownloadConfig is static, so this limit applies to every manager instance; refreshState
		// compares it with the registry's running count.
		DownloadConfig.maxConcurrent=maxConcurrent;
	}

	public void setSaveDir(String saveDir) {
		DownloadConfig.saveDir=saveDir;
	}

	// 获取下载列表
	public ArrayList<DownloadTask> getDownloads() {
		tasks = DownloadFileUtils.scanTasks(context);
		return tasks;
	}

	// 刷新下载状态
	public DownloadTask refreshState(DownloadTask downloadTask) {
		try {

			// Final file path; the in-progress file is this path plus DownloadConfig.tempSuffix.
			String filePath = DownloadFileUtils.getFilePath(context, downloadTask);

			DownloadWorker worker = DownloadTaskRegistry.get(downloadTask.getId());

			boolean fileExist = false;
			int status = 0;

			if (worker != null) {
				DownloadTask workerTask = worker.getTask();
				// Callers must handle null here, the only case where refreshState does not return
				// the task.
				if (workerTask == null) {
					return null;
				} else {
					status = workerTask.getStatus();

					// Status 0 returns at once, with no file or DAO checks.
					if (status == 0) {
						return downloadTask;
				    } else if (status == 2 || status == 3 || status == 1 || status == 8) {

						boolean markPaused = false;
						if (status == 1) {
							// 等待中且并行数量未满，则标记为暂停
							if (DownloadTaskRegistry.runningCount() < DownloadConfig.maxConcurrent) {
								markPaused = true;
							}
						} else if (status == 2) {
							// A status 2 worker that has stopped, such as one restored from the
							// DAO after a restart, is stale and is rewritten to status 3.
							if (worker.stopped) {
								markPaused = true;
							}
						}
						// The rewrite goes to both the registry and the DAO so later reads agree.
						if (markPaused) {
							// 更新状态
							status = 3;
							downloadTask.setStatus(3);
							DownloadTaskRegistry.updateTask(downloadTask);
							dao.update(downloadTask);
						}
						// Downloaded size comes from the temp file's length; if the temp file is
						// gone the size is reset to 0 and the task returns early, skipping the
						// removal below.
						fileExist = DownloadFileUtils.exists(filePath + DownloadConfig.tempSuffix);
						if (!fileExist) {
							downloadTask.setStatus(status);
							downloadTask.setDownloadedSize(0L);
							return downloadTask;
						}
						downloadTask.setDownloadedSize(DownloadFileUtils.fileLength(filePath + DownloadConfig.tempSuffix));
					} else if (status == 4) {
						fileExist = DownloadFileUtils.exists(filePath);
					} else if (status == 5) {
						// getPackageInfo throws when the package is not installed, leaving
						// fileExist false so the entry is removed below.
						PackageManager pm = context.getPackageManager();
						try {
							PackageInfo info = pm.getPackageInfo(downloadTask.getPackageName(), 0);
							if (info != null) {
								fileExist = true;
							}
						} catch (Exception e) {

						}
					}
				}
				// 文件不存在，则去除标记
				if (!fileExist && DownloadFileUtils.isStorageAvailable()) {
					dao.deleteById(downloadTask.getId());
					DownloadTaskRegistry.remove(downloadTask.getId());
					downloadTask.setStatus(0);
					return downloadTask;
				}
				downloadTask.setStatus(status);
			} else {
				// With no worker, a package known to the package manager marks the task installed
				// (flag 1, status 5); otherwise the task returns unchanged.
				try {
					context.getPackageManager().getApplicationInfo(downloadTask.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
					downloadTask.setInstallFlag(1);
					downloadTask.setStatus(5);
				} catch (PackageManager.NameNotFoundException e) {

				}
			}
			return downloadTask;
		} catch (Exception e) {
		}
		// Any exception returns the task with whatever changes were already made.
		return downloadTask;

	}


	public void startTask(DownloadTask task, boolean resume) {
		Logger.e("--excuteDownload--------download");
		// Status 6 is set by redownload; it bumps the version before the status is overwritten
		// with 1.
		if (task.getStatus() == 6) {
			task.setVersion(1);
		}
		task.setStatus(1);
		// The listener hears the status 1 change before any worker exists.
		listener.onResume(task);
		DownloadWorker worker = DownloadTaskRegistry.get(task.getId());
		// A registered worker with resume false does nothing beyond the status change; resume true
		// requires a registered worker, since its tag is read below.
		if (worker == null || resume) {
			if (!resume) {
				// A fresh tag is the current time in milliseconds, which getSortedDownloads sorts
				// on; a resumed task keeps its old tag.
				task.setTag(String.valueOf(System.currentTimeMillis()));
			} else {
				task.setTag(worker.getTask().getTag());
			}
			if (worker == null) {
				worker = new DownloadWorker(task, context, listener);
			}
			worker.setTask(task);
			if (resume) {
				DownloadTaskRegistry.updateTask(task);
			} else {
				DownloadTaskRegistry.put(task.getId(), worker);
			}
			// A worker that fails to start stays registered but is marked stopped, which
			// refreshState treats as stale.
			if (!worker.start(resume)) {
				worker.stopped = true;
				worker.abort();
			}
		}
	}

	public void download(DownloadTask task) {
		startTask(task, false);
	}

	/**
	 * 重新下载
	 */
	public void redownload(DownloadTask task) {
		// Every registry entry and DAO row for the package is dropped first, so startTask finds no
		// worker and builds a new one.
		DownloadTaskRegistry.removeByPackage(task.getPackageName());
		dao.deleteByPackageName(task.getPackageName());
		task.setStatus(6);
		startTask(task, false);
	}

	public void pause(DownloadTask task) {
		DownloadWorker worker = DownloadTaskRegistry.get(task.getId());
		if (worker != null) {
			// Tasks with no registered worker are ignored.
			worker.pause();
		}
	}

	/**
	 * 继续下载; a task with no registered worker starts afresh.
	 */
	public void resume(DownloadTask task) {
		// Resumes the existing worker when one is registered, otherwise starts like download.
		startTask(task, DownloadTaskRegistry.get(task.getId()) != null);
	}

	public void cancel(DownloadTask task) {
		try {
			DownloadWorker worker = DownloadTaskRegistry.get(task.getId());
			if (worker != null) {
				DownloadTask workerTask = worker.getTask();
				// The worker's status decides between stopping the worker and deleting files; the
				// passed task's status picks which file is deleted.
				if (workerTask.getStatus() == 2) {
					worker.stop();
				} else {
					String temp = DownloadFileUtils.getFilePath(context, task) + DownloadConfig.tempSuffix;
					if (task.getStatus() == 4) {
						// Status 4 deletes the final file instead of the temp file.
						temp = DownloadFileUtils.getFilePath(context, task);
					}
					DownloadFileUtils.delete(temp);
					// 更新状态
					task.setStatus(0);
					task.setDownloadedSize(0L);
					dao.deleteById(task.getId());
					listener.onAdded(task);
				}
				// Both branches drop the registry entry; exceptions are swallowed.
				DownloadTaskRegistry.remove(task.getId());
			}
		} catch (Exception e) {
		}

	}

	public void uninstall(Context context,DownloadTask task) {
		Uri packageURI = Uri.parse("package:" + task.getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}

	/**
	 * 安装APK
	 * 
	 * @param context
	 *            上下文
	 * @param task
	 *            下载任务
	 */
	public void installApk(Context context, DownloadTask task) {
		try {
			// Any existing files for this package set the version to 1 and persist it before
			// installing.
			if (DownloadFileUtils.countPackageFiles(context, task.getPackageName()) > 0) {
				task.setVersion(1);
				dao.update(task);
			}
			String filePath = DownloadFileUtils.getFilePath(context, task);

			File file = new File(filePath);

			if (!file.exists()) {
				Toast.makeText(context, "找不到下载文件,请检查存储卡是否存在!!", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			//安装apk
			installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Needed because the context may not be an Activity.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(installIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * 启动应用
	 * 
	 * @param context
	 *            上下文
	 * @param downloadTask
	 *            下载任务
	 */
	public void launchApp(Context context, DownloadTask downloadTask) {
		// Returns null when the package has no launcher activity, in which case nothing starts.
		Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(downloadTask.getPackageName());
		if (startIntent != null) {
			// 为Intent设置类别属性
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(startIntent);
		}
	}

	public void onInstalled(Context context, DownloadTask downloadTask) {
	}

	public void pauseAll() {
		for (DownloadWorker worker : DownloadTaskRegistry.taskMap.values()) {
			worker.pause();
		}
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	public void restoreTasks() {
		List<DownloadTask> list = dao.getAll();
		for (DownloadTask task : list) {
			// Each stored task gets a new worker in the registry; refreshState later reconciles
			// these restored entries.
			DownloadTaskRegistry.put(task.getId(), new DownloadWorker(task, context, listener));
		}
	}

	public ArrayList<DownloadTask> getSortedDownloads() {
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		for (DownloadWorker worker : DownloadTaskRegistry.taskMap.values()) {
			list.add(worker.getTask());
		}

		Collections.sort(list, new Comparator<DownloadTask>() {
			@Override
			public int compare(DownloadTask lhs, DownloadTask rhs) {
				if (lhs.getTag() != null && rhs.getTag() != null) {
					// Tags compare as strings, descending: equal-length millisecond tags "1500"
					// and "1200" put "1500" first. A null tag compares as equal.
					return rhs.getTag().compareTo(lhs.getTag());
				} else {
					return 0;
				}
			}
		});
		return list;
	}

	public void destroy() {
		try {
			// If pauseAll throws, unregisterReceiver is skipped; every exception is swallowed.
			pauseAll();
			unregisterReceiver();
		} catch (Exception e) {
		}

	}

}
