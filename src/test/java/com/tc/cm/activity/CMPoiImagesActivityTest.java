package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.tc.cm.SampleCity;

import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** Photos of a place: each entry's caption, the page number, and its picture asked of its address. */
@RunWith(RobolectricTestRunner.class)
public class CMPoiImagesActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity();

    @Test
    public void eachPhotoShowsItsCaptionAndNumber() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, CMPoiImagesActivity.class).putExtra("poiImages",
                "[[\"A口 青湾广场\",\"http://localhost:8787/static/uploads/metro/poi/1.jpg\"],"
                        + "[\"B口 南桥公园\",\"http://localhost:8787/static/uploads/metro/poi/2.jpg\"]]"));
        assertTrue(driver.texts().contains("[desc_textView] A口 青湾广场"));
        assertTrue(driver.texts().contains("[page_textView] 1/2"));
        ((ViewPager) driver.find("@viewpager")).setCurrentItem(1, false);
        driver.settle(100);
        assertTrue(driver.texts().contains("[desc_textView] B口 南桥公园"));
        assertTrue(driver.texts().contains("[page_textView] 2/2"));
        // both pages' pictures are asked for (the server has none: they stay blank)
        assertTrue(driver.waitFor(5000, () -> rule.server.requests.size() == 2));
        assertEquals("[/static/uploads/metro/poi/1.jpg, /static/uploads/metro/poi/2.jpg]",
                rule.server.requests.stream().map(r -> r.path).sorted().collect(Collectors.toList()).toString());
    }
}
