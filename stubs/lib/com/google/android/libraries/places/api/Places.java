// Stand-in for Google Places (com.google.android.libraries.places.api.Places): remembers that Places was
// initialised; the autocomplete screen (AutocompleteActivity) returns an error before that.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /** The callers make no calls on the client, so there is none to hand back. */
    public static void createClient(Context context) {
    }
}
