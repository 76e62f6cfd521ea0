/*
 * Adapts the shared TCBindActivity flow for this app. It supplies the logo, records a tracking
 * event when the WeChat login button is clicked, routes bind success to the normal success path,
 * and logs out of Sina Weibo before the default failure handling. A receiver registered in
 * onCreate stays live until either its own event or onDestroy unregisters it.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.sns.TCBindActivity;

/**
 * Bind screen that closes with RESULT_OK when event 27 arrives on CMApplication.broadcastAction.
 */
public class CMBindActivity extends TCBindActivity {
    /**
     * Null means the receiver is no longer registered. Unregistering a receiver twice throws
     * IllegalArgumentException, so onDestroy skips the call when this is null.
     */
    private BroadcastReceiver cmBroadcastReceiver;

    @Override
    protected int getAppLogoResId() {
        return R.drawable.cm_cover_app_logo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cmBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the event extra reads as 0 and falls through the switch
                // unhandled.
                switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
                    case 27:
                        CMBindActivity.this.unregisterReceiver(cmBroadcastReceiver);
                        // 已注销，避免 onDestroy 再次注销
                        cmBroadcastReceiver = null;
                        CMBindActivity.this.setResult(Activity.RESULT_OK);
                        CMBindActivity.this.finish();
                        break;
                }
            }
        };
        registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.broadcastAction));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cmBroadcastReceiver != null) {
            unregisterReceiver(cmBroadcastReceiver);
        }
    }

    @Override // 当点击微信登录时
    protected void onWeixinBindClicked() {
        // The tracking category is the metro city name followed by the category extra; the city
        // part is empty when no metro is set. The action extra falls back to a fixed label when
        // absent.
        TCTrackAgent.onGoogleAgentEvent((CMData.getInstance().getMetro() == null ? "" : CMData.getInstance().getMetro().cityName) + getIntent().getStringExtra("category"),
                getIntent().getStringExtra("action") == null ? "微信登录按钮点击" : getIntent().getStringExtra("action"),
                getIntent().getStringExtra("label"));
    }

    @Override
    protected void onBindSuccess() {
        doNormalSuccess();
    }

    @Override
    protected void doNormalFailed() {
        // The Sina Weibo session is logged out before the superclass failure handling runs.
        tcApplication.getTCSinaWeibo().logOut(getApplicationContext());
        super.doNormalFailed();
    }
}
