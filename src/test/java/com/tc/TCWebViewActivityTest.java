package com.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import com.tc.cm.CMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The framework's own screen: a page given by WEBVIEW_URL under the TCActionBar, on the one Application. */
@RunWith(RobolectricTestRunner.class)
public class TCWebViewActivityTest {

    @Test
    public void showsTheGivenPageUnderTheActionBarAndBackCloses() {
        AppDriver driver = new AppDriver();
        Intent intent = new Intent().setComponent(new ComponentName(driver.app, TCWebViewActivity.class))
                .putExtra(TCWebViewActivity.INTENT_KEY_URL, "http://localhost:8787/about")
                .putExtra(TCActivity.KEY_TC_TITLE, "关于");
        TCWebViewActivity activity = (TCWebViewActivity) driver.start(intent);
        driver.settle(200);

        assertSame(CMApplication.getInstance(), activity.tcApplication);
        assertTrue(driver.texts().contains("[tc_action_bar_title] 关于"));
        WebView webView = (WebView) driver.find("@tc_webview");
        assertEquals("http://localhost:8787/about", shadowOf(webView).getLastLoadedUrl());

        driver.click("@tc_action_bar_left_btn");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedWithNoNetworkItShowsTheFailedPageAndItsRefresh() {
        AppDriver driver = new AppDriver();
        driver.network(false);
        driver.start(new Intent().setComponent(new ComponentName(driver.app, TCWebViewActivity.class))
                .putExtra(TCWebViewActivity.INTENT_KEY_URL, "http://localhost:8787/about"));
        driver.settle(200);

        assertTrue(driver.texts().contains("[tc_webview_bad_net_refresh] 刷新"));
    }
}
