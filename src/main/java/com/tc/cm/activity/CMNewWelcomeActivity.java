package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

/**
 * 欢迎页
 * <p/>
 * 进行欢迎页 本地到程序的跳转
 */
public class CMNewWelcomeActivity extends TCWebViewActivity {

    public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";

    @Override
    protected boolean onTCWebViewFragmentInit() {
        // Full screen is set only when enableImmersiveMode(false) returns false.
        if (!getTCActionBar().enableImmersiveMode(false)) {
            setActivityFullScreen();
        }
        tc_simple_webview_fragment.clearCache();
        tc_simple_webview_fragment.loadUrl(TCUtil.assetsFile2WebView("welcome/index.html"));
        tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                if (s.startsWith("app://removeIntro/shareStatus/")) {
                    String szIsShare = s.split("app://removeIntro/shareStatus/")[1];
                    if ("1".equals(szIsShare)) { // 转发到微信朋友圈
                        if (tcApplication.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true)) {
                            tcApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title,
                                    getString(R.string.cm_share_content),
                                    TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
                                    getString(R.string.cm_share_url), false);
                        }
                    } else if ("0".equals(szIsShare)) { // 不转发,
                        // nothing to do
                    }
                    // 转到主界面
                    if (getIntent().getBooleanExtra(KEY_NEED_GOTO_DOWNLOAD_LIST, false)) {
                        startActivity(new Intent(getApplicationContext(), CMDownloadActivity.class));
                        overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                    } else {
                        startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
                        overridePendingTransition(0, 0);
                    }
                    finish();
                    return true;
                } else {
                    // Any other URL goes to the default client handling.
                    return super.shouldOverrideUrlLoading(webView, s);
                }
            }
        });
        return true;
    }

    /**
     * Back does nothing here, so the page is left only through the intercepted link.
     */
    @Override
    public void onBackPressed() {

    }

}
