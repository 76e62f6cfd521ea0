package com.tc.cm.activity;

import static org.junit.Assert.assertTrue;

import com.tc.cm.SampleCity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.AppDriver;

/** The older station search of the map screen (搜索) on 青湾 (id 2), with its history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class CMMultiSearchActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    @Test
    public void aStationFoundByPinyinShowsOnTheMapAndStaysInTheHistory() throws Exception {
        AppDriver driver = CMRouteActivityTest.openMap();
        driver.click("搜索");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[multi_search_no_history] 暂无搜索记录")));
        driver.type("@title_multisearch_et", "nanqiao");
        driver.click("南桥");
        assertTrue(driver.waitFor(2000, () -> driver.activity() instanceof CMMainActivity && driver.texts().contains("[station_name] 南桥")));

        driver.click("搜索");
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[multisearch_station_area_name] 南桥")));
        assertTrue(driver.texts().contains("[multi_search_clear_history] 清空搜索记录"));
        driver.type("@title_multisearch_et", "xyz");
        assertTrue(driver.texts().contains("[multi_search_no_history] 暂无此车站信息"));
        // The search key takes the one station found by its initials.
        driver.type("@title_multisearch_et", "dh");
        driver.search("@title_multisearch_et");
        assertTrue(driver.waitFor(2000, () -> driver.activity() instanceof CMMainActivity && driver.texts().contains("[station_name] 东湖")));
    }
}
