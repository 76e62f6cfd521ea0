/*
 * Presents a two-tab browser over the current metro map: one tab lists lines, the other lists
 * every station sorted by pinyin with letter headers, both shown in one RecyclerView whose adapter
 * is swapped when the tab changes. The tabs' selected state is the only record of which adapter is
 * showing, and the shared itemClickListener reads it to decide whether a tapped position indexes
 * stationAdapter.stations or lineAdapter.lines, so tab state and adapter must always be switched
 * together in onClick. Station taps open a station screen, line taps open LineActivity, and the
 * search button opens MultiSearchActivity.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import com.tc.cm.R;

import analytics.Analytics;
import app.metro.AppState;
import app.metro.MetroMap;

public class LinesActivity extends BaseActivity implements View.OnClickListener {

    public StationAdapter stationAdapter;
    public LineAdapter lineAdapter;
    public MetroMap metroMap;
    public RecyclerView recyclerView;
    /**
     * One listener shared by the rows of both adapters; each adapter attaches it in
     * onCreateViewHolder.
     */
    public View.OnClickListener itemClickListener;
    public View stationTab;
    public View lineTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lines);
        metroMap = AppState.getInstance().getMetroMap();

        stationTab = findViewById(R.id.textViewStations);
        stationTab.setOnClickListener(this);
        lineTab = findViewById(R.id.textViewLines);
        lineTab.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        // Replaces the decoration's default divider with divider_light.
        Drawable divider = getResources().getDrawable(R.drawable.divider_light);
        itemDecoration.setDrawable(divider);
        recyclerView.addItemDecoration(itemDecoration);

        // Built and attached first, but replaced by the line adapter at the end of onCreate.
        stationAdapter = new StationAdapter();
        recyclerView.setAdapter(stationAdapter);
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChildLayoutPosition gives the row's position in the current adapter, used as
                // an index into the list of whichever tab is selected.
                int position = recyclerView.getChildLayoutPosition(v);

                if (stationTab.isSelected()) {

                    // A map whose metroId is 27 opens TKYStationActivity, any other opens
                    // StationActivity; the analytics event is logged either way.
                    if (metroMap.metroId == 27) {
                        startActivity(new Intent(LinesActivity.this, TKYStationActivity.class)
                                .putExtra("KEY_STATION_ID", stationAdapter.stations.get(position).stationId));
                    } else {
                        startActivity(new Intent(LinesActivity.this, StationActivity.class)
                                .putExtra("KEY_STATION_ID", stationAdapter.stations.get(position).stationId));
                    }
                    Analytics.logEvent(LinesActivity.this, "线路列表屏幕", "进入站点详情");

                } else {

                    // Line tab: opens LineActivity with the tapped line's id, which LineActivity
                    // reads as KEY_LINE_ID.
                    startActivity(new Intent(LinesActivity.this, LineActivity.class)
                            .putExtra("KEY_LINE_ID", lineAdapter.lines.get(position).lineId));
                    Analytics.logEvent(LinesActivity.this, "线路列表屏幕", "进入线路详情");
                }
            }
        };

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LinesActivity.this, MultiSearchActivity.class));
            }
        });

        // Fakes a tap on the lines tab so the screen opens on lines; the guard in onClick passes
        // because neither tab is selected yet, and this also logs a tab event.
        onClick(lineTab);

    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreen(this, "线路列表屏幕");
    }

    @Override
    public void onBroadcastReceived() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewLines:
                // Acts only when switching from the other tab, so repeat taps neither reset the
                // list nor log another event. The line adapter is created lazily on first use and
                // reused after that.
                if (!lineTab.isSelected()) {
                    stationTab.setSelected(false);
                    lineTab.setSelected(true);
                    if (lineAdapter == null) {
                        lineAdapter = new LineAdapter();
                    }
                    recyclerView.setAdapter(lineAdapter);
                    Analytics.logLabeledEvent(this, "线路列表屏幕", "Tab切换", "Lines", null);
                }
                break;

            case R.id.textViewStations:
                // Same pattern for stations: flip both tabs' selected state, reuse or build the
                // adapter, attach it and log the switch.
                if (!stationTab.isSelected()) {
                    stationTab.setSelected(true);
                    lineTab.setSelected(false);
                    if (stationAdapter == null) {
                        stationAdapter = new StationAdapter();
                    }
                    recyclerView.setAdapter(stationAdapter);
                    Analytics.logLabeledEvent(this, "线路列表屏幕", "Tab切换", "Stations", null);

                }
                break;
        }
    }

    public class LineAdapter extends RecyclerView.Adapter<LineAdapter.LineViewHolder> {

        public ArrayList<MetroMap.Line> lines;

        public LineAdapter() {
            super();
            // Rows follow the order of the list sortedLines() returns.
            lines = metroMap.sortedLines();
        }

        @Override
        public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.adapter_line_list, parent, false);
            view.setOnClickListener(itemClickListener);
            return new LineViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LineViewHolder holder, int position) {
            MetroMap.Line line = lines.get(position);
            metroMap.bindRoundedIcon(LinesActivity.this, holder.icon, line.lineId);
            holder.title.setText(line.lineName);
            // Loop lines get a fixed label; other lines show their start and end station names
            // joined by " - ".
            if (line.isLoop) {
                holder.subtitle.setText("环线");
            } else {
                holder.subtitle.setText(line.getStartStation().stationName + " - " + line.getEndStation().stationName);
            }
        }

        @Override
        public int getItemCount() {
            return lines.size();
        }


        public class LineViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;
            public TextView title, subtitle;

            public LineViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.imageView);
                title = (TextView) itemView.findViewById(R.id.title);
                subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            }
        }
    }

    public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {

        /**
         * This adapter fetches its own map from AppState; inside this class it shadows the
         * activity's metroMap field.
         */
        public MetroMap metroMap = AppState.getInstance().getMetroMap();
        public ArrayList<MetroMap.Station> stations = new ArrayList<>();
        public String[] indexLetterArray;
        public ArrayList<String> indexLetters = new ArrayList<>();

        public StationAdapter() {
            super();

            // Collects every station from the map; the order is then set by the pinyin sort below.
            for (Map.Entry<Integer, MetroMap.Station> entry : metroMap.stations.entrySet()) {
                MetroMap.Station station = entry.getValue();
                stations.add(station);
            }

            Collections.sort(stations, new Comparator<MetroMap.Station>() {
                public int compare(MetroMap.Station station1, MetroMap.Station station2) {
                    return compareByPinyin(station1, station2);
                }

                public int compareByPinyin(MetroMap.Station station1, MetroMap.Station station2) {
                    // String.compareTo orders by UTF-16 code units, so case and any characters
                    // beyond plain letters affect the order; a null pinyin would throw a
                    // NullPointerException.
                    return station1.pinyin.compareTo(station2.pinyin);
                }
            });

            // Mark the first station of each index letter so its header is shown
            for (MetroMap.Station station : stations) {
                // A letter gets a header only at its first appearance in sorted order, so a letter
                // whose stations are not contiguous gets no second header. The flag is written
                // onto the Station objects the map holds, so other code reading station.selected
                // sees these values.
                if (!indexLetters.contains(station.indexLetter)) {
                    indexLetters.add(station.indexLetter);
                    station.selected = true;
                } else {
                    station.selected = false;
                }
            }

            // Holds the distinct letters in first-appearance order, e.g. stations lettered A, A,
            // B, C give [A, B, C].
            indexLetterArray = new String[indexLetters.size()];
            indexLetters.toArray(indexLetterArray);
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.adapter_station_list, parent, false);
            view.setOnClickListener(itemClickListener);
            return new StationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            MetroMap.Station station = stations.get(position);
            // Visibility is set on every bind, shown or gone, because a recycled holder may still
            // show the header of the row it held before.
            if (station.selected) {
                holder.letter.setText(station.indexLetter);
                holder.letterHeader.setVisibility(View.VISIBLE);
            } else {
                holder.letterHeader.setVisibility(View.GONE);
            }
            holder.name.setText(station.stationName);
            // Recycled rows still hold old icons, so they are cleared; unlike the single-line
            // screen, every line through the station gets an icon here.
            holder.icons.removeAllViews();
            ArrayList<MetroMap.Node> nodes = station.findNodes();
            for (MetroMap.Node node : nodes) {
                ImageView imageView = new ImageView(LinesActivity.this);
                // Added before the left margin is set because LinearLayout supplies the
                // LayoutParams only during addView.
                holder.icons.addView(imageView);
                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(dpToPx(5.0), 0, 0, 0);
                metroMap.bindIcon(LinesActivity.this, imageView, node.lineId);
            }
        }

        @Override
        public int getItemCount() {
            return stations.size();
        }

        public class StationViewHolder extends RecyclerView.ViewHolder {

            public TextView letter, name;
            public LinearLayout icons;
            public View letterHeader;

            public StationViewHolder(View itemView) {
                super(itemView);
                letterHeader = itemView.findViewById(R.id.letterHeader);
                letter = (TextView) itemView.findViewById(R.id.letter);
                name = (TextView) itemView.findViewById(R.id.name);
                icons = (LinearLayout) itemView.findViewById(R.id.icons);
            }
        }
    }
}
