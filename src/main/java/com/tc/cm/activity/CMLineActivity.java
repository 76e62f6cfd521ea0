/*
 * Shows the stations of one metro line in order, each with icons for its transfer lines and the
 * first/last train times toward the next station in the list. The line is chosen by the
 * KEY_LINE_ID extra, which indexes metro.lines. The action-bar button reverses the adapter's own
 * copy of the nodes, so the times then refer to the opposite direction. Tapping a row opens a
 * station detail screen for the station at that position in the current order.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCActionBar;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;

public class CMLineActivity extends CMActivity {

    public static final String KEY_LINE_ID = "KEY_LINE_ID";

    private CMData.Metro metro;
    private int lineId;
    private StationAdapter stationAdapter;
    private ListView tc_simple_listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metro = CMData.getInstance().getMetro();
        lineId = getIntent().getIntExtra(KEY_LINE_ID, 0);
        setContentView(R.layout.cm_activity_line);
        getTCActionBar().enableImmersiveMode(false);

        tc_simple_listview = (ListView) findViewById(R.id.tc_simple_listview);
        stationAdapter = new StationAdapter();
        tc_simple_listview.setAdapter(stationAdapter);
        tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Tokyo metro gets its own station screen. Positions index lineNodes directly,
                // so after a reverse the tap still maps to the row that was shown.
                startActivity(metro.metroAppId==CMData.METRO_TOKYO_ID?new Intent(CMLineActivity.this, TKYStationActivity.class).putExtra("KEY_STATION_ID", stationAdapter.lineNodes.get(position).stationId):new Intent(CMLineActivity.this, CMStationActivity.class).putExtra("KEY_STATION_ID", stationAdapter.lineNodes.get(position).stationId));
                TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "LineStationsList");
            }
        });

        TCTrackAgent.onGoogleAgentScreen("车站列表屏幕");
    }

    @Override
    protected void onStationSelected() {
        finish();
    }

    @Override
    protected void onInitActionBar() {
        getTCActionBar().setLeftJustBack();
        getTCActionBar().setTitle(metro.lines.get(lineId).lineName);
        getTCActionBar().setRightAction(R.drawable.cm_action_bar_backroute, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stationAdapter.reverse();
            }
        });
    }

    private class StationAdapter extends BaseAdapter {

        private ArrayList<CMData.Metro.Node> lineNodes;

        public StationAdapter() {
            // Works on a copy of the line's node list, so reversing it leaves the metro data
            // untouched.
            lineNodes = new ArrayList<CMData.Metro.Node>(metro.lines.get(CMLineActivity.this.lineId).lineNodes);
        }

        public void reverse() {
            Collections.reverse(lineNodes);
            notifyDataSetChanged();
            // Jumps back to the top so the new first station is visible.
            tc_simple_listview.setSelection(0);
        }

        @Override
        public int getCount() {
            return lineNodes.size();
        }

        @Override
        public Object getItem(int position) {
            // The click handler reads lineNodes itself rather than going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_line_station_item, null);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Station details come from metro.stations, keyed by the node's stationId.
            CMData.Metro.Station station = metro.stations.get(lineNodes.get(position).stationId);
            viewHolder.line_station_item_name.setText(station.stationName);
            // The name column is two fifths of the screen width; for example, 1080 px gives 432
            // px.
            viewHolder.line_station_item_name.getLayoutParams().width = 2 * CMApplication.screenWidth / 5;
            // Recycled rows still hold the icons of their previous station, so they are cleared
            // before new ones are added.
            viewHolder.line_station_item_icons.removeAllViews();
            ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
            if (station.isTransfer()) {
                for (CMData.Metro.Node node : allNodes) {
                    // The line being listed is skipped, so only the other lines at a transfer
                    // station get an icon.
                    if (node.lineId == lineId) continue;
                    TCImageView line_station_item_icon = new TCImageView(CMLineActivity.this);
                    viewHolder.line_station_item_icons.addView(line_station_item_icon);
                    ((LinearLayout.LayoutParams) line_station_item_icon.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
                    metro.setLineSmallIconImageView(line_station_item_icon, node.lineId);
                }
            }
            String time;
            if (position < lineNodes.size() - 1) {
                // Starts the earliest time at 1440 and the latest at 0, so any matching entry
                // replaces them. For example, entries with first times 330 and 345 leave 330 as
                // the earliest. If nothing matches, the four-space placeholders remain.
                int firstTimeInt = 1440;
                String firstValue = "    ";
                int lastTimeInt = 0;
                String lastValue = "    ";
                CMData.Metro.Node nextNode = lineNodes.get(position + 1);
                for (int j = 0; j < station.stationLineStationDests.size(); j++) {
                    CMData.Metro.LineStationDest lineStationDest = station.stationLineStationDests.get(j);
                    // Only entries for this node heading to the next node in the current order
                    // count. After a reverse, the next node is the former previous station, so the
                    // other direction's times are shown.
                    if (lineStationDest.nodeId == lineNodes.get(position).nodeId && lineStationDest.nextNodeId == nextNode.nodeId) {
                        if (firstTimeInt > lineStationDest.firstMetroTimeInt) {
                            firstTimeInt = lineStationDest.firstMetroTimeInt;
                            firstValue = lineStationDest.firstMetroTime;
                        }
                        if (lastTimeInt < lineStationDest.lastMetroTimeInt) {
                            lastTimeInt = lineStationDest.lastMetroTimeInt;
                            lastValue = lineStationDest.lastMetroTime;
                        }
                    }
                }
                time = firstValue + " / " + lastValue;
            } else {
                // The last row has no next station, so only a blank placeholder is shown.
                time = "     /     ";
            }
            viewHolder.line_station_item_times.setText(time);
            return convertView;
        }

        /**
         * Caches the row's three views. It stores itself as the row's tag so that recycled rows
         * can recover it in getView.
         */
        private class ViewHolder {
            TextView line_station_item_name;
            LinearLayout line_station_item_icons;
            TextView line_station_item_times;

            public ViewHolder(View convertView) {
                line_station_item_name = (TextView) convertView.findViewById(R.id.line_station_item_name);
                line_station_item_icons = (LinearLayout) convertView.findViewById(R.id.line_station_item_icons);
                line_station_item_times = (TextView) convertView.findViewById(R.id.line_station_item_times);
                convertView.setTag(this);
            }
        }
    }


}
