/*
 * A ViewPager whose page-swipe interception can be vetoed for each event by a
 * TCSelfTouchEventClass, so registered views or the controller keep the gesture.
 */
package com.tc.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TCViewPager extends ViewPager {

    private TCSelfTouchEventClass tcSelfTouchEventClass;

    public TCViewPager(Context context) {
        this(context, null);
    }

    public TCViewPager(Context context, AttributeSet attrs) {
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
        // When the controller claims the event, the pager returns false without calling super, and
        // the child receives the event.
        return !tcSelfTouchEventClass.onInterceptTouchEvent(ev) && super.onInterceptTouchEvent(ev);
    }
}
