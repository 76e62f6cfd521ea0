/*
 * Lets the user pick a start and an end for a metro route query, then starts the route search.
 * Each end is held as four fields: a station, an optional place name, and a latitude and
 * longitude. These are filled from list taps, the current location, saved home or work entries,
 * favorites, or a swap. refreshInputArea then copies those fields into the two text inputs and
 * resets the list. Typing in the focused input drives StationFilterAdapter, which matches stations
 * and exit POIs locally and may append city POI search results. The right action-bar button
 * validates both ends, stores them in the application and in history, and moves on to route
 * planning.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.tc.TCActionBar;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * isStartOrEndhasFocus decides which end a list tap or the location, home or work button fills, so
 * the focus listeners must keep that flag in step with the inputs.
 */
public class CMSelectStationActivity extends CMActivity implements View.OnClickListener{

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the four callers apart only
	 * by these values, so they must stay distinct.
	 */
	private static final int CALL_FAVORITE_FOR_START = 7;
	private static final int CALL_FAVORITE_FOR_END = 17;
	private static final int CALL_SET_HOME = 27;
	private static final int CALL_SET_WORK = 37;
	private CMData.Metro metro;
	private StationFilterAdapter stationAdapter;
	/**
	 * True while the start input is focused and false while the end input is. Both focus listeners
	 * write it, and every "fill the current end" path reads it.
	 */
	private boolean isStartOrEndhasFocus;
	private View activity_select_station_exchange;
	private EditText activity_select_station_input_start;
	private EditText activity_select_station_input_end;
	private View activity_select_station_input_start_bookmark;
	private View activity_select_station_input_end_bookmark;
	private View activity_select_station_location_area;
	private ListView activity_select_station_list;
	private View activity_select_station_clear;
	/**
	 * A local station match leaves the name null and the coordinates 0. A place result keeps its
	 * own name and position next to its nearest station.
	 */
	private CMData.Metro.Station startStation;
	private CMData.Metro.Station endStation;
	private String startName;
	private String endName;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	/**
	 * Cleared by refreshInputArea and by the swap before they set text in code, so the text
	 * watchers skip those changes and only real typing filters the list.
	 */
	private boolean isTextChangeFromUserInput;

	private BDLocationListener locationListener;
	/**
	 * Stops doLocate from starting a second request while one is pending; the location callback
	 * resets it.
	 */
	private boolean isLocating;
	private LocationClient locationClient;
	private View activity_select_station_locate;
	private View activity_select_station_home;
	private View activity_select_station_work;
	/**
	 * Saved home and work entries, reloaded by refreshHomeAndWork. Null means not yet set, which
	 * turns the matching button into a "set it" action.
	 */
	private CMSettingFragment.CMSettingData home;
	private CMSettingFragment.CMSettingData work;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cm_activity_select_station);
		getTCActionBar().enableImmersiveMode(false);
		
		metro = CMData.getInstance().getMetro();

		// The screen starts from the route already held by the application, so reopening it shows
		// the last chosen ends.
		startStation = cmApplication.startStation;
		endStation = cmApplication.endStation;
		startName = cmApplication.startName;
		endName = cmApplication.endName;
		startLatitude = cmApplication.startLatitude;
		startLongitude = cmApplication.startLongitude;
		endLatitude = cmApplication.endLatitude;
		endLongitude = cmApplication.endLongitude;
		
		activity_select_station_exchange = findViewById(R.id.activity_select_station_exchange);
		activity_select_station_input_start = (EditText) findViewById(R.id.activity_select_station_input_start);
		activity_select_station_input_end = (EditText) findViewById(R.id.activity_select_station_input_end);
		activity_select_station_input_start_bookmark = findViewById(R.id.activity_select_station_input_start_bookmark);
		activity_select_station_input_end_bookmark = findViewById(R.id.activity_select_station_input_end_bookmark);
		
		activity_select_station_location_area = findViewById(R.id.activity_select_station_location_area);
		activity_select_station_locate = findViewById(R.id.activity_select_station_locate);
		activity_select_station_home = findViewById(R.id.activity_select_station_home);
		activity_select_station_work = findViewById(R.id.activity_select_station_work);
		activity_select_station_list = (ListView) findViewById(R.id.activity_select_station_list);
		activity_select_station_clear = findViewById(R.id.activity_select_station_clear);
		// Dims the clear button's background while pressed and restores it on release. Returning
		// false lets the click listener still fire.
		activity_select_station_clear.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					v.getBackground().setAlpha(150);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});
		activity_select_station_clear.setOnClickListener(this);
		
		// History entries seed the adapter's default list, which is shown whenever the filter is
		// empty. The adapter keeps the POI search instance and releases it in onDestroy through
		// destory().
		stationAdapter = new StationFilterAdapter(this, metro, CMRightFragment.getHisStaion(getApplicationContext()), PoiSearch.newInstance());
		activity_select_station_list.setAdapter(stationAdapter);

		// Must run before the focus choice below, because this call is what puts any saved start
		// text into the input.
		refreshInputArea();
		
		// An empty start input gets focus first; otherwise the end input does. Example: reopening
		// with only a start set focuses the end input.
		if(TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString().trim())){
			isStartOrEndhasFocus = true;
			activity_select_station_input_start.requestFocus();
		}else{
			isStartOrEndhasFocus = false;
			activity_select_station_input_end.requestFocus();
		}
		activity_select_station_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads filterElements at the tapped position, so appended search results can be
				// picked as well as local matches.
				StationFilterAdapter.FilterElement filterElement = stationAdapter.filterElements.get(position);
				if(isStartOrEndhasFocus){
					startStation = filterElement.station;
					startName = filterElement.bdName;
					startLatitude = filterElement.bdLatitude;
					startLongitude = filterElement.bdLongitude;
					// Both ends may not be the same station object, so the other end is wiped and
					// its text cleared. refreshInputArea then leaves that input empty, because
					// both its name and its station are null.
					if(startStation == endStation){
						endName = null;
						endStation = null;
						endLatitude = 0;
						endLongitude = 0;
						activity_select_station_input_end.setText("");
					}
					// Records a tracking event naming the station picked from the list for the
					// start box.
					Map<String,String> map = new HashMap<String,String>();
					map.put("source", "searchInput");
					map.put("stationName", startStation.stationName);
					TCTrackAgent.onFlurryEvent("StartInputBox", map);
				}else{
					endStation = filterElement.station;
					endName = filterElement.bdName;
					endLatitude = filterElement.bdLatitude;
					endLongitude = filterElement.bdLongitude;
					if(startStation == endStation){
						startName = null;
						startStation = null;
						startLatitude = 0;
						startLongitude = 0;
						activity_select_station_input_start.setText("");
					}
					Map<String,String> map = new HashMap<String,String>();
					map.put("source", "searchInput");
					map.put("stationName", endStation.stationName);
					TCTrackAgent.onFlurryEvent("EndInputBox", map);
				}
				refreshInputArea();
			}
			
		});
		// Touching the list hides the keyboard. Returning false keeps scrolling and item clicks
		// working.
		activity_select_station_list.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBroad(activity_select_station_input_start);
				return false;
			}
		});
		// Returning true consumes touches on the label, so they only dismiss the keyboard.
		findViewById(R.id.activity_select_station_used_label).setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBroad(activity_select_station_input_start);
				return true;
			}
		});
		
		activity_select_station_exchange.setOnClickListener(this);
		// Start gaining focus sets the flag true, and end gaining focus sets it false through the
		// negation below. When focus moves from start to end, start's loss and end's gain both
		// give false, so the order of the two callbacks does not matter.
		activity_select_station_input_start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isStartOrEndhasFocus = hasFocus;
				refreshInputArea();
			}
		});
		activity_select_station_input_end.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isStartOrEndhasFocus = !hasFocus;
				refreshInputArea();
			}
		});
		
		activity_select_station_input_start.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Reacts only when this input is the focused one and the change came from typing.
				// Clearing the text drops the start station and name, keeps the coordinates, and
				// shows history again. Any other text hides the clear and location controls and
				// filters on the trimmed text.
				if(isStartOrEndhasFocus && isTextChangeFromUserInput){
					if(TextUtils.isEmpty(s)){
						startStation = null;
						startName = null;
						refreshInputArea();
					}else{
						activity_select_station_clear.setVisibility(View.GONE);
						
						stationAdapter.setFilter(s.toString().trim());
						
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});
		activity_select_station_input_end.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Same rules as the start watcher, mirrored for the end input and the negated
				// focus flag.
				if((!isStartOrEndhasFocus) && isTextChangeFromUserInput){
					if(TextUtils.isEmpty(s)){
						endStation = null;
						endName = null;
						refreshInputArea();
					}else{
						activity_select_station_clear.setVisibility(View.GONE);
						
						stationAdapter.setFilter(s.toString().trim());
						
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});
		
		activity_select_station_input_start_bookmark.setOnClickListener(this);
		activity_select_station_input_end_bookmark.setOnClickListener(this);

		activity_select_station_locate.setOnClickListener(this);
		activity_select_station_home.setOnClickListener(this);
		activity_select_station_work.setOnClickListener(this);
		// Sets the selected state of the home and work buttons before the user can press them.
		refreshHomeAndWork();
		
		TCTrackAgent.onGoogleAgentScreen("线路查询屏幕");

        initAD();
	}

    private void initAD() {
        FrameLayout container = (FrameLayout) findViewById(R.id.activity_select_station_ad_container);
        // The banner refreshes every 30 seconds and offers a close button. It is added to the
        // container before loading.
        BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
        bv.setRefresh(30);
        bv.setShowClose(true);
        container.addView(bv);
        bv.loadAD();
    }

    private void refreshHomeAndWork() {
		home = CMSettingFragment.getHome(getApplicationContext());
		work = CMSettingFragment.getWork(getApplicationContext());
		// The selected state shows whether an entry is saved.
		activity_select_station_home.setSelected(home != null);
		activity_select_station_work.setSelected(work != null);
	}
	/**
	 * Shows a toast on every press but runs only one request at a time. The client is created once
	 * and set to high accuracy, bd09ll coordinates, a 5000 ms scan interval and an address lookup.
	 * The listener is also created once; it is registered on each start and unregistered in
	 * cancelLocate.
	 */
	private void doLocate(){
		Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
		if(!isLocating){
			isLocating = true;
			if(locationClient == null){
				locationClient = new LocationClient(this);
			}
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setScanSpan(5000);
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
			locationClient.start();
			
			if(locationListener == null){
				locationListener = new BDLocationListener() {
					
					@Override
					public void onReceiveLocation(BDLocation location) {
						// A null fix, or a coordinate equal to Double.MIN_VALUE, is treated as a
						// failed location.
						if(location == null 
								|| location.getLatitude() == Double.MIN_VALUE 
								|| location.getLongitude() == Double.MIN_VALUE){
							Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
						}else{
							// Inside the current city, the nearest station becomes the focused end
							// and the returned address becomes its name. The fix coordinates are
							// stored only when an address came back; otherwise the previous
							// coordinates stay.
							if(metro.isBaiduLoactionInThisCity(location.getLatitude(),location.getLongitude())){
								CMData.Metro.Station nearestStation = metro.getNearestStation(location.getLatitude(),location.getLongitude(), true);
								if(isStartOrEndhasFocus){
									startStation = nearestStation;
									startName = location.getAddrStr();
									if(!TextUtils.isEmpty(startName)){
										startLatitude = location.getLatitude();
										startLongitude = location.getLongitude();
									}
								}else{
									endStation = nearestStation;
									endName = location.getAddrStr();
									if(!TextUtils.isEmpty(endName)){
										endLatitude = location.getLatitude();
										endLongitude = location.getLongitude();
									}
								}
								refreshInputArea();
							}else{
								if(TextUtils.isEmpty(location.getCity())){
									Toast.makeText(cmApplication, "定位失败，请重试", Toast.LENGTH_SHORT).show();
								}else{
									new AlertDialog.Builder(CMSelectStationActivity.this)
												.setTitle("提示")
												.setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity())).setPositiveButton(android.R.string.ok, null).show();
								}
							}
							TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
						}
						// Every callback ends the session, so despite the scan interval only one
						// fix is used per press. isLocating is then reset so the next press can
						// start again.
						cancelLocate();
				    	isLocating = false;
					}
					
					@Override
					public void onConnectHotSpotMessage(String message, int connectType) {
					}
				};
			}
			locationClient.registerLocationListener(locationListener);
			locationClient.requestLocation();
		}
	}
	/**
	 * Does nothing when no client exists yet, so onDestroy can call it whether or not location was
	 * ever used.
	 */
	private void cancelLocate(){
		if(locationClient != null){
			if(locationListener != null){
				locationClient.unRegisterLocationListener(locationListener);
			}
			locationClient.stop();
		}
	}
	@Override
	protected void onDestroy() {
		// Releases the adapter's POI search and stops location before the activity is torn down.
		stationAdapter.destory();
		
		cancelLocate();
		
		super.onDestroy();
	}
	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("线路查询");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With both ends set, the left button shows as cancel (see refreshLeftBtn), so
				// pressing it clears both ends before going back.
				if(startStation != null && endStation != null){
					startStation = null;
					startName = null;
					endStation = null;
					endName = null;
					refreshInputArea();
				}
				onBackPressed();
			}
		});
		getTCActionBar().setRightAction(R.drawable.cm_action_bar_go,com.tc.cm.R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks for the start first, then the end, focusing the missing input and
				// explaining in a dialog.
				if(startStation == null){
					activity_select_station_input_start.requestFocus();
					new AlertDialog.Builder(CMSelectStationActivity.this)
						.setMessage("请选择列表上的地址作为起点")
						.setPositiveButton("知道了", null).show();
				}else if(endStation == null){
					activity_select_station_input_end.requestFocus();
					new AlertDialog.Builder(CMSelectStationActivity.this)
					.setMessage("请选择列表上的地址作为终点")
					.setPositiveButton("知道了", null).show();
				}else{
					// A dialog rejects the route when both ends hold the identical station object.
					if(startStation == endStation){
						new AlertDialog.Builder(CMSelectStationActivity.this)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage("起点和终点不能设置为同一站哦")
							.setPositiveButton(android.R.string.ok, null).show();
					}else{
						// Stores the route in the application, then records each end in history.
						// An end with no name is saved as a bare station id; an end from a place
						// is saved with its name and coordinates.
						cmApplication.setRoute(startStation, startName, startLatitude, startLongitude, endStation, endName, endLatitude, endLongitude, true);
						if(TextUtils.isEmpty(startName)){
							CMRightFragment.insertStationIntoHis(cmApplication, startStation.stationId);
						}else{
							CMRightFragment.insertStationIntoHis(cmApplication, startName, startStation.stationId, startLatitude, startLongitude);
						}
						if(TextUtils.isEmpty(endName)){
							CMRightFragment.insertStationIntoHis(cmApplication, endStation.stationId);
						}else{
							CMRightFragment.insertStationIntoHis(cmApplication, endName, endStation.stationId, endLatitude, endLongitude);
						}
						// For the metro whose id equals CMData.METRO_TOKYO_ID, planning is handed
						// to cmApplication.yahooPlan and this screen stays open. Otherwise the
						// screen finishes and opens CMRouteActivity.
						if(metro.metroAppId == CMData.METRO_TOKYO_ID){
							cmApplication.yahooPlan(null, CMSelectStationActivity.this, false);
						}else{
							finish();
							startActivity(new Intent(cmApplication, CMRouteActivity.class));
						}
					}
				}
				// This event is logged for every press, including presses stopped by a dialog.
				TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "出发");
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_select_station_exchange:
			// Swaps all four fields of the two ends.
			CMData.Metro.Station tempStation = startStation;
			startStation = endStation;
			endStation = tempStation;
			String tempString = startName;
			startName = endName;
			endName = tempString;
			double tempFloat = startLatitude;
			startLatitude = endLatitude;
			endLatitude = tempFloat;
			tempFloat = startLongitude;
			startLongitude = endLongitude;
			endLongitude = tempFloat;
			// The flag is cleared before setText so the watchers ignore it. An end left with
			// neither station nor name has its input emptied here, because refreshInputArea only
			// writes text when there is something to show. Example: swapping start "A" with an
			// empty end would otherwise leave "A" in the start input.
			isTextChangeFromUserInput = false;
			if(startStation == null && TextUtils.isEmpty(startName)){
				activity_select_station_input_start.setText("");
			}
			if(endStation == null && TextUtils.isEmpty(endName)){
				activity_select_station_input_end.setText("");
			}
			refreshInputArea();
			TCTrackAgent.onFlurryEvent("ExchangeBtn");
			break;
		case R.id.activity_select_station_input_start_bookmark:
			// Favorites fill the end set by the request code, not the focused end.
			startActivityForResult(new Intent(this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_START);
			TCTrackAgent.onFlurryEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_input_end_bookmark:
			startActivityForResult(new Intent(this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_END);
			TCTrackAgent.onFlurryEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_locate:
			doLocate();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "当前位置");
			break;
		case R.id.activity_select_station_home:
			// Without a saved home, the button opens the single-station picker to set one. With a
			// saved home, its station, name and coordinates fill whichever end is focused.
			if(home == null){
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class), CALL_SET_HOME);
			}else{
				if(isStartOrEndhasFocus){
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;
				}else{
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onFlurryEvent("HomeBtn");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "家");
			break;
		case R.id.activity_select_station_work:
			// Same as home, using the saved work entry and CALL_SET_WORK.
			if(work == null){
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class), CALL_SET_WORK);
			}else{
				if(isStartOrEndhasFocus){
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
				}else{
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onFlurryEvent("CompanyBtn");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "公司");
			break;
		case R.id.activity_select_station_clear:
			// Asks before clearing, because clearHistory deletes this metro's stored history.
			new AlertDialog.Builder(this)
			.setMessage("确认清空历史记录？")
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stationAdapter.clearHistory();
				}
			})
			.show();
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results change nothing and skip the refresh.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case CALL_FAVORITE_FOR_START:
				// The station is looked up in metro.stations by the returned id, or by 0 when the
				// extra is absent.
				startStation = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
				startName = data.getStringExtra("KEY_STATION_NAME");
				startLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				startLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				break;
			case CALL_FAVORITE_FOR_END:
				endStation = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
				endName = data.getStringExtra("KEY_STATION_NAME");
				endLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				endLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				break;
			// The picked station is saved as home, then reloaded through refreshHomeAndWork so the
			// home field is set, and then copied into the focused end.
			case CALL_SET_HOME:
				int stationId = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				double stationLongitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				CMSettingFragment.saveHome(getApplicationContext(), stationId, stationLatitude, stationLongitude, stationName);
				refreshHomeAndWork();
				if(isStartOrEndhasFocus){
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;
				}else{
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
				}
				break;
			case CALL_SET_WORK:
				// Same steps as home, saved as work and copied from the reloaded work entry.
				int stationId1 = data.getIntExtra("KEY_STATION_ID", 0);
				String stationName1 = data.getStringExtra("KEY_STATION_NAME");
				double stationLatitude1 = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
				double stationLongitude1 = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
				CMSettingFragment.saveWork(getApplicationContext(), stationId1, stationLatitude1, stationLongitude1, stationName1);
				refreshHomeAndWork();
				if(isStartOrEndhasFocus){
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
				}else{
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
				}
				break;
			}
			// One refresh covers all four request codes.
			refreshInputArea();
		}
	}

	/**
	 * Posts the update to the UI thread. Each input shows the end's name if it is non-empty,
	 * otherwise its station name; with neither, the current text is left as it is. The caret moves
	 * to the end of the text. The list is reset to history, the clear button shows only when
	 * history is non-empty, and the location area reappears. The user-input flag brackets these
	 * setText calls.
	 */
	private void refreshInputArea() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// text set here must not be treated as user input by the text watchers
				isTextChangeFromUserInput = false;
				if(!TextUtils.isEmpty(startName)){
					activity_select_station_input_start.setText(startName);
				}else
					if(startStation != null){
					activity_select_station_input_start.setText(startStation.stationName);
				}
				activity_select_station_input_start.setSelection(activity_select_station_input_start.getEditableText().length());
				if(!TextUtils.isEmpty(endName)){
					activity_select_station_input_end.setText(endName);
				}else {
					if(endStation != null){
						activity_select_station_input_end.setText(endStation.stationName);
					}
				}
				activity_select_station_input_end.setSelection(activity_select_station_input_end.getEditableText().length());
				refreshLeftBtn();

				stationAdapter.setFilter(null);
				activity_select_station_clear.setVisibility(stationAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
				activity_select_station_location_area.setVisibility(View.VISIBLE);
				isTextChangeFromUserInput = true;
			}
		});
	}
	
	/**
	 * When both inputs are non-empty the left button gets a cancel icon on a red background;
	 * otherwise it shows the plain back icon with no background.
	 */
	private void refreshLeftBtn(){
		if((!TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString()))
			&&(!TextUtils.isEmpty(activity_select_station_input_end.getEditableText().toString()))){
			getTCActionBar().tc_action_bar_left_btn.setImageResource(R.drawable.tc_action_bar_cancel);
			getTCActionBar().setActionBarBtnBackground(getTCActionBar().tc_action_bar_left_btn, R.color.tc_action_bar_btn_bg_red);
		}else{
			getTCActionBar().tc_action_bar_left_btn.setImageResource(R.drawable.tc_action_bar_back);
			getTCActionBar().tc_action_bar_left_btn.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * List model for the picker. filterElements is what the list shows and what the activity reads
	 * on a tap; defaultFilter keeps the history entries that an empty filter restores.
	 */
	public static class StationFilterAdapter extends BaseAdapter{

		private CMData.Metro metro;
		private Context context;
		private ArrayList<FilterElement> defaultFilter;
		private ArrayList<FilterElement> filterElements;
		
		private static final String GOOGLE_SEARCH_URL_FORMAT = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$f,%2$f&radius=50000&sensor=false&key=YOUR_GOOGLE_PLACES_API_KEY&keyword=%3$s";
		private PoiSearch poiSearch;
		/**
		 * poiSearchCount counts city searches sent and not yet answered. acceptPoiResult is set
		 * when the current filter sent a search and is cleared on every setFilter call.
		 */
		private int poiSearchCount;
		private boolean acceptPoiResult;
		
		public StationFilterAdapter(Context context, CMData.Metro metro, ArrayList<CMRightFragment.CMFavHisDBData> list, PoiSearch poiSearch) {
			this.metro = metro;
			this.context = context;
			
			defaultFilter = new ArrayList<FilterElement>();
			for(CMRightFragment.CMFavHisDBData cmFavHisDBData : list){
				// Each history row becomes an element with its station from metro.stations, its
				// stored name and coordinates, and no info line.
				defaultFilter.add(new FilterElement(metro.stations.get(Integer.valueOf(cmFavHisDBData.station0Id)), cmFavHisDBData.station0Name, null, cmFavHisDBData.station0Latitude, cmFavHisDBData.station0Longitude));
			}
			filterElements = new ArrayList<FilterElement>();
			
			this.poiSearch = poiSearch;
			if(poiSearch != null){
				poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
					
					@Override
					public void onGetPoiResult(PoiResult result) {
						// Each reply lowers the pending count. A reply is used only when it is the
						// last one outstanding and the current filter still expects results.
						// Example: typing "x" then "xy" sends two searches, so the count is 2; the
						// first reply drops it to 1 and is ignored, and the second drops it to 0
						// and is applied.
						if(poiSearchCount > 0){
							poiSearchCount--;
						}
						// Only the reply to the latest search of the current filter is used.
						if(poiSearchCount > 0 || !acceptPoiResult){
							return;
						}
						if(result != null && result.error == SearchResult.ERRORNO.NO_ERROR){
							List<PoiInfo> poiInfos = result.getAllPoi();
							if(poiInfos != null && poiInfos.size() > 0){
								for(PoiInfo poiInfo : poiInfos){
									// Only places inside this metro's city are kept. Each gets its
									// nearest station, so tapping it sets a station as well as the
									// place name and coordinates.
									if(poiInfo.location != null && CMData.getInstance().getMetro().isBaiduLoactionInThisCity(poiInfo.location.latitude, poiInfo.location.longitude)){
										FilterElement filterElement = new FilterElement(null, poiInfo.name, poiInfo.address, poiInfo.location.latitude, poiInfo.location.longitude);
										filterElement.station = StationFilterAdapter.this.metro.getNearestStation(filterElement.bdLatitude, filterElement.bdLongitude, true);
										// Results are appended to the current filter list, after
										// the local matches.
										StationFilterAdapter.this.filterElements.add(filterElement);
									}
								}
							}
							notifyDataSetChanged();
						}
					}
					
					@Override
					public void onGetPoiIndoorResult(PoiIndoorResult result) {
						
					}
					
					@Override
					public void onGetPoiDetailResult(PoiDetailResult result) {
						
					}
				});
			}
		}
		/**
		 * Deletes stored history for this metro id, then empties both the default list and the
		 * shown list.
		 */
		public void clearHistory(){
			CMRightFragment.deleteHisByMetroId(context, metro.metroAppId);
			defaultFilter.clear();
			filterElements.clear();
			notifyDataSetChanged();
		}
		
		public void destory(){
			if(poiSearch != null){
				poiSearch.destroy();
			}
		}
		
		/**
		 * Rebuilds filterElements on every call. A null or empty filter shows history. Otherwise
		 * it makes three passes. First, stations whose name, PinYin or PinYinInitial contains the
		 * lowercased filter. Second, every exit POI whose name contains it, listed under its
		 * station with the POI name as info. Third, when metro.isOutsideChina is false, a city POI
		 * search whose results arrive later through the listener. Example: the filter "Ab" is
		 * matched as "ab".
		 */
		public void setFilter(String filter){
			filterElements.clear();
			acceptPoiResult = false;
			if(TextUtils.isEmpty(filter)){
				filterElements.addAll(defaultFilter);
			}else{
				String lowerFilter = filter.toLowerCase();
				for (Map.Entry<Integer, CMData.Metro.Station> entry : metro.stations.entrySet()) {
					if (entry.getValue().stationName.contains(lowerFilter) || entry.getValue().PinYin.contains(lowerFilter) || entry.getValue().PinYinInitial.contains(lowerFilter)) {
						filterElements.add(new FilterElement(entry.getValue(), null, null, 0, 0));
					}
				}
				for (Map.Entry<Integer, CMData.Metro.Station> entry : metro.stations.entrySet()) {
					for(CMData.Metro.Station.Exit exit : entry.getValue().exits){
						for(CMData.Metro.Poi poi : exit.pois){
							if(poi.poiName.contains(lowerFilter)){
								filterElements.add(new FilterElement(entry.getValue(), null, poi.poiName, 0, 0));
							}
						}
					}
				}
				if(!metro.isOutsideChina){
					final String filterCopy = filter.trim();
					// Asks for the first page of up to 20 results for the trimmed filter in the
					// metro's city. The counter goes up only when searchInCity reports the request
					// was sent, so a refused request never leaves it waiting.
					if(poiSearch != null && poiSearch.searchInCity(new PoiCitySearchOption().city(metro.cityName).keyword(filterCopy).pageCapacity(20).pageNum(1))){
						poiSearchCount++;
						acceptPoiResult = true;
					}
				}
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return filterElements.size();
		}

		@Override
		public Object getItem(int position) {
			return filterElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable ids; the list is read by position.
			return 0;
		}

		/**
		 * Reuses rows through the ViewHolder stored in the row's tag. An element without a name is
		 * a station row: one small line icon per node of the station, spaced 5 dp apart, and the
		 * station name. An element with a name shows only that name. The info line appears only
		 * when bdInfo is set.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FilterElement filterElement = filterElements.get(position);
			// A recycled row may still hold another station's icons, so they are removed before
			// this station's are added.
			viewHolder.select_station_item_icons.removeAllViews();
			if(TextUtils.isEmpty(filterElement.bdName)){
				viewHolder.select_station_item_icons.setVisibility(View.VISIBLE);
				ArrayList<CMData.Metro.Node> allNodes = filterElement.station.getAllNodes();
				for(CMData.Metro.Node node : allNodes){
					TCImageView imageView = new TCImageView(context);
					viewHolder.select_station_item_icons.addView(imageView);
					((LinearLayout.LayoutParams)imageView.getLayoutParams()).setMargins(0, 0, TCUtil.dp2px(context, 5), 0);
					metro.setLineSmallIconImageView(imageView, node.lineId);
				}
				viewHolder.select_station_item_name.setText(filterElement.station.stationName);
			}else{
				viewHolder.select_station_item_name.setText(filterElement.bdName);
				viewHolder.select_station_item_icons.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(filterElement.bdInfo)){
				viewHolder.select_station_item_info.setVisibility(View.GONE);
			}else{
				viewHolder.select_station_item_info.setVisibility(View.VISIBLE);
				viewHolder.select_station_item_info.setText(filterElement.bdInfo);
			}

			return convertView;
		}
		/**
		 * One list row. station is the metro station it resolves to; bdName is a place or history
		 * name, null for plain station matches; bdInfo is a second line, holding an exit POI name
		 * or a search address. Local matches have coordinates of 0.
		 */
		public class FilterElement{
			CMData.Metro.Station station;
			String bdName;
			String bdInfo;
			double bdLatitude;
			double bdLongitude;
			public FilterElement(CMData.Metro.Station station, String bdName, String bdInfo, double bdLatitude, double bdLongitude) {
				this.station = station;
				this.bdName = bdName;
				this.bdInfo = bdInfo;
				this.bdLatitude = bdLatitude;
				this.bdLongitude = bdLongitude;
			}
		}
		/**
		 * Caches the three row views. The constructor stores itself as the row's tag so getView
		 * can retrieve it.
		 */
		private class ViewHolder{
			LinearLayout select_station_item_icons;
			TextView select_station_item_name;
			TextView select_station_item_info;
			public ViewHolder(View convertView) {
				select_station_item_icons = (LinearLayout) convertView.findViewById(R.id.select_station_item_icons);
				select_station_item_name = (TextView) convertView.findViewById(R.id.select_station_item_name);
				select_station_item_info = (TextView) convertView.findViewById(R.id.select_station_item_info);
				convertView.setTag(this);
			}
			
		}
	}
}
