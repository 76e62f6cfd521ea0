// Stand-in for the Pangle ad error: a code and a message.
package com.bytedance.sdk.openadsdk;

public class CSJAdError {
    static final int NO_SDK = -1;
    static final String NO_SDK_MSG = "ad SDK not available in this build";

    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
