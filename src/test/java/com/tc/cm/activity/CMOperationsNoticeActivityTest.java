package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tc.cm.CMOperationsNotice;
import com.tc.cm.SampleCity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Operations notices of 青湾 (stubs/cities/qingwan/notices.json) from the stand-in server: the
 * list, a notice and its correction, an incident report, and the main pane's banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen: the seven notices fit on it
public class CMOperationsNoticeActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity().noUpdate();

    private static final String TITLE = "[cm_operations_notice_item_title] ";

    private static List<String> titles(AppDriver driver) {
        List<String> titles = new ArrayList<>();
        for (String text : driver.texts()) if (text.startsWith(TITLE)) titles.add(text.substring(TITLE.length()));
        return titles;
    }

    /** The notice list as the main pane's 运营通知 opens it. */
    private static AppDriver noticeList(AppDriver driver) {
        driver.start(new Intent(driver.app, CMOperationsNoticeActivity.class));
        assertTrue(driver.waitFor(5000, () -> titles(driver).size() == 7));
        return driver;
    }

    @Test
    public void listsTheCitysNoticesAndSendsACorrectionOfOne() throws Exception {
        AppDriver driver = noticeList(SampleCity.olderCity());
        // the server's order (newest first): its first page of five, then the page after 103
        assertEquals(Arrays.asList("暑期延长运营", "中心站新增母婴室", "1号线信号升级 末班车提前", "西线列车时刻调整",
                "南桥站B口施工临时关闭", "青湾通充值优惠", "环线1月1日开通运营"), titles(driver));
        StubServer.Request first = rule.sent("/restsvcs/infobox").get(0), more = rule.sent("/restsvcs/infobox").get(1);
        assertEquals(Arrays.asList("1", "2", "0"), Arrays.asList(first.param("action"), first.param("cityId"), first.param("modified")));
        assertEquals(Arrays.asList("2", "2", "103"), Arrays.asList(more.param("action"), more.param("cityId"), more.param("currentMessageId")));

        driver.click("南桥站B口施工临时关闭");
        assertTrue(driver.texts().contains("[tc_webview] loads http://localhost:8787/static/uploads/metro/infobox/103/index.html"));
        driver.click("@broadcast_item_report");
        assertTrue(driver.texts().contains("[broadcast_item_report_title] 原文标题：“南桥站B口施工临时关闭”"));
        driver.type("@broadcast_item_report_content", "B口已恢复开放");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));
        StubServer.Request report = rule.sent("/restsvcs/advice").get(0);
        assertEquals("103", report.param("noticeId"));
        assertEquals("关于《南桥站B口施工临时关闭》：B口已恢复开放", report.param("advice"));
        assertEquals("2", report.param("cityId"));
        assertTrue(driver.activity() instanceof CMOperationsNoticeItemActivity); // the correction closed
    }

    @Test
    public void emptyCorrectionIsNotSent() throws Exception {
        AppDriver driver = noticeList(SampleCity.olderCity());
        driver.click("青湾通充值优惠");
        driver.click("@broadcast_item_report");
        driver.type("@broadcast_item_report_content", "   ");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.settle(500);
        assertTrue(rule.sent("/restsvcs/advice").isEmpty());
    }

    /**
     * Read back from the user database, as a new start does, important notices come first (lower
     * priority first), then the others newest first; the server, asked with the modified it sent,
     * sends nothing new and the list stays so.
     */
    @Test
    public void storedNoticesListTheImportantOnesFirst() throws Exception {
        AppDriver driver = noticeList(SampleCity.olderCity());
        driver.back();
        CMOperationsNotice.getInstance().release();
        CMOperationsNotice.getInstance().setCurrentMetroId(2);

        driver.start(new Intent(driver.app, CMOperationsNoticeActivity.class));
        driver.settle(1000);
        assertEquals(Arrays.asList("1号线信号升级 末班车提前", "南桥站B口施工临时关闭", "暑期延长运营", "中心站新增母婴室",
                "西线列车时刻调整", "青湾通充值优惠", "环线1月1日开通运营"), titles(driver));
        StubServer.Request again = rule.sent("/restsvcs/infobox").stream().filter(r -> "1".equals(r.param("action"))).collect(Collectors.toList()).get(1);
        assertEquals("1754006400", again.param("modified"));
    }

    @Test
    public void anIncidentReportGoesToTheServerWithItsPicture() throws Exception {
        AppDriver driver = noticeList(SampleCity.olderCity());
        driver.click("@operations_notice_report");
        driver.type("@broadcast_report_content", "中心站A口扶梯停运");
        driver.click("@broadcast_report_pic");
        driver.click("相册");
        driver.answer(new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/popup_message.png").getAbsoluteFile())));
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("图片发送成功")));

        StubServer.Request report = rule.sent("/restsvcs/advice").get(0);
        assertEquals("事件报告：中心站A口扶梯停运", report.param("advice"));
        // the first line of the spinner (西线) and its first station (西门), the first type (延误)
        assertEquals(Arrays.asList("5", "1", "6001", "1"), Arrays.asList(report.param("lineId"), report.param("stationId"),
                report.param("type"), report.param("withImage")));
        String picture = "/restsvcs/advice/" + report.param("requestKey") + "/image";
        assertFalse(rule.sent(picture).isEmpty());
        assertTrue(driver.activity() instanceof CMOperationsNoticeActivity);
    }

    /** The main pane's banner shows the newest notice once; a tap opens it. */
    @Test
    public void theMainPaneBannerShowsTheNewestNoticeOnce() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMMainActivity.class));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[main_list_head_notification_title] 暑期延长运营")));
        driver.click("@main_list_head_notification");
        assertTrue(driver.activity() instanceof CMOperationsNoticeItemActivity);
        assertEquals(107, driver.activity().getIntent().getIntExtra("KEY_CM_BROADCAST_ID", 0));

        driver.activity().finish();
        driver.start(new Intent(driver.app, CMMainActivity.class));
        driver.settle(1000);
        assertFalse(driver.texts().contains("[main_list_head_notification_title] 暑期延长运营"));
    }
}
