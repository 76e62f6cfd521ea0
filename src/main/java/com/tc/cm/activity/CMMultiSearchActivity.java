/*
 * Lets the user pick a station of the current metro by name or pinyin and returns its id to the
 * caller through setResult with RESULT_OK. With an empty query the list shows this metro's search
 * history, read from the user database in the background. With a query it shows the matching
 * stations instead. FilterAdapter owns both lists: baseData holds the loaded history and usingData
 * holds what is on screen, and each change to it runs refreshTip to switch between the list, the
 * clear-history button and the empty-state text. Each pick is written back to the history table by
 * insertIntoHis, and clearHis empties this metro's rows and both in-memory lists.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCActionBar;
import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Map;

public class CMMultiSearchActivity extends CMActivity {
    public static final String KET_IS_CALL_FOR_RESULT = "KET_IS_CALL_FOR_RESULT";
    /**
     * Result extra holding the chosen stationId as an int; the list-click path and the search-key
     * path both set it.
     */
    public static final String KET_STATION_RESULT = "KET_STATION_RESULT";
    /**
     * 当前的线路集合
     */
    private CMData.Metro metro;
    private EditText title_multisearch_et;
    private View title_multisearch_clear;
    private TextView multi_search_no_history;
    private ListView multi_search_listview;
    private FilterAdapter filterAdapter;
    private View multi_search_clear_history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before FilterAdapter is created, because the adapter's background load and every
        // later filter resolve stations against this metro.
        metro = CMData.getInstance().getMetro();
        setContentView(R.layout.cm_activity_multi_search);
        getTCActionBar().enableImmersiveMode(false);
        // ActionBar 返回按钮
        getTCActionBar().setRightAction(R.drawable.tc_action_bar_cross, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        multi_search_listview = (ListView) findViewById(R.id.multi_search_listview);
        // The dialog stays up until the adapter's history load completes; FilterAdapter's
        // onPostExecute dismisses it.
        getCMProgressDialog().show();
        filterAdapter = new FilterAdapter();
        // The search box layout is inflated on its own and later installed as the action bar's
        // middle view, so its children are looked up on this view rather than on the activity.
        final View view = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
        view.findViewById(R.id.title_multisearch_area).setBackgroundResource(R.drawable.cm_search_title_white_bg);
        view.findViewById(R.id.title_multisearch_tv).setVisibility(View.GONE);
        multi_search_no_history = (TextView) findViewById(R.id.multi_search_no_history);
        multi_search_clear_history = findViewById(R.id.multi_search_clear_history);
        multi_search_clear_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only the positive button runs clearHis, and cancel
                // leaves the history untouched.
                new AlertDialog.Builder(CMMultiSearchActivity.this)
                        .setMessage("确认清空搜索记录？")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                clearHis();
                            }
                        })
                        .show();
            }
        });
        title_multisearch_et = (EditText) view.findViewById(R.id.title_multisearch_et);
        title_multisearch_clear = view.findViewById(R.id.title_multisearch_clear);
        title_multisearch_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged, which hides this button and resets the
                // list to history.
                title_multisearch_et.setText("");
            }
        });
        ImageView title_multisearch_search = (ImageView) view.findViewById(R.id.title_multisearch_search);
        title_multisearch_search.setImageResource(R.drawable.cm_search_title_search_grey);
        title_multisearch_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 过滤
                title_multisearch_clear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                // The query is trimmed before filtering, so a query of only spaces shows history
                // like an empty one. The clear button above still appears for it, because that
                // check uses the untrimmed text.
                filterAdapter.setFilter(s.toString().trim());
            }
        });
        title_multisearch_et.setHint("搜索车站");
        TCTrackAgent.onGoogleAgentScreen("站点搜索屏幕");
        title_multisearch_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Every search-key press is consumed by returning true, but a station is chosen
                // only when the box is non-empty and exactly one station matches. A query matching
                // two stations leaves the activity open.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 搜索按钮，则选择当前的
                    if (!TextUtils.isEmpty(title_multisearch_et.getEditableText()) && filterAdapter.getCount() == 1) {
                        Intent intent = new Intent();
                        intent.putExtra(CMMultiSearchActivity.KET_STATION_RESULT, filterAdapter.usingData.get(0).station.stationId);
                        CMMultiSearchActivity.this.setResult(Activity.RESULT_OK, intent);
                        CMMultiSearchActivity.this.finish();
                        // Recorded after finish(), which only schedules closing, so this still
                        // runs in the same call.
                        insertIntoHis(filterAdapter.usingData.get(0).station.stationId, "");
                    }
                    handled = true;
                }
                return handled;
            }
        });
        getTCActionBar().setMidAction(view);
        // Zeroes the left, top and bottom padding of the middle container and keeps its right
        // padding.
        getTCActionBar().tc_action_bar_middle_container.setPadding(0, 0, getTCActionBar().tc_action_bar_middle_container.getPaddingRight(), 0);
        multi_search_listview.setAdapter(filterAdapter);
        multi_search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes usingData, the same list getCount reports, so it matches the
                // tapped row.
                FilterElement filterElement = filterAdapter.usingData.get(position);
                Intent intent = new Intent();
                intent.putExtra(KET_STATION_RESULT, filterElement.station.stationId);
                CMMultiSearchActivity.this.setResult(Activity.RESULT_OK, intent);
                CMMultiSearchActivity.this.finish();
                // 插入到所有的历史中
                insertIntoHis(filterElement.station.stationId, "");

                TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "地铁搜索页面联想列表点击", filterElement.station.stationName);
            }
        });
        multi_search_listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyBroad(title_multisearch_et);
                return false;
            }
        });
    }

    /**
     * 插入到历史记录中
     *
     * @param stationId
     * @param keyword
     */
    private void insertIntoHis(int stationId, String keyword) {
        // 插入数据库中
        if (stationId != 0 || !TextUtils.isEmpty(keyword)) {
            // Nothing is written when stationId is 0 and keyword is empty. The table is created if
            // absent, so the first write works on a fresh database.
            SQLiteDatabase sqLiteDatabase = this.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
            sqLiteDatabase.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
            Cursor cursor = null;
            // A non-zero stationId takes precedence: rows are looked up by metro and station,
            // otherwise by metro and keyword. Both callers here pass a station id and an empty
            // keyword.
            if (stationId != 0) {
                cursor = sqLiteDatabase.rawQuery(getString(R.string.cm_db_multisearch_table_select_id_by_station), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), String.valueOf(stationId)});
            } else {
                cursor = sqLiteDatabase.rawQuery(getString(R.string.cm_db_multisearch_table_select_id_by_keyword), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), keyword});
            }
            // Every id the lookup returns is deleted before the insert, so picking the same
            // station again replaces its earlier matching row instead of adding another.
            while (cursor.moveToNext()) {
                sqLiteDatabase.execSQL(getString(R.string.tc_db_delete_item_by_id, "multisearchStation"), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
            }
            cursor.close();

            // The new row stores metro, station and keyword. The database is closed after each
            // write, so every call reopens it.
            ContentValues contentValues = new ContentValues();
            contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
            contentValues.put("stationId", stationId);
            contentValues.put("keyword", keyword);
            sqLiteDatabase.insert("multisearchStation", null, contentValues);
            sqLiteDatabase.close();
        }
    }

    /**
     * 清空数据库中的历史记录
     */
    private void clearHis() {
        SQLiteDatabase sqLiteDatabase = this.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
        // Deletes only the rows for the current metro's metroAppId. It then empties both adapter
        // lists, and notifyDataSetChanged runs refreshTip, which shows the no-history text.
        sqLiteDatabase.execSQL(getString(R.string.cm_db_multisearch_table_clear), new Object[]{CMData.getInstance().getMetro().metroAppId});
        sqLiteDatabase.close();
        filterAdapter.baseData.clear();
        filterAdapter.usingData.clear();
        filterAdapter.notifyDataSetChanged();
    }

    private void refreshTip() {
        // Four states. No rows and an empty query show 暂无搜索记录, and no rows with a query show
        // 暂无此车站信息. Rows with an empty query are history, so the clear-history button is shown;
        // rows with a query are search results, so that button is hidden.
        if (filterAdapter.usingData.isEmpty()) {
            multi_search_listview.setVisibility(View.GONE);
            multi_search_clear_history.setVisibility(View.GONE);
            if (TextUtils.isEmpty(title_multisearch_et.getEditableText().toString().trim())) {
                multi_search_no_history.setText("暂无搜索记录");
                multi_search_no_history.setVisibility(View.VISIBLE);
            } else {
                multi_search_no_history.setText("暂无此车站信息");
                multi_search_no_history.setVisibility(View.VISIBLE);
            }
        } else {
            multi_search_listview.setVisibility(View.VISIBLE);
            multi_search_no_history.setVisibility(View.GONE);
            if (TextUtils.isEmpty(title_multisearch_et.getEditableText().toString().trim())) {
                multi_search_clear_history.setVisibility(View.VISIBLE);
            } else {
                multi_search_clear_history.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 站点的名称 的搜索过滤
     */
    private class FilterAdapter extends BaseAdapter {
        /**
         * baseData is the history loaded from the database; usingData is the displayed list that
         * getView and the click handlers index.
         */
        private ArrayList<FilterElement> baseData;
        private ArrayList<FilterElement> usingData;

        public FilterAdapter() {
            this.baseData = new ArrayList<FilterElement>();
            this.usingData = new ArrayList<FilterElement>();
            // 在后台加载历史记录
            final ArrayList<FilterElement> loaded = new ArrayList<FilterElement>();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase sqLiteDatabase = CMMultiSearchActivity.this.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
                    sqLiteDatabase.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
                    // Reads every history row of the current metro, one FilterElement each.
                    Cursor cursor = sqLiteDatabase.rawQuery(getString(R.string.cm_db_multisearch_table_select_all), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId)});
                    while (cursor.moveToNext()) {
                        loaded.add(new FilterElement(cursor));
                    }
                    cursor.close();
                    sqLiteDatabase.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // 关闭进度框并刷新提示
                    CMMultiSearchActivity.this.getCMProgressDialog().dismiss();
                    baseData.addAll(loaded);
                    // 初始显示全部历史
                    setFilter(title_multisearch_et.getEditableText().toString().trim());
                }
            }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
        }

        /**
         * 设置过滤器
         *
         * @param s 如果是空的话，那就是依次显示全部的历史
         */
        public void setFilter(String s) {
            // usingData is rebuilt from scratch on every call.
            usingData.clear();
            if (TextUtils.isEmpty(s)) {
                usingData.addAll(baseData);
            } else {
                // Only the query is lowercased; station names and pinyin fields are matched as
                // stored. For example "AB" becomes "ab" and matches a station whose PinYinInitial
                // contains "ab".
                String lowerS = s.toLowerCase();
                // Scans every station of the metro and keeps any whose name, PinYin or
                // PinYinInitial contains the query. Each element keeps the query s in its original
                // case as keyword.
                for (Map.Entry<Integer, CMData.Metro.Station> entry : metro.stations.entrySet()) {
                    CMData.Metro.Station station = entry.getValue();
                    if (station.stationName.contains(lowerS) ||
                            station.PinYin.contains(lowerS) ||
                            station.PinYinInitial.contains(lowerS)) {
                        usingData.add(new FilterElement(station, s));
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            refreshTip();
        }

        @Override
        public int getCount() {
            return usingData.size();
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
            // A new row view gets a ViewHolder, which stores itself as the view's tag; recycled
            // views read it back from that tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_multisearch_item, null);
                viewHolder = new ViewHolder(convertView);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only the station area is used. The keyword and POI areas are hidden on every bind,
            // so recycled rows never show them.
            viewHolder.multisearch_keyword.setVisibility(View.GONE);
            viewHolder.multisearch_stationpoi_area.setVisibility(View.GONE);
            viewHolder.multisearch_station_area.setVisibility(View.VISIBLE);


            CMData.Metro.Station station = usingData.get(position).station;
            viewHolder.multisearch_station_area_name.setText(station.stationName);
            // 线路的补充
            viewHolder.multisearch_station_area_icons.removeAllViews();
            ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
            // Adds one small line icon per node of the station, each with a 5dp right margin. The
            // icons container is a LinearLayout, so addView gives each icon LinearLayout params
            // and the cast holds.
            for (CMData.Metro.Node node : allNodes) {
                TCImageView imageView = new TCImageView(CMMultiSearchActivity.this);
                viewHolder.multisearch_station_area_icons.addView(imageView);
                ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
                metro.setLineSmallIconImageView(imageView, node.lineId);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView multisearch_keyword;
            View multisearch_station_area;
            View multisearch_stationpoi_area;
            TextView multisearch_station_area_name;
            LinearLayout multisearch_station_area_icons;
            // 保留下后面的那部分内容
            ImageView multisearch_stationpoi_area_icon;
            TextView multisearch_stationpoi_area_title;
            TextView multisearch_stationpoi_area_info;

            public ViewHolder(View convertView) {
                multisearch_keyword = (TextView) convertView.findViewById(R.id.multisearch_keyword);
                multisearch_station_area = convertView.findViewById(R.id.multisearch_station_area);
                multisearch_stationpoi_area = convertView.findViewById(R.id.multisearch_stationpoi_area);
                multisearch_station_area_name = (TextView) convertView.findViewById(R.id.multisearch_station_area_name);
                multisearch_station_area_icons = (LinearLayout) convertView.findViewById(R.id.multisearch_station_area_icons);
                // Tagging here lets getView recover this holder from a recycled row.
                convertView.setTag(this);
            }
        }
    }


    private class FilterElement {
        CMData.Metro.Station station;
        String keyword;

        public FilterElement(Cursor cursor) {
            int stationId = cursor.getInt(cursor.getColumnIndex("stationId"));
            // Resolves the stored stationId against the current metro's stations map.
            station = metro.stations.get(stationId);
            keyword = cursor.getString(cursor.getColumnIndex("keyword"));
        }

        /**
         * Used by setFilter for search matches, with the query as keyword.
         */
        public FilterElement(CMData.Metro.Station station, String keyword) {
            this.station = station;
            this.keyword = keyword;
        }

    }
}
