/*
 * Draws the start and end search bar from route endpoints held in CMApplication and reacts to taps
 * on it. refreshTitle reads each endpoint from its free-text name first and its station second,
 * then switches between a pink, red-backed empty look and a white look with black or grey text.
 * Tapping the bar opens station selection and logs an event. Tapping a clear icon empties that
 * endpoint in the application, redraws the bar and notifies onClearListener. onCreateView must run
 * before setHeight or refreshTitle; refreshTitle does nothing while cmApplication is still null.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.CMSelectStationActivity;

public class CMTileSearchFragment extends TCFragment implements
		View.OnClickListener {

	private View title_search_area;
	private TextView title_search_middle;
	private ImageView title_search_start_search;


	private ImageView title_search_start_clear;
	private TextView title_search_start;

	private ImageView title_search_end_clear;
	private TextView title_search_end;

	private View layout;

	private CMApplication cmApplication;

	/**
	 * Resolved once in onCreateView and reused on every refreshTitle.
	 */
	private int txtPinkColor;
	private int txtGreyColor;

	/**
	 * Called after a clear icon is tapped; the boolean is true for the start side and false for
	 * the end side, and object is always null.
	 */
	private TCStatusListener onClearListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		txtPinkColor = getResources().getColor(R.color.cm_title_search_txt_pink);
		txtGreyColor = getResources().getColor(R.color.cm_title_search_txt_grey);
		
		layout = inflater.inflate(R.layout.layout_title_search, null);
		// The whole layout is clickable; the clear icons have their own click handling, so onClick
		// separates the two by comparing v with layout.
		layout.setOnClickListener(this);
		
		title_search_area = layout.findViewById(R.id.title_search_area);
		
		title_search_middle = (TextView) layout
				.findViewById(R.id.title_search_middle);
		title_search_start_search = (ImageView) layout
				.findViewById(R.id.title_search_start_search);

		title_search_start_clear = (ImageView) layout
				.findViewById(R.id.title_search_start_clear);
		title_search_start_clear.setOnClickListener(this);

		title_search_start = (TextView) layout
				.findViewById(R.id.title_search_start);

		title_search_end_clear = (ImageView) layout
				.findViewById(R.id.title_search_end_clear);
		title_search_end_clear.setOnClickListener(this);

		title_search_end = (TextView) layout.findViewById(R.id.title_search_end);

		this.cmApplication = (CMApplication) getActivity().getApplication();

		return layout;
	}

	/**
	 * Changes the existing layout params in place without requesting a new layout, and needs
	 * layout to be non-null, so call it only after onCreateView.
	 */
	public void setHeight(int height) {
		layout.getLayoutParams().height = height;
	}

	public void refreshTitle() {
		if (cmApplication != null) {
			boolean isStartEmpty = true, isEndEmpty = true;
			// A non-empty startName wins over startStation; for example, with both set, the name
			// text is shown and the station is ignored.
			if (!TextUtils.isEmpty(cmApplication.startName)) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start.setText(cmApplication.startName);
				title_search_start_clear.setVisibility(View.VISIBLE);
				isStartEmpty = false;
			} else if (cmApplication.startStation != null) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start.setText(cmApplication.startStation.stationName);
				title_search_start_clear.setVisibility(View.VISIBLE);
				isStartEmpty = false;
			} else {
				// The start placeholder is right-aligned and filled values are left-aligned; the
				// end field's alignment is never changed here.
				title_search_start.setGravity(Gravity.RIGHT);
				title_search_start.setText("起点");
				title_search_start_clear.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(cmApplication.endName)) {
				title_search_end.setText(cmApplication.endName);
				title_search_end_clear.setVisibility(View.VISIBLE);
				isEndEmpty = false;
			} else if (cmApplication.endStation != null) {
				title_search_end.setText(cmApplication.endStation.stationName);
				title_search_end_clear.setVisibility(View.VISIBLE);
				isEndEmpty = false;
			} else {
				title_search_end.setText("终点");
				title_search_end_clear.setVisibility(View.GONE);
			}

			// Only when both sides are empty does the bar use pink text, the red background and
			// the search icon; otherwise each empty side turns grey and each filled side black.
			if (isStartEmpty && isEndEmpty) {
				title_search_start.setTextColor(txtPinkColor);
				title_search_end.setTextColor(txtPinkColor);
				title_search_start_search.setVisibility(View.VISIBLE);
				title_search_middle.setTextColor(txtPinkColor);
				title_search_area.setBackgroundResource(R.drawable.cm_search_title_red_bg);
			} else {
				if (isStartEmpty) {
					title_search_start.setTextColor(txtGreyColor);
				} else {
					title_search_start.setTextColor(Color.BLACK);
				}
				if (isEndEmpty) {
					title_search_end.setTextColor(txtGreyColor);
				} else {
					title_search_end.setTextColor(Color.BLACK);
				}
				title_search_start_search.setVisibility(View.GONE);
				title_search_middle.setTextColor(txtGreyColor);
				title_search_area.setBackgroundResource(R.drawable.cm_search_title_white_bg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layout) {
			startActivity(new Intent(getActivity(), CMSelectStationActivity.class));
			// The event label is built from the current metro's cityName, so CMData must already
			// have a metro loaded when the bar is tapped.
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName+"首页", "首页搜索框点击");
		} else {
			switch (v.getId()) {
			case R.id.title_search_start_clear:
				// The application state is cleared before redrawing, so refreshTitle reads the
				// emptied endpoint and shows the placeholder.
				cmApplication.setStartEmpty();
				refreshTitle();
				if (onClearListener != null) {
					onClearListener.onTCStatus(true, null);
				}
				break;
			case R.id.title_search_end_clear:
				cmApplication.setEndEmpty();
				refreshTitle();
				if (onClearListener != null) {
					onClearListener.onTCStatus(false, null);
				}
				break;
			}
		}
	}

	public void setOnClearListener(TCStatusListener onClearListener) {
		this.onClearListener = onClearListener;
	}

}
