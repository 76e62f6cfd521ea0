/*
 * Collects a correction report for one operations notice and sends it through the application.
 * onCreate looks the notice up by the id extra and closes the screen if it is missing; otherwise
 * it shows the original title and binds the two input fields. The send action checks for non-empty
 * content and network access before submitting. A progress dialog stays up until the status
 * callback arrives.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;

public class CMOperationsNoticeItemReportActivity extends CMActivity {
	private CMOperationsNotice.OperationsNoticeData broadcastData;
	private EditText broadcast_item_report_content;
	private EditText broadcast_item_report_contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_item_report);

		// The literal key has the same value as KEY_CM_BROADCAST_ID in the detail screen; a
		// missing extra gives id 0.
		broadcastData = CMOperationsNotice.getInstance().getOperationsNoticeDataById(getIntent().getIntExtra("KEY_CM_BROADCAST_ID", 0));

		if (broadcastData != null) {
			TextView broadcast_item_report_title = (TextView) findViewById(R.id.broadcast_item_report_title);

			broadcast_item_report_title.setText(String.format("原文标题：“%1$s”", broadcastData.title));

			broadcast_item_report_content = (EditText) findViewById(R.id.broadcast_item_report_content);
			broadcast_item_report_contact = (EditText) findViewById(R.id.broadcast_item_report_contact);
		} else
			finish();
		TCTrackAgent.onGoogleAgentScreen("广播纠错屏幕");
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("纠错");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Content is trimmed, so whitespace-only input counts as empty and shows the
				// reminder dialog instead of sending.
				String report_content = broadcast_item_report_content.getEditableText().toString().trim();
				if (TextUtils.isEmpty(report_content)) {
					new AlertDialog.Builder(CMOperationsNoticeItemReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？")
							.setPositiveButton(android.R.string.yes, null).show();
				} else if (TCUtil.isNetAvailable(cmApplication)) {
					getCMProgressDialog().show();
					// The sent text is the formatted string with the notice title and the user's
					// content; the contact field is sent untrimmed along with the notice id.
					report_content = getString(R.string.cm_broadcast_item_report_format, broadcastData.title, report_content);
					cmApplication.infoReport(null, false, broadcast_item_report_contact.getEditableText().toString(), report_content, 0, 0, 0,
							broadcastData.id, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean success, Object extra) {
							// The dialog is dismissed for both outcomes; only success closes the
							// screen, while failure keeps the input so the user can retry.
							getCMProgressDialog().dismiss();
							if (success) {
								Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
								finish();
							} else
								Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
						}
					});
				} else
					Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
