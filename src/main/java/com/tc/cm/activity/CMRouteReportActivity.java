/*
 * Lets the user report a problem with a route between two stations whose names arrive in the
 * launching intent. onCreate shows both names and wires a radio group that keeps reportType in
 * step with the checked option. The action bar's send button checks the text, formats it with both
 * station names and passes it, the contact text and reportType to cmApplication.issue. The
 * callback then either finishes with a thank-you toast or keeps the screen open with a failure
 * toast.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.cm.CMActivity;
import com.tc.cm.R;

public class CMRouteReportActivity extends CMActivity {
	/**
	 * Extra keys the caller fills; a missing extra leaves start or end null, which shows as empty
	 * text and reaches the format call as null.
	 */
	public static final String KEY_START_STATION_NAME = "KEY_START_STATION_NAME";
	public static final String KEY_END_STATION_NAME = "KEY_END_STATION_NAME";

	private String start;
	private String end;

	/**
	 * Issue code sent with the report; only the radio listener and the default at the end of
	 * onCreate set it.
	 */
	private int reportType;
	private EditText route_report_content;
	private EditText route_report_contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cm_activity_route_report);

		start = getIntent().getStringExtra(KEY_START_STATION_NAME);
		end = getIntent().getStringExtra(KEY_END_STATION_NAME);

		TextView route_report_start = (TextView) findViewById(R.id.route_report_start);
		TextView route_report_end = (TextView) findViewById(R.id.route_report_end);
		RadioGroup route_report_radio_group = (RadioGroup) findViewById(R.id.route_report_radio_group);
		route_report_content = (EditText) findViewById(R.id.route_report_content);
		route_report_contact = (EditText) findViewById(R.id.route_report_contact);

		route_report_start.setText(start);
		route_report_end.setText(end);

		// Issue type codes sent with the report
		route_report_radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids not listed leave reportType unchanged; for example checking radio3 sets 1007
				// and radio4 sets 4000.
				switch (checkedId) {
				case R.id.route_report_radio0:
					reportType = 1004;
					break;

				case R.id.route_report_radio1:
					reportType = 1005;
					break;
				case R.id.route_report_radio2:
					reportType = 1006;
					break;
				case R.id.route_report_radio3:
					reportType = 1007;
					break;
				case R.id.route_report_radio4:
					reportType = 4000;
					break;
				}
			}
		});
		// Default equals radio0's code, so a report sent without any option change carries 1004.
		reportType = 1004;
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("纠错");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel, R.color.tc_action_bar_btn_bg_red,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMRouteReportActivity.this.onBackPressed();
					}
				});

		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only the content is trimmed and checked, so whitespace-only input shows
						// the dialog and sends nothing; the contact text is sent untrimmed and may
						// be empty.
						String report_content = route_report_content.getEditableText().toString().trim();
						if (TextUtils.isEmpty(report_content)) {
							new AlertDialog.Builder(CMRouteReportActivity.this).setTitle("内容为空")
									.setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
							return;
						}

						// Shown before the request and dismissed in the callback whatever the
						// status, so both paths must pass through onTCStatus.
						getCMProgressDialog().show();
						// The trimmed text is combined with the format resource, with start, end
						// and content as its arguments in that order.
						report_content = getString(R.string.cm_route_report_format, start, end, report_content);

						cmApplication.issue(route_report_contact.getEditableText().toString(), report_content,
								reportType, new TCStatusListener() {

									@Override
									public void onTCStatus(boolean status, Object object) {
										getCMProgressDialog().dismiss();
										// On failure the activity stays open with the typed text,
										// so the user can send again.
										if (status) {
											Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT)
													.show();
											CMRouteReportActivity.this.finish();
										} else {
											Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
					}
				});
	}
}
