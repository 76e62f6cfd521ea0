/*
 * Logs a user in by phone number and a verification code fetched from a server, or via TCWeiXin
 * auth. Editing the phone field clears any fetched code and enables the request button only when
 * TCUtil accepts the number. A request posts signed parameters off the UI thread, stores the
 * returned code in vcode, locks the phone field and starts a countdown on timerHandler. The login
 * button compares the typed code with vcode before calling CMUserInfo and broadcasting an event;
 * onLoginFinished then returns RESULT_OK.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.net.TCNetUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class CMLoginActivity extends CMActivity {

  private EditText login_phone_et;

  private TextView login_request_code;

  /**
   * Measured once in onCreate while the button still shows its initial text; each countdown frame
   * reapplies it so the button width stays fixed.
   */
  private int countBtnWidth;

  /**
   * The code returned by the server; null means no code is available. It is cleared on every phone
   * edit and at the start of every request.
   */
  private String vcode;

  /**
   * Seconds left before another code can be requested.
   */
  private int secondCount;

  private EditText login_code_et;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    getTCActionBar().enableImmersiveMode(false);

    login_phone_et = (EditText) findViewById(R.id.login_phone_et);

    login_phone_et.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        vcode = null;
        // login_request_code is assigned further down in onCreate; the watcher only runs on later
        // edits, so it is set by then.
        if (TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
          login_request_code.setEnabled(true);
          login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red));
        } else {
          login_request_code.setEnabled(false);
          login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red_disable));
        }
      }
    });

    login_request_code = (TextView) findViewById(R.id.login_request_code);
    login_request_code.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getCMProgressDialog().show();
        vcode = null;
        secondCount = 60;
        new AsyncTask<String, Void, Boolean>() {
          @Override
          protected Boolean doInBackground(String... params) {
            String url = "http://b2b.vendor.example/apis/duoqu/v2/getverifycode";
            Map<String, Object> parameters = new TreeMap<String, Object>();
            parameters.put("appid", "YOUR_APP_ID");
            parameters.put("noncestr", AppUtils.randomString());
            parameters.put("phone", params[0]);
            // When the sign is computed, the TreeMap holds appid, noncestr and phone in sorted key
            // order; sign itself is added afterwards.
            parameters.put("sign", AppUtils.buildSignedQuery(parameters));
            String ret = TCNetUtil.httpPost2String(url, parameters, false);
            if (ret != null) {
              try {
                JSONObject jsonObject = new JSONObject(ret);
                // Runs on the background thread; the login click reads vcode on the UI thread. A
                // missing key throws JSONException and the request counts as failed.
                vcode = jsonObject.getString("vcode");
                return true;
              } catch (JSONException e) {
                e.printStackTrace();
                return false;
              }
            } else {
              return false;
            }
          }

          @Override
          protected void onPostExecute(Boolean result) {
            getCMProgressDialog().dismiss();
            if (result) {
              login_request_code.setEnabled(false);
              login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red_disable));
              login_phone_et.setEnabled(false);
              secondCount = 60;
              // The first message decrements immediately, so the button shows 59 at once.
              timerHandler.sendEmptyMessage(0);
            } else {
              Toast.makeText(tcApplication, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
            }
          }
        }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new String[] {
          login_phone_et.getEditableText().toString()
        });
      }
    });
    TCUtil.measureView(login_request_code);
    countBtnWidth = login_request_code.getMeasuredWidth();

    login_code_et = (EditText) findViewById(R.id.login_code_et);

    findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A null vcode never equals the typed text, so login cannot succeed until a code has been
        // fetched.
        if (login_code_et.getEditableText().toString().equals(vcode)) {
          CMUserInfo.loginByPhone(tcApplication, login_phone_et.getEditableText().toString());
          sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra(
              "BROAD_CAST_EVENT_KEY", 27));
        } else {
          if (TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
            Toast.makeText(tcApplication, "验证码不正确，请重试", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(tcApplication, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
          }
        }
      }
    });

    findViewById(R.id.login_weixin).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Auth starts only if the availability check passes.
        if (tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
          tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
        }
      }
    });
  }

  @Override
  protected void onInitActionBar() {
    getTCActionBar().setTitle("登录");
    getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cross, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  // counts down the resend delay once per second
  private Handler timerHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Trace: 60 → 59 on the first message, then one step per second; the message that takes it
      // to 0 restores the button, so about 59 seconds elapse before a resend is possible.
      secondCount--;
      if (secondCount > 0) {
        login_request_code.setText(secondCount + " 秒");
        login_request_code.setWidth(countBtnWidth);
        sendEmptyMessageDelayed(0, 1000);
      } else {
        removeMessages(0);
        login_phone_et.setEnabled(true);
        login_request_code.setEnabled(true);
        login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red));
        login_request_code.setText("获取验证码");
      }
    }
  };

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(R.anim.tc_activity_downup_close_enter,R.anim.tc_activity_downup_close_exit);
  }

  @Override
  protected void onDestroy() {
    // Drops pending ticks so the handler no longer updates views after the activity is destroyed.
    timerHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  protected void onLoginFinished() {
    setResult(RESULT_OK);
    finish();
  }
}
