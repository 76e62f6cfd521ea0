/*
 * Keeps the user's station, route and product-detail favourites and their station and route
 * history in two tables of a private SQLite database, and shows them in a list with two tabs. Each
 * static helper opens the database, creates its table from a string-resource template if needed,
 * runs one read or write and closes the database again. Detail favourites also send an add or
 * delete request to a remote favourites service on a background executor. The adapter loads rows
 * off the main thread, deletes rows with neither a detailId nor a station0Id, and points
 * currentFavHisDBDatas at the favourite or history list. In history mode each row is marked as a
 * favourite by comparing it field by field, through equals, with the favourite list.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.net.TCNetUtil;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * The two tab buttons switch the adapter between favourites and history, and the clear button
 * empties the current metro's history. The list's click and long-click handlers act on the
 * adapter's current list. Reads and field-matched deletes filter by the metroAppId of CMData's
 * current metro, while deleteHisById filters by row id alone.
 */
public class CMRightFragment extends TCFragment implements View.OnClickListener
{
	private static final String TABLE_FAVORITE = "favorite";
	private static final String TABLE_HISTORY = "history";

	public static void updateDB(Context context)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase.rawQuery(String.format("PRAGMA table_info([%1$s])", TABLE_HISTORY), null);
		ArrayList<String> columnNames = new ArrayList<String>();
		while (cursor.moveToNext())
			columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
		cursor.close();

		// Old schema still has station0Category: copy both tables into the current layout
		if (columnNames.contains("station0Category"))
		{
			// temp comes from the same template as the real tables, so its columns are the current
			// layout.
			sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, "temp"));
			cursor = sqLiteDatabase.rawQuery("PRAGMA table_info([temp])", null);
			columnNames.clear();
			while (cursor.moveToNext())
				columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
			cursor.close();
			String columns = columnNames.toString();
			// ArrayList.toString of [id, metroId, detailId, detailName] gives "[id, metroId,
			// detailId, detailName]". Stripping the brackets and replacing the two detail names
			// gives "id, metroId, '', ''". The columns the old tables lack are filled with empty
			// strings, and every other column must exist in the old table under the same name.
			columns = columns.substring(1, columns.length() - 1).replace("detailId", "''").replace("detailName", "''");

			// The INSERT has no column list, so values land by position; the select list is built
			// in temp's own column order, so they line up.
			sqLiteDatabase.execSQL(String.format("INSERT INTO temp SELECT %1$s FROM %2$s", columns, TABLE_HISTORY));
			// The old table is dropped only after its rows are in temp, and then temp takes over
			// its name.
			sqLiteDatabase.execSQL(String.format("DROP TABLE %1$s", TABLE_HISTORY));
			sqLiteDatabase.execSQL(String.format("ALTER TABLE temp RENAME TO %1$s", TABLE_HISTORY));
			// The rename used up temp, so it is created again for the favourite pass.
			sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, "temp"));

			// The same select list fits here because favourite is built from the same template as
			// history.
			sqLiteDatabase.execSQL(String.format("INSERT INTO temp SELECT %1$s FROM %2$s", columns, TABLE_FAVORITE));
			sqLiteDatabase.execSQL(String.format("DROP TABLE %1$s", TABLE_FAVORITE));
			sqLiteDatabase.execSQL(String.format("ALTER TABLE temp RENAME TO %1$s", TABLE_FAVORITE));

		}

		sqLiteDatabase.close();
	}

	/**
	 * Returns the id of the first favourite row that matches the current metro, stationId and
	 * stored name, or 0 when none matches. The name passes through TCUtil.getString4Save both here
	 * and in setStationFav, so both compare the same form.
	 */
	public static int getStationFavoriteId(Context context, String stationName, int stationId)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_station, TABLE_FAVORITE), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), String.valueOf(stationId), TCUtil.getString4Save(stationName)});

		// On an empty result, moveToFirst leaves the cursor after the last row, so the check keeps
		// favId at 0.
		cursor.moveToFirst();
		int favId = 0;
		if (!cursor.isAfterLast())
			favId = cursor.getInt(cursor.getColumnIndex("id"));
		cursor.close();
		sqLiteDatabase.close();

		return favId;
	}

	/**
	 * Passes a null name, so the match uses whatever getString4Save makes of null, the same as
	 * setStationFav(context, stationId) stores.
	 */
	public static int getStationFavoriteId(Context context, int stationId)
	{
		return getStationFavoriteId(context, null, stationId);
	}

	/**
	 * Inserts a station favourite without checking for an existing one, so any duplicate check is
	 * up to the caller. isStationOrRoute 1 marks a station row, and the station1 and detail
	 * columns are left unset. An analytics event follows the insert.
	 */
	public static void setStationFav(Context context, String stationName, int stationId, double latitude, double longitude)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", stationId);
		contentValues.put("station0Latitude", latitude);
		contentValues.put("station0Longitude", longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(stationName));

		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);
		sqLiteDatabase.close();

		TCTrackAgent.onGoogleAgentEvent("全局", "收藏", "站点");
	}

	public static void setStationFav(Context context, int stationId)
	{
		// Stores a null name and 0, 0 coordinates.
		setStationFav(context, null, stationId, 0, 0);
	}

	/**
	 * Adds a station to history. Every earlier row that matches it is deleted first, so a
	 * revisited station leaves its old rows behind and gets one new row with a new id.
	 */
	public static void insertStationIntoHis(Context context, String stationName, int stationId, double latitude, double longitude)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_station, TABLE_HISTORY), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), String.valueOf(stationId), TCUtil.getString4Save(stationName)});
		// Each matching id is deleted while the cursor is still open over the same table; the ids
		// were read before their rows are removed.
		while (cursor.moveToNext())
			sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
		cursor.close();

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", stationId);
		contentValues.put("station0Latitude", latitude);
		contentValues.put("station0Longitude", longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(stationName));

		sqLiteDatabase.insert(TABLE_HISTORY, null, contentValues);
		sqLiteDatabase.close();
	}

	public static void insertStationIntoHis(Context context, int stationId)
	{
		insertStationIntoHis(context, null, stationId, 0, 0);
	}

	/**
	 * Same lookup as for stations, but for a route. The flag is bound as "1" or "0" to match the 1
	 * or 0 that setRouteFav stores, and 0 is returned when nothing matches.
	 */
	public static int getRouteFavoriteId(Context context, boolean isMoreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_route, TABLE_FAVORITE), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), isMoreEffectOrLessExchange ? "1" : "0", String.valueOf(station0Id), String.valueOf(station1Id),
				TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)});
		cursor.moveToFirst();
		int favId = 0;

		if (!cursor.isAfterLast())
			favId = cursor.getInt(cursor.getColumnIndex("id"));

		cursor.close();
		sqLiteDatabase.close();

		return favId;
	}

	/**
	 * Inserts a route favourite row, marked by isStationOrRoute 0, with both stations' ids,
	 * coordinates and stored names. It does not check for an existing row.
	 */
	public static void setRouteFav(Context context, boolean isMoreEffectOrLessExchange, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude, double station1Longitude, String station0Name, String station1Name)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange", isMoreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));
		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);

		sqLiteDatabase.close();

		TCTrackAgent.onGoogleAgentEvent("全局", "收藏", "线路");
	}

	/**
	 * Route version of insertStationIntoHis: it deletes the rows that match the route, then
	 * inserts one new row.
	 */
	public static void insertRouteIntoHis(Context context, boolean isMoreEffectOrLessExchange, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude, double station1Longitude, String station0Name, String station1Name)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

		Cursor cursor = sqLiteDatabase.rawQuery(context.getString(R.string.cm_db_right_table_select_id_by_route, TABLE_HISTORY), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId), isMoreEffectOrLessExchange ? "1" : "0", String.valueOf(station0Id), String.valueOf(station1Id),
				TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)});
		while (cursor.moveToNext())
			sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
		cursor.close();

		ContentValues contentValues = new ContentValues();
		contentValues.put("isStationOrRoute", 0);
		contentValues.put("isMoreEffectOrLessExchange", isMoreEffectOrLessExchange ? 1 : 0);
		contentValues.put("metroId", CMData.getInstance().getMetro().metroAppId);
		contentValues.put("station0Id", station0Id);
		contentValues.put("station1Id", station1Id);
		contentValues.put("station0Latitude", station0Latitude);
		contentValues.put("station0Longitude", station0Longitude);
		contentValues.put("station1Latitude", station1Latitude);
		contentValues.put("station1Longitude", station1Longitude);
		contentValues.put("station0Name", TCUtil.getString4Save(station0Name));
		contentValues.put("station1Name", TCUtil.getString4Save(station1Name));
		sqLiteDatabase.insert(TABLE_HISTORY, null, contentValues);

		sqLiteDatabase.close();
	}

	/**
	 * Returns the favourite's id as a string, or null when there is none. A null metro falls back
	 * to metroId 0, as setDetailFav and setNotFav(Context, String) also do, so all three look at
	 * the same rows.
	 */
	public static String getDetailFavoriteId(Context context, String detailId)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
		CMData.Metro metro = CMData.getInstance().getMetro();
		Cursor cursor = sqLiteDatabase.query(TABLE_FAVORITE, new String[]
		{ "id" }, "metroId = ? AND detailId = ?", new String[]
		{ String.valueOf(metro == null ? 0 : metro.metroAppId), String.valueOf(detailId) }, null, null, null);

		cursor.moveToFirst();
		String favId = null;
		if (!cursor.isAfterLast())
			favId = cursor.getString(cursor.getColumnIndex("id"));
		cursor.close();
		sqLiteDatabase.close();

		return favId;
	}

	public static void setDetailFav(Context context, String detailId, String detailName)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		ContentValues contentValues = new ContentValues();
		CMData.Metro metro = CMData.getInstance().getMetro();
		contentValues.put("metroId", metro == null ? 0 : metro.metroAppId);
		// Detail rows are marked as stations, so getView takes its station branch and then shows
		// the detail because detailId is not empty.
		contentValues.put("isStationOrRoute", 1);
		contentValues.put("detailId", detailId);
		contentValues.put("detailName", TCUtil.getString4Save(detailName));

		sqLiteDatabase.insert(TABLE_FAVORITE, null, contentValues);
		sqLiteDatabase.close();

		// The task has no onPostExecute, so its Boolean result is discarded and the local row
		// stays whether or not the request succeeds.
		new AsyncTask<String, Void, Boolean>()
		{

			@Override
			protected Boolean doInBackground(String... params)
			{
				// TreeMap keeps the keys sorted. sign is added only after buildSignedQuery has run, so it
				// is not part of its own input.
				Map<String, Object> parameters = new TreeMap<String, Object>();
				// In the TreeMap the keys sort as action, appid, noncestr, pid, ptype, uid,
				// whatever order they are put in.
				parameters.put("appid", "YOUR_APP_ID");
				parameters.put("noncestr", AppUtils.randomString());
				// params[0] is the user's UID and params[1] the detailId, both passed to
				// executeOnExecutor below.
				parameters.put("uid", params[0]);
				parameters.put("action", "add");
				parameters.put("pid", params[1]);
				parameters.put("ptype", "pengyou");
				parameters.put("sign", AppUtils.buildSignedQuery(parameters));
				String string = TCNetUtil.httpPost2String("http://b2b.vendor.example/apis/duoqu/v2/favorites", parameters, false);
				// A null response from httpPost2String counts as failure.
				if (string != null)
					try
					{
						// Success means errcode is 0. A body that is not JSON, or has no errcode,
						// throws JSONException and so returns false.
						return new JSONObject(string).getInt("errcode") == 0;
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						return false;
					}
				else
					return false;
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new String[]
		{ CMUserInfo.getUID((TCApplication) context.getApplicationContext()), detailId });
	}

	/**
	 * Removes the favourite that matches a loaded record by passing all its stored fields. A
	 * non-empty detailId selects the detail path in the private overload.
	 */
	public static void setNotFav(Context context, CMFavHisDBData favHisDBData)
	{
		setNotFav(context, favHisDBData.metroId, favHisDBData.isStationOrRoute, favHisDBData.isMoreEffectOrLessExchange, favHisDBData.station0Id, favHisDBData.station1Id, favHisDBData.station0Name, favHisDBData.station1Name, favHisDBData.detailId);
	}

	public static void setNotFav(Context context, String detailId)
	{
		CMData.Metro metro = CMData.getInstance().getMetro();
		// isStationOrRoute false and the zero station values only fill the signature: a non-empty
		// detailId sends the call to the detail branch. A null metro falls back to 0, as in
		// setDetailFav.
		setNotFav(context, metro == null ? 0 : metro.metroAppId, false, false, 0, 0, null, null, detailId);
	}

	public static void setNotFav(Context context, int stationId)
	{
		// Removes a station favourite by station id, with a null name.
		setNotFav(context, CMData.getInstance().getMetro().metroAppId, true, false, stationId, 0, null, null, null);
	}

	public static void setNotFav(Context context, boolean isMoreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name)
	{
		// Removes a route favourite that matches the flag, both station ids and both stored names.
		setNotFav(context, CMData.getInstance().getMetro().metroAppId, false, isMoreEffectOrLessExchange, station0Id, station1Id, station0Name, station1Name, null);
	}

	/**
	 * Takes one of three paths. A non-empty detailId deletes by metro and detailId and queues a
	 * remote delete. Otherwise isStationOrRoute chooses a delete by station or a delete by route,
	 * each from its string resource.
	 */
	private static void setNotFav(Context context, int metroId, boolean isStationOrRoute, boolean isMoreEffectOrLessExchange, int station0Id, int station1Id, String station0Name, String station1Name, String detailId)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		// TextUtils.isEmpty is true for both null and "", so a detail row must have a non-empty id
		// to reach the remote branch.
		if (TextUtils.isEmpty(detailId))
			if (isStationOrRoute)
				sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_station), new Object[]{metroId, station0Id, TCUtil.getString4Save(station0Name)});
			else
				sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_delete_fav_by_route), new Object[]{metroId, isMoreEffectOrLessExchange ? 1 : 0, station0Id, station1Id, TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)});
		else
		{
			sqLiteDatabase.delete(TABLE_FAVORITE, "metroId = ? AND detailId = ?", new String[]
			{ String.valueOf(metroId), detailId });
			// Mirrors the add request in setDetailFav with action "del", and its result is dropped
			// in the same way.
			new AsyncTask<String, Void, Boolean>()
			{

				@Override
				protected Boolean doInBackground(String... params)
				{
					Map<String, Object> parameters = new TreeMap<String, Object>();
					parameters.put("appid", "YOUR_APP_ID");
					parameters.put("noncestr", AppUtils.randomString());
					parameters.put("uid", params[0]);
					parameters.put("action", "del");
					parameters.put("pid", params[1]);
					parameters.put("ptype", "pengyou");
					parameters.put("sign", AppUtils.buildSignedQuery(parameters));
					String string = TCNetUtil.httpPost2String("http://b2b.vendor.example/apis/duoqu/v2/favorites", parameters, false);
					if (string != null)
						try
						{
							return new JSONObject(string).getInt("errcode") == 0;
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							return false;
						}
					else
						return false;
				}
			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, new String[]
			{ CMUserInfo.getUID((TCApplication) context.getApplicationContext()), detailId });
		}

		// The database is closed after the task is queued; the task itself never touches the
		// database.
		sqLiteDatabase.close();
	}

	/**
	 * Deletes one history row by its primary id, whatever metro it belongs to.
	 */
	public static void deleteHisById(Context context, int id)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

		sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, TABLE_HISTORY), new Object[]{id});

		sqLiteDatabase.close();
	}

	/**
	 * Removes every history row of the given metro; the clear button calls it with the current
	 * metro.
	 */
	public static void deleteHisByMetroId(Context context, int metroId)
	{
		SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

		sqLiteDatabase.execSQL("DELETE FROM " + TABLE_HISTORY + " WHERE metroId = " + metroId);
		sqLiteDatabase.close();
	}

	public static ArrayList<CMFavHisDBData> getHisStaion(Context ctx)
	{
		// true selects the history table.
		return getAllStaion(ctx, true);
	}

	public static ArrayList<CMFavHisDBData> getFavStaion(Context ctx)
	{
		// false selects the favourite table.
		return getAllStaion(ctx, false);
	}

	/**
	 * Loads all rows of the chosen table for the current metro through the select_all_station
	 * query. It keeps the rows that pass isAvailable and deletes the rest from that table before
	 * returning.
	 */
	private static ArrayList<CMFavHisDBData> getAllStaion(Context ctx, boolean hisOrFav)
	{

		SQLiteDatabase sqLiteDatabase = ctx.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(ctx.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));
		sqLiteDatabase.execSQL(ctx.getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));

		Cursor cursor = sqLiteDatabase.rawQuery(ctx.getString(R.string.cm_db_right_table_select_all_station, hisOrFav ? TABLE_HISTORY : TABLE_FAVORITE), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId)});
		ArrayList<CMFavHisDBData> allHisStations = new ArrayList<CMRightFragment.CMFavHisDBData>();

		StringBuilder toDeleteIds = new StringBuilder();
		while (cursor.moveToNext())
		{
			CMFavHisDBData favHisDBData = new CMFavHisDBData(cursor);
			// A row with neither a detailId nor a station0Id cannot be shown, so its id goes on
			// the delete list.
			if (favHisDBData.isAvailable())
				allHisStations.add(favHisDBData);
			else
				toDeleteIds.append(favHisDBData.id + ",");
		}
		cursor.close();

		// Trims the trailing comma: ids 3 and 7 collect as "3,7," and are bound as 3 and 7 to "?,?".
		if (toDeleteIds.length() > 0)
			sqLiteDatabase.execSQL(ctx.getString(R.string.cm_db_right_table_delete_by_ids, hisOrFav ? TABLE_HISTORY : TABLE_FAVORITE, toDeleteIds.substring(0, toDeleteIds.length() - 1).replaceAll("[^,]+", "?")), toDeleteIds.toString().split(","));
		sqLiteDatabase.close();

		return allHisStations;
	}

	/**
	 * %1$s receives the row's detailId when a detail row is clicked.
	 */
	private static final String GOTO_DETAIL_URL = "http://b2b.vendor.example/duoqu/v2/product?id=%1$s&tourType=pengyou";
	/**
	 * The application context, set in onCreateView. Background tasks and the static helpers open
	 * the database through it.
	 */
	private CMApplication cmApplication;
	/**
	 * One row of either table, read from a cursor. isFav is not a column: setHistory sets it and
	 * the fav tag toggles it.
	 */
	public static class CMFavHisDBData
	{
		public int id;
		public int metroId;
		public boolean isStationOrRoute;
		public boolean isMoreEffectOrLessExchange;
		public int station0Id;
		public int station1Id;
		public double station0Latitude;
		public double station0Longitude;
		public double station1Latitude;
		public double station1Longitude;
		public String station0Name;
		public String station1Name;
		public String detailName;
		public String detailId;
		public boolean isFav;

		public CMFavHisDBData(Cursor cursor)
		{
			id = cursor.getInt(cursor.getColumnIndex("id"));
			metroId = cursor.getInt(cursor.getColumnIndex("metroId"));
			// The flags are stored as 1 or 0, so any other value reads as false.
			isStationOrRoute = cursor.getInt(cursor.getColumnIndex("isStationOrRoute")) == 1;
			isMoreEffectOrLessExchange = cursor.getInt(cursor.getColumnIndex("isMoreEffectOrLessExchange")) == 1;
			station0Id = cursor.getInt(cursor.getColumnIndex("station0Id"));
			station1Id = cursor.getInt(cursor.getColumnIndex("station1Id"));
			station0Latitude = cursor.getDouble(cursor.getColumnIndex("station0Latitude"));
			station0Longitude = cursor.getDouble(cursor.getColumnIndex("station0Longitude"));
			station1Latitude = cursor.getDouble(cursor.getColumnIndex("station1Latitude"));
			station1Longitude = cursor.getDouble(cursor.getColumnIndex("station1Longitude"));
			station0Name = cursor.getString(cursor.getColumnIndex("station0Name"));
			station1Name = cursor.getString(cursor.getColumnIndex("station1Name"));
			// getColumnIndex returns -1 for a column the cursor lacks. In that case detailId and
			// detailName stay null instead of throwing.
			int index = cursor.getColumnIndex("detailId");
			if (index > -1)
				detailId = cursor.getString(index);
			index = cursor.getColumnIndex("detailName");
			if (index > -1)
				detailName = cursor.getString(index);
		}

		/**
		 * detailId "" with station0Id 0 gives false, and the row gets purged. station0Id 12 with
		 * no detailId gives true.
		 */
		public boolean isAvailable()
		{
			return !TCUtil.isStringEmpty(detailId) || station0Id != 0;
		}

		@Override
		public boolean equals(Object o)
		{

			boolean b = false;

			if (o != null && o instanceof CMFavHisDBData)
			{
				CMFavHisDBData oData = (CMFavHisDBData) o;
				// Compares every stored field except id and isFav. A history row and a favourite
				// row with the same metro, stations, names and coordinates are therefore equal
				// even though their ids differ, and setHistory relies on this. Coordinates must
				// match exactly.
				b = metroId == oData.metroId && isStationOrRoute == oData.isStationOrRoute && isMoreEffectOrLessExchange == oData.isMoreEffectOrLessExchange && station0Id == oData.station0Id && station1Id == oData.station1Id
						&& station0Latitude == oData.station0Latitude && station0Longitude == oData.station0Longitude && station1Latitude == oData.station1Latitude && station1Longitude == oData.station1Longitude && TextUtils.equals(station0Name, oData.station0Name)
						&& TextUtils.equals(station1Name, oData.station1Name) && TextUtils.equals(detailId, oData.detailId) && TextUtils.equals(detailName, oData.detailName);
			}

			// super.equals makes an object equal to itself even in the unusual case where b is
			// false.
			return super.equals(o) || b;
		}
	}

	/**
	 * isFavOrHis true means the favourite tab is showing. favDatas and hisDatas hold the two
	 * lists, and currentFavHisDBDatas points at whichever one the list view displays.
	 */
	private class RightAdapter extends BaseAdapter
	{
		private boolean isFavOrHis = true;
		private ArrayList<CMFavHisDBData> hisDatas;
		private ArrayList<CMFavHisDBData> favDatas = new ArrayList<CMFavHisDBData>();
		private ArrayList<CMFavHisDBData> currentFavHisDBDatas;

		/**
		 * Shows the favourite tab. The clear button is hidden at once, and the rows are loaded
		 * again from the database on every call.
		 */
		public void setFavourite()
		{
			isFavOrHis = true;

			cm_right_clear.setVisibility(View.INVISIBLE);

			((CMActivity) getActivity()).getCMProgressDialog().show();
			// Empties the shown list right away when favDatas is the current list, so old rows are
			// gone while the progress dialog is up.
			favDatas.clear();
			notifyDataSetChanged();
			new AsyncTask<Void, Void, Void>()
			{

				@Override
				protected Void doInBackground(Void... params)
				{
					SQLiteDatabase sqLiteDatabase = cmApplication.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

					// selectFav replaces favDatas on the background thread. The list view keeps
					// its current list until onPostExecute points at the new one.
					selectFav(sqLiteDatabase);

					sqLiteDatabase.close();
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					((CMActivity) getActivity()).getCMProgressDialog().dismiss();

					currentFavHisDBDatas = favDatas;
					notifyDataSetChanged();
					// Scrolls back to the top for the new list.
					cm_right_listview.setSelection(0);
					// With no favourites, the list is hidden and the empty-favourite image is
					// shown in its place.
					if (currentFavHisDBDatas.isEmpty())
					{
						cm_right_empty.setImageResource(R.drawable.cm_right_no_favorite);
						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
					}
					else
					{
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
					}
				}
			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		/**
		 * Reads the current metro's favourites into a new favDatas list and deletes the rows that
		 * fail isAvailable. The caller opens the database and closes it.
		 */
		private void selectFav(SQLiteDatabase sqLiteDatabase)
		{
			sqLiteDatabase.execSQL(getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_FAVORITE));
			Cursor cursor = sqLiteDatabase.rawQuery(getString(R.string.cm_db_right_table_select_all, TABLE_FAVORITE), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId)});
			favDatas = new ArrayList<CMRightFragment.CMFavHisDBData>();
			StringBuilder toDeleteIds = new StringBuilder();
			while (cursor.moveToNext())
			{
				CMFavHisDBData favHisDBData = new CMFavHisDBData(cursor);
				if (favHisDBData.isAvailable())
					favDatas.add(favHisDBData);
				else
					toDeleteIds.append(favHisDBData.id + ",");
			}
			cursor.close();

			// Uses the same trailing-comma trim and "?" placeholders as getAllStaion.
			if (toDeleteIds.length() > 0)
				sqLiteDatabase.execSQL(getString(R.string.cm_db_right_table_delete_by_ids, TABLE_FAVORITE, toDeleteIds.substring(0, toDeleteIds.length() - 1).replaceAll("[^,]+", "?")), toDeleteIds.toString().split(","));
			cursor.close();
		}

		/**
		 * Shows the history tab. History is read from the database only while hisDatas is null;
		 * after the first load the cached list is reused.
		 */
		public void setHistory()
		{
			isFavOrHis = false;

			((CMActivity) getActivity()).getCMProgressDialog().show();

			new AsyncTask<Void, Void, Void>()
			{

				@Override
				protected Void doInBackground(Void... params)
				{
					SQLiteDatabase sqLiteDatabase = cmApplication.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
					sqLiteDatabase.execSQL(getString(R.string.cm_db_right_table_create_if_not_exists, TABLE_HISTORY));

					// Favourites are needed to mark history rows, so they are loaded here when
					// missing. onResume empties favDatas to force this reload.
					if (favDatas == null || favDatas.isEmpty())
						selectFav(sqLiteDatabase);
					if (hisDatas == null)
					{

						Cursor cursor = sqLiteDatabase.rawQuery(getString(R.string.cm_db_right_table_select_all, TABLE_HISTORY), new String[]{String.valueOf(CMData.getInstance().getMetro().metroAppId)});
						hisDatas = new ArrayList<CMRightFragment.CMFavHisDBData>();

						StringBuilder toDeleteIds = new StringBuilder();
						while (cursor.moveToNext())
						{
							CMFavHisDBData favHisDBData = new CMFavHisDBData(cursor);
							if (favHisDBData.isAvailable())
								hisDatas.add(favHisDBData);
							else
								toDeleteIds.append(favHisDBData.id + ",");
						}
						cursor.close();

						if (toDeleteIds.length() > 0)
							sqLiteDatabase.execSQL(getString(R.string.cm_db_right_table_delete_by_ids, TABLE_HISTORY, toDeleteIds.substring(0, toDeleteIds.length() - 1).replaceAll("[^,]+", "?")), toDeleteIds.toString().split(","));
						cursor.close();
					}
					sqLiteDatabase.close();

					// A history row for station 12 equals a favourite for station 12 only if the
					// metro, names and coordinates also match, and only then does its isFav become
					// true.
					for (CMFavHisDBData hisDBData : hisDatas)
						hisDBData.isFav = favDatas.contains(hisDBData);

					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					((CMActivity) getActivity()).getCMProgressDialog().dismiss();

					// Only the list reference is switched here; the view gets its new rows on its
					// next refresh.
					currentFavHisDBDatas = hisDatas;
					cm_right_listview.setSelection(0);
					if (currentFavHisDBDatas.isEmpty())
					{
						cm_right_empty.setImageResource(R.drawable.cm_right_no_history);

						cm_right_empty.setVisibility(View.VISIBLE);
						cm_right_listview.setVisibility(View.GONE);
						// The clear button is shown only while there is history to clear.
						cm_right_clear.setVisibility(View.INVISIBLE);
					}
					else
					{
						cm_right_empty.setVisibility(View.GONE);
						cm_right_listview.setVisibility(View.VISIBLE);
						cm_right_clear.setVisibility(View.VISIBLE);
					}

				}
			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		@Override
		public int getCount()
		{
			// Nothing is shown until a load has set currentFavHisDBDatas.
			return currentFavHisDBDatas == null ? 0 : currentFavHisDBDatas.size();
		}

		@Override
		public Object getItem(int position)
		{
			// The click handlers read currentFavHisDBDatas by position instead of calling getItem
			// or getItemId.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/** Removes a row whose station is missing from the current metro, from storage and from the list. */
		private void removeRow(CMFavHisDBData favHisDBData, int position)
		{
			// A favourite goes through setNotFav, which matches on fields and queues a remote
			// delete for a detail row. A history row is deleted by its id.
			if (isFavOrHis)
				setNotFav(cmApplication, favHisDBData);
			else
				deleteHisById(cmApplication, favHisDBData.id);
			currentFavHisDBDatas.remove(position);
			notifyDataSetChanged();
		}

		/**
		 * Reuses the ViewHolder stored in the view's tag. It fills either the station layout or
		 * the route layout, and removes any row whose station is no longer found in metro.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.layout_right_fragment_item, null);
				viewHolder = new ViewHolder(convertView);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();

			CMFavHisDBData favHisDBData = currentFavHisDBDatas.get(position);

			// The fav toggle appears only on history rows. Its tag carries the position for
			// favTagOnClickListener.
			if (isFavOrHis)
				viewHolder.right_item_fav_tag.setVisibility(View.GONE);
			else
			{
				viewHolder.right_item_fav_tag.setVisibility(View.VISIBLE);
				viewHolder.right_item_fav_tag.setSelected(favHisDBData.isFav);
				viewHolder.right_item_fav_tag.setTag(Integer.valueOf(position));
			}

			if (favHisDBData.isStationOrRoute)
			{
				viewHolder.right_item_route_layout.setVisibility(View.INVISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.VISIBLE);
				// A recycled view may still hold line icons from an earlier row, so they are
				// cleared before new ones are added.
				viewHolder.right_item_station_layout_lines.removeAllViews();

				if (TextUtils.isEmpty(favHisDBData.detailId))
				{
					// A station that metro.stations no longer returns gets its row removed, and
					// the view is returned unfilled.
					CMData.Metro.Station station = metro.stations.get(favHisDBData.station0Id);
					if (station == null)
					{
						removeRow(favHisDBData, position);
						return convertView;
					}

					// Adds one small line icon for each of the station's nodes, each with a 5dp
					// left margin.
					ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
					for (CMData.Metro.Node node : allNodes)
					{
						TCImageView imageView = new TCImageView(getActivity());
						viewHolder.right_item_station_layout_lines.addView(imageView);
						((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(getHostActivity().dp2px(5.0), 0, 0, 0);
						metro.setLineSmallIconImageView(imageView, node.lineId);
					}

					// A stored name takes priority; otherwise the metro's own station name is
					// shown.
					if (TextUtils.isEmpty(favHisDBData.station0Name))
						viewHolder.right_item_station_layout_name.setText(station.stationName);
					else
						viewHolder.right_item_station_layout_name.setText(favHisDBData.station0Name);
				}
				else
				{
					// Detail rows show their stored name and a sale icon, passing 24.0 as the
					// height.
					viewHolder.right_item_station_layout_name.setText(favHisDBData.detailName);
					ImageView imageView = new ImageView(getActivity());
					viewHolder.right_item_station_layout_lines.addView(imageView);
					cmApplication.setImageViewByResAndHeight(imageView, R.drawable.favourite_sale, 24.0);
				}
			}
			else
			{
				viewHolder.right_item_route_layout.setVisibility(View.VISIBLE);
				viewHolder.right_item_station_layout.setVisibility(View.INVISIBLE);

				CMData.Metro.Station station0 = metro.stations.get(favHisDBData.station0Id);
				CMData.Metro.Station station1 = metro.stations.get(favHisDBData.station1Id);
				// A route needs both its stations; if either is missing from metro, the row is
				// removed.
				if (station0 == null || station1 == null)
				{
					removeRow(favHisDBData, position);
				}
				else
				{
					if (TextUtils.isEmpty(favHisDBData.station0Name))
						viewHolder.right_item_route_layout_start.setText(station0.stationName);
					else
						viewHolder.right_item_route_layout_start.setText(favHisDBData.station0Name);
					if (TextUtils.isEmpty(favHisDBData.station1Name))
						viewHolder.right_item_route_layout_end.setText(station1.stationName);
					else
						viewHolder.right_item_route_layout_end.setText(favHisDBData.station1Name);
					// The tag image reflects the stored route preference flag.
					viewHolder.right_item_route_layout_tag.setImageResource(favHisDBData.isMoreEffectOrLessExchange ? R.drawable.cm_right_more_effect : R.drawable.cm_right_less_exchange);
				}

			}

			return convertView;
		}

		/**
		 * Toggles the favourite state of a history row. Removal matches on the row's fields;
		 * adding stores the history row's own ids, coordinates and names, so it equals the new
		 * favourite when the lists are next compared.
		 */
		private View.OnClickListener favTagOnClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The position comes from the tag getView set on this view.
				int position = ((Integer) v.getTag()).intValue();
				CMFavHisDBData data = currentFavHisDBDatas.get(position);
				if (data.isFav)
				{
					setNotFav(cmApplication, data);
					data.isFav = false;
				}
				else
				{
					if (data.isStationOrRoute)
						setStationFav(cmApplication, data.station0Name, data.station0Id, data.station0Latitude, data.station0Longitude);
					else
						setRouteFav(cmApplication, data.isMoreEffectOrLessExchange, data.station0Id, data.station1Id, data.station0Latitude, data.station0Longitude, data.station1Latitude, data.station1Longitude, data.station0Name, data.station1Name);
					data.isFav = true;
				}
				// Updates the selected state of the toggle to the new isFav at once, without
				// reloading the list.
				v.setSelected(data.isFav);
			}
		};

		/**
		 * Holds the views of one list item. The fav listener is attached once, when the item is
		 * inflated, and the holder is kept in the view's tag for reuse.
		 */
		private class ViewHolder
		{
			View right_item_fav_tag;

			View right_item_station_layout;
			TextView right_item_station_layout_name;
			LinearLayout right_item_station_layout_lines;

			View right_item_route_layout;
			TextView right_item_route_layout_start;
			TextView right_item_route_layout_end;
			ImageView right_item_route_layout_tag;

			public ViewHolder(View convertView)
			{
				right_item_fav_tag = convertView.findViewById(R.id.right_item_fav_tag);
				right_item_fav_tag.setOnClickListener(favTagOnClickListener);
				
				right_item_station_layout = convertView.findViewById(R.id.right_item_station_layout);
				right_item_station_layout_name = (TextView) convertView.findViewById(R.id.right_item_station_layout_name);
				right_item_station_layout_lines = (LinearLayout) convertView.findViewById(R.id.right_item_station_layout_lines);

				right_item_route_layout = convertView.findViewById(R.id.right_item_route_layout);
				right_item_route_layout_start = (TextView) convertView.findViewById(R.id.right_item_route_layout_start);
				right_item_route_layout_end = (TextView) convertView.findViewById(R.id.right_item_route_layout_end);
				right_item_route_layout_tag = (ImageView) convertView.findViewById(R.id.right_item_route_layout_tag);

				convertView.setTag(this);
			}

		}
	}

	private View cm_right_favorite;
	private View cm_right_history;
	private RightAdapter rightAdapter;
	private ListView cm_right_listview;
	/**
	 * Taken from CMData once in onCreateView and used for station lookups and the Tokyo check. The
	 * static helpers read the metro again on each call.
	 */
	private CMData.Metro metro;
	private ImageView cm_right_empty;
	private TextView cm_right_clear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_right, null);
		// On KitKat and later, the content is padded down by the status bar height.
		if (TCUtil.isKitkatOrHigher())
		{
			view.setPadding(0, CMApplication.statusBarHeight, 0, 0);
			getTCActionBar().enableImmersiveMode(false);
		}
		cmApplication = (CMApplication) getActivity().getApplicationContext();

		cm_right_favorite = view.findViewById(R.id.cm_right_favorite);
		cm_right_favorite.setOnClickListener(this);
		cm_right_history = view.findViewById(R.id.cm_right_history);
		cm_right_history.setOnClickListener(this);
		cm_right_clear = (TextView) view.findViewById(R.id.cm_right_clear);
		cm_right_clear.setOnClickListener(this);

		cm_right_listview = (ListView) view.findViewById(R.id.cm_right_listview);
		cm_right_empty = (ImageView) view.findViewById(R.id.cm_right_empty);

		// metro must be set before the adapter renders, because getView looks up stations in it.
		metro = CMData.getInstance().getMetro();
		rightAdapter = new RightAdapter();
		cm_right_listview.setAdapter(rightAdapter);

		cm_right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row is read by position from the adapter's current list.
				CMFavHisDBData data = rightAdapter.currentFavHisDBDatas.get(position);

				if (TextUtils.isEmpty(data.detailId))
				{
					if (data.isStationOrRoute)
					{
						// Tokyo stations open TKYStationActivity; every other metro uses
						// CMStationActivity. Both get the station id and a flag saying the page
						// came from this list.
						if (metro.metroAppId == CMData.METRO_TOKYO_ID)
							startActivity(new Intent(getActivity(), TKYStationActivity.class).putExtra("KEY_STATION_ID", data.station0Id).putExtra("KEY_IS_COMING_FROM_HIS", true));
						else
							startActivity(new Intent(getActivity(), CMStationActivity.class).putExtra("KEY_STATION_ID", data.station0Id).putExtra("KEY_IS_COMING_FROM_HIS", true));
						TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "Bookmark");

						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏列表", "站点点击");
					}
					else
					{
						// The route is stored in the application first. Tokyo then plans it
						// through the application's Tokyo planning method, and other metros open
						// CMRouteActivity.
						cmApplication.setRoute(metro.stations.get(data.station0Id), data.station0Name, data.station0Latitude, data.station0Longitude, metro.stations.get(data.station1Id), data.station1Name, data.station1Latitude, data.station1Longitude,
								data.isMoreEffectOrLessExchange);
						if (metro.metroAppId == CMData.METRO_TOKYO_ID)
							cmApplication.yahooPlan(CMRightFragment.this, ((CMActivity) getHostActivity()), true);
						else
							startActivity(new Intent(cmApplication, CMRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏列表", "线路点击");
					}
				}
				else
				{
					// Detail rows open a web view with the product URL built from detailId.
					Intent intent = new Intent(getActivity().getApplicationContext(), CMWebViewActivity.class);
					intent.putExtra("WEBVIEW_URL", String.format(GOTO_DETAIL_URL, data.detailId));

					startActivity(intent);
				}
				
				// The analytics event names the tab the click came from.
				if (rightAdapter.isFavOrHis)
					TCTrackAgent.onFlurryEvent("BookmarkList");
				else
					TCTrackAgent.onFlurryEvent("BookmarkHistoryList");
			}
		});

		cm_right_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final CMFavHisDBData data = rightAdapter.currentFavHisDBDatas.get(position);

				new AlertDialog.Builder(getActivity()).setMessage("您确定要删除该条记录吗？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The row is removed from the shown list before it is deleted from
						// storage. remove(Object) finds it through CMFavHisDBData.equals.
						rightAdapter.currentFavHisDBDatas.remove(data);
						if (rightAdapter.isFavOrHis)
							setNotFav(cmApplication, data);
						else
							deleteHisById(cmApplication, data.id);

						// An empty list is reloaded through the tab's loader, so the empty-state
						// image appears.
						if (rightAdapter.currentFavHisDBDatas.isEmpty())
						{
							if (rightAdapter.isFavOrHis)
								rightAdapter.setFavourite();
							else
								rightAdapter.setHistory();
						}
						else
							rightAdapter.notifyDataSetChanged();

					}
				}).show();

				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		// isFavOrHis starts true, so the favourite tab starts selected.
		cm_right_favorite.setSelected(rightAdapter.isFavOrHis);
		cm_right_history.setSelected(!rightAdapter.isFavOrHis);

		return view;

	}

	/**
	 * Handles the two tabs and the clear button. The tab handlers set the selected states and
	 * reload the adapter.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.cm_right_favorite:
			cm_right_favorite.setSelected(true);
			cm_right_history.setSelected(false);
			rightAdapter.setFavourite();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "收藏");
			break;
		case R.id.cm_right_history:
			cm_right_favorite.setSelected(false);
			cm_right_history.setSelected(true);
			rightAdapter.setHistory();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "历史");
			TCTrackAgent.onFlurryEvent("BookmarkHistoryTab");
			break;
		case R.id.cm_right_clear:
			// Clears only after confirmation: it deletes the current metro's history rows, empties
			// the cached list, and shows history again. Because hisDatas is empty rather than
			// null, setHistory does not query the database again.
			new AlertDialog.Builder(getActivity()).setMessage("确认清空历史记录？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteHisByMetroId(cmApplication, metro.metroAppId);
					rightAdapter.hisDatas.clear();
					rightAdapter.setHistory();
				}
			}).show();
			// These events are logged when the button is tapped, whether or not the dialog is
			// confirmed.
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "收藏页面", "清空");
			TCTrackAgent.onFlurryEvent("BookmarkHistoryEmpty");
			break;
		}
	}

	/**
	 * Runs after onCreateView, so the first load of the list happens here. It reloads the current
	 * tab each time the fragment resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (rightAdapter.isFavOrHis)
			rightAdapter.setFavourite();
		else
		{
			// Emptying favDatas makes setHistory read the favourites again, so the isFav marks
			// reflect changes made elsewhere.
			if (rightAdapter.favDatas != null)
				rightAdapter.favDatas.clear();

			rightAdapter.setHistory();
		}
	}
}
