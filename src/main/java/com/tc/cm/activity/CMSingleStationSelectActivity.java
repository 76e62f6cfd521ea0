/*
 * Lets the user pick one station, either by typing a filter, tapping a filtered result or choosing
 * a favorite, and returns the pick to the caller. The current selection (station, stationName,
 * latitude, longitude) starts from intent extras and is shared by every listener and
 * getBackIntent. Typing clears the selection; a tapped result or favorite sets it and finishes
 * with RESULT_OK, while back finishes with RESULT_CANCELED. getBackIntent turns the selection into
 * result extras, and onDestroy calls the adapter's destory.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.poi.PoiSearch;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;

public class CMSingleStationSelectActivity extends CMActivity {
	/**
	 * Request code for the favorites list, matched in onActivityResult.
	 */
	private static final int CALL_FAVORITE = 7;

	private EditText single_select_station;
	private View single_select_used;
	private ListView single_select_list;

	private CMData.Metro metro;
	/**
	 * Selection state; stationName and the coordinates can differ from the station's own data when
	 * set from a filter element's bdName, bdLatitude and bdLongitude.
	 */
	private CMData.Metro.Station station;
	private String stationName;
	private double latitude;
	private double longitude;

	private CMSelectStationActivity.StationFilterAdapter filterAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_select_station);
		getTCActionBar().enableImmersiveMode(false);

		metro = CMData.getInstance().getMetro();

		Intent intent = getIntent();
		// A missing KEY_STATION_ID defaults to 0, so station becomes metro.stations.get(0);
		// missing coordinates default to 0.
		station = metro.stations.get(intent.getIntExtra("KEY_STATION_ID", 0));
		stationName = intent.getStringExtra("KEY_STATION_NAME");
		latitude = intent.getDoubleExtra("KEY_STATION_LATITUDE", 0d);
		longitude = intent.getDoubleExtra("KEY_STATION_LONGITUDE", 0d);

		single_select_station = (EditText) findViewById(R.id.single_select_station);
		single_select_used = findViewById(R.id.single_select_used);
		findViewById(R.id.single_select_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), CMFavoriteListActivity.class), CALL_FAVORITE);
			}
		});
		// Called before the TextWatcher is added at 183, so filling the box here does not clear
		// the selection just read from the intent.
		refreshInputArea();

		single_select_list = (ListView) findViewById(R.id.single_select_list);
		filterAdapter = new CMSelectStationActivity.StationFilterAdapter(this, metro,
				CMRightFragment.getHisStaion(getApplicationContext()), PoiSearch.newInstance());
		single_select_list.setAdapter(filterAdapter);
		filterAdapter.setFilter(null);

		single_select_station.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit drops the earlier selection, so backing out after typing returns an
				// intent with no extras.
				station = null;
				stationName = null;
				latitude = 0d;
				longitude = 0d;
				filterAdapter.setFilter(s.toString().trim());
				// The used view shows only while the box is empty.
				single_select_used.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
			}
		});

		single_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMSelectStationActivity.StationFilterAdapter.FilterElement filterElement = (CMSelectStationActivity.StationFilterAdapter.FilterElement) filterAdapter
						.getItem(position);
				station = filterElement.station;
				// An empty bdName is stored as null so getBackIntent leaves the name extra out.
				stationName = TextUtils.isEmpty(filterElement.bdName) ? null : filterElement.bdName;
				latitude = filterElement.bdLatitude;
				longitude = filterElement.bdLongitude;
				Intent backIntent = getBackIntent();
				setResult(RESULT_OK, backIntent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent backIntent = getBackIntent();
		// Even a cancel carries the current selection's extras.
		setResult(RESULT_CANCELED, backIntent);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled favorites list or a result without data keeps this screen open.
		if (requestCode == CALL_FAVORITE && resultCode == RESULT_OK && data != null) {
			station = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
			stationName = data.getStringExtra("KEY_STATION_NAME");
			latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0d);
			longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0d);
			Intent backIntent = getBackIntent();
			setResult(RESULT_OK, backIntent);
			finish();
		}
	}

	/**
	 * Extras are added only when station is set; the name only when non-empty, the coordinates
	 * always, even if 0. Example: a tapped element with an empty bdName and coordinates 0,0 gives
	 * the station id and both coordinates but no name.
	 */
	private Intent getBackIntent() {
		Intent intent = new Intent();
		if (station != null) {
			intent.putExtra("KEY_STATION_ID", station.stationId);
			if (!TextUtils.isEmpty(stationName))
				intent.putExtra("KEY_STATION_NAME", stationName);
			intent.putExtra("KEY_STATION_LATITUDE", latitude);
			intent.putExtra("KEY_STATION_LONGITUDE", longitude);
		}
		return intent;
	}

	private void refreshInputArea() {
		// The name from the intent or a result wins over the station's own stationName; with
		// neither, the box is cleared.
		if (!TextUtils.isEmpty(stationName)) {
			single_select_station.setText(stationName);
		} else if (station != null) {
			single_select_station.setText(station.stationName);
		} else {
			single_select_station.setText(null);
		}
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	@Override
	protected void onDestroy() {
		// filterAdapter is set in onCreate, which comes before onDestroy, so it is not null here.
		filterAdapter.destory();
		super.onDestroy();
	}
}
