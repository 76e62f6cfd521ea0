// Stand-in for the GDT (old) banner: an empty FrameLayout that loads nothing; no listener is set, so there is no one to tell.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    private int refreshSeconds;
    private boolean showClose;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        refreshSeconds = seconds;
    }

    public void setShowClose(boolean show) {
        showClose = show;
    }

    public void loadAD() {
    }
}
