/*
 * A Runnable that writes one boolean into the activity's SharedPreferences under a fixed key when
 * it runs.
 */
package com.galmelix;

import android.content.SharedPreferences;

class BooleanPrefWriter implements Runnable {

    final Clocks clocks;
    final String key;
    final boolean value;

    BooleanPrefWriter(final Clocks clocks, final String key, final boolean value) {
        this.clocks = clocks;
        this.key = key;
        this.value = value;
    }

    public void run() {
        SharedPreferences.Editor prefsEditor =
                clocks.prefs.edit();
        prefsEditor.putBoolean(key, value);
        // commit() writes synchronously, so run() returns only after the value is stored.
        prefsEditor.commit();
    }
}
