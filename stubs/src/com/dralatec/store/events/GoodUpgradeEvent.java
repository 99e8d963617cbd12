// Stand-in for the maker's in-game store (not served here): the store's GoodUpgradeEvent. No purchase logic.
package com.dralatec.store.events;

public class GoodUpgradeEvent {

    private final String mGoodItemId;
    private final String mCurrentUpgrade;

    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
