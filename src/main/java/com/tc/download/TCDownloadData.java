/*
 * Manages a set of TCDownloadTask instances as one download unit. It runs the tasks one at a time:
 * each task's completion callback comes back to onTCDownloadDone, which starts the next task
 * needing data. When nothing is left to fetch and some task is waiting, the outer listener is told
 * the unit is ready, and doUnzip unpacks in the background. The owning TCDownloadService decides
 * when a unit may run, so start only marks the unit as queued. The expected order is the
 * constructor, then init, then start.
 */
package com.tc.download;

import android.os.AsyncTask;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.download.TCDownloadTask.OnTCDownloadDoneListener;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class TCDownloadData implements OnTCDownloadDoneListener {

	/**
	 * The existence of this folder under localDataRoot marks the unit as queued, as isWaiting
	 * shows. start creates it; stop, resetDownloadData and doUnzip delete it.
	 */
	protected static final String CACHE_DIR = "Cache/";

	protected String localDataRoot;

	private TCDownloadService tcDownloadService;

	private ArrayList<TCDownloadTask> tcDownloadTasks;
	
	/**
	 * Persisted in the FIRST_SIZE file so the reference size outlives the process.
	 */
	private long firstSize;				//第一次传输的大小
	
	private boolean isUnzipping;		//所有数据是否都下载完毕，正在解压

	private boolean isPaused;				//整体是否停止下载

	private OnTCDownloadDoneListener onTCDownloadDoneListener;
	
	private static final String FIRST_SIZE = "firstSize"; 

	public TCDownloadData(String localDataRoot,
			TCDownloadService tcDownloadService) {
		this.localDataRoot = localDataRoot;
		this.tcDownloadService = tcDownloadService;
		// A new unit starts paused, so the service's scheduler ignores it until start is called.
		this.isPaused = true;
		this.isUnzipping = false;
	}
	
	/**
	 * 初始化各个下载任务
	 * @param tcDownloadTasks
	 * @param onTCDownloadDoneListener
	 */
	public void init(ArrayList<TCDownloadTask> tcDownloadTasks,
			OnTCDownloadDoneListener onTCDownloadDoneListener) {
		this.tcDownloadTasks = tcDownloadTasks;
		this.onTCDownloadDoneListener = onTCDownloadDoneListener;
		
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				// Every task reports back to this unit, so one finished task triggers the next.
				tcDownloadTask.setOnTaskDoneListener(this);
			}
		}
		
		// If the stored text is not a number, firstSize becomes 0 and falls back to the current
		// getTotalSize.
		try {
			firstSize = Long.parseLong(TCUtil.file2String(localDataRoot + FIRST_SIZE));
		} catch (NumberFormatException e) {
			firstSize = 0;
		}
		if (firstSize == 0) {
			firstSize = this.getTotalSize();
		}
	}

	public TCDownloadService getTCDownloadService() {
		return tcDownloadService;
	}
	
	public long getFirstSize() {
		return firstSize;
	}

	/**
	 * 所有的下载任务都已完成
	 * @return
	 */
	public boolean isDownloaded() {
		// Returns true for a null or empty task list.
		boolean result = true;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result &= tcDownloadTask.isDownloaded();
			}
		}
		return result;
	}

	/**
	 * 是否有下载任务正在进行中
	 * @return
	 */
	public boolean isDownloading() {
		boolean result = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result |= tcDownloadTask.isDownloading;
			}
		}
		return result;
	}

	public boolean isPaused() {
		return isPaused;
	}
	
	public boolean isUnzipping() {
		return isUnzipping;
	}
	
	public boolean isWaiting() {
		return !isPaused && TCUtil.isDirExist(this.localDataRoot + CACHE_DIR);
	}

	/**
	 * 是否有更新
	 * @return
	 */
	public boolean hasUpdate() {
		boolean result = false;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				result |= tcDownloadTask.hasUpdate();
			}
		}
		return result;
	}

	/**
	 * 获取已下载的字节数
	 * @return
	 */
	public long getDownloadedSize() {
		long size = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				size += tcDownloadTask.downloadedSize;
			}
		}
		return size;
	}

	/**
	 * 获取总字节数
	 * @return
	 */
	public long getTotalSize() {
		// Counts only tasks that are missing or outdated. For example, with one 100-byte task up
		// to date and a 50-byte task missing, the result is 50. When nothing needs downloading, it
		// falls back to the full 150.
		long size = 0, allSize = 0;
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				if (!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate()) {
					size += tcDownloadTask.totalSize;
				}
				allSize += tcDownloadTask.totalSize;
			}
		}
		if (size == 0) {
			size = allSize;
		}
		return size;
	}

	/**
	 * 开始下载
	 */
	public void start() {
		this.isPaused = false;
		// Does not download here. It creates the cache folder so isWaiting turns true, and the
		// service then calls startDownloadTasks if a slot is free.
		if (!isDownloading() && !isUnzipping) {
			this.addIn();
			tcDownloadService.makeLimitedTaskDowning();
		}
	}
	
	private void addIn() {
		TCUtil.mkDir(localDataRoot + CACHE_DIR);
	}

	void startDownloadTasks() {
		if (!isDownloading() && !isUnzipping && tcDownloadTasks != null) {
			doDownloadTasks();
		}
	}

	@Override
	public void onTCDownloadDone(boolean isOK) {
		// A failed task pauses the whole unit and frees its slot in the service. A successful one
		// moves on to the next task.
		if (isOK) {
			doDownloadTasks();
		} else {
			setAllDone();
		}
	}

	/**
	 * 多个task依次完成下载
	 */
	private void doDownloadTasks() {

		// The flag ends true only when no task is running or needs starting and at least one task
		// was seen waiting to unzip. A running task, or the first task that needs data, stops the
		// scan.
		boolean isAllWaiting4Unzip = false;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.isDownloading) {
				isAllWaiting4Unzip = false;
				break;
			} else if ((!tcDownloadTask.isDownloaded() || tcDownloadTask.hasUpdate())
					&& !tcDownloadTask.isWaiting4Unzip) {
				isAllWaiting4Unzip = false;
				tcDownloadTask.startDownloadTask();
				break;
			} else if (tcDownloadTask.isWaiting4Unzip) {
				isAllWaiting4Unzip = true;
			}
		}
		this.isUnzipping = isAllWaiting4Unzip;
		if (isUnzipping && this.onTCDownloadDoneListener != null) {
			this.onTCDownloadDoneListener.onTCDownloadDone(true);
		}
	}
	
	/**
	 * 外部调用解压缩本地个所有数据
	 */
	public void doUnzip(final TCStatusListener tcStatusListener) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// initTCDownloadTask re-reads the timestamp that unzip wrote, so the task counts
				// as downloaded afterwards.
				for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
					if (tcDownloadTask.isWaiting4Unzip) {
						tcDownloadTask.unzip();
						tcDownloadTask.initTCDownloadTask();
					}
				}
				TCUtil.deleteDir(localDataRoot + CACHE_DIR);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread. It records the size once, after the first complete
				// install, if init found none.
				if (firstSize == 0) {
					firstSize = getTotalSize();
					TCUtil.deleteFile(localDataRoot + FIRST_SIZE);
					TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(firstSize).getBytes()), localDataRoot + FIRST_SIZE);
				}
				
				isUnzipping = false;
				// Pauses the unit and lets the service fill the freed slot with another waiting
				// unit.
				setAllDone();
				if (tcStatusListener != null) {
					tcStatusListener.onTCStatus(true, null);
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * 删除下载数据
	 */
	public void resetDownloadData() {
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			tcDownloadTask.stopDownloadTask();
			// Stopping first makes mCancel delete the partial cache file. resetDownloaddata then
			// re-reads the task's state.
			tcDownloadTask.resetDownloaddata();
		}
		TCUtil.deleteDir(this.localDataRoot + CACHE_DIR);
		isUnzipping = false;
		setAllDone();
	}

	public void setAllDone() {
		this.isPaused = true;
		tcDownloadService.makeLimitedTaskDowning();
	}

	/**
	 * 删除文件并清空DownloadTask中的信息
	 */
	public void delete() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.stopDownloadTask();
			}
		}
		// Removes the whole data root, timestamps included. updateLocalData then re-reads each
		// task from the files that remain.
		TCUtil.deleteDir(localDataRoot);
		this.updateLocalData();
		this.isPaused = true;
	}
	
	public void updateLocalData() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.initTCDownloadTask();
			}
		}
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask TCDownloadTask : tcDownloadTasks) {
				TCDownloadTask.stopDownloadTask();
			}
			// Deleting the cache folder makes isWaiting false, so the service will not restart
			// this unit.
			TCUtil.deleteDir(localDataRoot + CACHE_DIR);
		}
		this.isPaused = true;
		this.tcDownloadService.makeLimitedTaskDowning();
	}

	public void release() {
		if (tcDownloadTasks != null) {
			for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
				tcDownloadTask.release();
			}
			tcDownloadTasks.clear();
		}
		// After release the unit cannot call back into the service.
		tcDownloadService = null;
		this.isPaused = true;
	}

	/**
	 * Returns the highest target version among the tasks, or 0 if there are none.
	 */
	protected int getLatestTime() {
		int latest = 0;
		for (TCDownloadTask tcDownloadTask : tcDownloadTasks) {
			if (tcDownloadTask.getUpgradeTo() > latest) {
				latest = tcDownloadTask.getUpgradeTo();
			}
		}
		return latest;
	}

}
