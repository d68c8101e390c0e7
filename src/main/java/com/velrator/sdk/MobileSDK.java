/*
 * Reports app-install and in-app sale events to a remote report endpoint by building signed HTTP
 * GET URLs and handing them to background TrackBackTask requests. A single shared instance,
 * created by getInstance, holds the settings, device-id, connectivity and referral helpers. It
 * also holds mutable state that later calls read: test mode, LTV days, currency, order value and
 * the queued lead. trackDownloadAsLead and trackDownloadAsSale send the install trackback,
 * queueing it through QueuedLead when no TDUID is known yet; the trackback's success callback
 * stores the device id and an LTV expiry in shared preferences. trackSaleWithAttributionToDownload
 * reports sales only until that expiry, while trackSaleWithAttributionToLastClick reports against
 * an iatTduid stored from a custom URL.
 */
package com.velrator.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velrator.sdk.device.DeviceId;
import com.velrator.sdk.net.ConnectivityChecker;
import com.velrator.sdk.net.IAsyncResult;
import com.velrator.sdk.net.TrackBackTask;
import com.velrator.sdk.utils.ReferralListener;
import com.velrator.sdk.utils.Signer;
import com.velrator.sdk.utils.TrackingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

/**
 * Acts as its own IAsyncResult so requests started through performHttpGetRequest report back here,
 * where success is persisted before being forwarded to pdtListener.
 */
public final class MobileSDK implements IAsyncResult {

	public final static String MOBILE_SDK_VERSION = "1.2.4";
		
	public static final String TAG = "MobileSDK";
	
	/**
	 * Logged, not thrown, when signing reports NoSuchAlgorithmException; the next constant is
	 * logged the same way for encoding failures.
	 */
	public static final String UNSUPPORTED_ALGORITHM ="UnsupportedAlgorith4mException";
	public static final String UNSUPPORTED_ENCODING ="UnsupportedEncodingException";

	public static final String RESOURCES_ERROR = "Could not access the app resources";
	
	/**
	 * Query fragments appended by plain string concatenation; each starts with an ampersand, so it
	 * must follow at least one earlier parameter.
	 */
	public static final String HTTP_GET_PARAM_DEVICEID = "&deviceid=";
    public static final String HTTP_GET_PARAM_PROGRAM   = "&program=";
    public static final String HTTP_GET_PARAM_AFFILIATE = "&affiliate=";
    public static final String HTTP_GET_PARAM_CHECKSUM  = "&checksum=";
    public static final String HTTP_GET_PARAM_TDUID     = "&tduid=";
    /**
     * Starts the query string with a question mark, so it must come directly after a base URL.
     */
    public static final String HTTP_GET_PARAM_ORGANIZATION = "?organization=";
    public static final String HTTP_GET_PARAM_EVENT = "&event=";
	
	/**
	 * Created by the first getInstance call and reused afterwards, keeping that first caller's
	 * Context.
	 */
	private static MobileSDK instance = null;
	
	/**
	 * Sale reports, which carry orderNumber, orderValue and currency, go to BASE_URL_SALE; lead
	 * reports, which carry leadNumber, go to BASE_URL.
	 */
	private static final String BASE_URL_SALE = "https://tbs.velrator.com/report";
	private static final String BASE_URL = "https://tbl.velrator.com/report";
	
	/**
	 * Templates fired after the main install trackback, with placeholders [td_program_id],
	 * [td_affiliate_id] and [td_guid] replaced.
	 */
	private String[] externalTrackbackUrls = null; // Additional trackback URLs
	private DeviceId deviceIdentifier = null; // Android device identifier
	private ConnectivityChecker connUtils = null; // Connectivity utilities
	private Context context = null;
	private TrackingManager settings = null;
	/**
	 * Receives success and failure forwarded from onTrackBackSuccess and onTrackBackFailure.
	 */
	private IAsyncResult pdtListener = null;
	/**
	 * Receives last-click sale results directly from the task; those bypass onTrackBackSuccess and
	 * store nothing.
	 */
	private IAsyncResult iatListener = null;
	
	/**
	 * Passed to DeviceId.getDeviceIdentifier on each lookup; overwritten by every tracking call
	 * that takes a testMode argument.
	 */
	private boolean testMode = false;
	
	/**
	 * When both orderValue and currency are non-null, the URL builders switch to the sale endpoint
	 * and format. Both stay set on the shared instance until a later sale call overwrites them, so
	 * a later trackDownloadAsLead also builds a sale URL.
	 */
	private String orderValue = null;
	private String currency = null;
	/**
	 * Days until the LTV expiry that onTrackBackSuccess writes; zero or below falls back to 60
	 * there.
	 */
	private int ltvDays = 60;
	private ReferralListener referralListener = null;
	
	/**
	 * Holds at most one waiting lead; sendQueuedLead clears it after resending.
	 */
	private QueuedLead queuedLead = null;
	
	/**
	 * Private constructor
	 */
	private MobileSDK(){}
	
	/**
	 * Private constructor
	 * @param context
	 */
	private MobileSDK(Context context){
		// The helpers are assigned afterwards by getInstance, not here.
		this.context = context;
	}
	
	/**
	 * Assembles the trackback URL for a download
	 * @param organization
	 * @param event
	 * @param leadNumber
	 * @param secretCode
	 * @param tduId
	 */
	private String getAdtTrackbackUrl(String organization, String event, String orderNumber, String secretCode, String leadNumber, String tduId, String deviceId) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String url = "";
		String tduIdUrlPart = "";
		// A null or empty tduId identifies the install by device id instead; e.g. tduId "" and
		// deviceId "d7" give "&deviceid=d7".
		if (tduId == null || tduId.length() <= 0) {
			tduIdUrlPart = HTTP_GET_PARAM_DEVICEID + deviceId;
		} else {
			tduIdUrlPart = HTTP_GET_PARAM_TDUID + tduId;
		}
		
		// Sale or lead format is chosen by the stored currency and orderValue, then by
		// orderNumber. Without an orderNumber, the number sent is leadNumber with deviceId
		// appended, e.g. "12" and "ab" send "12ab", while the checksum takes them separately.
		// Values are concatenated without URL encoding, so they must already be query-safe.
		if (this.currency != null && this.orderValue != null) {
			if (orderNumber != null) {
				
				// Signed over orderNumber and the stored orderValue, with no second identifier.
				String checksum = Signer.computeSignature(secretCode, null, orderNumber, this.orderValue);
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
						"&orderNumber=" + orderNumber + 
						"&orderValue=" + this.orderValue +
						"&currency=" + this.currency +
						HTTP_GET_PARAM_CHECKSUM + checksum + tduIdUrlPart;
			} else {
				String checksum = Signer.computeSignature(secretCode, leadNumber, deviceId, this.orderValue);
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
				"&orderNumber=" + leadNumber + deviceId +
				"&orderValue=" + this.orderValue +
				"&currency=" + this.currency +
				HTTP_GET_PARAM_CHECKSUM + checksum + tduIdUrlPart;
			}

		} else {
			if (orderNumber != null) {
				String checksum = Signer.computeSignature(secretCode, null, orderNumber, null);
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
				"&leadNumber=" + orderNumber +
				HTTP_GET_PARAM_CHECKSUM + checksum + tduIdUrlPart;
			} else {
				String checksum = Signer.computeSignature(secretCode, leadNumber, deviceId, null);
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
				"&leadNumber=" + leadNumber + deviceId +
				HTTP_GET_PARAM_CHECKSUM + checksum + tduIdUrlPart;
			}
		}
				
		// trim only strips surrounding whitespace; inner characters stay as concatenated.
		return url.trim();
	}
	
	/**
	 * Singleton implementation 
	 */
	public static MobileSDK getInstance(Context context) {
		// Later calls return this same instance whatever Context they pass.
		if(instance == null) {
			instance = new MobileSDK(context);
			// If one of these constructors throws NameNotFoundException, the helpers assigned
			// after it remain null, yet the instance is still cached and returned from then on.
			try {
				instance.settings = new TrackingManager(context);
				instance.deviceIdentifier = new DeviceId(context);
				instance.connUtils = new ConnectivityChecker(context);
				instance.referralListener = new ReferralListener(context);
			} catch (NameNotFoundException e) {
				Log.e(TAG, "Could not access the app resources");
			}
		}
		return instance;
	}
	
	/**
	 * Assembles the trackback URL based on cached information
	 * @param organization
	 * @param event
	 * @param secretCode
	 * @param tduID
	 */
	private String getTrackbackUrl(String organization, String event, String orderNumber, String secretCode, String tduID, String program, String affiliate, String deviceId) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		String url = "";	
		String appendedUrlStr = "";
		// Program and affiliate are sent only when both are non-empty; e.g. program "p" with
		// affiliate "" yields "&deviceid=" plus the device id instead.
		if (program == null || affiliate == null || program.length() <= 0 || affiliate.length() <= 0) {
			
			appendedUrlStr = HTTP_GET_PARAM_DEVICEID + deviceId;
			
		} else {
			
			appendedUrlStr = HTTP_GET_PARAM_PROGRAM + program + HTTP_GET_PARAM_AFFILIATE + affiliate;
			
		}
		
		// Same four-way choice as getAdtTrackbackUrl, but the lead-side identifier is tduID and
		// the suffix carries program and affiliate rather than tduid.
		if (this.currency != null && this.orderValue != null) {
			if (orderNumber != null) {
				
				String checksum = Signer.computeSignature(secretCode, null, orderNumber, this.orderValue);
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
					"&orderNumber=" + orderNumber + 
					"&orderValue=" + this.orderValue +
					"&currency=" + this.currency +
					HTTP_GET_PARAM_CHECKSUM + checksum + appendedUrlStr;
			} else {
				String checksum = Signer.computeSignature(secretCode, tduID, deviceId, this.orderValue);
				url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
					"&orderNumber=" + tduID + deviceId +
					"&orderValue=" + this.orderValue +
					"&currency=" + this.currency +
					HTTP_GET_PARAM_CHECKSUM + checksum + appendedUrlStr;
			}
		} else {
			if (orderNumber != null) {
				String checksum = Signer.computeSignature(secretCode, null, orderNumber, null);
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
					"&leadNumber=" + orderNumber +
					HTTP_GET_PARAM_CHECKSUM + checksum + appendedUrlStr;
			} else {
				String checksum = Signer.computeSignature(secretCode, tduID, deviceId, null);
				url = BASE_URL + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
					"&leadNumber=" + tduID + deviceId +
					HTTP_GET_PARAM_CHECKSUM + checksum + appendedUrlStr;
			}
		}
				
		return url.trim();
	}
	
	/**
	 * Performs an HTTP GET request
	 * @param url
	 * @param timeoutMS 
	 */
	private void performHttpGetRequest(String url, int timeoutMS) {
		// Registering this instance means a successful response runs onTrackBackSuccess, which
		// writes the tracking preferences.
		TrackBackTask asyncTask = new TrackBackTask(timeoutMS);
		asyncTask.setListener(this); 
		asyncTask.execute(new String[]{ url });
	}
	
	/**
	 * Performs an HTTP GET request
	 * @param url
	 * @param timeoutMS 
	 */
	private void performIatHttpGetRequest(String url, int timeoutMS) {
		TrackBackTask asyncTask = new TrackBackTask(timeoutMS);
		// Without an iatListener the result is reported nowhere; this instance is never registered
		// here.
		if (iatListener != null) {
			asyncTask.setListener(this.iatListener);
		}
		asyncTask.execute(new String[]{ url });
	}

	/**
	 * Report the SDK version to TD
	 * @param secretCode
	 * @throws UnsupportedEncodingException 
	 */
	private void reportSdkVersion(String secretCode) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// The lead number joins SDK version and device id with a comma, e.g. "1.2.4,ab" for device
		// id "ab", while the checksum covers only the device id.
		String deviceId = deviceIdentifier.getDeviceIdentifier(this.testMode);
		String sdkVersionOrderNumber = MOBILE_SDK_VERSION + "," + deviceId;
		String url = BASE_URL + 
			HTTP_GET_PARAM_ORGANIZATION + "1691354" +
			HTTP_GET_PARAM_EVENT + "254596" + 
			HTTP_GET_PARAM_PROGRAM + "220059" +
			HTTP_GET_PARAM_AFFILIATE + "2106667" +
			"&leadNumber=" + sdkVersionOrderNumber +
			"&reportinfo=" + URLEncoder.encode("f1=220059&f2=" + Build.MODEL + "&f3=0&f4=1", "UTF-8") +
			HTTP_GET_PARAM_CHECKSUM + Signer.computeSignature(secretCode, null, deviceId, null);
		
		// No listener is set, so this request's outcome reaches neither onTrackBackSuccess nor
		// pdtListener.
		TrackBackTask asyncTask = new TrackBackTask(5);
		asyncTask.execute(new String[]{ url });
	}
	
	/**
	 * Throws an IllegalArgumentException if the argument array is null
	 * (the single arguments themselves are not checked)
	 * @param args
	 */
	public final void assertParametersNotNull(String... args) {
		for (int i=0; i<args.length; i++) {
			if (args == null) {
				throw new IllegalArgumentException("Error: organization, event and secret code must be set");
			}
		}
	}
	
	/**
	 * Clears all previously stored parameters, both persistent and in memory
	 * @return Boolean
	 */
	public final boolean clearParameters() {
		// settings is null only if TrackingManager construction failed in getInstance; then
		// nothing is cleared and false is returned.
		if (this.settings != null) {
			TrackingManager settings = this.settings;
			Context context = this.context;
			settings.referralListener.getProgram();
			settings.referralListener.getAffiliate();
			
			SharedPreferences.Editor prefsEditor = context.getSharedPreferences("td-app-download-tracking.dat", 0).edit();
			// Putting null removes a key in SharedPreferences, so these lines delete the referral,
			// TDUID, expiry and iatTduid values; removing trackingKey drops the device id stored
			// by onTrackBackSuccess.
			prefsEditor.putString("program", null);
			prefsEditor.putString("affiliate", null);
			prefsEditor.putString("tduid", null);
			prefsEditor.putString("ltvExpiry", null);
			prefsEditor.putString("iatTduid", null);
			prefsEditor.remove(settings.trackingKey);
			// commit writes synchronously, so the preferences are cleared before the tracking
			// state and device-id cache are reset.
			prefsEditor.commit();
			context.getSharedPreferences("td-app-download-tracking.dat", 0);
			
			settings.clearTracking();
			DeviceId.clearCache();
			return true;
		}
		return false;
	}

	/**
	 * Removes any stored local ANDROID_ID or device_id representers, should only be necessary to use in testing
	 * @return Boolean if successful
	 */
	public final boolean clearUniqueIdentifier() {
		try {
			settings.loadAppName();
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
		
		if (settings != null) {
			settings.clearTracking();
		}
		// Returns true whether or not settings exists.
		return true;
	}

	/**
	 * Returns referral URL affiliate parameter, from cache
	 * @return String
	 */
	public final String getAffiliate() {
		// referralListener is null only if getInstance failed before creating it.
		if(this.referralListener != null){
			return this.referralListener.getAffiliate();
		}
		return null;
	}

	/**
	 * Get a reference to the app settings
	 * @return TrackingManager
	 */
	public final TrackingManager getAppSettings() {
		return this.settings;
	}

	/**
	 * Get the Device Identifier
	 */
	public final String getDeviceIdentifier() {
		// Looked up with the current testMode on each call, so setTestMode changes what is
		// requested.
		return this.deviceIdentifier.getDeviceIdentifier(this.testMode);
	}

	/**
	 * Retrieves the stored iatTduid from settings object
	 * @return String
	 */
	public final String getIatTduid(){
		return getAppSettings().getIatTduid();
	}

	/**
	 * Returns referral URL program parameter, from cache
	 * @return String
	 */
	public final String getProgram() {
		if(this.referralListener != null){
			return this.referralListener.getProgram();
		}
		return null;
	}

	/**
	 * Checks if connectivity is present, returning a Boolean
	 * @return Boolean if connectivity is present
	 */
	public final boolean hasConnection()
	{
		return this.connUtils.isNetworkAvailable();
	}

	/**
	 * Checks whether an iatTduid is stored
	 */
	public final boolean hasInAppTrackInformation()		
	{
		// Check if the iatTduid field is set in the preferences or not
		MobileSDK sdk = MobileSDK.getInstance(context);
		TrackingManager settings = sdk.getAppSettings();
		String iatTduid = settings.getIatTduid();
		// True for any stored value, including an empty string; registerCustomUrlParameters stores
		// it.
		return (iatTduid != null) ? true : false;
	}
	
	/**
	 * Report whether App if installed before
	 */
	public final boolean isAlreadyTracked() {
		
		try {
			// A NameNotFoundException is only logged, and isAppTracked is still consulted, in the
			// same order trackDownloadAsLead uses.
			settings.loadAppName();
		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}
		
		return settings.isAppTracked();
	}
	
    @Override
	public final void onTrackBackFailure() {
		// Failures are only forwarded; no preference changes.
		if (this.pdtListener != null) {
    		this.pdtListener.onTrackBackFailure();
    	}
	}
	
	/* (non-Javadoc)
	 * @see com.velrator.sdk.net.IAsyncResult#onTrackBackSuccess()
	 */
	@Override
	public final void onTrackBackSuccess() {
		// Store identifier as cache; if no LTV expiry is set yet, set it to now + ltvDays (60 if not positive)
		TrackingManager settings = this.settings;
		String deviceId = this.deviceIdentifier.getDeviceIdentifier(this.testMode);
		int ltvDays = this.ltvDays;
		
		// Uses the same preference file that clearParameters empties, keyed by
		// settings.trackingKey.
		SharedPreferences.Editor prefsEditor = settings.context.getSharedPreferences("td-app-download-tracking.dat", 0).edit();
		prefsEditor.putString(settings.trackingKey, deviceId);
		// Only an empty stored expiry is replaced, so repeated successes keep the first one.
		// Example: ltvDays 0 falls back to 60, and 60 × 24 × 60 × 60 × 1000 = 5,184,000,000 ms are
		// added to the current time.
		if ("".equals(settings.getLtvExpiry())) {
			// Widened to long before multiplying because 30 days already gives 2,592,000,000 ms,
			// above the int maximum of 2,147,483,647.
			long days = ltvDays;
			prefsEditor.putString("ltvExpiry",
					"" + ((days <= 0L ? 60L : days) * 24L * 60L * 60L * 1000L + System.currentTimeMillis()));
		}
		// Committed before pdtListener is notified, so the listener sees the stored values.
		prefsEditor.commit();
		
    	if (this.pdtListener != null) {
    		this.pdtListener.onTrackBackSuccess();
    	}
	}

	/**
	 * Stores the iattduid query parameter of the given custom URL
	 * in the preferences
	 * @param customUrl 
	 */
	public final void registerCustomUrlParameters(String customUrl)
	{
		// getQueryParameter returns the decoded value, or null when the query has no iattduid, in
		// which case nothing is written; e.g. a URL ending in ?iattduid=x9 stores "x9".
		Uri iatUrlWithParms = Uri.parse(customUrl);
		String iattduid = iatUrlWithParms.getQueryParameter("iattduid"); 

		// Fetch the app settings
		TrackingManager settings = getAppSettings();
		
		SharedPreferences prefs = settings.context.getSharedPreferences(
				"td-app-download-tracking.dat", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		// Store in the prefs if set.
		if(iattduid != null){
			prefsEditor.putString("iatTduid", iattduid);
		}
		prefsEditor.commit();
	}
	
	/**
	 * Sends the lead that was queued because the TDUID was missing
	 */
	public final void sendQueuedLead() {
		// Runs on the QueuedLeadTimer thread after its ten-second sleep, or whenever a caller
		// invokes it.
		if (this.queuedLead != null) {
			Log.i(TAG, "Sending queued lead...");
			
			// Set first so the timer skips its own call if it has not fired yet.
			this.queuedLead.sent = true;
			// queuedLead is still non-null during this call, so trackDownloadAsLead skips the
			// missing-TDUID branch and sends even without a TDUID, falling back to the device id.
			// requestType is passed as the timeout.
			this.trackDownloadAsLead(this.queuedLead.organization, this.queuedLead.event, this.queuedLead.secretCode, this.queuedLead.testMode, this.queuedLead.requestType, this.queuedLead.ltvDays);
			// Cleared only after resending; clearing it before the call would let that call queue
			// the lead again.
			this.queuedLead = null;
		}
	}

	
	/**
	 * Setter for extra servlet Urls for double pixelling
	 * @param extraServletUrls
	 */
	public final void setExternalTrackbackUrls(String[] extraServletUrls) {
		this.externalTrackbackUrls = extraServletUrls;
	}
	
	/**
	 * 
	 * @param listener
	 */
	public final void setIatOnTrackbackListener(IAsyncResult listener) {
		this.iatListener = listener;
	}

	/**
	 *  
	 * @param listener
	 */
	public final void setPdtOnTrackbackListener(IAsyncResult listener) {
		this.pdtListener = listener;
	}

	/**
	 * Setter method for testMode flag
	 * @param testMode
	 */
	public final void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
	
	/**
	 * 
	 * @param organization
	 * @param event
	 * @param secretCode
	 */
	public final void trackDownloadAsLead(String organization, String event, String secretCode, boolean testMode, int timeoutMS, int ltvDays) {
		// Stored on the shared instance, so they also affect later device-id lookups and the
		// expiry written by onTrackBackSuccess.
		this.testMode = testMode;
		this.ltvDays = ltvDays;
		
		// input validation
		assertParametersNotNull(organization, event, secretCode);
		
		try {
			String appVersion = this.settings.getAppVersionDigits();
			String tduid = referralListener.getTDUID();
			String program = referralListener.getProgram();
			String affiliate = referralListener.getAffiliate();
			String deviceId = this.deviceIdentifier.getDeviceIdentifier(this.testMode);
			
			// Check whether this app version was already tracked on this device
			TrackingManager settings = this.settings;
			
			this.settings.loadAppName();
			
			// An install already recorded as tracked is only logged; nothing is sent.
			if (settings.isAppTracked()) {
				Log.i(TAG, "Did not attempt to trackback as it has already occurred before on this device (and app version).");

			} else if (this.queuedLead == null && (tduid == null || tduid.length() <= 0)) {
				Log.i(TAG, "Did not attempt to trackback as the TDUID is missing. Queueing!");
				this.queuedLead = new QueuedLead(this, organization, event, secretCode, testMode, timeoutMS, ltvDays);
			} else {
				if (connUtils.isNetworkAvailable()) {
					// appVersion fills the leadNumber slot, so the lead number sent is the app
					// version digits followed by the device id.
					String url = getAdtTrackbackUrl(organization, event, null, secretCode, appVersion, tduid, deviceId);
					Log.i(TAG, "Performed trackback: " + url);
					performHttpGetRequest(url, timeoutMS);
					
					// External URLs need program, affiliate and tduid all non-null. Each goes
					// through performHttpGetRequest, so its success also runs onTrackBackSuccess.
					if (this.externalTrackbackUrls != null && program != null && affiliate != null && tduid != null) {
						for (int i=0; i<this.externalTrackbackUrls.length; i++) {
							url = this.externalTrackbackUrls[i];
							url = url.replace("[td_program_id]", program);
							url = url.replace("[td_affiliate_id]", affiliate);
							url = url.replace("[td_guid]", tduid);
							performHttpGetRequest(url, timeoutMS);
						}
					}

					// A version report follows every install trackback sent from here.
					reportSdkVersion(secretCode);
				} else {
					Log.i(TAG, "Did not attempt to trackback as there is no Internet connectivity present.");
				}
			}

		} catch (NoSuchAlgorithmException e) {
			// Signing, encoding and resource failures are logged and swallowed; callers see no
			// exception.
			Log.e(TAG, UNSUPPORTED_ALGORITHM);
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, UNSUPPORTED_ENCODING);

		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
		}

	}
	
    /**
     * 
     * @param organization
     * @param event
     * @param secretCode
     */
	public final void trackDownloadAsSale(String organization, String event, String secretCode, String currency, String orderValue, boolean testMode, int timeoutMS, int ltvDays) {
		// These persist on the shared instance and turn this and later install trackbacks into
		// sale URLs.
		this.currency = currency;
		this.orderValue = orderValue;
		trackDownloadAsLead(organization, event, secretCode, testMode, timeoutMS, ltvDays);
	}

	/**
	 * 
	 * @param organization
	 * @param event
	 * @param orderNumber
	 * @param secretCode
	 */
	public final void trackSaleWithAttributionToDownload(String organization, String event, String orderNumber, String secretCode, String currency, String orderValue, boolean testMode, int timeoutMS) {
		// Note: Currency and orderValues are optional
		this.testMode = testMode;
		this.currency = currency;
		this.orderValue = orderValue;
		
		// Verify LTV expiry
		String ltvExpiryField = this.settings.getLtvExpiry();
		
		// The expiry is the millisecond timestamp written by onTrackBackSuccess; null or empty
		// means none was stored and the sale is sent anyway. A non-numeric value makes parseLong
		// throw NumberFormatException out of this method.
		if (ltvExpiryField != null && ltvExpiryField.length() > 0) {
			long ltvExpiryTime = Long.parseLong(ltvExpiryField);
			long now = System.currentTimeMillis();
			
			// Zero or a negative expiry disables the check; e.g. expiry 1000 with now 2000 returns
			// before the input is even validated.
			if (ltvExpiryTime > 0 && now > ltvExpiryTime) {
				Log.i(TAG, "LTV expiry passed (expiry time: "+ ltvExpiryTime + ", now time: " + now + ") - Ignoring post-download-trackback");
				return;
			}
		}
		
		// Input validation
		if(organization == null || event == null || orderNumber == null || secretCode == null) {
			throw new IllegalArgumentException("Error: organization, event, order number and secret code must be set");
		}
		
		// Create tracking params
		try {
			// The app version digits fill the tduID slot of getTrackbackUrl.
			String tduid = settings.getAppVersionDigits(); 
			String program = referralListener.getProgram();
			String affiliate = referralListener.getAffiliate();		
			String deviceId = this.deviceIdentifier.getDeviceIdentifier(this.testMode);
			
			// Success runs onTrackBackSuccess via performHttpGetRequest, and only then reaches
			// pdtListener.
			if (connUtils.isNetworkAvailable()) {
				String url = getTrackbackUrl(organization, event, orderNumber, secretCode,tduid, program, affiliate, deviceId);
				Log.i(TAG, "Performing trackSaleWithAttributionToDownload: " + url);
				performHttpGetRequest(url, timeoutMS);
			} else {
				Log.i(TAG, "Did not attempt PDT as there is no Internet connectivity present.");
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, UNSUPPORTED_ALGORITHM);

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, UNSUPPORTED_ENCODING);

		} catch (NameNotFoundException e) {
			Log.e(TAG, RESOURCES_ERROR);
			
		}
	}
	
	/**
	 * 
	 * @param organization
	 * @param event
	 * @param orderNumber
	 * @param secretCode
	 * @param timeoutMS
	 * @param currency
	 * @param orderValue
	 */
	public final void trackSaleWithAttributionToLastClick(String organization, String event, String orderNumber, String secretCode, int timeoutMS, String currency, String orderValue) {
		// Input validation
		if (organization == null || event == null || orderNumber == null || secretCode == null || currency == null || orderValue == null) {
			throw new IllegalArgumentException("Error: organization, event, order number, secret code, currency and order value must be set");
		}
		
		// Get IATTDUID and check if this is a DEVICEID
		boolean isDeviceId = false;
		// Returns this same shared instance, whose settings hold the iatTduid stored by
		// registerCustomUrlParameters.
		MobileSDK sdk = MobileSDK.getInstance(this.context);
		TrackingManager settings = sdk.getAppSettings();

		String iatTduid = settings.getIatTduid();
		String extraParam = null;
		
		try {
            // If signing fails, the checksum stays null and the request is skipped below with an
            // error log.
            extraParam = Signer.computeSignature(secretCode, null, orderNumber, orderValue);
		} catch (UnsupportedEncodingException ignore) {} 
		catch (NoSuchAlgorithmException ignore) {}

		String deviceId = this.deviceIdentifier.getDeviceIdentifier(this.testMode);
		// An iatTduid equal to the device id, ignoring case, marks device-id attribution; e.g.
		// stored "AB12" with device id "ab12" sends "&deviceid=ab12", using the device's own
		// casing.
		if (iatTduid != null && iatTduid.equalsIgnoreCase(deviceId)) {
			isDeviceId = true;
		}
		
		if (isDeviceId) {
			iatTduid = "" + deviceId;
		}
		
		// Assemble params and fire the request
		if (organization != null && event != null && orderNumber != null && currency != null && extraParam != null && iatTduid != null) {
			if (connUtils.isNetworkAvailable()) {
				String url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
					"&orderNumber=" + orderNumber + 
					"&orderValue=" + orderValue +
					"&currency=" + currency + 
					HTTP_GET_PARAM_CHECKSUM + extraParam + "&tduid=" + iatTduid;
			
				if (isDeviceId) {
					url = BASE_URL_SALE + HTTP_GET_PARAM_ORGANIZATION + organization + HTTP_GET_PARAM_EVENT + event +
						"&orderNumber=" + orderNumber + 
						"&orderValue=" + orderValue +
						"&currency=" + currency + 
						HTTP_GET_PARAM_CHECKSUM + extraParam + "&deviceid=" + iatTduid;				
				}
				
				Log.i(TAG, "Performing trackSaleWithAttributionToLastClick: " + url);	
				// Results go straight to iatListener, not through onTrackBackSuccess.
				performIatHttpGetRequest(url, timeoutMS);
			} else {
				Log.i(TAG, "Did not attempt IAT as there is no Internet connectivity present.");
			}
		} else {
			Log.e(TAG, "Did not attempt IAT as organization/event/orderNumber/currency/checksum/iatTduid is missing");
		}
	}
}
