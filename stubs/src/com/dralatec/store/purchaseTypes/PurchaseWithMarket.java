// Stand-in for the maker's in-game store (not served here): an item bought through the app store. No purchase logic.
package com.dralatec.store.purchaseTypes;

import com.dralatec.store.domain.MarketItem;

public class PurchaseWithMarket {

    private final MarketItem mMarketItem;

    public PurchaseWithMarket(MarketItem marketItem) {
        mMarketItem = marketItem;
    }

    public MarketItem getMarketItem() {
        return mMarketItem;
    }
}
