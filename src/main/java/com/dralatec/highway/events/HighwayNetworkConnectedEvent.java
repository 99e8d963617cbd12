package com.dralatec.highway.events;

/**
 * Posted on the bus by NetworkStateReceiver when the network is connected.
 */
public class HighwayNetworkConnectedEvent {
}
