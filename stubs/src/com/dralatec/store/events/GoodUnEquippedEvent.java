// Stand-in for the maker's in-game store (not served here): the store's GoodUnEquippedEvent. No purchase logic.
package com.dralatec.store.events;

public class GoodUnEquippedEvent {

    private final String mGoodItemId;

    public GoodUnEquippedEvent(String goodItemId) {
        mGoodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }
}
