package com.tc.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDexApplication;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.TKYRouteActivity;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.metro.AppState;
import app.metro.MetroMap;
import app.util.AppUtils;
import app.util.RouteSearch;

/**
 * Application singleton. onCreate publishes it, so getInstance returns null until the process has
 * created this object.
 */
public class CMApplication extends MultiDexApplication {

    public NotificationManager notificationManager;
    public String channel = null;
    public static CMApplication instance = null;
    public static String broadcastAction = null;
    /**
     * Process-wide pool sized at twice the core count, for example 8 threads on a 4-core device.
     */
    public  static final Executor executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    public static NotificationManager getNotificationManager(CMApplication c) {
        return c.notificationManager;
    }

    public static CMApplication getInstance() {
        return instance;
    }

    /**
     * Returns null when external storage is unavailable. Otherwise the name is the current time in
     * milliseconds, so two calls in the same millisecond give the same path.
     */
    public String createImageFilePath() {
        final String s = getExternalCachePath();
        if (s == null) return null;
        return s + System.currentTimeMillis() + ".png";
    }

    /**
     * The trailing slash lets callers append a file name directly. Null means the external cache
     * directory is not available.
     */
    public String getExternalCachePath() {
        File f = this.getExternalCacheDir();
        if (f != null) return f.getAbsolutePath() + "/";
        return null;
    }

    public String getExternalFilesPath() {
        File f = this.getExternalFilesDir(null);
        return f != null ? f.getAbsolutePath() + "/" : null;
    }

    /**
     * Computed once on first use and then cached. This is not synchronized, so concurrent first
     * calls may each compute it.
     */
    public String getChannel() {
        if (channel == null) channel = AppUtils.getUserAgent(this.getApplicationContext());
        return channel;
    }

    /**
     * True only when both external directories resolve to a path.
     */
    public boolean isStorageReady() {
        return this.getExternalFilesPath() != null && this.getExternalCachePath() != null;
    }

    /**
     * The consent flag is written only when it is newly granted. Errors from initialize are
     * swallowed in both branches, so callers get no signal if it fails.
     */
    public void initBaiduSdk(boolean agree) {

        SharedPreferences prefs = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        boolean didUserAgree = prefs.getBoolean("BaiduIsAgree", false);

        if (agree) {

            if (!didUserAgree) {
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("BaiduIsAgree", true);
                e.apply();
            }

            // 初始化SDK之前设置用户是否同意隐私政策
            SDKInitializer.setAgreePrivacy(this.getApplicationContext(), true);
            LocationClient.setAgreePrivacy(true);
            try {
                SDKInitializer.initialize(this.getApplicationContext());
            } catch (BaiduMapSDKException ignore) {
            }

            // Map bounds are computed only on the consenting path, after the SDK has been
            // initialized.
            AppState.getInstance().getMetroMap().computeBounds();
        } else {
            try {
                SDKInitializer.initialize(this.getApplicationContext());
            } catch (BaiduMapSDKException ignore) {
            }
        }
    }

    /**
     * The map SDK is always initialized from the stored consent flag. The ad SDK starts only when
     * its enable flag and userAgreePolicy are both true.
     */
    public void initAdSdk(boolean userAgreePolicy) {
        SharedPreferences prefs = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        boolean enableAd = prefs.getBoolean("SP_GDT_ENABLE", false);
        enableAd = prefs.getBoolean("SP_CSJ_ENABLE", false);

        boolean agree = prefs.getBoolean("BaiduIsAgree", false);
        // 百度地图
        initBaiduSdk(agree);

        if (enableAd && userAgreePolicy) {

            // Refuses every device-data source the ad SDK asks about. Only programmatic
            // recommendation is left on.
            TTCustomController cuc = new TTCustomController() {
                @Override
                public boolean isCanUsePhoneState() {
                    return false;
                }

                @Override
                public boolean isCanUseWifiState() {
                    return false;
                }

                @Override
                public boolean isCanUseWriteExternal() {
                    return false;
                }

                @Override
                public boolean isCanUseLocation() {
                    return false;
                }

                @Override
                public boolean isCanUseAndroidId() {
                    return false;
                }

                @Override
                public IMediationPrivacyConfig getMediationPrivacyConfig() {
                    return new MediationPrivacyConfig() {
                        @Override
                        public boolean isLimitPersonalAds() {
                            return false;
                        }

                        @Override
                        public boolean isProgrammaticRecommend() {
                            return true;
                        }

                        @Override
                        public boolean isCanUseOaid() {
                            return false;
                        }
                    };
                }

                @Override
                public boolean isCanUsePermissionRecordAudio() {
                    return false;
                }

                @Override
                public boolean alist() {
                    return false;
                }

                @Override
                public Map userPrivacyConfig() {
                    Map map = new HashMap();
                    map.put("motion_info", "0");
                    return map;
                }
            };
            // 穿山甲SDK初始化
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId("PANGLE_APP_ID")// appid
                    .useMediation(true)
                    .appName("地铁通")// app名字
                    .allowShowNotify(false)// 是否允许sdk展示通知栏提示
                    .debug(false)// 是否开启调试日志
                    .directDownloadNetworkType(4)
                    .supportMultiProcess(true)// 是否支持多进程
                    .customController(cuc)
                    .build();
            // The configuration is registered with init before start is called. The start callback
            // only logs the result, so a failure just leaves ads unavailable.
            TTAdSdk.init(this, config);

            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    Log.i("CMApplication", "TTAdSdk init Success: " + TTAdSdk.isSdkReady());
                }

                @Override
                public void fail(int code, String msg) {
                    Log.e("CMApplication", "TTAdSdk init fail ! code = " + code + " ; error = " + msg);
                }
            });

        }
    }


    /**
     * Posts a notification the user cannot clear and removes it two seconds later. The Handler is
     * bound to the caller's looper, so this must be called on a looper thread such as the main
     * thread.
     */
    public void showNotification(int icon, String content) {

        Notification.Builder desktopEntryBuilder = new Notification.Builder(getApplicationContext());

        Intent fillInIntent = new Intent();


        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= 31) {
            pi = PendingIntent.getActivity(this,
                    0,
                    fillInIntent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getActivity(this, 0, fillInIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        desktopEntryBuilder.setContentIntent(pi);

        desktopEntryBuilder.setSmallIcon(icon);
        desktopEntryBuilder.setContentTitle(content);

        Notification notification = desktopEntryBuilder.build();
        // This assignment replaces any other flags with FLAG_NO_CLEAR. The delayed cancel below is
        // what removes the notification.
        notification.flags = Notification.FLAG_NO_CLEAR;
        final int id = this.postNotification(notification);
        Handler mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CMApplication.getNotificationManager(CMApplication.this).cancel(id);
            }
        };
        mHandler.sendEmptyMessageDelayed(0, 2000);

    }

    /**
     * The id is the time in seconds, so a second notification posted within the same second
     * replaces the first. Requires notificationManager, which onCreate sets.
     */
    public int postNotification(Notification notification) {
        int id = (int) (System.currentTimeMillis() / 1000);
        notificationManager.notify(id, notification);
        return id;
    }

    /**
     * When online, shows the loading dialog and searches using the current routeQuery, whose
     * stations must be non-null; the callback opens the result list. When offline, opens the route
     * screen directly. A non-null fragment starts the activity; otherwise the activity does.
     */
    public void loadRouteAndOpen(Fragment fragment, BaseActivity activity, boolean isComingFromHis) {

        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            activity.getDialogHelper().show();
            final MetroMap.RouteQuery query = AppState.getInstance().routeQuery;
            RouteSearch.searchRoutes(query.startStation.nameJp, query.endStation.nameJp, Calendar.getInstance(RouteSearch.JST_TIME_ZONE), new RouteLoadCallback(this, activity, fragment, isComingFromHis));
        } else {
            if (fragment != null)
                fragment.startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", isComingFromHis));
            else
                activity.startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", isComingFromHis));
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Prefixed with the package name so this action does not collide with other apps'
        // broadcasts.
        broadcastAction = getPackageName() + ".broadcastMsg";
        // Captured before the replacement below. The new handler logs the crash and then delegates
        // to it, so normal crash handling still runs.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread td, Throwable t) {
                Log.e("CMApplication", "Uncaught exception is: ", t);
                defaultHandler.uncaughtException(td, t);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Set after the crash handler is installed. Code that calls getInstance before this point
        // gets null.
        instance = this;

        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


    }


}
