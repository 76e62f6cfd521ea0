package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/**
 * Push messages as the push service delivers them ({title, content, open_type, url}): the
 * notification posted and the screen it opens; slide and promotion ids go to the stand-in server
 * (stubs/server/business.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CMPushMessageReceiverTest {

    @Rule
    public final SampleCity rule = new SampleCity().noUpdate();

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * The newest notification. Its id is the second it came in, so one in the same second as the
     * one before replaces it, as on a device.
     */
    private static Notification latest(AppDriver driver) {
        return driver.notifications().get(driver.notifications().size() - 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void aNoticeMessageOpensTheNoticeFromItsPushPage() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.push("{\"title\":\"运营通知\",\"content\":\"暑期延长运营\",\"open_type\":1,\"url\":\"app://infobox/107\"}");
        Notification notification = driver.notifications().get(0);
        assertEquals("运营通知", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("暑期延长运营", notification.extras.getString(Notification.EXTRA_TEXT));

        driver.openNotification();
        assertTrue(driver.activity() instanceof CMOperationsNoticeItemActivity);
        assertTrue(driver.texts().contains("[tc_webview] loads https://service.metro-app.example/static/uploads/metro/infobox/107/index.html"));
    }

    @Test
    public void slideAndPromotionIdsAreResolvedByTheServer() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.push("{\"content\":\"看看\",\"open_type\":1,\"url\":\"app://adSlide/6\"}"); // no such slide
        assertTrue(driver.waitFor(5000, () -> rule.server.requests.size() == 1));
        driver.settle(500);
        assertTrue(driver.notifications().isEmpty());
        assertEquals("/businesssvcs/adSlide/id/6", rule.server.requests.get(0).path);

        driver.push("{\"content\":\"新品推荐\",\"open_type\":1,\"url\":\"app://promotion/9\"}");
        assertTrue(driver.waitFor(5000, () -> !driver.notifications().isEmpty()));
        Notification promotion = latest(driver);
        assertEquals("地铁通推送", promotion.extras.getString(Notification.EXTRA_TITLE)); // no title: the app's
        assertEquals(CMWebViewActivity.class.getName(), opens(promotion).getComponent().getClassName());
        assertEquals("/businesssvcs/promotion/id/9", rule.server.requests.get(1).path);
        driver.openNotification(); // the promotion's own page, not an order
        assertTrue(driver.texts().contains("[tc_webview] loads http://localhost:8787/duoqu/v2/product?id=9"));

        driver.push("{\"content\":\"看看\",\"open_type\":1,\"url\":\"app://adSlide/5\"}");
        assertTrue(driver.waitFor(5000, () -> "看看".equals(text(latest(driver)))));
        assertEquals("http://localhost:8787/static/uploads/metro/adslide/5/index.html", opens(latest(driver)).getStringExtra("WEBVIEW_URL"));
    }

    @Test
    public void aWebPageOrTheCoverOrNothing() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.push("{\"content\":\"网页\",\"open_type\":1,\"url\":\"http://localhost:8787/page.html\"}");
        assertEquals("http://localhost:8787/page.html", opens(latest(driver)).getStringExtra("WEBVIEW_URL"));
        driver.push("{\"content\":\"打开应用\",\"open_type\":2}");
        Intent cover = opens(latest(driver));
        assertEquals("com.tc.cm.activity.CMCoverActivity", cover.getComponent().getClassName());
        assertTrue(cover.hasCategory(Intent.CATEGORY_LAUNCHER));
        driver.push("{\"content\":\"只是通知\",\"open_type\":0}");
        assertEquals("只是通知", text(latest(driver)));
        assertEquals(null, opens(latest(driver)).getComponent());
    }

    @Test
    public void withPushOffOrATestMessageOrNoContentNothingIsPosted() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.push("{\"test\":1,\"content\":\"测试\",\"open_type\":2}");
        driver.push("{\"title\":\"无内容\",\"open_type\":2}");
        CMApplication.getInstance().setPushEnable(false);
        driver.push("{\"content\":\"关闭时\",\"open_type\":2}");
        assertTrue(driver.notifications().isEmpty());
    }
}
