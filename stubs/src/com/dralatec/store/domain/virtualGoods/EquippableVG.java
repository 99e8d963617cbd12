// Stand-in for the maker's in-game store (not served here): a good that can be equipped. No purchase logic.
package com.dralatec.store.domain.virtualGoods;

public class EquippableVG extends VirtualGood {

    public EquippableVG(String itemId, Object purchaseType) {
        super(itemId, purchaseType);
    }
}
