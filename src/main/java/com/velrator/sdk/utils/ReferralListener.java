/*
 * Receives a broadcast carrying a referrer string and takes the comma-separated program, affiliate
 * and tduid values that follow a tdparams: marker. It stores them in the tracking preferences file
 * that TrackingManager and DeviceId also read. Values are saved only once: if a program and
 * affiliate are already stored, later referrers are ignored. Each broadcast then asks MobileSDK to
 * send its queued lead.
 */
package com.velrator.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velrator.sdk.MobileSDK;

public class ReferralListener extends BroadcastReceiver {

	public static final String PROGRAM = "program";


	public static final String AFFILIATE = "affiliate";


	public static final String TDUID = "tduid";

	private static final String REFERRER_PREFIX = "tdparams:";

	private static final String TRACKING_FILE = "td-app-download-tracking.dat";

	private Context context = null;

	/**
	 * The empty constructor lets the system create the receiver; context is then set in onReceive
	 * before the getters run.
	 */
	public ReferralListener() {
		
	}

	public ReferralListener(final Context context) {
		this.context = context;
	}
	
	
	private void saveParams(final String referralParams,final Context appContext) {

		String referralParts[] = referralParams.split(",");
		// Values after the third are ignored, and split drops trailing empty strings, so 1,2,
		// yields two parts and nothing is saved.
		if (referralParts.length < 3) {
			return;
		}

		SharedPreferences data = appContext.getSharedPreferences(
				TRACKING_FILE, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();

		editor.putString(PROGRAM, referralParts[0]);
		editor.putString(AFFILIATE, referralParts[1]);
		editor.putString(TDUID, referralParts[2]);

		editor.commit();
	}

	public String getAffiliate() {
		SharedPreferences data = context.getSharedPreferences(TRACKING_FILE,
				Context.MODE_PRIVATE);
		// A missing key reads as an empty string, which onReceive treats as absent tracking.
		if (data != null) {
			return data.getString(AFFILIATE, "");
		} else return null;
	}
	
	public String getProgram() {
		SharedPreferences data = context.getSharedPreferences(TRACKING_FILE,
				Context.MODE_PRIVATE);
		if (data != null) {
			return data.getString(PROGRAM, "");
		} else return null;
	}

	public String getTDUID() {

		SharedPreferences data = context.getSharedPreferences(TRACKING_FILE,
				Context.MODE_PRIVATE);
		if (data != null) {
			return data.getString(TDUID, "");
		} else return null;
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context appContext, final Intent data) {
		Log.i("MobileSDK", "ReferralListener: triggered by broadcast");
		
		context = appContext; 
		String referrerData = data.getStringExtra("referrer");
		
		String program = getProgram();
		String affiliate = getAffiliate();

		// The tduid is not checked; a stored program and affiliate alone block new values.
		boolean existingTrackingOk = (program != null && program.length() > 0 && affiliate != null && affiliate.length() > 0 );

		if (existingTrackingOk == true) {
			Log.i("MobileSDK", "ReferralListener: the referral already exists");
		}
		
		// search for tdparams
		if (existingTrackingOk == false && referrerData != null 
				&& referrerData.indexOf(REFERRER_PREFIX) >= 0 ) {
			// tdparams
			String referralParams = referrerData.substring(referrerData.indexOf(REFERRER_PREFIX) + REFERRER_PREFIX.length());

			// Example: the referrer utm=x&tdparams:12,34,ab leaves 12,34,ab here, saved as program
			// 12, affiliate 34 and tduid ab.
			Log.i("MobileSDK", "ReferralListener: tdparams: " + referralParams);

			saveParams(referralParams, appContext);
		}
		
		
		// check for queued tracking messages
		MobileSDK sdk = MobileSDK.getInstance(appContext);
		// Runs on every broadcast, whether or not anything was saved.
		sdk.sendQueuedLead();
	}

}
