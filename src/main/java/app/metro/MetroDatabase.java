/*
 * Keeps a metro app's user data (search entries, home and work settings, history and favorites) in
 * one private SQLite database at dbName, scoped to AppState's current metro type unless a metro id
 * is passed in. Each static helper opens the database, runs its table's create SQL from string
 * resources, does one read or write, and closes the database, so no connection outlives a call.
 * Rows are mapped into the plain record classes. History and favorite rows share one create
 * statement, and loading them also deletes rows that hasDetail rejects. Deleting a favorite that
 * carries a detail id also sends a signed delete request to a remote API.
 */
package app.metro;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Callback;
import app.util.AppUtils;
import analytics.Analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class MetroDatabase
{
    /**
     * Built from the application's external cache path plus "user". Every helper passes this same
     * name to openOrCreateDatabase, so all four tables live in one file.
     */
    public static final String dbName   = CMApplication.getInstance().getExternalCachePath() + "user";

    /**
     * The fully qualified class name, used as the Log tag in deleteFavorite's response callback.
     */
    public static final String tag = MetroDatabase.class.getName();

    /**
     * One row of the history or favorite table; both tables come from the same create resource, so
     * one class reads either.
     */
    public static class HistoryRecord
    {

        /**
         * Read from isStationOrRoute: true for a single-station entry (stored as 1), false for a
         * route between two stations (stored as 0).
         */
        public boolean isStation;

        /**
         * Read from isMoreEffectOrLessExchange; meaningful for route entries, and written as 1 or
         * 0 by the route savers.
         */
        public boolean isFastest;

        public String  station0Name;

        public String  station1Name;

        public int     station0Id;

        public int     station1Id;

        public double  station0Latitude;

        public double  station0Longitude;

        public double  station1Latitude;

        public double  station1Longitude;

        public int     metroId;

        /**
         * The row's own id column; the delete helpers use it, and equals ignores it.
         */
        public int     recordId;

        public boolean valid;

        public String  detailId;

        public String  detailName;

        /**
         * Reads columns by name from the cursor's current row, so the caller must have moved the
         * cursor onto a row first. isStation and isFastest are true only for a stored 1; any other
         * value gives false.
         */
        public HistoryRecord(Cursor cursor)
        {
            int index;
            this.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            this.metroId = cursor.getInt(cursor.getColumnIndex("metroId"));
            this.isStation = (cursor.getInt(cursor.getColumnIndex("isStationOrRoute")) == 1 ? true : false);
            this.isFastest = (cursor.getInt(cursor.getColumnIndex("isMoreEffectOrLessExchange")) == 1 ? true : false);
            this.station0Id = cursor.getInt(cursor.getColumnIndex("station0Id"));
            this.station1Id = cursor.getInt(cursor.getColumnIndex("station1Id"));
            this.station0Latitude = cursor.getDouble(cursor.getColumnIndex("station0Latitude"));
            this.station0Longitude = cursor.getDouble(cursor.getColumnIndex("station0Longitude"));
            this.station1Latitude = cursor.getDouble(cursor.getColumnIndex("station1Latitude"));
            this.station1Longitude = cursor.getDouble(cursor.getColumnIndex("station1Longitude"));
            this.station0Name = cursor.getString(cursor.getColumnIndex("station0Name"));
            this.station1Name = cursor.getString(cursor.getColumnIndex("station1Name"));
            // getColumnIndex returns -1 when the result set has no such column, so detailId and
            // detailName stay null for queries that don't select them rather than failing.
            if ((index = cursor.getColumnIndex("detailId")) > -1)
                this.detailId = cursor.getString(index);
            if ((index = cursor.getColumnIndex("detailName")) > -1)
                this.detailName = cursor.getString(index);
        }

        /**
         * A row counts as usable if it has a non-empty detail id or a nonzero first station id.
         * For example, detailId null and station0Id 0 gives false, and the load methods then
         * delete that row.
         */
        public boolean hasDetail()
        {
            return (!TCUtil.isStringEmpty(this.detailId)) || this.station0Id != 0;
        }

        /**
         * Compares every field except recordId, so the same entry read from two different rows (or
         * tables) counts as equal. Doubles are compared with ==, and detailId and detailName match
         * when both are null.
         */
        @Override
        public boolean equals(Object obj)
        {
            boolean equal = false;
            if (obj != null && (obj instanceof HistoryRecord))
            {
                HistoryRecord another = (HistoryRecord) obj;
                equal = this.metroId == another.metroId &&
                        this.isStation == another.isStation &&
                        this.isFastest == another.isFastest &&
                        this.station0Id == another.station0Id &&
                        this.station1Id == another.station1Id &&
                        this.station0Latitude == another.station0Latitude &&
                        this.station0Longitude == another.station0Longitude &&
                        this.station1Latitude == another.station1Latitude &&
                        this.station1Longitude == another.station1Longitude &&
                        this.station0Name.equals(another.station0Name) &&
                        this.station1Name.equals(another.station1Name) &&
                        (this.detailId == null ? another.detailId == null : this.detailId.equals(another.detailId)) &&
                        (this.detailName == null ? another.detailName == null : this.detailName.equals(another.detailName))
                ;
            }
            // super.equals is Object identity, so the same instance is equal to itself even before
            // the field test.
            return super.equals(obj) || equal;
        }
    }

    /**
     * One home or work slot for a metro, as filled in by SettingTable.load.
     */
    public static class SettingRecord
    {

        /**
         * True for the slot stored as 1, false for the slot stored as 0, matching the argument
         * load and save take.
         */
        public boolean isHomeOrWork;

        public int     stationId;

        public double  stationLatitude;

        public double  stationLongitude;

        public String  stationName;

        public int     recordId;
    }

    /**
     * One search entry: either a station id or a free keyword, tied to a metro.
     */
    public static class SearchRecord
    {

        public int     metroId;

        public int     stationId;

        public String  keyword;
    }

    /**
     * Search entries, kept per metro in the multisearchStation table, with a repeated search moved
     * to a new row.
     */
    public static abstract class MultiSearchTable
    {

        /**
         * Creates the table if needed, then runs the clear statement bound with the current metro
         * type as its only argument.
         */
        public static void createTable(Context context)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            database.execSQL(context.getString(R.string.db_multisearch_table_create));

            database.execSQL(context.getString(R.string.db_multisearch_table_clear), new Object[]{AppState.getInstance().getCurrentMetroType()});

            database.close();
        }

        /**
         * Returns a raw list of SearchRecord for the current metro, in the order and count the
         * select resource gives. If there are no rows, the list is empty rather than null.
         */
        public static List loadAll(Context context)
        {
            List records = new ArrayList();

            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            database.execSQL(context.getString(R.string.db_multisearch_table_create));

            String sql = context.getString(R.string.db_multisearch_select_limit_lite);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType())});

            SearchRecord record;
            while (cursor.moveToNext())
            {
                record = new SearchRecord();

                record.metroId = cursor.getInt(cursor.getColumnIndex("metroId"));

                record.stationId = cursor.getInt(cursor.getColumnIndex("stationId"));

                record.keyword = cursor.getString(cursor.getColumnIndex("keyword"));

                records.add(record);
            }

            cursor.close();

            database.close();

            return records;
        }

        public static void save(Context context, int stationId, String keyword)
        {
            // Nothing is written when the station id is 0 and the keyword is null or empty.
            if (0 != stationId || !TextUtils.isEmpty(keyword))
            {
                SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

                database.execSQL(context.getString(R.string.db_multisearch_table_create));

                Cursor cursor = null;

                // A nonzero station id decides the lookup alone; the keyword is only matched when
                // no station is given. For example, stationId 12 with keyword "abc" removes
                // earlier rows for station 12, whatever their keyword.
                if (0 != stationId)
                {
                    cursor = database.rawQuery(context.getString(R.string.db_multisearch_find_station), new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), String.valueOf(stationId)});
                }
                else
                {
                    cursor = database.rawQuery(context.getString(R.string.db_multisearch_find_keyword), new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), keyword});
                }

                // Each earlier matching row is deleted by id before the insert below, so a
                // repeated search ends up as a single, newly inserted row.
                while (cursor.moveToNext())
                {
                    database.execSQL(context.getString(R.string.db_delete_2, "multisearchStation"), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
                }

                cursor.close();

                // The stored row keeps both values as passed, including a 0 station id or a null
                // keyword.
                ContentValues values = new ContentValues();
                values.put("metroId", AppState.getInstance().getCurrentMetroType());
                values.put("stationId", stationId);
                values.put("keyword", keyword);

                database.insert("multisearchStation", null, values);

                database.close();
            }
        }
    }

    /**
     * Home and work slots per metro, stored in the setting table.
     */
    public static abstract class SettingTable
    {

        /**
         * Returns null when no row matches the current metro and slot. If several rows match, only
         * the first row the query returns is read.
         */
        public static SettingRecord load(Context context, boolean isHomeOrWork)
        {
            SettingRecord record = null;

            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            database.execSQL(context.getString(R.string.db_setting_table_create));

            String sql = context.getString(R.string.db_setting_select_by_metro);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), (isHomeOrWork ? "1" : "0")});

            // moveToFirst on an empty cursor leaves it after the last row, so the isAfterLast
            // check is how the empty case is detected.
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                record = new SettingRecord();

                record.recordId = cursor.getInt(cursor.getColumnIndex("id"));

                record.isHomeOrWork = isHomeOrWork;

                record.stationId = cursor.getInt(cursor.getColumnIndex("stationId"));

                record.stationLatitude = cursor.getDouble(cursor.getColumnIndex("stationLatitude"));

                record.stationLongitude = cursor.getDouble(cursor.getColumnIndex("stationLongitude"));

                record.stationName = cursor.getString(cursor.getColumnIndex("stationName"));
            }

            cursor.close();

            database.close();

            return record;
        }

        /**
         * Deletes a single setting row by its id, as read into SettingRecord.recordId.
         */
        public static void delete(Context context, int recordId)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            database.execSQL(context.getString(R.string.db_setting_table_create));

            database.execSQL(context.getString(R.string.db_delete_2, "setting"), new Object[]{recordId});

            database.close();
        }

        /**
         * Always inserts a new row. It does not remove an existing row for the same metro and
         * slot, so delete has to be called first if the slot should hold only one row.
         */
        public static void save(Context context, boolean isHomeOrWork, int stationId, double stationLatitude, double stationLongitude, String stationName)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            database.execSQL(context.getString(R.string.db_setting_table_create));

            ContentValues values = new ContentValues();
            values.put("metroId", AppState.getInstance().getCurrentMetroType());
            values.put("isHomeOrWork", (isHomeOrWork ? 1 : 0));
            values.put("stationId", stationId);
            values.put("stationLatitude", stationLatitude);
            values.put("stationLongitude", stationLongitude);
            values.put("stationName", stationName);

            database.insert("setting", null, values);

            database.close();
        }
    }

    /**
     * History and favorite entries. Both tables come from the same create resource, which takes
     * the table name as its format argument.
     */
    public static abstract class HistoryTable
    {

        public static void deleteHistoryById(Context context, int recordId)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            final String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            database.execSQL(context.getString(R.string.db_delete_2, tableName), new Object[]{recordId});

            database.close();
        }

        /**
         * Deletes every history row of the given metro, not only the current one. The id is an
         * int, so it can be appended to the SQL directly.
         */
        public static void deleteHistoryByMetro(Context context, int metroId)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            database.execSQL("DELETE FROM " + tableName + " WHERE metroId = " + metroId);

            database.close();
        }

        /**
         * isFavorite picks which table is read and cleaned. Both tables are created first, so the
         * select works on a fresh database whichever table it targets.
         */
        public static ArrayList loadHistory(Context context, boolean isFavorite)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            database.execSQL(context.getString(R.string.db_history_table_create, "favorite"));

            String sql = context.getString(R.string.db_history_select_limit, (isFavorite ? "favorite" : "history"));

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType())});

            HistoryRecord itemBean = null;

            ArrayList list = new ArrayList();

            StringBuilder sbDelete = new StringBuilder();

            // Records without any station or detail are collected for deletion
            while (cursor.moveToNext())
            {
                itemBean = new HistoryRecord(cursor);

                if (itemBean.hasDetail())
                    list.add(itemBean);
                else
                    sbDelete.append(itemBean.recordId + ",");
            }

            cursor.close();

            if (sbDelete.length() > 0)
            {
                // The deleted ids become placeholders. For example, "3,7," is trimmed to "3,7" and
                // becomes "?,?", while split(",") on the untrimmed "3,7," gives ["3","7"], because
                // Java drops trailing empty strings. The placeholder count and the argument count
                // therefore match.
                sql = context.getString(R.string.db_history_delete, (isFavorite ? "favorite" : tableName), sbDelete.substring(0, sbDelete.length() - 1).replaceAll("[^,]+", "?"));

                database.execSQL(sql, sbDelete.toString().split(","));
            }

            database.close();

            return list;
        }

        /**
         * Does the same as loadHistory but with db_favorite_select_limit, and the flag reads the
         * other way: true selects and cleans the history table, false the favorite table.
         */
        public static ArrayList loadFavorite(Context context, boolean isHistory)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            database.execSQL(context.getString(R.string.db_history_table_create, "favorite"));

            String sql = context.getString(R.string.db_favorite_select_limit, (isHistory ? tableName : "favorite"));

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType())});

            HistoryRecord itemBean = null;

            ArrayList<HistoryRecord> list = new ArrayList();

            StringBuilder sbDelete = new StringBuilder();

            while (cursor.moveToNext())
            {
                itemBean = new HistoryRecord(cursor);

                if (itemBean.hasDetail())
                    list.add(itemBean);
                else
                    sbDelete.append(itemBean.recordId + ",");
            }

            cursor.close();

            if (sbDelete.length() > 0)
            {
                sql = context.getString(R.string.db_history_delete, (isHistory ? tableName : "favorite"), sbDelete.substring(0, sbDelete.length() - 1).replaceAll("[^,]+", "?"));

                database.execSQL(sql, sbDelete.toString().split(","));
            }

            database.close();

            return list;
        }

        /**
         * Reads the favorite table through loadFavorite's favorite select.
         */
        public static ArrayList loadAllFavorite(Context context)
        {
            return loadFavorite(context, false);
        }

        /**
         * Reads the history table, also through the favorite select resource, not the history one.
         */
        public static ArrayList loadAllHistory(Context context)
        {
            return loadFavorite(context, true);
        }

        /**
         * Returns the id of the first favorite route for the current metro that matches the mode,
         * both station ids and both names, or 0 when there is none. Names go through
         * getString4Save, as they do when saved, so they match the stored form.
         */
        public static int findFavoriteId(Context context, boolean isFastest, int s0Id, int s1Id, String s0Name, String s1Name)
        {
            int recordId = 0;

            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "favorite";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            String sql = context.getString(R.string.db_history_find, tableName);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), (isFastest ? "1" : "0"), String.valueOf(s0Id), String.valueOf(s1Id),
                    TCUtil.getString4Save(s0Name), TCUtil.getString4Save(s1Name)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                recordId = cursor.getInt(cursor.getColumnIndex("id"));

            cursor.close();

            database.close();

            return recordId;
        }

        /**
         * Station version of findFavoriteId: matches the current metro, the station id and the
         * saved form of the name, and returns 0 when nothing matches.
         */
        public static int findFavoriteIdByStation(Context context, String s0Name, int s0Id)
        {
            int recordId = 0;

            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "favorite";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            String sql = context.getString(R.string.db_history_find_station, tableName);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), String.valueOf(s0Id), TCUtil.getString4Save(s0Name)});

            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                recordId = cursor.getInt(cursor.getColumnIndex("id"));

            cursor.close();

            database.close();

            return recordId;
        }

        /**
         * Records a route in history. Earlier rows for the same metro, mode, stations and names
         * are deleted first, so each route appears once, as its newest row.
         */
        public static void saveHistoryRoute(Context context, boolean isFastest, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude,
                double station1Longitude, String station0Name, String station1Name)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            String sql = context.getString(R.string.db_history_find, tableName);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), (isFastest ? "1" : "0"), String.valueOf(station0Id), String.valueOf(station1Id),
                    TCUtil.getString4Save(station0Name), TCUtil.getString4Save(station1Name)});

            while (cursor.moveToNext())
            {
                database.execSQL(context.getString(R.string.db_delete_2, tableName), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
            }

            cursor.close();

            ContentValues values = new ContentValues();
            // 0 marks a route entry; the station savers store 1 in this column.
            values.put("isStationOrRoute", 0);
            values.put("isMoreEffectOrLessExchange", (isFastest ? 1 : 0));
            values.put("metroId", AppState.getInstance().getCurrentMetroType());
            values.put("station0Id", station0Id);
            values.put("station1Id", station1Id);
            values.put("station0Latitude", station0Latitude);
            values.put("station0Longitude", station0Longitude);
            values.put("station1Latitude", station1Latitude);
            values.put("station1Longitude", station1Longitude);
            values.put("station0Name", TCUtil.getString4Save(station0Name));
            values.put("station1Name", TCUtil.getString4Save(station1Name));

            database.insert(tableName, null, values);

            database.close();
        }

        /**
         * Records a station known only by id: no name and 0.0 coordinates. Lookups still key on
         * the saved form of a null name.
         */
        public static void addHistoryStation(Context context, int stationId)
        {
            saveHistoryStation(context, null, stationId, 0.0D, 0.0D);
        }

        /**
         * Same delete-then-insert pattern as saveHistoryRoute, keyed on metro, station id and
         * name. Only the station0 columns are filled.
         */
        public static void saveHistoryStation(Context context, String stationName, int stationId, double latitude, double longitude)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "history";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            String sql = context.getString(R.string.db_history_find_station, tableName);

            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(AppState.getInstance().getCurrentMetroType()), String.valueOf(stationId), TCUtil.getString4Save(stationName)});

            while (cursor.moveToNext())
            {
                database.execSQL(context.getString(R.string.db_delete_2, tableName), new Object[]{cursor.getInt(cursor.getColumnIndex("id"))});
            }

            cursor.close();

            ContentValues values = new ContentValues();
            values.put("isStationOrRoute", 1);
            values.put("metroId", AppState.getInstance().getCurrentMetroType());
            values.put("station0Id", stationId);
            values.put("station0Latitude", latitude);
            values.put("station0Longitude", longitude);
            values.put("station0Name", TCUtil.getString4Save(stationName));

            database.insert(tableName, null, values);

            database.close();
        }

        /**
         * Removes a favorite station of the current metro by id with a null name. With no detail
         * id, this takes deleteFavorite's local station branch.
         */
        public static void removeFavoriteStation(Context context, int stationId)
        {
            deleteFavorite(context, AppState.getInstance().getCurrentMetroType(), true, false, stationId, 0, null, null, null);
        }

        /**
         * A null or empty detail id deletes the local row by its station or route fields.
         * Otherwise the row is deleted by metro and detail id, and the server is asked to delete
         * the same item.
         */
        public static void deleteFavorite(Context context, int metroId, boolean isStation, boolean isFastest, int station0Id, int station1Id, String station0Name, String station1Name, String detailId)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "favorite";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            if (TextUtils.isEmpty(detailId))
            {
                if (isStation)
                    database.execSQL(context.getString(R.string.db_favorite_delete_station), new Object[]{metroId, station0Id, TCUtil.getString4Save(station0Name)});
                else
                    database.execSQL(context.getString(R.string.db_favorite_delete_route), new Object[]{metroId, (isFastest ? 1 : 0), station0Id, station1Id,
                            TCUtil.getString4Save(station0Name),
                            TCUtil.getString4Save(station1Name)});
            }
            else
            {
                database.execSQL(context.getString(R.string.db_favorite_delete), new Object[]{metroId, detailId});

                // Also remove the favorite on the server
                Map<String, Object> map = new TreeMap<String, Object>();
                map.put("appid", "YOUR_APP_ID");
                map.put("noncestr", AppUtils.randomString());
                map.put("uid", null);
                map.put("action", "del");
                map.put("pid", detailId);
                map.put("ptype", "pengyou");
                map.put("sign", AppUtils.buildSignedQuery(map));

                // The request runs asynchronously. The local row is already deleted and the
                // database closes without waiting, so a failed request does not restore it. The
                // response is only logged, and a failure is ignored.
                ApiClient.getInstance().request(map).enqueue(new Callback()
                {
                    @Override
                    public void onResponse(Call call, Response response)
                    {
                        JsonObject json = (JsonObject) response.body();
                        Log.d(MetroDatabase.getTag(), "CMApi.saveFav = " + (json == null ? null : json.getAsJsonPrimitive("errcode")));
                    }

                    @Override
                    public void onFailure(Call call, Throwable t)
                    {
                    }
                });
            }

            database.close();
        }

        /**
         * Passes the record's own metroId, so it can delete a favorite of a metro other than the
         * current one. A record with a detailId also triggers the server request.
         */
        public static void removeFavoriteRecord(Context context, HistoryRecord detailBean)
        {
            deleteFavorite(context, detailBean.metroId, detailBean.isStation, detailBean.isFastest, detailBean.station0Id, detailBean.station1Id, detailBean.station0Name, detailBean.station1Name,
                    detailBean.detailId);
        }

        /**
         * Route version of removeFavoriteStation for the current metro, with no detail id.
         */
        public static void removeFavoriteRoute(Context context, boolean isFastest, int station0Id, int station1Id, String station0Name, String station1Name)
        {
            deleteFavorite(context, AppState.getInstance().getCurrentMetroType(), false, isFastest, station0Id, station1Id, station0Name, station1Name, null);
        }

        /**
         * Inserts a favorite route without removing an existing match, unlike saveHistoryRoute.
         * findFavoriteId can check for one first. The analytics event is logged after the database
         * is closed.
         */
        public static void saveFavoriteRoute(Context context, boolean isFastest, int station0Id, int station1Id, double station0Latitude, double station0Longitude, double station1Latitude,
                double station1Longitude, String station0Name, String station1Name)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "favorite";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            ContentValues values = new ContentValues();
            values.put("isStationOrRoute", 0);
            values.put("isMoreEffectOrLessExchange", (isFastest ? 1 : 0));
            values.put("metroId", AppState.getInstance().getCurrentMetroType());
            values.put("station0Id", station0Id);
            values.put("station1Id", station1Id);
            values.put("station0Latitude", station0Latitude);
            values.put("station0Longitude", station0Longitude);
            values.put("station1Latitude", station1Latitude);
            values.put("station1Longitude", station1Longitude);
            values.put("station0Name", TCUtil.getString4Save(station0Name));
            values.put("station1Name", TCUtil.getString4Save(station1Name));

            database.insert(tableName, null, values);

            database.close();

            Analytics.logEvent(context, "全局", "收藏", "线路", null);

        }

        /**
         * Favorite counterpart of addHistoryStation: no name and 0.0 coordinates.
         */
        public static void addFavoriteStation(Context context, int stationId)
        {
            saveFavoriteStation(context, null, stationId, 0.0D, 0.0D);
        }

        /**
         * Inserts a favorite station row with isStationOrRoute 1, without removing any existing
         * match, then logs an analytics event.
         */
        public static void saveFavoriteStation(Context context, String stationName, int stationId, double latitude, double longitude)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            String tableName = "favorite";

            database.execSQL(context.getString(R.string.db_history_table_create, tableName));

            ContentValues values = new ContentValues();
            values.put("isStationOrRoute", 1);
            values.put("metroId", AppState.getInstance().getCurrentMetroType());
            values.put("station0Id", stationId);
            values.put("station0Latitude", latitude);
            values.put("station0Longitude", longitude);
            values.put("station0Name", TCUtil.getString4Save(stationName));

            database.insert(tableName, null, values);

            database.close();

            Analytics.logEvent(context, "全局", "收藏", "站点", null);

        }

        public static void migrateTables(Context context)
        {
            SQLiteDatabase database = context.openOrCreateDatabase(MetroDatabase.dbName, Context.MODE_PRIVATE, null);

            // favorite is created before the check, so the copy from favorite below always finds
            // the table.
            database.execSQL(context.getString(R.string.db_history_table_create, "favorite"));

            String tableName = "history";

            String sql = String.format("PRAGMA table_info([%1$s])", tableName);

            Cursor cursor = database.rawQuery(sql, null);

            List fields = new ArrayList();

            while (cursor.moveToNext())
            {
                fields.add(cursor.getString(cursor.getColumnIndex("name")));
            }

            cursor.close();

            // Old schema: copy history and favorite into freshly created tables with the current columns
            if (fields.contains("station0Category"))
            {
                // temp is created with the current schema, so its column list is exactly what each
                // new table needs.
                tableName = "temp";

                database.execSQL(context.getString(R.string.db_history_table_create, tableName));

                sql = String.format("PRAGMA table_info([%1$s])", tableName);

                cursor = database.rawQuery(sql, null);

                fields.clear();

                while (cursor.moveToNext())
                {
                    fields.add(cursor.getString(cursor.getColumnIndex("name")));
                }

                cursor.close();

                // List.toString gives "[a, b, c]", and the substring strips the brackets. detailId
                // and detailName become '' literals, so the old tables supply empty text for those
                // columns. For example, "[id, detailId, metroId]" becomes "id, '', metroId".
                String list = fields.toString();

                list = list.substring(1, list.length() - 1).replace("detailId", "''").replace("detailName", "''");

                // The insert lists no target columns, so the selected values fill temp's columns
                // in their declared order. This is why the select list is built from temp's own
                // columns.
                database.execSQL(String.format("INSERT INTO temp SELECT %1$s FROM %2$s", list, "history"));

                database.execSQL(String.format("DROP TABLE %1$s", "history"));

                database.execSQL(String.format("ALTER TABLE temp RENAME TO %1$s", "history"));

                // tableName is still "temp", so this recreates an empty temp table for the
                // favorite copy after the first temp was renamed to history.
                database.execSQL(context.getString(R.string.db_history_table_create, tableName));

                database.execSQL(String.format("INSERT INTO temp SELECT %1$s FROM %2$s", list, "favorite"));

                database.execSQL(String.format("DROP TABLE %1$s", "favorite"));

                database.execSQL(String.format("ALTER TABLE temp RENAME TO %1$s", "favorite"));
            }

            database.close();
        }
    }

    /**
     * Returns tag, the class-name log tag.
     */
    public static String getTag()
    {
        return tag;
    }
}
