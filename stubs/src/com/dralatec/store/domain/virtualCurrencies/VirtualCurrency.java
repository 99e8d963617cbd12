// Stand-in for the maker's in-game store (not served here): a currency of the store. No purchase logic.
package com.dralatec.store.domain.virtualCurrencies;

public class VirtualCurrency {

    private final String mItemId;

    public VirtualCurrency(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
