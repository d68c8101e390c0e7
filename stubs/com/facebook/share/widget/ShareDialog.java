// Stand-in for the Facebook sharing SDK: nothing is shown or sent here; the dialog keeps what it
// was asked to share so that a run can see it.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

public final class ShareDialog {

	private static ShareContent lastShown;
	private static Activity lastActivity;

	private ShareDialog() {}

	public static void show(Activity activity, ShareContent content) {
		lastActivity = activity;
		lastShown = content;
	}

	/**
	 * What the last show() was asked to share, or null.
	 */
	public static ShareContent getLastShown() {
		return lastShown;
	}

	/**
	 * The activity the last show() was called from, or null.
	 */
	public static Activity getLastActivity() {
		return lastActivity;
	}
}
