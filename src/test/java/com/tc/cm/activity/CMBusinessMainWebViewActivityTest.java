package com.tc.cm.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tc.cm.SampleCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The recommendations page of the current city. */
@RunWith(RobolectricTestRunner.class)
public class CMBusinessMainWebViewActivityTest {

    @Test
    public void theRecommendationsAreThoseOfTheCurrentCity() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMBusinessMainWebViewActivity.class));
        assertTrue(driver.texts().contains("[tc_action_bar_title] 超值推荐"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.company.example/duoqu/v2/recommend?cityid=2"));
        driver.followLink("app://product/12"); // the page's bridge, as on the web page screen
        assertTrue(driver.activity() instanceof CMWebViewActivity);
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.travel.example/duoqu/v2/product?id=12&&tourType=pengyou"));
    }
}
