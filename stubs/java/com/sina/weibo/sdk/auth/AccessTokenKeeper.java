// Stand-in for the Weibo token store: keeps whatever token the app writes in local preferences; with no sign-in it reads back an invalid token.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessTokenKeeper {
    private static final String PREFS = "weibo_access_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token.token)
                .putString("uid", token.uid)
                .putLong("expires", token.expiresTime)
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        if (context == null) return new Oauth2AccessToken();
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Oauth2AccessToken(p.getString("token", null), p.getString("uid", null), p.getLong("expires", 0));
    }

    public static void clear(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
