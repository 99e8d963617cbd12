/*
 * Checks DralatecHighway against the scripted server from HighwayTestSupport: initialization
 * caching hw_init, connecting, sending or holding events, meta results, connect retries, the
 * duration nagger, device info, and an empty game key. Each test starts with a new Highway and
 * bus. The tests wait by polling, because requests are made off the test thread.
 */
package com.dralatec.highway;

import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.components.StoreHighwayComponent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DralatecHighwayTest extends HighwayTestSupport {

    @Test
    public void initializeConfiguresAndCachesInitEvent() throws Exception {
        highway.initialize("game-key", "env-key");

        assertEquals("game-key", highway.getConfig().getGameKey());
        assertTrue(highway.getConfig().getHighwayComponents().get(0) instanceof StoreHighwayComponent);
        // Before start, hw_init is written to storage under a highway.event.* key instead of being
        // sent. The cached JSON wraps the event in postData.
        waitUntil(() -> cachedEvents() == 1);
        JSONObject cached = new JSONObject(KeyValueStorage.getOneForNonEncryptedQuery(HighwayConfig.keyEvent("*")));
        assertEquals("hw_init", cached.getJSONObject("postData").getString("name"));
    }

    @Test
    public void startConnectsWithDeviceInfoAndTakesServerUid() throws Exception {
        highway.initialize("game-key", "env-key");
        highway.start();

        JSONObject connect = await("/connect", 1);
        assertEquals("game-key", connect.getString("gameKey"));
        // The first connect carries an empty uid. The server answers "uid-1", counting connect
        // requests including this one.
        assertEquals("", connect.getString("uid"));
        assertEquals("android", connect.getJSONObject("deviceInfo").getString("deviceFamily"));
        awaitConnected();
        // No touch request is expected at the moment of connecting.
        assertTrue(received("/touch").isEmpty());

        // Cached events leave on a network change. The drained hw_init then carries uid-1 from the
        // connect answer.
        broadcastNetworkChange();
        assertEquals("uid-1", awaitEvent("hw_init").getString("uid"));
    }

    @Test
    public void sendEventPostsToFastlane() throws Exception {
        startAndDrain();

        highway.sendEvent("level_up", new JSONObject().put("level", 2));

        JSONObject event = awaitEvent("level_up");
        assertEquals(2, event.getJSONObject("extra").getInt("level"));
        assertEquals("env-key", event.getString("envKey"));
        assertEquals("uid-1", event.getString("uid"));
        assertEquals("android", event.getString("deviceFamily"));
        assertTrue(event.has("clientTime"));
    }

    @Test
    public void offlineEventsAreCachedThenDrainedWithCurrentUid() throws Exception {
        highway.initialize("game-key", "env-key");
        highway.sendEvent("offline", null);
        // Two events are cached here: hw_init from initialize and "offline", both sent before
        // start.
        waitUntil(() -> cachedEvents() == 2);

        highway.start();
        awaitConnected();
        highway.sendEvent("online", null);

        // All three events are expected at /fastlane without any network broadcast. Each is
        // stamped uid-1, and the cache ends empty.
        await("/fastlane", 3);
        for (JSONObject event : received("/fastlane")) {
            assertEquals("uid-1", event.getString("uid"));
        }
        waitUntil(() -> cachedEvents() == 0);
    }

    @Test
    public void componentThatPreventsEventsHoldsThemInCache() throws Exception {
        AtomicBoolean prevent = new AtomicBoolean(true);
        highway.initialize("game-key", "env-key");
        // The config's list is the one Highway uses, so a component added after initialize still
        // takes part.
        highway.getConfig().getHighwayComponents().add(new StoreHighwayComponent() {
            @Override
            public boolean shouldPreventEvents() {
                return prevent.get();
            }
        });
        highway.start();
        awaitConnected();
        broadcastNetworkChange();
        // After a fixed wait nothing has reached /fastlane: while any component prevents events,
        // hw_init stays as the single cached event.
        Thread.sleep(500);
        assertTrue(received("/fastlane").isEmpty());
        assertEquals(1, cachedEvents());

        // Once prevention lifts, the next network change sends the held event.
        prevent.set(false);
        broadcastNetworkChange();
        awaitEvent("hw_init");
    }

    @Test
    public void failedEventSendKeepsEventForLater() throws Exception {
        startAndDrain();
        // The status fields are volatile, so the server thread sees the change at once.
        fastlaneStatus = 500;

        highway.sendEvent("retry_me", null);
        // A 500 answer leaves the event in the cache instead of dropping it.
        waitUntil(() -> cachedEvents() == 1);

        fastlaneStatus = 200;
        broadcastNetworkChange();
        waitUntil(() -> cachedEvents() == 0);
        // The three /fastlane posts are hw_init, the failed attempt and the successful retry.
        assertEquals(3, received("/fastlane").size());
    }

    @Test
    public void unauthorizedTurnsCachingOff() throws Exception {
        startAndDrain();
        fastlaneStatus = 401;

        highway.sendEvent("refused", null);
        // The second /fastlane request is the refused event itself. After a 401, unlike a 500, the
        // test expects nothing to stay cached.
        await("/fastlane", 2);
        Thread.sleep(500);

        assertEquals(0, cachedEvents());
    }

    @Test
    public void sendMetaDataCallsHandler() throws Exception {
        startAndDrain();
        CountDownLatch success = new CountDownLatch(1);
        CountDownLatch error = new CountDownLatch(1);
        DralatecHighway.ISendMetaResponseHandler handler = new DralatecHighway.ISendMetaResponseHandler() {
            @Override
            public void success() {
                success.countDown();
            }

            @Override
            public void error() {
                error.countDown();
            }
        };

        // A 200 from /meta calls success, and a 500 calls error. Each latch counts down once, so
        // one handler serves both calls.
        highway.sendMetaData(new JSONObject().put("aid", "ad-1"), handler);
        assertTrue(success.await(5, TimeUnit.SECONDS));
        assertEquals("ad-1", await("/meta", 1).getString("aid"));

        metaStatus = 500;
        highway.sendMetaData(new JSONObject(), handler);
        assertTrue(error.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedConnectIsRetriedAfterTwoSeconds() throws Exception {
        connectStatus = 500;
        highway.initialize("game-key", "env-key");
        highway.start();
        await("/connect", 1);
        long failedAt = System.currentTimeMillis();
        connectStatus = 200;

        await("/connect", 2);
        // The retry must come at least 1500 ms after the failed connect, which leaves timing slack
        // below the two seconds named by the test.
        assertTrue(System.currentTimeMillis() - failedAt >= 1500);
        awaitConnected();
        broadcastNetworkChange();
        // The retried connect is the second connect request, so the server answers with uid-2.
        assertEquals("uid-2", awaitEvent("hw_init").getString("uid"));
    }

    @Test
    public void durationNaggerTouchesUntilStopped() throws Exception {
        startAndDrain();

        assertEquals("uid-1", await("/touch", 1).getString("uid"));
        highway.stopDurationNagger();
        // The count taken after stopping is the baseline, and a 5.5 s wait must add no touch to
        // it.
        int touches = received("/touch").size();
        Thread.sleep(5500);

        assertEquals(touches, received("/touch").size());
    }

    @Test
    public void deviceInfoNamesPlatformAndCountry() throws Exception {
        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("SM-G900F v1.0");
        highway.initialize("game-key", "env-key");

        // The platform is manufacturer and model lower-cased and joined by "_", with spaces and
        // dots turned into "_". For example, "Samsung" plus "SM-G900F v1.0" becomes
        // "samsung_sm-g900f_v1_0", and the hyphen stays.
        assertEquals("samsung_sm-g900f_v1_0", highway.getPlatform());
        // The config gives no country code, and in this test environment the expected country is
        // "US".
        assertEquals("US", highway.getCountry());
        JSONObject deviceInfo = highway.generateDefaultHighwayJSON(true).getJSONObject("deviceInfo");
        assertEquals("samsung_sm-g900f_v1_0", deviceInfo.getString("platform"));
        assertEquals("US", deviceInfo.getString("countryCode"));
        // Passing false leaves out the deviceInfo object.
        assertFalse(highway.generateDefaultHighwayJSON(false).has("deviceInfo"));
    }

    @Test
    public void emptyGameKeySendsNothing() throws Exception {
        highway.initialize("", "env-key");
        highway.start();
        Thread.sleep(1000);

        // With an empty game key the default JSON is null, nothing is cached and no connect is
        // made.
        assertNull(highway.generateDefaultHighwayJSON(true));
        assertEquals(0, cachedEvents());
        assertTrue(received("/connect").isEmpty());
    }
}
