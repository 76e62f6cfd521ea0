/*
 * Holds the process-wide services and state that both the newer and the older screens call:
 * storage paths, the channel string, notifications, SDK startup, the route handoff and feedback
 * reports. onCreate must run before the rest, since it sets instance, the notification manager,
 * the tracker and the older data singletons' contexts. The older screens keep their route in
 * fields here and copy it to and from AppState's routeQuery; loadRouteAndOpen then searches that
 * query online through RouteLoadCallback, or opens the route screen directly when offline. Every
 * feedback method builds a form that starts with the city id and package version, and shares one
 * Retrofit callback that turns the server's status into a boolean. Baidu push state sits in static
 * fields: a bound channel id and the city id used as its only tag.
 */
package com.tc.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baidu.android.pushservice.PushManager;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.activity.TKYRouteActivity;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.metro.ApiClient;
import app.metro.AppState;
import app.metro.MetroMap;
import app.util.AppUtils;
import app.util.RouteSearch;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import share.ShareManager;

/**
 * Application singleton of both versions: the newer screens reach it through getInstance, the
 * older framework through its TCApplication base, which keeps its own crash logging,
 * notifications and storage roots, the shared TC_ASYNCTASK_THREAD_POOL_EXECUTOR and the SNS
 * clients made by the factories below. onCreate publishes it, so getInstance returns null until
 * the process has created this object.
 */
public class CMApplication extends TCApplication {

    /**
     * Null until onCreate sets it, so postNotification and the delayed cancel in showNotification
     * only work after onCreate.
     */
    public NotificationManager notificationManager;
    /**
     * Cache for getChannel; null means the user agent has not been computed yet.
     */
    public String channel = null;
    public static CMApplication instance = null;
    /**
     * Set in onCreate as the package name plus .broadcastMsg; for a package com.tc.cm it would be
     * com.tc.cm.broadcastMsg.
     */
    public static String broadcastAction = null;
    /**
     * Fixed pool of twice the processor count, for example 8 threads on a 4-core device, built
     * when the class is loaded.
     */
    public  static final Executor executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    public static NotificationManager getNotificationManager(CMApplication c) {
        return c.notificationManager;
    }

    public static CMApplication getInstance() {
        return instance;
    }

    /**
     * The name is the current time in milliseconds, for example the cache path plus 1234567.png;
     * null when external cache is unavailable, and two calls within one millisecond give the same
     * name.
     */
    public String createImageFilePath() {
        final String s = getExternalCachePath();
        if (s == null) return null;
        return s + System.currentTimeMillis() + ".png";
    }

    /**
     * The trailing slash lets callers append a file name directly; null when getExternalCacheDir
     * returns null, as it does while shared storage is unavailable.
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
     * Computed once from AppUtils.getUserAgent on first use, then served from the field.
     */
    public String getChannel() {
        if (channel == null) channel = AppUtils.getUserAgent(this.getApplicationContext());
        return channel;
    }

    /**
     * True only when both external folders resolve; either one null means files cannot be written
     * there yet.
     */
    public boolean isStorageReady() {
        return this.getExternalFilesPath() != null && this.getExternalCachePath() != null;
    }

    /**
     * With consent, stores it, declares the privacy agreement to the map and location SDKs,
     * initializes the map SDK and computes the metro map's bounds; without consent it initializes
     * the map SDK alone. Initialization errors are swallowed, so a failed start does not stop the
     * caller.
     */
    public void initBaiduSdk(boolean agree) {

        SharedPreferences prefs = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        boolean didUserAgree = prefs.getBoolean("BaiduIsAgree", false);

        if (agree) {

            // Writes only the first time consent is given; later calls find the flag already true.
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

            // Only the consent branch computes the metro map's bounds.
            AppState.getInstance().getMetroMap().computeBounds();
        } else {
            try {
                SDKInitializer.initialize(this.getApplicationContext());
            } catch (BaiduMapSDKException ignore) {
            }
        }
    }

    /**
     * Starts the map SDK on every call, then starts the ad SDK only when the stored ad switch is
     * on and the caller passes userAgreePolicy; for example, with the switch on and
     * userAgreePolicy false, only the map SDK starts.
     */
    public void initAdSdk(boolean userAgreePolicy) {
        SharedPreferences prefs = getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        boolean enableAd = prefs.getBoolean("SP_GDT_ENABLE", false);
        enableAd = prefs.getBoolean("SP_CSJ_ENABLE", false);

        // Map consent comes from the flag initBaiduSdk stored earlier, not from userAgreePolicy.
        boolean agree = prefs.getBoolean("BaiduIsAgree", false);
        // 百度地图
        initBaiduSdk(agree);

        if (enableAd && userAgreePolicy) {

            // Tells the ad SDK it may not use phone state, Wi-Fi state, external writes, location,
            // Android ID, OAID or audio recording, alist returns false and motion_info is 0, while
            // personalized ads are not limited and programmatic recommendation is allowed.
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
            // start runs right after init with this config; its callbacks only log, so success or
            // failure shows up only in the log.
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
     * Posts a title-only notification that the user cannot swipe away and cancels it two seconds
     * later through a Handler on the calling thread's Looper, so the caller must be on a thread
     * that has a Looper, such as the main thread.
     */
    public void showNotification(int icon, String content) {

        Notification.Builder desktopEntryBuilder = new Notification.Builder(getApplicationContext());

        // The content intent is empty: it names no component and carries no extras.
        Intent fillInIntent = new Intent();


        PendingIntent pi;
        // From API 31 a mutability flag is required; below that level the intent is also one-shot,
        // usable only once.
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
        // Assigning, rather than or-ing, leaves FLAG_NO_CLEAR as the only flag and replaces any
        // flag the builder set.
        notification.flags = Notification.FLAG_NO_CLEAR;
        final int id = this.postNotification(notification);
        Handler mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CMApplication.getNotificationManager(CMApplication.this).cancel(id);
            }
        };
        // The message carries nothing; the handler cancels the id captured above whatever message
        // it receives.
        mHandler.sendEmptyMessageDelayed(0, 2000);

    }

    public int postNotification(Notification notification) {
        // The id is the time in whole seconds, e.g. 12,345,678 ms gives 12,345, so a second post
        // within the same second reuses the id and replaces this notification.
        int id = (int) (System.currentTimeMillis() / 1000);
        notificationManager.notify(id, notification);
        return id;
    }

    /**
     * Online, shows the loading dialog and searches by the stations' Japanese names at the current
     * time in Japan's time zone, and RouteLoadCallback later opens the route list or closes the
     * dialog; offline, opens TKYRouteActivity directly. routeQuery's start and end stations must
     * be non-null, because their nameJp is read.
     */
    public void loadRouteAndOpen(Fragment fragment, FragmentActivity activity, boolean isComingFromHis) {

        if (TCUtil.isNetAvailable(getApplicationContext())) {
            RouteLoadCallback callback = new RouteLoadCallback(this, activity, fragment, isComingFromHis);
            callback.dialog.show();
            final MetroMap.RouteQuery query = AppState.getInstance().routeQuery;
            RouteSearch.searchRoutes(query.startStation.nameJp, query.endStation.nameJp, Calendar.getInstance(RouteSearch.JST_TIME_ZONE), callback);
        } else {
            // The fragment starts the screen when one is given; otherwise activity must be
            // non-null.
            if (fragment != null)
                fragment.startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", isComingFromHis));
            else
                activity.startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", isComingFromHis));
        }
    }


    /**
     * TCApplication.onCreate runs first: it installs its crash logger, reads the app and screen
     * info, gets its notification manager and the storage roots.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastAction = getPackageName() + ".broadcastMsg";
        // Captured after super.onCreate, so the previous handler is whatever was installed by
        // then, and it still runs after the log line below.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread td, Throwable t) {
                Log.e("CMApplication", "Uncaught exception is: ", t);
                defaultHandler.uncaughtException(td, t);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);

        instance = this;

        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every TCTrackAgent.onGoogleAgent* call needs the tracker configuration set here.
        TCTrackAgent.initGoogleAgent(this, R.xml.tc_global_tracker);

        // The older screens' city data and notices read preferences and files through this context.
        CMData.getInstance().initContext(this);
        CMOperationsNotice.getInstance().initContext(this);
        // appName comes from the base class; with an appName of X the download prefix reads
        // 点此下载X：.
        cm_share_title = appName;
        cm_share_download = String.format("点此下载%1$s：", appName);
    }

    //====================The older screens' members (CMActivity, the CM* screens and CMPushMessageReceiver)====================

    /** The title of the older screens' shares, and the text before the download link. */
    public static String cm_share_title, cm_share_download;

    /**
     * The older screens' route: stations of CMData's city, or a place (name and position) for the
     * route's walk to or from it; true picks the search with the fewest transfers.
     */
    public CMData.Metro.Station startStation, endStation;
    public String startName, endName;
    public double startLatitude, startLongitude, endLatitude, endLongitude;
    public boolean djisktraModeMoreEffectOrLessExchange;

    public void setStartStation(CMData.Metro.Station station, String name, double latitude, double longitude) {
        startStation = station;
        startName = name;
        startLatitude = latitude;
        startLongitude = longitude;
    }

    public void setEndStation(CMData.Metro.Station station, String name, double latitude, double longitude) {
        endStation = station;
        endName = name;
        endLatitude = latitude;
        endLongitude = longitude;
    }

    /**
     * An empty end is a null station and name with position 0, 0.
     */
    public void setStartEmpty() {
        setStartStation(null, null, 0, 0);
    }

    public void setEndEmpty() {
        setEndStation(null, null, 0, 0);
    }

    /**
     * Replaces both ends and the transfer choice in one call.
     */
    public void setRoute(CMData.Metro.Station start, String startFrom, double startLat, double startLng,
                         CMData.Metro.Station end, String endTo, double endLat, double endLng, boolean lessExchange) {
        setStartStation(start, startFrom, startLat, startLng);
        setEndStation(end, endTo, endLat, endLng);
        djisktraModeMoreEffectOrLessExchange = lessExchange;
    }

    public void setRouteEmpty() {
        setStartEmpty();
        setEndEmpty();
    }

    /**
     * Puts the older screens' route into AppState's routeQuery, which the map fragment and the
     * Tokyo search read: the same stations by id in the same city's MetroMap.
     */
    public void putRouteIntoQuery() {
        // Each older station becomes the MetroMap station with the same stationId; a null end
        // stays null.
        MetroMap map = AppState.getInstance().getMetroMap();
        AppState.getInstance().routeQuery.assign(
                startStation == null ? null : map.stations.get(startStation.stationId), startName, startLatitude, startLongitude,
                endStation == null ? null : map.stations.get(endStation.stationId), endName, endLatitude, endLongitude,
                djisktraModeMoreEffectOrLessExchange);
    }

    /** The other way: the stations the map fragment's balloon chose, back into the older route. */
    public void takeRouteFromQuery() {
        // query.fastest becomes the transfer flag here, the same slot that putRouteIntoQuery
        // passes as assign's last argument.
        MetroMap.RouteQuery query = AppState.getInstance().routeQuery;
        CMData.Metro metro = CMData.getInstance().getMetro();
        setRoute(query.startStation == null ? null : metro.stations.get(query.startStation.stationId), query.startName, query.startLat, query.startLong,
                query.endStation == null ? null : metro.stations.get(query.endStation.stationId), query.endName, query.endLat, query.endLong,
                query.fastest);
    }

    /** The older screens' name of loadRouteAndOpen: the Tokyo search of their route. */
    public void yahooPlan(Fragment fragment, CMActivity activity, boolean fromHis) {
        // Order matters: routeQuery must hold this route before loadRouteAndOpen reads its
        // stations.
        putRouteIntoQuery();
        loadRouteAndOpen(fragment, activity, fromHis);
    }

    /** Feedback (restsvcs/advice); with hasPic the picture named pic follows by the call below. */
    public void advice(String pic, String proposal, String advice, String contact, boolean hasPic, TCStatusListener listener) {
        // With hasPic false and an empty contact, the form holds only cityId, packageVersion and
        // withImage 0 before proposal and advice are added, and each of those two is added only
        // when non-empty.
        Map<String, Object> form = reportForm("contact", contact, hasPic ? pic : null);
        if (!TextUtils.isEmpty(proposal)) form.put("proposal", proposal);
        if (!TextUtils.isEmpty(advice)) form.put("advice", advice);
        report(ApiClient.getService().submitIssue(form), listener, null);
    }

    /** Sends the picture of a report; the listener gets the picture's path back. */
    public void advice(String pic, String path, TCStatusListener listener) {
        report(ApiClient.getService().uploadIssueImage(pic, RequestBody.create(MediaType.parse("image/*"), new File(path))), listener, path);
    }

    /** A report on a notice, a line or a station, sent as feedback with its ids and type. */
    public void infoReport(String pic, boolean hasPic, String contact, String content, int lineId, int stationId,
                           int type, int noticeId, TCStatusListener listener) {
        // Unlike advice, content is put even when empty, and all four ids are always sent.
        Map<String, Object> form = reportForm("contact", contact, hasPic ? pic : null);
        form.put("advice", content);
        form.put("lineId", lineId);
        form.put("stationId", stationId);
        form.put("type", type);
        form.put("noticeId", noticeId);
        report(ApiClient.getService().submitIssue(form), listener, null);
    }

    public void infoReport(String pic, String path, TCStatusListener listener) {
        advice(pic, path, listener);
    }

    /** A route or station correction (restsvcs/issue) of the given type. */
    public void issue(String contact, String content, int type, TCStatusListener listener) {
        // Here the contact goes under email and no picture is sent, so withImage is 0; this call
        // goes through ApiClient.getInstance rather than getService.
        Map<String, Object> form = reportForm("email", contact, null);
        form.put("description", content);
        form.put("type", type);
        report(ApiClient.getInstance().reportIssue(form), listener, null);
    }

    /**
     * Fields shared by every report: the current city id and its data package version, the contact
     * under the caller's key when non-empty, and requestKey with withImage 1 when pic is non-null,
     * withImage 0 otherwise.
     */
    private Map<String, Object> reportForm(String contactKey, String contact, String pic) {
        Map<String, Object> form = new HashMap<>();
        form.put("cityId", CMData.getInstance().getCurrentMetroId());
        form.put("packageVersion", CMData.getInstance().getMetro().packageVersion);
        if (!TextUtils.isEmpty(contact)) form.put(contactKey, contact);
        if (pic != null) form.put("requestKey", pic);
        form.put("withImage", pic != null ? 1 : 0);
        return form;
    }

    /** The listener hears true when the server answers {"issues":{"status":"OK"}}. */
    private static void report(Call<String> call, final TCStatusListener listener, final Object extra) {
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> c, Response<String> response) {
                boolean ok = false;
                try {
                    // A null body, malformed JSON or a missing issues object throws here and
                    // leaves ok false.
                    ok = "OK".equals(new JSONObject(response.body()).getJSONObject("issues").getString("status"));
                } catch (Exception ignore) {
                }
                // extra passes through unchanged: the picture's path for uploads, null for forms.
                listener.onTCStatus(ok, extra);
            }

            @Override
            public void onFailure(Call<String> c, Throwable t) {
                listener.onTCStatus(false, extra);
            }
        });
    }

    public boolean isPushEnable() {
        // Push counts as on until the user turns it off.
        return getSharedPreferences(CMData.CM_SHARE_PREFERENCE, Context.MODE_PRIVATE).getBoolean("KEY_PUSH_ENABLE", true);
    }

    public void setPushEnable(boolean enable) {
        getSharedPreferences(CMData.CM_SHARE_PREFERENCE, Context.MODE_PRIVATE).edit().putBoolean("KEY_PUSH_ENABLE", enable).apply();
    }

    // Baidu push: its channel once bound, and the current city as the tag it sends by.
    private static String bPushChannelId;
    private static int bPushMetroId;

    public static void startBPush(Context context) {
        PushManager.startWork(context, 0, "YOUR_BAIDU_PUSH_API_KEY");
    }

    public static boolean isBPushStartWork() {
        // True once saveBPushUIDandCID has stored a channel id.
        return bPushChannelId != null;
    }

    public static void saveBPushUIDandCID(String userId, String channelId) {
        bPushChannelId = channelId;
    }

    public static List<String> getCurrentTags() {
        // A single tag, the city id as text: 3 gives ["3"], and before any setBPushTag call it is
        // ["0"].
        return Collections.singletonList(String.valueOf(bPushMetroId));
    }

    public static void setBPushTag(Context context, int metroId) {
        // Stored before sending, so getCurrentTags already returns the new city when setTags runs.
        bPushMetroId = metroId;
        PushManager.setTags(context, getCurrentTags());
    }

    /** Copies the app icon to appFileRoot/icon.png (for shares that send a picture file) and returns its path. */
    public String cpIcon2SDCard() {
        // appFileRoot is a storage root that the base class sets.
        String path = appFileRoot + "icon.png";
        TCUtil.bitmap2File(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon), path);
        return path;
    }

    /** Shows the drawable at the given height in dp, its width keeping the drawable's proportions. */
    public void setImageViewByResAndHeight(ImageView imageView, int resId, double heightDp) {
        // Only the bounds are decoded, so no bitmap is kept, and outWidth and outHeight give the
        // proportions.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        int height = TCUtil.dp2px(this, heightDp);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.getLayoutParams().height = height;
        // For a drawable decoded at 200 by 100 and a height of 96 px, the width is 200 × 96 / 100
        // = 192; integer division truncates, an undecodable drawable (outHeight 0) gets a square,
        // and the view must already have layout params.
        imageView.getLayoutParams().width = options.outHeight > 0 ? options.outWidth * height / options.outHeight : height;
    }

    /**
     * The older framework's passing notifications (sending, sent, unzipping, a failed download)
     * are posted as showNotification posts them, with a content intent that Android 12 and later
     * accept.
     */
    @Override
    public void showANotification(int iconId, String content) {
        showNotification(iconId, content);
    }

    @Override
    public boolean isEditorVersion() {
        return false;
    }

    @Override
    protected TCWeiXin createTCWeiXin() {
        return new TCWeiXin();
    }

    @Override
    protected TCSinaWeibo createTCSinaWeibo() {
        // Weibo is the only client built with this context, an app key and a secret; the other
        // clients take no arguments.
        return new TCSinaWeibo(this, ShareManager.APP_KEY, "YOUR_WEIBO_APP_SECRET");
    }

    @Override
    protected TCQQ createTCQQ() {
        return new TCQQ();
    }

    @Override
    protected TCTencentWeibo createTCTencentWeibo() {
        return new TCTencentWeibo();
    }

    @Override
    protected String createFlurryId() {
        return "YOUR_FLURRY_API_KEY";
    }


}
