package com.tc.cm.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tc.cm.SampleCity;
import com.tc.cm.activity.CMMainActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;
import stubserver.StubServer;

/** The older main screen's feedback pane (我的 › 意见与建议) sending to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CMSuggestionFragmentTest {

    @Rule
    public final SampleCity rule = new SampleCity().noUpdate();

    private static AppDriver suggestion() throws Exception {
        AppDriver driver = SampleCity.olderCity();
        driver.start(new Intent(driver.app, CMMainActivity.class));
        driver.settle(1000);
        driver.click("@tc_action_bar_left_btn");
        driver.click("意见与建议");
        return driver;
    }

    @Test
    public void adviceWithAContactAndAPictureReachesTheServer() throws Exception {
        AppDriver driver = suggestion();
        driver.type("@sugesstion_advice", "换乘通道的指示牌不清楚");
        driver.type("@sugesstion_contact", "rider@example.com");
        driver.click("@sugesstion_pic");
        driver.answer(new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/popup_message.png").getAbsoluteFile())));
        assertTrue(driver.texts().contains("[sugesstion_pic] popup_message.png"));
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.waitFor(5000, () -> driver.toasts.contains("截图发送成功")));

        StubServer.Request advice = rule.sent("/restsvcs/advice").get(0);
        assertEquals("换乘通道的指示牌不清楚", advice.param("advice"));
        assertEquals("rider@example.com", advice.param("contact"));
        assertEquals("popup_message.png", advice.param("requestKey"));
        assertEquals("1", advice.param("withImage"));
        assertTrue(rule.sent("/restsvcs/advice/popup_message.png/image").get(0).body.length > 0);
        assertTrue(driver.toasts.contains("反馈已发送，感谢您的建议，我们会尽快核对纠正"));
        assertFalse(driver.texts().contains("[sugesstion_advice] 换乘通道的指示牌不清楚")); // the form is cleared
    }

    @Test
    public void emptyAdviceIsNotSent() throws Exception {
        AppDriver driver = suggestion();
        driver.type("@sugesstion_contact", "rider@example.com");
        driver.type("@sugesstion_advice", "  ");
        driver.click("@tc_action_bar_right_btn");
        assertTrue(driver.texts().contains("[alertTitle] 内容为空"));
        driver.settle(500);
        assertTrue(rule.sent("/restsvcs/advice").isEmpty());
    }
}
