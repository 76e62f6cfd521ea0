/*
 * Shows and edits two saved stations, home and company, stored through MetroDatabase.SettingTable
 * and told apart by a boolean flag. Each row opens SingleStationSelectActivity with its current
 * record and a request code, 37 for home and 47 for company. onActivityResult replaces the
 * matching record from the returned extras, and refreshViews then reloads both records and redraws
 * the labels. The loaded records are kept in fields so that the pickers and the replacement step
 * act on what is currently shown.
 */
package com.tc.cm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.R;

import analytics.Analytics;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

public class SettingsActivity extends BaseActivity {
    public TextView homeText;
    public TextView companyText;
    /**
     * Last records read by refreshViews; null when nothing is stored for that kind.
     */
    public MetroDatabase.SettingRecord homeRecord;
    public MetroDatabase.SettingRecord companyRecord;

    /**
     * Needs homeText and companyText assigned first, which is why onCreate calls it only after
     * finding them. A record with an empty stored name falls back to the name of the station with
     * that id in the current map, and an absent record clears the label.
     */
    public final void refreshViews() {
        homeRecord = loadHome(this);
        MetroMap map = AppState.getInstance().getMetroMap();
        if (homeRecord == null) {
            homeText.setText(null);
        } else {
            if (TextUtils.isEmpty(homeRecord.stationName)) {
                homeText.setText(map.stations.get(homeRecord.stationId).stationName);
            } else {
                homeText.setText(homeRecord.stationName);
            }
        }
        companyRecord = loadCompany(this);
        if (companyRecord == null) {
            companyText.setText(null);
        } else {
            if (TextUtils.isEmpty(companyRecord.stationName)) {
                companyText.setText(map.stations.get(companyRecord.stationId).stationName);
            } else {
                companyText.setText(companyRecord.stationName);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without data every extra takes its default, so the station id is 0 and nothing is saved
        // below.
        int selectStationId = data != null ? data.getIntExtra("KEY_STATION_ID", 0) : 0;
        String name = data != null ? data.getStringExtra("KEY_STATION_NAME") : "";
        double latitude = data != null ? data.getDoubleExtra("KEY_STATION_LATITUDE", 0) : 0;
        double longitude = data != null ? data.getDoubleExtra("KEY_STATION_LONGITUDE", 0) : 0;
        // resultCode is not checked: the old record is deleted for any result, and a new one is
        // saved whenever a non-zero id came back. Example: backing out of the untouched picker
        // returns the original station, which is deleted and saved again. Backing out after
        // editing the search text returns no id, so the setting is cleared.
        if (requestCode == 37) { // 家
            if (homeRecord != null) {
                MetroDatabase.SettingTable.delete(this, homeRecord.recordId);
            }
            if (selectStationId != 0) {
                saveHome(this, selectStationId, latitude, longitude, name);
            }
        } else if (requestCode == 47) { // 公司
            if (companyRecord != null) {
                MetroDatabase.SettingTable.delete(this, companyRecord.recordId);
            }
            if (selectStationId != 0) {
                saveCompany(this, selectStationId, latitude, longitude, name);
            }
        }
        // Reloads from the table so that the record fields match what was just written or deleted.
        refreshViews();
    }

    /**
     * true selects the home record in SettingTable and false the company one. These helpers are
     * static and need only a Context.
     */
    public static MetroDatabase.SettingRecord loadHome(Context context) {
        return MetroDatabase.SettingTable.load(context, true);
    }

    public static MetroDatabase.SettingRecord loadCompany(Context context) {
        return MetroDatabase.SettingTable.load(context, false);
    }

    public static void saveHome(Context context, int stationId, double stationLatitude, double stationLongitude, String stationName) {
        MetroDatabase.SettingTable.save(context, true, stationId, stationLatitude, stationLongitude, stationName);
    }

    public static void saveCompany(Context context, int stationId, double stationLatitude, double stationLongitude,
                                      String stationName) {
        MetroDatabase.SettingTable.save(context, false, stationId, stationLatitude, stationLongitude, stationName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.help_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.config_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, SingleStationSelectActivity.class);
                // Passing the current record lets the picker start from it and hand it back
                // unchanged when the user presses back.
                if (homeRecord != null) {
                    intent.putExtra("KEY_STATION_ID", homeRecord.stationId);
                    intent.putExtra("KEY_STATION_LATITUDE", homeRecord.stationLatitude);
                    intent.putExtra("KEY_STATION_LONGITUDE", homeRecord.stationLongitude);
                    intent.putExtra("KEY_STATION_NAME", homeRecord.stationName);
                }
                startActivityForResult(intent, 37);
            }
        });
        findViewById(R.id.config_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, SingleStationSelectActivity.class);
                if (companyRecord != null) {
                    intent.putExtra("KEY_STATION_ID", companyRecord.stationId);
                    intent.putExtra("KEY_STATION_LATITUDE", companyRecord.stationLatitude);
                    intent.putExtra("KEY_STATION_LONGITUDE", companyRecord.stationLongitude);
                    intent.putExtra("KEY_STATION_NAME", companyRecord.stationName);
                }
                startActivityForResult(intent, 47);
            }
        });
        // Must come before refreshViews, which writes into these views.
        homeText = (TextView) findViewById(R.id.config_1_txt);
        companyText = (TextView) findViewById(R.id.config_2_txt);
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen(this, "设置屏幕");
    }
}
