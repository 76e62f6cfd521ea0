/*
 * Keeps the app's per-city subway data, loaded from each city's SQLite file, together with a few
 * preference flags. CMData is a lazy singleton whose Context must be set through initContext
 * before any preference or database call. getMetro builds a Metro for the city id held in
 * AppState, and rebuilds it whenever that id changes. The Metro constructor reads the METROS row
 * and then fills nodes, stations, lines, edges and destinations in that order, because later
 * tables look up entries loaded by earlier ones. The inner classes keep references to their
 * Metro's maps, and several of them reopen the database later to run lazy queries.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.tc.TCUtil;
import com.tc.view.TCImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.metro.AppState;

public class CMData {

	private Context context;

	public static CMData cmData;

	private Metro metro;

	public static final String CM_SHARE_PREFERENCE = "CM_SHARE_PREFERENCE";

	private static final String KEY_CURRENT_METRO_ID = "KEY_CURRENT_METRO_ID";
	
	private static final String KEY_IS_NEWS_VISIT = "KEY_IS_NEWS_VISIT";

	/**
	 * Path under the app file root that holds user data. It is built once, when the class is
	 * initialised, from CMApplication.appFileRoot.
	 */
	public static final String CM_USER_DB_ROOT = CMApplication.appFileRoot
			+ "user";

	/**
	 * The key ends with the app version name, so each new version reads a missing key and counts
	 * as a first install once more.
	 */
	private static final String KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL"
			+ CMApplication.appVersionName;

	/**
	 * Tokyo
	 */
	public static final int METRO_TOKYO_ID = 27;

	private static final boolean IS_TEST = false;

	public static final String TC_SERVER = "https://service.metroguide.example/";
	public static final String TC_SERVER_COMMENTSVCS = TC_SERVER
			+ "commentsvcs/";
	public static final String TC_SERVER_RESTSVCS = TC_SERVER + "restsvcs/";
	public static final String TC_SERVER_BUSINESSSVCS = TC_SERVER
			+ "businesssvcs/";

	/**
	 * Baidu map
	 */
	public static final int BMAP_ONE_POI_LEVEL = 18;

	/**
	 * B2B server
	 */
	public static final String TC_B2B_SERVER_S = "https://b2b.metroguide.example/";
	public static final String TC_B2B_SERVER = "http://b2b.metroguide.example/";
	public static final String TC_B2B_UPDATE_BAIDU_ID = "http://b2b.metroguide.example/apis/tokyo/updatebaiduid/";

	// 屏幕较大时使用@2x资源
	private static boolean _isUsing2X = Math.min(CMApplication.screenWidth,
			CMApplication.screenHeight) > 512;

	/**
	 * Lazy singleton with no locking. The instance it returns has a null context until initContext
	 * runs.
	 */
	public static CMData getInstance() {
		if (cmData == null) {
			cmData = new CMData();
		}
		return cmData;
	}

	/**
	 * 初始化Context
	 * */
	public void initContext(Context context) {
		// Must be called before isFristInstall, isNewsVisit, setNewsVisit, getMetro or any Metro
		// method that opens a file or reads a resource.
		this.context = context;
	}

	/**
	 * 是否为第一次安装
	 * */
	public boolean isFristInstall(boolean autoSet) {
		// Reads and writes the private CM_SHARE_PREFERENCE file, the same one the news-visit flag
		// uses.
		SharedPreferences shareReferences = context.getSharedPreferences(
				CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		// A missing key defaults to true, so a fresh install or a new version reports true.
		boolean isFirstInstall = shareReferences.getBoolean(
				KEY_IS_FIRST_INSTALL, true);
		// With autoSet the flag is cleared after it is read, so the call returns true at most once
		// for each version; without autoSet the answer stays the same on later calls.
		if (autoSet) {
			SharedPreferences.Editor editor = shareReferences.edit();
			editor.putBoolean(KEY_IS_FIRST_INSTALL, false);
			editor.commit();
		}
		// Returns the value read before any write, not the stored false.
		return isFirstInstall;
	}

	/**
	 * 获取当前开启的地铁城市
	 * */
	public int getCurrentMetroId() {
		// One current city for both versions: AppState's, which the map fragment shows.
		return AppState.getInstance().getCurrentMetroType();
	}
	
	
	/**
	 * 是否阅读过新闻界面
	 */
	public boolean isNewsVisit(){
		// A missing key defaults to false until setNewsVisit has run once.
		SharedPreferences shareReferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		return shareReferences.getBoolean(KEY_IS_NEWS_VISIT, false);
	}
	
	/**
	 * 设置阅读过新闻界面
	 */
	public void setNewsVisit(){
		// commit writes synchronously, so a call to isNewsVisit right after this one sees true.
		SharedPreferences shareReferences = context.getSharedPreferences(CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shareReferences.edit();
		editor.putBoolean(KEY_IS_NEWS_VISIT, true);
		editor.commit();		
	}

	/**
	 * 设置当前开启的地铁城市
	 * */
	public void setCurrentMetroId(int metroId) {
		// Only changes AppState. The cached metro is left alone, and the next getMetro call
		// rebuilds it because the ids no longer match.
		AppState.getInstance().setCurrentMetroType(metroId);
	}

	/**
	 * 获取当前开启的地铁城市
	 * */
	public Metro getMetro() {
		// The id is read on every call, so a city change made elsewhere through AppState is picked
		// up here too.
		int metroId = getCurrentMetroId();
		// Rebuilds only when nothing is cached or the cached city differs from the current id;
		// otherwise it returns the same instance and does not touch the database.
		if (metro == null || metro.metroAppId != metroId) {
			try {
				// The constructor throws when the database file is missing, its schema lacks
				// nextNodeId, the METROS row is missing, or any table fails to load.
				metro = new Metro(metroId);
			} catch (Exception e) {
				// When the new city fails to load but an earlier city was loaded, the current id,
				// push tag and operations notice all go back to the earlier city's id.
				if (metro != null) {
					setCurrentMetroId(metro.metroAppId);
					CMApplication.setBPushTag(context, metro.metroAppId);
					CMOperationsNotice.getInstance().setCurrentMetroId(
							metro.metroAppId);
					CMOperationsNotice.getInstance().refresh(null);
				} else {
					// With no earlier city to fall back on, the current id and push tag are set to
					// 0.
					CMApplication.setBPushTag(context, 0);
					setCurrentMetroId(0);
				}
				// Cleared in both branches, so this call returns null even after reverting; the
				// next call rebuilds the earlier city because the current id now names it.
				metro = null;
				// 不开任何数据
			}
		}
		// Callers must handle null, since any load failure ends here with no Metro.
		return metro;
	}

	/**
	 * 当开启新城市时,重新刷新该城市的数据
	 * */
	public void refreshMetroData() {
		// Dropping the cache forces a full reload from disk even when the city id has not changed.
		metro = null;
		getMetro();
	}

	/**
	 * 城市类
	 * */
	public class Metro {

		/**
		 * 城市id
		 */
		public final int metroAppId;

		/**
		 * 城市名称
		 */
		public final String cityName;

		/**
		 * 所有纯地铁节点
		 */
		public Map<Integer, Node> nodes;

		/**
		 * 所有站点
		 */
		public Map<Integer, Station> stations;

		/**
		 * 目的地
		 */
		public Map<Integer, String> destinations;

		/**
		 * 所有线路
		 */
		public Map<Integer, Line> lines;

		/**
		 * 所有边
		 */
		public Map<EdgeKey, Edge> edges;

		/**
		 * 地铁图大小
		 */
		public final int mapWidth, mapHeight;

		/**
		 * 线路数
		 */
		public final int nbOfLines;

		/**
		 * 地铁中心点坐标
		 * */
		public final double googleCenterLat, googleCenterLong;
		/**
		 * 地铁中心点span
		 * */
		public final double googleSpanLat, googleSpanLong;

		/**
		 * 百度地图范围控制(百度坐标系)
		 * */
		private double minBaiduLat, minBaiduLong; // 左下角
		/**
		 * Both corners are set in the constructor to Baidu coordinates, and
		 * isBaiduLoactionInThisCity tests against them.
		 */
		private double maxBaiduLat, maxBaiduLong; // 右上角

		/**
		 * 关联广告id
		 * */
		public final int adId;

		/**
		 * 地图是不是jpg or png
		 * */
		public final boolean isTileJpgOrPng;

		/**
		 * 是否是国外城市
		 * */
		public final boolean isOutsideChina;

		/**
		 * 刷卡名称
		 * */
		public final String cardName;

		/**
		 * 货币
		 * */
		public final String currency;

		/**
		 * POI数据版本
		 * */
		public final int poiVersion;

		/**
		 * 中国移动是否支持通告
		 * */
		public final boolean isCMCellNoticeSupport;

		/**
		 * 联通是否支持通告
		 * */
		public final boolean isUCCellNoticeSupport;

		/**
		 * 配置文件包版本
		 * */
		public final int packageVersion;

		/**
		 * Fields are filled in a fixed order. Nodes come first because Line and Edge read them,
		 * lines come before edges because Edge reads isAirport, and lineStationDests and POIs are
		 * loaded before stations because each Station filters them.
		 */
		public Metro(int MetroId) throws Exception {

			// Set before getMetroSQLite runs, because that method builds the file path from
			// metroAppId.
			metroAppId = MetroId;

			// Returns null when the city's Metro.sqlite file does not exist. The constructor turns
			// that into an exception.
			SQLiteDatabase metroDB = getMetroSQLite();
			if (metroDB == null) {
				throw new Exception(String.format(
						"MetroId_%1$d's database does not exist!", MetroId));
			}

			// A single cursor variable that is reused for each query in the constructor, so the
			// catch block can close whichever cursor is still open.
			Cursor metroCursor = null;

			try {

				// LIMIT 0 returns no rows, but the cursor still carries the column names, so the
				// schema can be checked without reading any data.
				metroCursor = metroDB
						.rawQuery("SELECT * FROM LINESTATIONDEST LIMIT 0",
								null);

				// A database with no nextNodeId column in LINESTATIONDEST is rejected here, before
				// any other table is read.
				if (metroCursor.getColumnIndex("nextNodeId") == -1) {
					throw new Exception(
							String.format(
									"MetroId_%1$d's database is old!!Pelease update data",
									MetroId));
				}

				// This cursor is closed before the variable is reused for the METROS query.
				metroCursor.close();

				// The id is an int, so concatenating it into the SQL string can only produce a
				// number.
				metroCursor = metroDB.rawQuery(
						"SELECT * FROM METROS WHERE metroAppId = " + MetroId,
						null);
				// An empty result leaves the cursor after the last row, which is the case the next
				// check rejects.
				metroCursor.moveToFirst();
				if (metroCursor.isAfterLast()) {
					throw new Exception(
							String.format(
									"Select metroId_%1$d's int table METROS failed!",
									MetroId));
				}

				// Any missing column makes getColumnIndexOrThrow throw, and the whole constructor
				// fails through the catch below.
				cityName = metroCursor.getString(metroCursor
						.getColumnIndexOrThrow("cityName"));
				// The map size is doubled here, and the Station dot and button coordinates are
				// doubled the same way, so all of them share one scale.
				mapWidth = metroCursor.getInt(metroCursor.getColumnIndexOrThrow("mapWidth")) * 2;
				mapHeight = metroCursor.getInt(metroCursor.getColumnIndexOrThrow("mapHeight")) * 2;
				nbOfLines = metroCursor.getInt(metroCursor.getColumnIndexOrThrow("nbOfLines"));
				googleCenterLat = metroCursor.getDouble(metroCursor.getColumnIndexOrThrow("googleCenterLat"));
				googleCenterLong = metroCursor.getDouble(metroCursor.getColumnIndexOrThrow("googleCenterLong"));
				googleSpanLat = metroCursor.getDouble(metroCursor.getColumnIndexOrThrow("googleSpanLat"));
				googleSpanLong = metroCursor.getDouble(metroCursor.getColumnIndexOrThrow("googleSpanLong"));

				// 全部换算百度坐标
				minBaiduLat = googleCenterLat - googleSpanLat / 2;
				minBaiduLong = googleCenterLong - googleSpanLong / 2;
				maxBaiduLat = googleCenterLat + googleSpanLat / 2;
				maxBaiduLong = googleCenterLong + googleSpanLong / 2;
				// The box runs from the center minus half the span to the center plus half the
				// span. For example, center latitude 35.68 with a span of 0.4 gives 35.48 to
				// 35.88. Both corners are then converted from COMMON coordinates into Baidu
				// coordinates and written back over the raw values.
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(new LatLng(minBaiduLat, minBaiduLong));
				LatLng bMinLatLng = converter.convert();
				converter.coord(new LatLng(maxBaiduLat, maxBaiduLong));
				LatLng bMaxLatLng = converter.convert();
				minBaiduLat = bMinLatLng.latitude;
				minBaiduLong = bMinLatLng.longitude;
				maxBaiduLat = bMaxLatLng.latitude;
				maxBaiduLong = bMaxLatLng.longitude;

				// isOutsideChina is true only when the stored value is exactly 1; any other number
				// counts as false.
				adId = metroCursor.getInt(metroCursor
						.getColumnIndexOrThrow("adId"));
				isOutsideChina = metroCursor.getInt(metroCursor
						.getColumnIndexOrThrow("isOutsideChina")) == 1;
				cardName = metroCursor.getString(metroCursor
						.getColumnIndexOrThrow("cardName"));
				currency = metroCursor.getString(metroCursor
						.getColumnIndexOrThrow("currency"));
				poiVersion = metroCursor.getInt(metroCursor
						.getColumnIndexOrThrow("poiVersion"));

				// Closed before the select helpers run. Each helper assigns a fresh cursor to its
				// own parameter copy, so this local variable keeps the closed cursor.
				metroCursor.close();

				// The call order matters: selectLines reads nodes, selectEdges reads both nodes
				// and lines, and selectStations must finish before the Line methods that look up
				// stations are used.
				selectNodes(metroDB, metroCursor);
				selectStations(metroDB, metroCursor);
				selectLines(metroDB, metroCursor);
				selectEdges(metroDB, metroCursor);
				selectDestinations(metroDB, metroCursor);

				// Closed once every table is loaded. Later lazy queries, such as station guides,
				// rates and taxi info, open the file again through getMetroSQLite.
				metroDB.close();

				// CM小区通告是否支持
				boolean tempCMCellNoticeSupport = false;
				// Support is true if at least one edge has a nonzero first cell id, which is read
				// from the CM2G column; the loop stops at the first match. An empty edge map gives
				// false.
				for (Map.Entry<EdgeKey, Edge> entry : edges.entrySet()) {
					tempCMCellNoticeSupport |= entry.getValue().cellIds[0] != 0;
					if (tempCMCellNoticeSupport) {
						break;
					}
				}
				isCMCellNoticeSupport = tempCMCellNoticeSupport;
				// UC小区通告是否支持
				boolean tempUCCellNoticeSupport = false;
				// Works the same way for the second cell id slot, which is read from the CU3G
				// column.
				for (Map.Entry<EdgeKey, Edge> entry : edges.entrySet()) {
					tempUCCellNoticeSupport |= entry.getValue().cellIds[1] != 0;
					if (tempUCCellNoticeSupport) {
						break;
					}
				}
				isUCCellNoticeSupport = tempUCCellNoticeSupport;

				// package version
				String androidMetroConfigString = TCUtil
						.file2String(CMApplication.appFileRoot + MetroId
								+ "/timestamp");
				// The timestamp file is optional. If it is missing or empty, the version is 0; if
				// it holds text that is not a number, parseInt throws and the whole Metro fails to
				// load.
				if (!TextUtils.isEmpty(androidMetroConfigString)) {
					androidMetroConfigString = androidMetroConfigString.trim();
					packageVersion = Integer.parseInt(androidMetroConfigString);
				} else {
					packageVersion = 0;
				}

				// TileJpgOrPng
				boolean tempIsTileJpgOrPng = true;
				// list() returns null when the Tiles folder is missing, and the flag then stays
				// true.
				String fileString[] = new File(getTilesRoot()).list();
				if (fileString != null && fileString.length > 0) {
					for (String file : fileString) {
						String[] parts = file.split("\\.");
						// Only the text after the first dot is compared. A file named
						// "metro_1.png" makes the flag false, while "a.b.png" leaves it true
						// because parts[1] is "b".
						if (parts.length > 1 && "PNG".equalsIgnoreCase(parts[1])) {
							tempIsTileJpgOrPng = false;
							break;
						}
					}
				}
				isTileJpgOrPng = tempIsTileJpgOrPng;

			} catch (Exception e) {
				// On any failure the cursor and database are closed, and the exception is rethrown
				// so getMetro can fall back.
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				metroDB.close();
				e.printStackTrace();
				throw e;
			}

		}

		/**
		 * Opens a new handle on every call. The caller owns it and must close it; the return is
		 * null when the file is missing.
		 */
		public SQLiteDatabase getMetroSQLite() {
			boolean isFileExist = TCUtil.isFileExist(CMApplication.appFileRoot
					+ metroAppId + "/Metro.sqlite");
			SQLiteDatabase metroDB = null;
			if (isFileExist) {
				metroDB = context.openOrCreateDatabase(CMApplication.appFileRoot
						+ metroAppId + "/Metro.sqlite", Context.MODE_PRIVATE,
						null);
			}
			return metroDB;
		}

		/**
		 * 查询节点
		 * */
		private void selectNodes(SQLiteDatabase metroDB, Cursor metroCursor)
				throws Exception {
			// On failure the partly filled nodes map is cleared and set to null, and the cause is
			// replaced by a fixed message.
			try {

				// The query text comes from the tc_db_select_all string resource, formatted with
				// the table name.
				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all, "NODES"),
						null);
				// Rows are keyed by nodeId. A duplicate id overwrites the earlier node.
				nodes = new HashMap<Integer, Node>();
				while (metroCursor.moveToNext()) {
					Node node = new Node(metroCursor);
					nodes.put(node.nodeId, node);
				}

				metroCursor.close();

			} catch (Exception e) {
				if (nodes != null) {
					nodes.clear();
					nodes = null;
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select NODES failed!");
			}
		}

		/**
		 * 查询站点
		 * */
		private void selectStations(SQLiteDatabase metroDB, Cursor metroCursor)
				throws Exception {
			// LINESTATIONDEST
			ArrayList<LineStationDest> lineStationDests = null;
			// A failure while reading LINESTATIONDEST aborts the whole station load.
			try {

				metroCursor = metroDB
						.rawQuery(
								context.getString(R.string.tc_db_select_all,
										"LINESTATIONDEST"), null);
				lineStationDests = new ArrayList<LineStationDest>();
				while (metroCursor.moveToNext()) {
					LineStationDest lineStationDest = new LineStationDest(
							metroCursor);
					lineStationDests.add(lineStationDest);
				}

				metroCursor.close();

			} catch (Exception e) {
				if (lineStationDests != null) {
					lineStationDests.clear();
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select LINESTATIONDEST failed!");
			}

			// POIS
			Map<Integer, Poi> pois = null;
			// A POIS failure is caught and not rethrown, so pois stays null and stations still
			// load, each exit getting an empty POI list.
			try {

				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all, "POIS"),
						null);
				// Keyed by poiId, so Exit can resolve the ids it reads from EXITSPOIs.
				pois = new HashMap<Integer, Poi>();
				while (metroCursor.moveToNext()) {
					Poi poi = new Poi(metroCursor);
					pois.put(poi.poiId, poi);
				}

				metroCursor.close();

			} catch (Exception e) {
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				if (pois != null) {
					pois.clear();
					pois = null;
				}
			}

			// STATIONS
			try {

				// Each Station runs its own EXITS and EXITSPOIs queries on metroDB while this
				// cursor is still open.
				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all,
								"STATIONS"), null);
				stations = new HashMap<Integer, Station>();
				while (metroCursor.moveToNext()) {
					// Both helper collections are passed down, and each Station copies out only
					// the rows that match its own stationId.
					Station station = new Station(metroDB, metroCursor,
							lineStationDests, pois);
					stations.put(station.stationId, station);
				}

				// Clearing the shared collections after all stations are built does not empty the
				// stations: each one keeps its own filtered list and its exits keep their own POI
				// lists.
				if (pois != null) {
					pois.clear();
				}
				if (lineStationDests != null) {
					lineStationDests.clear();
				}
				metroCursor.close();

			} catch (Exception e) {
				if (stations != null) {
					stations.clear();
					stations = null;
				}
				if (pois != null) {
					pois.clear();
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select STATIONS failed!");
			}
		}

		/**
		 * 查询线路
		 * */
		private void selectLines(SQLiteDatabase metroDB, Cursor metroCursor)
				throws Exception {
			// Each Line's constructor scans the nodes map, so selectNodes must have succeeded
			// before this runs.
			try {

				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all, "LINES"),
						null);
				lines = new HashMap<Integer, Line>();
				while (metroCursor.moveToNext()) {
					Line line = new Line(metroCursor);
					lines.put(line.lineId, line);
				}

				metroCursor.close();

			} catch (Exception e) {
				if (lines != null) {
					lines.clear();
					lines = null;
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select LINES failed!");
			}
		}

		/**
		 * 查询边
		 * */
		private void selectEdges(SQLiteDatabase metroDB, Cursor metroCursor)
				throws Exception {
			// Edge construction looks up both endpoint nodes and their lines. An edge whose node
			// or line id is unknown throws a NullPointerException, which this catch turns into
			// "Select EDGES failed!".
			try {

				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all, "EDGES"),
						null);
				// Keyed by EdgeKey, so lookups match on the ordered pair of start and end node
				// ids.
				edges = new HashMap<EdgeKey, Edge>();
				while (metroCursor.moveToNext()) {
					Edge edge = new Edge(metroCursor);
					// Keys are directed: an edge from 5 to 9 and one from 9 to 5 are separate
					// entries.
					edges.put(edge.getEdgeKey(), edge);
				}

				metroCursor.close();

			} catch (Exception e) {
				if (edges != null) {
					edges.clear();
					edges = null;
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select EDGES failed!");
			}
		}

		/**
		 * 查询Destinations
		 * */
		private void selectDestinations(SQLiteDatabase metroDB,
				Cursor metroCursor) throws Exception {
			// Maps destId to destName. A duplicate destId keeps the last row read.
			try {

				metroCursor = metroDB.rawQuery(
						context.getString(R.string.tc_db_select_all,
								"DESTINATIONS"), null);
				destinations = new HashMap<Integer, String>();
				while (metroCursor.moveToNext()) {
					destinations.put(
							metroCursor.getInt(metroCursor
									.getColumnIndexOrThrow("destId")),
							metroCursor.getString(metroCursor
									.getColumnIndexOrThrow("destName")));
				}

				metroCursor.close();

			} catch (Exception e) {
				if (destinations != null) {
					destinations.clear();
					destinations = null;
				}
				if (metroCursor != null && !metroCursor.isClosed()) {
					metroCursor.close();
				}
				throw new Exception("Select DESTINATIONS failed!");
			}
		}

		/**
		 * 地铁资源文件地址
		 * */
		public String getMetroRoot() {
			// Every resource path is built under this folder, which is named after the city id.
			return CMApplication.appFileRoot + metroAppId + "/";
		}

		/**
		 * 地铁片地址
		 * */
		public String getTilesRoot() {
			// getTilesRoot is also used in the constructor to decide isTileJpgOrPng.
			return CMApplication.appFileRoot + metroAppId + "/Tiles/";
		}

		/**
		 * 地铁片前缀
		 * */
		public String getTilesPrefix() {
			// A fixed file name prefix, the same for every city.
			return "metro";
		}

		/**
		 * 获取bitmap
		 * */
		private Bitmap getRawBitmap(String filePath) {
			// Bitmaps are cached on the application object by full file path, so they are shared
			// across screens and Metro instances.
			CMApplication tcApp = (CMApplication) context
					.getApplicationContext();
			// A cache hit skips the disk read entirely.
			Bitmap bitmap = tcApp.getTCBitmap(filePath);
			// Only non-null results are cached, so a missing file is looked up again on every
			// request.
			if (bitmap == null) {
				bitmap = TCUtil.getBitmap(filePath, 0, 0);
				if (bitmap != null) {
					tcApp.putTCBitmap(filePath, bitmap);
				}
			}
			return bitmap;
		}

		/**
		 * 线路小点
		 * */
		public Bitmap getLineDot(int lineId) {
			String fileName = getMetroRoot() + "images/dot" + lineId
					+ (CMData._isUsing2X ? "@2x.png" : ".png");
			return getRawBitmap(fileName);
		}

		/**
		 * 线路大点(地图上)
		 * */
		public Bitmap getLinePin(int lineId) {
			String fileName = getMetroRoot() + "images/pin" + lineId
					+ (CMData._isUsing2X ? "@2x.png" : ".png");
			return getRawBitmap(fileName);
		}

		/**
		 * 线路icon(气泡上)
		 * */
		public Bitmap getLineIcon(int lineId) {
			String fileName = getMetroRoot() + "images/" + lineId
					+ (CMData._isUsing2X ? "@2x.png" : ".png");
			return getRawBitmap(fileName);
		}

		/**
		 * 小线路icon(地铁公告上)
		 * */
		@Deprecated
		public Bitmap getLineSmallIcon(int lineId) {
			String fileName = getMetroRoot() + "images/" + lineId
					+ (CMData._isUsing2X ? "small@2x.png" : "small.png");
			return getRawBitmap(fileName);
		}

		/**
		 * 设置线路icon
		 * */
		public void setLineIconImageView(TCImageView tcImageView, int lineId) {
			// FIT_XY stretches the bitmap into the size set below, so the view's aspect ratio must
			// match the bitmap's, which is why the width is computed from it.
			tcImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bmp = getLineIcon(lineId);
			tcImageView.setImageBitmap(bmp);
			// The view height is fixed at 24dp, converted to pixels for the current screen.
			int height = TCUtil.dp2px(context, 24);
			tcImageView.getLayoutParams().height = height;
			// The width keeps the bitmap's aspect ratio. For example, a 60x30 bitmap with a
			// 48-pixel height gives a width of 2.0 * 48 = 96. A null bitmap gives a square.
			tcImageView.getLayoutParams().width = (int) (1.0
					* (null == bmp ? height : bmp.getWidth())
					/ (null == bmp ? height : bmp.getHeight()) * height);
			// A radius of half the height rounds the ends into full semicircles.
			tcImageView.setCornerRadius(height / 2);
		}

		/**
		 * 设置小线路icon
		 * */
		public void setLineSmallIconImageView(TCImageView tcImageView, int lineId) {
			// Uses the same full-size getLineIcon bitmap as the 24dp variant; only the 15dp target
			// height differs.
			tcImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bmp = getLineIcon(lineId);
			tcImageView.setImageBitmap(bmp);
			// 15dp target height; the width is derived from the bitmap's ratio in the same way as
			// above.
			int height = TCUtil.dp2px(context, 15);
			tcImageView.getLayoutParams().height = height;
			tcImageView.getLayoutParams().width = (int) (1.0
					* (null == bmp ? height : bmp.getWidth())
					/ (null == bmp ? height : bmp.getHeight()) * height);
			tcImageView.setCornerRadius(height / 2);
		}

		/**
		 * latitude and longitude in city
		 * */
		public boolean isBaiduLoactionInThisCity(double latitude,
				double longitude) {
			// lat = y; long = x;
			return latitude >= minBaiduLat && latitude <= maxBaiduLat
					&& longitude >= minBaiduLong && longitude <= maxBaiduLong;
		}

		/**
		 * Baidu get nearest station return Station
		 */
		public Station getNearestStation(double latitude, double longitude,
				boolean isBaidu) {
			// Any real distance is smaller than this starting value, so the first station always
			// becomes the initial candidate.
			double minDis = Double.MAX_VALUE;
			Station nearestStation = null;
			// Iterates the stations map of the CMData's cached metro field, not this instance's
			// own stations map.
			for (Map.Entry<Integer, Station> entry : metro.stations.entrySet()) {
				double dis;
				// The first entry seeds both the candidate and the minimum. With no stations, the
				// loop never runs and the result is null.
				if (nearestStation == null) {
					nearestStation = entry.getValue();
					minDis = isBaidu ? TCUtil.getDistance(latitude, longitude,
							nearestStation.stationBaiduLat,
							nearestStation.stationBaiduLong) : TCUtil.getDistance(
							latitude, longitude, nearestStation.stationLat,
							nearestStation.stationLong);
				} else {
					// isBaidu selects which coordinate pair each station is measured by, so the
					// input point must be in the same system.
					if (isBaidu) {
						dis = TCUtil.getDistance(latitude, longitude,
								entry.getValue().stationBaiduLat,
								entry.getValue().stationBaiduLong);
					} else {
						dis = TCUtil.getDistance(latitude, longitude,
								entry.getValue().stationLat,
								entry.getValue().stationLong);
					}
					// Strictly less, so when two stations are the same distance away, the one met
					// first in HashMap iteration order is kept.
					if (dis < minDis) {
						minDis = dis;
						nearestStation = entry.getValue();
					}
				}
			}
			// Returns null only when there are no stations at all.
			return nearestStation;
		}

		/**
		 * get Line Array
		 * */
		public ArrayList<Line> getLineArray() {
			// A new list on each call, so callers may reorder it freely.
			ArrayList<Line> lineArray = new ArrayList<Line>();
			for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
				lineArray.add(entry.getValue());
			}

			// lineId 从小到大
			Collections.sort(lineArray, new Comparator<Line>() {
				// First pass sorts by ascending lineId.
				@Override
				public int compare(Line lhs, Line rhs) {
					// Explicit comparisons, which avoid the int overflow that subtracting two ids
					// could cause.
					return lhs.lineId > rhs.lineId ? 1
							: (lhs.lineId < rhs.lineId ? -1 : 0);
				}
			});

			// priority 从大到小
			Collections.sort(lineArray, new Comparator<Line>() {
				@Override
				public int compare(Line lhs, Line rhs) {
					// Higher priority sorts first.
					return lhs.priority > rhs.priority ? -1
							: (lhs.priority < rhs.priority ? 1 : 0);
				}
			});

			// The result holds the same Line objects as the lines map, not copies.
			return lineArray;
		}

		/**
		 * 费用
		 * */
		public float[] getRates(int stationId1, int stationId2) {
			// The result is null when the database is missing, no row matches, or rate is 0. It
			// has one element when cardRate is 0, and two elements, rate then cardRate, otherwise.
			float[] rate = null;
			// Opens its own handle, which is closed below after the lookup.
			SQLiteDatabase metroDB = getMetroSQLite();
			Cursor metroCursor = null;
			if (metroDB != null) {
				// Matches the pair in either order, so getRates(3, 8) and getRates(8, 3) read the
				// same row.
				String sql = String
						.format("SELECT rate,cardRate FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)",
								stationId1, stationId2, stationId2, stationId1);
				metroCursor = metroDB.rawQuery(sql, null);
				// Only the first matching row is used.
				metroCursor.moveToFirst();
				if (!metroCursor.isAfterLast()) {
					float constRate = metroCursor.getFloat(metroCursor
							.getColumnIndex("rate"));
					float cardRate = metroCursor.getFloat(metroCursor
							.getColumnIndex("cardRate"));
					// A stored rate of 0 is treated as having no fare.
					if (constRate != 0) {
						// A cardRate of 0 means there is no card fare, so only the plain rate is
						// returned.
						if (cardRate == 0) {
							rate = new float[] { constRate };
						} else {
							rate = new float[] { constRate, cardRate };
						}
					}
				}
				metroCursor.close();
				metroDB.close();
			}
			// Callers must check for null and for the array length.
			return rate;
		}

		/**
		 * Taxi费用
		 * */
		public Spanned getTaxiInfo(int stationId1, int stationId2) {
			// Returns null when the database is missing, no row matches, or taxi is 0.
			Spanned taxiInfo = null;
			SQLiteDatabase metroDB = getMetroSQLite();
			Cursor metroCursor = null;
			if (metroDB != null) {
				// Uses the same either-order pair match as getRates.
				String sql = String
						.format("SELECT taxi,driveDistance FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)",
								stationId1, stationId2, stationId2, stationId1);
				metroCursor = metroDB.rawQuery(sql, null);
				metroCursor.moveToFirst();
				if (!metroCursor.isAfterLast()) {
					float taxi = metroCursor.getFloat(metroCursor
							.getColumnIndex("taxi"));
					float driveDistance = metroCursor.getFloat(metroCursor
							.getColumnIndex("driveDistance"));
					// A stored taxi value of 0 is treated as having no taxi info.
					if (taxi != 0) {
						// Fills the cm_route_taxi_info_format resource with driveDistance divided
						// by 1000 and the taxi value, each formatted by TCUtil.getDecimal, and
						// parses the result as HTML.
						taxiInfo = Html
								.fromHtml(context.getString(
										R.string.cm_route_taxi_info_format,
										TCUtil.getDecimal(driveDistance / 1000),
										TCUtil.getDecimal(taxi)));
					}
					// The cursor and database are closed in both branches of the row check.
					metroCursor.close();
					metroDB.close();
				} else {
					metroCursor.close();
					metroDB.close();
				}
			}
			return taxiInfo;
		}

		/**
		 * 城市节点
		 * */
		public class Node implements Comparable<Node> {

			// 当指定到达为起点站,终点时用结束点 不存在数据库里,临时的
			public static final int VIRTUAL_START_NODE_ID = -7;
			/**
			 * Negative ids cannot clash with the ids loaded from the NODES table.
			 */
			public static final int VIRTUAL_END_NODE_ID = -77;

			/**
			 * The row's identity and position on its line are final; only the Dijkstra fields
			 * below change.
			 */
			public final int nodeId, indexPosition, lineId, stationId,
					specialRate, specialNode;

			// dijkstra use
			public int value;
			/**
			 * The node reached before this one on the best path found so far; it is null for a
			 * start node or one not yet reached.
			 */
			public Node preNode;

			/**
			 * Reads one NODES row; each column is required.
			 */
			public Node(Cursor cursor) {
				nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				indexPosition = cursor.getInt(cursor
						.getColumnIndexOrThrow("indexPosition"));
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				specialRate = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialRate"));
				specialNode = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialNode"));

				// Both constructors reset, so every new node starts unreached.
				resetDjisktra();
			}
			
			/**
			 * Builds a node in code without a database row, for example with the virtual start or
			 * end ids.
			 */
			public Node(int id, int index, int lineId, int stationId, int rate, int node){
				this.nodeId = id;
				this.indexPosition = index;
				this.lineId = lineId;
				this.stationId = stationId;
				this.specialRate = rate;
				this.specialNode = node;
				
				resetDjisktra();
			}

			/**
			 * 重置用于dijkstra算法
			 * */
			public void resetDjisktra() {
				// Integer.MAX_VALUE marks a node whose distance has not been set yet.
				value = Integer.MAX_VALUE;
				preNode = null;
			}

			@Override
			public int compareTo(Node another) {
				// Orders nodes by their current value, smallest first.
				return value - another.value;
			}
		}

		/**
		 * 城市边
		 * */
		public class Edge {

			/**
			 * Created lazily by getEdgeKey and then reused, so repeated map lookups use the same
			 * key object.
			 */
			private EdgeKey edgeKey;

			/**
			 * Edges between two airport-line nodes carry 65535 on top of their time, so they weigh
			 * more in path search; getRealTime removes the offset.
			 */
			public final int startNodeId, endNodeId, time; // time: 用于算法,
															// 0-65535表示时间,
															// 65535+表示机场;
															// 显示时间不能直接使用这个

			public final boolean isSpecial, isTransfer; // 特殊站 换乘
			/**
			 * Index 0 holds the CM2G column and index 1 the CU3G column; a missing column reads as
			 * 0.
			 */
			public final int[] cellIds;

			/**
			 * Builds an edge in code. cellIds is stored as given, so the caller must pass an array
			 * of two elements for the constructor's cell-support checks to work.
			 */
			public Edge(int startNodeId, int endNodeId, int time,
					boolean isSpecial, boolean isTransfer, int[] cellIds) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				this.time = time;
				this.isSpecial = isSpecial;
				this.isTransfer = isTransfer;
				this.cellIds = cellIds;
			}

			/**
			 * Needs the nodes and lines maps loaded, since time depends on both endpoints' lines.
			 */
			public Edge(Cursor cursor) {
				startNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("startNodeId"));
				endNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("endNodeId"));
				// The raw time as stored. The stored value has the offset added only when both
				// ends are on airport lines.
				int tempTime = cursor.getInt(cursor
						.getColumnIndexOrThrow("time"));
				// For example, a stored time of 3 between two airport-line nodes becomes 65538,
				// while the same 3 between an airport node and a non-airport node stays 3.
				time = lines.get(nodes.get(startNodeId).lineId).isAirport
						&& lines.get(nodes.get(endNodeId).lineId).isAirport ? (tempTime + 65535)
						: tempTime;
				isSpecial = cursor.getInt(cursor
						.getColumnIndexOrThrow("isSpecial")) == 1;
				isTransfer = cursor.getInt(cursor
						.getColumnIndexOrThrow("isTransfer")) == 1;

				// cell ids
				cellIds = new int[2];
				// getColumnIndex returns -1 for a missing column, so older databases without these
				// columns read as 0 without throwing.
				int index = cursor.getColumnIndex("CM2G");
				cellIds[0] = index == -1 ? 0 : cursor.getInt(index);
				index = cursor.getColumnIndex("CU3G");
				cellIds[1] = index == -1 ? 0 : cursor.getInt(index);

			}

			/**
			 * Built from the two final node ids, so caching the key cannot go stale.
			 */
			public EdgeKey getEdgeKey() {
				if (edgeKey == null) {
					edgeKey = new EdgeKey(startNodeId, endNodeId);
				}
				return edgeKey;
			}
			
			/**
			 * return the real time that one edge cost
			 * */
			public int getRealTime() {
				// Undoes the airport offset: 65538 gives 3, while a plain 40 stays 40.
				return time > 65535 ? time - 65535 : time;
			}
		}

		/**
		 * Value key for the edges map. Two keys are equal when both node ids match in the same
		 * order.
		 */
		public class EdgeKey {
			public final int startNodeId, endNodeId;

			public EdgeKey(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
			}

			@Override
			public boolean equals(Object o) {
				// Direction matters: (2, 3) does not equal (3, 2).
				if (o instanceof EdgeKey) {
					EdgeKey key = (EdgeKey) o;
					return this.startNodeId == key.startNodeId
							&& this.endNodeId == key.endNodeId;
				}
				return false;
			}

			@Override
			public int hashCode() {
				// Equal keys give equal hashes. Unequal keys can share a hash; for example, (2,
				// 3), (3, 2) and (1, 6) all give 6, and equals then tells them apart.
				return startNodeId * endNodeId;
			}
		}

		/**
		 * 城市线路
		 * */
		public class Line {

			/**
			 * nbOfStations is read from the row and is not derived from lineNodes.
			 */
			public final int lineId, nbOfStations, priority;
			public final String lineName;
			public final boolean isLoop, isAirport;
			/**
			 * This line's nodes, ordered by indexPosition. getStartStation and getEndStation take
			 * its first and last entries.
			 */
			public final ArrayList<Node> lineNodes;

			/**
			 * Needs the nodes map filled, since it collects this line's nodes from it.
			 */
			public Line(Cursor cursor) {
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				lineName = cursor.getString(cursor
						.getColumnIndexOrThrow("lineName"));
				nbOfStations = cursor.getInt(cursor
						.getColumnIndexOrThrow("nbOfStations"));
				isLoop = cursor.getInt(cursor.getColumnIndexOrThrow("isLoop")) == 1;
				isAirport = cursor.getInt(cursor
						.getColumnIndexOrThrow("isAirport")) == 1;
				priority = cursor.getInt(cursor
						.getColumnIndexOrThrow("priority"));
				// 查询lineNode
				lineNodes = new ArrayList<Node>();
				// A full scan of every node, run once for each line when it is built.
				for (Map.Entry<Integer, Node> entry : nodes.entrySet()) {
					Node node = entry.getValue();
					if (node.lineId == lineId) {
						lineNodes.add(node);
					}
				}
				// 升序排列
				Collections.sort(lineNodes, new Comparator<Node>() {
					// Ascending indexPosition, so index 0 is the first stop.
					public int compare(Node node1, Node node2) {
						return node1.indexPosition > node2.indexPosition ? 1
								: (node1.indexPosition < node2.indexPosition ? -1
										: 0);
					}
				});
			}

			/**
			 * Throws IndexOutOfBoundsException for a line with no nodes, and returns null if the
			 * node's station id is not in stations.
			 */
			public Station getStartStation() {
				return stations.get(lineNodes.get(0).stationId);
			}

			/**
			 * Takes the last node after sorting; an empty line throws as in getStartStation.
			 */
			public Station getEndStation() {
				return stations.get(lineNodes.get(lineNodes.size() - 1).stationId);
			}
		}

		/**
		 * 城市站点
		 * */
		public class Station {

			/**
			 * Half the side of the square tap area around the dot, in the same doubled map
			 * coordinates as dotX and dotY.
			 */
			public static final int DOT_RADIUS = 40;

			/**
			 * Never set inside this class; the code that uses it sets it.
			 */
			public boolean isFirstInitial;
			public final int stationId;
			/**
			 * The first initial is always a single uppercase letter.
			 */
			public final String stationName, PinYin, PinYinInitial,
					firstPinYinInitial; // 大写
			/**
			 * Stored doubled, to match the doubled mapWidth and mapHeight.
			 */
			public final float dotX, dotY; // center
			/**
			 * The station's button rectangle, also doubled; isPointWithinRectangle tests against
			 * it.
			 */
			public final float btnOriginX, btnOriginY, btnWidth, btnHeight;
			/**
			 * Used by getNearestStation when isBaidu is false.
			 */
			public final double stationLat, stationLong; // GOOGLE坐标系
			public final double stationBaiduLat, stationBaiduLong; // 百度坐标系
			/**
			 * Filled in the constructor from EXITS, one query for each station.
			 */
			public ArrayList<Exit> exits;
			public ArrayList<LineStationDest> stationLineStationDests;
			private ArrayList<StationGuide> stationGuides;
			/**
			 * Filled lazily by getAllNodes; it stays empty until that is first called.
			 */
			private ArrayList<Node> stationAllNodes;

			// 日本东京
			public final String stationNameJP;

			/**
			 * Runs two or more queries on metroDB for each station (exits, then each exit's POIs),
			 * so the database must stay open until every station is built.
			 */
			public Station(SQLiteDatabase metroDB, Cursor cursor,
					ArrayList<LineStationDest> lineStationDests,
					Map<Integer, Poi> pois) {
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				stationName = cursor.getString(cursor
						.getColumnIndexOrThrow("stationName"));
				PinYin = cursor.getString(cursor.getColumnIndexOrThrow("PinYin"));
				PinYinInitial = cursor.getString(cursor
						.getColumnIndexOrThrow("PinYinInitial"));

				// 有些站点没有PinYinInitial
				if (!TextUtils.isEmpty(PinYinInitial)) {
					// Upper-cases the stored initials and keeps only the first character, so "bjz"
					// gives "B".
					firstPinYinInitial = String.valueOf(PinYinInitial
							.toUpperCase().charAt(0));
				} else {
					// With no initials stored, a random uppercase letter from A to Z is chosen,
					// and the station's group letter can change from one load to the next.
					firstPinYinInitial = String.valueOf((char) (65 + 26 * Math
							.random()));
				}

				// Every map coordinate is doubled, matching mapWidth and mapHeight.
				dotX = cursor.getFloat(cursor.getColumnIndexOrThrow("dotX")) * 2;
				dotY = cursor.getFloat(cursor.getColumnIndexOrThrow("dotY")) * 2;
				btnOriginX = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginX")) * 2;
				btnOriginY = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginY")) * 2;
				btnWidth = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnWidth")) * 2;
				btnHeight = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnHeight")) * 2;
				stationLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLat"));
				stationLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLong"));

				// 百度坐标系
				CoordinateConverter converter = new CoordinateConverter();
				// Converts the station's stored coordinates the same way as the city bounds, so
				// stationBaiduLat and stationBaiduLong can be compared with them.
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(new LatLng(stationLat, stationLong));
				LatLng coorLatLng = converter.convert();
				stationBaiduLat = coorLatLng.latitude;
				stationBaiduLong = coorLatLng.longitude;

				// Only Tokyo reads name_jp. Other cities leave it null.
				stationNameJP = Metro.this.metroAppId == METRO_TOKYO_ID ? cursor
						.getString(cursor.getColumnIndex("name_jp")) : null;

				// exits
				Cursor exitCursor = metroDB.rawQuery(
						"SELECT * FROM EXITS WHERE stationId = " + stationId,
						null);
				// Each Exit resolves its POI ids against the map passed in; a null map gives each
				// exit an empty POI list.
				exits = new ArrayList<Exit>();
				while (exitCursor.moveToNext()) {
					exits.add(new Exit(metroDB, exitCursor, pois));
				}
				exitCursor.close();

				// stationLineStationDests
				stationLineStationDests = new ArrayList<LineStationDest>();
				// Keeps only the rows for this station, and they keep pointing to the shared
				// LineStationDest objects.
				for (LineStationDest lineStationDest : lineStationDests) {
					if (lineStationDest.stationId == stationId) {
						stationLineStationDests.add(lineStationDest);
					}
				}
				// 升序排列
				Collections.sort(stationLineStationDests,
						new Comparator<LineStationDest>() {
							public int compare(LineStationDest lineStationDest1,
									LineStationDest lineStationDest2) {
								return lineStationDest1.lineId > lineStationDest2.lineId ? 1
										: (lineStationDest1.lineId < lineStationDest2.lineId ? -1
												: 0);
							}
						});

				// Left null so getStationGuides queries the database on first use.
				stationGuides = null;
				// Left empty here because nodes are matched by a scan on first use in getAllNodes.
				stationAllNodes = new ArrayList<Node>();
			}

			/**
			 * A hit on either the label rectangle or the dot square counts.
			 */
			public boolean isPointWithin(int pointX, int pointY) {
				return isPointWithinRectangle(pointX, pointY)
						|| isPointWithinDot(pointX, pointY);
			}

			/**
			 * Inclusive edges. For a button at (10, 20) with size 30x8, x from 10 to 40 and y from
			 * 20 to 28 count as hits.
			 */
			public boolean isPointWithinRectangle(int pointX, int pointY) {
				return pointX >= btnOriginX
						&& pointX <= btnOriginX + btnWidth
						&& pointY >= btnOriginY
						&& pointY <= btnOriginY + btnHeight;
			}

			/**
			 * A square, not a circle. For a dot at (100, 200), x from 60 to 140 and y from 160 to
			 * 240 count, corners included.
			 */
			public boolean isPointWithinDot(int pointX, int pointY) {
				return pointX >= dotX - DOT_RADIUS
						&& pointX <= dotX + DOT_RADIUS
						&& pointY >= dotY - DOT_RADIUS
						&& pointY <= dotY + DOT_RADIUS;
			}

			/**
			 * Returns the cached internal list itself, not a copy.
			 */
			public ArrayList<Node> getAllNodes() {
				// Caching keys on emptiness, so a station with no nodes rescans every node map on
				// each call.
				if (stationAllNodes.isEmpty()) {
					for (Map.Entry<Integer, Node> entry : nodes.entrySet()) {
						if (entry.getValue().stationId == stationId) {
							stationAllNodes.add(entry.getValue());
						}
					}
				}
				return stationAllNodes;
			}

			/**
			 * 车站指南
			 * */
			public ArrayList<StationGuide> getStationGuides() {
				// Loaded once. If the database file is missing, the result stays null and the
				// query is tried again on the next call.
				if (stationGuides == null) {
					SQLiteDatabase metroDB = getMetroSQLite();
					// Opens its own handle and closes it as soon as the rows are read.
					if (metroDB != null) {
						Cursor metroCursor = metroDB
								.rawQuery(
										"SELECT * FROM STATIONGUIDES WHERE stationId = "
												+ stationId, null);
						stationGuides = new ArrayList<StationGuide>();
						while (metroCursor.moveToNext()) {
							stationGuides.add(new StationGuide(metroCursor));
						}
						metroCursor.close();
						metroDB.close();
					}
				}
				return stationGuides;
			}

			/**
			 * 是否是换乘点
			 * */
			public boolean isTransfer() {
				// Needs at least two nodes at the station.
				boolean isTransfer = false;
				getAllNodes();
				// Fills stationAllNodes first, since the loop reads it directly rather than
				// through getAllNodes' return value.
				if (stationAllNodes.size() > 1) {
					for (int i = 0; i < stationAllNodes.size(); i++) {
						if (i < stationAllNodes.size() - 1) {
							Node startNode = stationAllNodes.get(i);
							Node endNode = stationAllNodes.get(i + 1);
							// Only neighbouring entries are paired, in list order and in the
							// direction from i to i+1, and the list order comes from HashMap
							// iteration.
							EdgeKey edgeKey = new EdgeKey(startNode.nodeId,
									endNode.nodeId);
							Edge edge = edges.get(edgeKey);
							if (edge != null && edge.isTransfer) {
								return true;
							}
						}
					}
				}
				return isTransfer;
			}

			/**
			 * 机场 机场到机场
			 * */
			public boolean isJustAirport() {
				// True only for a station with exactly one node whose line is an airport line.
				boolean isJustAirport = false;
				getAllNodes();
				// The size check runs first, so get(0) is only reached when the list holds a node.
				if (stationAllNodes.size() == 1
						&& lines.get(stationAllNodes.get(0).lineId).isAirport) {
					isJustAirport = true;
				}
				return isJustAirport;
			}

			/**
			 * 车站指南
			 * */
			public class StationGuide {
				/**
				 * Filled from the id, type and info columns of a STATIONGUIDES row. A missing
				 * column makes getColumnIndex return -1, and reading index -1 can throw.
				 */
				public int id;
				public String type;
				public String info;

				/**
				 * Reads one STATIONGUIDES row.
				 */
				public StationGuide(Cursor metroCursor) {
					id = metroCursor.getInt(metroCursor.getColumnIndex("id"));
					type = metroCursor.getString(metroCursor
							.getColumnIndex("type"));
					info = metroCursor.getString(metroCursor
							.getColumnIndex("info"));
				}
			}

			/**
			 * 出口
			 * */
			public class Exit {
				public int exitId;
				public String exitName;
				public double latitude;
				public double longitude;
				public ArrayList<Poi> pois;

				/**
				 * Queries EXITSPOIs with the exit id and resolves each id through the pois map.
				 */
				public Exit(SQLiteDatabase metroDB, Cursor metroCursor,
						Map<Integer, Poi> pois) {
					exitId = metroCursor.getInt(metroCursor
							.getColumnIndex("exitId"));
					exitName = metroCursor.getString(metroCursor
							.getColumnIndex("exitName"));
					latitude = metroCursor.getDouble(metroCursor
							.getColumnIndex("latitude"));
					longitude = metroCursor.getDouble(metroCursor
							.getColumnIndex("longitude"));
					// A separate cursor, so the caller's EXITS cursor keeps its position.
					Cursor exitPoiCursor = metroDB
							.rawQuery(
									"SELECT poiId FROM EXITSPOIs WHERE EXITSPOIs.exitId = "
											+ exitId, null);
					this.pois = new ArrayList<Poi>();
					// With a null map, no POI rows are read. An id missing from the map adds a
					// null entry.
					while (pois != null && exitPoiCursor.moveToNext()) {
						this.pois.add(pois.get(exitPoiCursor.getInt(exitPoiCursor
								.getColumnIndex("poiId"))));
					}
					exitPoiCursor.close();
				}
			}

			/**
			 * 是否有公厕
			 * */
			public boolean hasToilet() {
				// Loads the guides first, so the field is set when the database is present.
				getStationGuides();
				// Only the first guide's type is checked; a "toilet" entry anywhere else in the
				// list is not seen.
				return stationGuides == null || stationGuides.isEmpty() ? false : "toilet"
						.equals(stationGuides.get(0).type);
			}

			/**
			 * Returns null when the station has no exits.
			 */
			public Exit getNearestExit(double latitude, double longitude) {
				double minDis = Double.MAX_VALUE;
				Exit nearestExit = null;
				for (Exit exit : exits) {
					double distance = TCUtil.getDistance(latitude,
							longitude, exit.latitude, exit.longitude);
					// Strictly greater, so when two exits are the same distance away the earlier
					// one in the list wins.
					if (minDis > distance) {
						minDis = distance;
						nearestExit = exit;
					}
				}
				// Distance comes from TCUtil.getDistance on the raw exit coordinates; the caller
				// supplies the point in whatever system those coordinates use.
				return nearestExit;
			}
		}

		/**
		 * 线路站点方向
		 * */
		public class LineStationDest {

			/**
			 * 1440 minutes. Last trains after midnight are pushed past this so they sort after
			 * late-evening times.
			 */
			public static final int ONE_DAY_MINUTES = 24 * 60;
			public final int lineId, stationId;
			/**
			 * Missing times are stored as four spaces, so the displayed text keeps its width.
			 */
			public final String firstMetroTime, lastMetroTime; // "00:00";
																// "12:00"
			public final int firstMetroTimeInt, lastMetroTimeInt;
			/**
			 * nextNodeId is the column the Metro constructor requires before it loads anything.
			 */
			public final int destId, nodeId, nextNodeId;
			/**
			 * Not set inside this class; code elsewhere sets it.
			 */
			public boolean isFirstInTimeList;

			/**
			 * Builds an empty entry with zero ids and null time strings.
			 */
			public LineStationDest() {
				lineId = 0;
				stationId = 0;
				destId = 0;
				firstMetroTime = null;
				firstMetroTimeInt = 0;
				lastMetroTime = null;
				lastMetroTimeInt = 0;
				nodeId = 0;
				nextNodeId = 0;
			}

			/**
			 * Reads one LINESTATIONDEST row; every listed column is required.
			 */
			public LineStationDest(Cursor cursor) {
				lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
				stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				destId = cursor.getInt(cursor.getColumnIndexOrThrow("destId"));
				// The raw text is kept for display, and the minute count is derived from it below.
				String tempFirstMetroTime = cursor.getString(cursor
						.getColumnIndexOrThrow("firstMetroTime"));

				// 时间缺失时用空白占位
				if (TextUtils.isEmpty(tempFirstMetroTime)) {
					// This placeholder cannot be parsed, so the minute value falls back to 300,
					// which is 05:00.
					tempFirstMetroTime = "    ";
				}
				firstMetroTime = tempFirstMetroTime;
				// The first train time is never shifted past midnight.
				firstMetroTimeInt = timeString2Int(firstMetroTime, false);

				String tempLastMetroTime = cursor.getString(cursor
						.getColumnIndexOrThrow("lastMetroTime"));
				// 时间缺失时用空白占位
				if (TextUtils.isEmpty(tempLastMetroTime)) {
					tempLastMetroTime = "    ";
				}
				lastMetroTime = tempLastMetroTime;
				// The last train time gets the after-midnight shift; a blank value falls back to
				// 1320, which is 22:00.
				lastMetroTimeInt = timeString2Int(lastMetroTime, true);
				
				nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
				nextNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nextNodeId"));
			}

			/**
			 * Returns minutes since midnight. Text without a colon or with non-numeric parts falls
			 * back to the defaults.
			 */
			public int timeString2Int(String time, boolean isLastMetroTime) {
				int times = 0;
				try {
					// Only the first two fields are used, so "23:10:00" parses as 23:10.
					String timeA[] = time.split(":");
					int hour = Integer.parseInt(timeA[0]);
					int min = Integer.parseInt(timeA[1]);
					// For example, "05:20" gives 60 * 5 + 20 = 320.
					times = 60 * hour + min;
					// For a last train, an hour below 12 is taken as after midnight: "00:30" gives
					// 1440 + 30 = 1470, while "23:10" stays at 1390.
					times = isLastMetroTime ? (hour < 12 ? (ONE_DAY_MINUTES + times)
							: times)
							: times;
				} catch (Exception e) {
					// 解析失败: 末班车默认22:00, 首班车默认05:00
					times = isLastMetroTime ? (22 * 60) : (5 * 60);
				}
				return times;
			}

			/**
			 * Turns minutes back into "HH:mm". Values of 1440 or more lose one day first, so this
			 * inverts timeString2Int.
			 */
			public String timeInt2String(int time) {
				// One subtraction only, so input below 2880 is expected; 1470 becomes 30.
				time = time >= ONE_DAY_MINUTES ? (time - ONE_DAY_MINUTES) : time;
				int min = time % 60;
				// For example, 30 minutes gives min 30 and hour 0, and the output is "00:30".
				int hour = (time - min) / 60;
				Date timeText = new Date();
				timeText.setHours(hour);
				timeText.setMinutes(min);
				// Only the hour and minute set just above are printed, so the current date held by
				// the Date object does not affect the output.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				return sdf.format(timeText);
			}
		}

		/**
		 * A point of interest read from POIS; exits list the ones linked to them through
		 * EXITSPOIs.
		 */
		public class Poi {
			public final int poiId;
			public final String poiName;

			/**
			 * Uses getColumnIndex, so a missing column gives -1 rather than an
			 * IllegalArgumentException at lookup, and a failure inside selectStations' POIS block
			 * leaves pois null without stopping the load.
			 */
			public Poi(Cursor cursor) {
				poiId = cursor.getInt(cursor.getColumnIndex("poiId"));
				poiName = cursor.getString(cursor.getColumnIndex("poiName"));
			}
		}

	}

}
