/*
 * Lets the user search the stations of the current metro map and reopen stations from the search
 * history. onCreate wires up the views and builds StationAdapter, whose constructor starts
 * LoadStationsTask. That task reads the saved history off the UI thread and skips records whose
 * station is missing from metroMap. Its onPostExecute fills allStations, reruns filterStations on
 * the current text and dismisses the loading dialog. Every text change calls filterStations, which
 * rebuilds filteredStations and then calls updateVisibility to choose between the list, the empty
 * text and the clear-history button.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import analytics.Analytics;
import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

public class MultiSearchActivity extends BaseActivity
{
  public View clearButton;
  public View clearHistoryButton;
  /**
   * Holds both station lists; the text watcher, the row click listener and the keyboard action all
   * read filteredStations through it.
   */
  public StationAdapter adapter;
  public EditText searchInput;
  public TextView emptyView;
  public RecyclerView resultList;
  public MetroMap metroMap;
  /**
   * Attached to every row in onCreateViewHolder; it maps the clicked row back to its
   * filteredStations index by layout position.
   */
  public View.OnClickListener itemClickListener;
  
  /**
   * Called from the confirm dialog of the clear-history button. Both lists are emptied, not only
   * the visible one, so a later empty query cannot bring the old history back from allStations.
   */
  public final void clearSearchHistory()
  {
    // The stored history is reset through MultiSearchTable.createTable before the in-memory lists,
    // so both agree afterwards.
    MetroDatabase.MultiSearchTable.createTable(this);
    this.adapter.allStations.clear();
    this.adapter.filteredStations.clear();
    this.adapter.notifyDataSetChanged();
    updateVisibility();
  }

  /**
   * With no rows, the empty text says why: a blank query means there is no history, and any other
   * query means there is no match. With rows, the clear-history button shows only while the query
   * is blank, that is while the rows are the history rather than search results.
   */
  public final void updateVisibility()
  {
    if (this.adapter.filteredStations.isEmpty())
    {
      this.resultList.setVisibility(View.GONE);
      this.clearHistoryButton.setVisibility(View.GONE);
      
      // Trimmed, so a query of only spaces counts as blank, the same way filterStations receives
      // it.
      if (TextUtils.isEmpty(searchInput.getEditableText().toString().trim()))
      {
        this.emptyView.setText("暂无搜索记录");
        this.emptyView.setVisibility(View.VISIBLE);
      }
      else
      {
        this.emptyView.setText("暂无此车站信息");
        this.emptyView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      this.resultList.setVisibility(View.VISIBLE);
      this.emptyView.setVisibility(View.GONE);
      if (TextUtils.isEmpty(searchInput.getEditableText().toString().trim()))
      {
        this.clearHistoryButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.clearHistoryButton.setVisibility(View.GONE);
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Must be set before the adapter is built, because LoadStationsTask and filterStations look
    // stations up in metroMap.
    this.metroMap = AppState.getInstance().getMetroMap();
    
    setContentView(R.layout.activity_multi_search);
    this.resultList = (RecyclerView)findViewById(R.id.result_list);

    // Loading dialog stays up until LoadStationsTask.onPostExecute dismisses it.
    getDialogHelper().show();
    
    this.emptyView = ((TextView)findViewById(R.id.text_empty));
    this.clearHistoryButton = findViewById(R.id.button_clear_history);
    this.clearHistoryButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        new AlertDialog.Builder(MultiSearchActivity.this)
          .setMessage("确认清空搜索记录？")
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                MultiSearchActivity.this.clearSearchHistory();
              }
            })
          .show();
      }
    });
    
    this.searchInput = ((EditText)findViewById(R.id.edit_search));
    this.clearButton = findViewById(R.id.button_search_clear);
    this.clearButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Setting empty text fires afterTextChanged, which hides this button and restores the full
        // history.
        searchInput.setText("");
      }
    });

    this.searchInput.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable editable)
      {
        // Visibility uses the untrimmed text while filtering uses the trimmed text, so typing "  "
        // keeps the clear button visible yet shows the history.
        MultiSearchActivity.this.clearButton.setVisibility(TextUtils.isEmpty(editable) ? View.GONE : View.VISIBLE);
        MultiSearchActivity.this.adapter.filterStations(editable.toString().trim());
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    });
    
    this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
      {
        // The search action is always consumed, even when nothing is picked; other editor actions
        // fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          // A single match is picked directly from the keyboard's search action
          if ((!TextUtils.isEmpty(MultiSearchActivity.this.searchInput.getEditableText())) &&
            (MultiSearchActivity.this.adapter.getItemCount() == 1))
          {
            // The chosen station id goes back to the calling activity under the key
            // KET_STATION_RESULT.
            Intent result = new Intent();
            result.putExtra("KET_STATION_RESULT", ((MultiSearchActivity.StationItem)MultiSearchActivity.this.adapter.filteredStations.get(0)).station.stationId);
            MultiSearchActivity.this.setResult(RESULT_OK, result);
            MultiSearchActivity.this.finish();
            
            // finish() does not stop this method, so the pick is still saved to the history, with
            // an empty keyword.
            MetroDatabase.MultiSearchTable.save(MultiSearchActivity.this, ((MultiSearchActivity.StationItem)MultiSearchActivity.this.adapter.filteredStations.get(0)).station.stationId, "");
          }
          return true;
        } else
        {
          return false;
        }
      }
    });

    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    this.resultList.addItemDecoration(dividerItemDecoration);

    this.adapter = new StationAdapter();
    this.resultList.setAdapter(this.adapter);
    this.resultList.setLayoutManager(new LinearLayoutManager(this));
    this.itemClickListener = new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The layout position equals the index in filteredStations, because the adapter shows that
        // list in order.
        int index = MultiSearchActivity.this.resultList.getChildLayoutPosition(view);
        MultiSearchActivity.StationItem item = (MultiSearchActivity.StationItem)MultiSearchActivity.this.adapter.filteredStations.get(index);
        // Map id 27 opens TKYStationActivity; every other map opens StationActivity with the same
        // extra.
        if (MultiSearchActivity.this.metroMap.metroId == 27) {
          startActivity(new Intent(MultiSearchActivity.this, TKYStationActivity.class)
            .putExtra("KEY_STATION_ID", item.station.stationId));
        } else {
          startActivity(new Intent(MultiSearchActivity.this, StationActivity.class)
            .putExtra("KEY_STATION_ID", item.station.stationId));
        }
        // Unlike the keyboard path, this screen stays open, and the station is saved to the
        // history with an empty keyword.
        MetroDatabase.MultiSearchTable.save(MultiSearchActivity.this, item.station.stationId, "");

        Analytics.trackEvent(MultiSearchActivity.this, "站点搜索屏幕", "联想列表点击", item.station.stationName, null);
      }
    };

    // Touching the list hides the keyboard; returning false lets scrolling and row clicks go on as
    // usual.
    this.resultList.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(MultiSearchActivity.this.searchInput.getWindowToken(), 0);
        return false;
      }
    });
    
    findViewById(R.id.toolbar_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        onBackPressed();
      }
    });
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Reported on every resume, not only on first creation.
    Analytics.trackScreen(this, "站点搜索屏幕");
  }

  /**
   * Shows filteredStations; allStations is kept as the history, so an empty query can restore it
   * without reading the database again.
   */
  public class StationAdapter extends RecyclerView.Adapter
  {
    // Stations from the search history
    public ArrayList allStations = new ArrayList();
    // Rows currently shown in the list
    public ArrayList filteredStations = new ArrayList();

    /**
     * Loading starts as soon as the adapter exists; until onPostExecute runs, both lists are
     * empty.
     */
    public StationAdapter()
    {
      // Runs on CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, not on the default AsyncTask executor.
      new LoadStationsTask().executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void bindStation(StationViewHolder holder, int position)
    {
      // Recycled holders keep whatever the last bind set, so each bind resets these three views.
      holder.titleView.setVisibility(View.GONE);
      holder.emptyMark.setVisibility(View.GONE);
      holder.expandView.setVisibility(View.VISIBLE);
      
      MetroMap.Station station = ((MultiSearchActivity.StationItem)this.filteredStations.get(position)).station;
      holder.subtitleView.setText(station.stationName);
      // Clears icons left from the station this holder showed before; without it, icons would pile
      // up on scroll.
      holder.iconContainer.removeAllViews();
      // One icon per node, coloured by the node's lineId; a station with three nodes gets three
      // icons with a 5 dp gap after each.
      Iterator iterator = station.findNodes().iterator();
      while (iterator.hasNext())
      {
        MetroMap.Node node = (MetroMap.Node)iterator.next();
        ImageView iconView = new ImageView(MultiSearchActivity.this);
        // The view is added first so that getLayoutParams returns the LinearLayout.LayoutParams
        // made by the container, ready for margins.
        holder.iconContainer.addView(iconView);

        ((LinearLayout.LayoutParams)iconView.getLayoutParams()).setMargins(0, 0, MultiSearchActivity.this.dpToPx(5.0D), 0);
        MultiSearchActivity.this.metroMap.bindIcon(MultiSearchActivity.this, iconView, node.lineId);
      }
    }

    /**
     * An empty query restores the whole history. Any other query is lowercased and searched across
     * all stations of the map, not only the history. Row order follows the iteration order of
     * metroMap.stations.
     */
    public void filterStations(String query)
    {
      this.filteredStations.clear();
      if (TextUtils.isEmpty(query))
      {
        this.filteredStations.addAll(this.allStations);
      }
      else
      {
        // Only the query is lowercased: "XZ" becomes "xz" and matches a field only where the field
        // itself holds "xz" as stored.
        String lowerCase = query.toLowerCase();
        
        // Match against the station name, its pinyin and its pinyin initials
        Iterator iterator = MultiSearchActivity.this.metroMap.stations.entrySet().iterator();
        while (iterator.hasNext())
        {
          MetroMap.Station station = (MetroMap.Station)((Map.Entry)iterator.next()).getValue();
          if ((station.stationName.contains(lowerCase)) ||
            (station.pinyin.contains(lowerCase)) ||
            (station.pinyinInitial.contains(lowerCase))) {
            // The row keeps the query as passed in, not the lowercased form.
            this.filteredStations.add(new MultiSearchActivity.StationItem(station, query));
          }
        }
      }
      // The whole list is rebuilt, so the whole data set is reported as changed.
      this.notifyDataSetChanged();
      MultiSearchActivity.this.updateVisibility();
    }

    @Override
    public int getItemCount()
    {
      return this.filteredStations.size();
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      bindStation((StationViewHolder)holder, position);
    }
    
    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View itemView = MultiSearchActivity.this.getLayoutInflater().inflate(R.layout.item_search_keyword, parent, false);
      itemView.setOnClickListener(MultiSearchActivity.this.itemClickListener);
      return new StationViewHolder(itemView);
    }
    
    /**
     * Reads the history off the UI thread and hands the result to the adapter on the UI thread, so
     * the adapter lists are only changed there.
     */
    public class LoadStationsTask extends AsyncTask<Void, Void, Void>
    {
      // Filled on the worker thread, handed to the adapter lists in onPostExecute
      private final ArrayList loaded = new ArrayList();
      @Override
      public Void doInBackground(Void... params)
      {
        // Records keep the order loadAll returns, and that becomes the history order shown.
        List<MetroDatabase.SearchRecord> list = MetroDatabase.MultiSearchTable.loadAll(MultiSearchActivity.this);
        for (int i = 0; i < list.size(); i++)
        {
          // Skip history entries whose station is not in the current map
          MetroMap.Station station = MultiSearchActivity.this.metroMap.stations.get(list.get(i).stationId);
          if (station != null) {
            this.loaded.add(new MultiSearchActivity.StationItem( list.get(i)));
          }
        }
        return null;
      }
      
      @Override
      public void onPostExecute(Void result)
      {
        // Appends to allStations, then rebuilds filteredStations from it through filterStations.
        MultiSearchActivity.StationAdapter.this.allStations.addAll(this.loaded);
        // Shows the full history while the query is empty, otherwise the matches of the current query.
        MultiSearchActivity.StationAdapter.this.filterStations(MultiSearchActivity.this.searchInput.getEditableText().toString().trim());
        MultiSearchActivity.this.getDialogHelper().dismiss();
        MultiSearchActivity.this.updateVisibility();
      }
    }
    
    /**
     * Looks up each row's views once, when the holder is created.
     */
    public class StationViewHolder extends RecyclerView.ViewHolder
    {
      public TextView titleView;
      public View expandView;
      public View emptyMark;
      public TextView subtitleView;
      public LinearLayout iconContainer;

      public StationViewHolder(View itemView)
      {
        super(itemView);
        this.titleView = ((TextView)itemView.findViewById(R.id.text_title));
        this.expandView = itemView.findViewById(R.id.container_expand_info);
        this.emptyMark = itemView.findViewById(R.id.text_empty_mark);
        this.subtitleView = ((TextView)itemView.findViewById(R.id.text_subtitle));
        this.iconContainer = ((LinearLayout)itemView.findViewById(R.id.container_metro_icons));
      }
    }
  }
  
  /**
   * Pairs a station with a keyword: rows loaded from the history carry the stored keyword, and
   * search rows carry the query.
   */
  public class StationItem
  {
    public MetroMap.Station station;
    public String keyword;
    
    /**
     * Looks the station up by id, so it expects a record whose station exists in metroMap;
     * LoadStationsTask checks this before calling.
     */
    public StationItem(MetroDatabase.SearchRecord searchRecord)
    {
      this.station = MultiSearchActivity.this.metroMap.stations.get(searchRecord.stationId);
      this.keyword = searchRecord.keyword;
    }
    
    public StationItem(MetroMap.Station station, String keyword)
    {
      this.station = station;
      this.keyword = keyword;
    }
  }

  @Override
  public void onBroadcastReceived()
  {
    // Closes the search screen when BaseActivity delivers its broadcast.
    finish();
  }
}
