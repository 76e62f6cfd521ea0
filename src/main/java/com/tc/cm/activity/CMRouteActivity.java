/*
 * Shows a computed metro route between two stations, optionally extended by a walking or bus leg
 * from a named start point and to a named end point, and lets the user favorite, report, share,
 * reverse the trip, switch route mode and start arrival reminders. The embedded map fragment
 * computes the route and calls back onRouteComputed, which rebuilds the timeline rows through
 * RouteAdapter and records history. The endpoints live both in this activity's fields and in the
 * shared application object, and onResume, the return-trip action and the station links keep the
 * two in step. A bound CMService pushes reminder tips through a listener, and updateNoticeUI
 * switches between the normal and reminder layouts depending on whether the service's reminder
 * route is this route. Transit searches for the extra legs run one at a time on a single planner,
 * and a flag tells the shared callback which leg each result belongs to.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.view.TCImageView;
import com.tc.view.TCScrollView;
import com.tc.view.TCSelfTouchEventClass;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the map fragment's listener, the click handler for every button wired in onCreate, and
 * the Weibo share callback.
 */
public class CMRouteActivity extends CMActivity implements CMTileMapFragment.CMTileMapFragmentListener,
		View.OnClickListener, WbShareCallback {
	/**
	 * Request code for the Sina binding screen; the bits evaluate to 4|2|1 = 7, which differs from
	 * CALL_BIND_TENCENT so onActivityResult and doWeiboShare can tell the channels apart.
	 */
	private static final int CALL_BIND_SINA = 1 << 2 | 1 << 1 | 1 << 0;
	/**
	 * Request code for the Tencent binding screen; the bits evaluate to 16|1 = 17.
	 */
	private static final int CALL_BIND_TENCENT = 1 << 4 | 1 << 0;

	/**
	 * Per-mode guards so each route mode is written to history at most once while this activity
	 * lives, even when the user toggles modes and the route comes back again.
	 */
	private boolean effectAddedInHis, exchangeAddedInHis;

	/**
	 * Metro data read once in onCreate; used for station lookup, fares, taxi info and line icons.
	 */
	private CMData.Metro metro;

	private CMTileMapFragment route_tilemap_fragment;

	private LinearLayout route_content;
	/**
	 * Header holding the map and the summary texts; refreshUI re-adds it as the first child of
	 * route_content on every rebuild.
	 */
	private View route_content_tilemap_container;
	private ImageView route_title_less_exchange, route_title_more_effect;
	private ImageView cm_route_map_extend;
	private TextView route_info0, route_info1, route_earlest_time, route_latest_time, route_taxi_info;
	private TextView route_start_name, route_end_name;

	/**
	 * Read from the KEY_IS_COMING_FROM_HIS extra; when true, computed routes are not inserted into
	 * history.
	 */
	private boolean isFromHis;

	private TCScrollView route_scrollview;
	/**
	 * Route endpoints copied from the application object in onCreate; the return-trip action swaps
	 * them and writes them back.
	 */
	private CMData.Metro.Station startStation, endStation;
	private double startLatitude, startLongitude, endLatitude, endLongitude;
	/**
	 * Optional names of points off the metro; a non-empty name adds an extra row before the start
	 * station or after the end station and triggers a transit search for that leg.
	 */
	private String startName, endName;

	/**
	 * Cache file path refreshed at the end of refreshUI; each getShareBitmap call overwrites this
	 * file with a new screenshot.
	 */
	private String sharePic;
	/**
	 * Share text rebuilt by refreshUI for the current fare case, followed by the download line.
	 */
	private StringBuilder shareContent;

	private RouteAdapter routeAdapter;

	// baidu
	private RoutePlanSearch routePlanSearch;
	/**
	 * Bus steps for the extra legs; null makes the extra row show the walking distance instead.
	 * Both are reset before each search and by refreshUI.
	 */
	private TransitRouteLine.TransitStep startTransitStep, endTransitStep;
	/**
	 * Rows built for the extra legs; their tag is the RouteAdapter.ViewHolder, which lets the
	 * search callback redraw them once a bus step arrives.
	 */
	private View startExtraView, endExtraView;
	/**
	 * True while the pending transit search is for the start leg; false means the next result is
	 * for the end leg. Both legs share one planner and one listener, so this flag is what tells
	 * the results apart.
	 */
	private boolean isMKTransitRoutePlanForStartOrEnd;

	/**
	 * Intent extra key; a true value marks that this screen was opened from history.
	 */
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";

	// 到站提醒功能
	private Dialog moreDialog, recommendDialog;
	/**
	 * Parts swapped by updateNoticeUI: reminder mode hides the action bar and the normal bottom
	 * bar and shows the notice board and the reminder bottom bar.
	 */
	private View activity_route_actionbar, activity_route_notice_board,
			activity_route_bottom_normal, activity_route_bottom_notice;
	private TextView activity_route_notice_board_txt0,
			activity_route_notice_board_txt1, activity_route_notice_board_txt2;
	private View activity_route_fav;
	/**
	 * Stays null until the service connection reports in; code that reads reminder state checks
	 * for null first.
	 */
	private CMService cmService;
	/**
	 * All three callbacks ignore the node ids and pass only the tip text, so any reminder event
	 * redraws the notice board the same way.
	 */
	private CMService.CMCellNoticeListener cellNoticeListener = new CMService.CMCellNoticeListener() {

		@Override
		public void onOvergoStation(int nodeId, String tip) {
			updateNoticeUI(tip);
		}

		@Override
		public void onNormalStationArraving(int nodeId,
				int comingExchangeNodeId, String tip) {
			updateNoticeUI(tip);
		}

		@Override
		public void onExchangeOrDestinationArraving(int nodeId, String tip) {
			updateNoticeUI(tip);
		}

	};
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder binder) {
			// The binder yields the service; the listener is registered here and removed in
			// onDestroy, then the map fragment re-checks its status now that the service is
			// available.
			cmService = (CMService) binder.getTCService();
			cmService.addCMCellNoticeListener(cellNoticeListener);
			route_tilemap_fragment.checkCurrentStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();

		effectAddedInHis = false;
		exchangeAddedInHis = false;

		// One planner serves both extra legs; only transit results are handled, the other result
		// kinds are ignored.
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

			}
			@Override
			public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
				if (transitRouteResult != null && transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
					if (isMKTransitRoutePlanForStartOrEnd) {
						// The bus leg shown in the extra start row is the second step (index 1) of
						// the first route line returned.
						startTransitStep = transitRouteResult.getRouteLines().get(0).getAllStep().get(1);
						if (startExtraView != null) {
							routeAdapter.showExtraStart((RouteAdapter.ViewHolder) startExtraView.getTag());
						}
						// The flag is cleared before chaining so the end search started next is
						// not taken for another start result.
						isMKTransitRoutePlanForStartOrEnd = false;

						// The end leg's search waits for the start leg's result, so it is started
						// here rather than in refreshUI.
						if (!TextUtils.isEmpty(endName)) {
							getExtraEndRoute();
						}
					} else {
						// With the flag false the result belongs to the end leg and is drawn into
						// the extra end row.
						endTransitStep = transitRouteResult.getRouteLines().get(0).getAllStep().get(1);
						if (endExtraView != null) {
							routeAdapter.showExtraEnd((RouteAdapter.ViewHolder) endExtraView.getTag());
						}
					}
				} else if (isMKTransitRoutePlanForStartOrEnd) {
					isMKTransitRoutePlanForStartOrEnd = false;
					if (!TextUtils.isEmpty(endName)) {
						getExtraEndRoute();
					}
				}
			}
			@Override
			public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

			}
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {

			}

			@Override
			public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

			}

			@Override
			public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

			}
		});

		setContentView(R.layout.cm_activity_route);
		getTCActionBar().enableImmersiveMode(false);

		// Endpoints come from the application object, which the calling screen fills before this
		// activity starts.
		startStation = cmApplication.startStation;
		endStation = cmApplication.endStation;
		startName = cmApplication.startName;
		endName = cmApplication.endName;
		startLatitude = cmApplication.startLatitude;
		startLongitude = cmApplication.startLongitude;
		endLatitude = cmApplication.endLatitude;
		endLongitude = cmApplication.endLongitude;

		View actionbar = getLayoutInflater().inflate(R.layout.layout_route_activity_title, null);
		route_title_less_exchange = (ImageView) actionbar.findViewById(R.id.route_title_less_exchange);
		route_title_less_exchange.setOnClickListener(this);
		route_title_more_effect = (ImageView) actionbar.findViewById(R.id.route_title_more_effect);
		route_title_more_effect.setOnClickListener(this);
		getTCActionBar().setMidAction(actionbar);

		activity_route_actionbar = findViewById(R.id.activity_route_actionbar);
		activity_route_notice_board = findViewById(R.id.activity_route_notice_board);
		activity_route_notice_board_txt0 = (TextView) findViewById(R.id.layout_cell_notice_txt0);
		activity_route_notice_board_txt1 = (TextView) findViewById(R.id.layout_cell_notice_txt1);
		activity_route_notice_board_txt2 = (TextView) findViewById(R.id.layout_cell_notice_txt2);
		activity_route_bottom_normal = findViewById(R.id.activity_route_bottom_normal);
		activity_route_bottom_notice = findViewById(R.id.activity_route_bottom_notice);

		route_content = (LinearLayout) findViewById(R.id.route_content);
		route_content_tilemap_container = findViewById(R.id.route_content_tilemap_container);
		route_tilemap_fragment = (CMTileMapFragment) getSupportFragmentManager().findFragmentById(R.id.route_tilemap_fragment);
		// Turns on route computation in the map fragment; results come back through
		// onRouteComputed.
		route_tilemap_fragment.setIsDoDjisktra(true);
		// The map is a square of screenWidth per side; updateNoticeUI shrinks it to three quarters
		// in reminder mode and restores this size otherwise.
		route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth;
		route_tilemap_fragment.setCMTileMapListener(this);
		// Defaults to false, so a missing extra counts as a new search that goes into history.
		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);

		cm_route_map_extend = (ImageView) route_content_tilemap_container.findViewById(R.id.cm_route_map_extend);
		cm_route_map_extend.setOnClickListener(this);
		route_info0 = (TextView) route_content_tilemap_container
				.findViewById(R.id.route_info0);
		route_info1 = (TextView) route_content_tilemap_container
				.findViewById(R.id.route_info1);
		route_earlest_time = (TextView) route_content_tilemap_container.findViewById(R.id.route_earlest_time);
		route_latest_time = (TextView) route_content_tilemap_container.findViewById(R.id.route_latest_time);
		route_taxi_info = (TextView) route_content_tilemap_container.findViewById(R.id.route_taxi_info);
		route_start_name = (TextView) route_content_tilemap_container.findViewById(R.id.route_start_name);
		route_end_name = (TextView) route_content_tilemap_container.findViewById(R.id.route_end_name);

		route_scrollview = (TCScrollView) findViewById(R.id.route_scrollview);
		routeAdapter = new RouteAdapter();

		// Registers the map container with the scroll view so the controller below can claim
		// touches over it.
		route_scrollview
				.addTCSelfTouchEventView(route_content_tilemap_container);
		route_scrollview
				.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {

					@Override
					public boolean isHandleTouchEvent(MotionEvent ev) {
						return false;
					}

					@Override
					public boolean isHandleTouchEvent(View view, MotionEvent ev) {
						// Returns true when the touch falls inside a square of screenWidth per
						// side starting at the container's left and top, e.g. with screenWidth
						// 1080 any point from (left, top) to (left+1080, top+1080); other touches
						// stay with the scroll view.
						if (view == route_content_tilemap_container) {
							int viewLeft = view.getLeft();
							int viewTop = view.getTop();
							int viewWidth = CMApplication.screenWidth;
							int viewHeight = CMApplication.screenWidth;
							if (ev.getX() >= viewLeft
									&& ev.getX() <= viewLeft + viewWidth
									&& ev.getY() >= viewTop
									&& ev.getY() <= viewTop + viewHeight) {
								return true;
							}
						}
						return false;
					}

				});
		route_scrollview.setTCScrollListener(new TCScrollView.TCScrollListener() {

			@Override
			public void onScroll2Bottom() {
			}

			@Override
			public void onScrollStop() {
				// After scrolling stops, the button icon reflects whether the map is fully shown
				// (scrolled to the top) or partly scrolled away.
				if (route_scrollview.getScrollY() == 0) {
					cm_route_map_extend
							.setImageResource(R.drawable.cm_route_map_retract_bg);
				} else {
					cm_route_map_extend
							.setImageResource(R.drawable.cm_route_map_extend_bg);
				}
			}
		});
		TCTrackAgent.onFlurryEvent("SearchResultSlide");

		// Shared by the start, end and exchange rows; each row puts its station id in the tag.
		gotoStationOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag != null) {
					// The shared route is cleared before the station screen opens; onResume writes
					// it back when the user returns here.
					cmApplication.setRouteEmpty();
					int stationId = (Integer) tag;
					startActivity(new Intent(CMRouteActivity.this,
							CMStationActivity.class).putExtra(
							"KEY_STATION_ID", stationId));
					TCTrackAgent.onFlurryEvent("SearchResultTransferStation");
					TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "RouteTimelineDetailPage");
				}
			}

		};

		gotoRouteNaviOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tag 0 comes from the extra start row and navigates from the start point to the
				// start station; tag 1 comes from the extra end row and navigates from the end
				// station to the end point.
				if (((Integer)v.getTag()) == 0) {
					startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class)
								.putExtra("KEY_START_LATITUDE", cmApplication.startLatitude)
								.putExtra("KEY_START_LONGITUDE", cmApplication.startLongitude)
								.putExtra("KEY_END_LATITUDE", startStation.stationBaiduLat)
								.putExtra("KEY_END_LONGITUDE", startStation.stationBaiduLong));
				} else if (((Integer)v.getTag()) == 1) {
					startActivity(new Intent(getApplicationContext(), CMBaiduNaviMapActivity.class)
								.putExtra("KEY_START_LATITUDE", endStation.stationBaiduLat)
								.putExtra("KEY_START_LONGITUDE", endStation.stationBaiduLong)
								.putExtra("KEY_END_LATITUDE", endLatitude)
								.putExtra("KEY_END_LONGITUDE", endLongitude));
				}
			}

		};

		// 到站提醒功能
		activity_route_fav = findViewById(R.id.activity_route_fav);
		findViewById(R.id.activity_route_fav_area).setOnClickListener(this);
		findViewById(R.id.activity_route_report).setOnClickListener(this);
		findViewById(R.id.activity_route_notice).setOnClickListener(this);
		findViewById(R.id.activity_route_more).setOnClickListener(this);

		findViewById(R.id.activity_route_notice_back).setOnClickListener(this);
		findViewById(R.id.activity_route_notice_finish).setOnClickListener(this);
		// Bound through the application context and unbound the same way in onDestroy;
		// BIND_AUTO_CREATE creates the service if it is not running.
		getApplicationContext().bindService(
				new Intent(this, CMService.class), tcServiceConnection,
				Context.BIND_AUTO_CREATE);

		TCTrackAgent.onFlurryEvent("SearchResultPage");
		TCTrackAgent.onGoogleAgentScreen("线路结果屏幕");

		initAD();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Hands the Weibo result intent to the share handler, which reports back through
		// onWbShareSuccess, onWbShareCancel or onWbShareFail; nothing happens until a Sina share
		// has created the handler.
		if (wbShareHandler != null) {
			wbShareHandler.doResultIntent(intent, this);
		}
	}

	/**
	 * Adds a banner ad to its container with a refresh interval of 30 and a close button, then
	 * starts loading it.
	 */
	private void initAD() {
		FrameLayout bannerContainer = (FrameLayout)this.findViewById(R.id.activity_route_ad_container);
		BannerView bv = new BannerView(this, ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
		bv.setRefresh(30);
		bv.setShowClose(true);
		bannerContainer.addView(bv);
		bv.loadAD();
	}

	private void updateNoticeUI(String noticeTip) {
		// Reminder mode is shown only when the service is tracking a route equal to the one this
		// map currently shows; any other state restores the normal layout.
		if (cmService != null && cmService.autoNoticeRoute != null
				&& cmService.autoNoticeRoute.equals(route_tilemap_fragment.route)) {
			activity_route_actionbar.setVisibility(View.GONE);
			activity_route_notice_board.setVisibility(View.VISIBLE);
			activity_route_notice_board
					.setBackgroundColor(cmService.noticeBgColor);
			// The tip must hold at least three newline-separated parts; each part is rendered as
			// HTML into one line of the board.
			String[] noticeTxts = noticeTip.split("\n");
			activity_route_notice_board_txt0.setText(Html.fromHtml(noticeTxts[0]));
			activity_route_notice_board_txt1.setText(Html.fromHtml(noticeTxts[1]));
			activity_route_notice_board_txt2.setText(Html.fromHtml(noticeTxts[2]));
			activity_route_bottom_normal.setVisibility(View.GONE);
			activity_route_bottom_notice.setVisibility(View.VISIBLE);
			// The map shrinks to three quarters of the screen width, e.g. 1080 * 3 / 4 = 810;
			// layout is requested only when the height actually changes.
			if (route_tilemap_fragment.getView().getLayoutParams().height != CMApplication.screenWidth * 3/4) {
				route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth * 3/4;
				route_tilemap_fragment.getView().requestLayout();
			}
		} else {
			activity_route_actionbar.setVisibility(View.VISIBLE);
			activity_route_notice_board.setVisibility(View.GONE);
			activity_route_bottom_normal.setVisibility(View.VISIBLE);
			activity_route_bottom_notice.setVisibility(View.GONE);
			if (route_tilemap_fragment.getView().getLayoutParams().height != CMApplication.screenWidth) {
				route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth;
				route_tilemap_fragment.getView().requestLayout();
			}
		}
	}

	@Override
	protected void onStationSelected() {
		// Selecting a station from this screen closes the route screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (cmService != null) {
			// The listener is removed before unbinding so the service no longer calls into this
			// destroyed activity.
			cmService.removeCMCellNoticeListener(cellNoticeListener);
		}
		getApplicationContext().unbindService(tcServiceConnection);
		// Destroys the planner so no further search results reach the listener.
		routePlanSearch.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (cmService != null) {
			// Brings the reminder layout up to date with whatever the service did while this
			// screen was in the background.
			updateNoticeUI(cmService.noticeMsg);
		}
		// Writes the current endpoints and mode back to the application object, undoing
		// setRouteEmpty calls made when the user opened another screen from here.
		cmApplication.setRoute(
				startStation,
				startName,
				startLatitude,
				startLongitude,
				endStation,
				endName,
				endLatitude,
				endLongitude,
				cmApplication.djisktraModeMoreEffectOrLessExchange);
		super.onResume();
	}

	private void refreshUI() {
		// Fills the header, fares, share text and favorite state from the current route, then
		// rebuilds every timeline row; requires route_tilemap_fragment.route to be set, so it runs
		// from onRouteComputed.
		if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
			route_title_more_effect.setSelected(true);
			route_title_less_exchange.setSelected(false);
		} else {
			route_title_more_effect.setSelected(false);
			route_title_less_exchange.setSelected(true);
		}
		// A named start point is shown in place of the station name; the same rule applies to the
		// end.
		if (!TextUtils.isEmpty(startName)) {
			route_start_name.setText(startName);
		} else {
			route_start_name.setText(startStation.stationName);
		}
		if (!TextUtils.isEmpty(endName)) {
			route_end_name.setText(endName);
		} else {
			route_end_name.setText(endStation.stationName);
		}

		route_earlest_time.setText(route_tilemap_fragment.route.firstTime);
		route_latest_time.setText(route_tilemap_fragment.route.lastTime);
		Spanned taxiInfo = metro.getTaxiInfo(startStation.stationId, endStation.stationId);
		// No taxi info for this station pair hides the line entirely.
		if (taxiInfo == null) {
			route_taxi_info.setVisibility(View.GONE);
		} else {
			route_taxi_info.setText(taxiInfo);
			route_taxi_info.setVisibility(View.VISIBLE);
		}

		shareContent = new StringBuilder();
		// Three fare cases: null means no fare is known, one value is a single fare, two or more
		// values show rates[0] and a card price rates[1] on their own line.
		float[] rates = metro.getRates(startStation.stationId,
				endStation.stationId);
		if (rates == null) {
			route_info0.setVisibility(View.GONE);
			route_info1.setText(Html.fromHtml(getString(
					R.string.cm_route_info_format1_0,
					route_tilemap_fragment.route.during, "暂无票价", "",
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format,
					startStation.stationName, endStation.stationName,
					route_tilemap_fragment.route.stationCount - 1,
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.during, "暂无票价"));
		} else if (rates.length == 1) {
			route_info0.setVisibility(View.GONE);
			route_info1.setText(Html.fromHtml(getString(
					R.string.cm_route_info_format1_0,
					route_tilemap_fragment.route.during,
					TCUtil.getDecimal(rates[0]), metro.currency,
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format,
					startStation.stationName, endStation.stationName,
					route_tilemap_fragment.route.stationCount - 1,
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.during,
					TCUtil.getDecimal(rates[0]) + metro.currency));
		} else {
			route_info0.setText(Html.fromHtml(getString(
					R.string.cm_route_info_format0,
					TCUtil.getDecimal(rates[0]), metro.currency,
					metro.cardName, TCUtil.getDecimal(rates[1]),
					metro.currency)));
			route_info0.setVisibility(View.VISIBLE);
			route_info1.setText(Html.fromHtml(getString(
					R.string.cm_route_info_format1_1,
					route_tilemap_fragment.route.during,
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format,
					startStation.stationName, endStation.stationName,
					route_tilemap_fragment.route.stationCount - 1,
					route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.during, route_info0.getText()));
		}
		shareContent.append(CMApplication.cm_share_download
				+ getString(R.string.cm_share_url));
		// A favorite id other than 0 means this exact route, mode and named points are already
		// saved.
		activity_route_fav.setSelected(CMRightFragment.getRouteFavoriteId(
				getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange,
				startStation.stationId, endStation.stationId, startName, endName) != 0);

		// Search state is reset before the rows are rebuilt so leftover bus steps from a previous
		// route are not shown.
		isMKTransitRoutePlanForStartOrEnd = false;
		startTransitStep = null;
		endTransitStep = null;
		// route_content is cleared and the map header re-added first, so each refresh produces
		// header plus one row per adapter position and nothing stale.
		route_content.removeAllViews();
		route_content.addView(route_content_tilemap_container);
		// Rows are built in order with no recycled view; order matters because the adapter carries
		// divider state from one row to the next.
		for (int i = 0; i < routeAdapter.getCount(); i++) {
			if (i == 0 && !TextUtils.isEmpty(startName)) {
				startExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(startExtraView);
				// The start search, if started, sets the flag, so the end search below is deferred
				// until the start result arrives.
				getExtraStartRoute();
			} else if (i == routeAdapter.getCount() - 1 && !TextUtils.isEmpty(endName)) {
				endExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(endExtraView);
				// Runs the end search now only when no start search is pending; otherwise the
				// transit callback starts it.
				if (!isMKTransitRoutePlanForStartOrEnd) {
					getExtraEndRoute();
				}
			} else {
				route_content.addView(routeAdapter.getView(i, null, null));
			}
		}
		// Bottom padding of the bottom bar's height plus 10dp keeps the last row clear of that
		// bar.
		route_content.setPadding(0, 0, 0, activity_route_bottom_normal.getHeight() + dp2px(10));
		// Posted so the scroll happens after the new rows are laid out; scrolling to half the
		// screen width, e.g. 540 for 1080, leaves part of the map visible.
		route_scrollview.post(new Runnable() {

			@Override
			public void run() {
				route_scrollview.smoothScrollTo(0,
						CMApplication.screenWidth / 2);
			}

		});
		if (cmService != null) {
			updateNoticeUI(cmService.noticeMsg);
		}
		sharePic = cmApplication.getAppCachePicByTime();
	}

	private void getExtraStartRoute() {
		// Searches only when the start point is farther than 1000 from the start station, as
		// measured by TCUtil.getDistance; nearer points keep the walk row and leave the flag as it
		// was.
		double distance = TCUtil.getDistance(startLatitude, startLongitude,
			startStation.stationBaiduLat, startStation.stationBaiduLong);
		startTransitStep = null;
		if (distance > 1000) {
			isMKTransitRoutePlanForStartOrEnd = true;
			// Bus-only transit search from the start point to the start station in the metro's
			// city; the result goes to onGetTransitRouteResult.
			routePlanSearch.transitSearch(new TransitRoutePlanOption()
				.from(PlanNode.withLocation(new LatLng(startLatitude, startLongitude)))
				.to(PlanNode.withLocation(new LatLng(startStation.stationBaiduLat, startStation.stationBaiduLong)))
				.city(CMData.getInstance().getMetro().cityName)
				.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY)
			);
		}
	}

	private void getExtraEndRoute() {
		// Mirrors getExtraStartRoute for the leg from the end station to the end point, with the
		// same 1000 threshold.
		double distance = TCUtil.getDistance(endLatitude, endLongitude,
			endStation.stationBaiduLat, endStation.stationBaiduLong);
		endTransitStep = null;
		if (distance > 1000) {
			// Marks the pending search as the end leg before it is sent.
			isMKTransitRoutePlanForStartOrEnd = false;
			routePlanSearch.transitSearch(new TransitRoutePlanOption()
				.from(PlanNode.withLocation(new LatLng(endStation.stationBaiduLat, endStation.stationBaiduLong)))
				.to(PlanNode.withLocation(new LatLng(endLatitude, endLongitude)))
				.city(CMData.getInstance().getMetro().cityName)
				.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY)
			);
		}
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	@Override
	public void onClick(View v) {
		// Dispatches every button wired in onCreate plus the two mode buttons in the action bar.
		switch (v.getId()) {
		// 收藏
		case R.id.activity_route_fav_area:
			// The selected state of the star mirrors whether the route is saved, so a click
			// toggles between unsaving and saving with all endpoints and names.
			if (activity_route_fav.isSelected()) {
				CMRightFragment.setNotFav(getApplicationContext(),
						cmApplication.djisktraModeMoreEffectOrLessExchange,
						startStation.stationId, endStation.stationId, startName, endName);
				activity_route_fav.setSelected(false);
				Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
			} else {
				CMRightFragment.setRouteFav(getApplicationContext(),
						cmApplication.djisktraModeMoreEffectOrLessExchange,
						startStation.stationId, endStation.stationId,
						startLatitude, startLongitude, endLatitude, endLongitude,
						startName, endName);
				activity_route_fav.setSelected(true);
				Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT)
						.show();
				TCTrackAgent.onFlurryEvent("SearchResultBookmark");
			}
			break;
		// 纠错
		case R.id.activity_route_report:
			// The report screen gets the named points when present and falls back to station
			// names.
			startActivity(new Intent(this, CMRouteReportActivity.class)
					.putExtra(
							"KEY_START_STATION_NAME",
							TextUtils.isEmpty(startName) ? startStation.stationName
									: startName)
					.putExtra(
							"KEY_END_STATION_NAME",
							TextUtils.isEmpty(endName) ? endStation.stationName
									: endName));
			break;
		// 到站提醒
		case R.id.activity_route_notice:
			// An existing reminder route first asks to replace it, naming its end station, before
			// showing the disclaimer dialog.
			if (cmService.autoNoticeRoute != null) {
				getAlertDialogBuilder(
						false,
						null,
						true,
						Html.fromHtml(
								getString(R.string.cm_notice_replace_warnning,
										metro.stations.get(cmService
												.getAutoNoticeEndNode().stationId).stationName)))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton("替换",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										showWarnningDialog();
									}
								}).show();
			} else {
				// Cities that support neither reminder mode get only an information dialog and no
				// reminder is set.
				if (!CMData.getInstance().getMetro().isCMCellNoticeSupport &&
					!CMData.getInstance().getMetro().isUCCellNoticeSupport) {
					getAlertDialogBuilder(true, Html.fromHtml("目前此功能只开放北京地铁测试使用，其他城市将在近期陆续上线"), true,
						Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用"))
					.setPositiveButton("未开通城市含泪飘过", null).show();
				} else {
					showWarnningDialog();
				}
			}
			// The analytics event is logged on every tap, whether or not a reminder ends up set.
			Map<String, String> params = new HashMap<String, String>();
			params.put("start", startStation.stationName);
			params.put("end", endStation.stationName);
			TCTrackAgent.onFlurryEvent("SearchResultPageAlarm", params);
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "到站提醒");
			break;
		// 更多
		case R.id.activity_route_more:
			showMoreDialog();
			break;
		// 后退按钮
		case R.id.activity_route_notice_back:
			// The tip dialog shows until the user picks the option that stores false in
			// preferences.
			if (isShowBackTip()) {
				new AlertDialog.Builder(this)
						.setMessage("地铁通将在后台继续为您提醒")
						.setNegativeButton("不再提示",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										setNeverShowBackTip();
										cmApplication.setRouteEmpty();
										// CMRouteActivity.super is used because this class's
										// onBackPressed would route back into this case while the
										// notice board is visible.
										CMRouteActivity.super.onBackPressed();
									}
								})
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										cmApplication.setRouteEmpty();
										CMRouteActivity.super.onBackPressed();
									}
								}).show();
			} else {
				cmApplication.setRouteEmpty();
				super.onBackPressed();
			}
			break;
		// 取消到站提醒
		case R.id.activity_route_notice_finish:
			new AlertDialog.Builder(this)
				.setTitle("现在结束提醒？")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// After cancelling, the layout is refreshed from the service's
								// current state and message.
								cmService.cancelAutoNotice();
								updateNoticeUI(cmService.noticeMsg);
							}
				}).show();
			break;
		// 拉伸线路图
		case R.id.cm_route_map_extend:
			// Toggles between the fully shown map (scroll 0) and the half-scrolled position,
			// posting the scroll and switching the icon to match.
			if (route_scrollview.getScrollY() == 0) {
				route_scrollview.post(new Runnable() {

					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0,
								CMApplication.screenWidth / 2);
					}

				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
			} else {
				route_scrollview.post(new Runnable() {

					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0, 0);
					}

				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
			}
			break;
		// 最少换乘
		case R.id.route_title_less_exchange:
			// Acts only when the mode really changes; the mode is stored in the application
			// object, the route is cleared and the fragment re-checks its status with the new
			// mode.
			if (!route_title_less_exchange.isSelected()) {
				route_title_less_exchange.setSelected(true);
				route_title_more_effect.setSelected(false);
				cmApplication.djisktraModeMoreEffectOrLessExchange = false;
				route_tilemap_fragment.clearRoute();
				route_tilemap_fragment.checkCurrentStatus();
			}
			break;
		// 最大效率
		case R.id.route_title_more_effect:
			if (!route_title_more_effect.isSelected()) {
				route_title_more_effect.setSelected(true);
				route_title_less_exchange.setSelected(false);
				cmApplication.djisktraModeMoreEffectOrLessExchange = true;
				route_tilemap_fragment.clearRoute();
				route_tilemap_fragment.checkCurrentStatus();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// While the reminder board is up, back behaves like the reminder back button, including
		// its tip dialog; otherwise the shared route is cleared and the activity closes.
		if (activity_route_notice_board.getVisibility() == View.VISIBLE) {
			onClick(findViewById(R.id.activity_route_notice_back));
		} else {
			cmApplication.setRouteEmpty();
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful returns from the binding screens continue; Sina needs its token reloaded
		// before sharing.
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT)
				&& resultCode == RESULT_OK) {
			if (requestCode == CALL_BIND_SINA)
				cmApplication.getTCSinaWeibo().reloadToken(this);
			doWeiboShare(requestCode);
		}
	}

	/**
	 * Shows the accuracy disclaimer; only accepting it hands the route to the service.
	 */
	private void showWarnningDialog() {
		getAlertDialogBuilder(
				true,
				null,
				true,
				Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用"))
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton("接受", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The service receives all endpoints, the mode and the route object shown
						// on the map, which updateNoticeUI later compares against.
						cmService.setAutoNoticeRoute(
								startStation,
								endStation,
								startName,
								endName,
								startLatitude,
								startLongitude,
								endLatitude,
								endLongitude,
								cmApplication.djisktraModeMoreEffectOrLessExchange,
								route_tilemap_fragment.route);
						// Redraws at once so the reminder layout appears if the service now tracks
						// this route.
						updateNoticeUI(cmService.noticeMsg);
						TCTrackAgent.onFlurryEvent("AlarmSetSuecessfully");
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "提醒设置成功");
					}
				}).show();
	}

	private boolean isShowBackTip() {
		// Defaults to true, so the back tip shows until the user opts out.
		return getSharedPreferences("CM_SHARE_PREFERENCE",
				Context.MODE_PRIVATE).getBoolean(IS_SHOW_BACK_TIP, true);
	}

	public static final String IS_SHOW_BACK_TIP = "IS_SHOW_BACK_TIP";

	private void setNeverShowBackTip() {
		// commit writes the flag synchronously before the activity leaves.
		getSharedPreferences("CM_SHARE_PREFERENCE",
				Context.MODE_PRIVATE).edit()
				.putBoolean(IS_SHOW_BACK_TIP, false).commit();
	}

	private boolean getShareBitmap() {
		// Returns true only when a screenshot of the whole route content was taken and written to
		// sharePic as PNG; callers use the result to choose between the file path and null.
		try {
			Bitmap bitmap = TCUtil.takeViewShot(route_content);
			if (bitmap != null) {
				try {
					// A fixed asset image is joined to the screenshot through TCUtil.add2Bitmap.
					InputStream addedPic = getAssets().open(
							"route_share_added_pic.png");
					try {
						bitmap = TCUtil
								.add2Bitmap(
										bitmap,
										BitmapFactory.decodeStream(addedPic));
					} finally {
						addedPic.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream out = new FileOutputStream(sharePic);
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The bitmap is recycled after the file is written; callers read the image back
				// from sharePic.
				bitmap.recycle();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onStationSelect() {
	}

	@Override
	public void onRouteComputed(final CMTileMapFragment.Route route) {
		if (route == null) {
			cmApplication.setRouteEmpty();
			Toast.makeText(getApplicationContext(), "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			refreshUI();

			// History is skipped when opened from history, and otherwise written once per mode
			// using the two guard flags.
			if (!isFromHis) {
				if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
					if (!effectAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(),
								cmApplication.djisktraModeMoreEffectOrLessExchange,
								startStation.stationId, endStation.stationId,
								startLatitude, startLongitude,
								endLatitude, endLongitude, startName, endName);
						effectAddedInHis = true;
					}
				} else {
					if (!exchangeAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(),
								cmApplication.djisktraModeMoreEffectOrLessExchange,
								startStation.stationId, endStation.stationId,
								startLatitude, startLongitude,
								endLatitude, endLongitude, startName, endName);
						exchangeAddedInHis = true;
					}
				}
			}

		}
	}

	@Override
	public void onMapZoom(int maxLevel, int currentLevel) {
	}

	/**
	 * Used only as a row factory: refreshUI calls getView in order and adds each row to
	 * route_content rather than attaching the adapter to a list.
	 */
	private class RouteAdapter extends BaseAdapter {

		private static final String MINUTE = "分钟";

		@Override
		public int getCount() {
			// One row per station plus one for each named point, e.g. 6 stations with both names
			// give 8 rows.
			int extra = 0;
			if (!TextUtils.isEmpty(startName)) {
				extra++;
			}
			if (!TextUtils.isEmpty(endName)) {
				extra++;
			}
			return route_tilemap_fragment.route.stationCount + extra;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * One inflated item holds all six row layouts; each show method makes exactly one of them
		 * visible and hides the rest.
		 */
		private class ViewHolder {
			View layout_route_activity_list_item_extra_start,
					layout_route_activity_list_item_start,
					layout_route_activity_list_item_normal,
					layout_route_activity_list_item_exchange,
					layout_route_activity_list_item_end,
					layout_route_activity_list_item_extra_end;

			ImageView extra_start_route_item_dot;
			TextView extra_start_route_item_name;
			View extra_start_route_item_walkroute_arrow;
			View extra_start_route_item_line_walk_area,
					extra_start_route_item_line_bus_area;
			TextView extra_start_route_item_line_walk_distance,
					extra_start_route_item_line_bus_name,
					extra_start_route_item_line_bus_direction,
					extra_start_route_item_line_bus_count;

			TextView start_route_item_time;
			TextView start_route_item_name;
			TCImageView start_route_item_line_icon;
			TextView start_route_item_line_direction;
			View start_route_item_dash_line;
			View route_item_start_goto_station;

			TextView normal_route_item_name;

			TextView exchange_route_item_time;
			TextView exchange_route_item_name;
			TCImageView exchange_route_item_line_icon;
			TextView exchange_route_item_line_direction;
			View route_item_exchange_goto_station;
			View route_item_exchange_top_divider;

			TextView end_route_item_time;
			TextView end_route_item_name;
			TextView end_route_item_line_direction;
			View end_route_item_dash_line;
			View route_item_end_goto_station;
			View route_item_end_divider;

			ImageView extra_end_route_item_dot;
			TextView extra_end_route_item_name;
			View extra_end_route_item_walkroute_arrow;
			View extra_end_route_item_line_walk_area,
					extra_end_route_item_line_bus_area;
			TextView extra_end_route_item_line_walk_distance,
					extra_end_route_item_line_bus_name,
					extra_end_route_item_line_bus_direction,
					extra_end_route_item_line_bus_count;

			public ViewHolder(View convertView) {
				layout_route_activity_list_item_extra_start = convertView
						.findViewById(R.id.layout_route_activity_list_item_extra_start);
				layout_route_activity_list_item_start = convertView
						.findViewById(R.id.layout_route_activity_list_item_start);
				layout_route_activity_list_item_normal = convertView
						.findViewById(R.id.layout_route_activity_list_item_normal);
				layout_route_activity_list_item_exchange = convertView
						.findViewById(R.id.layout_route_activity_list_item_exchange);
				layout_route_activity_list_item_end = convertView
						.findViewById(R.id.layout_route_activity_list_item_end);
				layout_route_activity_list_item_extra_end = convertView
						.findViewById(R.id.layout_route_activity_list_item_extra_end);

				extra_start_route_item_dot = (ImageView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_dot);
				extra_start_route_item_name = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_name);
				extra_start_route_item_walkroute_arrow = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_walkroute_arrow);
				extra_start_route_item_line_walk_area = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_walk_area);
				extra_start_route_item_line_bus_area = layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_area);
				extra_start_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_walk_distance);
				extra_start_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_name);
				extra_start_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_direction);
				extra_start_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_start
						.findViewById(R.id.route_item_line_bus_count);

				start_route_item_time = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_time);
				start_route_item_name = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_name);
				start_route_item_line_icon = (TCImageView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_line_icon);
				start_route_item_line_direction = (TextView) layout_route_activity_list_item_start
						.findViewById(R.id.route_item_line_direction);
				start_route_item_dash_line = layout_route_activity_list_item_start
						.findViewById(R.id.route_item_dash_line);
				route_item_start_goto_station = layout_route_activity_list_item_start
						.findViewById(R.id.route_item_start_goto_station);

				normal_route_item_name = (TextView) layout_route_activity_list_item_normal
						.findViewById(R.id.route_item_name);

				exchange_route_item_time = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_time);
				exchange_route_item_name = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_name);
				exchange_route_item_line_icon = (TCImageView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_line_icon);
				exchange_route_item_line_direction = (TextView) layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_line_direction);
				route_item_exchange_goto_station = layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_exchange_goto_station);
				route_item_exchange_top_divider = layout_route_activity_list_item_exchange
						.findViewById(R.id.route_item_exchange_top_divider);

				end_route_item_time = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_time);
				end_route_item_name = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_name);
				end_route_item_line_direction = (TextView) layout_route_activity_list_item_end
						.findViewById(R.id.route_item_line_direction);
				end_route_item_dash_line = layout_route_activity_list_item_end
						.findViewById(R.id.route_item_dash_line);
				route_item_end_goto_station = layout_route_activity_list_item_end
						.findViewById(R.id.route_item_end_goto_station);
				route_item_end_divider = layout_route_activity_list_item_end
						.findViewById(R.id.route_item_end_divider);

				extra_end_route_item_dot = (ImageView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_dot);
				extra_end_route_item_name = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_name);
				extra_end_route_item_walkroute_arrow = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_walkroute_arrow);
				extra_end_route_item_line_walk_area = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_walk_area);
				extra_end_route_item_line_bus_area = layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_area);
				extra_end_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_walk_distance);
				extra_end_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_name);
				extra_end_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_direction);
				extra_end_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_end
						.findViewById(R.id.route_item_line_bus_count);

				// Storing the holder as the view's tag lets getView and the transit callback find
				// it again through getTag.
				convertView.setTag(this);
			}
		}

		/**
		 * Carries whether the previous row already draws a divider below itself; start and
		 * exchange rows set it true, normal rows set it false, and the next exchange or end row
		 * hides its own divider when it is true.
		 */
		private boolean islastItemUseBottomDivider = false;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_route_activity_list_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Trace with 2 stations and no names: count 2, row 0 is the start (the count-2 branch
			// draws nothing since stationCount is not above 2) and row 1 is the end. With 3
			// stations, row 1 matches both middle branches and both call showElement(1).
			if (position == 0 || position == 1 || position == getCount() - 1
					|| position == getCount() - 2) {
				if (position == 0) {
					if (!TextUtils.isEmpty(startName)) {
						showExtraStart(viewHolder);
					} else {
						showStart(viewHolder,
								route_tilemap_fragment.route.routeLines.get(0),
								false);
					}
				} else if (position == 1) {
					if (!TextUtils.isEmpty(startName)) {
						showStart(viewHolder,
								route_tilemap_fragment.route.routeLines.get(0),
								true);
					} else {
						// 只有一站内
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}
				if (position == getCount() - 1) {
					if (!TextUtils.isEmpty(endName)) {
						showExtraEnd(viewHolder);
					} else {
						showEnd(viewHolder,
								route_tilemap_fragment.route.routeLines
										.get(route_tilemap_fragment.route.routeLines.size() - 1),
								false);
					}
				} else if (position == getCount() - 2) {
					if (!TextUtils.isEmpty(endName)) {
						showEnd(viewHolder,
								route_tilemap_fragment.route.routeLines
										.get(route_tilemap_fragment.route.routeLines.size() - 1),
								true);
					} else {
						// 只有一站内
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}
			} else {
				showElement(viewHolder, position);
			}

			return convertView;
		}

		private void showStart(ViewHolder viewHolder,
				CMTileMapFragment.Route.RouteLine routeLine, boolean hasExtraStart) {
			viewHolder.layout_route_activity_list_item_extra_start
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start
					.setVisibility(View.VISIBLE);

			CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(0).stationId);
			viewHolder.start_route_item_dash_line.setVisibility(hasExtraStart ? View.VISIBLE : View.GONE);
			viewHolder.start_route_item_time.setText("0" + MINUTE);
			viewHolder.start_route_item_name.setText(station.stationName);
			metro.setLineSmallIconImageView(
					viewHolder.start_route_item_line_icon,
					routeLine.lineId);
			viewHolder.start_route_item_line_direction
					.setText(routeLine.direction);
			viewHolder.route_item_start_goto_station.setTag(station.stationId);
			viewHolder.route_item_start_goto_station
					.setOnClickListener(gotoStationOnClickListener);
			// Lets the next row know a divider is already drawn below the start row.
			islastItemUseBottomDivider = true;
		}

		private void showEnd(ViewHolder viewHolder,
				CMTileMapFragment.Route.RouteLine routeLine, boolean hasExtraEnd) {
			viewHolder.layout_route_activity_list_item_extra_start
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end
					.setVisibility(View.VISIBLE);

			CMData.Metro.Station station = metro.stations
					.get(routeLine.routeLineNodes
							.get(routeLine.routeLineNodes.size() - 1).stationId);

			viewHolder.end_route_item_dash_line.setVisibility(hasExtraEnd ? View.VISIBLE : View.GONE);
			viewHolder.end_route_item_time
					.setText(route_tilemap_fragment.route.during + MINUTE);
			viewHolder.end_route_item_name.setText(station.stationName);
			viewHolder.route_item_end_goto_station.setTag(station.stationId);
			viewHolder.route_item_end_goto_station
					.setOnClickListener(gotoStationOnClickListener);
			// The end divider is hidden when the row above already drew one.
			viewHolder.route_item_end_divider
					.setVisibility(islastItemUseBottomDivider ? View.GONE
							: View.VISIBLE);
		}

		private void showElement(ViewHolder viewHolder, int position) {
			// Finds the station for a middle row by walking every line's nodes in order, skipping
			// each line's last node, and shows an exchange row for a line's first node or a normal
			// row otherwise.
			viewHolder.layout_route_activity_list_item_extra_start
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end
					.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end
					.setVisibility(View.GONE);

			// stationCount starts at -1 so the first counted node is index 0; during accumulates
			// minutes of the lines already passed.
			int stationCount = -1, during = 0;
			// With a named start point row 0 is the extra row, so positions shift down by one to
			// index the stations.
			position -= TextUtils.isEmpty(startName) ? 0 : 1;
			for (int i = 0; i < route_tilemap_fragment.route.routeLines.size(); i++) {
				CMTileMapFragment.Route.RouteLine routeLine = route_tilemap_fragment.route.routeLines
						.get(i);
				for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
					// A line's last node is skipped because the next line's first node, or the end
					// row, stands for that station.
					if (j != routeLine.routeLineNodes.size() - 1) {
						stationCount++;
						if (stationCount == position) {
							// Example: line A with nodes s0, s1, s2 taking 4 minutes, a 3-minute
							// exchange, then line B with s2', s3: index 0 is s0 (start row), 1 is
							// s1 (normal), 2 is s2' (exchange at 4 + 3 = 7 minutes).
							if (j == 0) {
								viewHolder.layout_route_activity_list_item_normal
										.setVisibility(View.GONE);
								viewHolder.layout_route_activity_list_item_exchange
										.setVisibility(View.VISIBLE);

								CMData.Metro.Station station = metro.stations
										.get(routeLine.routeLineNodes.get(0).stationId);
								viewHolder.exchange_route_item_time
										.setText(during + MINUTE);
								viewHolder.exchange_route_item_name
										.setText(station.stationName);
								metro.setLineSmallIconImageView(
										viewHolder.exchange_route_item_line_icon,
										routeLine.lineId);
								viewHolder.exchange_route_item_line_direction
										.setText(routeLine.direction);
								viewHolder.route_item_exchange_goto_station
										.setTag(station.stationId);
								viewHolder.route_item_exchange_goto_station
										.setOnClickListener(gotoStationOnClickListener);
								viewHolder.route_item_exchange_top_divider
										.setVisibility(islastItemUseBottomDivider ? View.GONE
												: View.VISIBLE);
								islastItemUseBottomDivider = true;
							} else {
								viewHolder.layout_route_activity_list_item_exchange
										.setVisibility(View.GONE);
								viewHolder.layout_route_activity_list_item_normal
										.setVisibility(View.VISIBLE);

								viewHolder.normal_route_item_name
										.setText(metro.stations
												.get(routeLine.routeLineNodes
														.get(j).stationId).stationName);
								islastItemUseBottomDivider = false;
							}
						}
					}
				}
				// The exchange time is added only between lines, so the last line contributes only
				// its own minutes.
				during += routeLine.during;
				if (i < route_tilemap_fragment.route.routeLines.size() - 1) {
					during += route_tilemap_fragment.route.routeExchages.get(i).time;
				}
			}
		}

		public void showExtraStart(ViewHolder viewHolder) {
			// Draws the named start point; with no bus step it shows a walk icon and the
			// straight-line distance to the start station, otherwise the bus line, exit and number
			// of stops. The transit callback calls it again once a step arrives.
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.VISIBLE);
			viewHolder.extra_start_route_item_name.setText(startName);
			viewHolder.extra_start_route_item_walkroute_arrow.setOnClickListener(gotoRouteNaviOnClickListener);
			// Tag 0 tells gotoRouteNaviOnClickListener to navigate the start leg.
			viewHolder.extra_start_route_item_walkroute_arrow.setTag(0);
			if (startTransitStep == null) {
				viewHolder.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				viewHolder.extra_start_route_item_line_bus_area.setVisibility(View.GONE);
				viewHolder.extra_start_route_item_line_walk_area.setVisibility(View.VISIBLE);
				double distance = TCUtil.getDistance(startLatitude,
					startLongitude, startStation.stationBaiduLat,
					startStation.stationBaiduLong);
				viewHolder.extra_start_route_item_line_walk_distance
					.setText(TCUtil.getDistance(distance));
			} else {
				viewHolder.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				viewHolder.extra_start_route_item_line_bus_area.setVisibility(View.VISIBLE);
				viewHolder.extra_start_route_item_line_walk_area.setVisibility(View.GONE);
				viewHolder.extra_start_route_item_line_bus_name
					.setText(startTransitStep.getVehicleInfo().getTitle());
				viewHolder.extra_start_route_item_line_bus_direction
					.setText(startTransitStep.getExit().getTitle());
				viewHolder.extra_start_route_item_line_bus_count
					.setText(String.valueOf(startTransitStep.getVehicleInfo().getPassStationNum()));
			}
		}

		public void showExtraEnd(ViewHolder viewHolder) {
			// Same as showExtraStart for the named end point, using endTransitStep and the end
			// station.
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.VISIBLE);
			viewHolder.extra_end_route_item_name.setText(endName);
			viewHolder.extra_end_route_item_walkroute_arrow.setOnClickListener(gotoRouteNaviOnClickListener);
			// Tag 1 selects the end leg in gotoRouteNaviOnClickListener.
			viewHolder.extra_end_route_item_walkroute_arrow.setTag(1);
			if (endTransitStep == null) {
				viewHolder.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				viewHolder.extra_end_route_item_line_bus_area.setVisibility(View.GONE);
				viewHolder.extra_end_route_item_line_walk_area.setVisibility(View.VISIBLE);
				double distance = TCUtil.getDistance(endLatitude,
					endLongitude, endStation.stationBaiduLat,
					endStation.stationBaiduLong);
				viewHolder.extra_end_route_item_line_walk_distance
					.setText(TCUtil.getDistance(distance));
			} else {
				viewHolder.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				viewHolder.extra_end_route_item_line_bus_area.setVisibility(View.VISIBLE);
				viewHolder.extra_end_route_item_line_walk_area.setVisibility(View.GONE);
				viewHolder.extra_end_route_item_line_bus_name
					.setText(endTransitStep.getVehicleInfo().getTitle());
				viewHolder.extra_end_route_item_line_bus_direction
					.setText(endTransitStep.getExit().getTitle());
				viewHolder.extra_end_route_item_line_bus_count
					.setText(String.valueOf(endTransitStep.getVehicleInfo().getPassStationNum()));
			}
		}

	}

	/**
	 * Assigned in onCreate; rows reference them, so they must exist before refreshUI builds any
	 * row.
	 */
	private View.OnClickListener gotoStationOnClickListener, gotoRouteNaviOnClickListener;

	/**************************************** 分享微博 *********************************************/
	private WbShareHandler wbShareHandler;

	private void showMoreDialog() {
		// The bottom sheet with share, return-trip and cancel entries is built on first use and
		// reused afterwards.
		if (moreDialog == null) {
			LinearLayout inflate = new LinearLayout(this);
			inflate.setBackgroundColor(Color.WHITE);
			inflate.setOrientation(LinearLayout.VERTICAL);

			LinearLayout layout_share_area = new LinearLayout(this);
			layout_share_area.setGravity(Gravity.CENTER);
			ImageView img_share = new ImageView(this);
			img_share.setImageResource(R.drawable.cm_route_share);
			TextView txt_share = new TextView(this);
			txt_share.setText("  分享");
			txt_share.setTextSize(18);
			txt_share.setTextColor(Color.BLACK);
			layout_share_area.addView(img_share);
			layout_share_area.addView(txt_share);
			layout_share_area.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
					// The share chooser is also built once and kept in recommendDialog.
					if (recommendDialog == null) {
						recommendDialog = getTCShareDialog(
								false,
								false,
								false,
								new TCActivity.TCShareListener() {

									@Override
									public void onTencentWeibo() {
										// An authorised Tencent account shares at once; otherwise
										// the binding screen opens with request code 17 and
										// sharing resumes in onActivityResult.
										if (cmApplication
												.getTCTencentWeibo()
												.isAuthorised()) {
											doWeiboShare(CALL_BIND_TENCENT);
										} else {
											startActivityForResult(
													new Intent(
															cmApplication,
															CMBindActivity.class)
															.putExtra(
																	"BIND_TYPE",
																	"TENCENT"),
													CALL_BIND_TENCENT);
											overridePendingTransition(
													R.anim.tc_activity_downup_open_enter,
													R.anim.tc_activity_downup_open_exit);
										}
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "腾讯微博");
									}

									@Override
									public void onSinaWeibo() {
										// Same pattern for Sina with request code 7.
										if (cmApplication
												.getTCSinaWeibo()
												.isAuthorised()) {
											doWeiboShare(CALL_BIND_SINA);
										} else {
											startActivityForResult(new Intent(
													cmApplication,
													CMBindActivity.class)
													.putExtra("BIND_TYPE",
															"SINA"),
													CALL_BIND_SINA);
											overridePendingTransition(
													R.anim.tc_activity_downup_open_enter,
													R.anim.tc_activity_downup_open_exit);
										}
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "新浪微博");
									}

									@Override
									public void onSMS() {
										sendSMS(shareContent.toString(), null);
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "短信");
									}

									@Override
									public void onWeixinTimeline() {
										if (cmApplication
												.getTCWeiXin()
												.isTimeLineSupport(
														cmApplication,
														true)) {
											// The screenshot is refreshed first, and the text
											// share to the timeline runs only when that screenshot
											// was written.
											if (getShareBitmap()) {
												cmApplication
														.getTCWeiXin()
														.shareText2WeiXin(
																shareContent.toString(),
																false);
											}
										}
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "朋友圈");
									}

									@Override
									public void onWeixin() {
										if (cmApplication
												.getTCWeiXin()
												.isWeiXinInstalledOrSupport(
														cmApplication,
														true)) {
											// Shares the screenshot path when it was written and
											// null otherwise.
											cmApplication
													.getTCWeiXin()
													.shareImg2WeiXin(
															getShareBitmap() ? sharePic
																	: null,
															true);
										}
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "微信");
									}

									@Override
									public void onQQ() {
									}

									@Override
									public void onMail() {
										// The mail carries the share text and the screenshot when
										// one was written.
										sendEmail(
												null,
												shareContent.toString(),
												getShareBitmap() ? sharePic
														: null,
												true, null);
										TCTrackAgent.onGoogleAgentEvent("全局",
												"分享", "邮件");
									}

								});
					}
					recommendDialog.show();
					TCTrackAgent.onFlurryEvent("SearchResultShare");
				}

			});

			LinearLayout layout_back_area = new LinearLayout(this);
			layout_back_area.setGravity(Gravity.CENTER);
			ImageView img_back = new ImageView(this);
			img_back.setImageResource(R.drawable.cm_route_back);
			TextView txt_back = new TextView(this);
			txt_back.setText("  返程");
			txt_back.setTextSize(18);
			txt_back.setTextColor(Color.BLACK);
			layout_back_area.addView(img_back);
			layout_back_area.addView(txt_back);
			layout_back_area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreDialog.dismiss();

					// Reverses the trip by swapping every start field with its end counterpart,
					// including the named points and coordinates.
					CMData.Metro.Station tempStation = startStation;
					startStation = endStation;
					endStation = tempStation;
					String tempName = startName;
					startName = endName;
					endName = tempName;
					double tempLat = startLatitude;
					startLatitude = endLatitude;
					endLatitude = tempLat;
					double tempLon = startLongitude;
					startLongitude = endLongitude;
					endLongitude = tempLon;

					// The swapped endpoints are written back so the application object matches
					// what this screen shows.
					cmApplication.startStation = startStation;
					cmApplication.endStation = endStation;
					cmApplication.startName = startName;
					cmApplication.endName = endName;
					cmApplication.startLatitude = startLatitude;
					cmApplication.startLongitude = startLongitude;
					cmApplication.endLatitude = endLatitude;
					cmApplication.endLongitude = endLongitude;
					// Clearing the route and re-checking makes the fragment produce the reversed
					// route, which then arrives through onRouteComputed.
					route_tilemap_fragment.clearRoute();
					route_tilemap_fragment.checkCurrentStatus();

					TCTrackAgent.onFlurryEvent("SearchResultReturnBtn");

				}
			});

			// One LayoutParams object with 20dp top and bottom margins is reused for the share,
			// return and cancel rows.
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(0, dp2px(20), 0, dp2px(20));
			inflate.addView(layout_share_area, layoutParam);
			View divider1 = new View(this);
			divider1.setBackgroundResource(R.color.cm_main_bottom_divider);
			inflate.addView(divider1, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
			inflate.addView(layout_back_area, layoutParam);
			View divider2 = new View(this);
			divider2.setBackgroundResource(R.color.cm_main_bottom_divider);
			inflate.addView(divider2, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
			TextView txt_cancel = new TextView(this);
			txt_cancel.setGravity(Gravity.CENTER);
			txt_cancel.setText("取消");
			txt_cancel.setTextSize(18);
			txt_cancel.setTextColor(Color.BLACK);
			inflate.addView(txt_cancel, layoutParam);
			txt_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
				}
			});

			moreDialog = getTCDialog(inflate, true, false, true, true);
			// Anchors the dialog window to the bottom of the screen.
			moreDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		}
		moreDialog.show();
	}

	private void doWeiboShare(int bind) {
		// Shows the sending notification first; the outcome is reported later by the Sina
		// callbacks or the Tencent status listener.
		cmApplication.showSendingNotification();
		if (bind == CALL_BIND_SINA) {
			// The Sina share handler is created and registered once, then kept for later shares
			// and for onNewIntent.
			if (wbShareHandler == null) {
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}
			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			TextObject text = new TextObject();
			text.text = shareContent.toString()	+ getString(R.string.cm_share_extra);
			text.title = CMApplication.appName;
			weiboMessage.textObject = text;
			// The image is attached only when the screenshot was written, decoded back from
			// sharePic.
			if (getShareBitmap()) {
				ImageObject imageObject = new ImageObject();
				Bitmap head = BitmapFactory.decodeFile(sharePic);
				imageObject.setImageObject(head);
				weiboMessage.imageObject = imageObject;
			}
			wbShareHandler.shareMessage(weiboMessage, false);
		} else if (bind == CALL_BIND_TENCENT) {
			// Tencent gets the same text plus the extra line and the screenshot path or null; its
			// listener shows success or failure.
			cmApplication.getTCTencentWeibo().sendWeibo(
					shareContent.toString() + getString(R.string.cm_share_extra), 
					false, 0d, 0d,
					getShareBitmap() ? sharePic : null, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean successful, Object extraObj) {
							if (successful) {
								cmApplication.showSendSuccessNotification();
							} else {
								cmApplication.showSendFailedNotification(false);
							}
						}

					});
		}
	}

	@Override
	public void onWbShareSuccess() {
		cmApplication.showSendSuccessNotification();
	}

	@Override
	public void onWbShareCancel() {
	}

	@Override
	public void onWbShareFail() {
		cmApplication.showSendFailedNotification(false);
	}
}
