/*
 * Shows one bitmap that can be larger than the view and lets the user drag and fling it, while
 * keeping the bitmap edges from moving inside the view. Touch events go to a GestureDetector whose
 * scroll callback shifts the draw offset leftX/leftY. A fling starts a Scroller, and a Handler
 * steps it by posting message 0 to itself until the Scroller finishes. setKeyPoiPosition computes
 * an offset on a Timer thread after a 100 ms delay, then posts message 1 so the redraw happens on
 * the handler's thread. Every path clamps the offset with checkLocation, which needs a bitmap.
 */
package com.tc.tilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.Timer;
import java.util.TimerTask;

public class RouteView extends View implements GestureDetector.OnGestureListener{
	
	/**
	 * Fling velocities are divided by this value; for example, 3000 px/s becomes 2000 px/s, which
	 * shortens the glide.
	 */
	private final static float DAMPING_FACTOR = 1.5f; // 惯性系数

	private Bitmap bitmap;
	private GestureDetector gestureDetector;
	private int leftX;
	private int leftY;
	private Paint paint = new Paint();
	private Scroller scroller;
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if(bitmap == null)
			return false;
		// distanceX and distanceY are the old finger position minus the new one, so subtracting
		// them moves the bitmap with the finger.
		leftX -= distanceX;
		leftY -= distanceY;
		checkLocation();
		invalidate();
		return true;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The bounds match checkLocation: the minimum is view size minus bitmap size (at most 0),
		// the maximum is 0. Does nothing until a bitmap is set.
		if(bitmap == null)
			return false;
		scroller.fling(leftX, leftY, (int)(velocityX / DAMPING_FACTOR), (int)(velocityY / DAMPING_FACTOR), Math.min(0, getWidth() - bitmap.getWidth()), 0, Math.min(0, getHeight() - bitmap.getHeight()), 0);
		// Starts the animation loop that runs in handler case 0.
		handler.sendEmptyMessage(0);
		return true;
	}
	
	public RouteView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	public RouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	public RouteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}
	
	public void setKeyPoiPosition(final int x, final int y){
		Timer timer = new Timer();  
		timer.schedule(new TimerTask()
		{  
		    public void run()   
		    {  
		    	if(getWidth() > 0 && getHeight() > 0){
		    		
					// Integer division truncates toward zero. With width 400 and x = 1000, left =
					// (-1000/400)*400 = -800 and maxLeft = 200. That is not above 200, so leftX =
					// -600 before clamping.
					int left = (-x / getWidth()) * getWidth();
					int top = (-y / getHeight()) * getHeight();
					
					int maxLeft = x + left;
					int maxTop = y + top;
					if(maxLeft > getWidth() / 2)
						leftX = left - getWidth() / 2;
					else
						leftX = left + getWidth() / 2;
					if(maxTop > getHeight() / 2)
						leftY = top - getHeight() / 2;
					else
						leftY = top + getHeight() / 2;
					
					checkLocation();
					handler.sendEmptyMessage(1);
		    	}
		    }  
		},100);  
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stops a running fling loop so the new touch takes control of the offset.
		handler.removeMessages(0);
		scroller.forceFinished(scroller.isFinished());
		gestureDetector.onTouchEvent(event);
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(bitmap != null){
			canvas.drawColor(Color.LTGRAY);
			canvas.drawBitmap(bitmap, leftX, leftY, paint);
		}
		super.onDraw(canvas);
	}
	
	private void checkLocation() {
		// Keeps leftX within [width - bitmapWidth, 0]; for example, a 400 view and a 1000 bitmap
		// allow -600..0. When the bitmap is narrower, the first clamp gives a positive value and
		// the second sets it to 0.
		if(leftX < getWidth() - bitmap.getWidth())
			leftX = getWidth() - bitmap.getWidth();
		if(leftX > 0)
			leftX = 0;
		if(leftY < getHeight() - bitmap.getHeight())
			leftY = getHeight() - bitmap.getHeight();
		if(leftY > 0)
			leftY = 0;
	}
	
	
	private Handler handler = new android.os.Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://惯性
				// Advances the Scroller to the current time and copies its position. Re-posting
				// the message keeps the glide going until isFinished returns true.
				scroller.computeScrollOffset();
				leftX = scroller.getCurrX();
				leftY = scroller.getCurrY();
				invalidate();
				if(!scroller.isFinished()){
					handler.sendEmptyMessage(0);
				}
				break;
			case 1://跳转到关键点
				invalidate();
				handler.removeMessages(1);
				break;
			}
		}

	};
}
