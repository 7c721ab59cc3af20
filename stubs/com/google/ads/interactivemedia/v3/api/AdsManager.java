// Stands in for the IMA SDK's AdsManager (com.google.ads.interactivemedia.v3.api), which no registry
// here serves: plays the ads of one loaded request. The stand-in's AdsLoader never loads ads, so
// nothing here makes one.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {
    void addAdEventListener(AdEvent.AdEventListener listener);

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void init(AdsRenderingSettings settings);

    void destroy();
}
