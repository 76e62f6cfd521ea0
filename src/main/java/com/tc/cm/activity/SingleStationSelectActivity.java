/*
 * Lets the user pick one station and returns its id, an optional name and coordinates as result
 * extras. The selection starts from the launching intent. A list tap or a pick from
 * FavoriteListActivity replaces it, and any edit to the search box clears it and refilters the
 * adapter. Each exit path builds its result with buildResultIntent, so the caller gets the same
 * keys whether the user picks a station, uses a favorite or goes back.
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

import com.tc.cm.R;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

public class SingleStationSelectActivity extends BaseActivity {
    public View clearButton;
    public EditText searchEdit;
    public ListView listView;
    public SelectStationActivity.StationAdapter stationAdapter;
    public MetroMap metroMap;
    /**
     * Current selection. stationName, startLatitude and startLongitude belong with it and are set
     * or reset together.
     */
    public MetroMap.Station selectedStation;
    public String stationName;
    public double startLatitude;
    public double startLongitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_station_select);
        metroMap = AppState.getInstance().getMetroMap();
        // Missing extras make this look up id 0 and leave the name null and both coordinates 0.
        selectedStation = metroMap.stations.get(getIntent().getIntExtra("KEY_STATION_ID", 0));
        stationName = getIntent().getStringExtra("KEY_STATION_NAME");
        startLatitude = getIntent().getDoubleExtra("KEY_STATION_LATITUDE", 0);
        startLongitude = getIntent().getDoubleExtra("KEY_STATION_LONGITUDE", 0);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        clearButton = findViewById(R.id.search_clear);
        findViewById(R.id.favorite_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FavoriteListActivity.class);
                startActivityForResult(intent, 7);
            }
        });
        // Runs before the TextWatcher is added, so filling in the starting name does not trigger
        // afterTextChanged and wipe the starting selection.
        updateSearchText();
        listView = (ListView) findViewById(R.id.station_list);
        stationAdapter = new SelectStationActivity.StationAdapter(this, metroMap, MetroDatabase.HistoryTable.loadAllHistory(getApplicationContext()), Boolean.TRUE);
        listView.setAdapter(stationAdapter);
        // A null filter lists everything, even when the box already holds a station name.
        stationAdapter.filter(null);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the text drops the selection, so pressing back afterwards returns
                // an intent without a station id.
                selectedStation = null;
                stationName = null;
                startLatitude = startLongitude = 0;
                stationAdapter.filter(editable.toString().trim());
                clearButton.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                SelectStationActivity.StationAdapter.ListItem item = (SelectStationActivity.StationAdapter.ListItem) stationAdapter.getItem(i);
                selectedStation = item.station;
                // An empty item name becomes null, so buildResultIntent omits the name extra and
                // SettingsActivity shows the map's name for the id instead.
                stationName = TextUtils.isEmpty(item.name) ? null : item.name;
                startLatitude = item.latitude;
                startLongitude = item.longitude;
                Intent intent = buildResultIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * A custom name takes precedence over the station's own name.
     */
    private void updateSearchText() {
        if (!TextUtils.isEmpty(stationName)) {
            searchEdit.setText(stationName);
        } else if (selectedStation != null) {
            searchEdit.setText(selectedStation.stationName);
        } else {
            searchEdit.setText(null);
        }
    }

    /**
     * Returns an empty intent when nothing is selected, so the caller reads id 0. The name extra
     * is only added when it is non-empty.
     */
    public final Intent buildResultIntent() {
        Intent intent = new Intent();
        if (selectedStation != null) {
            intent.putExtra("KEY_STATION_ID", selectedStation.stationId);
            if (!TextUtils.isEmpty(stationName)) {
                intent.putExtra("KEY_STATION_NAME", stationName);
            }
            intent.putExtra("KEY_STATION_LATITUDE", startLatitude);
            intent.putExtra("KEY_STATION_LONGITUDE", startLongitude);
        }
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty favorites result leaves this screen open with its selection
        // unchanged. A pick finishes at once with RESULT_OK.
        if (requestCode == 7 && resultCode == RESULT_OK && data != null) {
            selectedStation = metroMap.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
            stationName = data.getStringExtra("KEY_STATION_NAME");
            startLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
            startLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
            setResult(RESULT_OK, buildResultIntent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The current selection is returned even on back, marked RESULT_CANCELED; SettingsActivity
        // reads the extras regardless of that code.
        setResult(RESULT_CANCELED, buildResultIntent());
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        stationAdapter.destroySearches();
        super.onDestroy();
    }
}
