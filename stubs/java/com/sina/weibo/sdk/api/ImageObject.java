// Stand-in for the Weibo share image part: keeps nothing (no share is sent).
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    public void setImageObject(Bitmap bitmap) {
    }

    public void setImageData(Bitmap bitmap) {
    }
}
