/*
 * Holds Highway's server url, game key, environment key and component list. It derives each
 * endpoint url by appending a fixed path to the base url. Cached events are stored under keys
 * built from one shared prefix.
 */
package com.dralatec.highway;

import java.util.List;

public class HighwayConfig {

    private static final String SERVICE_VERSION = "1.0";
    private static final String KEY_EVENT_PREFIX = "highway.event.";

    private String mUrl;
    private String mGameKey;
    private String mEnvKey;
    /**
     * The list is kept as it was passed, not copied, so items added later (as a test does) are
     * seen through getHighwayComponents.
     */
    private List<HighwayComponent> mHighwayComponents;

    public HighwayConfig(String url, String gameKey, String envKey, List<HighwayComponent> highwayComponents) {
        mUrl = url;
        mGameKey = gameKey;
        mEnvKey = envKey;
        mHighwayComponents = highwayComponents;
    }

    /**
     * The storage key of a cached event. Given "*", it is a pattern for all cached events.
     */
    public static String keyEvent(String eventId) {
        // For example, keyEvent("*") gives "highway.event.*", which a KeyValueStorage query treats
        // as every cached event key.
        return KEY_EVENT_PREFIX + eventId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFullUrlConnect() {
        return mUrl + "/connect";
    }

    public String getFullUrlFastlane() {
        return mUrl + "/fastlane";
    }

    public String getFullUrlMeta() {
        return mUrl + "/meta";
    }

    public String getFullUrlTouch() {
        return mUrl + "/touch";
    }

    public String getGameKey() {
        return mGameKey;
    }

    public String getEnvKey() {
        return mEnvKey;
    }

    public String getServiceVersion() {
        return SERVICE_VERSION;
    }

    /**
     * No country code is configured here: null lets DralatecHighway.getCountry() find one.
     */
    public String getCountryCode() {
        return null;
    }

    public List<HighwayComponent> getHighwayComponents() {
        return mHighwayComponents;
    }
}
