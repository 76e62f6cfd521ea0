/*
 * Shows the timetable of one line at one station toward one destination, split into weekday,
 * Saturday and Sunday tabs. onCreate reads the three ids from the intent, fills the header and
 * tags the tabs 0 to 2, then calls loadTimes. loadTimes queries STATIONTIMES and groups the rows
 * by hour into one map per day type, then selects the weekday tab. onClick hands the adapter the
 * map whose index matches the clicked tab's tag. Tab tag i, timesByDay[i] and TimeEntry.runDays[i]
 * share that day order.
 */
package com.tc.cm.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.metro.AppState;
import app.metro.MetroMap;

import com.tc.cm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class TKYStaionTimesActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * arrivalTime is seconds from midnight, read in GMT so no device offset is added. For example
	 * 27000 becomes 7:30; a value past 86400 such as 90000 wraps to 1:00.
	 */
	public static final TimeZone gmtZone = TimeZone.getTimeZone("GMT+00:00");
	/**
	 * Shared static formatter; loadTimes sets its zone before any TimeEntry formats with it.
	 */
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");

	public MetroMap metroMap;
	public int lineId;
	public int destId;
	public int stationId;

	public View[] tabViews;

	/**
	 * Index 0 is weekday, 1 Saturday, 2 Sunday. Each map goes from hour to HourGroup, and its
	 * insertion order follows the query's ascending arrivalTime.
	 */
	public LinkedHashMap[] timesByDay;

	public TimesAdapter timesAdapter;
	public ListView timesList;

	public final void loadTimes(MetroMap dataModel) {
		timeFormat.setTimeZone(gmtZone);
		SQLiteDatabase database = dataModel.openDatabase();
		// The ids are formatted with %d, so only integer values reach the SQL text.
		Cursor timesCursor = database
				.rawQuery(String
						.format("SELECT arrivalTime,weekday,saturday,sunday FROM STATIONTIMES WHERE lineid = %1$d AND stationid = %2$d AND "
								+ "destid = %3$d ORDER BY arrivalTime ASC", lineId, stationId, destId), null);
		timesByDay = new LinkedHashMap[3];
		for (int i = 0; i < timesByDay.length; i++) {
			timesByDay[i] = new LinkedHashMap<Integer, HourGroup>();
		}

		while (timesCursor.moveToNext()) {
			TimeEntry entry = new TimeEntry(timesCursor);
			// A train running on several day types joins each matching map. runDays {true, false,
			// true} puts it in both the weekday and the Sunday lists.
			for (int i = 0; i < entry.runDays.length; i++) {
				if (entry.runDays[i]) {
					HourGroup group;
					if (timesByDay[i].containsKey(entry.hour)) {
						group = (HourGroup) timesByDay[i].get(entry.hour);
					} else {
						group = new HourGroup(entry.hour);
						timesByDay[i].put(group.hour, group);
					}
					group.entries.add(entry);
				}
			}
		}

		timesCursor.close();

		timesList = (ListView) findViewById(R.id.timesList);
		timesAdapter = new TimesAdapter();
		timesList.setAdapter(timesAdapter);
		// Must follow the adapter's creation, because onClick calls setGroups on it.
		onClick(tabViews[0]);
	}

	/**
	 * A view that is not one of the tabs deselects every tab and leaves the list unchanged.
	 */
	public void onClick(View v) {
		for (View tabView : tabViews) {
			if (tabView == v) {
				tabView.setSelected(true);
				timesAdapter.setGroups(timesByDay[(Integer) v.getTag()]);
			} else {
				tabView.setSelected(false);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		stationId = getIntent().getIntExtra("KEY_STATION_ID", 0);
		lineId = getIntent().getIntExtra("KEY_LINE_ID", 0);
		destId = getIntent().getIntExtra("KEY_DEST_ID", 0);

		// A missing extra reads as 0, so any absent id ends the screen before a layout is set.
		if (stationId == 0 || lineId == 0 || destId == 0) {
			Toast.makeText(this, "Opps！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		metroMap = AppState.getInstance().getMetroMap();

		setContentView(R.layout.tky_times_layout);

		findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.txtTimesStation)).setText(metroMap.stations.get(stationId).stationName);
		((TextView) findViewById(R.id.txtStationLine)).setText(metroMap.lines
				.get(lineId).lineName
				+ " 开往"
				+ metroMap.destinations.get(destId)
				+ "方向");

		tabViews = new View[3];
		tabViews[0] = findViewById(R.id.tabWeekday);
		tabViews[1] = findViewById(R.id.tabSaturday);
		tabViews[2] = findViewById(R.id.tabSunday);

		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setTag(i);
			tabViews[i].setOnClickListener(this);
		}

		loadTimes(metroMap);
	}

	public class TimesAdapter extends BaseAdapter {

		public ArrayList groups;

		/**
		 * Copies the groups in map order, then scrolls back to the top so a new tab starts at its
		 * first hour.
		 */
		public void setGroups(LinkedHashMap times) {
			this.groups = new ArrayList(times.values());
			notifyDataSetChanged();
			timesList.smoothScrollToPosition(0);
		}

		public int getCount() {
			return groups != null ? groups.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TimesViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.tky_times_item, null);
				holder = new TimesViewHolder(convertView);
			} else {
				holder = (TimesViewHolder) convertView.getTag();
			}
			HourGroup group = (HourGroup) groups.get(position);
			// For example hour 7 shows as "7点", followed by its times such as "7:05    7:20    ".
			holder.hourView.setText(group.hour + "点");
			StringBuilder sb = new StringBuilder();
			for (Object o : group.entries) {
				TimeEntry entry = (TimeEntry) o;
				sb.append(entry.timeText + "    ");
			}
			holder.entriesView.setText(sb);
			return convertView;
		}

		public class TimesViewHolder {

			public TextView hourView;
			public TextView entriesView;

			public TimesViewHolder(View rootView) {
				hourView = (TextView) rootView.findViewById(R.id.hourTxt);
				entriesView = (TextView) rootView.findViewById(R.id.minuteTxt);
				rootView.setTag(this);
			}
		}
	}

	public class HourGroup {

		public int hour;
		public ArrayList entries;

		public HourGroup(int hour) {
			this.hour = hour;
			entries = new ArrayList();
		}
	}

	public class TimeEntry {

		public int hour;
		public String timeText;
		public boolean[] runDays;

		public TimeEntry(Cursor cursor) {
			int arrivalTime = cursor.getInt(cursor
					.getColumnIndex("arrivalTime"));
			Calendar cal = Calendar.getInstance(gmtZone);
			cal.setTimeInMillis(arrivalTime * 1000L);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			timeText = timeFormat.format(cal.getTime());
			runDays = new boolean[3];
			// A column value of 1 means the train runs on that day type; any other value counts as
			// not running.
			runDays[0] = cursor.getInt(cursor.getColumnIndex("weekday")) == 1;
			runDays[1] = cursor.getInt(cursor.getColumnIndex("saturday")) == 1;
			runDays[2] = cursor.getInt(cursor.getColumnIndex("sunday")) == 1;
		}

	}
}
