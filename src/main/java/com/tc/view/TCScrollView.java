package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView whose intercept can be vetoed per event by a TCSelfTouchEventController (like
 * TCViewPager), and which tells a TCScrollListener when the end of its content is reached and when
 * scrolling has come to rest.
 */
public class TCScrollView extends ScrollView {

    /** Time without a scroll change after which the scrolling counts as stopped. */
    private static final long SCROLL_STOP_DELAY = 100;

    private final TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();

    private TCScrollListener tcScrollListener;

    private final Runnable scrollStopCheck = new Runnable() {
        @Override
        public void run() {
            if (tcScrollListener != null) {
                tcScrollListener.onScrollStop();
            }
        }
    };

    public TCScrollView(Context context) {
        super(context);
    }

    public TCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addTCSelfTouchEventView(View view) {
        tcSelfTouchEventClass.addTCSelfTouchEventView(view);
    }

    public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
        tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
    }

    public void setTCScrollListener(TCScrollListener tcScrollListener) {
        this.tcScrollListener = tcScrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A claimed event returns false without calling super, so the child keeps the gesture.
        return !tcSelfTouchEventClass.onInterceptTouchEvent(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (tcScrollListener != null) {
            if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
                tcScrollListener.onScroll2Bottom();
            }
            removeCallbacks(scrollStopCheck);
            postDelayed(scrollStopCheck, SCROLL_STOP_DELAY);
        }
    }

    public interface TCScrollListener {
        void onScroll2Bottom();

        void onScrollStop();
    }
}
