package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal progress bar: a grey track filled from the left by the percentage set (0 to
 * 100; values outside are clamped).
 */
public class TCProgressBar extends View {

    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private float progress;

    public TCProgressBar(Context context) {
        this(context, null);
    }

    public TCProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(0xff3fa9f5);
    }

    public void setProgress(float percent) {
        progress = Math.max(0f, Math.min(100f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), trackPaint);
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), progressPaint);
    }
}
