/*
 * Raises a clock view's height in its current color while the view holds focus, and lowers it when
 * focus leaves, unless the view hides its second hand.
 */
package com.galmelix;

import android.view.View;

class ClockFocusListener implements View.OnFocusChangeListener {
	
	final ClockView owner;
	
	ClockFocusListener(ClockView owner) {
		this.owner = owner;
	}
	
	public void onFocusChange(View v, boolean hasFocus) {
		
		if (owner.hideSecondHand) {
			// no action here
			return;
		}
		
		// update height according to focus
		if (hasFocus) {
			owner.updateHeight (owner.color, true);
		} else {
			owner.updateHeight (owner.color, false); 	
		}					
	}

}
