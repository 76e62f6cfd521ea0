package com.tc.cm.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import run.AppDriver;

/**
 * Each older screen, started by intent as the start command does with the extras its callers
 * send, shows its layout (a view its code looks up there is on screen) and runs on without a
 * crash, in front or in the background (the application logs an uncaught one). The sample city 青湾 is on the device as city 2, with a route 西门 → 南港 chosen and one
 * operations notice stored.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OlderScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {".activity.CMCoverActivity", "", "cm_cover_ad_container"},
                {".activity.CMMainActivity", "", "main_tcSlideFragment"},
                {".activity.CMMainMapActivity", "", "main_tcSlideFragment"},
                {".activity.CMDownloadActivity", "KEY_IS_FROM_MAINPAGE=bool:true", "tc_simple_listview"},
                {".activity.CMSelectStationActivity", "", "activity_select_station_input_start"},
                {".activity.CMSingleStationSelectActivity", "KEY_STATION_ID=int:2,KEY_STATION_NAME=中心,"
                        + "KEY_STATION_LATITUDE=double:30.0207,KEY_STATION_LONGITUDE=double:119.99883", "single_select_list"},
                {".activity.CMFavoriteListActivity", "", "favorite_listview_empty"},
                {".activity.CMRouteActivity", "KEY_IS_COMING_FROM_HIS=bool:false", "route_content"},
                {".activity.CMRouteReportActivity", "KEY_START_STATION_NAME=西门,KEY_END_STATION_NAME=南港", "route_report_content"},
                {".activity.CMBaiduNaviMapActivity", "KEY_START_LATITUDE=double:30.0207,KEY_START_LONGITUDE=double:119.96,"
                        + "KEY_END_LATITUDE=double:30.0207,KEY_END_LONGITUDE=double:119.96465", "cm_baidu_navi_bmapview"},
                {".activity.CMStationActivity", "KEY_STATION_ID=int:2,KEY_IS_COMING_FROM_HIS=bool:false", "station_name"},
                {".activity.CMStationExitActivity", "KEY_STATION_ID=int:2", "exit_info_layout"},
                {".activity.CMStationReportActivity", "KEY_STATION_ID=int:2", "station_report_content"},
                {".activity.CMLinesActivity", "", "tc_simple_listview"},
                {".activity.CMLineActivity", "KEY_LINE_ID=int:1", "tc_simple_listview"},
                {".activity.CMMultiSearchActivity", "", "title_multisearch_et"},
                {".activity.CMOperationsNoticeActivity", "", "cm_operations_notice_list"},
                {".activity.CMOperationsNoticeItemActivity", "KEY_CM_BROADCAST_ID=int:1,"
                        + "KEY_CM_BROADCAST_THUMB_URL=http://localhost:8787/thumb.png", "broadcast_item_report"},
                {".activity.CMOperationsNoticeItemReportActivity", "KEY_CM_BROADCAST_ID=int:1", "broadcast_item_report_content"},
                {".activity.CMOperationsNoticeReportActivity", "", "broadcast_report_content"},
                {".activity.CMCellNoticeDialogActivity", "KEY_CONTENT=即将到达终点站\\n南港\\n请准备下车", "layout_cell_notice_txt1"},
                {".activity.CMLoginActivity", "", "login_phone_et"},
                {".activity.CMBindActivity", "BIND_TYPE=SINA", "tc_simple_container"},
                {".activity.CMWebViewActivity", "KEY_TC_TITLE=网页,WEBVIEW_URL=http://localhost:8787/", "tc_simple_container"},
                {".activity.CMBusinessMainWebViewActivity", "", "tc_simple_container"},
                {".activity.CMAboutUsActivity", "", "cm_aboutus_app_info"},
                {".activity.CMWelcomeActivity", "", "content"},
                {".activity.CMNewWelcomeActivity", "KEY_NEED_GOTO_DOWNLOAD_LIST=bool:true", "tc_simple_container"},
                {".activity.CMPoiImagesActivity", "poiImages=[[\"出口A\",\"http://localhost:8787/a.jpg\"]]", "viewpager"},
                {".activity.TKYBuybuybuyActivity", "INTENT_KEY_BUYBUYBUY_MAINPAGE=bool:true", "buybuybuy_tabbar"},
                {".wxapi.WXPayEntryActivity", "", null},
        });
    }

    private final String activity;
    private final String extras;
    /**
     * A view of the screen's layout; "content" for a screen whose code builds its views itself,
     * null for one with no view of its own (WeChat's pay result hand-over).
     */
    private final String viewId;

    public OlderScreensTest(String activity, String extras, String viewId) {
        this.activity = activity;
        this.extras = extras;
        this.viewId = viewId;
    }

    @Test
    public void showsItsLayout() throws Exception {
        AppDriver driver = new AppDriver();
        AppDriver.installSampleCity("qingwan", 2);
        CMData.Metro metro = CMData.getInstance().getMetro();
        CMApplication.getInstance().setRoute(metro.stations.get(1), null, 0, 0, metro.stations.get(7), null, 0, 0, false);
        storeNotice(1, "临时停运");

        driver.controller = Robolectric.buildActivity(activityClass(), AppDriver.intent(activity, extras)).setup();
        Activity screen = driver.activity();
        if ("content".equals(viewId)) {
            assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).isShown());
        } else if (viewId != null) {
            View view = screen.findViewById(screen.getResources().getIdentifier(viewId, "id", screen.getPackageName()));
            assertNotNull(viewId, view);
            assertTrue(viewId + " shown", view.isShown());
        }
        driver.settle(1000);
        assertTrue(ShadowLog.getLogsForTag("CMApplication").toString(), ShadowLog.getLogsForTag("CMApplication").isEmpty());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass() throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.tc.cm" + activity);
    }

    /** A notice of the current city as CMOperationsNotice keeps it after a refresh. */
    private static void storeNotice(int id, String title) {
        CMApplication app = CMApplication.getInstance();
        SQLiteDatabase db = app.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
        db.execSQL(app.getString(R.string.cm_db_table_operations_notice_create_if_not_exists));
        db.execSQL(app.getString(R.string.cm_db_table_operations_notice_info_create_if_not_exists));
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("metroId", 2);
        values.put("title", title);
        values.put("content", title);
        values.put("isImportant", 1);
        values.put("priority", 1);
        values.put("publishedDate", "2025-01-01");
        values.put("activeBefore", Integer.MAX_VALUE);
        values.put("importantFrom", 0);
        values.put("importantTo", Integer.MAX_VALUE);
        values.put("action", "http://localhost:8787/infobox/" + id);
        values.put("thumbUrl", "");
        db.insertWithOnConflict("operationsNotice", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        CMOperationsNotice.getInstance().setCurrentMetroId(0);
        CMOperationsNotice.getInstance().setCurrentMetroId(2);
    }
}
