// Stand-in for the (newer) Weibo token store: same local store as AccessTokenKeeper.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public final class AccessTokenHelper {
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        AccessTokenKeeper.writeAccessToken(context, token);
    }
}
