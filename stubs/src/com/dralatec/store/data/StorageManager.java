// Stand-in for the maker's in-game store (not served here): the storages of balances, equipped goods
// and upgrades, kept in memory. No purchase logic.
package com.dralatec.store.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class StorageManager {

    private static final VirtualCurrencyStorage sVirtualCurrencyStorage = new VirtualCurrencyStorage();
    private static final VirtualGoodsStorage sVirtualGoodsStorage = new VirtualGoodsStorage();

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return sVirtualCurrencyStorage;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return sVirtualGoodsStorage;
    }

    public static class VirtualItemStorage {

        private final Map<String, Integer> mBalances = new HashMap<String, Integer>();

        public int getBalance(String itemId) {
            Integer balance = mBalances.get(itemId);
            return balance == null ? 0 : balance;
        }

        public void setBalance(String itemId, int balance) {
            mBalances.put(itemId, balance);
        }
    }

    public static class VirtualCurrencyStorage extends VirtualItemStorage {
    }

    public static class VirtualGoodsStorage extends VirtualItemStorage {

        private final Set<String> mEquipped = new HashSet<String>();
        private final Map<String, String> mCurrentUpgrades = new HashMap<String, String>();

        public boolean isEquipped(String goodItemId) {
            return mEquipped.contains(goodItemId);
        }

        public void equip(String goodItemId) {
            mEquipped.add(goodItemId);
        }

        public String getCurrentUpgrade(String goodItemId) {
            return mCurrentUpgrades.get(goodItemId);
        }

        public void assignCurrentUpgrade(String goodItemId, String upgradeItemId) {
            mCurrentUpgrades.put(goodItemId, upgradeItemId);
        }
    }
}
