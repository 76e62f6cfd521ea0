package com.tc.sns;

import android.app.Activity;
import android.content.Intent;

import com.tencent.tauth.IUiListener;

import share.ShareHelper;

/**
 * The framework's QQ share, done by the app's QQ share (share.ShareHelper over the QQ SDK
 * stand-in, which answers "未安装QQ" through the listener).
 */
public class TCQQ {

	public void share2Friend(Activity activity, String title, String summary, String url, String imgPath,
			IUiListener listener) {
		ShareHelper.getInstance().shareToQq(activity, title, summary, url, imgPath, listener);
	}

	/**
	 * TCActivity and TCFragment pass every activity result here. The QQ stand-in answers its
	 * calls through the listener directly, so no result ever comes back through an activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
