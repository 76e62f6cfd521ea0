/*
 * Shows a tiled metro map with tappable stations, a station info balloon, start and end markers
 * and a found route, and finds routes between two stations with a Dijkstra-style search run off
 * the UI thread. Taps are hit-tested against MetroMap stations. The balloon's start and end
 * buttons write into the shared AppState route query, and redrawOverlays rebuilds every marker
 * from that query. In route mode, with both ends set and no route yet, redrawOverlays starts
 * RouteTask, whose result comes back through redrawOverlays again. The fragment, RouteTask and the
 * overlays share mapData, routeResult and the overlay list, and the host learns of selection, zoom
 * and routes through FragmentInteractionListener; a second API lets older TCActivity hosts drive
 * the same map, adapting its callbacks and wrapping routes in CMData terms.
 */
package com.tc.cm.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tc.TCActivity;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.StationActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.cm.view.tilemap.TCTileMapView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import app.metro.AppState;
import app.metro.MetroMap;
import app.overlay.BitmapLoader;
import app.overlay.ItemOverlay;
import app.overlay.MapItem;
import app.overlay.ViewItem;
import app.overlay.ViewOverlay;

import analytics.Analytics;
import ui.DialogHelper;

/**
 * Must be attached to a host that implements FragmentInteractionListener or is a TCActivity. The
 * map data is first read from AppState in onViewCreated, so methods that use mapData need the view
 * to have been created.
 */
public class CMTileMapFragment extends Fragment implements View.OnClickListener {
    public TCTileMapView mapView;
    /**
     * Holds every marker and route dot. redrawOverlays rebuilds it from scratch, and it is the
     * first overlay added to the map view.
     */
    public ItemOverlay overlayManager;
    /**
     * Station balloon, built on first use and reused afterwards; its tag is the station it
     * currently shows, which onClick and redrawOverlays read.
     */
    public ViewItem infoPopup;
    /**
     * Current metro map from AppState; RouteTask also adds and removes temporary edges in it and
     * writes distances onto its nodes while searching.
     */
    public MetroMap mapData;
    /**
     * Last found route, or null. In route mode, a null route is what makes redrawOverlays start a
     * new search once both stations are set.
     */
    public MetroMap.Route routeResult;
    /**
     * When true, setting both stations triggers a route search, and the endpoint markers are drawn
     * centred on the station instead of pinned above it.
     */
    public boolean routeMode = false;
    /**
     * Set from the host in onAttach or by setCMTileMapListener, and cleared in onDetach; every
     * call site checks it for null.
     */
    public FragmentInteractionListener listener;
    public TextView stationName;
    /**
     * Holds only the balloon's station link view, not the whole balloon layout.
     */
    public View popupView;
    public TextView startLabel;
    public TextView endLabel;
    public ImageView startIcon;
    public ImageView stationIcon;
    /**
     * Created lazily by showStation and kept for later calls.
     */
    public FlashingMarker flashingMarker;

    /**
     * Host callbacks. onRouteReady receives null both when a search finds nothing and when no
     * route is available outside route mode.
     */
    public interface FragmentInteractionListener {
        void onStationSelected();

        void onZoomChanged(int max, int current);

        void onRouteReady(MetroMap.Route route);

        void onRouteCleared();
    }

    /**
     * Runs the search on the application's shared executor. RouteTask shows the loading dialog
     * first and redraws the overlays when it is done.
     */
    public final void startRouteTask() {
        RouteTask task = new RouteTask();
        task.executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * The cast assumes a BaseActivity host; getDialogHelper checks the host type before calling
     * it.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Only used when the host is not a BaseActivity, and created on first request.
     */
    private DialogHelper dialogHelper;

    /** The host's loading dialog; an older (TCActivity) host gets one of its own. */
    public DialogHelper getDialogHelper() {
        if (getActivity() instanceof BaseActivity) return getBaseActivity().getDialogHelper();
        if (dialogHelper == null) dialogHelper = new DialogHelper(getActivity());
        return dialogHelper;
    }

    /**
     * Scans every station in the map's iteration order and returns the first whose isHit accepts
     * the point, or null if none does. Where hit areas overlap, the order of the stations map
     * decides which station wins. The coordinates are passed in unchanged from the map view's tap
     * and zoom callbacks.
     */
    public final MetroMap.Station findStation(int x, int y) {
        for (Map.Entry<Integer, MetroMap.Station> entry : mapData.stations.entrySet()) {
            MetroMap.Station station = entry.getValue();

            if (station.isHit(x, y)) {
                System.out.println("YES!!you clicked " + station.stationName);
                return station;
            }
        }
        return null;
    }

    /**
     * Hides the balloon but keeps it, so showStationPanel can reuse it; does nothing before the
     * balloon exists.
     */
    public void clearSelection() {
        if (infoPopup != null && infoPopup.getVisibility() == View.VISIBLE) {
            infoPopup.hide();
        }
    }

    /**
     * Switches to whatever map AppState now holds. The balloon, route mode, markers and route are
     * all dropped before the new tiles load, so nothing from the old map is drawn over the new
     * one.
     */
    public void reloadMap() {
        mapData = AppState.getInstance().getMetroMap();
        clearSelection();
        setRouteMode(false);
        clearRoute();
        mapView.loadMapTile(mapData.mapWidth, mapData.mapHeight, mapData.getTypeName(),
                mapData.tilesPath(), mapData.tilesMissing, false, Color.parseColor("#EFEFEF"));
    }

    public void setRouteMode(boolean routeMode) {
        this.routeMode = routeMode;
    }

    /**
     * Finds the shortest path between the query's start and end stations. A station served by
     * several nodes gets a virtual node joined to each of them by zero-cost edges, so one search
     * covers every platform. The temporary edges and the node distances are undone afterwards
     * because mapData is shared.
     */
    public class RouteTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            // The dialog appears on the UI thread before the background search starts;
            // onPostExecute dismisses it.
            getDialogHelper().show();
        }

        @Override
        public Void doInBackground(Void... params) {
            ArrayList<MetroMap.Node> nodes = new ArrayList<MetroMap.Node>();
            long time = System.currentTimeMillis();
            MetroMap.Node endNode;
            MetroMap.Node startNode;
            // generate graph
            PriorityQueue<MetroMap.Node> allNodes = new PriorityQueue<MetroMap.Node>(mapData.nodes.values());
            final AppState state = AppState.getInstance();
            ArrayList<MetroMap.Node> startNodes = state.routeQuery.startStation.findNodes();
            List<MetroMap.Edge> virtualEdges = null;
            // A station with one node is searched from that node directly; otherwise the virtual
            // start node, id -7, fans out to all of them. Example: a station with nodes 12 and 40
            // gets edges -7→12 and -7→40, each costing 0.
            if (startNodes.size() == 1) {
                startNode = startNodes.get(0);
            } else {
                startNode = mapData.new Node(-7, -7, -7, state.routeQuery.startStation.stationId, -7, -7);
                allNodes.add(startNode);

                virtualEdges = new ArrayList<MetroMap.Edge>();
                for (int i = 0; i < startNodes.size(); i++) {
                    MetroMap.Edge edge = mapData.new Edge(
                            startNode.nodeId, startNodes.get(i).nodeId, 0, false, false, null);
                    virtualEdges.add(edge);
                    // Registered in the shared edge map so the relaxation loop finds it by node
                    // pair; it is removed again after the search.
                    mapData.edges.put(edge.getKey(), edge);
                }
            }

            ArrayList<MetroMap.Node> endNodes = state.routeQuery.endStation.findNodes();
            if (endNodes.size() == 1) {
                endNode = endNodes.get(0);
            } else {
                // The virtual end node, id -77, is reached from every real node of the end
                // station, so the search finishes at whichever platform is cheapest.
                endNode = mapData.new Node(-77, -77, -77, state.routeQuery.endStation.stationId, -77, -77);
                allNodes.add(endNode);

                // The start station may have had a single node, which leaves the list still unset.
                if (virtualEdges == null) {
                    virtualEdges = new ArrayList<MetroMap.Edge>();
                }

                for (int i = 0; i < endNodes.size(); i++) {
                    MetroMap.Edge edge = mapData.new Edge(
                            endNodes.get(i).nodeId, endNode.nodeId, 0, false, false, null);
                    virtualEdges.add(edge);
                    mapData.edges.put(edge.getKey(), edge);
                }
            }

            // A PriorityQueue does not reorder an element whose key changes in place, so the start
            // node is taken out, given distance 0 and put back, which makes it the first node
            // polled.
            allNodes.remove(startNode);
            startNode.distance = 0;
            allNodes.add(startNode);

            // When either end station is on a single line, edge costs come from getAdjustedTime
            // instead of the raw time.
            boolean singleLineTwoEndStation = state.routeQuery.startStation.isSingleLine()
                    || state.routeQuery.endStation.isSingleLine();

            // Each round takes the closest remaining node as settled and relaxes its edges to
            // every node still in the queue. The loop ends once all nodes are settled.
            while (!allNodes.isEmpty()) {
                MetroMap.Node nearest = allNodes.poll();

                // Relaxation changes the distances of nodes already in the queue, which the heap
                // would not notice. Copying the remaining nodes into a fresh queue each round
                // orders them by their new distances before the next poll.
                PriorityQueue<MetroMap.Node> nextRound = null;
                if (!allNodes.isEmpty()) {
                    nextRound = new PriorityQueue<MetroMap.Node>(allNodes.size());
                }

                for (MetroMap.Node neighbor : allNodes) {
                    // Edges are looked up by the ordered pair (settled node, candidate), so only
                    // edges in that direction count; the virtual start edges therefore run out of
                    // -7 and the end edges run into -77.
                    MetroMap.NodePair pair = mapData.new NodePair(nearest.nodeId, neighbor.nodeId);
                    MetroMap.Edge edge = mapData.edges.get(pair);
                    if (edge != null) {
                        int distance = nearest.distance + (singleLineTwoEndStation ? edge.getAdjustedTime() : edge.time);
                        // For the fewest-transfers search, each transfer edge adds 65535, so the
                        // number of transfers outweighs ride time. Example: 20 minutes with one
                        // transfer costs 65555, which is more than a 40-minute ride with none, so
                        // the direct ride wins.
                        if (!state.routeQuery.fastest) {
                            if (edge.isTransfer) {
                                distance += 65535;
                            }
                        }

                        // Uses >=, so a later predecessor with an equal cost replaces the earlier
                        // one.
                        if (neighbor.distance >= distance) {
                            // on map 1 some turning sequences are never taken
                            if (mapData.metroId == 1 && nearest.previous != null) {
                                int prevId = nearest.previous.nodeId;
                                if ((prevId == 32 && nearest.nodeId == 33 && neighbor.nodeId == 31)
                                        || (prevId == 33 && nearest.nodeId == 32 && neighbor.nodeId == 30)
                                        || (prevId == 31 && nearest.nodeId == 33 && neighbor.nodeId == 32)
                                        || (prevId == 30 && nearest.nodeId == 32 && neighbor.nodeId == 30)
                                        || (prevId == 30 && nearest.nodeId == 31 && neighbor.nodeId == 33)
                                        || (prevId == 31 && nearest.nodeId == 30 && neighbor.nodeId == 28)
                                        || (prevId == 28 && nearest.nodeId == 30 && neighbor.nodeId == 31)
                                        || (prevId == 33 && nearest.nodeId == 31 && neighbor.nodeId == 30)
                                        || (prevId == 45 && nearest.nodeId == 46 && neighbor.nodeId == 48)
                                        || (prevId == 46 && nearest.nodeId == 45 && neighbor.nodeId == 47)
                                        || (prevId == 47 && nearest.nodeId == 45 && neighbor.nodeId == 46)
                                        || (prevId == 48 && nearest.nodeId == 46 && neighbor.nodeId == 45)
                                        || (prevId == 47 && nearest.nodeId == 48 && neighbor.nodeId == 46)
                                        || (prevId == 46 && nearest.nodeId == 48 && neighbor.nodeId == 47)
                                        || (prevId == 13 && nearest.nodeId == 12 && neighbor.nodeId == 10)
                                        || (prevId == 12 && nearest.nodeId == 13 && neighbor.nodeId == 11)
                                        || (prevId == 11 && nearest.nodeId == 13 && neighbor.nodeId == 12)
                                        || (prevId == 10 && nearest.nodeId == 12 && neighbor.nodeId == 13)
                                        || (prevId == 11 && nearest.nodeId == 10 && neighbor.nodeId == 12)
                                        || (prevId == 12 && nearest.nodeId == 10 && neighbor.nodeId == 11)
                                        || (prevId == 5 && nearest.nodeId == 4 && neighbor.nodeId == 2)
                                        || (prevId == 4 && nearest.nodeId == 5 && neighbor.nodeId == 3)
                                        || (prevId == 3 && nearest.nodeId == 5 && neighbor.nodeId == 4)
                                        || (prevId == 2 && nearest.nodeId == 4 && neighbor.nodeId == 5)
                                        || (prevId == 4 && nearest.nodeId == 2 && neighbor.nodeId == 3)) {
                                    // turn not allowed, keep the old path
                                } else {
                                    neighbor.distance = distance;
                                    neighbor.previous = nearest;
                                }
                            } else {
                                neighbor.distance = distance;
                                neighbor.previous = nearest;
                            }
                        }
                    }

                    // Every remaining node, relaxed or not, goes into the next round's queue.
                    if (nextRound != null) {
                        nextRound.add(neighbor);
                    }
                }
                // The old queue is emptied. On the last round there is no next queue, so this
                // cleared queue ends the loop.
                allNodes.clear();

                if (nextRound != null) {
                    allNodes = nextRound;
                }
            }

            // A null predecessor on the end node means it was never reached, so the node list
            // stays empty and no route is built. Otherwise the chain of predecessors is walked
            // back from the end and then reversed into start-to-end order.
            if (endNode.previous != null) {
                while (endNode != null) {
                    nodes.add(endNode);
                    endNode = endNode.previous;
                }
                Collections.reverse(nodes);
                for (Iterator<MetroMap.Node> iter = nodes.iterator(); iter.hasNext(); ) {
                    MetroMap.Node nd = iter.next();
                    // The virtual endpoints are dropped so that the route holds only real nodes.
                    if (nd.nodeId == -7 || nd.nodeId == -77) {
                        iter.remove();
                    }
                }

                // The result is kept only if it starts at a node of the start station and ends at
                // a node of the end station; anything else empties the list.
                if (nodes.size() > 0) {
                    MetroMap.Node n1 = mapData.nodes.get(nodes.get(0).nodeId);
                    MetroMap.Node n2 = mapData.nodes.get(nodes.get(nodes.size() - 1).nodeId);
                    if (n1.stationId != state.routeQuery.startStation.stationId
                            || n2.stationId != state.routeQuery.endStation.stationId) {
                        nodes.clear();
                    }
                }
            }

            // Distances and predecessors are stored on the shared nodes, so they are reset for the
            // next search.
            for (Map.Entry<Integer, MetroMap.Node> entry : mapData.nodes.entrySet()) {
                entry.getValue().reset();
            }

            if (virtualEdges != null) {
                for (MetroMap.Edge edge : virtualEdges) {
                    mapData.edges.remove(edge.getKey());
                }
            }

            // Logs the elapsed milliseconds: time minus now is negative, and negating it gives the
            // duration.
            System.out.println(String.format("计算出线路耗时 %1$d 毫秒！", -(time - System.currentTimeMillis())));

            // build ui struct
            time = System.currentTimeMillis();
            // The previous route is cleared on both the fragment and the query before any new one
            // is built, so a failed search leaves both null.
            routeResult = null;
            state.routeQuery.route = null;
            if (!nodes.isEmpty()) {
                routeResult = mapData.new Route(nodes);
                System.out.println(String.format("计算出线路UI结构耗时 %1$d 毫秒！", -(time - System.currentTimeMillis())));
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            getDialogHelper().dismiss();
            // When there is no route, the query is reset and the host is told with null. A found
            // route is stored in the query, and redrawOverlays then draws it and reports it to the
            // host.
            if (routeResult == null) {
                AppState.getInstance().routeQuery.reset();
                if (listener != null) {
                    listener.onRouteReady(routeResult);
                }
            } else {
                AppState.getInstance().routeQuery.route = routeResult;
            }
            redrawOverlays();
        }
    }

    /**
     * A blinking ring drawn over the map at a map point; the map view calls onUpdate to keep it
     * centred on that point as the map moves or zooms.
     */
    public class FlashingMarker extends ViewOverlay {
        public int gridX;
        public int gridY;
        public ImageView icon;
        public Animation blinkAnimation;

        public FlashingMarker() {
            icon = new ImageView(CMTileMapFragment.this.getActivity());
            icon.setImageResource(R.drawable.icon_view_ring);

            // Alpha goes from 1.0 to 0.6 over 400 ms and then back again, repeating without end.
            blinkAnimation = new AlphaAnimation(1.0f, 0.6f);
            blinkAnimation.setDuration(400);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);

        }

        @Override
        public void onAdd(TCTileMapView tileMapView) {
            tileMapView.addView(icon);
        }

        @Override
        public void onRemove(TCTileMapView tileMapView) {
            tileMapView.removeView(icon);
            // Drops the view reference, then asks for garbage collection and finalization.
            icon = null;
            System.gc();
            System.runFinalization();
        }

        @Override
        public void onUpdate(TCTileMapView tileMapView) {
            // Skips an icon that is GONE; otherwise it measures the icon and centres it on the
            // point's screen position. Example: a 40×40 icon at screen point (100, 200) gets x 80
            // and y 180.
            if (icon.getVisibility() != View.GONE) {
                Point pt = tileMapView.toScreenPoint(gridX, gridY);
                TCUtil.measureView(icon);
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) icon.getLayoutParams();
                lp.x = pt.x - icon.getMeasuredWidth() / 2;
                lp.y = pt.y - icon.getMeasuredHeight() / 2;
                icon.requestLayout();
            }
        }

        /**
         * Stores the map point for onUpdate, pans there with animation, then starts the blink and
         * shows the ring.
         */
        public void showAt(TCTileMapView view, int x, int y) {
            gridX = x;
            gridY = y;
            view.moveTo(gridX, gridY, true);
            icon.startAnimation(blinkAnimation);
            icon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The marker is added to the map only once, and later calls reuse it. Zooms to level 1, one
     * step out from the closest, and then centres on the station's dot; the station id must be
     * present in mapData.
     */
    public void showStation(int stationId) {
        if (flashingMarker == null) {
            flashingMarker = new FlashingMarker();
            mapView.addOverlay(flashingMarker);
        }

        mapView.setZoomLevel(1);
        MetroMap.Station station = mapData.stations.get(stationId);
        flashingMarker.showAt(mapView, (int) station.dotX, (int) station.dotY);
    }

    /**
     * Posted to the UI thread, so it may be called from any thread. The balloon is inflated and
     * wired only once; each call then fills it for the given station and shows it anchored above
     * the station's dot.
     */
    public void showStationPanel(final MetroMap.Station station) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (infoPopup == null) {
                    LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                    View popupView = layoutInflater.inflate(R.layout.view_station_balloon, null);
                    popupView.findViewById(R.id.balloon).setOnClickListener(CMTileMapFragment.this);
                    // The touch listeners only tint the pressed view and return false, so the
                    // click still reaches onClick.
                    popupView.findViewById(R.id.balloon).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                view.setBackgroundResource(R.color.route_highlight);
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                view.setBackgroundResource(android.R.color.transparent);
                            }
                            return false;
                        }
                    });
                    stationIcon = (ImageView) popupView.findViewById(R.id.station_icon);
                    stationName = (TextView) popupView.findViewById(R.id.station_name);
                    startIcon = (ImageView) popupView.findViewById(R.id.start_icon);
                    startLabel = (TextView) popupView.findViewById(R.id.start_station);
                    startLabel.setOnClickListener(CMTileMapFragment.this);
                    startLabel.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                TextView textView = (TextView) view;
                                textView.setTextColor(0xffffffff);
                                view.setBackgroundResource(R.color.start_station);
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                TextView textView = (TextView) view;
                                textView.setTextColor(getResources().getColor(R.color.start_station));
                                view.setBackgroundResource(android.R.color.transparent);
                            }
                            return false;
                        }
                    });

                    endLabel = (TextView) popupView.findViewById(R.id.end_station);
                    endLabel.setOnClickListener(CMTileMapFragment.this);
                    endLabel.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                TextView textView = (TextView) view;
                                textView.setTextColor(0xffffffff);
                                view.setBackgroundResource(R.color.end_station);
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                TextView textView = (TextView) view;
                                textView.setTextColor(getResources().getColor(R.color.end_station));
                                view.setBackgroundResource(android.R.color.transparent);
                            }
                            return false;
                        }
                    });

                    // The local popupView is the whole inflated balloon and is passed to the
                    // ViewItem below; the field keeps only the station link view.
                    CMTileMapFragment.this.popupView = popupView.findViewById(R.id.station_href);
                    CMTileMapFragment.this.popupView.setOnClickListener(CMTileMapFragment.this);
                    CMTileMapFragment.this.popupView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                view.setBackgroundResource(R.color.route_highlight);
                            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                view.setBackgroundResource(android.R.color.transparent);
                            }
                            return false;
                        }
                    });

                    // The balloon's width is fixed at two thirds of the map view's width at the
                    // time it is first created.
                    int width = mapView.getWidth() * 2 / 3;
                    infoPopup = new ViewItem(popupView, width, 0) {
                        @Override
                        public void initialize() {
                            // This offset puts the balloon's bottom centre on the anchor point.
                            // Example: a 300×120 view gets the offset (-150, -120).
                            setOffset(-infoPopup.getViewWidth() / 2, -infoPopup.getViewHeight());
                        }
                    };

                    mapView.addOverlay(infoPopup);
                }

                // The tag carries the station for onClick, and for redrawOverlays' check of
                // whether the balloon shows an endpoint.
                infoPopup.setTag(station);
                ArrayList<MetroMap.Node> nodes = station.findNodes();
                // Transfer stations show the transfer icon. Other stations show a line icon for
                // their first node's line, so such a station needs at least one node.
                if (station.hasTransfer()) {
                    stationIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    stationIcon.setImageResource(R.drawable.icon_transfer_small);
                } else {
                    RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) stationIcon.getLayoutParams();
                    iconParams.setMargins(0, 0, TCUtil.dp2px(getActivity(), 5.0), 0);
                    mapData.bindRoundedIcon(getActivity(), stationIcon, nodes.get(0).lineId);
                }
                TCUtil.measureView(stationIcon);
                stationName.setText(station.stationName);
                if (station.hasToilet()) {
                    startIcon.setImageResource(R.drawable.icon_toilet_small);
                } else {
                    startIcon.setImageDrawable(null);
                }

                // The offset is recomputed on every call because the content, and with it the
                // view's size, changes from station to station.
                infoPopup.setOffset(-infoPopup.getViewWidth() / 2, -infoPopup.getViewHeight());
                infoPopup.show(mapView, (int) station.dotX, (int) station.dotY);
            }
        });
    }

    /**
     * Fits the map view to the box around the dots of all route stations; routeResult must be set.
     * Example: dots at (100, 50), (300, 20) and (200, 90) give left 100, top 20, right 300 and
     * bottom 90.
     */
    public final void fitRouteBounds() {
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;

        for (int i = 0; i < routeResult.nodes.size(); i++) {
            MetroMap.Node node = routeResult.nodes.get(i);
            MetroMap.Station station = mapData.stations.get(node.stationId);

            if (left > station.dotX) {
                left = (int) station.dotX;
            }
            if (top > station.dotY) {
                top = (int) station.dotY;
            }
            if (right < station.dotX) {
                right = (int) station.dotX;
            }
            if (bottom < station.dotY) {
                bottom = (int) station.dotY;
            }
        }

        mapView.setBounds(left, top, right, bottom);
    }

    /**
     * Re-initialises the map view; resumeMap resets its view state.
     */
    public void pauseMap() {
        mapView.init();
    }

    public void resumeMap() {
        mapView.resetView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener. If it does not, attaching
        // fails straight away rather than failing later on a callback. An older host (a
        // TCActivity) sets its listener through setCMTileMapListener instead.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else if (!(context instanceof TCActivity)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The balloon and the station link open the station screen, with a separate screen for map 27.
     * The start and end buttons set that endpoint from the balloon's station and discard the old
     * route, so that redrawOverlays searches or reports again; they also clear the other endpoint
     * if it is now the same station.
     */
    @Override
    public void onClick(View view) {
        AppState state = AppState.getInstance();
        switch (view.getId()) {
            case R.id.balloon:
            case R.id.station_href:
                MetroMap.Station station = (MetroMap.Station) infoPopup.getTag();
                if (mapData.metroId == 27) {
                    Intent intent = new Intent(getActivity(), TKYStationActivity.class);
                    intent.putExtra("KEY_STATION_ID", station.stationId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), StationActivity.class);
                    intent.putExtra("KEY_STATION_ID", station.stationId);
                    startActivity(intent);
                }

                Analytics.logEvent(getActivity(), mapData.cityName + "地铁地图", "气泡内点击-首末车", station.stationName, null);
                break;
            case R.id.start_station:
                state.routeQuery.setStartStation(
                        (MetroMap.Station) infoPopup.getTag());
                // Nulling the route before the redraw is what makes redrawOverlays start a new
                // search in route mode.
                routeResult = null;
                clearSelection();
                if (state.routeQuery.startStation == state.routeQuery.endStation) {
                    state.routeQuery.setEndStation(null);
                }
                Analytics.logEvent(getActivity(), mapData.cityName + "地铁地图", "气泡内点击-起点", state.routeQuery.startStation.stationName, null);
                redrawOverlays();
                if (listener != null) {
                    listener.onStationSelected();
                }
                break;
            case R.id.end_station:
                state.routeQuery.setEndStation(
                        (MetroMap.Station) infoPopup.getTag());
                routeResult = null;
                clearSelection();
                if (state.routeQuery.startStation == state.routeQuery.endStation) {
                    state.routeQuery.setStartStation(null);
                }
                Analytics.logEvent(getActivity(), mapData.cityName + "地铁地图", "气泡内点击-终点", state.routeQuery.endStation.stationName, null);
                redrawOverlays();
                if (listener != null) {
                    listener.onStationSelected();
                }
                break;
        }
    }

    /**
     * A map marker whose bitmap is named by a string: "res:" followed by a drawable id, or "line:"
     * followed by a line id.
     */
    public class ResourceOverlay extends MapItem {
        public String resourceName;

        public ResourceOverlay(Point point, String resourceName) {
            super(point);
            this.resourceName = resourceName;
        }

        @Override
        public Bitmap getBitmap() {
            // The cache is checked first, by the full name. Decoded drawables are stored under
            // that name, while line dots are taken from mapData.dotBitmap whenever they are not
            // cached. A name with neither prefix yields null, and a non-numeric suffix makes
            // parseInt throw.
            Bitmap bitmap = BitmapLoader.INSTANCE.getCached(this.resourceName);
            if (bitmap == null && this.resourceName != null) {
                if (this.resourceName.startsWith("res:")) {
                    int id = Integer.parseInt(this.resourceName.substring(4));
                    Resources res = getResources();
                    bitmap = BitmapFactory.decodeResource(res, id);
                    if (bitmap != null) {
                        BitmapLoader.INSTANCE.putCached(this.resourceName, bitmap);
                    }
                } else if (this.resourceName.startsWith("line:")) {
                    int id = Integer.parseInt(this.resourceName.substring(5));
                    bitmap = CMTileMapFragment.this.mapData.dotBitmap(id);
                }
            }

            return bitmap;
        }

        @Override
        public void measure() {
            // do nothing
        }
    }

    /**
     * Builds the map view in code and adds the item overlay first; the map data and tiles are
     * loaded later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new TCTileMapView(getActivity());
        overlayManager = new ItemOverlay(null);
        mapView.addOverlay(overlayManager);
        mapView.setTCTileMapViewListener(new TCTileMapView.TCTileMapViewListener() {

            @Override
            public void onRefresh() {

            }

            // The pan callback zooms in at the reported point.
            @Override
            public void onPan(int dx, int dy) {
                mapView.zoomInAt(dx, dy);
            }

            // Runs only while isLoaded reports false. A hit on the station's button highlights the
            // button's rectangle, sized for the current zoom; any other hit highlights a square
            // around the dot. Example: a dot at (500, 300) gives the origin (460, 260) and sides
            // of twice getZoomScale(40).
            @Override
            public void onZoom(int dx, int dy) {
                if (mapView.isLoaded()) {
                    return;
                }

                MetroMap.Station station = findStation(dx, dy);
                if (station != null) {
                    if (station.isHitButton(dx, dy)) {
                        mapView.setTouchHighlightAreaBackground(R.drawable.icon_zoom_highlight_loose);
                        mapView.setHighlightPosition((int) station.btnOriginX,
                                (int) station.btnOriginY,
                                mapView.getZoomScale((int) station.btnWidth),
                                mapView.getZoomScale((int) station.btnHeight));
                    } else {
                        mapView.setTouchHighlightAreaBackground(R.drawable.icon_zoom_highlight_tight);
                        int radius = mapView.getZoomScale(40);
                        mapView.setHighlightPosition((int) (station.dotX - 40), (int) (station.dotY - 40),
                                radius * 2, radius * 2);
                    }
                    mapView.showHighlight();
                }
            }

            // Uses the same isLoaded guard as onZoom. A station hit opens that station's balloon
            // and a miss closes the balloon; the host is told onRouteCleared on every tap.
            @Override
            public void onTap(int dx, int dy) {
                if (!mapView.isLoaded()) {
                    MetroMap.Station station = findStation(dx, dy);
                    if (station != null) {
                        showStationPanel(station);
                        Analytics.logEvent(getActivity(), AppState.getInstance().getMetroMap().cityName + "地铁地图", "车站点击", station.stationName, null);
                    } else {
                        clearSelection();
                    }
                }

                if (listener != null) {
                    listener.onRouteCleared();
                }
            }

            @Override
            public void onRelease() {
                if (listener != null) {
                    listener.onZoomChanged(mapView.getMaxZoomLevel(), mapView.getCurrentZoomLevel());
                }
            }

            // Once the tiles are loaded, a route is fitted to the view; with no markers at all,
            // the map centres instead.
            @Override
            public void onMapLoaded() {
                if (routeResult != null) {
                    fitRouteBounds();
                }
                if (overlayManager.isEmpty()) {
                    mapView.moveTo(mapView.getMapWidth() / 2, mapView.getMapHeight() / 2, false);
                }
            }
        });
        return mapView;
    }

    @Override
    public void onDestroyView() {
        // Releases the map view's resources before the fragment's view is torn down.
        mapView.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // This also drops a listener set through setCMTileMapListener.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the current map's tiles over a light grey background; mapData is first set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapData = AppState.getInstance().getMetroMap();
        mapView.loadMapTile(mapData.mapWidth, mapData.mapHeight,
                mapData.getTypeName(),
                mapData.tilesPath(),
                mapData.tilesMissing, false, Color.parseColor("#EFEFEF"));
    }

    /**
     * After redrawing, pans to the only endpoint when just one is set; with both or neither set,
     * the view stays where it is.
     */
    public void refreshSelection() {
        redrawOverlays();
        MetroMap.RouteQuery query = AppState.getInstance().routeQuery;
        if (query.startStation != null && query.endStation == null) {
            mapView.moveTo((int) query.startStation.dotX, (int) query.startStation.dotY, true);
        } else if (query.startStation == null && query.endStation != null) {
            mapView.moveTo((int) query.endStation.dotX, (int) query.endStation.dotY, true);
        }
    }

    /**
     * Rebuilds every marker from the route query. Order matters: the start marker is added first
     * so the route branch finds it at index 0, and the end marker is added last so it lies on top.
     * In route mode the markers are centred on the dot; otherwise they sit above it like a pin.
     */
    public final void redrawOverlays() {
        overlayManager.clearItems();
        AppState state = AppState.getInstance();

        if (state.routeQuery.startStation != null) {
            ResourceOverlay item = new ResourceOverlay(
                    new Point((int) state.routeQuery.startStation.dotX,
                            (int) state.routeQuery.startStation.dotY),
                    "res:" + (routeMode ? R.drawable.panel_route_start_orig : R.drawable.panel_start_orig)
            );

            item.setOffsetX(-item.getBitmapWidth() / 2);
            item.setOffsetY(routeMode ? (-item.getBitmapHeight() / 2)
                    : -item.getBitmapHeight());
            overlayManager.addItem(item);

            // The balloon closes when it shows a station that now carries a marker.
            if (infoPopup != null
                    && (MetroMap.Station) infoPopup.getTag()
                    == state.routeQuery.startStation) {
                clearSelection();
            }
        }

        // With both ends set, a found route is drawn and reported. In route mode without a route,
        // a search starts, and its completion calls back here; otherwise the host is told that
        // there is no route.
        if (state.routeQuery.startStation != null && state.routeQuery.endStation != null) {
            if (routeResult != null) {
                mapView.hideHighlight();

                int boundLeft = Integer.MAX_VALUE, boundRight = Integer.MIN_VALUE;
                int boundTop = Integer.MAX_VALUE, boundBottom = Integer.MIN_VALUE;
                // Each segment's first node gets no dot, an inner node gets its line's dot, and a
                // segment's last node gets a transfer dot unless it is the route's final stop.
                // Example: for segments A-B-C and C-D-E, B and D get line dots and C gets a
                // transfer dot.
                for (int i = 0; i < routeResult.segments.size(); i++) {
                    MetroMap.Route.Segment seg = routeResult.segments.get(i);
                    for (int j = 0; j < seg.nodes.size(); j++) {
                        MetroMap.Node node = seg.nodes.get(j);
                        MetroMap.Station station = mapData.stations.get(node.stationId);

                        if (boundLeft > station.dotX) {
                            boundLeft = (int) station.dotX;
                        }
                        if (boundTop > station.dotY) {
                            boundTop = (int) station.dotY;
                        }
                        if (boundRight < station.dotX) {
                            boundRight = (int) station.dotX;
                        }
                        if (boundBottom < station.dotY) {
                            boundBottom = (int) station.dotY;
                        }

                        if (j == 0) {
                            System.out.println(station.stationName);
                        } else if (j == seg.nodes.size() - 1) {
                            if (i == routeResult.segments.size() - 1) {
                                System.out.println(station.stationName);
                            } else {
                                ResourceOverlay transfer = new ResourceOverlay(
                                        new Point((int) station.dotX, (int) station.dotY),
                                        "res:" + R.drawable.dot_transfer
                                );
                                transfer.setOffsetX(-transfer.getBitmapWidth() / 2);
                                transfer.setOffsetY(-transfer.getBitmapHeight() / 2);
                                overlayManager.addItem(transfer);
                            }
                        } else {
                            ResourceOverlay normal = new ResourceOverlay(
                                    new Point((int) station.dotX, (int) station.dotY),
                                    "line:" + node.lineId);
                            normal.setOffsetX(-normal.getBitmapWidth() / 2);
                            normal.setOffsetY(-normal.getBitmapHeight() / 2);
                            overlayManager.addItem(normal);

                            System.out.println(station.stationName);
                        }
                    }
                }

                mapView.setBounds(boundLeft, boundTop, boundRight, boundBottom);

                // place start station overlay at the end (top z-order)
                ResourceOverlay startIcon = (ResourceOverlay) overlayManager.getItem(0);
                overlayManager.removeItem(0);
                overlayManager.addItem(startIcon);

                if (listener != null) {
                    listener.onRouteReady(routeResult);
                }
            } else if (routeMode) {
                startRouteTask();
            } else if (listener != null) {
                listener.onRouteReady(null);
            }
        }

        if (state.routeQuery.endStation != null) {
            ResourceOverlay item = new ResourceOverlay(
                    new Point((int) state.routeQuery.endStation.dotX,
                            (int) state.routeQuery.endStation.dotY),
                    "res:" + (routeMode ? R.drawable.panel_route_end_orig : R.drawable.panel_end_orig)
            );

            item.setOffsetX(-item.getBitmapWidth() / 2);
            item.setOffsetY(routeMode ? (-item.getBitmapHeight() / 2)
                    : -item.getBitmapHeight());
            overlayManager.addItem(item);

            if (infoPopup != null
                    && infoPopup.getTag() == state.routeQuery.endStation) {
                clearSelection();
            }
        }
    }

    /**
     * Drops all markers and the route and stops the map view's loading; the route query itself is
     * left unchanged.
     */
    public void clearRoute() {
        overlayManager.clearItems();
        routeResult = null;
        mapView.stopLoading();
    }

    //====================The older screens' API (CMMainFragment, CMMainMapFragment, CMRouteActivity, CMService)====================
    // The same map and search; their route state is CMApplication's, their route CMData's nodes.
    // An older host (a TCActivity) sets its listener here instead of implementing the one above.

    public interface CMTileMapFragmentListener {
        void onStationSelect();

        void onRouteComputed(Route route);

        void onMapZoom(int maxLevel, int currentLevel);
    }

    /** The route last found, in the older screens' terms; null when there is none. */
    public Route route;

    /** With true (route mode) both stations set search and draw the route here. */
    public void setIsDoDjisktra(boolean isDoDjisktra) {
        setRouteMode(isDoDjisktra);
    }

    /**
     * Replaces whatever listener onAttach set with an adapter onto the older callbacks. A
     * selection first copies the route query into CMApplication, and a route is wrapped in Route,
     * or passed as null when none was found. onRouteCleared has no older counterpart and is
     * ignored.
     */
    public void setCMTileMapListener(final CMTileMapFragmentListener cmListener) {
        listener = new FragmentInteractionListener() {
            @Override
            public void onStationSelected() {
                CMApplication.getInstance().takeRouteFromQuery();
                cmListener.onStationSelect();
            }

            @Override
            public void onZoomChanged(int max, int current) {
                cmListener.onMapZoom(max, current);
            }

            @Override
            public void onRouteReady(MetroMap.Route found) {
                route = found == null ? null : new Route(found);
                cmListener.onRouteComputed(route);
            }

            @Override
            public void onRouteCleared() {
            }
        };
    }

    /** Shows CMApplication's route: its markers, and in route mode the route between them. */
    public void checkCurrentStatus() {
        CMApplication.getInstance().putRouteIntoQuery();
        refreshSelection();
    }

    public void resetMarkedStation() {
        clearSelection();
    }

    /**
     * Looks up this map's station with the same id; showStationPanel expects that station to
     * exist.
     */
    public void showPopView(CMData.Metro.Station station) {
        showStationPanel(mapData.stations.get(station.stationId));
    }

    public void showLocate(int stationId) {
        showStation(stationId);
    }

    /** Level 0 is the closest. */
    public void zoomIn() {
        zoomTo(mapView.getCurrentZoomLevel() - 1);
    }

    /**
     * Steps one level further out.
     */
    public void zoomOut() {
        zoomTo(mapView.getCurrentZoomLevel() + 1);
    }

    /**
     * Sets the level, then reports the level that the map view actually holds, together with its
     * maximum.
     */
    private void zoomTo(int level) {
        mapView.setZoomLevel(level);
        if (listener != null) {
            listener.onZoomChanged(mapView.getMaxZoomLevel(), mapView.getCurrentZoomLevel());
        }
    }

    /** A found route as the older screens read it: CMData's nodes and edges of MetroMap's route. */
    public static class Route {
        public final MetroMap.Route source;
        public final List<CMData.Metro.Node> routeNodes = new ArrayList<>();
        /** One per line ridden. */
        public final List<RouteLine> routeLines = new ArrayList<>();
        /** The transfer edges between the lines, in order. */
        public final List<CMData.Metro.Edge> routeExchages = new ArrayList<>();
        /** Minutes, stations (a transfer station once), first train, last train to catch. */
        public final int during, stationCount;
        public final String firstTime, lastTime;

        /**
         * Each MetroMap node, segment and hop is matched in CMData by id, so both models must
         * number their nodes the same way. Hops become the edges stored under their start and end
         * node pair.
         */
        public Route(MetroMap.Route source) {
            this.source = source;
            CMData.Metro metro = CMData.getInstance().getMetro();
            for (MetroMap.Node node : source.nodes) {
                routeNodes.add(metro.nodes.get(node.nodeId));
            }
            for (MetroMap.Route.Segment segment : source.segments) {
                routeLines.add(new RouteLine(metro, segment));
            }
            for (MetroMap.Route.Hop hop : source.hops) {
                routeExchages.add(metro.edges.get(metro.new EdgeKey(hop.startNodeId, hop.endNodeId)));
            }
            during = source.totalTime;
            stationCount = source.stopCount;
            firstTime = source.firstDeparture;
            lastTime = source.lastDepartureLabel;
        }

        /** The same stops in the same order. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Route && source.equals(((Route) o).source);
        }

        @Override
        public int hashCode() {
            // The hash is the node count, so routes that are equal by source, having the same
            // stops, hash alike.
            return routeNodes.size();
        }

        public static class RouteLine {
            public final List<CMData.Metro.Node> routeLineNodes = new ArrayList<>();
            public final int lineId, during;
            /** The terminus the train runs to. */
            public final String direction;

            /**
             * Built only by Route; copies the segment's nodes through CMData, along with its line,
             * cost and destination.
             */
            RouteLine(CMData.Metro metro, MetroMap.Route.Segment segment) {
                for (MetroMap.Node node : segment.nodes) {
                    routeLineNodes.add(metro.nodes.get(node.nodeId));
                }
                lineId = segment.lineId;
                during = segment.cost;
                direction = segment.destinationName;
            }
        }
    }
}
