/*
 * Shows a computed metro route as a scrolling list: a header row holds the route map, names,
 * times, fares and a summary, and further rows show an optional custom start point, each station
 * leg and an optional custom end point. The map fragment reports a finished route through
 * onRouteReady. The activity then refreshes routeInfo from the shared AppState query, updates the
 * favorite state, writes history and runs up to two Baidu transit searches, one from the start
 * point to the first station and one from the last station to the end point. The first useful step
 * of each search fills the start or end row. The shared query is written back when the mode tab
 * changes and reset when the screen opens a station page or is destroyed. Sharing takes its text
 * from the last header bind and its image from a capture of the list. A banner from one of two ad
 * SDKs fills the bottom container.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.sns.WeiXin;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;
import app.util.AppUtils;
import analytics.Analytics;
import share.ShareHelper;
import share.ShareManager;
import com.tencent.tauth.IUiListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class RouteActivity extends BaseActivity
        implements CMTileMapFragment.FragmentInteractionListener, View.OnClickListener, WbShareCallback {

    /**
     * Set after this screen saves the fastest-mode route to history. Switching tabs back and forth
     * therefore adds each mode to history only once.
     */
    private boolean hasSavedFastest;
    private boolean hasSavedFewerTransfers;
    private RoutePlanSearch routeSearch;
    /**
     * Read once from the intent extra in onCreate. It is false when the extra is absent.
     */
    private boolean comingFromHistory;
    private MetroMap metroMap;
    /**
     * Working copy of the shared AppState query. onRouteReady replaces it with a fresh copy, the
     * tab handlers write fastest both here and to the shared query, and onDestroy sets it to null
     * so search results that arrive late are dropped.
     */
    private MetroMap.RouteQuery routeInfo;
    private RecyclerView routeList;
    private ImageView tabLeft;
    private ImageView tabRight;
    private RouteAdapter adapter;
    private View.OnClickListener stationClickListener;
    private View.OnClickListener naviClickListener;
    /**
     * True while the search from the custom start point is pending. The result callback uses it to
     * decide which row the step belongs to and whether to chain the end search.
     */
    private boolean searchingStart;
    /**
     * Step at index 1 of the start-side search, or null until one arrives. While it is null, the
     * start row falls back to the straight-line distance.
     */
    private TransitRouteLine.TransitStep startStep;
    private TransitRouteLine.TransitStep endStep;
    /**
     * Its selected state mirrors whether the current mode, stations and names are stored as a
     * favorite.
     */
    private View favoriteButton;
    private Dialog shareDialog;
    /**
     * Cache file path chosen once in onCreate. Every share image overwrites this same file.
     */
    private String sharePicPath;
    /**
     * Assigned only when the header row binds with a route present. Every share action reads
     * whatever text the latest header bind produced.
     */
    private StringBuilder shareText;
    private UnifiedBannerView bannerView;
    /**
     * Kept so that onDestroy can release the express ad after it has loaded.
     */
    private TTNativeExpressAd expressAd;

    private FrameLayout adContainer;

    /**
     * Wires the search listener, the list, the click handlers and the ad. No search starts here:
     * the transit searches begin in onRouteReady once the route exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route);

        metroMap = AppState.getInstance().getMetroMap();
        // Copy taken before any route is ready. onRouteReady replaces it once the map fragment
        // reports a result.
        routeInfo = AppState.getInstance().routeQuery.copy();

        // reset history flags
        hasSavedFastest = false;
        hasSavedFewerTransfers = false;

        // calculate route
        routeSearch = RoutePlanSearch.newInstance();
        // create listener
        routeSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
            @Override
            public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

            }

            @Override
            public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
                // routeInfo is null after onDestroy, so a result that arrives after teardown is
                // ignored.
                if (routeInfo == null) {
                    return;
                }

                // A failed start search still hands over to the end search, so one failing side
                // does not block the other. A failed end search leaves endStep null, and that row
                // then shows the walking distance.
                if (transitRouteResult == null || transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                    if (searchingStart) {
                        searchingStart = false;
                        if (!TextUtils.isEmpty(routeInfo.endName)) {
                            searchToEnd();
                        }
                    }
                    return;
                }

                // One transit search is in flight at a time, and `searchingStart` says which end
                // the result belongs to. The search toward the end is started only after the start
                // result has arrived.
                // Only the step at index 1 of the first returned line is shown. A line of one step
                // (walking only) gives null, and the row shows the straight-line walk.
                List<TransitRouteLine.TransitStep> steps = transitRouteResult.getRouteLines().get(0).getAllStep();
                TransitRouteLine.TransitStep step = steps.size() > 1 ? steps.get(1) : null;
                if (searchingStart) {
                    startStep = step;

                    // Rebinds every row so the start row picks up the new step.
                    adapter.notifyDataSetChanged();

                    searchingStart = false;

                    if (!TextUtils.isEmpty(routeInfo.endName)) {
                        searchToEnd();
                    }
                } else {
                    endStep = step;

                    // Rebinds every row so the end row picks up the new step.
                    adapter.notifyDataSetChanged();
                }
            }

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

        findViewById(R.id.core_header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabLeft = findViewById(R.id.route_tab_left);
        tabLeft.setOnClickListener(this);
        tabRight = findViewById(R.id.route_tab_right);
        tabRight.setOnClickListener(this);

        // Defaults to false, so history is written unless the caller sets the extra.
        comingFromHistory = getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false);

        routeList = findViewById(R.id.route_list);
        routeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RouteAdapter();
        routeList.setAdapter(adapter);
        routeList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Touch coordinates are compared in screen space, because getRawX/Y and
                // getLocationOnScreen use the same frame. For example, with the map at screen (0,
                // 300) and 1080 px square, a touch at raw y 900 is inside, so the parent is told
                // not to intercept and the map gets the drag. A touch at y 1500 is outside, which
                // lets the list scroll again.
                if (e != null) {
                    View v = rv.findChildViewUnder(e.getX(), e.getY());
                    if (v != null && v.getId() == R.id.row_route_step) {
                        float opCenterX = e.getRawX();
                        float opCenterY = e.getRawY();
                        View mapLayout = v.findViewById(R.id.route_map);
                        int[] mapLocation = new int[2];
                        mapLayout.getLocationOnScreen(mapLocation);
                        int mapWidth = mapLayout.getMeasuredWidth();
                        int mapHeight = mapLayout.getMeasuredHeight();
                        final boolean inMapLayout = (opCenterX >= mapLocation[0]
                                && opCenterX <= mapLocation[0] + mapWidth)
                                && (opCenterY >= mapLocation[1]
                                && opCenterY <= mapLocation[1] + mapHeight);
                        rv.requestDisallowInterceptTouchEvent(inMapLayout);
                    }
                }
                // Never consumes the event. It only changes whether parents may intercept the rest
                // of the gesture.
                return false;
            }
        });

        stationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the station id set during binding. Stop rows set it to null, so
                // clicking them does nothing.
                Object objStationId = v.getTag();
                if (objStationId != null) {
                    // The shared query is reset before the station page opens. Reopening routes
                    // later therefore starts from an empty query.
                    AppState.getInstance().routeQuery.reset();

                    int stationId = (int) objStationId;
                    startActivity(new Intent(RouteActivity.this, StationActivity.class)
                            .putExtra("KEY_STATION_ID", stationId));

                    Analytics.logAction(RouteActivity.this, "线路结果屏幕", "进入站点详情");
                }
            }
        };

        naviClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  0: 起点, 1: 终点
                if ((int) v.getTag() == 0) {
                    startActivity(new Intent(getApplicationContext(), BaiduNaviMapActivity.class)
                            .putExtra("KEY_START_LATITUDE", routeInfo.startLat)
                            .putExtra("KEY_START_LONGITUDE", routeInfo.startLong)
                            .putExtra("KEY_END_LATITUDE", routeInfo.startStation.convertedLat)
                            .putExtra("KEY_END_LONGITUDE", routeInfo.startStation.convertedLong)
                            .putExtra("KEY_INT_STATION_ID", routeInfo.startStation.stationId));
                    Analytics.logEvent(RouteActivity.this,"线路结果屏幕","进入百度路径展示页",
                            "起点",null);
                }else if ((int) v.getTag() == 1) {
                    startActivity(new Intent(getApplicationContext(), BaiduNaviMapActivity.class)
                            .putExtra("KEY_START_LATITUDE", routeInfo.endStation.convertedLat)
                            .putExtra("KEY_START_LONGITUDE", routeInfo.endStation.convertedLong)
                            .putExtra("KEY_END_LATITUDE", routeInfo.endLat)
                            .putExtra("KEY_END_LONGITUDE", routeInfo.endLong)
                            .putExtra("KEY_INT_STATION_ID", routeInfo.endStation.stationId));
                    Analytics.logEvent(RouteActivity.this,"线路结果屏幕","进入百度路径展示页",
                            "终点",null);
                }
            }
        };

        favoriteButton = findViewById(R.id.route_favorite_icon);
        findViewById(R.id.route_favorite).setOnClickListener(this);
        findViewById(R.id.route_report).setOnClickListener(this);
        findViewById(R.id.route_share).setOnClickListener(this);

        // Computed once per screen. createSharePic writes here and the share actions read the same
        // path.
        sharePicPath = CMApplication.getInstance().getAppCachePicByTime();

        //广告逻辑
        adContainer = findViewById(R.id.bannerContainer);
        // The GDT flag is checked first. When both flags are set, only the GDT banner loads.
        if(gdtEnabled){
            bannerView = createBannerAd();
            bannerView.loadAD();
        }else if(csjEnabled){
            loadExpressAd();
        }
    }

    /**
     * routeInfo is set to null first so pending search callbacks return early. Then the search is
     * destroyed, the shared query is reset and the app-wide broadcast is sent with event key 118.
     * The ad objects are released after super.onDestroy, and only if they were created.
     */
    @Override
    public void onDestroy() {
        routeInfo = null;
        routeSearch.destroy();
        AppState.getInstance().routeQuery.reset();
        sendBroadcast(new Intent(CMApplication.broadcastAction)
                .putExtra("BROAD_CAST_EVENT_KEY", 118));
        super.onDestroy();
        if(expressAd != null){
            expressAd.destroy();
        }
        if(bannerView != null){
            bannerView.destroy();
        }
    }

    /**
     * Closes the screen whenever this broadcast hook fires.
     */
    @Override
    public void onBroadcastReceived() {
        finish();
    }

    /**
     * A null route means the two stations are not connected: the shared query is reset, the screen
     * finishes and a long toast explains why. A non-null route refreshes the copy, clears earlier
     * steps, updates the favorite state, redraws the list, starts the transit searches and records
     * history.
     */
    @Override
    public void onRouteReady(MetroMap.Route wrapper) {
        if (wrapper == null) {
            AppState.getInstance().routeQuery.reset();
            finish();
            Toast.makeText(getApplicationContext(),
                    "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_LONG).show();
        }

        if (wrapper != null) {
            // This reads the previous copy's `fastest` before `routeInfo` is refreshed from
            // the shared query below.
            if (routeInfo.fastest) {
                tabRight.setSelected(true);
                tabLeft.setSelected(false);
            } else {
                tabRight.setSelected(false);
                tabLeft.setSelected(true);
            }

            // Refreshes the copy so it reflects the shared query as it stands when the route is
            // reported.
            routeInfo = AppState.getInstance().routeQuery.copy();

            // Steps from an earlier route, such as the other tab's, are cleared before new
            // searches start. This keeps old results out of the rows.
            searchingStart = false;
            startStep = null;
            endStep = null;
            // findFavoriteId returns 0 when no favorite matches the mode, both station ids and
            // both names. Any other value lights the favorite button.
            favoriteButton.setSelected(MetroDatabase.HistoryTable.findFavoriteId(getApplicationContext(),
                    routeInfo.fastest,
                    routeInfo.startStation.stationId, routeInfo.endStation.stationId,
                    routeInfo.startName, routeInfo.endName) != 0);

            // Posted so it runs after the current layout pass. It needs the header holder to
            // exist, because it reads adapter.header. On the first run the toggle's tag is not
            // "0", so the simulated click takes the scroll-to-top branch and leaves the arrow up
            // with tag "0".
            routeList.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    onClick(adapter.header.toggleButton);
                }
            });

            // Example: if the custom start point is 1500 from its station, searchingStart becomes
            // true and the end search waits for the start result. If it is 400 away, no start
            // search runs, searchingStart stays false and the end search starts immediately.
            // searchToEnd still applies its own distance check.
            if (!TextUtils.isEmpty(routeInfo.startName)) {
                searchFromStart();
            }

            if (!searchingStart) {
                searchToEnd();
            }

            // Each mode is saved to history at most once per screen. Routes opened from history are
            // never saved again.
            if (!comingFromHistory) {
                if (routeInfo.fastest) {
                    if (!hasSavedFastest) {
                        MetroDatabase.HistoryTable.saveHistoryRoute(getApplicationContext(),
                                routeInfo.fastest,
                                routeInfo.startStation.stationId, routeInfo.endStation.stationId,
                                routeInfo.startLat, routeInfo.startLong,
                                routeInfo.endLat, routeInfo.endLong,
                                routeInfo.startName, routeInfo.endName);
                        hasSavedFastest =  true;
                    }
                } else {
                    if (!hasSavedFewerTransfers) {
                        MetroDatabase.HistoryTable.saveHistoryRoute(getApplicationContext(),
                                routeInfo.fastest,
                                routeInfo.startStation.stationId, routeInfo.endStation.stationId,
                                routeInfo.startLat, routeInfo.startLong,
                                routeInfo.endLat, routeInfo.endLong,
                                routeInfo.startName, routeInfo.endName);
                        hasSavedFewerTransfers = true;
                    }
                }
            }
        }
    }

    @Override
    public void onRouteCleared() {
        // Do nothing
    }

    @Override
    public void onStationSelected() {
    }

    @Override
    public void onZoomChanged(int newZoom, int oldZoom) {

    }

    @Override
    public void onComplete() {
        // Weibo share callback: a success shows a notification.
        CMApplication.getInstance().showNotification(R.drawable.popup_success,
                getString(R.string.share_success));
    }

    /**
     * Request code 7 is the Weibo path. The share dialog starts WBAuthActivity with it, and
     * shareVia acts only on 7. On RESULT_OK the activity is registered with ShareManager before
     * sharing. The result data goes to ShareManager on every result, including cancelled ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 7) {
                ShareManager.getInstance().registerActivity(this);
            }

            shareVia(requestCode);
        }

        ShareManager.getInstance().handleShareResult(data, this);
    }

    /**
     * Handles the two mode tabs, share, report, favorite and the list toggle. The header's toggle
     * button also forwards its clicks here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.route_tab_left:
                // Clicking the tab that is already selected does nothing. The left tab means
                // fastest = false. The mode is written to both the copy and the shared query
                // before refreshHeader clears and reselects on the map fragment.
                if (!tabLeft.isSelected()) {
                    tabLeft.setSelected(true);
                    tabRight.setSelected(false);
                    routeInfo.fastest = false;
                    AppState.getInstance().routeQuery.fastest = false;
                    adapter.refreshHeader();
                }
                break;
            case R.id.route_tab_right:
                // The right tab mirrors the left one with fastest = true.
                if (!tabRight.isSelected()) {
                    tabRight.setSelected(true);
                    tabLeft.setSelected(false);
                    routeInfo.fastest = true;
                    AppState.getInstance().routeQuery.fastest = true;
                    adapter.refreshHeader();
                }
                break;
            case R.id.route_share:
                // The dialog is created once, on first click, and reused. Each option reads
                // shareText at click time, so it always uses the latest header text.
                if (shareDialog == null) {
                    CMApplication.getInstance();
                    shareDialog = createOptionsDialog(false, false, false, new OptionClickListener() {
                        @Override
                        public void onCapture() {
                            // Sends text only, through WeiXin.shareText with false, and only when
                            // supportsLogin is true. The analytics event is logged in every case.
                            if (WeiXin.getInstance().supportsLogin()) {
                                WeiXin.getInstance().shareText(shareText.toString(), false);
                            }

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "朋友圈",null);
                        }

                        @Override
                        public void onFavorite() {
                            // Sends the image with flag true. When the picture cannot be written,
                            // a null path is passed instead.
                            if (WeiXin.getInstance().isAvailable()) {
                                WeiXin.getInstance().shareImage(RouteActivity.this,
                                        createSharePic() ? sharePicPath : null, true);
                            }

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "微信",null);
                        }

                        @Override
                        public void onPositioning() {
                            // Sends the route text by SMS with no recipient set.
                            sendSms(shareText.toString(), null);

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "短信",null);
                        }

                        @Override
                        public void onConductor() {
                            // The attachment is a content URI from FileProvider, using the package
                            // name plus ".fileprovider" as authority. If createSharePic fails, the
                            // email goes out without an attachment.
                            File image = new File(sharePicPath);
                            Uri attachment = createSharePic()
                                    ? FileProvider.getUriForFile(RouteActivity.this, getPackageName() + ".fileprovider", image)
                                    : null;
                            sendEmail(null, shareText.toString(), attachment, true, null);

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "邮件",null);
                        }

                        @Override
                        public void onLink() {
                            // When already authorized, the share goes out immediately through
                            // shareVia(7). Otherwise the auth screen opens for request 7 and
                            // onActivityResult completes the share after a successful result.
                            if (ShareManager.getInstance().isAuthorized()) {
                                shareVia(7);
                            } else {
                                startActivityForResult(new Intent(RouteActivity.this, WBAuthActivity.class)
                                        .putExtra("requestCode", 7), 7);
                                overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_stay);
                            }

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "新浪微博",null);
                        }

                        @Override
                        public void onMap() {
                            // Shares a fixed title, the route text, the download link and the
                            // picture when one was written. The listener reports error, success or
                            // cancel in a toast and a debug log.
                            ShareHelper.getInstance().shareToQq(RouteActivity.this,
                                    "坐地铁么？怎么能没有这个APP！推荐地铁通",
                                    shareText.toString(), "http://download.example/app",
                                    createSharePic() ? sharePicPath : null, new IUiListener() {
                                        @Override
                                        public void onError(com.tencent.tauth.UiError qqShareError) {
                                            Log.d("QQ share", "onError : " + qqShareError.errorMessage);
                                            Toast.makeText(RouteActivity.this, "QQ：" + qqShareError.errorMessage,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onComplete(Object o) {
                                            Log.d("QQ share", "onComplete : " + o.toString());
                                            Toast.makeText(RouteActivity.this, "QQ：分享成功", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onCancel() {
                                            Log.d("QQ share", "onCancel");
                                            Toast.makeText(RouteActivity.this, "QQ：取消分享", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                            Analytics.logEvent(RouteActivity.this,"线路结果屏幕", "分享", "QQ",null);
                        }
                    });
                }
                shareDialog.show();
                break;
            case R.id.route_report:
                // The report screen receives each custom name when one is set, and the station
                // name otherwise.
                startActivity(new Intent(RouteActivity.this, RouteReportActivity.class)
                            .putExtra("KEY_START_STATION_NAME", TextUtils.isEmpty(routeInfo.startName)
                                    ? routeInfo.startStation.stationName : routeInfo.startName)
                            .putExtra("KEY_END_STATION_NAME", TextUtils.isEmpty(routeInfo.endName)
                                    ? routeInfo.endStation.stationName : routeInfo.endName));
                break;
            case R.id.route_favorite:
                // The button's selected state decides between removing and saving. It is flipped
                // right after the database call so the icon matches the stored state.
                if (favoriteButton.isSelected()) {
                    MetroDatabase.HistoryTable.removeFavoriteRoute(getApplicationContext(),
                            routeInfo.fastest,
                            routeInfo.startStation.stationId, routeInfo.endStation.stationId,
                            routeInfo.startName, routeInfo.endName);
                    favoriteButton.setSelected(false);
                    Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    MetroDatabase.HistoryTable.saveFavoriteRoute(getApplicationContext(),
                            routeInfo.fastest,
                            routeInfo.startStation.stationId, routeInfo.endStation.stationId,
                            routeInfo.startLat, routeInfo.startLong,
                            routeInfo.endLat, routeInfo.endLong,
                            routeInfo.startName, routeInfo.endName);
                    favoriteButton.setSelected(true);
                    Toast.makeText(this, "成功收藏", Toast.LENGTH_SHORT).show();
                    Analytics.logEvent(RouteActivity.this, "线路结果屏幕", "收藏", routeInfo.toString(),
                            null);
                }
                break;
            // Tag "0" means the list is at the top with the arrow up. Example: on a 1080 px wide
            // screen, a click scrolls down 540 px, shows the down arrow and sets tag "1"; the next
            // click scrolls back to position 0 and restores "0". Any other tag, including none,
            // takes the scroll-to-top branch.
            case R.id.route_toggle:
                final ImageView iv = (ImageView) v;
                final int screenWidth = getResources().getDisplayMetrics().widthPixels;
                if ("0".equals(iv.getTag())) {
                    routeList.post(new Runnable() {
                        @Override
                        public void run() {
                            // scroll down by half the screen width
                            routeList.smoothScrollBy(0, screenWidth / 2);
                        }
                    });
                    iv.setImageResource(R.drawable.ic_arrow_down);
                    iv.setTag("1");
                } else {
                    routeList.post(new Runnable() {
                        @Override
                        public void run() {
                            routeList.smoothScrollToPosition(0);
                        }
                    });
                    iv.setImageResource(R.drawable.ic_arrow_up);
                    iv.setTag("0");
                }
                break;
        }
    }

    @Override
    public void onCancel() {}

    @Override
    public void onError(UiError error) {
        // Weibo share callback: a failure shows a warning notification.
        CMApplication.getInstance().showNotification(R.drawable.warning,
                getString(R.string.share_weibo_fail));
    }

    private void searchFromStart() {
        // Clears the old step first. The search runs only when the custom start point is more than
        // 1000 from the start station, in the units getDistance returns. Otherwise startStep stays
        // null and the row shows the straight-line distance. searchingStart is set before the
        // request so the callback files the result as the start step.
        startStep = null;
        if (TCUtil.getDistance(routeInfo.startLat, routeInfo.startLong,
                routeInfo.startStation.convertedLat, routeInfo.startStation.convertedLong) > 1000) {
            searchingStart = true;
            routeSearch.transitSearch(
                    new TransitRoutePlanOption()
                            .from(PlanNode.withLocation(new LatLng(routeInfo.startLat,
                                    routeInfo.startLong)))
                            .to(PlanNode.withLocation(new LatLng(routeInfo.startStation.convertedLat,
                                    routeInfo.startStation.convertedLong)))
                            .city(AppState.getInstance().getMetroMap().cityName)
                            .policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
        }
    }

    private void searchToEnd() {
        // Mirrors searchFromStart for the end point. The search runs from the end station to the
        // end point, in the current map's city, with the EBUS_NO_SUBWAY policy. searchingStart is
        // cleared so the result is filed as the end step.
        endStep = null;
        if (TCUtil.getDistance(routeInfo.endLat, routeInfo.endLong,
                routeInfo.endStation.convertedLat, routeInfo.endStation.convertedLong) > 1000) {
            searchingStart = false;
            routeSearch.transitSearch(
                    new TransitRoutePlanOption()
                            .from(PlanNode.withLocation(new LatLng(routeInfo.endStation.convertedLat,
                                    routeInfo.endStation.convertedLong)))
                            .to(PlanNode.withLocation(new LatLng(routeInfo.endLat, routeInfo.endLong)))
                            .city(AppState.getInstance().getMetroMap().cityName)
                            .policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
        }
    }

    private void shareVia(int requestCode) {
        // The "share started" notification appears for every request code, but only code 7 builds
        // and sends a Weibo message. Its text is shareText plus the share_one_more string, and it
        // carries an image decoded from the share file when createSharePic succeeds.
        CMApplication.getInstance().showNotification(R.drawable.popup_message, getString(R.string.share_started));
        if (requestCode == 7) {
            WeiboMultiMessage content = new WeiboMultiMessage();

            TextObject text = new TextObject();
            text.text = shareText.toString() + getString(R.string.share_one_more);
            text.title = "地铁通";
            content.textObject = text;

            if (createSharePic()) {
                ImageObject image = new ImageObject();
                image.setImageData(BitmapFactory.decodeFile(sharePicPath));

                content.imageObject  = image;
            }

            ShareManager.getInstance().shareMessage(this, content, false);
        }
    }

    private boolean createSharePic() {
        // The toggle button is hidden so the capture does not include it, and it is shown again on
        // every exit path. The result is true only when the capture is non-null, the file opens
        // and the stream closes cleanly.
        adapter.header.toggleButton.setVisibility(View.GONE);
        Bitmap bitmap = AppUtils.captureView(routeList, true);
        boolean result = true;
        if (bitmap != null) {
            try {
                // If the asset image cannot be opened, the error is only logged and the capture
                // alone is written to the file.
                try {
                    InputStream added = getAssets().open("route_share_added_pic.png");
                    try {
                        bitmap = AppUtils.concatBitmapsVertically(bitmap,
                                BitmapFactory.decodeStream(added));
                    } finally {
                        added.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                FileOutputStream out = new FileOutputStream(sharePicPath);
                try {
                    // JPEG at quality 100, written to the fixed share path and overwriting any
                    // earlier picture.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
                    }
                }
                // Recycled after writing. Later shares read the file, not this bitmap.
                bitmap.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
        }

        adapter.header.toggleButton.setVisibility(View.VISIBLE);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logPageView(this, "线路结果屏幕");
    }

    /**
     * Row layout: row 0 is the header, then an optional custom start row, then one row per station
     * stop, then an optional custom end row. Both names and routeInfo are read live, so each
     * notifyDataSetChanged reflects the current copy.
     */
    private class RouteAdapter extends RecyclerView.Adapter {

        private HeaderViewHolder header;

        private boolean prevStepShown = false;

        @Override
        public int getItemCount() {
            // Example: with both custom names and stopCount 5, the count is 1 + 1 + 1 + 5 = 8.
            // With no route, only the header and any custom rows count.
            return 1
                    + (TextUtils.isEmpty(routeInfo.startName) ? 0 : 1)
                    + (TextUtils.isEmpty(routeInfo.endName) ? 0 : 1)
                    + (routeInfo.route == null ? 0 : routeInfo.route.stopCount);
        }

        @Override
        public int getItemViewType(int position) {
            // View types: 0 header, 1 custom start, 2 first station, 3 custom end, 4 last station,
            // 5 middle station. The checks run in order, so a custom row wins over a station row
            // at the same edge. Example with 8 rows and both names: positions 0→0, 1→1, 2→2,
            // 3–5→5, 6→4, 7→3. With no names and 6 rows: 1→2, 5→4, 2–4→5.
            if (position == 0) {
                return 0;
            }

            if (position == 1 && !TextUtils.isEmpty(routeInfo.startName)) {
                return 1;
            }

            if (position == getItemCount() - 1 && !TextUtils.isEmpty(routeInfo.endName)) {
                return 3;
            }

            if (position == 1 || (position == 2 && !TextUtils.isEmpty(routeInfo.startName))) {
                return 2;
            }

            if (position == getItemCount() - 1 || (position == getItemCount() - 2
                    && !TextUtils.isEmpty(routeInfo.endName))) {
                return 4;
            }

            return 5;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Only type 0 gets the header layout. Every other type shares the step layout and
            // chooses its visible variant at bind time.
            if (viewType == 0) {
                header = new HeaderViewHolder(getLayoutInflater()
                        .inflate(R.layout.row_route_head, parent, false));
                return header;
            }
            return new StepViewHolder(getLayoutInflater()
                    .inflate(R.layout.row_route_step, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Without a route, the header only redraws the map. Filling the header also needs
            // `route` to be present.
            if (viewType == 0 && routeInfo.route == null) {
                HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
                viewHolder.mapFragment.setRouteMode(true);
                viewHolder.mapFragment.refreshSelection();
            }
            if (routeInfo.route != null) {
                if (viewType == 0) {
                    HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

                    if (!TextUtils.isEmpty(routeInfo.startName)) {
                        viewHolder.startNameText.setText(routeInfo.startName);
                    } else {
                        viewHolder.startNameText.setText(routeInfo.startStation.stationName);
                    }

                    if (!TextUtils.isEmpty(routeInfo.endName)) {
                        viewHolder.endNameText.setText(routeInfo.endName);
                    } else {
                        viewHolder.endNameText.setText(routeInfo.endStation.stationName);
                    }

                    // A null taxi text hides the price view. Otherwise the text is shown.
                    Spanned taxiText = metroMap.taxiInfo(routeInfo.startStation.stationId,
                            routeInfo.endStation.stationId);
                    if (taxiText == null) {
                        viewHolder.priceText.setVisibility(View.GONE);
                    } else {
                        viewHolder.priceText.setText(taxiText);
                        viewHolder.priceText.setVisibility(View.VISIBLE);
                    }

                    viewHolder.startTimeText.setText(routeInfo.route.firstDeparture);
                    viewHolder.endTimeText.setText(routeInfo.route.lastDepartureLabel);

                    // Rebuilt from scratch on every header bind, so shares use the latest mode's
                    // numbers.
                    shareText = new StringBuilder();

                    float[] fares = metroMap.findRates(routeInfo.startStation.stationId,
                            routeInfo.endStation.stationId);

                    // A null fares array gives a summary without a price. One value gives a single
                    // price with the currency. Two or more values give fares[0] and the card price
                    // fares[1] in the transfer text, and the share text reuses that transfer text.
                    if (fares == null) {
                        viewHolder.transferText.setVisibility(View.GONE);
                        viewHolder.summaryText.setText(Html.fromHtml(getString(R.string.route_summary,
                                routeInfo.route.totalTime,
                                "暂无票价",
                                "",
                                routeInfo.route.hops.size(),
                                routeInfo.route.stopCount - 1)));

                        shareText.append(getString(R.string.share_text_route_no_price,
                                routeInfo.startStation.stationName,
                                routeInfo.endStation.stationName,
                                routeInfo.route.stopCount - 1,
                                routeInfo.route.hops.size(),
                                routeInfo.route.totalTime,
                                "暂无票价"));
                    } else if (fares.length == 1) {
                        viewHolder.transferText.setVisibility(View.GONE);
                        viewHolder.summaryText.setText(Html.fromHtml(getString(R.string.route_summary,
                                routeInfo.route.totalTime,
                                TCUtil.getDecimal(fares[0]),
                                metroMap.currency,
                                routeInfo.route.hops.size(),
                                routeInfo.route.stopCount - 1)));

                        shareText.append(getString(R.string.share_text_route_no_price,
                                routeInfo.startStation.stationName,
                                routeInfo.endStation.stationName,
                                routeInfo.route.stopCount - 1,
                                routeInfo.route.hops.size(),
                                routeInfo.route.totalTime,
                                TCUtil.getDecimal(fares[0]) + metroMap.currency));
                    } else {
                        viewHolder.transferText.setText(Html.fromHtml(getString(R.string.route_transfer_price,
                                TCUtil.getDecimal(fares[0]),
                                metroMap.currency,
                                metroMap.cardName,
                                TCUtil.getDecimal(fares[1]),
                                metroMap.currency
                        )));
                        viewHolder.transferText.setVisibility(View.VISIBLE);
                        viewHolder.summaryText.setText(Html.fromHtml(getString(R.string.route_summary_transfer,
                                routeInfo.route.totalTime,
                                routeInfo.route.hops.size(),
                                routeInfo.route.stopCount - 1)));

                        shareText.append(getString(R.string.share_text_route_no_price,
                                routeInfo.startStation.stationName,
                                routeInfo.endStation.stationName,
                                routeInfo.route.stopCount - 1,
                                routeInfo.route.hops.size(),
                                routeInfo.route.totalTime,
                                viewHolder.transferText.getText()));
                    }

                    shareText.append(String.format("点此下载%1$s：", "地铁通")
                            + "http://download.example/app");
                } else if (viewType == 1) {
                    bindStartItem((StepViewHolder) holder);
                } else if (viewType == 3) {
                    bindEndItem((StepViewHolder) holder);
                } else if (viewType == 2) {
                    // The first station row takes its station, line icon and direction from the
                    // first node of the first segment.
                    MetroMap.Route.Segment firstSegment = routeInfo.route.segments.get(0);
                    bindFirstStep((StepViewHolder) holder, firstSegment,
                            !TextUtils.isEmpty(routeInfo.startName));
                } else if (viewType == 4) {
                    // The last station row takes its station from the last node of the last
                    // segment.
                    MetroMap.Route.Segment lastSegment = routeInfo.route.segments.get(
                            routeInfo.route.segments.size() - 1);
                    bindLastStep((StepViewHolder) holder, lastSegment,
                            !TextUtils.isEmpty(routeInfo.endName));
                } else {
                    StepViewHolder viewHolder = (StepViewHolder) holder;
                    // Middle rows hide the other four variants, then show either the stop or the
                    // bus variant below.
                    viewHolder.rowTransit.setVisibility(View.GONE);
                    viewHolder.rowWalkFirst.setVisibility(View.GONE);
                    viewHolder.rowWalkLast.setVisibility(View.GONE);
                    viewHolder.rowEnd.setVisibility(View.GONE);

                    // Index of this row among the station rows, counted so that index 0 is the
                    // first-station row. Middle rows therefore start at index 1.
                    int index = position - (TextUtils.isEmpty(routeInfo.startName) ? 1 : 2);

                    // Every node except the last of each segment advances passedIndex. Example:
                    // with segments [A,B,C] and [C,D,E], A=0, B=1, C=2, D=3. Index 1 gives B as a
                    // stop row. Index 2 gives C at t=0 of the second segment, which is a bus row.
                    // The final E belongs to the last-station row.
                    int passedIndex = -1;
                    int time = 0;
                    for (int s = 0; s < routeInfo.route.segments.size(); s++) {
                        MetroMap.Route.Segment segment = routeInfo.route.segments.get(s);
                        for (int t = 0; t < segment.nodes.size(); t++) {
                            if (t == segment.nodes.size() - 1) {
                                continue;
                            }
                            passedIndex++;
                            if (passedIndex != index) {
                                continue;
                            }
                            // t == 0 marks the start of a segment, which is a boarding or transfer
                            // point, shown as a bus row with the line icon, elapsed time and
                            // direction.
                            if (t == 0) {
                                viewHolder.rowStop.setVisibility(View.GONE);
                                viewHolder.rowBus.setVisibility(View.VISIBLE);

                                MetroMap.Station station = metroMap.stations.get(segment.nodes.get(t).stationId);

                                viewHolder.busTimeText.setText(time + "分钟");
                                viewHolder.busNameText.setText(station.stationName);
                                metroMap.bindIcon(RouteActivity.this, viewHolder.busIcon, segment.lineId);
                                viewHolder.busVehicleText.setText(segment.destinationName);

                                viewHolder.clickArea.setTag(station.stationId);
                                viewHolder.clickArea.setOnClickListener(stationClickListener);

                                // prevStepShown holds the kind of row bound most recently, which
                                // follows bind order rather than list order.
                                viewHolder.busLineEnd.setVisibility(prevStepShown ? View.GONE : View.VISIBLE);

                                prevStepShown = true;
                            } else {
                                viewHolder.rowBus.setVisibility(View.GONE);
                                viewHolder.rowStop.setVisibility(View.VISIBLE);
                                viewHolder.clickArea.setTag(null);
                                viewHolder.stopNameText.setText(metroMap.stations.get(segment.nodes.get(t).stationId)
                                        .stationName);

                                prevStepShown = false;
                            }
                        }
                        // After each segment, the elapsed time adds that segment's cost and,
                        // except after the last segment, the hop to the next one. Example: segment
                        // costs 10 and 12 with a hop of 4 give the second segment's boarding row
                        // 14分钟.
                        time += segment.cost;
                        if (s < routeInfo.route.segments.size() - 1) {
                            time += routeInfo.route.hops.get(s).cost;
                        }
                    }
                }
            }
        }

        private void refreshHeader() {
            // Does nothing before the header holder exists. Otherwise it clears the drawn route
            // and refreshes the map's selection.
            if (header != null) {
                header.mapFragment.clearRoute();
                header.mapFragment.refreshSelection();
            }
        }

        private void bindStartItem(final StepViewHolder viewHolder) {
            // Only the transit variant is shown. Tag 0 tells naviClickListener to navigate to the
            // start station.
            viewHolder.rowStop.setVisibility(View.GONE);
            viewHolder.rowBus.setVisibility(View.GONE);
            viewHolder.rowWalkLast.setVisibility(View.GONE);
            viewHolder.rowEnd.setVisibility(View.GONE);
            viewHolder.rowWalkFirst.setVisibility(View.GONE);
            viewHolder.rowTransit.setVisibility(View.VISIBLE);

            viewHolder.startName.setText(routeInfo.startName);
            viewHolder.clickArea.setTag(0);
            viewHolder.clickArea.setOnClickListener(naviClickListener);

            // With no step, the row shows the walk icon and the formatted straight-line distance.
            // A walking step shows its instructions. Any other step shows the bus icon, the exit
            // title, the vehicle title and the number of stations passed.
            if (startStep == null) {
                viewHolder.startIcon.setImageResource(R.drawable.ic_walk);
                viewHolder.startDot.setVisibility(View.GONE);
                viewHolder.startLine.setVisibility(View.VISIBLE);
                viewHolder.startDistanceText.setText(AppUtils.formatDistance(
                        TCUtil.getDistance(routeInfo.startLat, routeInfo.startLong,
                                routeInfo.startStation.convertedLat, routeInfo.startStation.convertedLong)));
            } else {
                if (startStep.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING) {
                    viewHolder.startIcon.setImageResource(R.drawable.ic_walk);
                    viewHolder.startDot.setVisibility(View.GONE);
                    viewHolder.startLine.setVisibility(View.VISIBLE);
                    viewHolder.startDistanceText.setText(startStep.getInstructions());
                } else {
                    viewHolder.startIcon.setImageResource(R.drawable.ic_bus);
                    viewHolder.startDot.setVisibility(View.VISIBLE);
                    viewHolder.startLine.setVisibility(View.GONE);
                    viewHolder.startPassText.setText(startStep.getExit().getTitle());
                    viewHolder.startExitText.setText(startStep.getVehicleInfo().getTitle());
                    viewHolder.startVehicleText.setText(String.valueOf(startStep.getVehicleInfo().getPassStationNum()));
                }
            }
        }

        private void bindEndItem(final StepViewHolder viewHolder) {
            // Mirrors bindStartItem for the custom end point, using endStep and tag 1.
            viewHolder.rowStop.setVisibility(View.GONE);
            viewHolder.rowBus.setVisibility(View.GONE);
            viewHolder.rowWalkLast.setVisibility(View.GONE);
            viewHolder.rowWalkFirst.setVisibility(View.GONE);
            viewHolder.rowTransit.setVisibility(View.GONE);
            viewHolder.rowEnd.setVisibility(View.VISIBLE);

            viewHolder.endNameText.setText(routeInfo.endName);
            viewHolder.clickArea.setTag(1);
            viewHolder.clickArea.setOnClickListener(naviClickListener);

            if (endStep == null) {
                viewHolder.endIcon.setImageResource(R.drawable.ic_walk);
                viewHolder.endDot.setVisibility(View.GONE);
                viewHolder.endLine.setVisibility(View.VISIBLE);
                viewHolder.endDistanceText.setText(AppUtils.formatDistance(
                        TCUtil.getDistance(routeInfo.endLat, routeInfo.endLong,
                                routeInfo.endStation.convertedLat, routeInfo.endStation.convertedLong)));
            } else {
                if (endStep.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING) {
                    viewHolder.endIcon.setImageResource(R.drawable.ic_walk);
                    viewHolder.endDot.setVisibility(View.GONE);
                    viewHolder.endLine.setVisibility(View.VISIBLE);
                    viewHolder.endDistanceText.setText(endStep.getInstructions());
                } else {
                    viewHolder.endIcon.setImageResource(R.drawable.ic_bus);
                    viewHolder.endDot.setVisibility(View.VISIBLE);
                    viewHolder.endLine.setVisibility(View.GONE);
                    viewHolder.endPassText.setText(endStep.getExit().getTitle());
                    viewHolder.endExitText.setText(endStep.getVehicleInfo().getTitle());
                    viewHolder.endVehicleText.setText(String.valueOf(endStep.getVehicleInfo().getPassStationNum()));
                }
            }
        }

        private void bindFirstStep(final StepViewHolder viewHolder, MetroMap.Route.Segment segment, boolean hasStart) {
            // The elapsed time is fixed at 0, since this row is the departure station. The flag
            // appears only when a custom start row sits above it. This row sets prevStepShown to
            // true.
            viewHolder.rowTransit.setVisibility(View.GONE);
            viewHolder.rowStop.setVisibility(View.GONE);
            viewHolder.rowBus.setVisibility(View.GONE);
            viewHolder.rowWalkLast.setVisibility(View.GONE);
            viewHolder.rowEnd.setVisibility(View.GONE);
            viewHolder.rowWalkFirst.setVisibility(View.VISIBLE);

            MetroMap.Station firstStation = metroMap.stations.get(segment.nodes.get(0).stationId);

            viewHolder.walkFlag.setVisibility(hasStart ? View.VISIBLE : View.GONE);
            viewHolder.walkTimeText.setText("0分钟");
            viewHolder.walkNameText.setText(firstStation.stationName);
            metroMap.bindIcon(RouteActivity.this, viewHolder.walkIcon, segment.lineId);
            viewHolder.walkInstructionText.setText(segment.destinationName);

            viewHolder.clickArea.setTag(firstStation.stationId);
            viewHolder.clickArea.setOnClickListener(stationClickListener);

            prevStepShown = true;
        }

        private void bindLastStep(final StepViewHolder viewHolder, MetroMap.Route.Segment segment, boolean hasEnd) {
            // Shows the total route time as the arrival time at the last station. The mark is
            // hidden when the most recently bound row set prevStepShown.
            viewHolder.rowTransit.setVisibility(View.GONE);
            viewHolder.rowWalkFirst.setVisibility(View.GONE);
            viewHolder.rowStop.setVisibility(View.GONE);
            viewHolder.rowBus.setVisibility(View.GONE);
            viewHolder.rowEnd.setVisibility(View.GONE);
            viewHolder.rowWalkLast.setVisibility(View.VISIBLE);

            MetroMap.Station lastStation = metroMap.stations.get(segment.nodes.get(segment.nodes.size() - 1).stationId);

            viewHolder.endWalkFlag.setVisibility(hasEnd ? View.VISIBLE : View.GONE);
            viewHolder.endWalkTimeText.setText(routeInfo.route.totalTime + "分钟");
            viewHolder.endWalkNameText.setText(lastStation.stationName);

            viewHolder.clickArea.setTag(lastStation.stationId);
            viewHolder.clickArea.setOnClickListener(stationClickListener);

            viewHolder.endWalkMark.setVisibility(prevStepShown ? View.GONE : View.VISIBLE);
        }

        /**
         * Holds the header's views. The map fragment is found through the activity's fragment
         * manager, not through itemView.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final CMTileMapFragment mapFragment;
            private TextView startNameText;
            private TextView endNameText;
            private TextView priceText;
            private TextView startTimeText;
            private TextView endTimeText;
            private ImageView toggleButton;
            private TextView transferText;
            private TextView summaryText;

            private HeaderViewHolder(View itemView) {
                super(itemView);

                mapFragment = (CMTileMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.route_map);
                // The map is reloaded each time a header holder is created.
                mapFragment.reloadMap();

                // square map: height equals the screen width
                int widthPixels = getResources().getDisplayMetrics().widthPixels;
                // Changes only the height of the existing layout params, so the other params stay
                // as they are.
                mapFragment.getView().getLayoutParams().height = widthPixels;

                toggleButton = itemView.findViewById(R.id.route_toggle);
                transferText = itemView.findViewById(R.id.route_transfer_price);
                summaryText = itemView.findViewById(R.id.route_summary);
                startTimeText = itemView.findViewById(R.id.route_time_from);
                endTimeText = itemView.findViewById(R.id.route_time_to);
                priceText = itemView.findViewById(R.id.route_taxi);
                startNameText = itemView.findViewById(R.id.route_name_from);
                endNameText = itemView.findViewById(R.id.route_name_to);

                // Forwards to the activity's onClick, which tells the toggle apart by its
                // route_toggle id.
                toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RouteActivity.this.onClick(v);
                    }
                });
            }
        }

        /**
         * Each holder contains all six row variants, and binding leaves exactly one visible. The
         * same child ids repeat across variants, so each lookup is scoped to its own variant view.
         */
        private class StepViewHolder extends RecyclerView.ViewHolder {

            private View rowTransit;
            private View rowWalkFirst;
            private View rowWalkLast;
            private View rowEnd;
            private View rowStop;
            private View rowBus;
            private View clickArea;

            private TextView stopNameText;

            private TextView startDistanceText;
            private TextView startPassText;
            private TextView startExitText;
            private TextView startVehicleText;
            private TextView startName;
            private View startLine;
            private TextView walkTimeText;
            private TextView walkNameText;
            private TextView walkInstructionText;
            private ImageView startIcon;
            private View startNameLayout;
            private View startDot;
            private View walkFlag;
            private View walkLine;
            private ImageView walkIcon;
            private TextView busTimeText;
            private TextView busNameText;
            private TextView busVehicleText;
            private ImageView busIcon;
            private View busLine;
            private View busLineEnd;
            private TextView endWalkTimeText;
            private TextView endWalkNameText;
            private TextView endWalkInstructionText;
            private View endWalkFlag;
            private View endWalkLine;
            private View endWalkMark;
            private TextView endNameText;
            private TextView endDistanceText;
            private TextView endExitText;
            private TextView endPassText;
            private TextView endVehicleText;
            private ImageView endIcon;
            private View endNameLayout;
            private View endLine;
            private View endDot;

            private StepViewHolder(View itemView) {
                super(itemView);

                clickArea = itemView.findViewById(R.id.step_click_area);
                rowTransit = itemView.findViewById(R.id.step_row_transit);
                rowWalkFirst = itemView.findViewById(R.id.step_row_walk_first);
                rowStop = itemView.findViewById(R.id.step_row_stop);
                rowBus = itemView.findViewById(R.id.step_row_bus);
                rowWalkLast = itemView.findViewById(R.id.step_row_walk_last);
                rowEnd = itemView.findViewById(R.id.step_row_end);

                startIcon = rowTransit.findViewById(R.id.step_icon);
                startName = rowTransit.findViewById(R.id.step_name);
                startNameLayout = rowTransit.findViewById(R.id.step_layout_name);
                startLine = rowTransit.findViewById(R.id.step_line);
                startDot = rowTransit.findViewById(R.id.step_dot);
                startDistanceText = rowTransit.findViewById(R.id.step_distance);
                startExitText = rowTransit.findViewById(R.id.step_exit);
                startPassText = rowTransit.findViewById(R.id.step_pass);
                startVehicleText = rowTransit.findViewById(R.id.step_vehicle);

                walkTimeText = rowWalkFirst.findViewById(R.id.step_time);
                walkNameText = rowWalkFirst.findViewById(R.id.step_name);
                walkIcon = rowWalkFirst.findViewById(R.id.step_line_icon);
                walkInstructionText = rowWalkFirst.findViewById(R.id.step_instruction);
                walkFlag = rowWalkFirst.findViewById(R.id.step_flag);
                walkLine = rowWalkFirst.findViewById(R.id.step_walk_line);

                stopNameText = rowStop.findViewById(R.id.step_name);

                busTimeText = rowBus.findViewById(R.id.step_time);
                busNameText = rowBus.findViewById(R.id.step_name);
                busIcon = rowBus.findViewById(R.id.step_line_icon);
                busVehicleText = rowBus.findViewById(R.id.step_instruction);
                busLine = rowBus.findViewById(R.id.step_top_line);
                busLineEnd = rowBus.findViewById(R.id.step_bottom_line);

                endWalkTimeText = rowWalkLast.findViewById(R.id.step_time);
                endWalkNameText = rowWalkLast.findViewById(R.id.step_name);
                endWalkInstructionText = rowWalkLast.findViewById(R.id.step_instruction);
                endWalkFlag = rowWalkLast.findViewById(R.id.step_flag);
                endWalkLine = rowWalkLast.findViewById(R.id.step_end_line);
                endWalkMark = rowWalkLast.findViewById(R.id.step_mark);

                endIcon = rowEnd.findViewById(R.id.step_icon);
                endNameText = rowEnd.findViewById(R.id.step_name);
                endNameLayout = rowEnd.findViewById(R.id.step_layout_name);
                endLine = rowEnd.findViewById(R.id.step_line);
                endDot = rowEnd.findViewById(R.id.step_dot);
                endDistanceText = rowEnd.findViewById(R.id.step_distance);
                endExitText = rowEnd.findViewById(R.id.step_exit);
                endPassText = rowEnd.findViewById(R.id.step_pass);
                endVehicleText = rowEnd.findViewById(R.id.step_vehicle);
            }
        }
    }


    /**
     * 广点通Banner广告
     */
    private UnifiedBannerView createBannerAd(){
        // Any earlier banner is removed from the container and destroyed before the new one is
        // built.
        if(bannerView != null){
            adContainer.removeView(bannerView);
            bannerView.destroy();
        }

        bannerView = new UnifiedBannerView(this, "YOUR_GDT_BANNER_ID",
                new UnifiedBannerADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                        // Logs the failure only. The container keeps whatever visibility it had.
                        Log.i("AD_CHINAMETRO", "onNoAD, error code: "
                                + adError.getErrorCode() + ", error msg: "
                                + adError.getErrorMsg());
                    }

                    @Override
                    public void onADReceive() {
                        // The container becomes visible only once an ad has arrived.
                        adContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADExposure() {

                    }

                    @Override
                    public void onADClosed() {
                        Log.i("AD_CHINAMETRO", "onADClosed");
                        adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onADClicked() {
                        Log.i("AD_CHINAMETRO", "onADClicked");
                    }

                    @Override
                    public void onADLeftApplication() {

                    }

                });
        // Sets the auto-refresh interval to 30, then adds the banner with screen-wide layout
        // params.
        bannerView.setRefresh(30);
        adContainer.addView(bannerView, createBannerLayoutParams());
        return bannerView;
    }

    // banner 布局参数：宽为屏幕宽度，高按 6.4:1 计算
    private FrameLayout.LayoutParams createBannerLayoutParams() {
        // Example: a 1080 px wide screen gives 1080 / 6.4 = 168.75, which rounds to a height of
        // 169 px.
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        int width = screenSize.x;
        int height = Math.round(width / 6.4F); // 计算banner的高度
        return new FrameLayout.LayoutParams(width, height);
    }

    /**
     * 穿山甲Banner广告
     */
    private void loadExpressAd(){
        // Clears the container, then requests one preloaded express banner sized to the same box
        // as the GDT banner.
        adContainer.removeAllViews();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this);

        FrameLayout.LayoutParams bannerLayoutParams = createBannerLayoutParams();

        // The pixel box is converted to dp, the unit the ad slot's size expects.
        float expressWidth = TCUtil.px2dp(this, bannerLayoutParams.width);
        float expressHeight = TCUtil.px2dp(this, bannerLayoutParams.height);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_CODE_ID") //广告位id
                .setSupportDeepLink(true)
                .setAdCount(1) //请求1条广告
                .setExpressViewAcceptedSize(expressWidth, expressHeight) //期望模板广告view的size,单位dp
                .setAdLoadType(TTAdLoadType.PRELOAD)//预加载
                .build();

        // 请求广告
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load error empties and hides the container.
                Log.i("AD_CHINAMETRO", "CSJ:onError(" + RouteActivity.class.getSimpleName() + ")"
                        + ", error code: " + code + ", error msg: " + message);
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                Log.i("AD_CHINAMETRO", "CSJ:onNativeExpressAdLoad(" + RouteActivity.class.getSimpleName() + ")");
                // With no ads returned, the callback stops and the container is left unchanged.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                adContainer.setVisibility(View.VISIBLE);
                // Only the first ad is used. It is stored so onDestroy can release it.
                expressAd = ads.get(0);
                // Start time used only to log how long rendering took.
                final long startTime = System.currentTimeMillis();
                expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {

                    }
                    @Override
                    public void onAdShow(View view, int type) {

                    }
                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderFail, error code: " + code
                                + ", error msg: " + msg + ", " + (System.currentTimeMillis() - startTime));
                        adContainer.setVisibility(View.GONE);
                    }
                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderSuccess : " + (System.currentTimeMillis() - startTime));
                        // A successful render replaces anything in the container with the ad's
                        // view.
                        adContainer.removeAllViews();
                        adContainer.addView(view);
                    }
                });

                expressAd.setDislikeCallback(RouteActivity.this, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        // Any dislike choice removes the ad view. A forced close is also logged to
                        // analytics.
                        adContainer.removeAllViews();
                        if (enforce) {
                            Log.i("AD_CHINAMETRO", "CSJ:Dislike:onSelected 穿山甲sdk强制将view关闭了");
                            Analytics.logAction(RouteActivity.this,"CSJ_AD_RouterBanner","dislikeSelected");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("AD_CHINAMETRO", "CSJ:Dislike:onCancel");
                    }

                    @Override
                    public void onShow() {

                    }
                });

                // Rendering starts after both listeners are attached, so the render and dislike
                // callbacks are in place before they can fire.
                expressAd.render();

            }
        });
    }
}
