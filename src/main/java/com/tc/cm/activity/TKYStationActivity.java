/*
 * Station detail screen showing the name, line icons, a favorite toggle and a list of
 * line-direction entries; tapping an entry opens the timetable screen. The start and stop buttons
 * put the station into the shared route query and return it to the caller through setResult.
 * Unless opened from history, they also record it in the history table, then send broadcast event
 * 118 and close. When opened from the timeline, the opposite endpoint is cleared.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.metro.AppState;
import app.metro.MetroDatabase.HistoryTable;
import app.metro.MetroMap;
import app.metro.MetroMap.LineStationDest;
import app.metro.MetroMap.Station;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.ArrayList;

public class TKYStationActivity extends BaseActivity implements OnClickListener {

	/**
	 * True when the launching intent carries the history flag; selections then skip the history
	 * table.
	 */
	public boolean fromHistory;
	public MetroMap dataModel;
	public Station station;

	public void onClick(View v) {
		Intent resultIntent;
		switch (v.getId()) {
		case R.id.btnSetStart:
			resultIntent = new Intent();
			resultIntent.putExtra("KEY_IS_START_OR_END", true);
			resultIntent.putExtra("KEY_STATION_ID", station.stationId);
			setResult(RESULT_OK, resultIntent);
			if (!fromHistory) {
				HistoryTable.addHistoryStation(this, station.stationId);
			}
			AppState.getInstance().routeQuery.setStart(station, null, 0.0, 0.0);
			// From the timeline, the end point is cleared so the query holds this station alone;
			// the stop case clears the start instead.
			if (getIntent().getBooleanExtra(
					"KEY_IS_COMING_FROM_TIMELINE", false)) {
				AppState.getInstance().routeQuery.clearEnd();
			}

			// 发出通知
			sendBroadcast(new Intent(CMApplication.broadcastAction)
					.putExtra("BROAD_CAST_EVENT_KEY", 118));

			finish();
			break;
		case R.id.btnSetStop:
			resultIntent = new Intent();
			resultIntent.putExtra("KEY_IS_START_OR_END", false);
			resultIntent.putExtra("KEY_STATION_ID", station.stationId);
			setResult(RESULT_OK, resultIntent);
			if (!fromHistory) {
				HistoryTable.addHistoryStation(this, station.stationId);
			}
			AppState.getInstance().routeQuery.setEnd(station, null, 0.0, 0.0);
			if (getIntent().getBooleanExtra(
					"KEY_IS_COMING_FROM_TIMELINE", false)) {
				AppState.getInstance().routeQuery.clearStart();
			}

			// 发出通知
			sendBroadcast(new Intent(CMApplication.broadcastAction)
					.putExtra("BROAD_CAST_EVENT_KEY", 118));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromHistory = getIntent().getBooleanExtra(
				"KEY_IS_COMING_FROM_HIS", false);
		dataModel = AppState.getInstance().getMetroMap();
		// An absent id is looked up as -1; when the lookup gives null the screen closes before any
		// layout is set.
		station = dataModel.stations.get(getIntent().getIntExtra(
				"KEY_STATION_ID", -1));
		if (station == null) {
			finish();
			return;
		}
		setContentView(R.layout.tky_station_layout);
		((TextView) findViewById(R.id.txtStationName))
				.setText(station.stationName);
		ViewGroup lineIconWrapper = (LinearLayout) findViewById(R.id.lineIconWrapper);

		ImageView iconView;
		ArrayList nodes = station.findNodes();
		// A transfer station gets one icon per node. Otherwise only the first node's line is
		// shown, so nodes must not be empty.
		if (station.hasTransfer()) {
			for (Object o : nodes) {
				MetroMap.Node node = (MetroMap.Node) o;
				iconView = new ImageView(this);
				lineIconWrapper.addView(iconView);
				((LinearLayout.LayoutParams) iconView.getLayoutParams())
						.setMargins(0, 0, dpToPx(5.0), 0);
				dataModel.bindIcon(this, iconView, node.lineId);
			}
		} else {
			iconView = new ImageView(this);
			lineIconWrapper.addView(iconView);
			((LinearLayout.LayoutParams) iconView.getLayoutParams()).setMargins(
					0, 0, dpToPx(5.0), 0);
			dataModel.bindIcon(this, iconView, ((MetroMap.Node) (nodes.get(0))).lineId);
		}
		findViewById(R.id.btnSetStart).setOnClickListener(this);
		findViewById(R.id.btnSetStop).setOnClickListener(this);
		setupLineList();

		// 返回按钮
		findViewById(R.id.backBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 设置收藏按钮
		ImageView imgBtnFavoriteStation = (ImageView) findViewById(R.id.todayBtn);
		imgBtnFavoriteStation.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The button's selected state decides whether this tap removes or adds the
				// favorite, then flips to match.
				if (v.isSelected()) {
					HistoryTable.removeFavoriteStation(TKYStationActivity.this,
							station.stationId);
					v.setSelected(false);
					Toast.makeText(TKYStationActivity.this, "取消收藏",
							Toast.LENGTH_SHORT).show();
				} else {
					HistoryTable.addFavoriteStation(TKYStationActivity.this,
							station.stationId);
					v.setSelected(true);
					Toast.makeText(TKYStationActivity.this, "成功收藏",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// 判断是否已经收藏该车站
		int currentId = 0;
		// An id of 0 means no favorite exists; any other value marks the button selected.
		currentId = HistoryTable.findFavoriteIdByStation(
				getApplicationContext(), null, station.stationId);
		imgBtnFavoriteStation.setSelected(currentId == 0 ? false : true);

	}

	public final void setupLineList() {
		// With no destinations the list gets no adapter and no click listener.
		if (station.dests.isEmpty()) {
			return;
		}
		ListView lineList = (ListView) findViewById(R.id.lineList);
		lineList.setAdapter(new StationLineAdapter(station.dests));
		lineList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes station.dests directly because the adapter was built on that
				// same list.
				LineStationDest selectedItem = station.dests.get(position);
				startActivity(new Intent(TKYStationActivity.this,
						TKYStaionTimesActivity.class).putExtra(
						"KEY_STATION_ID", selectedItem.stationId)
						.putExtra("KEY_LINE_ID",
								selectedItem.lineId).putExtra(
								"KEY_DEST_ID", selectedItem.destId));
			}
		});
	}

	public class StationLineAdapter extends BaseAdapter {

		public ArrayList items;

		public StationLineAdapter(ArrayList items) {
			this.items = items;
			ArrayList lineIds = new ArrayList();
			for (Object o : items) {
				LineStationDest item = (LineStationDest) o;
				if (!lineIds.contains(item.lineId)) {
					lineIds.add(item.lineId);
					item.visited = true;
				} else {
					item.visited = false;
				}
			}
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LineViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.tky_station_line_item, null);
				holder = new LineViewHolder(convertView);
			} else {
				holder = (LineViewHolder) convertView.getTag();
			}
			LineStationDest item = (LineStationDest) items.get(position);
			// Hidden rows use GONE, so they take no space under the line heading above them.
			if (item.visited) {
				holder.lineNameView.setText(dataModel.lines.get(item.lineId).lineName);
				holder.lineNameView.setVisibility(View.VISIBLE);
			} else {
				holder.lineNameView.setVisibility(View.GONE);
			}
			holder.directionView.setText("开往"
					+ dataModel.destinations.get(item.destId));
			// Shows the first and last times separated by "/ ", for example "5:10/ 0:15".
			holder.detailView.setText(item.firstTime + "/ " + item.lastTime);
			return convertView;
		}

		public class LineViewHolder {

			public TextView lineNameView;
			public TextView directionView;
			public TextView detailView;

			public LineViewHolder(View rootView) {
				lineNameView = (TextView) rootView.findViewById(R.id.lineName);
				directionView = (TextView) rootView.findViewById(R.id.txtLabel);
				detailView = (TextView) rootView.findViewById(R.id.txtTime);
				rootView.setTag(this);
			}
		}
	}
}
