// Stand-in for the maker's in-game store (not served here): the store's ItemPurchasedEvent. No purchase logic.
package com.dralatec.store.events;

public class ItemPurchasedEvent {

    private final String mItemId;

    public ItemPurchasedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
