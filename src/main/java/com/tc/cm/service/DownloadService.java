/*
 * Keeps one AsyncTask per metro that AppState lists. Each task downloads the metro's zip into the
 * external cache, unpacks it into a per-metro folder under external files, and saves the metro
 * back through AppState. Bound clients reach the service through DownloadBinder and register
 * RefreshListeners. Every task reports to taskListener, which passes each event on to all
 * registered listeners. Tasks run on a shared three-thread pool, and startTask only launches a
 * task whose AsyncTask status is still PENDING. syncMetroList posts each metro's type and
 * timestamp, stores the list that comes back, rebuilds the tasks through refreshTasks and then
 * calls onMetroListUpdated on every listener.
 */
package com.tc.cm.service;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.metro.ApiClient;
import app.metro.AppState;
import app.util.IoUtils;

import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.data.MetroInfo;

import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  DownloadService, Background download manager
 */
public class DownloadService extends Service {

    /**
     * Created in onCreate and returned from onBind, so it is null until onCreate has run.
     */
    public DownloadBinder binder;

    /**
     * Holds one entry per metro type as judged by DownloadTask.equals. Every lookup goes through
     * indexOf, so a caller can pass any task with the same metro type and reach the stored entry.
     */
    public List<DownloadTask> tasks = new ArrayList<>();
    /**
     * Additions, removals and the metro-list notification loop all lock on this list.
     */
    public List<RefreshListener> listeners = new ArrayList<>();
    public static final String TAG = "DownloadService";
    /**
     * Static, so across the process at most three tasks download or unzip at once and any others
     * wait in the pool's queue.
     */
    public static final Executor EXECUTOR = Executors.newFixedThreadPool(3);
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Binder
    public class DownloadBinder extends Binder {

        /**
         * Hands the enclosing service instance to a bound client so it can call the service's
         * methods directly.
         */
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Tasks call these from onCancelled, onPostExecute and onProgressUpdate, which AsyncTask runs
     * on the main thread.
     */
    public interface DownloadListener {

        void onTaskFailed(DownloadTask task);

        void onTaskCompleted(DownloadTask task);

        /**
         * While the task is DOWNLOADING, done and total are downloadedBytes and totalBytes; while
         * it is UNZIPPING they are unzippedBytes and unzipTotal. Check the task's state to tell
         * the two apart.
         */
        void onTaskProgress(DownloadTask task, Long done, Long total);

        void onTaskCancelled(DownloadTask task);
    }

    public interface RefreshListener extends DownloadListener {

        void onMetroListUpdated();
    }

    /**
     * Given to every task that refreshTasks creates, and forwards each event to every registered
     * RefreshListener.
     */
    public DownloadListener taskListener = new DownloadListener() {

        @Override
        public void onTaskFailed(DownloadTask task) {
            for(RefreshListener listener: listeners) {
                listener.onTaskFailed(task);
            }
        }

        @Override
        public void onTaskCompleted(DownloadTask task) {
            for(RefreshListener listener: listeners) {
                listener.onTaskCompleted(task);
            }
        }

        @Override
        public void onTaskProgress(DownloadTask task, Long done, Long total) {
            for(RefreshListener listener: listeners) {
                listener.onTaskProgress(task, done, total);
            }

        }

        @Override
        public void onTaskCancelled(DownloadTask task) {
            for(RefreshListener listener: listeners) {
                listener.onTaskCancelled(task);
            }
        }
    };

    /**
     * DownloadTask, AsyncTask implementing the Downloading and unzipping of metro data.
     */
    public static class DownloadTask extends AsyncTask<Void, Long, Boolean> {

        // Object wrapper for a metro
        public MetroInfo metro;
        // Amount of zip data downloaded
        public long downloadedBytes = 0;
        // Total size of zip in bytes
        public long totalBytes = 0;
        // The absolute path to the downloaded zip: i.e. CacheDirectory/[metro_type].zip
        public String zipPath  = null;

        // Total bytes in zip to unzip
        public long unzipTotal = 0;
        // Total unzipped
        public long unzippedBytes = 0;
        // Directory for unzipping the metro data
        public String unzipDir = null;

        /**
         * Starts at READY, or at DONE when updateMetro sees a nonzero expiry. onPreExecute sets
         * WAITING, download moves through DOWNLOADING and UNZIPPING to DONE, and handleCancel and
         * reset return it to READY. After a failed run it stays at the phase that failed.
         */
        public DownloadState state = DownloadState.READY;
        public final DownloadListener listener;

        /**
         * Enumeration for moving between display state of the task.
         */
        public enum DownloadState {
            READY, WAITING, DOWNLOADING, UNZIPPING, CANCELED, DONE;

            /**
             * Builds a new array on every call, with the constants in declaration order.
             */
            public static DownloadState[] allStates() {

                return new DownloadState[] {
                        READY, WAITING, DOWNLOADING, UNZIPPING, CANCELED, DONE
                };
            }
        }


        /**
         * updateMetro derives the paths, totalBytes and the starting state from metro, so metro
         * must be non-null and the application instance must exist.
         */
        public DownloadTask(MetroInfo metro, DownloadListener listener) {
            updateMetro(metro);
            this.listener = listener;
        }

        /**
         * Performs the downloadtask, invoked on the threadpool associated with DownloadService
         */
        public Boolean download(Void... params) {
            state = DownloadState.DOWNLOADING;

            Boolean result = false;
            // Uses the short name when expiry is positive and the English name otherwise; this
            // string picks the zip that is requested from the server.
            String type = metro.getExpiry() > 0 ? metro.getShortName()
                    : metro.getEnglishName();

            File zipFile = new File(zipPath);
            // create directories first
            if (!zipFile.getParentFile().exists()) {
                zipFile.getParentFile().mkdirs();
            }

            // downloadedBytes goes in as the second request argument. It is 0 for a fresh task
            // because handleCancel and reset both zero it.
            Call<ResponseBody> call = ApiClient.getDownloadApi().downloadZip(type, downloadedBytes);
            // One timestamp throttles progress in both the download loop and the unzip loop.
            long last = System.currentTimeMillis();
            BufferedInputStream is = null;
            BufferedOutputStream os = null;
            ZipInputStream zis = null;
            FileOutputStream unzipOs = null;
            try {
                // read buffer
                long STEP = 1024 * 1024; // 1 MiB

                // The buffer holds 1,048,576 bytes, so one read returns at most that many.
                byte[] buffer = new byte[(int) STEP];
                int len;

                // first download the zip to CACHE DIRECTORY
                Response<ResponseBody> response = call.execute();
                ResponseBody body = response.body();
                // Retrofit gives a null body for a non-2xx response. The exception carries the
                // HTTP code and lands in the catch below, which returns false.
                if (body == null) {
                    throw new IOException("Download failed with HTTP " + response.code());
                }
                is = new BufferedInputStream(body.byteStream());
                os = new BufferedOutputStream(new FileOutputStream(zipFile));

                // A cancel ends the loop without an error. The unzip loop below checks the same
                // flag before reading any entry, so the method then returns false.
                while ((len = is.read(buffer)) != -1 && !isCancelled()) {
                    downloadedBytes += len;
                    long now = System.currentTimeMillis();
                    // Publishes at most once per 160 ms. For example, reads that finish 100 ms and
                    // 200 ms after the last publish produce only one update, at the second read.
                    if (now - last > 160) {
                        publishProgress(downloadedBytes, totalBytes);
                        last = now;
                    }
                    os.write(buffer, 0, len);
                }
                os.flush();
            } catch (IOException er) {
                er.printStackTrace();
                // Returns before the unzip phase; the finally block below still closes both
                // streams.
                return false;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException er) {
                    er.printStackTrace();
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException er) {
                    er.printStackTrace();
                }
            }

            // now unzip it
            state = DownloadState.UNZIPPING;

            ZipFile zipf = null;
            try {
                // The first pass reads the zip's central directory and adds up every entry's
                // declared size to get the total for unzip progress.
                zipf = new ZipFile(zipPath);
                // get total amount to display for unzipping
                Enumeration zipEnum = zipf.entries();
                while(zipEnum.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) zipEnum.nextElement();
                    unzipTotal += zipEntry.getSize();
                }
            } catch (IOException er) {
                er.printStackTrace();
                // If the zip cannot be opened here, the total becomes 0 and extraction still goes
                // ahead below.
                unzipTotal = 0L;
            } finally {
                TCUtil.closeQuietly(zipf);
            }

            try {
                // read stream
                zis = new ZipInputStream(new FileInputStream(zipPath));

                // write buffer
                byte[] buffer = new byte[1024 * 1024];
                int len;

                ZipEntry entry;
                String name, dirName;

                // The second pass streams the entries in order. getNextEntry returns null once the
                // entries run out.
                while ((entry = zis.getNextEntry()) != null && !isCancelled()) {
                    name = entry.getName();
                    // skip mac crap
                    if (name.contains("__MACOSX")) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        // Drops the trailing slash of a directory entry, so "lines/" becomes
                        // "lines", which is appended to unzipDir.
                        dirName = name.substring(0, name.length() - 1);
                        File dir = new File(unzipDir + dirName);
                        // An entry whose resolved path leaves unzipDir, such as "../x", is skipped
                        // instead of being created.
                        if (!isInsideDir(new File(unzipDir), dir)) {
                            continue;
                        }
                        dir.mkdirs();
                    } else {
                        File img = new File(unzipDir + name);
                        if (!isInsideDir(new File(unzipDir), img)) {
                            continue;
                        }
                        File imgDir = img.getParentFile();
                        if (!imgDir.exists()) {
                            new File(imgDir.getAbsolutePath()).mkdirs();
                        }
                        // createNewFile returns false if the file already exists; the stream
                        // opened next truncates it either way.
                        img.createNewFile();
                        unzipOs = new FileOutputStream(img);
                        // Here read returns -1 at the end of the current entry, not at the end of
                        // the whole archive.
                        while ((len = zis.read(buffer)) != -1 && !isCancelled()) {
                            unzipOs.write(buffer, 0, len);
                            unzippedBytes += len;
                            long now = System.currentTimeMillis();
                            if (now - last > 160) {
                                publishProgress(unzippedBytes, unzipTotal);
                                last = now;
                            }
                        }
                        unzipOs.flush();
                        unzipOs.close();
                    }
                }

                // A cancel during extraction returns false. AsyncTask then calls onCancelled
                // instead of onPostExecute, and the finally block still deletes the zip.
                if (isCancelled()) {
                    return false;
                }

                // write a file with the timestamp
                IoUtils.writeString(String.valueOf(metro.getTimestamp()),
                        unzipDir + "timestamp");

                // update the metro and store to persistance
                metro = AppState.getInstance().saveMetro(metro);
                // set state to done
                state = DownloadState.DONE;
                result = true;

            } catch (IOException er){
                er.printStackTrace();
                result = false;
            } finally {
                try {
                    if (zis != null) {
                        zis.close();
                    }
                } catch (IOException er) {
                    er.printStackTrace();
                }
                try {
                    if (unzipOs != null) {
                        unzipOs.close();
                    }
                } catch (IOException er) {
                    er.printStackTrace();
                }
                // delete the zip when done
                File zip = new File(zipPath);
                if (zip.exists()) {
                    zip.delete();
                }
            }
            return result;
        }

        /**
         * Compares canonical paths, which resolve ".." and symlinks. It returns true when target
         * is base itself or lies beneath it. Appending the separator stops "/x/ab" from matching a
         * base of "/x/a". An IOException from canonicalisation propagates to the extraction catch.
         */
        private static boolean isInsideDir(File base, File target) throws IOException {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath)
                    || targetPath.startsWith(basePath + File.separator);
        }

        /**
         * Clear the zipfile and reset the metro
         */
        public void reset() {
            // delete the zip
            File zip = new File(zipPath);
            // Removes both the zip and the extracted folder, saves the metro again and returns the
            // task to READY with a zero download offset.
            if (zip.exists()) {
                zip.delete();
            }
            // delete the unzipDir
            TCUtil.deleteDir(new File(unzipDir));
            // update the metro and store to persistance
            metro = AppState.getInstance().saveMetro(metro);
            downloadedBytes = 0L;
            state = DownloadState.READY;
        }

        public long getTotalBytes() {

            return totalBytes;
        }

        public long getDownloadedBytes() {

            return downloadedBytes;
        }

        public MetroInfo getMetro() {

            return metro;
        }

        @Override
        public  boolean equals(Object o) {

            // Two tasks are equal when their metros have the same type. indexOf in removeTask,
            // refreshTasks and startTask depends on this.
            return  ((DownloadTask) o).getMetro().getType() == this.getMetro().getType();
        }

        public DownloadState getState() { return state; }

        public long getUnzipTotal() { return  unzipTotal; }

        public long getUnzippedBytes() { return unzippedBytes; }

        public void handleCancel(Boolean result) {
            // Runs on the main thread after a cancel. It deletes the partial zip, zeroes the
            // download offset, resets the state to READY and then notifies the listener.
            super.onCancelled(result);
            // delete the partially downloaded zip
            File zip = new File(zipPath);
            if (zip.exists()) {
                zip.delete();
            }
            downloadedBytes = 0L;
            state = DownloadState.READY;
            listener.onTaskCancelled(this);
        }

        public void handlePostExecute(Boolean result) {
            super.onPostExecute(result);
            // result is false when download returned false, whether the download or the extraction
            // failed.
            if (result) {
                listener.onTaskCompleted(this);
            } else {
                listener.onTaskFailed(this);
            }
        }

        public void handleProgress(Long... values) {
            super.onProgressUpdate(values);
            // values arrive in the order publishProgress sent them: done first, then total.
            listener.onTaskProgress(this, values[0], values[1]);
        }

        public void updateMetro(MetroInfo metro) {
            this.metro = metro;
            // Any nonzero expiry marks the task DONE, so startTask will only run it once the metro
            // reports itself expired.
            if(this.metro.getExpiry() != 0) {
                this.state = DownloadState.DONE;
            }
            // totalBytes takes metro.getStartTime() and is sent as the total with every download
            // progress update.
            totalBytes = metro.getStartTime();
            // For a metro of type 3, the zip is the cache path plus "/3.zip" and the folder is the
            // files path plus "3/". The trailing slash lets entry names be appended directly.
            zipPath = CMApplication.getInstance().getExternalCachePath() +
                    "/" + metro.getType() + ".zip";
            unzipDir = CMApplication.getInstance().getExternalFilesPath() +
                    metro.getType() + "/";
        }

        @Override
        public Boolean doInBackground(Void... params) {

            // Runs on an EXECUTOR thread, not the main thread.
            return  download(params);
        }

        @Override
        public void onCancelled(Boolean result) {
            handleCancel(result);
        }

        @Override
        public void onPostExecute(Boolean result) {
            handlePostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread when the task is queued; download switches to DOWNLOADING
            // once a pool thread picks it up.
            state = DownloadState.WAITING;
        }


        @Override
        public void onProgressUpdate(Long... values) {
            handleProgress(values);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Boilerplate methods

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new DownloadBinder();
        // Builds the task list from the stored metros as soon as the service is created.
        refreshTasks();
    }

    // add a refresh listener
    public void addListener(RefreshListener listener) {

        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    /**
     * @param task - a downloadtask matching another in tasks
     */
    public void removeTask(DownloadTask task) {
        // Matches by metro type, so the caller's object need not be the stored one.
        int index = tasks.indexOf(task);
        if (index > -1) {
            tasks.remove(index);
        }
    }

    /**
     * @return - an unmodifiable view of the current tasks.
     */
    public List<DownloadTask> getTasks() {

        // The view is read-only but still shows later additions and removals made to tasks.
        return Collections.unmodifiableList(tasks);
    }

    public void refreshTasks() {
        List<MetroInfo> metros = AppState.getInstance().getMetros();
        for (MetroInfo metro: metros) {
            DownloadTask task = new DownloadTask(metro, taskListener);
            int index = tasks.indexOf(task);
            if (index > -1) {
                // Keeps the existing task object, so a running AsyncTask and clients holding it
                // see the new metro data. The newly built task is then dropped.
                tasks.get(index).updateMetro(metro);
            } else {
                tasks.add(task);
            }
        }
    }

    public void removeListener(RefreshListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Starts the matching task if it has not run yet.
     * @param task
     */
    public void startTask(DownloadTask task) {
        int index = tasks.indexOf(task);
        if (index > -1) {
            DownloadTask original = tasks.get(index);
            // An AsyncTask runs only once, so tasks that are RUNNING or FINISHED are ignored.
            if (original.getStatus() == AsyncTask.Status.PENDING) {
                if (original.getState() == DownloadTask.DownloadState.READY) {
                    original.executeOnExecutor(EXECUTOR);
                } else {
                    // only retry expired metros that are already done
                    if (original.getMetro().isExpired()
                            && original.getState() == DownloadTask.DownloadState.DONE) {
                        // A non-READY task is restarted only when it is DONE and its metro reports
                        // itself expired; WAITING, DOWNLOADING, UNZIPPING and CANCELED tasks do
                        // not start.
                        original.executeOnExecutor(EXECUTOR);
                    }
                }
            }
        }
    }

    /**
     * Posts the metro timestamps, then refreshes the tasks and notifies the listeners.
     */
    public void syncMetroList() {

        // The AppState key is sent as the device id.
        String deviceId = AppState.getInstance().getKey();
        JSONObject data = new JSONObject();
        for (MetroInfo metro: AppState.getInstance().getMetros()) {
            try {
                // Maps each type to its timestamp, both as strings, for example {"3":"42"}. A
                // failed put is logged and that metro is left out.
                data.put(String.valueOf(metro.getType()),
                        String.valueOf(metro.getTimestamp()));
            } catch (JSONException er) { er.printStackTrace(); }
        }
        Call<String> call = ApiClient.getMetroApi().postMetroList(deviceId, data.toString());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Whatever string the response body holds is used as the key for saving and
                // clearing the stored metro list.
                String key = response.body();
                try {
                    // Any exception here is caught, so listeners hear of an update only after the
                    // list has been saved and the tasks refreshed.
                    AppState.getInstance().saveMetroList(key);
                    if (AppState.getInstance().isStored(key)) {
                        AppState.getInstance().removeStored(key);
                    }
                    refreshTasks();
                    synchronized (listeners) {
                        for (RefreshListener listener : listeners) {
                            listener.onMetroListUpdated();
                        }
                    }
                } catch(Exception er) {
                    er.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable thrown) {
                // A network failure is only logged, and no listener is called.
                Log.e(TAG,
                        "Api metroList onFailure : " + thrown.getLocalizedMessage());
            }
        });
    }
}
