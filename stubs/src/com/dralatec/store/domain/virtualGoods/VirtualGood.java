// Stand-in for the maker's in-game store (not served here): a good of the store. No purchase logic.
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class VirtualGood extends PurchasableVirtualItem {

    public VirtualGood(String itemId, Object purchaseType) {
        super(itemId, purchaseType);
    }
}
