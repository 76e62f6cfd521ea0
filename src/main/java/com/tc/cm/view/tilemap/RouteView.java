/*
 * Shows a bitmap that the user can drag or fling, keeping its top-left offset between the view
 * size minus the bitmap size and zero, so no bitmap edge moves inside the view. On a scroll, the
 * GestureDetector callbacks move the offset directly. A fling starts a Scroller instead, and a
 * Handler message loop reads the scroller's position and redraws until it finishes. Any new touch
 * removes pending animate messages, which ends that loop.
 */
package com.tc.cm.view.tilemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

public class RouteView extends View implements GestureDetector.OnGestureListener {

	public Bitmap bitmap;
	
	public Paint paint;
	
	public GestureDetector gestureDetector;
	public Scroller scroller;
	
	/**
	 * Where the bitmap's top-left corner is drawn; once clamped, it is zero or negative.
	 */
	public int offsetX;
	public int offsetY;
	
	
	public RouteView(Context context, AttributeSet attr) {
		super(context, attr);
		paint = new Paint();
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}

	public RouteView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		paint = new Paint();
		gestureDetector = new GestureDetector(context, this);
		scroller = new Scroller(context);
	}


	@Override
	public void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawColor(0xffcccccc);
			canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
		}
		super.onDraw(canvas);
	}
	
	
	
	/**
	 * The offsets are kept as they are and are not clamped until the next scroll.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocity is divided by 1.5 to shorten flings. Example: view 1080 wide, bitmap 2000 wide,
		// so x stays in [-920, 0]. Does nothing until a bitmap is set.
		if (bitmap == null) {
			return false;
		}
		scroller.fling(offsetX, offsetY,
				(int)(velocityX / 1.5F), (int)(velocityY / 1.5F),
				Math.min(0, getWidth() - bitmap.getWidth()), 0,
				Math.min(0, getHeight() - bitmap.getHeight()), 0);
		
		mHandler.sendEmptyMessage(Animate);
		
		return true;
	}
	
	static final int Animate = 0;
	
	static final int Refresh = 1;
	
	/**
	 * Created on the thread that builds the view, so its messages run on that thread's looper.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Refresh:
				invalidate();
				// Removing pending Refresh messages folds any queued refreshes into this one
				// redraw.
				mHandler.removeMessages(Refresh);
				break;
				
			case Animate:
				// Animate re-posts itself with no delay, so each step advances the scroller to the
				// current time and redraws until the fling ends.
				scroller.computeScrollOffset();
				offsetX = scroller.getCurrX();
				offsetY = scroller.getCurrY();
				
				invalidate();
				
				if (!scroller.isFinished()) {
					mHandler.sendEmptyMessage(Animate);
				}
				break;
			}
			
			
		};
	};
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (bitmap == null) {
			return false;
		}
		// distanceX is the previous position minus the current one, so a 30 px drag to the right
		// gives -30 and offsetX grows by 30. The float result is truncated back to int.
		offsetX -= distanceX;
		offsetY -= distanceY;
		
		clampOffset();
		
		invalidate();
		
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mHandler.removeMessages(Animate);
		scroller.forceFinished(scroller.isFinished());
		
		gestureDetector.onTouchEvent(event);
		
		// Returns true whatever the detector reports, so the view keeps receiving the gesture even
		// though onDown returns false.
		return true;
	}
	
	/**
	 * Needs a non-null bitmap. Lower bounds are applied before upper ones, so a bitmap smaller
	 * than the view ends at 0. For example, with a view 1080 wide and a bitmap 800 wide, offsetX
	 * is first set to 280 and then to 0, which matches the fling bounds.
	 */
	public final void clampOffset() {
		if (offsetX < getWidth() - bitmap.getWidth()) {
			offsetX = getWidth() - bitmap.getWidth();
		}
		
		if (offsetX > 0) {
			offsetX = 0;
		}
		
		if (offsetY < getHeight() - bitmap.getHeight()) {
			offsetY = getHeight() - bitmap.getHeight();
		}
		
		if (offsetY > 0) {
			offsetY = 0;
		}
	}

}
