/*
 * Builds a FrameLayout with one nested FrameLayout in code, hands both to the shared setup, and
 * starts a list fragment for the "mytrentino" section.
 */
package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.widget.FrameLayout;

public class TrentinoMyTrentinoActivity extends TrentinoFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FrameLayout layout = new FrameLayout(getApplicationContext());
        FrameLayout sublayout = new FrameLayout(getApplicationContext());
		
        layout.addView(sublayout);
        
        standardInitialization(layout, sublayout);
        startFirstFragment(new TrentinoListFragment(getApplicationContext(), "", "mytrentino", true, "", ""));
    }
}
