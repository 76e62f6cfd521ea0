package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.cm.activity.CMWebViewActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import run.AppDriver;

/**
 * The older web page screen (CMWebViewActivity) and the URLs its page leads to: the app:// and
 * tcapp:// bridge of CMWebviewFragment, and the pay answers it hands back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CMWebviewFragmentTest {

    private static final String PAGE = "http://localhost:8787/duoqu/orders/pay?orderno=A1001";

    private static AppDriver page() {
        AppDriver driver = new AppDriver();
        driver.start(new Intent(driver.app, CMWebViewActivity.class).putExtra("WEBVIEW_URL", PAGE));
        return driver;
    }

    private static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** tcapp://result.to.app/{id}&{base64 of the URL-encoded JSON array of actions}. */
    private static String bridge(String actions) throws Exception {
        return "tcapp://result.to.app/1&" + Base64.encodeToString(encode(actions).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static WebView web(AppDriver driver) {
        return (WebView) driver.find("@tc_webview");
    }

    @After
    public void unpaid() {
        ReflectionHelpers.setStaticField(PayTask.class, "testResult", null);
    }

    @Test
    public void bridgeLinksTitleThePageAndOpenPagesAndCalls() throws Exception {
        AppDriver driver = page();
        assertTrue(driver.texts().contains("[tc_webview] loads " + PAGE));
        driver.followLink("app://setTopBarText/" + encode("订单支付"));
        assertTrue(driver.texts().contains("[tc_action_bar_title] 订单支付"));

        driver.followLink("app://openUrl/" + encode("http://localhost:8787/detail.html?id=7"));
        assertTrue(driver.texts().contains("[tc_webview] loads http://localhost:8787/detail.html?id=7"));
        driver.back();
        driver.followLink("app://product/12");
        assertTrue(driver.texts().contains("[tc_webview] loads http://b2b.travel.example/duoqu/v2/product?id=12&&tourType=pengyou"));
        driver.back();

        driver.followLink("app://callNumber/4008001234");
        assertTrue(driver.texts().contains("[message] 您要呼叫4008001234吗？"));
        driver.click("呼叫");
        Intent call = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());

        driver.followLink(bridge("[{\"action\":\"duoquShowAlert\",\"title\":\"提示\",\"cancel\":\"知道了\",\"content\":\"库存不足\"}]"));
        assertTrue(driver.texts().contains("[message] 库存不足"));
        driver.click("知道了");
        driver.followLink("tcapp://message.for.app");
        assertEquals("javascript:TCJsBridge.fetchMessages();", shadowOf(web(driver)).getLastLoadedUrl());
        assertTrue(driver.activity() instanceof CMWebViewActivity);
    }

    @Test
    public void aGetUserIdWithoutAUserOpensTheSignIn() throws Exception {
        AppDriver driver = page();
        driver.followLink(bridge("[{\"action\":\"getuserid\",\"data\":\"true\"}]"));
        assertTrue(driver.activity() instanceof com.tc.cm.activity.CMLoginActivity);
    }

    /** Alipay's stand-in answers unpaid (cancelled, 6001): the page goes back. */
    @Test
    public void anUnpaidAlipayGoesBackAndOnlyAPaidOneTellsThePage() throws Exception {
        AppDriver driver = page();
        shadowOf(web(driver)).setCanGoBack(true); // the pay page has the order's page behind it
        String alipay = bridge("[{\"action\":\"alipay_mobile\",\"data\":\"out_trade_no=\\\"A1001\\\"&total_fee=\\\"9.90\\\"\"}]");
        driver.followLink(alipay);
        assertTrue(driver.waitFor(3000, () -> shadowOf(web(driver)).getGoBackInvocations() == 1));
        assertEquals(PAGE, shadowOf(web(driver)).getLastLoadedUrl());

        ReflectionHelpers.setStaticField(PayTask.class, "testResult", "resultStatus={4000};memo={系统繁忙};result={}");
        driver.followLink(alipay);
        assertTrue(driver.waitFor(3000, () -> "javascript:ws_secure_pay_success(false)".equals(shadowOf(web(driver)).getLastLoadedUrl())));

        ReflectionHelpers.setStaticField(PayTask.class, "testResult", "resultStatus={9000};memo={};result={success=\"true\"}");
        driver.followLink(alipay);
        assertTrue(driver.waitFor(3000, () -> "javascript:ws_secure_pay_success(true)".equals(shadowOf(web(driver)).getLastLoadedUrl())));
    }

    /** WeChat is not on the device: its pay asks to install it; 不安装 goes back. */
    @Test
    public void weChatPayWithoutWeChatOffersToInstallIt() throws Exception {
        AppDriver driver = page();
        shadowOf(web(driver)).setCanGoBack(true);
        driver.followLink(bridge("[{\"action\":\"wxpay\",\"data\":{\"appid\":\"wx1\",\"noncestr\":\"n\",\"package\":\"Sign=WXPay\","
                + "\"partnerid\":\"p\",\"prepayid\":\"wx201\",\"sign\":\"s\",\"timestamp\":\"1\"}}]"));
        assertTrue(driver.texts().contains("[message] 当前手机未安装微信，是否前去安装"));
        driver.click("不安装");
        assertEquals(1, shadowOf(web(driver)).getGoBackInvocations());
        driver.followLink(bridge("[{\"action\":\"wxpay\",\"data\":{}}]"));
        driver.click("安装");
        assertEquals("market://details?id=com.tencent.mm", driver.outside.get(driver.outside.size() - 1).getDataString());
    }
}
