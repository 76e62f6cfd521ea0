// Stand-in for the Pangle mediation request options: its Builder just holds the values.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {
    boolean muted;
    boolean splashPreLoad;

    public static class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setMuted(boolean muted) {
            slot.muted = muted;
            return this;
        }

        public Builder setSplashPreLoad(boolean preLoad) {
            slot.splashPreLoad = preLoad;
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
