package com.tc.cm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.tc.cm.CMApplication;

import com.tc.cm.SampleCity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;
import run.AppDriver;
import stubserver.StubServer;

/**
 * Route planning in 青湾 (id 2): SelectStationActivity, RouteActivity, history, favourites, home
 * and company. Lines of the sample data: 1号线 西门-中心-东湖-东站 (3, 2, 3 min), 2号线
 * 北山-中心-南桥-南港 (3, 2, 4), 环线 南桥-公园-花园-湖滨 (2 each), 西线 西门-花园 (18); changes at
 * 中心 4, 南桥 3, 西门 3, 花园 3 min.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class RouteActivityTest {

    private static final String NO_UPDATE = "<versions><app><key>4.2.31</key><version>2025072112</version>"
            + "<url>http://localhost:8787/app.apk</url><string>已是最新</string></app></versions>";

    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = new StubServer().start();
        server.versions = NO_UPDATE;
        server.bytesPerSecond = 0;
        SQLiteDatabase.deleteDatabase(new File(MetroDatabase.dbName)); // the user database outlives a test
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static AppDriver enterCity() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.settle(500);
        return driver;
    }

    /** On the map screen: the search box, then start and end typed and picked from the list, then 确定. */
    private static void plan(AppDriver driver, String start, String end) {
        driver.click("@search_box");
        choose(driver, "@activity_select_station_start_station_name", start);
        choose(driver, "@activity_select_station_end_station_name", end);
        driver.click("确定");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof RouteActivity && summary(driver) != null));
    }

    /** Types into the field and picks the first station the list offers. */
    private static void choose(AppDriver driver, String field, String typed) {
        driver.type(field, typed);
        driver.click("@list_cell_text1");
    }

    private static String summary(AppDriver driver) {
        for (String text : driver.texts()) if (text.startsWith("[route_summary] ")) return text.substring(16);
        return null;
    }

    private static List<String> shown(AppDriver driver, String id) {
        List<String> out = new ArrayList<>();
        for (String text : driver.texts()) if (text.startsWith("[" + id + "] ")) out.add(text.substring(id.length() + 3));
        return out;
    }

    private static void backToMain(AppDriver driver) {
        driver.back();
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof MainActivity));
    }

    @Test
    public void twoPairsGiveRoutesWhoseStopsTimeAndFareFollowFromTheSampleData() {
        AppDriver driver = enterCity();

        // 北山 → 南港 on 2号线: 3 + 2 + 4 min; RATES (5, 7): 3 元, card 2.7 元, taxi 7.6 km 22 元.
        plan(driver, "bs", "南港"); // initials, then a name
        assertEquals("约9分钟 · 换乘0次 · 3站", summary(driver));
        assertEquals(List.of("单程票3元，青湾通2.7元"), shown(driver, "route_transfer_price"));
        assertEquals(List.of("打车7.6公里，约22元"), shown(driver, "route_taxi"));
        assertEquals(List.of("05:30"), shown(driver, "route_time_from")); // first train from 北山 towards 南港
        assertEquals(List.of("23:30"), shown(driver, "route_time_to"));   // its last train
        assertEquals(List.of("北山", "中心", "南桥", "南港"), shown(driver, "step_name"));
        assertEquals(List.of("0分钟", "9分钟"), shown(driver, "step_time"));
        backToMain(driver);

        // 西门 → 南港: 1号线 to 中心 (3), change (4), 2号线 to 南港 (2 + 4); RATES row (7, 1) read the other way.
        plan(driver, "ximen", "nangang"); // pinyin
        assertEquals("约13分钟 · 换乘1次 · 3站", summary(driver));
        assertEquals(List.of("单程票4元，青湾通3.8元"), shown(driver, "route_transfer_price"));
        assertEquals(List.of("打车10.5公里，约33元"), shown(driver, "route_taxi"));
        // First train of 1号线 at 西门; the last departure that still makes the last 2号线 train is 1号线's 23:00.
        assertEquals(List.of("06:00"), shown(driver, "route_time_from"));
        assertEquals(List.of("23:00"), shown(driver, "route_time_to"));
        assertEquals(List.of("西门", "中心", "南桥", "南港"), shown(driver, "step_name"));
        assertEquals(List.of("0分钟", "7分钟", "13分钟"), shown(driver, "step_time")); // boards 2号线 at 3 + 4
        assertEquals(List.of("东站", "南港"), shown(driver, "step_instruction")); // the direction of each line
    }

    @Test
    public void theFewerTransfersTabTakesTheRouteWithFewerChanges() {
        AppDriver driver = enterCity();
        plan(driver, "xm", "gy");
        RouteActivity route = (RouteActivity) driver.activity();
        // 最快 (the query's default): 1号线, 2号线, 环线: 3 + 4 + 2 + 3 + 2 = 14 min, two changes.
        assertTrue(driver.find("@route_tab_right").isSelected());
        assertEquals("约14分钟 · 票价暂无票价 · 换乘2次 · 3站", summary(driver));
        assertEquals(List.of("西门", "中心", "南桥", "公园"), shown(driver, "step_name"));

        driver.click("少换乘"); // each change costs 65535 more: 西线, then 环线 at 花园: 18 + 3 + 2 = 23 min
        assertTrue(driver.waitFor(3000, () -> "约23分钟 · 票价暂无票价 · 换乘1次 · 2站".equals(summary(driver))));
        assertTrue(driver.find("@route_tab_left").isSelected());
        assertFalse(AppState.getInstance().routeQuery.fastest);
        List<String> stops = new ArrayList<>();
        for (MetroMap.Node node : AppState.getInstance().routeQuery.route.nodes) {
            stops.add(AppState.getInstance().getMetroMap().stations.get(node.stationId).stationName);
        }
        assertEquals(List.of("西门", "花园", "花园", "公园"), stops);

        driver.click("最快");
        assertTrue(driver.waitFor(3000, () -> "约14分钟 · 票价暂无票价 · 换乘2次 · 3站".equals(summary(driver))));
        assertSame(route, driver.activity());

        // each way was saved to history once, with its mode
        List<Boolean> modes = new ArrayList<>();
        for (Object o : MetroDatabase.HistoryTable.loadHistory(driver.app, false)) {
            MetroDatabase.HistoryRecord record = (MetroDatabase.HistoryRecord) o;
            if (!record.isStation) modes.add(record.isFastest);
        }
        assertEquals(List.of(false, true), modes); // newest first
    }

    @Test
    public void faresAreLookedUpInEitherDirectionOfRates() {
        AppDriver driver = enterCity();
        MetroMap map = AppState.getInstance().getMetroMap();
        assertArrayEquals(new float[] {4f, 3.8f}, map.findRates(7, 1), 0.001f); // as stored
        assertArrayEquals(new float[] {4f, 3.8f}, map.findRates(1, 7), 0.001f); // the other way
        assertArrayEquals(new float[] {3f, 2.7f}, map.findRates(7, 5), 0.001f);
        assertArrayEquals(new float[] {5f}, map.findRates(9, 1), 0.001f); // cardRate 0: one fare
        assertNull(map.findRates(2, 3)); // no row
        assertEquals("打车10.5公里，约33元", map.taxiInfo(1, 7).toString());
        assertNull(map.taxiInfo(2, 3));

        // one fare only: the summary carries it; no row at all: "暂无票价", no taxi line
        plan(driver, "huayuan", "xm");
        assertEquals("约16分钟 · 票价5元 · 换乘2次 · 4站", summary(driver));
        assertTrue(shown(driver, "route_transfer_price").isEmpty());
        assertEquals(List.of("打车9.8公里，约30元"), shown(driver, "route_taxi"));
        backToMain(driver);
        plan(driver, "zx", "dh");
        assertEquals("约2分钟 · 票价暂无票价 · 换乘0次 · 1站", summary(driver));
        assertTrue(shown(driver, "route_taxi").isEmpty());
    }

    @Test
    public void anEmptyFieldAndTheSameStationAtBothEndsGetTheCodesOwnAnswers() {
        AppDriver driver = enterCity();
        SettingsActivity.saveHome(driver.app, 2, 0, 0, null); // home: 中心
        driver.click("@search_box");
        driver.click("确定");
        assertTrue(driver.texts().contains("[message] 请选择列表上的地址作为起点"));
        driver.click("知道了");

        choose(driver, "@activity_select_station_start_station_name", "zx");
        driver.click("确定");
        assertTrue(driver.texts().contains("[message] 请选择列表上的地址作为终点"));
        driver.click("知道了");

        // picking the start station from the list as the end empties the start
        choose(driver, "@activity_select_station_end_station_name", "zhongxin");
        assertEquals(List.of(), shown(driver, "activity_select_station_start_station_name"));
        assertEquals(List.of("中心"), shown(driver, "activity_select_station_end_station_name"));

        // home (中心) as the start keeps the end: 确定 refuses the pair and the screen stays
        driver.click("@activity_select_station_start_station_name");
        driver.click("家");
        assertEquals(List.of("中心"), shown(driver, "activity_select_station_start_station_name"));
        driver.click("确定");
        assertTrue(driver.texts().contains("[message] 起点和终点不能设置为同一站哦"));
        driver.click("OK");
        assertEquals(SelectStationActivity.class, driver.activity().getClass());
        assertNull(AppState.getInstance().routeQuery.startStation);
    }

    @Test
    public void aPlannedRouteIsInHistoryAndBecomesAFavourite() {
        AppDriver driver = enterCity();
        plan(driver, "bs", "nangang");
        driver.click("收藏");
        assertEquals("成功收藏", driver.toasts.get(driver.toasts.size() - 1));
        backToMain(driver);

        driver.click("收藏"); // the right drawer: history first
        driver.settle(500);
        assertEquals(List.of("北山"), shown(driver, "start_name"));
        assertEquals(List.of("南港"), shown(driver, "end_name"));
        assertTrue(shown(driver, "title").containsAll(List.of("北山", "南港"))); // the stations chosen
        driver.click("@favorite_tab");
        driver.settle(500);
        assertEquals(List.of("北山"), shown(driver, "start_name"));
        assertEquals(List.of("南港"), shown(driver, "end_name"));

        // the route again from the drawer's history: not saved to history a second time
        driver.click("@history_tab");
        driver.settle(500);
        driver.click("@end_name");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof RouteActivity && summary(driver) != null));
        assertEquals("约9分钟 · 换乘0次 · 3站", summary(driver));
        assertTrue(driver.find("@route_favorite_icon").isSelected());
        driver.click("收藏");
        assertEquals("取消收藏", driver.toasts.get(driver.toasts.size() - 1));
        driver.click("收藏");
        assertEquals(1, routes(MetroDatabase.HistoryTable.loadHistory(driver.app, false)));
        assertEquals(1, routes(MetroDatabase.HistoryTable.loadHistory(driver.app, true)));
        backToMain(driver);

        // SelectStationActivity lists the history; its 收藏 opens the favourites
        driver.click("@search_box");
        assertEquals(List.of("南港", "北山"), shown(driver, "list_cell_text1").subList(1, 3)); // after the route's start
        driver.click("@start_favorite_button");
        assertEquals(FavoriteListActivity.class, driver.activity().getClass());
        assertEquals(List.of("北山"), shown(driver, "list_cell_text1")); // the favourite route's start
        driver.click("北山");
        assertEquals(SelectStationActivity.class, driver.activity().getClass());
        assertEquals(List.of("北山"), shown(driver, "activity_select_station_start_station_name"));
    }

    private static int routes(List<?> records) {
        int n = 0;
        for (Object o : records) if (!((MetroDatabase.HistoryRecord) o).isStation) n++;
        return n;
    }

    @Test
    public void homeAndCompanySetInSettingsAreOfferedAsStartAndEnd() {
        AppDriver driver = enterCity();
        driver.click("我的");
        driver.settle(500);
        driver.click("设置");
        driver.click("@config_1");
        assertEquals(SingleStationSelectActivity.class, driver.activity().getClass());
        choose(driver, "@search_edit", "zx");
        assertEquals(List.of("中心"), shown(driver, "config_1_txt"));
        driver.click("@config_2");
        choose(driver, "@search_edit", "donghu");
        assertEquals(List.of("东湖"), shown(driver, "config_2_txt"));
        backToMain(driver);
        driver.click("我的");
        driver.settle(500);
        driver.click("设置");
        assertEquals(List.of("中心"), shown(driver, "config_1_txt")); // read again when the screen opens
        assertEquals(List.of("东湖"), shown(driver, "config_2_txt"));
        backToMain(driver);

        driver.click("@search_box");
        driver.click("家");
        driver.click("@activity_select_station_end_station_name");
        driver.click("公司");
        assertEquals(List.of("中心"), shown(driver, "activity_select_station_start_station_name"));
        assertEquals(List.of("东湖"), shown(driver, "activity_select_station_end_station_name"));
        driver.click("确定");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof RouteActivity && summary(driver) != null));
        assertEquals(List.of("中心", "东湖"), shown(driver, "step_name"));
    }

    @Test
    public void withoutAHomeItsButtonPicksOneSavesItAndUsesIt() {
        AppDriver driver = enterCity();
        driver.click("@search_box");
        driver.click("家");
        assertEquals(SingleStationSelectActivity.class, driver.activity().getClass());
        choose(driver, "@search_edit", "nq");
        assertEquals(List.of("南桥"), shown(driver, "activity_select_station_start_station_name"));
        assertEquals(6, SettingsActivity.loadHome(driver.app).stationId);
        assertNull(SettingsActivity.loadCompany(driver.app));
    }

    @Test
    public void event118RefreshesTheMapScreenAndClosesTheRouteAndListScreens() {
        AppDriver driver = enterCity();
        plan(driver, "bs", "nangang");
        Intent other = new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 117);
        driver.activity().sendBroadcast(other);
        driver.settle(200);
        assertEquals(RouteActivity.class, driver.activity().getClass());

        // as the station screen sends it: the route screen finishes; the map screen, refreshing while
        // the query still holds the pair, opens another, which 118 of the first one's end closes again
        driver.activity().sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 118));
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof MainActivity));
        // the route screen resets the query as it goes and says so with 118: the map screen shows no selection
        driver.settle(200);
        assertNull(AppState.getInstance().routeQuery.startStation);
        assertEquals(List.of("起点"), shown(driver, "main_start_station"));

        driver.click("@lines_button");
        assertEquals(LinesActivity.class, driver.activity().getClass());
        driver.activity().sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 118));
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof MainActivity));
    }

    @Test
    public void aNamedStartFarFromItsStationShowsTheStraightDistanceWhenTheTransitSearchFindsNothing() {
        AppDriver driver = enterCity();
        MetroMap map = AppState.getInstance().getMetroMap();
        MetroMap.Station start = map.stations.get(2); // 中心
        // a place about 2.2 km south of 中心, as a saved history route would name it
        AppState.getInstance().routeQuery.assign(start, "青湾博物馆", start.convertedLat - 0.02, start.convertedLong,
                map.stations.get(3), null, 0, 0, true);
        driver.start(new Intent(driver.app, RouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true));
        assertTrue(driver.waitFor(5000, () -> summary(driver) != null));
        driver.settle(300); // the transit search's answer
        assertEquals("青湾博物馆", shown(driver, "step_name").get(0));
        assertEquals(List.of("2.2km"), shown(driver, "step_distance"));
    }

    @Test
    public void inCity27TheOkButtonLeavesTheRouteToLoadRouteAndOpen() {
        AppDriver driver = SampleCity.enter("东京");
        driver.settle(500);
        driver.click("@search_box");
        choose(driver, "@activity_select_station_start_station_name", "qyt");
        choose(driver, "@activity_select_station_end_station_name", "bc");
        driver.click("确定");
        driver.settle(1000);
        String front = driver.activity().getClass().getSimpleName();
        assertTrue(front, front.equals("TKYRouteListActivity") || front.equals("TKYRouteActivity"));
    }
}
