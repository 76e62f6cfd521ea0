/*
 * Drives the main metro map screen: it builds an action bar with back, bookmark and a search-title
 * fragment, embeds a tile-map fragment, and sends every overlay button through one click handler.
 * The tile map reports station picks, computed routes and zoom changes through a listener, which
 * refreshes the title, opens the route screen or adjusts button opacity. A bound background
 * service supplies the route-notice state shown by the pulsing notice button. Locating runs
 * through the Baidu client, one handled result per request, and snaps an in-city fix to the
 * nearest station.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCActionBar;
import com.tc.TCFragment;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainMapActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMRouteActivity;

public class CMMainMapFragment extends TCFragment implements View.OnClickListener {

    /**
     * Request code for the station search started from the search button; its result carries an
     * index into metro.stations.
     */
    private static final int CALL_SEARCH_STATION = 7;
    public static final int CALL_SELECT_MARKING_LINE = 17;
    private CMData.Metro metro;
    private CMApplication cmApplication;
    private CMTileMapFragment main_tilemap_fragment;
    private CMTileSearchFragment tileSearchFragment;
    private CMService cmService;
    /**
     * When the service binds, the notice button is refreshed at once. Until then cmService stays
     * null, which is why onResume checks it before refreshing.
     */
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder) {
            cmService = (CMService) binder.getTCService();
            refreshCellNoticeBtn();
        }
    };
    /**
     * Set when a search result has just opened a station popup, so the following onResume skips
     * the map's status re-check for that one resume.
     */
    private boolean showAStation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        metro = CMData.getInstance().getMetro();
        cmApplication = (CMApplication) getActivity().getApplication();

        View view = inflater.inflate(R.layout.fragment_mainmap, null);
        initTCActionbarFromView(view);
        getTCActionBar().enableImmersiveMode(false);

        getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        getTCActionBar().setRightAction(R.drawable.cm_action_bar_fav, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CMMainMapActivity) getHostActivity()).showRight();
                TCTrackAgent.onFlurryEvent("Bookmark");
            }
        });

        tileSearchFragment = new CMTileSearchFragment();
        tileSearchFragment.setOnInitListener(new TCStatusListener() {

            @Override
            public void onTCStatus(boolean isSucess, Object extra) {
                // Matches the search title's height to the measured height of the left action-bar
                // button, then refreshes its text.
                tileSearchFragment.setHeight(getTCActionBar().tc_action_bar_left_btn.getMeasuredHeight());
                tileSearchFragment.refreshTitle();
            }
        });
        tileSearchFragment.setOnClearListener(new TCStatusListener() {

            @Override
            public void onTCStatus(boolean isSucess, Object extra) {
                main_tilemap_fragment.checkCurrentStatus();
            }
        });
        getTCActionBar().setMidAction(tileSearchFragment);

        mainmap_notice = (ImageView) view.findViewById(R.id.mainmap_notice);
        mainmap_notice.setOnClickListener(this);
        mainmap_zoom_in = (ImageView) view.findViewById(R.id.mainmap_zoom_in);
        mainmap_zoom_in.setOnClickListener(this);
        mainmap_zoom_out = (ImageView) view.findViewById(R.id.mainmap_zoom_out);
        mainmap_zoom_out.setOnClickListener(this);
        // The zoom-out button starts dimmed (alpha 150 of 255). From then on, onMapZoom sets the
        // opacity of both zoom buttons from the current level.
        mainmap_zoom_out.setAlpha(150);
        mainmap_locate = view.findViewById(R.id.mainmap_locate);
        mainmap_locate.setOnClickListener(this);
        mainmap_zoom_area = view.findViewById(R.id.mainmap_zoom_area);
        mainmap_bottom_center_area = view.findViewById(R.id.mainmap_bottom_center_area);
        view.findViewById(R.id.mainmap_stations).setOnClickListener(this);
        view.findViewById(R.id.mainmap_search).setOnClickListener(this);

        main_tilemap_fragment = new CMTileMapFragment();
        // commit() is asynchronous, so the setters below configure the new instance before its
        // view exists.
        getFragmentManager().beginTransaction().replace(R.id.mainmap_fragment_container, main_tilemap_fragment).commit();
        main_tilemap_fragment.setIsDoDjisktra(false);
        main_tilemap_fragment.setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {

            @Override
            public void onStationSelect() {
                if (tileSearchFragment != null) {
                    tileSearchFragment.refreshTitle();
                }
            }

            @Override
            public void onRouteComputed(CMTileMapFragment.Route route) {
                startActivity(new Intent(getActivity(), CMRouteActivity.class));
            }

            @Override
            public void onMapZoom(int maxLevel, int currentLevel) {
                // At level 0 the zoom-in button is dimmed to 150, and at maxLevel the zoom-out
                // button is; any other level leaves a button at 255. For example, with maxLevel 3
                // and currentLevel 3, zoom-in is 255 and zoom-out is 150.
                if (currentLevel == 0) {
                    mainmap_zoom_in.setAlpha(150);
                } else {
                    mainmap_zoom_in.setAlpha(255);
                }
                if (currentLevel == maxLevel) {
                    mainmap_zoom_out.setAlpha(150);
                } else {
                    mainmap_zoom_out.setAlpha(255);
                }
            }
        });
        // Binding and unbinding in onDestroyView both use the application context and the same
        // connection object, as the pairing requires.
        getHostActivity().getApplicationContext().bindService(new Intent(getHostActivity(), CMService.class), tcServiceConnection,
                Context.BIND_AUTO_CREATE);
        showAStation = false;

        return view;
    }

    private LocationClient locationClient;
    private BDLocationListener locationListener;
    private boolean isLocating;
    private Dialog guideDialog;

    @Override
    public void onDestroyView() {
        // Detaches the location listener and stops the client before the views go away. It then
        // releases the service binding and clears the route stored in the application.
        cancelLocate();
        getHostActivity().getApplicationContext().unbindService(tcServiceConnection);
        cmApplication.setRouteEmpty();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // cmService is null until the connection callback has run.
        if (cmService != null) {
            refreshCellNoticeBtn();
        }
        if (tileSearchFragment != null) {
            tileSearchFragment.refreshTitle();
        }
        // onActivityResult runs before onResume, so a station just chosen in search sets
        // showAStation and skips this re-check once. The flag is then cleared, so later resumes
        // re-check as usual.
        if (!showAStation) {
            main_tilemap_fragment.checkCurrentStatus();
        }
        showAStation = false;
    }

    public int getRightBtnWidth() {
        // Reads the laid-out width, so it returns 0 if called before the action bar has been
        // measured.
        return getTCActionBar().tc_action_bar_right_btn.getWidth();
    }

    private ImageView mainmap_notice;
    private ImageView mainmap_zoom_in;
    private ImageView mainmap_zoom_out;
    private View mainmap_locate;
    private View mainmap_zoom_area;
    private View mainmap_bottom_center_area;
    private Animation mainmapAnimation;

    private void refreshCellNoticeBtn() {
        // With no route notice, the button is hidden and its animation cleared.
        if (cmService.autoNoticeRoute == null) {
            mainmap_notice.setAnimation(null);
            mainmap_notice.setVisibility(View.GONE);
        } else {
            // The animation is created lazily on the first notice and reused for every later
            // refresh.
            if (mainmapAnimation == null) {
                mainmapAnimation = CMMainFragment.getNoticeAnimation(cmApplication);
            }
            // The icon is red when the service's background colour equals cm_notice_red and green
            // for any other value.
            if (cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red)) {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_red);
            } else {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_green);
            }
            mainmap_notice.startAnimation(mainmapAnimation);
            mainmap_notice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A marking-line result resets the marked station only on RESULT_OK. Request codes this
        // fragment does not own fall through to the superclass.
        if (requestCode == CALL_SELECT_MARKING_LINE) {
            if (resultCode == Activity.RESULT_OK) {
                main_tilemap_fragment.resetMarkedStation();
            }
        } else if (requestCode == CALL_SEARCH_STATION) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra yields index 0, the first station in the list.
                int index = data.getIntExtra("KET_STATION_RESULT", 0);
                CMData.Metro.Station station = metro.stations.get(index);
                if (station != null) {
                    main_tilemap_fragment.showPopView(station);
                    showAStation = true;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void doLocate(final boolean isComingAuto) {
        // 定位功能
        Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();

        // isLocating stops a second request from starting while one is pending, though the toast
        // above is shown on every tap. The listener clears the flag after each result.
        if (!isLocating) {
            isLocating = true;
            // The client is created once and reused; cancelLocate stops it but keeps the instance.
            if (locationClient == null) {
                locationClient = new LocationClient(getActivity());
            }
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            // A 5000 ms scan span asks for periodic fixes, but the listener cancels after its
            // first callback, so each request handles one result.
            option.setScanSpan(5000);
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();
            if (locationListener == null) {
                locationListener = new BDLocationListener() {

                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // A null location, or a coordinate equal to Double.MIN_VALUE, counts as a
                        // failed fix: automatic requests also call showLocate(0) on the map, and
                        // every request shows a retry toast.
                        if (location == null || location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE) {
                            if (isComingAuto) {
                                main_tilemap_fragment.showLocate(0);
                            }
                            Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                        } else {
                            // location success
                            if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
                                // 判断是否在该城市范围
                                CMData.Metro.Station station = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);
                                main_tilemap_fragment.showPopView(station);
                            } else {
                                // Outside the city, automatic requests only call showLocate(0).
                                // Manual ones show a retry toast when the SDK returned no city
                                // name, and otherwise a dialog naming the detected city.
                                if (isComingAuto) {
                                    main_tilemap_fragment.showLocate(0);
                                } else {
                                    if (TextUtils.isEmpty(location.getCity())) {
                                        Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                                    } else {
                                        new AlertDialog.Builder(getActivity()).setTitle("提示")
                                                .setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity()))
                                                .setPositiveButton(android.R.string.ok, null).show();
                                    }
                                }
                            }
                            // Logged for every fix with valid coordinates, whether or not it fell
                            // inside the city.
                            TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
                        }
                        // Every callback, success or failure, stops the client and unregisters the
                        // listener, then clears isLocating so the next tap can start again.
                        cancelLocate();
                        isLocating = false;
                    }
                };
            }
            locationClient.registerLocationListener(locationListener);
            locationClient.requestLocation();
        }

    }

    /**
     * Does nothing if no client was ever created. Otherwise it detaches the listener, if one
     * exists, and stops the client, keeping both objects for reuse.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mainmap_notice:
            // Copies the service's stored start and end stations, names, coordinates and route
            // mode into the application's route. The route screen then opens with the
            // KEY_IS_COMING_FROM_HIS extra set to true.
            cmApplication.setRoute(cmService.startStation, cmService.startName, cmService.startLatitude, cmService.startLongitude,
                    cmService.endStation, cmService.endName, cmService.endLatitude, cmService.endLongitude,
                    cmService.djisktraModeMoreEffectOrLessExchange);
            startActivity(new Intent(getActivity(), CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
            TCTrackAgent.onFlurryEvent("Alarm");
            break;
        case R.id.mainmap_stations:
            Intent intent = new Intent(getActivity(), CMLinesActivity.class);
            startActivity(intent);
            TCTrackAgent.onFlurryEvent("StationBtn");
            TCTrackAgent.onGoogleAgentEvent(new StringBuilder(String.valueOf(CMData.getInstance().getMetro().cityName)).append("地铁查询页面").toString(), "车站");
            break;
        case R.id.mainmap_search:
            Intent searchStationIntent = new Intent(cmApplication, CMMultiSearchActivity.class);
            // Started for a result so onActivityResult can open a popup for the chosen station.
            startActivityForResult(searchStationIntent, CALL_SEARCH_STATION);
            TCTrackAgent.onGoogleAgentEvent(new StringBuilder(String.valueOf(CMData.getInstance().getMetro().cityName)).append("地铁查询页面").toString(), "搜索");
            break;
        case R.id.mainmap_locate:
            // Manual request: an out-of-city fix here shows a warning instead of quietly resetting
            // the locate indicator.
            doLocate(false);
            TCTrackAgent.onFlurryEvent("Locate");
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "定位");
            TCTrackAgent.onGoogleAgentEvent("地铁图", "定位");
            break;
        case R.id.mainmap_zoom_in:
            main_tilemap_fragment.zoomIn();
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "放大");
            break;
        case R.id.mainmap_zoom_out:
            main_tilemap_fragment.zoomOut();
            TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "缩小");
            break;
        default:
            break;
        }
    }
}
