/*
 * Responds to a dialog button press by opening the ZoneList activity for a result, passing the
 * number the new clock will take.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.content.Intent;

class AddClockListener implements DialogInterface.OnClickListener {
    
    final Clocks clocks;

    AddClockListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(clocks, ZoneList.class);
        // Clock numbers start at 1, so with three cities shown the new clock is number 4.
        i.putExtra("Clock", clocks.cities.size() + 1);
        clocks.startActivityForResult(i, 0);
    }
    
} // class AddClockListener
