// Stand-in for the Baidu Map SDK's MapView: draws nothing of Baidu's; lets the screen run.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Three empty children stand where the map's own overlays sit: callers remove the
        // third one by index (removeViewAt(2)).
        for (int i = 0; i < 3; i++) {
            addView(new View(context));
        }
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
