// Stands in for the IMA SDK's AdsManagerLoadedEvent (com.google.ads.interactivemedia.v3.api), which
// no registry here serves: hands over the AdsManager of a request whose ads have loaded.
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {
    AdsManager getAdsManager();
}
