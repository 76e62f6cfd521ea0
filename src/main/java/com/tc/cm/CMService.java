/*
 * Announces metro stops automatically by matching the phone's serving cell ID against cell IDs
 * stored on the route's edges, and can also log cell samples to a local SQLite file while stations
 * are marked along a line. Telephony listener callbacks pass locations through getCellInfo into
 * processCell, which moves currentNodeId and calls noticeNode to build the announcement text, arm
 * a timer fallback toward the next transfer or end stop, and notify registered listeners.
 * setAutoNoticeRoute must run first: it fills the node list, edge list, stop indices and
 * passed-stop edges that processCell and noticeNode read. Arrivals and missed stops go out through
 * showNotification, which posts a notification, optionally plays an asset clip and opens a
 * floating dialog. Three boolean settings live in a private SharedPreferences file behind static
 * getters and setters.
 */
package com.tc.cm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NotificationCompat;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCService;
import com.tc.TCUtil;
import com.tc.cm.activity.CMCellNoticeDialogActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.net.TCNetUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Public fields such as currentNodeId, noticeMsg and noticeBgColor are written by the handler and
 * telephony callbacks below and can be read by any class holding the service instance.
 */
public class CMService extends TCService {

    /**
     * 运营商名称，下标与getNetProviderIndex()的返回值对应；0表示中国移动
     */
    public static final String[] NET_PROVIDER_NAMES = {"中国移动", "中国联通", "中国电信", "非天朝让人家心里有些小激动呢"};
    /**
     * 获取中国移动运营商
     */
    private static final int CELL_FROM_NET_PROVIDER_INDEX = 0;

    /**
     * 是否允许采集基站
     */
    public static final boolean IS_CELL_TEST_ENABLE = false;

    /**
     * One row per sample, keyed by its millisecond timestamp; a second sample in the same
     * millisecond collides on the key, and SQLiteDatabase.insert then returns -1 instead of
     * storing it.
     */
    private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN = "CREATE TABLE IF NOT EXISTS cellMain " +
            "(nodeId INTEGER, time LONG PRIMARY KEY, cellId INTEGER, networkId INTEGER)";
    /**
     * Neighbor rows join cellMain through the shared time value; the (time, neighborCellId) key
     * keeps only the first row when one neighbor ID appears twice in a sample.
     */
    private static final String CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR = "CREATE TABLE IF NOT EXISTS cellNeighbor " +
            "(time LONG, neighborCellId INTEGER, neighborNetworkId INTEGER, neighborRssi INTEGER, PRIMARY KEY(time, neighborCellId))";
    /**
     * Name of the SharedPreferences file; the three keys below all hold booleans in it.
     */
    private static final String CELL_FUNCTION_INFO = "CELL_FUNCTION_INFO";
    private static final String IS_AUTO_NOTICE = "IS_AUTO_NOTICE";
    private static final String IS_CELL_FROM_NET = "IS_CELL_FROM_NET";
    private static final String IS_NOTICE_VOICE = "IS_NOTICE_VOICE";
    private static final String TEST_AUTO_NOTICE_URL = "https://service.metro-notice.example/static/uploads/tmp/mockLocation";
    private static final String VOICE_EXCHANGE_ARRIVING = "exchange_arriving.mp3";
    private static final String VOICE_DESTINATION_ARRIVING = "destination_arriving.mp3";
    private static final String VOICE_DESTINATION_MISSED = "destination_missed.mp3";
    private static final String VOICE_EXCHANGE_MIDSSED = "exchange_midssed.mp3";

    /**
     * Assigned by both initMarkCell and initAutoNotice; getNetProviderIndex and getCellInfo read
     * whichever instance was assigned last.
     */
    private TelephonyManager telephonyManager;
    /**
     * Both init methods replace this handler and both use message what 0: in marking mode it is a
     * 10-second sampling loop, in auto-notice mode it is the ride-time fallback that advances to
     * the next stop.
     */
    private Handler cellHandler;
    /**
     * Opened lazily by recordCell and closed and nulled by cancelMarkingLine before the file is
     * renamed, so the next sample starts a fresh database.
     */
    private SQLiteDatabase dbCell;

    /**
     * 用于标记时所需
     */
    public int currentLineId;
    /**
     * 0 means no current node; noticeNode does nothing unless it is above 0, and during marking it
     * tags each recorded sample.
     */
    public int currentNodeId;
    /**
     * 用于方向标记时，由于每段线路之间会重叠，需要通过行驶方向加以区分是那段
     * true为上行，false为下行
     */
    public boolean direction;

    /**
     * Posts a delayed message that ends the current recording; isRecordindAudio makes sure
     * stopRecordAudio only touches a recorder that actually started.
     */
    private Handler audioRecordHandler;
    private MediaRecorder mediaRecorder;
    private boolean isRecordindAudio;

    /**
     * Target of the timer fallback: noticeNode sets it to the next transfer or destination node,
     * and when the delayed cellHandler message fires currentNodeId jumps to it if no cell match
     * arrived first.
     */
    private int nextNodeIdByTimer;
    /**
     * 与自动报站相关
     */
    private ArrayList<CMData.Metro.Node> autoNoticeNodes;
    /**
     * autoNoticeEdges[i] joins autoNoticeNodes[i] to autoNoticeNodes[i + 1], so it holds one entry
     * fewer than the node list and noticeNode can sum ride times by node index.
     */
    private ArrayList<CMData.Metro.Edge> autoNoticeEdges;
    /**
     * Ascending node indices where a transfer edge starts, followed by the last index of the
     * route; these are the stops that get a full arrival announcement.
     */
    private ArrayList<Integer> exchangeOrEndIndex;
    /**
     * For each transfer stop and the destination, the edge that continues past it on the same
     * line; hearing one of its cells means the rider went past that stop.
     */
    private ArrayList<CMData.Metro.Edge> overgoEdges;
    private ArrayList<CMCellNoticeListener> cellNoticeListeners;
    private AlarmManager alarmManager;
    /**
     * Restarts this same service; setAutoNoticeRoute arms it as a repeating wake-up alarm while a
     * route is active and cancels it when the route is cleared.
     */
    private PendingIntent pendingIntent;
    private Handler netCellHandler;
    private NotificationManager notificationManager;
    /**
     * Fixed ID, so each new announcement replaces the previous notification instead of stacking.
     */
    private int notificationId = 7;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private PhoneStateListener autoNoticePhoneStateListener;

    /**
     * 切换自动报站功能
     */
    public static void setCellAutoNoticeEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        // commit() writes synchronously, so a read right after this call sees the new value.
        sharedPreferences.edit().putBoolean(IS_AUTO_NOTICE, enable).commit();
    }

    /**
     * 是否开启自动报站功能——默认为打开状态
     */
    public static boolean isCellAutoNoticeEnable(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        // Returns true when the key was never written.
        return sharedPreferences.getBoolean(IS_AUTO_NOTICE, true);
    }

    /**
     * 自动报站时，切换语音提示功能
     */
    public static void setCellNoticeWithVoice(Context context, boolean isWithVoice) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(IS_NOTICE_VOICE, isWithVoice).commit();
    }

    /**
     * 自动报站时，是否开启语音提示功能
     */
    public static boolean isCellNoticeWithVoice(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(IS_NOTICE_VOICE, true);
    }

    /**
     * 切换基站采集时获取基站的来源——网络还是读取当前手机基站
     */
    public static void setCellFromNet(Context context, boolean isCellFromNet) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(IS_CELL_FROM_NET, isCellFromNet).commit();
    }

    /**
     * 采集基站的来源——默认为手机途径返回
     */
    public static boolean isCellFromNet(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CELL_FUNCTION_INFO, Context.MODE_PRIVATE);
        // Returns false when the key was never written, so phone-reported cells are the default
        // source.
        return sharedPreferences.getBoolean(IS_CELL_FROM_NET, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initAutoNotice registers the telephony listener, but with no route yet autoNoticeNodes
        // is empty and every cell change is ignored until setAutoNoticeRoute runs.
        currentNodeId = 0;
        initAutoNotice();
        audioRecordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                stopRecordAudio();
            }
        };
    }

    //==================================此部分内容为采集信息——开始=======================

    private void initMarkCell() {
        // Sets up marking mode: the listener and a self-repeating handler each record a cell
        // sample, but only while setMarkingLine has set a non-zero line. Calling it replaces
        // telephonyManager, cellHandler and audioRecordHandler set by onCreate.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                super.onCellLocationChanged(location);

                // Zero line ID means marking is off, so changes are heard but not stored.
                if (currentLineId != 0) {
                    CellInfo cellInfo = getCellInfo(location);
                    recordCell(cellInfo);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                if (currentLineId != 0) {
                    CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
                    recordCell(cellInfo);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                if (currentLineId != 0) {
                    CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
                    recordCell(cellInfo);
                }
            }
        }, PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE);

        cellHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (currentLineId != 0) {
                    CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
                    recordCell(cellInfo);
                }
                // Re-posting from inside handleMessage keeps the 10-second (10000 ms) loop alive
                // until message 0 is removed from this handler.
                sendEmptyMessageDelayed(0, 10000l);
            }
        };
        // Kicks off the loop immediately; the first sample is taken at once rather than after 10
        // seconds.
        cellHandler.sendEmptyMessage(0);

        isRecordindAudio = false;
        audioRecordHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                stopRecordAudio();
            }
        };
    }

    /**
     * 0表示中国移动，1表示中国联通，2表示中国电信，3表示其他
     */
    public int getNetProviderIndex() {
        // getSimOperator gives the SIM's operator code as a string; it is compared against fixed
        // codes and the result indexes both NET_PROVIDER_NAMES and each edge's cellIds array. A
        // SIM reporting "46001", for example, returns 1, so processCell compares cellIds[1]; any
        // unlisted code returns 3.
        String simId = telephonyManager.getSimOperator();
        if (simId.equals("46000") || simId.equals("46002") || simId.equals("46007")) {
            return 0;
        } else if (simId.equals("46001")) {
            return 1;
        } else if (simId.equals("46003")) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * A non-zero line ID switches on sampling in initMarkCell's callbacks; direction only appears
     * in the file name built by cancelMarkingLine.
     */
    public void setMarkingLine(int markingLineId, boolean direction) {
        currentLineId = markingLineId;
        this.direction = direction;
    }

    /**
     * 关闭时将采集数据库重命名
     */
    public void cancelMarkingLine() {
        if (currentLineId != 0) {
            // Builds a name of the form provider_lineName_direction_millis_cell.sqlite, so each
            // finished run keeps its own file.
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(NET_PROVIDER_NAMES[getNetProviderIndex()])
                    .append("_")
                    .append(CMData.getInstance().getMetro().lines.get(currentLineId).lineName)
                    .append("_")
                    .append(direction ? "上行" : "下行")
                    .append("_")
                    .append(System.currentTimeMillis())
                    .append("_cell.sqlite");
            String cellSqliteRename = sBuilder.toString();
            // Cleared before closing so a callback after this point will not reopen the working
            // cellSqlite file through recordCell.
            currentLineId = 0;
            if (dbCell != null) {
                // The database must be closed before its file is renamed; the journal file is
                // deleted because it no longer matches a live database.
                dbCell.close();
                dbCell = null;
            }
            TCUtil.renameFile(getCurrentMarkingRoot() + "cellSqlite", getCurrentMarkingRoot() + cellSqliteRename);
            TCUtil.deleteFile(getCurrentMarkingRoot() + "cellSqlite-journal");
        }
        currentNodeId = 0;
    }

    public void addCMCellNoticeListener(CMCellNoticeListener cellNoticeListener) {
        // The list is created in initAutoNotice, so listeners can only be added after onCreate has
        // run.
        cellNoticeListeners.add(cellNoticeListener);
    }

    public void removeCMCellNoticeListener(CMCellNoticeListener cellNoticeListener) {
        cellNoticeListeners.remove(cellNoticeListener);
    }

    /**
     * Callbacks are invoked synchronously from noticeNode and processCell; the text argument is
     * the same string stored in noticeMsg.
     */
    public interface CMCellNoticeListener {
        /**
         * 正常站与站之间行驶的报站
         *
         * @param nodeId     当前点
         * @param nextNodeId 下一个换乘站或目的地
         */
        public void onNormalStationArraving(int nodeId, int nextNodeId, String text);

        /**
         * 到达目的地或换乘
         */
        public void onExchangeOrDestinationArraving(int nodeId, String text);

        /**
         * 过站——暂时只通知目的地和换乘处
         */
        public void onOvergoStation(int nodeId, String text);

    }

    public static String getCurrentMarkingRoot() {
        // Per-metro folder under the app root; the working cellSqlite database, its renamed copies
        // and the recorded audio files all live here.
        return CMApplication.appFileRoot + CMData.getInstance().getMetro().metroAppId + "/cellMarkingSqlites/";
    }

    //==================================此部分内容为采集信息——结束=======================

    //===================================自动报站与基站相关内容——开始===================================

    private void initAutoNotice() {
        // Made before listening: the listener may hear the current cell as soon as it registers.
        autoNoticeNodes = new ArrayList<>();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener is kept in a field so onDestroy can unregister exactly this instance.
        telephonyManager.listen(autoNoticePhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCellLocationChanged(CellLocation location) {
                super.onCellLocationChanged(location);

                // An empty node list means no route is set, so cell changes are dropped.
                if (!autoNoticeNodes.isEmpty()) {
                    CellInfo cellInfo = getCellInfo(location);
                    processCell(cellInfo);
                }
            }

            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);
                if (!autoNoticeNodes.isEmpty()) {
                    CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
                    processCell(cellInfo);
                }
            }

            @Override
            public void onDataConnectionStateChanged(int state) {
                super.onDataConnectionStateChanged(state);
                if (!autoNoticeNodes.isEmpty()) {
                    CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
                    processCell(cellInfo);
                }
            }
        }, PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Timer fallback: when the estimated ride time runs out without a cell match, it advances
        // to nextNodeIdByTimer and calls noticeNode with the timer enabled, which re-arms it
        // toward the stop after that.
        cellHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (nextNodeIdByTimer != currentNodeId) {
                    currentNodeId = nextNodeIdByTimer;
                    noticeNode(false, true);
                }
            }
        };

        cellNoticeListeners = new ArrayList<>();
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Request code 0 and flags 0; setAutoNoticeRoute and its cancel branch both use this same
        // PendingIntent.
        pendingIntent = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), CMService.class), 0);
    }

    /**
     * 从服务器获取基站用于测试自动报站
     * 服务器返回的CM2G表示中国移动2G，CU3G表示中国联通3G
     */
    public void getCellFromNet() {
        // Test path: fetches a cell ID from the server and runs it through processCell as though
        // the phone had reported it, so matching can be tried without riding the route.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                Toast.makeText(getApplicationContext(), "正在向服务器获取基站...", Toast.LENGTH_SHORT).show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The millisecond query parameter gives each request a distinct URL so a cached
                // reply is not reused.
                return TCNetUtil.httpGet2String(TEST_AUTO_NOTICE_URL + "?" + System.currentTimeMillis(), null, true);
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int cellId = 0;
                    // Only provider indexes 0 and 1 read a key; for any other index cellId stays 0
                    // and is still passed to processCell.
                    switch (getNetProviderIndex()) {
                        case 0:
                            cellId = jsonObject.getInt("CM2G");
                            break;
                        case 1:
                            cellId = jsonObject.getInt("CU3G");
                            break;
                    }

                    Toast.makeText(getApplicationContext(), "网络获取的cellId为" + cellId, Toast.LENGTH_SHORT).show();
                    System.out.println("网络获取的cellId为" + cellId);

                    CellInfo cellInfo = new CellInfo(cellId, 0, 0, null);
                    processCell(cellInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "网络获取失败鸟！！", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
    }

    /**
     * 设置自动报站的路线；路线为空时取消自动报站
     */
    public void setAutoNoticeRoute(CMData.Metro.Station startStation, CMData.Metro.Station endStation,
                                   String startFrom, String endTo, double startLatitude, double startLongitude,
                                   double endLatitude, double endLongitude,
                                   boolean djisktraModeMoreEffectOrLessExchange, CMTileMapFragment.Route route) {
        // The route request is kept in public fields so other classes can read it back later.
        this.startStation = startStation;
        this.endStation = endStation;
        startName = startFrom;
        endName = endTo;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.djisktraModeMoreEffectOrLessExchange = djisktraModeMoreEffectOrLessExchange;
        autoNoticeRoute = route;

        // A null route leaves the list empty, which turns auto-notice off everywhere that checks
        // isEmpty.
        autoNoticeNodes.clear();
        if (route != null) {
            autoNoticeNodes.addAll(route.routeNodes);
        }

        currentNodeId = 0;

        nextNodeIdByTimer = 0;
        // Drops any timer fallback left from the previous route.
        cellHandler.removeMessages(0);

        noticeMsg = null;
        // Blue is the neutral colour; green marks arrivals and red marks a passed stop.
        noticeBgColor = getResources().getColor(R.color.cm_notice_blue);

        if (autoNoticeEdges == null) {
            autoNoticeEdges = new ArrayList<>();
        }
        if (exchangeOrEndIndex == null) {
            exchangeOrEndIndex = new ArrayList<>();
        }
        if (overgoEdges == null) {
            overgoEdges = new ArrayList<>();
        }

        autoNoticeEdges.clear();
        exchangeOrEndIndex.clear();
        overgoEdges.clear();

        if (!autoNoticeNodes.isEmpty()) {
            // The start node is treated as the current position. Trace: nodes [A,B,C,D,E] with a
            // transfer edge B→C give edges A-B, B-C, C-D, D-E and exchangeOrEndIndex [1, 4].
            currentNodeId = autoNoticeNodes.get(0).nodeId;
            CMData.Metro metro = CMData.getInstance().getMetro();
            for (int i = 0; i < autoNoticeNodes.size() - 1; i++) {
                CMData.Metro.Edge edge = metro.edges.get(metro.new EdgeKey(autoNoticeNodes.get(i).nodeId, autoNoticeNodes.get(i + 1).nodeId));
                autoNoticeEdges.add(edge);
                if (edge.isTransfer) {
                    CMData.Metro.Node formerNode = autoNoticeNodes.get(i - 1);
                    CMData.Metro.Node exchangeNode = autoNoticeNodes.get(i);
                    exchangeOrEndIndex.add(i);

                    /**
                     * 计算过站的那一段edge
                     */
                    int formerIndexPosition = exchangeNode.indexPosition + exchangeNode.indexPosition - formerNode.indexPosition;
                    for (Map.Entry<Integer, CMData.Metro.Node> nodeEntry : metro.nodes.entrySet()) {
                        if (nodeEntry.getValue().lineId == exchangeNode.lineId && nodeEntry.getValue().indexPosition == formerIndexPosition) {
                            overgoEdges.add(metro.edges.get(metro.new EdgeKey(exchangeNode.nodeId, nodeEntry.getValue().nodeId)));
                            break;
                        }
                    }
                }
            }
            // The destination is always the final announcement stop, so noticeNode can always find
            // a later index from any earlier node.
            exchangeOrEndIndex.add(autoNoticeNodes.size() - 1);
            // Same mirroring for the destination, which needs a route of at least two nodes.
            CMData.Metro.Node formerNode = autoNoticeNodes.get(autoNoticeNodes.size() - 2);
            CMData.Metro.Node endNode = autoNoticeNodes.get(autoNoticeNodes.size() - 1);
            int formerIndexPosition = endNode.indexPosition + endNode.indexPosition - formerNode.indexPosition;
            for (Map.Entry<Integer, CMData.Metro.Node> nodeEntry : metro.nodes.entrySet()) {
                if (nodeEntry.getValue().lineId == endNode.lineId && nodeEntry.getValue().indexPosition == formerIndexPosition) {
                    overgoEdges.add(metro.edges.get(metro.new EdgeKey(endNode.nodeId, nodeEntry.getValue().nodeId)));
                    break;
                }
            }
            // Announces the start position without arming the timer, since the rider may still be
            // waiting at the platform.
            noticeNode(false, false);
            // Repeats the service-restart alarm about every second, starting now; the inexact form
            // lets the system shift the exact firing times.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, pendingIntent);
        } else if (alarmManager != null) {
            // Route cleared: stop the repeating restart alarm.
            alarmManager.cancel(pendingIntent);
        }

    }

    public void cancelAutoNotice() {
        // A null route clears all route lists, the current node, the timer and the alarm in one
        // call.
        setAutoNoticeRoute(null, null, null, null, 0, 0, 0, 0, false, null);
    }

    public CMData.Metro.Node getAutoNoticeEndNode() {
        // Returns null when no route is set.
        return autoNoticeNodes.isEmpty() ? null : autoNoticeNodes.get(autoNoticeNodes.size() - 1);
    }

    /**
     * 用当前基站匹配路线中的区段或过站区段，当前点改变时报站
     */
    private void processCell(CellInfo cellInfo) {
        int index = getNetProviderIndex();
        // Skips matching when the provider index has no column in the edges' cellIds arrays,
        // checked on the first edge only.
        if (cellInfo != null && index < autoNoticeEdges.get(0).cellIds.length) {
            // Route edges are checked in order and the first match wins; a cell on edge X→Y means
            // the train is heading to Y, so Y becomes the current node and is announced only if it
            // changed.
            for (CMData.Metro.Edge autoNoticeEdge : autoNoticeEdges) {
                if (autoNoticeEdge.cellIds[index] == cellInfo.getCellId()) {
                    if (currentNodeId != autoNoticeEdge.endNodeId) {
                        currentNodeId = autoNoticeEdge.endNodeId;
                        noticeNode(true, true);
                    }
                    return;
                }
            }

            // Checked only when no route edge matched: a cell on an edge beyond a transfer stop or
            // the destination means that stop was passed.
            for (CMData.Metro.Edge overgoEdge : overgoEdges) {
                if (overgoEdge.cellIds[index] == cellInfo.getCellId()) {

                    if (currentNodeId != overgoEdge.endNodeId) {
                        currentNodeId = overgoEdge.endNodeId;

                        // After a passed stop the timer target is no longer valid, and this branch
                        // does not re-arm it.
                        cellHandler.removeMessages(0);// 清空定时报站任务
                        String txt;
                        StringBuilder sBuilder = new StringBuilder();
                        String voice = VOICE_EXCHANGE_MIDSSED;
                        // The passed-stop edge starts at the stop that was passed; if that is the
                        // destination, the destination-missed text and clip are used, otherwise
                        // the transfer-missed ones.
                        if (overgoEdge.startNodeId == autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId) {
                            sBuilder.append(getString(R.string.cm_auto_notice_txt0_5)).append("\n");
                            voice = VOICE_DESTINATION_MISSED;
                        } else {
                            sBuilder.append(getString(R.string.cm_auto_notice_txt0_4)).append("\n");
                        }

                        CMData.Metro metro = CMData.getInstance().getMetro();
                        // The station named in the message is the passed stop, not the node the
                        // train is now heading to.
                        CMData.Metro.Station nextStation = metro.stations.get(metro.nodes.get(overgoEdge.startNodeId).stationId);
                        sBuilder.append(nextStation.stationName).append("\n").append(getString(R.string.cm_auto_notice_txt2_2));
                        txt = sBuilder.toString();
                        noticeMsg = txt;
                        showNotification(noticeMsg, voice);
                        noticeBgColor = getResources().getColor(R.color.cm_notice_red);

                        for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
                            cellNoticeListener.onOvergoStation(overgoEdge.startNodeId, txt);
                        }
                    }
                    return;
                }
            }

        }
    }

    /**
     * Builds the announcement for currentNodeId. It finds the node's index i on the route, takes
     * the first stop index k above i, and sums getRealTime over edges i..k-1 as minutes: edge
     * times 2 and 3 with i = 0 and k = 2 give 5 minutes and a 300000 ms timer. If currentNodeId is
     * not on the route, nothing is announced.
     */
    private void noticeNode(boolean isOnNodeChangeByCell, boolean isStartTimerIfNeed) {
        // Removing first keeps at most one fallback message pending.
        cellHandler.removeMessages(0);
        if (currentNodeId > 0) {
            CMData.Metro metro = CMData.getInstance().getMetro();
            CMData.Metro.Station currentStation = metro.stations.get(metro.nodes.get(currentNodeId).stationId);
            StringBuilder sBuilder = new StringBuilder();
            String voice = VOICE_DESTINATION_ARRIVING;
            // Every node except the destination goes through this branch.
            if (autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId != currentNodeId) {
                for (int i = 0; i < autoNoticeNodes.size(); i++) {
                    if (autoNoticeNodes.get(i).nodeId == currentNodeId) {
                        for (Integer nextExchangIndex : exchangeOrEndIndex) {
                            if (nextExchangIndex > i) {
                                int time = 0;
                                for (int j = i; j < nextExchangIndex; j++) {
                                    time += autoNoticeEdges.get(j).getRealTime();
                                }
                                nextNodeIdByTimer = autoNoticeNodes.get(nextExchangIndex).nodeId;
                                if (isStartTimerIfNeed) {
                                    // Minutes converted to milliseconds for the handler delay.
                                    cellHandler.sendEmptyMessageDelayed(0, time * 60 * 1000);
                                }
                                // i is itself a transfer stop, so this is an arrival at the
                                // transfer; it gets a notification, voice clip and green colour.
                                if (exchangeOrEndIndex.contains(i)) {
                                    sBuilder.append(getString(R.string.cm_auto_notice_txt0_2)).append("\n");
                                    sBuilder.append(currentStation.stationName).append("\n");
                                    sBuilder.append(getString(R.string.cm_auto_notice_txt2_1));
                                    voice = VOICE_EXCHANGE_ARRIVING;
                                    noticeMsg = sBuilder.toString();
                                    showNotification(noticeMsg, voice);
                                    noticeBgColor = getResources().getColor(R.color.cm_notice_green);
                                    for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
                                        cellNoticeListener.onExchangeOrDestinationArraving(currentNodeId, noticeMsg);
                                    }
                                } else {
                                    // Between stops only listeners and noticeMsg are updated; no
                                    // notification or clip is played. The opening line differs
                                    // when the next stop is the destination.
                                    if (nextNodeIdByTimer == autoNoticeNodes.get(autoNoticeNodes.size() - 1).nodeId) {
                                        sBuilder.append(getString(R.string.cm_auto_notice_txt0_1)).append("\n");
                                    } else {
                                        sBuilder.append(getString(R.string.cm_auto_notice_txt0_0)).append("\n");
                                    }
                                    CMData.Metro.Station nextStation = metro.stations.get(metro.nodes.get(nextNodeIdByTimer).stationId);
                                    sBuilder.append(nextStation.stationName).append("\n");
                                    // The format arguments are the number of stations to go (k -
                                    // i) and the summed minutes.
                                    sBuilder.append(getString(R.string.cm_auto_notice_txt2_0,
                                            nextExchangIndex - i, time));
                                    noticeMsg = sBuilder.toString();
                                    noticeBgColor = getResources().getColor(R.color.cm_notice_blue);
                                    for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
                                        cellNoticeListener.onNormalStationArraving(currentNodeId, nextNodeIdByTimer, noticeMsg);
                                    }
                                }
                                return;
                            }
                        }
                        return;
                    }
                }
            } else {
                // At the destination the timer target is the node itself, so a timer that is still
                // pending cannot move the position further.
                nextNodeIdByTimer = currentNodeId;
                sBuilder.append(getString(R.string.cm_auto_notice_txt0_3)).append("\n");
                sBuilder.append(currentStation.stationName).append("\n");
                sBuilder.append(getString(R.string.cm_auto_notice_txt2_1));
                voice = VOICE_DESTINATION_ARRIVING;
                noticeMsg = sBuilder.toString();
                showNotification(noticeMsg, voice);
                noticeBgColor = getResources().getColor(R.color.cm_notice_green);
                for (CMCellNoticeListener cellNoticeListener : cellNoticeListeners) {
                    cellNoticeListener.onExchangeOrDestinationArraving(currentNodeId, noticeMsg);
                }
            }
        }
    }
    //===================================自动报站与基站相关内容——结束===================================

    @Override
    public void onDestroy() {
        // Unregistering first stops telephony callbacks from reaching processCell while the route
        // is torn down; cancelAutoNotice also cancels the repeating alarm, and cancelMarkingLine
        // renames any open sample file.
        telephonyManager.listen(autoNoticePhoneStateListener, PhoneStateListener.LISTEN_NONE);
        cancelAutoNotice();
        cancelMarkingLine();

        if (cellNoticeListeners != null) {
            cellNoticeListeners.clear();
        }
        if (cellHandler != null) {
            cellHandler.removeMessages(0);
        }
        if (netCellHandler != null) {
            netCellHandler.removeMessages(0);
        }
        if (audioRecordHandler != null) {
            stopRecordAudio();
        }
        // When marking was active, cancelMarkingLine has already closed and nulled dbCell.
        if (dbCell != null) {
            dbCell.close();
        }
        if (mediaPlayer != null) {
            // Released and nulled so the player is not reused after destroy.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public void markStation(CMData.Metro.Station station) {
        // Tags a sample with the marked station: the station's node on the marking line becomes
        // currentNodeId, a cell sample is stored, and a 10-second recording is named with that
        // sample's time. If the station has no node on the line, the previous node ID is used.
        long timeStamp = 0;
        CellInfo cellInfo = getCellInfo(telephonyManager.getCellLocation());
        for (CMData.Metro.Node node : station.getAllNodes()) {
            if (node.lineId == currentLineId) {
                currentNodeId = node.nodeId;
                break;
            }
        }
        timeStamp = recordCell(cellInfo);
        startRecordAudio(timeStamp);
    }

    private void startRecordAudio(long timeStamp) {
        // Ends any recording still running so only one recorder writes at a time.
        stopRecordAudio();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // The file name is the cellMain row's time, which pairs each recording with its sample.
        mediaRecorder.setOutputFile(getCurrentMarkingRoot() + timeStamp + ".amr");
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecordindAudio = true;
            // 10秒后停止录音
            audioRecordHandler.sendEmptyMessageDelayed(0, 10 * 1000l);
        } catch (IllegalStateException e) {
            // If prepare or start fails, isRecordindAudio stays false, so no stop message is
            // posted and stopRecordAudio will not call stop.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the delayed message or from a new recording starting; removing message 0 stops a
     * stale timer from ending the next recording early.
     */
    private void stopRecordAudio() {
        if (isRecordindAudio) {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            isRecordindAudio = false;
            audioRecordHandler.removeMessages(0);
        }
    }

    private long recordCell(CellInfo cellInfo) {
        // Opened on the first sample after construction or after cancelMarkingLine closed it.
        if (dbCell == null) {
            dbCell = openOrCreateDatabase(getCurrentMarkingRoot() + "cellSqlite", MODE_PRIVATE, null);
        }
        // CREATE TABLE IF NOT EXISTS is harmless to repeat, so both tables exist whatever state
        // the file is in.
        dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_MAIN);
        dbCell.execSQL(CREATE_TABLE_IF_NOT_EXITS_CELL_NEIGHBOR);

        ContentValues contentValues = new ContentValues();
        // This timestamp is the cellMain key and links every neighbor row of the sample.
        long time = System.currentTimeMillis();
        contentValues.put("nodeId", currentNodeId);
        contentValues.put("time", time);
        // A null cell still stores a row with cellId and networkId 0, so the marked node and time
        // are kept.
        if (cellInfo == null) {
            contentValues.put("cellId", 0);
            contentValues.put("networkId", 0);
        } else {
            contentValues.put("cellId", cellInfo.getCellId());
            contentValues.put("networkId", cellInfo.getNetworkId());
        }
        dbCell.insert("cellMain", null, contentValues);

        if (cellInfo != null && cellInfo.getNeighboringCellInfos() != null) {
            ArrayList<CellInfo> neighboringCellInfos = cellInfo.getNeighboringCellInfos();
            for (CellInfo neighborCell : neighboringCellInfos) {
                contentValues.clear();
                contentValues.put("time", time);
                contentValues.put("neighborCellId", neighborCell.getCellId());
                contentValues.put("neighborNetworkId", neighborCell.getNetworkId());
                contentValues.put("neighborRssi", neighborCell.getRssi());
                dbCell.insert("cellNeighbor", null, contentValues);
            }
        }
        // Returned so markStation can name the audio file after this row.
        return time;
    }

    /**
     * 基站信息类
     */
    private class CellInfo {

        /**
         * cellId holds the GSM cell ID or the CDMA base station ID, and networkId holds the GSM
         * location area code or the CDMA network ID.
         */
        private int cellId;
        private int networkId;
        /**
         * Set only for neighbor cells; the main cell always gets 0.
         */
        private int rssi;
        private ArrayList<CellInfo> neighboringCellInfos;

        public CellInfo(int baseStationId, int networkId, int rssi, ArrayList<CellInfo> neighboringCellInfos) {
            this.cellId = baseStationId;
            this.networkId = networkId;
            this.rssi = rssi;
            this.neighboringCellInfos = neighboringCellInfos;
        }

        public int getCellId() {
            return cellId;
        }

        public int getNetworkId() {
            return networkId;
        }

        public int getRssi() {
            return rssi;
        }

        public ArrayList<CellInfo> getNeighboringCellInfos() {
            return neighboringCellInfos;
        }

        /**
         * Only getNeighboringCellInfos filters with this check; the main cell is never tested.
         */
        public boolean isAvailable() {
            // 小区id为-1、位置码为-1、小区id为FFFF、位置码为0时不可用
            if (cellId == -1 || networkId == -1 || cellId == 0xFFFF || networkId == 0) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return isAvailable() ? String.format("cellId_%1$d_networkId_%2$d", cellId, networkId) : "This cell is unavailable";
        }
    }

    /**
     * 使用{@link GsmCellLocation}或者{@link CdmaCellLocation}包含的信息初始化一个{@link CellInfo}
     */
    private CellInfo getCellInfo(CellLocation cellLocation) {
        // Tries GSM first; a ClassCastException falls through to the CDMA cast. For a null
        // location both casts succeed but the getter calls throw, both are caught, and null is
        // returned.
        CellInfo cellInfo = null;
        try {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
            cellInfo = new CellInfo(gsmCellLocation.getCid(), gsmCellLocation.getLac(), 0, getNeighboringCellInfos(telephonyManager));
        } catch (Exception e) {
            try {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                cellInfo = new CellInfo(cdmaCellLocation.getBaseStationId(),
                        cdmaCellLocation.getNetworkId(), 0,
                        getNeighboringCellInfos(telephonyManager));
            } catch (Exception e2) {
                System.err.println("neither GSM nor CDMA??!!!!!");
            }
        }
        return cellInfo;
    }

    /**
     * 使用{@link TelephonyManager#getNeighboringCellInfo()}中的相关信息初始化{@link ArrayList}
     */
    private ArrayList<CellInfo> getNeighboringCellInfos(final TelephonyManager telephonyManager) {
        // Returns null rather than an empty list when the phone reports no neighbors; recordCell
        // checks for null before storing neighbor rows.
        List<NeighboringCellInfo> neighboringCellInfos = telephonyManager.getNeighboringCellInfo();
        ArrayList<CellInfo> resultArrayList = null;

        if (neighboringCellInfos != null && !neighboringCellInfos.isEmpty()) {
            resultArrayList = new ArrayList<>();
            CellInfo cellInfo;
            for (NeighboringCellInfo neighboringCellInfo : neighboringCellInfos) {
                cellInfo = new CellInfo(neighboringCellInfo.getCid(), neighboringCellInfo.getLac(),
                        neighboringCellInfo.getRssi(), null);
                // Entries with the unavailable IDs listed in isAvailable are dropped.
                if (cellInfo.isAvailable()) {
                    resultArrayList.add(cellInfo);
                }
            }
        }

        return resultArrayList;
    }

    /**
     * 自动报站通知
     */
    public String noticeMsg;
    /**
     * Resource colour chosen per announcement: blue for normal progress or reset, green for
     * arrival at a transfer stop or the destination, red for a passed stop.
     */
    public int noticeBgColor;

    /**
     * The fields below are copied from the last setAutoNoticeRoute call and are cleared to null or
     * 0 by cancelAutoNotice.
     */
    public String startName;

    public String endName;

    public CMData.Metro.Station startStation;

    public CMData.Metro.Station endStation;
    public CMTileMapFragment.Route autoNoticeRoute;

    public double startLatitude;
    public double startLongitude;

    public double endLatitude;
    public double endLongitude;
    public boolean djisktraModeMoreEffectOrLessExchange;

    public void dismissNotification() {
        // Removes the announcement posted under the fixed notification ID.
        notificationManager.cancel(notificationId);
    }

    public void showNotification(String noticeMsg, String voice) {
        // Each call wakes the screen, replaces the notification, optionally plays the clip, then
        // opens the floating dialog, in that order.
        TCUtil.lightScreenAndUnlock(getApplicationContext());
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle("地铁通报站")
                        .setContentText(Html.fromHtml(noticeMsg))
                        .setSmallIcon(R.drawable.cm_icon);
        // A launcher-style intent for the cover activity, opened when the notification is tapped.
        Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setClass(getApplicationContext(), CMCoverActivity.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(notificationId, mBuilder.build());
        //播放语音提示
        if (isCellNoticeWithVoice(this)) {
            // The player is created once; its completion listener releases audio focus when a clip
            // ends.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        audioManager.abandonAudioFocus(null);
                    }
                });
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // reset returns the player to its idle state so a new data source can be set, whether
            // it was playing, finished or fresh.
            mediaPlayer.reset();
            AssetFileDescriptor fileDescriptor = null;
            try {
                // The voice argument is an asset file name; the clip is read from the file
                // descriptor range the asset manager returns.
                fileDescriptor = getAssets().openFd(voice);

                mediaPlayer.setDataSource(
                        fileDescriptor.getFileDescriptor(),
                        fileDescriptor.getStartOffset(),
                        fileDescriptor.getLength());
                fileDescriptor.close();
                // Transient focus is requested with a null listener and released on completion or
                // in stopVoice.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                // Playback failures are only logged; the floating dialog below is still shown.
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // 跳出浮窗提示
        Intent floatingDialogIntent = new Intent(getApplicationContext(), CMCellNoticeDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("KEY_CONTENT", noticeMsg);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context.
        startActivity(floatingDialogIntent);
    }

    public void stopVoice() {
        // Does nothing when no clip is playing; otherwise stops it and releases the audio focus
        // taken in showNotification.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            audioManager.abandonAudioFocus(null);
        }
    }

}
