/*
 * Forwards the picked color to the dialog's own listener, then dismisses the dialog, so each
 * confirmed pick closes the picker.
 */
package com.galmelix;

import android.content.SharedPreferences;

class ColorDialogRelay implements ColorPickerDialog.ColorSelectListener {
	final ColorPickerDialog dialog;
	
	ColorDialogRelay(final ColorPickerDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onColorSelected(final int newColor, final SharedPreferences preferences) {
		dialog.listener.onColorSelected(newColor, preferences);
		dialog.dismiss();
	}
}
