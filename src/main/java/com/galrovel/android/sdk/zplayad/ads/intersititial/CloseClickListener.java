/*
 * Closes the ad dialog on a close-button tap, which in turn runs DismissListener.
 */
package com.galrovel.android.sdk.zplayad.ads.intersititial;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private AdRequestCallback callback;

	CloseClickListener(AdRequestCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		callback.task.owner.dialog.dismiss();
	}
}
