// Stand-in for the maker's in-game store (not served here): an item's product in the app store. No purchase logic.
package com.dralatec.store.domain;

public class MarketItem {

    private final String mProductId;
    private final long mMarketPriceMicros;
    private final String mMarketCurrencyCode;
    private final double mPrice;

    public MarketItem(String productId, long marketPriceMicros, String marketCurrencyCode, double price) {
        mProductId = productId;
        mMarketPriceMicros = marketPriceMicros;
        mMarketCurrencyCode = marketCurrencyCode;
        mPrice = price;
    }

    public String getProductId() {
        return mProductId;
    }

    public long getMarketPriceMicros() {
        return mMarketPriceMicros;
    }

    public String getMarketCurrencyCode() {
        return mMarketCurrencyCode;
    }

    public double getPrice() {
        return mPrice;
    }
}
