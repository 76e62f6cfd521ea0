// Stand-in for the GDT ad error: a code and a message.
package com.qq.e.comm.util;

public class AdError {
    public static final int NO_SDK = -1;
    public static final String NO_SDK_MSG = "ad SDK not available in this build";

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
