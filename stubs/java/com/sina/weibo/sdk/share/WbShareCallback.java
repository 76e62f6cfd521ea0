// Stand-in for the Weibo share result callback; serves the older (onWbShare*) and newer (onComplete/onCancel/onError) callers, older methods forwarding to newer ones.
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    default void onWbShareSuccess() {
        onComplete();
    }

    default void onWbShareCancel() {
        onCancel();
    }

    default void onWbShareFail() {
        onError(new UiError("Weibo not available"));
    }

    default void onComplete() {
    }

    default void onCancel() {
    }

    default void onError(UiError error) {
    }
}
