// Stand-in for the maker's in-game store (not served here): an item that is bought in one way (its purchase type). No purchase logic.
package com.dralatec.store.domain;

public class PurchasableVirtualItem {

    private final String mItemId;
    private final Object mPurchaseType;

    public PurchasableVirtualItem(String itemId, Object purchaseType) {
        mItemId = itemId;
        mPurchaseType = purchaseType;
    }

    public String getItemId() {
        return mItemId;
    }

    public Object getPurchaseType() {
        return mPurchaseType;
    }
}
