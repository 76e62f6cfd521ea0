/*
 * Wraps the WeChat open SDK for login and sharing through one lazily created instance, whose
 * IWXAPI is registered when it is built. Login runs as a chain. The SDK's auth response gives a
 * code, which is exchanged over HTTP for an access token and openid. Those in turn fetch the user
 * profile, which UserInfo parses and writes to shared preferences. Share methods build a media
 * message and hand it to the SDK, picking chat or timeline by a flag, while a broadcast receiver
 * registers the app id again on its own IWXAPI.
 */
package com.tc.cm.sns;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.Call;
import retrofit2.Callback;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tc.cm.CMApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXin {
	
	/**
	 * Set by getInstance on its first call and reused after that; the constructor itself never
	 * assigns it.
	 */
	public static WeiXin instance;
	
	public final IWXAPI api;
	
	public WeiXin() {
		// Built on the application context, and then registered with the same app id that was
		// passed to createWXAPI.
		api = WXAPIFactory.createWXAPI(CMApplication.getInstance(), "YOUR_WEIXIN_APP_ID", true);
		api.registerApp("YOUR_WEIXIN_APP_ID");
	}
	
	public static WeiXin getInstance() {
		if (instance == null) {
			instance = new WeiXin();
		}
		return instance;
	}
	
	/**
	 * Always true, so in shareImage the choice between a content URI and a raw path depends only
	 * on isFileShareSupported.
	 */
	public boolean isAvailable() {
		return true;
	}
	
	public boolean isFileShareSupported(Context ctxt) {
		// Compares the installed app's supported API level against a fixed threshold; the context
		// argument is not used.
		return api.getWXAppSupportAPI() >= 654314752;
	}
	
	public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
		api.handleIntent(intent, handler);
	}
	
	/**
	 * Only SendAuth responses are handled, and any other type returns with no effect. Both HTTP
	 * calls are asynchronous, so this returns as soon as the first one is queued.
	 */
	public void onLoginResponse(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			final Context context = CMApplication.getInstance();
			String code = ((SendAuth.Resp)resp).code;
			Toast.makeText(context, "登录中...请稍等", Toast.LENGTH_SHORT).show();
			
			// The scalars converter comes first so that the Call<String> methods get the raw body
			// text, which the callbacks then parse with org.json.
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://api.weixin.qq.com")
					.addConverterFactory(ScalarsConverterFactory.create())
					.addConverterFactory(GsonConverterFactory.create())
					.build();
			final WeixinApi weixinApi = retrofit.create(WeixinApi.class);
			// One map serves both requests: the first callback clears it and refills it with only
			// access_token and openid.
			final Map<String, Object> params = new HashMap<>();
			params.put("appid", "YOUR_WEIXIN_APP_ID");
			params.put("secret", "YOUR_WEIXIN_APP_SECRET");
			params.put("code", code);
			params.put("grant_type", "authorization_code");
			
			// 先获取access token，再用它获取用户信息
			Call<String> getAccessToken = weixinApi.getAccessToken(params);
			getAccessToken.enqueue(new Callback<String>() {
				@Override
				public void onResponse(Call<String> call, Response<String> response) {
					// An error status has no body: nothing is saved, as when the request fails.
					if (response.body() == null) {
						return;
					}
					JSONObject accessToken;
					try {
						accessToken = new JSONObject(response.body());
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					params.clear();
					// optString gives an empty string for a missing key, so a reply without these
					// keys still sends the user info request, with empty values, instead of
					// stopping here.
					params.put("access_token", accessToken.optString("access_token"));
					params.put("openid", accessToken.optString("openid"));
					Call<String> getUserInfo = weixinApi.getUserInfo(params);
					getUserInfo.enqueue(new Callback<String>() {
						@Override
						public void onResponse(Call<String> call, Response<String> response) {
							if (response.body() == null) {
								return;
							}
							try {
								// The constructor calls getString on every key, so a reply lacking
								// any one of them, such as unionid, throws here and nothing is
								// saved.
								UserInfo info = new UserInfo(new JSONObject(response.body()));
								UserInfo.saveUserInfo(info, context);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// A network failure on either request ends the chain silently, with
						// nothing shown beyond the earlier toast.
						@Override
						public void onFailure(Call<String> call, Throwable throwable) {

						}
					});
				}

				@Override
				public void onFailure(Call<String> call, Throwable throwable) {

				}
			});
			
			
		}
	}
	
	public boolean supportsLogin() {
		// Login needs WeChat installed and a supported API level at or above a fixed value, and
		// both checks go through the same api.
		return isInstalled() && api.getWXAppSupportAPI() >= 0x21020001;
	}
	
	/**
	 * When file sharing is supported, the path becomes a FileProvider content URI under the
	 * authority <package>.fileprovider, and WeChat's package is granted read access to it.
	 * FileProvider throws if the file lies outside the provider's configured paths. A null file
	 * sends a null path on either branch.
	 */
	public void shareImage(Context context, String file, boolean toFriend) {
		String uri = null;
		if (isFileShareSupported(context) && isAvailable()) {
			if (file != null) {
				Uri u = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", new File(file));
				context.grantUriPermission("com.tencent.mm", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = u.toString();
			}
			shareImageFile(uri, toFriend);
		} else {
			shareImageFile(file, toFriend);
		}
	}
	
	public void shareImageFile (String file, boolean toFriend) {
		WXImageObject imgObj = new WXImageObject();
		// Holds either a plain file path or a content URI string, depending on which branch of
		// shareImage made the call.
		imgObj.imagePath = file;
		 
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		 
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// The current time in milliseconds serves as the request's transaction tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		// true targets a chat session and false the timeline; the other share methods follow the
		// same rule.
		req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		api.sendReq(req);
	}
	
	public void shareText(String text, boolean toFriend) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;
		 
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The text is also used as the description, so both fields carry the same string.
		msg.description = text;
		 
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
	
	public void shareWebpage(String title, String desc, byte[] icon, String url, boolean toFriend) {
		WXWebpageObject webpage = new WXWebpageObject(url);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		// The icon bytes are passed as the thumbnail exactly as given.
		msg.thumbData = icon;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = toFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
	}
	
	public boolean isInstalled() {
		return api.isWXAppInstalled();
	}
	
	/**
	 * Profile parsed from the user info reply; its keys match the JSON names, and
	 * saveToPreferences reuses those names as preference keys.
	 */
	public static class UserInfo {

		public String openId;
		public String nickname;
		public String sex;
		public String province;
		public String city;
		public String country;
		public String headImgUrl;
		
		public String unionId;
		
		public UserInfo (JSONObject json) throws JSONException {
			openId = json.getString("openid");
			nickname = json.getString("nickname");
			sex = json.getString("sex");
			
			province = json.getString("province");
			city = json.getString("city");
			country = json.getString("country");
			
			headImgUrl = json.getString("headimgurl");
			unionId = json.getString("unionid");

		}
		/**
		 保存用戶信息至Preference中
		 
		 @param userinfo 用戶信息
		 */
		public static void saveUserInfo(UserInfo userinfo, Context context)
		{
			userinfo.saveToPreferences(context);
		}

		public final void saveToPreferences(Context context)
		{
			// commit writes synchronously to the WEIXIN_USER_INFO file, overwriting any earlier
			// values stored under the same keys.
			SharedPreferences.Editor editor = context.getSharedPreferences("WEIXIN_USER_INFO", Context.MODE_PRIVATE).edit();
			editor.putString("openid", openId);
			editor.putString("nickname", nickname);
			editor.putString("sex", sex);
			editor.putString("province", province);
			editor.putString("city", city);
			editor.putString("country", country);
			editor.putString("headimgurl", headImgUrl);
			editor.putString("unionid", unionId);
			editor.commit();
		}
	}
	
	/**
	 * Both endpoints send every map entry as a query parameter and return raw text. The paths are
	 * absolute against the base URL set in onLoginResponse.
	 */
	public interface WeixinApi {
		
		@GET("/sns/userinfo")
		Call<String> getUserInfo(@QueryMap Map<String, Object> args);
		
		@GET("/sns/oauth2/access_token")
		Call<String> getAccessToken(@QueryMap Map<String, Object> args);
		
	}
	
	public static class WeixinAppRegister extends BroadcastReceiver{
	    
	    /**
	     * Builds its own IWXAPI from the receiver's context with no app id at creation, and then
	     * registers the id.
	     */
	    public void onReceive(Context ctx, Intent intent) {
	        IWXAPI api = WXAPIFactory.createWXAPI(ctx, null, false);
	        
	        // 将该app注册到微信
	        api.registerApp("YOUR_WEIXIN_APP_ID");
	    }
	}

}
