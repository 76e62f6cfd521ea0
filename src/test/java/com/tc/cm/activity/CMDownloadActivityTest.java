package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.SampleCity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.SampleCities;
import stubserver.StubServer;

/**
 * The older city list against the stand-in server's older metro list (XML): 青湾 (id 2) in the
 * mainland tab, 东京 (id 27) in the oversea one; downloads by a Range request.
 */
@RunWith(RobolectricTestRunner.class)
public class CMDownloadActivityTest {

    @Rule
    public SampleCity city = new SampleCity().noUpdate();

    private static File cityDir() {
        return new File(CMApplication.appFileRoot + "2");
    }

    private byte[] zip() {
        SampleCities cities = city.server.cities;
        return cities.zip(cities.byName("Qingwan"));
    }

    /** The list once the server's metro list replaced the bundled one (which names only city 0). */
    private static AppDriver openList() {
        AppDriver driver = new AppDriver();
        CMDownloadService service = (CMDownloadService) driver.services.stream().filter(s -> s instanceof CMDownloadService).findFirst().get();
        driver.start(AppDriver.intent(".activity.CMDownloadActivity", ""));
        assertTrue(driver.waitFor(5000, () -> service.downloadDataHashMap.containsKey(2)));
        driver.settle(600); // the list redraws its rows every 500 ms
        return driver;
    }

    @Test
    public void aCityDownloadsWithProgressIsEnteredAndDeleted() {
        AppDriver driver = openList();
        city.server.bytesPerSecond = 8 * 1024; // the zip takes a few seconds: the row shows its progress
        assertTrue(driver.texts().contains("[cm_download_right_text] 下载"));
        assertTrue(driver.texts().contains("[cm_download_date] 2025-01-01"));
        driver.click("海外");
        assertTrue(driver.texts().contains("[cm_download_name] 东京 "));
        assertFalse(driver.texts().contains("[cm_download_name] 青湾 "));
        driver.click("国内");

        driver.click("下载");
        assertTrue(driver.waitFor(5000, () -> driver.texts().stream().anyMatch(t -> t.matches("\\[cm_download_percent\\] [1-9][0-9]?%"))));
        assertTrue(driver.texts().contains("[cm_download_right_text] 取消"));
        assertTrue(driver.waitFor(15000, () -> driver.texts().contains("[cm_download_right_text] 打开")));
        driver.settle(600);
        assertTrue(driver.texts().contains("[cm_download_done_date] 2025-01-01")); // the date of its data
        StubServer.Request zipRequest = city.server.requests.stream().filter(r -> r.path.equals("/restsvcs/metrozip/Qingwan")).findFirst().get();
        assertEquals("bytes=0-", zipRequest.headers.getFirst("Range"));
        assertTrue(new File(cityDir(), "Metro.sqlite").isFile());
        assertFalse(new File(cityDir(), "Cache").exists());

        driver.click("打开");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof CMMainActivity));
        assertEquals(2, CMData.getInstance().getCurrentMetroId());

        driver.start(AppDriver.intent(".activity.CMDownloadActivity", "KEY_IS_FROM_MAINPAGE=bool:true"));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[cm_download_right_text] 打开")));
        driver.longClick("@cm_download_name");
        assertTrue(driver.texts().contains("[message] 您正在使用青湾，确定要删除吗？"));
        driver.click("OK");
        assertTrue(driver.waitFor(5000, () -> !cityDir().exists()));
        assertEquals(0, CMData.getInstance().getCurrentMetroId());
        assertTrue(driver.waitFor(2000, () -> driver.texts().contains("[cm_download_right_text] 下载")));
        assertFalse(driver.texts().contains("[cm_download_done_date] 2025-01-01"));
        // No city is current: the list does not close.
        driver.back();
        assertTrue(driver.toasts.contains("请先选择一个城市"));
        assertTrue(driver.activity() instanceof CMDownloadActivity);
    }

    /** A download cut off earlier goes on from where it stopped: the request asks for the rest by a Range header. */
    @Test
    public void anInterruptedDownloadResumesWithARangeRequest() throws Exception {
        byte[] zip = zip();
        File cache = new File(cityDir(), "Cache/_1735689600_" + zip.length);
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), Arrays.copyOf(zip, 10000));

        AppDriver driver = openList();
        driver.click("下载");
        assertTrue(driver.waitFor(15000, () -> driver.texts().contains("[cm_download_right_text] 打开")));

        StubServer.Request zipRequest = city.server.requests.stream().filter(r -> r.path.startsWith("/restsvcs/metrozip/")).findFirst().get();
        assertEquals("bytes=10000-", zipRequest.headers.getFirst("Range"));
        // The two parts joined make the server's zip: it unpacked (each entry's checksum holds).
        assertTrue(new File(cityDir(), "Metro.sqlite").isFile());
        assertTrue(new File(cityDir(), "exits/2.jpg").isFile());
        assertEquals("1735689600", new String(Files.readAllBytes(new File(cityDir(), "timestamp").toPath())).trim());
    }
}
