// Stand-in for the maker's in-game store (not served here): the store's ItemPurchaseStartedEvent. No purchase logic.
package com.dralatec.store.events;

public class ItemPurchaseStartedEvent {

    private final String mItemId;

    public ItemPurchaseStartedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
