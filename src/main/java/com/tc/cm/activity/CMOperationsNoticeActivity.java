/*
 * Shows the operations notice layout and reports a screen view; leaving with back first calls
 * setAllRead on the notice singleton.
 */
package com.tc.cm.activity;

import android.os.Bundle;

import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;

public class CMOperationsNoticeActivity extends CMActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operations_notice);
        TCTrackAgent.onGoogleAgentScreen("广播屏幕");
    }

    @Override
    public void onBackPressed() {
        // Runs before super.onBackPressed, so setAllRead is called before the activity closes.
        CMOperationsNotice.getInstance().setAllRead();
        super.onBackPressed();
    }
}
