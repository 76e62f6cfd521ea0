// Stand-in for the Pangle mediation privacy base class the app subclasses.
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig implements IMediationPrivacyConfig {
}
