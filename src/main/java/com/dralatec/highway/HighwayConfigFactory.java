/*
 * Builds the default configuration, with the store component as the only component. The server url
 * comes from the highway.url system property, read on every call, or else from the default
 * address.
 */
package com.dralatec.highway;

import com.dralatec.highway.components.StoreHighwayComponent;

import java.util.ArrayList;
import java.util.List;

public class HighwayConfigFactory {

    private static final String DEFAULT_URL = "https://highway.dralatec.com";

    /**
     * The system property "highway.url", when set, points Highway at another server.
     */
    public static HighwayConfig create(String gameKey, String envKey) {
        List<HighwayComponent> components = new ArrayList<HighwayComponent>();
        components.add(new StoreHighwayComponent());

        return new HighwayConfig(System.getProperty("highway.url", DEFAULT_URL), gameKey, envKey, components);
    }
}
