package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.tc.cm.SampleCity;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.StubServer;

/** The Tokyo shopping pages: the four tabs, and a picture the page asks for, uploaded to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TKYBuybuybuyActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity().noUpdate();

    private static AppDriver mainPage() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, TKYBuybuybuyActivity.class).putExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", true));
        return driver;
    }

    @Test
    public void theTabsOpenTheirPagesWithoutWeChatSignIn() {
        AppDriver driver = mainPage();
        assertTrue(driver.texts().contains("[tc_action_bar_title] 热门"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.shop.example/tokyo/customer/prodcategory?utm_source=androidapp&utm_medium=menumap&utm_content=saohuo&utm_campaign=chinametro"));
        driver.click("@buybuybuy_tabbar_list");
        assertTrue(driver.toasts.contains("您还没有安装微信")); // no WeChat to sign in with: the list opens without
        assertTrue(driver.texts().contains("[tc_action_bar_title] 购物清单"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.shop.example/tokyo/customer/user/shoppinglist"));
        driver.click("@buybuybuy_tabbar_info");
        assertTrue(driver.texts().contains("[tc_action_bar_title] 资讯"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.shop.example/tokyo/customer/articlelist"));
    }

    @Test
    public void aPictureThePageAsksForIsUploadedAndItsPathGoesBackToThePage() throws Exception {
        AppDriver driver = mainPage();
        String actions = URLEncoder.encode("[{\"action\":\"duoquUploadImage\"}]", "UTF-8");
        driver.followLink("tcapp://result.to.app/1&" + Base64.encodeToString(actions.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        driver.click("本地图片");
        driver.answer(new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/popup_message.png").getAbsoluteFile())));
        WebView web = (WebView) driver.find("@tc_webview");
        assertTrue(driver.waitFor(5000, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:TCJsBridge.sendToWeb(")));

        StubServer.Request upload = rule.server.requests.get(0);
        assertEquals("/duoqu/kouhongkong/uploadimage", upload.path);
        assertTrue(upload.contentType.startsWith("multipart/form-data"));
        String path = rule.server.uploads.keySet().iterator().next();
        String answer = shadowOf(web).getLastLoadedUrl();
        String sent = answer.substring("javascript:TCJsBridge.sendToWeb('".length(), answer.length() - "');".length());
        assertEquals("{\"action\":\"duoquUploadImageResult\",\"success\":true,\"path\":\"" + path.replace("/", "\\/") + "\"}",
                new String(Base64.decode(sent, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
