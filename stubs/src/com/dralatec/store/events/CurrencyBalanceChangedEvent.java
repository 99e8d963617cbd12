// Stand-in for the maker's in-game store (not served here): the store's CurrencyBalanceChangedEvent. No purchase logic.
package com.dralatec.store.events;

public class CurrencyBalanceChangedEvent {

    private final String mCurrencyItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public CurrencyBalanceChangedEvent(String currencyItemId, int balance, int amountAdded) {
        mCurrencyItemId = currencyItemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getCurrencyItemId() {
        return mCurrencyItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
