/*
 * Shows one static customer-service image, centred horizontally in a simple container under an
 * action bar whose left button opens the side menu, and logs a screen view each time the view is
 * created. The two width getters measure the action bar buttons on demand.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.TCActionBar;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

/***
 * 
 * 微信客服
 * 
 */
public class CMWeixinKFFragment extends CMBaseMainFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my,
				TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((CMMainActivity) getHostActivity()).showLeft();
					}
				});
		getTCActionBar().setTitle("微信客服");

		ImageView imageView = new ImageView(getActivity());
		imageView.setImageResource(R.drawable.cm_weixin_kefu);
		// Keeps the image's aspect ratio when its bounds are adjusted to fit the container.
		imageView.setAdjustViewBounds(true);
		FrameLayout tc_simple_container = (FrameLayout) view
				.findViewById(R.id.tc_simple_container);
		tc_simple_container.setBackgroundResource(R.color.cm_common_bg);
		tc_simple_container.addView(imageView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

		TCTrackAgent.onGoogleAgentScreen("联系客服屏幕");
		return view;
	}

	@Override
	public int getLeftBtnWidth() {
		// Measures first so a width is returned even if the action bar has not been laid out yet.
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
}
