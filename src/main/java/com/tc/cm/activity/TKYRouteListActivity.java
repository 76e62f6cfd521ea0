/*
 * Lists the routes held in the static currentRoutes as WebView cards, one per route, between the
 * start and end stations of the shared AppState route query. onCreate builds the list only when
 * currentRoutes is already set; otherwise it opens TKYRouteActivity and closes itself. Picking a
 * departure time in DepartureTimeDialog reruns the search for the same station names, replaces
 * currentRoutes with the parsed response and refreshes the adapter. Tapping a card puts its Route
 * into TKYRouteActivity.pendingRoute and opens that screen with a title taken from the route's
 * position.
 */
package com.tc.cm.activity;

import retrofit2.Response;
import retrofit2.Call;
import retrofit2.Callback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import app.metro.AppState;
import app.metro.MetroDatabase.HistoryTable;
import app.metro.MetroMap.RouteQuery;
import app.util.RouteSearch;
import app.util.RouteSearch.RouteResult;
import app.util.RouteSearch.RouteResult.Route;
import app.util.RouteSearch.RouteResult.Route.Transport;

import com.tc.TCUtil;
import com.tc.cm.R;

import okhttp3.ResponseBody;

import java.util.Calendar;

public class TKYRouteListActivity extends BaseActivity {

	/**
	 * Static result that the adapter reads on every call. onCreate branches on whether it is null,
	 * a successful dialog search replaces it, and both finish and onBackPressed set it back to
	 * null.
	 */
	public static RouteResult currentRoutes;

	public RouteAdapter routeAdapter;

	/**
	 * True when the launching intent carries the history flag; the query is then not written to
	 * the history table again.
	 */
	public boolean comingFromHis;

	@Override
	public void onBackPressed() {
		// Back discards the results and also resets the shared query, whereas finish alone clears
		// only the results.
		currentRoutes = null;
		AppState.getInstance().routeQuery.reset();
		super.onBackPressed();
	}

	@Override
	public void onBroadcastReceived() {
		// Any broadcast delivered to this activity closes the list, and the finish override then
		// drops currentRoutes as well.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面框架
		setContentView(R.layout.tky_route_list_layout);
		// 返回按钮
		findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// 界面内容
		comingFromHis = getIntent().getBooleanExtra(
				"KEY_IS_COMING_FROM_HIS", false);
		// Without results there is nothing to show, so control passes to TKYRouteActivity with the
		// same history flag and this activity closes.
		if (currentRoutes != null) {
			findViewById(R.id.todayBtn).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							// 显示出发时间选择对话框
							new DepartureTimeDialog(TKYRouteListActivity.this)
									.show();
						}
					});
			RouteQuery query = AppState.getInstance().routeQuery;
			if (!comingFromHis) {
				HistoryTable.saveHistoryRoute(this,
						query.fastest, query.startStation.stationId,
						query.endStation.stationId, query.startLat,
						query.startLong, query.endLat, query.endLong,
						query.startName, query.endName);
			}
			((TextView) findViewById(R.id.routeStart))
					.setText(query.startStation.nameJp);
			((TextView) findViewById(R.id.routeStop))
					.setText(query.endStation.nameJp);
			ListView lv = (ListView) findViewById(R.id.lstRoutes);
			routeAdapter = new RouteAdapter();
			lv.setAdapter(routeAdapter);
			routeAdapter.notifyDataSetChanged();
		} else {
			startActivity(new Intent(getApplicationContext(),
					TKYRouteActivity.class).putExtra(
					"KEY_IS_COMING_FROM_HIS", comingFromHis));
			finish();
		}
	}

	/**
	 * Holds no copy of the data and reads currentRoutes directly. Replacing the static field and
	 * calling notifyDataSetChanged is therefore enough to show a new search. getCount requires
	 * currentRoutes to be non-null while the list is attached.
	 */
	public class RouteAdapter extends BaseAdapter {

		public int getCount() {
			return currentRoutes.routes.length;
		}

		public Object getItem(int position) {
			// No item or id is exposed; the clicked route travels through the wrapper view's tag
			// instead.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.tky_route_item, null);
			}
			WebView webView = (WebView) convertView.findViewById(R.id.webView1);
			View wrapper = convertView.findViewById(R.id.wrapper);
			Route route = currentRoutes.routes[position];
			wrapper.setTag(route);
			wrapper.setOnClickListener(routeClickListener);
			StringBuilder sb = new StringBuilder("");
			// Only Transport sections are joined. For lines A and B this builds "A ⇒ B ⇒ ", and
			// the check below trims it to "A ⇒ B".
			for (Object section : route.sections) {
				if (section instanceof Transport) {
					Transport transport = (Transport) section;
					sb.append(transport.lineName);
					sb.append(" ⇒ ");
				}
			}
			// The check leaves a route with no Transport section as an empty string instead of
			// cutting into it.
			if (sb.toString().endsWith(" ⇒ ")) {
				sb.delete(sb.length() - " ⇒ ".length(), sb.length());
			}
			// Fills %1$d, the body width in CSS pixels, at 3.2/5 of the screen width. A
			// 1080-pixel-wide screen gives 1080 × 3.2 / 5 = 691.2, truncated to 691.
			int fontSize = (int) (getResources().getDisplayMetrics().widthPixels * 3.2 / 5);
			// Placeholders: %2$s and %3$s are the two route times, %4$s the duration and fare,
			// %5$s the line chain. The literal percent is doubled for String.format. The script
			// sets the top margin to half of what is left of 180 pixels after the content height;
			// content 100 pixels tall gets a margin of 40.
			String timeTxt = "<!DOCTYPE html><html><head><style>* "
					+ "{margin: 0px; padding-left: 8px;} body {width: %1$dpx; height: "
					+ "90px; zoom: 0.5;} #summary {float: left; font-size: 34px; margin-bottom: 11px; font-family:STHeitiSC-Light;"
					+ "width: 100%%;} .initNumber {margin-right: 6px; font-weight:bold; font-family:Helvetica;} #lines "
					+ "{float: left; color: #ACACAC; font-size: 28px; font-family:STHeitiSC-Light;} #lines img {margin: auto 12px;}"
					+ "</style></head><body><div id=\"summary\"><span class=\"initNumber\">%2$s"
					+ " ⇒ %3$s，</span><span class=\"initNumber\">%4$s</span></div><div id=\"lines\">"
					+ " %5$s</div><div style=\"clear:both\"></div><script type=\"text/javascript\">"
					+ "window.onload = function() {var contentHeight = document.getElementById('summary')"
					+ ".offsetHeight + document.getElementById('lines').offsetHeight + 11; "
					+ "document.body.style.marginTop = ((180 - contentHeight) / 2) + 'px';}</script></body></html>";

			// route.times must hold at least two entries; the first and second are shown joined by
			// an arrow.
			String start = route.times[0];
			String end = route.times[1];
			String summary = route.duration + "，" + route.fare;
			String html = String.format(timeTxt, fontSize, start, end, summary,
					sb);
			// loadData takes the page as a data URL, so '%' and '#' (of the style block) are escaped.
			webView.loadData(html.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
			webView.reload();
			return convertView;
		}

		/**
		 * One listener serves every row; the row's Route comes from the tag set in getView.
		 */
		public OnClickListener routeClickListener = new OnClickListener() {

			public void onClick(View v) {
				TKYRouteActivity.pendingRoute = (Route) v.getTag();
				// The title is chosen by equals against the list positions. The first route gives
				// 线路一 and the second gives 线路二. Any other route, including a fourth, gives 线路三.
				String title = currentRoutes.routes[0]
						.equals(TKYRouteActivity.pendingRoute) ? "线路一"
						: (currentRoutes.routes.length > 1 && currentRoutes.routes[1]
								.equals(TKYRouteActivity.pendingRoute) ? "线路二  "
								: "线路三");
				// The history flag is always true here, whatever comingFromHis holds.
				startActivity(new Intent(getApplicationContext(),
						TKYRouteActivity.class).putExtra(
						"KEY_IS_COMING_FROM_HIS", true).putExtra(
						"WEBVIEW_TITLE", title));
			}
		};
	}

	/**
	 * Builder whose pickers are read when OK is pressed. show refills them with the current time
	 * in RouteSearch.JST_TIME_ZONE each time, so an earlier choice is not kept.
	 */
	public class DepartureTimeDialog extends AlertDialog.Builder {

		public BaseActivity activity;
		public DatePicker datePicker;
		public TimePicker timePicker;

		public DepartureTimeDialog(BaseActivity context) {
			super(context);
			setTitle("出发时间");
			activity = context;
			View contentView = LayoutInflater.from(context).inflate(
					R.layout.tky_departure_time_layout, null);
			setView(contentView);
			datePicker = (DatePicker) contentView.findViewById(R.id.datePicker);
			timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(true);
			setNegativeButton(android.R.string.cancel, null);
			setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// The network is checked first. Without it no request is made and only
							// a toast appears.
							if (TCUtil.isNetAvailable(activity)) {
								activity.getDialogHelper().show();
								// The picked fields are set on a calendar in
								// RouteSearch.JST_TIME_ZONE, so 08:30 is taken in that zone
								// regardless of the device zone. Seconds and milliseconds keep the
								// values from getInstance.
								Calendar selectedTime = Calendar
										.getInstance(RouteSearch.JST_TIME_ZONE);
								selectedTime.set(datePicker.getYear(),
										datePicker.getMonth(),
										datePicker.getDayOfMonth(),
										timePicker.getCurrentHour(),
										timePicker.getCurrentMinute());
								RouteQuery query = AppState.getInstance().routeQuery;
								// The search is keyed by the Japanese station names, not by
								// station ids.
								RouteSearch.searchRoutes(query.startStation.nameJp,
										query.endStation.nameJp, selectedTime,
										new Callback() {

											@Override
											public void onResponse(Call call,
													Response response) {
												// Any exception while reading or parsing counts as
												// failure, including a null body. A failed parse
												// leaves currentRoutes holding the previous result.
												boolean success = true;
												try {
													currentRoutes = new RouteResult(
															((ResponseBody) response.body()).byteStream());
												} catch (Exception e) {
													success = false;
													e.printStackTrace();
												}
												// The progress dialog is dismissed before either
												// outcome is reported, and onFailure below does the
												// same.
												activity.getDialogHelper()
														.dismiss();
												if (success) {
													routeAdapter
															.notifyDataSetChanged();
												} else {
													Toast.makeText(
															activity.getApplicationContext(),
															"Opps！线路查询失败",
															Toast.LENGTH_SHORT)
															.show();
												}
											}

											@Override
											public void onFailure(Call call,
													Throwable throwable) {
												activity.getDialogHelper()
														.dismiss();
												Toast.makeText(
														activity.getApplicationContext(),
														"Opps！线路查询失败",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							} else {
								Toast.makeText(
										activity.getApplicationContext(),
										"Opps！网络不通，请稍后再尝试",
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}

		@Override
		public AlertDialog show() {
			// Reads the clock in the same zone used when the choice is submitted, so the defaults
			// match the times sent to the search.
			Calendar now = Calendar.getInstance(RouteSearch.JST_TIME_ZONE);
			datePicker.updateDate(now.get(Calendar.YEAR),
					now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
			return super.show();
		}
	}

	@Override
	public void finish() {
		// 将静态路线数据清空
		currentRoutes = null;
		super.finish();
	}
}
