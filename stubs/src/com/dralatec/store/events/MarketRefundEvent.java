// Stand-in for the maker's in-game store (not served here): the store's MarketRefundEvent. No purchase logic.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketRefundEvent {

    private final PurchasableVirtualItem mPurchasableVirtualItem;

    public MarketRefundEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
