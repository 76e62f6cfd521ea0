/*
 * A FrameLayout that stacks an above container over a behind container and slides the above one
 * sideways to reveal the behind one. Showing the left view moves the above container right by
 * width - leftEdgeWidth, leaving a leftEdgeWidth strip of it on screen; showing the right view
 * moves it left by width - rightEdgeWidth. showingIndex is set when a slide starts, and
 * isDoingAnimation makes every show call a no-op while a slide runs. When a slide ends, the
 * container is laid out at its new spot and fixAnimation replaces the filled-after translation;
 * onLayout reapplies the side positions on later layouts. While a side is shown, a click layer
 * over the above view sends it back to the middle.
 */
package com.tc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class TCSlideView extends FrameLayout {

    /**
     * These three values are the only ones showingIndex takes.
     */
    public static final int IN_MIDDLE = 0;
    public static final int IN_LEFT = 1;
    public static final int IN_RIGHT = 2;

    /**
     * Duration of each slide, in milliseconds.
     */
    public static final int ANIMATION_DURATION = 250;

    private TCSlideViewListener slideViewListener;

    private FrameLayout aboveContainer;
    /**
     * An empty view stacked over aboveView; it is visible only while a side is shown, and a click
     * on it slides back to the middle.
     */
    private View aboveContrlLayer;
    private View aboveView;
    private FrameLayout behindContainer;
    private View behindView;

    private int showingIndex;
    private int leftEdgeWidth;
    private int rightEdgeWidth;
    private boolean isDoingAnimation;

    /**
     * A zero-distance translation started after each slide ends. It replaces the finished
     * filled-after translation, so the container is not offset a second time once it has been laid
     * out at its new position.
     */
    private TranslateAnimation fixAnimation;
    /**
     * The four slide animations are built only by initLeftAnimation and initRightAnimation, using
     * the width and edge at the time of the call.
     */
    private TranslateAnimation showMidFromLeftAnimation;
    private TranslateAnimation showMidFromRightAnimation;
    private TranslateAnimation showLeftAnimation;
    private TranslateAnimation showRightAnimation;

    public TCSlideView(Context context) {
        super(context);
        init();
    }

    public TCSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TCSlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        showingIndex = IN_MIDDLE;
        isDoingAnimation = false;
        fixAnimation = new TranslateAnimation(0, 0, 0, 0);
        aboveContainer = new FrameLayout(getContext());
        behindContainer = new FrameLayout(getContext());

        aboveContrlLayer = new View(getContext());
        aboveContrlLayer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showMid(aboveView);
            }

        });

        // Adding behind first makes it draw under the above container.
        addView(behindContainer);
        addView(aboveContainer);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // In the middle state, super.onLayout leaves both containers full size. For the left
        // state, with a width of 1080 and a leftEdgeWidth of 200, behind gets 0..880 and above
        // gets 880..1960, so 200 px of above stay visible at the right.
        if(showingIndex == IN_LEFT) {
            behindContainer.measure(MeasureSpec.makeMeasureSpec(getWidth() - leftEdgeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            behindContainer.layout(0, 0, getWidth() - leftEdgeWidth, getHeight());
            // Skipped during a slide, because the running translation would add to the new
            // position.
            if(!isDoingAnimation) {
                aboveContainer.layout(getWidth() - leftEdgeWidth, 0, getWidth() * 2 - leftEdgeWidth, getHeight());
            }
        }
        else if(showingIndex == IN_RIGHT) {
            // For the right state with the same numbers, behind gets 200..1080 and above gets
            // -880..200, leaving 200 px of above at the left.
            behindContainer.measure(MeasureSpec.makeMeasureSpec(getWidth() - rightEdgeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            behindContainer.layout(rightEdgeWidth, 0, getWidth(), getHeight());
            if(!isDoingAnimation) {
                aboveContainer.layout(rightEdgeWidth - getWidth(), 0, rightEdgeWidth, getHeight());
            }
        }
    }

    public void setTCSlideViewListener(TCSlideViewListener slideViewListener) {
        this.slideViewListener = slideViewListener;
    }

    public int getCurrentShowingIndex() {
        return showingIndex;
    }

    /**
     * Ignored during a slide. In the middle state, a new view only replaces the content without
     * moving, so no listener callback fires.
     */
    public void showMid(View midView) {
        if(!isDoingAnimation) {
            if (aboveView != midView) {
                aboveContainer.removeAllViews();
                aboveView = midView;
                aboveContainer.addView(aboveView);
                // The control layer is re-added after the new view so it stays on top; it starts
                // hidden because the middle needs no click catcher.
                aboveContainer.addView(aboveContrlLayer);
                aboveContrlLayer.setVisibility(View.GONE);
            }
            if (showingIndex == IN_LEFT) {
                aboveContainer.startAnimation(showMidFromLeftAnimation);
            } else if (showingIndex == IN_RIGHT) {
                aboveContainer.startAnimation(showMidFromRightAnimation);
            }
        }
    }

    /**
     * The content is replaced and the animations are rebuilt on every call, but a slide starts
     * only from the middle. From a side state, only the behind content and the edge width change.
     */
    public void showLeftView(View leftView, int leftEdgeWidth) {
        if(!isDoingAnimation) {
            if (behindView != leftView) {
                behindContainer.removeAllViews();
                behindView = leftView;
                behindContainer.addView(behindView);
            }
            // Stored before initLeftAnimation because the animation distances are read from this
            // field.
            this.leftEdgeWidth = leftEdgeWidth;
            initLeftAnimation();
            if (showingIndex == IN_MIDDLE) {
                aboveContainer.startAnimation(showLeftAnimation);
            }
        }
    }

    public void showRightView(View rightView, int rightEdgeWidth) {
        if(!isDoingAnimation) {
            if (behindView != rightView) {
                behindContainer.removeAllViews();
                behindView = rightView;
                behindContainer.addView(behindView);
            }
            this.rightEdgeWidth = rightEdgeWidth;
            initRightAnimation();
            if (showingIndex == IN_MIDDLE) {
                aboveContainer.startAnimation(showRightAnimation);
            }
        }
    }

    private void initLeftAnimation() {
        // Slides right by width - leftEdgeWidth, for example 1080 - 200 = 880.
        showLeftAnimation = new TranslateAnimation(0, getWidth() - leftEdgeWidth, 0, 0);
        showLeftAnimation.setDuration(ANIMATION_DURATION);
        showLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showLeftAnimation.setFillAfter(true);
        showLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isDoingAnimation = true;
                // Set at start, so getCurrentShowingIndex already reports the target side during
                // the slide.
                showingIndex = IN_LEFT;
                aboveContrlLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Matches the laid-out position to where the translation left the container, so
                // the fixAnimation swap causes no jump.
                aboveContainer.layout(getWidth() - leftEdgeWidth, 0, getWidth() * 2 - leftEdgeWidth, getHeight());
                aboveContainer.startAnimation(fixAnimation);
                isDoingAnimation = false;
                if(slideViewListener != null) {
                    slideViewListener.onLeftShow(aboveView, behindView);
                }
            }

        });
        // Starts from the laid-out offset (880 in the example) and moves by -880, back to x = 0.
        showMidFromLeftAnimation = new TranslateAnimation(0, leftEdgeWidth - getWidth(), 0, 0);
        showMidFromLeftAnimation.setDuration(ANIMATION_DURATION);
        showMidFromLeftAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showMidFromLeftAnimation.setFillAfter(true);
        showMidFromLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isDoingAnimation = true;
                showingIndex = IN_MIDDLE;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                aboveContainer.layout(0, 0, getWidth(), getHeight());
                aboveContainer.startAnimation(fixAnimation);
                isDoingAnimation = false;
                aboveContrlLayer.setVisibility(View.GONE);
                // The behind content is dropped once covered. Because behindView becomes null, the
                // next showLeftView or showRightView always adds its view again.
                behindContainer.removeAllViews();
                behindView = null;
                if(slideViewListener != null) {
                    slideViewListener.onMidShowFromLeft(aboveView);
                }
            }

        });
    }

    private void initRightAnimation() {
        // Negative distance: 200 - 1080 = -880 moves the container left.
        showRightAnimation = new TranslateAnimation(0, rightEdgeWidth - getWidth(), 0, 0);
        showRightAnimation.setDuration(ANIMATION_DURATION);
        showRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showRightAnimation.setFillAfter(true);
        showRightAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isDoingAnimation = true;
                showingIndex = IN_RIGHT;
                aboveContrlLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                aboveContainer.layout(rightEdgeWidth - getWidth(), 0, rightEdgeWidth, getHeight());
                aboveContainer.startAnimation(fixAnimation);
                isDoingAnimation = false;
                if(slideViewListener != null) {
                    slideViewListener.onRightShow(aboveView, behindView);
                }
            }

        });
        // Moves by +880 from the laid-out position at -880, back to x = 0.
        showMidFromRightAnimation = new TranslateAnimation(0, getWidth() - rightEdgeWidth, 0, 0);
        showMidFromRightAnimation.setDuration(ANIMATION_DURATION);
        showMidFromRightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        showMidFromRightAnimation.setFillAfter(true);
        showMidFromRightAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                isDoingAnimation = true;
                showingIndex = IN_MIDDLE;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                aboveContainer.layout(0, 0, getWidth(), getHeight());
                aboveContainer.startAnimation(fixAnimation);
                isDoingAnimation = false;
                aboveContrlLayer.setVisibility(View.GONE);
                behindContainer.removeAllViews();
                behindView = null;
                if(slideViewListener != null) {
                    slideViewListener.onMidShowFromRight(aboveView);
                }
            }

        });
    }

    public interface TCSlideViewListener {

        void onLeftShow(View midView, View leftView);

        void onRightShow(View midView, View rightView);

        void onMidShowFromLeft(View midView);

        void onMidShowFromRight(View midView);

    }
}
