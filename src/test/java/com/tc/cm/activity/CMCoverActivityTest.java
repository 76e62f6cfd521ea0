package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.SampleCity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The older version's start: the cover with its bundled city (assets/0.zip, 青湾 under id 0). */
@RunWith(RobolectricTestRunner.class)
public class CMCoverActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    @Test
    public void aFirstRunUnzipsTheBundledCityAndOpensItsMap() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.intent(".activity.CMCoverActivity", ""));
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof CMMainActivity));

        assertEquals(0, CMData.getInstance().getCurrentMetroId());
        assertEquals("青湾", CMData.getInstance().getMetro().cityName);
        assertTrue(driver.waitFor(3000, () -> driver.texts().contains("[mainmap_fragment_menu_name] 青湾")));
    }

    /**
     * The map screen asks the server for its metro list; the server's cities (ids 2 and 27) do not
     * include the bundled id 0, so the list drops it and the next start finds no current city and
     * opens the city list.
     */
    @Test
    public void aCurrentCityTheListDroppedSendsTheNextStartToTheCityList() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.intent(".activity.CMCoverActivity", ""));
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof CMMainActivity));
        assertTrue(driver.waitFor(5000, () -> city.server.requests.toString().contains("POST /restsvcs/metrolist/timestamp/1735689600 metros={\"0\":1735689600}")));
        // the answer's list drops the city, and its folder with it
        assertTrue(driver.waitFor(5000, () -> !new File(CMApplication.appFileRoot + "0").exists()));

        driver.start(AppDriver.intent(".activity.CMCoverActivity", ""));
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof CMDownloadActivity));
        assertEquals(0, CMData.getInstance().getCurrentMetroId());
        assertTrue(driver.texts().contains("[cm_download_name] 青湾 "));
        assertTrue(driver.texts().contains("[cm_download_right_text] 下载"));
        assertFalse(new File(CMApplication.appFileRoot + "0").exists());
    }
}
