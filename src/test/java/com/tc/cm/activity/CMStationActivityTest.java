package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.AppDriver;
import stubserver.StubServer;

/** The older lines, line and station screens on 青湾 (id 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class CMStationActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    /** Lines → 1号线 → 中心 (trains, toilet guide, exits with POIs) → 设为起点; then A-Z → 东站 → 设为终点 opens the route. */
    @Test
    public void aStationFromTheLinesBecomesTheStartAndAnotherTheEnd() throws Exception {
        AppDriver driver = CMRouteActivityTest.openMap();
        driver.click("线路");
        assertTrue(driver.texts().contains("[lines_line_item_name] 1号线"));
        assertTrue(driver.texts().contains("[lines_line_item_info] 西门 - 东站"));
        driver.click("1号线");
        assertTrue(driver.texts().contains("[tc_action_bar_title] 1号线"));
        assertTrue(driver.texts().contains("[line_station_item_times] 06:03 / 23:03"));
        driver.click("中心");
        List<String> texts = driver.texts();
        assertTrue(texts.contains("[station_name] 中心"));
        assertTrue(texts.contains("[text] 开往东站"));
        assertTrue(texts.contains("[time] 06:03/ 23:03"));
        assertTrue(texts.contains("[text] 开往北山"));
        assertTrue(texts.contains("[time] 05:36/ 00:16"));
        assertTrue(texts.contains("站厅层B口附近（付费区内）"));
        assertTrue(texts.contains("A口出口"));
        assertTrue(texts.contains("青湾博物馆"));

        driver.click("设为起点");
        // The station answers its caller and broadcasts event 7: the lists close, the map shows the start.
        Intent answer = shadowOf(driver.app).getBroadcastIntents().stream()
                .filter(i -> CMApplication.broadcastAction.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(7, answer.getIntExtra("BROAD_CAST_EVENT_KEY", 0));
        assertTrue(driver.waitFor(2000, () -> driver.activity() instanceof CMMainActivity));
        assertTrue(driver.texts().contains("[title_search_start] 中心"));

        driver.click("线路");
        driver.click("@lines_title_by_station");
        texts = driver.texts();
        assertTrue(texts.indexOf("[lines_station_item_initial] D") < texts.indexOf("[lines_station_item_name] 东站"));
        assertTrue(texts.indexOf("[lines_station_item_name] 东站") < texts.indexOf("[lines_station_item_initial] G"));
        driver.click("东站");
        driver.click("设为终点");
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof CMRouteActivity));
        assertTrue(driver.texts().contains("[route_info1] 约5分钟　票价暂无票价　换乘0次　2站"));
    }

    @Test
    public void aStationsExitsAndItsReportToTheServer() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(AppDriver.intent(".activity.CMStationActivity", "KEY_STATION_ID=int:2"));
        driver.click("出口地图");
        assertTrue(driver.activity() instanceof CMStationExitActivity);
        assertTrue(driver.texts().contains("[layout_station_exit_title_name] 中心"));
        assertTrue(driver.texts().contains("B口出口"));
        assertTrue(driver.texts().contains("中心广场"));
        driver.back();

        driver.click("纠错");
        assertTrue(driver.activity() instanceof CMStationReportActivity);
        driver.click("@tc_action_bar_right_btn"); // 发送 with nothing written
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.click("@button1");
        driver.type("@station_report_content", "B口电梯停用");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(3000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));
        assertTrue(driver.activity() instanceof CMStationActivity);
        StubServer.Request report = city.server.requests.stream().filter(r -> r.path.equals("/restsvcs/issue")).findFirst().get();
        assertEquals("2000", report.param("type"));
        assertEquals("所在站点：中心\n其他问题：B口电梯停用", report.param("description"));
    }
}
