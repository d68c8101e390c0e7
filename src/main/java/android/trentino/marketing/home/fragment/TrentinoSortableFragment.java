package android.trentino.marketing.home.fragment;

/**
 * Fragments whose list the order panel of TrentinoFragmentActivity can sort. The sort type is one
 * of the codes of OrderByAdapter (0 nearest ... 10 both seasons).
 */
public interface TrentinoSortableFragment {

	public int getSortType();
	public void setSortType(int sortType);
	public boolean isItinerari();

}
