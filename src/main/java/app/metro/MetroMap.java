/*
 * Loads one metro system from its SQLite file under the app's external files folder into in-memory
 * maps of lines, stations, nodes, directed edges and destination names, then answers map, fare and
 * route questions from those maps. The constructor checks the schema, reads the METROS row,
 * derives map bounds, and loads tables in a fixed order, because Line and Station objects read the
 * outer maps while they are built. Route turns an ordered node path into per-line Segments joined
 * by Hops, and derives times from LineStationDest timetables and edge times. RouteQuery holds the
 * two ends of a search, and icon helpers load images through a shared bitmap cache.
 */
package app.metro;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.activity.BaseActivity;

import app.overlay.BitmapLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds every table of one metro database in memory; only the fare, taxi and station-guide lookups
 * reopen the database after construction.
 */
public class MetroMap {
	public final int metroId;
	public final String cardName;
	public final String currency;
	public final String cityName;
	/**
	 * Read from the googleCenter and googleSpan columns; each span is the full height or width of
	 * the area, so each bound is half a span from the center.
	 */
	public final double centerLat, centerLong, spanLat, spanLong;
	/**
	 * The stored map size is doubled, matching the doubled dot and button coordinates in Station,
	 * so hit tests and drawing share one pixel space.
	 */
	public final int mapWidth, mapHeight, lineCount, poiVersion, adId;
	/**
	 * hasCm2g and hasCu3g are true when at least one edge has a nonzero cost in that column;
	 * tilesMissing is true unless the Tiles folder holds a file with a png extension.
	 */
	public final boolean outsideChina, hasCm2g, hasCu3g, tilesMissing;
	/**
	 * Parsed from the trimmed text of the timestamp file next to the database, or 0 when that file
	 * gives no text.
	 */
	public final int timestamp;
	
	/**
	 * Start as center plus or minus half a span, then become Baidu coordinates when the converter
	 * works; inBounds compares against whichever values are stored.
	 */
	public double minLat, minLong, maxLat, maxLong;
	
	public Map<Integer, Line> lines;
	public Map<Integer, Station> stations;
	public Map<Integer, Node> nodes;
	/**
	 * Keyed by the directed pair (startNodeId, endNodeId), so an edge from A to B and one from B
	 * to A are separate entries.
	 */
	public Map<NodePair, Edge> edges;
	
	/**
	 * Maps destId from DESTINATIONS to its display name; Segment.tryBuild reads it for non-loop
	 * lines.
	 */
	public Map<Integer, String> destinations;
	/**
	 * The first placeholder takes the driving distance in kilometres and the second the fare;
	 * taxiInfo passes the result through Html.fromHtml.
	 */
	public String taxiFormat = "打车%1$s公里，约%2$s元";
	public boolean retina;
	
	// Up to three nearest nodes, each on a different line
	public List<Node> nearestNodes(double lat, double lon, boolean isBaiduMap) {
		// Three ranked slots. A node only enters a lower slot when its line differs from the lines
		// of the slots above it, so one line never fills two slots through the lower branches.
		Node nearestNode = null;
		Node secondNode = null;
		Node thirdNode = null;
		
		double nearestDistance = Double.MAX_VALUE;
		double secondDistance = Double.MAX_VALUE;
		double thirdDistance = Double.MAX_VALUE;
		
		// Visits every node of every line. When isBaiduMap is set, distances use the station's
		// converted coordinates; otherwise they use the raw ones.
		for (Iterator iterator = lines.entrySet().iterator();
				iterator.hasNext();) {
			Line line = (Line) ((Map.Entry) iterator.next()).getValue();
			
			for (Iterator iter = line.nodes.iterator(); iter.hasNext();) {
				Node node = (Node) iter.next();
				Station station = stations.get(node.stationId);
				double lat1, long1;
				if (isBaiduMap) {
					lat1 = station.convertedLat;
					long1 = station.convertedLong;
				} else {
					lat1 = station.stationLat;
					long1 = station.stationLong;
				}
				
				double distance = TCUtil.getDistance(lat, lon, lat1, long1);
				
				if (distance < nearestDistance) {
					if (nearestNode != null && node.lineId != nearestNode.lineId) {
						if (secondNode != null && node.lineId != secondNode.lineId) {
							thirdDistance = secondDistance;
							thirdNode = secondNode;
						}
						
						secondDistance = nearestDistance;
						secondNode = nearestNode;
					}
					
					nearestDistance = distance;
					nearestNode = node;
				}
				else if (distance < secondDistance && node.lineId != nearestNode.lineId) {
					if (thirdNode != null && node.lineId == thirdNode.lineId) {
						thirdNode = null;
						thirdDistance = Double.MAX_VALUE;
					}
					
					if (secondNode != null && node.lineId != secondNode.lineId) {
						thirdDistance = secondDistance;
						thirdNode = secondNode;
					}
					
					secondDistance = distance;
					secondNode = node;
				}
				else if (distance < thirdDistance && node.lineId != nearestNode.lineId && node.lineId != secondNode.lineId) {
					thirdDistance = distance;
					thirdNode = node;
				}
			}
		}
		
		// Returned in order nearest, second, third, with empty slots left out; the list is empty
		// when no line has nodes.
		ArrayList nodes = new ArrayList();
		if (nearestNode != null) nodes.add(nearestNode);
		if (secondNode != null) nodes.add(secondNode);
		if (thirdNode != null) nodes.add(thirdNode);
		return nodes;
	}
	
	/**
	 * Sorts twice. Collections.sort is stable, so after the second pass by descending priority,
	 * lines with equal priority keep ascending lineId order from the first pass. Example: ids 3,
	 * 1, 2 with priorities 0, 5, 0 give 1, 2, 3.
	 */
	public ArrayList<Line> sortedLines() {
		ArrayList array = new ArrayList();
		for (Iterator iterator = lines.entrySet().iterator();
				iterator.hasNext();)
			array.add((Line) ((Map.Entry) iterator.next()).getValue());
		
		Collections.sort(array, new Comparator() {
			public int compareLineId(Line line1, Line line2) {
				if (line1.lineId > line2.lineId)
					return 1;
				else if (line1.lineId < line2.lineId)
					return -1;
				else
					return 0;
			}
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareLineId((Line) lhs, (Line) rhs);
			}
		});
		
		Collections.sort(array, new Comparator() {
			public int compareByPriority(Line line1, Line line2) {
				if (line1.priority > line2.priority)
					return -1;
				else if (line1.priority < line2.priority)
					return 1;
				else
					return 0;
			}
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareByPriority((Line) lhs, (Line) rhs);
			}
		});
		
		return array;
	}
	
	public Bitmap dotBitmap(int lineId) {
		String path = basePath() + "images/dot" + lineId + (retina ? "@2x" : "") + ".png";
		return loadCachedBitmap(path);
	}

	public Bitmap iconBitmap(int imageIdx) {
		String path = basePath() + "images/" + imageIdx + (retina ? "@2x" : "") + ".png";
		return loadCachedBitmap(path);
	}
	
	/**
	 * Ends with a slash, so callers append relative paths such as "images/" directly.
	 */
	public String basePath() {
		return CMApplication.getInstance().getExternalFilesPath() + metroId + "/";
	}
	
	/**
	 * Checks that the file exists first, because openOrCreateDatabase would otherwise create an
	 * empty database. Returns null when the file is missing. Every caller closes the handle it
	 * gets.
	 */
	public SQLiteDatabase openDatabase() {
		String dbPath = CMApplication.getInstance().getExternalFilesPath() + metroId + "/Metro.sqlite";
		File dbFile = new File(dbPath);
		if (dbFile.exists() && dbFile.isFile()) {
			return CMApplication.getInstance().openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
		} else {
			return null;
		}
	}
	
	/**
	 * The first station seeds the result, so this returns null only when stations is empty; ties
	 * keep the station met first in map iteration order.
	 */
	public Station nearestStation(double lat, double lon, boolean isBaiduMap) {
		double nearestDistance = Double.MAX_VALUE;
		Station nearestStation = null;
		
		for (Iterator iterator = stations.entrySet().iterator();
				iterator.hasNext();) {
			Station station = (Station) ((Map.Entry) iterator.next()).getValue();
			
			if (nearestStation == null) {
				nearestStation = station;
			}
			
			double lat2, long2;
			double distance;
			if (isBaiduMap) {
				lat2 = station.convertedLat;
				long2 = station.convertedLong;
				distance = TCUtil.getDistance(lat, lon, lat2, long2);
			} else {
				lat2 = station.stationLat;
				long2 = station.stationLong;
				distance = TCUtil.getDistance(lat, lon, lat2, long2);
			}
			
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearestStation = station;
			}
		}
		
		return nearestStation;
	}
	
	/**
	 * A RATES row is matched in either station order, so one stored row serves both directions.
	 * Returns null when the database or row is missing or the rate is 0, one value when only the
	 * card rate is 0, and otherwise {rate, cardRate}.
	 */
	public float[] findRates(int fromStationId, int toStationId) {
		SQLiteDatabase db = openDatabase();
		if (db == null)
			return null;
		
		String sql = String.format(
			"SELECT rate,cardRate FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)", 
			fromStationId, toStationId, toStationId, fromStationId
		);
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
			float cardRate = cursor.getFloat(cursor.getColumnIndex("cardRate"));
			// The cursor is closed as soon as the first row is read, and every branch below
			// returns, so the loop body runs at most once.
			cursor.close();
			if (rate == 0) {
				db.close();
				return null;
			} else if (cardRate == 0){
				db.close();
				return new float[] {rate};
			} else {
				db.close();
				return new float[] {rate, cardRate};
			}
		}
		cursor.close();
		db.close();
		return null;
	}

	/**
	 * Checks the shared cache first and stores only successful decodes, so a missing file is
	 * decoded again on each later call.
	 */
	public final Bitmap loadCachedBitmap(String path) {
		BitmapLoader loader = BitmapLoader.INSTANCE;
		Bitmap bitmap = loader.getCached(path);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = loader.decodeSampled(path, 0, 0);
		if (bitmap != null) {
			loader.putCached(path, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Same two-way RATES lookup as findRates. driveDistance is divided by 1000 before formatting,
	 * so 12500 becomes getDecimal(12.5) in the distance slot; a zero taxi fare gives null.
	 */
	public Spanned taxiInfo(int fromStationId, int toStationId) {
		SQLiteDatabase db = openDatabase();
		if (db == null)
			return null;
		
		String sql = String.format(
			"SELECT taxi,driveDistance FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)", 
			fromStationId, toStationId, toStationId, fromStationId
		);
		
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			float rate = cursor.getFloat(cursor.getColumnIndex("taxi"));
			float distance = cursor.getFloat(cursor.getColumnIndex("driveDistance"));
			cursor.close();
			if (rate == 0) {
				db.close();
				return null;
			} else {
				db.close();
				return Html.fromHtml(String.format(taxiFormat, TCUtil.getDecimal(distance / 1000), TCUtil.getDecimal(rate)));
			}
		}
		cursor.close();
		db.close();
		return null;
	}
	
	/**
	 * Throws when the database file is missing, the schema lacks nextNodeId, the METROS row is
	 * absent, or any required table fails to load. The finally block closes the cursor and
	 * database in every case.
	 */
	public MetroMap(int metroId, boolean isRetina) throws Exception {
		this.metroId = metroId;
		this.retina = isRetina;
		SQLiteDatabase db = openDatabase();
		if (db == null){
			throw new Exception(String.format("MetroId_%1$d's database does not exist!", metroId));
		}else{
			Cursor cursor = null;
			try {
				// LIMIT 0 returns no rows but still exposes the column names, so the schema can be
				// checked without reading data. Without nextNodeId, LineStationDest would later
				// fail on getColumnIndexOrThrow.
				cursor = db.rawQuery("SELECT * FROM LINESTATIONDEST LIMIT 0", null);
				if(cursor.getColumnIndex("nextNodeId") == -1){
					throw new Exception(String.format("MetroId_%1$d's database is old!!Pelease update data", metroId));
				}else{
					cursor.close();
				}
				cursor = db.rawQuery("SELECT * FROM METROS WHERE metroAppId = " + metroId, null);
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					throw new Exception(String.format(
							"Select metroId_%1$d's int table METROS failed!",
							metroId));
				} else {
					this.cityName = cursor
							.getString(cursor
									.getColumnIndexOrThrow("cityName"));
					// Example: a stored mapWidth of 1024 becomes 2048.
					this.mapWidth = cursor.getInt(cursor.getColumnIndexOrThrow("mapWidth")) * 2;
					this.mapHeight = cursor.getInt(cursor.getColumnIndexOrThrow("mapHeight")) * 2;

					this.lineCount = cursor
							.getInt(cursor.getColumnIndexOrThrow("nbOfLines"));
					this.centerLat = cursor.getDouble(cursor
							.getColumnIndexOrThrow("googleCenterLat"));
					this.centerLong = cursor.getDouble(cursor
							.getColumnIndexOrThrow("googleCenterLong"));
					this.spanLat = cursor.getDouble(cursor
							.getColumnIndexOrThrow("googleSpanLat"));
					this.spanLong = cursor.getDouble(cursor
							.getColumnIndexOrThrow("googleSpanLong"));
					// Example: a center latitude of 39.9 and span of 0.4 give minLat 39.7 and
					// maxLat 40.1 before conversion.
					this.minLat = centerLat - spanLat / 2;
					this.minLong = centerLong - spanLong / 2;
					this.maxLat = centerLat + spanLat / 2;
					this.maxLong = centerLong + spanLong / 2;

					// Any Exception or UnsatisfiedLinkError from the map SDK is swallowed, so the
					// bounds stay in raw coordinates when conversion is not available.
					try {
						CoordinateConverter converter = new CoordinateConverter();
						converter.from(CoordinateConverter.CoordType.COMMON);
						converter.coord(new LatLng(minLat, minLong));
						LatLng ll1b = converter.convert();
						converter.coord(new LatLng(maxLat, maxLong));
						LatLng ll2b = converter.convert();
						this.minLat = ll1b.latitude;
						this.minLong = ll1b.longitude;
						this.maxLat = ll2b.latitude;
						this.maxLong = ll2b.longitude;
					} catch (Exception e) {
					} catch (UnsatisfiedLinkError e) {
					}

					this.adId = cursor.getInt(cursor
							.getColumnIndexOrThrow("adId"));
					this.outsideChina = cursor.getInt(cursor
							.getColumnIndexOrThrow("isOutsideChina")) == 1;
					this.cardName = cursor.getString(cursor
							.getColumnIndexOrThrow("cardName"));
					this.currency = cursor.getString(cursor
							.getColumnIndexOrThrow("currency"));
					this.poiVersion = cursor.getInt(cursor
							.getColumnIndexOrThrow("poiVersion"));

					cursor.close();
					cursor = null;

					// Nodes must be loaded before lines, because the Line constructor collects its
					// nodes from the outer nodes map. Edges must be loaded before the cost flags
					// below are computed.
					loadNodes(db, null);
					loadStations(db, null);
					loadLines(db, null);
					loadEdges(db, null);
					loadDestinations(db, null);

					// Stops at the first edge with a nonzero cost in the first column; an empty
					// edge map leaves the flag false. The next loop does the same for the second
					// column.
					boolean hasCm2g = false;
					for (Iterator iterator = edges.entrySet().iterator(); iterator
							.hasNext();) {
						hasCm2g |= ((Edge) ((Map.Entry) iterator.next())
								.getValue()).costs[0] != 0;

						if (hasCm2g) {
							break;
						}
					}

					this.hasCm2g = hasCm2g;

					boolean hasCu3g = false;
					for (Iterator iterator = edges.entrySet().iterator(); iterator
							.hasNext();) {
						hasCu3g |= ((Edge) ((Map.Entry) iterator.next())
								.getValue()).costs[1] != 0;
						if (hasCu3g) {
							break;
						}
					}
					this.hasCu3g = hasCu3g;

					String ts = TCUtil.file2String(CMApplication.getInstance().getExternalFilesPath()
							+ metroId + "/timestamp");

					if (!TextUtils.isEmpty(ts)) {
						// Integer.parseInt throws on non-numeric text, and the catch below
						// rethrows it, so a malformed timestamp file makes construction fail.
						timestamp = Integer.parseInt(ts.trim());
					} else
						timestamp = 0;

					File tiles = new File(tilesPath());
					boolean tilesMissing = true;
					// list() gives null when the Tiles folder is missing. A name counts only if
					// the part after its first dot is png in any case, so "1_2.PNG" counts but
					// "a.b.png" does not.
					String[] tilesList = tiles.list();
					if (tilesList != null && tilesList.length > 0) {

						for (String str : tilesList) {
							String[] parts = str.split("\\.");
							if (parts.length > 1 && "PNG".equalsIgnoreCase(parts[1])) {
								tilesMissing = false;
								break;
							}
						}
					}
					this.tilesMissing = tilesMissing;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				if (db.isOpen())
					db.close();
			}
		}
	}
	
	public String getTypeName() {
		return "metro";
	}
	
	public String tilesPath() {
		return CMApplication.getInstance().getExternalFilesPath() + metroId + "/Tiles/";
	}
	
	/**
	 * Inclusive on all four sides; the point must be in the same coordinate system as the stored
	 * bounds.
	 */
	public boolean inBounds(double lat, double lon) {
		return lat >= minLat && lat <= maxLat && lon >= minLong && lon <= maxLong;
	}
	
	/**
	 * On any failure the map is set to null and a new exception with a fixed message is thrown, so
	 * the original cause is not passed on; the other loaders do the same.
	 */
	public final void loadDestinations(SQLiteDatabase db, Cursor lastCurosr) throws Exception {
		try{
			String sql = "SELECT * FROM DESTINATIONS";
			Cursor cursor = db.rawQuery(sql, null);
			this.destinations = new HashMap();

			while (cursor.moveToNext()) {
				this.destinations.put(cursor.getInt(cursor
						.getColumnIndexOrThrow("destId")),
						cursor.getString(cursor
								.getColumnIndexOrThrow("destName")));
			}

			cursor.close();
			cursor = null;
		}catch(Exception e){
			if (this.destinations != null) {
				this.destinations.clear();
				this.destinations = null;
			}
			throw new Exception("Select DESTINATIONS failed!");
		}
	}
	
	/**
	 * A later row with the same start and end node replaces an earlier one in the map.
	 */
	public final void loadEdges(SQLiteDatabase db, Cursor lastCurosr) throws Exception {
		try {
			String sql = "SELECT * FROM EDGES";
			Cursor cursor = db.rawQuery(sql, null);
			this.edges = new HashMap();

			while (cursor.moveToNext()) {
				Edge edge = new Edge(cursor);
				this.edges.put(edge.getKey(), edge);
			}

			cursor.close();
			cursor = null;
		} catch (Exception e) {
			if (this.edges != null) {
				this.edges.clear();
				this.edges = null;
			}
			throw new Exception("Select EDGES failed!");
		}
	}
	
	/**
	 * Must run after loadNodes, because each Line takes its nodes from the loaded nodes map.
	 */
	public final void loadLines(SQLiteDatabase db, Cursor lastCurosr) throws Exception {
		try {
			String sql = "SELECT * FROM LINES";
			Cursor cursor = db.rawQuery(sql, null);
			this.lines = new HashMap();

			while (cursor.moveToNext()) {
				Line line = new Line(cursor);
				this.lines.put(line.lineId, line);
			}

			cursor.close();
			cursor = null;
		} catch (Exception e) {
			if (this.lines != null) {
				this.lines.clear();
				this.lines = null;
			}
			throw new Exception("Select LINES failed!");
		}
	}
	
	public final void loadNodes(SQLiteDatabase db, Cursor lastCurosr) throws Exception  {
		try{
			String sql = "SELECT * FROM NODES";
			Cursor cursor = db.rawQuery(sql, null);
			this.nodes = new HashMap();

			while (cursor.moveToNext()) {
				Node node = new Node(cursor);
				this.nodes.put(node.nodeId, node);
			}

			cursor.close();
			cursor = null;
		}catch(Exception e){
			if (this.nodes != null) {
				this.nodes.clear();
				this.nodes = null;
			}
			throw new Exception("Select NODES failed!");
		}
	}
	
	/**
	 * Loads in three steps. A LINESTATIONDEST failure is fatal, and so is a STATIONS failure. A
	 * POIS failure leaves poiMap null, so exits get empty POI lists.
	 */
	public final void loadStations(SQLiteDatabase db, Cursor lastCurosr) throws Exception {
		ArrayList lineStationDestArray = null;
		Map poiMap = null;
		Cursor cursor;
		try {
			cursor = db
					.rawQuery("SELECT * FROM LINESTATIONDEST", null);
			lineStationDestArray = new ArrayList();
			while (cursor.moveToNext()) {
				lineStationDestArray.add(new LineStationDest(cursor));
			}
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			if (lineStationDestArray != null)
				lineStationDestArray.clear();
			lineStationDestArray = null;
			throw new Exception("Select LINESTATIONDEST failed!");
		}

		try {
			cursor = db.rawQuery("SELECT * FROM POIS", null);
			poiMap = new HashMap();
			while (cursor.moveToNext()) {
				Poi poi = new Poi(cursor);
				poiMap.put(poi.poiId, poi);
			}
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			// POIs are optional
			if (poiMap != null) {
				poiMap.clear();
				poiMap = null;
			}
		}

		try {
			cursor = db.rawQuery("SELECT * FROM STATIONS", null);
			this.stations = new HashMap();

			while (cursor.moveToNext()) {
				// Each Station scans the whole timetable list for its own rows and runs its own
				// EXITS query, so the cost grows with stations times timetable rows.
				Station station = new Station(db, cursor, lineStationDestArray, poiMap);
				this.stations.put(station.stationId, station);
			}
			if (poiMap != null)
				poiMap.clear();
			poiMap = null;

			// Each Station has already copied its matching rows into its own dests list, so
			// clearing this shared list does not affect them.
			lineStationDestArray.clear();
			lineStationDestArray = null;

			cursor.close();
			cursor = null;
		} catch (Exception e) {
			if (this.stations != null) {
				this.stations.clear();
				this.stations = null;
			}
			if (poiMap != null)
				poiMap.clear();
			poiMap = null;
			throw new Exception("Select STATIONS failed!");
		}
	}
	
	/**
	 * The height is 24 dp, rounded to the nearest pixel, and the width keeps the bitmap's aspect
	 * ratio. Example: at density 2 the height is 48 px, and a 100×50 bitmap gets a width of 96 px.
	 * A null bitmap gives a square. The view must already have layout params.
	 */
	public void bindRoundedIcon(Context activity, ImageView view, int iconId) {
		Bitmap bitmap = iconBitmap(iconId);
		Resources res = activity.getResources();
		view.setImageDrawable(RoundedBitmapDrawableFactory.create(res, bitmap));
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		int height = (int) (24.0 * res.getDisplayMetrics().density + 0.5);
		int width = bitmap == null ? height
				: (int) (1.0 * bitmap.getWidth() / bitmap.getHeight() * height);
		view.getLayoutParams().height = height;
		view.getLayoutParams().width = width;
	}
	
	public void bindIcon(BaseActivity activity, ImageView view, int iconId) {
		bindIconWithCircle(activity, view, iconId, false);
	}
	
	/**
	 * Same as bindRoundedIcon, but 15 dp high through the activity's dpToPx, and circular cropping
	 * only when isCircle is true.
	 */
	public void bindIconWithCircle(BaseActivity activity, ImageView view, int iconId, boolean isCircle) {
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		Bitmap bitmap = iconBitmap(iconId);
		Resources res = activity.getResources();
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
		if (isCircle){
			drawable.setCircular(isCircle);
		}
		view.setImageDrawable(drawable);
		int height = activity.dpToPx(15.0);
		int width = bitmap == null ? height : (int) (height * (1.0 * bitmap.getWidth() / bitmap.getHeight()));
		view.getLayoutParams().height = height;
		view.getLayoutParams().width = width;
	}
	
	/**
	 * Rebuilds the bounds as the constructor does, but without catching converter failures, and
	 * also rewrites every station's converted coordinates with the same converter.
	 */
	public void computeBounds() {
		this.minLat = this.centerLat - this.spanLat / 2;
		this.minLong = this.centerLong - this.spanLong / 2;
		this.maxLat = this.centerLat + this.spanLat / 2;
		this.maxLong = this.centerLong + this.spanLong / 2;

		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.COMMON);
		converter.coord(new LatLng(minLat, minLong));
		LatLng ll1b = converter.convert();
		converter.coord(new LatLng(maxLat, maxLong));
		LatLng ll2b = converter.convert();
		this.minLat = ll1b.latitude;
		this.minLong = ll1b.longitude;
		this.maxLat = ll2b.latitude;
		this.maxLong = ll2b.longitude;

		Iterator iter = stations.entrySet().iterator();
		while (iter.hasNext()) {
			Station stat = (Station) ((Map.Entry) iter.next()).getValue();
			converter.coord(new LatLng(stat.stationLat, stat.stationLong));
			LatLng latLng = converter.convert();
			stat.convertedLat = latLng.latitude;
			stat.convertedLong = latLng.longitude;

		}
	}
	
	/**
	 * One STATIONS row. Its dot and button coordinates are doubled to match the doubled map size.
	 */
	public class Station {
		public final int stationId;
		public final String pinyin;
		public final String stationName;
		public final float dotX;
		public final float dotY;
		public final float btnOriginX;
		public final float btnOriginY;
		public final float btnWidth;
		public final float btnHeight;
		public final String pinyinInitial;
		public final double stationLat, stationLong;
		/**
		 * Start equal to the raw coordinates, and stay so when the conversion below fails.
		 */
		public double convertedLat, convertedLong;
		public boolean selected;
		public final String nameJp;
		public final String indexLetter;

		/**
		 * dests holds this station's timetable rows sorted by lineId. nodes is filled on demand by
		 * findNodes. guides stays null until getGuides loads it.
		 */
		public ArrayList<LineStationDest> dests;
		public ArrayList<Node> nodes;
		public ArrayList<Exit> exits;
		public ArrayList<StationGuide> guides;
	
		/**
		 * Runs one EXITS query for this station and, through each Exit, one EXITSPOIs query per
		 * exit, so construction reads the database many times.
		 */
		public Station(SQLiteDatabase db, Cursor cursor, ArrayList lineStationDestArray, Map poiMap) {
			this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
			this.stationName = cursor.getString(cursor.getColumnIndexOrThrow("stationName"));
			this.pinyin = cursor.getString(cursor.getColumnIndexOrThrow("PinYin"));
			
			this.pinyinInitial = cursor.getString(cursor.getColumnIndexOrThrow("PinYinInitial"));
			if(!TextUtils.isEmpty(pinyinInitial)){
				// Uses the first character of the initial, upper-cased, as the grouping letter.
				this.indexLetter = String.valueOf(pinyinInitial.toUpperCase().charAt(0));				
			}else{
				// random letter A-Z when no initial is given
				indexLetter = String.valueOf((char)(((Math.random()) * 26) + 65));
			}
			
			this.dotX = cursor.getFloat(cursor.getColumnIndexOrThrow("dotX")) * 2;
			this.dotY = cursor.getFloat(cursor.getColumnIndexOrThrow("dotY")) * 2;
			
			this.btnOriginX = cursor.getFloat(cursor.getColumnIndexOrThrow("btnOriginX")) * 2;
			this.btnOriginY = cursor.getFloat(cursor.getColumnIndexOrThrow("btnOriginY")) * 2;
			
			this.btnWidth = cursor.getFloat(cursor.getColumnIndexOrThrow("btnWidth")) * 2;
			this.btnHeight = cursor.getFloat(cursor.getColumnIndexOrThrow("btnHeight")) * 2;
			
			this.stationLat = cursor.getDouble(cursor.getColumnIndexOrThrow("stationLat"));
			this.stationLong = cursor.getDouble(cursor.getColumnIndexOrThrow("stationLong"));
			this.convertedLat = stationLat;
			this.convertedLong = stationLong;
			try {
				
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(new LatLng(stationLat, stationLong));
				LatLng ll = converter.convert();
				convertedLat = ll.latitude;
				convertedLong = ll.longitude;
			} catch (Exception e) {
			} catch (UnsatisfiedLinkError e) {
			}

			// name_jp is an optional column; when the table lacks it, nameJp is null.
			int nameJpIndex = cursor.getColumnIndex("name_jp");
			if (nameJpIndex > -1) {
				nameJp = cursor.getString(nameJpIndex);
			} else {
				nameJp = null;
			}

			String sql = "SELECT * FROM EXITS WHERE stationId = " + this.stationId;
			Cursor cursor2 = db.rawQuery(sql, null);
			this.exits = new ArrayList();
			while (cursor2.moveToNext()) {
				exits.add(new Exit(db, cursor2, poiMap));
			}
			cursor2.close();
			cursor2 = null;

			this.dests = new ArrayList();
			// Keeps only the timetable rows whose stationId matches this station.
			for (Iterator iterator = lineStationDestArray.iterator();
					iterator.hasNext();) {
				LineStationDest lineDest = (LineStationDest) iterator.next();
				if (lineDest.stationId == this.stationId) {
					this.dests.add(lineDest);
				}
			}

			// Orders rows by ascending lineId; rows with equal lineId keep their load order.
			Collections.sort(this.dests, new Comparator() {
				@Override
				public int compare(Object obj1, Object obj2) {
					return compareLineId((LineStationDest) obj1,
							(LineStationDest) obj2);
				}

				private int compareLineId(
						LineStationDest lineDest1, LineStationDest lineDest2) {
					if (lineDest1.lineId > lineDest2.lineId){
						return 1;
					}
					else if (lineDest1.lineId < lineDest2.lineId){
						return -1;
					}
					else{
						return 0;
					}
				}
			});

			guides = null;
			nodes = new ArrayList();
		}
		
		/**
		 * Fills nodes on the first call by scanning every node in the outer map, in that map's
		 * iteration order. A station with no nodes gets an empty result and is scanned again on
		 * each call.
		 */
		public ArrayList<Node> findNodes() {
			if (nodes.isEmpty()) {
				for (Iterator iterator = MetroMap.this.nodes.entrySet().iterator();
						iterator.hasNext();) {
					Node node = (Node) ((Map.Entry) iterator.next()).getValue();
					if (node.stationId == this.stationId) {
						nodes.add(node);
					}
				}
			}

			return nodes;
		}
		
		/**
		 * Opens the database only while guides is null and closes it again. If the file is
		 * missing, null is returned and the next call tries again; an empty result is kept as an
		 * empty list.
		 */
		public ArrayList<StationGuide> getGuides() {
			if (guides == null) {
				SQLiteDatabase db = openDatabase();
				if (db != null) {
					Cursor cursor = db
							.rawQuery(
									"SELECT * FROM STATIONGUIDES WHERE stationId = "
											+ stationId, null);
					guides = new ArrayList();
					while (cursor.moveToNext()) {
						guides.add(new StationGuide(cursor));
					}
					cursor.close();
					db.close();
				}
			}
			return guides;
		}
		
		public boolean hasToilet() {
			getGuides();
			// Only the first guide row is checked for the "toilet" type.
			if (guides != null && !guides.isEmpty()) {
				StationGuide stationGuide = guides.get(0);
				if ("toilet".equals(stationGuide.guideType)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * True only when the station has exactly one node and that node's line is flagged
		 * isAirport. findNodes runs first in the && chain, so nodes is filled before get(0).
		 */
		public boolean isSingleLine() {
			return findNodes().size() == 1
					&& lines.get(nodes
							.get(0).lineId).isAirport;
		}

		public boolean isHit(int x, int y) {
			return isHitButton(x, y) || isHitDot(x, y);
		}

		/**
		 * Accepts an 80-pixel square centered on the dot. Example: a dot at (100, 200) is hit for
		 * x in 60..140 and y in 160..240.
		 */
		public boolean isHitDot(int x, int y) {
			return x >= this.dotX - 40 && x <= this.dotX + 40 && y >= this.dotY - 40 && y <= this.dotY + 40;
		}
		
		public boolean isHitButton(int x, int y) {
			return x >= this.btnOriginX && x <= this.btnOriginX + this.btnWidth && y >= this.btnOriginY && y <= this.btnOriginY + this.btnHeight;
		}
		
		/**
		 * Checks consecutive nodes in findNodes order, and only the edge from each node to the
		 * next in that direction. It returns true at the first such edge flagged isTransfer.
		 */
		public boolean hasTransfer() {
			findNodes();
			if (nodes.size() > 1) {
				for (int i = 0; i < nodes.size(); i++) {
					if (i < nodes.size() - 1) {
						Node node = nodes.get(i);
						Node nextNode = nodes.get(i + 1);
						Edge edge = edges.get(new NodePair(node.nodeId, nextNode.nodeId));
						if (edge != null && edge.isTransfer) {
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Reads its columns by getColumnIndex, so they are not checked like the station columns. A
		 * poiId with no match in poiMap adds a null entry to pois.
		 */
		public class Exit {
			public int exitId;
			public String exitName;
			public double latitude;
			public double longitude;
			public ArrayList<Poi> pois;

			public Exit(SQLiteDatabase db, Cursor cursor, Map poiMap) {
				this.exitId = cursor.getInt(cursor.getColumnIndex("exitId"));
				this.exitName = cursor.getString(cursor.getColumnIndex("exitName"));
				this.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				this.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				Cursor poiCursor = db.rawQuery("SELECT poiId FROM EXITSPOIs WHERE EXITSPOIs.exitId = " + exitId, null);
				this.pois = new ArrayList();
				while (poiMap != null && poiCursor.moveToNext()) {
					pois.add((Poi) poiMap.get(Integer.valueOf(poiCursor.getInt(poiCursor.getColumnIndex("poiId")))));
				}
				poiCursor.close();
			}
		}

		public class StationGuide {
			public int id;
			public String guideType;
			public String info;

			public StationGuide(Cursor cursor) {
				this.id = cursor.getInt(cursor.getColumnIndex("id"));
				this.guideType = cursor.getString(cursor.getColumnIndex("type"));
				this.info = cursor.getString(cursor.getColumnIndex("info"));
			}
		}
	}
	
	/**
	 * nodeId and the line data come from the NODES row. distance and previous are per-search state
	 * that reset() puts back to "unreached" and "no predecessor".
	 */
	public class Node implements Comparable {
		public final int nodeId;
		public final int indexPosition;
		public final int lineId;
		public final int stationId;
		public final int specialRate;
		public final int specialNode;
		
		public int distance;
		public Node previous;
		
		public Node(Cursor cursor) {
			this.nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
			this.indexPosition = cursor.getInt(cursor.getColumnIndexOrThrow("indexPosition"));
			this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
			this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
			this.specialRate = cursor.getInt(cursor.getColumnIndexOrThrow("specialRate"));
			this.specialNode = cursor.getInt(cursor.getColumnIndexOrThrow("specialNode"));
			reset();
		}
		
		/**
		 * Builds a node without a cursor, with the same reset search state.
		 */
		public Node(int nodeId, int indexPosition, int lineId, int stationId, int specialRate, int specialNode) {
			this.nodeId = nodeId;
			this.indexPosition = indexPosition;
			this.lineId = lineId;
			this.stationId = stationId;
			this.specialRate = specialRate;
			this.specialNode = specialNode;
			reset();
		}
		
		@Override
		public int compareTo(Object object) {
			return compareDistance((Node) object);
		}
		
		/**
		 * Orders nodes by ascending distance through plain subtraction of the two values.
		 */
		public int compareDistance(Node node) {
			return this.distance - node.distance;
		}
		
		public void reset() {
			this.distance = Integer.MAX_VALUE;
			this.previous = null;
		}
	}
	
	/**
	 * A directed key: equals needs both ends to match in order. The hash is the product of the
	 * ids, so (2,3), (3,2) and (1,6) all hash to 6 and equals tells them apart.
	 */
	public class NodePair {
		public final int from;
		public final int to;

		public NodePair(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof NodePair) {
				NodePair nodePair = (NodePair) object;
				return this.from == nodePair.from && this.to == nodePair.to;
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return this.from * this.to;
		}
	}
	
	/**
	 * One directed EDGES row. costs[0] and costs[1] come from the optional CM2G and CU3G columns
	 * and are 0 when a column is absent.
	 */
	public class Edge {
		public final int startNodeId;
		public final int endNodeId;
		public final int time;
		public final boolean isSpecial;
		public final boolean isTransfer;
		public final int[] costs;

		public NodePair cachedKey;

		public Edge(int startNodeId, int endNodeId, int time, boolean isSpecial, boolean isTransfer, int[] costs) {
			this.startNodeId = startNodeId;
			this.endNodeId = endNodeId;
			this.time = time;
			this.isSpecial = isSpecial;
			this.isTransfer = isTransfer;
			this.costs = costs;
		}
		
		public Edge(Cursor cursor) {
			this.startNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("startNodeId"));
			this.endNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("endNodeId"));
			this.time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
			this.isSpecial = cursor.getInt(cursor.getColumnIndexOrThrow("isSpecial")) == 1;
			this.isTransfer = cursor.getInt(cursor.getColumnIndexOrThrow("isTransfer")) == 1;
			this.costs = new int[2];
			
			int costsIndex = cursor.getColumnIndex("CM2G");
			costs[0] = costsIndex == -1 ? 0 : cursor.getInt(costsIndex);
			costsIndex = cursor.getColumnIndex("CU3G");
			costs[1] = costsIndex == -1 ? 0 : cursor.getInt(costsIndex);
		}
		
		/**
		 * Creates the key once and returns the same instance afterwards; loadEdges uses it as the
		 * map key.
		 */
		public NodePair getKey() {
			if (cachedKey == null) {
				cachedKey = new NodePair(startNodeId, endNodeId);
			}
			return cachedKey;
		}
		
		/**
		 * Subtracts 65535 from times above 65535, so a stored 65600 gives 65 while 65535 itself
		 * stays unchanged.
		 */
		public int getAdjustedTime() {
			return time > 65535 ? time - 65535 : time;

		}
	}

	/**
	 * Route data for an ordered node path: nodes split into per-line segments, with one hop at
	 * each line change, plus the overall time and stop count.
	 */
	public class Route {
		public ArrayList<Node> nodes;
		public ArrayList<Segment> segments;
		public ArrayList<Hop> hops;
		public String firstDeparture;
		public String lastDepartureLabel;
		public int totalTime;
		public int stopCount;

		public Route() {
		}

		/**
		 * The lists are new, but they hold the same Node, Segment and Hop objects, so changing a
		 * segment through the copy also changes the original.
		 */
		public Route copy() {
			Route route = new Route();
			route.totalTime = this.totalTime;
			route.stopCount = this.stopCount;
			route.firstDeparture = this.firstDeparture;
			route.lastDepartureLabel = this.lastDepartureLabel;

			if (this.nodes != null) {
				route.nodes = new ArrayList();
				route.nodes.addAll(this.nodes);
			}

			if (this.segments != null) {
				route.segments = new ArrayList();
				route.segments.addAll(this.segments);
			}

			if (this.hops != null) {
				route.hops = new ArrayList();
				route.hops.addAll(this.hops);
			}

			return route;
		}

		/**
		 * Two routes are equal when their node id sequences match element by element, or when they
		 * are the same object.
		 */
		@Override
		public boolean equals(Object object) {
			boolean result = false;

			if (object instanceof Route) {
				Route route = (Route) object;
				if (route.nodes.size() == this.nodes.size()) {
					result = true;
					for (int i = 0; i < this.nodes.size(); i++) {
						result &= this.nodes.get(i).nodeId == route.nodes.get(i).nodeId;
						if (!result) {
							break;
						}
					}
				}
			}

			return super.equals(object) || result;
		}

		/**
		 * The cost is read once from the directed edge between the two nodes, so that edge must
		 * exist in edges or construction throws.
		 */
		public class Hop {
			public final int startNodeId;
			public final int endNodeId;
			public final int cost;

			public Hop(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				cost = edges.get(new NodePair(startNodeId, endNodeId)).getAdjustedTime();
			}

			public int getCost() {
				return cost;
			}
		}

		public class Segment {
			public final int lineId;
			public ArrayList<Node> nodes;
			public String destinationName;
			public String nextName;
			public int departMinutes;
			public int minutes;
			public int cost;
			public int startMinutes;
			public String firstTime;
			public String timeLabel;
			
			public Segment(int lineId) {
				this.lineId = lineId;
				this.nodes = new ArrayList();
			}
			
			/**
			 * Uses a placeholder LineStationDest only to reach formatMinutes; 1470 minutes, for
			 * example, gives the label "00:30".
			 */
			public void setArrival(int minutes) {
				this.minutes = minutes;
				this.timeLabel = new LineStationDest().formatMinutes(minutes);
			}
			
			// Fills in cost, destination and timetable of this segment; false if it has fewer than two nodes
			public boolean tryBuild(int minutes) {
				if (nodes.size() > 1) {
					this.startMinutes = minutes;

					// The first leg starts at the first node's station. The last leg starts at the
					// second-to-last node, so that node's station holds the timetable row for it.
					Station firstStation = stations.get(MetroMap.this.nodes.get(nodes.get(0).nodeId).stationId);
					Node firstNode = nodes.get(0);
					Node secondNode = nodes.get(1);

					Station lastStation = stations.get(MetroMap.this.nodes.get(nodes.get(nodes.size() - 2).nodeId).stationId);
					Node beforeLastNode = nodes.get(nodes.size() - 2);
					Node lastNode2 = nodes.get(nodes.size() - 1);

					// Keeps the first-leg rows whose destId also appears on the last leg, so only
					// directions that cover both ends of the segment remain.
					ArrayList tempDests = new ArrayList();
					for (Iterator iterator = firstStation.dests.iterator(); iterator.hasNext(); ) {
						LineStationDest lineDest = (LineStationDest) iterator.next();
						if (lineDest.nodeId == firstNode.nodeId && lineDest.nextNodeId == secondNode.nodeId) {
							for (Iterator iterator2 = lastStation.dests.iterator(); iterator2.hasNext(); ) {
								LineStationDest lastDest = (LineStationDest) iterator2.next();
								if (lastDest.nodeId == beforeLastNode.nodeId && lastDest.nextNodeId == lastNode2.nodeId && lineDest.destId == lastDest.destId) {
									tempDests.add(lineDest);
								}
							}
						}
					}

					// Sorts by ascending last-train minutes, so the row with the latest last train
					// ends up at the end of the list.
					Collections.sort(tempDests, new Comparator() {
						@Override
						public int compare(Object object1, Object object2) {
							return compareLastMinutes((LineStationDest) object1, (LineStationDest) object2);
						}

						private int compareLastMinutes(LineStationDest lineStationDest1, LineStationDest lineStationDest2) {
							if (lineStationDest1.lastMinutes > lineStationDest2.lastMinutes)
								return 1;
							else if (lineStationDest1.lastMinutes < lineStationDest2.lastMinutes)
								return -1;
							else
								return 0;
						}
					});

					this.cost = 0;
					// Sums the adjusted times of the directed edges between consecutive nodes;
					// each such edge must exist in edges.
					for (int i = 0; i < nodes.size() - 1; i++) {
						Node node1 = nodes.get(i);
						Node node2 = nodes.get(i + 1);
						Edge edge = edges.get(new MetroMap.NodePair(node1.nodeId, node2.nodeId));
						this.cost += edge.getAdjustedTime();
					}

					// With no matching timetable, the destination is the name of the segment's
					// final station, and firstTime, departMinutes and minutes keep their current
					// values.
					if (tempDests.isEmpty()) {
						this.destinationName = stations.get(
								nodes.get(nodes.size() - 1).stationId
							).stationName;
						return true;
					} else {
						LineStationDest lineDest = (LineStationDest) tempDests.get(tempDests.size() - 1);
						Line line = lines.get(this.lineId);

						// For a loop line, the name of the next station after boarding is shown
						// instead of the destination.
						if (line.isLoop) {
							this.destinationName = stations.get(nodes.get(1).stationId).stationName;
						} else {
							this.destinationName = destinations.get(Integer.valueOf(lineDest.destId));
						}

						this.firstTime = lineDest.firstTime;
						this.departMinutes = lineDest.firstMinutes;
						this.minutes = lineDest.lastMinutes;
						return true;
					}
				} else
					return false;
			}
		}

		/**
		 * Walks the nodes in order and opens a new segment whenever lineId changes. stopCount is
		 * decremented once per line change and incremented once per node, so A1 B1 C2 D2 (line as
		 * suffix) gives 3.
		 */
		public Route(ArrayList<Node> nodes) {
			Node lastNode;
			Segment currentSegment;

			this.nodes = nodes;
			segments = new ArrayList();
			hops = new ArrayList();
			stopCount = 0;

			currentSegment = null;
			lastNode = null;
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get(i);
				if (lastNode == null) {
					currentSegment = new Segment(node.lineId);
					segments.add(currentSegment);
					currentSegment.nodes.add(node);
				} else if (lastNode.lineId == node.lineId) {
					currentSegment.nodes.add(node);
				} else {
					// Builds the finished segment before opening the next one, and records a hop
					// between the last node on the old line and the first node on the new line.
					if (currentSegment.tryBuild(node.lineId)) {
						hops.add(new Hop(lastNode.nodeId, node.nodeId));
						currentSegment = new Segment(node.lineId);
						segments.add(currentSegment);
						currentSegment.nodes.add(node);
					} else {
						// Drops the current segment and the last hop, goes back to the previous
						// segment, and steps i back. The node at i is then handled again on the
						// next pass, with the node two places back as lastNode.
						segments.remove(currentSegment);
						hops.remove(hops.size() - 1);
						currentSegment = segments.get(segments.size() - 1);

						node = nodes.get(i - 2);
						i--;
					}
					stopCount--;
				}
				lastNode = node;
				stopCount++;
			}
			// The last segment has no following line change, so it is built here.
			currentSegment.tryBuild(lastNode.lineId);
			
			// set departure and arrival minutes for each segment aligned
			totalTime = 0;
			int minutes = Integer.MAX_VALUE;
			// Each segment's last-train minutes are reduced by the cost and hop of every earlier
			// segment, giving the latest start at the first station, and the minimum is kept.
			// Example: segment 0 last 1400 cost 10, hop 3, segment 1 last 1420 gives 1407, so the
			// minimum is 1400. totalTime becomes 10 + 3 + the cost of segment 1.
			for (int i = 0; i < segments.size(); i++) {
				if (i > 0) {
					for (int k = 0; k < i; k++) {
						Segment segment = segments.get(i);
						Hop hop = hops.get(k);
						Segment segment2 = segments.get(k);
						segment.minutes = segment.minutes - hop.getCost()
								- segment2.cost;
					}
				}

				Segment segment = segments.get(i);
				if (minutes > segment.minutes) {
					minutes = segment.minutes;
				}

				totalTime += segment.cost;

				if (i < segments.size() - 1){
					Hop hop = hops.get(i);
					totalTime += hop.getCost();
				}
			}
						
			// The latest common start becomes the first segment's time, and each later segment
			// gets that time plus the earlier cost and hop. In the example, segment 1 gets 1400 +
			// 10 + 3 = 1413.
			segments.get(0).setArrival(minutes);

			for (int i = 1; i < segments.size(); i++) {
				
				Segment segment = segments.get(i - 1);
				// Each segment records the destination of the segment that follows it, for the
				// transfer direction.
				segment.nextName = segments.get(i).destinationName;
				
				Segment segment2 = segments.get(i);
				Hop hop = hops.get(i - 1);
				minutes = segment.minutes + segment.cost + hop.getCost();
				segment2.setArrival(minutes);
			}
			
			// Both values come from the first segment; firstTime is null when tryBuild found no
			// timetable row for it.
			this.firstDeparture = segments.get(0).firstTime;
			this.lastDepartureLabel = segments.get(0).timeLabel;
			
		}
	}
	
	/**
	 * One LINESTATIONDEST row: the first and last train times on a line from nodeId toward
	 * nextNodeId, headed for destId.
	 */
	public class LineStationDest {
		public final int lineId;
		public final int stationId;
		public final int destId;
		public final String firstTime;
		public final int firstMinutes;
		public final String lastTime;
		public final int lastMinutes;
		public final int nodeId;
		public final int nextNodeId;

		public boolean visited;
		
		/**
		 * Zero-filled instance, used only to call formatMinutes.
		 */
		public LineStationDest() {
			this.lineId = 0;
			this.stationId = 0;
			this.destId = 0;
			this.firstTime = null;
			this.firstMinutes = 0;
			this.lastTime = null;
			this.lastMinutes = 0;
			this.nodeId = 0;
			this.nextNodeId = 0;
		}
		
		public LineStationDest(Cursor cursor) {
			this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
			this.stationId = cursor.getInt(cursor.getColumnIndexOrThrow("stationId"));
			this.destId = cursor.getInt(cursor.getColumnIndexOrThrow("destId"));

			String firstTime = cursor.getString(cursor.getColumnIndexOrThrow("firstMetroTime"));
			// An empty time becomes four spaces, which parseMinutes cannot read, so the defaults
			// of 300 minutes (05:00) and 1320 minutes (22:00) apply.
			this.firstTime = TextUtils.isEmpty(firstTime) ? "    " : firstTime;
			this.firstMinutes = parseMinutes(this.firstTime, false);
			
			String lastTime = cursor.getString(cursor.getColumnIndexOrThrow("lastMetroTime"));
			this.lastTime = TextUtils.isEmpty(lastTime) ? "    " : lastTime;
			this.lastMinutes = parseMinutes(this.lastTime, true);
			this.nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nodeId"));
			this.nextNodeId = cursor.getInt(cursor.getColumnIndexOrThrow("nextNodeId"));
		}
		
		// Minutes since midnight; last times before noon count as the next day
		public int parseMinutes(String time, boolean isLastTime) {
			try {
				// Example: "05:40" as a first time gives 340. "23:10" as a last time gives 1390.
				// "00:30" as a last time gives 30 + 1440 = 1470.
				String[] times = time.split(":");
				int hours = Integer.parseInt(times[0]);
				int minutes = hours * 60 + Integer.parseInt(times[1]);
				return isLastTime && hours < 12 ? minutes + 1440 : minutes;
			} catch (Exception e) {
				return isLastTime ? 1320 : 300;
			}
		}
		
		public String formatMinutes(int minutes) {
			// Values of one day or more are wound back by a single day. The current Date serves
			// only as a carrier for hours and minutes, formatted as HH:mm.
			minutes = minutes >= 1440 ? minutes - 1440 : minutes;

			int mins = minutes % 60;
			int hours = (minutes - mins) / 60;

			Date date = new Date();
			date.setHours(hours);
			date.setMinutes(mins);

			return new SimpleDateFormat("HH:mm").format(date);
		}
	}
	
	public class Poi {
		public final int poiId;
		public final String poiName;

		/**
		 * Columns are read by getColumnIndex, so they are not checked like the node and station
		 * columns.
		 */
		public Poi(Cursor cursor) {
			this.poiId = cursor.getInt(cursor.getColumnIndex("poiId"));
			this.poiName = cursor.getString(cursor.getColumnIndex("poiName"));
		}
	}
	
	/**
	 * One LINES row plus its nodes sorted by indexPosition, taken from the outer nodes map when
	 * the line is built.
	 */
	public class Line {
		public final int lineId;
		public final String lineName;
		public final int stationCount;
		public final boolean isLoop;
		public final boolean isAirport;
		public final int priority;
		public final ArrayList<Node> nodes;
		public String bgColor = "#000000";
		
		public Line(Cursor cursor) {
			this.lineId = cursor.getInt(cursor.getColumnIndexOrThrow("lineId"));
			this.lineName = cursor.getString(cursor.getColumnIndexOrThrow("lineName"));
			this.stationCount = cursor.getInt(cursor.getColumnIndexOrThrow("nbOfStations"));
			this.isLoop = cursor.getInt(cursor.getColumnIndexOrThrow("isLoop")) == 1;
			this.isAirport = cursor.getInt(cursor.getColumnIndexOrThrow("isAirport")) == 1;
			this.priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
			// When the bgColor column is absent, the exception is logged and the default "#000000"
			// stays.
			try {
				this.bgColor = cursor.getString(cursor.getColumnIndexOrThrow("bgColor"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			this.nodes = new ArrayList();
			Iterator iterator = MetroMap.this.nodes.entrySet().iterator();
			while (iterator.hasNext()) {
				Node node = (Node) ((Map.Entry) iterator.next()).getValue();
				if (node.lineId == this.lineId){
					nodes.add(node);
				}
			}
			Collections.sort(nodes, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return compareIndexPosition((Node) object1, (Node) object2);
				}

				private int compareIndexPosition(Node node1, Node node2) {
					if (node1.indexPosition > node2.indexPosition)
						return 1;
					else if (node1.indexPosition < node2.indexPosition)
						return -1;
					else
						return 0;
				}
			});
			
		}
		
		/**
		 * The station of the node with the highest indexPosition; the line must have at least one
		 * node, or this throws.
		 */
		public Station getEndStation() {
			return stations.get(nodes
					.get(nodes.size() - 1).stationId);
		}

		public Station getStartStation() {
			return stations.get(nodes.get(0).stationId);
		}
	}

	/**
	 * Static and so not tied to one MetroMap. Each end is either a station or a named coordinate,
	 * and fastest is shown in toString as the search mode flag.
	 */
	public static class RouteQuery {
		public Station startStation;
		public Station endStation;
		public String startName;
		public String endName;
		public double startLat;
		public double startLong;
		public double endLat;
		public double endLong;
		public boolean fastest = false;
		
		public Route route;
		
		/**
		 * Clears the name and coordinates of the start, and records a non-null station in the
		 * history table.
		 */
		public void setStartStation(Station startStation) {
			setStart(startStation, null, 0, 0);
			if (startStation != null){
				MetroDatabase.HistoryTable.addHistoryStation(CMApplication.getInstance(), startStation.stationId);
			}
		}
		public void setStart(Station station, String name, double lat, double lon) {
			this.startStation = station;
			this.startName = name;
			this.startLat = lat;
			this.startLong = lon;
		}
		public void clearStart() { setStart(null, null, 0, 0); }
		
		/**
		 * The end-point counterpart of setStartStation, with the same history update.
		 */
		public void setEndStation(Station endStation) {
			setEnd(endStation, null, 0, 0);
			if (endStation != null){
				MetroDatabase.HistoryTable.addHistoryStation(CMApplication.getInstance(), endStation.stationId);
			}
		}
		public void setEnd(Station station, String name, double lat, double lon) {
			this.endStation = station;
			this.endName = name;
			this.endLat = lat;
			this.endLong = lon;
		}
		public void clearEnd() { setEnd(null, null, 0, 0); }
		
		public void assign(Station startStation, String startName, double startLat, double startLong, Station endStation, String endName, double endLat, double endLong, boolean fastest) {
			setStart(startStation, startName, startLat, startLong);
			setEnd(endStation, endName, endLat, endLong);
			this.fastest = fastest;
		}
		
		/**
		 * Shares the Station objects but copies the route through Route.copy, which keeps the
		 * segment objects shared.
		 */
		public RouteQuery copy() {
			RouteQuery query = new RouteQuery();
			query.assign(this.startStation, this.startName, this.startLat, this.startLong, this.endStation, this.endName, this.endLat, this.endLong, this.fastest);
			if (route != null)
				query.route = route.copy();
			return query;
		}
		
		public void reset() {
			clearStart();
			clearEnd();
			// After reset, fastest is true, while a fresh instance starts with false.
			fastest = true;
			route = null;
		}
		
		/**
		 * Leaves out null names and stations and any coordinate equal to 0.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("RouteQuery {");
			sb.append("djisktraModeMoreEffectOrLessExchange : " + fastest);
			if (startStation != null){
				sb.append(" , startStation : " + startStation.stationName);
			}
			if (endStation != null){
				sb.append(" , endStation : " + endStation.stationName);
			}
			
			if (startName != null){
				sb.append(" , startName : " + startName);
			}
			if (endName != null){
				sb.append(" , endName : " + endName);
			}
			
			if (startLat != 0){
				sb.append(" , startLatitude : " + startLat);
			}
			if (startLong != 0){
				sb.append(" , startLongitude : " + startLong);
			}
			
			if (endLat != 0){
				sb.append(" , endLatitude : " + endLat);
			}
			if (endLong != 0){
				sb.append(" , endLongitude : " + endLong);
			}
			
			sb.append("}");
			
			return sb.toString();
		}
	}
}
