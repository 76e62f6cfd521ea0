/*
 * Binds the views of a custom action-bar layout and exposes setters for its left, right and middle
 * areas, plus switches for translucent system bars. The views come either from an activity or from
 * a fragment's inflated layout, and each constructor sets only one of the two host fields. Methods
 * that need a context or window pick the host by testing tcActivity for null, falling back to the
 * fragment. Each setter that changes a side or the middle content ends by calling makeMidviewMid,
 * which re-pads the middle container so it stays horizontally centred between sides of unequal
 * width.
 */
package com.tc;

import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TCActionBar {

	/**
	 * Sentinel meaning "no resource". setActionBarBtnBackground and the text setters treat it as
	 * "clear the background", while the image setters skip the background call, so the button
	 * keeps whatever background it already had.
	 */
	public static final int TC_NO_RES_ID = -7;

	public View tc_action_bar;
	private View tc_action_bar_statusbar_placeholder;

	private View tc_action_bar_left;
	public ImageView tc_action_bar_left_btn;
	public ImageView tc_action_bar_left_second_btn;
	public View tc_action_bar_left_msg_tip;
	public TextView tc_action_bar_left_text;

	private View tc_action_bar_right;
	public ImageView tc_action_bar_right_btn;
	public ImageView tc_action_bar_right_second_btn;
	public View tc_action_bar_right_msg_tip;
	public ProgressBar tc_action_bar_right_progressbar;
	public TextView tc_action_bar_right_text;

	public FrameLayout tc_action_bar_middle_container;
	public TextView tc_action_bar_title;

	/**
	 * Only one of these two is non-null, chosen by the constructor used; host lookups elsewhere
	 * test tcActivity first.
	 */
	private TCActivity tcActivity;
	private TCFragment tcFragment;

	/**
	 * Looks every view up by id on the activity's content. An id absent from the layout leaves its
	 * field null, and the setters null-check only their primary view.
	 */
	TCActionBar(TCActivity tcActivity) {
		this.tcActivity = tcActivity;

		tc_action_bar = tcActivity.findViewById(R.id.tc_action_bar);
		tc_action_bar_statusbar_placeholder=tcActivity.findViewById(R.id.tc_action_bar_statusbar_placeholder);
		
		tc_action_bar_left = tcActivity.findViewById(R.id.tc_action_bar_left);
		tc_action_bar_left_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_left_btn);
		tc_action_bar_left_second_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_left_second_btn);
		tc_action_bar_left_msg_tip = tcActivity.findViewById(R.id.tc_action_bar_left_msg_tip);
		tc_action_bar_left_text = (TextView) tcActivity.findViewById(R.id.tc_action_bar_left_text);

		tc_action_bar_right = tcActivity.findViewById(R.id.tc_action_bar_right);
		tc_action_bar_right_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_right_btn);
		tc_action_bar_right_second_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_right_second_btn);
		tc_action_bar_right_msg_tip = tcActivity.findViewById(R.id.tc_action_bar_right_msg_tip);
		tc_action_bar_right_progressbar = (ProgressBar) tcActivity.findViewById(R.id.tc_action_bar_right_progressbar);
		tc_action_bar_right_text = (TextView) tcActivity.findViewById(R.id.tc_action_bar_right_text);

		tc_action_bar_middle_container = (FrameLayout) tcActivity.findViewById(R.id.tc_action_bar_middle_container);
		tc_action_bar_title = (TextView) tcActivity.findViewById(R.id.tc_action_bar_title);
	}

	/**
	 * With a null layout every view field stays null, so setTitle, the side and middle setters and
	 * getTCActionbarHeight all do nothing, and the height comes back as 0.
	 */
	TCActionBar(TCFragment tcFragment, View layout) {
		this.tcFragment = tcFragment;

		if (layout != null) {
			tc_action_bar = layout.findViewById(R.id.tc_action_bar);
			tc_action_bar_statusbar_placeholder=layout.findViewById(R.id.tc_action_bar_statusbar_placeholder);
			
			tc_action_bar_left = layout.findViewById(R.id.tc_action_bar_left);
			tc_action_bar_left_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_left_btn);
			tc_action_bar_left_second_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_left_second_btn);
			tc_action_bar_left_msg_tip = layout.findViewById(R.id.tc_action_bar_left_msg_tip);
			tc_action_bar_left_text = (TextView) layout.findViewById(R.id.tc_action_bar_left_text);

			tc_action_bar_right = layout.findViewById(R.id.tc_action_bar_right);
			tc_action_bar_right_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_right_btn);
			tc_action_bar_right_second_btn = (ImageView) layout.findViewById(R.id.tc_action_bar_right_second_btn);
			tc_action_bar_right_msg_tip = layout.findViewById(R.id.tc_action_bar_right_msg_tip);
			tc_action_bar_right_progressbar = (ProgressBar) layout.findViewById(R.id.tc_action_bar_right_progressbar);
			tc_action_bar_right_text = (TextView) layout.findViewById(R.id.tc_action_bar_right_text);

			tc_action_bar_middle_container = (FrameLayout) layout.findViewById(R.id.tc_action_bar_middle_container);
			tc_action_bar_title = (TextView) layout.findViewById(R.id.tc_action_bar_title);
		}
	}
	
	public void setTitle(String title) {
		if(tc_action_bar_title!=null) {
			tc_action_bar_title.setText(title);
		}
	}

	/**
	 * Both branches end by applying the same 8dp padding on all four sides, converted through the
	 * activity or the fragment's host activity.
	 */
	public void setActionBarBtnBackground(ImageView tcActionBarBtn, int bgResId) {
		if (TC_NO_RES_ID == bgResId) {
			tcActionBarBtn.setBackgroundDrawable(null);
		} else {
			tcActionBarBtn.setBackgroundResource(bgResId);
		}
		int padding = (tcActivity == null ? tcFragment.getHostActivity() : tcActivity).dp2px(8.0);
		tcActionBarBtn.setPadding(padding, padding, padding, padding);
	}

	// Pads both sides with the wider of the left/right areas so the middle view stays centered
	void makeMidviewMid() {
		// The measured widths are read right after, so both sides must be measured here first.
		TCUtil.measureView(tc_action_bar_left);
		TCUtil.measureView(tc_action_bar_right);

		int leftPadding = tc_action_bar_left.getMeasuredWidth();
		int rightPadding = tc_action_bar_right.getMeasuredWidth();

		// The two checks make both paddings equal the larger width, e.g. left 120 and right 80
		// become 120 and 120, so the middle area is symmetric.
		if (leftPadding < rightPadding) {
			leftPadding = rightPadding;
		}

		if (rightPadding < leftPadding) {
			rightPadding = leftPadding;
		}

		tc_action_bar_middle_container.setPadding(leftPadding, 0, rightPadding, 0);
	}

	/**
	 * Shows the left image button and hides the left text. The second left button's visibility is
	 * left as it was, so both buttons can show together.
	 */
	public void setLeftAction(int leftImgResId, int leftImgBgId, OnClickListener leftOnClickListener) {
		if (tc_action_bar_left_btn != null) {
			tc_action_bar_left_btn.setImageResource(leftImgResId);
			tc_action_bar_left_btn.setOnClickListener(leftOnClickListener);
			if (TC_NO_RES_ID != leftImgBgId) {
				setActionBarBtnBackground(tc_action_bar_left_btn, leftImgBgId);
			}
			tc_action_bar_left_btn.setVisibility(View.VISIBLE);
			tc_action_bar_left_text.setVisibility(View.GONE);

			makeMidviewMid();
		}
	}

	/**
	 * Same pattern as setLeftAction for the second left button: it also hides the left text but
	 * leaves the first button unchanged.
	 */
	public void setLeftSecondAction(int leftSecondImgResId, int leftSecondImgBgId, OnClickListener leftSecondOnClickListener) {

		if (tc_action_bar_left_second_btn != null) {

			tc_action_bar_left_second_btn.setImageResource(leftSecondImgResId);
			tc_action_bar_left_second_btn.setOnClickListener(leftSecondOnClickListener);
			if (TC_NO_RES_ID != leftSecondImgBgId) {
				setActionBarBtnBackground(tc_action_bar_left_second_btn, leftSecondImgBgId);
			}
			tc_action_bar_left_second_btn.setVisibility(View.VISIBLE);
			tc_action_bar_left_text.setVisibility(View.GONE);

			makeMidviewMid();
		}
	}

	/**
	 * Text variant: here the sentinel clears the background rather than skipping it. Showing the
	 * text hides both left buttons, so text and icons on the left are mutually exclusive.
	 */
	public void setLeftAction(CharSequence text, int leftTVBgId, OnClickListener leftOnClickListener) {
		if (tc_action_bar_left_text != null) {
			tc_action_bar_left_text.setText(text);
			tc_action_bar_left_text.setOnClickListener(leftOnClickListener);
			if (TC_NO_RES_ID == leftTVBgId) {
				tc_action_bar_left_text.setBackgroundDrawable(null);
			} else {
				tc_action_bar_left_text.setBackgroundResource(leftTVBgId);
			}

			tc_action_bar_left_text.setVisibility(View.VISIBLE);
			tc_action_bar_left_btn.setVisibility(View.GONE);
			tc_action_bar_left_second_btn.setVisibility(View.GONE);

			makeMidviewMid();
		}
	}

	/**
	 * Unlike the left image setter, this one leaves the right text's visibility unchanged, so a
	 * right text set earlier stays shown beside the button.
	 */
	public void setRightAction(int rightImgResId, int rightBgResId, OnClickListener rightOnClickListener) {
		if (tc_action_bar_right_btn != null) {

			tc_action_bar_right_btn.setImageResource(rightImgResId);
			tc_action_bar_right_btn.setOnClickListener(rightOnClickListener);
			if (TC_NO_RES_ID != rightBgResId) {
				setActionBarBtnBackground(tc_action_bar_right_btn, rightBgResId);
			}
			tc_action_bar_right_btn.setVisibility(View.VISIBLE);

			makeMidviewMid();
		}
	}

	public void setRightSecondAction(int rightSecondImgResId, int rightSecondImgBgId, OnClickListener rightSecondOnClickListener) {
		if (tc_action_bar_right_second_btn != null) {

			tc_action_bar_right_second_btn.setImageResource(rightSecondImgResId);
			tc_action_bar_right_second_btn.setOnClickListener(rightSecondOnClickListener);
			if (TC_NO_RES_ID != rightSecondImgBgId) {
				setActionBarBtnBackground(tc_action_bar_right_second_btn, rightSecondImgBgId);
			}
			tc_action_bar_right_second_btn.setVisibility(View.VISIBLE);

			makeMidviewMid();
		}
	}

	/**
	 * Hides both right buttons. The progress bar and message tip on the right are not touched.
	 */
	public void setRightAction(CharSequence text, int rightTVBgId, OnClickListener rightOnClickListener) {
		if (tc_action_bar_right_text != null) {
			tc_action_bar_right_text.setText(text);
			tc_action_bar_right_text.setOnClickListener(rightOnClickListener);
			if (TC_NO_RES_ID == rightTVBgId) {
				tc_action_bar_right_text.setBackgroundDrawable(null);
			} else {
				tc_action_bar_right_text.setBackgroundResource(rightTVBgId);
			}

			tc_action_bar_right_text.setVisibility(View.VISIBLE);

			tc_action_bar_right_btn.setVisibility(View.GONE);
			tc_action_bar_right_second_btn.setVisibility(View.GONE);

			makeMidviewMid();
		}
	}

	/**
	 * Wires the back drawable to the host's onBackPressed. For a fragment host it uses
	 * Fragment.getActivity at click time, so a fragment detached by then has no activity to call.
	 */
	public void setLeftJustBack() {
		setLeftAction(R.drawable.tc_action_bar_back, TC_NO_RES_ID, new OnClickListener() {

			@Override
			public void onClick(View v) {
				(tcActivity == null ? tcFragment.getActivity() : tcActivity).onBackPressed();
			}
		});
	}

	/**
	 * Drops any earlier middle content, then adds midView filling the container with centred
	 * gravity; the side padding from makeMidviewMid narrows its usable width.
	 */
	public void setMidAction(View midView) {
		if (tc_action_bar_middle_container != null) {
			tc_action_bar_middle_container.removeAllViews();
			LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
			tc_action_bar_middle_container.addView(midView, layoutParams);

			makeMidviewMid();
		}
	}

	/**
	 * Keeps the fragment most recently placed in the middle container.
	 */
	private Fragment tc_action_bar_middle_container_fragment;

	/**
	 * Replaces into the container by id, using the fragment's child manager or the activity's
	 * support manager. commit only schedules the transaction, but makeMidviewMid depends only on
	 * the side widths, so it needs no middle view yet.
	 */
	public void setMidAction(Fragment fragment) {
		if (tc_action_bar_middle_container != null) {
			tc_action_bar_middle_container.removeAllViews();

			tc_action_bar_middle_container_fragment = fragment;
			if (tcActivity == null) {
				tcFragment.getChildFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, tc_action_bar_middle_container_fragment).commit();
			} else {
				tcActivity.getSupportFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, tc_action_bar_middle_container_fragment).commit();
			}

			makeMidviewMid();
		}
	}

	/**
	 * Measures before reading, so it yields a height even before the first layout pass, and 0 when
	 * the bar view is absent.
	 */
	public int getTCActionbarHeight() {
		int actionbarHeight = 0;
		if (tc_action_bar != null) {
			TCUtil.measureView(tc_action_bar);
			actionbarHeight = tc_action_bar.getMeasuredHeight();
		}
		return actionbarHeight;
	}
	
	/**
	 * Returns false and changes nothing below KitKat. Otherwise the status bar, and optionally the
	 * navigation bar, become translucent, and the placeholder is given the status-bar height and
	 * shown so the bar's content sits below the status bar.
	 */
	public boolean enableImmersiveMode(boolean navigationTranslucentEnable) {
		boolean result=false;
		if (TCUtil.isKitkatOrHigher()) {
			result=true;
			Window window=(tcActivity == null ? tcFragment.getHostActivity() : tcActivity).getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (navigationTranslucentEnable) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			
			if(tc_action_bar_statusbar_placeholder!=null) {
				tc_action_bar_statusbar_placeholder.getLayoutParams().height=TCApplication.statusBarHeight;
				tc_action_bar_statusbar_placeholder.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}
	
	/**
	 * Clears both translucent flags whether or not navigation was enabled, and hides the
	 * placeholder so the bar shrinks back to its own height.
	 */
	public void disableImmersiveMode() {
		if (TCUtil.isKitkatOrHigher()) {
			Window window=(tcActivity == null ? tcFragment.getHostActivity() : tcActivity).getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			
			if(tc_action_bar_statusbar_placeholder!=null) {
				tc_action_bar_statusbar_placeholder.setVisibility(View.GONE);
			}
		}
	}
}
