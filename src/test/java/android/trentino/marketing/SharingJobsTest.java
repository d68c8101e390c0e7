/*
 * Exercises the sharing screen for one sample item: the Facebook share dialog, the SMS and email
 * intents, the Twitter login and post paths, a parcel round trip of an item, and clearing stored
 * logins. openSharing builds the item through TrentinoSharingItemFactory and launches a fresh
 * screen into sharing before each test, after naming the networks as SettingsJobsTest does. Logins
 * are plain preferences: Twitter's token pair in the default preferences, Facebook's in
 * "facebook-session". So a test can log in or out by writing them, then refresh the screen through
 * onResume.
 */
package android.trentino.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.trentino.marketing.sharing.TrentinoSharingItem;
import android.trentino.marketing.sharing.TrentinoSharingItemFactory;
import android.trentino.marketing.sharing.TrentinoSocialSharingActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import it.sybevia.android.it.R;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	private static final String NAME = "Museo Ladin de Fascia";
	private static final String LINK = "http://www.example.invalid/museo-ladin-de-fascia";

	/**
	 * Replaced by openSharing before each test, so no screen state carries from one test to the
	 * next.
	 */
	private TrentinoSocialSharingActivity sharing;

	/** The sharing screen as the detail's share button starts it, for sample item 1001. */
	@Before
	public void openSharing() throws Exception {
		SettingsJobsTest.nameNetworks();
		AppHost.registerServices();
		Intent i = new Intent(AppHost.app(), TrentinoSocialSharingActivity.class);
		i.putExtra(TrentinoSocialSharingActivity.SHARING_ITEM_EXTRA,
				TrentinoSharingItemFactory.getGenericSharingItem(AppHost.app(), "1001", NAME, LINK, null));
		sharing = AppHost.launch(TrentinoSocialSharingActivity.class, i);
		AppHost.idle(500);
	}

	private void click(int id) {
		sharing.findViewById(id).performClick();
		AppHost.idle(100);
	}

	private static SharedPreferences twitterLogin() {
		return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
	}

	@Test
	public void facebookSharesTheItemsLinkThroughTheShareDialog() {
		click(R.id.facebook_btn_post);
		ShareLinkContent shown = (ShareLinkContent) ShareDialog.getLastShown();
		// The shared link is the item's link plus tracking parameters whose utm_medium is
		// "facebook".
		assertEquals(LINK + "?utm_source=android&utm_medium=facebook&utm_campaign=guida_mobile",
				shown.getContentUrl().toString());
		// The dialog is shown from this sharing screen.
		assertEquals(sharing, ShareDialog.getLastActivity());
	}

	@Test
	public void smsAndEmailCarryTheItemsNameAndLink() {
		click(R.id.social_btn_sms);
		// The SMS start is awaited up to 10 seconds instead of being read right after the click.
		assertTrue(AppHost.waitFor(() -> shadowOf(sharing).peekNextStartedActivity() != null, 10000));
		Intent sms = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:", sms.getDataString());
		// The SMS goes to "sms:" with a body of the name, one space, then the link.
		assertEquals(NAME + " " + LINK, sms.getStringExtra("sms_body"));

		click(R.id.social_btn_email);
		Intent mail = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(NAME, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The email's subject is the name; its text is the link followed by a fixed signature
		// line.
		assertEquals(LINK + "\nSent with Trentino from Android", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void twitterWithoutLoginOpensTheOAuthLoginScreen() {
		TextView status = (TextView) sharing.findViewById(R.id.twitter_login_status);
		// No token is stored at this point, so the status reads false.
		assertEquals("Logged into Twitter : false", status.getText().toString());
		click(R.id.twitter_btn_post);
		Dialog spinner = AppHost.shownDialog();
		assertTrue(spinner instanceof ProgressDialog);
		// the login page's WebView waits, hidden, over the screen
		ViewGroup content = (ViewGroup) sharing.findViewById(android.R.id.content);
		// The login WebView is the content view's last child, added hidden when the post button
		// finds no login.
		View last = content.getChildAt(content.getChildCount() - 1);
		assertTrue(last instanceof WebView);
		assertEquals(View.GONE, last.getVisibility());
		// the temporary token can't be asked of Twitter from here: the page never loads, no login is stored
		assertTrue(AppHost.waitFor(() -> shadowOf((WebView) last).getWebViewClient() != null, 60000));
		// Once the WebView has its client, no URL has loaded, because the temporary token never
		// arrived.
		assertNull(shadowOf((WebView) last).getLastLoadedUrl());
		AppHost.idle(100);
		assertNull("the spinner goes", AppHost.shownDialog());
		assertEquals(View.GONE, last.getVisibility());
		// Twitter's answer to a refused authorization ends the login screen
		shadowOf((WebView) last).getWebViewClient().onPageStarted((WebView) last, "http://localhost/?denied=x", null);
		assertEquals(View.GONE, last.getVisibility());
		AppHost.idle(500);
		assertEquals("Logged into Twitter : false", status.getText().toString());
		assertNull(twitterLogin().getString("token", null));
	}

	@Test
	public void anItemWithoutActionLinkGoesInAParcel() {
		// The item has only a name, with no action link.
		TrentinoSharingItem item = new TrentinoSharingItem();
		item.setItemName(NAME);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed because writing leaves the position at the end, where
		// createFromParcel would read nothing.
		parcel.setDataPosition(0);
		assertEquals(NAME, TrentinoSharingItem.CREATOR.createFromParcel(parcel).getItemName());
	}

	@Test
	public void twitterPostThatCannotReachTwitterShowsTheFailure() {
		twitterLogin().edit().putString("token", "t").putString("token_secret", "s").commit();
		// onResume is called by hand so the status reads the token just written.
		sharing.onResume();
		assertEquals("Logged into Twitter : true",
				((TextView) sharing.findViewById(R.id.twitter_login_status)).getText().toString());
		click(R.id.twitter_btn_post);
		assertTrue(AppHost.waitFor(() -> AppHost.shownDialog() != null
				&& AppHost.shownDialog().findViewById(R.id.simple_dialog_edit) != null, 10000));
		EditText tweet = (EditText) AppHost.shownDialog().findViewById(R.id.simple_dialog_edit);
		// the item's text and link, cut to a tweet's 140 characters
		String full = NAME + " (via @trentino) " + LINK + "?utm_source=android&utm_medium=twitter&utm_campaign=guida_mobile";
		// The full text is 21 + 17 + 48 + 64 = 150 characters, so the first 140 are kept and the
		// last 10 of the campaign value are dropped.
		assertEquals(full.substring(0, 140), tweet.getText().toString());
		AppHost.shownDialog().findViewById(R.id.simple_dialog_ok).performClick();
		// The post fails without reaching Twitter: a sharing_failed toast shows and the screen
		// then finishes.
		assertTrue(AppHost.waitFor(() -> sharing.getString(R.string.sharing_failed).equals(ShadowToast.getTextOfLatestToast()),
				60000));
		assertTrue(AppHost.waitFor(() -> sharing.isFinishing(), 2000));
	}

	@Test
	public void clearingTheLoginsForgetsThem() {
		twitterLogin().edit().putString("token", "t").putString("token_secret", "s").commit();
		AppHost.app().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
				.putString("access_token", "f").commit();
		click(R.id.twitter_btn_clear_credentials);
		assertNull(twitterLogin().getString("token", null));
		assertEquals("Logged into Twitter : false",
				((TextView) sharing.findViewById(R.id.twitter_login_status)).getText().toString());
		click(R.id.facebook_btn_clear_credentials);
		// Clearing Facebook empties the whole "facebook-session" file, not only "access_token".
		assertTrue(AppHost.app().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals("Logged into Facebook : false",
				((TextView) sharing.findViewById(R.id.facebook_login_status)).getText().toString());
	}
}
