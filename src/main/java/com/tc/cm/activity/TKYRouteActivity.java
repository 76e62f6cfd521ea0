/*
 * Shows a route between two stations in one of two modes. When the static pendingRoute is set, the
 * timeline shows that route in detail and the map is hidden. Otherwise the map fragment runs in
 * route mode and reports back through onRouteReady, which fills the timeline from
 * AppState.routeQuery, syncs the favorite button with the database and saves a history entry
 * unless the screen was opened from history. The favorite button and the toggle arrow both act on
 * state set up in onCreate.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.cm.R;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.TKYRouteTimelineFragment;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

import app.util.RouteSearch;

public class TKYRouteActivity extends BaseActivity implements CMTileMapFragment.FragmentInteractionListener, View.OnClickListener {
    /**
     * Static, so it outlives this activity. It is cleared on back, on station selection and when
     * a broadcast closes the screen. Otherwise the next launch would open in detail mode with a
     * stale route.
     */
    public static RouteSearch.RouteResult.Route pendingRoute;
    /**
     * When true, onRouteReady skips saving a history entry.
     */
    public boolean comingFromHis;
    public TKYRouteTimelineFragment timelineFragment;
    public CMTileMapFragment mapFragment;
    public ScrollView scrollView;
    public ImageView scrollToggleButton;

    /**
     * Static accessor used by the posted runnables to reach scrollView.
     */
    public static ScrollView getScrollView(TKYRouteActivity activity) {
        return activity.scrollView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tky_route_activity);
        comingFromHis = getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false);
        timelineFragment = (TKYRouteTimelineFragment) getSupportFragmentManager().findFragmentById(R.id.outerContentFrame);
        mapFragment = (CMTileMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Sets the map's height to the screen width, making it square; half that width is the
        // scroll offset used later.
        mapFragment.getView().getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        mapFragment.reloadMap();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TKYRouteActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppState s = AppState.getInstance();
                MetroMap.RouteQuery rq = s.routeQuery;
                // The button's selected state is treated as whether this route is a favorite;
                // refreshRouteState sets it from the database and each tap flips it.
                if (view.isSelected()) {
                    // Unfav
                    MetroDatabase.HistoryTable.removeFavoriteRoute(getApplicationContext(), rq.fastest, rq.startStation.stationId,
                            rq.endStation.stationId, rq.startName, rq.endName);
                    view.setSelected(false);
                    Toast.makeText(TKYRouteActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    // Fav
                    MetroDatabase.HistoryTable.saveFavoriteRoute(getApplicationContext(), rq.fastest, rq.startStation.stationId,
                            rq.endStation.stationId, rq.startLat, rq.startLong, rq.endLat, rq.endLong, rq.startName, rq.endName);
                    view.setSelected(true);
                    Toast.makeText(TKYRouteActivity.this, "成功收藏", Toast.LENGTH_SHORT).show();
                }
            }
        });
        String webViewTitle = this.getIntent().getStringExtra("WEBVIEW_TITLE");
        if (!TextUtils.isEmpty(webViewTitle)) {
            ((TextView) this.findViewById(R.id.title)).setText(webViewTitle);
        }
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        // Detail mode: the toggle arrow gets no listener, so scrollToggleButton stays null and
        // onClick never runs for it.
        if (pendingRoute != null) {
            timelineFragment.showDetailRoute(pendingRoute);
            findViewById(R.id.mapContainer).setVisibility(View.GONE);
        } else {
            // Route mode, where the map fragment handles station selection and route results.
            mapFragment.setRouteMode(true);
            mapFragment.refreshSelection();
            scrollToggleButton = (ImageView) findViewById(R.id.toggle_arrow);
            scrollToggleButton.setOnClickListener(this);
        }
    }

    @Override
    public void onBackPressed() {
        // In route mode the shared query is reset; in detail mode only pendingRoute is cleared and
        // routeQuery is kept.
        if (pendingRoute == null) {
            AppState.getInstance().routeQuery.reset();
        } else {
            pendingRoute = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onStationSelected() {
        pendingRoute = null;
        this.finish();
    }

    @Override
    public void onBroadcastReceived() {
        pendingRoute = null;
        this.finish();
    }

    public final void refreshRouteState() {
        AppState ctx = AppState.getInstance();
        final MetroMap.RouteQuery rq = ctx.routeQuery;
        // Shows the route held by the shared query, which onRouteReady has just confirmed is
        // present.
        timelineFragment.showBusRoute(rq.route);
        int fav = MetroDatabase.HistoryTable.findFavoriteId(getApplicationContext(), rq.fastest,
                rq.startStation.stationId, rq.endStation.stationId, rq.startName, rq.endName);
        // A found id of 0 is treated as no favorite; any other value marks the button selected.
        findViewById(R.id.button).setSelected(fav != 0);
        // Posting defers the scroll until after layout, then scrolls by half the screen width,
        // partly past the square map.
        scrollView.post(new Runnable() {
            public void run() {
                TKYRouteActivity.getScrollView(TKYRouteActivity.this).scrollTo(0, TKYRouteActivity.this.getResources().getDisplayMetrics().widthPixels / 2);
            }
        });
    }

    @Override
    public void onRouteReady(MetroMap.Route r) {
        // With no route, the query is reset and the screen closes, so no history entry is saved.
        if (r == null) {
            AppState.getInstance().routeQuery.reset();
            Toast.makeText(getApplicationContext(), "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        refreshRouteState();
        if (!comingFromHis) {
            final AppState ctx = AppState.getInstance();
            final MetroMap.RouteQuery rq = ctx.routeQuery;
            MetroDatabase.HistoryTable.saveHistoryRoute(getApplicationContext(), rq.fastest, rq.startStation.stationId,
                    rq.endStation.stationId, rq.startLat, rq.startLong, rq.endLat, rq.endLong, rq.startName, rq.endName);
        }
    }

    @Override
    public void onRouteCleared() {

    }

    @Override
    public void onZoomChanged(int newZoom, int oldZoom) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toggle_arrow) {
            // At the top it scrolls down by half the screen width and shows the down arrow; from
            // any other offset it returns to the top and shows the up arrow.
            if (scrollView.getScrollY() == 0) {
                scrollView.post(new Runnable() {
                    public void run() {
                        TKYRouteActivity.getScrollView(TKYRouteActivity.this).scrollTo(0, TKYRouteActivity.this.getResources().getDisplayMetrics().widthPixels / 2);
                    }
                });
                this.scrollToggleButton.setImageResource(R.drawable.av_route_arrow_down);
            } else {
                scrollView.post(new Runnable() {
                    public void run() {
                        TKYRouteActivity.getScrollView(TKYRouteActivity.this).scrollTo(0, 0);
                    }
                });
                this.scrollToggleButton.setImageResource(R.drawable.av_route_arrow_up);
            }
        }
    }
}
