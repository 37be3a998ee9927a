/*
 * Handles the confirm button of an add-clock dialog. It launches the ZoneList activity for a
 * result, passing the typed text lowercased as a search term and the number the new clock will
 * get.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.widget.EditText;

class AddClockClickListener implements DialogInterface.OnClickListener {
    final Clocks clocks;
    final EditText input;

    AddClockClickListener(Clocks clocks, EditText input) {
        this.clocks = clocks;
        this.input = input;
    }

    public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(clocks, ZoneList.class);

    	Editable newTimeZone = input.getText();
    	// Clock numbers start at 1, so with three clocks in cities the new clock is number 4.
    	intent.putExtra("Clock" , clocks.cities.size() + 1);
    	intent.putExtra("Search" , newTimeZone.toString().toLowerCase());
        
      	clocks.startActivityForResult(intent, 0);
    }
}
