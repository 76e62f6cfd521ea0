/*
 * Base Android service that owns the download units, keyed by integer, and limits how many run at
 * once. Each unit calls makeLimitedTaskDowning when it starts, stops or finishes. The method
 * counts units that are downloading or unzipping, then starts queued, unpaused units until the
 * limit is reached. isRunning blocks scheduling once the service is destroyed. The map is filled
 * outside this class.
 */
package com.tc.download;

import com.tc.TCService;

import java.util.HashMap;
import java.util.Map;

public abstract class TCDownloadService extends TCService {

	/**
	 * This class never creates the map, so it must be assigned before any unit triggers
	 * scheduling.
	 */
	public HashMap<Integer, TCDownloadData> downloadDataHashMap;
	
	/**
	 * 限制同时进行下载的 列表数量
	 */
	private static final int DOWNLOAD_NUM_LIMITED = 3;
	
	private boolean isRunning;
	
	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
	}
	
	/**
	 * 启动DOWNLOAD_NUM_LIMITED个下载进程
	 */
	protected void makeLimitedTaskDowning() {
		// For example, with 2 units active and 4 queued, only the first queued unit found in map
		// order is started.
		if (isRunning) {
			int ingCount = 0;
			for(Map.Entry<Integer, TCDownloadData> entry : this.downloadDataHashMap.entrySet()) {
				if (entry.getValue().isDownloading() || entry.getValue().isUnzipping()) {
					++ingCount;	
				}
			}
			if (ingCount < DOWNLOAD_NUM_LIMITED) {
				for(Map.Entry<Integer, TCDownloadData> entry : this.downloadDataHashMap.entrySet()) {
					if (!(entry.getValue().isDownloading() || entry.getValue().isUnzipping()) 
							&& !entry.getValue().isPaused()
							&& entry.getValue().isWaiting()) {
						entry.getValue().startDownloadTasks();
						++ingCount;
						if (ingCount == DOWNLOAD_NUM_LIMITED) {
							break;
						}
					}
				}
			}
		}
	}
	
	private void clearTCDownloadDatas() {
		for(Map.Entry<Integer, TCDownloadData> entry : downloadDataHashMap.entrySet()) {
			entry.getValue().release();
			// Each unit is released before its map entry is nulled and the map is cleared.
			entry.setValue(null);
		}
		downloadDataHashMap.clear();
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;
		clearTCDownloadDatas();
		System.out.println("===========download_serveice destroyed");
		super.onDestroy();
	}
}
