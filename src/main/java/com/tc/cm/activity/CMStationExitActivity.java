/*
 * Shows one metro station's exits in two switchable views: an exit image read from the metro data
 * directory, and a Baidu map centred on the station. Below them it lists every exit with the names
 * of its points of interest. The station comes from the shared CMData metro, using the intent's
 * KEY_STATION_ID. A locate button starts a Baidu LocationClient whose listener shows the user on
 * the map only if the fix falls inside the metro's city, then stops the client. The bottom bar and
 * the report button both open CMStationReportActivity for the same station.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Poi;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMData.Metro.Station.Exit;
import com.tc.cm.R;

public class CMStationExitActivity extends CMActivity implements OnClickListener {

    private Metro metro;
    private Station station;

    private TextView layout_station_exit_title_info;

    private View exit_offline_map;
    private View exit_online_map;
    private MapView exit_bmapview;
    private BaiduMap baiduMap;

    private View exit_locate;
    /**
     * Set when a location request starts and cleared by the listener after its first callback, so
     * repeated taps on the locate button don't start the client or register the listener again
     * while a request is pending.
     */
    private boolean isLocating;
    /**
     * Created on the first locate tap and reused afterwards; cancelLocate stops it after every fix
     * and again in onDestroy.
     */
    private LocationClient locationClient;
    /**
     * Built once and reused; the same instance is registered on each request and unregistered in
     * cancelLocate.
     */
    private BDLocationListener locationListener;
    
    /**
     * Kept in a field so onDestroy can recycle it.
     */
    private Bitmap exitBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_exit);
        getTCActionBar().enableImmersiveMode(false);
        // The dialog only warns: the rest of the screen is still built, because the exit image and
        // exit list do not need the network.
        if (!TCUtil.isNetAvailable(cmApplication)) {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
                    .setPositiveButton("朕知道了", null).show();
        }

        metro = CMData.getInstance().getMetro();
        // The intent must carry a station id that exists in metro.stations; every later step reads
        // this station.
        station = metro.stations.get(getIntent().getIntExtra("KEY_STATION_ID", -1));

        View titleMidView = getLayoutInflater().inflate(R.layout.layout_station_exit_title, null);
        TextView layout_station_exit_title_name = (TextView) titleMidView.findViewById(R.id.layout_station_exit_title_name);
        layout_station_exit_title_name.setText(station.stationName);
        layout_station_exit_title_info = (TextView) titleMidView.findViewById(R.id.layout_station_exit_title_info);
        getTCActionBar().setMidAction(titleMidView);

        exit_offline_map = findViewById(R.id.exit_offline_map);
        exit_online_map = findViewById(R.id.exit_online_map);

        ImageView exit_img = (ImageView) findViewById(R.id.exit_img);
        // The image path is <metroRoot>/exits/<stationId>.jpg, with the screen width passed as
        // both size arguments. Setting the view height to the same width makes the image area
        // square.
        exitBitmap = TCUtil.getBitmap(metro.getMetroRoot() + "/exits/" + station.stationId + ".jpg",CMApplication.screenWidth,CMApplication.screenWidth);
        exit_img.getLayoutParams().height = CMApplication.screenWidth;
        exit_img.setImageBitmap(exitBitmap);

        exit_bmapview = (MapView) findViewById(R.id.exit_bmapview);
        // Removes the MapView's child at index 2, so the MapView must have at least three children
        // at this point.
        exit_bmapview.removeViewAt(2);
        

        baiduMap = exit_bmapview.getMap();
        // Centring waits for the map-loaded callback so the animation runs once the map can apply
        // it; zoom 19 is a close street-level view of the station's Baidu coordinates.
        baiduMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                        station.stationBaiduLat, station.stationBaiduLong), 19));
            }
        });

        LinearLayout exit_info_layout = (LinearLayout) findViewById(R.id.exit_info_layout);

        // Each exit becomes a vertical block: a bold, black name with the exit suffix appended,
        // then a grey line of its POI names.
        for (Exit exit : station.exits) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView nameTextView = new TextView(this);
            nameTextView.getPaint().setFakeBoldText(true);
            nameTextView.setTextColor(Color.BLACK);
            nameTextView.setTextSize(16);
            nameTextView.setText(exit.exitName + "出口");
            linearLayout.addView(nameTextView);

            TextView poisTextView = new TextView(this);
            poisTextView.setTextColor(Color.parseColor("#76756E"));
            poisTextView.setTextSize(16);

            
            // Join POI names with "、" and drop the trailing separator
            StringBuilder stringBuilder = new StringBuilder();
            for (Poi poi : exit.pois) {
                stringBuilder.append(poi.poiName + "、");
            }

            // An exit with no POIs leaves the builder empty, and deleteCharAt(-1) would throw.
            // Each separator is a single character, so removing the last character drops exactly
            // one: "A、B、" becomes "A、B".
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            poisTextView.setText(stringBuilder.toString());
            linearLayout.addView(poisTextView);

            exit_info_layout.addView(linearLayout);

            linearLayout.setPadding(dp2px(15), dp2px(10), 0, 0);
        }

        View exit_bottom = findViewById(R.id.exit_bottom);
        // The bottom bar is measured by hand because it has not been laid out yet. The list's
        // bottom padding is set to the bar's height plus 10dp, leaving that much room below the
        // last exit.
        TCUtil.measureView(exit_bottom);
        exit_info_layout.setPadding(0, 0, 0, exit_bottom.getMeasuredHeight() + dp2px(10));

        exit_bottom.setOnClickListener(this);
        findViewById(R.id.exit_report).setOnClickListener(this);
        exit_locate = findViewById(R.id.exit_locate);
        exit_locate.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled first. Location updates are stopped before the map is torn down,
        // and the MapView's onDestroy must be forwarded for the SDK to release it.
        if (exitBitmap != null) {
            exitBitmap.recycle();
        }   
        cancelLocate();
        exit_bmapview.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onInitActionBar() {
        getTCActionBar().setLeftJustBack();
        getTCActionBar().setRightAction(R.drawable.cm_action_bar_online_map, R.color.tc_action_bar_btn_bg_red,new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The online map's visibility decides which way to toggle; the button icon and
                // title text then switch to match the view now shown.
                if (exit_online_map.getVisibility() == View.GONE) {
                    exit_offline_map.setVisibility(View.GONE);
                    exit_online_map.setVisibility(View.VISIBLE);
                    getTCActionBar().tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_offline_map);
                    layout_station_exit_title_info.setText(R.string.cm_online_exit_map);
                    // Re-centres only once the map has a projection; before that, the map-loaded
                    // callback in onCreate does the centring.
                    if(!(baiduMap.getProjection()==null)){
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                            station.stationBaiduLat, station.stationBaiduLong), 19));
                    }
                } else {
                    exit_offline_map.setVisibility(View.VISIBLE);
                    exit_online_map.setVisibility(View.GONE);
                    getTCActionBar().tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_online_map);
                    layout_station_exit_title_info.setText(R.string.cm_offline_exit_map);
                }
            }
        });
    }

  

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.exit_locate:
            // The button's selected state marks a request in progress; the listener clears it on
            // failure or when the fix is outside the city.
            Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
            exit_locate.setSelected(true);
            if (!isLocating) {
                isLocating = true;
                if (locationClient == null) {
                    locationClient = new LocationClient(this);
                }
                // Options are rebuilt on every request: high accuracy, bd09ll coordinates (the
                // same system as the station's Baidu coordinates), a 5000 ms scan span, and
                // address lookup so that getCity can return a name.
                LocationClientOption option = new LocationClientOption();

                option.setLocationMode(LocationMode.Hight_Accuracy);
                option.setCoorType("bd09ll");
                option.setScanSpan(5000);
                option.setIsNeedAddress(true);
                locationClient.setLocOption(option);
                locationClient.start();

                if (locationListener == null) {
                    locationListener = new BDLocationListener() {

                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // A null location, or either coordinate equal to Double.MIN_VALUE, is
                            // treated as a failed fix.
                            if (location == null||location.getLatitude() == Double.MIN_VALUE||location.getLongitude() == Double.MIN_VALUE) {
                                exit_locate.setSelected(false);
                                Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                            }else{
                            // Only a fix inside this metro's city is drawn, as a my-location
                            // marker with the fix radius as accuracy and a fixed direction of 100,
                            // and the map zooms to it at level 18.
                            if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
                                baiduMap.setMyLocationEnabled(true);
                                MyLocationData locData = new MyLocationData.Builder()
                                        .accuracy(location.getRadius())
                                        .direction(100).latitude(location.getLatitude())
                                        .longitude(location.getLongitude()).build();
                                baiduMap.setMyLocationData(locData);
                                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                                        new LatLng(location.getLatitude(), location.getLongitude()), 18));
                            } else {
                                // For a fix outside the city, a dialog names the detected city
                                // when it is known; otherwise the generic failure toast is shown.
                                if (TextUtils.isEmpty(location.getCity())) {
                                    Toast.makeText(cmApplication, "定位失败，请重试", Toast.LENGTH_SHORT).show();
                                } else {
                                    new AlertDialog.Builder(CMStationExitActivity.this).setTitle("提示")
                                            .setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity())).setPositiveButton(android.R.string.ok, null).show();
                                }
                                exit_locate.setSelected(false);
                            }
                            // The tracking event fires for every fix that has coordinates, whether
                            // it is inside or outside the city.
                            TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
                            }
                            // Every callback path stops the client and clears isLocating, so each
                            // tap produces a single result even though the scan span asks for
                            // repeated fixes.
                            cancelLocate();
                            isLocating = false;
                        }

                        @Override
                        public void onConnectHotSpotMessage(String message, int connectType) {
                        }
                    };
                }
                // Hides any earlier marker until the new fix arrives. The listener is registered
                // after start(), and then one location is requested.
                baiduMap.setMyLocationEnabled(false);
                locationClient.registerLocationListener(locationListener);
                locationClient.requestLocation();
            }
            break;
        case R.id.exit_bottom:
        case R.id.exit_report:
            // Both views open the report screen, passing stationId under the same key this
            // activity reads.
            startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class).putExtra(
                    "KEY_STATION_ID", station.stationId));
            break;

        default:
            break;
        }
    }

    /**
     * Does nothing before the first locate tap. After that, it unregisters the listener and stops
     * the client; it runs after every fix and in onDestroy.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null){
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
    }
}
