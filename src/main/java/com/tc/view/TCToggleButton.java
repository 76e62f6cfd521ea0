/*
 * A switch-style view drawn from two bitmaps and sized to the off bitmap. buttonLeftX is the slide
 * offset: 0 when off and width - height when on. Each draw places both bitmaps at that offset on
 * an offscreen bitmap, then paints it through a pill-shaped outline. Touch drags the offset and
 * decides on release, while onClick toggles on a tap. isSliding lets a drag that already flipped
 * the state cancel the click that follows it. The listener receives the new state and a flag that
 * is true for changes made by the user.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tc.R;

public class TCToggleButton extends View implements View.OnTouchListener, View.OnClickListener {

    private Bitmap offBitmap;
    private Bitmap onBitmap;
    private Paint paint;
    private int width;
    private int height;
    private float buttonLeftX;
    private float startX;
    private float currentX;
    private Boolean onOrOff;
    private Boolean isSliding;
    private TCToggleChangedListner toggleChangedListner;

    public TCToggleButton(Context context) {
        super(context);
        init();
    }

    public TCToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TCToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tc_off);
        onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tc_on);
        // The off bitmap alone fixes the size; onMeasure ignores the specs it is given.
        width = offBitmap.getWidth();
        height = offBitmap.getHeight();
        buttonLeftX = 0;
        startX = 0;
        currentX = 0;
        onOrOff = false;
        isSliding = false;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        setOnTouchListener(this);
        setOnClickListener(this);
    }

    public void setToggle(boolean checked) {
        onOrOff = checked;
        if(toggleChangedListner != null) {
            // The listener runs before the redraw, and false marks the change as made in code.
            toggleChangedListner.onCheckedChanged(onOrOff, false);
        }
        if(onOrOff) {
            // Full travel of the slide; a 100x40 bitmap gives 60.
            buttonLeftX = width - height;
        }
        else {
            buttonLeftX = 0;
        }
        invalidate();
    }

    public void setOnTCToggleChangedListner(TCToggleChangedListner toggleChangedListner) {
        this.toggleChangedListner = toggleChangedListner;
    }

    public boolean isChecked() {
        return onOrOff;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap drawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas drawCanvas = new Canvas(drawBitmap);
        // The on bitmap sits width - height to the left of the off bitmap, which is drawn over it.
        // For 100x40 at offset 0, the on bitmap spans -60..40 and is fully covered; at offset 60
        // it spans 0..100, and only 60..100 is covered.
        drawCanvas.drawBitmap(onBitmap, height - width + buttonLeftX, 0, paint);
        drawCanvas.drawBitmap(offBitmap, buttonLeftX, 0, paint);
        Shader shader = new BitmapShader(drawBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Path path = new Path();
        // The outline is a left half-circle of diameter height, the bottom edge, a right
        // half-circle and the top edge, which rounds both ends.
        path.arcTo(new RectF(0, 0, height, height), -90, -180);
        path.lineTo(width - height / 2, height);
        path.arcTo(new RectF(width - height, 0, width, height), 90, -180);
        path.lineTo(height / 2, 0);
        path.close();
        // The shape's size matches the bounds, so the path is drawn unscaled.
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, width, height));
        drawable.getPaint().setShader(shader);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        // A click is ignored while a touch sequence is in progress or right after a drag that
        // flipped the state.
        if(!isSliding) {
            onOrOff = !onOrOff;
            if(toggleChangedListner != null) {
                toggleChangedListner.onCheckedChanged(onOrOff, true);
            }
            if(onOrOff) {
                buttonLeftX = width - height;
            }
            else {
                buttonLeftX = 0;
            }
            invalidate();
        }
        // Reset after every click, so only the one click after a flipping drag is skipped.
        isSliding = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // onTouch returns false on all paths, so the view's own touch handling still runs and can
        // deliver onClick after ACTION_UP.
        currentX = event.getX();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                startX = currentX;
                if(onOrOff) {
                    buttonLeftX = width - height;
                }
                else {
                    buttonLeftX = 0;
                }
                isSliding = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag distance is added to the rest position. For example, when on with
                // 100x40, dragging 20 px left gives 60 - 20 = 40.
                float tempButtonLeftX = currentX - startX + (onOrOff ? width - height : 0);
                // Ignores moves that stay on the same whole pixel or leave the 0..width - height
                // track, and returns without a redraw.
                if (((int) tempButtonLeftX == (int) buttonLeftX) || (tempButtonLeftX < 0) || (tempButtonLeftX > width - height)){
                    return false;
                }
                buttonLeftX = tempButtonLeftX;
                break;
            case MotionEvent.ACTION_UP:
                // Flips only past half the width. For a width of 100, width / 2 is integer 50, so
                // the drag must exceed 50 px; otherwise the slide snaps back.
                if((Math.abs(currentX - startX) > width / 2)) {
                    onOrOff = !onOrOff;
                    if(toggleChangedListner != null) {
                        toggleChangedListner.onCheckedChanged(onOrOff, true);
                    }
                }
                if(onOrOff) {
                    buttonLeftX = width - height;
                }
                else {
                    buttonLeftX = 0;
                }
                // true only when this drag flipped the state, so the click that follows does not
                // flip it back.
                isSliding = (Math.abs(currentX - startX) > width / 2);
                break;
        }
        invalidate();
        return false;
    }

    public interface TCToggleChangedListner {
        public void onCheckedChanged(boolean isChecked, boolean isTogglePressedChanged);
    }

}
