/*
 * Hosts the main screen: a slide container with a left menu, a swappable middle fragment and a
 * right panel. onCreate loads the metro data off the UI thread; on success it shows the main
 * fragment, checks for a newer app version and opens any order link carried by the launching
 * intent, and on failure it exits. showMid switches the middle fragment or runs menu actions such
 * as the share dialog. Weibo shares that need binding go through CMBindActivity, and the request
 * code comes back in onActivityResult. The update check downloads a version XML to a local file,
 * which AppUpdateInfo parses and compares with the installed version code.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMBaseMainFragment;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSuggestionFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.net.TCNetUtil;
import com.tc.view.TCSlideFragment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

import app.util.AppUtils;

public class CMMainActivity extends CMActivity implements WbShareCallback{

	/**
	 * Request codes for the bind screen. onActivityResult uses them to tell which network was
	 * bound, and the same value then picks the branch in doWeiboShare.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;
	
	//版本更新检测
	private static final String CHECK_UPDATE_URL = "https://service.example/static/uploads/metro/versions";
	/**
	 * Asset name of the picture attached to shares; it is also the tail of the recommandPic file
	 * path.
	 */
	private static final String RECOMMAND_PIC = "recommendation_pic.png";
	/**
	 * Local file holding the downloaded version XML; checkAppUpdate writes it and the
	 * AppUpdateInfo constructor reads it.
	 */
	private static final String APP_VERSION = CMApplication.appFileRoot + "versions"; 
	private static final String MY_ORDER_DETAIL_URL = "http://b2b.example/duoqu/orders/detail";
	
	/**
	 * Side-panel width used on pads, 37.7% of the screen width; for example a 1280-pixel-wide
	 * screen gives (int) 482.56 = 482.
	 */
	public static final int PAD_SLIDE_WIDTH = (int) (CMApplication.screenWidth * 0.377f);
	
	/**
	 * Parsed version list; null before the first parse or after a parse threw, and
	 * getAppUpdateInfoElement then reports no update.
	 */
	private AppUpdateInfo appUpdateInfo;
    
    /**
     * Fragment in the middle slot. showMid replaces it only when the requested type differs, and
     * onBackPressed decides by its type.
     */
    private CMBaseMainFragment middleFragment;
    private TCSlideFragment tcSlideFragment;
    
    /**
     * Created on the first Sina share and kept, so that onNewIntent can pass the SDK's result
     * intent back to it.
     */
    private WbShareHandler wbShareHandler;
    
    /**
     * Path of the share picture; the version name in it makes each app version copy the asset to
     * its own file.
     */
    private String recommandPic = CMApplication.appFileRoot + CMApplication.appVersionName + RECOMMAND_PIC;
    
    /**
     * Starts at -1; this class only stores and returns it through the accessors below.
     */
    private int mPositionAfterLogin = -1;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_activity_main);
		
		getTCActionBar().enableImmersiveMode(false);
		
		tcSlideFragment = (TCSlideFragment) getSupportFragmentManager().findFragmentById(R.id.main_tcSlideFragment);
		
		tcSlideFragment.setTCSlideFragmentListener(new TCSlideFragment.TCSlideFragmentListener() {

			@Override
			public void onRightShow(Fragment midFragment, Fragment rightFragment) {
			}

			@Override
			public void onMidShowFromRight(Fragment formerMidFragment, Fragment toShowMidFragment) {
			}
			
			// Turns immersive mode off on a suggestion fragment when the view returns from the
			// left and the next middle fragment is a suggestion fragment or none.
			@Override
			public void onMidShowFromLeft(Fragment formerMidFragment, Fragment toShowMidFragment){
				if(formerMidFragment instanceof CMSuggestionFragment){
					if(toShowMidFragment instanceof CMSuggestionFragment || toShowMidFragment == null)
						((CMSuggestionFragment)formerMidFragment).getTCActionBar().disableImmersiveMode();
				}
			}
			
			@Override
			public void onLeftShow(Fragment midFragment, Fragment leftFragment){
				//返回时，切换默认样式
				if(midFragment instanceof CMSuggestionFragment){
					((CMSuggestionFragment)midFragment).getTCActionBar().enableImmersiveMode(false);
				}
			}
		});
		
		//获取信息
		new AsyncTask<Void, Void, Void>(){
			// Filled in doInBackground and read in onPostExecute, which hands the loaded data from
			// the worker thread to the UI thread.
			CMData.Metro metro = null;
			
			@Override
			protected void onPreExecute() {
				CMProgressDialog pd = getCMProgressDialog();
				pd.setMessage("加载中...");
				pd.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				metro = CMData.getInstance().getMetro();
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				getCMProgressDialog().dismiss();
				// A null metro means the data could not be used, so the user is told and the app
				// exits; nothing else in this block runs.
				if(metro != null){
					middleFragment = new CMMainFragment();
					
					showMid(0);
					
					//检测更新
					try {
						// The version file cached by an earlier run is parsed first. If the
						// download below fails, this parse is what the dialog check uses.
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						appUpdateInfo = null;
						e.printStackTrace();
					}
					checkAppUpdate(new TCStatusListener() {
						
						// Runs whether or not the download succeeded. The status is ignored, and
						// the dialog appears only when the newest listed version is newer than the
						// installed one.
						@Override
						public void onTCStatus(boolean status, Object obj) {
							final AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement = getAppUpdateInfoElement();
							if(appUpdateInfoElement != null){
								AlertDialog.Builder builder = new AlertDialog.Builder(CMMainActivity.this);
								builder.setTitle("发现新版本程序");
								builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName + "\n");
								
								// A numbered list replaces the plain message; two entries give
								// "1、first\n\n2、second\n\n" after the heading.
								if(!appUpdateInfoElement.appUpdateInfos.isEmpty()){
									StringBuilder sb = new StringBuilder();
									sb.append("更新内容：\n\n");
									for(int i=0;i<appUpdateInfoElement.appUpdateInfos.size();i++){
										sb.append(String.valueOf(i+1) + "、" + appUpdateInfoElement.appUpdateInfos.get(i) + "\n\n");
									}
									builder.setMessage(sb);
								}
								
								builder.setNegativeButton(android.R.string.cancel, null);
								builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
									}
								}).show();
							}
						}
					});
					
					TCTrackAgent.onFlurryEvent("CityStarted", "cityName", metro.cityName);
					
					// Handled only after the data has loaded, so an order link opens on top of a
					// ready main screen.
					handleIntentData(getIntent());
				}else{
					Toast.makeText(cmApplication, "数据版本过低或数据损坏，请点击更新或重新下载", Toast.LENGTH_LONG).show();
					exit();
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		
		cmApplication.setMainActivity(this);

	}
   
    @Override  
    protected void onNewIntent(Intent intent) {  
        // Later intents go both to the order-link handler and, once a Sina share has started, to
        // the Weibo SDK, which reports back through the WbShareCallback methods below.
        handleIntentData(intent);
        
        if(wbShareHandler != null){
            wbShareHandler.doResultIntent(intent, this);  
        }
    }

	/**
	 * A data URI with at least one path segment is treated as an order link. Its last segment is
	 * the order number, so a path ending in "/orders/123" opens the detail page for "123".
	 */
	private void handleIntentData(Intent intent){
		Uri uri = intent.getData();
		if(uri != null && !uri.getPathSegments().isEmpty()){
			String orderNo = uri.getLastPathSegment();
			
			String myOrderUrl = getOrderDetailUrl(orderNo);
			
			startActivity(new Intent(cmApplication, CMWebViewActivity.class).putExtra("WEBVIEW_URL", myOrderUrl));
		}
	}

	/**
	 * The TreeMap keeps the keys sorted. The signature is built over appid, noncestr and orderno,
	 * and sign is added afterwards, so the query lists appid, noncestr, orderno and sign in that
	 * order.
	 */
	private String getOrderDetailUrl(String orderNo) {
		Map<String,Object> params = new TreeMap<String, Object>();
		params.put("appid", "YOUR_APP_ID");
		params.put("orderno", orderNo);
		params.put("noncestr", AppUtils.randomString());
		params.put("sign", AppUtils.buildSignedQuery(params));
		String orderUrl = MY_ORDER_DETAIL_URL + "?";
		for(Map.Entry<String,Object> map:params.entrySet()){
			orderUrl += map.getKey() + "=" + map.getValue();
			orderUrl += "&";
		}
		// Drops the "&" left after the last pair: "...?a=1&b=2&" becomes "...?a=1&b=2". The map
		// always has four entries, so a trailing "&" is always present.
		return orderUrl.substring(0,orderUrl.length() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only bind-screen results matter here. On RESULT_OK a Sina bind reloads the stored token
		// before sharing, while Tencent shares at once; any other result shares nothing.
		if (requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT){
			if(resultCode == RESULT_OK){
				if(requestCode == CALL_BIND_SINA){
					cmApplication.getTCSinaWeibo().reloadToken(this);
				}
				
				doWeiboShare(requestCode);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Any index other than 0 is answered by sliding the middle fragment back into view. At
		// index 0, the main fragment asks before exiting and other fragments open the left menu.
		if(tcSlideFragment.getCurrentShowingIndex() == 0){
			if(middleFragment instanceof CMMainFragment){
				new AlertDialog.Builder(this)
					.setMessage("退出程序？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exit();
						}
					})
					.show();
			}else{
				// The orders fragment gets the first chance to consume the back press; when goBack
				// returns true nothing more happens.
				if(middleFragment instanceof CMMyOrdersFragment && ((CMMyOrdersFragment)middleFragment).goBack()){
					
				}else{
					showLeft();
				}
			}
			
		}else{
			tcSlideFragment.showMidFragment(middleFragment);
		}
	}
	
	public void showLeft(){
		getTCActionBar().enableImmersiveMode(false);
		CMLeftFragment cmLeftFragment = new CMLeftFragment();
		// Pads use the fixed PAD_SLIDE_WIDTH, and phones use the width reported by the middle
		// fragment, so middleFragment must already be set.
		tcSlideFragment.showLeftFragment(cmLeftFragment, CMApplication.isPad ? PAD_SLIDE_WIDTH : middleFragment.getLeftBtnWidth());
	}
	
	public void showRight(){
		CMRightFragment cmRightFragment = new CMRightFragment();
		tcSlideFragment.showRightFragment(cmRightFragment, CMApplication.isPad ? PAD_SLIDE_WIDTH : middleFragment.getRightBtnWidth());
	}
	
	/**
	 * Indexes 0, 1, 2 and 5 pick the main, settings, suggestion and Weixin KF fragments and reuse
	 * the current one when its type already matches. Index 3 opens the store and index 4 the share
	 * dialog, and both leave the middle fragment as it is. Every index, including unknown ones,
	 * ends by showing the middle fragment again.
	 */
	public void showMid(int index){
		getTCActionBar().enableImmersiveMode(false);
		switch(index){
		case 0:
			if(!(middleFragment instanceof CMMainFragment))
				middleFragment = new CMMainFragment();
			break;
		case 1:
			if(!(middleFragment instanceof CMSettingFragment))
				middleFragment = new CMSettingFragment();
			TCTrackAgent.onFlurryEvent("MenuSetting");
			break;
		case 2:
			if(!(middleFragment instanceof CMSuggestionFragment))
				middleFragment = new CMSuggestionFragment();
			break;
		case 3:
			cmApplication.gotoAPPStore();
			break;
		case 4:
			// Copies the asset to a file once, so that mail and Weibo can attach it by path. A
			// failed copy only prints the stack trace, and the dialog still opens.
			if(!TCUtil.isFileExist(recommandPic)){
				try {
					TCUtil.inputStream2File(getAssets().open(RECOMMAND_PIC), recommandPic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			getTCShareDialog(false, false, false, new TCActivity.TCShareListener() {
				
				@Override
				public void onWeixinTimeline() {
					// Shares only after the support check passes; the tracking event is sent
					// either way. The Weixin handler below differs only in its check and the final
					// flag.
					if(cmApplication.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true)){
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url),
								false);
					}
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
				}
				
				@Override
				public void onWeixin() {
					if(cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getApplicationContext(), true)){
						cmApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
								getString(R.string.cm_share_content), 
								TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), 
								getString(R.string.cm_share_url),
								true);
					}
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
				}
				
				@Override
				public void onTencentWeibo() {
					// An authorised account shares at once. Otherwise the bind screen opens, and
					// its result reaches onActivityResult, which calls doWeiboShare with the same
					// code.
					if(cmApplication.getTCTencentWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_TENCENT);
					}else{
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"),
								CALL_BIND_TENCENT);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
				}
				
				@Override
				public void onSinaWeibo() {
					if(cmApplication.getTCSinaWeibo().isAuthorised()){
						doWeiboShare(CALL_BIND_SINA);
					}else{
						startActivityForResult(new Intent(CMMainActivity.this, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"),
								CALL_BIND_SINA);
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
				}
				
				@Override
				public void onSMS() {
					sendSMS(CMApplication.cm_share_title +
							getString(R.string.cm_share_content) + CMApplication.cm_share_download + getString(R.string.cm_share_url), null);
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
				}
				
				@Override
				public void onQQ() {
				}
				
				@Override
				public void onMail() {
					sendEmail(CMApplication.cm_share_title,
							CMApplication.cm_share_title +
							getString(R.string.cm_share_content) + CMApplication.cm_share_download + getString(R.string.cm_share_url), 
							recommandPic, true, null);
					
					TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
				}
			}).show();
			
			break;
		case 5:
			if(!(middleFragment instanceof CMWeixinKFFragment))
				middleFragment = new CMWeixinKFFragment();
			break;
		}
		
		tcSlideFragment.showMidFragment(middleFragment);
	}
	
	public int getPositionAfterLogin() {
		return mPositionAfterLogin;
	}

	public void setPositionAfterLogin(int positionAfterLogin) {
		this.mPositionAfterLogin = positionAfterLogin;
	}

	/**
	 * Shows the sending notification, then branches on the request code. Sina builds a
	 * text-plus-image message whose outcome arrives through the WbShareCallback methods. Tencent
	 * posts through sendWeibo, whose listener shows success or failure.
	 */
	private void doWeiboShare(int callBindType){
		cmApplication.showSendingNotification();
		if(callBindType == CALL_BIND_SINA){
			if(wbShareHandler == null){
				wbShareHandler = new WbShareHandler(CMMainActivity.this);
		        wbShareHandler.registerApp();
		    }
			
	        TextObject shareTxt = new TextObject();
	        shareTxt.text = getString(R.string.cm_share_content) + getString(R.string.cm_share_extra) + getString(R.string.cm_share_url);
	        shareTxt.title = CMApplication.cm_share_title;
	        shareTxt.actionUrl = getString(R.string.cm_share_url);
	        
	        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	        weiboMessage.textObject = shareTxt;
	        
	        if(!TextUtils.isEmpty(recommandPic)){
	        	ImageObject imageObject = new ImageObject();
		        // Decodes the file copied in showMid case 4; if that file is missing,
		        // BitmapFactory.decodeFile returns null.
		        Bitmap bitmap = BitmapFactory.decodeFile(recommandPic);
		        imageObject.setImageObject(bitmap);
		        weiboMessage.imageObject = imageObject;
	        }
	        
	        wbShareHandler.shareMessage(weiboMessage, false);
		}else if(callBindType == CALL_BIND_TENCENT){
			cmApplication.getTCTencentWeibo().sendWeibo(CMApplication.cm_share_title +
					getString(R.string.cm_share_content) + getString(R.string.cm_share_extra) + getString(R.string.cm_share_url), 
					false, 0, 0, 
					recommandPic, 
					new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean flag, Object obj) {
							if(flag){
								cmApplication.showSendSuccessNotification();
							}else{
								cmApplication.showSendFailedNotification(false);
							}
						}
					});
		}
	}
	
	/**
	 * Parses the version XML. Each <key> tag starts a new entry whose text is the version name,
	 * and the <version>, <url> and <string> tags that follow fill that latest entry. A missing
	 * file leaves the list empty.
	 */
	public class AppUpdateInfo {
		
		ArrayList<AppUpdateInfoElement> appUpdateInfoElements = new ArrayList<AppUpdateInfoElement>();
		
		public AppUpdateInfo() throws Exception{

			if(!TCUtil.isFileExist(APP_VERSION))
				return;

			// The stream is closed in the finally block, so a parse error or a bad version number
			// still releases the file before the exception leaves the constructor.
			InputStream is = new FileInputStream(APP_VERSION);
			try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			appUpdateInfoElements = new ArrayList<AppUpdateInfoElement>();
			AppUpdateInfoElement appUpdateInfoElement = null;
	        int eventType = parser.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            switch (eventType) {
	                case XmlPullParser.START_DOCUMENT:
	                    break;
	                case XmlPullParser.START_TAG:
	                	if("key".equals(parser.getName())){
	                		appUpdateInfoElement = new AppUpdateInfoElement();
	                		appUpdateInfoElements.add(appUpdateInfoElement);
	                		appUpdateInfoElement.appVersionName = parser.nextText();
	                	}else if("version".equals(parser.getName())){
	                		// Integer.parseInt throws on non-numeric text; the callers catch this
	                		// and the whole parse is abandoned.
	                		appUpdateInfoElement.appVersionCode = Integer.parseInt(parser.nextText());
	                	}else if("url".equals(parser.getName())){
	                		appUpdateInfoElement.url = parser.nextText();
	                	}else if("string".equals(parser.getName())){
	                		appUpdateInfoElement.appUpdateInfos.add(parser.nextText());
	                	}
	                	break;
	                case XmlPullParser.END_TAG:
	                	break;
                }
                // nextText has already moved to the element's end tag, so next() continues after
                // it.
                eventType = parser.next();
	        }

			} finally {
				is.close();
			}
		}
		
		/**
		 * Only the last entry in the file counts. It is returned when its version code is above
		 * the installed one: with the last code 12 and the installed code 11 it is returned, and
		 * with 12 installed the result is null.
		 */
		public AppUpdateInfoElement getAppUpdateInfoElement(){
			AppUpdateInfoElement appUpdateInfoElement = null;
			
			if(!appUpdateInfoElements.isEmpty()){
				AppUpdateInfoElement element = appUpdateInfoElements.get(appUpdateInfoElements.size() - 1);
				if(element.appVersionCode > CMApplication.appVersionCode){
					appUpdateInfoElement = element;
				}
			}
			
			return appUpdateInfoElement;
		}
		
		public class AppUpdateInfoElement {
			public String appVersionName = null;
			int appVersionCode = 0;
			public String url;
			public ArrayList<String> appUpdateInfos = new ArrayList<String>();
		}
	}

	/**
	 * Null-safe wrapper; returns null when no version list has been parsed.
	 */
	public AppUpdateInfo.AppUpdateInfoElement getAppUpdateInfoElement() {
		AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement = null;
		
		if(appUpdateInfo != null){
			appUpdateInfoElement = appUpdateInfo.getAppUpdateInfoElement();
		}
		
		return appUpdateInfoElement;
	}
    
	//获取最新版本号
	public void checkAppUpdate(final TCStatusListener tcStatusListener){
		// Downloads the version XML on a worker thread and writes it to a temporary name. The old
		// file is deleted only after that write, and the new one is then renamed into place.
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean success = false;
				
				InputStream is = TCNetUtil.httpGet2InputStream(CHECK_UPDATE_URL, null, false);
				if(is != null){
					TCUtil.inputStream2File(is, APP_VERSION + "_temp");
					TCUtil.deleteFile(APP_VERSION);
					TCUtil.renameFile(APP_VERSION + "_temp", APP_VERSION);
					
					success = true;
				}
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// The file is parsed again only after a successful download; on failure the
				// earlier appUpdateInfo is kept. A parse error leaves the previous value in place.
				if(result){
					try {
						appUpdateInfo = new AppUpdateInfo();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The listener receives the download status and whatever version list is current
				// at that point.
				if(tcStatusListener != null)
					tcStatusListener.onTCStatus(result, appUpdateInfo);
			}
			
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onWbShareSuccess() {
		cmApplication.showSendSuccessNotification();
	}

	@Override
	public void onWbShareCancel() {
		
	}

	@Override
	public void onWbShareFail() {
		cmApplication.showSendFailedNotification(false);
	}

}
