package com.tc.cm.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tc.pay.TCPayStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import run.AppDriver;

/** WeChat's answer to a pay request, as its SDK brings it to this screen, handed to the page that paid. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void aCancelledPayIsReportedToThePayingPageAndTheScreenCloses() {
        AppDriver driver = new AppDriver();
        List<Object> told = new ArrayList<>();
        WXPayEntryActivity.setPayStatusListner((ok, status) -> told.add(status));
        driver.wxPayAnswer(-2);
        assertEquals(WXPayEntryActivity.class.getName(), driver.started.get(0).getComponent().getClassName());
        assertTrue(driver.activity().isFinishing());
        assertTrue(driver.toasts.contains("支付失败"));
        assertEquals(List.of(TCPayStatus.Cancel), told);

        driver.wxPayAnswer(-1); // the listener was for one answer only
        assertEquals(List.of(TCPayStatus.Cancel), told);
    }

    @Test
    public void onlyWeChatsPaidAnswerIsASuccess() {
        AppDriver driver = new AppDriver();
        List<Object> told = new ArrayList<>();
        WXPayEntryActivity.setPayStatusListner((ok, status) -> told.add(ok + " " + status));
        driver.wxPayAnswer(0);
        assertTrue(driver.toasts.contains("支付成功"));
        assertEquals(List.of("true Success"), told);
    }
}
