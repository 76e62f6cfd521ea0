package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** About (关于我们): its two entries open their web pages under their titles. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    private static void opens(String entry, String url) {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, AboutUsActivity.class));
        driver.click(entry);
        assertEquals(WebViewActivity.class, driver.activity().getClass());
        assertTrue(driver.texts().contains("[topbar_title_textview] " + entry));
        assertTrue(driver.texts().contains("[webview] loads " + url));
    }

    @Test
    public void theCopyrightAndPrivacyEntriesOpenTheirPages() {
        opens("版权信息", "http://www.metro-app.example/copyright.html");
        opens("隐私信息", "http://www.metro-app.example/privacy_policy.html");
    }
}
