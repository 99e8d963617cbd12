/*
 * Gives each test a fresh DralatecHighway and bus by nulling their static singletons. It also runs
 * a MockWebServer whose answers a test can steer through volatile fields. Every request is
 * recorded with its path and UTF-8 body, so helpers can poll for the n-th request or a named
 * event. The server's address goes into highway.url before Highway is created, and teardown stops
 * the nagger, clears the property and shuts the server down.
 */
package com.dralatec.highway;

import android.content.Intent;
import android.os.Looper;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scripted Highway server, and a new DralatecHighway and bus for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HighwayTestSupport {

    /**
     * These fields are read on the server thread for every request, so a test can change an answer
     * mid-test. needed is raw JSON spliced into the connect answer.
     */
    protected volatile int connectStatus = 200;
    protected volatile int fastlaneStatus = 200;
    protected volatile int metaStatus = 200;
    protected volatile String needed = "[]";

    /**
     * Requests are appended on the server thread while tests read the list, hence the
     * copy-on-write list.
     */
    private final List<String[]> mRequests = new CopyOnWriteArrayList<String[]>();
    private MockWebServer mServer;
    protected DralatecHighway highway;

    @Before
    public void setUpHighway() throws Exception {
        // Both singletons are cleared before getInstance, so no state or bus registration from an
        // earlier test carries over.
        setStatic(DralatecHighway.class, "sInstance");
        setStatic(BusProvider.class, "sBus");
        mServer = new MockWebServer();
        mServer.setDispatcher(new Dispatcher() {
            // The Apache client asks for 100-continue before it sends a body.
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.EXPECT_CONTINUE);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The body is read once here, because reading it consumes the buffer.
                mRequests.add(new String[]{path, request.getBody().readUtf8()});
                switch (path) {
                    case "/connect":
                        return new MockResponse().setResponseCode(connectStatus)
                                .setBody("{\"uid\":\"uid-" + received(path).size() + "\",\"needed\":" + needed + "}");
                    case "/fastlane":
                        return new MockResponse().setResponseCode(fastlaneStatus).setBody("{}");
                    case "/meta":
                        return new MockResponse().setResponseCode(metaStatus).setBody("{}");
                    default:
                        return new MockResponse().setBody("{}");
                }
            }
        });
        mServer.start();
        // The property is set before any initialize, so the factory picks up the mock server's
        // port.
        System.setProperty("highway.url", "http://127.0.0.1:" + mServer.getPort());
        highway = DralatecHighway.getInstance();
    }

    @After
    public void tearDownHighway() throws Exception {
        highway.stopDurationNagger();
        System.clearProperty("highway.url");
        mServer.shutdown();
    }

    /**
     * Initializes and starts Highway, then sends the cached hw_init with a network change.
     */
    protected void startAndDrain() throws Exception {
        highway.initialize("game-key", "env-key");
        highway.start();
        // The connect is awaited first, so the broadcast finds Highway connected and the cached
        // hw_init can leave.
        awaitConnected();
        broadcastNetworkChange();
        awaitEvent("hw_init");
        waitUntil(() -> cachedEvents() == 0);
    }

    protected void awaitConnected() throws Exception {
        Field connected = DralatecHighway.class.getDeclaredField("mHwServerConnected");
        connected.setAccessible(true);
        // The private mHwServerConnected flag is read by reflection and polled until it is true.
        waitUntil(() -> connected.getBoolean(highway));
    }

    protected static void broadcastNetworkChange() {
        DralatecApp.getAppContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Robolectric queues broadcasts on the main looper, and idling the looper runs
        // NetworkStateReceiver at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int cachedEvents() {
        return KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*"));
    }

    /**
     * The bodies of the requests to path received so far, in order.
     */
    protected List<JSONObject> received(String path) {
        List<JSONObject> bodies = new ArrayList<JSONObject>();
        for (String[] request : mRequests) {
            if (request[0].equals(path)) {
                try {
                    bodies.add(new JSONObject(request[1]));
                } catch (Exception e) {
                    // A body that is not a JSON object fails the test instead of being skipped.
                    throw new AssertionError(e);
                }
            }
        }
        return bodies;
    }

    /**
     * Waits for the count-th request to path and returns its body.
     */
    protected JSONObject await(String path, int count) throws Exception {
        waitUntil(() -> received(path).size() >= count);
        // count is 1-based: await("/connect", 2) returns the body of the second connect.
        return received(path).get(count - 1);
    }

    /**
     * Waits for the (last) fastlane request that carries the event name and returns its postData.
     */
    protected JSONObject awaitEvent(String name) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            for (JSONObject body : received("/fastlane")) {
                if (body.getString("name").equals(name)) {
                    // There is no break, so the last matching request wins; for a retried event,
                    // that is its final attempt.
                    found[0] = body;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 50 ms for up to 8 s before the test fails. An exception
        // thrown by the condition propagates at once.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    private static void setStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so the target object is null.
        field.set(null, null);
    }
}
