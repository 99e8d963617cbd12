// Stand-in for the maker's in-game store (not served here): the store's MarketPurchaseStartedEvent. No purchase logic.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseStartedEvent {

    private final PurchasableVirtualItem mPurchasableVirtualItem;

    public MarketPurchaseStartedEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
