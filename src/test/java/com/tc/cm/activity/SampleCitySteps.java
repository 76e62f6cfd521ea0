package com.tc.cm.activity;

import static org.junit.Assert.assertTrue;

import com.tc.cm.CMApplication;

import java.io.File;

import run.AppDriver;

/** Steps of the city list the tests share: a first start, the download of 青湾 (id 2), entering it. */
final class SampleCitySteps {

    private SampleCitySteps() {
    }

    static File cityDir() {
        return new File(CMApplication.getInstance().getExternalFilesPath() + "2");
    }

    /** A first start: agree, then wait for the server's cities. */
    static AppDriver firstStart() {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.launcherIntent());
        driver.click("同意");
        driver.settle(2500);
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[title] 青湾")));
        return driver;
    }

    /** A first start, then tap 青湾, allow storage and wait until it is downloaded. */
    static AppDriver download() {
        AppDriver driver = firstStart();
        driver.click("青湾");
        driver.click("同意"); // the app's storage dialog; the driver then grants what the app asks for
        assertTrue(driver.waitFor(10000, () -> driver.texts().contains("[action_button] 进入")));
        return driver;
    }

    /** A first start, then 东京 (id 27, under 更多) downloaded and entered: the map screen is in front. */
    static AppDriver enterTokyo() {
        AppDriver driver = firstStart();
        driver.click("更多");
        driver.click("东京");
        driver.click("同意");
        assertTrue(driver.waitFor(10000, () -> driver.texts().contains("[action_button] 进入")));
        driver.click("东京");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof MainActivity));
        return driver;
    }

    /** Downloads 青湾 and enters it: the map screen is in front. */
    static AppDriver enter() {
        AppDriver driver = download();
        driver.click("青湾");
        assertTrue(driver.waitFor(5000, () -> driver.activity() instanceof MainActivity));
        return driver;
    }
}
