// Stand-in for the Pangle privacy controller the app subclasses to answer what the ad SDK may use.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

import java.util.Map;

public abstract class TTCustomController {
    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUseLocation();

    public abstract boolean isCanUseAndroidId();

    public abstract IMediationPrivacyConfig getMediationPrivacyConfig();

    public abstract boolean isCanUsePermissionRecordAudio();

    public abstract boolean alist();

    public abstract Map<String, Object> userPrivacyConfig();
}
