// Stand-in for the maker's in-game store (not served here): the store's MarketPurchaseCancelledEvent. No purchase logic.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseCancelledEvent {

    private final PurchasableVirtualItem mPurchasableVirtualItem;

    public MarketPurchaseCancelledEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
