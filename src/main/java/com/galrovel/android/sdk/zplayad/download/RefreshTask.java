/*
 * Runnable that, when run, calls refresh(true) on the given BrowserView.
 */
package com.galrovel.android.sdk.zplayad.download;

final class RefreshTask implements Runnable
{
    RefreshTask(BrowserView bv)
    {
    	owner = bv;
    }

	public final void run()
    {
		owner.refresh(true);
    }
	
	private BrowserView owner;
}
