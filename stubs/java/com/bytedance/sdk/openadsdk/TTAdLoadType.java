// Stand-in for the Pangle ad load purpose flag.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    PRELOAD
}
