// Stand-in for the Weibo sign-in token: holds token, uid and expiry; nothing here ever issues a valid one.
package com.sina.weibo.sdk.auth;

import android.text.TextUtils;

public class Oauth2AccessToken {
    final String token;
    final String uid;
    final long expiresTime;

    public Oauth2AccessToken() {
        this(null, null, 0);
    }

    Oauth2AccessToken(String token, String uid, long expiresTime) {
        this.token = token;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    public String getToken() {
        return token;
    }

    public String getAccessToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
    }
}
