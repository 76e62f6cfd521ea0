package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tc.cm.SampleCity;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** Station search on 青湾 (id 2): by name, pinyin or initials, with its history. */
@RunWith(RobolectricTestRunner.class)
public class MultiSearchActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    @Test
    public void aSearchListsMatchesKeepsTheChosenStationAndAnswersTheSearchKey() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.click("@lines_button");
        driver.click("搜索");
        assertTrue(driver.texts().contains("[text_empty] 暂无搜索记录"));

        driver.type("@edit_search", "xyz");
        assertTrue(driver.texts().contains("[text_empty] 暂无此车站信息"));
        driver.type("@edit_search", "nanqiao");
        assertEquals(Arrays.asList("南桥"), matches(driver));
        driver.click("南桥");
        assertEquals(StationActivity.class, driver.activity().getClass());
        driver.back();
        driver.back();

        driver.click("搜索"); // a later search lists the history
        assertEquals(Arrays.asList("南桥"), matches(driver));
        assertTrue(driver.texts().contains("[button_clear_history] 清空搜索记录"));

        driver.type("@edit_search", "dh");
        Activity search = driver.activity();
        driver.search("@edit_search"); // one match: the search key answers it
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals(3, shadowOf(search).getResultIntent().getIntExtra("KET_STATION_RESULT", 0));
    }

    @Test
    public void pinyinInitialsAndNamesMatchInAnyCase() {
        AppDriver driver = searchScreen();
        driver.type("@edit_search", "dong"); // pinyin
        assertEquals(Arrays.asList("东湖", "东站"), matches(driver));
        driver.type("@edit_search", "dz"); // initials
        assertEquals(Arrays.asList("东站"), matches(driver));
        driver.type("@edit_search", "DZ");
        assertEquals(Arrays.asList("东站"), matches(driver));
        driver.type("@edit_search", "东"); // name
        assertEquals(Arrays.asList("东湖", "东站"), matches(driver));
    }

    @Test
    public void theSearchKeyWithSeveralMatchesKeepsTheList() {
        AppDriver driver = searchScreen();
        driver.type("@edit_search", "dong");
        driver.search("@edit_search");
        assertFalse(driver.activity().isFinishing());
        assertEquals(Arrays.asList("东湖", "东站"), matches(driver));
    }

    private static AppDriver searchScreen() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, MultiSearchActivity.class));
        return driver;
    }

    private static List<String> matches(AppDriver driver) {
        return driver.texts().stream().filter(t -> t.startsWith("[text_subtitle] ")).map(t -> t.substring(16)).collect(Collectors.toList());
    }
}
