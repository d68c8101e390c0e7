// Stand-in for the Facebook sharing SDK: nothing is shown or sent here; the dialog keeps what it
// was asked to share so that a run can see it.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {

	private final Uri contentUrl;

	protected ShareContent(Uri contentUrl) {
		this.contentUrl = contentUrl;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}
}
