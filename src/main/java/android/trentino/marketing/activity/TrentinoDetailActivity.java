/*
 * Shows one item in detail: its GUID and area ID come from the launching intent's extras and go to
 * a TrentinoDetailFragment, started as the first fragment inside the nested frames set up by the
 * base activity.
 */
package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.home.fragment.TrentinoDetailFragment;
import android.widget.FrameLayout;

public class TrentinoDetailActivity extends TrentinoFragmentActivity {
	public static final String EXTRA_ITEM_GUID = "guid";
	public static final String EXTRA_ITEM_AREA_ID = "areaID";
	private String guid;
	private String areaID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Callers must put extras on the intent; with none, getExtras() returns null and this line
		// throws.
		this.guid = getIntent().getExtras().getString(EXTRA_ITEM_GUID);
		this.areaID = getIntent().getExtras().getString(EXTRA_ITEM_AREA_ID);
		FrameLayout layout = new FrameLayout(getApplicationContext());
		FrameLayout sublayout = new FrameLayout(getApplicationContext());
		layout.addView(sublayout);
		standardInitialization(layout, sublayout);
		startFirstFragment(new TrentinoDetailFragment(guid,areaID));
	}

}
