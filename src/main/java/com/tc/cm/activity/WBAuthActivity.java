/*
 * Runs a Weibo authorization through ShareManager as soon as it is created and reports the outcome
 * to its caller through the activity result. Errors finish with result code 100 and cancellation
 * finishes with RESULT_CANCELED. A completed login stores a valid token and registers this
 * activity with ShareManager, but does not finish the activity by itself. The SDK's reply to the
 * started flow arrives in onActivityResult, which hands it to ShareManager and then finishes with
 * RESULT_OK.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AccessTokenHelper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

import share.ShareManager;

public class WBAuthActivity extends Activity{
    /** 当前 Token 信息 */
	public Oauth2AccessToken accessToken;
	
    public int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the launching intent to carry extras. The value is only stored here, and the
        // parameter of onActivityResult shadows it.
        requestCode = getIntent().getExtras().getInt("requestCode");
        ShareManager.getInstance().authorize(this, new WbAuthListener() {

            @Override
            public void onError(final UiError e) {
            	Toast.makeText(WBAuthActivity.this, e.errorMessage, Toast.LENGTH_LONG).show();
            	setResult(100, null);
                finish();
            }

            @Override
            public void onComplete(final Oauth2AccessToken token) {
                Log.d("WBAuthActivity : ", "onComplete");
                // Moves the token handling onto the UI thread, where the toast below is shown.
                WBAuthActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WBAuthActivity.this.accessToken = token;
                        // An invalid session is neither saved nor registered, and no toast or
                        // result is produced for it.
                        if (accessToken.isSessionValid()) {
                        	// 保存 Token
                        	AccessTokenHelper.writeAccessToken(WBAuthActivity.this,accessToken);
                        	ShareManager.getInstance().registerActivity(WBAuthActivity.this);
                            Toast.makeText(WBAuthActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                        }
					}
				});
            }

            @Override
            public void onCancel() {
            	Toast.makeText(WBAuthActivity.this, "取消授权", Toast.LENGTH_LONG).show();
            	setResult(RESULT_CANCELED, null);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareManager.getInstance().authorizeCallback(this, requestCode, resultCode, data);
    	// RESULT_OK is set whatever resultCode the SDK returned.
    	setResult(RESULT_OK);
        finish();
    }
}
