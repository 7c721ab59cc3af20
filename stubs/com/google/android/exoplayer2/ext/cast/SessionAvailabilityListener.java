// Stands in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast 2.19.1, not
// served here): told when a Cast session becomes available or unavailable.
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
