/*
 * Runs the launch cover screen and moves on only after two independent conditions are both met:
 * the splash ad has finished or reported no ad, and the start-up data check has picked a
 * destination. The data check starts when the download service binds, and it may first unzip a
 * bundled archive from assets. Each of these paths sets its own ready flag and then calls
 * checkNextStep, which is the single join point. That method opens the download screen or the main
 * screen, or simply finishes, according to nextStepCode. Without usable storage, no service is
 * bound and the data side is marked ready at once with the finish code.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;

public class CMCoverActivity extends CMActivity {
    private static final int initMetroId = 0;

    private static final int NEXT_STEP_CODE_DOWNLOAD = 1;
    private static final int NEXT_STEP_CODE_MAIN = 2;
    private static final int NEXT_STEP_CODE_FINISH = 0;

    /**
     * Destination that checkNextStep acts on. It is set before isInitDataReady becomes true, so it
     * is final by the time both flags are true.
     */
    private int nextStepCode;

    /**
     * Set by the ad callbacks when the ad is dismissed or when none is available. A shown ad alone
     * does not set it.
     */
    private boolean isAdReady;
    private boolean isInitDataReady;
    /**
     * Stays null until onServiceConnected runs; onDestroy relies on this to decide whether to
     * unbind.
     */
    private CMDownloadService cmDownloadService;
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
            // The cast requires the bound binder to come from CMDownloadService. initDefaultMetro
            // reads its downloadDataHashMap, so it can only run from here, after the connection
            // exists.
            cmDownloadService = (CMDownloadService) tcServiceBinder.getTCService();
            initDefaultMetro();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMApplication.startBPush(getApplicationContext());
        setActivityFullScreen();
        setContentView(R.layout.cm_activity_cover);
        isAdReady = false;
        isInitDataReady = false;
        if (tcApplication.isStorageAvailable()) {
            // The service is bound through the application context, so onDestroy must unbind
            // through that same context.
            getApplicationContext().bindService(new Intent(this, CMDownloadService.class), tcServiceConnection,
                BIND_AUTO_CREATE);
            // Clears the myorders directory under the app file root on every launch that has
            // storage.
            TCUtil.deleteDir(CMApplication.appFileRoot + "myorders");
            if (CMData.getInstance().isFristInstall(true)) {
                CMRightFragment.updateDB(tcApplication);
                cmApplication.cpIcon2SDCard();
            }
        } else {
            // No service is bound in this branch, so nothing else would ever set the data flag.
            // The screen finishes once the ad side reports.
            isInitDataReady = true;
            nextStepCode = NEXT_STEP_CODE_FINISH;
            checkNextStep();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this activity requests a new splash ad.
        initAD();
    }


    private void initAD() {
        FrameLayout container = (FrameLayout) findViewById(R.id.cm_cover_ad_container);
        new SplashAD(CMCoverActivity.this, container, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {
            public void onNoAD(int errorCode) {
                System.err.println("------------->onNoAD");
                // A missing ad counts as finished, so the start-up flow still goes ahead without
                // one.
                CMCoverActivity.this.isAdReady = true;
                checkNextStep();
            }

            public void onADPresent() {
                System.out.println("------------->onADPresent");
            }

            public void onADDismissed() {
                System.out.println("------------->onADDismissed");
                CMCoverActivity.this.isAdReady = true;
                checkNextStep();
            }

            public void onADClicked() {
                System.out.println("------------->onADDismissed");
            }
        });
    }

    /**
     * Back is ignored so the user cannot leave while the ad and data steps are still pending.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // If the activity is destroyed before the connection arrives, the field is still null and
        // no unbind happens.
        if (cmDownloadService != null) {
            getApplicationContext().unbindService(tcServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Picks the next step from the stored metro id. For id 0, if the download map has entry 0 and
     * it is downloaded, the main screen follows. If entry 0 exists but is not downloaded, the
     * bundled 0.zip is unzipped first, and success leads to the main screen while failure leads to
     * the download screen. With no entry 0, the download screen follows. For any other id, the
     * main screen follows only if that entry is downloaded; otherwise the id is reset to 0 and the
     * download screen follows.
     */
    private void initDefaultMetro() {
        int currentMetroId = CMData.getInstance().getCurrentMetroId();
        if (currentMetroId == 0) {
            CMApplication.setBPushTag(getApplicationContext(), 0);
            if (cmDownloadService.downloadDataHashMap.containsKey(0)) {
                if (cmDownloadService.downloadDataHashMap.get(0).isDownloaded()) {
                    CMData.getInstance().setCurrentMetroId(0);
                    CMApplication.setBPushTag(getApplicationContext(), 0);
                    isInitDataReady = true;
                    nextStepCode = NEXT_STEP_CODE_MAIN;
                    checkNextStep();
                } else {
                    CMProgressDialog cmProgressDialog = getCMProgressDialog();
                    cmProgressDialog.setMessage("正在解压，请稍候...");
                    // Shows an unzip progress message, which the callback dismisses on both
                    // success and failure.
                    cmProgressDialog.show();
                    TCUtil.unzipAssertZip2sdcard(getAssets(), "0.zip", CMApplication.appFileRoot, new TCStatusListener() {
                        @Override
                        public void onTCStatus(boolean succ, Object object) {
                            getCMProgressDialog().dismiss();
                            if (succ) {
                                CMData.getInstance().setCurrentMetroId(0);
                                CMApplication.setBPushTag(getApplicationContext(), 0);
                                CMDownloadData cmDownloadData = (CMDownloadData) cmDownloadService.downloadDataHashMap.get(0);
                                // Refreshes the map entry from the files just extracted, so it
                                // reflects the unpacked data.
                                cmDownloadData.updateLocalData();
                                isInitDataReady = true;
                                nextStepCode = NEXT_STEP_CODE_MAIN;
                                checkNextStep();
                            } else {
                                isInitDataReady = true;
                                nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
                                checkNextStep();
                            }
                        }
                    });
                }
            } else {
                isInitDataReady = true;
                nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
                checkNextStep();
            }
        } else {
            if (cmDownloadService.downloadDataHashMap.containsKey(currentMetroId)
                    && cmDownloadService.downloadDataHashMap.get(currentMetroId).isDownloaded()) {
                CMApplication.setBPushTag(getApplicationContext(), CMData.getInstance().getCurrentMetroId());
                isInitDataReady = true;
                nextStepCode = NEXT_STEP_CODE_MAIN;
                checkNextStep();
            } else {
                // Falls back to the default id, so a stored id with missing data is not kept for
                // the next launch.
                CMData.getInstance().setCurrentMetroId(0);
                isInitDataReady = true;
                nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
                checkNextStep();
            }
        }
    }

    /**
     * Called from the ad listener and from the service and unzip callbacks, so it is synchronized.
     * Clearing both flags before acting means a later call cannot start a second transition.
     */
    private synchronized void checkNextStep() {
        if (isAdReady && isInitDataReady) {
            isAdReady = false;
            isInitDataReady = false;
            switch (nextStepCode) {
                case NEXT_STEP_CODE_DOWNLOAD:
                    startActivity(new Intent(getApplicationContext(), CMDownloadActivity.class));
                    overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                    finish();
                    break;
                case NEXT_STEP_CODE_FINISH:
                    finish();
                    break;
                case NEXT_STEP_CODE_MAIN:
                    // Waits 500 ms before opening the main screen. The intent's data URI is passed
                    // along so any link that launched the app reaches CMMainActivity.
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            startActivity(new Intent(getApplicationContext(), CMMainActivity.class).setData(getIntent().getData()));
                            overridePendingTransition(0, 0);
                            finish();
                        }
                    }.sendEmptyMessageDelayed(0, 500);
                    break;
            }
        }
    }
}
