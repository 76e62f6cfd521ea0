/*
 * Plans one route between two coordinates passed as intent extras and draws it on a Baidu map.
 * onCreate reads the four doubles and sets up a RoutePlanSearch whose listener draws the first
 * returned route line as an overlay. It also registers a map-loaded callback. Only once the map
 * has loaded does that callback start a search: transit when the points are more than 1000 apart
 * by TCUtil.getDistance, walking otherwise. Driving, biking, indoor and mass-transit results are
 * ignored, and onDestroy releases both the search and the map view.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;

public class CMBaiduNaviMapActivity extends CMActivity {
    /**
     * These are intent extra keys for the start and end coordinates.
     */
    public static final String KEY_START_LATITUDE = "KEY_START_LATITUDE";
    public static final String KEY_START_LONGITUDE = "KEY_START_LONGITUDE";
    public static final String KEY_END_LATITUDE = "KEY_END_LATITUDE";
    public static final String KEY_END_LONGITUDE = "KEY_END_LONGITUDE";


    private MapView cm_baidu_navi_bmapview;
    private BaiduMap baiduMap;
    /**
     * Created in onCreate and destroyed in onDestroy. Its listener receives the results of the
     * search started from onMapLoaded.
     */
    private RoutePlanSearch routePlanSearch;

    private double startLatitude;
    private double startLongitude;
    private double endLatitude;
    private double endLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面布局
        this.setContentView(R.layout.activity_baidu_navi);
        getTCActionBar().enableImmersiveMode(false);

        // This check only warns. The rest of setup still runs without a network.
        if (!TCUtil.isNetAvailable(cmApplication)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
                    .setPositiveButton("朕知道了", null).show();
        }

        cm_baidu_navi_bmapview = (MapView) findViewById(R.id.cm_baidu_navi_bmapview);
        // 去掉地图自带的第三个子视图
        cm_baidu_navi_bmapview.removeViewAt(2);
        baiduMap = cm_baidu_navi_bmapview.getMap();

        // A missing extra reads as 0, so an absent coordinate plans to or from latitude 0,
        // longitude 0.
        startLatitude = getIntent().getDoubleExtra(KEY_START_LATITUDE, 0);
        startLongitude = getIntent().getDoubleExtra(KEY_START_LONGITUDE, 0);
        endLatitude = getIntent().getDoubleExtra(KEY_END_LATITUDE, 0);
        endLongitude = getIntent().getDoubleExtra(KEY_END_LONGITUDE, 0);

        routePlanSearch = RoutePlanSearch.newInstance();
        routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
                // A null result or any error code draws nothing. Otherwise only the first route
                // line is used, and the overlay is also made the map's marker click listener so
                // taps on its markers reach it. zoomToSpan then fits the view to the route.
                if (walkingRouteResult != null && walkingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                    WalkingRouteOverlay walkingRouteOverlay = new WalkingRouteOverlay(baiduMap);
                    baiduMap.setOnMarkerClickListener(walkingRouteOverlay);
                    walkingRouteOverlay.setData(walkingRouteResult.getRouteLines().get(0));
                    walkingRouteOverlay.addToMap();
                    walkingRouteOverlay.zoomToSpan();
                }
            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
                // Handled the same way as the walking case, but for transit results.
                if (transitRouteResult != null && transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                    TransitRouteOverlay transitRouteOverlay = new TransitRouteOverlay(baiduMap);
                    baiduMap.setOnMarkerClickListener(transitRouteOverlay);
                    transitRouteOverlay.setData(transitRouteResult.getRouteLines().get(0));
                    transitRouteOverlay.addToMap();
                    transitRouteOverlay.zoomToSpan();
                }
            }

            // Only walking and transit searches are ever issued here, so these callbacks stay
            // empty.
            @Override
            public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {
            }

            @Override
            public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            }

            @Override
            public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {
            }

            @Override
            public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {
            }
        });


        // The search is deferred until the map has loaded, so the overlay and zoomToSpan act on a
        // ready map.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                PlanNode startNode = PlanNode.withLocation(new LatLng(startLatitude, startLongitude));
                PlanNode endNode = PlanNode.withLocation(new LatLng(endLatitude, endLongitude));
                // For example, points 1500 apart get a transit search and points 800 apart a
                // walking one. A distance of exactly 1000 also walks.
                if (TCUtil.getDistance(startLatitude, startLongitude, endLatitude, endLongitude) > 1000) {
                    // The transit search is limited to the current metro's city name and uses the
                    // EBUS_NO_SUBWAY policy.
                    routePlanSearch.transitSearch(new TransitRoutePlanOption()
                            .from(startNode)
                            .to(endNode)
                            .city(CMData.getInstance().getMetro().cityName)
                            .policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
                } else {
                    routePlanSearch.walkingSearch(new WalkingRoutePlanOption()
                            .from(startNode)
                            .to(endNode));
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The search is destroyed first, then the map view, both before the superclass teardown.
        routePlanSearch.destroy();
        cm_baidu_navi_bmapview.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onInitActionBar() {
        // No title is set, so only the back button shows.
        getTCActionBar().setLeftJustBack();
    }
}
