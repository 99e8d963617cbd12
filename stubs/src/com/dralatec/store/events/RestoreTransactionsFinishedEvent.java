// Stand-in for the maker's in-game store (not served here): the store's RestoreTransactionsFinishedEvent. No purchase logic.
package com.dralatec.store.events;

public class RestoreTransactionsFinishedEvent {

    private final boolean mSuccess;

    public RestoreTransactionsFinishedEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
