package com.tc.cm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tc.cm.CMApplication;
import com.tc.cm.CMUserInfo;
import com.tc.cm.SampleCity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.StubServer;

/** Sign-in by phone: the verify code the stand-in server makes for the number, compared on the device. */
@RunWith(RobolectricTestRunner.class)
public class CMLoginActivityTest {

    @Rule
    public final SampleCity rule = new SampleCity().noUpdate();

    private static AppDriver codeRequested(String phone) throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMLoginActivity.class));
        driver.type("@login_phone_et", phone);
        driver.click("@login_request_code");
        assertTrue(driver.waitFor(5000, () -> driver.texts().stream().anyMatch(t -> t.startsWith("[login_request_code]") && t.endsWith("秒"))));
        return driver;
    }

    @Test
    public void theServersCodeSignsInAndAnnouncesIt() throws Exception {
        AppDriver driver = codeRequested("13800138000");
        StubServer.Request request = rule.server.requests.get(0);
        assertEquals("/apis/duoqu/v2/getverifycode", request.path);
        assertEquals("13800138000", request.param("phone"));
        assertEquals(32, request.param("sign").length());
        Activity login = driver.activity();

        driver.type("@login_code_et", rule.server.verifyCodes.get("13800138000"));
        driver.click("@login_login");
        assertEquals("13800138000", CMUserInfo.getUName(CMApplication.getInstance()));
        assertEquals(27, shadowOf(driver.app).getBroadcastIntents().stream()
                .filter(i -> CMApplication.broadcastAction.equals(i.getAction())).findFirst().get().getIntExtra("BROAD_CAST_EVENT_KEY", 0));
        assertTrue(login.isFinishing()); // event 27 ends the sign-in screen with RESULT_OK
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        AppDriver driver = codeRequested("13900139000");
        String code = rule.server.verifyCodes.get("13900139000");
        driver.type("@login_code_et", code.equals("111111") ? "222222" : "111111");
        driver.click("@login_login");
        assertTrue(driver.toasts.contains("验证码不正确，请重试"));
        assertNull(CMUserInfo.getUName(CMApplication.getInstance()));
        assertTrue(driver.activity() instanceof CMLoginActivity);
    }

    @Test
    public void withoutACodeAnIncompleteNumberIsNamed() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMLoginActivity.class));
        driver.type("@login_phone_et", "1380013");
        driver.type("@login_code_et", "123456");
        driver.click("@login_login");
        assertTrue(driver.toasts.contains("请输入正确的手机号"));
        assertTrue(rule.server.requests.isEmpty());
    }
}
