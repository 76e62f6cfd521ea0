/*
 * Shows a Baidu map route between two coordinates passed in the launching intent and offers
 * hand-off to Amap or Baidu Maps for navigation, with an optional banner ad. onCreate reads the
 * coordinates, registers a route-search listener and, once the map has loaded, runs either a
 * transit or a walking search depending on the distance. The chosen mode is kept in walkingMode
 * and later decides which external navigation is requested. The navigation and station-switch
 * controls are wired only for maps inside China, and the map view and route search are released in
 * onDestroy.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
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
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.List;

import analytics.Analytics;

import app.metro.AppState;
import app.metro.MetroMap;

/**
 * 百度地图规划路线界面
 */
public class BaiduNaviMapActivity extends BaseActivity {
    /**
     * Map widget from the layout; its onPause, onResume and onDestroy must be forwarded from the
     * matching activity callbacks below.
     */
    private MapView mapView;

    /**
     * Map controller taken from mapView; route overlays are drawn on it and it receives the marker
     * click listener.
     */
    private BaiduMap baiduMap;

    /**
     * Route search created in onCreate and destroyed in onDestroy; its listener draws whichever
     * walking or transit result arrives.
     */
    private RoutePlanSearch routePlanSearch;

    /**
     * Set to true only when the walking search is started in onMapLoaded, not when its result
     * arrives; until the map has loaded it stays false, so a navigation tap before then is treated
     * as transit.
     */
    private boolean walkingMode = false;

    /**
     * Holder for the banner ad; it is assigned near the end of onCreate, before loadBannerAd runs,
     * and is shown or hidden by the ad callbacks.
     */
    private FrameLayout adContainer;
    /**
     * Last loaded banner ad, kept so onDestroy can destroy it.
     */
    private TTNativeExpressAd bannerAd;

    /**
     * Sizes the banner to the full screen width with a 6.4:1 ratio, e.g. a 1080 px wide display
     * gives 1080 / 6.4 = 168.75, rounded to 169 px high.
     */
    private FrameLayout.LayoutParams createAdLayoutParams() {
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        int widthPixels = outPoint.x;
        int heightPixels = Math.round(widthPixels * 1.0f / 6.4f);

        return new FrameLayout.LayoutParams(widthPixels, heightPixels);
    }

    /**
     * Requests one banner express ad and, once it renders, puts its view in adContainer; any error
     * or render failure hides the container instead.
     */
    private void loadBannerAd() {
        // Clears any earlier ad view so repeated loads do not stack views in the container.
        adContainer.removeAllViews();

        String adPositionId = "YOUR_CSJ_CODE_ID";

        // Loader for the ad request; the permission request below runs before the ad request is
        // sent.
        TTAdNative adNativeLoader = TTAdSdk.getAdManager().createAdNative(this);
        //按需申请部分权限
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this);

        // The accepted ad size is given in dp, so the pixel layout size is converted with
        // TCUtil.px2dp.
        FrameLayout.LayoutParams layoutParams = createAdLayoutParams();
        float expressViewWidth = TCUtil.px2dp(this, layoutParams.width);
        float expressViewHeight = TCUtil.px2dp(this, layoutParams.height);

        //创建广告请求AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(adPositionId) //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求1条广告
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight) //期望模板广告view的size
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();

        //请求Banner模板广告
        adNativeLoader.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            // A load failure empties and hides the container so no blank strip remains.
            @Override
            public void onError(int code, String message) {
                Log.i("AD_CHINAMETRO", "CSJ:onError(" + RouteActivity.class.getSimpleName() + "), error code: " + code + ", error msg: " + message);
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }

            // Only the first ad of the list is used, matching the request for a single ad.
            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i("AD_CHINAMETRO", "CSJ:onNativeExpressAdLoad(" + RouteActivity.class.getSimpleName() + ")");
                // With no ads the method returns without changing the container's visibility.
                if (ads == null || ads.size() == 0) {
                    return;
                }

                adContainer.setVisibility(View.VISIBLE);

                bannerAd = ads.get(0);
                // Start time for the render callbacks, which log how many milliseconds rendering
                // took.
                final long startTime = System.currentTimeMillis();
                bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    // A failed render hides the container but keeps bannerAd, so onDestroy still
                    // destroys it.
                    @Override
                    public void onRenderFail(View view, String msg, int errorCode) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderFail, error code: " + errorCode + ", error msg: " + msg + ", " + (System.currentTimeMillis() - startTime));

                        adContainer.setVisibility(View.GONE);
                    }

                    // Replaces the container's content with the rendered ad view.
                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderSuccess : " + (System.currentTimeMillis() - startTime));

                        adContainer.removeAllViews();
                        adContainer.addView(view);
                    }
                });
                //设置dislike弹窗
                bannerAd.setDislikeCallback(BaiduNaviMapActivity.this, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    // Any dislike choice removes the ad view; the enforce flag only adds a log
                    // line and an analytics event.
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        adContainer.removeAllViews();
                        if (enforce) {
                            Log.i("AD_CHINAMETRO", "CSJ:Dislike:onSelected 穿山甲sdk强制将view关闭了");
                            Analytics.logEvent(BaiduNaviMapActivity.this, "CSJ_AD_StationBanner", "dislikeSelected");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("AD_CHINAMETRO", "CSJ:Dislike:onCancel");
                    }
                });
                // Starts rendering; the interaction listener set above must already be in place to
                // receive the render result.
                bannerAd.render();
            }
        });

    }

    /**
     * Start and end coordinates, read once in onCreate from intent extras; a missing extra gives
     * 0.
     */
    private double startLat;

    private double startLng;

    private double endLat;

    private double endLng;

    /**
     * Builds the screen in a fixed order: network warning, map set-up, route search and its
     * trigger, navigation controls, then the ad. The later steps depend on mapView, baiduMap and
     * routePlanSearch being set first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_navimap);

        // Without a network only a dialog is shown; the screen still loads and the searches still
        // run.
        if (!TCUtil.isNetAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
                    .setPositiveButton("朕知道了", null)
                    .show();
        }


        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mapView = (MapView) findViewById(R.id.bmapView);
        // Removes the map view's child at index 2 before the map controller is taken.
        mapView.removeViewAt(2);
        baiduMap = mapView.getMap();

        // 起点、终点经纬度
        startLat = getIntent().getDoubleExtra("KEY_START_LATITUDE", 0);
        startLng = getIntent().getDoubleExtra("KEY_START_LONGITUDE", 0);
        endLat = getIntent().getDoubleExtra("KEY_END_LATITUDE", 0);
        endLng = getIntent().getDoubleExtra("KEY_END_LONGITUDE", 0);

        // The listener has to be registered before any search starts, because the searches only
        // run later in onMapLoaded.
        routePlanSearch = RoutePlanSearch.newInstance();

        routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            // A null or failed result returns early, leaving the map without a route; otherwise
            // the first route line is drawn and the view is zoomed to fit it.
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
                if (walkingRouteResult == null || walkingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }

                // Made the marker click listener so taps on route markers go to the overlay.
                WalkingRouteOverlay overlay = new WalkingRouteOverlay(baiduMap);
                baiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(walkingRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }

            // Handles transit results the same way as walking ones: the first route line is drawn,
            // and null or errors are ignored.
            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
                if (transitRouteResult == null || transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }

                TransitRouteOverlay overlay = new TransitRouteOverlay(baiduMap);
                baiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(transitRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }

            // Only the walking and transit searches are ever started here, so the other result
            // types are left empty.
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

        // The search waits for the map to load so that zoomToSpan in the result handlers has a
        // laid-out map to fit.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                PlanNode startNode = PlanNode.withLocation(new LatLng(startLat, startLng));
                PlanNode endNode = PlanNode.withLocation(new LatLng(endLat, endLng));

                // A distance above 1000, as returned by TCUtil.getDistance, picks a transit search
                // in the metro map's city with the EBUS_NO_SUBWAY policy; anything else, including
                // equal points, picks walking.
                if (TCUtil.getDistance(startLat, startLng, endLat, endLng) > 1000) {
                    // 公交
                    routePlanSearch.transitSearch(
                            new TransitRoutePlanOption()
                                    .from(startNode)
                                    .to(endNode)
                                    .city(AppState.getInstance().getMetroMap().cityName)
                                    .policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY)
                    );

                } else {
                    // 步行
                    routePlanSearch.walkingSearch(
                            new WalkingRoutePlanOption()
                                    .from(startNode)
                                    .to(endNode)
                    );
                    // Recorded here so the navigation buttons later request the same mode as the
                    // search.
                    walkingMode = true;
                }
            }
        });


        // 导航
        if (!AppState.getInstance().getMetroMap().outsideChina) {
            // A station id of 0 means no station was passed, and the station-specific controls are
            // skipped.
            int stationId = getIntent().getIntExtra("KEY_INT_STATION_ID", 0);
            boolean isLoc = getIntent().getBooleanExtra("KEY_BOOLEAN_IS_LOC", false);

            // 根据起点是否为定位位置切换显示
            findViewById(R.id.ll_loc).setVisibility(isLoc ? View.VISIBLE : View.GONE);
            // ll_loc and stub are shown in turn: ll_loc when the start is the current location,
            // stub otherwise.
            findViewById(R.id.stub).setVisibility(isLoc ? View.GONE : View.VISIBLE);
            if (stationId != 0) {
                // The lookup may give null, in which case the station name labels and switch
                // button stay unset.
                final MetroMap.Station station = AppState.getInstance().getMetroMap().stations.get(stationId);

                if (station != null) {
                    // Switching makes this station the route start, broadcasts event 118 to the
                    // rest of the app and closes this screen.
                    findViewById(R.id.iv_switch_station).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppState.getInstance().routeQuery.setStart(station, null, 0, 0);
                            sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 118));
                            finish();
                        }
                    });

                    ((TextView) findViewById(R.id.tv_top_station_name)).setText(station.stationName);
                    ((TextView) findViewById(R.id.tv_dest_station)).setText(station.stationName);
                }
            }

            // One listener is shared by the text and icon navigation controls; each tap builds a
            // new bottom sheet offering Amap or Baidu Maps.
            View.OnClickListener navigationListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent(BaiduNaviMapActivity.this, "地图导航", "点击");
                    BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(BaiduNaviMapActivity.this);
                    View bottomView = getLayoutInflater().inflate(R.layout.navigation_bottom_sheet_layout, null);
                    // The end point is converted before it is passed to Amap: fixed offsets are
                    // subtracted, the result is taken in polar form, small sine and cosine
                    // corrections are applied, and it is converted back to x (longitude) and y
                    // (latitude).
                    bottomView.findViewById(R.id.tv_gaode).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            double x = getEndLng() - 0.0065;
                            double y = getEndLat() - 0.0060;
                            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI);
                            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI);
                            double tx = z * Math.cos(theta);
                            double ty = z * Math.sin(theta);
                            try {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.setPackage("com.autonavi.minimap");
                                // The URI parameter t is 2 in walking mode and 1 otherwise.
                                intent.setData(Uri.parse("amapuri://route/plan/?sourceApplication=chinametro&dlat=" + ty + "&dlon=" + tx + "&t=" + (isWalkingMode() ? 2 : 1)));
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {

                                double x1 = getStartLng() - 0.0065;
                                double y1 = getStartLat() - 0.0060;
                                double z1 = Math.sqrt(x1 * x1 + y1 * y1) - 0.00002 * Math.sin(y1 * Math.PI);
                                double theta1 = Math.atan2(y1, x1) - 0.000003 * Math.cos(x1 * Math.PI);
                                double tx1 = z1 * Math.cos(theta1);
                                double ty1 = z1 * Math.sin(theta1);

                                Toast.makeText(BaiduNaviMapActivity.this, "您未安装高德地图", Toast.LENGTH_LONG).show();
                                Uri uri = Uri.parse("https://ditu.amap.com/dir?" +
                                        "from%5Blnglat%5D="
                                        + tx1 + "%2C" + ty1 + "&to%5Blnglat%5D="
                                        + tx + "%2C" + ty + "&type=walk&policy=0&dateTime=now");
                                Intent t = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(t);
                            }

                            // These run whichever branch was taken, so the Amap toast and event
                            // also follow the web fallback.
                            Toast.makeText(BaiduNaviMapActivity.this, "正在跳转高德导航", Toast.LENGTH_LONG).show();
                            Analytics.logEvent(BaiduNaviMapActivity.this, "地图导航", "跳转高德导航");
                            mBottomSheetDialog.dismiss();
                        }
                    });

                    // Opens Baidu Maps with the unconverted coordinates, either as walking
                    // navigation or as a transit route plan, matching walkingMode.
                    bottomView.findViewById(R.id.tv_baidu).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LatLng start = new LatLng(getStartLat(), getStartLng());
                            LatLng end = new LatLng(getEndLat(), getEndLng());
                            if (isWalkingMode()) {
                                NaviParaOption option = new NaviParaOption()
                                        .startPoint(start)
                                        .endPoint(end);
                                try {
                                    BaiduMapNavigation.openBaiduMapWalkNavi(option, BaiduNaviMapActivity.this);
                                } catch (BaiduMapAppNotSupportNaviException e) {
                                    // An unsupported Baidu Maps app is only logged; the toast and
                                    // analytics below still run.
                                    e.printStackTrace();

                                }
                                // Called after the walk navigation attempt whether or not it
                                // threw.
                                BaiduMapNavigation.finish(BaiduNaviMapActivity.this);
                            } else {
                                // Transit planning needs the city name and uses the bus_no_subway
                                // strategy, the same choice as the on-screen transit search.
                                RouteParaOption option = new RouteParaOption()
                                        .startPoint(start)
                                        .endPoint(end)
                                        .cityName(AppState.getInstance().getMetroMap().cityName)
                                        .busStrategyType(RouteParaOption.EBusStrategyType.bus_no_subway);
                                try {
                                    BaiduMapRoutePlan.openBaiduMapTransitRoute(option, BaiduNaviMapActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                BaiduMapRoutePlan.finish(BaiduNaviMapActivity.this);
                            }
                            Toast.makeText(BaiduNaviMapActivity.this, "正在跳转百度导航", Toast.LENGTH_LONG).show();
                            Analytics.logEvent(BaiduNaviMapActivity.this, "地图导航", "跳转百度导航");
                            mBottomSheetDialog.dismiss();
                        }
                    });

                    mBottomSheetDialog.setContentView(bottomView);
                    mBottomSheetDialog.show();
                }
            };

            // 选择导航方式
            findViewById(R.id.tv_navigation).setOnClickListener(navigationListener);
            // Both controls open the same chooser.
            findViewById(R.id.iv_navigation).setOnClickListener(navigationListener);
        }

        adContainer = findViewById(R.id.ad_c);

        // csjEnabled is not declared in this class; when it is false no ad is requested and the
        // container stays as laid out.
        if (csjEnabled) {
            loadBannerAd();
        }

    }

    /**
     * Plain accessors used by the navigation click handlers.
     */
    private double getStartLat() {
        return startLat;
    }

    private double getStartLng() {
        return startLng;
    }

    private double getEndLat() {
        return endLat;
    }

    private double getEndLng() {
        return endLng;
    }

    private boolean isWalkingMode() {
        return walkingMode;
    }

    /**
     * Releases the route search, the map view and any loaded ad; bannerAd is nulled so it is not
     * destroyed twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        routePlanSearch.destroy();
        mapView.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    /**
     * Forwarded so the map view follows the activity lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }
}
