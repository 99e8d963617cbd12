// Stand-in for the maker's in-game store (not served here): the store's assets, kept in memory and
// filled by the game. No purchase logic.
package com.dralatec.store.data;

import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import java.util.ArrayList;
import java.util.List;

public class StoreInfo {

    private static List<VirtualCurrency> sCurrencies = new ArrayList<VirtualCurrency>();
    private static List<VirtualGood> sGoods = new ArrayList<VirtualGood>();
    private static List<String> sGoodsWithUpgrades = new ArrayList<String>();

    public static void setStoreAssets(List<VirtualCurrency> currencies, List<VirtualGood> goods,
                                      List<String> goodsWithUpgrades) {
        sCurrencies = currencies;
        sGoods = goods;
        sGoodsWithUpgrades = goodsWithUpgrades;
    }

    public static List<VirtualCurrency> getCurrencies() {
        return sCurrencies;
    }

    public static List<VirtualGood> getGoods() {
        return sGoods;
    }

    public static boolean hasUpgrades(String goodItemId) {
        return sGoodsWithUpgrades.contains(goodItemId);
    }
}
