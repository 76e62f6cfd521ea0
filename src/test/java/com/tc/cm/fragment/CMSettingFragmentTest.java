package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tc.cm.CMApplication;
import com.tc.cm.CMService;
import com.tc.cm.SampleCity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.view.TCToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The older main screen's settings pane (我的 › 设置) on 青湾 with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CMSettingFragmentTest {

    @Rule
    public final SampleCity rule = new SampleCity();

    /** The main screen (its update dialog, when the server offers an update, cancelled), then 设置 from the left menu. */
    private static AppDriver settings(AppDriver driver) {
        driver.start(new Intent(driver.app, CMMainActivity.class));
        driver.settle(1000);
        if (driver.texts().contains("[alertTitle] 发现新版本程序")) driver.click("Cancel");
        driver.click("@tc_action_bar_left_btn");
        driver.click("设置");
        return driver;
    }

    private static boolean checked(AppDriver driver, String id) {
        return ((TCToggleButton) driver.find(id)).isChecked();
    }

    @Test
    public void togglesAndHomeAndWorkStationsAreKept() throws Exception {
        AppDriver driver = settings(SampleCity.olderCity());
        assertTrue(checked(driver, "@setting_push_toggle"));
        assertTrue(checked(driver, "@setting_notice_voice_toggle"));
        driver.click("@setting_push_toggle");
        driver.click("@setting_notice_voice_toggle");
        assertFalse(CMApplication.getInstance().isPushEnable());
        assertFalse(CMService.isCellNoticeWithVoice(driver.app));

        driver.click("@setting_home_area");
        driver.type("@single_select_station", "zx");
        driver.click("中心");
        driver.click("@setting_work_area");
        driver.type("@single_select_station", "donghu");
        driver.click("东湖");
        assertTrue(driver.texts().contains("[setting_home_name] 中心"));
        assertTrue(driver.texts().contains("[setting_work_name] 东湖"));

        driver.click("@tc_action_bar_left_btn"); // away to the map pane and back: read again
        driver.click("首页");
        driver.click("@tc_action_bar_left_btn");
        driver.click("设置");
        assertFalse(checked(driver, "@setting_push_toggle"));
        assertFalse(checked(driver, "@setting_notice_voice_toggle"));
        assertTrue(driver.texts().contains("[setting_home_name] 中心"));
        assertTrue(driver.texts().contains("[setting_work_name] 东湖"));
    }

    @Test
    public void weiboBindingsStayUnboundOnTheStandIns() throws Exception {
        AppDriver driver = settings(SampleCity.olderCity());
        driver.click("@setting_sina");
        assertTrue(driver.toasts.contains("新浪微博绑定失败"));
        assertTrue(driver.activity() instanceof CMMainActivity);
        assertTrue(driver.find("@setting_sina_arrow").isShown());

        driver.click("@setting_tencent");
        assertTrue(driver.activity() instanceof CMBindActivity);
        // its sign-in page starts loading, as a WebView reports it: the stand-in's redirect address
        WebView web = (WebView) driver.find("@tc_webview");
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        driver.settle(200);
        assertTrue(driver.toasts.contains("腾讯微博绑定失败"));
        assertTrue(driver.activity() instanceof CMMainActivity);
        assertTrue(driver.find("@setting_tencent_arrow").isShown());
    }

    @Test
    public void theUpdateCheckReadsTheServersVersions() throws Exception {
        AppDriver driver = settings(SampleCity.olderCity());
        assertTrue(driver.texts().contains("[setting_check_update_newversion] 存在新版本4.3.0"));
        driver.click("@setting_check_update");
        Intent download = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://localhost:8787/static/uploads/metro/app-4.3.0.apk", download.getDataString());
    }

    @Test
    public void withoutANewerVersionTheCheckSaysSo() throws Exception {
        rule.server.versions = "<versions></versions>";
        AppDriver driver = settings(SampleCity.olderCity());
        driver.click("@setting_check_update");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("当前版本已为最新版本！")));
        assertTrue(driver.texts().contains("[setting_check_update_newversion] 当前版本已为最新版本"));
        assertEquals(2, rule.server.requests.stream().filter(r -> r.path.equals("/static/uploads/metro/versions")).count());
    }
}
