// Stand-in for the maker's in-game store (not served here): the store's GoodEquippedEvent. No purchase logic.
package com.dralatec.store.events;

public class GoodEquippedEvent {

    private final String mGoodItemId;

    public GoodEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
