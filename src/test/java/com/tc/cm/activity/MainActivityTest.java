package com.tc.cm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.widget.ListView;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;
import com.tc.cm.fragment.CMTileMapFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

import run.AppDriver;
import stubserver.SampleCities;
import stubserver.StubServer;

/** The map screen of 青湾 (id 2), downloaded from the stand-in server and entered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class MainActivityTest {

    private static final String NO_UPDATE = "<versions><app><key>4.2.31</key><version>2025072112</version>"
            + "<url>http://localhost:8787/app.apk</url><string>已是最新</string></app></versions>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Rule
    public final SampleCity rule = new SampleCity();

    @After
    public void clearLocation() {
        System.clearProperty("stub.location");
    }

    /** Enters 青湾 and waits until its map is laid out. */
    private static AppDriver enterCity() {
        AppDriver driver = SampleCity.enter("青湾");
        assertTrue(driver.waitFor(5000, () -> map(driver) != null && map(driver).mapView.getWidth() > 0));
        return driver;
    }

    private static CMTileMapFragment map(AppDriver driver) {
        return ((MainActivity) driver.activity()).mapFragment;
    }

    /** The map screen again, as a later visit from another screen starts it. */
    private static void startMain(AppDriver driver) {
        driver.start(new Intent(driver.app, MainActivity.class));
        assertTrue(driver.waitFor(5000, () -> map(driver) != null && map(driver).mapView.getWidth() > 0));
    }

    /** Taps the station of that name where the map shows it. */
    private static void tapStation(AppDriver driver, String name) {
        for (MetroMap.Station station : AppState.getInstance().getMetroMap().stations.values()) {
            if (!station.stationName.equals(name)) continue;
            Point p = map(driver).mapView.toScreenPoint((int) station.dotX, (int) station.dotY);
            int[] at = new int[2];
            map(driver).mapView.getLocationInWindow(at);
            driver.tap(at[0] + p.x, at[1] + p.y);
            return;
        }
        throw new IllegalArgumentException(name);
    }

    private boolean requested(String path) {
        synchronized (rule.server.requests) {
            return rule.server.requests.stream().anyMatch(r -> r.path.equals(path));
        }
    }

    @Test
    public void aStationTapShowsItsBalloonAndStartThenEndAskForTheRoute() {
        AppDriver driver = enterCity();
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[alertTitle] 发现新版本程序")));
        driver.click("Cancel");
        assertEquals(1, map(driver).mapView.getCurrentZoomLevel());
        driver.click("@zoom_in_button");
        assertEquals(0, map(driver).mapView.getCurrentZoomLevel());
        driver.click("@zoom_out_button");
        assertEquals(1, map(driver).mapView.getCurrentZoomLevel());

        tapStation(driver, "中心");
        assertTrue(driver.texts().contains("[station_name] 中心"));
        driver.click("@start_station");
        assertTrue(driver.texts().contains("[main_start_station] 中心"));
        tapStation(driver, "南桥");
        assertTrue(driver.texts().contains("[station_name] 南桥"));
        driver.click("@end_station");

        assertEquals(RouteActivity.class.getName(), driver.started.get(driver.started.size() - 1).getComponent().getClassName());
    }

    @Test
    public void theUpdateDialogShowsOnlyForAVersionAboveTheThreshold() {
        rule.server.versions = NO_UPDATE; // 2025072112, the app's own threshold
        AppDriver driver = enterCity();
        File saved = new File(CMApplication.getInstance().getExternalFilesPath() + "versions_temp");
        assertTrue(driver.waitFor(5000, saved::isFile));
        driver.settle(500);
        assertFalse(driver.texts().contains("[alertTitle] 发现新版本程序"));

        rule.server.versions = NO_UPDATE.replace("2025072112", "2025072113");
        startMain(driver);
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[alertTitle] 发现新版本程序")));
        assertTrue(driver.texts().contains("[message] 更新内容：  1、已是最新  "));
        driver.click("前往下载");
        assertEquals("http://localhost:8787/app.apk", driver.outside.get(driver.outside.size() - 1).getDataString());
    }

    @Test
    public void headlinesAreCachedKeptWhileNothingIsNewerAndDroppedWhenTheCityHasNone() {
        rule.server.versions = NO_UPDATE;
        AppDriver driver = enterCity();
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("头条")));
        assertTrue(requested("/businesssvcs/localHeadLineList/cityId/2/modified/1"));
        SharedPreferences prefs = driver.app.getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        assertEquals(1735689600, prefs.getInt("LocalHeadLineModified2", 0));
        assertTrue(driver.texts().contains("[title] 春节期间1号线延长运营至24时")); // rollingIndex 1 comes first

        driver.click("@headline_view");
        assertEquals(WebViewActivity.class, driver.activity().getClass());
        assertEquals("http://headlines.example/businesssvcs/releaseLocalHeadLineList/cityId/2",
                driver.activity().getIntent().getStringExtra("WEBVIEW_URL"));

        startMain(driver); // nothing newer than what it has: the cached headlines stay
        assertTrue(driver.waitFor(5000, () -> requested("/businesssvcs/localHeadLineList/cityId/2/modified/1735689600")));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("头条")));
        assertEquals(1735689600, prefs.getInt("LocalHeadLineModified2", 0));

        rule.server.headlines.remove(2); // the city has no headlines any more
        startMain(driver);
        driver.settle(1000);
        assertFalse(driver.texts().contains("头条"));
        assertFalse(prefs.contains("LocalHeadLineContent2"));

        // an error status has no body: the screen stays, with what is cached
        rule.server.handle("/businesssvcs/localHeadLineList/cityId/2/", request -> StubServer.Reply.text(500, "text/plain", "down"));
        startMain(driver);
        assertTrue(driver.waitFor(5000, () -> rule.sent("/businesssvcs/localHeadLineList/cityId/2/modified/1").size() == 2));
        driver.settle(500);
        assertEquals(MainActivity.class, driver.activity().getClass());
        assertFalse(driver.texts().contains("头条"));
    }

    @Test
    public void locatingListsTheNearestStationOfAtMostThreeLinesNearestFirst() throws IOException {
        // 青湾 with a fourth line through 南桥 and 南港: near 南桥 three lines stop there, 1号线 is farther.
        rule.server.stop();
        File city = new File(temp.getRoot(), "qingwan");
        city.mkdirs();
        File sample = new File("stubs/cities/qingwan");
        Files.copy(new File(sample, "city.properties").toPath(), new File(city, "city.properties").toPath());
        String sql = new String(Files.readAllBytes(new File(sample, "Metro.sql").toPath()), StandardCharsets.UTF_8)
                + "\nINSERT INTO LINES VALUES (4, '4号线', 2, 0, 0, 0, '#8E44AD');\n"
                + "INSERT INTO NODES VALUES (13, 0, 4, 6, 0, 0);\nINSERT INTO NODES VALUES (14, 1, 4, 7, 0, 0);\n"
                + "INSERT INTO EDGES VALUES (13, 14, 3, 0, 0, 24001, 34001);\nINSERT INTO EDGES VALUES (14, 13, 3, 0, 0, 24001, 34001);\n";
        Files.write(new File(city, "Metro.sql").toPath(), sql.getBytes(StandardCharsets.UTF_8));
        rule.server = new StubServer(StubServer.DEFAULT_PORT, new SampleCities(temp.getRoot())).start();
        rule.server.versions = NO_UPDATE;
        System.setProperty("stub.location", "29.9980,119.9990"); // about 200 m from 南桥

        AppDriver driver = enterCity();
        SampleCity.locate(driver);
        assertEquals("定位中......", driver.toasts.get(driver.toasts.size() - 1));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[distance_hint] 最近")));

        List<String> lines = new ArrayList<>();
        for (String text : driver.texts()) if (text.startsWith("[lineName] ")) lines.add(text.substring(11));
        assertEquals(3, lines.size());
        assertEquals("2号线", lines.get(0));
        assertTrue(lines.containsAll(List.of("环线", "4号线")));
        assertTrue(driver.texts().contains("[station_name] 南桥"));

        driver.click("导航 >");
        assertEquals(BaiduNaviMapActivity.class, driver.activity().getClass());
        assertEquals(6, driver.activity().getIntent().getIntExtra("KEY_INT_STATION_ID", 0));
        driver.back();
        driver.click("@locate_button");
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[distance_hint] 最近")));
        driver.controller.recreate(); // a rotation: Android restores the pages
        assertTrue(driver.activity() instanceof MainActivity);
    }

    @Test
    public void theDrawersListTheUserDatabaseAndTheirEntriesOpenTheOtherScreens() {
        rule.server.versions = NO_UPDATE;
        AppDriver driver = enterCity();
        MetroDatabase.HistoryTable.saveHistoryStation(driver.app, null, 5, 0, 0); // 北山
        MetroDatabase.HistoryTable.saveFavoriteRoute(driver.app, true, 2, 7, 0, 0, 0, 0, null, null); // 中心 → 南港

        driver.click("收藏");
        driver.settle(500);
        assertTrue(driver.texts().contains("[title] 北山"));
        driver.click("@favorite_tab");
        driver.settle(500);
        assertTrue(driver.texts().contains("[start_name] 中心"));
        assertTrue(driver.texts().contains("[end_name] 南港"));
        driver.back();
        driver.settle(500);

        driver.click("我的");
        driver.settle(500);
        assertTrue(driver.texts().contains("[city_name] 青湾"));
        driver.click("下载城市");
        assertEquals(MetroListActivity.class, driver.activity().getClass());
        assertTrue(driver.activity().getIntent().getBooleanExtra("KEY_IS_FROM_MAINPAGE", false));

        String[][] entries = {{"意见和建议", "ReportActivity"}, {"设置", "SettingsActivity"}, {"@lines_button", "LinesActivity"}};
        for (String[] entry : entries) {
            startMain(driver);
            if (!entry[0].startsWith("@")) {
                driver.click("我的");
                driver.settle(500);
            }
            driver.click(entry[0]);
            assertEquals(entry[1], driver.activity().getClass().getSimpleName());
        }
    }

    /**
     * A tab's list changes only with its ListView told, both while it loads and after; a load
     * still running when the screen goes (a rotation) ends without it.
     */
    @Test
    public void theDrawersListsChangeOnlyWithTheListToldAndOutliveTheScreen() {
        rule.server.versions = NO_UPDATE;
        AppDriver driver = enterCity();
        MetroDatabase.HistoryTable.saveHistoryStation(driver.app, null, 5, 0, 0); // 北山
        MetroDatabase.HistoryTable.saveHistoryStation(driver.app, null, 6, 0, 0); // 南桥
        MetroDatabase.HistoryTable.saveFavoriteRoute(driver.app, true, 2, 7, 0, 0, 0, 0, null, null); // 中心 → 南港
        driver.click("收藏");
        driver.settle(500);
        ListView list = (ListView) driver.find("@list_view");
        assertTrue(list.getCount() >= 2); // with rows an earlier test of this class left

        driver.find("@favorite_tab").performClick();
        assertEquals(list.getAdapter().getCount(), list.getCount());
        SampleCity.tasksDone(); // loaded, not yet handed to the list
        assertEquals(list.getAdapter().getCount(), list.getCount());
        driver.settle(200);
        assertTrue(driver.texts().contains("[start_name] 中心"));

        driver.find("@history_tab").performClick();
        driver.controller.recreate();
        driver.settle(500);
        assertTrue(driver.activity() instanceof MainActivity);
    }

    @Test
    public void theRecommendSheetMailsThePictureOfTheAssetsAndQqShowsTheSdksError() throws IOException {
        rule.server.versions = NO_UPDATE;
        AppDriver driver = enterCity();
        driver.outside.clear(); // the storage permission request of the download
        driver.click("我的");
        driver.settle(500);
        driver.click("推荐给朋友");
        driver.click("邮件");

        Intent mail = driver.outside.get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("点此下载地铁通：http://download.example/app"));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tc.cm.fileprovider/cache/2025072112recommendation_pic.png", uri.toString());
        try (InputStream in = driver.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/recommendation_pic.png").toPath()), in.readAllBytes());
        }

        driver.click("我的");
        driver.settle(500);
        driver.click("推荐给朋友");
        driver.click("QQ");
        assertEquals("QQ：未安装QQ", driver.toasts.get(driver.toasts.size() - 1));
    }
}
