/*
 * Stand-in for Google Play services' ConnectionResult (a sign-in service, not rebuilt here).
 * The stand-in's failures carry no resolution: there is nothing the user could do to fix them.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException("no resolution");
	}
}
