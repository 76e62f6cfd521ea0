/*
 * A SwipeRefreshLayout whose interception can be vetoed for each event by a TCSelfTouchEventClass,
 * and whose scroll-up check can be supplied by a listener.
 */
package com.tc.view;

import android.content.Context;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TCSwipeRefreshLayout extends SwipeRefreshLayout {

    private TCSelfTouchEventClass tcSelfTouchEventClass;
    private TCSRLCCSUListener listener;

    public TCSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public TCSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tcSelfTouchEventClass = new TCSelfTouchEventClass();
    }

    public void addTCSelfTouchEventView(View view) {
        tcSelfTouchEventClass.addTCSelfTouchEventView(view);
    }

    public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
        tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the controller claims the event, super is never called and the layout does not
        // intercept, so the event reaches the children.
        return !tcSelfTouchEventClass.onInterceptTouchEvent(ev) && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canChildScrollUp() {
        // A listener, once set, fully replaces the default check. A true result tells the layout
        // the child can still scroll up, so a pull does not start a refresh.
        return listener != null ? listener.canChildScrollUp() : super.canChildScrollUp();
    }

    public interface TCSRLCCSUListener {
        boolean canChildScrollUp();
    }

    public void setTCSRLCCSUListener(TCSRLCCSUListener listener) {
        this.listener = listener;
    }
}
