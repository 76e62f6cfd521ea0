// Stand-in for the Weibo share image part: just holds the bitmap callers set.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
    Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
