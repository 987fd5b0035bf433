/*
 * Converts a push Bundle to a map and back; getSavedBundle builds a new Bundle on every call.
 */
package com.eltenix.push.logic;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps the extras of a push that opened the app until the game connects. A Bundle is not
 * Serializable, so its values are kept in a map and a Bundle is built from them.
 */
public class PushStorage implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "eltenix_push";
    private HashMap<String, Serializable> savedExtras;

    /**
     * @return the saved extras, or null when none are saved
     */
    public final Bundle getSavedBundle() {
        // Saving an empty Bundle leaves an empty map, which returns an empty Bundle rather than
        // null.
        if (savedExtras == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : savedExtras.keySet()) {
            bundle.putSerializable(key, savedExtras.get(key));
        }
        return bundle;
    }

    public final void setSavedBundle(final Bundle bundle) {
        // Replaces any earlier extras. Each value must be Serializable or the cast throws
        // ClassCastException; a null value is kept as null.
        savedExtras = new HashMap<String, Serializable>();
        for (String key : bundle.keySet()) {
            savedExtras.put(key, (Serializable) bundle.get(key));
        }
    }

    public final void clearSavedBundle() {
        savedExtras = null;
    }
}
