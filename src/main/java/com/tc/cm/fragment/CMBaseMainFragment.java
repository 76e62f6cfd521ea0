package com.tc.cm.fragment;

import com.tc.TCFragment;

/**
 * A middle pane of CMMainActivity's slide view: the side panes slide out to the width of the
 * pane's action-bar button on that side.
 */
public abstract class CMBaseMainFragment extends TCFragment {

    public abstract int getLeftBtnWidth();

    public abstract int getRightBtnWidth();
}
