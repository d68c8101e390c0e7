/*
 * Opens the around-me list: builds a bare frame holding one inner frame, hands both to the base
 * activity's standard setup, then starts a TrentinoListFragment for the "aroundme" area as the
 * first fragment.
 */
package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.widget.FrameLayout;

public class TrentinoAroundMeActivity extends TrentinoFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(getApplicationContext());
		FrameLayout sublayout = new FrameLayout(getApplicationContext());
		layout.addView(sublayout);
		standardInitialization(layout, sublayout);
		startFirstFragment(new TrentinoListFragment(getApplicationContext(),"","aroundme", true, "", ""));
	}

}
