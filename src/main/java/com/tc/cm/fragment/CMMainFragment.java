/*
 * Drives the main subway-map screen: it hosts a tile map fragment and a search fragment, wires the
 * map controls, notice banner and menu buttons to other screens, and shows location, alarm-route
 * and data-update hints. On view creation it binds two services through the application context
 * and calls reLoad, which reads the current metro from CMData, refreshes operations notices and
 * swaps in a fresh map fragment. reLoad runs again when the download service connects, and in
 * onResume whenever needReLoad is set. Service fields stay null until their connections fire, so
 * code that uses them is either guarded or runs from those callbacks. Two static helpers turn
 * promotion actions into intents and fetch such actions over HTTP.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tc.TCActionBar;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.activity.CMBusinessMainWebViewActivity;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMMultiSearchActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.activity.TKYBuybuybuyActivity;
import com.tc.download.TCDownloadData;
import com.tc.net.TCNetUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch serves every view registered in
 * onCreateView and onResume; views with other ids fall through to the empty default case.
 */
public class CMMainFragment extends CMBaseMainFragment implements OnClickListener {

    /**
     * Request code sent with the multi-search screen; onActivityResult matches it to read the
     * chosen station index from the result.
     */
    private static final int CALL_SEARCH_STATION = 7;
    /**
     * Public request code; onActivityResult answers a RESULT_OK reply carrying it by resetting the
     * map's marked station.
     */
    public static final int CALL_SELECT_MARKING_LINE = 17;

    private CMApplication cmApplication;
    private CMOperationsNotice cmOperationsNotice;
    private CMTileSearchFragment tileSearchFragment;
    /**
     * Static, so it is shared by every instance and can be set without a reference to one.
     * onResume calls reLoad when it is true, and reLoad clears it.
     */
    public static boolean needReLoad;

    /**
     * Stores the CMService instance once bound and updates the alarm button straight away, because
     * onResume skips that update while cmService is still null.
     */
    private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, TCService.TCServiceBinder tcServiceBinder) {
            cmService = (CMService) tcServiceBinder.getTCService();
            refreshCellNoticeBtn();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Created on the first locate and reused; isLocating blocks a second request while one is
     * pending, and cancelLocate resets it.
     */
    private LocationClient locationClient;
    private BDLocationListener locationListener;
    private boolean isLocating;

    private View main_list_head_notification, mainmap_fragment_menu_broadcast_tip, mainmap_fragment_menu_selectcity_tip;
    private TextView mainmap_fragment_menu_name;
    private TextView main_list_head_notification_title;
    private TextView main_list_head_notification_content;
    private View main_list_head_notification_clear;
    private ImageView mainmap_notice, mainmap_zoom_in, mainmap_zoom_out;
    private View mainmap_locate, buybuybuy, mainmap_fragment_menu_business, mainmap_fragment_menu_broadcast, mainmap_fragment_menu_selectcity;
    private View mainmap_zoom_area, mainmap_bottom_center_area;

    /**
     * Snapshot of the current metro, re-read at the start of reLoad; the route, zoom, search and
     * location callbacks use it for city checks and station lookups.
     */
    private CMData.Metro metro;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        metro = CMData.getInstance().getMetro();
        cmApplication = (CMApplication) getActivity().getApplication();

        // Inflated without a parent, so the root's layout params are not resolved against a
        // container.
        View fragmentView = inflater.inflate(R.layout.fragment_mainmap, null);
        initTCActionbarFromView(fragmentView);
        getTCActionBar().enableImmersiveMode(false);

        // The cast assumes the host is a CMMainActivity, whose left panel this button opens; the
        // right action below opens the right panel in the same way.
        getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, TCActionBar.TC_NO_RES_ID, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivity()).showLeft();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "我的");
                TCTrackAgent.onFlurryEvent("MenuBtn");
            }
        });

        getTCActionBar().setRightAction(R.drawable.cm_action_bar_fav, TCActionBar.TC_NO_RES_ID, new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivity()).showRight();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "收藏");
                TCTrackAgent.onFlurryEvent("Bookmark");
            }
        });

        //搜索
        tileSearchFragment = new CMTileSearchFragment();
        // The search fragment's height can only match the left button after that button has been
        // measured, so it is set in this init callback rather than here.
        tileSearchFragment.setOnInitListener(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean success, Object data) {
                tileSearchFragment.setHeight(getTCActionBar().tc_action_bar_left_btn.getMeasuredHeight());
                tileSearchFragment.refreshTitle();
            }
        });
        // Clearing the search makes the map re-check its state. main_tilemap_fragment is assigned
        // by reLoad, which runs at the end of this method.
        tileSearchFragment.setOnClearListener(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean success, Object data) {
                main_tilemap_fragment.checkCurrentStatus();
            }
        });
        // Places the search fragment inside the action bar's middle container;
        // commitAllowingStateLoss avoids an exception if the host's state has already been saved.
        getFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, tileSearchFragment).commitAllowingStateLoss();

        main_list_head_notification = fragmentView.findViewById(R.id.main_list_head_notification);
        main_list_head_notification.setOnClickListener(this);
        main_list_head_notification_title = (TextView) fragmentView.findViewById(R.id.main_list_head_notification_title);
        main_list_head_notification_content = (TextView) fragmentView.findViewById(R.id.main_list_head_notification_content);
        main_list_head_notification_clear = fragmentView.findViewById(R.id.main_list_head_notification_clear);
        main_list_head_notification_clear.setOnClickListener(this);

        mainmap_fragment_menu_name = (TextView) fragmentView.findViewById(R.id.mainmap_fragment_menu_name);
        mainmap_fragment_menu_business = fragmentView.findViewById(R.id.mainmap_fragment_menu_business);
        mainmap_fragment_menu_business.setOnClickListener(this);
        mainmap_fragment_menu_broadcast = fragmentView.findViewById(R.id.mainmap_fragment_menu_broadcast);
        mainmap_fragment_menu_broadcast.setOnClickListener(this);

        mainmap_fragment_menu_broadcast_tip = fragmentView.findViewById(R.id.mainmap_fragment_menu_broadcast_tip);
        mainmap_fragment_menu_selectcity = fragmentView.findViewById(R.id.mainmap_fragment_menu_selectcity);
        mainmap_fragment_menu_selectcity.setOnClickListener(this);
        mainmap_fragment_menu_selectcity_tip = fragmentView.findViewById(R.id.mainmap_fragment_menu_selectcity_tip);

        mainmap_notice = (ImageView) fragmentView.findViewById(R.id.mainmap_notice);
        mainmap_notice.setOnClickListener(this);

        mainmap_zoom_in = (ImageView) fragmentView.findViewById(R.id.mainmap_zoom_in);
        mainmap_zoom_in.setOnClickListener(this);
        mainmap_zoom_out = (ImageView) fragmentView.findViewById(R.id.mainmap_zoom_out);
        mainmap_zoom_out.setOnClickListener(this);
        // Zoom-out starts dimmed at alpha 150 on the 0–255 scale until onMapZoom reports the real
        // level.
        mainmap_zoom_out.setAlpha(150);
        mainmap_locate = fragmentView.findViewById(R.id.mainmap_locate);
        mainmap_locate.setOnClickListener(this);

        mainmap_zoom_area = fragmentView.findViewById(R.id.mainmap_zoom_area);
        mainmap_bottom_center_area = fragmentView.findViewById(R.id.mainmap_bottom_center_area);

        // These two views are not kept in fields, because they only need click handling.
        fragmentView.findViewById(R.id.mainmap_stations).setOnClickListener(this);
        fragmentView.findViewById(R.id.mainmap_search).setOnClickListener(this);
        // buybuybuy gets its visibility and listener in onResume, since both depend on the current
        // metro.
        buybuybuy = fragmentView.findViewById(R.id.main_buybuybuy);

        cmOperationsNotice = CMOperationsNotice.getInstance();

        // Both services are bound on the application context, so onDestroyView must unbind from
        // that same context. BIND_AUTO_CREATE creates a service if it is not already running.
        getHostActivity().getApplicationContext().bindService(new Intent(getHostActivity(), CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
        getHostActivity().getApplicationContext().bindService(new Intent(getHostActivity(), CMDownloadService.class), cmDownloadServiceConnection, Context.BIND_AUTO_CREATE);
        // This first reLoad runs before either connection fires, and it needs the views assigned
        // above.
        reLoad();
        return fragmentView;
    }

    /**
     * Preference key in the private CM_SHARE_PREFERENCE file. It holds the id of the newest notice
     * already shown or dismissed as the banner.
     */
    private static final String KEY_MAINPAGE_BROEADCAST_ID = "KEY_MAINPAGE_BROEADCAST_ID";

    /**
     * Rebuilds the screen for the current metro: city name, notice source, banner, broadcast tip
     * and a fresh map fragment with its listener. It can run several times per view, from
     * onCreateView, from the download connection and from onResume, so each step replaces what the
     * previous run set up.
     */
    private void reLoad() {
        metro = CMData.getInstance().getMetro();
        mainmap_fragment_menu_name.setText(metro.cityName);

        // The notice source is switched to this metro before refresh, so the notices fetched
        // belong to the city being shown.
        cmOperationsNotice.setCurrentMetroId(metro.metroAppId);

        // Hidden first, so a banner from the previous city does not stay visible while the refresh
        // runs or after it fails.
        main_list_head_notification.setVisibility(View.GONE);
        cmOperationsNotice.refresh(new TCStatusListener() {
            @Override
            public void onTCStatus(boolean success, Object data) {
                // The broadcast tip follows the unread count whether or not the refresh succeeded.
                mainmap_fragment_menu_broadcast_tip.setVisibility(cmOperationsNotice.unReadCount > 0 ? View.VISIBLE : View.INVISIBLE);

                if (success && !cmOperationsNotice.operationsNoticeDatas.isEmpty()) {
                    // Only the first notice in the list is considered for the banner.
                    CMOperationsNotice.OperationsNoticeData operationsNoticeData = cmOperationsNotice.operationsNoticeDatas.get(0);

                    // The callback can arrive after the fragment has been detached; with no
                    // activity there are no preferences to read, so the banner stays hidden.
                    if (getActivity() != null) {
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
                        // Example: stored id 12 (or 0 when nothing is stored yet) and newest id 15
                        // differ, so 15 is stored and the banner is shown. On the next reLoad the
                        // newest id is still 15, the ids match, and the banner stays hidden.
                        int id = sharedPreferences.getInt(KEY_MAINPAGE_BROEADCAST_ID, 0);

                        if (id != operationsNoticeData.id) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, operationsNoticeData.id);
                            // commit writes synchronously, so the id is saved before the banner
                            // becomes visible.
                            editor.commit();

                            main_list_head_notification.setTag(operationsNoticeData);
                            main_list_head_notification_title.setText(operationsNoticeData.title);
                            main_list_head_notification_content.setText(operationsNoticeData.content.trim());
                            main_list_head_notification.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    main_list_head_notification.setVisibility(View.GONE);
                }
            }
        });

        needReLoad = false;


        // The old map fragment is removed before the new one replaces the container's contents.
        if (main_tilemap_fragment != null) {
            getFragmentManager().beginTransaction().remove(main_tilemap_fragment).commitAllowingStateLoss();
        }
        main_tilemap_fragment = new CMTileMapFragment();
        getFragmentManager().beginTransaction().replace(R.id.mainmap_fragment_container, main_tilemap_fragment).commitAllowingStateLoss();
        // The commit is carried out later on the main thread, so these settings and the listener are
        // in place before the new map fragment is attached.
        main_tilemap_fragment.setIsDoDjisktra(false);
        // The route callback takes the Tokyo branch to the application's plan method; every other
        // metro opens CMRouteActivity. The metro field is read when the callback runs.
        main_tilemap_fragment.setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {
            @Override
            public void onStationSelect() {
                if (tileSearchFragment != null) {
                    tileSearchFragment.refreshTitle();
                }
            }

            @Override
            public void onRouteComputed(CMTileMapFragment.Route route) {
                if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
                    cmApplication.yahooPlan(CMMainFragment.this, (CMActivity) getHostActivity(), false);
                } else {
                    startActivity(new Intent(getActivity(), CMRouteActivity.class));
                }
            }

            @Override
            public void onMapZoom(int maxLevel, int currentLevel) {
                // Example with maxLevel 3: at level 0 zoom-in is dimmed and zoom-out is bright; at
                // level 3 it is the reverse; at level 1 both are at 255.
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
        // Makes the next onResume skip checkCurrentStatus on the map fragment just created.
        showAStation = true;
    }


    @Override
    public void onDestroyView() {
        // Location is stopped first, so no fix reaches the map fragment after the view is gone.
        cancelLocate();
        getHostActivity().getApplicationContext().unbindService(tcServiceConnection);
        getHostActivity().getApplicationContext().unbindService(cmDownloadServiceConnection);
        // Clears the application's route, so a route set on this screen does not outlive its view.
        cmApplication.setRouteEmpty();
        super.onDestroyView();
    }

    private CMService cmService;
    private CMTileMapFragment main_tilemap_fragment;
    private Dialog guideDialog;

    @Override
    public void onResume() {
        super.onResume();

        if (needReLoad) {
            reLoad();
            TCTrackAgent.onGoogleAgentScreen(String.format("首页屏幕<%1$s>", metro.cityName));
        }

        // Refreshed on every resume from the shared notice count, independently of reLoad.
        mainmap_fragment_menu_broadcast_tip.setVisibility(cmOperationsNotice.unReadCount > 0 ? View.VISIBLE : View.INVISIBLE);

        // cmDownloadService is null until its connection fires; that connection refreshes the tip
        // itself.
        if (cmDownloadService != null) {
            refreshUpdateTip();
        }

        if (cmService != null) {
            refreshCellNoticeBtn();
        }

        if (tileSearchFragment != null) {
            tileSearchFragment.refreshTitle();
        }

        // Example: after a search, onActivityResult shows the station popup and sets showAStation.
        // The onResume that follows skips checkCurrentStatus and clears the flag, so later resumes
        // call it again.
        if (!showAStation) {
            main_tilemap_fragment.checkCurrentStatus();
        }
        showAStation = false;

        // The shopping button is shown and wired only for the Tokyo metro.
        if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
            buybuybuy.setVisibility(View.VISIBLE);
            buybuybuy.setOnClickListener(this);
        } else
            buybuybuy.setVisibility(View.GONE);
    }


    private CMDownloadService cmDownloadService;

    /**
     * On connect it reloads the screen a second time, then asks the service to update its list;
     * the update tip and dialog are refreshed only after that list update reports back.
     */
    private TCServiceConnection cmDownloadServiceConnection = new TCServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, TCService.TCServiceBinder service) {
            cmDownloadService = (CMDownloadService) service.getTCService();
            reLoad();
            cmDownloadService.updateList(new TCStatusListener() {
                @Override
                public void onTCStatus(boolean success, Object data) {
                    refreshUpdateTip();
                    checkUpdateDialog();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Offers an update for the current metro only. The loop stops at the first entry whose id
     * matches the current metro and has an update, so at most one dialog appears. An empty
     * publishNote gives a plain question; otherwise the note is formatted into a titled message.
     */
    private void checkUpdateDialog() {
        for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {

            final CMDownloadData cmDownloadData = (CMDownloadData) entry.getValue();

            if (cmDownloadData.hasUpdate() && cmDownloadData.id == CMData.getInstance().getMetro().metroAppId) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (TextUtils.isEmpty(cmDownloadData.publishNote)) {
                    builder.setMessage(cmDownloadData.name + "有新的数据，是否更新？");
                } else {
                    builder.setTitle(cmDownloadData.name + "数据更新");

                    StringBuilder stringBuilder = new StringBuilder();

                    // Example: the note "v2\nA\nB\n\nv3\nC" splits into blocks "v2\nA\nB" and
                    // "v3\nC". The first line of each block becomes a header, later lines are
                    // numbered from 1 by their index, and each block ends with an extra newline.
                    // This gives "v2" header, "1、A", "2、B", then "v3" header and "1、C".
                    String[] splits = cmDownloadData.publishNote.split("\n\n");

                    for (String split : splits) {
                        String[] subSplist = split.split("\n");

                        for (int i = 0; i < subSplist.length; i++) {
                            if (i == 0) {
                                stringBuilder.append(subSplist[i] + "更新内容：\n\n");
                            } else {
                                stringBuilder.append(i + "、" + subSplist[i] + "\n\n");
                            }
                        }
                        stringBuilder.append('\n');
                    }

                    builder.setMessage(stringBuilder);
                }
                builder.setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the download, then opens the download screen flagged as opened
                        // from the main page, with the slide-up transition.
                        cmDownloadData.start();
                        startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
                        getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                    }
                }).show();
                break;
            }
        }
    }

    /**
     * Unlike checkUpdateDialog, this checks every downloaded city, so the select-city tip shows if
     * any of them has an update.
     */
    private void refreshUpdateTip() {

        boolean hasUpdate = false;
        for (Map.Entry<Integer, TCDownloadData> entry : cmDownloadService.downloadDataHashMap.entrySet()) {
            if (entry.getValue().hasUpdate()) {
                hasUpdate = true;
                break;
            }
        }

        mainmap_fragment_menu_selectcity_tip.setVisibility(hasUpdate ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * View.getWidth is 0 until the action bar has been laid out.
     */
    @Override
    public int getLeftBtnWidth() {
        return getTCActionBar().tc_action_bar_left_btn.getWidth();
    }

    @Override
    public int getRightBtnWidth() {
        return getTCActionBar().tc_action_bar_right_btn.getWidth();
    }


    /**
     * Precondition: cmService is non-null; both callers check it or call this from the connection.
     * With no auto-notice route the button is hidden and its animation cleared. Otherwise the icon
     * is red or green, depending on whether the service's colour equals cm_notice_red, and it
     * pulses.
     */
    private void refreshCellNoticeBtn() {

        if (cmService.autoNoticeRoute == null) {
            mainmap_notice.setAnimation(null);
            mainmap_notice.setVisibility(View.GONE);
        } else {
            if (mainmapAnimation == null) {
                // Created lazily once and reused on later refreshes.
                mainmapAnimation = getNoticeAnimation(cmApplication);
            }
            if (cmService.noticeBgColor == getResources().getColor(R.color.cm_notice_red)) {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_red);
            } else {
                mainmap_notice.setImageResource(R.drawable.cm_mainmap_notice_green);
            }
            mainmap_notice.startAnimation(mainmapAnimation);
            mainmap_notice.setVisibility(View.VISIBLE);
        }
    }

    private Animation mainmapAnimation;

    /**
     * Pulses a view's alpha from 1.0 to 0.4 over 900 ms, then back, repeating without end, so one
     * down-and-up cycle takes 1.8 s.
     */
    public static Animation getNoticeAnimation(Context context) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.4f);
        animation.setDuration(900);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * 搜索站点后的刷新循环
     */
    private boolean showAStation;

    /**
     * RESULT_OK replies to the two request codes of this class are handled here; any other request
     * code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == CALL_SELECT_MARKING_LINE) {
            if (resultCode == Activity.RESULT_OK) {
                main_tilemap_fragment.resetMarkedStation();
            }
        } else if (requestCode == CALL_SEARCH_STATION) {
            if (resultCode == Activity.RESULT_OK) {

                // The returned index defaults to 0 when the extra is absent. A null station skips
                // the popup and leaves showAStation unchanged.
                CMData.Metro.Station station = metro.stations.get(data.getIntExtra("KET_STATION_RESULT", 0));
                if (station != null) {
                    main_tilemap_fragment.showPopView(station);
                    showAStation = true;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Starts one location request. isComingAuto selects the quiet path when the located point is
     * outside the current city, where only the map's locate marker is reset. A manual tap shows a
     * toast or a dialog instead.
     */
    private void doLocate(boolean isComingAuto) {
        Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();

        // The toast above shows on every tap, but a fix already in progress is not started again;
        // isLocating is cleared in the listener callback and in cancelLocate.
        if (!isLocating) {
            isLocating = true;

            if (locationClient == null) {
                locationClient = new LocationClient(getActivity());
            }

            // The options ask for high accuracy, bd09ll coordinates, a 5000 ms scan span and an
            // address; the address supplies the city name used in the out-of-city message.
            LocationClientOption locationClientOption = new LocationClientOption();
            locationClientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            locationClientOption.setCoorType("bd09ll");
            locationClientOption.setScanSpan(5000);
            locationClientOption.setIsNeedAddress(true);
            locationClient.setLocOption(locationClientOption);


            locationClient.start();

            // The listener is built once and reused, so the isComingAuto value it captures is the
            // one from the first call. It is registered again on each request and unregistered in
            // cancelLocate.
            if (locationListener == null) {
                locationListener = new BDLocationListener() {

                    @Override
                    public void onReceiveLocation(BDLocation location) {
                        // A fix is usable only when the location is non-null and neither
                        // coordinate equals Double.MIN_VALUE.
                        if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {

                            // Inside the city, the map pops up the nearest station to the fix.
                            boolean inInCurrentCity = metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude());

                            if (inInCurrentCity) {
                                CMData.Metro.Station nearestStation = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);

                                main_tilemap_fragment.showPopView(nearestStation);
                            } else {
                                if (isComingAuto) {
                                    main_tilemap_fragment.showLocate(0);
                                } else {
                                    // With no city name in the result, the manual path shows the
                                    // retry toast; otherwise a dialog names the detected city.
                                    if (TextUtils.isEmpty(location.getCity())) {
                                        Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                                    } else {
                                        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity())).setPositiveButton(android.R.string.ok, null).show();
                                    }
                                }
                            }
                            TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
                        } else {
                            if (isComingAuto) {
                                main_tilemap_fragment.showLocate(0);
                            }
                            Toast.makeText(getActivity(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                        // After the first callback the listener is removed and the client stopped,
                        // so the periodic scan span yields a single fix per request.
                        cancelLocate();
                        isLocating = false;
                    }

                    @Override
                    public void onConnectHotSpotMessage(String hotSpotMessage, int connectType) {
                    }
                };
            }
            locationClient.registerLocationListener(locationListener);
            locationClient.requestLocation();
        }
    }

    /**
     * Unregisters the listener before stopping the client. It is safe to call with no client, and
     * it always clears isLocating.
     */
    private void cancelLocate() {
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
        isLocating = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainmap_fragment_menu_business: {
                startActivity(new Intent(cmApplication, CMBusinessMainWebViewActivity.class));
            }
            break;
            case R.id.mainmap_fragment_menu_broadcast: {
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "首页", "站内广播");
                startActivity(new Intent(getActivity(), CMOperationsNoticeActivity.class));
            }
            break;
            case R.id.mainmap_fragment_menu_selectcity: {
                startActivity(new Intent(cmApplication, CMDownloadActivity.class).putExtra("KEY_IS_FROM_MAINPAGE", true));
                getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
                TCTrackAgent.onGoogleAgentEvent(metro.cityName + "首页", "切换城市");
            }
            break;
            case R.id.mainmap_notice: {
                // Copies the service's saved start, end and mode into the application's route,
                // then plans it: through the application for Tokyo, otherwise CMRouteActivity
                // flagged as coming from history.
                cmApplication.setRoute(cmService.startStation, cmService.startName, cmService.startLatitude, cmService.startLongitude, cmService.endStation, cmService.endName, cmService.endLatitude, cmService.endLongitude, cmService.djisktraModeMoreEffectOrLessExchange);
                if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
                    cmApplication.yahooPlan(CMMainFragment.this, (CMActivity) getHostActivity(), true);
                } else {
                    startActivity(new Intent(getActivity(), CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
                }
                TCTrackAgent.onFlurryEvent("Alarm");
            }
            break;
            case R.id.main_list_head_notification:
            // Both views record the banner's notice id as seen, so reLoad will not show it again.
            // Only a tap on the banner body opens the notice detail, and both views hide the
            // banner.
            case R.id.main_list_head_notification_clear: {
                CMOperationsNotice.OperationsNoticeData broadcastData = (CMOperationsNotice.OperationsNoticeData) main_list_head_notification.getTag();
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt(KEY_MAINPAGE_BROEADCAST_ID, broadcastData.id);
                editor.commit();

                if (v.getId() == R.id.main_list_head_notification) {
                    startActivity(new Intent(getActivity(), CMOperationsNoticeItemActivity.class).putExtra("KEY_CM_BROADCAST_ID", broadcastData.id).
                            putExtra("KEY_CM_BROADCAST_THUMB_URL", broadcastData.thumbUrl));
                    TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "广播+推送", "广播浮动点击（广播气泡）");
                }
                main_list_head_notification.setVisibility(View.GONE);
            }
            break;
            case R.id.mainmap_stations: {
                startActivity(new Intent(getActivity(), CMLinesActivity.class));
                TCTrackAgent.onFlurryEvent("StationBtn");
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "车站");
            }
            break;
            case R.id.mainmap_search: {
                // Started for a result; onActivityResult handles the chosen station under
                // CALL_SEARCH_STATION.
                startActivityForResult(new Intent(cmApplication, CMMultiSearchActivity.class), CALL_SEARCH_STATION);
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "搜索");
            }
            break;

            case R.id.mainmap_locate: {
                doLocate(false);
                TCTrackAgent.onFlurryEvent("Locate");
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "定位");
                TCTrackAgent.onGoogleAgentEvent("地铁图", "定位");
            }
            break;
            case R.id.mainmap_zoom_in: {
                main_tilemap_fragment.zoomIn();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "放大");
            }
            break;
            case R.id.mainmap_zoom_out: {
                main_tilemap_fragment.zoomOut();
                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName, "缩小");
            }
            break;
            case R.id.main_buybuybuy: {
                startActivity(new Intent(cmApplication, TKYBuybuybuyActivity.class).putExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", true));
                TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "地铁图", "扫货");
            }
            break;
            default:
                break;
        }
    }


    public static Intent getMainPageActionIntent(Context context, int metroAppId, String action, boolean isComingSlide) {

        Intent mainPageIntent = null;
        if (action.startsWith("http")) {
            mainPageIntent = new Intent(context, CMWebViewActivity.class).putExtra("WEBVIEW_URL", action);
        } else if (action.startsWith("app://")) {
            if (action.startsWith("app://openUrl/")) {
                mainPageIntent = new Intent(context, CMWebViewActivity.class);
                String actionSpeSuffixEncoded = action.split("app://openUrl/")[1];
                try {
                    String actionSpeSuffix = URLDecoder.decode(actionSpeSuffixEncoded, "UTF-8");
                    mainPageIntent.putExtra("WEBVIEW_URL", actionSpeSuffix);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    mainPageIntent = null;
                }
            }
        }
        return mainPageIntent;
    }

    /**
     * Performs a synchronous HTTP GET and returns a String, so Android forbids calling it from the
     * main thread. The path picks adSlide or promotion by isComingSlide and ends with the id. It
     * returns the JSON "action" only when "status" is "OK", and null on a null response, another
     * status or bad JSON.
     */
    public static String getMainPageActionById(boolean isComingSlide, int id) {
        String requesUrl = "https://service.metro-app.example/businesssvcs/" + (isComingSlide ? "adSlide/" : "promotion/") + "id/" + id;
        String result = TCNetUtil.httpGet2String(requesUrl, null, true);
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if ("OK".equals(jsonObject.getString("status"))) {
                    return jsonObject.getString("action");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
