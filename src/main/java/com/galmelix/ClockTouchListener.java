/*
 * Mirrors touch state onto a clock view: a press raises its height and a release or cancel lowers
 * it. Any touch first clears preventSecondHand, even when the second hand is hidden.
 */
package com.galmelix;

import android.view.MotionEvent;
import android.view.View;

class ClockTouchListener implements View.OnTouchListener {
	
	final ClockView owner;
	
	ClockTouchListener(ClockView owner) {
		this.owner = owner;
	}

	public boolean onTouch(View view, MotionEvent event) {
		
		owner.preventSecondHand = false;
		
		if (owner.hideSecondHand) {
			// no action here
			return false;
		}

		// update height on touch down and on release or cancel
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			owner.updateHeight (owner.color, true);
		}
		
		if(event.getAction() == MotionEvent.ACTION_CANCEL ||
		   event.getAction() == MotionEvent.ACTION_UP)
		{
			owner.updateHeight (owner.color, false);
		}
		
		// Returning false leaves the event unconsumed, so click and long-click handling still run.
		return false;
	}
}
