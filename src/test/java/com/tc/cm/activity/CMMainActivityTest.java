package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;
import com.tc.cm.fragment.CMTileMapFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.AppDriver;

/** The older map screen on 青湾 (id 2): the map pane, the side panes and the search box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class CMMainActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    @After
    public void clearLocation() {
        System.clearProperty("stub.location");
    }

    private static AppDriver openMap() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(AppDriver.intent(".activity.CMMainActivity", ""));
        assertTrue(driver.waitFor(5000, () -> map(driver) != null && map(driver).mapView.getWidth() > 0));
        // the newest operations notice's banner, closed: the map has the pane's height again
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[main_list_head_notification_title] 暑期延长运营")));
        driver.click("@main_list_head_notification_clear");
        return driver;
    }

    /** The map fragment inside the main pane. */
    private static CMTileMapFragment map(AppDriver driver) {
        return find(((FragmentActivity) driver.activity()).getSupportFragmentManager());
    }

    private static CMTileMapFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof CMTileMapFragment) return (CMTileMapFragment) fragment;
            CMTileMapFragment inside = find(fragment.getChildFragmentManager());
            if (inside != null) return inside;
        }
        return null;
    }

    @Test
    public void theMapShowsAStationZoomsLocatesAndPicksARoute() throws Exception {
        AppDriver driver = openMap();
        assertTrue(driver.texts().contains("[mainmap_fragment_menu_name] 青湾"));
        int level = map(driver).mapView.getCurrentZoomLevel();
        driver.click("@mainmap_zoom_in");
        assertEquals(level - 1, map(driver).mapView.getCurrentZoomLevel());
        driver.click("@mainmap_zoom_out");
        assertEquals(level, map(driver).mapView.getCurrentZoomLevel());

        driver.tap(348, 524); // 中心 on the first view of the map
        assertTrue(driver.texts().contains("[station_name] 中心"));
        driver.click("@start_station");
        assertTrue(driver.texts().contains("[title_search_start] 中心"));
        assertEquals("中心", CMApplication.getInstance().startStation.stationName);
        driver.tap(360, 424); // 北山, the map now centred on 中心
        driver.click("@end_station");
        assertTrue(driver.waitFor(3000, () -> driver.activity() instanceof CMRouteActivity));
        assertTrue(driver.texts().contains("[route_info1] 约3分钟　票价暂无票价　换乘0次　1站"));
        driver.back();

        // The location stand-in puts the phone near 南桥: its balloon shows.
        System.setProperty("stub.location", "29.9980,119.9990");
        driver.click("定位");
        assertTrue(driver.toasts.contains("定位中......"));
        assertTrue(driver.waitFor(3000, () -> driver.texts().contains("[station_name] 南桥")));
    }

    @Test
    public void theSidePanesSwitchAndTheSearchBoxOpensTheStationChoice() throws Exception {
        AppDriver driver = openMap();
        driver.click("@tc_action_bar_left_btn");
        assertTrue(driver.texts().contains("[left_item_txt] 首页"));
        driver.click("设置");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[tc_action_bar_title] 设置")));
        driver.click("@tc_action_bar_left_btn");
        driver.click("首页");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[mainmap_fragment_menu_name] 青湾")));

        driver.click("起点"); // the search box
        assertTrue(driver.activity() instanceof CMSelectStationActivity);
        assertTrue(driver.texts().contains("[tc_action_bar_title] 线路查询"));
        driver.back();

        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[cm_right_favorite] 收藏")));
        assertTrue(driver.texts().contains("[cm_right_history] 历史"));
    }
}
