/*
 * Hosts a TCWebViewFragment in a container layout and loads the URL from the launch Intent extra
 * WEBVIEW_URL once the fragment reports that it has initialised. A subclass can take over loading
 * by overriding onTCWebViewFragmentInit. Both the hardware back key and the action-bar back button
 * first step back through the web history, and they fall back to normal back handling only when
 * there is no history.
 */
package com.tc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class TCWebViewActivity extends TCActivity{
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	protected TCWebViewFragment tc_simple_webview_fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		
		
		tc_simple_webview_fragment = new TCWebViewFragment();
		
		getSupportFragmentManager().beginTransaction().replace(R.id.tc_simple_container, tc_simple_webview_fragment).commit();
		
		// The URL is loaded from this callback and not right after commit(), because commit runs
		// asynchronously; until the fragment has its WebView, loadUrl does nothing.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			
			@Override
			public void onTCStatus(boolean status, Object obj) {
				if(!onTCWebViewFragmentInit()){
					String url = getIntent().getStringExtra(INTENT_KEY_URL);
					tc_simple_webview_fragment.loadUrl(url);
				}
			}
		});
	}

	protected boolean onTCWebViewFragmentInit(){
		//子类重写此方法并返回true时，不再加载Intent中传入的URL
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// handleKeyEvent returns true only for the back key while the WebView has history, and in
		// that case the key is consumed.
		if (tc_simple_webview_fragment.handleKeyEvent(keyCode))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onInitActionBar()
	{
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!tc_simple_webview_fragment.handleKeyEvent(KeyEvent.KEYCODE_BACK))
					onBackPressed();
			}
		});
	}
}
