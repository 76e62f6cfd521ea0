/*
 * Shows the user's order list inside a child CMWebviewFragment. onCreateView sets up the action
 * bar, where left opens the host's side menu and right reloads the page, and installs the webview.
 * Once the webview reports it is initialised, loadOrder builds a signed orders URL and loads it.
 * Web events can ask for the orders again. If the fragment is detached at that moment, the request
 * is held in needrefreshOrder until onResume. goBack lets the host route back presses into the
 * webview's history first.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

import java.util.Map;
import java.util.TreeMap;

import app.util.AppUtils;

/**
 * 我的订单页面
 */
public class CMMyOrdersFragment extends CMBaseMainFragment{

	private static final String MY_ORDER_URL = "http://b2b.example/duoqu/orders/my";
	
	private CMWebviewFragment webviewFragment;
	/**
	 * True from refresh() until onPageFinished, so repeated taps on the refresh button start only
	 * one reload.
	 */
	private boolean refreshing;
	/**
	 * Set when gotoMyOrder arrives while getActivity() is null. It is consumed and cleared once in
	 * onResume.
	 */
	private boolean needrefreshOrder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_simple_container_layout, null);
		initTCActionbarFromView(view);  
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CMMainActivity)getHostActivity()).showLeft();
			}
		});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		getTCActionBar().setTitle("我的订单");
		
		// A new child fragment is created on every view creation and replaces whatever the
		// container holds.
		webviewFragment = new CMWebviewFragment();
		getFragmentManager().
				beginTransaction().
				replace(R.id.tc_simple_container, webviewFragment)
				.commit();
		
		// The order page is loaded only after the webview reports it is ready; the status and
		// object arguments are ignored.
		webviewFragment.setOnInitListener(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean status, Object object) {
				loadOrder();
			}
		});
		
		webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {
			
			@Override
			public void setTitle(String title) {
				getTCActionBar().setTitle(title);
			}

			@Override
			public void gotoMyOrder() {
				if (getActivity() != null) {
					loadOrder();
				} else {
					needrefreshOrder = true;
				}
			}

			@Override
			public void onPageFinished() {
				refreshing = false;
				// The button and progress bar are swapped back only when the action bar has a
				// progress bar.
				if (getTCActionBar().tc_action_bar_right_progressbar!= null){
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);
				}
				
				if (getActivity() != null) {
					// The toast text is chosen from network availability at finish time, not from
					// whether the page itself loaded.
					Toast.makeText(getActivity(),
							TCUtil.isNetAvailable(getActivity()) ?"刷新成功" : "无网络链接，请稍后重试",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void disableBack(boolean diableOrNot) {
			}

			@Override
			public void disableFav(boolean diasableOrNot) {
			}

			@Override
			public void detailInfo(String type, String id) {
			}
		});
		
		view.findViewById(R.id.tc_simple_webview_layout).setBackgroundResource(R.color.cm_common_bg);
		TCTrackAgent.onGoogleAgentScreen("我的订单屏幕");
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needrefreshOrder) {
			loadOrder();
			needrefreshOrder = false;
		}
	}

	/**
	 * 返回webview的上一页，如果webview已经处于首页返回false，如果处理了退回页面操作，返回true
	 * @return
	 */
	public boolean goBack() {
		boolean result = false;
		// Requires onCreateView to have run, since webviewFragment is assigned only there.
		if (webviewFragment.canGoBack()) {
			webviewFragment.goBack();
			result = true;
		}
		return result;
	}


	@Override
	public int getLeftBtnWidth() {
		// The button is measured first so getMeasuredWidth has a value even before a layout pass.
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
	
	
	/**
	 * If onPageFinished never fires, refreshing stays true and later refresh taps do nothing.
	 */
	private void refresh(){
		if (!refreshing) {
			refreshing = true;
			getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
			getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
			webviewFragment.reload();
		}
	}

	/***
	 * 加载订单列表
	 */
	private void loadOrder() {
		// A TreeMap iterates in key order, so the final query reads appid, noncestr, sign, wxid
		// regardless of insertion order.
		Map<String, Object> urlOrderParas = new TreeMap<String, Object>();
		urlOrderParas.put("appid", "YOUR_APP_ID");
		urlOrderParas.put("wxid", CMUserInfo.getUID(getHostActivity().tcApplication));
        urlOrderParas.put("noncestr", AppUtils.randomString());
        // The signature covers only the three entries present at this point (appid, noncestr,
        // wxid); sign is not part of its own input.
        urlOrderParas.put("sign", AppUtils.buildSignedQuery(urlOrderParas));

		String url = MY_ORDER_URL + "?";
		// Each entry is appended as key=value followed by '&'.
		for (Map.Entry<String, Object> entry : urlOrderParas.entrySet()){
			url = url + entry.getKey() + "=" + entry.getValue();
			url = url + "&";
		}
		// The map always holds four entries, so there is always exactly one trailing '&' to drop.
		url = url.substring(0, url.length() - 1);//最后一个&无用
		
		webviewFragment.setNoCacheMode();
		webviewFragment.loadUrl(url);;
	}
	

}
