package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tc.cm.SampleCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The older map screen and the older welcome pager, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class CMMainMapActivityTest {

    @Test
    public void theMapPaneOfTheCurrentCityLeadsToItsLines() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMMainMapActivity.class));
        assertTrue(driver.texts().contains("[title_search_start] 起点"));
        assertTrue(driver.texts().contains("[mainmap_fragment_menu_broadcast] 运营通知"));
        driver.click("@mainmap_stations");
        assertTrue(driver.activity() instanceof CMLinesActivity);
    }

    @Test
    public void theWelcomePagerHasItsTwoPagesAndIgnoresBack() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, CMWelcomeActivity.class));
        View pager = ((ViewGroup) driver.activity().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) pager).getAdapter().getCount());
        driver.back();
        assertTrue(!driver.activity().isFinishing());
    }
}
