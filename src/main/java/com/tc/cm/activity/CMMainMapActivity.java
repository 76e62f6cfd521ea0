/*
 * Hosts the metro map in a sliding-panel container: onCreate finds the slide fragment declared in
 * the layout and puts a new map fragment in its middle slot. A screen view is logged once that
 * fragment reports it has initialised. showRight opens a fresh right panel on demand.
 */
package com.tc.cm.activity;

import android.os.Bundle;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMDownloadService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMMainMapFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.view.TCSlideFragment;

public class CMMainMapActivity extends CMActivity {

    private TCSlideFragment tcSlideFragment;
    private CMMainMapFragment middleFragment;
    public CMDownloadService cmDownloadService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTCActionBar().enableImmersiveMode(false);

        setContentView(R.layout.cm_activity_main);

        tcSlideFragment = (TCSlideFragment) getSupportFragmentManager().findFragmentById(R.id.main_tcSlideFragment);

        middleFragment = new CMMainMapFragment();
        middleFragment.setOnInitListener(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean isSucess, Object extra) {
                TCTrackAgent.onGoogleAgentScreen("地铁图屏幕");
            }
        });
        tcSlideFragment.showMidFragment(middleFragment);
    }

    public void showRight() {
        CMRightFragment cmRightFragment = new CMRightFragment();
        // On tablets the panel takes a fixed width. Elsewhere it takes the width of the map
        // fragment's right action-bar button, which reads 0 until that button has been laid out.
        tcSlideFragment.showRightFragment(cmRightFragment, CMApplication.isPad ? CMMainActivity.PAD_SLIDE_WIDTH : middleFragment.getRightBtnWidth());
    }
}
