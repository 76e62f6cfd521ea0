/*
 * Start screen that decides when and where the app goes after launch. onResume either shows the
 * agreement dialog or starts the splash flow directly. The flow may migrate history tables, then
 * shows an ad or waits splashTimeoutMs. Navigation is gated by two flags, navigationReady and
 * loadRequested, which are set by the timer, the ad callbacks, the skip button and the permission
 * callbacks. navigateIfReady acts only when both are true and then clears them. AppState picks the
 * target: with no downloaded metro type it opens MetroListActivity, otherwise MainActivity after
 * 100 ms, and both clear the task.
 */
package com.tc.cm.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pub.devrel.easypermissions.EasyPermissions;

import analytics.Analytics;
import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;
import ui.SplashAdDialog;

public class CoverActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    public final int requestCode = 202;
    /**
     * Set when the splash stage ends (timer, ad close or failure, skip tap); navigateIfReady
     * clears it after navigating.
     */
    public boolean navigationReady;
    /**
     * startSplashFlow and skipPermissionAndNavigate only run migration while this is false.
     * navigateIfReady also needs it true alongside navigationReady, and clears it after
     * navigating.
     */
    public boolean loadRequested;
    // 用户是否已响应权限对话框(通过标志)
    public AtomicBoolean permissionResponded = new AtomicBoolean(false);

    // 默认超时时间2000ms
    public int splashTimeoutMs = 2000;
    // 开屏接口请求开始时间
    public long loadStartTime = 0L;

    /**
     * 1 means the metro list and 2 the main screen; navigateIfReady recomputes it on every call.
     */
    public int launchMode;
    public SplashAdDialog splashDialog;
    public CSJSplashAd splashAd;
    /**
     * Shown until an ad renders, then hidden by onSplashRenderSuccess.
     */
    public View placeholderView;

    /**
     * Runs the delayed navigation runnables. onDestroy removes all its pending callbacks, so none
     * of them fires on a destroyed activity.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts MainActivity with this activity's launch data URI and with flags that clear the
     * existing task. The zero transition and finish() leave no start screen behind.
     */
    public class DelayedMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(CoverActivity.this, MainActivity.class)
                    .setData(getIntent().getData());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            CoverActivity.this.startActivity(intent);
            CoverActivity.this.overridePendingTransition(0, 0);
            CoverActivity.this.finish();
        }

    }

    /**
     * launchMode is recomputed from AppState on every call: getDownloadedMetroType() == 0 gives the list
     * screen, and any other value gives the main screen.
     */
    public final synchronized void navigateIfReady() {
        // The method is synchronized, so concurrent triggers check and clear the two flags one at
        // a time. reload() refreshes AppState before its downloaded type is read.
        CMApplication.getInstance().isStorageReady();
        AppState appState = AppState.getInstance();
        appState.reload();
        if (appState.getDownloadedMetroType() == 0) {
            launchMode = 1; // launch to list.
        } else {
            launchMode = 2; // launch to main.
        }

        // Both flags are cleared before navigating. A later trigger, such as a skip tap after the
        // ad closes, then finds loadRequested false and does nothing.
        if (this.navigationReady && this.loadRequested) {
            this.navigationReady = false;
            this.loadRequested = false;
            switch (launchMode) {
                case 0:
                    finish();
                    break;
                case 1: {
                    // The list screen opens with the custom enter and exit animations, clearing
                    // the task, and this activity finishes right away.
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeCustomAnimation(this,
                            R.anim.activity_enter, R.anim.activity_exit);
                    Intent listIntent = new Intent(this, MetroListActivity.class);
                    listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ContextCompat.startActivity(this, listIntent, activityOptions.toBundle());
                    finish();
                    break;
                }
                case 2:
                    // The main screen is opened from DelayedMainHandler 100 ms later; this
                    // activity is finished there, not here.
                    new DelayedMainHandler().sendEmptyMessageDelayed(0, 100);
                    break;
            }
        }
    }

    // 检查存储权限
    public final boolean hasStoragePermission() {
        // 根据Android版本检查相应的存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            // Only one permission is checked per SDK level, the same one onPermissionsGranted
            // looks for.
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else { // Android 12及以下
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    // 启动开屏广告流程
    public final void startSplashFlow() {
        // 如果已触发数据迁移则不再重复触发
        if (!loadRequested) {
            // needsMigration(true) decides whether MetroDatabase.HistoryTable.migrateTables runs;
            // it is consulted only on the first pass, while loadRequested is still false.
            loadRequested = true;
            if (AppState.getInstance().needsMigration(true)) {
                MetroDatabase.HistoryTable.migrateTables(this);
            }
        }

        // gdtEnabled is checked first, so it takes precedence when both flags are set.
        if (BaseActivity.gdtEnabled) {
            this.showSplashFallback();
        } else if (BaseActivity.csjEnabled) {
            // 显示穿山甲开屏广告
            this.showSplashAd();
        } else {
            // With no ad enabled, both flags are set after splashTimeoutMs, so the start screen
            // shows for 2000 ms before navigateIfReady runs.
            mainHandler.postDelayed(() -> {
                this.navigationReady = true;
                this.loadRequested = true;
                navigateIfReady();
            }, this.splashTimeoutMs);
        }
    }

    // 跳过权限申请逻辑 直接触发跳转
    public final void skipPermissionAndNavigate() {
        // Migration runs here only if it has not run yet and storage permission is held.
        // Navigation then happens at once, with no splash wait.
        if (!loadRequested && hasStoragePermission()) {
            loadRequested = true;
            if (AppState.getInstance().needsMigration(true)) {
                MetroDatabase.HistoryTable.migrateTables(this);
            }
        }
        navigationReady = true;
        loadRequested = true;
        navigateIfReady();
    }

    // 显示开屏广告
    public final void showSplashAd() {
        FrameLayout container = findViewById(R.id.ad_container_fl);
        TextView skipTv = findViewById(R.id.skip_ad_tv);
        // The skip button only sets navigationReady, so it navigates only while loadRequested is
        // still true from startSplashFlow.
        skipTv.setVisibility(View.VISIBLE);

        skipTv.setOnClickListener(v -> {
            navigationReady = true;
            navigateIfReady();
        });

        // Start time used to pad the screen out to splashTimeoutMs when the ad fails to load or
        // comes back null.
        loadStartTime = System.currentTimeMillis();

        TTAdManager adManager = TTAdSdk.getAdManager();
        TTAdNative mTTAdNative = adManager.createAdNative(this);
        // The code id string is passed as written. The slot asks for a 1080x1920 image, muted,
        // with splash preloading enabled.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("CSJ_SPLASH_CODE_ID")
                .setImageAcceptedSize(1080, 1920)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true)
                        .setSplashPreLoad(true)
                        .build())
                .build();
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadSuccess(CSJSplashAd splashAd) {
                Log.i("AD_CHINAMETRO", "CSJ:onSplashAdLoad");
                // Only a null ad triggers navigation here; a non-null ad waits for
                // onSplashRenderSuccess or onSplashRenderFail.
                if (splashAd == null) {
                    // Pads the screen to splashTimeoutMs: a load that took 600 ms waits 1400 ms
                    // more, and one that took 2500 ms waits 0.
                    final long elapsedTime = System.currentTimeMillis() - loadStartTime;
                    // 不足2s则补完2s启动页
                    final long delayTime = elapsedTime > splashTimeoutMs ? 0 : splashTimeoutMs - elapsedTime;
                    mainHandler.postDelayed(() -> {
                        navigationReady = true;
                        navigateIfReady();
                    }, delayTime);
                }
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                Log.i("AD_CHINAMETRO", "CSJ:onSplashRenderSuccess");
                // Kept so that onDestroy can destroy its mediation manager.
                splashAd = ad;
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
                        Log.i("AD_CHINAMETRO", "CSJ: 开屏广告展示");
                        Analytics.trackEvent(CoverActivity.this, "CSJ_AD_Splash", "onAdShow");
                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        Log.i("AD_CHINAMETRO", "CSJ: 开屏广告点击");
                        AppState app = AppState.getInstance();
                        MetroMap curMetroMap = app.getMetroMap();
                        String cityName = null;
                        if (curMetroMap != null) {
                            cityName = curMetroMap.cityName;
                        }
                        // The city label is null when no metro map is loaded.
                        Analytics.trackEventWithLabel(CoverActivity.this, "CSJ_AD_Splash", "onAdClicked", cityName, null);
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                        // Closing the ad ends the splash stage; the close type argument is not
                        // read.
                        navigationReady = true;
                        navigateIfReady();
                    }
                });
                // The placeholder is hidden and the container's earlier views are removed before
                // the ad view is added.
                placeholderView.setVisibility(View.GONE);
                View view = ad.getSplashView();
                container.removeAllViews();
                container.addView(view);
            }

            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                Log.i("AD_CHINAMETRO", String.format("CSJ: loadSplashAd.onError, eCode=%d, errorMsg=%s", csjAdError.getCode(), csjAdError.getMsg()));
                // Same padding as for a null ad: the time left up to splashTimeoutMs, or 0 once it
                // has passed (exactly 2000 ms also gives 0).
                final long elapsedTime = System.currentTimeMillis() - loadStartTime;
                // 不足2s则补完2s启动页
                final long delayTime = elapsedTime > splashTimeoutMs ? 0 : splashTimeoutMs - elapsedTime;
                mainHandler.postDelayed(() -> {
                    navigationReady = true;
                    navigateIfReady();
                }, delayTime);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError csjAdError) {
                // Logs and then moves on to the next screen.
                Log.i("AD_CHINAMETRO", String.format("CSJ: onSplashRenderFail.onError, eCode=%d, errorMsg=%s", csjAdError.getCode(), csjAdError.getMsg()));
                // No padding here, unlike a load failure; navigation is immediate.
                navigationReady = true;
                navigateIfReady();
            }
        }, 5000);
    }

    // 广点通开屏流程：显示跳过按钮并记录开始时间
    public final void showSplashFallback() {
        FrameLayout container = findViewById(R.id.ad_container_fl);
        TextView skipTv = findViewById(R.id.skip_ad_tv);
        skipTv.setVisibility(View.VISIBLE);

        skipTv.setOnClickListener(v -> {
            navigationReady = true;
            navigateIfReady();
        });

        loadStartTime = System.currentTimeMillis();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else { // Android 12及以下
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        // Only the storage permission matching the SDK level counts; if it is in the granted list,
        // loadRequested is set and migration may run.
        if (perms.contains(permission)) {
            // 权限获取成功
            loadRequested = true;
            if (AppState.getInstance().needsMigration(true)) {
                MetroDatabase.HistoryTable.migrateTables(this);
            }
        }
        // Set whether or not the permission was granted. Once true, onResume no longer shows the
        // agreement dialog.
        permissionResponded.set(true);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // 拒绝权限
        permissionResponded.set(true);
    }

    @Override
    public void onRationaleAccepted(int i) {
        System.out.println("onRationaleAccepted : " + i);
    }

    @Override
    public void onRationaleDenied(int i) {
        // Declining the rationale goes straight to navigation through skipPermissionAndNavigate.
        System.out.println("onRationaleDenied : " + i);
        // 拒绝权限，跳过权限申请逻辑 直接触发跳转
        skipPermissionAndNavigate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_cover);
        // Both navigation flags start false on every creation.
        this.navigationReady = false;
        this.loadRequested = false;
        this.placeholderView = findViewById(R.id.ad_placeholder_tv);
    }

    @Override
    public void onDestroy() {
        // Any open agreement dialog is dismissed and dropped.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
        super.onDestroy();
        // Removing every pending runnable and message keeps the delayed navigation from running
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        // The stored ad's mediation manager, when present, is destroyed last.
        if (this.splashAd != null && this.splashAd.getMediationManager() != null) {
            this.splashAd.getMediationManager().destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the agreement check and the splash flow start again whenever the
        // screen returns to the foreground.
        Analytics.trackPage(this, "启动页");
        // The agreement dialog appears only while no permission result has arrived and AppState
        // says the user has not agreed. An existing dialog is replaced rather than stacked.
        if (!permissionResponded.get() && !AppState.getInstance().isAgreed()) {
            if (splashDialog != null) {
                splashDialog.dismiss();
                splashDialog = null;
            }
            splashDialog = new SplashAdDialog(this);
            splashDialog.setPositiveClickListener(v -> {
                splashDialog.dismiss();
                splashDialog = null;
                // The agreement is stored and the ad SDK is initialized before the flow starts.
                AppState.getInstance().setAgreed(true);
                CMApplication.getInstance().initAdSdk(true);

                // 启动广告流程
                this.startSplashFlow();
            });
            // Declining saves false and navigates right away, with no splash or ad.
            splashDialog.setNegativeClickListener(v -> {
                splashDialog.dismiss();
                splashDialog = null;
                AppState.getInstance().setAgreed(false);

                // 跳过平台启动页逻辑
                this.skipPermissionAndNavigate();
            });
            splashDialog.show();
        } else {
            // 初始化广告SDK
            CMApplication.getInstance().initAdSdk(AppState.getInstance().isAgreed());

            // 直接触发启动广告流程 以及 导入旧版本数据
            this.startSplashFlow();
        }
    }
}
