/*
 * Shows a three-line notice in a white dialog-like panel built in code, with a divider and a
 * confirm button, while bound to CMService. The text comes from the KEY_CONTENT extra, both on
 * creation and on every new intent. The button, key presses and onPause stop the service's voice.
 * The button and onPause also cancel the auto notice when the service's current node equals the
 * auto-notice end node. The service may still be unbound when these run, so each use checks it for
 * null first.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;

public class CMCellNoticeDialogActivity extends CMActivity {
    public static final String KEY_CONTENT = "KEY_CONTENT";
    private TextView layout_cell_notice_txt0;
    private TextView layout_cell_notice_txt1;
    private TextView layout_cell_notice_txt2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before content is set, and setContentView comes further
        // down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        View txtViews = this.getLayoutInflater().inflate(R.layout.layout_cell_notice, null);
        layout_cell_notice_txt0 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt0);
        layout_cell_notice_txt0.setTextColor(Color.BLACK);
        layout_cell_notice_txt1 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt1);
        layout_cell_notice_txt1.setTextColor(Color.BLACK);

        layout_cell_notice_txt2 = (TextView) txtViews.findViewById(R.id.layout_cell_notice_txt2);
        layout_cell_notice_txt2.setTextColor(Color.BLACK);
        linearLayout.addView(txtViews);

        View divier = new View(this);
        divier.setBackgroundResource(R.color.tc_dialog_android_blue);
        linearLayout.addView(divier, LinearLayout.LayoutParams.MATCH_PARENT, dp2px(2));

        TextView sureBtn = new TextView(this);
        int padding = dp2px(16);
        sureBtn.setText("知道了");
        sureBtn.setTextSize(20);
        sureBtn.setPadding(padding, padding, padding, padding);
        sureBtn.setGravity(Gravity.CENTER);
        sureBtn.setTextColor(getResources().getColor(R.color.tc_dialog_android_blue));
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto notice is cancelled only when a route is set and the current node is
                // its end node. In any other case the notice stays active and only the voice
                // stops.
                if (cmService != null && cmService.autoNoticeRoute != null && cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
                    cmService.cancelAutoNotice();
                }
                if (cmService != null) {
                    cmService.stopVoice();
                }
                finish();
            }
        });
        linearLayout.addView(sureBtn);

        this.setContentView(linearLayout);

        // The service is bound through the application context and unbound the same way in
        // onDestroy. The connection arrives asynchronously, so cmService is still null during the
        // updateTxt call just below. The tracking in updateTxt can therefore only fire from
        // onNewIntent calls made after the service connects.
        this.getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);

        updateTxt(this.getIntent());
    }

    /**
     * Null until onServiceConnected runs.
     */
    private CMService cmService;
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
            cmService = (CMService) tcServiceBinder.getTCService();
        }
    };

    @Override
    protected void onDestroy() {
        if (cmService != null) {
            // If the binding has connected, the service's notification is dismissed when the
            // screen closes.
            cmService.dismissNotification();
        }
        this.getApplicationContext().unbindService(tcServiceConnection);

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateTxt(intent);
    }

    private void updateTxt(Intent intent) {
        // KEY_CONTENT must hold at least three newline-separated lines, each rendered as HTML. For
        // example, "a\nb\nc" fills the three views in order, and any fourth line is dropped.
        String[] strings = intent.getStringExtra(KEY_CONTENT).split("\n");
        layout_cell_notice_txt0.setText(Html.fromHtml(strings[0]));
        layout_cell_notice_txt1.setText(Html.fromHtml(strings[1]));
        layout_cell_notice_txt2.setText(Html.fromHtml(strings[2]));

        // Unlike the button and onPause, this check does not first test that an auto-notice route
        // is set.
        if (cmService != null && cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
            // 报告 Flurry 事件：“AlarmAlerts”
            TCTrackAgent.onFlurryEvent("AlarmAlerts");
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "提醒成功");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press silences the voice before the normal key handling runs.
        if (cmService != null) {
            cmService.stopVoice();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Leaving the screen by any route stops the voice. It also cancels the auto notice under
        // the same end-node condition the button uses.
        if (cmService != null) {
            cmService.stopVoice();
            if (cmService.autoNoticeRoute != null && cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
                cmService.cancelAutoNotice();
            }
        }
        super.onPause();
    }
}
