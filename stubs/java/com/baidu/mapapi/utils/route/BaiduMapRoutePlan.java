// Stand-in for the Baidu Map SDK's BaiduMapRoutePlan: the Baidu Map app is not installed here, so a hand-off starts nothing and fails.
package com.baidu.mapapi.utils.route;

import android.content.ActivityNotFoundException;
import android.content.Context;

public class BaiduMapRoutePlan {
    public static void openBaiduMapTransitRoute(RouteParaOption option, Context context) {
        throw new ActivityNotFoundException("Baidu Map app not installed");
    }

    public static void finish(Context context) {
    }
}
