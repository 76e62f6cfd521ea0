/*
 * A ViewGroup that lays out children left to right, reserving VIEW_MARGIN after each one, and
 * wraps to a new row once the running width passes the limit. The measuring width comes from
 * initViewSize, which has to run before measuring; otherwise viewWidth stays 0 and every child
 * counts as a new row. onLayout places the children, writes its own height into its layout params
 * and, if a ScrollView is attached, sets that ScrollView's height, capped at maxLine rows when
 * that limit is reached, and scrolls it.
 */
package com.tc.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class MyViewGroup extends ViewGroup {

	private int rowCount = 0;

	private int maxLine = 0;
	private ScrollView mScrollView;
	private int scrollViewHeight = 0;
	private int viewWidth = 0;

	public static final int VIEW_MARGIN = 10;

	// 添加并移除一个临时子view以触发重新布局
	private Handler reLayoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			TextView tv = new TextView(getContext());
			tv.setText("TouchChina");
			addView(tv);
			removeView(tv);
		}

	};

	public MyViewGroup(Context context) {
		super(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void initViewSize(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screen width minus one margin; the Activity's window must already be available.
		viewWidth = metric.widthPixels - VIEW_MARGIN;
	}

	public void setMaxLine(int maxLine) {
		this.maxLine = maxLine;
	}

	public int getScrollViewHeight() {
		return scrollViewHeight;
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		if (getChildCount() == 1) {
			reLayoutHandler.sendEmptyMessageDelayed(0, 10);
		}
	}

	public void setScrollView(ScrollView scrollView) {
		mScrollView = scrollView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();

		rowCount = 0;
		int lengthX = 0;
		int childHeight = 0;
		int subLengthX = 0, textViewHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// UNSPECIFIED lets each child take its natural size, whatever the parent's spec is.
			child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			subLengthX = child.getMeasuredWidth();
			textViewHeight = child.getMeasuredHeight();
			if (textViewHeight > childHeight) {
				childHeight = textViewHeight;
			}
			lengthX += (subLengthX + VIEW_MARGIN);
			// 当前长度大于界面宽度
			if (lengthX > viewWidth) {
				// Example: with viewWidth 470 and children 200 wide, the running width goes 210,
				// then 420, then 630 > 470, so it restarts at 210 and rowCount becomes 1.
				lengthX = 0 + subLengthX + VIEW_MARGIN;
				++rowCount;
			}
		}
		// Every row is given the tallest child's height: (childHeight + 10) * rows + 10.
		setMeasuredDimension(viewWidth, (childHeight + VIEW_MARGIN) * (rowCount + 1) + VIEW_MARGIN);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();

		int rowCount = 0;
		int lengthX = l;
		int lengthY = t;
		int childHeight = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (height > childHeight) {
				childHeight = height;
			}
			lengthX += (width + VIEW_MARGIN);
			if (rowCount == 0) {
				// Recomputed for each child in the first row, so lengthY tracks the latest child's
				// bottom plus a margin on each side.
				lengthY = t + VIEW_MARGIN + height + VIEW_MARGIN;
			}
			// 当前长度大于界面宽度
			if (lengthX > r) {
				lengthX = width + VIEW_MARGIN + l;
				++rowCount;
				lengthY += (height + VIEW_MARGIN);
			}
			System.out.println("row=" + rowCount+", "+(lengthX - width) +" "+(lengthY - height)+" "+lengthX+" "+lengthY);
			// Subtracting l and t turns the running positions into the parent-relative coordinates
			// that child.layout expects.
			child.layout(lengthX - width - l, lengthY - height - t, lengthX - l, lengthY - t);
		}
		getLayoutParams().height = lengthY - t;
		if (maxLine > 0 && rowCount >= maxLine) {
			// 设置scrollview可显示的view个数
			scrollViewHeight = maxLine * (childHeight + VIEW_MARGIN) + VIEW_MARGIN;
		} else {
			scrollViewHeight = lengthY - t;
		}
		if (mScrollView != null) {
			mScrollView.scrollTo(0,getHeight());
			mScrollView.getLayoutParams().height = scrollViewHeight;
		}
	}
}
