/*
 * Handles one downloadable archive, resumable across runs. The installed version is read from a
 * "timestamp" file next to the data. Partial downloads live in the cache as prefix_version_size,
 * so initTCDownloadTask can resume or discard them. DownloadAsyncTask fetches the rest with an
 * HTTP Range request, retries a limited number of times, and reports to the listener whether the
 * file is complete. Subclasses supply the URL and the latest version number.
 */
package com.tc.download;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class TCDownloadTask {

	/**
	 * Separates the parts of a cache file name. For example, prefix "map", version 20 and size
	 * 5000 give "map_20_5000".
	 */
	private static final String TCDOWNLOAD_DIVIDER = "_";

	private String dataPrefix; //文件前缀
	
	private String cacheRoot;

	private String localDataRoot;

	private OnTCDownloadDoneListener onTaskDoneListener;

	private int timeoutCount;

	/**
	 * Installed version read from the timestamp file. 0 means nothing is installed.
	 */
	private int current;

	/**
	 * Version being downloaded. It can change when the server reports a newer one.
	 */
	private int upgradeTo;
	
	private long serverFileSize;

	private DownloadAsyncTask downloadAsyncTask;
	
	long downloadedSize;  //已经下载的大小
	long totalSize;    	  //总大小
	boolean isDownloading;	//当前是否在下载进程中
	boolean isWaiting4Unzip;
	
	public TCDownloadTask(String cacheRoot, String dataPrefix,
			String localDataRoot, int upgradeTo, long serverFileSize) {
		this.cacheRoot = cacheRoot;
		this.dataPrefix = dataPrefix;
		this.localDataRoot = localDataRoot;
		this.upgradeTo = upgradeTo;
		this.serverFileSize = serverFileSize;
		this.initTCDownloadTask();
	}
	
	public void setCurrent(int current) {
		this.current = current;
	}
	
	public void setUpgradeTo(int upgradeTo) {
		this.upgradeTo = upgradeTo;
	}
	
	public int getCurrent() {
		return this.current;
	}
	
	public int getUpgradeTo() {
		return this.upgradeTo;
	}

	void setOnTaskDoneListener(OnTCDownloadDoneListener onTaskDoneListener) {
		this.onTaskDoneListener = onTaskDoneListener;
	}

	void initTCDownloadTask() {
		isDownloading = false;
		isWaiting4Unzip = false;
		current = 0;
		String localTimeStampS = TCUtil.file2String(this.localDataRoot + this.dataPrefix + "timestamp");
		// With no timestamp text, current stays 0 and the task counts as not downloaded.
		if (!TextUtils.isEmpty(localTimeStampS)) {
			this.current = Integer.parseInt(localTimeStampS.trim());
		}
		this.downloadedSize = 0;
		this.totalSize = this.serverFileSize;
		
		File file = new File(this.cacheRoot);
		if (file.exists()) {
			String fileNames[] = file.list();
			for (String string : fileNames) {
				if (string.startsWith(this.dataPrefix)) {			//获取缓存中的数据信息
					String prefix_latesttimestap_totalsize[] = string.split(TCDOWNLOAD_DIVIDER);
					// Part 1 of the name is the version and part 2 the size. A matching version
					// resumes from the file's length, and a full file is marked ready to unzip.
					// Only the first file with this prefix is examined.
					if (prefix_latesttimestap_totalsize[1].equals(String.valueOf(this.upgradeTo))) {
						this.downloadedSize = new File(this.cacheRoot + string).length();
						totalSize = Long.parseLong(prefix_latesttimestap_totalsize[2]);
						if (downloadedSize == totalSize && totalSize != 0) {
							this.isWaiting4Unzip = true;
						}
					} else {
						//本地时间和服务器时间不一致，删除原有的缓存文件，重新下载
						TCUtil.deleteFile(this.cacheRoot + string);
					}
					break;
				}
			}
		}
	}

	boolean isDownloaded() {
		return this.current != 0;
	}

	boolean hasUpdate() {
		// For example, current 10 with upgradeTo 12 gives true. current 0 always gives false.
		return this.isDownloaded() && this.current < this.upgradeTo;
	}
	
	void unzip() {
		String cachePath = this.cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize;
		// On failure the cache file and current stay untouched, so the task can be unzipped again
		// later.
		if (TCUtil.unzip(cachePath, this.localDataRoot)) {
			this.current = this.upgradeTo;
			TCUtil.inputStream2File(new ByteArrayInputStream(String.valueOf(this.current).getBytes()), this.localDataRoot + this.dataPrefix + "timestamp");
			TCUtil.deleteFile(cachePath);
		}
	}

	void startDownloadTask() {
		if (!isDownloading) {
			downloadAsyncTask = new DownloadAsyncTask();
			downloadAsyncTask.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}
	}

	void stopDownloadTask() {
		// isDownloading is only set in onPreExecute, so a stop before then does nothing.
		if (isDownloading) {
			downloadAsyncTask.mCancel(true);
		}
	}
	
	void release() {
		//如果正在解压缩状态下，本任务已经标示完成。无须调用mCancel()
		if (isDownloading) {
			downloadAsyncTask.mCancel(false);
		}
		this.onTaskDoneListener = null;
	}

	/**
	 * 重置下载数据
	 */
	void resetDownloaddata() {
		TCUtil.deleteDir(this.cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize);
		this.initTCDownloadTask();
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Void, Void>{
		private HttpClient httpClient;
		private HttpGet httpGet;
		private HttpResponse httpResponse;

		//下载线程写完当前一块后才删除文件、重置大小
		private synchronized void mCancel(boolean isDeleteDownloadingData) {
			cancel(true);
			isDownloading = false;
			if (isDeleteDownloadingData) {     //主动退出需要删除正在下载的文件，底层退出，等待再重启是不需要删除缓存的，为了续传
				TCUtil.deleteFile(cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize);
				initTCDownloadTask();
			}
			downloadAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isDownloading = true;
			isWaiting4Unzip = false;
			timeoutCount = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skips the network only when a non-empty file is already complete.
			if (downloadedSize == 0 || downloadedSize != totalSize) {
				download();
			}
			return null;
		}

		private void download() {
			// mCancel clears isDownloading, so a cancelled task makes no new request, retries
			// included.
			if (isDownloading) {
				String downloadServer = onDownload();
				if (!TextUtils.isEmpty(downloadServer)) {
					this.download(downloadServer);
				}
			}
		}

		private void download(String url) {
			
			this.httpClient = TCNetUtil.getHttpClient(url.startsWith("https://"));
			httpGet = new HttpGet(url);
			// Resumes where the file ends. For example, 3000 bytes already saved sends
			// "bytes=3000-".
			httpGet.addHeader("RANGE", "bytes=" + downloadedSize + "-");
			try {
				this.httpResponse = this.httpClient.execute(httpGet);
			} catch (Exception e) {
				e.printStackTrace();
				this.httpResponse = null;
			}		
			if (this.httpResponse != null) {
				// Only a partial-content reply is saved. Other status codes not handled below
				// write nothing and end the attempt.
				if (this.httpResponse.getStatusLine().getStatusCode() == 206) {//206
					try {
						InputStream inputStream = this.httpResponse.getEntity().getContent();
						// The content length covers only the remaining bytes. For example, 2000
						// remaining plus 3000 saved gives 5000, which also becomes part of the
						// cache file name.
						totalSize = this.httpResponse.getEntity().getContentLength() + downloadedSize;       
						System.out.println("totalSizeReal:" + totalSize);
						saveInputStream(inputStream);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch(SocketTimeoutException e) {
						if (timeoutCount < 10) {
							System.out.println("download SocketTimeoutException ==============try\t" + timeoutCount);
							++timeoutCount;
							this.httpGet.abort();
							download();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (this.httpResponse.getStatusLine().getStatusCode() == 301 || this.httpResponse.getStatusLine().getStatusCode() == 302) {
					// Follows the last Location header. Redirects do not count toward
					// timeoutCount.
					Header[] headers = this.httpResponse.getHeaders("Location");
					if (headers != null && headers.length != 0) {
						String newUrl = headers[headers.length - 1].getValue();
						this.download(newUrl);
					}
				} else if (this.httpResponse.getStatusLine().getStatusCode() == 404
						|| this.httpResponse.getStatusLine().getStatusCode() == 102) {
					if (timeoutCount < 10) {
						System.out.println("404 or 102\t ==============try\t" + timeoutCount);
						// Asks the subclass for the newest version. A different non-zero value
						// switches the target and restarts from byte 0 under a new file name.
						int tempUpgradeTo = onUpdateLatestTimeStamp();
						if (tempUpgradeTo != 0 && tempUpgradeTo != upgradeTo) {
							upgradeTo = tempUpgradeTo;
							//新版本的文件从头下载
							downloadedSize = 0;
						}
						++timeoutCount;
						this.httpGet.abort();
						download();
					}
				}
			} else {	
				// A failed request waits one second and retries. All retry paths share
				// timeoutCount, capped at 10 per run and reset in onPreExecute.
				if (timeoutCount < 10) {
					System.out.println("download httpResponse == null ==============try\t" + timeoutCount);
					++timeoutCount;
					this.httpGet.abort();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					download();
				}
			}
		}

		private void saveInputStream(InputStream inputStream) {
			try {
				// Mode "rwd" writes the file content to storage on each write, so the saved length
				// can be trusted when resuming.
				RandomAccessFile randomAccessFile = new RandomAccessFile(
						cacheRoot + dataPrefix + TCDOWNLOAD_DIVIDER + upgradeTo + TCDOWNLOAD_DIVIDER + totalSize, "rwd");
				randomAccessFile.seek(downloadedSize);
				byte[] buffer = new byte[1024 * 8];// 存放数据的
				while (!isCancelled() && inputStream != null) {
					
					int offSet = inputStream.read(buffer, 0,1024 * 8);
					if (offSet == -1) {
						break;
					}
					// Checks cancellation again under the same lock as mCancel, so no block is
					// written after the file is deleted.
					synchronized (this) {
						if (isCancelled()) {
							break;
						}
						randomAccessFile.write(buffer, 0, offSet);
						downloadedSize += offSet;
					}
				}
				randomAccessFile.close();

				if (inputStream != null) {
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch(SocketTimeoutException e) {
				if (timeoutCount < 10) {
					System.out.println("saveInputStream SocketTimeoutException ==============try\t" + timeoutCount);
					++timeoutCount;
					this.httpGet.abort();
					download();
				}
			} catch (IOException e) {
				if (timeoutCount < 10) {
					System.out.println("saveInputStream IOException ==============try\t" + timeoutCount);
					++timeoutCount;
					this.httpGet.abort();
					download();
				}
			} finally {
				// Each attempt aborts its request and shuts down its own client. A retry builds a
				// new client in download(url).
				this.httpGet.abort();
				this.httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isDownloading = false;
			// A short or failed download reports false, which makes TCDownloadData pause the whole
			// unit.
			if (downloadedSize == totalSize && totalSize != 0) {
				isWaiting4Unzip = true;
			}
			if (onTaskDoneListener != null) {
				onTaskDoneListener.onTCDownloadDone(isWaiting4Unzip);
			}
		}
	}
	
	public void setUpdateSize(long updateSize) {
		// Ignored while a download is running, so totalSize and the cache file name stay
		// consistent.
		if (!isDownloading) {
			totalSize = updateSize;
		}
	}

	/**
	 * Returns the download URL. An empty value skips the download, and the task then reports
	 * false.
	 */
	protected abstract String onDownload();

	/**
	 * 更新各个下载任务的最新时间戳
	 * @return
	 */
	protected abstract int onUpdateLatestTimeStamp();

	public static interface OnTCDownloadDoneListener {
		void onTCDownloadDone(boolean isOK);
	}
	
}
