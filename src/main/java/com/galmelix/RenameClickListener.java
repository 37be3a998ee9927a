/*
 * Saves the text typed into the rename dialog as this clock's name under "<clockNumber> Name",
 * committing it at once.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {
    final ClockView clockView;
    final EditText input;
    final SharedPreferences preferences;

    RenameClickListener(ClockView clockView, EditText input, SharedPreferences preferences) {
        this.clockView = clockView;
        this.input = input;
        this.preferences = preferences;
    }

    public void onClick(DialogInterface dialog, int which) {
		final String newName = input.getText().toString();

		SharedPreferences.Editor e = preferences.edit();
		// Only the preference is written; the view's city field takes the new name on its next
		// update, which rereads it.
		e.putString(clockView.clockNumber + " Name", newName);
		e.commit();
	}
}
