/*
 * Popup list entry that also flags whether it names a region; sorting and serialization come from
 * PopupListItem.
 */
package android.trentino.marketing.objects;

public class PlacesListItem extends PopupListItem {
	
	public boolean isRegion = false;
	
	public PlacesListItem(String guid, String name, boolean isRegion) {
		super(guid, name);
		this.isRegion = isRegion;
	}
}
