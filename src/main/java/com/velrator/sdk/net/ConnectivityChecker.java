/*
 * Reports network availability by asking the system ConnectivityManager for the active network.
 */
package com.velrator.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {
	private Context context = null;

	public ConnectivityChecker(final Context context) {
		this.context = context;
	}

	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Availability here means only that an active network record exists; its connection state
	    // is not inspected.
	    if (activeNetworkInfo != null) {
	    	return true;
	    }
	    else {
	    	return false;
	    }
	}
}
