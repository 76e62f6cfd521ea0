package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** The web page screen: the URLs its page leads to (the app:// and tcapp:// bridge) and the push deep link. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String PAGE = "http://localhost:8787/notice.html";

    private static AppDriver page() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, WebViewActivity.class).putExtra("WEBVIEW_URL", PAGE));
        return driver;
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void setTopBarTextTitlesThePageAndOpenUrlOpensANewOne() throws Exception {
        AppDriver driver = page();
        driver.followLink("app://setTopBarText/" + encode("运营公告"));
        assertTrue(driver.texts().contains("[topbar_title_textview] 运营公告"));

        WebViewActivity first = (WebViewActivity) driver.activity();
        driver.followLink("app://openUrl/" + encode("http://localhost:8787/detail.html?id=7&from=notice"));
        assertTrue(driver.activity() != first);
        assertTrue(driver.texts().contains("[webview] loads http://localhost:8787/detail.html?id=7&from=notice"));
    }

    @Test
    public void thePushLinkOpensItsUrlAndBackGoesToTheCover() throws Exception {
        AppDriver driver = new AppDriver();
        driver.start(AppDriver.viewIntent("push://com.tc.cm/webview?url=" + encode(PAGE)));
        assertEquals(WebViewActivity.class, driver.activity().getClass());
        assertTrue(driver.texts().contains("[webview] loads " + PAGE));
        driver.back();
        assertEquals(CoverActivity.class, driver.activity().getClass());
    }

    @Test
    public void openNewWindowOpensANewScreenUnlessFalse() {
        AppDriver driver = page();
        WebViewActivity first = (WebViewActivity) driver.activity();
        driver.followLink("http://localhost:8787/list.html?open_new_window=false");
        assertTrue(driver.activity() == first);
        assertTrue(driver.texts().contains("[webview] loads http://localhost:8787/list.html?open_new_window=false"));

        driver.followLink("http://localhost:8787/list.html?open_new_window=true");
        assertTrue(driver.activity() != first);
        assertTrue(driver.texts().contains("[webview] loads http://localhost:8787/list.html?open_new_window=true"));
    }

    /** tcapp://result.to.app/{id}&{base64 of the URL-encoded JSON array of actions}. */
    @Test
    public void theBridgeDecodesItsActionsAndAnswersTheLoginStatus() throws Exception {
        AppDriver driver = page();
        String actions = "[{\"action\":\"setTopBarText\",\"data\":\"车站商店\"},{\"action\":\"getloginstatus\"}]";
        String payload = Base64.encodeToString(encode(actions).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        driver.followLink("tcapp://result.to.app/1&" + payload);
        assertTrue(driver.texts().contains("[topbar_title_textview] 车站商店"));

        WebView web = ((WebViewActivity) driver.activity()).webView;
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:TCJsBridge.sendToWeb('"));
        String sent = answer.substring("javascript:TCJsBridge.sendToWeb('".length(), answer.length() - "');".length());
        assertEquals("{\"action\":\"setloginstatus\", \"data\": \"false\"}",
                new String(Base64.decode(sent, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void aTimeoutNoticeFromThePageShowsTheTimeoutView() {
        AppDriver driver = page();
        driver.followLink("app://showPage/timeout");
        assertTrue(driver.texts().contains("[webview_timeout_container] 加载超时"));
        assertFalse(driver.texts().contains("[webview_loading_container] 加载中"));
        assertEquals(View.GONE, ((WebViewActivity) driver.activity()).webView.getVisibility());
    }
}
