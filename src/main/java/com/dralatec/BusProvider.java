/*
 * Lazily creates one Otto bus that the whole process shares and that accepts posts from any
 * thread. The method is synchronized, so concurrent first calls still create only one bus.
 */
package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus that Highway, its components and the store share.
 */
public class BusProvider {

    private static Bus sBus = null;

    public static synchronized Bus getInstance() {
        if (sBus == null) {
            // Store events and network events may be posted from any thread.
            sBus = new Bus(ThreadEnforcer.ANY);
        }

        return sBus;
    }
}
