/*
 * Plays a short scripted session against the server at highway.url, printing each step instead of
 * asserting anything. Highway starts and sends a custom event. The store is then filled and its
 * events are posted on the bus, and meta is sent with a handler. Finally a connectivity broadcast
 * lets cached events and needed store meta go out. Without the property, the factory's default url
 * is used.
 */
package com.dralatec.highway;

import android.content.Intent;
import android.os.Looper;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * A game plays against the Highway server named by the system property highway.url:
 * mvn test -Dtest=HighwayExample -Dhighway.url=http://127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class HighwayExample {

    @Test
    public void play() throws Exception {
        DralatecHighway highway = DralatecHighway.getInstance();
        highway.initialize("example-game-key", "example-env-key");
        highway.start();
        System.out.println("Highway started for " + highway.getConfig().getUrl());
        // The one-second pause gives the background connect time to run before the first event is
        // sent.
        Thread.sleep(1000);

        highway.sendEvent("level_up", new JSONObject().put("level", 2));
        System.out.println("sent event level_up {\"level\":2}");

        // The store fills its state, then tells the bus about it.
        VirtualGood sword = new EquippableVG("sword", new PurchaseWithMarket(
                new MarketItem("com.example.sword", 990000, "USD", 0.99)));
        StoreInfo.setStoreAssets(Collections.singletonList(new VirtualCurrency("coins")),
                Arrays.asList(sword), Collections.singletonList("sword"));
        // Balances and the equipped sword are stored before the init event is posted, so anything
        // reading the store on that event finds them.
        StorageManager.getVirtualCurrencyStorage().setBalance("coins", 100);
        StorageManager.getVirtualGoodsStorage().setBalance("sword", 1);
        StorageManager.getVirtualGoodsStorage().equip("sword");
        // StoreHighwayComponentTest shows this stored JSON returning in the store meta as
        // economyModel.
        KeyValueStorage.setNonEncryptedKeyValue("meta.storeinfo",
                "{\"currencies\":[\"coins\"],\"goods\":[\"sword\"]}");
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        // The event carries the currency id, the new balance of 100 and a change of 25.
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent("coins", 100, 25));
        BusProvider.getInstance().post(new MarketPurchaseStartedEvent(sword));
        System.out.println("posted store events: initialized, coins balance 100 (+25), market purchase of sword started");

        highway.sendMetaData(new JSONObject().put("hello", "world"), new DralatecHighway.ISendMetaResponseHandler() {
            @Override
            public void success() {
                System.out.println("meta data {\"hello\":\"world\"} sent");
            }

            @Override
            public void error() {
                System.out.println("meta data {\"hello\":\"world\"} refused");
            }
        });

        // Android tells of a network change; the needed store meta and the cached events follow.
        DralatecApp.getAppContext().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Robolectric queues the broadcast on the main looper, and idling the looper delivers it
        // to the receiver now.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sent the CONNECTIVITY_CHANGE broadcast");

        // Six seconds let sends and touches run before the remaining cached events are counted.
        // Stopping the nagger then ends its touches.
        Thread.sleep(6000);
        System.out.println("events still cached: "
                + KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")));
        highway.stopDurationNagger();
    }
}
