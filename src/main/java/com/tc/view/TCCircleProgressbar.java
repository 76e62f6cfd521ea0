/*
 * Draws a ring-shaped progress indicator. onMeasure derives the outer radius, ring width, inner
 * radius and arc rectangle from the measured width, and forces the view to be square. Each
 * setProgress overload clamps its input to a 0–1 fraction and triggers a redraw. onDraw then
 * paints a dark full-circle track, a green arc for the fraction clockwise from the top, and a
 * half-transparent black disc inside the ring.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress for Android App
 * 
 */
public class TCCircleProgressbar extends View {

    /** 透明度，这里为半透明 */
    private static final int HALF_TRANSPARENT_COLOR = 0x7F;

    /** 进度圈颜色 */
    private static final int PROGRESS_COLOR = Color.rgb(145, 226, 0);

    /** 进度圈背景颜色 */
    private static final int TRACK_COLOR = Color.parseColor("#112500");

    /** 进度圈线宽百分比 */
    private static final float TRACK_WIDTH_PERCENT = 0.2f;

    /** 大圆半径 */
    private int radius;

    /** 小圆半径 */
    private int innerRadius;

    /** 圆环线宽 */
    private int trackWidth;

    /** 绘制进度圈的矩形 */
    private RectF rectF;

    /** 画笔 */
    private Paint paint;

    /** 进度 */
    private float percent;

    /**
     * 构造方法
     * 
     * @param context
     */
    public TCCircleProgressbar(Context context) {
        this(context, null);
    }

    /**
     * 构造方法
     * 
     * @param context
     * @param attributeSet
     */
    public TCCircleProgressbar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * 构造方法
     * 
     * @param context
     * @param attributeSet
     * @param defStyle
     */
    public TCCircleProgressbar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rectF = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a width of 200 gives radius 100, trackWidth 20 and innerRadius 80. The
        // rectangle is inset by trackWidth / 2 (integer division), to 10..190, because the stroke
        // is centred on the arc path and would otherwise be clipped at the view edges.
        radius = getMeasuredWidth() / 2;
        trackWidth = (int) (radius * TRACK_WIDTH_PERCENT);
        innerRadius = radius - trackWidth;
        rectF.left = trackWidth / 2;
        rectF.top = trackWidth / 2;
        rectF.right = getMeasuredWidth() - trackWidth / 2;
        rectF.bottom = getMeasuredWidth() - trackWidth / 2;
        // The height measured by super is discarded, so the height always equals the width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    /**
     * 设置进度 已经做了百分比的范围值控制
     * 
     * @param percent
     *            传入进度百分比。范围应该在0f - 1f
     */
    public void setProgress(float percent) {
        if (percent < 0) {
            this.percent = 0;
        } else if (percent > 1) {
            this.percent = 1;
        } else {
            this.percent = percent;
        }

        invalidate();
    }

    /**
     * 设置进度 已经做了百分比的范围值控制
     * 
     * @param percent
     *            传入进度百分比。范围应该在0 - 100
     */
    public void setProgress(int percent) {
        if (percent < 0) {
            this.percent = 0;
        } else if (percent > 100) {
            this.percent = 1;
        } else {
            // Multiplying by 1.0f first avoids integer division, which would make every value
            // below 100 zero. For example, 45 becomes 0.45.
            this.percent = 1.0f * percent / 100;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At zero progress no ring or inner disc is painted.
        if (percent == 0) {
            canvas.drawColor(0x00000000);
        } else {
            // 画圆弧：先画背景圆环，再画进度圆弧
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(trackWidth);
            paint.setColor(TRACK_COLOR);
            // Canvas angles run clockwise from 3 o'clock, so 270 starts the arc at 12 o'clock. A
            // 360-degree sweep draws the whole track.
            canvas.drawArc(rectF, 270, 360, false, paint);

            paint.setColor(PROGRESS_COLOR);
            // The sweep is proportional to progress. For example, 0.25 gives 90 degrees, ending at
            // 3 o'clock.
            canvas.drawArc(rectF, 270, 360 * percent, false, paint);

            // 画内部圆
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // The alpha must be set after setColor, because setColor replaces the alpha with that
            // of the color (opaque black here). The disc's radius is innerRadius, so it fills
            // exactly to the ring's inner edge.
            paint.setAlpha(HALF_TRANSPARENT_COLOR);
            canvas.drawCircle(radius, radius, innerRadius, paint);
        }

        super.onDraw(canvas);
    }

}
