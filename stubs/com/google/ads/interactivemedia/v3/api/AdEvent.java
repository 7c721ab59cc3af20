// Stands in for the IMA SDK's AdEvent (com.google.ads.interactivemedia.v3.api), which no registry
// here serves: an event of an ad (or ad break) during ad playback, as the project reads it.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface AdEvent {
    AdEventType getType();

    /** The ad the event is about, or null for events of no single ad (e.g. ad breaks). */
    Ad getAd();

    /** Extra data of the event (e.g. for LOG events), or null. */
    Map<String, String> getAdData();

    /** A Java enum, so it is Serializable and travels in a Bundle. */
    enum AdEventType {
        LOADED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, AD_PROGRESS, SKIPPED,
        PAUSED, RESUMED, CLICKED, TAPPED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED,
        AD_BREAK_STARTED, AD_BREAK_ENDED, AD_BREAK_FETCH_ERROR, ALL_ADS_COMPLETED, LOG
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
