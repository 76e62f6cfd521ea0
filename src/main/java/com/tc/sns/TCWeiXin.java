package com.tc.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.cm.CMApplication;
import com.tc.cm.sns.WeiXin;
import com.tc.pay.TCPayStatus;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * The framework's WeChat entry, done by the app's com.tc.cm.sns.WeiXin (one API client, shares,
 * intent handling and the signed-in user it stores); only sign-in and pay requests are added here.
 * toFriend true sends to a chat, false to Moments, as WeiXin's share flag does.
 */
public class TCWeiXin {

	private static final String USER_INFO_PREFERENCES = "WEIXIN_USER_INFO";

	private WeiXin weiXin() {
		return WeiXin.getInstance();
	}

	public boolean isWeiXinInstalledOrSupport(Context context, boolean showTip) {
		boolean installed = weiXin().isInstalled();
		if (!installed && showTip) {
			Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_SHORT).show();
		}
		return installed;
	}

	public boolean isTimeLineSupport(Context context, boolean showTip) {
		boolean supported = weiXin().supportsLogin();
		if (!supported && showTip) {
			Toast.makeText(context, "您的微信版本不支持分享到朋友圈", Toast.LENGTH_SHORT).show();
		}
		return supported;
	}

	public void shareWebpage2WeiXin(String title, String description, byte[] thumb, String url, boolean toFriend) {
		weiXin().shareWebpage(title, description, thumb, url, toFriend);
	}

	public void shareText2WeiXin(String text, boolean toFriend) {
		weiXin().shareText(text, toFriend);
	}

	public void shareImg2WeiXin(String picPath, boolean toFriend) {
		weiXin().shareImage(CMApplication.getInstance(), picPath, toFriend);
	}

	public void callWeiXinAuth(Context context) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = context.getPackageName();
		weiXin().api.sendReq(req);
	}

	public void callWeiXinPay(String appId, String nonceStr, String packageValue, String partnerId, String prepayId,
			String sign, String timeStamp) {
		PayReq req = new PayReq();
		req.appId = appId;
		req.nonceStr = nonceStr;
		req.packageValue = packageValue;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.sign = sign;
		req.timeStamp = timeStamp;
		weiXin().api.sendReq(req);
	}

	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		weiXin().handleIntent(intent, handler);
	}

	/**
	 * A pay answer reports (true, Success), (false, Cancel) when the user backed out, or (false,
	 * Failed); answers of other requests are not reported.
	 */
	public void handleWXPayEntryOnResp(BaseResp resp, TCStatusListener listener) {
		if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX || listener == null) {
			return;
		}
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			listener.onTCStatus(true, TCPayStatus.Success);
		} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			listener.onTCStatus(false, TCPayStatus.Cancel);
		} else {
			listener.onTCStatus(false, TCPayStatus.Failed);
		}
	}

	/**
	 * The user WeiXin stored at its last sign-in, or null when nobody is signed in.
	 */
	public TCWeiXinUserInfo getUserInfo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(USER_INFO_PREFERENCES, Context.MODE_PRIVATE);
		String unionid = preferences.getString("unionid", null);
		if (unionid == null) {
			return null;
		}
		return new TCWeiXinUserInfo(unionid, preferences.getString("nickname", null));
	}

	public static class TCWeiXinUserInfo {
		public final String unionid;
		public final String nickname;

		TCWeiXinUserInfo(String unionid, String nickname) {
			this.unionid = unionid;
			this.nickname = nickname;
		}

		public void logout(Context context) {
			context.getSharedPreferences(USER_INFO_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}
}
