/*
 * Builds a compass widget from two stacked ImageViews: a background dial and a foreground needle
 * image, each taken from attributes or default drawables. The view listens to the orientation
 * sensor only while attached to a window. Each reading rotates the foreground image about its
 * centre to the negated heading, using a short animation that takes the shortest angular path from
 * where the last animation ended.
 */
package com.tc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.R;

/**
 * Compass View for Android App
 * 
 */
public class TCCompass extends FrameLayout {
	private ImageView compassImage;
	private ImageView compassBackgroundImage;
	private Drawable compassDrawable;
	private Drawable compassBackgroundDrawable;
	private FrameLayout.LayoutParams layoutParams;

	private SensorManager sensorManager;
	private Sensor sensor;
	private MySensorListener mySensorListener;

	public TCCompass(Context context) {
		this(context, null);
	}

	public TCCompass(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TCCompass(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs, defStyle);
	}

	private void init(Context ctx, AttributeSet attrs, int defStyle) {
		TypedArray typedArray = ctx.obtainStyledAttributes(attrs,
				R.styleable.TCCompass, defStyle, 0);
		// The index count covers only attributes actually present, so unset ones keep their null
		// fields and fall through to the defaults below.
		int indexCount = typedArray.getIndexCount();

		int attr;
		for (int i = 0; i < indexCount; ++i) {
			attr = typedArray.getIndex(i);
			if (attr == R.styleable.TCCompass_compass_src) {
				// 如果指定了前景的图片，就直接设置
				compassDrawable = typedArray.getDrawable(i);
			} else if (attr == R.styleable.TCCompass_compass_background) {
				// 如果指定了背景的图片，就直接设置
				compassBackgroundDrawable = typedArray.getDrawable(i);
			}
		}

		// The TypedArray is recycled only after every drawable has been read from it.
		typedArray.recycle();

		if (compassDrawable == null) {
			compassDrawable = getResources().getDrawable(R.drawable.tc_compass);
		}

		if (compassBackgroundDrawable == null) {
			compassBackgroundDrawable = getResources().getDrawable(
					R.drawable.tc_compass_bg);
		}

		// Both children share one set of layout params built from this view's own attributes (or
		// wrap_content when created in code), so they get the same size.
		layoutParams = attrs != null ? new FrameLayout.LayoutParams(ctx, attrs)
				: new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

		compassBackgroundImage = new ImageView(ctx, attrs);
		compassBackgroundImage.setImageDrawable(compassBackgroundDrawable);
		compassBackgroundImage.setLayoutParams(layoutParams);
		// The background is added first, so the needle image is drawn on top of it.
		addView(compassBackgroundImage, layoutParams.width, layoutParams.height);

		compassImage = new ImageView(ctx, attrs);
		compassImage.setImageDrawable(compassDrawable);
		compassImage.setLayoutParams(layoutParams);
		addView(compassImage, layoutParams.width, layoutParams.height);

		sensorManager = (SensorManager) ctx
				.getSystemService(Context.SENSOR_SERVICE);
		// For this sensor type, values[0] is the azimuth in degrees.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		mySensorListener = new MySensorListener();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is tied to attachment, so readings arrive only while the view is on screen.
		sensorManager.registerListener(mySensorListener, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering on detach stops further animations on a view that has left the window.
		if (sensorManager != null)
			sensorManager.unregisterListener(mySensorListener);
	}

	/**
	 * 实现传感器数据的接收
	 */
	private class MySensorListener implements SensorEventListener {
		/**
		 * End angle of the previous animation, used as the start of the next one. It holds the
		 * negated heading, possibly offset by whole turns.
		 */
		float preDegress = 0;

		@Override
		public void onSensorChanged(SensorEvent e) {
			// 收到手机朝向改变的数据
			float degress = e.values[0];

			float diff = -degress - preDegress;
			// This wraps the difference into -180..180 so the needle turns the short way. Example:
			// preDegress -350 and a new heading of 10 give diff 340, then (340 + 540) % 360 - 180
			// = -20. The +540 keeps the operand positive, because Java's % keeps the sign of
			// negative values.
			diff = ((diff % 360) + 540) % 360 - 180;
			float toDegress = preDegress + diff;
			RotateAnimation ra = new RotateAnimation(preDegress, toDegress,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(200);
			// Fill-after holds the end angle, and the next animation starts from that same angle,
			// so the needle does not jump.
			ra.setFillAfter(true);
			compassImage.startAnimation(ra);

			// The stored angle is not reduced modulo 360, so it can drift by whole turns (for
			// example to -370). The rotation is the same.
			preDegress = toDegress;
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};
}
