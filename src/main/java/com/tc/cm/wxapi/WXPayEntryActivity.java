/*
 * Receives the WeChat payment result and passes it on. Each incoming intent, whether at creation
 * or re-delivered, goes to the application's getTCWeiXin helper. That helper calls back onResp,
 * which hands the response to handleWXPayEntryOnResp. The resulting status is forwarded once to
 * any listener registered through setPayStatusListner, then a success or failure toast is shown.
 */
package com.tc.cm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	/**
	 * Static so the paying screen can register it before this activity exists. It fires at most
	 * once and is cleared afterwards.
	 */
	private static TCStatusListener payStatusListener;

     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the re-delivered one instead of the
        // intent that first created the activity.
        setIntent(intent);
        ((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
    	 ((TCApplication) getApplication()).getTCWeiXin().handleWXPayEntryOnResp(resp, new TCStatusListener() {
            
            @Override
            public void onTCStatus(boolean isOK, Object object) {
            	if (payStatusListener != null) {
            		payStatusListener.onTCStatus(isOK, object);
            		// Cleared after use so a later payment result cannot reach a listener
            		// registered for an earlier payment.
            		payStatusListener = null;
            	}
                // The toasts use the application context, so they can still show after finish has
                // closed this activity.
                if (isOK)
                    Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
            }
        });
        finish();
    }
    
    public static void setPayStatusListner(TCStatusListener listener) {
    	payStatusListener = listener;
    }
}
