/*
 * Shows one operations notice in an embedded web view and lets the user share it or open a
 * correction form for it. onCreate gets the notice in one of two ways: for a push it builds a
 * minimal record from the pushed id, with the page address taken from the push URL template;
 * otherwise it looks the id up in the shared notice store. The screen closes when no record is
 * found. The share button builds shareText and saves a PNG snapshot of the page into img, and the
 * share dialog's handlers read those fields, so they are set only by that click. Weibo shares that
 * need binding go through CMBindActivity and resume in onActivityResult, while Sina results come
 * back through onNewIntent to the lazily created handler.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;
import com.tc.net.httpclient.TCHttpCache;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CMOperationsNoticeItemActivity extends CMActivity implements WbShareCallback {
	/**
	 * Intent extra holding the notice id; it is also passed on to the report screen so that screen
	 * can look up the same notice.
	 */
	public static final String KEY_CM_BROADCAST_ID = "KEY_CM_BROADCAST_ID";
	/**
	 * Optional extra with a thumbnail URL, read only by the WeChat share handlers and fetched
	 * through the HTTP cache.
	 */
	public static final String KEY_CM_BROADCAST_THUMB_URL = "KEY_CM_BROADCAST_THUMB_URL";

	private CMOperationsNotice.OperationsNoticeData broadcastData;
	private TCWebViewFragment broadcast_item_webview;
	/**
	 * Path of the page snapshot written on a share click; null when the write fails, and it keeps
	 * its previous value when no snapshot bitmap was produced.
	 */
	private String img;
	private String shareText;
	/**
	 * Template filled with the notice id for push-opened notices; %1$d formats the id as a decimal
	 * integer.
	 */
	private static final String PUSH_NEWS_URL = "https://service.metro-app.example/static/uploads/metro/infobox/%1$d/index.html";
	/**
	 * Request codes for the bind screen, also reused as the channel selector passed to
	 * doWeiboShare.
	 */
	private static final int CALL_BIND_SINA = 7;
	private static final int CALL_BIND_TENCENT = 17;
	/**
	 * Created on the first Sina share and kept so onNewIntent can route the Sina result back to
	 * this activity's callbacks.
	 */
	private WbShareHandler wbShareHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			CMData.Metro metro = CMData.getInstance().getMetro();
			// The event category is empty when no metro is selected, otherwise the city name
			// followed by a fixed suffix.
			TCTrackAgent.onGoogleAgentEvent((metro == null ? "" : CMData.getInstance().getMetro().cityName + "广播+推送"), "推送打开");
		}

		setContentView(R.layout.activity_operations_notice_item);

		getTCActionBar().enableImmersiveMode(false);

		broadcast_item_webview = (TCWebViewFragment) getSupportFragmentManager().findFragmentById(R.id.broadcast_item_webview);
		broadcast_item_webview.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(broadcast_item_webview) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		int id = getIntent().getIntExtra(KEY_CM_BROADCAST_ID, 0);
		if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
			// Push-opened notices have no local record, so a placeholder is built with only the id
			// and the page URL filled in; title stays null and is taken from the loaded page when
			// sharing.
			this.broadcastData = new CMOperationsNotice.OperationsNoticeData(id, 0, null, null, 0, 0, null, 0, 0, 0, String.format(PUSH_NEWS_URL, id), null);
			TCTrackAgent.onFlurryEvent("OpenPushMessage");
		} else {
			this.broadcastData = CMOperationsNotice.getInstance().getOperationsNoticeDataById(id);
		}

		// A missing record closes the screen, but finish() does not stop onCreate, so the
		// listeners below are still attached.
		if (broadcastData != null) {
			broadcast_item_webview.loadUrl(broadcastData.action);
		} else
			finish();

		findViewById(R.id.broadcast_item_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Fallback title for records without one, such as push-opened notices; it is
				// written back into the record so later handlers reuse it.
				if (broadcastData.title == null)
					broadcastData.title = broadcast_item_webview.getTitle();

				shareText = broadcastData.title;
				// shareText becomes the formatted string built from the title, an empty second
				// argument and the page URL.
				shareText = getString(R.string.cm_broadcast_share_format, shareText, "", broadcastData.action);

				// The snapshot is saved as a full-quality PNG to a cache file so the mail and
				// Weibo shares can attach it by path; the bitmap is recycled once written.
				Bitmap bitmap = broadcast_item_webview.getViewShot(true);
				if (bitmap != null) {
					try {
						img = cmApplication.getAppCachePicByTime();
						FileOutputStream out = new FileOutputStream(img);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						bitmap.recycle();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed write clears the path so later shares send text only.
						img = null;
					}
				}
				getTCShareDialog(false, false, false, new TCActivity.TCShareListener() {

					@Override
					public void onWeixinTimeline() {
						// Both WeChat handlers follow the same flow and differ only in the final
						// boolean passed to shareWebpage2WeiXin. The thumbnail comes from the
						// cached thumb URL and falls back to the app icon when the URL is empty or
						// decoding yields null.
						if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
							String thumbUrl = getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
							Bitmap thumb = null;
							if (!TextUtils.isEmpty(thumbUrl))
								thumb = BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(thumbUrl));
							if (thumb != null)
								cmApplication.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText, TCUtil.bitmap2Bytes(thumb),
										TCUtil.getHttpUrl(broadcastData.action), false);
							else
								cmApplication.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
										TCUtil.getHttpUrl(broadcastData.action), false);
						}
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
					}

					@Override
					public void onWeixin() {
						if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
							String thumbUrl = getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
							Bitmap thumb = null;
							if (!TextUtils.isEmpty(thumbUrl))
								thumb = BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(thumbUrl));
							if (thumb != null)
								cmApplication.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText, TCUtil.bitmap2Bytes(thumb),
										TCUtil.getHttpUrl(broadcastData.action), true);
							else
								cmApplication.getTCWeiXin().shareWebpage2WeiXin(broadcastData.title, shareText,
										TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
										TCUtil.getHttpUrl(broadcastData.action), true);
						}
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
					}

					@Override
					public void onTencentWeibo() {
						// An authorised account shares at once; otherwise the bind screen starts
						// with the same request code, and sharing resumes in onActivityResult.
						if (cmApplication.getTCTencentWeibo().isAuthorised())
							doWeiboShare(CALL_BIND_TENCENT);
						else {
							startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE",
									"TENCENT"), CALL_BIND_TENCENT);
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
					}

					@Override
					public void onSinaWeibo() {
						if (cmApplication.getTCSinaWeibo().isAuthorised())
							doWeiboShare(CALL_BIND_SINA);
						else {
							startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE",
									"SINA"), CALL_BIND_SINA);
							overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						}
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
					}

					@Override
					public void onSMS() {
						sendSMS(shareText, null);
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
					}

					@Override
					public void onQQ() {
					}

					@Override
					public void onMail() {
						sendEmail(broadcastData.title, shareText, img, true, null);
						TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
					}
				}).show();
				TCTrackAgent.onFlurryEvent("BroadcastShare");
			}
		});

		findViewById(R.id.broadcast_item_report).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), CMOperationsNoticeItemReportActivity.class).putExtra(
						KEY_CM_BROADCAST_ID, broadcastData.id));
			}
		});

		TCTrackAgent.onGoogleAgentScreen("广播详情屏幕");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful bind for one of the two Weibo request codes triggers the deferred
		// share; a cancelled bind does nothing.
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) && resultCode == RESULT_OK) {
			// Sina reloads its token so the newly bound account is used; Tencent goes straight to
			// sending.
			if (requestCode == CALL_BIND_SINA)
				cmApplication.getTCSinaWeibo().reloadToken(this);
			doWeiboShare(requestCode);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The handler exists only after a Sina share, so intents that arrive before that are
		// ignored here.
		if (wbShareHandler != null)
			wbShareHandler.doResultIntent(intent, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the web view's history first and leaves the screen only when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && broadcast_item_webview.canGoBack()) {
			broadcast_item_webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the sending notification, then sends shareText plus an extra suffix through the chosen
	 * channel. Sina reports back through the WbShareCallback methods below, and Tencent through
	 * its own status listener. Any other code sends nothing after the notification.
	 */
	private void doWeiboShare(int callBindType) {
		cmApplication.showSendingNotification();
		if (callBindType == CALL_BIND_SINA) {
			if (wbShareHandler == null) {
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			TextObject shareTxt = new TextObject();
			shareTxt.text = shareText + getString(R.string.cm_share_extra);
			shareTxt.title = CMApplication.appName;
			weiboMessage.textObject = shareTxt;

			// The image is attached only when a snapshot path exists, decoded from that file.
			if (!TextUtils.isEmpty(img)) {
				ImageObject imageObject = new ImageObject();
				Bitmap bitmap = BitmapFactory.decodeFile(img);
				imageObject.setImageObject(bitmap);
				weiboMessage.imageObject = imageObject;
			}

			wbShareHandler.shareMessage(weiboMessage, false);
		} else if (callBindType == CALL_BIND_TENCENT) {
			cmApplication.getTCTencentWeibo().sendWeibo(shareText + getString(R.string.cm_share_extra), false, 0, 0, img,
					new TCStatusListener() {

						@Override
						public void onTCStatus(boolean success, Object extra) {
							if (success)
								cmApplication.showSendSuccessNotification();
							else
								cmApplication.showSendFailedNotification(false);
						}
					});
		}
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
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
