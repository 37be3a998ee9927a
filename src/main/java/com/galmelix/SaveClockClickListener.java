/*
 * Stores the chosen name and the zone for one clock slot in the private "Settings" preferences. It
 * then ends ZoneList with RESULT_OK, which overrides the canceled result ZoneList sets in
 * onCreate.
 */
package com.galmelix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

class SaveClockClickListener implements DialogInterface.OnClickListener {
	
	final ZoneList zoneList;
	final EditText input;
	final ArrayList choices;
	final Spinner spinner; 
	final int clockIndex;
	final String zoneId;
	
	SaveClockClickListener(ZoneList zoneList, EditText input, ArrayList choices,
			Spinner spinner, int clockIndex, String zoneId) {
		this.zoneList = zoneList;
		this.input = input;
		this.choices = choices;
		this.spinner = spinner;
		this.clockIndex = clockIndex;
		this.zoneId = zoneId;
	}

	public void onClick(DialogInterface dialog, int whichButton) {
		String value = input.getText().toString();
		// When there is more than one candidate name, the dialog shows the spinner instead of the
		// text field. In that case the spinner's selection is used and the text field is ignored.
		if (choices.size() > 1) {
			value = (String) spinner.getSelectedItem(); 
		}
		
		// save to preferences
		SharedPreferences settings = zoneList.
		getSharedPreferences("Settings", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		
		// Keys are prefixed with the clock index; for example, clock 2 writes "2 Zone" and "2
		// Name".
		editor.putString (clockIndex + " Zone", zoneId);
		editor.putString  (clockIndex + " Name", value);
		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
		
		zoneList.setResult(Activity.RESULT_OK);
		
		Log.d("info", "ZoneList alert dialog positive OK, finish");
		zoneList.finish();
	}

}
