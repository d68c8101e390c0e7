/*
 * Tests MobileSDK download tracking under Robolectric with no active network. A first launch with
 * no referral keeps the lead queued and unsent. An install-referrer broadcast handled by
 * ReferralListener then stores the program, affiliate and tduid in the tracking preferences and
 * sends the queued lead. setUp clears the SDK singleton by reflection so each test starts fresh,
 * and the queued lead is read back the same way.
 */
package com.velrator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.velrator.sdk.utils.ReferralListener;

/** The download tracking that the home screen asks for, and the install referrer that completes it. */
@RunWith(RobolectricTestRunner.class)
public class MobileSDKTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Clearing the static instance makes getInstance build a new SDK per test, so a lead
		// queued by one test cannot leak into the next.
		Field instance = MobileSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// No network here: the SDK must decide without reaching its servers.
		Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static QueuedLead queuedLead(MobileSDK sdk) throws Exception {
		Field f = MobileSDK.class.getDeclaredField("queuedLead");
		f.setAccessible(true);
		return (QueuedLead) f.get(sdk);
	}

	private SharedPreferences tracking() {
		// This name must match the preferences the SDK and ReferralListener write, or every read
		// here returns its default.
		return context.getSharedPreferences("td-app-download-tracking.dat", Context.MODE_PRIVATE);
	}

	@Test
	public void firstLaunchWithoutReferralQueuesTheLead() throws Exception {
		MobileSDK sdk = MobileSDK.getInstance(context);
		sdk.trackDownloadAsLead("org1", "ev2", "secret", false, 10, 10);

		QueuedLead lead = queuedLead(sdk);
		assertNotNull(lead);
		assertEquals("org1", lead.organization);
		assertEquals("ev2", lead.event);
		assertEquals(10, lead.requestType);
		assertFalse(lead.sent);
		// An empty ltvExpiry shows that nothing but an empty value was written while the lead
		// waits for a referrer.
		assertEquals("", tracking().getString("ltvExpiry", ""));
	}

	@Test
	public void installReferrerIsStoredAndSendsTheQueuedLead() throws Exception {
		MobileSDK sdk = MobileSDK.getInstance(context);
		sdk.trackDownloadAsLead("org1", "ev2", "secret", false, 10, 10);
		QueuedLead lead = queuedLead(sdk);

		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER");
		// The three comma-separated values after "tdparams:" are read in order as program,
		// affiliate and tduid.
		referral.putExtra("referrer", "utm_source=x&tdparams:prog7,aff8,tduid9");
		new ReferralListener().onReceive(context, referral);

		assertEquals("prog7", tracking().getString(ReferralListener.PROGRAM, null));
		assertEquals("aff8", tracking().getString(ReferralListener.AFFILIATE, null));
		assertEquals("tduid9", tracking().getString(ReferralListener.TDUID, null));
		assertNull(queuedLead(sdk));
		// The lead captured before the broadcast is checked, because the SDK's field is null once
		// the lead has been sent.
		assertEquals(true, lead.sent);
	}

	@Test
	public void referrerWithFewerThanThreeValuesIsNotStored() throws Exception {
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER");
		// Only two values, so PROGRAM staying unset shows a partial referrer is not stored.
		referral.putExtra("referrer", "tdparams:prog7,aff8");
		new ReferralListener().onReceive(context, referral);
		assertNull(tracking().getString(ReferralListener.PROGRAM, null));
	}
}
