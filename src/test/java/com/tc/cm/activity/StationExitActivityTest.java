package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.tc.cm.R;
import com.tc.cm.SampleCity;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import run.AppDriver;

/** The exits screen of 青湾 (id 2): the exit photo, the exits and their POIs. */
@RunWith(RobolectricTestRunner.class)
public class StationExitActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    @Before
    public void decodeAsAndroidDoes() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // no bitmap from a missing file
    }

    @Test
    public void theExitsScreenShowsThePhotoAndTheExitsWithTheirPois() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.click("@lines_button");
        driver.click("1号线");
        driver.click("中心");
        driver.click("出口");

        assertEquals(StationExitActivity.class, driver.activity().getClass());
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) driver.find("@exit_photo")).getDrawable();
        assertEquals(320, photo.getBitmap().getWidth()); // the sample's placeholder exits/2.jpg
        List<String> texts = driver.texts();
        assertTrue(texts.contains("[title_text] 中心"));
        assertTrue(texts.contains("[status_text] 出口信息"));
        int exitA = texts.indexOf("A口出口");
        assertEquals("青湾博物馆", texts.get(exitA + 1));
        assertEquals("B口出口", texts.get(exitA + 2));
        assertEquals("中心广场", texts.get(exitA + 3));

        driver.click("@view_toggle");
        assertTrue(driver.texts().contains("[status_text] 出口地图"));
        driver.click("@exit_report");
        Intent report = driver.started.get(driver.started.size() - 1);
        assertEquals(StationReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(2, report.getIntExtra("KEY_STATION_ID", 0));
    }

    @Test
    public void withoutAPhotoOnlyTheMapShowsAndWithoutNetworkAWarning() {
        AppDriver driver = SampleCity.enter("青湾");
        ConnectivityManager cm = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        driver.start(new Intent(driver.app, StationExitActivity.class).putExtra("KEY_STATION_ID", 4));

        List<String> texts = driver.texts();
        assertTrue(texts.contains("[message] 暂无网络连接，请设置网络或稍后再访问本页面"));
        assertTrue(texts.contains("[status_text] 出口地图"));
        assertEquals(View.GONE, driver.activity().findViewById(R.id.info_panel).getVisibility());
        assertEquals(View.GONE, driver.activity().findViewById(R.id.view_toggle).getVisibility());
    }
}
