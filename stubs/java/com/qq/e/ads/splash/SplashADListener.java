// Stand-in for the GDT (old) splash listener the app implements.
package com.qq.e.ads.splash;

public interface SplashADListener {
    void onNoAD(int errorCode);

    void onADPresent();

    void onADDismissed();

    void onADClicked();
}
