// Stand-in for the Weibo sign-in listener; serves the older (onSuccess/cancel/onFailure) and newer (onComplete/onCancel/onError) callers, older methods forwarding to newer ones.
package com.sina.weibo.sdk.auth;

import com.sina.weibo.sdk.common.UiError;

public interface WbAuthListener {
    default void onSuccess(Oauth2AccessToken token) {
        onComplete(token);
    }

    default void cancel() {
        onCancel();
    }

    default void onFailure(WbConnectErrorMessage message) {
        onError(new UiError(message.getErrorMessage()));
    }

    default void onComplete(Oauth2AccessToken token) {
    }

    default void onCancel() {
    }

    default void onError(UiError error) {
    }
}
