package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tc.cm.SampleCity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.AppDriver;
import stubserver.StubServer;

/**
 * The older route job on 青湾 (id 2): the station choice (by pinyin, initials or name), the route
 * screen, its modes, favourite, history and report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class CMRouteActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    /** The map screen's search box, then the start and end typed and each first match picked. */
    static void planRoute(AppDriver driver, String start, String end) {
        driver.click("起点");
        driver.type("@activity_select_station_input_start", start);
        driver.click("@select_station_item_name");
        driver.type("@activity_select_station_input_end", end);
        driver.click("@select_station_item_name");
        driver.click("@tc_action_bar_right_btn"); // 出发
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof CMRouteActivity
                && driver.texts().stream().anyMatch(t -> t.startsWith("[route_info1]"))));
    }

    static AppDriver openMap() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(AppDriver.intent(".activity.CMMainActivity", ""));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[mainmap_fragment_menu_name] 青湾")));
        return driver;
    }

    @Test
    public void aRouteShowsItsTimeFaresTaxiTrainsAndStops() throws Exception {
        AppDriver driver = openMap();
        planRoute(driver, "bs", "南港");
        List<String> texts = driver.texts();
        assertTrue(texts.contains("[route_start_name] 北山"));
        assertTrue(texts.contains("[route_end_name] 南港"));
        assertTrue(texts.contains("[route_info0] 票价3元　青湾通2.7元"));
        assertTrue(texts.contains("[route_info1] 约9分钟　换乘0次　3站"));
        assertTrue(texts.contains("[route_earlest_time] 05:30"));
        assertTrue(texts.contains("[route_latest_time] 23:30"));
        assertTrue(texts.contains("[route_taxi_info] 打车约7.6公里，约22元"));
        assertEquals("[北山, 中心, 南桥, 南港]", stops(driver).toString());
    }

    private static List<String> stops(AppDriver driver) {
        return driver.texts().stream().filter(t -> t.startsWith("[route_item_name] ")).map(t -> t.substring(18)).collect(Collectors.toList());
    }

    /** 西门 → 公园: the fastest way changes twice, 少换乘 once (西线 to 花园); each goes to history. */
    @Test
    public void theModesAFavouriteAndTheHistory() throws Exception {
        AppDriver driver = openMap();
        planRoute(driver, "ximen", "gy");
        assertTrue(driver.texts().contains("[route_info1] 约14分钟　票价暂无票价　换乘2次　3站"));
        assertEquals("[西门, 中心, 南桥, 公园]", stops(driver).toString());
        driver.click("@route_title_less_exchange");
        assertTrue(driver.texts().contains("[route_info1] 约23分钟　票价暂无票价　换乘1次　2站"));
        assertEquals("[西门, 花园, 公园]", stops(driver).toString());

        driver.click("收藏");
        assertTrue(driver.toasts.contains("成功收藏"));
        driver.back();

        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[right_item_route_layout_start] 西门")));
        assertTrue(driver.texts().contains("[right_item_route_layout_end] 公园"));
        driver.click("历史");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[right_item_station_layout_name] 西门")));
        assertTrue(driver.texts().contains("[right_item_station_layout_name] 公园"));
        driver.click("@right_item_route_layout_start"); // the route again, from history
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof CMRouteActivity));
        assertTrue(driver.texts().stream().anyMatch(t -> t.startsWith("[route_info1] 约")));
    }

    @Test
    public void aRouteReportGoesToTheServerAndAnEmptyOneIsRefused() throws Exception {
        AppDriver driver = openMap();
        planRoute(driver, "bs", "南港");
        driver.click("纠错");
        assertTrue(driver.texts().contains("[route_report_start] 北山"));
        driver.click("@tc_action_bar_right_btn"); // 发送 with no text
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.click("@button1");

        driver.click("票价不准确");
        driver.type("@route_report_content", "票价显示3元");
        driver.type("@route_report_contact", "rider@example.com");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(3000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));
        assertTrue(driver.activity() instanceof CMRouteActivity);
        StubServer.Request report = city.server.requests.stream().filter(r -> r.path.equals("/restsvcs/issue")).findFirst().get();
        assertEquals("1006", report.param("type"));
        assertEquals("起点：北山\n终点：南港\n票价显示3元", report.param("description"));
        assertEquals("rider@example.com", report.param("email"));
        assertEquals("2", report.param("cityId"));
    }
}
