package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.tc.cm.SampleCity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import app.metro.AppState;
import run.AppDriver;

/** The navigation screen to a station of 青湾: a plan by the Baidu stand-ins (no route found) and hand-offs to map apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the start command's screen
public class BaiduNaviMapActivityTest {

    private static final double NANQIAO_LAT = 29.99629, NANQIAO_LNG = 119.99883; // station 6 (no conversion by the stand-in)

    @Rule
    public final SampleCity city = new SampleCity().noUpdate();

    @After
    public void clearLocation() {
        System.clearProperty("stub.location");
    }

    /** Enters 青湾 and opens the navigation screen from (lat, lng) to 南桥, as the map screen does. */
    private static AppDriver navigateToNanqiao(double lat, double lng) {
        AppDriver driver = SampleCity.enter("青湾");
        driver.start(new Intent(driver.app, BaiduNaviMapActivity.class)
                .putExtra("KEY_START_LATITUDE", lat).putExtra("KEY_START_LONGITUDE", lng)
                .putExtra("KEY_END_LATITUDE", NANQIAO_LAT).putExtra("KEY_END_LONGITUDE", NANQIAO_LNG)
                .putExtra("KEY_INT_STATION_ID", 6).putExtra("KEY_BOOLEAN_IS_LOC", true));
        driver.settle(200); // the map loads, the plan answers
        driver.outside.clear(); // the storage permission request of the download
        return driver;
    }

    private static Intent handOff(AppDriver driver, String app) {
        driver.click("开始导航");
        driver.click(app);
        return driver.outside.isEmpty() ? null : driver.outside.get(driver.outside.size() - 1);
    }

    @Test
    public void theNearestStationOpensTheScreenWhichHandsOffToAmapOnFoot() {
        System.setProperty("stub.location", "29.9980,119.9990"); // about 200 m from 南桥
        AppDriver driver = SampleCity.enter("青湾");
        SampleCity.locate(driver);
        assertTrue(driver.waitFor(5000, () -> driver.texts().contains("[station_name] 南桥")));
        driver.click("导航 >");

        Intent opened = driver.activity().getIntent();
        assertEquals(BaiduNaviMapActivity.class, driver.activity().getClass());
        assertEquals(29.9980, opened.getDoubleExtra("KEY_START_LATITUDE", 0), 1e-9);
        assertEquals(119.9990, opened.getDoubleExtra("KEY_START_LONGITUDE", 0), 1e-9);
        assertEquals(NANQIAO_LAT, opened.getDoubleExtra("KEY_END_LATITUDE", 0), 1e-9);
        assertEquals(NANQIAO_LNG, opened.getDoubleExtra("KEY_END_LONGITUDE", 0), 1e-9);
        assertTrue(driver.texts().contains("[tv_top_station_name] 南桥"));
        assertTrue(driver.texts().contains("[tv_dest_station] 南桥"));

        Intent amap = handOff(driver, "高德地图");
        assertEquals("com.autonavi.minimap", amap.getPackage());
        assertEquals(Intent.ACTION_VIEW, amap.getAction());
        Uri uri = amap.getData();
        assertEquals("amapuri://route/plan/", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        assertEquals("chinametro", uri.getQueryParameter("sourceApplication"));
        assertEquals("2", uri.getQueryParameter("t")); // on foot: 1000 m or less
        // The destination moved from Baidu's frame by about (-0.0060, -0.0065).
        assertEquals(NANQIAO_LAT - 0.0060, Double.parseDouble(uri.getQueryParameter("dlat")), 0.0005);
        assertEquals(NANQIAO_LNG - 0.0065, Double.parseDouble(uri.getQueryParameter("dlon")), 0.0005);
        assertEquals("正在跳转高德导航", driver.toasts.get(driver.toasts.size() - 1));
    }

    @Test
    public void fartherThan1000MetresTheHandOffIsByTransit() {
        AppDriver driver = navigateToNanqiao(29.9800, 119.9900); // about 1.9 km

        Intent amap = handOff(driver, "高德地图");
        assertEquals("1", amap.getData().getQueryParameter("t"));

        handOff(driver, "百度地图"); // the Baidu Map app is missing: the code goes on
        assertEquals("正在跳转百度导航", driver.toasts.get(driver.toasts.size() - 1));
        assertEquals(1, driver.outside.size());
    }

    @Test
    public void withoutAmapTheRouteOpensOnItsWebPageFromStartToEnd() {
        AppDriver driver = navigateToNanqiao(29.9980, 119.9990);
        // A device with a browser and no Amap: an intent nothing handles fails, as on Android.
        ShadowPackageManager packages = shadowOf(driver.app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        shadowOf(driver.app).checkActivities(true);

        Intent page = handOff(driver, "高德地图");

        assertTrue(driver.toasts.contains("您未安装高德地图"));
        String url = page.getDataString();
        assertTrue(url, url.startsWith("https://ditu.amap.com/dir?from%5Blnglat%5D="));
        assertTrue(url, url.endsWith("&type=walk&policy=0&dateTime=now"));
        Uri uri = page.getData();
        String[] from = uri.getQueryParameter("from[lnglat]").split(",");
        String[] to = uri.getQueryParameter("to[lnglat]").split(",");
        assertEquals(119.9990 - 0.0065, Double.parseDouble(from[0]), 0.0005);
        assertEquals(29.9980 - 0.0060, Double.parseDouble(from[1]), 0.0005);
        assertEquals(NANQIAO_LNG - 0.0065, Double.parseDouble(to[0]), 0.0005);
        assertEquals(NANQIAO_LAT - 0.0060, Double.parseDouble(to[1]), 0.0005);
    }

    @Test
    public void setAsStartMakesTheStationTheRouteStartAndReturnsToTheMap() {
        AppDriver driver = navigateToNanqiao(29.9980, 119.9990);
        driver.click("设为起点");

        assertTrue(driver.activity() instanceof MainActivity);
        assertSame(AppState.getInstance().getMetroMap().stations.get(6), AppState.getInstance().routeQuery.startStation);
    }
}
