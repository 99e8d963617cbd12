/*
 * Turns store events into Highway events and supplies store meta on request. Each @Subscribe
 * handler, called by an Otto bus with its matching event type once this object is registered,
 * copies selected fields into a JSONObject and passes it with a fixed event name to the inherited
 * sendEvent. For meta, checkNeeded records whether balances or the economy model were requested,
 * and retrieveComponentMeta returns both. The two halves share a boolean in the "store.prefs"
 * SharedPreferences: onDralatecStoreInitializedEvent sets it, and retrieveComponentMeta clears it
 * when it goes on to build meta, so meta comes only after an initialization has been handled since
 * the last build.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.IabServiceStartedEvent;
import com.dralatec.store.events.IabServiceStoppedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.MarketRefundEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the inherited sendEvent and mIHaveNeeds. Every handler sends its event even when
 * filling the extra object failed part-way, so receivers may get fewer keys than the handler
 * names.
 */
public class StoreHighwayComponent extends AbstractHighwayComponent {

    private static final String TAG = "DRALATEC/StoreHighwayComponent";

    /**
     * These names are sent as they are, so changing a string changes the event name the receiving
     * side sees.
     */
    private static final String EVENT_GOOD_BALANCE_CHANGED = "st_g_balance_changed";
    private static final String EVENT_GOOD_EQUIPPED = "st_g_equipped";
    private static final String EVENT_GOOD_UNEQUIPPED = "st_g_unequipped";
    private static final String EVENT_GOOD_UPGRADE = "st_g_upgrade";
    private static final String EVENT_ITEM_PURCHASED = "st_item_purchased";
    private static final String EVENT_ITEM_PURCHASE_STARTED = "st_item_purchase_start";
    private static final String EVENT_MARKET_ITEMS_REFRESH_FINISHED =
            "st_market_items_refresh_finished";
    private static final String EVENT_MARKET_ITEMS_REFRESH_STARTED =
            "st_market_items_refresh_started";
    private static final String EVENT_MARKET_PURCHASE = "st_market_purchase";
    private static final String EVENT_MARKET_PURCHASE_CANCELLED = "st_market_purchase_cancel";
    private static final String EVENT_MARKET_PURCHASE_STARTED = "st_market_purchase_start";
    private static final String EVENT_MARKET_REFUND = "st_market_refund";
    private static final String EVENT_BILLING_NOT_SUPPORTED = "st_billing_not_supported";
    private static final String EVENT_BILLING_SUPPORTED = "st_billing_supported";
    private static final String EVENT_UNEXPECTED_ERROR = "st_unexpected_err";
    private static final String EVENT_CURRENCY_BALANCE_CHANGED = "st_c_balance_changed";
    private static final String EVENT_SC_INITIALIZED = "st_init";
    private static final String EVENT_RESTORE_TRANSACTIONS_STARTED = "st_restore_transactions_started";
    private static final String EVENT_RESTORE_TRANSACTIONS_FINISHED = "st_restore_transactions_finished";
    private static final String EVENT_IAB_SERVICE_STARTED = "st_iab_service_started";
    private static final String EVENT_IAB_SERVICE_STOPPED = "st_iab_service_stopped";

    /**
     * These two strings are both the need names matched in checkNeeded and the keys of the object
     * returned by retrieveComponentMeta, so renaming one changes both contracts.
     */
    private static final String META_BALANCES = "balances";
    private static final String META_ECONOMY_MODEL = "economyModel";
    /**
     * This is the preferences key for the "store initialized since last meta" flag. It is shared
     * by retrieveComponentMeta and onDralatecStoreInitializedEvent.
     */
    private static final String META_STORE_INITIALIZED = "com.dralatec.HWMetaStore";

    @Override
    public void checkNeeded(List<String> needs) {
        // Either need alone sets the flag. A list with neither resets it to false, so each call
        // overwrites the last result: ["balances"] gives true, while a later ["other"] gives
        // false.
        if (needs.contains(META_ECONOMY_MODEL) || needs.contains(META_BALANCES)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
    }

    @Override
    protected JSONObject retrieveComponentMeta() {
        // check if the store was initialized since last time
        boolean isStoreInitialized;
        // The stored economy model is read before the flag. A null here ends the method with null
        // below, and the string must parse as a JSON object at the end.
        final String storeInfo = KeyValueStorage.getValue("meta.storeinfo");
        SharedPreferences metaPrefs;
        try {
            metaPrefs = DralatecApp.getAppContext()
                    .getSharedPreferences("store.prefs", Context.MODE_PRIVATE);

            // The flag defaults to false when the key was never written, so no meta is returned
            // until an initialization event has been handled.
            isStoreInitialized = metaPrefs.getBoolean(META_STORE_INITIALIZED, false);

            // Both conditions must hold. When either fails, the flag is left untouched. For
            // example, if the flag is true but store info is still null, the flag stays true and a
            // later call can still return meta.
            if (!isStoreInitialized || storeInfo == null) {  // no store initialization or nothing to attach
                return null;
            }
        } catch (Exception e) {
            // Any exception while getting the preferences or reading the flag is logged and
            // treated as no meta to send.
            DralatecUtils.LogError(TAG, "Something happen when tried to get store initialization status for HW. error: " + e.getMessage());
            return null;
        }

        // if we've reached here we can set the HWMetaStore as FALSE
        SharedPreferences.Editor editor = metaPrefs.edit();
        // The flag is cleared before the meta is built, so this store initialization yields meta
        // only once. If building fails part-way, the partial result is still returned and the flag
        // stays cleared until the next DralatecStoreInitializedEvent sets it again.
        editor.putBoolean(META_STORE_INITIALIZED, false);
        // commit writes synchronously, so the cleared flag is stored before the meta is built. Its
        // boolean result is not checked.
        editor.commit();


        // get virtual items balances
        HashMap<String, HashMap<String, Object>> allBalances = StoreInventory.allItemsBalances();
        // Each entry of allItemsBalances becomes itemId mapped to an object with the same keys and
        // values. For example, an inner map {balance=5} under "coin" yields
        // {"coin":{"balance":5}}.
        JSONObject balancesJSON = new JSONObject();
        for (String itemId : allBalances.keySet()) {
            HashMap<String, Object> values = allBalances.get(itemId);
            JSONObject valuesJSON = new JSONObject();

            for (String key : values.keySet()) {
                try {
                    // A failing put skips only that key, for example a NaN or infinite double,
                    // which org.json rejects. The item's other keys are still added.
                    valuesJSON.put(key, values.get(key));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Couldn't add value of " + key + " to values JSONObject.");
                }
            }

            try {
                // If this put fails, the whole item is left out of the balances while the other
                // items remain.
                balancesJSON.put(itemId, valuesJSON);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add value of " + itemId + " to balances JSONObject.");
            }

        }

        // wrap-all to the result object
        JSONObject result = new JSONObject();
        try {
            result.put(META_BALANCES, balancesJSON);
            // Balances are put first. If the stored string is not a valid JSON object, the
            // constructor throws, and the result keeps balances without economyModel.
            result.put(META_ECONOMY_MODEL, new JSONObject(storeInfo));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }

        // Once the flag check has passed, the result is never null, though it may be partial as
        // described above.
        return result;
    }

    @Override
    protected String getModuleRelevantClassName() {
        // DralatecStore class represents the whole store component
        return "com.dralatec.store.DralatecStore";
    }

    @Subscribe
    public void onBillingNotSupportedEvent(BillingNotSupportedEvent billingNotSupportedEvent) {
        // Billing-support events carry no fields here, so an empty extra object is sent.
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_BILLING_NOT_SUPPORTED, extraObj);
    }

    @Subscribe
    public void onBillingSupportedEvent(BillingSupportedEvent billingSupportedEvent) {
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_BILLING_SUPPORTED, extraObj);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // itemId, balance and amountAdded are read from the event. If a put throws, the keys
            // added before it are still sent.
            extraObj.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            extraObj.put("balance", currencyBalanceChangedEvent.getBalance());
            extraObj.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_CURRENCY_BALANCE_CHANGED);
        }
        sendEvent(EVENT_CURRENCY_BALANCE_CHANGED, extraObj);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Uses the same three keys as the currency handler, so a receiver can read both
            // balance events the same way.
            extraObj.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extraObj.put("balance", goodBalanceChangedEvent.getBalance());
            extraObj.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_BALANCE_CHANGED);
        }
        sendEvent(EVENT_GOOD_BALANCE_CHANGED, extraObj);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Equip and unequip events carry only the good's item id.
            extraObj.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_EQUIPPED);
        }
        sendEvent(EVENT_GOOD_EQUIPPED, extraObj);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UNEQUIPPED);
        }
        sendEvent(EVENT_GOOD_UNEQUIPPED, extraObj);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", goodUpgradeEvent.getGoodItemId());
            // TextUtils.isEmpty is true for both null and "". In either case the value becomes
            // "none", so currentUpgradeItemId is always a non-empty string. For example, null is
            // sent as "none", and "bow_2" is sent unchanged.
            String upgradeItemId = goodUpgradeEvent.getCurrentUpgrade();
            if (TextUtils.isEmpty(upgradeItemId)) {
                upgradeItemId = "none";
            }
            extraObj.put("currentUpgradeItemId", upgradeItemId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UPGRADE);
        }
        sendEvent(EVENT_GOOD_UPGRADE, extraObj);
    }

    @Subscribe
    public void onIabServiceStartedEvent(IabServiceStartedEvent iabServiceStartedEvent) {
        JSONObject extraObj = new JSONObject();
        // IAB service start and stop events carry no fields, so an empty extra object is sent.
        sendEvent(EVENT_IAB_SERVICE_STARTED, extraObj);
    }

    @Subscribe
    public void onIabServiceStoppedEvent(IabServiceStoppedEvent iabServiceStoppedEvent) {
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_IAB_SERVICE_STOPPED, extraObj);
    }

    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent itemPurchasedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Both purchase events here send only the item id. Market purchases below add market
            // details.
            extraObj.put("itemId", itemPurchasedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASED);
        }
        sendEvent(EVENT_ITEM_PURCHASED, extraObj);
    }

    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent itemPurchaseStartedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", itemPurchaseStartedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASE_STARTED);
        }
        sendEvent(EVENT_ITEM_PURCHASE_STARTED, extraObj);
    }

    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        JSONObject extraObj = new JSONObject();
        // The refresh-finished event sends no item data. Refreshed market items are not copied
        // into the extra object.
        sendEvent(EVENT_MARKET_ITEMS_REFRESH_FINISHED, extraObj);
    }

    @Subscribe
    public void onMarketItemsRefreshStartedEvent(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_MARKET_ITEMS_REFRESH_STARTED, extraObj);
    }

    @Subscribe
    public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent marketPurchaseCancelledEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Cancel, start and refund events reach the item id through the event's
            // PurchasableVirtualItem. A null item there would throw NullPointerException, which
            // the JSONException catch does not cover.
            extraObj.put("itemId", marketPurchaseCancelledEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_CANCELLED);
        }
        sendEvent(EVENT_MARKET_PURCHASE_CANCELLED, extraObj);
    }

    @Subscribe
    public void onMarketPurchaseEvent(MarketPurchaseEvent marketPurchaseEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            PurchasableVirtualItem purchasableVirtualItem = marketPurchaseEvent.getPurchasableVirtualItem();
            extraObj.put("itemId", purchasableVirtualItem.getItemId());

            // The cast requires the purchase type to be PurchaseWithMarket. Any other type throws
            // ClassCastException, which the JSONException catch below does not cover, so it leaves
            // this handler.
            PurchaseWithMarket purchaseWithMarket = (PurchaseWithMarket) purchasableVirtualItem.getPurchaseType();
            MarketItem marketItem = purchaseWithMarket.getMarketItem();
            // Without a market item, only itemId is sent. Otherwise the four market fields are
            // added as the MarketItem returns them, with defaultPrice taken from getPrice.
            if (marketItem != null) {
                extraObj.put("productId", marketItem.getProductId());
                extraObj.put("marketPriceMicros", marketItem.getMarketPriceMicros());
                extraObj.put("marketCurrencyCode", marketItem.getMarketCurrencyCode());
                extraObj.put("defaultPrice", marketItem.getPrice());
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE);
        }
        sendEvent(EVENT_MARKET_PURCHASE, extraObj);
    }

    @Subscribe
    public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent marketPurchaseStartedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", marketPurchaseStartedEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_STARTED);
        }
        sendEvent(EVENT_MARKET_PURCHASE_STARTED, extraObj);
    }

    @Subscribe
    public void onMarketRefundEvent(MarketRefundEvent marketRefundEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", marketRefundEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_REFUND);
        }
        sendEvent(EVENT_MARKET_REFUND, extraObj);
    }

    @Subscribe
    public void onRestoreTransactionsFinishedEvent(RestoreTransactionsFinishedEvent restoreTransactionsFinishedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Only the outcome flag of the restore is forwarded. The start event below carries
            // nothing.
            extraObj.put("success", restoreTransactionsFinishedEvent.isSuccess());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_RESTORE_TRANSACTIONS_FINISHED);
        }
        sendEvent(EVENT_RESTORE_TRANSACTIONS_FINISHED, extraObj);
    }

    @Subscribe
    public void onRestoreTransactionsStartedEvent(RestoreTransactionsStartedEvent restoreTransactionsStartedEvent) {
        JSONObject extraObj = new JSONObject();
        sendEvent(EVENT_RESTORE_TRANSACTIONS_STARTED, extraObj);
    }

    @Subscribe
    public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        JSONObject itemsObj = new JSONObject();

        JSONObject updatedValues;
        // Each currency's balance is read from storage by item id and kept under "balance" in a
        // per-item object keyed by that id.
        for (VirtualCurrency virtualCurrency : StoreInfo.getCurrencies()) {
            try {
                updatedValues = new JSONObject();

                updatedValues.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(virtualCurrency.getItemId()));
                itemsObj.put(virtualCurrency.getItemId(), updatedValues);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance of " + virtualCurrency.getItemId() + " on StoreController initialization.");
            }
        }

        for (VirtualGood virtualGood : StoreInfo.getGoods()) {
            try {
                updatedValues = new JSONObject();

                updatedValues.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(virtualGood.getItemId()));
                // org.json keeps the reference to updatedValues, so the equipped and
                // currentUpgrade values put after this line still appear under the same id.
                itemsObj.put(virtualGood.getItemId(), updatedValues);

                // "equipped" is added only for EquippableVG goods. Other goods get balance alone,
                // plus currentUpgrade where it applies.
                if (virtualGood instanceof EquippableVG) {
                    updatedValues.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(virtualGood.getItemId()));
                }

                // currentUpgrade is added only for goods with upgrades, and an empty or null
                // upgrade id becomes "none", as in onGoodUpgradeEvent.
                if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                    String upgradeItemId = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(virtualGood.getItemId());
                    if (TextUtils.isEmpty(upgradeItemId)) {
                        upgradeItemId = "none";
                    }
                    updatedValues.put("currentUpgrade", upgradeItemId);
                }

            } catch (JSONException e) {
                // A failure after the entry was placed leaves that good with the fields added so
                // far, because the object is already inside itemsObj.
                DralatecUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " + virtualGood.getItemId() + " on StoreController initialization.");
            }
        }

        SharedPreferences metaPrefs = DralatecApp.getAppContext()
                .getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = metaPrefs.edit();
        // This sets the flag that lets the next retrieveComponentMeta call build meta. commit
        // stores it before the init event below is sent.
        editor.putBoolean(META_STORE_INITIALIZED, true);
        editor.commit();

        JSONObject extraObj = new JSONObject();
        // The init event itself carries an empty extra object.
        sendEvent(EVENT_SC_INITIALIZED, extraObj);
    }

    @Subscribe
    public void onUnexpectedStoreErrorEvent(UnexpectedStoreErrorEvent unexpectedStoreErrorEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // org.json removes the key when put is given a null value, so a null message yields an
            // event without a "message" key.
            extraObj.put("message", unexpectedStoreErrorEvent.getMessage());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_UNEXPECTED_ERROR);
        }
        sendEvent(EVENT_UNEXPECTED_ERROR, extraObj);
    }
}
