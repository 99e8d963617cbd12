// Stand-in for the maker's in-game store (not served here): the class that marks the store module
// as present in the app. No purchase logic.
package com.dralatec.store;

public class DralatecStore {
}
