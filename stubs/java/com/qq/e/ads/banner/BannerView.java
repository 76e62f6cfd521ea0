// Stand-in for the GDT (old) banner: an empty FrameLayout that loads nothing; no listener is set, so there is no one to tell.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setShowClose(boolean show) {
    }

    public void loadAD() {
    }
}
