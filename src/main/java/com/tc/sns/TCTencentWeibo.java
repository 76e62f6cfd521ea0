// Stand-in for the Tencent Weibo sign-in and posting, which are not available to this build.
package com.tc.sns;

import android.app.Activity;
import android.content.Context;

import com.tc.TCStatusListener;

/**
 * Sign-in is never authorised: the sign-in page is the redirect address itself, whose code
 * exchange fails, and posting reports failure.
 */
public class TCTencentWeibo {

	private static final String REDIRECT_URI = "http://www.redirect.example/tencent";

	public boolean isAuthorised() {
		return false;
	}

	public void logOut(Context context) {
	}

	public String getQuickAccessTokenUrl() {
		return REDIRECT_URI + "?error=unavailable";
	}

	public boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URI);
	}

	public void setAuthorizeCode(Activity activity, String url, TCStatusListener listener) {
		if (listener != null) {
			listener.onTCStatus(false, null);
		}
	}

	public void sendWeibo(String content, boolean withGeo, double latitude, double longitude, String picPath,
			TCStatusListener listener) {
		if (listener != null) {
			listener.onTCStatus(false, null);
		}
	}
}
