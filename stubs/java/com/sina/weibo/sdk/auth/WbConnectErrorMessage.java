// Stand-in for the (older) Weibo sign-in error: the stand-in sign-in never fails with one, so it has no message.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
    public String getErrorMessage() {
        return null;
    }
}
