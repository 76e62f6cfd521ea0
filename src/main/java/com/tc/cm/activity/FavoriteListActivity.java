/*
 * Lists the user's favorite stations from MetroDatabase.HistoryTable and returns the tapped one to
 * the caller as an activity result. It reuses SelectStationActivity.StationAdapter over the
 * current metro map and shows an empty view when the adapter has no rows. On a tap it puts the
 * station's id, name, latitude and longitude into a RESULT_OK intent and finishes.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.cm.R;

import app.metro.AppState;
import app.metro.MetroDatabase;

public class FavoriteListActivity extends BaseActivity {
    public SelectStationActivity.StationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_favorite_list);

        View. OnClickListener goBackOrganizer = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				onBackPressed();
            }
        };
        // The back view goes through onBackPressed, so BaseActivity's push handling applies here
        // too.
        findViewById(R.id.view_select_station_back).setOnClickListener(goBackOrganizer);

        final ListView listView = findViewById(R.id.view_favorite_list);
        this.adapter = new SelectStationActivity.StationAdapter(this, AppState.getInstance().getMetroMap(),
                MetroDatabase.HistoryTable.loadAllFavorite(getApplicationContext()), false);
        // filter(null) runs before getCount(), so the empty check sees the adapter after
        // filtering.
        this.adapter.filter(null);
        if (this.adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SelectStationActivity.StationAdapter.ListItem item =
                            (SelectStationActivity.StationAdapter.ListItem) adapter.getItem(position);

                    Intent intent = new Intent();
                    intent.putExtra("KEY_STATION_ID", item.station.stationId);
                    // The name extra is left out when the item's name is empty, so callers get no
                    // KEY_STATION_NAME for such rows.
                    if (!TextUtils.isEmpty(item.name)) {
                        intent.putExtra("KEY_STATION_NAME", item.name);
                    }
                    intent.putExtra("KEY_STATION_LATITUDE", item.latitude);
                    intent.putExtra("KEY_STATION_LONGITUDE", item.longitude);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
