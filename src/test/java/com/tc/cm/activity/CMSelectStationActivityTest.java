package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;
import com.tc.cm.fragment.CMSettingFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The older station choice's checks before it opens the route screen. */
@RunWith(RobolectricTestRunner.class)
public class CMSelectStationActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    private static AppDriver open() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(AppDriver.intent(".activity.CMSelectStationActivity", ""));
        return driver;
    }

    @Test
    public void goingWithoutAStationAsksForOne() throws Exception {
        AppDriver driver = open();
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.texts().contains("[message] 请选择列表上的地址作为起点"));
        driver.click("知道了");
        driver.type("@activity_select_station_input_start", "zx");
        driver.click("@select_station_item_name");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.texts().contains("[message] 请选择列表上的地址作为终点"));
        assertTrue(driver.activity() instanceof CMSelectStationActivity);
    }

    /** Home is 中心; picking 中心 from the list for the start and 家 for the end is the same station. */
    @Test
    public void theSameStationAtBothEndsIsRefused() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        CMSettingFragment.saveHome(driver.app, 2, 30.0207, 119.99883, null); // as 设置's 家 saves it
        driver.start(AppDriver.intent(".activity.CMSelectStationActivity", ""));
        driver.type("@activity_select_station_input_start", "中心");
        driver.click("@select_station_item_name");
        driver.click("@activity_select_station_input_end");
        driver.click("家");
        assertEquals("中心", ((TextView) driver.find("@activity_select_station_input_end")).getText().toString());
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.texts().contains("[message] 起点和终点不能设置为同一站哦"));
        assertTrue(driver.activity() instanceof CMSelectStationActivity);
        assertNull(CMApplication.getInstance().startStation);
    }

    /** A station picked for one end that the other end holds empties that other end. */
    @Test
    public void pickingTheOtherEndsStationEmptiesIt() throws Exception {
        AppDriver driver = open();
        driver.type("@activity_select_station_input_start", "nanqiao");
        driver.click("@select_station_item_name");
        driver.type("@activity_select_station_input_end", "nq");
        driver.click("@select_station_item_name");
        assertEquals("南桥", ((TextView) driver.find("@activity_select_station_input_end")).getText().toString());
        assertEquals("", ((TextView) driver.find("@activity_select_station_input_start")).getText().toString());
    }
}
