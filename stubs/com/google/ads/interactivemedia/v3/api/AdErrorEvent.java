// Stands in for the IMA SDK's AdErrorEvent (com.google.ads.interactivemedia.v3.api), which no
// registry here serves: carries the AdError to the error listeners.
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {
    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
