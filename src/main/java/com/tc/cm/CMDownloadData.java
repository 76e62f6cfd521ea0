/*
 * Describes one metro's data package and drives its download through a single task. The task
 * fetches the incremental package once data is on disk and the full package otherwise, and
 * getTotalSize follows the same choice. When the download ends, the data is unzipped and the
 * current metro refreshed if the chosen size is non-zero. Otherwise the list is refreshed, the
 * data reset and a failure toast shown. CMDownloadService creates one instance per list item and
 * calls update when the list is reread.
 */
package com.tc.cm;

import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.download.TCDownloadData;
import com.tc.download.TCDownloadService;
import com.tc.download.TCDownloadTask;

import java.util.ArrayList;

public class CMDownloadData extends TCDownloadData {
	private CMDownloadService cmDownloadService;
	
	public int id;
	public String name;
	public int orderIndex;
	public String publishNote;
	public boolean mainPage;
	public int businessEntrance;
	public String areaCode;
	public boolean isMainland;
	
	private long filesize;
	private String fullDownload;
	private long incrementalFilesize;
	private String incrementalDownload;

	/**
	 * The only task passed to init; its upgradeTo value is the list's lastupdate for this metro.
	 */
	private TCDownloadTask tcDownloadTask;

	public CMDownloadData(int id, String name, int orderIndex, String publishNote, boolean mainPage, int businessEntrance, String areaCode, boolean isMainland, String localDataRoot, TCDownloadService tcDownloadService,
			int upgradTo, long filesize, String fullDownload, long incrementalFilesize, String incrementalDownload) {
		super(localDataRoot, tcDownloadService);

		cmDownloadService = ((CMDownloadService) tcDownloadService);
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		this.isMainland = isMainland;
		this.filesize = filesize;
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;
		// Caches into localDataRoot plus Cache/ and targets localDataRoot; the size is the
		// incremental size unless that is 0, e.g. filesize 5000 with incrementalFilesize 0 gives
		// 5000.
		tcDownloadTask = new TCDownloadTask(localDataRoot + "Cache/", "", localDataRoot, upgradTo, incrementalFilesize == 0 ? filesize : incrementalFilesize) {

			@Override
			protected String onDownload() {
				// The URL is chosen when the download starts, so a metro already downloaded
				// fetches the incremental package.
				return CMDownloadData.this.isDownloaded() ? CMDownloadData.this.incrementalDownload : CMDownloadData.this.fullDownload;
			}

			@Override
			protected int onUpdateLatestTimeStamp() {
				// Triggers a list refresh from the server with no listener; the returned value is
				// always 0.
				CMDownloadData.this.cmDownloadService.updateList(null);
				return 0;
			}
		};

		ArrayList<TCDownloadTask> tcDownloadTasks = new ArrayList<TCDownloadTask>();
		tcDownloadTasks.add(tcDownloadTask);
		init(tcDownloadTasks, new TCDownloadTask.OnTCDownloadDoneListener() {

			@Override
			public void onTCDownloadDone(boolean isOK) {
				// getTotalSize returns either incrementalFilesize or filesize, so the two equality
				// tests always hold and success rests on that chosen size being non-zero; e.g. a
				// first download with filesize 0 goes to the failure branch.
				if (getTotalSize() != 0 && (((CMApplication) CMDownloadData.this.cmDownloadService.getApplication()).isEditorVersion() || (getTotalSize() == CMDownloadData.this.incrementalFilesize || getTotalSize() == CMDownloadData.this.filesize))) {
					cmDownloadService.tcApplication.showUnzippingNotification();
					doUnzip(new TCStatusListener() {

						@Override
						public void onTCStatus(boolean status, Object object) {
							cmDownloadService.tcApplication.showUnzipSuccessNotification();
							// Reloads metro data only when no metro is loaded or the unzipped
							// package belongs to the loaded metro, so unzipping another metro
							// leaves the current one alone.
							if (CMData.getInstance().getMetro() == null || id == CMData.getInstance().getMetro().metroAppId) {
								CMData.getInstance().refreshMetroData();
							}
						}
					});
				} else {
					// Refreshes the server list, clears the partial download and shows a short
					// toast naming the metro.
					cmDownloadService.updateList(null);
					resetDownloadData();
					Toast.makeText(CMDownloadData.this.cmDownloadService, name + "下载失败，请重试", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Called for an existing entry when the service rereads the list; lastupdate is not kept in a
	 * field and reaches only the task's upgradeTo.
	 */
	public void update(int id, String name, int orderIndex, String publishNote, boolean mainPage, int businessEntrance, String areaCode, boolean isMainland, int lastupdate, long filesize, String fullDownload,
			long incrementalFilesize, String incrementalDownload) {
		this.id = id;
		this.name = name;
		this.orderIndex = orderIndex;
		this.publishNote = publishNote;
		this.mainPage = mainPage;
		this.businessEntrance = businessEntrance;
		this.areaCode = areaCode;
		this.isMainland = isMainland;
		this.filesize = filesize;
		this.fullDownload = fullDownload;
		this.incrementalFilesize = incrementalFilesize;
		this.incrementalDownload = incrementalDownload;
		// The target version changes only when lastupdate differs and the data is neither
		// downloading nor unzipping. The update size is always the full filesize.
		if (tcDownloadTask.getUpgradeTo() != lastupdate && !(isDownloading() || isUnzipping())) {
			tcDownloadTask.setUpgradeTo(lastupdate);
			tcDownloadTask.setUpdateSize(filesize);
		}
	}

	@Override
	public void onTCDownloadDone(boolean isOK) {
		super.onTCDownloadDone(isOK);
		if (!isOK) {
			cmDownloadService.tcApplication.showANotification(R.drawable.tc_notification_failed, cmDownloadService.getString(R.string.tc_notification_download_failed, cmDownloadService.getString(R.string.cm_app_name), name));
		}
	}

	public int getCurrent() {
		return tcDownloadTask.getCurrent();
	}

	public int getUpgradeTo() {
		return tcDownloadTask.getUpgradeTo();
	}

	@Override
	public long getTotalSize() {
		// Same rule as the task's URL choice: the incremental size once data is downloaded, else
		// the full size.
		return isDownloaded() ? incrementalFilesize : filesize;
	}
}
