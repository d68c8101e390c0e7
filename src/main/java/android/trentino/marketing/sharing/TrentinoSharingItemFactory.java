/*
 * Builds TrentinoSharingItem instances for sharing. The caller supplies the code, name, link and
 * image, and the action link and Twitter user are filled in from the app's string resources.
 */
package android.trentino.marketing.sharing;

import android.content.Context;

import it.sybevia.android.it.R;

public class TrentinoSharingItemFactory {

	/**
	 * Shared first step: a new item with only type, code and name set, and every other field left
	 * null.
	 */
	private static TrentinoSharingItem getTrentinoSharingItem(int type, String code, String name) {
		TrentinoSharingItem sharingItem = new TrentinoSharingItem();
		sharingItem.setType(type);
		sharingItem.setItemCode(code);
		sharingItem.setItemName(name);
		return sharingItem;
	}

	// -------------------------------------------------------------------------
	public static TrentinoSharingItem getGenericSharingItem(Context context, String itemCode, String itemName, String link, String image) {
		TrentinoSharingItem sharingItem = getTrentinoSharingItem(
				TrentinoSharingItem.TYPE_SHARING_GENERIC_ITEM, itemCode, itemName);
		sharingItem.setLinkUrl(link);
		// The action text, its URL and the Twitter user come from string resources, so every
		// generic item carries the same values; only the link and the image vary with the caller.
		String actionText = context.getString(R.string.facebook_app_name);
		String actionURL = context.getString(R.string.facebook_url);
		sharingItem.setActionLink(actionText, actionURL);
		String twitterUser = context.getString(R.string.twitter_user);
		sharingItem.setTwitterUser(twitterUser);
		sharingItem.setImageUrl(image);
		return sharingItem;
	}
}
