/*
 * Responds to a dialog button press by opening ZoneList for a result, as for a single clock, but
 * with a "$zones" search preset.
 */
package com.galmelix;

import android.content.DialogInterface;
import android.content.Intent;

class AddZonesListener implements DialogInterface.OnClickListener {
    
    final Clocks clocks;

    AddZonesListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent i = new Intent(clocks, ZoneList.class);
        i.putExtra("Clock", clocks.cities.size() + 1);
        // The "Search" extra carries "$zones" in addition to the next clock number.
        i.putExtra("Search", "$zones");
        clocks.startActivityForResult(i, 0);
    }
    
} // class AddZonesListener
