/*
 * Shows the stations of one metro line as a list, taking the map from AppState and the line from
 * the KEY_LINE_ID extra. onCreate must set metroMap and lineId before building StationAdapter,
 * because the adapter's constructor copies that line's nodes into its own list. Each row shows the
 * station name, icons for the other lines at that station, and the earliest first and latest last
 * train towards the next row's node. Tapping a row opens a station screen, and the reverse button
 * flips the list so the times apply to the other direction.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.tc.cm.R;

import analytics.Analytics;
import app.metro.AppState;
import app.metro.MetroMap;

public class LineActivity extends BaseActivity {

    public int lineId;
    public ListView listView;
    public MetroMap metroMap;
    public StationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metroMap = AppState.getInstance().getMetroMap();
        // Falls back to 0 when the extra is absent, so lines.get(0) is what gets looked up.
        lineId = getIntent().getIntExtra("KEY_LINE_ID", 0);
        setContentView(R.layout.activity_line);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new StationAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The station comes from adapter.nodes rather than the line's own list, so a tap
                // after reverse() matches the row shown. A map whose metroId is 27 opens
                // TKYStationActivity; every other map opens StationActivity, both with the same
                // KEY_STATION_ID extra.
                if (metroMap.metroId == 27) {
                    startActivity(new Intent(LineActivity.this, TKYStationActivity.class)
                            .putExtra("KEY_STATION_ID", adapter.nodes.get(i).stationId));
                } else {
                    startActivity(new Intent(LineActivity.this, StationActivity.class)
                            .putExtra("KEY_STATION_ID", adapter.nodes.get(i).stationId));
                }
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.button_reverse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.reverse();
            }
        });

        TextView textView = (TextView) findViewById(R.id.title_text);
        MetroMap.Line line = metroMap.lines.get(this.lineId);
        textView.setText(line.lineName);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen(this, "车站列表屏幕");
    }

    @Override
    public void onBroadcastReceived() {
        // Closes the screen whenever onBroadcastReceived is called.
        finish();
    }

    public class StationAdapter extends BaseAdapter {

        /**
         * A new list holding the line's nodes; reverse() reorders only this list and leaves
         * line.nodes as it was.
         */
        public ArrayList<MetroMap.Node> nodes = new ArrayList<>();

        public StationAdapter() {
            super();
            MetroMap.Line line = metroMap.lines.get(lineId);
            nodes.addAll(line.nodes);
        }

        public void reverse() {
            Collections.reverse(nodes);
            notifyDataSetChanged();
            // Scrolls back to the top so the new first station is in view after the order flips.
            listView.setSelection(0);
        }

        @Override
        public int getCount() {
            return nodes.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row already carries its holder as a tag, which ViewHolder's constructor
            // put there.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.adapter_line, null);
                holder = new ViewHolder(view);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            MetroMap.Node node = nodes.get(i);
            MetroMap.Station station = metroMap.stations.get((node.stationId));
            holder.name.setText(station.stationName);
            // Every row gets the same name width, two fifths of the screen, e.g. 432 px on a 1080
            // px wide display.
            holder.name.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels * 2 / 5;

            // Recycled rows still hold the previous station's icons, so they are cleared first.
            holder.icons.removeAllViews();
            // This local list shadows the adapter field; the code below uses this.nodes when it
            // means the row list.
            List<MetroMap.Node> nodes = station.findNodes();
            if (station.hasTransfer()) {
                int count = nodes.size();
                for (int k = 0; k < count; k++) {
                    MetroMap.Node transNode = nodes.get(k);
                    // Skips the line being shown, so only transfer lines get an icon.
                    if (transNode.lineId != lineId) {
                        ImageView imageView = new ImageView(LineActivity.this);
                        // Added before the margins are set because LinearLayout assigns
                        // LinearLayout.LayoutParams during addView; before that getLayoutParams()
                        // returns null.
                        holder.icons.addView(imageView);
                        ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dpToPx(5.0), 0);
                        metroMap.bindIcon(LineActivity.this, imageView, transNode.lineId);
                    }
                }
            }

            String time;
            // The last row has no next node, so it gets a blank placeholder of the same shape.
            if (i < this.nodes.size() - 1) {
                MetroMap.Node nextNode = this.nodes.get(i + 1);
                List<MetroMap.LineStationDest> dests = station.dests;
                // Earliest first train and latest last train from this station towards the next one
                int firstTimeMinutes = 24 * 60;
                int lastTimeMinutes = 0;
                String firstTime = "    ", lastTime = "    ";
                // Only entries whose node and next node match this row and the next one count, so
                // results follow the current list direction. E.g. two matches with firstMinutes
                // 330 and 345 and lastMinutes 1380 and 1410 show the strings of 330 and 1410; with
                // no match both halves stay four spaces.
                for (MetroMap.LineStationDest dest : dests) {
                    if (dest.nodeId == this.nodes.get(i).nodeId && dest.nextNodeId == nextNode.nodeId) {
                        if (firstTimeMinutes > dest.firstMinutes) {
                            firstTimeMinutes = dest.firstMinutes;
                            firstTime = dest.firstTime;
                        }
                        if (lastTimeMinutes < dest.lastMinutes) {
                            lastTimeMinutes = dest.lastMinutes;
                            lastTime = dest.lastTime;
                        }
                    }
                }
                time = firstTime + " / " + lastTime;
            } else {
                time = "     /     ";
            }
            holder.time.setText(time);
            return view;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public class ViewHolder {

            public TextView name;
            public LinearLayout icons;
            public TextView time;

            public ViewHolder(View view) {
                name = (TextView) view.findViewById(R.id.textView1);
                icons = (LinearLayout) view.findViewById(R.id.iconLayout);
                time = (TextView) view.findViewById(R.id.textView2);
                // Lets getView fetch this holder again when the row view is recycled.
                view.setTag(this);
            }
        }
    }
}
