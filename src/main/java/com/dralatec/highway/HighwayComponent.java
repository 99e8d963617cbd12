/*
 * The hooks Highway calls on each component: start it, pass it the server's needs, ask it to send
 * meta, and ask whether events must wait.
 */
package com.dralatec.highway;

import java.util.List;

/**
 * A part of the app that Highway starts, tells what the server needs, and asks for its meta data.
 */
public interface HighwayComponent {

    void onStart();

    void checkNeeded(List<String> needs);

    void trySendNeededMeta();

    boolean shouldPreventEvents();
}
