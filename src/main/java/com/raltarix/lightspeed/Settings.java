package com.raltarix.lightspeed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * App settings kept in the default SharedPreferences.
 */
public class Settings {
    private static final String PURCHASED_ITEMS_KEY = "SETTINGS_PURCHASED_ITEMS";

    /**
     * The owned SKUs saved last, or null until something was saved.
     */
    public ArrayList<String> getPurchasedItems(Context context) {
        Set<String> items = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PURCHASED_ITEMS_KEY, null);
        return items == null ? null : new ArrayList<>(items);
    }

    public void setPurchasedItems(ArrayList<String> items, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(PURCHASED_ITEMS_KEY, new HashSet<>(items)).apply();
    }
}
