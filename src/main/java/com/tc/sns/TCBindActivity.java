/*
 * Base screen for binding a social account, with the flow chosen by the BIND_TYPE intent extra.
 * "SINA" runs the Weibo SDK's SSO authorization, "TENCENT" loads an authorization page in the
 * inherited web view and catches its redirect, and "WEIXIN" swaps in a login layout that starts
 * Weixin authorization. onCreate clears stored cookies, picks the display name and, for SINA only,
 * creates the SsoHandler; onTCWebViewFragmentInit then starts the matching flow. SINA and TENCENT
 * report through one shared status listener, which sends success to the subclass's onBindSuccess
 * and failure to doNormalFailed. Subclasses supply the logo and the success handling.
 */
package com.tc.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;

public abstract class TCBindActivity extends TCWebViewActivity {
	
	public static final String BIND_TYPE = "BIND_TYPE";
	
    /**
     * Shared result callback of the SINA and TENCENT flows; true goes to onBindSuccess, false to
     * doNormalFailed, which ends the activity.
     */
    private TCStatusListener tcStatusListener;
    
    /**
     * Created only for SINA and null for every other type, which is why onActivityResult checks it
     * before forwarding.
     */
    private SsoHandler ssoHandler;
    
    /**
     * Inserted into the bind result toasts; set only for SINA and TENCENT.
     */
    private String weiboName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//清除已存Cookie
        CookieSyncManager.createInstance(TCBindActivity.this);  
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
        	weiboName = getString(R.string.tc_sina_weibo);
        	ssoHandler = new SsoHandler(TCBindActivity.this);
        }else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))){
        	weiboName = getString(R.string.tc_tencent_weibo);
        }
        tcStatusListener = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				if(status){
					onBindSuccess();
				}else{
					doNormalFailed();
				}
			}
		};
	}

	@Override
	protected boolean onTCWebViewFragmentInit() {
		// Without a network no flow starts; a dialog is shown whose OK button finishes the
		// activity.
		if(TCUtil.isNetAvailable(getApplicationContext())){
			tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment){
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					//当使用腾讯登录时
					if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
					}else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
						// When the web view starts loading the redirect URL, that URL goes to
						// setAuthorizeCode with the shared listener and loading stops, so the
						// redirect page is never shown; doNormalFailed dismisses the progress
						// dialog shown here.
						if (tcApplication.getTCTencentWeibo().isRedirectUrl(url)) {
							setProgressDialog(true);
							tcApplication.getTCTencentWeibo().setAuthorizeCode(TCBindActivity.this, url, tcStatusListener);
							tc_simple_webview_fragment.stopLoading();
						}
					}
				}
				
			});
			if("SINA".equals(getIntent().getStringExtra(BIND_TYPE))){
				ssoHandler.authorize(new WbAuthListener() {
					@Override
					public void onSuccess(final Oauth2AccessToken oauth2AccessToken) {
						// SDK callbacks are posted to the UI thread because the listener leads to
						// toasts, dialogs and finishing the activity.
						TCBindActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// 保存 Token
								AccessTokenKeeper.writeAccessToken(TCBindActivity.this, oauth2AccessToken);
								tcStatusListener.onTCStatus(true, null);
							}
						});
					}

					@Override
					public void cancel() {
						TCBindActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								tcStatusListener.onTCStatus(false, null);
							}
						});
					}

					@Override
					public void onFailure(final WbConnectErrorMessage errorMessage) {
						TCBindActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// The SDK's own error text is shown before the generic failure
								// toast from doNormalFailed.
								Toast.makeText(TCBindActivity.this, errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
								tcStatusListener.onTCStatus(false, null);
							}
						});
					}
				});
			}else if("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))){
				tc_simple_webview_fragment.loadUrl(tcApplication.getTCTencentWeibo().getQuickAccessTokenUrl());
			}else if("WEIXIN".equals(getIntent().getStringExtra(BIND_TYPE))){
				initWXloginView();
			}
		}else{
			new AlertDialog.Builder(TCBindActivity.this).setMessage("当前网络不可用，请稍后再尝试绑定").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TCBindActivity.this.finish();
				}
			}).show();
		}
		// Returns true on every path, the no-network dialog included.
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (ssoHandler != null) {
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}


	/**
     * 初始化微信登录界面
     */
    private void initWXloginView() {
    	// Replaces the whole content view, the web view fragment's layout included, with the
    	// WEIXIN login screen.
    	setContentView(R.layout.tc_weixin_login_layout);
    	getTCActionBar().enableImmersiveMode(false);//关闭沉浸式
    	findViewById(R.id.tc_weixin_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCBindActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
        ImageView tc_weixin_app_logo = (ImageView) findViewById(R.id.tc_weixin_app_logo);
        tc_weixin_app_logo.setImageResource(getAppLogoResId());
        View tc_wx_login_btn = findViewById(R.id.tc_weixin_login_btn);
        tc_wx_login_btn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the button while pressed; returning false leaves the event unconsumed, so
				// the click listener below still fires.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					((ImageView)v).setAlpha(0.5f);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					((ImageView)v).setAlpha(1.0f);
				}
				return false;
			}
		});
        tc_wx_login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Authorization starts and onWeixinBindClicked runs only when this check passes;
				// this flow does not report through tcStatusListener.
				if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)){
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
					onWeixinBindClicked();
				}
			}
		});
    }
    
    @Override 
    public void finish() { 
        // Every exit (close button, back, success, failure, the no-network dialog) passes through
        // here, so each gets the down-up close animation.
        super.finish(); 
        overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit); 
    }

	@Override
	public void onBackPressed() {
		// Back always counts as a cancel.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Drawable resource id shown as the logo on the WEIXIN login screen.
	 */
	protected abstract int getAppLogoResId();
	
	/**
	 * 绑定成功
	 */
	protected abstract void onBindSuccess();
	
	/**
	 * 当微信登录时
	 */
	protected void onWeixinBindClicked() {};
	
	/**
	 * 设置进度条显示处理
	 * @param showOrDismiss
	 */
	protected void setProgressDialog(boolean showOrDismiss){
		if(showOrDismiss){
			getProgressDialog().show();
		}else{
			getProgressDialog().dismiss();
		}
	}
	
	/**
	 * Formats the bind success or failure string with weiboName.
	 */
	private void showToast(boolean isSuccess){
		if(isSuccess){
			Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_success, weiboName), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_failed, weiboName), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 成功结束
	 */
	protected void doNormalSuccess(){
		// Same order as doNormalFailed but with RESULT_OK and the success toast; nothing in this
		// class calls it, so subclasses can use it from onBindSuccess.
		setProgressDialog(false);
		setResult(RESULT_OK);
		showToast(true);
		finish();
	}
	
	/**
	 * 失败结束
	 */
	protected void doNormalFailed(){
		setProgressDialog(false);
		setResult(RESULT_CANCELED);
		showToast(false);
		finish();
	}
}
