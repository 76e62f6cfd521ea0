/*
 * Keeps HTTP response bodies as files under a settable root directory, one file per key, and
 * returns them as streams while they are younger than a maximum age. One lazily created instance
 * owns a three-thread pool that writes files in the background, plus a Handler that reports each
 * finished write to an optional listener. set and get derive the same file name from the key, so
 * setCacheRoot has to be called before either, and entries written under one root are not found
 * after the root changes.
 */
package com.tc.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tc.TCUtil;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TCHttpCache {
    /**
     * Value of Message.what for a finished write; handleMessage reacts to no other code.
     */
    protected static final int SUCCESS_SAVED = 10000;
    /**
     * volatile so the double-checked locking in sharedCache hands other threads a fully
     * constructed instance.
     */
    private static volatile TCHttpCache cache;
    /**
     * In seconds: 7 * 24 * 60 * 60 = 604800, seven days; get multiplies it by 1000 to compare with
     * file times in milliseconds.
     */
    private long maxCacheAge = 7 * 24 * 60 * 60;
    private String cacheRoot;
    private ThreadPoolExecutor savingThreadPool;
    private Handler handler;

    /**
     * 获取缓存的分享实例
     *
     * @return
     */
    public static TCHttpCache sharedCache() {
        // The unlocked first check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (cache == null) {
            synchronized (TCHttpCache.class) {
                if (cache == null) {
                    cache = new TCHttpCache();
                }
            }
        }
        return cache;
    }

    /**
     * 缓存保存完成监听器
     */
    public interface TCHttpCacheSavedListener {
        void cacheSaved(String key);
    }

    private TCHttpCache() {
        savingThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
        // The handler uses the constructing thread's Looper if it has one, otherwise the main
        // Looper, and listener callbacks run on that thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        if (looper != null) {
            handler = new Handler(looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    TCHttpCache.this.handleMessage(msg);
                    return false;
                }
            });
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case SUCCESS_SAVED:
                // obj is the two-element array built in set: the caller's original key, not the
                // hashed file name, followed by the listener.
                Object[] response = (Object[]) msg.obj;
                String key = (String) response[0];
                TCHttpCacheSavedListener listener = (TCHttpCacheSavedListener) response[1];
                listener.cacheSaved(key);
                break;
        }
    }

    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    public void setMaxCacheAge(long maxCacheAge) {
        this.maxCacheAge = maxCacheAge;
    }

    public String getCacheRoot() {
        return cacheRoot;
    }

    public void setCacheRoot(String cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    /**
     * 利用输入流保存对象
     *
     * @param key
     * @param object
     * @param listener
     */
    public void set(final String key, final InputStream object, final TCHttpCacheSavedListener listener) {
        assert cacheRoot != null;
        assert object instanceof InputStream;
        savingThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // The key becomes a file name through TCNetUtil.toMd5, as in get, and this runs on
                // the pool thread, so the caller is not held up.
                final String newKey = TCNetUtil.toMd5(key);
                String cacheFileName = cacheRoot + File.separator + newKey;
                TCUtil.inputStream2File(object, cacheFileName);
                // The listener is told only after inputStream2File returns, and through the
                // handler, so cacheSaved runs on the handler's thread, not the pool thread.
                if (listener != null) {
                    handler.sendMessage(handler.obtainMessage(SUCCESS_SAVED, new Object[]{key, listener}));
                }
            }
        });

    }


    /**
     * 获取InputStream对象
     *
     * @param key
     * @return
     */
    public InputStream get(String key) {
        assert cacheRoot != null;
        final String newKey = TCNetUtil.toMd5(key);
        String cacheFileName = cacheRoot + File.separator + newKey;
        File file = new File(cacheFileName);
        // With the default 604800 seconds the limit is 604800000 ms, so a file last modified eight
        // days ago is ignored and null is returned.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() <= maxCacheAge * 1000) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // If the file vanishes between the exists check and the open, the exception is
                // printed and the method falls through to return null.
                e.printStackTrace();
            }
        }
        // Null means no file younger than maxCacheAge exists for this key.
        return null;
    }

}
