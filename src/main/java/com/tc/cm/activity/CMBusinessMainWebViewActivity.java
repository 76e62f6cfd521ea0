/*
 * Shows a recommendations web page in a CMWebviewFragment, with the current metro's app id in the
 * URL. Both onCreate and the action-bar refresh button go through reloadWebview. It replaces any
 * previous fragment with a fresh one and shows a progress bar in place of the refresh button until
 * the fragment reports the page finished. Without a network it restores the button and shows a
 * toast instead.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMWebviewFragment;

public class CMBusinessMainWebViewActivity extends CMActivity {
    /**
     * The id is formatted with %1$d, so it must be an integral value; an id of 12 yields
     * cityid=12.
     */
    private static final String MAINPAGE_URL = "http://b2b.company.example/duoqu/v2/recommend?cityid=%1$d";
    private CMWebviewFragment webviewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面布局
        this.setContentView(R.layout.tc_simple_container_layout);

        reloadWebview();
    }

    @Override
    protected void onInitActionBar() {
        getTCActionBar().enableImmersiveMode(false);
        getTCActionBar().setTitle("超值推荐");
        getTCActionBar().setLeftJustBack();
        getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadWebview();
            }
        });
    }

    private void reloadWebview() {
        // When offline, no fragment is touched and whatever page is already showing stays.
        if (TCUtil.isNetAvailable(cmApplication)) {
            getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
            getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);

            // The old fragment is stopped and removed before a new one takes its place.
            // commitAllowingStateLoss lets the transaction run even after the activity's state has
            // been saved.
            if (webviewFragment != null) {
                webviewFragment.stopLoading();
                this.getSupportFragmentManager().beginTransaction().remove(webviewFragment).commitAllowingStateLoss();
            }
            webviewFragment = new CMWebviewFragment();
            webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {
                // Only onPageFinished acts here; the other web events are ignored on this screen.
                @Override
                public void setTitle(String title) {

                }

                @Override
                public void onPageFinished() {
                    // Undoes the button-to-progress swap made at the start of reloadWebview.
                    getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
                    getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void gotoMyOrder() {

                }

                @Override
                public void disableBack(boolean disableBack) {

                }

                @Override
                public void disableFav(boolean disable) {
                }

                @Override
                public void detailInfo(String entityId, String categoryName) {
                }
            });

            // The URL is loaded only once the fragment signals it has initialized, whatever status
            // it reports.
            webviewFragment.setOnInitListener(new TCStatusListener() {
                @Override
                public void onTCStatus(boolean successful, Object result) {
                    webviewFragment.loadUrl(String.format(MAINPAGE_URL, CMData.getInstance().getMetro().metroAppId));
                }
            });

            // replace drops anything else in the container, so the new fragment is its only
            // content.
            getSupportFragmentManager().beginTransaction().replace(R.id.tc_simple_container, webviewFragment).commitAllowingStateLoss();

        } else {
            getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
            getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);

            Toast.makeText(cmApplication, "无网络连接，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }


}
