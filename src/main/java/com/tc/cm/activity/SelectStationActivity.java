/*
 * Lets the user pick a route's start and end, either as metro stations or as named places tied to
 * their nearest station, and hands the pair to the shared route query. Both edit fields share one
 * StationAdapter: typing filters stations, exit points of interest and online suggestions, an
 * empty field shows saved history, and tapping a row fills whichever side selectingStart marks as
 * active. Location fixes, home and company shortcuts, favourites and the swap button write the
 * same eight start/end fields, after which updateViews redraws the fields and the list. The
 * confirm button checks the pair, saves history and either opens the route or finishes with a
 * broadcast, and a banner ad is loaded at the bottom when enabled.
 */
package com.tc.cm.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import analytics.Analytics;

import pub.devrel.easypermissions.EasyPermissions;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

/**
 * 选择上下车站点界面，显示各类信息
 */

public class SelectStationActivity extends BaseActivity
		implements View.OnClickListener, EasyPermissions.RationaleCallbacks {

	/**
	 * Backs the result list. It holds every drawable history row in allItems and shows
	 * filteredItems, which filter rebuilds and the suggestion callback may extend later.
	 */
	public static class StationAdapter extends BaseAdapter {
		/**
		 * Caches the three child views of a row and stores itself as the view's tag, so getView
		 * can reuse recycled rows without looking the views up again.
		 */
		public class ViewHolder {
			public LinearLayout	iconContainer;
			public TextView		titleView;
			public TextView		addressView;

			public ViewHolder(View view) {
				iconContainer = (LinearLayout) view.findViewById(R.id.list_cell_icon_container);
				titleView = (TextView) view.findViewById(R.id.list_cell_text1);
				addressView = (TextView) view.findViewById(R.id.list_cell_text2);
				view.setTag(this);
			}
		}

		/**
		 * One row of the list. A row with an empty name is drawn as a bare station with its line
		 * icons. A row with a name, from history or a suggestion, shows that name instead. A
		 * non-empty address is shown as a second line.
		 */
		public class ListItem {
			public MetroMap.Station	station;
			public String				name;
			public String				address;
			public double				latitude;
			public double				longitude;

			/**
			 * Local station matches pass a null name and 0,0 coordinates. POI matches pass the
			 * point of interest's name as address. Suggestions start with a null station, which
			 * the callback fills in.
			 */
			public ListItem(MetroMap.Station station, String name, String address, double lat, double lon) {
				this.station = station;
				this.name = name;
				this.address = address;
				this.latitude = lat;
				this.longitude = lon;
			}
		}

		public BaseActivity					activity;
		public MetroMap						stationData;
		public ArrayList<ListItem>				allItems;
		public ArrayList<ListItem>				filteredItems;
		public PoiSearch						poiSearch;
		public SuggestionSearch				suggestionSearch;
		/**
		 * Number of suggestion requests sent and not yet answered; it reaches zero only once the
		 * newest request has been answered.
		 */
		private int							suggestionCount;
		/**
		 * Set by filter when it sends a request and cleared at the start of every filter call, so
		 * replies that belong to an earlier query or to an empty query are dropped.
		 */
		private boolean						acceptSuggestion;

		/**
		 * History rows whose start station id is no longer in the map are skipped, so allItems
		 * holds only rows that can be drawn. When queryPoi is false, no suggestion search is
		 * created and filter shows local matches only.
		 */
		public StationAdapter(BaseActivity activity, MetroMap stationData, ArrayList<MetroDatabase.HistoryRecord> historyList, Boolean queryPoi) {
			this.stationData = stationData;
			this.activity = activity;

			this.allItems = new ArrayList<>();
			for (MetroDatabase.HistoryRecord r : historyList) {
				MetroMap.Station s = stationData.stations.get(r.station0Id);
				if (s != null) {
					allItems.add(new ListItem(s, r.station0Name, null, r.station0Latitude, r.station0Longitude));
				}
			}

			this.filteredItems = new ArrayList<>();
			if (queryPoi) {
				suggestionSearch = SuggestionSearch.newInstance();
				suggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
					@Override
					public void onGetSuggestionResult(SuggestionResult result) {
						// The count is decremented before the check and never goes below zero.
						// Example: typing "a" then "ab" sends two requests and the count is 2; the
						// first reply drops it to 1 and is ignored, the second drops it to 0 and
						// is appended.
						if (suggestionCount > 0) {
							suggestionCount--;
						}
						// Suggestions arrive asynchronously. Only the answer to the latest request
						// of the current filter is used, appended after its local matches; only
						// results that carry a point are used.
						if (suggestionCount > 0 || !acceptSuggestion) {
							return;
						}
						// A failed or null result appends nothing and leaves the local matches as
						// they are.
						if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
							Log.d(SelectStationActivity.class.getName(), result.toString());
							for (SuggestionResult.SuggestionInfo info : result.getAllSuggestions()) {
								if (info.pt != null) {
									ListItem item = new ListItem(null, info.key, info.address, info.pt.latitude, info.pt.longitude);
									// Each suggestion is mapped to its nearest station, so
									// choosing it yields a usable station as well as the place
									// name and coordinates.
									item.station = stationData.nearestStation(item.latitude, item.longitude, true);
									filteredItems.add(item);
								}
							}
							notifyDataSetChanged();
						}
					}
				});
			}
		}

		/**
		 * Deletes the stored history only for the current metro, then empties both in-memory lists
		 * so the list is blank at once.
		 */
		public void clearHistory() {
			MetroDatabase.HistoryTable.deleteHistoryByMetro(activity, stationData.metroId);
			allItems.clear();
			filteredItems.clear();
			notifyDataSetChanged();
		}

		/**
		 * Releases the search objects; the activity's onDestroy calls it, after which the adapter
		 * must not filter again.
		 */
		public void destroySearches() {
			if (poiSearch != null) {
				poiSearch.destroy();
			}
			if (suggestionSearch != null) {
				suggestionSearch.destroy();
			}
		}

		/**
		 * Rebuilds filteredItems synchronously. Empty input shows history. Otherwise station name
		 * or pinyin matches come first, then exit POI matches, and an online suggestion request is
		 * sent whose answer may be appended later. The same station can appear more than once,
		 * once per matching POI.
		 */
		public void filter(String s) {
			filteredItems.clear();
			acceptSuggestion = false;
			if (TextUtils.isEmpty(s)) {
				filteredItems.addAll(allItems);
			} else {
				// Input is lowercased for the pinyin fields, and the same lowercase string is also
				// compared against station and POI names.
				String lower = s.toLowerCase();
				for (Map.Entry<Integer, MetroMap.Station> e : stationData.stations.entrySet()) {
					if (e.getValue().stationName.contains(lower) || e.getValue().pinyin.contains(lower) || e.getValue().pinyinInitial.contains(lower)) {
						filteredItems.add(new ListItem(e.getValue(), null, null, 0, 0));
					}
				}
				for (Map.Entry<Integer, MetroMap.Station> e : stationData.stations.entrySet()) {
					for (MetroMap.Station.Exit exit : e.getValue().exits) {
						for (MetroMap.Poi poi : exit.pois) {
							if (poi.poiName.contains(lower)) {
								filteredItems.add(new ListItem(e.getValue(), null, poi.poiName, 0, 0));
							}
						}
					}
				}
				// Suggestions are only requested inside China and limited to the map's city.
				// Trimming removes spaces around the keyword before it is sent.
				if (!stationData.outsideChina) {
					String keyword = s.trim();
					// The counter and the flag change only when requestSuggestion reports the
					// request as sent, so a refused request does not leave the count waiting for a
					// reply.
					if (suggestionSearch != null && suggestionSearch.requestSuggestion(new SuggestionSearchOption().city(stationData.cityName).citylimit(true).keyword(keyword))) {
						suggestionCount++;
						acceptSuggestion = true;
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position) {
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are unused; rows are identified only by their position in filteredItems.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated without a parent, so the cell's own root layout params are not
			// applied. Recycled rows get their holder back from the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.list_cell_station_name, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ListItem item = filteredItems.get(position);
			// Old icons are removed first because a recycled row may still hold the icons of
			// another station.
			holder.iconContainer.removeAllViews();
			if (TextUtils.isEmpty(item.name)) {
				holder.iconContainer.setVisibility(View.VISIBLE);
				// This branch needs item.station to be non-null. One icon is added per node found
				// for the station, and each is bound to that node's line.
				for (MetroMap.Node node : item.station.findNodes()) {
					ImageView iv = new ImageView(activity);
					holder.iconContainer.addView(iv);
					// The cast holds because addView without params gives the child LinearLayout's
					// default params. These are then edited in place to add a 5 dp right margin.
					android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) iv.getLayoutParams();
					lp.setMargins(0, 0, activity.dpToPx(5.0), 0);
					stationData.bindIcon(activity, iv, node.lineId);
				}
				holder.titleView.setText(item.station.stationName);
			} else {
				holder.titleView.setText(item.name);
				holder.iconContainer.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(item.address)) {
				holder.addressView.setVisibility(View.GONE);
			} else {
				holder.addressView.setVisibility(View.VISIBLE);
				holder.addressView.setText(item.address);
			}
			return convertView;
		}

	}

	/**
	 * Current selection per side: a station, an optional place name and its coordinates. A
	 * non-empty name marks a place rather than a bare station and is shown in place of the station
	 * name.
	 */
	public MetroMap			stationData;
	public MetroMap.Station	startStation;
	public MetroMap.Station 	endStation;
	public String				startName;
	public String				endName;
	public double startLatitude;
	public double startLongitude;
	public double endLatitude;
	public double endLongitude;
	public View				swapButton;				// button
	public EditText			startEdit;				// field
	public EditText			endEdit;
	public ListView			stationList;			// field
	public View				homeButton;				// button
	public View				companyButton;			// button
	public View				startFavButton;		// button
	public View				endFavButton;			// button
	public View				emptyHistoryView;		// field
	public View				locateButton;			// button
	public View				clearButton;			// button

	public BDAbstractLocationListener locationListener;
	public LocationClient locationClient;
	/**
	 * Saved home and company entries, or null when none is stored; refreshFavorites loads them.
	 */
	public MetroDatabase.SettingRecord homeStation;
	public MetroDatabase.SettingRecord companyStation;
	public StationAdapter		adapter;
	/**
	 * True while the start field is the one being edited. List taps, location fixes and the home
	 * and company buttons write to the start side when it is set and to the end side otherwise.
	 */
	public boolean				selectingStart;
	public boolean				ready;                  // text watchers react only while true
	public boolean				locating;               // are we locating
	public FrameLayout 						adContainer;

	/**
	 * Request code passed to EasyPermissions for the fine location request.
	 */
	public final int locationRequestCode = 1002;

	/**
	 * Unregisters the listener before stopping the client and drops both references, so the next
	 * startLocating builds a fresh client and listener.
	 */
	private void stopLocating() {
		if (locationClient != null) {
			if (locationListener != null) {
				locationClient.unRegisterLocationListener(locationListener);
				locationListener = null;
			}
			locationClient.stop();
			locationClient = null;
		}
	}

	/**
	 * With permission granted, it initialises the location SDK through CMApplication and starts at
	 * once. Without it, an explanation dialog is shown first, and the system request is made only
	 * after the user agrees.
	 */
	private void checkLocationPermission() {
		if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			CMApplication.getInstance().initBaiduSdk(true);
			startLocating();
			Analytics.trackEvent(this, "线路查询屏幕", "定位当前位置");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("地铁通向您申请 定位权限");
			builder.setMessage("需要您授权 定位权限 用于定位当前位置和附近地铁站");
			builder.setNegativeButton("拒绝", (dialog, which) -> dialog.dismiss());
			builder.setPositiveButton("同意", (dialog, which) -> EasyPermissions.requestPermissions(SelectStationActivity.this, "定位权限：用于定位当前位置和附近地铁站", locationRequestCode, Manifest.permission.ACCESS_FINE_LOCATION));
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * Guarded by locating, so repeated taps during a fix do not register a second listener; the
	 * toast still shows on every call. If creating the client throws, locating is reset and
	 * nothing else runs.
	 */
	public final void startLocating() {
		Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
		if (!locating) {
			locating = true;
			if (locationClient == null) {
				try {
					locationClient = new LocationClient(SelectStationActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
					locating = false;
				}
			}
			if (locationClient != null) {
				final LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				option.setCoorType("bd09ll");
				// High accuracy, bd09ll coordinates, a 5000 ms scan span and addresses are
				// requested. The listener stops the client after its first callback, so only one
				// fix is used.
				option.setScanSpan(5000);
				option.setIsNeedAddress(true);
				locationClient.setLocOption(option);

				if (locationListener == null) {
					locationListener = new BDAbstractLocationListener() {
						@Override
						public void onReceiveLocation(BDLocation bdLocation) {
							// A fix counts only if it is non-null and neither coordinate equals
							// Double.MIN_VALUE; anything else falls to the failure toast.
							if (bdLocation != null && bdLocation.getLatitude() != Double.MIN_VALUE && bdLocation.getLongitude() != Double.MIN_VALUE) {
								// Inside the map's bounds, the nearest station becomes the active
								// side and the street address becomes its name. Coordinates are
								// stored only when an address came back, so a fix without an
								// address keeps the earlier coordinates.
								if (stationData.inBounds(bdLocation.getLatitude(), bdLocation.getLongitude())) {
									MetroMap.Station s = stationData.nearestStation(bdLocation.getLatitude(), bdLocation.getLongitude(), true);
									if (selectingStart) {
										startStation = s;
										startName = bdLocation.getAddrStr();
										if (!TextUtils.isEmpty(startName)) {
											startLatitude = bdLocation.getLatitude();
											startLongitude = bdLocation.getLongitude();
										}
									} else {
										endStation = s;
										endName = bdLocation.getAddrStr();
										if (!TextUtils.isEmpty(endName)) {
											endLatitude = bdLocation.getLatitude();
											endLongitude = bdLocation.getLongitude();
										}
									}
									updateViews();
									Analytics.trackEventWithLabel(SelectStationActivity.this, "线路查询屏幕", "定位成功", selectingStart ? "起点" : "终点", null);
								} else if (TextUtils.isEmpty(bdLocation.getCity())) {
									Toast.makeText(SelectStationActivity.this, "定位失败，请重试", Toast.LENGTH_SHORT).show();
								} else {
									new AlertDialog.Builder(SelectStationActivity.this)
											.setTitle("提示")
											.setMessage(getString(R.string.dialog_not_within_city, bdLocation.getCity(), bdLocation.getCity()))
											.setPositiveButton(android.R.string.ok, null)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
							}
							// Every path ends here, so each callback releases the client and
							// clears locating for the next attempt.
							stopLocating();
							locating = false;
						}
					};
				}
				locationClient.registerLocationListener(locationListener);
				locationClient.start();
			}
		}
	}

	// location permission denied: offer to open the app settings
	@Override
	public void onRationaleDenied(int requestCode) {
		// The dialog cannot be cancelled, so the user must choose. Settings builds a package: URI
		// from this app's package name to open its details page, and Cancel does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
				// 跳转到应用设置界面
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	public UnifiedBannerView bannerView;

	/**
	 * Destroys and removes any previous banner first, so the container holds one banner view. The
	 * new view is added right away, but the container is shown only once an ad is received and is
	 * hidden again when the ad is closed. The caller must still call loadAD on the returned view.
	 */
	public final UnifiedBannerView loadGdtBanner() {
		if (bannerView != null) {
			adContainer.removeView(bannerView);
			bannerView.destroy();
		}
		bannerView = new UnifiedBannerView(this, "YOUR_GDT_BANNER_POS_ID", new UnifiedBannerADListener() {
			@Override
			public void onNoAD(AdError error) {
				Log.i("AD_CHINAMETRO", "onNoAD, error code: " + error.getErrorCode() + ", error msg: " + error.getErrorMsg());
			}

			@Override
			public void onADReceive() {
				adContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onADExposure() {

			}

			@Override
			public void onADClosed() {
				adContainer.setVisibility(View.GONE);
			}

			@Override
			public void onADClicked() {
				Log.i("AD_CHINAMETRO", "onADClicked");
			}

			@Override
			public void onADLeftApplication() {

			}
		});
		// A refresh interval of 30 is set on the banner before it is attached.
		bannerView.setRefresh(30);
		adContainer.addView(bannerView, createBannerLayoutParams());
		return bannerView;
	}

	/**
	 * Full screen width at a 6.4:1 ratio. For example, a 1080 px wide display gives 1080 / 6.4 =
	 * 168.75, which rounds to a 169 px high banner.
	 */
	public final FrameLayout.LayoutParams createBannerLayoutParams() {
		Point outputSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(outputSize);
		int width = outputSize.x;
		int height = Math.round(width / 6.4f);
		return new FrameLayout.LayoutParams(width, height);
	}

	@Override
	public void onRationaleAccepted(int requestCode) {

	}

	/**
	 * Hides the soft keyboard for the window the given field belongs to. Both fields share that
	 * window, so passing startEdit also hides the keyboard while endEdit has focus.
	 */
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Reloads the saved home and company entries, and each button shows as selected only when its
	 * entry exists. This must run before any code that reads homeStation or companyStation.
	 */
	public final void refreshFavorites() {
		homeStation = SettingsActivity.loadHome(getApplicationContext());
		companyStation = SettingsActivity.loadCompany(getApplicationContext());
		homeButton.setSelected(homeStation != null);
		companyButton.setSelected(companyStation != null);
	}

	/**
	 * Runs on the UI thread, immediately when already on it, so callbacks from other threads may
	 * call it.
	 */
	public final void updateViews() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The watchers are muted while text is set from code, so redrawing a field is not
				// treated as typing and does not refilter or clear a selection.
				ready = false;

				// A field is overwritten only when its side has a name or a station. When both are
				// null the existing text is left, which is why swap clears the fields itself.
				if (!TextUtils.isEmpty(startName)) {
					startEdit.setText(startName);
				} else if (startStation != null) {
					startEdit.setText(startStation.stationName);
				}
				startEdit.setSelection(startEdit.getEditableText().length());
				if (!TextUtils.isEmpty(endName)) {
					endEdit.setText(endName);
				} else if (endStation != null) {
					endEdit.setText(endStation.stationName);
				}
				endEdit.setSelection(endEdit.getEditableText().length());
				updateConfirmIcon();

				// Filtering with null resets the list to history and drops any pending suggestion
				// replies. The trash button is hidden when there is no history.
				adapter.filter(null);
				clearButton.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
				emptyHistoryView.setVisibility(View.VISIBLE);

				ready = true;

			}
		});

	}

	/**
	 * Shows a grey bus icon with no background while either field is empty, and a green icon on a
	 * green background once both have text. It checks the text, not the selected stations.
	 */
	public final void updateConfirmIcon()
	{
		ImageView confirmButton =(ImageView) findViewById(R.id.activity_select_station_back_icon);
		if (TextUtils.isEmpty(startEdit.getEditableText().toString()) || TextUtils.isEmpty(endEdit.getEditableText().toString())) {
			confirmButton.setImageResource(R.drawable.ic_bus_grey);
			confirmButton.setBackground(null);
		} else {
			confirmButton.setImageResource(R.drawable.ic_bus_green);
			confirmButton.setBackgroundResource(R.color.bg_bus_green);
		}
	}

	public TTNativeExpressAd expressAd;

	/**
	 * Clears the container, asks the ad SDK for one banner sized from createBannerLayoutParams
	 * converted to dp, and renders it when it arrives. The container is shown on load and hidden
	 * again on a load or render failure.
	 */
	public final void loadCsjBanner() {
		adContainer.removeAllViews();

		TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
		TTAdSdk.getAdManager().requestPermissionIfNecessary(this);

		FrameLayout.LayoutParams lp = createBannerLayoutParams();
		float expressViewWidth = TCUtil.px2dp(this, lp.width);
		float expressViewHeight = TCUtil.px2dp(this, lp.height);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId("YOUR_CSJ_BANNER_CODE_ID")
				.setSupportDeepLink(true)
				.setAdCount(1)
				.setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
				.setAdLoadType(TTAdLoadType.PRELOAD)
				.build();

		mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int i, String s) {
				Log.i("AD_CHINAMETRO", "CSJ:onError(" + SelectStationActivity.class.getSimpleName() + "), error code: " + i + ", error msg: " + s);
				// On a load error the container is emptied and hidden.
				adContainer.removeAllViews();
				adContainer.setVisibility(View.GONE);
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
				Log.i("AD_CHINAMETRO", "CSJ:onNativeExpressAdLoad(" + SelectStationActivity.class.getSimpleName() + ")");
				// An empty or null list returns without showing the container.
				if (list == null || list.size() == 0) {
					return;
				}

				adContainer.setVisibility(View.VISIBLE);
				expressAd = list.get(0);
				// 30*1000 is 30,000 ms between carousel slides.
				expressAd.setSlideIntervalTime(30*1000);
				final long startTime = System.currentTimeMillis();
				expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
					@Override
					public void onAdClicked(View view, int i) {
						Log.i("AD_CHINAMETRO", "CSJ:onAdClicked");
					}

					@Override
					public void onAdShow(View view, int i) {
						Log.i("AD_CHINAMETRO", "CSJ:onAdShow");
					}

					@Override
					public void onRenderFail(View view, String s, int i) {
						Log.i("AD_CHINAMETRO", "CSJ:onRenderFail, error code: " + i + ", error msg: " + s + ", " + (System.currentTimeMillis() - startTime));
						adContainer.setVisibility(View.GONE);
					}

					@Override
					public void onRenderSuccess(View view, float width, float height) {
						Log.i("AD_CHINAMETRO", "CSJ:onRenderSuccess : " + (System.currentTimeMillis() - startTime));
						// Replaces any earlier content with the rendered view, so only one banner
						// is shown.
						adContainer.removeAllViews();
						adContainer.addView(view);
					}
				});

				//dislike setting
				expressAd.setDislikeCallback(SelectStationActivity.this, new TTAdDislike.DislikeInteractionCallback() {
					@Override
					public void onShow() {

					}

					@Override
					public void onSelected(int i, String s, boolean e) {
						// Any dislike selection removes the banner; the extra analytics event is
						// sent only when the SDK forced the close.
						adContainer.removeAllViews();
						if (e) {
							Log.i("AD_CHINAMETRO", "CSJ:Dislike:onSelected 穿山甲sdk强制将view关闭了");
							Analytics.trackEvent(SelectStationActivity.this, "CSJ_AD_SearchBanner", "dislikeSelected");
						}
					}

					@Override
					public void onCancel() {
						Log.i("AD_CHINAMETRO", "CSJ:Dislike:onCancel");
					}
				});
				expressAd.render();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results change state, and each of them ends in one updateViews call.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 7: { // start pin
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				startStation = stationData.stations.get(stationId);
				startName = stationName;
				startLatitude = stationLatitude;
				startLongitude = stationLongitude;
				break;
			}
			case 17: { // end pin
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				endStation = stationData.stations.get(stationId);
				endName = stationName;
				endLatitude = stationLatitude;
				endLongitude = stationLongitude;
				break;
			}
			case 27: { // home pin
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				// The picked station is saved as home and read back through refreshFavorites, so
				// homeStation is set before it fills the active side below.
				SettingsActivity.saveHome(getApplicationContext(), stationId, stationLatitude, stationLongitude, stationName);
				refreshFavorites();
				if (selectingStart) {
					startStation = stationData.stations.get(homeStation.stationId);
					startName = homeStation.stationName;
					startLatitude = homeStation.stationLatitude;
					startLongitude = homeStation.stationLongitude;
				} else {
					endStation = stationData.stations.get(homeStation.stationId);
					endName = homeStation.stationName;
					endLatitude = homeStation.stationLatitude;
					endLongitude = homeStation.stationLongitude;
				}
				break;
			}
			case 37: { // company pin
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				// Same order as for home: save, reload, then apply to the side being edited.
				SettingsActivity.saveCompany(getApplicationContext(), stationId, stationLatitude, stationLongitude, stationName);
				refreshFavorites();
				if (selectingStart) {
					startStation = stationData.stations.get(companyStation.stationId);
					startName = companyStation.stationName;
					startLatitude = companyStation.stationLatitude;
					startLongitude = companyStation.stationLongitude;
				} else {
					endStation = stationData.stations.get(companyStation.stationId);
					endName = companyStation.stationName;
					endLatitude = companyStation.stationLatitude;
					endLongitude = companyStation.stationLongitude;
				}
				break;
			}
			}
			updateViews();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_select_station_location: {
			checkLocationPermission();
			break;
		}
		case R.id.activity_select_station_swap: {
			// All four start fields are exchanged with the end fields, so a place name keeps its
			// own coordinates.
			MetroMap.Station tempStation = startStation;
			startStation = endStation;
			endStation = tempStation;
			String tempName = startName;
			startName = endName;
			endName = tempName;
			double tempStationLatitude = startLatitude;
			startLatitude = endLatitude;
			endLatitude = tempStationLatitude;
			double tempStationLongitude = startLongitude;
			startLongitude = endLongitude;
			endLongitude = tempStationLongitude;
			// updateViews leaves a field untouched when its side is empty, so text carried over
			// from the other side is cleared here.
			if (startStation == null && TextUtils.isEmpty(startName)) {
				startEdit.setText("");
			}
			if (endStation == null && TextUtils.isEmpty(endName)) {
				endEdit.setText("");
			}
			updateViews();
			Analytics.trackEvent(this, "线路查询屏幕", "交换起始点");
			break;
		}
		case R.id.activity_select_station_home: {
			// With no saved home, the picker opens and onActivityResult applies the choice.
			// Otherwise the saved entry fills the active side at once.
			if (homeStation == null) {
				startActivityForResult(new Intent(getApplicationContext(), SingleStationSelectActivity.class), 27);
			} else {
				if (selectingStart) {
					startStation = stationData.stations.get(homeStation.stationId);
					startName = homeStation.stationName;
					startLatitude = homeStation.stationLatitude;
					startLongitude = homeStation.stationLongitude;
				} else {
					endStation = stationData.stations.get(homeStation.stationId);
					endName = homeStation.stationName;
					endLatitude = homeStation.stationLatitude;
					endLongitude = homeStation.stationLongitude;
				}
				updateViews();
			}
			Analytics.trackEvent(this, "线路查询屏幕", "家");
			break;
		}
		case R.id.activity_select_station_company: {
			if (companyStation == null) {
				startActivityForResult(new Intent(getApplicationContext(), SingleStationSelectActivity.class), 37);
			} else {
				if (selectingStart) {
					startStation = stationData.stations.get(companyStation.stationId);
					startName = companyStation.stationName;
					startLatitude = companyStation.stationLatitude;
					startLongitude = companyStation.stationLongitude;
				} else {
					endStation = stationData.stations.get(companyStation.stationId);
					endName = companyStation.stationName;
					endLatitude = companyStation.stationLatitude;
					endLongitude = companyStation.stationLongitude;
				}
				updateViews();
			}
			Analytics.trackEvent(this, "线路查询屏幕", "公司");
			break;
		}
		case R.id.start_favorite_button: {
			startActivityForResult(new Intent(this, FavoriteListActivity.class), 7);
			Analytics.trackEvent(this, "线路查询屏幕", "从收藏选择起点");
			break;
		}
		case R.id.end_favorite_button: {
			startActivityForResult(new Intent(this, FavoriteListActivity.class), 17);
			Analytics.trackEvent(this, "线路查询屏幕", "从收藏选择终点");
			break;
		}
		case R.id.activity_select_station_trash: {
			// Asks before deleting, since clearHistory removes the stored history for this metro.
			new AlertDialog.Builder(this)
					.setMessage("确认清空历史记录？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							adapter.clearHistory();
						}
					})
					.show();
			break;
		}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_station);

		// The initial state comes from the shared route query, so reopening the screen shows the
		// last chosen pair.
		stationData = AppState.getInstance().getMetroMap();
		MetroMap.RouteQuery routeQuery = AppState.getInstance().routeQuery;

		startStation = routeQuery.startStation;
		endStation = routeQuery.endStation;
		startName = routeQuery.startName;
		endName = routeQuery.endName;
		startLatitude = routeQuery.startLat;
		startLongitude = routeQuery.startLong;
		endLatitude = routeQuery.endLat;
		endLongitude = routeQuery.endLong;

		swapButton = findViewById(R.id.activity_select_station_swap);
		startEdit = (EditText) findViewById(R.id.activity_select_station_start_station_name);
		endEdit = (EditText) findViewById(R.id.activity_select_station_end_station_name);
		startFavButton = findViewById(R.id.start_favorite_button);
		endFavButton = findViewById(R.id.end_favorite_button);
		emptyHistoryView = findViewById(R.id.activity_select_station_empty);
		locateButton = findViewById(R.id.activity_select_station_location);
		homeButton = findViewById(R.id.activity_select_station_home);
		companyButton = findViewById(R.id.activity_select_station_company);
		stationList = (ListView) findViewById(R.id.activity_select_station_list);
		clearButton = findViewById(R.id.activity_select_station_trash);

		// Dims the trash button's background while it is pressed. Returning false lets the click
		// listener still fire.
		clearButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(150);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});

		clearButton.setOnClickListener(this);

		adapter = new StationAdapter(this, stationData, MetroDatabase.HistoryTable.loadAllHistory(getApplicationContext()), true);
		stationList.setAdapter(adapter);

		// updateViews runs synchronously here on the UI thread, so the check below sees the new
		// text. Focus goes to the start field if it is empty, and to the end field otherwise.
		updateViews();
		if (TextUtils.isEmpty(startEdit.getEditableText().toString().trim())) {
			selectingStart = true;
			startEdit.requestFocus();
		} else {
			selectingStart = false;
			endEdit.requestFocus();
		}

		stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row replaces the active side, including its name and coordinates;
				// plain station rows carry a null name and 0,0.
				StationAdapter.ListItem curItem = adapter.filteredItems.get(position);
				if (selectingStart) {
					startStation = curItem.station;
					startName = curItem.name;
					startLatitude = curItem.latitude;
					startLongitude = curItem.longitude;
					// Choosing the station already set on the other side clears that side, so a
					// list tap does not leave both sides on one station.
					if (startStation == endStation) {
						endName = null;
						endStation = null;
						endLatitude = 0;
						endLongitude = 0;
						// The other field's watcher ignores this change because it reacts only for
						// the side being edited.
						endEdit.setText("");
					}
					Analytics.trackEventWithLabel(SelectStationActivity.this, "线路查询屏幕", "设置起点", startStation.stationName, null);
				} else {
					endStation = curItem.station;
					endName = curItem.name;
					endLatitude = curItem.latitude;
					endLongitude = curItem.longitude;
					if (startStation == endStation) {
						startName = null;
						startStation = null;
						startLatitude = 0;
						startLongitude = 0;
						startEdit.setText("");
					}
					Analytics.trackEventWithLabel(SelectStationActivity.this, "线路查询屏幕", "设置终点", endStation.stationName, null);
				}
				updateViews();
			}
		});

		stationList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false, so the list still scrolls and handles taps after the keyboard is
				// hidden.
				hideKeyboard(startEdit);
				return false;
			}
		});

		findViewById(R.id.activity_select_station_root).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(startEdit);
				// The root consumes its touches, so tapping outside the fields only hides the
				// keyboard.
				return true;
			}
		});

		swapButton.setOnClickListener(this);

		startEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus decides the active side, and each change redraws the fields and resets the
				// list to history.
				selectingStart = hasFocus;
				updateViews();
			}
		});

		endEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				selectingStart = !hasFocus;
				updateViews();
			}
		});

		TextWatcher textWatch = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the active field reacts, and only to user edits, since ready is false while
				// code sets the text. Emptying the text clears this side's station and name and
				// shows history again. Any other text filters the list and hides the trash button
				// and the empty-history view.
				if (selectingStart && ready) {
					if (TextUtils.isEmpty(s)) {
						startStation = null;
						startName = null;
						updateViews();
					} else {
						clearButton.setVisibility(View.GONE);
						adapter.filter(s.toString().trim());
						emptyHistoryView.setVisibility(View.GONE);
					}
				}
			}
		};

		startEdit.addTextChangedListener(textWatch);

		TextWatcher textWatchEnd = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the start watcher for the end field, active while selectingStart is
				// false.
				if (!selectingStart && ready) {
					if (TextUtils.isEmpty(s)) {
						endStation = null;
						endName = null;
						updateViews();
					} else {
						clearButton.setVisibility(View.GONE);
						adapter.filter(s.toString().trim());
						emptyHistoryView.setVisibility(View.GONE);
					}
				}
			}
		};

		endEdit.addTextChangedListener(textWatchEnd);

		startFavButton.setOnClickListener(this);
		endFavButton.setOnClickListener(this);
		locateButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		companyButton.setOnClickListener(this);

		refreshFavorites();

		findViewById(R.id.activity_select_station_back_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When both sides are set, they are cleared locally before leaving; the shared
				// route query is not changed here.
				if (startStation != null && endStation != null){
					startStation = null;
					startName = null;
					endStation = null;
					endName = null;
					updateViews();
				}
				onBackPressed();
			}
		});
		findViewById(R.id.activity_select_station_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: missing start, missing end, then the same station on
				// both sides, each with its own dialog.
				if (startStation == null) {
					startEdit.requestFocus();
					new AlertDialog.Builder(SelectStationActivity.this)
							.setMessage("请选择列表上的地址作为起点")
							.setPositiveButton("知道了", null)
							.show();
				} else if (endStation == null) {
					endEdit.requestFocus();
					new AlertDialog.Builder(SelectStationActivity.this)
							.setMessage("请选择列表上的地址作为终点")
							.setPositiveButton("知道了", null)
							.show();
				} else if (startStation == endStation) {
					new AlertDialog.Builder(SelectStationActivity.this)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage("起点和终点不能设置为同一站哦")
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} else {
					MetroMap.RouteQuery routeQuery = AppState.getInstance().routeQuery;
					routeQuery.startStation = startStation;
					routeQuery.startName = startName;
					routeQuery.startLat = startLatitude;
					routeQuery.startLong = startLongitude;
					routeQuery.endStation = endStation;
					routeQuery.endName = endName;
					routeQuery.endLat = endLatitude;
					routeQuery.endLong = endLongitude;
					// The fastest route option is set on every confirm.
					routeQuery.fastest = true;
					// Place entries are saved with their name and coordinates, while bare stations
					// are stored by id only.
					if (TextUtils.isEmpty(startName)) {
						MetroDatabase.HistoryTable.addHistoryStation(SelectStationActivity.this, startStation.stationId);
					} else {
						MetroDatabase.HistoryTable.saveHistoryStation(SelectStationActivity.this, startName, startStation.stationId, startLatitude, startLongitude);
					}
					if (TextUtils.isEmpty(endName)) {
						MetroDatabase.HistoryTable.addHistoryStation(SelectStationActivity.this, endStation.stationId);
					} else {
						MetroDatabase.HistoryTable.saveHistoryStation(SelectStationActivity.this, endName, endStation.stationId, endLatitude, endLongitude);
					}
					// For metro id 27 the route is loaded and opened through CMApplication. For
					// any other metro this screen finishes and broadcasts event 118 on
					// CMApplication's broadcast action.
					if (stationData.metroId == 27) {
						CMApplication.getInstance().loadRouteAndOpen(null, SelectStationActivity.this, false);
					} else {
						SelectStationActivity.this.finish();
						SelectStationActivity.this.sendBroadcast(new Intent(CMApplication.broadcastAction)
								.putExtra("BROAD_CAST_EVENT_KEY", 118));
					}
					Analytics.trackEventWithLabel(SelectStationActivity.this, "线路查询屏幕", "出发", routeQuery.toString(), null);
				}
			}
		});

		adContainer = findViewById(R.id.activity_select_station_banner_container);

		// At most one banner type is loaded, and GDT takes precedence when both flags are set.
		if (gdtEnabled) {
			loadGdtBanner().loadAD();
		} else if (csjEnabled) {
			loadCsjBanner();
		}
	}

	@Override
	public void onDestroy() {
		// Releases the search objects and any location client before the activity goes away, then
		// destroys either ad view that was created.
		adapter.destroySearches();

		stopLocating();
		super.onDestroy();
		if (expressAd != null) {
			expressAd.destroy();
		}

		if (bannerView != null) {
			bannerView.destroy();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume is reported to analytics under this screen's name.
		Analytics.trackPageResume(this, "线路查询屏幕");
	}

}
