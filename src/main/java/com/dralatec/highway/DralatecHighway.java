/*
 * Manages a client's connection to a Highway server: it connects, reports device data, and
 * delivers named events, falling back to a local key-value cache when delivery is not possible.
 * initialize builds the configuration, registers a network-change receiver and queues an init
 * event. start must come after it: it starts the components, subscribes to the bus and runs
 * connect. A successful connect stores the server-issued uid and sets mHwServerConnected, which
 * gates direct event sends, meta-data sends and cache draining. processCache sends cached events
 * one at a time through AsyncEventSender, each success removing its entry and pulling the next.
 * Reconnects come from a 2-second timer or from network-connected bus events.
 */
package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DralatecHighway is the singleton responsible for the communication between the client and Highway on the server-side.
 * This class is responsible for initializing Highway (according to the given configurations), for
 * opening connection with Highway and sending needed informative data, and for sending events.
 */
public class DralatecHighway {

    private static final String TAG = "DRALATEC DralatecHighway"; //used for Log messages
    /**
     * Name of the event that initialize sends; when any event with this name gets a 2xx reply,
     * AsyncEventSender starts the duration nagger.
     */
    private static final String EVENT_HIGHWAY_INITIALIZED = "hw_init";
    /**
     * Null until initialize runs; generateDefaultHighwayJSON and start check for that, but several
     * helpers such as getCountry and processServerNeededData dereference it directly.
     */
    private HighwayConfig mConfig;

    private static DralatecHighway sInstance = null;
    /**
     * Static, so a country code resolved from the locale or from geocoding is shared across calls
     * and reused until the process ends.
     */
    private static String sCountryCode = null;

    /**
     * Handle to the periodic touch task; stopDurationNagger cancels it together with
     * scheduleTaskExecutor.
     */
    private ScheduledFuture<?> durationNaggerTimer;
    private ScheduledExecutorService scheduleTaskExecutor;

    private Timer mReconnectTimer = null;

    /**
     * Delay before a scheduled reconnect; multiplied by 1000L in scheduleReconnect, giving 2000
     * ms.
     */
    private static final int RECONNECT_TIME_SECS = 2;
    /**
     * Cached result of getPlatform, computed on first call.
     */
    private String mPlatform = null;
    /**
     * Cached result of getDeviceId: the advertising id if it could be read on first use, otherwise
     * the fallback id.
     */
    private String mDeviceId = null;
    /**
     * Only a positive result is remembered: once every component approved events,
     * componentsApproveEvents stops asking them.
     */
    private boolean mAllComponentsApproveEvents = false;
    /**
     * Set to true only after a 2xx connect reply has been parsed; set to false on a failed
     * connect. Direct event sends, sendMetaData and processCache all require it.
     */
    private boolean mHwServerConnected = false;
    /**
     * Server-issued uid from the connect reply; until then generateDefaultHighwayJSON sends an
     * empty string.
     */
    private String mDralatecUID = null;
    private boolean mHasNaggerStarted = false;
    /**
     * Set by a 401 reply in handleServerError and cleared by a successful connect; while set,
     * putToCache drops events.
     */
    private boolean mIsCacheDisabled = false;
    /**
     * Guards processCache so only one cached event is in flight; each path in AsyncEventSender
     * that finishes a cached send resets it.
     */
    private boolean mSomeoneIsProcessingCache = false;
    /**
     * Guards connect against overlapping attempts; the background connect task resets it when it
     * finishes.
     */
    private boolean mSomeoneIsTryingToConnect = false;


    /**
     * Lazily creates the single instance; the second null check inside the lock keeps two threads
     * that both saw null from creating two instances.
     */
    public static DralatecHighway getInstance() {
        if (sInstance == null) {
            synchronized (DralatecHighway.class) {
                if (sInstance == null) {
                    sInstance = new DralatecHighway();
                }
            }
        }

        return sInstance;
    }

    public HighwayConfig getConfig() {
        return mConfig;
    }

    /**
     * Initializes Highway. This function MUST be called before working with the service,
     * preferably on app start up.
     *
     * @param gameKey    the DRALATEC game key provided by DRALATEC CMS.
     * @param envKey     the DRALATEC environment key provided by DRALATEC CMS.
     */
    public void initialize(String gameKey, String envKey) {
        DralatecUtils.LogDebug(TAG, "DralatecHighway initializing...");
        // Must run before anything that reads mConfig; every JSON body is built from this
        // configuration.
        mConfig = HighwayConfigFactory.create(gameKey, envKey);
        // We want to make sure to check network condition every time app is started
        this.setUpBroadcastReceiver();

        // Sent with an empty extra object; since nothing is connected yet it normally goes to the
        // cache and is delivered once the cache drains. Its successful delivery starts the
        // duration nagger.
        this.sendEvent(EVENT_HIGHWAY_INITIALIZED, new JSONObject());
    }

    public void start() {
        // Without initialize there is no config, so start only logs and neither starts components
        // nor connects.
        if (mConfig == null) {
            DralatecUtils.LogError(TAG, "The service has not been configured. Did you call initialize... ?");
        } else {
            DralatecUtils.LogDebug(TAG, "DralatecHighway starting for url: " + mConfig.getUrl());
            for (HighwayComponent highwayComponent : mConfig.getHighwayComponents()) {
                highwayComponent.onStart();
            }

            // Bus registration is what lets onHighwayStatusNetworkConnectedEvent receive
            // network-connected events.
            BusProvider.getInstance().register(this);
            this.connect();
        }
    }

    /**
     * Connect to Highway on the server. This function is called automatically when Highway
     * starts. It opens a connection and sends needed data.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    synchronized private void connect() {
        // A second caller arriving while an attempt is pending returns at once instead of starting
        // another request.
        if (!mSomeoneIsTryingToConnect) {
            mSomeoneIsTryingToConnect = true;
            AsyncTask<Object, Object, Object> connectAsyncTask = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    this.connectToServer();
                    return null;
                }

                private void connectToServer() {
                    DralatecUtils.LogDebug(TAG, "Trying to connect");
                    JSONObject postData;
                    try {
                        // Connect sends the full default JSON with a nested deviceInfo object,
                        // including the advertising id when available.
                        postData = DralatecHighway.this.generateDefaultHighwayJSON(true);
                        if (postData == null) {
                            DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData.");
                            // Returning here skips the reset of mSomeoneIsTryingToConnect at the
                            // end of this method.
                            return;
                        }
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData. error: " + e.getLocalizedMessage());
                        return;
                    }

                    DralatecUtils.LogDebug(TAG, "Connecting to: " + mConfig.getFullUrlConnect());

                    try{
                        HttpResponse resp = NetUtils.post(postData, mConfig.getFullUrlConnect());
                        if (resp != null) {
                            // Any status from 200 to 299 counts as success; for example 204 passes
                            // and 301 goes to the error branch.
                            if ((resp.getStatusLine().getStatusCode() >= 200) && (resp.getStatusLine().getStatusCode() <= 299)) {
                                DralatecUtils.LogDebug(TAG, "Got a success response to connect");
                                String responseString = EntityUtils.toString(resp.getEntity());
                                JSONObject responseJson = new JSONObject(responseString);
                                // The uid is stored before needed meta is sent, so later
                                // generateDefaultHighwayJSON bodies carry it; getString and
                                // getJSONArray throw if the reply lacks "uid" or "needed", which
                                // lands in the catch below and schedules a reconnect.
                                mDralatecUID = responseJson.getString("uid");
                                DralatecHighway.this.processServerNeededData(responseJson.getJSONArray("needed"));
                                // The connected flag is set before components are asked for needed
                                // meta; sendMetaData returns early while it is false.
                                mHwServerConnected = true;
                                DralatecHighway.this.mIsCacheDisabled = false;
                                DralatecHighway.this.trySendServerNeededMetaData();
                                // A connect that succeeded cancels any retry still pending from an
                                // earlier failure.
                                DralatecHighway.this.tryClearReconnectTimer();
                            } else {
                                DralatecUtils.LogDebug(TAG, "Something went wrong with connection got response: " + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
                                mHwServerConnected = false;
                                // With mHwServerConnected now false, handleServerError schedules a
                                // reconnect; a 401 also disables caching.
                                DralatecHighway.this.handleServerError(resp);
                            }
                        }
                    } catch (Exception ex){
                        mHwServerConnected = false;
                        DralatecUtils.LogError(TAG, ex.toString());
                        // Network or parsing failures retry through the timer rather than through
                        // handleServerError, so they never disable the cache.
                        DralatecHighway.this.scheduleReconnect();
                    }

                    mSomeoneIsTryingToConnect = false;
                }

            };

            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial
            // executor, so the thread pool is requested explicitly to keep the connect request
            // from waiting behind other tasks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                connectAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                connectAsyncTask.execute("");
            }
        }

    }

    private void handleServerError(HttpResponse response) {
        // A reconnect is scheduled only when not connected; an error on an event or meta send
        // while connected does not trigger one.
        if (!mHwServerConnected) {
            DralatecHighway.this.scheduleReconnect();
        }

        // A 401 turns caching off so rejected events are not stored; a later successful connect
        // turns it back on.
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            mIsCacheDisabled = true;
            DralatecUtils.LogDebug(TAG, "Caching on Highway client was disabled, since unauthorized");
        }
    }


    private void scheduleReconnect() {
        // Without a network no timer is set here; retrying is left to a later network-connected
        // event.
        if (NetworkStateReceiver.isNetworkAvailable()) {
            // Cancels any earlier timer first, so at most one reconnect is pending; repeated
            // failures each push the retry 2000 ms past the latest one.
            this.tryClearReconnectTimer();
            mReconnectTimer = new Timer();
            mReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; connect then starts a fresh background task.
                    connect();
                }
            }, RECONNECT_TIME_SECS * 1000L); // convert to milliseconds.
        }
    }

    private void tryClearReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
    }

    /**
     * Turns the server's "needed" array into a string list and gives every component the same list
     * to check.
     */
    private void processServerNeededData(JSONArray neededData){
        if (neededData != null) {
            List<String> needed = new ArrayList<String>();
            for (int i = 0; i < neededData.length(); i++){
                try{
                    // Elements that cannot be read as strings are logged and skipped, so the list
                    // may be shorter than the array.
                    needed.add(neededData.getString(i));
                } catch (JSONException e){
                    DralatecUtils.LogError(TAG, "Couldn't get needed element from neededData. index: " + i);
                }
            }

            for (HighwayComponent component : mConfig.getHighwayComponents()) {
                component.checkNeeded(needed);
            }
        }
    }

    /**
     * Each component decides for itself whether it has needed meta to send.
     */
    private void trySendServerNeededMetaData() {
        for (HighwayComponent highwayComponent : mConfig.getHighwayComponents()) {
            highwayComponent.trySendNeededMeta();
        }
    }

    /**
     * Sends an event to Highway server. It can receive an extra parameter with any additional data
     * we want to send (ex: new level number, item name + balance, etc...).
     * If the event couldn't be send at the moment (ex: because there's no internet connection)
     * then it is added to the local cache, and sent later on when a connection can be opened.
     * This function can run from any thread (it runs in its own thread).
     *
     * @param eventName the name of the event sent (ex: level-up, buy-item, etc...).
     * @param eventExtra any additional data we want to pass with the event (ex: item name + amount, item name + price, etc...)
     */
    public void sendEvent(final String eventName, final JSONObject eventExtra) {
        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + eventExtra);

        Thread eventThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The event is built on this new thread, so its clientTime is the time this thread
                // runs, not the time sendEvent was called.
                JSONObject eventJSON = buildEventJSON(eventName, eventExtra);

                if (eventJSON == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                } else {
                    // Counts cached entries whose key matches the event key pattern with a
                    // wildcard.
                    int cacheCurrentSize = KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*"));

                    // Direct sending needs all three: an empty cache, so a fresh event is not sent
                    // while cached ones are pending; a connection; and every component's approval.
                    // The direct send goes with fromCache false, so on failure it is cached
                    // without an immediate retry.
                    if (cacheCurrentSize == 0 && mHwServerConnected && componentsApproveEvents()) {
                        // if you're here then you're connected, have no cache, and apps are ready to roll, send stuff up !!!
                        asyncTaskExecute(new AsyncEventSender(), eventJSON, false);
                    } else {
                        // otherwise put to cache
                        DralatecHighway.this.putToCache(eventJSON, true);
                    }
                }
            }
        });

        eventThread.start();
    }

    /**
     * Registers a receiver for network state change broadcasts.
     */
    private void setUpBroadcastReceiver() {
        DralatecUtils.LogDebug(TAG, "Setting up broadcast receiver.");

        IntentFilter filter = new IntentFilter();
        // Each call to this method, so each initialize, registers one more NetworkStateReceiver
        // with the app context.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // Make sure this broadcast receiver is receiving network state change broadcasts
        DralatecApp.getAppContext().registerReceiver(new NetworkStateReceiver(), filter);
    }

    /**
     * Callback for sendMetaData; sendMetaData calls one of its methods on the background thread,
     * and only when a request was actually tried.
     */
    public interface ISendMetaResponseHandler {
        void success();

        void error();
    }

    /**
     * Sends any dynamic data that accompanies the connection. This data is different from the
     * needed and informative types of data, since it is only sent when the data changes or
     * when it becomes available, and not when a connection is opened (ex: advertising id).
     * Meta-data is only sent out if there is a connection (and not if no connection is available).
     * This function can run from any thread (it runs in its own thread).
     *
     * @param metaDataJSON the new data to send (ex: '{"aid": "new_avid", "hello": "world"}').
     * @param sendMetaResponseHandler a 'ISendMetaResponseHandler' instance to notify when a callback
     *                                is received.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(JSONObject metaDataJSON, ISendMetaResponseHandler sendMetaResponseHandler) {
        // Checked on the caller's thread before any task is created, so with no connection neither
        // handler method is called.
        if (!mHwServerConnected) {
            DralatecUtils.LogDebug(TAG, "Not sending metadata b/c HW is not connected!");
            return;
        }

        AsyncTask<Object, Object, Object> metaDataAsyncTask = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // The JSON and handler travel as AsyncTask params in that order and are cast back
                // here.
                this.sendMetaDataToServer((JSONObject) params[0], (ISendMetaResponseHandler) params[1]);
                return null;
            }


            private void sendMetaDataToServer(JSONObject metaDataJSON, ISendMetaResponseHandler sendMetaResponseHandler) {
                DralatecUtils.LogDebug(TAG, "Trying to send meta-data");

                JSONObject postData;
                try {
                    postData = DralatecHighway.this.generateDefaultHighwayJSON(true);
                    if (postData == null) {
                        DralatecUtils.LogError(TAG, "Couldn't send meta data because couldn't generate postData.");
                        return;
                    }
                    // Meta keys are copied over the default body, so a meta key named like a
                    // default one, such as "uid", replaces the default value.
                    for (Iterator<String> jsonIter = metaDataJSON.keys(); jsonIter.hasNext(); ) {
                        String key = jsonIter.next();
                        postData.put(key, metaDataJSON.get(key));
                    }
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't generate HW JSON for sending meta-data. error: " + e.getLocalizedMessage());
                    return;
                }

                try {
                    HttpResponse resp = NetUtils.post(postData, mConfig.getFullUrlMeta());
                    if (resp == null) {
                        // A missing response is turned into an exception so the catch below
                        // reports error to the handler.
                        throw new IOException("No response to meta data");
                    }
                    if ((resp.getStatusLine().getStatusCode() >= 200) && (resp.getStatusLine().getStatusCode() <= 299)) {
                        DralatecUtils.LogDebug(TAG, "Got a success response to sending meta data");
                        // The handler is called with no null check, so callers must pass one.
                        sendMetaResponseHandler.success();
                        // A confirmed meta send is also taken as a chance to drain cached events.
                        DralatecHighway.this.processCache();
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sending meta data got response: " + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
                        // handleServerError runs before the handler's error callback, so a 401 has
                        // already disabled caching when the handler is told.
                        DralatecHighway.this.handleServerError(resp);
                        sendMetaResponseHandler.error();
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, e.toString());
                    sendMetaResponseHandler.error();
                }
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            metaDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    metaDataJSON, sendMetaResponseHandler);
        } else {
            metaDataAsyncTask.execute(metaDataJSON, sendMetaResponseHandler);
        }
    }

    /**
     * Triggered when Highway is opened and 'network connected' event if triggered by 'NetworkStateReceiver'.
     * If not connected yet, it connects. Otherwise it sends meta-data (if there is any), then it
     * processes the cache (if there are any cached events) and sends them.
     */
    @Subscribe
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onHighwayStatusNetworkConnectedEvent(final HighwayNetworkConnectedEvent highwayNetworkConnectedEvent) {

        // The connect-or-drain work runs off the bus thread in a background task.
        AsyncTask<Object, Object, Object> sendCacheAsyncTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                // When not connected it only connects; needed meta and cache draining then follow
                // from the connect success path and later sends.
                if (!mHwServerConnected) {
                    connect();
                } else {
                    trySendServerNeededMetaData();
                    processCache();
                }
                return null;
            }
        };

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            sendCacheAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            sendCacheAsyncTask.execute("");
        }
    }

//--- HELPER FUNCTIONS ---//

    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
        // Builds the stored and sent form: an outer object with a random uuid, used for the cache
        // key, and a postData body.
        JSONObject eventJSON = null;

        if (eventExtra == null) {
            // A null extra becomes an empty object so "extra" is always present in postData.
            eventExtra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
        }

        try {
            // Events use the flat variant, with device fields at the top level of postData and no
            // advertising id entry.
            JSONObject postData = generateDefaultHighwayJSON(false);
            if (postData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
                return null;
            }
            postData.put("name", eventName);
            postData.put("extra", eventExtra);

            eventJSON = new JSONObject();
            eventJSON.put("uuid", UUID.randomUUID().toString());
            eventJSON.put("postData", postData);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
            return null;
        }

        return eventJSON;
    }

    private void putToCache(JSONObject eventJSON, boolean triggerProcessCache) {
        // While caching is disabled after a 401, the event is dropped without triggering
        // processCache either.
        if (this.mIsCacheDisabled) {
            return;
        }

        int cacheCurrentSize = KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*"));

        // The check happens before the insert, so the cache can reach 10001 entries: a count of
        // 10000 still stores one, and at 10001 further events are dropped.
        if (cacheCurrentSize <= 10000) {
            String eventJSONStr = eventJSON.toString();
            DralatecUtils.LogDebug(TAG, "Caching event: " + eventJSONStr);
            String key = this.getStorageKeyForEvent(eventJSON);
            if (TextUtils.isEmpty(key)) {
                DralatecUtils.LogError(TAG, "This is bad! Can't get storage key for event");
                return;
            }
            // The key comes from the event's uuid, so each event gets its own entry and storing
            // the same event again overwrites it.
            KeyValueStorage.setNonEncryptedKeyValue(key, eventJSONStr);
        } else {
            // cache is full... do nothing... drop the message
        }

        // Failure paths in AsyncEventSender pass false so a failed event is stored without
        // immediately starting another send.
        if (triggerProcessCache) {
            this.processCache();
        }
    }

    /**
     * Returns null when the event has no "uuid"; callers must handle that.
     */
    private String getStorageKeyForEvent(JSONObject eventData) {
        String storageKey = null;
        try {
            String eventUUID = eventData.getString("uuid");
            storageKey = HighwayConfig.keyEvent(eventUUID);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't get storage key for event!");
        }
        return storageKey;
    }

    /**
     * Returns null, without throwing, when there is no config or either key is empty;
     * JSONException from put is left to the caller.
     */
    public JSONObject generateDefaultHighwayJSON(boolean includeDeviceInfo) throws JSONException {
        if (mConfig == null) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
            return null;
        }

        JSONObject obj = new JSONObject();
        String gameKey = this.mConfig.getGameKey();
        String envKey = this.mConfig.getEnvKey();
        if(TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(envKey)) {
            Log.e(TAG, "Can't generate highway JSON without game and env keys provided.");
            return null;
        }
        obj.put("gameKey", gameKey);
        obj.put("envKey", envKey);
        // Raw offset in hours, without daylight saving; for example an offset of 19800000 ms gives
        // 19800000 / 3600000.0 = 5.5.
        obj.put("clientTimeZone", Calendar.getInstance().getTimeZone().getRawOffset() / 3600000.0);
        obj.put("clientTime", Calendar.getInstance().getTimeInMillis());
        obj.put("hwVersion", mConfig.getServiceVersion());
        obj.put("uid", mDralatecUID == null ? "" : mDralatecUID);

        // With true, device fields and the advertising id go into a nested deviceInfo object; with
        // false they are placed at the top level.
        if (includeDeviceInfo) {
            JSONObject deviceInfo = new JSONObject();
            addDeviceInfoToObject(deviceInfo);

            // getIdfa runs on every call with true, separate from the cached device id.
            String idfa = getIdfa();
            if (idfa != null) {
                deviceInfo.put("idfa", idfa);
            }

            obj.put("deviceInfo", deviceInfo);
        } else {
            addDeviceInfoToObject(obj);
        }

        return obj;
    }

    /**
     * Asks each component until one calls for prevention; a refusal is not remembered, so the
     * components are asked again next time.
     */
    private boolean componentsApproveEvents() {
        if (!mAllComponentsApproveEvents) {
            mAllComponentsApproveEvents = true;

            for (HighwayComponent component : mConfig.getHighwayComponents()) {
                if (component.shouldPreventEvents()) {
                    mAllComponentsApproveEvents = false;
                    break;
                }
            }

            return mAllComponentsApproveEvents;
        }

        // Once approved, components are never asked again, even if they would now prevent events.
        return true;
    }

    private void removeFromCache(JSONObject eventJSON) {
        // The entry is found by the event's uuid.
        KeyValueStorage.deleteNonEncryptedKeyValue(getStorageKeyForEvent(eventJSON));
    }

    private JSONObject getNextFromCache() {
        JSONObject eventJSON = null;

        // When components do not approve, null is returned and processCache treats it like an
        // empty cache.
        if (!componentsApproveEvents()) {
            return null;
        }

        // Takes a single matching entry; which one is up to KeyValueStorage.
        String cachedEvent = KeyValueStorage.getOneForNonEncryptedQuery(HighwayConfig.keyEvent("*"));

        if (TextUtils.isEmpty(cachedEvent)) {
            return null;
        }

        try {
            // An entry that cannot be parsed is logged and null is returned, which processCache
            // also treats like an empty cache.
            eventJSON = new JSONObject(cachedEvent);
            DralatecUtils.LogDebug(TAG, "Fetched cached event: " + cachedEvent);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't create cached event. string value: " + cachedEvent);
        }

        return eventJSON;
    }

    private void addDeviceInfoToObject(JSONObject obj) throws JSONException {
        obj.put("deviceId", getDeviceId());
        obj.put("platform", getPlatform());

        obj.put("deviceFamily", "android");
        obj.put("countryCode", getCountry());
    }

    /**
     * Returns null on any failure; java.lang.Error is caught separately because Exception does not
     * cover it, for example a class missing from the Play services library.
     */
    private String getIdfa() {
        try {
            // let's try to get an Advertising Id
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext());
            // The Play services call blocks and must not run on the main thread; callers here run
            // on background threads or timers.
            return adInfo.getId();
        } catch (java.lang.Error e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            android.util.Log.w(TAG, e);
        } catch (Exception e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            android.util.Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Computed once and reused. The advertising id is preferred, with DralatecUtils.deviceId() as
     * the fallback.
     */
    private String getDeviceId() {
        // Computed once per instance; a later failure to read the advertising id does not change
        // the stored value.
        if (mDeviceId == null) {
            // first try to fetch Advertising Id
            mDeviceId = getIdfa();
            if (mDeviceId == null) {
                // if we are here, we couldn't fetch Adverstising Id so we fall back to ANDROID_ID
                mDeviceId = DralatecUtils.deviceId();
            }
        }

        return mDeviceId;
    }

    synchronized private void processCache() {
        // Runs only while connected and when no cached send is already pending, so at most one
        // cached event is in flight.
        if (mHwServerConnected && !mSomeoneIsProcessingCache) {

            mSomeoneIsProcessingCache = true;
            // The flag is set before fetching, so a concurrent caller is turned away even while
            // this call reads storage.
            JSONObject eventJSON = this.getNextFromCache();

            if (eventJSON != null) {
                // Cached events may have been built before connect, with an empty uid, so uid and
                // keys are refreshed from the current state before sending.
                this.changeOldDataOnEvent(eventJSON);
                // On success AsyncEventSender removes the entry and calls processCache again,
                // draining the cache one event at a time; on failure it only clears the flag, and
                // the entry stays for a later pass.
                asyncTaskExecute(new AsyncEventSender(), eventJSON, true);
            } else {
                // no event fetched from cache
                mSomeoneIsProcessingCache = false;
            }
        }
    }

    /**
     * Only postData is changed; the uuid, and so the storage key, stays the same so
     * removeFromCache still finds the entry.
     */
    private void changeOldDataOnEvent(JSONObject eventObj) {
        if (eventObj != null) {
            try {
                JSONObject postData = eventObj.getJSONObject("postData");
                if (postData != null) {
                    postData.put("uid", mDralatecUID);
                    postData.put("gameKey", mConfig.getGameKey());
                    postData.put("envKey", mConfig.getEnvKey());
                }
            } catch (JSONException ex) {
                DralatecUtils.LogError(TAG, "Can't change values on given event. error: " + ex.getLocalizedMessage());
            }
        }
    }

    public String getCountry() {
        // A country code set in the config always wins over the detected one.
        if (mConfig.getCountryCode() != null) {
            return mConfig.getCountryCode();
        } else {
            if (sCountryCode == null) {
                // Locale first; geocoding the last known location is tried only when the locale
                // has no country.
                sCountryCode = DralatecApp.getAppContext().getResources().getConfiguration().locale.getCountry();
                if (TextUtils.isEmpty(sCountryCode)) {
                    sCountryCode = getCountryFromLocation(getLastKnownLocation());
                    if (TextUtils.isEmpty(sCountryCode)) {
                        // A failed lookup is stored as null, not as an empty string, so the next
                        // call tries again.
                        sCountryCode = null;
                        DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                        return "";
                    }
                }
            }
            return sCountryCode;
        }
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public String getPlatform() {
        if (mPlatform == null) {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;

            // The test is case-sensitive and runs before lowercasing; for example "Maker" and "X1
            // Pro/2" give "Maker X1 Pro/2", then "maker x1 pro/2", then "maker_x1_pro_2".
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }

            model = model.toLowerCase();
            String[] chars = { " ", ";", ".", "/", "$" };

            for (String ch : chars) {
                model = model.replace(ch, "_");
            }

            mPlatform = model;
        }
        return mPlatform;
    }

    /**
     * Starts the duration nagger. It is responsible for updating HW that the client is still connected.
     * It runs in a separate thread and sends an update every 5 seconds (hard-coded).
     * If the duration nagger is already running, calling this function will be ignored.
     */
    public void startDurationNagger() {
        // Not synchronized, so this check only stops repeat starts that happen one after another.
        if (this.mHasNaggerStarted) return;

        this.mHasNaggerStarted = true;

        // A new executor per start; stopDurationNagger shuts it down.
        scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
        // First touch immediately, then every 5 seconds; fixed-rate scheduling never runs two
        // touches of this task at the same time.
        durationNaggerTimer = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                DralatecUtils.LogDebug(TAG, "Duration Nagger is touching server.");
                // Everything is caught, because a task that throws is silently dropped by the
                // scheduler and no later touches would run.
                try {
                    JSONObject postData = generateDefaultHighwayJSON(true);
                    // The response is not checked; touch failures do not affect the connected flag
                    // or trigger reconnects.
                    NetUtils.post(postData, mConfig.getFullUrlTouch());
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData.");
                } catch (Exception ex){
                    DralatecUtils.LogError(TAG, ex.toString());
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Stops the duration nagger, if it's running.
     */
    public void stopDurationNagger() {
        // Only a nagger that was started has a timer to cancel; the flag is reset either way so
        // startDurationNagger can run again.
        if (durationNaggerTimer != null) {
            // false lets a touch already in progress finish instead of interrupting it.
            durationNaggerTimer.cancel(false);
            // Shutting down lets the pool's threads end once that touch is done.
            scheduleTaskExecutor.shutdown();
        }
        this.mHasNaggerStarted = false;
    }

    protected static String getCountryFromLocation(Location location) {
        if (location == null) {
            return null;
        }

        Geocoder geoCoder = new Geocoder(DralatecApp.getAppContext());

        String country = null;
        try {
            // Asks for at most one address and uses its country code; no address, or an
            // IOException from the geocoder, gives null.
            List<Address> addresses = geoCoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                country = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }

        return country;
    }

    /**
     * Picks the newest fix by getTime across all providers; any exception, such as a
     * SecurityException without location permission, makes it return null.
     */
    private static Location getLastKnownLocation() {
        Location location = null;

        try {
            LocationManager lm = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);

            List<String> providerNames = lm.getAllProviders();
            for (String name : providerNames) {
                Location checkedLocation = lm.getLastKnownLocation(name);

                if (checkedLocation != null) {
                    if (location == null) {
                        location = checkedLocation;
                    } else if (location.getTime() < checkedLocation.getTime()) {
                        location = checkedLocation;
                    }
                }
            }
        } catch (Exception ex) {
            location = null;
        }

        return location;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void asyncTaskExecute(AsyncTask<Object, Object, Object> asyncTask, JSONObject eventJSON,
                                  boolean fromCache) {

        // Same executor choice as in connect; the Boolean is autoboxed and unboxed again in
        // AsyncEventSender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventJSON, fromCache);
        } else {
            asyncTask.execute(eventJSON, fromCache);
        }
    }

//--- PRIVATE AUXILIARY CLASS ---//

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

        /**
         * eventArr holds the event JSON first and the from-cache Boolean second; the JSON is
         * parsed again from its string form, so the sender works on its own copy.
         */
        @Override
        protected String doInBackground(Object... eventArr) {
            try {
                JSONObject eventObj = new JSONObject(eventArr[0].toString());
                this.sendEvent(eventObj, (Boolean) eventArr[1]);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, e.toString());
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Posts only the postData body to the fastlane URL; the outer uuid stays local and only
         * serves as the cache key.
         */
        private void sendEvent(JSONObject eventJSON, boolean isCachedEvent) {
            try {
                HttpResponse resp = NetUtils.post(eventJSON.getJSONObject("postData"), mConfig.getFullUrlFastlane());
                if (resp == null) {
                    throw new IOException("No response to sendEvent");
                }
                if ((resp.getStatusLine().getStatusCode() >= 200) && (resp.getStatusLine().getStatusCode() <= 299)) {
                    DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");

                    // Removal comes before clearing the flag and calling processCache, so the next
                    // pass cannot pick the same entry again.
                    if(isCachedEvent) {
                        DralatecHighway.this.removeFromCache(eventJSON);
                        mSomeoneIsProcessingCache = false;

                        DralatecHighway.this.processCache();
                    }

                    // Checked for direct and cached sends alike, so the nagger starts whichever
                    // way hw_init gets delivered.
                    if (eventJSON.getJSONObject("postData").getString("name").equals(EVENT_HIGHWAY_INITIALIZED)) {
                        DralatecHighway.this.startDurationNagger();
                    }

                } else {
                    DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: " + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
                    // A 401 here disables caching, so the putToCache call below then drops the
                    // event.
                    DralatecHighway.this.handleServerError(resp);

                    // A failed cached event stays in storage with the flag cleared; the next
                    // processCache call, for example from a later sendEvent or network event,
                    // picks it up.
                    if (isCachedEvent) {
                        mSomeoneIsProcessingCache = false;
                    } else {
                        // A failed direct send is cached without triggering processCache.
                        DralatecHighway.this.putToCache(eventJSON, false);
                    }
                }
            } catch (Exception ex){
                // A thrown exception, or no response, is handled the same way as a non-2xx response.
                if (isCachedEvent) {
                    mSomeoneIsProcessingCache = false;
                } else {
                    DralatecHighway.this.putToCache(eventJSON, false);
                }

                DralatecUtils.LogError(TAG, ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
