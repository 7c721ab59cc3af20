// Stands in for the IMA SDK's AdsLoader (com.google.ads.interactivemedia.v3.api), which no registry
// here serves. The ad server is a service that is not rebuilt, so no ads request can succeed: each
// request is answered, on the main thread as the SDK does, with a LOAD error saying that no ad
// server can be reached (or that the ad tag is empty). Its ads-loaded listeners are kept, and never
// called.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class AdsLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        String adTagUrl = request.getAdTagUrl();
        AdError error = adTagUrl == null || adTagUrl.trim().isEmpty()
                ? new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.INVALID_ARGUMENTS,
                        "Ad tag url is empty")
                : new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.FAILED_TO_REQUEST_ADS,
                        "No ad server can be reached for " + adTagUrl);
        handler.post(() -> {
            for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                listener.onAdError(new AdErrorEvent(error));
            }
        });
    }

    /** Drops the listeners and any answer not yet delivered. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        errorListeners.clear();
        adsLoadedListeners.clear();
    }
}
