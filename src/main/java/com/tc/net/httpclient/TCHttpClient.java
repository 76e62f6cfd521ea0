package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tc.net.TCNetUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Small asynchronous GET client of the framework (TCImageView loads its pictures with it). The
 * body is read whole on a worker thread and handed over as a stream after the request; a request
 * cancelled by URL before its answer is delivered is dropped.
 */
public class TCHttpClient {

    private static final String TAG = "TCHttpClient";

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Map<String, Future<?>> requests = new HashMap<String, Future<?>>();

    private final Handler handler;

    private String userAgent;

    public TCHttpClient(String appName, int versionCode) {
        userAgent = appName + "/" + versionCode;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * An empty agent leaves the framework's own User-Agent (TCApplication.userAgent, set by
     * TCNetUtil).
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void cancalRequestByUrl(String url) {
        synchronized (requests) {
            Future<?> request = requests.remove(url);
            if (request != null) {
                request.cancel(true);
            }
        }
    }

    public void get(final String url, final TCHttpResponseHandler<InputStream> responseHandler) {
        synchronized (requests) {
            final Future<?>[] self = new Future<?>[1];
            self[0] = executor.submit(new Runnable() {
                @Override
                public void run() {
                    final byte[] body = download(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (requests) {
                                if (requests.get(url) != self[0]) {
                                    return; // cancelled or replaced meanwhile
                                }
                                requests.remove(url);
                            }
                            if (body != null && responseHandler != null) {
                                responseHandler.onSuccess(new ByteArrayInputStream(body));
                            }
                        }
                    });
                }
            });
            requests.put(url, self[0]);
        }
    }

    private byte[] download(String url) {
        try {
            HttpGet httpGet = new HttpGet(url);
            if (!TextUtils.isEmpty(userAgent)) {
                httpGet.setHeader("User-Agent", userAgent);
            }
            HttpResponse response = TCNetUtil.getHttpClient(url.startsWith("https://")).execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200 && response.getEntity() != null) {
                return EntityUtils.toByteArray(response.getEntity());
            }
        } catch (Exception e) {
            Log.e(TAG, "get " + url, e);
        }
        return null;
    }
}
