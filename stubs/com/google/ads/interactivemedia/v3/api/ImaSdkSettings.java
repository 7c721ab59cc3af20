// Stands in for the IMA SDK's ImaSdkSettings (com.google.ads.interactivemedia.v3.api), which no
// registry here serves: the settings an ads loader is made with.
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkSettings {
    private String language = "en";
    private String playerType;
    private boolean debugMode;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
