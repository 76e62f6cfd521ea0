package com.tc.cm.activity;

import static com.tc.cm.SampleCity.download;
import static com.tc.cm.SampleCity.firstStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.metro.AppState;
import app.util.IoUtils;
import run.AppDriver;

/** The city list job against the stand-in server and its sample cities (青湾 = id 2, 东京 = id 27). */
@RunWith(RobolectricTestRunner.class)
public class MetroListActivityTest {

    @Rule
    public final SampleCity city = new SampleCity();

    private static File cityDir() {
        return new File(CMApplication.getInstance().getExternalFilesPath() + "2");
    }

    @Test
    public void aFirstStartDownloadsACityWithProgressAndEntersIt() throws Exception {
        city.server.bytesPerSecond = 8 * 1024; // the zip takes a few seconds: the row shows its progress
        AppDriver driver = firstStart();
        driver.click("更多");
        assertTrue(driver.texts().contains("[title] 东京"));
        driver.click("城市");

        driver.click("青湾");
        driver.click("同意");
        assertTrue(driver.waitFor(5000, () -> driver.texts().stream().anyMatch(t -> t.matches("\\[percent\\] [1-9][0-9]?%"))));
        assertTrue(driver.waitFor(10000, () -> driver.texts().contains("[action_button] 进入")));
        assertEquals("1735689600", TCUtil.file2String(new File(cityDir(), "timestamp").getPath()));
        assertTrue(new File(cityDir(), "Tiles/metro_0_0_0.png").isFile());
        assertEquals(1735689600, AppState.getInstance().getMetros().get(0).getExpiry());

        driver.click("青湾");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof MainActivity));
        assertEquals(2, AppState.getInstance().getCurrentMetroType());
        assertEquals("青湾", AppState.getInstance().getMetroMap().cityName);

        driver.activity().finish();
        driver.start(AppDriver.launcherIntent());
        driver.settle(2500);
        assertEquals(MainActivity.class, driver.activity().getClass());
    }

    @Test
    public void deletingTheCityInUseSaysSoAndResetsTheCurrentCity() {
        AppDriver driver = download("青湾");
        AppState.getInstance().setCurrentMetroType(2);

        driver.longClick("青湾");
        assertTrue(driver.texts().contains("[message] 您正在使用Qingwan，确定要删除吗？"));
        driver.click("OK");
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[action_button] 下载")));
        assertEquals(0, AppState.getInstance().getCurrentMetroType());
        assertFalse(cityDir().exists());
        assertEquals(0, AppState.getInstance().getMetros().get(0).getExpiry());
    }

    @Test
    public void aCityWithOlderDataOffersTheUpdateAndFetchesItByShortName() throws Exception {
        download("青湾").activity().finish();
        IoUtils.writeString("1704067200", new File(cityDir(), "timestamp").getPath()); // data of an older version

        AppDriver driver = new AppDriver(); // a later run, with a new service
        driver.start(new Intent().setComponent(new ComponentName(driver.app, MetroListActivity.class)));
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[action_button] 更新")));
        driver.click("青湾");
        assertTrue(driver.texts().contains("[alertTitle] 青湾数据更新"));
        assertTrue(driver.texts().contains("[message] 2025年1月更新内容：  1、新增环线  2、更新首末班车时间   "));
        driver.click("OK");
        assertTrue(driver.waitFor(10000, () -> driver.texts().contains("[action_button] 进入")));
        assertEquals("1735689600", TCUtil.file2String(new File(cityDir(), "timestamp").getPath()));
        assertEquals("GET /restsvcs/metrozip/qw?offset=0", city.server.requests.get(city.server.requests.size() - 1).toString());
    }

    @Test
    public void withTheServerDownTheListKeepsTheCitiesItKnew() {
        city.server.stop();
        AppState.getInstance().saveMetroList("[{\"type\":2,\"code\":\"青湾\",\"name\":\"Qingwan\",\"englishName\":\"Qingwan\","
                + "\"startTime\":20000,\"timestamp\":1735689600,\"enabled\":true,\"order\":1}]");

        AppDriver driver = new AppDriver();
        driver.start(new Intent().setComponent(new ComponentName(driver.app, MetroListActivity.class)));
        driver.settle(2000);
        assertEquals(MetroListActivity.class, driver.activity().getClass());
        assertTrue(driver.texts().contains("[title] 青湾"));
        assertTrue(driver.texts().contains("[action_button] 下载"));
    }
}
