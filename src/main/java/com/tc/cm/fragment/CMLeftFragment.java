/*
 * Builds the side-menu list of six fixed rows, each an icon and a label, and hands any tapped
 * row's position to the host CMMainActivity through showMid. The POSITION_ constants serve as both
 * the adapter's row indexes and the values passed to showMid, so the two must stay in step. The
 * host activity is cast once in onCreateView and is also used to convert the divider height from
 * dp. On KitKat and newer the list is padded by the status bar height and immersive mode is turned
 * off.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

public class CMLeftFragment extends TCFragment{

	/**
	 * Each constant is a row index in CMLeftAdapter and also the value passed to showMid, so
	 * reordering them reorders the menu and changes what the host is asked to show.
	 */
	public static final int POSITION_MAINPAGE = 0;
	public static final int POSITION_SETTING = 1;
	public static final int POSITION_REPORT = 2;
	public static final int POSITION_RATE = 3;
	public static final int POSITION_RECOMMAND = 4;
	public static final int POSITION_WEIXIN = 5;
	
	private CMLeftAdapter leftAdapter;
	private CMMainActivity cmMainActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cast assumes the host is a CMMainActivity; any other host throws ClassCastException
		// here, before the list is built.
		cmMainActivity = (CMMainActivity)getHostActivity();
		ListView listView = new ListView(getActivity());
        //如果是4.4以上，加入statusbar的高度
        if(TCUtil.isKitkatOrHigher()){
            // Top padding keeps the first row clear of the status bar.
            listView.setPadding(0, CMApplication.statusBarHeight ,0 ,0);
            getTCActionBar().enableImmersiveMode(false);
        }
		listView.setBackgroundColor(Color.parseColor("#364048"));
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.cm_divider_dark)));
		// The divider is 1dp, converted to pixels by the host activity.
		listView.setDividerHeight(cmMainActivity.dp2px(1));
		leftAdapter = new CMLeftAdapter();
		listView.setAdapter(leftAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only positions 0 to 5 are forwarded; any other position is ignored. With
				// getCount at 6, every row falls in that range.
				switch (position) {
				case POSITION_MAINPAGE:
				case POSITION_SETTING:
				case POSITION_REPORT:
				case POSITION_RATE:
				case POSITION_RECOMMAND:
				case POSITION_WEIXIN:
					cmMainActivity.showMid(position);
					break;
				}
			}
			
		});
		return listView;
	}

	/**
	 * Rows are fixed and fully described by position. getItem returns null and getItemId returns
	 * 0, so the click listener must switch on position, not id.
	 */
	private class CMLeftAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Must equal the number of POSITION_ constants. An extra row with no matching case
			// would keep whatever icon and text its recycled view last showed.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if(convertView==null){
				convertView = LayoutInflater.from(getActivity()).
						inflate(R.layout.layout_fragment_left_item_normal, null);
				// The ViewHolder constructor stores itself as the view's tag, which the else
				// branch reads back from recycled views.
				viewHolder = new ViewHolder(convertView);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Nothing in this adapter shows the tip view, so it is hidden on every bind, including
			// recycled rows.
			viewHolder.left_item_tip.setVisibility(View.GONE);
			switch (position) {
			case POSITION_MAINPAGE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_mainpage);
				viewHolder.left_item_txt.setText("首页");
				break;
			case POSITION_SETTING:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_setting);
				viewHolder.left_item_txt.setText("设置");
				break;
			case POSITION_REPORT:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_report);
				viewHolder.left_item_txt.setText("意见与建议");
				break;
			case POSITION_RATE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_rate);
				viewHolder.left_item_txt.setText("求好评");
				break;
			case POSITION_RECOMMAND:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_recommand);
				viewHolder.left_item_txt.setText("推荐给朋友");
				break;
			case POSITION_WEIXIN:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_weixin);
				viewHolder.left_item_txt.setText("联系客服");
				break;
			}
			return convertView;
		}
		
		/**
		 * Caches the three child lookups so each row view calls findViewById only once, when it is
		 * first inflated.
		 */
		private class ViewHolder{
			
			ImageView left_item_icon;
			View left_item_tip;
			TextView left_item_txt;
			
			public ViewHolder(View mView){
				left_item_icon = (ImageView)mView.findViewById(R.id.left_item_icon);
				left_item_tip = mView.findViewById(R.id.left_item_tip);
				left_item_txt = (TextView)mView.findViewById(R.id.left_item_txt);
				mView.setTag(this);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logs the request and result codes; nothing else is done with the result.
		Log.e("CMLeftFragment onActivityResult",requestCode+":"+resultCode);
	}
}
