package com.tc.pay;

/**
 * Reads the result string of an Alipay pay call, "resultStatus={9000};memo={...};result={...}":
 * 9000 is paid, 6001 is cancelled by the user, any other status (or none) is a failure.
 */
public class TCAlipayResult {

    private static final String RESULT_STATUS = "resultStatus={";

    private final String resultStatus;

    public TCAlipayResult(String raw) {
        String status = null;
        if (raw != null) {
            int start = raw.indexOf(RESULT_STATUS);
            if (start >= 0) {
                start += RESULT_STATUS.length();
                int end = raw.indexOf('}', start);
                if (end >= 0) {
                    status = raw.substring(start, end).trim();
                }
            }
        }
        resultStatus = status;
    }

    public TCPayStatus getResult() {
        if ("9000".equals(resultStatus)) {
            return TCPayStatus.Success;
        } else if ("6001".equals(resultStatus)) {
            return TCPayStatus.Cancel;
        }
        return TCPayStatus.Failed;
    }
}
