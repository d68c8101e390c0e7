/*
 * A parcelable value holding one item to share: its type, code, name, link, image, Twitter user
 * and an action link, with texts for each social channel derived from them on demand. Callers fill
 * it through the setters, while the Android runtime rebuilds it through CREATOR and the private
 * Parcel constructor. That constructor and writeToParcel must read and write the same fields in
 * the same order, or every later field shifts.
 */
package android.trentino.marketing.sharing;

import android.os.Parcel;
import android.os.Parcelable;

public class TrentinoSharingItem implements Parcelable {
	public static final int TYPE_SHARING_GENERIC_ITEM = 0;

	public static final String IMAGE_PLACEHOLDER_URL = "http://media.example/tnmt/get_image/placeholder/iphone/fiorellini_144x144.jpg";
	
	private int type;
	private String itemCode;
	private String itemName;
	private String linkUrl;
	private String imageUrl;
	private String twitterUser;
	private ActionLink actionLink;

	// -- CONSTRUCTORS ---------------------------------------------------------
	private TrentinoSharingItem(Parcel in) {
		// Reads must mirror writeToParcel exactly: one int for type, five strings, then the action
		// link text and href.
		this.type = in.readInt();
		this.itemCode = in.readString();
		this.itemName = in.readString();
		this.linkUrl = in.readString();
		this.imageUrl = in.readString();
		this.twitterUser = in.readString();
		// Java evaluates the arguments left to right, so text is read before href. An ActionLink
		// is always built here, so an item parceled without one comes back with a non-null
		// ActionLink whose two fields are null.
		this.actionLink = new ActionLink(in.readString(), in.readString());
	}

	public TrentinoSharingItem() {
		// The no-argument constructor sets only the type; every string field and actionLink stay
		// null until a setter runs.
		this.type = TYPE_SHARING_GENERIC_ITEM;
	}

	// -- GETTER/SETTER --------------------------------------------------------		
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getFacebookLinkUrl() {
		// The tracking query is appended with a leading '?' whatever linkUrl already holds. A null
		// linkUrl yields the text "null?utm_source=...".
		return linkUrl + "?utm_source=android&utm_medium=facebook&utm_campaign=guida_mobile";
	}

	public String getTwitterLinkUrl() {
		return linkUrl + "?utm_source=android&utm_medium=twitter&utm_campaign=guida_mobile";
	}
	
	public ActionLink getActionLink() {
		return actionLink;
	}

	public void setActionLink(String text, String href) {
		this.actionLink = new ActionLink(text, href);
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getFacebookTitle() {
		return itemName;
	}

	public String getFacebookMessage() {
		return null;
	}

	public String getTwit() {
		// For example, itemName "Lago" with twitterUser "abc" gives "Lago (via @abc)". A null
		// twitterUser gives the item name alone.
		return itemName + (twitterUser != null ? (" (via @" + twitterUser + ")") : "");
	}

	public String getTwitterUser() {
		return twitterUser;
	}

	public void setTwitterUser(String twitterUser) {
		this.twitterUser = twitterUser;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	// -- OVERRIDE -------------------------------------------------------------
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeString(this.itemCode);
		dest.writeString(this.itemName);
		dest.writeString(this.linkUrl);
		dest.writeString(this.imageUrl);
		dest.writeString(this.twitterUser);
		// The no-argument constructor leaves actionLink null; its text and href are then written
		// as null.
		dest.writeString(this.actionLink != null ? this.actionLink.text : null);
		dest.writeString(this.actionLink != null ? this.actionLink.href : null);
	}

	public static final Parcelable.Creator<TrentinoSharingItem> CREATOR = new Parcelable.Creator<TrentinoSharingItem>() {
		public TrentinoSharingItem createFromParcel(Parcel in) {
			return new TrentinoSharingItem(in);
		}

		public TrentinoSharingItem[] newArray(int size) {
			return new TrentinoSharingItem[size];
		}
	};
	
	/**
	 * ActionLink is a non-static inner class, so each instance keeps a reference to its enclosing
	 * item. Its constructor is package-private, so outside the package an instance comes only from
	 * setActionLink or from parceling.
	 */
	public class ActionLink {
		public String text;
		public String href;
		
		ActionLink(String text, String href) {
			this.text = text;
			this.href =  href;
		}
	}
}
