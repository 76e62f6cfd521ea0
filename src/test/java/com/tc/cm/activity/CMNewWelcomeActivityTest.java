package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tc.cm.SampleCity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The welcome page (assets/welcome/index.html): its links end the welcome, to the city list or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CMNewWelcomeActivityTest {

    @Test
    public void theWelcomePageLeadsToTheCityListAsAsked() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, CMNewWelcomeActivity.class).putExtra("KEY_NEED_GOTO_DOWNLOAD_LIST", true));
        assertTrue(driver.texts().contains("[tc_webview] loads file:///android_asset/welcome/index.html"));
        try (InputStream page = driver.app.getAssets().open("welcome/index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"app://removeIntro/shareStatus/0\""));
        }
        driver.back(); // ignored
        assertTrue(driver.activity() instanceof CMNewWelcomeActivity);
        driver.followLink("app://removeIntro/shareStatus/1"); // share to Moments first: no WeChat here
        assertTrue(driver.toasts.contains("您的微信版本不支持分享到朋友圈"));
        assertEquals(CMDownloadActivity.class.getName(), driver.started.get(0).getComponent().getClassName());
    }

    @Test
    public void withoutTheCityListItLeadsToTheMainScreen() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMNewWelcomeActivity.class));
        driver.followLink("app://removeIntro/shareStatus/0");
        assertEquals(CMMainActivity.class.getName(), driver.started.get(0).getComponent().getClassName());
        assertTrue(driver.outside.isEmpty());
    }
}
