/*
 * Logs the key of each changed preference at debug level under the tag "clock" and takes no other
 * action.
 */
package com.galmelix;

import android.content.SharedPreferences;
import android.util.Log;

class PrefsChangeLogger implements SharedPreferences.OnSharedPreferenceChangeListener {

    final Clocks clocks;

    PrefsChangeLogger (final Clocks clocks) {
        this.clocks = clocks;
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Log.d("clock", "Shared preferences have changed: " + key);
    }
}
