/*
 * Hosts a TCSlideView and fills its two containers with fragments: the middle fragment goes in the
 * above container and a side fragment goes in the behind container. Showing a side fragment
 * replaces the behind fragment at once and then starts the slide. A middle fragment requested
 * while a side is open is held in tempMidFragment. It is swapped in by showAboveFragment only when
 * the slide back finishes, and the same transaction removes the behind fragment. The view
 * callbacks are forwarded to TCSlideFragmentListener with fragments in place of views. The public
 * methods that touch tcSlideView need onCreateView to have run first.
 */
package com.tc.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tc.R;

public class TCSlideFragment extends Fragment implements TCSlideView.TCSlideViewListener {

    private TCSlideView tcSlideView;
    private FrameLayout aboveView;
    private Fragment aboveFragment;
    private FrameLayout behindView;
    private Fragment behindFragment;
    /**
     * Pending middle fragment, waiting for the slide back to the middle to finish; it is null when
     * nothing is pending.
     */
    private Fragment tempMidFragment;

    private TCSlideFragmentListener slideFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tcSlideView = new TCSlideView(getActivity());
        // Both containers are inflated without a parent; TCSlideView attaches them to its own
        // containers when showMid, showLeftView or showRightView runs.
        aboveView = (FrameLayout) inflater.inflate(R.layout.tc_slide_fragment_above_container, null);
        behindView = (FrameLayout) inflater.inflate(R.layout.tc_slide_fragment_behind_container, null);
        tcSlideView.setTCSlideViewListener(this);
        return tcSlideView;
    }

    public void setTCSlideFragmentListener(TCSlideFragmentListener slideFragmentListener) {
        // A listener set before onCreateView has created tcSlideView is dropped, not stored for
        // later.
        if(tcSlideView != null) {
            this.slideFragmentListener = slideFragmentListener;
        }
    }

    public int getCurrentShowingIndex() {
        return tcSlideView.getCurrentShowingIndex();
    }

    public void showMidFragment(Fragment fragment) {
        tempMidFragment = fragment;
        // When already in the middle, showMid starts no animation, so no onMidShow callback would
        // arrive to do the swap; it is done here directly.
        if(tcSlideView.getCurrentShowingIndex() == TCSlideView.IN_MIDDLE) {
            showAboveFragment();
        }
        tcSlideView.showMid(aboveView);
    }

    public void showLeftFragment(Fragment fragment, int leftEdgeWidth) {
        showBehindFragment(fragment);
        tcSlideView.showLeftView(behindView, leftEdgeWidth);
    }

    public void showRightFragment(Fragment fragment, int rightEdgeWidth) {
        showBehindFragment(fragment);
        tcSlideView.showRightView(behindView, rightEdgeWidth);
    }

    private void showAboveFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The above fragment is replaced only when a different fragment is pending. The behind
        // fragment is removed either way, because the side is closed whenever this runs.
        if((aboveFragment != tempMidFragment) && (tempMidFragment != null)) {
            aboveFragment = tempMidFragment;
            transaction.replace(R.id.tc_slide_fragment_above_container, aboveFragment);
        }
        if(behindFragment != null) {
            transaction.remove(behindFragment);
        }
        transaction.commitAllowingStateLoss();
        // Cleared after the commit, so a later side slide or middle swap starts with nothing
        // pending.
        behindFragment = null;
        tempMidFragment = null;
    }

    private void showBehindFragment(Fragment fragment) {
        behindFragment = fragment;
        getFragmentManager().beginTransaction().replace(R.id.tc_slide_fragment_behind_container, behindFragment).commitAllowingStateLoss();
    }

    @Override
    public void onLeftShow(View midView, View leftView) {
        if(slideFragmentListener != null) {
            slideFragmentListener.onLeftShow(aboveFragment, behindFragment);
        }
    }

    @Override
    public void onRightShow(View midView, View rightView) {
        if(slideFragmentListener != null) {
            slideFragmentListener.onRightShow(aboveFragment, behindFragment);
        }
    }

    @Override
    public void onMidShowFromLeft(View midView) {
        // Both fragments are captured before showAboveFragment reassigns aboveFragment and clears
        // tempMidFragment. The listener therefore gets the previous middle fragment and the new
        // one, which is null if nothing was pending.
        Fragment aFragment = aboveFragment;
        Fragment tFragment = tempMidFragment;
        showAboveFragment();
        if(slideFragmentListener != null) {
            slideFragmentListener.onMidShowFromLeft(aFragment, tFragment);
        }
    }

    @Override
    public void onMidShowFromRight(View midView) {
        Fragment aFragment = aboveFragment;
        Fragment tFragment = tempMidFragment;
        showAboveFragment();
        if(slideFragmentListener != null) {
            slideFragmentListener.onMidShowFromRight(aFragment, tFragment);
        }
    }

    public interface TCSlideFragmentListener {

        void onLeftShow(Fragment midFragment, Fragment leftFragment);

        void onRightShow(Fragment midFragment, Fragment rightFragment);

        void onMidShowFromLeft(Fragment lastMidFragment, Fragment newMidFragment);

        void onMidShowFromRight(Fragment lastMidFragment, Fragment newMidFragment);

    }

}
