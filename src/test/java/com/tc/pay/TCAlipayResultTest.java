package com.tc.pay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pay page's reading of an Alipay answer: only 9000 is paid, 6001 is the user's cancel. */
public class TCAlipayResultTest {

    @Test
    public void readsTheResultStatus() {
        assertEquals(TCPayStatus.Success,
                new TCAlipayResult("resultStatus={9000};memo={};result={partner=\"1\";success=\"true\"}").getResult());
        assertEquals(TCPayStatus.Cancel,
                new TCAlipayResult("resultStatus={6001};memo={payment not available in this build};result={}").getResult());
        assertEquals(TCPayStatus.Failed, new TCAlipayResult("resultStatus={4000};memo={系统繁忙};result={}").getResult());
        assertEquals(TCPayStatus.Failed, new TCAlipayResult("resultStatus={8000};memo={};result={}").getResult());
    }

    @Test
    public void anUnreadableAnswerIsAFailure() {
        assertEquals(TCPayStatus.Failed, new TCAlipayResult(null).getResult());
        assertEquals(TCPayStatus.Failed, new TCAlipayResult("").getResult());
        assertEquals(TCPayStatus.Failed, new TCAlipayResult("memo={9000};result={}").getResult());
        assertEquals(TCPayStatus.Failed, new TCAlipayResult("resultStatus={9000").getResult());
    }
}
