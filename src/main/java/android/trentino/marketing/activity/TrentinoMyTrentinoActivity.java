package android.trentino.marketing.activity;

import android.os.Bundle;
import android.trentino.marketing.home.fragment.TrentinoListFragment;
import android.widget.FrameLayout;

public class TrentinoMyTrentinoActivity extends TrentinoFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // An empty nested FrameLayout pair serves as the container for standardInitialization; the
        // "mytrentino" list is the first fragment.
        FrameLayout ll = new FrameLayout(getApplicationContext());
        FrameLayout rl = new FrameLayout(getApplicationContext());
		
        ll.addView(rl);
        
        standardInitialization(ll, rl);
        startFirstFragment(new TrentinoListFragment(getApplicationContext(), "", "mytrentino", true, "", ""));
    }
}
