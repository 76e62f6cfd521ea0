package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tc.cm.SampleCity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.StubServer;

/** A route error report (线路报错) for 中心 → 南桥 in 青湾. */
@RunWith(RobolectricTestRunner.class)
public class RouteReportActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity();

    /** In 青湾, the report screen opened with the intent the route screen sends. */
    private static AppDriver routeReport() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, RouteReportActivity.class)
                .putExtra("KEY_START_STATION_NAME", "中心").putExtra("KEY_END_STATION_NAME", "南桥"));
        return driver;
    }

    private StubServer.Request lastRequest() {
        return rule.server.requests.get(rule.server.requests.size() - 1);
    }

    @Test
    public void aRouteReportReachesTheServerWithItsTypeDescriptionAndCity() {
        AppDriver driver = routeReport();
        assertTrue(driver.texts().contains("[route_start_txt] 中心"));
        driver.click("票价有误");
        driver.type("@description_edit", "票价显示为4元，实际3元");
        driver.type("@email_edit", "rider@example.com");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));
        assertTrue(driver.activity() instanceof MainActivity); // the report screen closed

        StubServer.Request report = lastRequest();
        assertEquals("/restsvcs/issue", report.path);
        assertEquals("1005", report.param("type"));
        assertEquals("起点：中心\n终点：南桥\n票价显示为4元，实际3元", report.param("description"));
        assertEquals("2", report.param("cityId"));
        assertEquals("1735689600", report.param("packageVersion"));
        assertEquals("rider@example.com", report.param("email"));
    }

    @Test
    public void withNoTypeChosenTheReportIsATransferErrorAndCarriesNoEmptyEmail() {
        AppDriver driver = routeReport();
        driver.type("@description_edit", "换乘要出站");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof MainActivity));
        assertEquals("1004", lastRequest().param("type"));
        assertEquals(null, lastRequest().param("email"));
    }

    @Test
    public void withTheServerDownTheScreenSaysSoAndKeepsTheText() {
        AppDriver driver = routeReport();
        rule.server.stop();
        driver.type("@description_edit", "换乘要出站");
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("网络不给力，发送失败。请稍后再试")));
        assertFalse(driver.activity().isFinishing());
        assertTrue(driver.texts().contains("[description_edit] 换乘要出站"));
    }
}
