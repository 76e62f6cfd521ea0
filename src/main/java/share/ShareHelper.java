package share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * QQ sharing: a link with title, summary and an optional local picture.
 */
public class ShareHelper {

    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private static final ShareHelper INSTANCE = new ShareHelper();

    public static ShareHelper getInstance() {
        return INSTANCE;
    }

    public void shareToQq(Activity activity, String title, String summary, String url, String imagePath, IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt(Tencent.SHARE_TO_QQ_KEY_TYPE, Tencent.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(Tencent.SHARE_TO_QQ_TITLE, title);
        params.putString(Tencent.SHARE_TO_QQ_SUMMARY, summary);
        params.putString(Tencent.SHARE_TO_QQ_TARGET_URL, url);
        if (imagePath != null) params.putString(Tencent.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext()).shareToQQ(activity, params, listener);
    }
}
