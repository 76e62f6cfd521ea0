/*
 * Shows one metro station's exits in two panels that a toggle button swaps: one with the exit
 * photo and a list of exits and their nearby points of interest, and one with a map centred on the
 * station. onCreate looks up the station from the id in the intent, builds the exit rows and wires
 * the buttons. It then picks the starting panel by whether an exit photo could be decoded. The
 * locate button checks location permission and then runs a single location fix through a location
 * client that is created on demand and torn down after the first result. When enabled, a banner ad
 * is loaded and rendered into a container sized from the screen width.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.tc.TCUtil;
import com.tc.cm.R;

import java.util.List;

import analytics.Analytics;

import pub.devrel.easypermissions.EasyPermissions;

import app.metro.AppState;
import app.metro.MetroMap;
import app.overlay.BitmapLoader;

public class StationExitActivity extends BaseActivity implements View.OnClickListener, pub.devrel.easypermissions.EasyPermissions.RationaleCallbacks {
    public MetroMap cityData;
    public MetroMap.Station station;
    /**
     * Decoded exit photo, or null when none could be loaded; whether it is null decides if the
     * info panel and toggle are offered, and a non-null photo is recycled in onDestroy.
     */
    public Bitmap exitPhoto;
    public View infoPanel, mapPanel, locateButton;
    public TextView statusText;
    public MapView mapView;
    public BaiduMap baiduMap;
    public LocationClient locationClient;
    public BDLocationListener locationListener;
    /**
     * True from the start of a location request until its first result arrives; while it is set,
     * locate sends no new request.
     */
    public boolean locating;
    public ImageView viewToggle;

    public FrameLayout adContainer;
    /**
     * First ad from the last successful banner load, kept so onDestroy can destroy it; it stays
     * null if no ad arrived.
     */
    public TTNativeExpressAd bannerAd;
    /**
     * Request code passed to EasyPermissions when asking for fine location.
     */
    public final int permissionRequestCode = 213;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_station_exit);

        // A missing network only raises a warning dialog; the rest of the page is still built
        // below.
        if (!TCUtil.isNetAvailable(this))
            new AlertDialog.Builder(this).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();

        cityData = AppState.getInstance().getMetroMap();
        // Callers must put KEY_STATION_ID in the intent, because station is dereferenced right
        // after this with no null check.
        station = cityData.stations.get(getIntent().getIntExtra("KEY_STATION_ID", -1));

        TextView titleText = findViewById(R.id.title_text);
        titleText.setText(station.stationName);
        statusText = findViewById(R.id.status_text);

        infoPanel = findViewById(R.id.info_panel);
        mapPanel = findViewById(R.id.map_panel);
        ImageView photoView = findViewById(R.id.exit_photo);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The photo path is the city's base path plus exits/<stationId>.jpg, decoded with the
        // screen width as both target dimensions. On success the image view's height is set to
        // that width so the photo shows square.
        exitPhoto = BitmapLoader.INSTANCE.decodeSampled(cityData.basePath() + "/exits/" + station.stationId + ".jpg", screenWidth, screenWidth);
        if (exitPhoto != null) {
            photoView.getLayoutParams().height = screenWidth;
            photoView.setImageBitmap(exitPhoto);
        }

        mapView = findViewById(R.id.map_view);
        // 移除地图的一个内置子视图
        mapView.removeViewAt(2);
        baiduMap = mapView.getMap();
        // Centres on the station at zoom 19 once the map has loaded; toggleView does the same when
        // the map panel is shown after loading.
        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.convertedLat, station.convertedLong), 19));
            }
        });

        LinearLayout listContainer = findViewById(R.id.exit_list);
        LinearLayout exitTextContainer;
        TextView textView;
        StringBuilder poiList;
        // Each exit becomes a vertical pair of rows with 15 dp left and 10 dp top padding: a bold
        // black name with the exit suffix, then a grey line of its points of interest.
        for (MetroMap.Station.Exit exit : station.exits) {
            exitTextContainer = new LinearLayout(this);
            exitTextContainer.setOrientation(LinearLayout.VERTICAL);
            textView = new TextView(this);
            textView.getPaint().setFakeBoldText(true);
            textView.setTextColor(0xFF000000);
            textView.setTextSize(16);
            textView.setText(exit.exitName + "出口");
            exitTextContainer.addView(textView);
            textView = new TextView(this);
            textView.setTextColor(Color.parseColor("#76756E"));
            textView.setTextSize(16);
            poiList = new StringBuilder();
            for (MetroMap.Poi poi : exit.pois)
                poiList.append(poi.poiName + "、");
            // The names are joined with a separator and the trailing one is removed, so pois A and
            // B give "A、B、" and then "A、B". An exit with no pois leaves the builder empty and
            // skips the delete.
            if (poiList.length() > 0)
                poiList.deleteCharAt(poiList.length() - 1);
            textView.setText(poiList.toString());
            exitTextContainer.addView(textView);
            listContainer.addView(exitTextContainer);
            exitTextContainer.setPadding(dpToPx(15), dpToPx(10), 0, 0);
        }
        View reportButton = findViewById(R.id.exit_report);
        // The button is measured by hand so getMeasuredHeight returns a real value before layout.
        // The list's bottom padding becomes that height plus 10 dp.
        TCUtil.measureView(reportButton);
        listContainer.setPadding(0, 0, 0, reportButton.getMeasuredHeight() + dpToPx(10));

        reportButton.setOnClickListener(this);
        findViewById(R.id.feedback_button).setOnClickListener(this);
        locateButton = findViewById(R.id.location_button);
        locateButton.setOnClickListener(this);
        findViewById(R.id.title_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        viewToggle = findViewById(R.id.view_toggle);
        // The toggle is offered only when there is a photo to switch to.
        viewToggle.setVisibility(exitPhoto != null ? View.VISIBLE : View.GONE);
        viewToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible map panel means the next press shows the info panel, and the other way
                // round.
                toggleView(mapPanel.getVisibility() != View.GONE);
            }
        });
        // Without a photo the info panel has nothing to show, so the page starts on the map panel.
        if (exitPhoto == null)
            toggleView(false);

        // 穿山甲广告容器
        adContainer = (FrameLayout) findViewById(R.id.ttad_container);
        // The banner is requested only when csjEnabled is set; otherwise the container is left as
        // laid out.
        if (csjEnabled) {
            // 加载穿山甲的广告
            loadBannerCsj();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    /**
     * Called when the user declines the permission rationale. The dialog offers to open this app's
     * system settings page so the permission can be granted there, and the settings intent targets
     * the current package name.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请您授权");
        builder.setMessage("需要您授权 定位权限 用于定位当前位置和附近地铁站");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        // AlertDialog的点击屏幕外部不可消失
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // The feedback and report buttons lead to the same report screen for this station; the
        // location button goes through the permission check.
        switch (view.getId()) {
            case R.id.feedback_button:
            case R.id.exit_report:
                startActivity(new Intent(getApplicationContext(), StationReportActivity.class).putExtra("KEY_STATION_ID", station.stationId));
                break;
            case R.id.location_button:
                requestLocation();
                break;
        }
    }

    private void requestLocation() {
        // With fine location already granted, the fix starts at once and is logged. Otherwise a
        // dialog explains the request first, and only the agree button asks the system through
        // EasyPermissions.
        if (EasyPermissions.hasPermissions(this, "android.permission.ACCESS_FINE_LOCATION")) {
            locate();
            Analytics.trackEvent(this, "站点出口屏幕", "定位当前位置");
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("地铁通向您申请 定位权限");
            builder.setMessage("需要您授权 定位权限 用于定位当前位置和附近地铁站");
            builder.setNegativeButton("拒绝", (dia, which) -> {
                dia.dismiss();
            });
            builder.setPositiveButton("同意", (dia, which) -> {
                EasyPermissions.requestPermissions(this, "定位权限：用于定位当前位置和附近地铁站", permissionRequestCode, "android.permission.ACCESS_FINE_LOCATION");
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Passing true shows the info panel and sets the toggle icon to the map image. Passing false
     * shows the map panel with the info icon, and the status text names whichever panel is
     * visible.
     */
    public final void toggleView(boolean info) {
        if (info) {
            infoPanel.setVisibility(View.VISIBLE);
            mapPanel.setVisibility(View.GONE);
            viewToggle.setImageResource(R.drawable.maps);
            statusText.setText(R.string.exit_info);
        } else {
            infoPanel.setVisibility(View.GONE);
            mapPanel.setVisibility(View.VISIBLE);
            viewToggle.setImageResource(R.drawable.info);
            statusText.setText(R.string.exit_map);
            // A null projection means the map is not ready yet; in that case the load callback
            // from onCreate does the centring.
            if (baiduMap.getProjection() != null)
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.convertedLat, station.convertedLong), 19));
        }
    }

    private void locate() {
        Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
        locateButton.setSelected(true);
        // The toast and selected state appear on every press, but a new request is sent only when
        // none is in flight.
        if (!locating) {
            locating = true;
            if (locationClient == null) {
                try {
                    locationClient = new LocationClient(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    locating = false;
                    locateButton.setSelected(false);
                }
            }
            if (locationClient != null) {
                LocationClientOption option = new LocationClientOption();
                // High accuracy mode with bd09ll coordinates, a 5000 ms scan span, and addresses
                // turned on so getCity can be read in the listener.
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("bd09ll");
                option.setScanSpan(5000);
                option.setIsNeedAddress(true);
                locationClient.setLocOption(option);
                locationClient.start();
                // The listener is created once per client lifetime. stopLocation clears both the
                // client and the listener, so the next locate builds fresh ones.
                if (locationListener == null) {
                    locationListener = new BDLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation bdLocation) {
                            // The SDK's location values are compared with Double.MIN_VALUE, and
                            // any fix carrying it in either coordinate is handled as a failure.
                            if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE && bdLocation.getLongitude() != Double.MIN_VALUE) {
                                // A fix inside the city's bounds shows the user's location dot and
                                // zooms there at 18. The button stays selected in this case.
                                if (cityData.inBounds(bdLocation.getLatitude(), bdLocation.getLongitude())) {
                                    baiduMap.setMyLocationEnabled(true);
                                    MyLocationData data = new MyLocationData.Builder()
                                            .accuracy(bdLocation.getRadius())
                                            .direction(100)
                                            .latitude(bdLocation.getLatitude())
                                            .longitude(bdLocation.getLongitude())
                                            .build();
                                    baiduMap.setMyLocationData(data);
                                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()), 18));
                                } else {
                                    // Outside the bounds, an empty city name gets a failure toast;
                                    // a known city gets a dialog built from the
                                    // info_city_not_match string with that city filled in.
                                    if (TextUtils.isEmpty(bdLocation.getCity())) {
                                        Toast.makeText(StationExitActivity.this, "定位失败，请重试", Toast.LENGTH_SHORT).show();
                                    } else {
                                        AlertDialog dialog = new AlertDialog.Builder(StationExitActivity.this).setTitle("提示")
                                                .setMessage(getString(R.string.info_city_not_match, bdLocation.getCity(), bdLocation.getCity()))
                                                .setPositiveButton(android.R.string.ok, null).create();
                                        dialog.show();
                                    }
                                    locateButton.setSelected(false);
                                }
                                // Logged for every usable fix, whether or not it fell inside the
                                // city.
                                Analytics.trackEventWithLabel(StationExitActivity.this, "出口地图", "定位成功", cityData.cityName + ":" + station.stationName, null);
                            } else {
                                locateButton.setSelected(false);
                                Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                            }
                            // Only the first result is used even though the scan span would
                            // repeat: the client is stopped and the flag cleared, so a later press
                            // starts over.
                            stopLocation();
                            locating = false;
                        }
                    };
                }
                // The old location dot is hidden until the new fix arrives.
                baiduMap.setMyLocationEnabled(false);
                locationClient.registerLocationListener(locationListener);
                locationClient.requestLocation();
            }
        }
    }

    /**
     * Unregisters the listener, stops the client and drops both references; when no client exists
     * it does nothing, so it can run from both the listener and onDestroy.
     */
    private void stopLocation() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
                locationListener = null;
            }
            locationClient.stop();
            locationClient = null;
        }
    }

    @Override
    public void onDestroy() {
        // The bitmap is recycled, location stopped and the map view destroyed before the base
        // class runs its own teardown.
        if (exitPhoto != null)
            exitPhoto.recycle();
        stopLocation();
        mapView.onDestroy();
        super.onDestroy();

        // The banner ad, if one loaded, is released after the base teardown.
        if (bannerAd != null)
            bannerAd.destroy();
    }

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

    //加载横幅广告
    private void loadBannerCsj() {
        // Clears any earlier ad views before a new request.
        adContainer.removeAllViews();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this);
        FrameLayout.LayoutParams containerParams = getTargetContainerParams();
        // The container size is computed in pixels, while the ad slot's accepted size is given in
        // dp, so both sides are converted.
        float expressWidth = TCUtil.px2dp(this, containerParams.width);
        float expressHeight = TCUtil.px2dp(this, containerParams.height);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidth, expressHeight) //期望模板广告view的size,单位dp
                .setAdLoadType(TTAdLoadType.PRELOAD) //标注此次的广告请求用途为预加载
                .build();

        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {

            @Override
            public void onError(int code, String message) {
                // A failed load leaves the container empty and hidden.
                Log.i("AD_CHINAMETRO", "CSJ" + ":onError(" + RouteActivity.class.getSimpleName() + "), error code: " + code + ", error msg: " + message);
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i("AD_CHINAMETRO", "CSJ" + ":onNativeExpressAdLoad(" + RouteActivity.class.getSimpleName() + ")");
                // An empty or null result returns with the container unchanged.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                adContainer.setVisibility(View.VISIBLE);
                bannerAd = ads.get(0);
                // Start of the render timing that both render callbacks write to the log.
                long startTime = System.currentTimeMillis();
                bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderFail, error code: " + code + ", error msg: " + msg + ", " + (System.currentTimeMillis() - startTime));
                        adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderSuccess : " + (System.currentTimeMillis() - startTime));
                        // Only a successful render puts the ad view in the container, replacing
                        // whatever was there.
                        adContainer.removeAllViews();
                        adContainer.addView(view);
                    }
                });
                //设置dislike弹窗
                bannerAd.setDislikeCallback(StationExitActivity.this, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // Any dislike choice removes the ad from view. A forced close is also
                        // logged and tracked.
                        adContainer.removeAllViews();
                        if (enforce) {
                            Log.i("AD_CHINAMETRO", "CSJ:Dislike:onSelected 穿山甲sdk强制将view关闭了");
                            Analytics.trackEvent(StationExitActivity.this, "CSJ_AD_StationExitBanner", "dislikeSelected");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("AD_CHINAMETRO", "CSJ:Dislike:onCancel");
                    }
                });
                // Rendering starts only after both listeners are attached, so the render callbacks
                // have somewhere to report.
                bannerAd.render(); //调用render开始渲染广告
            }
        });
    }

    /**
     * Builds the container size for the banner from the screen, not from the container view
     * itself.
     */
    private FrameLayout.LayoutParams getTargetContainerParams() {
        //通过WindowManager获取
        WindowManager wm = getWindowManager();
        //获取屏幕宽度
        Display display = wm.getDefaultDisplay();
        // The width is the display width and the height is that width divided by 6.4 and rounded,
        // so a 1080 px wide screen gives 1080 / 6.4 = 168.75, which becomes a 169 px high banner.
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        //根据ad-container的宽度和广告模板的宽高比动态计算容器的实际高度
        return new FrameLayout.LayoutParams(width, Math.round(width / 6.4f));
    }
}
