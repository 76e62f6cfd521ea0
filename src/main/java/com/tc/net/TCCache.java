package com.tc.net;

import android.content.Intent;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCUtil;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;

public class TCCache
{
    public static final String ACTION_TC_CACHE   = "ACTION_TC_CACHE";
    public static final String KEY_TC_CACHE_STATUS   = "KEY_TC_CACHE_STATUS";
    public static final String KEY_TC_CACHE_URL = "KEY_TC_CACHE_URL";

    private volatile Queue<String> toCacheUrls;
    private Thread thread;
    private volatile boolean isSleeping;
    private volatile boolean isStop;
    private volatile TCApplication application;

    public TCCache(TCApplication application)
    {
        this.application = application;

        thread = new Thread(new Runnable() {

            @Override
            public void run()
            {
                while (!isStop)
                {
                    if (isSleeping)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException e){
                            e.printStackTrace();
                        }
                        continue;
                    }

                    Queue<String> urls;
                    String url = null;
                    boolean hasUrl;
                    synchronized (TCCache.this)
                    {
                        urls = toCacheUrls;
                        hasUrl = urls != null && !urls.isEmpty();
                        if (hasUrl)
                            url = urls.peek();
                        else
                            isSleeping = true;
                    }
                    if (hasUrl)
                    {
                        if (!TextUtils.isEmpty(url))
                        {
                            boolean status = isCacheExist(url);
                            if (!status)
                            {
                                status = url2Cache(url);
                            }

                            TCApplication app = TCCache.this.application;
                            if (app != null)
                            {
                                app.sendBroadcast(new Intent(ACTION_TC_CACHE).putExtra(KEY_TC_CACHE_STATUS, status).putExtra(KEY_TC_CACHE_URL, url));
                            }
                        }
                        synchronized (TCCache.this)
                        {
                            urls.poll();
                        }
                    }
                }

            }
        });
    }

    public void start()
    {
        isSleeping = false;
        isStop = false;
        thread.start();
    }

    public void stop()
    {
        isStop = true;
        isSleeping = true;
        synchronized (this)
        {
            if (toCacheUrls != null)
                toCacheUrls.clear();
            toCacheUrls = null;
        }
        application = null;
    }

    public boolean isCacheExist(String url)
    {
        return new File(getCachePath(url)).exists();
    }

    public boolean isCacheExistWithAutoCache(String url)
    {
        boolean result = false;
        if (isCacheExist(url))
        {
            result = true;
        } else
        {
            synchronized (this)
            {
                if (toCacheUrls == null)
                    toCacheUrls = new LinkedList<String>();
                if (!toCacheUrls.contains(url))
                {
                    toCacheUrls.offer(url);
                    isSleeping = false;
                }
            }

        }

        return result;
    }

    public String getCachePath(String url)
    {
        return TCApplication.appCacheRoot + TCNetUtil.toMd5(url);
    }

    public boolean url2Cache(String url)
    {
        boolean result = false;
        InputStream is = TCNetUtil.httpGet2InputStream(url, null, true);
        if (is != null)
        {
            String toFilePath = getCachePath(url) + "_tmp";
            TCUtil.inputStream2File(is, toFilePath);
            TCUtil.renameFile(toFilePath, toFilePath.substring(0, toFilePath.length() - 4));
            result = true;
        }
        return result;
    }
}
