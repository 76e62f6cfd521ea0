/*
 * Builds a correction form for one station and sends it as an issue report. onCreate fills three
 * view arrays in the order of station.dests, station.getGuides() and station.exits: tappable first
 * and last train times per destination, editable through a 24-hour time picker, prefilled guide
 * texts, and one empty address field per exit. On submit, buildReportText reads those arrays back
 * by the same indexes and keeps only entries that differ from the station data or were filled in.
 * An empty result opens an alert. Otherwise the text and metadata go to submitIssue
 * asynchronously, and a toast reports the outcome.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.tc.cm.R;

import analytics.Analytics;
import app.metro.ApiClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.metro.AppState;
import app.metro.MetroMap;

public class StationReportActivity extends BaseActivity {
    public MetroMap appData;
    public MetroMap.Station station;
    /**
     * Two slots per destination: index i*2 holds the first time and i*2+1 the last time, so
     * destination 1 uses slots 2 and 3.
     */
    public TextView[] stationTimeViews;
    /**
     * Shared by every time view; it parses the tapped view's own text, so that text must stay in
     * HH:mm form.
     */
    public View.OnClickListener timeClickListener;
    public LinearLayout stationsContainer;
    public EditText[] addressEdits;
    public EditText[] restroomEdits;
    public EditText otherIssueEdit;
    public EditText emailEdit;
    /**
     * 24-hour pattern used both to parse the shown times and to format the picked time back, so
     * the round trip keeps the same text shape.
     */
    public DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Time being edited in the currently open picker; replaced on each tap and mutated in place
     * when a time is set.
     */
    public Date selectedTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppState s = AppState.getInstance();
        appData = s.getMetroMap();
        // A missing extra gives 0, so station key 0 is looked up instead.
        int sid = getIntent().getIntExtra("KEY_STATION_ID", 0);

        station = appData.stations.get(sid);
        setContentView(R.layout.activity_station_report);
        ((TextView) findViewById(R.id.station_name)).setText(station.stationName);
        stationsContainer = (LinearLayout) findViewById(R.id.stations_container);
        // Add stations
        if (!station.dests.isEmpty()) {
            // Sized to hold exactly two views per destination, matching the index scheme that
            // buildReportText reads back.
            stationTimeViews = new TextView[station.dests.size() * 2];
            timeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    try {
                        final TextView tv = (TextView) view;
                        // Text that is not HH:mm, such as an empty string, throws ParseException;
                        // no picker then opens and only the stack trace is printed.
                        selectedTime = timeFormat.parse(tv.getText().toString());
                        final TimePickerDialog dialog = new TimePickerDialog(StationReportActivity.this, new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // The captured tv is the tapped view, so the result goes back to
                                // that view; picking hour 5 and minute 7 shows "05:07".
                                selectedTime.setHours(hourOfDay);
                                selectedTime.setMinutes(minute);
                                tv.setText(timeFormat.format(selectedTime));

                            }
                        }, selectedTime.getHours(), selectedTime.getMinutes(), true);
                        dialog.show();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            };
            for (int i = 0; i < station.dests.size(); i++) {
                MetroMap.LineStationDest dest = station.dests.get(i);
                View v = getLayoutInflater().inflate(R.layout.station_info_timeline, null);
                ImageView badgeView = (ImageView) v.findViewById(R.id.icon);
                appData.bindIcon(this, badgeView, dest.lineId);
                stationTimeViews[i * 2] = (TextView) v.findViewById(R.id.time1);
                stationTimeViews[i * 2].setText(dest.firstTime);
                stationTimeViews[i * 2].setOnClickListener(timeClickListener);
                stationTimeViews[i * 2 + 1] = (TextView) v.findViewById(R.id.time2);
                stationTimeViews[i * 2 + 1].setText(dest.lastTime);
                stationTimeViews[i * 2 + 1].setOnClickListener(timeClickListener);
                TextView textView = (TextView) v.findViewById(R.id.desc);
                // The destination name is looked up by destId and cast for setText;
                // buildReportText uses the same lookup for its report line.
                CharSequence destName = (CharSequence) appData.destinations.get(dest.destId);
                textView.setText(destName);
                stationsContainer.addView(v);
                // Divider
                if (i != station.dests.size() - 1) {
                    View view = new View(this);
                    view.setBackgroundColor(Color.parseColor("#C3C3C3"));
                    // A full-width line one dp tall, converted to pixels by dpToPx.
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1.0));
                    stationsContainer.addView(view, lp);
                }
            }
        }


        // buildReportText calls getGuides() again and indexes restroomEdits with it, so both calls
        // must return the same guides in the same order.
        ArrayList<MetroMap.Station.StationGuide> guides = station.getGuides();
        if (!guides.isEmpty()) {
            LinearLayout restroomContainer = (LinearLayout) findViewById(R.id.restroom);
            restroomEdits = new EditText[guides.size()];
            for (int i = 0; i < guides.size(); i++) {
                MetroMap.Station.StationGuide sg = guides.get(i);
                restroomEdits[i] = new EditText(this);
                // Prefilled with the current info so buildReportText can detect an edit by
                // comparing against sg.info.
                restroomEdits[i].setText(sg.info);
                restroomEdits[i].setTextColor(Color.BLACK);
                restroomEdits[i].setHintTextColor(getResources().getColor(R.color.half_black));
                restroomEdits[i].setPadding(dpToPx(10.0), dpToPx(15.0), dpToPx(10.0), dpToPx(15.0));
                restroomEdits[i].setTextSize(16.0F);
                // Removes the default edit underline so these fields look like plain rows between
                // the dividers.
                restroomEdits[i].setBackgroundDrawable(null);
                restroomContainer.addView(restroomEdits[i]);
                // Divider
                if (i != guides.size() - 1) {
                    View view = new View(this);
                    view.setBackgroundColor(Color.parseColor("#C3C3C3"));
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1.0));
                    restroomContainer.addView(view, lp);
                }
            }
        } else {
            // With no guides, restroomEdits stays null; buildReportText makes the same emptiness
            // check, so it never reads the array.
            findViewById(R.id.restroom_head).setVisibility(View.GONE);
        }

        // Add StationExit
        LinearLayout exitsContainer = (LinearLayout) findViewById(R.id.exits);
        // Exit fields start empty with only a hint, so any non-blank text typed here becomes a
        // report line.
        addressEdits = new EditText[station.exits.size()];
        for (int i = 0; i < station.exits.size(); i++) {
            MetroMap.Station.Exit exit = station.exits.get(i);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView textView = new TextView(this);
            textView.getPaint().setFakeBoldText(true);
            textView.setTextSize(16.0F);
            textView.setText(exit.exitName);
            textView.setPadding(dpToPx(10.0), 0, 0, dpToPx(10.0));
            ll.addView(textView);
            addressEdits[i] = new EditText(this);
            addressEdits[i].setTextColor(Color.BLACK);
            addressEdits[i].setHintTextColor(getResources().getColor(R.color.half_black));
            addressEdits[i].setTextSize(16.0F);
            addressEdits[i].setHint("增加地点");
            addressEdits[i].setPadding(dpToPx(10.0), dpToPx(15.0), dpToPx(10.0), dpToPx(15.0));
            addressEdits[i].setBackgroundResource(R.drawable.om_report_edit);
            ll.addView(addressEdits[i]);
            // Bottom padding spaces each exit's name-and-field block from the next one.
            ll.setPadding(0, 0, 0, dpToPx(10.0));
            exitsContainer.addView(ll);
        }

        otherIssueEdit = (EditText) findViewById(R.id.other_issue);
        emailEdit = (EditText) findViewById(R.id.email);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StationReportActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String text = buildReportText();
                // An empty string means no time, guide, exit or other field changed, so nothing is
                // sent.
                if (TextUtils.isEmpty(text)) {
                    (new AlertDialog.Builder(StationReportActivity.this)).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
                } else {
                    // The progress dialog stays up until one of the callbacks dismisses it.
                    StationReportActivity.this.getDialogHelper().show();
                    String email = emailEdit.getEditableText().toString();
                    // The station name is prefixed here because buildReportText lines name only
                    // destinations, exits or categories.
                    String description = "所在站点：" + station.stationName + "\n" + text;
                    Map<String, Object> meta = new HashMap<String, Object>();
                    // The email key is only added when the user typed something.
                    if (!TextUtils.isEmpty(email)) {
                        meta.put("email", email);
                    }
                    meta.put("description", description);
                    meta.put("type", 2000);
                    meta.put("cityId", AppState.getInstance().getCurrentMetroType());
                    // Sends the loaded map's timestamp along with the current metro type so the
                    // report can be matched to the data shown.
                    meta.put("packageVersion", AppState.getInstance().getMetroMap().timestamp);
                    // enqueue runs the request off the main thread; Retrofit on Android delivers
                    // these callbacks on the main thread, which is why they can touch views and
                    // show toasts.
                    ApiClient.getService().submitIssue(meta).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            StationReportActivity.this.getDialogHelper().dismiss();
                            boolean success = false;
                            try {
                                // Success requires the body to parse as JSON with an "issues"
                                // object whose status is "OK"; any exception while parsing,
                                // including a missing or non-string body, leaves success false.
                                JSONObject jsonp = new JSONObject((String) response.body());
                                final String status = (jsonp.optJSONObject("issues") == null ? "" : jsonp.optJSONObject("issues").optString("status"));
                                success = "OK".equals(status);
                            } catch (Exception ignored) {
                            }
                            if (success) {
                                Toast.makeText(StationReportActivity.this, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(StationReportActivity.this, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                            // onResponse always closes the screen, even on a failed status, while
                            // onFailure leaves it open so the filled form survives for a retry.
                            StationReportActivity.this.finish();
                        }

                        @Override
                        public void onFailure(Call call, Throwable throwable) {
                            StationReportActivity.this.getDialogHelper().dismiss();
                            Toast.makeText(StationReportActivity.this, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the report by appending one line per change: time pairs differing from the stored
     * ones, edited non-blank guide texts, non-blank exit addresses, then the other-issue text.
     * Returns an empty string when nothing qualifies. It depends on the arrays onCreate filled.
     */
    public final String buildReportText() {
        StringBuilder sb = new StringBuilder();
        if (!station.dests.isEmpty()) {
            for (int i = 0; i < station.dests.size(); i++) {
                MetroMap.LineStationDest dest = station.dests.get(i);
                String firstTime = stationTimeViews[i * 2].getText().toString();
                String lastTime = stationTimeViews[i * 2 + 1].getText().toString();
                // A pair is skipped only if both times match; if either changed, both are
                // reported, so changing only the first time still includes the unchanged last
                // time.
                if (dest.firstTime.equals(firstTime) && dest.lastTime.equals(lastTime)) {
                    continue;
                }
                // The string resource takes three arguments: the destination name, the first time
                // and the last time.
                sb.append(getString(R.string.om_report_time, appData.destinations.get(dest.destId), firstTime, lastTime));
            }
        }
        ArrayList<MetroMap.Station.StationGuide> guides = station.getGuides();
        if (!guides.isEmpty()) {
            for (int i = 0; i < guides.size(); i++) {
                MetroMap.Station.StationGuide sg = guides.get(i);
                String restroom = restroomEdits[i].getText().toString().trim();
                // Trimmed text that is blank or equal to the original is skipped, so clearing a
                // guide field does not report a removal.
                if (!TextUtils.isEmpty(restroom) && !sg.info.equals(restroom)) {
                    sb.append("洗手间：" + restroom + "\n");
                }
            }

        }
        for (int i = 0; i < station.exits.size(); i++) {
            // Exits have no stored address to compare against, so any non-blank entry counts.
            String address = addressEdits[i].getEditableText().toString().trim();
            if (!TextUtils.isEmpty(address)) {
                sb.append(station.exits.get(i).exitName + "：" + address + "\n");
            }
        }
        String other = otherIssueEdit.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(other)) {
            // No trailing newline, since this is always the last possible entry.
            sb.append("其他问题：" + other);
        }
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a screen view with the analytics name each time the screen comes to the
        // foreground.
        Analytics.trackScreen(this, "站点报错屏幕");
    }
}
