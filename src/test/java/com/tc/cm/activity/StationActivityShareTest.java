package com.tc.cm.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.tc.cm.CMApplication;
import com.tc.cm.SampleCity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import run.AppDriver;

/** The station screen of 中心 (id 2) in 青湾 and its share sheet; no share app is installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class StationActivityShareTest {

    @Rule
    public final SampleCity city = new SampleCity().noUpdate();

    /** Enters 青湾 and opens 中心, as its balloon on the map does. */
    private static AppDriver openStation() {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, StationActivity.class).putExtra("KEY_STATION_ID", 2));
        assertTrue(driver.texts().contains("[stationName] 中心"));
        driver.outside.clear(); // the storage permission request of the download
        return driver;
    }

    private static void share(AppDriver driver, String option) {
        driver.click("@stationShare");
        assertTrue(driver.texts().contains("分享到"));
        driver.click(option);
    }

    @Test
    public void smsSendsTheFirstAndLastTrains() {
        AppDriver driver = openStation();
        share(driver, "短信");

        Intent sms = driver.outside.get(0);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String text = sms.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("中心站首末车："));
        assertTrue(text, text.contains("2号线-开往南港 首车05:33 末车23:33/开往北山 首车05:36 末车00:16"));
    }

    @Test
    public void emailAttachesTheCapturedPageFromTheFileProvider() throws Exception {
        AppDriver driver = openStation();
        share(driver, "邮件");

        Intent mail = driver.outside.get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/*", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("中心站首末车："));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tc.cm.fileprovider/cache/2_2_1735689600.png", uri.toString());

        // The capture: a PNG of the page, written to <external cache>/<metro>_<station>_<data version>.png,
        // and the URI reads that file.
        File png = new File(CMApplication.getInstance().getExternalCachePath() + "2_2_1735689600.png");
        View page = driver.find("@pageContainer");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), bounds);
        assertEquals(page.getWidth(), bounds.outWidth);
        assertEquals(page.getHeight(), bounds.outHeight);
        try (InputStream in = driver.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void weiboSignInIsCancelledAndTheStationComesBack() {
        AppDriver driver = openStation();
        share(driver, "微博");

        Intent auth = driver.started.get(driver.started.size() - 1);
        assertEquals(WBAuthActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(7, auth.getIntExtra("requestCode", 0));
        assertEquals("取消授权", driver.toasts.get(0));
        assertTrue(driver.activity() instanceof StationActivity);
    }
}
