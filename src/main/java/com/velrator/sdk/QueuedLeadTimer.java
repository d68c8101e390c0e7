package com.velrator.sdk;

/**
 * Makes sure the queued lead is sent after ten seconds if it was not sent before
 */
final class QueuedLeadTimer extends Thread {
	private QueuedLead queuedLead = null;
	
	QueuedLeadTimer(QueuedLead queuedLead) {
		this.queuedLead = queuedLead;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		try {
			// An interrupt only shortens the wait; the check below still runs.
			sleep(10000);
		} catch (InterruptedException ignore) { }
		
		// Skips the resend when sendQueuedLead already ran.
		if (!this.queuedLead.sent) {
            this.queuedLead.sdk.sendQueuedLead();
		}
	}
}
