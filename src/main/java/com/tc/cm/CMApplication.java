package com.tc.cm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.TKYRouteActivity;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.metro.AppState;
import app.metro.MetroMap;
import app.util.AppUtils;
import app.util.RouteSearch;
import share.ShareManager;

/**
 * Application singleton of both versions: the newer screens reach it through getInstance, the
 * older framework through its TCApplication base (crash logging, notifications, storage paths,
 * the shared TC_ASYNCTASK_THREAD_POOL_EXECUTOR and the SNS clients made by the factories below).
 * onCreate publishes it, so getInstance returns null until the process has created this object.
 */
public class CMApplication extends TCApplication {

    public String channel = null;
    public static CMApplication instance = null;
    public static String broadcastAction = null;

    public static CMApplication getInstance() {
        return instance;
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


    /**
     * TCApplication.onCreate runs first: it installs the crash logger, reads the app and screen
     * info, gets the notification manager and the storage roots.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Prefixed with the package name so this action does not collide with other apps'
        // broadcasts.
        broadcastAction = getPackageName() + ".broadcastMsg";

        // Set after the crash handler is installed. Code that calls getInstance before this point
        // gets null.
        instance = this;

        // Every TCTrackAgent.onGoogleAgent* call needs the tracker configuration set here.
        TCTrackAgent.initGoogleAgent(this, R.xml.tc_global_tracker);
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
