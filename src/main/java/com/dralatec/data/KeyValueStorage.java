/*
 * Keeps string values under string keys in one private SharedPreferences file, reached through
 * DralatecApp's context. It also counts or fetches entries whose keys match a wildcard query.
 * Writes use commit, so they finish before the call returns, and every query scans all stored
 * keys.
 */
package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Key-value storage kept in the app's SharedPreferences. Nothing is encrypted, so getValue reads
 * the same store as the non-encrypted calls. In a query, "*" matches any run of characters.
 */
public class KeyValueStorage {

    private static final String PREFS_NAME = "com.dralatec.kv";

    private static SharedPreferences getPrefs() {
        return DralatecApp.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(String key) {
        return getPrefs().getString(key, null);
    }

    public static void setNonEncryptedKeyValue(String key, String val) {
        getPrefs().edit().putString(key, val).commit();
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static int getCountForNonEncryptedQuery(String query) {
        int count = 0;
        Pattern pattern = toPattern(query);
        // Each key must match the whole pattern, so a query without "*" counts at most the one
        // exact key.
        for (String key : getPrefs().getAll().keySet()) {
            if (pattern.matcher(key).matches()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the value of one key that matches the query, or null when none does.
     */
    public static String getOneForNonEncryptedQuery(String query) {
        Pattern pattern = toPattern(query);
        // When several keys match, the map's iteration order picks which value comes back. A value
        // that is not a string is returned through String.valueOf.
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            if (pattern.matcher(entry.getKey()).matches()) {
                return String.valueOf(entry.getValue());
            }
        }
        return null;
    }

    private static Pattern toPattern(String query) {
        // With limit -1 the trailing empty part is kept, so every "*" adds one ".*". For example,
        // "highway.event.*" splits into ["highway.event.", ""] and becomes the quoted prefix
        // followed by ".*". All other characters are quoted as literals.
        String[] parts = query.split("\\*", -1);
        StringBuilder regex = new StringBuilder(Pattern.quote(parts[0]));
        for (int i = 1; i < parts.length; i++) {
            regex.append(".*").append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString());
    }
}
