/*
 * Lists operations notices held by the CMOperationsNotice singleton and pages in more as the user
 * scrolls. update() asks the singleton to refresh with this fragment as listener and shows the
 * action bar's progress bar; onTCStatus restores the button and either re-copies the list or shows
 * a failure toast. Reaching the end of the list shows a loading footer and calls getMore, whose
 * separate listener hides the footer and re-copies on success. Tapping a row opens the detail
 * activity with the notice's id and thumbnail URL, and a report button opens the report activity.
 * onDestroyView unregisters the refresh listener.
 */
package com.tc.cm.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMOperationsNoticeReportActivity;
import com.tc.view.TCImageView;

import java.util.ArrayList;

public class CMOperationsNoticeFragment extends TCFragment implements TCStatusListener {

	private ListView cm_operations_notice_list;
	private OperationsNoticeAdapter operationsNoticeAdapter;
	private CMOperationsNotice cmOperationsNotice;
	
	private View getMoreView;
	/**
	 * Kept separate from this fragment's own onTCStatus so paging results touch only the footer,
	 * not the action bar's refresh state.
	 */
	private TCStatusListener getMoreListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_operations_notice, null);
		initTCActionbarFromView(view);  
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setTitle("地铁广播");
		cmOperationsNotice = CMOperationsNotice.getInstance();
		cm_operations_notice_list = (ListView) view.findViewById(R.id.cm_operations_notice_list);
		operationsNoticeAdapter = new OperationsNoticeAdapter();
		cm_operations_notice_list.setAdapter(operationsNoticeAdapter);
		cm_operations_notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes the adapter's copied list. The footer was added as not
				// selectable, so its clicks never reach this listener.
				CMOperationsNotice.OperationsNoticeData broadcastData
						= operationsNoticeAdapter.broadcastDatas.get(position);
				startActivity(new Intent(getActivity(),
						CMOperationsNoticeItemActivity.class)
						.putExtra("KEY_CM_BROADCAST_ID", broadcastData.id)
						.putExtra("KEY_CM_BROADCAST_THUMB_URL", broadcastData.thumbUrl));
				TCTrackAgent.onFlurryEvent("BroadcastList");
			}

		});
		
		getMoreView = inflater.inflate(R.layout.tc_loading_footer, null);
		// The footer is added with selectable set to false and stays in the list; only its
		// visibility changes.
		cm_operations_notice_list.addFooterView(getMoreView, null, false);
		view.findViewById(R.id.operations_notice_report)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), CMOperationsNoticeReportActivity.class));
					}
				});
		
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update();
			}
		});
		// The initial refresh starts as soon as the view is built, before any scrolling is
		// possible.
		update();
		// Created before the scroll listener is attached, so onScroll always has a non-null
		// listener to pass to getMore.
		getMoreListener = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				getMoreView.setVisibility(View.GONE);
				if (status) {
					operationsNoticeAdapter.notifyDataSetChanged();
				}
			}
		};
		cm_operations_notice_list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Callbacks that report no items at all are skipped.
				if (totalItemCount == 0) {
					return;
				}
				// Example: 10 notices plus the footer give a total of 11; with the first visible
				// item at 5 and 6 items visible, 5 + 6 = 11, so the footer shows and more are
				// requested.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					getMoreView.setVisibility(View.VISIBLE);
					// Called on every onScroll callback for as long as the last row stays visible.
					cmOperationsNotice.getMore(getMoreListener);
				}
			}
		});
		return view;
	}

	private void update() {
		// Registers this fragment as the refresh listener (removed in onDestroyView). The refresh
		// button is replaced by the progress bar until onTCStatus runs.
		cmOperationsNotice.refresh(this);

		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onDestroyView() {
		// Unregistered before super so the singleton stops calling onTCStatus once this view is
		// torn down.
		cmOperationsNotice.unregistRefreshListener(this);
		super.onDestroyView();
	}

	private class OperationsNoticeAdapter extends BaseAdapter{

		private final int READ_COLOR = Color.parseColor("#80807D");
		private ArrayList<CMOperationsNotice.OperationsNoticeData> broadcastDatas;
		public OperationsNoticeAdapter() {
			// A copy of the singleton's list, taken again on each notifyDataSetChanged(): the
			// singleton refills its list on a background thread, and a list view whose adapter
			// changes between notifications throws.
			broadcastDatas = new ArrayList<CMOperationsNotice.OperationsNoticeData>(cmOperationsNotice.operationsNoticeDatas);
		}

		@Override
		public void notifyDataSetChanged() {
			// The copy is taken before super so getCount and getView in the layout that follows
			// see the new data.
			broadcastDatas = new ArrayList<CMOperationsNotice.OperationsNoticeData>(cmOperationsNotice.operationsNoticeDatas);
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return broadcastDatas.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0, so callers read broadcastDatas by
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				convertView =LayoutInflater.from(getActivity()).
						inflate(R.layout.layout_operations_notice_item, null);
				viewHolder=new ViewHolder(convertView);
			}else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			
			CMOperationsNotice.OperationsNoticeData operationsNoticeData
					= broadcastDatas.get(position);
			// Both branches set visibility because rows are recycled. A row without a thumbnail
			// would otherwise keep a previous row's visible image.
			if (TextUtils.isEmpty(operationsNoticeData.thumbUrl)) {
				viewHolder.cm_operations_notice_item_img.setVisibility(View.GONE);
			}else{
				viewHolder.cm_operations_notice_item_img.setImageURL(operationsNoticeData.thumbUrl);
				viewHolder.cm_operations_notice_item_img.setVisibility(View.VISIBLE);
			}
			
			// Set on every bind for the same recycling reason.
			viewHolder.cm_operations_notice_item_important.setVisibility(
					operationsNoticeData.isImportant ? View.VISIBLE : View.GONE);
			
			viewHolder.cm_operations_notice_item_title.setText(operationsNoticeData.title);
			viewHolder.cm_operations_notice_item_content.setText(operationsNoticeData.content);
			
			return convertView;
		}
		
		private class ViewHolder{
			TCImageView cm_operations_notice_item_img;
			View cm_operations_notice_item_important;
			TextView cm_operations_notice_item_title;
			TextView cm_operations_notice_item_content;
			public ViewHolder(View mView){
				cm_operations_notice_item_img = (TCImageView)mView.findViewById(R.id.cm_operations_notice_item_img);
				cm_operations_notice_item_important = mView.findViewById(R.id.cm_operations_notice_item_important);
				cm_operations_notice_item_title = (TextView)mView.findViewById(R.id.cm_operations_notice_item_title);
				cm_operations_notice_item_content = (TextView)mView.findViewById(R.id.cm_operations_notice_item_content);
				mView.setTag(this);
			}
		}
	}
	
	
	@Override
	public void onTCStatus(boolean status, Object object) {
		// The action bar is restored for both success and failure before the status is checked.
		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.GONE);
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
		
		if (status) {
			operationsNoticeAdapter.notifyDataSetChanged();
		}else{
			// getActivity() is null once the fragment is detached; the toast is then skipped.
			Context context = getActivity();
			if (context != null) {
				Toast.makeText(getActivity(), "获取最新 运营公告失败;)", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
