package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.metro.AppState;
import run.AppDriver;
import stubserver.StubServer;

/**
 * Tokyo routes (city 27): online through the transit site's stand-in (TKYRouteListActivity, then
 * a route's timeline), offline on the city's own map. Sample data: 青叶线 青葉台-中央-白川 (4, 4 min),
 * 若松线 西町-中央-東町 (3, 3), a change at 中央 of 3 min.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TKYRouteActivityTest {

    /** The trains at 青葉台 towards 白川 in the sample STATIONTIMES. */
    private static final List<String> WEEKDAY = Arrays.asList("05:30", "06:00", "06:20", "07:00", "22:40");
    private static final List<String> WEEKEND = Arrays.asList("06:00", "07:00", "07:30", "22:40");

    @Rule
    public final SampleCity city = new SampleCity().noUpdate();

    /** The chosen route is a static of the screen: it would outlive the test, as in one process. */
    @After
    public void forgetRoute() {
        TKYRouteActivity.pendingRoute = null;
    }

    /** From the map screen: the two stations typed and picked, then 确定. */
    private static void plan(AppDriver driver, String start, String end) {
        driver.click("@search_box");
        driver.type("@activity_select_station_start_station_name", start);
        driver.click("@list_cell_text1");
        driver.type("@activity_select_station_end_station_name", end);
        driver.click("@list_cell_text1");
        driver.click("确定");
    }

    private static List<String> shown(AppDriver driver, String id) {
        return driver.texts().stream().filter(t -> t.startsWith("[" + id + "] "))
                .map(t -> t.substring(id.length() + 3)).collect(Collectors.toList());
    }

    private StubServer.Request lastSearch() {
        StubServer.Request last = null;
        for (StubServer.Request r : city.server.requests) if (r.path.equals("/transit/search/result")) last = r;
        return last;
    }

    private static LocalDateTime requested(StubServer.Request r) {
        return LocalDateTime.of(Integer.parseInt(r.param("y")), Integer.parseInt(r.param("m")), Integer.parseInt(r.param("d")),
                Integer.parseInt(r.param("hh")), Integer.parseInt(r.param("m1")) * 10 + Integer.parseInt(r.param("m2")));
    }

    /** The rows of 青葉台 → 白川 for the next three trains at or after the time: 8 minutes each on 青叶线. */
    private static List<String> rowsFrom(LocalDateTime time) {
        List<String> rows = new ArrayList<>();
        for (int d = 0; rows.size() < 3; d++) {
            DayOfWeek day = time.toLocalDate().plusDays(d).getDayOfWeek();
            for (String t : day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY ? WEEKEND : WEEKDAY) {
                if (rows.size() < 3 && (d > 0 || t.compareTo(time.toLocalTime().toString()) >= 0)) {
                    rows.add(t + " ⇒ " + LocalTime.parse(t).plusMinutes(8) + "，8分钟，200円 青叶线");
                }
            }
        }
        return rows;
    }

    @Test
    public void onlineTheListShowsTheSitesRoutesForThePairAndTimeAndARouteOpensItsTimeline() {
        AppDriver driver = SampleCity.enter("东京");
        city.server.bytesPerSecond = 1000; // a slow answer: the loading dialog stays up meanwhile
        LocalDateTime before = LocalDateTime.now(ZoneId.of("Asia/Tokyo")).truncatedTo(ChronoUnit.MINUTES);
        plan(driver, "qyt", "bc");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertTrue(driver.waitFor(10000, () -> driver.activity() instanceof TKYRouteListActivity));
        assertFalse(loading.isShowing());

        StubServer.Request search = lastSearch();
        assertEquals("青葉台", search.param("from")); // the stations' name_jp
        assertEquals("白川", search.param("to"));
        LocalDateTime time = requested(search); // now, in Tokyo
        assertTrue(!time.isBefore(before) && !time.isAfter(LocalDateTime.now(ZoneId.of("Asia/Tokyo"))));
        assertEquals(List.of("青葉台"), shown(driver, "routeStart"));
        assertEquals(List.of("白川"), shown(driver, "routeStop"));
        List<String> rows = rowsFrom(time);
        assertEquals(rows, shown(driver, "webView1").stream().map(t -> t.substring("shows ".length())).collect(Collectors.toList()));

        String departure = rows.get(1).substring(0, 5);
        driver.click(departure);
        assertEquals(TKYRouteActivity.class, driver.activity().getClass());
        String atChuo = LocalTime.parse(departure).plusMinutes(4).toString(), arrival = LocalTime.parse(departure).plusMinutes(8).toString();
        assertEquals(List.of("线路二  "), shown(driver, "title"));
        assertEquals(List.of("用时8分钟，换乘0次，票价200円，距离6.8km"), shown(driver, "textView_route_summary"));
        assertEquals(List.of("发车时间：" + departure + "，到站时间：" + arrival), shown(driver, "textView_route_time"));
        assertEquals(List.of("青葉台", "中央", "白川"), shown(driver, "textView_station_name"));
        assertEquals(List.of(departure, atChuo, arrival), shown(driver, "textView_time"));
    }

    @Test
    public void offlineOkOpensTheRouteOfTheCitysOwnMap() {
        AppDriver driver = SampleCity.enter("东京");
        driver.network(false);
        plan(driver, "qyt", "dt");
        assertEquals(TKYRouteActivity.class, driver.activity().getClass());
        assertNull(lastSearch());
        driver.settle(500);
        assertEquals(List.of("约10分钟 · 换乘1次 · 2站"), shown(driver, "textView_route_summary"));
        assertEquals(List.of("青叶台", "中央", "东町"), shown(driver, "textView_station_name"));
        assertEquals(List.of("0分钟", "7分钟", "10分钟"), shown(driver, "textView_time")); // the last row: the arrival
    }

    @Test
    public void theDepartureTimePickedIsSentAsTokyoTimeWhateverTheDevicesZone() {
        AppDriver driver = SampleCity.enter("东京");
        plan(driver, "qyt", "bc");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof TKYRouteListActivity));
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            driver.click("出发时间");
            driver.set("@datePicker", "2027-01-08"); // a Friday
            driver.set("@timePicker", "22:41");
            driver.click("OK");
            assertTrue(driver.waitFor(5000, () -> requested(lastSearch()).equals(LocalDateTime.of(2027, 1, 8, 22, 41))));
            driver.settle(200);
        } finally {
            TimeZone.setDefault(zone);
        }
        // No more trains that Friday: Saturday's first three.
        assertEquals(List.of("shows 06:00 ⇒ 06:08，8分钟，200円 青叶线", "shows 07:00 ⇒ 07:08，8分钟，200円 青叶线",
                "shows 07:30 ⇒ 07:38，8分钟，200円 青叶线"), shown(driver, "webView1"));
    }

    @Test
    public void aSearchTheSiteCannotAnswerGivesTheListsOwnStates() {
        AppDriver driver = SampleCity.enter("东京");
        plan(driver, "qyt", "bc");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof TKYRouteListActivity));
        List<String> rows = shown(driver, "webView1");
        // 青叶台 gets a Japanese name the site does not know, and the query names it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(CMApplication.getInstance().getExternalFilesPath() + "27/Metro.sqlite", null, 0);
        db.execSQL("UPDATE STATIONS SET name_jp = ? WHERE stationId = 1", new Object[] {"青葉台駅"});
        db.close();
        AppState.getInstance().routeQuery.startStation = AppState.getInstance().loadMetroData().stations.get(1);

        // A new departure time: the failure toast, and the list keeps its routes.
        driver.click("出发时间");
        driver.click("OK");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("Opps！线路查询失败")));
        assertEquals("青葉台駅", lastSearch().param("from"));
        assertEquals(rows, shown(driver, "webView1"));

        // A new search: no routes, so the list hands over to the route of the city's map.
        driver.back();
        driver.back();
        plan(driver, "qyt", "bc");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof TKYRouteActivity));
        assertEquals(2, driver.started.stream().filter(i -> i.getComponent().getClassName().endsWith("TKYRouteListActivity")).count());
        driver.settle(500);
        assertEquals(List.of("青叶台", "中央", "白川"), shown(driver, "textView_station_name"));
    }
}
