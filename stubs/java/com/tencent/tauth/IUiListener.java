// Stand-in for the QQ SDK result listener the app implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object result);

    void onError(UiError error);

    void onCancel();
}
