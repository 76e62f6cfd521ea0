/*
 * Shows the current metro's lines or its stations in one list view, with two title images in the
 * action bar acting as a toggle that swaps between two adapters. The selected state of the station
 * title is the only record of the current mode, and the item click listener reads it to decide
 * which adapter's list the clicked position indexes. Line mode is chosen at startup by calling
 * onClick directly. A CMService binding is opened through the application context in onCreate and
 * released on that same context in onDestroy.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.view.TCImageView;
import com.tc.view.TCListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements OnClickListener so that both title images share one handler, which dispatches on the
 * view id.
 */
public class CMLinesActivity extends CMActivity implements View.OnClickListener {

  private TCListView tc_simple_listview;

  private View lines_title_by_station;
  private View lines_title_by_line;

  /**
   * Taken once in onCreate from the CMData singleton; LineAdapter and the row icon calls read line
   * data through it.
   */
  private CMData.Metro metro;

  private CMService cmService;

  /**
   * Each adapter is created the first time its tab is selected and then kept, so switching tabs
   * reuses the already built and sorted data.
   */
  private LineAdapter lineAdapter;
  private StationAdapter stationAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tc_simple_tclistview_layout);
    getTCActionBar().enableImmersiveMode(false);

    metro = CMData.getInstance().getMetro();

    tc_simple_listview = (TCListView) findViewById(R.id.tc_simple_listview);
    tc_simple_listview.setDivider(getResources().getDrawable(R.color.cm_divider_light));
    tc_simple_listview.setDividerHeight(dp2px(1));
    
    // The title view is inflated without a parent and handed to the action bar. Its two ImageViews
    // use setSelected as a two-state toggle.
    View view = getLayoutInflater().inflate(R.layout.layout_lines_activity_title, null);
    lines_title_by_station = (ImageView) view.findViewById(R.id.lines_title_by_station);
    lines_title_by_station.setOnClickListener(this);
    lines_title_by_line = (ImageView) view.findViewById(R.id.lines_title_by_line);
    lines_title_by_line.setOnClickListener(this);
    getTCActionBar().setMidAction(view);

    // Neither title is selected yet, so this call takes the line branch, installs the line adapter
    // and also records the lines-tab tracking event.
    onClick(lines_title_by_line);
    
    tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        // Station mode can only be selected after stationAdapter has been built in onClick, so it
        // is non-null here. Position indexes its sorted stations list directly, because getItem
        // returns null.
        if (lines_title_by_station.isSelected()) {
          // The Tokyo metro has its own station detail screen. Both screens receive the station id
          // under the same extra key.
          if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
            startActivity(new Intent(CMLinesActivity.this, TKYStationActivity.class).putExtra(
                "KEY_STATION_ID", stationAdapter.stations.get(position).stationId));
          } else {
            startActivity(new Intent(CMLinesActivity.this, CMStationActivity.class).putExtra(
                "KEY_STATION_ID", stationAdapter.stations.get(position).stationId));
          }
          TCTrackAgent.onFlurryEvent("StationDetailPage","source","LineListSortByStationName");
          TCTrackAgent.onFlurryEvent("StaionListStaionsTabList");
        } else {
          startActivity(new Intent(CMLinesActivity.this, CMLineActivity.class).putExtra(
              "KEY_LINE_ID", lineAdapter.lines.get(position).lineId));
          TCTrackAgent.onFlurryEvent("StaionListLinesTabList");
        }
      }
    });

    // The unbind in onDestroy must use the same application context that this bind uses.
    getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection,
        Context.BIND_AUTO_CREATE);
    TCTrackAgent.onGoogleAgentScreen("线路列表屏幕");
  }

  @Override
  protected void onStationSelected() {
    // The activity closes itself whenever this hook from CMActivity fires.
    finish();
  }

  @Override
  protected void onDestroy() {
    getApplicationContext().unbindService(tcServiceConnection);
    super.onDestroy();
  }

  private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void onServiceConnected(ComponentName name, TCService.TCServiceBinder tcServiceBinder) {
      // Keeps the bound service. onServiceDisconnected leaves this reference as it is.
      CMLinesActivity.this.cmService = (CMService) tcServiceBinder.getTCService();
    }
  };

  @Override
  protected void onInitActionBar() {
    getTCActionBar().setLeftJustBack();
    setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.lines_title_by_station:
        // Clicking the tab that is already selected changes nothing, but the tracking event below
        // is still logged.
        if (!lines_title_by_station.isSelected()) {
          lines_title_by_station.setSelected(true);
          lines_title_by_line.setSelected(false);
          if (stationAdapter == null) {
            stationAdapter = new StationAdapter();
          }
          tc_simple_listview.setAdapter(stationAdapter);
          // Only the station list, which implements SectionIndexer, turns on index-scroller
          // auto-hide here.
          tc_simple_listview.setTCIndexScrollerAutoHide(true);
          
        }
        TCTrackAgent.onFlurryEvent("StationlistStaionsTab");
        break;
      case R.id.lines_title_by_line:
        if (!lines_title_by_line.isSelected()) {
          lines_title_by_station.setSelected(false);
          lines_title_by_line.setSelected(true);
          if (lineAdapter == null) {
            lineAdapter = new LineAdapter();
          }
          tc_simple_listview.setAdapter(lineAdapter);
        }
        TCTrackAgent.onFlurryEvent("StationListLinesTab");
        break;
    }
  }

  /**
   * Rows follow the order of metro.getLineArray(). getItem and getItemId return placeholders, so
   * callers read lines directly, as the click listener does.
   */
  private class LineAdapter extends BaseAdapter {
    private ArrayList<CMData.Metro.Line> lines;

    public LineAdapter() {
      lines = metro.getLineArray();
    }

    @Override
    public int getCount() {
      return lines.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // Holder pattern: a new row is inflated once and its holder stores itself in the view tag
      // (see ViewHolder), so a recycled row gets the holder back instead of repeating
      // findViewById.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.layout_lines_line_item, null);
        viewHolder = new ViewHolder(convertView);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      CMData.Metro.Line line = lines.get(position);
      metro.setLineIconImageView(viewHolder.lines_line_item_icon, line.lineId);
      viewHolder.lines_line_item_name.setText(line.lineName);

      // Loop lines show a fixed label; other lines show "start - end" built from their first and
      // last station names.
      if (line.isLoop) {
        viewHolder.lines_line_item_info.setText("环线");
      } else {
        viewHolder.lines_line_item_info.setText(line.getStartStation().stationName + " - "
            + line.getEndStation().stationName);
      }

      return convertView;
    }

    private class ViewHolder {
      TCImageView lines_line_item_icon;
      TextView lines_line_item_name;
      TextView lines_line_item_info;

      public ViewHolder(View convertView) {
        lines_line_item_icon = (TCImageView) convertView.findViewById(R.id.lines_line_item_icon);
        lines_line_item_name = (TextView) convertView.findViewById(R.id.lines_line_item_name);
        lines_line_item_info = (TextView) convertView.findViewById(R.id.lines_line_item_info);
        convertView.setTag(this);
      }
    }
  }

  /**
   * Lists every station of the metro sorted by PinYin and exposes the distinct first initials as
   * sections for the list's index scroller.
   */
  private class StationAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Fetched again from CMData rather than taken from the activity's field. Within this class it
     * shadows that field.
     */
    private CMData.Metro metro;
    private ArrayList<CMData.Metro.Station> stations;
    private ArrayList<String> stationInitials;
    private String[] stationInitialArray;

    public StationAdapter() {
      metro = CMData.getInstance().getMetro();
      stations = new ArrayList<CMData.Metro.Station>();
      stationInitials = new ArrayList<String>();

      // Copies the map's values; their iteration order does not matter because the list is sorted
      // right after.
      Iterator<Map.Entry<Integer, CMData.Metro.Station>> it = metro.stations.entrySet().iterator();
      while (it.hasNext()) {
          final Map.Entry<Integer, CMData.Metro.Station> entry = it.next();
          final CMData.Metro.Station station = entry.getValue();
          stations.add(station);
      }
      // Ordering uses String.compareTo on the full PinYin, which compares UTF-16 code units and is
      // case-sensitive.
      Collections.sort(stations, new Comparator<CMData.Metro.Station>() {

        @Override
        public int compare(CMData.Metro.Station lhs, CMData.Metro.Station rhs) {
          return lhs.PinYin.compareTo(rhs.PinYin);
        }
      });

      // only the first station of each initial letter shows the section label
      for (CMData.Metro.Station station : stations) {
        // stationInitials records initials in first-seen order, so it follows the sorted list.
        // Example: sorted initials A, A, B give stationInitials [A, B] and flags true, false,
        // true. The flag is written onto the station objects themselves, and contains is a linear
        // scan per station.
        if (!stationInitials.contains(station.firstPinYinInitial)) {
          stationInitials.add(station.firstPinYinInitial);
          station.isFirstInitial = true;
        } else {
          station.isFirstInitial = false;
        }
      }
      // getSections returns this array; index i here is the same section index that
      // getPositionForSection looks up in stationInitials.
      stationInitialArray = new String[stationInitials.size()];
      stationInitials.toArray(stationInitialArray);
    }

    @Override
    public int getCount() {
      return stations.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.layout_lines_station_item, null);
        viewHolder = new ViewHolder(convertView);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      CMData.Metro.Station station = stations.get(position);
      // Both branches set the label's visibility, so a recycled row never keeps a header left over
      // from another station.
      if (station.isFirstInitial) {
        viewHolder.lines_station_item_initial.setText(station.firstPinYinInitial);
        viewHolder.lines_station_item_initial_lable.setVisibility(View.VISIBLE);
      } else {
        viewHolder.lines_station_item_initial_lable.setVisibility(View.GONE);
      }
      viewHolder.lines_station_item_name.setText(station.stationName);

      // Clears icons left from a recycled row, then adds one small line icon per node of the
      // station, each with a 5dp left margin.
      viewHolder.lines_station_item_icons.removeAllViews();

      ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
      for (CMData.Metro.Node node : allNodes) {
        TCImageView imageView = new TCImageView(CMLinesActivity.this);
        viewHolder.lines_station_item_icons.addView(imageView);
        // The cast works because addView has just given the image the LinearLayout's own layout
        // params.
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.setMargins(dp2px(5), 0, 0, 0);
        metro.setLineSmallIconImageView(imageView, node.lineId);
      }
      return convertView;
    }

    private class ViewHolder {
      View lines_station_item_initial_lable;
      TextView lines_station_item_initial;
      TextView lines_station_item_name;
      LinearLayout lines_station_item_icons;

      public ViewHolder(View convertView) {
        lines_station_item_initial_lable =
            convertView.findViewById(R.id.lines_station_item_initial_lable);
        lines_station_item_initial =
            (TextView) convertView.findViewById(R.id.lines_station_item_initial);
        lines_station_item_name = (TextView) convertView.findViewById(R.id.lines_station_item_name);
        lines_station_item_icons =
            (LinearLayout) convertView.findViewById(R.id.lines_station_item_icons);
        convertView.setTag(this);
      }
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
      // Returns the first row whose station opens the section. Example: sections [A, B] with
      // stations A1, A2, B1 give section 1 → position 2. A hit is logged as a tracking event; no
      // match returns 0.
      String section = stationInitials.get(sectionIndex);
      for (int i = 0; i < stations.size(); i++) {
        CMData.Metro.Station station = stations.get(i);
        if (station.isFirstInitial && station.firstPinYinInitial.equals(section)) {
          TCTrackAgent.onFlurryEvent("StaionListA2ZBar");
          return i;
        }
      }
      return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
      // Every position reports section 0.
      return 0;
    }

    @Override
    public Object[] getSections() {
      return stationInitialArray;
    }
  }

}
