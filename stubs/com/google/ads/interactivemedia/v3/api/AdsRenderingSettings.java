// Stands in for the IMA SDK's AdsRenderingSettings (com.google.ads.interactivemedia.v3.api), which
// no registry here serves: how an AdsManager plays its ads.
package com.google.ads.interactivemedia.v3.api;

public final class AdsRenderingSettings {
    private int loadVideoTimeoutMs = -1;
    private double playAdsAfterTimeSeconds = -1;

    public void setLoadVideoTimeout(int loadVideoTimeoutMs) {
        this.loadVideoTimeoutMs = loadVideoTimeoutMs;
    }

    public void setPlayAdsAfterTime(double playAdsAfterTimeSeconds) {
        this.playAdsAfterTimeSeconds = playAdsAfterTimeSeconds;
    }
}
