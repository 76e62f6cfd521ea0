/*
 * Lets the user report a problem with a route between two stations named in the launching intent.
 * A radio group picks a numeric report type. The help button checks the description, formats it
 * with both station names, and sends it through ApiClient together with the optional email, the
 * city and the map's timestamp, while a progress dialog covers the call. The screen closes after
 * any server response but stays open when the request fails.
 */
package com.tc.cm.activity;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.tc.cm.R;

import analytics.Analytics;
import app.metro.ApiClient;
import app.metro.AppState;

public class RouteReportActivity extends BaseActivity {
    /**
     * Report code sent as the "type" parameter. onCreate sets it to 1004, and the radio group
     * listener replaces it; a checked id not in the switch leaves it unchanged.
     */
    public int type;
    public EditText descriptionEdit;
    public EditText emailEdit;
    public String startStationName;
    public String endStationName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_report);
        // A missing extra gives null, which shows as empty text and is passed as it is into the
        // formatted description.
        startStationName = getIntent().getStringExtra("KEY_START_STATION_NAME");
        endStationName = getIntent().getStringExtra("KEY_END_STATION_NAME");
        TextView startTxt = (TextView) findViewById(R.id.route_start_txt);
        TextView endTxt = (TextView) findViewById(R.id.route_end_txt);
        RadioGroup typeGroup = (RadioGroup) findViewById(R.id.report_type_group);
        descriptionEdit = (EditText) findViewById(R.id.description_edit);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        startTxt.setText(startStationName);
        endTxt.setText(endStationName);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.report_type_1004:
                        type = 1004;
                        break;
                    case R.id.report_type_1005:
                        type = 1005;
                        break;
                    case R.id.report_type_1006:
                        type = 1006;
                        break;
                    case R.id.report_type_1007:
                        type = 1007;
                        break;
                    case R.id.report_type_4000:
                        type = 4000;
                        break;
                }
            }
        });
        // Default used if the user never checks a button. It is set after the listener is
        // registered, and the listener only runs when the checked button changes.
        type = 1004;
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only text trims to empty and is rejected with a dialog before any
                // network call.
                String description = descriptionEdit.getEditableText().toString().trim();
                if (TextUtils.isEmpty(description)) {
                    new AlertDialog.Builder(RouteReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？")
                            .setPositiveButton(android.R.string.yes, null).show();
                    return;
                }
                getDialogHelper().show();
                // The email is not trimmed, unlike the description, and is only sent when it is
                // non-empty, so a lone space would still be sent.
                String email = emailEdit.getEditableText().toString();
                // The string resource receives the start name, the end name and the typed text in
                // that order, so the sent description carries the route.
                String content = getString(R.string.report_route_description, startStationName, endStationName, description);
                Map<String, Object> params = new HashMap<String, Object>();
                if (!TextUtils.isEmpty(email)) {
                    params.put("email", email);
                }
                params.put("description", content);
                params.put("type", type);
                params.put("cityId", AppState.getInstance().getCurrentMetroType());
                params.put("packageVersion", AppState.getInstance().getMetroMap().timestamp);
                ApiClient.getInstance().reportIssue(params).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        getDialogHelper().dismiss();
                        boolean ok = false;
                        try {
                            // The body is read as a JSON string, and success needs issues.status
                            // to equal OK. Example: {"issues":{"status":"OK"}} sets ok to true.
                            // {"issues":{}} makes optString return an empty string, and a missing
                            // issues object is mapped to empty as well, so both fail. Any parse
                            // error leaves ok false.
                            JSONObject obj = new JSONObject((String) response.body());
                            ok = "OK".equals(obj.optJSONObject("issues") == null ? "" : obj.optJSONObject("issues").optString("status"));
                        } catch (Exception e) {}
                        if (ok) {
                            Toast.makeText(RouteReportActivity.this, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RouteReportActivity.this, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                        // Finishes whether or not the server accepted the report.
                        finish();
                    }

                    @Override
                    public void onFailure(Call call, Throwable error) {
                        // The dialog is dismissed but the activity is not finished, so the typed
                        // description and email remain for another tap.
                        getDialogHelper().dismiss();
                        Toast.makeText(RouteReportActivity.this, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "线路结果报错屏幕");
    }
}
