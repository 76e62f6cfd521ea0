package com.tc.cm.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The older about screen: the app and version, and its two pages. */
@RunWith(RobolectricTestRunner.class)
public class CMAboutUsActivityTest {

    @Test
    public void aboutOpensTheCopyrightAndPrivacyPagesUnderTheirTitles() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, CMAboutUsActivity.class));
        assertTrue(driver.texts().contains("[cm_aboutus_app_info] 地铁通4.2.31"));
        driver.click("版权信息");
        assertTrue(driver.texts().contains("[tc_action_bar_title] 版权信息"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://www.company.example/copyright.html"));
        driver.back();
        driver.click("隐私信息");
        assertTrue(driver.texts().contains("[tc_action_bar_title] 隐私信息"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://www.company.example/privatepolicy.html"));
    }
}
