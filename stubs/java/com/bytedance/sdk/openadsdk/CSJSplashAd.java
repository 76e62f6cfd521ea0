// Stand-in for the Pangle splash ad type: only the type; the stand-in loader never produces one.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface CSJSplashAd {

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    interface MediationManager {
        void destroy();
    }

    void setSplashAdListener(SplashAdListener listener);

    View getSplashView();

    MediationManager getMediationManager();
}
