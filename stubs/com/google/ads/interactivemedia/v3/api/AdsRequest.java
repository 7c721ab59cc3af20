// Stands in for the IMA SDK's AdsRequest (com.google.ads.interactivemedia.v3.api), which no
// registry here serves: a request for the ads of one VAST ad tag.
package com.google.ads.interactivemedia.v3.api;

public final class AdsRequest {
    private String adTagUrl;
    private float vastLoadTimeoutMs = -1;

    public String getAdTagUrl() {
        return adTagUrl;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }

    public void setVastLoadTimeout(float vastLoadTimeoutMs) {
        this.vastLoadTimeoutMs = vastLoadTimeoutMs;
    }
}
