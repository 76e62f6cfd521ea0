/*
 * Shows the saved favourites and the browsing history of metro stations and routes in one list
 * with two tabs, and opens the matching station, route or web page when a row is tapped.
 * RecordAdapter holds both lists and a favoriteMode flag. showFavorites and showHistory empty the
 * lists, show a progress dialog and start a background task that reads MetroDatabase.HistoryTable.
 * That task swaps the loaded lists into the adapter on the UI thread and then switches between the
 * list and an empty-state image. In history mode each row has a toggle that adds the record to
 * favourites or removes it, and record.valid mirrors that state. A long press deletes one record,
 * and the clear button deletes all history for the current metro; both then call refreshList. The
 * host must implement NavRightFragmentListener and be a BaseActivity.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.activity.BaseActivity;
import com.tc.cm.activity.RouteActivity;
import com.tc.cm.activity.StationActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.cm.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import app.metro.AppState;
import app.metro.MetroMap;
import app.metro.MetroDatabase;

public class NavRightFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from the host in onAttach and cleared in onDetach.
     */
    public NavRightFragmentListener listener; // 事件监听器
    public View favoriteTab;
    public View historyTab;
    public TextView clearButton;
    public ListView listView;
    public ImageView emptyView;
    public RecordAdapter adapter;

    public class RecordAdapter extends BaseAdapter {

        // 属性
        public boolean favoriteMode = false;
        /**
         * Untyped lists of MetroDatabase.HistoryRecord. The load tasks replace these list objects
         * rather than filling them, so code must not keep a reference across a reload.
         */
        public ArrayList favorites = new ArrayList();
        public ArrayList history = new ArrayList();

        /**
         * Every count, row, click and delete goes through this choice, so flipping favoriteMode
         * switches which data all of them see.
         */
        public List getCurrentList() {
            return favoriteMode ? favorites : history;
        }

        /**
         * One listener serves the toggle of every row; ViewHolder attaches it. A true valid means
         * the record is currently a favourite, so a click removes it; otherwise the click saves it
         * with its stored names and coordinates. The local flag is updated to match, and the list
         * is redrawn.
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the row position set in getView. The bounds check drops clicks whose
                // position no longer fits the current list, for instance after a reload shrank it.
                int index = (Integer)v.getTag();
                if (index > -1 && index < getCurrentList().size()) {
                    MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord)getCurrentList().get(index);
                    if (record.valid) {
                        MetroDatabase.HistoryTable.removeFavoriteRecord(getBaseActivity(), record);
                        record.valid = false;
                    } else {
                        // Station rows are saved as a favourite station, the others as a route.
                        if (record.isStation) {
                            MetroDatabase.HistoryTable.saveFavoriteStation(getBaseActivity(),
                                    record.station0Name,
                                    record.station0Id,
                                    record.station0Latitude,
                                    record.station0Longitude);
                        } else {
                            MetroDatabase.HistoryTable.saveFavoriteRoute(getBaseActivity(),
                                    record.isFastest,
                                    record.station0Id,
                                    record.station1Id,
                                    record.station0Latitude,
                                    record.station0Longitude,
                                    record.station1Latitude,
                                    record.station1Longitude,
                                    record.station0Name,
                                    record.station1Name);
                        }
                        record.valid = true;
                    }
                    notifyDataSetChanged();
                }
            }
        };

        @Override
        public int getCount() {
            return getCurrentList().size();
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
            MetroMap map = AppState.getInstance().getMetroMap();
            ViewHolder holder;

            if (convertView == null) {
                // A fresh row gets a ViewHolder that stores itself as the view's tag. Recycled
                // rows read that tag back instead of searching for their views again.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.adapter_history, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord)getCurrentList().get(position);

            // The toggle exists only in history mode. Its selected state shows record.valid, which
            // LoadHistoryTask sets when the record is also a favourite. The position is stored for
            // clickListener.
            if (favoriteMode) {
                holder.checkBox.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setSelected(record.valid);
                holder.checkBox.setTag(position);
            }

            // Station rows hide the route part and show the header. The icon container is emptied
            // first because a recycled row still holds the icons of its previous record.
            if (record.isStation) {

                holder.routeInfo.setVisibility(View.INVISIBLE);
                holder.stationHeader.setVisibility(View.VISIBLE);
                holder.iconContainer.removeAllViews();

                // Records without a detailId are metro stations: one line icon is added per node
                // of the station, each with a 5dp left margin. The title prefers the stored name
                // and falls back to the map's name.
                if (TextUtils.isEmpty(record.detailId)) {
                    MetroMap.Station st = map.stations.get(record.station0Id);
                    if (st != null) {
                        for (MetroMap.Node n : st.findNodes()) {
                            ImageView iconView = new  ImageView(getActivity());
                            holder.iconContainer.addView(iconView);
                            ((LinearLayout.LayoutParams)iconView.getLayoutParams()).setMargins(getBaseActivity().dpToPx(5), 0, 0, 0);
                            map.bindIcon(getBaseActivity(), iconView, n.lineId);
                        }

                        if (TextUtils.isEmpty(record.station0Name)) {
                            holder.titleText.setText(st.stationName);
                        } else {
                            holder.titleText.setText(record.station0Name);
                        }
                    }
                } else {
                    // Records with a detailId show their own name and one fixed drawable, 24dp
                    // tall. The view is added to the container before loadScaledImage, which needs
                    // its layout params.
                    holder.titleText.setText(record.detailName);
                    ImageView iconView = new ImageView(getActivity());
                    holder.iconContainer.addView(iconView);
                    loadScaledImage(iconView, R.drawable.zhoubianguan, 24);
                }

            } else {

                holder.routeInfo.setVisibility(View.VISIBLE);
                holder.stationHeader.setVisibility(View.INVISIBLE);

                // A route is drawn only when both its start and end ids are found in the loaded
                // map.
                MetroMap.Station st0 = map.stations.get(record.station0Id);
                MetroMap.Station st1 = map.stations.get(record.station1Id);

                if (st0 != null && st1 != null) {
                    if (TextUtils.isEmpty(record.station0Name)) {
                        holder.startNameText.setText(st0.stationName);
                    } else {
                        holder.startNameText.setText(record.station0Name);
                    }

                    if (TextUtils.isEmpty(record.station1Name)) {
                        holder.endNameText.setText(st1.stationName);
                    } else {
                        holder.endNameText.setText(record.station1Name);
                    }

                    // The fast or cheap transfer icon follows isFastest, the same flag that
                    // decides the route query when the row is tapped.
                    holder.directionIcon.setImageResource(record.isFastest ? R.drawable.icon_transfer_fast : R.drawable.icon_transfer_cheap);
                } else {
                    // 删除无效记录
                    if (favoriteMode) {
                        // An unresolvable route is deleted from storage, from favourites or from
                        // history by recordId depending on the tab. It is then dropped from the
                        // in-memory list, and the adapter is told to redraw.
                        MetroDatabase.HistoryTable.removeFavoriteRecord(getBaseActivity(), record);
                    } else {
                        MetroDatabase.HistoryTable.deleteHistoryById(getBaseActivity(), record.recordId);
                    }
                    getCurrentList().remove(position);
                    notifyDataSetChanged();
                }
            }
            return convertView;
        }

        // 方法
        public void showFavorites() {
            // The favourites list is emptied so the old rows vanish while loading. The clear
            // button is hidden because it only deletes history.
            favoriteMode = true;
            favorites.clear();
            notifyDataSetChanged();
            clearButton.setVisibility(View.INVISIBLE);
            getBaseActivity().getDialogHelper().show();
            (new LoadFavoritesTask()).executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
        }

        public void showHistory() {
            favoriteMode = false;
            // Both lists are emptied. LoadHistoryTask captures them when it is created and reloads
            // any that are empty, and it needs the favourites to mark history rows.
            favorites.clear();
            history.clear();
            notifyDataSetChanged();
            getBaseActivity().getDialogHelper().show();
            (new LoadHistoryTask()).executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
        }

        // 异步读取收藏
        public class LoadFavoritesTask extends AsyncTask<Void, Void, ArrayList> {
            @Override
            protected ArrayList doInBackground(Void... params) {
                // The boolean picks favourites when true and history when false, as in every call
                // in this class. The application context is used because this runs off the UI
                // thread.
                return MetroDatabase.HistoryTable.loadHistory(CMApplication.getInstance(), true);
            }

            @Override
            protected void onPostExecute(ArrayList loaded) {
                // The screen is gone when the user left it while the list loaded.
                if (getActivity() == null) {
                    return;
                }
                // Replaces the list object rather than filling it, on the UI thread, right before
                // the ListView is notified. getCurrentList reads the field, so it sees the new list.
                favorites = loaded;
                // The progress dialog opened in showFavorites is closed here, and the empty image
                // or the list is shown depending on the result.
                getBaseActivity().getDialogHelper().dismiss();
                if (getCurrentList().isEmpty()) {
                    emptyView.setImageResource(R.drawable.shoucang);
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        }

        // 异步读取历史
        public class LoadHistoryTask extends AsyncTask<Void, Void, Void> {
            // The lists are loaded here and handed to the adapter in onPostExecute, on the UI thread.
            private ArrayList loadedFavorites = favorites;
            /**
             * Both fields take the adapter's lists when the task is built on the UI thread. A list
             * that is already filled is reused instead of being read again.
             */
            private ArrayList loadedHistory = history;

            @Override
            protected Void doInBackground(Void... params) {
                // 读收藏
                if (loadedFavorites.isEmpty()) {
                    loadedFavorites = MetroDatabase.HistoryTable.loadHistory(CMApplication.getInstance(), true);
                }
                // 读历史
                if (loadedHistory.isEmpty()) {
                    loadedHistory = MetroDatabase.HistoryTable.loadHistory(CMApplication.getInstance(), false);
                }
                // 标记收藏
                for (Object o : loadedHistory) {
                    MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord) o;
                    // valid becomes true when an equal record is among the favourites, as decided
                    // by HistoryRecord's equality. The toggle in getView displays this flag.
                    record.valid = loadedFavorites.contains(record);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skips the update when the fragment has left its activity while the lists loaded.
                if (getActivity() == null) {
                    return;
                }
                favorites = loadedFavorites;
                history = loadedHistory;
                getBaseActivity().getDialogHelper().dismiss();
                if (getCurrentList().isEmpty()) {
                    emptyView.setImageResource(R.drawable.lishi);
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    // Hides the clear button when the history is empty; a non-empty history shows
                    // it again below.
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Finds the child views of one inflated row once and wires its toggle to the shared
         * clickListener. The holder is stored as the row's tag for reuse.
         */
        public class ViewHolder {

            public View checkBox;
            public View stationHeader;
            public LinearLayout iconContainer;
            public TextView titleText;
            public View routeInfo;
            public TextView startNameText;
            public TextView endNameText;
            public ImageView directionIcon;

            public ViewHolder(View view) {
                checkBox = view.findViewById(R.id.checkbox);
                checkBox.setOnClickListener(clickListener);

                stationHeader = view.findViewById(R.id.station_header);
                iconContainer = (LinearLayout)view.findViewById(R.id.icon_container);
                titleText = (TextView)view.findViewById(R.id.title);

                routeInfo = view.findViewById(R.id.route_info);
                startNameText = (TextView)view.findViewById(R.id.start_name);
                endNameText = (TextView)view.findViewById(R.id.end_name);
                directionIcon = (ImageView)view.findViewById(R.id.direction_icon);
                view.setTag(this);
            }
        }
    }

    public interface NavRightFragmentListener {

    }

    private BaseActivity getBaseActivity() {
        // Casts the host activity, so the host must be a BaseActivity. getActivity returns null
        // while the fragment is detached.
        return (BaseActivity)getActivity();
    }

    /**
     * Reloads whichever tab is showing. It is used after a single record is deleted and after all
     * history is cleared.
     */
    public void refreshList() {
        if (adapter.favoriteMode) {
            adapter.showFavorites();
        } else {
            if (adapter.favorites != null) adapter.favorites.clear();
            adapter.showHistory();
        }
    }

    /**
     * Sets the height to size in dp and keeps the bitmap's aspect ratio for the width. For
     * example, if dpToPx(24) gives 48 and the bitmap is 60×40, the width is 48×1.5 = 72. A bitmap
     * that fails to decode yields a square. The view must already have layout params, so it has to
     * be added to a parent first.
     */
    public void loadScaledImage(ImageView imageView, int resId, double size)
    {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        imageView.setImageBitmap(bitmap);
        int pxSize = getBaseActivity().dpToPx(size);
        imageView.getLayoutParams().height = pxSize;
        imageView.getLayoutParams().width = (int)(pxSize * (bitmap != null ? 1.0 * bitmap.getWidth() / bitmap.getHeight() : 1.0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This needs the views that onCreateView found. Creating the adapter starts no load: rows
        // appear only after showFavorites or showHistory, reached through a tab click or
        // refreshList. The initial mode is history.
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        favoriteTab.setSelected(adapter.favoriteMode);
        historyTab.setSelected(!adapter.favoriteMode);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局视图
        View view = inflater.inflate(R.layout.fragment_nav_right, container, false);

        // 找到按钮
        favoriteTab = view.findViewById(R.id.favorite_tab);
        // This fragment's onClick handles both tabs and the clear button, switching on the view
        // id.
        favoriteTab.setOnClickListener(this);
        historyTab = view.findViewById(R.id.history_tab);
        historyTab.setOnClickListener(this);
        clearButton = (TextView)view.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(this);
        listView = (ListView)view.findViewById(R.id.list_view);
        emptyView = (ImageView)view.findViewById(R.id.empty_view);

        // 注册列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord)adapter.getCurrentList().get(position);

                // A record with a detailId opens WebViewActivity with a page address built from
                // that id, and nothing else happens for it.
                if (!TextUtils.isEmpty(record.detailId)) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                    intent.putExtra("WEBVIEW_URL", String.format("http://b2b.vendor.example/shop/v2/product?id=%1$s&tourType=pengyou", record.detailId));
                    startActivity(intent);
                    return;
                }

                MetroMap map = AppState.getInstance().getMetroMap();

                if (record.isStation) {
                    Intent intent;

                    // With metroId 27 station rows open TKYStationActivity, otherwise
                    // StationActivity. Both receive the station id and a flag saying the entry
                    // came from this list.
                    if (map.metroId == 27) {
                        intent = new Intent(getActivity(), TKYStationActivity.class);
                    }else{
                        intent = new Intent(getActivity(), StationActivity.class);
                    }
                    intent.putExtra("KEY_STATION_ID", record.station0Id);
                    intent.putExtra("KEY_IS_COMING_FROM_HIS",true);
                    startActivity(intent);

                    // 进入查询站点
                    Analytics.trackEvent(getBaseActivity(), "首页-右侧栏", "进入站点详情", map.cityName, null);
                } else {

                    // 初始化线路选择
                    AppState.getInstance().routeQuery.assign(
                            map.stations.get(record.station0Id), record.station0Name, record.station0Latitude, record.station0Longitude,
                            map.stations.get(record.station1Id), record.station1Name, record.station1Latitude, record.station1Longitude,
                            record.isFastest);

                    // The route query in AppState is filled in before either branch, so the route
                    // screen or loadRouteAndOpen can read the start, end and fastest flag from it.
                    if (map.metroId == 27) {
                        CMApplication.getInstance().loadRouteAndOpen(NavRightFragment.this, getBaseActivity(), true);
                    }else {
                        // 进入查询线路
                        Intent intent = new Intent(getBaseActivity(), RouteActivity.class);
                        //选择历史
                        intent.putExtra("KEY_IS_COMING_FROM_HIS",true);
                        startActivity(intent);
                    }

                    // 进入查询线路
                    Analytics.trackEvent(getBaseActivity(), "首页-右侧栏", "进入线路详情", map.cityName, null);
                }

            }
        });

        // 注册长按事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The record is captured now, before the dialog, so the deletion acts on the row
                // that was pressed. Returning true consumes the long press, so no item click
                // follows it.
                final MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord)adapter.getCurrentList().get(position);
                new AlertDialog.Builder(getActivity())
                        .setMessage("您确定要删除该条记录吗？")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (adapter.favoriteMode) {
                                    MetroDatabase.HistoryTable.removeFavoriteRecord(getBaseActivity(), record);
                                } else {
                                    MetroDatabase.HistoryTable.deleteHistoryById(getBaseActivity(), record.recordId);
                                }
                                // Reloading from storage rebuilds the lists after the deletion,
                                // including the favourite marks on history rows.
                                refreshList();
                            }
                        })
                        .show();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement NavRightFragmentListener, or attaching throws a RuntimeException
        // naming the host.
        if (context instanceof NavRightFragmentListener) {
            listener = (NavRightFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement NavRightFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.favorite_tab:
                // The tab selection is set before loading, so the highlighted tab always matches
                // favoriteMode.
                favoriteTab.setSelected(true);
                historyTab.setSelected(false);
                adapter.showFavorites();
                Analytics.trackEvent(getBaseActivity(), "首页-右侧栏", "切换到收藏", AppState.getInstance().getMetroMap().cityName, null);
                break;
            case R.id.history_tab:
                favoriteTab.setSelected(false);
                historyTab.setSelected(true);
                adapter.showHistory();
                Analytics.trackEvent(getBaseActivity(), "首页-右侧栏", "切换到历史", AppState.getInstance().getMetroMap().cityName, null);
                break;
            case R.id.clear_button:
                new AlertDialog.Builder(getActivity())
                        .setMessage("确认清空历史记录？")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only history rows of the current metro type are deleted, and
                                // favourites are kept. The clear button shows only in history
                                // mode, so refreshList reloads the history here.
                                MetroMap map = AppState.getInstance().getMetroMap();

                                // 清空历史
                                MetroDatabase.HistoryTable.deleteHistoryByMetro(getBaseActivity(), AppState.getInstance().getCurrentMetroType());
                                // 保存统计信息
                                Analytics.trackEvent(getBaseActivity(), "首页-右侧栏", "清空历史", map.cityName, null);

                                // 清除历史显示的记录
                                refreshList();
                            }
                        })
                        .show();
                break;
        }
    }
}
