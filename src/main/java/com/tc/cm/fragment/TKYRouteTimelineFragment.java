/*
 * Shows a found route as a vertical timeline of rows: a header row for the start, stop rows where
 * a new segment or section begins, intermediate rows for stations passed through, and a footer row
 * for the destination. onCreateView must run before anything else, because it inflates the layout,
 * caches the inflater and the shared MetroMap, and builds the single click listener that header,
 * stop and footer rows attach. showBusRoute draws a MetroMap.Route with minute offsets summed from
 * segment and hop costs. showDetailRoute draws a RouteSearch result using the clock times it
 * carries, mixing transport and walking sections. Tapping a row opens TKYStationActivity for the
 * map station found from the row's tag.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.metro.AppState;
import app.metro.MetroMap;
import app.util.RouteSearch;

import com.tc.cm.R;
import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.TKYStationActivity;

public class TKYRouteTimelineFragment extends Fragment {
    public TextView summaryText;
    public TextView timeText;
    public TextView startStationText;
    public TextView endStationText;
    public LinearLayout timelineContainer;
    /**
     * Taken from the AppState singleton in onCreateView; both show methods look stations and lines
     * up in it by id.
     */
    public MetroMap metroMap;
    /**
     * Cached so the holder inner classes can inflate their row layouts; it is null until
     * onCreateView has run.
     */
    public LayoutInflater inflater;
    /**
     * Shared by every header, stop and footer row; the row's tag decides which station is opened.
     */
    public View.OnClickListener itemClickListener;

    /**
     * The cast throws ClassCastException if the hosting activity is not a BaseActivity; the bus
     * timeline passes this activity to bindIcon.
     */
    public BaseActivity getBaseActivity() {
        return (BaseActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.metroMap = AppState.getInstance().getMetroMap();

        // Inflated without a parent, so the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.tky_route_timeline_fragment, null);

        this.summaryText = (TextView)rootView.findViewById(R.id.textView_route_summary);
        this.timeText = (TextView)rootView.findViewById(R.id.textView_route_time);

        this.startStationText = (TextView)rootView.findViewById(R.id.textView_start_station);
        this.endStationText = (TextView)rootView.findViewById(R.id.textView_end_station);

        this.timelineContainer = (LinearLayout)rootView.findViewById(R.id.timeline_container);

        this.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set by the show methods and can be a MetroMap.Station, a RouteSearch
                // station, or whatever routeQuery holds; any other type leaves stationCode at 0.
                Object item = v.getTag();

                if (item != null) {
                    // Zero stands for "no station found", so a tag that matches nothing opens no
                    // screen.
                    int stationCode = 0;

                    if (item instanceof MetroMap.Station) {
                        stationCode = ((MetroMap.Station)item).stationId;
                    } else if (item instanceof RouteSearch.RouteResult.Route.Station) {
                        RouteSearch.RouteResult.Route.Station station = (RouteSearch.RouteResult.Route.Station)item;
                        // find the map station whose search name matches the result's station name
                        for (Object value : TKYRouteTimelineFragment.this.metroMap.stations.values()) {
                            MetroMap.Station s = (MetroMap.Station)value;
                            // Compares the map's nameJp with the result station's name exactly;
                            // the first match ends the loop.
                            if (s.nameJp.equals(station.name)) {
                                stationCode = s.stationId;
                                break;
                            }
                        }
                    }

                    if (stationCode != 0) {
                        // Both extras go to the station screen, with the flag marking that it was
                        // opened from this timeline.
                        startActivity(new Intent(getActivity(), TKYStationActivity.class)
                                .putExtra("KEY_STATION_ID", stationCode)
                                .putExtra("KEY_IS_COMING_FROM_TIMELINE", true)
                        );
                    }
                }
            }
        };

        return rootView;
    }

    /**
     * Fills the summary, service times, end-point labels and timeline for a precomputed route;
     * views must exist, so call it only after onCreateView.
     */
    public void showBusRoute(MetroMap.Route routeInfo) {
        // Passes total time, hop count and stopCount minus one into the summary format string;
        // Html.fromHtml renders any markup the resource contains.
        this.summaryText.setText(Html.fromHtml(getString(R.string.tky_route_timeline_summary_bus,
                routeInfo.totalTime, routeInfo.hops.size(), routeInfo.stopCount - 1)));

        // The service-time line appears only when both the first and last departure strings are
        // non-empty; otherwise the whole line is hidden.
        if (!TextUtils.isEmpty(routeInfo.firstDeparture) && !TextUtils.isEmpty(routeInfo.lastDepartureLabel)) {
            this.timeText.setText("最早班次：" + routeInfo.firstDeparture + "，最晚班次：" + routeInfo.lastDepartureLabel);
            this.timeText.setVisibility(View.VISIBLE);
        } else {
            this.timeText.setVisibility(View.GONE);
        }

        // Requires at least one node and that each end node's stationId is a key in the map; an
        // empty list throws and a missing id gives a null dereference.
        this.startStationText.setText(this.metroMap.stations.get(
                routeInfo.nodes.get(0).stationId).stationName);

        this.endStationText.setText(this.metroMap.stations.get(
                routeInfo.nodes.get(routeInfo.nodes.size() - 1).stationId).stationName);

        // Clears rows from an earlier call so the method can be called again for another route.
        this.timelineContainer.removeAllViews();

        // Minutes from departure to the start of the current segment; only segment and hop costs
        // feed it.
        int elapsedTime = 0;
        // true while the last added row was an intermediate station (or no row yet)
        boolean afterIntermediate = true;

        // Within each segment, the first node becomes the header (first segment) or a stop row,
        // and the middle nodes become intermediate rows. The last node is drawn only for the final
        // segment; otherwise the next segment's stop row stands for the change.
        for (int i = 0; i < routeInfo.segments.size(); i++) {
            MetroMap.Route.Segment segment = routeInfo.segments.get(i);

            for (int j = 0; j < segment.nodes.size(); j++) {
                MetroMap.Station station = this.metroMap.stations.get(
                        segment.nodes.get(j).stationId);

                // Checked before the last-node test, so a segment with a single node only ever
                // gets its start row.
                if (j == 0) {
                    if (i == 0) {
                        HeaderHolder holder = new HeaderHolder();

                        holder.timeText.setText("0分钟");
                        holder.stationText.setText(station.stationName);
                        this.metroMap.bindIcon(getBaseActivity(), holder.lineIcon, segment.lineId);
                        holder.lineText.setText(this.metroMap.lines.get(segment.lineId).lineName);
                        holder.headsignText.setText(segment.destinationName);
                        holder.exitsText.setVisibility(View.GONE);
                        holder.connectorFull.setVisibility(View.GONE);

                        holder.root.setTag(station);
                        this.timelineContainer.addView(holder.root);
                    } else {
                        StopHolder holder = new StopHolder();
                        holder.timeText.setText(elapsedTime + "分钟");
                        holder.stationText.setText(station.stationName);
                        this.metroMap.bindIcon(getBaseActivity(), holder.lineIcon, segment.lineId);
                        holder.lineText.setText(this.metroMap.lines.get(segment.lineId).lineName);
                        holder.headsignText.setText(segment.destinationName);
                        holder.exitsText.setVisibility(View.GONE);
                        holder.connectorTop.setVisibility(View.GONE);
                        holder.haltBottom.setVisibility(View.GONE);
                        // The dot shows only when the row above is an intermediate row; a stop row
                        // that directly follows another start row hides it.
                        holder.dot.setVisibility(afterIntermediate ? View.VISIBLE : View.GONE);

                        holder.root.setTag(station);
                        this.timelineContainer.addView(holder.root);
                    }

                    afterIntermediate = false;
                } else if (j == segment.nodes.size() - 1) {
                    if (i == routeInfo.segments.size() - 1) {
                        FooterHolder holder = new FooterHolder();
                        // The footer time adds the final segment's cost, which has not yet been
                        // added to elapsedTime at this point.
                        holder.timeText.setText((elapsedTime + segment.cost) + "分钟");
                        holder.stationText.setText(station.stationName);
                        holder.connectorFull.setVisibility(View.GONE);
                        holder.dot.setVisibility(afterIntermediate ? View.VISIBLE : View.GONE);

                        holder.root.setTag(station);
                        this.timelineContainer.addView(holder.root);
                    }
                } else {
                    // In this timeline these rows get no tag, and the row class does not attach
                    // the click listener.
                    IntermediateHolder holder = new IntermediateHolder();
                    holder.timeText.setVisibility(View.GONE);
                    holder.stationText.setText(station.stationName);

                    this.timelineContainer.addView(holder.root);

                    afterIntermediate = true;
                }
            }

            // Added after the segment's rows are drawn, so each start row shows the time at which
            // its segment starts.
            elapsedTime += segment.cost;

            // There is one hop between each pair of segments, so the last segment adds no hop
            // cost; hops.get(i) needs hops to hold at least segments.size() - 1 entries.
            if (i < routeInfo.segments.size() - 1) {
                MetroMap.Route.Hop hop = routeInfo.hops.get(i);
                elapsedTime += hop.cost;
            }
        }
    }

    /**
     * Draws a RouteSearch route whose sections are Transport or WalkSection objects; other section
     * types add no rows. Start and end labels are set from whichever section opens or closes the
     * route.
     */
    public void showDetailRoute(RouteSearch.RouteResult.Route routeInfo) {
        this.summaryText.setText(getString(R.string.tky_route_timeline_summary, routeInfo.duration, routeInfo.transfers,
                routeInfo.fare, routeInfo.distance));
        // Expects times to hold at least two entries, read as departure and arrival.
        this.timeText.setText("发车时间：" + routeInfo.times[0] + "，到站时间：" + routeInfo.times[1]);

        this.timelineContainer.removeAllViews();

        // true while the last added row was an intermediate station (or no row yet)
        boolean afterIntermediate = true;
        // true unless the previous section was a walk
        boolean previousWasTransport = true;

        for (int i = 0; i < routeInfo.sections.size(); i++) {
            Object object = routeInfo.sections.get(i);

            if (object instanceof RouteSearch.RouteResult.Route.Transport) {
                RouteSearch.RouteResult.Route.Transport transport = (RouteSearch.RouteResult.Route.Transport)object;

                for (int j = 0; j < transport.stations.size(); j++) {
                    RouteSearch.RouteResult.Route.Station station = transport.stations.get(j);

                    // As in the bus timeline, the first station of a section opens it and the last
                    // station draws a footer only in the final section, so the next section's
                    // start row stands for each change.
                    if (j == 0) {
                        if (i == 0) {
                            this.startStationText.setText(station.name);

                            HeaderHolder holder = new HeaderHolder();

                            holder.timeText.setText(station.departureTime);
                            holder.stationText.setText(station.name);
                            holder.lineIcon.setVisibility(View.GONE);
                            holder.lineText.setText(transport.lineName);
                            if (transport.headsign != null) {
                                holder.headsignText.setText(transport.headsign);
                            } else {
                                holder.headsignIcon.setVisibility(View.GONE);
                            }
                            holder.exitsText.setVisibility(View.GONE);
                            holder.connectorFull.setVisibility(View.GONE);

                            // The header is tagged with the query's start station rather than the
                            // result station, so a tap resolves through whatever type routeQuery
                            // stores.
                            holder.root.setTag(AppState.getInstance().routeQuery.startStation);
                            this.timelineContainer.addView(holder.root);
                        } else {
                            StopHolder holder = new StopHolder();
                            // Stop rows show the arrival and departure times on two lines.
                            holder.timeText.setText(station.arrivalTime + "\n" + station.departureTime);
                            holder.stationText.setText(station.name);
                            holder.lineIcon.setVisibility(View.GONE);
                            holder.lineText.setText(transport.lineName);
                            if (transport.headsign != null) {
                                holder.headsignText.setText(transport.headsign);
                            } else {
                                holder.headsignIcon.setVisibility(View.GONE);
                            }
                            holder.exitsText.setVisibility(View.GONE);
                            if (previousWasTransport) {
                                holder.connectorTop.setVisibility(View.GONE);
                            } else {
                                holder.connectorBottom.setVisibility(View.GONE);
                            }
                            holder.haltBottom.setVisibility(View.GONE);
                            holder.dot.setVisibility(afterIntermediate ? View.VISIBLE : View.GONE);

                            holder.root.setTag(station);
                            this.timelineContainer.addView(holder.root);
                        }

                        afterIntermediate = false;
                        // Set after a transport's first station, so later sections see a ride
                        // before them even while its intermediate stations are still being drawn.
                        previousWasTransport = true;
                    } else if (j == transport.stations.size() - 1) {
                        if (i == routeInfo.sections.size() - 1) {
                            this.endStationText.setText(station.name);

                            FooterHolder holder = new FooterHolder();
                            holder.timeText.setText(station.arrivalTime);
                            holder.stationText.setText(station.name);
                            holder.connectorFull.setVisibility(View.GONE);
                            holder.dot.setVisibility(afterIntermediate ? View.VISIBLE : View.GONE);

                            // Tagged with the query's end station, mirroring the header's use of
                            // the start station.
                            holder.root.setTag(AppState.getInstance().routeQuery.endStation);
                            this.timelineContainer.addView(holder.root);
                        }
                    } else {
                        IntermediateHolder holder = new IntermediateHolder();
                        holder.timeText.setText(station.arrivalTime);
                        holder.stationText.setText(station.name);

                        // The tag would resolve by name in the click listener, but this row class
                        // sets no click listener itself.
                        holder.root.setTag(station);
                        this.timelineContainer.addView(holder.root);

                        afterIntermediate = true;
                    }
                }
            } else if (object instanceof RouteSearch.RouteResult.Route.WalkSection) {
                RouteSearch.RouteResult.Route.WalkSection section = (RouteSearch.RouteResult.Route.WalkSection)object;

                // A walk that opens the route becomes the header row with the walk label and its
                // own icon; a later walk becomes a stop row at its from point.
                if (i == 0) {
                    this.startStationText.setText(section.from.name);

                    HeaderHolder holder = new HeaderHolder();

                    holder.timeText.setText(section.from.departureTime);
                    holder.stationText.setText(section.from.name);
                    holder.lineIcon.setImageResource(R.drawable.ic_wifi);
                    holder.lineText.setText("步行");
                    holder.headsignIcon.setVisibility(View.GONE);
                    holder.exitsText.setVisibility(View.GONE);
                    holder.connectorTop.setVisibility(View.GONE);

                    holder.root.setTag(AppState.getInstance().routeQuery.startStation);
                    this.timelineContainer.addView(holder.root);
                } else {
                    StopHolder holder = new StopHolder();

                    holder.timeText.setText(section.from.arrivalTime + "\n" + section.from.departureTime);
                    holder.stationText.setText(section.from.name);
                    holder.lineIcon.setImageResource(R.drawable.ic_wifi);
                    holder.lineText.setText("步行");
                    holder.headsignIcon.setVisibility(View.GONE);
                    holder.exitsText.setVisibility(View.GONE);
                    holder.connectorTop.setVisibility(View.GONE);
                    // Unlike a transport stop row, a walk stop row keeps its bottom halt mark and
                    // hides the top one.
                    holder.haltTop.setVisibility(View.GONE);
                    holder.dot.setVisibility(afterIntermediate ? View.VISIBLE : View.GONE);

                    holder.root.setTag(section.from);
                    this.timelineContainer.addView(holder.root);
                }

                // Checked independently of the branch above, so a route made of one walk gets both
                // a header and a footer.
                if (i == routeInfo.sections.size() - 1) {
                    this.endStationText.setText(section.to.name);

                    FooterHolder holder = new FooterHolder();
                    holder.timeText.setText(section.to.arrivalTime);
                    holder.stationText.setText(section.to.name);
                    holder.connectorTop.setVisibility(View.GONE);
                    // The footer after a walk never shows the dot, whatever row came before it.
                    holder.dot.setVisibility(View.GONE);

                    holder.root.setTag(AppState.getInstance().routeQuery.endStation);
                    this.timelineContainer.addView(holder.root);
                }

                // A walk adds no intermediate rows, so the next stop row hides its dot, and
                // previousWasTransport false makes that row keep its top connector.
                afterIntermediate = false;
                previousWasTransport = false;
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's inflater and itemClickListener; constructing it
     * before onCreateView inflates from a null inflater.
     */
    public class HeaderHolder {
        public View root;
        public TextView timeText;
        public TextView stationText;
        public ImageView lineIcon;
        public TextView lineText;
        public View headsignIcon;
        public TextView headsignText;
        public TextView exitsText;
        public View connectorTop;
        public View connectorFull;

        public HeaderHolder () {
            this.root = inflater.inflate(R.layout.tky_timeline_header, null);
            this.root.setOnClickListener(itemClickListener);
            this.timeText = (TextView)root.findViewById(R.id.textView_time);
            this.stationText = (TextView)root.findViewById(R.id.textView_station_name);
            this.lineIcon = (ImageView)root.findViewById(R.id.imageView_icon);
            this.lineText = (TextView)root.findViewById(R.id.textView_line_name);
            this.headsignIcon = root.findViewById(R.id.image_headsign);
            this.headsignText = (TextView)root.findViewById(R.id.textView_headsign);
            this.exitsText = (TextView)root.findViewById(R.id.textView_exits);
            this.connectorTop = root.findViewById(R.id.imageView_conn_part_top);
            this.connectorFull = root.findViewById(R.id.imageView_conn_full);
        }
    }

    /**
     * Holds only time and name, with no click listener set on its root.
     */
    public class IntermediateHolder {
        public View root;
        public TextView timeText;
        public TextView stationText;

        public IntermediateHolder() {
            this.root = inflater.inflate(R.layout.tky_timeline_intermediate, null);
            this.timeText = (TextView)root.findViewById(R.id.textView_time);
            this.stationText = (TextView)root.findViewById(R.id.textView_station_name);
        }
    }

    /**
     * Callers hide the parts they do not need. connectorTop, connectorBottom, haltTop and
     * haltBottom are chosen from the kind of section above and below, and dot from whether an
     * intermediate row precedes it.
     */
    public class StopHolder {
        public View root;
        public TextView timeText;
        public TextView stationText;
        public ImageView lineIcon;
        public TextView lineText;
        public View headsignIcon;
        public TextView headsignText;
        public TextView exitsText;
        public View connectorBottom;
        public View connectorTop;
        public View dot;
        public View haltTop;
        public View haltBottom;

        public StopHolder() {
            this.root = inflater.inflate(R.layout.tky_timeline_stop, null);
            this.root.setOnClickListener(itemClickListener);
            this.timeText = (TextView)root.findViewById(R.id.textView_time);
            this.stationText = (TextView)root.findViewById(R.id.textView_station_name);
            this.lineIcon = (ImageView)root.findViewById(R.id.imageView_icon);
            this.lineText = (TextView)root.findViewById(R.id.textView_line_name);
            this.headsignIcon = root.findViewById(R.id.image_headsign);
            this.headsignText = (TextView)root.findViewById(R.id.textView_headsign);
            this.exitsText = (TextView)root.findViewById(R.id.textView_exits);
            this.connectorBottom = root.findViewById(R.id.imageView_conn_part_bottom);
            this.connectorTop = root.findViewById(R.id.imageView_stop_conn_top);
            this.dot = root.findViewById(R.id.timeline_dot);
            this.haltTop = root.findViewById(R.id.timeline_halt_top);
            this.haltBottom = root.findViewById(R.id.timeline_halt_bottom);
        }
    }

    /**
     * Carries both connector variants; the transport path hides connectorFull and the walk path
     * hides connectorTop.
     */
    public class FooterHolder {
        public View root;
        public TextView timeText;
        public TextView stationText;
        public View connectorTop;
        public View connectorFull;
        public View dot;

        public FooterHolder() {
            this.root = inflater.inflate(R.layout.tky_timeline_footer, null);
            this.root.setOnClickListener(itemClickListener);
            this.timeText = (TextView)root.findViewById(R.id.textView_time);
            this.stationText = (TextView)root.findViewById(R.id.textView_station_name);
            this.connectorTop = root.findViewById(R.id.imageView_conn_part_top);
            this.connectorFull = root.findViewById(R.id.imageView_conn_full);
            this.dot = root.findViewById(R.id.timeline_dot);
        }
    }
}
