// Stands in for the IMA SDK's Ad (com.google.ads.interactivemedia.v3.api), which no registry here
// serves: the members of a loaded ad that the project reads.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
    String getAdId();

    String getTitle();

    /** Duration in seconds. */
    double getDuration();

    boolean isLinear();
}
