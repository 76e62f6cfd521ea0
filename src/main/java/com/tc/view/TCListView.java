package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * List View for Android App
 * 
 */
public class TCListView extends ListView {
    /** The helper that lets certain views handle their own touch events */
    private TCSelfTouchEventClass tcSelfTouchEventClass = new TCSelfTouchEventClass();

    /** The var to record the instance that can show and hide self and touch */
    private TCListViewIndexScroller indexScroller;

    /** Whether the index scroller hides itself and is shown again on fling */
    private boolean isIndexScrollerAutoHide;

    /** for isIndexScrollerAutoHide use */
    private GestureDetector indexScrollerGestureDetector;

    /**
     * Constructor
     * 
     * @param context
     */
    public TCListView(Context context) {
        this(context, null, 0);
    }

    /**
     * Constructor
     * 
     * @param context
     * @param attrs
     */
    public TCListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor using the style resource
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public TCListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * add view that is in the bottom but can be touched
     * 
     * @param view
     *            view that should add to the layout but cannot receive the event
     */
    public void addTCSelfTouchEventView(View view) {
        this.tcSelfTouchEventClass.addTCSelfTouchEventView(view);
    }

    /**
     * set Controller for certain view to handler the touch by self or ourselves
     * 
     * @param selfTouchEventController
     */
    public void setTCSelfTouchEventController(TCSelfTouchEventClass.TCSelfTouchEventController selfTouchEventController) {
        this.tcSelfTouchEventClass.setTCSelfTouchEventController(selfTouchEventController);
    }

    /**
     * Set if can auto hide the indexScroller
     * 
     * @param isIndexScrollerAutoHide
     */
    public void setTCIndexScrollerAutoHide(boolean isIndexScrollerAutoHide) {
        this.isIndexScrollerAutoHide = isIndexScrollerAutoHide;
        // The detector is created once, the first time auto-hide is turned on, and is kept after
        // that.
        if (this.isIndexScrollerAutoHide && indexScrollerGestureDetector == null) {
            indexScrollerGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (indexScroller != null) {
                        // A fling shows the index scroller again when it has auto-hidden.
                        indexScroller.show();
                    }
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });
        }

        if (indexScroller != null) {
            // The scroller may be created after layout, when no onSizeChanged call will reach it.
            // It is sized here from the current width and height.
            indexScroller.onSizeChanged(getWidth(), getHeight(), 0, 0); // force init the ListViewIndexScroller
            indexScroller.setTCIndexScrollerAutoHide(isIndexScrollerAutoHide);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The index scroller exists only for SectionIndexer adapters. Any other adapter hides it
        // and drops it.
        if (adapter instanceof SectionIndexer) {
            if (indexScroller == null) {
                indexScroller = new TCListViewIndexScroller(getContext(), this);
            }
            indexScroller.setAdapter(adapter);
            // Reapplies the current auto-hide setting and size to a newly created or reused
            // scroller.
            setTCIndexScrollerAutoHide(isIndexScrollerAutoHide);
        } else {
            if (indexScroller != null) {
                indexScroller.hide();
                indexScroller = null;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indexScroller != null) {
            indexScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The scroller is drawn after the list so it overlays the items.
        super.draw(canvas);

        if (indexScroller != null) {
            indexScroller.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent me) {
        // When the helper claims the event, the list does not intercept, so the child view
        // receives the touch itself.
        if (this.tcSelfTouchEventClass.onInterceptTouchEvent(me)) {
            return false;
        } else {
            return super.onInterceptTouchEvent(me);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The index scroller gets touches first, and a consumed touch does not reach list
        // scrolling.
        if (indexScroller != null && indexScroller.onTouchEvent(me)) {
            return true;
        }

        if (isIndexScrollerAutoHide) {
            // The detector is non-null here because enabling auto-hide creates it. The event still
            // goes on to the list.
            indexScrollerGestureDetector.onTouchEvent(me);
        }
        return super.onTouchEvent(me);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // An IndexOutOfBoundsException while drawing children is caught and printed, so that
            // frame may be only partly drawn.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            System.err.println("FFFFFFFFFFFFFFFFFFFUCKing ListView dispatchDraw IndexOutOfBoundsException !!!!!!!!!");
        }
    }

}
