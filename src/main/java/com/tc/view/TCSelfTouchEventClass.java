/*
 * Decides, one touch event at a time, whether a host container should stay out of that event. Each
 * registered view is offered to the controller with the event, and then the controller gets a
 * check without a view. A true answer means the host must not intercept; TCSwipeRefreshLayout and
 * TCViewPager negate this result in their own onInterceptTouchEvent.
 */
package com.tc.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TCSelfTouchEventClass {

    private TCSelfTouchEventController selfTouchEventController;
    private ArrayList<View> selfTouchEventViews;

    TCSelfTouchEventClass() {
        selfTouchEventViews = new ArrayList<View>();
    }

    void setTCSelfTouchEventController(TCSelfTouchEventController selfTouchEventController) {
        this.selfTouchEventController = selfTouchEventController;
    }

    void addTCSelfTouchEventView(View view) {
        // Duplicates are skipped, so each view is offered to the controller at most once per
        // event.
        if(!selfTouchEventViews.contains(view)) {
            selfTouchEventViews.add(view);
        }
    }

    boolean onInterceptTouchEvent(MotionEvent event) {
        if(selfTouchEventController != null) {
            for(View view: selfTouchEventViews) {
                // The first view the controller claims ends the loop, so views added later are not
                // asked.
                if (selfTouchEventController.isHandleTouchEvent(view, event)) {
                    return true;
                }
            }
            return selfTouchEventController.isHandleTouchEvent(event);
        }
        // With no controller set, the host intercepts as it normally would.
        return false;
    }


    public interface TCSelfTouchEventController {

        boolean isHandleTouchEvent(View view, MotionEvent event);

        boolean isHandleTouchEvent(MotionEvent event);

    }

}
