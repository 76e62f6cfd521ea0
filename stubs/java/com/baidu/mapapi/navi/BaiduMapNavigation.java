// Stand-in for the Baidu Map SDK's BaiduMapNavigation: the Baidu Map app is not installed here, so a hand-off starts nothing and fails.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {
    public static void openBaiduMapWalkNavi(NaviParaOption option, Context context)
            throws BaiduMapAppNotSupportNaviException {
        throw new BaiduMapAppNotSupportNaviException("Baidu Map app not installed");
    }

    public static void finish(Context context) {
    }
}
