// Stand-in for the maker's in-game store (not served here): the store's RestoreTransactionsStartedEvent. No purchase logic.
package com.dralatec.store.events;

public class RestoreTransactionsStartedEvent {
}
