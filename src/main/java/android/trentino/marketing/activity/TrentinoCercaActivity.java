package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The search screen of the action bar. Its first fragment is the list of section "search", whose
 * box finds the items and hotels by name (and logs the "Search" event); the details of the results
 * are pushed on this activity's stack.
 */
public class TrentinoCercaActivity extends TrentinoFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keyboard opens with the screen, ready for the words.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		FrameLayout layout = new FrameLayout(getApplicationContext());
		FrameLayout sublayout = new FrameLayout(getApplicationContext());
		layout.addView(sublayout);

		standardInitialization(layout, sublayout);
		startFirstFragment(new TrentinoListFragment(getApplicationContext(), "", TrentinoListFragment.SECTION_SEARCH,
				true, "", ""));
	}

}
