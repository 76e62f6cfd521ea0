package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tc.R;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.net.httpclient.TCHttpClient;
import com.tc.net.httpclient.TCHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Async ImageView for Android App
 * 
 */
public class TCImageView extends ImageView {
    /** This net client is designed for TCImageView */
    protected static TCHttpClient httpClient = new TCHttpClient(TCApplication.appName, TCApplication.appVersionCode);

    static {
        // Set UA. Now nothing.
        httpClient.setUserAgent("");
    }

    /** The radius for rounded conrer */
    private float mCornerRadius = 0;

    /** Used for round coner. SRC_IN. */
    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /** Round coner Rect */
    private RectF rectF = new RectF();

    /** If need to crop the image to fill the view */
    private Boolean cropToView = false;

    /** The url of the last requested image */
    private String imageUrl = null;

    /** The url of the last requested background image */
    private String backgroundUrl = null;

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TCImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor, attribute reading is skipped. The defaults stay: no corner radius
        // and no crop.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TCImageView, defStyle, 0);
        if (a != null) {
            // A radius of 0 or less disables rounding in onDraw.
            mCornerRadius = a.getDimension(R.styleable.TCImageView_cornerRadius, 0);
            cropToView = a.getBoolean(R.styleable.TCImageView_cropToView, false);
            a.recycle();
        }
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public TCImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * 
     * @param context
     */
    public TCImageView(Context context) {
        this(context, null, 0);
    }

    /**
     * @param cornerRadius
     *            the cornerRadius to set
     */
    public void setCornerRadius(float cornerRadius) {
        this.mCornerRadius = cornerRadius;
    }

    /**
     * @param crop
     *            the cropToView to set
     */
    public void setCropToView(Boolean crop) {
        this.cropToView = crop;
    }

    /**
     * Set image by url and auto handler the cache
     * 
     * @param imageUrl
     */
    public void setImageURL(String imageUrl) {
        // Same as the two-argument form, without a load listener.
        setImageURL(imageUrl, null);
    }

    /**
     * Set image by url and auto handler the cache
     * 
     * @param imageUrl
     * @param onImageLoadedListener
     *            The listener that will be called when the image has loaded
     */
    public void setImageURL(String imageUrl, final TCStatusListener onImageLoadedListener) {
        // Cancels the request for the previous URL so a reused view stops downloading an image it
        // no longer shows.
        if (this.imageUrl != null) {
            httpClient.cancalRequestByUrl(this.imageUrl);
        }

        // Recorded before any loading so the download callback can tell whether the view has since
        // moved to another URL.
        this.imageUrl = imageUrl;

        // hit cache
        if (loadBitmapFromCache(imageUrl)) {
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onTCStatus(true, this);
            }
            // hit no cache
        } else {
            final String queryUrl = imageUrl;
            // The listener is called only after a successful download has been saved to the cache
            // and decoded. There is no failure callback.
            httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {

                @Override
                public void onSuccess(InputStream content) {
                    // save stream to cache
                    TCHttpCache.sharedCache().set(queryUrl, content, new TCHttpCache.TCHttpCacheSavedListener() {

                        @Override
                        public void cacheSaved(String cacheKey) {
                            // double check
                            if (queryUrl.equals(TCImageView.this.imageUrl) && loadBitmapFromCache(cacheKey)) {
                                if (onImageLoadedListener != null) {
                                    onImageLoadedListener.onTCStatus(true, TCImageView.this);
                                }
                            }
                        }
                    });
                }

            });

        }
    }

    /**
     * Set background image by url and auto handler the cache
     * 
     * @param backgroundUrl
     * @param onImageLoadedListener
     *            The listener that will be called when the background image has loaded
     */
    public void setBackgroundURL(String backgroundUrl, final TCStatusListener onImageLoadedListener) {
        if (this.backgroundUrl != null) {
            httpClient.cancalRequestByUrl(this.backgroundUrl);
        }

        // Unlike the image path, a cache miss here leaves the current background in place until
        // the download finishes.
        this.backgroundUrl = backgroundUrl;

        // hit cache
        if (loadBitmapAsBackgroundFromCache(backgroundUrl)) {
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onTCStatus(true, this);
            }
            // hit no cache
        } else {
            final String queryUrl = backgroundUrl;
            httpClient.get(queryUrl, new TCHttpResponseHandler<InputStream>() {

                @Override
                public void onSuccess(InputStream content) {
                    // save stream to cache
                    TCHttpCache.sharedCache().set(queryUrl, content, new TCHttpCache.TCHttpCacheSavedListener() {

                        @Override
                        public void cacheSaved(String cacheKey) {
                            // double check
                            if (queryUrl.equals(TCImageView.this.backgroundUrl) && loadBitmapAsBackgroundFromCache(queryUrl)) {
                                if (onImageLoadedListener != null) {
                                    onImageLoadedListener.onTCStatus(true, TCImageView.this);
                                }
                            }
                        }
                    });
                }

            });

        }
    }

    /**
     * Get cache by url and se to image view if exsit
     * 
     * @param url
     * @return true if load ok
     */
    private Boolean loadBitmapFromCache(String url) {
        InputStream imgStream = TCHttpCache.sharedCache().get(url);
        if (imgStream != null) {
            Bitmap bmp = BitmapFactory.decodeStream(imgStream);
            // The view is measured first so its size is known before crop-scaling. For a 400x300
            // bitmap and a 100x100 view, a centered 300x300 region is scaled to 100x100.
            // OPTIONS_RECYCLE_INPUT recycles the decoded original.
            if (cropToView) {
                TCUtil.measureView(this);
                bmp = ThumbnailUtils.extractThumbnail(bmp, getMeasuredWidth(), getMeasuredHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
            setImageBitmap(bmp);

            // The bitmap is already set even when closing fails, but the method then returns
            // false.
            try {
                imgStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            setImageBitmap(null);
        }

        return false;
    }

    /**
     * Get cache by background url and set to background if exsit
     * 
     * @param url
     * @return true if load ok
     */
    @SuppressWarnings("deprecation")
    private Boolean loadBitmapAsBackgroundFromCache(String url) {
        InputStream imgStream = TCHttpCache.sharedCache().get(url);
        if (imgStream != null) {
            // The InputStream constructor of BitmapDrawable is deprecated, hence the suppression.
            setBackgroundDrawable(new BitmapDrawable(imgStream));
            try {
                imgStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable maiDrawable = getDrawable();
        // Only a BitmapDrawable with a positive radius is rounded. Anything else draws normally.
        if (maiDrawable instanceof BitmapDrawable && mCornerRadius > 0) {
            // Round Coner
            Paint paint = ((BitmapDrawable) maiDrawable).getPaint();
            Rect rect = maiDrawable.getBounds();
            rectF.set(rect);

            // The rectangle is mapped through the image matrix so the mask lines up with where the
            // scaled bitmap lands.
            getImageMatrix().mapRect(rectF);

            // Save the layer
            int saveCount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            // The mask must be opaque, because SRC_IN keeps bitmap pixels only where the
            // destination has alpha.
            paint.setColor(0xFF000000);
            canvas.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);

            // Keep the old mode to restore it later
            Xfermode oldMode = paint.getXfermode();

            // Set the paint to the new mode
            paint.setXfermode(xfermode);

            // onDraw
            try {
                // The bitmap draws with the drawable's own paint, which now has SRC_IN. The paint
                // mode and the layer must be restored afterwards, because that paint is shared
                // with the drawable.
                super.onDraw(canvas);
            } catch (Exception e) {
                // Avoid some exception caused by image
            }

            // Rest the paint to the old mode;
            paint.setXfermode(oldMode);

            // Restore the layer with saved number.
            canvas.restoreToCount(saveCount);

        } else {
            super.onDraw(canvas);
        }
    }
}
