/*
 * Hosts a CMWebviewFragment and drives it from the launching intent. A data Uri's last path
 * segment becomes a signed order-detail URL; otherwise the WEBVIEW_URL extra is used, and the page
 * loads only after the fragment reports it is initialised. The fragment's event listener feeds the
 * action bar and stores the detail id and name that the favourite toggle and share texts read
 * later. Favouriting without a user id, or Sina sharing without authorisation, first starts a
 * login or bind activity, and onActivityResult then completes the action. Weibo sharing builds a
 * text message, attaches a page capture when one could be saved to sharePic, and reports the
 * outcome through the WbShareCallback methods.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActionBar;
import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMWebviewFragment;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import app.util.AppUtils;

/**
 * webview activity
 */
public class CMWebViewActivity extends CMActivity implements WbShareCallback {
	/**
	 * Request code for the Sina bind screen; doWeiboShare also switches on this value and shares
	 * only when it matches.
	 */
	private static final int CALL_BIND_SINA = 7;
	/**
	 * Request code for the login screen started by the favourite button when no user id is stored.
	 */
	private static final int CALL_LOGIN_TO_FAV = 17;
	private final static String MY_ORDER_DETAIL_URL = "http://b2b.example/duoqu/orders/detail";
	public final static String INTENT_KEY_URL = "WEBVIEW_URL";
	private CMWebviewFragment webviewFragment;
	/**
	 * True while the page has disabled Back, in which case onKeyDown consumes the Back key.
	 */
	private boolean isDisableBack;
	/**
	 * url is both the loaded page and the link in every share; detailId and detailName stay null
	 * until the page calls detailInfo; sharePic is the file path that getShareBitmap writes to.
	 */
	private String url, detailId, detailName, sharePic;
	private WbShareHandler wbShareHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		// Push opens are tracked with the current city name as the event prefix, or an empty
		// prefix when no metro is loaded.
		if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			CMData.Metro metro = CMData.getInstance().getMetro();
			TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : metro.cityName) + "广播+推送", "推送打开");
		}
		// 兼容推送订单
		Uri uri = getIntent().getData();
		// A data Uri takes precedence over the URL extra, and its last path segment is used as the
		// order number, so a path ending in "/orders/123" yields "123".
		if (uri != null) {
			String orderNum = uri.getLastPathSegment();
			url = getOrderDetailUrl(orderNum);
		} else {
			url = getIntent().getStringExtra(INTENT_KEY_URL);
		}
		// 初始化
		webviewFragment = new CMWebviewFragment();
		// commitAllowingStateLoss avoids an exception if the state is already saved; the commit
		// runs later, so the listeners set below are in place before the fragment initialises.
		getSupportFragmentManager().beginTransaction().replace(R.id.tc_simple_container, webviewFragment).commitAllowingStateLoss();
		// The success flag is ignored, and a null or empty url loads nothing.
		webviewFragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean success, Object obj) {
				// 初始化完成后再加载网页
				if (!TextUtils.isEmpty(url))
					webviewFragment.loadUrl(url);
			}
		});
		// 设置事件回调
		webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {

			@Override
			public void setTitle(String title) {
				getTCActionBar().setTitle(title);
			}

			@Override
			public void gotoMyOrder() {
				CMWebViewActivity.this.finish();
			}

			@Override
			public void onPageFinished() {
			}

			@Override
			public void disableBack(boolean enable) {
				// The flag is inverted: enable true means Back is allowed, and the left bar button
				// is hidden exactly while Back is blocked.
				isDisableBack = !enable;
				getTCActionBar().tc_action_bar_left_btn.setVisibility(enable ? View.VISIBLE : View.GONE);
			}

			@Override
			public void disableFav(boolean enable) {
				// The share and favourite buttons are always shown or hidden together.
				if (enable) {
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
				} else {
					getTCActionBar().tc_action_bar_right_second_btn.setVisibility(View.GONE);
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.GONE);
				}
			}

			@Override
			public void detailInfo(String id, String name) {
				detailId = id;
				detailName = name;
				// The button's selected state means "already a favourite". When logged in, a click
				// removes or adds the favourite to match that state and then flips it. Otherwise
				// it opens login, and onActivityResult performs the same toggle.
				getTCActionBar().setRightAction(R.drawable.cm_webapp_right_fav_bg, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CMUserInfo.getUID(cmApplication) != null) {
							if (v.isSelected()) {
								CMRightFragment.setNotFav(cmApplication, detailId);
								Toast.makeText(tcApplication, "取消收藏", Toast.LENGTH_SHORT).show();
							} else {
								CMRightFragment.setDetailFav(cmApplication, detailId, detailName);
								Toast.makeText(tcApplication, "收藏成功", Toast.LENGTH_SHORT).show();
							}
							v.setSelected(v.isSelected() ? false : true);
						} else {
							startActivityForResult(new Intent(cmApplication, CMLoginActivity.class), CALL_LOGIN_TO_FAV);
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}
					}
				});
				// The initial selection comes from the stored favourites, so a saved detail shows
				// as selected.
				getTCActionBar().tc_action_bar_right_btn.setSelected(CMRightFragment.getDetailFavoriteId(cmApplication, detailId) != null);
				getTCActionBar().setRightSecondAction(R.drawable.tc_action_bar_share, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getTCShareDialog(new TCActivity.TCShareListener() {

							@Override
							public void onWeixinTimeline() {
								// This differs from onWeixin by its empty description and its
								// final flag.
								if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true))
									cmApplication.getTCWeiXin().shareWebpage2WeiXin(detailName, "",
											TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), url, false);
							}

							@Override
							public void onWeixin() {
								if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getApplicationContext(), true))
									cmApplication.getTCWeiXin().shareWebpage2WeiXin(detailName, String.format("我在#%1$s#发现了[%2$s]", CMApplication.appName, detailName),
											TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)), url, true);
							}

							@Override
							public void onTencentWeibo() {
							}

							@Override
							public void onSinaWeibo() {
								// When already authorised, the share goes out at once; otherwise
								// the share resumes in onActivityResult only after the bind screen
								// returns RESULT_OK.
								if (cmApplication.getTCSinaWeibo().isAuthorised())
									doWeiboShare(CALL_BIND_SINA);
								else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"),
											CALL_BIND_SINA);
									overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
								}
							}

							@Override
							public void onSMS() {
							}

							@Override
							public void onQQ() {
								// The image is icon.png under appFileRoot when that file exists,
								// otherwise the path returned by cpIcon2SDCard; only errors are
								// reported to the user.
								tcApplication.getTCQQ().share2Friend(CMWebViewActivity.this, String.format("我在#%1$s#发现了[%2$s]推荐给你", CMApplication.appName, detailName),
										String.format("我在#%1$s#发现了[%2$s]推荐给你", CMApplication.appName, detailName), url,
										TCUtil.isFileExist(CMApplication.appFileRoot + "icon.png") ? CMApplication.appFileRoot + "icon.png" : cmApplication.cpIcon2SDCard(),
										new IUiListener() {

											@Override
											public void onError(UiError error) {
												Toast.makeText(tcApplication, error.errorMessage, Toast.LENGTH_SHORT).show();
											}

											@Override
											public void onComplete(Object result) {
											}

											@Override
											public void onCancel() {
											}

										});
							}

							@Override
							public void onMail() {
							}

						}).show();
					}
				});
			}
		});
		// The path is fetched once per activity, and each Weibo share overwrites the same file.
		sharePic = tcApplication.getAppCachePicByTime();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Weibo delivers the share result as a new intent; the handler exists only after the first
		// doWeiboShare, and it reports back through this activity's WbShareCallback methods.
		if (wbShareHandler != null)
			wbShareHandler.doResultIntent(intent, this);
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true swallows the key, so onBackPressed never runs while Back is disabled.
		if (isDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// On the order-check page Back does nothing. Elsewhere it first steps back through the
		// WebView history, and it leaves the activity only when there is no history and
		// isNeedcheckEmpty is false.
		if (!webviewFragment.isOrderCheckPage()) {
			if (webviewFragment.canGoBack()) {
				webviewFragment.goBack();
			} else if (!webviewFragment.isNeedcheckEmpty())
				super.onBackPressed();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other result codes from the bind screen drop the share.
		if (requestCode == CALL_BIND_SINA) {
			if (resultCode == RESULT_OK) {
				cmApplication.getTCSinaWeibo().reloadToken(this);
				doWeiboShare(requestCode);
			}
		} else if (requestCode == CALL_LOGIN_TO_FAV && CMUserInfo.getUID(cmApplication) != null) {
			if (getTCActionBar().tc_action_bar_right_btn.isSelected()) {
				CMRightFragment.setNotFav(cmApplication, detailId);
				Toast.makeText(tcApplication, "取消收藏", Toast.LENGTH_SHORT).show();
			} else {
				CMRightFragment.setDetailFav(cmApplication, detailId, detailName);
				Toast.makeText(tcApplication, "收藏成功", Toast.LENGTH_SHORT).show();
			}
			getTCActionBar().tc_action_bar_right_btn.setSelected(getTCActionBar().tc_action_bar_right_btn.isSelected() ? false : true);
		}
	}

	/**
	 * Captures the web view, overlays the asset image when it can be read, and writes a PNG at
	 * quality 100 to sharePic. An asset IOException is only logged and the plain capture is still
	 * saved. Returns true only when the file was written, so a missing capture or a write failure
	 * yields false.
	 */
	private boolean getShareBitmap() {
		boolean success = false;
		Bitmap bitmap = webviewFragment.getViewShot(false);
		try {
			if (bitmap != null) {
				try {
					InputStream in = getAssets().open("route_share_added_pic.png");
					try {
						bitmap = TCUtil.add2Bitmap(bitmap, BitmapFactory.decodeStream(in));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream out = new FileOutputStream(sharePic);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				// The bitmap can be recycled because doWeiboShare decodes the image again from the
				// saved file.
				bitmap.recycle();
				success = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}

	private void doWeiboShare(int bindType) {
		// The sending notification is shown for any bindType, even one that shares nothing.
		cmApplication.showSendingNotification();
		switch (bindType) {
		case CALL_BIND_SINA:
			// The handler is created and registered once, then reused both here and by
			// onNewIntent.
			if (wbShareHandler == null) {
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}
			// 设置分享的内容
			// 1. 初始化微博的分享消息

			TextObject textObject = new TextObject();
			// The placeholders are app name, detail name, page url and app name again.
			textObject.text = String.format("我在#%1$s#发现了[%2$s]推荐给你。查看详情%3$s 。(分享自%4$s@ExampleApp)", CMApplication.appName, detailName, url, CMApplication.appName);
			textObject.title = CMApplication.appName;
			textObject.actionUrl = url;
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.textObject = textObject;
			// 2. 有截图时附加图片
			if (getShareBitmap()) {
				ImageObject imageObject = new ImageObject();
				Bitmap bitmap = BitmapFactory.decodeFile(sharePic);
				imageObject.setImageObject(bitmap);
				weiboMessage.imageObject = imageObject;
			}
			wbShareHandler.shareMessage(weiboMessage, false);
			break;
		}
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

	/**
	 * 生成带签名参数的订单详情链接
	 */
	private String getOrderDetailUrl(String orderNum) {
		// TreeMap keeps the keys sorted, so the query always comes out as appid, noncestr,
		// orderno, sign. The sign is computed over the first three entries, before it is itself
		// added.
		Map<String, Object> parameters = new TreeMap<String, Object>();
		parameters.put("appid", "YOUR_APP_ID");
		parameters.put("orderno", orderNum);
		// The nonce is new on each call, so each generated URL carries a different sign.
		parameters.put("noncestr", AppUtils.randomString());
		parameters.put("sign", AppUtils.buildSignedQuery(parameters));
		String url = MY_ORDER_DETAIL_URL + "?";
		for (Map.Entry<String, Object> map : parameters.entrySet()) {
			url += map.getKey() + "=" + map.getValue();
			url += "&";
		}
		// The map always holds four entries, so there is always a trailing "&" to drop.
		return url.substring(0, url.length() - 1);
	}
}
