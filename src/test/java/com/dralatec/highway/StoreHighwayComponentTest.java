/*
 * Checks that the store component relays store bus events as Highway events and sends store meta
 * when the server's needed list asks for it. A filled store and a meta.storeinfo entry supply the
 * meta, and the scripted server's needed field decides whether it is due.
 */
package com.dralatec.highway;

import com.dralatec.BusProvider;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoreHighwayComponentTest extends HighwayTestSupport {

    @Test
    public void marketPurchaseReachesServerWithMarketFields() throws Exception {
        startAndDrain();
        VirtualGood sword = new VirtualGood("sword", new PurchaseWithMarket(
                new MarketItem("com.example.sword", 990000, "USD", 0.99)));

        // The bus delivers the event to the component registered at start. It goes out as
        // st_market_purchase, with the item's market fields in extra.
        BusProvider.getInstance().post(new MarketPurchaseEvent(sword));

        JSONObject extra = awaitEvent("st_market_purchase").getJSONObject("extra");
        assertEquals("sword", extra.getString("itemId"));
        assertEquals("com.example.sword", extra.getString("productId"));
        assertEquals(990000, extra.getLong("marketPriceMicros"));
        assertEquals("USD", extra.getString("marketCurrencyCode"));
        assertEquals(0.99, extra.getDouble("defaultPrice"), 0);
    }

    @Test
    public void storeMetaIsSentOnceAfterEachStoreInitialization() throws Exception {
        // This is set before start, so the connect answer carries the need.
        needed = "[\"balances\"]";
        fillStore();
        startAndDrain();

        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        awaitEvent("st_init");
        // After store init, a network change sends the meta, which joins the current balances with
        // the stored store info.
        broadcastNetworkChange();
        JSONObject meta = await("/meta", 1);
        assertEquals(100, meta.getJSONObject("balances").getJSONObject("coins").getInt("balance"));
        assertEquals("coins", meta.getJSONObject("economyModel").getString("currency"));

        // A second network change sends no more meta, so meta goes out once per initialization.
        broadcastNetworkChange();
        Thread.sleep(1000);
        assertEquals(1, received("/meta").size());

        // A new store init makes the meta due again.
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        broadcastNetworkChange();
        await("/meta", 2);
    }

    @Test
    public void storeMetaIsNotSentWhenServerNeedsNeither() throws Exception {
        // needed stays "[]", so the component is never asked for meta.
        fillStore();
        startAndDrain();

        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        awaitEvent("st_init");
        broadcastNetworkChange();
        Thread.sleep(1000);

        assertTrue(received("/meta").isEmpty());
    }

    private static void fillStore() {
        // The store holds one currency and no goods, and the currency's balance is 100.
        StoreInfo.setStoreAssets(Collections.singletonList(new VirtualCurrency("coins")),
                Collections.<VirtualGood>emptyList(), Collections.<String>emptyList());
        StorageManager.getVirtualCurrencyStorage().setBalance("coins", 100);
        KeyValueStorage.setNonEncryptedKeyValue("meta.storeinfo", "{\"currency\":\"coins\"}");
    }
}
