package com.velrator.sdk;

/**
 * A lead queued because the TDUID is missing
 */
final class QueuedLead {
	public String organization;
	public String event;
	public String secretCode;
	public boolean testMode;
	/**
	 * Receives the timeout given to trackDownloadAsLead, and is handed back as timeoutMS on
	 * resend.
	 */
	public int requestType;
	public int ltvDays;
    public final MobileSDK sdk;
	public boolean sent;
	
	/**
	 * Queues the lead and starts the timer that sends it later
	 */
	public QueuedLead(MobileSDK sdk, String organization, String event, String secretCode, boolean testMode, int requestType, int ltvDays) {
        this.sdk = sdk;
		this.sent = false;
		this.organization = organization;
		this.event = event;
		this.secretCode = secretCode;
		this.testMode = testMode;
		this.requestType = requestType;
		this.ltvDays = ltvDays;
		
		// Every queued lead is retried about ten seconds later unless sent is already true.
		QueuedLeadTimer timer = new QueuedLeadTimer(this);
		timer.start();
	}
}
