// Stand-in for the (newer) Weibo SDK error: its message.
package com.sina.weibo.sdk.common;

public class UiError {
    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
