/*
 * Lists the user's favourite stations for the current metro and returns the tapped one to the
 * calling activity as a result. The list comes from a StationFilterAdapter built from the metro
 * and the saved favourites. When that adapter is empty, the list is hidden and the empty view is
 * shown. A tap puts the station id, an optional name and coordinates into the result intent, sets
 * RESULT_OK and closes the screen.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.CMSelectStationActivity.StationFilterAdapter;
import com.tc.cm.fragment.CMRightFragment;

public class CMFavoriteListActivity extends CMActivity {

    /**
     * Extra keys that callers read back from the result intent.
     */
    public static final String KEY_STATION_ID = "KEY_STATION_ID";
    public static final String KEY_STATION_NAME = "KEY_STATION_NAME";
    public static final String KEY_STATION_LATITUDE = "KEY_STATION_LATITUDE";
    public static final String KEY_STATION_LONGITUDE = "KEY_STATION_LONGITUDE";

    private StationFilterAdapter stationFilterAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favoritelist);
        getTCActionBar().enableImmersiveMode(false);
        ListView tc_simple_listview = (ListView) findViewById(R.id.favorite_listview);

        stationFilterAdapter = new StationFilterAdapter(getApplicationContext(), CMData.getInstance().getMetro(), CMRightFragment.getFavStaion(getApplicationContext()),null);
        stationFilterAdapter.setFilter(null);

        // The count is read after setFilter(null), so emptiness is judged on the adapter's state
        // after that call.
        if (stationFilterAdapter.getCount() == 0) {
            tc_simple_listview.setVisibility(View.GONE);
            findViewById(R.id.favorite_listview_empty).setVisibility(View.VISIBLE);
        } else {
            tc_simple_listview.setVisibility(View.VISIBLE);
            findViewById(R.id.favorite_listview_empty).setVisibility(View.GONE);
            tc_simple_listview.setAdapter(stationFilterAdapter);
            tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    StationFilterAdapter.FilterElement filterElement = (StationFilterAdapter.FilterElement) stationFilterAdapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra(KEY_STATION_ID, filterElement.station.stationId);
                    // The name extra is added only when non-empty, so callers must cope with it
                    // being absent. The id and coordinates are always added.
                    if (!TextUtils.isEmpty(filterElement.bdName))
                        intent.putExtra(KEY_STATION_NAME, filterElement.bdName);
                    intent.putExtra(KEY_STATION_LATITUDE, filterElement.bdLatitude);
                    intent.putExtra(KEY_STATION_LONGITUDE, filterElement.bdLongitude);
                    // Sends RESULT_OK with the extras; leaving by back instead gives the caller no
                    // such result.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onInitActionBar() {
        // Back-only action bar with the favourites title, plus the shared list background colour.
        getTCActionBar().setLeftJustBack();
        getTCActionBar().setTitle("收藏");
        setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
    }
}
