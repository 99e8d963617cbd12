// Stand-in for Google Play services' AdvertisingIdClient (an ad service, not served here). It acts
// as on a device without Play services: getAdvertisingIdInfo always throws IOException.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Skips the main-thread check that makes Play services throw IllegalStateException.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available on this device");
    }

    public static final class Info {

        private final String mId;

        public Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
