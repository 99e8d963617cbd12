// Stand-in for the maker's in-game store (not served here): the store's UnexpectedStoreErrorEvent. No purchase logic.
package com.dralatec.store.events;

public class UnexpectedStoreErrorEvent {

    private final String mMessage;

    public UnexpectedStoreErrorEvent(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
