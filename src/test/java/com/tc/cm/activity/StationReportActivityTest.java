package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tc.cm.SampleCity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.StubServer;

/** A station error report (站点报错) for 中心 (id 2 of 青湾: times, a toilet guide, exits A口 and B口). */
@RunWith(RobolectricTestRunner.class)
public class StationReportActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity();

    /** In 青湾, the given station screen of 中心 opened, then its report button tapped. */
    private static AppDriver reportFrom(Class<?> screen, String button) {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, screen).putExtra("KEY_STATION_ID", 2));
        driver.click(button);
        assertEquals(StationReportActivity.class, driver.activity().getClass());
        assertTrue(driver.texts().contains("[station_name] 中心"));
        return driver;
    }

    private StubServer.Request sendAndWait(AppDriver driver) {
        driver.click("发送");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正")));
        return rule.server.requests.get(rule.server.requests.size() - 1);
    }

    @Test
    public void aReportFromTheStationScreenReachesTheServerWithTypeDescriptionAndCity() {
        AppDriver driver = reportFrom(StationActivity.class, "@reportIssue");
        driver.type("@other_issue", "B口电梯停用");
        StubServer.Request report = sendAndWait(driver);
        assertEquals("2000", report.param("type"));
        assertEquals("所在站点：中心\n其他问题：B口电梯停用", report.param("description"));
        assertEquals("2", report.param("cityId"));
        assertEquals("1735689600", report.param("packageVersion"));
    }

    @Test
    public void aReportFromTheExitsScreenListsOnlyWhatWasChanged() {
        AppDriver driver = reportFrom(StationExitActivity.class, "@exit_report");
        EditText guide = (EditText) driver.find("站厅层B口附近（付费区内）");
        guide.setText("站厅层A口附近");
        ViewGroup exitB = (ViewGroup) driver.find("B口").getParent();
        ((EditText) exitB.getChildAt(1)).setText("市图书馆");
        StubServer.Request report = sendAndWait(driver);
        assertEquals("所在站点：中心\n洗手间：站厅层A口附近\nB口：市图书馆\n", report.param("description"));
    }

    @Test
    public void anUnchangedFormSendsNothing() {
        AppDriver driver = reportFrom(StationActivity.class, "@reportIssue");
        int before = rule.server.requests.size();
        driver.click("发送");
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.settle(500);
        assertEquals(before, rule.server.requests.size());
    }
}
