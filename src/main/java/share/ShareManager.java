package share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.cm.CMApplication;

/**
 * Weibo sign-in and sharing. The share handler belongs to the activity last registered; a share
 * result comes back to that activity and is handed to handleShareResult.
 */
public class ShareManager {

    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    public static final String SCOPE = "all";

    private static final ShareManager INSTANCE = new ShareManager();

    private SsoHandler ssoHandler;
    private WbShareHandler shareHandler;

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    /** True while a signed-in token is kept. */
    public boolean isAuthorized() {
        return AccessTokenKeeper.readAccessToken(CMApplication.getInstance()).isSessionValid();
    }

    /** Makes the activity the one that sends and receives Weibo shares. */
    public void registerActivity(Activity activity) {
        WbSdk.install(activity, new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
        shareHandler = new WbShareHandler(activity);
        shareHandler.registerApp();
    }

    public void authorize(Activity activity, WbAuthListener listener) {
        WbSdk.install(activity, new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
        ssoHandler = new SsoHandler(activity);
        ssoHandler.authorize(listener);
    }

    public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) ssoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
        if (shareHandler == null) registerActivity(activity);
        shareHandler.shareMessage(message, clientOnly);
    }

    public void handleShareResult(Intent data, WbShareCallback callback) {
        if (shareHandler != null) shareHandler.doResultIntent(data, callback);
    }
}
