/*
 * Runs the home screen of a metro map app. A background task loads the current city's metro data
 * from `AppState`, shows it in a tile map fragment, and keeps a route header in step with the
 * shared route query. After each city load it fetches a version manifest and a headline list;
 * headlines are cached in shared preferences and rotated every three seconds. A bound
 * `DownloadService` reports when the current city's data has expired, which raises an update
 * dialog. The locate button asks for permission, takes one Baidu location result and fills a pager
 * of nearest stations; showing that pager hides the map buttons, and hiding it clears the pager
 * again.
 */
package com.tc.cm.activity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.data.MetroInfo;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.NavRightFragment;
import com.tc.cm.fragment.NearestStationFragment;
import com.tc.cm.service.DownloadService;
import com.tc.cm.sns.WeiXin;

import app.metro.ApiClient;
import app.metro.AppState;
import app.metro.MetroMap;
import app.overlay.BitmapLoader;

import okhttp3.ResponseBody;

import analytics.Analytics;

import stats.StatsHelper;

import com.tencent.tauth.IUiListener;

import share.ShareHelper;
import share.ShareManager;

import ui.DialogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the listener interfaces itself, so the map fragment, the right drawer fragment, the
 * download service, EasyPermissions, the station fragments and the pager all call straight back
 * into this activity.
 */
public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        CMTileMapFragment.FragmentInteractionListener,
        NavRightFragment.NavRightFragmentListener,
        DownloadService.RefreshListener,
        EasyPermissions.RationaleCallbacks,
        NearestStationFragment.OnStationSelectedListener,
        ViewPager.OnPageChangeListener {
    public DrawerLayout drawerLayout;
    public NavigationView leftNavView;
    public NavigationView rightNavView;
    public NavRightFragment navRightFragment;
    public TextView cityNameView;
    public CMTileMapFragment mapFragment;
    public RelativeLayout searchBox;
    public TextView startNameView;
    public TextView endNameView;
    public TextView arrowTextView;
    public ImageView routeIcon;
    public ImageView startClearButton;
    public ImageView endClearButton;
    /**
     * Replaced by a freshly parsed manifest on each successful manifest response after a city
     * load.
     */
    public VersionManifest versionManifest;
    /**
     * Set in onCreate. The manifest download is written to this path with "_temp" appended, and
     * parsed from there.
     */
    public String versionsPath;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public ImageView linesButton;
    public ImageView locateButton;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public NearestStationsAdapter stationsAdapter;
    /**
     * Guards startLocation so that only one location request is pending at a time. It is cleared
     * when the listener handles a result or when the client cannot be built.
     */
    public boolean isLocating;
    /**
     * Built lazily in startLocation and nulled by stopLocationClient after every result, so each
     * location attempt uses a fresh client.
     */
    public LocationClient locationClient;
    /**
     * Captures the quiet flag of the startLocation call that created it. stopLocationClient nulls
     * it so the next call builds a listener with its own flag.
     */
    public BDAbstractLocationListener locationListener;
    /**
     * Request code passed to EasyPermissions when asking for fine location.
     */
    public final int locationRequestCode = 0x64;
    /**
     * Theme red, used by updateRouteHeader when neither route end is set.
     */
    public int activeTextColor;
    /**
     * Placeholder grey, used for an empty route end and for the arrow once either end is set.
     */
    public int placeholderTextColor;
    /**
     * Null until downloadConnection is connected, and null again after a disconnect.
     */
    public DownloadService downloadService;
    /**
     * Appended before the home URL in the email and SMS share texts.
     */
    public String downloadHint = String.format("点此下载%1$s：", "地铁通");
    public String shareTitle = String.format("座地铁么？怎么能没有这个APP！推荐%1$s ", "地铁通");
    /**
     * Cache-file location of the recommendation image. showShareDialog copies the bundled asset
     * there when the file is missing, and the QQ, email and Weibo shares read it.
     */
    public String recommendationPicPath;
    public HeadlineAdapter headlineAdapter;
    public RecyclerView headlineRecycler;
    public View headlineView;
    /**
     * Created once by the first loadHeadlines call that finds cached data. Its existence keeps
     * later calls from starting a second rotation loop.
     */
    public Handler scrollHandler;
    /**
     * Rotation step that reposts itself; onDestroy removes it from scrollHandler.
     */
    public Runnable scrollRunnable;
    /**
     * Shared by every headline row and by the headline container. It opens the city's headline web
     * page.
     */
    public View.OnClickListener itemClickListener;

    /**
     * Of the DownloadService callbacks, only onMetroListUpdated acts; progress, cancel, failure
     * and completion are ignored here.
     */
    @Override
    public void onTaskProgress(DownloadService.DownloadTask downloadTask, Long current,
                                        Long total) {
    }

    /**
     * Called by the service after syncMetroList. It checks whether the currently shown city has a
     * task whose data is marked expired, and if so offers an update dialog.
     */
    @Override
    public void onMetroListUpdated() {
        // A city id of zero or below means no city is loaded, so nothing is checked.
        int cityId = AppState.getInstance().getCurrentMetroType();
        if (cityId > 0) {
            // Scans the service's tasks for the one matching the current city. The loop breaks at
            // that first match whether or not it is expired.
            for (final DownloadService.DownloadTask task : downloadService.getTasks()) {
                if (task.getMetro().getType() == cityId) {
                    if (task.getMetro().isExpired()) {
                        MetroInfo metroInfo = task.getMetro();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // Without a description the dialog is a one-line question. Otherwise the
                        // description is split into blank-line-separated blocks.
                        if (TextUtils.isEmpty(metroInfo.getDescription())) {
                            builder.setMessage(metroInfo.getCode() + "有新的数据，是否更新？");
                        } else {
                            builder.setTitle(metroInfo.getCode() + "数据更新");
                            StringBuilder sb = new StringBuilder();
                            // In each block the first line becomes a heading and every later line
                            // is numbered from 1. For "v2\nA\nB" this gives
                            // "v2更新内容：\n\n1、A\n\n2、B\n\n" and then one more newline.
                            String[] descArrays = metroInfo.getDescription().split("\n\n");
                            for (String desc : descArrays) {
                                String[] subArrays = desc.split("\n");
                                int i = 0;
                                while (i < subArrays.length) {
                                    if (i == 0) {
                                        sb.append(subArrays[i] + "更新内容：\n\n");
                                    } else {
                                        sb.append(i + "、" + subArrays[i] + "\n\n");
                                    }
                                    ++i;
                                }
                                sb.append('\n');
                            }
                            builder.setMessage(sb);
                        }

                        // Cancel just dismisses; the prompt does not return while this listener
                        // stays removed.
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Analytics.logEventWithLabel(MainActivity.this, "首页", "地图更新",
                                                task.getMetro().getCode(), null);
                                        // Opens the metro list with the expired city's type so
                                        // that screen can start its download directly.
                                        startActivity(new Intent(MainActivity.this,
                                                MetroListActivity.class)
                                                .putExtra("KEY_IS_FROM_MAINPAGE",
                                                        true)
                                                .putExtra("KEY_AUTO_START_METROID",
                                                        task.getMetro().getType()));
                                        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                                    }
                                })
                                .show();
                        // Stops listening once the dialog is shown, so later list syncs from this
                        // connection do not raise it again. Unexpired data leaves the listener
                        // attached.
                        downloadService.removeListener(this);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onTaskCancelled(DownloadService.DownloadTask downloadTask) {
    }

    @Override
    public void onTaskFailed(DownloadService.DownloadTask downloadTask) {
    }

    @Override
    public void onTaskCompleted(DownloadService.DownloadTask downloadTask) {
    }

    /**
     * Parses a downloaded XML version list into entries, in document order.
     */
    public class VersionManifest {
        /**
         * One version from the manifest: display name, numeric code, download URL and the note
         * lines shown in the update dialog.
         */
        public class VersionEntry {
            public String versionName = null;
            public int versionCode = 0;
            public String downloadUrl;
            public ArrayList<String> updateNotes = new ArrayList<>();
        }

        public ArrayList<VersionEntry> versions = new ArrayList<>();

        /**
         * A missing path or a non-file leaves versions empty, so getLatestVersion returns null.
         * Parse errors and non-numeric version codes propagate to the caller.
         */
        public VersionManifest(String path) throws IOException, XmlPullParserException {

            File file = new File(path);
            if (file.exists() && file.isFile()) {
                InputStream inputStream = new FileInputStream(file);
                try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setInput(inputStream, "UTF-8");
                versions = new ArrayList<>();
                VersionEntry latest = null;
                // Walks every parser event. Only start tags matter, and nextText moves the parser
                // past each element's text.
                for (int type = xmlPullParser.getEventType();
                     type != XmlPullParser.END_DOCUMENT;
                     type = xmlPullParser.next()) {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            // A "key" tag opens a new entry named by its text. The "version",
                            // "url" and "string" tags that follow fill whichever entry the most
                            // recent key opened, and each "string" adds one note.
                            if ("key".equals(xmlPullParser.getName())) {
                                latest = new VersionEntry();
                                versions.add(latest);
                                String versionName = xmlPullParser.nextText();
                                latest.versionName = versionName;
                            } else if ("version".equals(xmlPullParser.getName())) {
                                String versionCode = xmlPullParser.nextText();
                                latest.versionCode = Integer.parseInt(versionCode);
                            } else if ("url".equals(xmlPullParser.getName())) {
                                latest.downloadUrl = xmlPullParser.nextText();
                            } else if ("string".equals(xmlPullParser.getName())) {
                                latest.updateNotes.add(xmlPullParser.nextText());
                            }
                    }
                }
                } finally {
                    // Closing in finally releases the file even when parsing throws.
                    inputStream.close();
                }
            }
        }

        /**
         * Takes the last entry in document order rather than the highest code. It returns that
         * entry only when its code is greater than the constant compiled in here; otherwise it
         * returns null and no update dialog appears.
         */
        public VersionEntry getLatestVersion() {
            if (!versions.isEmpty()) {
                VersionEntry latest = versions.get(versions.size() - 1);
                if (latest.versionCode > 2025072112) {
                    return latest;
                }
            }
            return null;
        }
    }

    /**
     * Called from a nearest-station page. It closes the pager and opens in-app navigation from the
     * user's fix to the station's converted coordinates. A null selection still closes the pager
     * and logs with a null label.
     */
    @Override
    public void onStationSelected(NearestStation nearestStation) {
        hideStationPager();
        if (nearestStation != null) {
            startActivity(new Intent(getApplicationContext(), BaiduNaviMapActivity.class)
                    .putExtra("KEY_START_LATITUDE", nearestStation.latitude)
                    .putExtra("KEY_START_LONGITUDE", nearestStation.longitude)
                    .putExtra("KEY_END_LATITUDE", nearestStation.station.convertedLat)
                    .putExtra("KEY_END_LONGITUDE", nearestStation.station.convertedLong)
                    .putExtra("KEY_INT_STATION_ID", nearestStation.station.stationId)
                    .putExtra("KEY_BOOLEAN_IS_LOC", true));
        }
        Analytics.logEventWithLabel(this, "首页", "最近地铁导航",
                nearestStation != null ? nearestStation.metroLine.lineName + "-"
                        + nearestStation.station.stationName : null, null);
    }

    /**
     * Backs the nearest-station pager. Each page is a fresh NearestStationFragment for one
     * station, and each tab shows the station's line name in the line colour.
     */
    public class NearestStationsAdapter extends FragmentStatePagerAdapter {
        public List<NearestStation> stations = new ArrayList<>();

        public NearestStationsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Copies the list rather than keeping the caller's, then notifies. The tab layout, which
         * is bound to the pager, rebuilds its tabs from the adapter on that notification, so the
         * custom views are set only afterwards, one per page.
         */
        public void setStations(List<NearestStation> newStations) {
            stations.clear();
            stations.addAll(newStations);
            notifyDataSetChanged();
            for (int i = 0; i < getCount(); ++i) {
                tabLayout.getTabAt(i).setCustomView(createTabView(i));
            }
        }

        /**
         * Empties the pager. hideStationPager uses it so the stale stations of an old fix
         * disappear.
         */
        public void clearStations() {
            stations.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        /**
         * Returns null for any index outside the list, for example when onPageSelected fires after
         * the list was cleared.
         */
        public NearestStation getStation(int position) {
            if (position <= -1 || position >= stations.size()) {
                return null;
            } else {
                return stations.get(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            NearestStation nearestStation = stations.get(position);
            return nearestStation.metroLine.lineName;
        }

        /**
         * A new fragment is created per request; the state adapter keeps no fragment list of its
         * own here.
         */
        @Override
        public Fragment getItem(int position) {
            return new NearestStationFragment(position,
                    stations.get(position));
        }

        /**
         * Inflates one tab and tints its label with the line's bgColor string, which
         * Color.parseColor must accept. The TextView is stored as the view's tag so the tab
         * selection listener can restyle it without a lookup.
         */
        public final View createTabView(int position) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.main_tab_view,
                    null);
            TextView textView = view.findViewById(R.id.lineName);
            textView.setText(getPageTitle(position));
            textView.setTextColor(Color.parseColor(stations.get(position).metroLine.bgColor));
            view.setTag(textView);
            return view;
        }
    }

    /**
     * Feeds the rotating one-line headline strip. currentIndex is the position the next
     * auto-scroll moves to.
     */
    public class HeadlineAdapter extends RecyclerView.Adapter {
        public List<Headline> headlines = new ArrayList<>();
        public int currentIndex = 0;

        /**
         * Steps forward and wraps to zero. With three headlines it gives 1, 2, 0, 1 and so on;
         * with none it always gives 0.
         */
        public int advanceIndex() {
            ++currentIndex;
            if (currentIndex >= getItemCount()) {
                currentIndex = 0;
            }
            return currentIndex;
        }

        /**
         * Each JSON element must carry title, category and rollingIndex. The list is rebuilt, then
         * sorted by rollingIndex, so indices 3, 1, 2 display in the order 1, 2, 3. currentIndex is
         * not reset.
         */
        public void setHeadlines(JsonArray jsonArray) {
            headlines.clear();
            int count = jsonArray.size();
            for (int i = 0; i < count; ++i) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                Headline headline = new Headline();
                headline.title = jsonObject.get("title").getAsString();
                headline.category = jsonObject.get("category").getAsString();
                headline.rollingIndex = jsonObject.get("rollingIndex").getAsInt();
                headlines.add(headline);
            }
            Collections.sort(headlines, new Comparator<Headline>() {
                @Override
                public int compare(Headline headline, Headline headline1) {
                    // Ascending order: a negative difference puts the first headline earlier.
                    return headline.rollingIndex - headline1.rollingIndex;
                }
            });
            notifyDataSetChanged();
        }

        @Override
        public HeadlineHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.headline_item,
                    viewGroup, false);
            view.setOnClickListener(itemClickListener);
            return new HeadlineHolder(view);
        }

        public void bindHolder(HeadlineHolder headlineHolder, int i) {
            Headline h = headlines.get(i);
            headlineHolder.titleView.setText(h.title);
            headlineHolder.categoryView.setText(h.category);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((HeadlineHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return headlines.size();
        }

        public class Headline {
            public String title;
            public String category;
            public int rollingIndex;
        }

        /**
         * Caches the two text views of a headline row so binding does not repeat findViewById.
         */
        public class HeadlineHolder extends RecyclerView.ViewHolder {
            public TextView categoryView;
            public TextView titleView;

            public HeadlineHolder(View view) {
                super(view);
                categoryView = view.findViewById(R.id.category);
                titleView = view.findViewById(R.id.title);
            }
        }
    }

    /**
     * Loads the current city's metro map off the UI thread, then on the UI thread resets the
     * route, shows the map and starts the headline and version-manifest requests.
     */
    public class CityLoadTask extends AsyncTask<Void, Void, Void> {
        public MetroMap metroData;

        public CityLoadTask() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            // getMetroMap may be slow, which is why it runs in doInBackground; a null result means
            // the data could not be loaded.
            metroData = AppState.getInstance().getMetroMap();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Dismisses the loading dialog that loadCityData showed, whether or not the load
            // succeeded.
            getDialogHelper().dismiss();
            if (metroData != null) {
                cityNameView.setText(metroData.cityName);

                // Reset route query on data change
                AppState.getInstance().routeQuery.reset();
                // The header is refreshed right after the reset so it shows the empty start and
                // end placeholders.
                updateRouteHeader();

                Analytics.logEventWithLabel(MainActivity.this, "首页", "加载城市数据",
                        metroData.cityName, null);

                // The first successful load adds the map fragment. Later loads clear the shared
                // bitmap cache before reloading, so tiles of the previous city are not reused.
                if (mapFragment == null) {
                    mapFragment = new CMTileMapFragment();
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.mapLayout, mapFragment, "MainActivityMap")
                            .commitAllowingStateLoss();
                } else {
                    BitmapLoader.INSTANCE.clearCache();
                    mapFragment.reloadMap();
                }

                StatsHelper.report(new String[]{"Metro" + metroData.metroId, metroData.cityName});
                fetchHeadlines(metroData.metroId);
                // Downloads the version manifest after each city load. The response body is saved
                // to the temp path and parsed before deciding whether to prompt.
                ApiClient.getInstance().getVersionManifest()
                        .enqueue(new Callback() {
                            @Override
                            public void onResponse(Call call, Response response) {
                                try {
                                    // A missing body makes byteStream throw, and that exception
                                    // ends in the generic catch below, which only logs it.
                                    ResponseBody body = (ResponseBody) response.body();
                                    TCUtil.inputStream2File(body.byteStream(),
                                            versionsPath + "_temp");
                                    versionManifest = new VersionManifest(versionsPath + "_temp");
                                    if (versionManifest != null) {
                                        final VersionManifest.VersionEntry latest =
                                                versionManifest.getLatestVersion();
                                        if (latest != null) {
                                            // runOnUiThread posts the dialog to the UI thread,
                                            // whichever thread delivers the response.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder =
                                                            new AlertDialog.Builder(
                                                            MainActivity.this);
                                                    builder.setTitle("发现新版本程序");
                                                    builder.setMessage("发现新版本" + latest.versionName + "\n");
                                                    // When notes exist they replace the version-name
                                                    // message with a numbered list. Notes "A" and "B"
                                                    // give "更新内容：\n\n1、A\n\n2、B\n\n".
                                                    if (!latest.updateNotes.isEmpty()) {
                                                        StringBuilder sb = new StringBuilder();
                                                        sb.append("更新内容：\n\n");
                                                        for (int i = 0; i < latest.updateNotes.size(); ++i) {
                                                            sb.append(String.valueOf(i + 1)
                                                                    + "、" + latest.updateNotes.get(i)
                                                                    + "\n\n");
                                                        }
                                                        builder.setMessage(sb);
                                                    }
                                                    builder.setNegativeButton(android.R.string.cancel,
                                                            null);
                                                    builder.setPositiveButton("前往下载",
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                                    // Opens the entry's download URL with whatever app
                                                                    // handles ACTION_VIEW for it.
                                                                    Intent browserIntent =
                                                                            new Intent(
                                                                                    Intent.ACTION_VIEW,
                                                                                    Uri.parse(
                                                                                            latest.downloadUrl));
                                                                    startActivity(browserIntent);
                                                                }
                                                            });
                                                    builder.show();
                                                }
                                            });
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(Call call, Throwable t) {

                            }
                        });
            } else {
                // Shown when the metro map is null, which the message treats as outdated or
                // damaged data.
                Toast.makeText(MainActivity.this, "数据版本过低或数据损坏，请点击更新或重新下载", Toast
                        .LENGTH_LONG).show();
            }

        }
    }

    /**
     * Detaches the listener before stopping and nulls both fields. The next startLocation then
     * builds a new client and a listener that captures its own quiet flag.
     */
    public final void stopLocationClient() {
        if (this.locationClient != null) {
            if (this.locationListener != null) {
                this.locationClient.unRegisterLocationListener(this.locationListener);
                this.locationListener = null;
            }
            this.locationClient.stop();
            this.locationClient = null;
        }
    }

    /**
     * Called by the map fragment when a station is picked on the map. The header is redrawn from
     * the updated route query and the nearest-station pager closes.
     */
    @Override
    public void onStationSelected() {
        Log.d(MainActivity.class.getName(), "onMapSelectStation");
        updateRouteHeader();
        hideStationPager();
    }

    @Override
    public void onRouteCleared() {
        hideStationPager();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
    }

    /**
     * Shows a non-cancellable dialog whose positive button opens this app's system settings page,
     * where location permission can be granted by hand.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("请您授权");

        builder.setMessage("需要您授权 定位权限 用于定位当前位置和附近地铁站");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
            }
        });
        // Not cancellable, so the user must choose either cancel or settings.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Requests one location fix and turns it into a list of nearest stations. With quiet true, a
     * failed fix or a fix outside the city makes the map show station 0 instead of a dialog; the
     * toast on a failed fix appears either way.
     */
    public final void startLocation(final boolean quiet) {
        Toast.makeText(MainActivity.this, "定位中......", Toast.LENGTH_SHORT).show();
        // A second call while a fix is pending only shows the toast. isLocating is cleared in the
        // listener once a result arrives, or at once when the client cannot be created.
        if (!this.isLocating) {
            this.isLocating = true;
            if (this.locationClient == null) {
                // The client constructor can throw. The failure is reported in a toast and
                // isLocating is reset so that a later tap can retry.
                try {
                    this.locationClient = new LocationClient(this);
                } catch (Exception be) {
                    be.printStackTrace();
                    this.isLocating = false;
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            "定位异常！" + be.toString(),
                            Toast.LENGTH_LONG).show();
                }
            }
            if (this.locationClient != null) {
                // High accuracy, "bd09ll" coordinates and a 5000 ms scan span. Address lookup is
                // needed because getCity feeds the out-of-city message.
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
                option.setCoorType("bd09ll");
                option.setScanSpan(5000);
                option.setIsNeedAddress(true);
                this.locationClient.setLocOption(option);

                if (this.locationListener == null) {
                    this.locationListener = new BDAbstractLocationListener() {
                        @Override
                        public void onReceiveLocation(BDLocation location) {
                            // A null location, or a coordinate equal to Double.MIN_VALUE, is taken
                            // as no fix.
                            if (location == null || location.getLatitude() == 4.9E-324D ||
                                    location.getLongitude() == 4.9E-324D) {
                                if (quiet) {
                                    mapFragment.showStation(0);
                                }
                                Toast.makeText(MainActivity.this, "定位失败，请重试",
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                MetroMap map = AppState.getInstance().getMetroMap();
                                if (map != null) {
                                    double latitude = location.getLatitude();
                                    double longitude = location.getLongitude();
                                    // Only a fix inside the loaded map's bounds produces stations.
                                    // Outside it, the quiet flag chooses between showing station 0
                                    // and the out-of-city dialog.
                                    if (map.inBounds(latitude, longitude)) {
                                        List<NearestStation> nearestStations = new ArrayList<>();
                                        List<MetroMap.Node> nearestNodes = map.nearestNodes(
                                                latitude, longitude, true);
                                        for (MetroMap.Node nearestNode : nearestNodes) {
                                            // Nodes whose line or station is missing from the map
                                            // are skipped, so the list can be shorter than the
                                            // node list.
                                            MetroMap.Line line = map.lines.get(nearestNode.lineId);
                                            MetroMap.Station nearestStation =
                                                    map.stations.get(nearestNode.stationId);
                                            if (line != null && nearestStation != null) {
                                                double distance = DistanceUtil.getDistance(
                                                        new LatLng(latitude, longitude),
                                                        new LatLng(nearestStation.convertedLat,
                                                                nearestStation.convertedLong));
                                                NearestStation nearestStationInfo =
                                                        new NearestStation(latitude,
                                                                longitude, line,
                                                        nearestStation, distance);
                                                nearestStations.add(nearestStationInfo);
                                            }
                                        }

                                        // An empty list leaves the pager hidden, because
                                        // showStationPagerView requires at least one station.
                                        stationsAdapter.setStations(nearestStations);
                                        showStationPagerView();
                                    } else if (quiet) {
                                        mapFragment.showStation(0);
                                    } else {
                                        // The city name fills both placeholders of the out_of_city
                                        // string. Without a city name a plain failure toast is
                                        // shown instead.
                                        if (!TextUtils.isEmpty(location.getCity())) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle("提示")
                                                    .setMessage(getString(R.string.out_of_city,
                                                            location.getCity(),
                                                            location.getCity()))
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();
                                        } else {
                                            Toast.makeText(MainActivity.this, "定位失败，请重试",
                                                    Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                    // Logged for every fix that reaches a loaded map, including
                                    // fixes outside the city.
                                    Analytics.logEventWithLabel(MainActivity.this, "首页",
                                            "定位成功", map.cityName, null);
                                }
                            }

                            // Runs after every result, good or bad, so only the first report of
                            // the 5000 ms scan is handled.
                            stopLocationClient();
                            isLocating = false;
                        }

                        @Override
                        public void onConnectHotSpotMessage(String message, int connectType) {
                            super.onConnectHotSpotMessage(message, connectType);
                        }

                        @Override
                        public void onLocDiagnosticMessage(int locType, int diagnosticType, String diagnosticMessage) {
                            super.onLocDiagnosticMessage(locType, diagnosticType, diagnosticMessage);
                        }
                    };
                }
                this.locationClient.registerLocationListener(this.locationListener);
                this.locationClient.start();
            }
        }
    }

    /**
     * Sets the alpha of both zoom buttons from the reported levels. The zoom-in button is dimmed
     * when maxZoomLevel is 0, and the zoom-out button when zoomLevel equals maxZoomLevel; for
     * example, (3, 3) dims only zoom-out.
     */
    @Override
    public void onZoomChanged(int zoomLevel, int maxZoomLevel) {
        if (maxZoomLevel == 0) {
            zoomInButton.setAlpha(0.5882353f);
        } else {
            zoomInButton.setAlpha(1.0f);
        }

        if (maxZoomLevel == zoomLevel) {
            zoomOutButton.setAlpha(0.5882353f);
        } else {
            zoomOutButton.setAlpha(1.0f);
        }
    }

    public void onMapStatusChanged(int status) {

    }

    @Override
    public void onRouteReady(MetroMap.Route routes) {
        // City 27 opens routes through CMApplication. Every other city forces the fastest route
        // before RouteActivity opens.
        if (AppState.getInstance().getCurrentMetroType() == 27) {
            CMApplication.getInstance().loadRouteAndOpen(null, MainActivity.this, false);
        } else {
            AppState.getInstance().routeQuery.fastest = true;
            startActivity(new Intent(this, RouteActivity.class));
        }
    }

    /**
     * With fine location already granted, the location SDK is initialised before locating, not
     * quietly. Otherwise an in-app explanation comes first, and only its accept button triggers
     * the system request under locationRequestCode.
     */
    public final void requestLocationPermissionNow() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            CMApplication.getInstance().initBaiduSdk(true);
            startLocation(false);
            MetroMap map = AppState.getInstance().getMetroMap();
            Analytics.logEventWithLabel(this, "首页", "定位",
                    map != null ? map.cityName : null, null);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("地铁通向您申请 定位权限");
            builder.setMessage("需要您授权 定位权限 用于定位当前位置和附近地铁站");
            builder.setNegativeButton("拒绝", (dlg, which) -> dlg.dismiss());
            builder.setPositiveButton("同意",
                    (dlg, which) -> EasyPermissions.requestPermissions(this, "定位权限：用于定位当前位置和附近地铁站", locationRequestCode,
                            Manifest.permission.ACCESS_FINE_LOCATION));
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * AppState outlives the activity, so the route query is cleared before finishing; otherwise
     * the next home screen would start with the old route.
     */
    public void exitApp() {
        AppState.getInstance().routeQuery.reset();
        finish();
    }

    /**
     * Opens this package's store page through a market URI; the new-task flag lets the store open
     * in its own task.
     */
    public void openAppStore() {
        String url = "market://details?id=" + getPackageName();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    /**
     * Does nothing unless the pager is showing. Hiding it clears the stations and restores the
     * locate, lines and zoom buttons that showStationPagerView hid.
     */
    public final void hideStationPager() {
        if (viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
            stationsAdapter.clearStations();
            locateButton.setVisibility(View.VISIBLE);
            linesButton.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no stations it does nothing. Jumping to the last page before page 0 makes the move to 0
     * a real page change when there are several stations, so onPageSelected shows the first
     * station's panel.
     */
    public final void showStationPagerView() {
        if (stationsAdapter.stations.size() > 0) {
            locateButton.setVisibility(View.GONE);
            linesButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            viewPager.setCurrentItem(stationsAdapter.getCount() - 1);
            viewPager.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Makes sure the recommendation image exists in the cache, copying the bundled asset on first
     * use, then opens the options dialog. The analytics label in each callback names the target
     * that callback shares to.
     */
    public void showShareDialog() {
        final File icon = new File(recommendationPicPath);
        if (!icon.exists() || !icon.isFile()) {
            try {
                TCUtil.inputStream2File(getAssets().open("recommendation_pic.png"), recommendationPicPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Whether or not its availability check passes, each share option logs its analytics
        // event.
        createOptionsDialog(false, false, false, new OptionClickListener() {
            @Override
            public void onCapture() {
                // onCapture shares the web page through WeiXin only when supportsLogin is true,
                // with the last argument false. onFavorite below checks isInstalled and passes
                // true.
                if (WeiXin.getInstance().supportsLogin()) {
                    WeiXin.getInstance().shareWebpage(shareTitle,
                            getString(R.string.sns_share_content),
                            TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_place_holder)),
                            getString(R.string.sns_share_home_url), false);
                }
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "朋友圈", null);
            }

            @Override
            public void onFavorite() {
                if (WeiXin.getInstance().isInstalled()) {
                    WeiXin.getInstance().shareWebpage(shareTitle,
                            getString(R.string.sns_share_content),
                            TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(),
                                    R.drawable.ic_place_holder)),
                            getString(R.string.sns_share_home_url), true);
                }
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "微信", null);
            }

            @Override
            public void onConductor() {
                // The image is attached only if the cached file exists. The authority passed to
                // FileProvider must match a provider declared for this package, or getUriForFile
                // throws.
                File file = new File(recommendationPicPath);
                Uri attachmentUri = null;
                if (file.exists()) {
                    attachmentUri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", file);
                }
                sendEmail(shareTitle, shareTitle + getString(R.string.sns_share_content) + downloadHint +
                                getString(R.string.sns_share_home_url),
                        attachmentUri, true, null);
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "邮件", null);
            }

            @Override
            public void onPositioning() {
                sendSms(shareTitle + getString(R.string.sns_share_content) +
                        downloadHint +
                        getString(R.string.sns_share_home_url), null);
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "短信", null);
            }

            @Override
            public void onMap() {
                // The QQ share reports back through the listener, which shows a toast for
                // completion, error or cancel.
                ShareHelper.getInstance().shareToQq(MainActivity.this, shareTitle,
                        getString(R.string.sns_share_content),
                        "http://share.example/app", recommendationPicPath,
                        new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                Log.d("QQ share", "onComplete : " + o.toString());
                                Toast.makeText(MainActivity.this, "QQ：分享成功", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(com.tencent.tauth.UiError e) {
                                Log.d("QQ share", "onError : " + e.errorMessage);
                                Toast.makeText(MainActivity.this, "QQ：" + e.errorMessage, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onCancel() {
                                Log.d("QQ share", "onCancel");
                                Toast.makeText(MainActivity.this, "QQ：取消分享", Toast.LENGTH_SHORT).show();
                            }
                        } );
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "QQ", null);
            }

            @Override
            public void onLink() {
                // Already authorised sessions share at once. Otherwise the auth screen returns
                // under request code 17, and onActivityResult then shares.
                if (ShareManager.getInstance().isAuthorized()) {
                    shareToWeibo(17);
                } else {
                    startActivityForResult(new Intent(MainActivity.this, WBAuthActivity.class)
                            .putExtra("requestCode", 17), 17);
                    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
                }
                Analytics.logEventWithLabel(MainActivity.this, "主页面", "分享", "新浪微博", null);
            }
        }).show();
    }

    /**
     * Shows a notification, then builds and sends a Weibo message for request code 17; any other
     * code does nothing after the notification. An image is attached whenever the path string is
     * non-empty.
     */
    public final void shareToWeibo(int requestCode) {
        CMApplication.getInstance().showNotification(R.drawable.ic_notify_icon,
                getString(R.string.share_message_txt));
        switch (requestCode) {
            case 17: {
                final TextObject textObject = new TextObject();
                textObject.text = getString(R.string.sns_share_content)
                        + getString(R.string.app_official_weibo_account)
                        + getString(R.string.sns_share_home_url);
                textObject.title = shareTitle;
                textObject.actionUrl = getString(R.string.sns_share_home_url);
                final WeiboMultiMessage message = new WeiboMultiMessage();
                message.textObject = textObject;
                // Checks only the path string; decodeFile returns null when the file is missing or
                // cannot be decoded.
                if (!TextUtils.isEmpty(recommendationPicPath)) {
                    final ImageObject imageObject = new ImageObject();
                    final Bitmap bitmap = BitmapFactory.decodeFile(recommendationPicPath);
                    imageObject.setImageData(bitmap);
                    message.imageObject = imageObject;
                }
                ShareManager.getInstance().shareMessage(this, message, false);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7: result of picking a station in the station selector
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives station id 0, which is then looked up like any other id.
                int stationId = data.getIntExtra("KET_STATION_RESULT", 0);
                MetroMap.Station station = AppState.getInstance().getMetroMap().stations.get(stationId);
                if (station != null) {
                    mapFragment.showStationPanel(station);
                }
            }

        } else if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                if (requestCode == 17) {
                    ShareManager.getInstance().registerActivity(this);
                }

                shareToWeibo(requestCode);
            }

        } else {
            // Any other request code is passed to the superclass and also offered to the share
            // manager, which turns a Weibo share result into a success or failure toast.
            super.onActivityResult(requestCode, resultCode, data);
            ShareManager.getInstance().handleShareResult(data,
                    new WbShareCallback() {
                        @Override
                        public void onComplete() {
                            Toast.makeText(MainActivity.this, "分享成功",
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(UiError uiError) {
                            Toast.makeText(MainActivity.this, "分享失败：" +
                                    uiError.errorMessage, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    /**
     * Back closes an open drawer first, the start drawer taking priority over the end drawer. Only
     * with both closed does it ask whether to exit, and exitApp also clears the route query.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) (findViewById(R.id.drawer_layout));
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("退出程序？")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            exitApp();
                        }
                    })
                    .show();
        }
    }

    /**
     * Order matters here: paths and views are set up before loadCityData, because CityLoadTask's
     * completion uses versionsPath, cityNameView and the route header views. The service is bound
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Sets the translucent status flag directly on the window's attributes.
        getWindow().getAttributes().flags |= WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS;

        versionsPath = CMApplication.getInstance().getExternalFilesPath() + "versions";
        recommendationPicPath = CMApplication.getInstance().getExternalCachePath()
                + "2025072112recommendation_pic.png";

        activeTextColor = getResources().getColor(R.color.colorThemeRed);
        placeholderTextColor = getResources().getColor(R.color.colorTextPlaceHolder);

        // Opens the current city's headline page in the in-app web view. The city id is read at
        // click time, so it follows city changes.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int cityId = AppState.getInstance().getCurrentMetroType();
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("WEBVIEW_URL", "http://headlines" +
                        ".example/businesssvcs/releaseLocalHeadLineList/cityId/" + cityId);
                startActivity(intent);
            }
        };

        headlineView = findViewById(R.id.headline_view);
        headlineView.setOnClickListener(itemClickListener);
        headlineRecycler = findViewById(R.id.headline_recycler);
        // Slows smooth scrolling so each headline change is visible as a scroll rather than a
        // jump.
        headlineRecycler.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView,
                                               RecyclerView.State state, int position) {
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(recyclerView.getContext()) {
                            // This returns the milliseconds it takes to
                            // scroll one pixel.
                            @Override
                            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // At 480 dpi this gives about 0.52 ms per pixel, so a 100 px row
                                // takes about 52 ms; the same distance takes longer on
                                // lower-density screens.
                                return 250f / displayMetrics.densityDpi;
                            }
                        };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }
        });

        navRightFragment = (NavRightFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_right_fragment);

        leftNavView = findViewById(R.id.nav_left);
        rightNavView = findViewById(R.id.nav_right);
        leftNavView.setNavigationItemSelectedListener(this);
        // The city name view is in the left drawer's first header.
        cityNameView = leftNavView.getHeaderView(0).findViewById(R.id.city_name);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        // Locked closed means the drawers cannot be swiped open. Only the two toolbar buttons open
        // them, through openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The left drawer updates the city name only when it differs from the loaded map;
                // opening the right drawer reloads its list each time.
                if (drawerView == leftNavView) {
                    MetroMap map = AppState.getInstance().getMetroMap();
                    if (map != null && !map.cityName.equals(cityNameView.getText())) {
                        cityNameView.setText(map.cityName);
                    }
                } else if (drawerView == rightNavView) {
                    navRightFragment.refreshList();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        findViewById(R.id.droplist_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
                Analytics.logEvent(MainActivity.this, "首页", "我的");
            }
        });
        findViewById(R.id.favlist_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.END);
                Analytics.logEvent(MainActivity.this, "首页", "收藏");
            }
        });
        searchBox = findViewById(R.id.search_box);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SelectStationActivity.class));
                Analytics.logEvent(MainActivity.this, "首页", "搜索框点击");
            }
        });
        startNameView = findViewById(R.id.main_start_station);
        endNameView = findViewById(R.id.main_end_station);
        arrowTextView = findViewById(R.id.main_arrow_text);
        routeIcon = findViewById(R.id.route_icon);
        startClearButton = findViewById(R.id.clear_start_icon);
        // Clearing the start updates the shared query, the header and, once the map exists, its
        // highlighted selection. The end button does the same for the end.
        startClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.getInstance().routeQuery.clearStart();
                updateRouteHeader();
                // The map fragment is created only after the first successful city load, so it can
                // still be null here.
                if (mapFragment != null) {
                    mapFragment.refreshSelection();
                }
            }
        });
        endClearButton = findViewById(R.id.clear_end_icon);
        endClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.getInstance().routeQuery.clearEnd();
                updateRouteHeader();
                if (mapFragment != null) {
                    mapFragment.refreshSelection();
                }
            }
        });

        zoomInButton = findViewById(R.id.zoom_in_button);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapFragment != null) {
                    mapFragment.pauseMap();
                }
                MetroMap map = AppState.getInstance().getMetroMap();
                Analytics.logEventWithLabel(MainActivity.this, "首页", "放大", map != null ? map
                        .cityName : null, null);
            }
        });

        zoomOutButton = findViewById(R.id.zoom_out_button);
        // Starts dimmed until the first onZoomChanged sets the real state.
        zoomOutButton.setAlpha(0.5882353f);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapFragment != null) {
                    mapFragment.resumeMap();
                }
                MetroMap map = AppState.getInstance().getMetroMap();
                Analytics.logEventWithLabel(MainActivity.this, "首页", "缩小", map != null ? map
                        .cityName : null, null);
            }
        });

        linesButton = findViewById(R.id.lines_button);
        linesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LinesActivity.class));

                MetroMap map = AppState.getInstance().getMetroMap();
                Analytics.logEventWithLabel(MainActivity.this, "首页", "车站",
                        map != null ? map.cityName : null, null);
            }
        });

        locateButton = findViewById(R.id.locate_button);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestLocationPermissionNow();
            }
        });

        viewPager = findViewById(R.id.view_pager);
        // The activity's onPageSelected shows each newly selected station on the map.
        viewPager.addOnPageChangeListener(this);
        stationsAdapter = new NearestStationsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(stationsAdapter);

        tabLayout = findViewById(R.id.tabs);
        // Binding the tabs to the pager makes them rebuild whenever the adapter changes, which is
        // why setStations sets custom views after notifying.
        tabLayout.setupWithViewPager(viewPager);
        // Selected tabs use bold 18 sp text and unselected ones normal 16 sp, through the TextView
        // stored as the custom view's tag. Tabs without a custom view are left alone.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d("aaa", "vv");

                View view = tab.getCustomView();
                if (view != null) {
                    TextView textView = (TextView) view.getTag();
                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    textView.setTextSize(18);
                    textView.setSelected(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d("aaa", "vv");

                View view = tab.getCustomView();
                if (view != null) {
                    TextView textView = (TextView) view.getTag();
                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    textView.setTextSize(16);
                    textView.setSelected(false);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Relies on the tab layout's first child being the strip of tab views, and draws a
        // vertical divider between neighbouring tabs.
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        linearLayout.setDividerDrawable(ContextCompat.getDrawable(this, R.drawable.vertical_line));
        loadCityData();
        // The connection callback registers this activity and syncs the metro list, which leads to
        // onMetroListUpdated.
        this.bindService(new Intent(this, DownloadService.class), downloadConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the headline rotation, because the runnable would otherwise keep reposting itself.
        if (scrollHandler != null) {
            scrollHandler.removeCallbacks(scrollRunnable);
        }
        if (downloadService != null) {
            downloadService.removeListener(this);
        }
        // Unbinding requires the bind made in onCreate to have succeeded.
        this.unbindService(downloadConnection);
    }

    /**
     * The binder is cast to DownloadService's own binder type, so this works only for the
     * in-process service.
     */
    public ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) iBinder;
            downloadService = binder.getService();
            downloadService.addListener(MainActivity.this);
            // Listening starts before the sync, so the updated list is reported to this activity.
            downloadService.syncMetroList();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            if (downloadService != null) {
                downloadService.removeListener(MainActivity.this);
            }
            downloadService = null;
        }
    };

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handle navigation view item clicks here.
        if (id == R.id.nav_language) {
            return false;
        }
        if (id == R.id.nav_download) {
            startActivity(new Intent(this, MetroListActivity.class)
                    .putExtra("KEY_IS_FROM_MAINPAGE", true));
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
            Analytics.logEvent(this, "首页-左侧栏", "进入下载页面");

        } else if (id == R.id.nav_share) {
            showShareDialog();
            Analytics.logEvent(this, "首页-左侧栏", "进入推荐");

        } else if (id == R.id.nav_marks) {
            openAppStore();
            Analytics.logEvent(this, "首页-左侧栏", "进入好评");

        } else if (id == R.id.nav_suggestion) {
            startActivity(new Intent(this, ReportActivity.class));
            Analytics.logEvent(this, "首页-左侧栏", "进入意见和建议页面");

        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(this, SettingsActivity.class));
            Analytics.logEvent(this, "首页-左侧栏", "进入设置页面");

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Refreshes the map selection and the route header from the shared query, and closes the
     * nearest-station pager.
     */
    @Override
    public void onBroadcastReceived() {
        mapFragment.refreshSelection();
        updateRouteHeader();
        hideStationPager();
    }

    /**
     * Each end shows its free-text name if set, otherwise the station name, otherwise a
     * placeholder. With both ends empty the labels turn red with the route icon on a grey box;
     * with either end set, filled ends turn black, empty ones grey, and the box turns red.
     */
    public final void updateRouteHeader() {
        MetroMap.RouteQuery query = AppState.getInstance().routeQuery;

        boolean startEmpty = false;
        boolean endEmpty = false;
        if (!TextUtils.isEmpty(query.startName)) {
            startNameView.setGravity(Gravity.LEFT);
            startNameView.setText(query.startName);
            startClearButton.setVisibility(View.VISIBLE);
        } else if (query.startStation == null) {
            // Only the start label changes alignment: right while it shows the placeholder, left
            // once it holds a name.
            startNameView.setGravity(Gravity.RIGHT);
            startNameView.setText("起点");
            startEmpty = true;
            startClearButton.setVisibility(View.GONE);
        } else {
            startNameView.setGravity(Gravity.LEFT);
            startNameView.setText(query.startStation.stationName);
            startClearButton.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(query.endName)) {
            endNameView.setText(query.endName);
            endClearButton.setVisibility(View.VISIBLE);
        } else if (query.endStation == null) {
            endNameView.setText("终点");
            endEmpty = true;
            endClearButton.setVisibility(View.GONE);
        } else {
            endNameView.setText(query.endStation.stationName);
            endClearButton.setVisibility(View.VISIBLE);
        }

        if (startEmpty && endEmpty) {
            startNameView.setTextColor(activeTextColor);
            endNameView.setTextColor(activeTextColor);
            routeIcon.setVisibility(View.VISIBLE);
            arrowTextView.setTextColor(activeTextColor);
            searchBox.setBackgroundResource(R.drawable.search_box_background_gray);
            return;
        }
        startNameView.setTextColor(startEmpty ? placeholderTextColor : Color.BLACK);
        endNameView.setTextColor(endEmpty ? placeholderTextColor : Color.BLACK);
        routeIcon.setVisibility(View.GONE);
        arrowTextView.setTextColor(placeholderTextColor);
        searchBox.setBackgroundResource(R.drawable.search_box_background_red);
    }

    /**
     * Shows the loading dialog that CityLoadTask dismisses, then runs the task on the
     * application's own executor rather than the serial default.
     */
    public final void loadCityData() {
        DialogHelper dialogHelper = getDialogHelper();
        dialogHelper.setMessage("加载中...");
        dialogHelper.show();
        new CityLoadTask().executeOnExecutor(CMApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logPageStart(this, "首页");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying the reload flag reloads the city; other intents leave the
        // current map alone.
        if (intent.getBooleanExtra("EXTRA_BOOL_NEED_RELOAD", false)) {
            loadCityData();
        }
    }

    /**
     * Shows the cached headlines for a city, if any. The adapter, the rotation runnable and its
     * handler are each created once, so later calls only swap the data while the existing
     * three-second loop continues.
     */
    public final void loadHeadlines(int cityId) {
        SharedPreferences sharedPreferences = getSharedPreferences("CM_SHARE_PREFERENCE",
                Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("LocalHeadLineContent" + cityId, null);
        if (json != null) {
            if (headlineAdapter == null) {
                headlineAdapter = new HeadlineAdapter();
                headlineRecycler.setAdapter(headlineAdapter);
            }
            JsonArray jsonArray = new Gson().fromJson(json, JsonArray.class);
            headlineAdapter.setHeadlines(jsonArray);
            // An empty cached array hides the strip, but the rotation loop stays posted.
            headlineView.setVisibility(jsonArray.size() > 0 ? View.VISIBLE : View.GONE);
            if (scrollRunnable == null) {
                scrollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        headlineRecycler.smoothScrollToPosition(headlineAdapter.advanceIndex());
                        if (scrollRunnable != null) {
                            // Reposts itself every 3000 ms until onDestroy removes it.
                            scrollHandler.postDelayed(scrollRunnable, 3000);
                        }
                    }
                };
            }
            if (scrollHandler == null) {
                scrollHandler = new Handler();
                scrollHandler.postDelayed(scrollRunnable, 3000);
            }
        } else {
            headlineView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the strip, asks the server for the city's headlines, updates the cache, and then
     * displays whatever the cache holds. A city id of zero or below sends nothing and leaves the
     * strip hidden.
     */
    public void fetchHeadlines(final int cityId) {
        headlineView.setVisibility(View.GONE);
        if (cityId > 0) {
            final SharedPreferences sharedPreferences = getSharedPreferences("CM_SHARE_PREFERENCE",
                    Context.MODE_PRIVATE);
            // The stored modified value is sent with the request, with 1 as the default when
            // nothing has been cached yet for this city.
            final int modified = sharedPreferences.getInt("LocalHeadLineModified" +
                    cityId, 1);
            ApiClient.getHeadlineService().getLocalHeadlines(cityId, modified)
                    .enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            JsonObject jsonObject = (JsonObject) response.body();
                            // A null body skips the cache update and shows the existing cache.
                            if (jsonObject == null) {
                                loadHeadlines(cityId);
                                return;
                            }
                            String status = jsonObject.getAsJsonPrimitive("status").getAsString();
                            // "OK" replaces both cached values, "None" deletes them, and any other
                            // status leaves the cache as it was.
                            if ("OK".equals(status)) {
                                JsonArray content = jsonObject.getAsJsonArray("content");
                                // A missing content array is cached as "[]", which later hides the
                                // strip.
                                String str = content != null ? content.toString() : "[]";
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("LocalHeadLineModified" + cityId,
                                        jsonObject.getAsJsonPrimitive("modified").getAsInt());
                                editor.putString("LocalHeadLineContent" + cityId, str);
                                // commit writes synchronously, so loadHeadlines below reads the
                                // new values.
                                editor.commit();
                            } else if ("None".equals(status)) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.remove("LocalHeadLineModified" + cityId);
                                editor.remove("LocalHeadLineContent" + cityId);
                                editor.commit();
                            }
                            loadHeadlines(cityId);
                        }

                        @Override
                        public void onFailure(Call call, Throwable throwable) {
                            Log.d(MainActivity.class.getName(), throwable.toString());
                            // A failed request still shows the last cached headlines.
                            loadHeadlines(cityId);
                        }
                    });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // A null station means the page index is outside the current list, for example while the
        // pager is being cleared.
        NearestStation station = stationsAdapter.getStation(position);
        if (station == null) {
            Log.d(MainActivity.class.getName(), "onPageSelected");
            return;
        }
        mapFragment.showStationPanel(station.station);
        // The tab indicator takes the selected station's line colour.
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(station.metroLine.bgColor));
        Analytics.logEvent(this, "首页", "最近地铁切换");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * One nearest-station result: the user's fix, which is used later as the navigation start, the
     * station's line and station, and the distance between the fix and the station.
     */
    public class NearestStation {
        public double latitude;
        public double longitude;
        public MetroMap.Line metroLine;
        public MetroMap.Station station;
        public double distance;

        public NearestStation(double latitude, double longitude, MetroMap.Line metroLine,
                              MetroMap.Station station, double distance) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.metroLine = metroLine;
            this.station = station;
            this.distance = distance;
        }
    }
}
