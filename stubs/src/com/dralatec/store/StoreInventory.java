// Stand-in for the maker's in-game store (not served here): reads the balances that StorageManager
// keeps in memory. No purchase logic.
package com.dralatec.store;

import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import java.util.HashMap;

public class StoreInventory {

    /**
     * Each item's id mapped to its "balance", and for goods "equipped" and "currentUpgrade" where
     * they apply.
     */
    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> balances = new HashMap<String, HashMap<String, Object>>();
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
            balances.put(currency.getItemId(), values);
        }
        StorageManager.VirtualGoodsStorage goodsStorage = StorageManager.getVirtualGoodsStorage();
        for (VirtualGood good : StoreInfo.getGoods()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", goodsStorage.getBalance(good.getItemId()));
            if (good instanceof EquippableVG) {
                values.put("equipped", goodsStorage.isEquipped(good.getItemId()));
            }
            if (StoreInfo.hasUpgrades(good.getItemId())) {
                values.put("currentUpgrade", goodsStorage.getCurrentUpgrade(good.getItemId()));
            }
            balances.put(good.getItemId(), values);
        }
        return balances;
    }
}
