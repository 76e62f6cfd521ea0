package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.metro.AppState;
import run.AppDriver;

/** The start job: consent on a first run, then the city list; a later start asks no more. */
@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

    @Test
    public void agreeingOpensTheCityListAndIsRemembered() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());
        assertTrue(driver.texts().contains("[button1] 同意"));

        driver.click("同意");
        driver.settle(2500);
        assertEquals(MetroListActivity.class, driver.activity().getClass());
        assertTrue(AppState.getInstance().isAgreed());

        driver.activity().finish();
        driver.start(AppDriver.launcherIntent());
        assertFalse(driver.texts().contains("[button1] 同意"));
        driver.settle(2500);
        assertEquals(MetroListActivity.class, driver.activity().getClass());
    }

    @Test
    public void decliningStillOpensTheCityListWithoutConsent() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());
        driver.click("不同意");
        driver.settle(300);
        assertEquals(MetroListActivity.class, driver.activity().getClass());
        assertFalse(AppState.getInstance().isAgreed());
    }
}
