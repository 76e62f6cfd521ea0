/*
 * Collects corrections to one station's data and sends them as a text report. onCreate builds
 * editable fields from the station: a tappable first and last train time for each
 * line-destination, one pre-filled field per station guide, and one empty field per exit. The view
 * arrays are indexed in the same order as the station's lists, and getIssueContent relies on this
 * to compare each field with its source value, so the report holds only what the user changed or
 * added. The send button passes that text, with the station name prepended and the contact field,
 * to cmApplication.issue, and closes the screen on success.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMData.Metro.Station.Exit;
import com.tc.cm.CMData.Metro.Station.StationGuide;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CMStationReportActivity extends CMActivity {

    private Metro metro;
    private Station station;

    /**
     * Two entries per line-destination: index 2i holds the first train time and 2i+1 the last. The
     * array stays null when the station has no line-destinations.
     */
    private TextView[] timeTextViews;
    /**
     * One field per entry of getStationGuides(), in the same order; null when the station has no
     * guides.
     */
    private EditText[] toiletEditTexts;
    /**
     * One field per exit, in the order of station.exits; getIssueContent pairs each field with
     * exit i by index.
     */
    private EditText[] exitEditTexts;
    private EditText station_report_content;
    private EditText station_report_contact;

    /**
     * A single listener shared by all the time views; it works on whichever view was tapped.
     */
    private OnClickListener timePickClickListener;
    private LinearLayout station_report_times;

    /**
     * The same HH:mm format parses the displayed time and formats the picked one. Edited values
     * therefore keep the 24-hour form of the source data and can be compared with it as strings.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Holds the parsed time of the view currently being edited; each tap overwrites it.
     */
    private Date date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metro = CMData.getInstance().getMetro();
        // Unlike the exit screen, a missing id defaults to 0 here.
        station = metro.stations.get(getIntent().getIntExtra("KEY_STATION_ID", 0));

        setContentView(R.layout.cm_activity_station_report);
        station_report_times = (LinearLayout) findViewById(R.id.station_report_times);

        if (!station.stationLineStationDests.isEmpty()) {
            timeTextViews = new TextView[station.stationLineStationDests.size() * 2];
            timePickClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        final TextView tv = (TextView) v;
                        // If the view's text does not parse as HH:mm, the ParseException is caught
                        // and logged, and no picker is shown.
                        date = dateFormat.parse(tv.getText().toString());
                        new TimePickerDialog(CMStationReportActivity.this, new OnTimeSetListener() {

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // Only the hour and minute of the parsed date change; picking 6
                                // and 5 writes "06:05" back to the view.
                                date.setHours(hourOfDay);
                                date.setMinutes(minute);
                                tv.setText(dateFormat.format(date));
                            }
                        }, date.getHours(), date.getMinutes(), true).show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };
            for (int i = 0; i < station.stationLineStationDests.size(); i++) {
                Metro.LineStationDest lineStationDest = station.stationLineStationDests.get(i);

                View view = getLayoutInflater().inflate(R.layout.layout_station_report_time_item, null);
                TCImageView station_report_time_item_icon = (TCImageView) view.findViewById(R.id.station_report_time_item_icon);
                metro.setLineSmallIconImageView(station_report_time_item_icon, lineStationDest.lineId);

                timeTextViews[i * 2] = (TextView) view.findViewById(R.id.station_report_time_item_first_time);
                timeTextViews[i * 2].setText(lineStationDest.firstMetroTime);
                timeTextViews[i * 2].setOnClickListener(timePickClickListener);

                timeTextViews[i * 2 + 1] = (TextView) view.findViewById(R.id.station_report_time_item_last_time);
                timeTextViews[i * 2 + 1].setText(lineStationDest.lastMetroTime);
                timeTextViews[i * 2 + 1].setOnClickListener(timePickClickListener);

                TextView station_report_time_item_name = (TextView) view.findViewById(R.id.station_report_time_item_name);
                // The row label is the destination name, looked up by destId in
                // metro.destinations.
                station_report_time_item_name.setText(metro.destinations.get(lineStationDest.destId));

                station_report_times.addView(view);
                // Dividers go only between rows, so n rows get n−1 dividers, each 1dp high.
                if (i != station.stationLineStationDests.size() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
                    station_report_times.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(1)));
                }
            }
        }

        // getIssueContent calls getStationGuides() again and indexes toiletEditTexts by it, so
        // both calls must return lists of the same length.
        ArrayList<StationGuide> stationGuides = station.getStationGuides();
        if (!stationGuides.isEmpty()) {
            LinearLayout station_report_toilet = (LinearLayout) findViewById(R.id.station_report_toilet);

            toiletEditTexts = new EditText[stationGuides.size()];
            for (int i = 0; i < stationGuides.size(); i++) {
                StationGuide stationGuide = stationGuides.get(i);
                toiletEditTexts[i] = new EditText(this);
                toiletEditTexts[i].setText(stationGuide.info);
                toiletEditTexts[i].setTextColor(Color.BLACK);
                toiletEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
                toiletEditTexts[i].setPadding(dp2px(10), dp2px(15), dp2px(10), dp2px(15));
                toiletEditTexts[i].setTextSize(16);
                // Removing the background makes each guide field look like a plain text row.
                toiletEditTexts[i].setBackgroundDrawable(null);
                station_report_toilet.addView(toiletEditTexts[i]);

                if (i != stationGuides.size() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
                    station_report_toilet.addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp2px(1)));
                }
            }
        } else {
            // With no guides, toiletEditTexts stays null; getIssueContent skips its guide loop
            // because it checks the same emptiness.
            findViewById(R.id.station_report_toilet_area).setVisibility(View.GONE);
        }

        LinearLayout station_report_exits = (LinearLayout) findViewById(R.id.station_report_exits);

        // Exit fields start empty and show only a hint, so any text typed into them counts as an
        // addition to report.
        exitEditTexts = new EditText[station.exits.size()];

        for (int i = 0; i < station.exits.size(); i++) {
            Exit exit = station.exits.get(i);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView nameTextView = new TextView(this);
            nameTextView.getPaint().setFakeBoldText(true);
            nameTextView.setTextSize(16);
            nameTextView.setText(exit.exitName);
            nameTextView.setPadding(dp2px(10), 0, 0, dp2px(10));
            linearLayout.addView(nameTextView);

            exitEditTexts[i] = new EditText(this);
            exitEditTexts[i].setTextColor(Color.BLACK);
            exitEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
            exitEditTexts[i].setTextSize(16);
            exitEditTexts[i].setHint("增加地点");
            exitEditTexts[i].setPadding(dp2px(10), dp2px(15), dp2px(10), dp2px(15));
            exitEditTexts[i].setBackgroundResource(R.drawable.tc_round_rectangle);

            linearLayout.addView(exitEditTexts[i]);
            linearLayout.setPadding(0, 0, 0, dp2px(10));
            station_report_exits.addView(linearLayout);
        }

        station_report_content = (EditText) findViewById(R.id.station_report_content);
        station_report_contact = (EditText) findViewById(R.id.station_report_contact);

        TCTrackAgent.onGoogleAgentScreen("报错屏幕");
    }

    @Override
    protected void onInitActionBar() {
        View title = getLayoutInflater().inflate(R.layout.layout_station_report_title, null);
        TextView layout_station_report_title_name = (TextView) title.findViewById(R.id.layout_station_report_title_name);
        layout_station_report_title_name.setText(station.stationName);

        getTCActionBar().setMidAction(title);
        getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel,
                R.color.tc_action_bar_btn_bg_red, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        getTCActionBar().setRightAction(R.drawable.tc_action_bar_send,
                R.color.tc_action_bar_btn_bg_blue, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An empty result means nothing was changed or typed; a dialog is shown
                        // and nothing is sent.
                        String report_content = getIssueContent();
                        if (TextUtils.isEmpty(report_content)) {
                            new AlertDialog.Builder(CMStationReportActivity.this)
                                    .setTitle("内容为空").setMessage("你是不是忘记填写内容了？")
                                    .setPositiveButton(android.R.string.yes, null).show();
                        } else {
                            getCMProgressDialog().show();
                            // The station-name line is added only after the emptiness check, so it
                            // alone never triggers a send.
                            report_content = "所在站点："+station.stationName+"\n" + report_content;
                            // The contact text is passed as typed, and may be empty. The callback
                            // dismisses the progress dialog on both outcomes: on success it shows
                            // a toast and finishes; on failure it shows a toast and keeps the
                            // screen open with all input intact, so the user can send again.
                            cmApplication.issue(station_report_contact.getEditableText().toString(),
                                    report_content,
                                    2000,
                                    new TCStatusListener() {

                                        @Override
                                        public void onTCStatus(boolean status, Object object) {
                                            getCMProgressDialog().dismiss();
                                            if (status) {
                                                Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT)
                                                        .show();
                                                finish();
                                            } else {
                                                Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Builds the report in a fixed order: changed train times, changed guide texts, exit
     * additions, then the free-text note. Returns an empty string when none of these apply.
     */
    private String getIssueContent() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!station.stationLineStationDests.isEmpty()) {
            for (int i = 0; i < station.stationLineStationDests.size(); i++) {
                Metro.LineStationDest lineStationDest = station.stationLineStationDests.get(i);
                String firstMetroTime = timeTextViews[i * 2].getText().toString();
                String lastMetroTime = timeTextViews[i * 2 + 1].getText().toString();
                // A line-destination is reported if either time differs from the data, and both
                // current values are written. For example, original times 05:30 and 23:00 with the
                // last changed to 23:30 produce one entry showing 05:30 and 23:30.
                if (!lineStationDest.firstMetroTime.equals(firstMetroTime)
                        || !lineStationDest.lastMetroTime.equals(lastMetroTime)) {
                    stringBuilder.append(getString(
                            R.string.cm_station_report_time_format,
                            metro.destinations.get(lineStationDest.destId), firstMetroTime,
                            lastMetroTime));
                }
            }
        }

        ArrayList<StationGuide> stationGuides = station.getStationGuides();
        if (!stationGuides.isEmpty()) {
            for (int i = 0; i < stationGuides.size(); i++) {
                StationGuide stationGuide = stationGuides.get(i);
                // The text is trimmed before comparison. A cleared field, or one equal to the
                // original info, adds nothing, so deleting guide text cannot be reported this way.
                String toilet = toiletEditTexts[i].getText().toString().trim();
                if (!TextUtils.isEmpty(toilet) && !stationGuide.info.equals(toilet)) {
                    stringBuilder.append("洗手间：" + toilet + "\n");
                }
            }
        }

        for (int i = 0; i < station.exits.size(); i++) {
            // Each non-empty exit field adds a line in the form "exit name：text", using the exit
            // at the same index.
            String exit = exitEditTexts[i].getEditableText().toString().trim();
            if (!TextUtils.isEmpty(exit)) {
                stringBuilder.append(station.exits.get(i).exitName + "：" + exit + "\n");
            }
        }

        String other = station_report_content.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(other)) {
            // The free-text note comes last and, unlike the other entries, is not followed by a
            // newline.
            stringBuilder.append("其他问题：" + other);
        }

        return stringBuilder.toString();
    }
}
