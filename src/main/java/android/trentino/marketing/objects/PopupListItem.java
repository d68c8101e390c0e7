/*
 * Serializable list entry of guid and name, with a free tag object and a colorPosition string;
 * Java serialization also needs tag to be null or Serializable.
 */
package android.trentino.marketing.objects;

import java.io.Serializable;

public class PopupListItem implements Comparable<PopupListItem>, Serializable {

	private static final long serialVersionUID = -49442299136066956L;
	public String guid = "";
	public String name = "";
	public Object tag;
	public String colorPosition;
	
	public PopupListItem(String guid, String name) {
		this.guid = guid;
		this.name = name;
	}

	/**
	 * Lowercases both names before comparing, so "alba" sorts before "Bolzano"; a null name throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(PopupListItem another) {
		return name.toLowerCase().compareTo(another.name.toLowerCase());
	}
	
}
