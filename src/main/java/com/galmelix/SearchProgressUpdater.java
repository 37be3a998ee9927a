/*
 * Sets the progress dialog's message from a hit count, picking finished or still-searching wording
 * and none, one or many hits. Many hits puts the count between two string resources. For example,
 * 5 finished hits gives A + " 5 " + B. Every branch checks isShowing, so a closed dialog is left
 * alone. The dialog is dereferenced, so it must be non-null.
 */
package com.galmelix;

import android.app.ProgressDialog;

final class SearchProgressUpdater implements Runnable {
	final boolean finished;
	final int hitCount;
	final ProgressDialog dialog;
	
	SearchProgressUpdater(final boolean finished, final int hitCount, final ProgressDialog dialog) {
		this.finished = finished;
		this.hitCount = hitCount;
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		if (finished) {
			if (hitCount == 0 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbFinishedNoHit));
			if (hitCount == 1 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbFinishedOneHit));
			if (hitCount > 1 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbFinishedManyHitsA) + " " +
					hitCount + " " + dialog.getContext().getText(R.string.dbFinishedManyHitsB));
		} else {
			if (hitCount == 0 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbSearchNoHitForNow));
			if (hitCount == 1 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbSearchOneHitForNow));
			if (hitCount > 1 && dialog.isShowing())
				dialog.setMessage(dialog.getContext().getText(R.string.dbSearchManyHitForNowA) + " " +
					hitCount + " " + dialog.getContext().getText(R.string.dbSearchManyHitForNowB));
		}
	}
}
