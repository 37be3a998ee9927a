/*
 * Redraws all clocks whenever either seek bar moves; touch start and stop are ignored.
 */
package com.galmelix;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Clocks clocks;

    SeekBarListener(final Clocks clocks) {
        this.clocks = clocks;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so changes made in code also trigger a full update.
        clocks.updateClocks(clocks.hourBar, clocks.minuteBar, clocks.cities, false);
    }

    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    public void onStopTrackingTouch(SeekBar seekbar) {
    }

} // class SeekBarListener
