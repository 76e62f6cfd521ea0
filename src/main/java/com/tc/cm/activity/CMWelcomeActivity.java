/*
 * Shows a welcome pager of two full-size pages, each a plain view with a background colour of its
 * own, and ignores the Back key so the screen cannot be left that way.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.tc.TCActivity;
import com.tc.cm.R;

public class CMWelcomeActivity extends TCActivity {
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";
	private View[] views;
	private View shareCheckBox;

	// 欢迎界面按back键不跳转
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to full screen when enableImmersiveMode reports false.
		if (getTCActionBar().enableImmersiveMode(false) == false) {
			setActivityFullScreen();
		}
		// The code names no picture for its two pages: each is a placeholder, one solid colour of its own.
		views = new View[] {new View(this), new View(this)};
		views[0].setBackgroundResource(R.color.cm_welcome_page_1);
		views[1].setBackgroundResource(R.color.cm_welcome_page_2);
		ViewPager viewPager = new ViewPager(this);
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same two View instances are reused, and each page's key object is the view
				// itself, which is why isViewFromObject can compare by identity.
				container.addView(views[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				return views[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Detaching here keeps a reused view from being added to the container twice when
				// its page comes back.
				container.removeView(views[position]);
			}
		});
		setContentView(viewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
