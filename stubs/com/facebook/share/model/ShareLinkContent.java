// Stand-in for the Facebook sharing SDK: nothing is shown or sent here; the dialog keeps what it
// was asked to share so that a run can see it.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

	private ShareLinkContent(Uri contentUrl) {
		super(contentUrl);
	}

	public static final class Builder {

		private Uri contentUrl;

		public Builder setContentUrl(Uri contentUrl) {
			this.contentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(contentUrl);
		}
	}
}
