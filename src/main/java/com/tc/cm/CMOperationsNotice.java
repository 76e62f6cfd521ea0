package com.tc.cm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.net.TCNetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the operations notices for one metro at a time and mirrors them in the local user
 * database. The operationsNotice table has one row per notice. The operationsNoticeInfo table has
 * one status row per metro, holding the server "modified" value and lastReadId. initContext must
 * run before any other call because every database access goes through the stored context.
 */
public class CMOperationsNotice {
    public static class OperationsNoticeData {
        public int id;
        public int metroId;
        public String title;
        public String content;
        public boolean isImportant;
        public int priority;
        public String publishedDate;
        public int activeBefore;
        public int importantFrom;
        public int importantTo;

        public String action, thumbUrl;

        /**
         * Only an isImportant value of 1 counts as true, so 2 or -1 give false. activeBefore,
         * importantFrom and importantTo are compared with epoch seconds, and 0 means unset.
         */
        public OperationsNoticeData(int id, int metroId, String title, String content, int isImportant, int priority,
                                    String publishedDate, int activeBefore, int importantFrom, int importantTo,
                                    String action, String thumbUrl) {
            this.id = id;
            this.metroId = metroId;
            this.title = title;
            this.content = content;
            this.isImportant = 1 == isImportant;
            this.priority = priority;
            this.publishedDate = publishedDate;
            this.activeBefore = activeBefore;
            this.importantFrom = importantFrom;
            this.importantTo = importantTo;
            this.action = action;
            this.thumbUrl = thumbUrl;
        }

        /**
         * Two notices are equal when their ids match, whatever the other fields hold. getMore
         * relies on this through contains() to skip notices it already has.
         */
        @Override
        public boolean equals(Object o) {
            if (null != o && o instanceof OperationsNoticeData) {
                return ((OperationsNoticeData) o).id == id;
            } else {
                return super.equals(o);
            }
        }
    }

    public ArrayList<OperationsNoticeData> operationsNoticeDatas;
    public int unReadCount;
    private Context context;
    private boolean isUpdating;
    private AsyncTask<Integer, Void, Boolean> refreshAsyncTask;
    // 当前 metroId，release 时清零
    private int currentMetroId = 0;
    // 列表中最后一条广播的 ID，用于加载更多
    private int currentMessageId;
    private ArrayList<TCStatusListener> tcStatusListeners;
    private static CMOperationsNotice cmOperationsNotice;
    private static final String OPERATIONS_NOTICE_TABLE_NAME = "operationsNotice";
    private static final String OPERATIONS_NOTICE_INFO_TABLE_NAME = "operationsNoticeInfo";
    private static final String SQLITE_SELECT = "SELECT * FROM %1$s WHERE metroId = %2$d";

    /**
     * The instance is created lazily without synchronization, so the first call is expected from a
     * single thread.
     */
    public static CMOperationsNotice getInstance() {
        if (null == cmOperationsNotice) {
            cmOperationsNotice = new CMOperationsNotice();
        }

        return cmOperationsNotice;
    }

    public void initContext(Context context) {
        this.context = context;
        operationsNoticeDatas = new ArrayList<OperationsNoticeData>();
    }

    /**
     * Changing the metro cancels a running refresh or getMore, so onPostExecute and its listeners
     * do not run for the old metro. It then reloads the list from the database. Passing the
     * current id again does nothing.
     */
    public void setCurrentMetroId(int metroId) {
        if (currentMetroId != metroId) {
            currentMetroId = metroId;

            if (isUpdating) {
                refreshAsyncTask.cancel(true);
                isUpdating = false;
            }
            // 当 MetroId 变化时，从 DB 重新加载数据
            initBroadcastFromDB();
        }
    }

    /**
     * Rebuilds operationsNoticeDatas from the stored rows of the current metro. Expired notices
     * are dropped from both the list and the table, and unReadCount is recounted against the
     * stored lastReadId. Important notices come first in ascending priority, followed by the rest
     * in descending id order.
     */
    private void initBroadcastFromDB() {
        ArrayList<OperationsNoticeData> tempOperationsNoticeDatas = new ArrayList<OperationsNoticeData>();

        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

        // 清除掉 broadcast 表
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS broadcast");

        // 创建广播表
        sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));

        Cursor cursor = sqLiteDatabase.rawQuery(
                String.format(SQLITE_SELECT, OPERATIONS_NOTICE_TABLE_NAME, currentMetroId),
                null
        );
        while (cursor.moveToNext()) {
            OperationsNoticeData broadcastData = new OperationsNoticeData(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("metroId")),
                    cursor.getString(cursor.getColumnIndex("title")),
                    cursor.getString(cursor.getColumnIndex("content")),
                    cursor.getInt(cursor.getColumnIndex("isImportant")),
                    cursor.getInt(cursor.getColumnIndex("priority")),
                    cursor.getString(cursor.getColumnIndex("publishedDate")),
                    cursor.getInt(cursor.getColumnIndex("activeBefore")),
                    cursor.getInt(cursor.getColumnIndex("importantFrom")),
                    cursor.getInt(cursor.getColumnIndex("importantTo")),
                    cursor.getString(cursor.getColumnIndex("action")),
                    cursor.getString(cursor.getColumnIndex("thumbUrl"))
            );
            tempOperationsNoticeDatas.add(broadcastData);
        }
        cursor.close();

        unReadCount = 0;
        // With no stored notices the status row for this metro is deleted as well. The next
        // refresh then sends modified 0, and lastReadId starts again at 0.
        if (tempOperationsNoticeDatas.isEmpty()) {
            // 创建广播信息状态表
            sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));

            sqLiteDatabase.execSQL(
                    "DELETE FROM " + OPERATIONS_NOTICE_INFO_TABLE_NAME + " WHERE metroId = " + currentMetroId
            );

            sqLiteDatabase.close();
            currentMessageId = 0;
            operationsNoticeDatas.clear();
        } else {
            // currentMessageId is taken from the last row in query order, before expired rows are
            // removed and before any sorting.
            currentMessageId = tempOperationsNoticeDatas.get(tempOperationsNoticeDatas.size() - 1).id;

            // 获取当前浏览到 broadcast 的 id
            int lastReadId = getLastReadId(sqLiteDatabase);

            ArrayList<OperationsNoticeData> importantOperationsNoticeDatas = new ArrayList<OperationsNoticeData>();

            Iterator<OperationsNoticeData> iterator = tempOperationsNoticeDatas.iterator();
            while (iterator.hasNext()) {
                OperationsNoticeData operationsNoticeData = iterator.next();
                // activeBefore is a deadline in epoch seconds, and 0 means the notice never
                // expires. For example, activeBefore 1000 with the clock at 1001 seconds deletes
                // the row. Expired notices are never counted as unread.
                if (!(0 == operationsNoticeData.activeBefore)) {
                    if (System.currentTimeMillis() / 1000 > operationsNoticeData.activeBefore) {
                        // 广播过期，移除，同时在 DB 中移除
                        iterator.remove();
                        sqLiteDatabase.execSQL(context.getString(R.string.tc_db_delete_item_by_id, OPERATIONS_NOTICE_TABLE_NAME), new Object[]{operationsNoticeData.id});
                        continue;
                    } else if (operationsNoticeData.id > lastReadId) {
                        unReadCount++;
                    }
                } else if (operationsNoticeData.id > lastReadId) {
                    unReadCount++;
                }

                // The time window replaces the stored flag only when both ends are non-zero. Both
                // bounds are exclusive, so at exactly importantFrom or importantTo the notice is
                // not important.
                if (0 == operationsNoticeData.importantFrom || 0 == operationsNoticeData.importantTo) {
                    // 默认广播重要型由接口返回的数据决定
                } else {
                    // importantFrom 和 importantTo 都设置时，按当前时间是否在其间判断重要型
                    operationsNoticeData.isImportant =
                            System.currentTimeMillis() / 1000 > operationsNoticeData.importantFrom
                                    && System.currentTimeMillis() / 1000 < operationsNoticeData.importantTo;
                }

                // Removing through the iterator keeps each notice in exactly one of the two lists,
                // so none appears twice after they are joined.
                if (operationsNoticeData.isImportant) {
                    // 重要型广播单独放到一个列表里再排序
                    importantOperationsNoticeDatas.add(operationsNoticeData);
                    iterator.remove();
                }
            }

            // The database is closed here because the sorts below work only on memory.
            sqLiteDatabase.close();

            // 重要型广播先展示
            Collections.sort(importantOperationsNoticeDatas, new Comparator<OperationsNoticeData>() {
                @Override
                public int compare(OperationsNoticeData lhs, OperationsNoticeData rhs) {
                    // Lower priority values come first. Collections.sort is stable, so equal
                    // priorities keep their query order.
                    if (lhs.priority > rhs.priority) {
                        return 1;
                    } else if (lhs.priority < rhs.priority) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });

            // ID越大越在前面 降序排序
            Collections.sort(tempOperationsNoticeDatas, new Comparator<OperationsNoticeData>() {
                @Override
                public int compare(OperationsNoticeData lhs, OperationsNoticeData rhs) {
                    // Ids are compared directly rather than subtracted, so widely spaced ids
                    // cannot overflow the result.
                    if (lhs.id > rhs.id) {
                        return -1;
                    } else if (lhs.id < rhs.id) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            // The list is filled in place rather than replaced, so anyone holding this list
            // reference sees the new contents.
            operationsNoticeDatas.clear();
            operationsNoticeDatas.addAll(importantOperationsNoticeDatas);
            operationsNoticeDatas.addAll(tempOperationsNoticeDatas);
        }
    }

    /**
     * Cancels any running task, drops all listeners and resets the metro to 0. The next
     * setCurrentMetroId with a non-zero id therefore reloads from the database. The context and
     * the stored rows are kept.
     */
    public void release() {
        if (null != refreshAsyncTask) {
            refreshAsyncTask.cancel(true);
        }
        operationsNoticeDatas.clear();
        if (null != tcStatusListeners) {
            tcStatusListeners.clear();
        }
        currentMessageId = 0;
        isUpdating = false;
        currentMetroId = 0;
    }

    /**
     * A non-null listener stays registered until unregistRefreshListener or release, so it also
     * hears later refreshes. If a refresh is already running, its result reaches the new listener
     * too. If getMore is running, nothing starts and the listener waits for the next refresh.
     */
    public void refresh(final TCStatusListener tcStatusListener) {
        if (null == tcStatusListeners) {
            tcStatusListeners = new ArrayList<TCStatusListener>();
        }
        if (null != tcStatusListener) {
            tcStatusListeners.add(tcStatusListener);
        }

        if (!isUpdating) {
            isUpdating = true;

            refreshAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... integers) {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // The two integers are the metro id and the stored modified value, in the
                    // order passed to executeOnExecutor below.
                    parameters.put("action", 1);
                    parameters.put("cityId", integers[0]);
                    parameters.put("modified", integers[1]);
                    String response = TCNetUtil.httpGet2String("https://api.transit-notices.example/restsvcs/infobox",
                            parameters, false);

                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int modified = jsonObject.getInt("modified");
                            JSONArray jsonArray = jsonObject.getJSONArray("messages");
                            // An empty messages array leaves the table, the status row and the
                            // list untouched but still reports success. A non-empty array replaces
                            // every stored notice of this metro.
                            if (jsonArray.length() > 0) {
                                SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

                                // 创建广播表
                                sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));

                                // 清除当前 metro 的所有数据
                                sqLiteDatabase.execSQL("DELETE FROM " + OPERATIONS_NOTICE_TABLE_NAME + " WHERE metroId = " + currentMetroId);

                                // 创建广播信息状态表
                                sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));

                                Cursor cursor = sqLiteDatabase.rawQuery(
                                        "SELECT * FROM " + OPERATIONS_NOTICE_INFO_TABLE_NAME + " WHERE metroId = " + currentMetroId,
                                        null
                                );
                                // An existing status row is only updated, so lastReadId survives a
                                // refresh. Otherwise a new row is inserted with lastReadId 0.
                                cursor.moveToFirst();
                                if (!cursor.isAfterLast()) {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("modified", modified);
                                    // last read id 不清空
                                    sqLiteDatabase.update(
                                            OPERATIONS_NOTICE_INFO_TABLE_NAME,
                                            contentValues,
                                            "metroId=?",
                                            new String[]{String.valueOf(currentMetroId)}
                                    );
                                } else {
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("metroId", currentMetroId);
                                    contentValues.put("modified", modified);
                                    contentValues.put("lastReadId", 0);
                                    sqLiteDatabase.insert(OPERATIONS_NOTICE_INFO_TABLE_NAME, null, contentValues);
                                }
                                cursor.close();

                                // The shared list is cleared and refilled on the background thread
                                // in server order. No expiry filtering or importance sorting
                                // happens here; those apply only when loading from the database.
                                operationsNoticeDatas.clear();
                                unReadCount = 0;
                                int lastReadId = getLastReadId(sqLiteDatabase);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    OperationsNoticeData operationsNoticeData = new OperationsNoticeData(
                                            jsonObject.getInt("id"),
                                            jsonObject.getInt("cityId"),
                                            jsonObject.getString("title"),
                                            jsonObject.getString("content"),
                                            jsonObject.getInt("important"),
                                            jsonObject.getInt("priority"),
                                            jsonObject.getString("published"),
                                            jsonObject.getInt("activeBefore"),
                                            jsonObject.getInt("importantFrom"),
                                            jsonObject.getInt("importantTo"),
                                            jsonObject.getString("action"),
                                            jsonObject.getString("thumbUrl")
                                    );
                                    operationsNoticeDatas.add(operationsNoticeData);
                                    saveData2DB(sqLiteDatabase, operationsNoticeData);

                                    if (operationsNoticeData.id > lastReadId) {
                                        unReadCount++;
                                    }
                                }
                                // The id of the last notice returned becomes the paging point that
                                // getMore sends.
                                currentMessageId = operationsNoticeDatas.get(operationsNoticeDatas.size() - 1).id;

                                sqLiteDatabase.close();
                            }

                            // True only means the response parsed. An empty response or a
                            // JSONException gives false.
                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    isUpdating = false;

                    if (null != tcStatusListeners) {
                        for (TCStatusListener listener : tcStatusListeners) {
                            listener.onTCStatus(aBoolean, null);
                        }
                    }
                }
            };

            refreshAsyncTask.executeOnExecutor(
                    TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,
                    new Integer[]{currentMetroId, getModified()}
            );
        }
    }

    /**
     * Loads the page after currentMessageId. Unlike refresh, the listener is not kept and is told
     * only about this call. While another task is running nothing starts and the listener is not
     * called.
     */
    public void getMore(final TCStatusListener tcStatusListener) {
        if (!isUpdating) {
            isUpdating = true;

            refreshAsyncTask = new AsyncTask<Integer, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Integer... integers) {
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    parameters.put("action", 2);
                    parameters.put("cityId", integers[0]);
                    parameters.put("currentMessageId", integers[1]);
                    String response = TCNetUtil.httpGet2String("https://api.transit-notices.example/restsvcs/infobox",
                            parameters, false);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.getJSONArray("messages");
                            // Notices already in the list are skipped by id, so overlapping pages
                            // add no duplicate rows and no extra unread counts. New notices are
                            // appended at the end without sorting.
                            if (jsonArray.length() > 0) {
                                SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

                                // 创建广播表
                                sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));

                                int lastReadId = getLastReadId(sqLiteDatabase);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    OperationsNoticeData operationsNoticeData = new OperationsNoticeData(
                                            jsonObject.getInt("id"),
                                            jsonObject.getInt("cityId"),
                                            jsonObject.getString("title"),
                                            jsonObject.getString("content"),
                                            jsonObject.getInt("important"),
                                            jsonObject.getInt("priority"),
                                            jsonObject.getString("published"),
                                            jsonObject.getInt("activeBefore"),
                                            jsonObject.getInt("importantFrom"),
                                            jsonObject.getInt("importantTo"),
                                            jsonObject.getString("action"),
                                            jsonObject.getString("thumbUrl")
                                    );
                                    if (!operationsNoticeDatas.contains(operationsNoticeData)) {
                                        operationsNoticeDatas.add(operationsNoticeData);
                                        saveData2DB(sqLiteDatabase, operationsNoticeData);

                                        if (operationsNoticeData.id > lastReadId) {
                                            unReadCount++;
                                        }
                                    }
                                }
                                // After appending, this is the last new notice. If the whole page
                                // was duplicates, the previous last notice is used again.
                                currentMessageId = operationsNoticeDatas.get(operationsNoticeDatas.size() - 1).id;
                                sqLiteDatabase.close();
                            }

                            return true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    isUpdating = false;
                    if (null != tcStatusListener) {
                        tcStatusListener.onTCStatus(aBoolean, null);
                    }
                }
            };
            // currentMessageId is read here on the calling thread, so the request asks for the
            // page after the last notice known at call time.
            refreshAsyncTask.executeOnExecutor(
                    TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,
                    new Integer[]{currentMetroId, currentMessageId}
            );
        }
    }

    /**
     * Returns the stored modified value for the current metro, or 0 when no status row exists yet.
     * It creates the status table if needed and opens and closes its own database handle.
     */
    private int getModified() {
        int modified = 0;
        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

        sqLiteDatabase.execSQL(context.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));

        Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT, OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            // 若当前 DB 中已有该 metro 对应的广播信息，返回 modified
            modified = cursor.getInt(cursor.getColumnIndex("modified"));
            cursor.close();
            sqLiteDatabase.close();
        } else {
            cursor.close();
            sqLiteDatabase.close();
        }
        return modified;
    }

    /**
     * Uses the caller's open database and leaves it open. It returns 0 when the metro has no
     * status row, which makes every notice count as unread.
     */
    private int getLastReadId(SQLiteDatabase sqLiteDatabase) {
        int lastReadId = 0;

        Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT, OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            // 若当前 DB 中已有该 metro 对应的广播信息，返回 lastReadId
            lastReadId = cursor.getInt(cursor.getColumnIndex("lastReadId"));
            cursor.close();
        } else {
            cursor.close();
        }
        return lastReadId;
    }

    /**
     * Marks everything read by storing the highest id in the list as lastReadId, or 0 for an empty
     * list. Only an existing status row is updated. Without one nothing is written, but
     * unReadCount still drops to 0 in memory.
     */
    public void setAllRead() {
        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);

        Cursor cursor = sqLiteDatabase.rawQuery(String.format(SQLITE_SELECT, OPERATIONS_NOTICE_INFO_TABLE_NAME, currentMetroId), null);
        cursor.moveToFirst();

        int maxId = 0;
        for (OperationsNoticeData data : operationsNoticeDatas) {
            if (data.id > maxId) {
                maxId = data.id;
            }
        }

        if (!cursor.isAfterLast()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("lastReadId", maxId);
            sqLiteDatabase.update(
                    OPERATIONS_NOTICE_INFO_TABLE_NAME,
                    contentValues,
                    "metroId=?",
                    new String[]{String.valueOf(currentMetroId)}
            );
        }

        unReadCount = 0;

        cursor.close();
        sqLiteDatabase.close();
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public void unregistRefreshListener(TCStatusListener tcStatusListener) {
        if (null != tcStatusListeners) {
            tcStatusListeners.remove(tcStatusListener);
        }
    }

    /**
     * Uses a plain insert. SQLiteDatabase.insert returns -1 instead of throwing when a row
     * conflicts.
     */
    private void saveData2DB(SQLiteDatabase sqLiteDatabase, OperationsNoticeData operationsNoticeData) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", operationsNoticeData.id);
        contentValues.put("metroId", operationsNoticeData.metroId);
        contentValues.put("title", operationsNoticeData.title);
        contentValues.put("content", operationsNoticeData.content);
        contentValues.put("isImportant", operationsNoticeData.isImportant ? 1 : 0);
        contentValues.put("priority", operationsNoticeData.priority);
        contentValues.put("publishedDate", operationsNoticeData.publishedDate);
        contentValues.put("activeBefore", operationsNoticeData.activeBefore);
        contentValues.put("importantFrom", operationsNoticeData.importantFrom);
        contentValues.put("importantTo", operationsNoticeData.importantTo);
        contentValues.put("action", operationsNoticeData.action);
        contentValues.put("thumbUrl", operationsNoticeData.thumbUrl);

        sqLiteDatabase.insert(OPERATIONS_NOTICE_TABLE_NAME, null, contentValues);
    }

    /**
     * Linear search that returns null when no notice in memory has this id.
     */
    public OperationsNoticeData getOperationsNoticeDataById(int id) {
        OperationsNoticeData operationsNoticeData = null;
        for (Iterator<OperationsNoticeData> it = operationsNoticeDatas.iterator(); it.hasNext(); ) {
            operationsNoticeData = it.next();
            if (operationsNoticeData.id == id) {
                return operationsNoticeData;
            }
        }
        return null;
    }

    /**
     * The loop breaks right after remove, so the for-each iterator never advances past the change
     * and throws no ConcurrentModificationException. The table row is deleted even when no notice
     * in memory matched.
     */
    public void delete(int id) {
        for (OperationsNoticeData data : operationsNoticeDatas) {
            if (data.id == id) {
                operationsNoticeDatas.remove(data);
                break;
            }
        }

        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
        sqLiteDatabase.execSQL(String.format("DELETE FROM %1$s WHERE id = %2$d", OPERATIONS_NOTICE_TABLE_NAME, id));
        sqLiteDatabase.close();
    }
}
