package android.trentino.marketing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.trentino.marketing.home.fragment.TrentinoRegionsFragment;
import android.trentino.marketing.objects.SearchPair;
import android.view.View;

import it.sybevia.android.it.R;

import java.io.Serializable;
import java.util.List;

/**
 * Dialog-themed picker that hosts a regions fragment and keeps a list of SearchPair items, taken
 * from the EXTRA_ITEMS extra or from saved state. The hosted code edits the list through the add,
 * remove and lookup methods, all matching on guid. Done returns the list under RESULT_ITEMS with
 * RESULT_OK, and close returns RESULT_CANCELED. Both finish with a slide-down exit.
 */
public class TrentinoPopupPlacesActivity extends FragmentActivity {

	public static final String EXTRA_ITEMS = "in_items";
	public static final String RESULT_ITEMS = "out_items";
	
	private List<SearchPair> items;
	
	public void addItem(SearchPair item){
		// Holds at most six items; later additions are silently ignored.
		if( items.size() < 6 )
			items.add(item);
	}
	
	public boolean containsItem(String guid){
		for( int i=0; i<items.size(); i++ ){
			if( items.get(i).guid.equals(guid) )
				return true;
		}
		return false;
	}
	
	public SearchPair removeItem(String guid){
		SearchPair result = null;
		for( int i=0; i<items.size(); i++ ){
			// Only the first item with a matching guid is removed. The method returns null when
			// none matches.
			if( items.get(i).guid.equals(guid) ){
				result = items.get(i); 
				break;
			}
		}
		if( result != null )
			items.remove(result);
		return result;
	}
	
	public List<SearchPair> getItems(){
		return items;
	}
	
	public String[] getItemGuids(){
		String[] guids = new String[items.size()];
		for( int i=0; i<guids.length; i++ ){
			guids[i] = items.get(i).guid;
		}
		return guids;
	}
	
	public void clearItems(){
		items.clear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is built with it.
		setTheme(R.style.SplashDialog_Theme);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.trentino_popup_activity);
		
		// Without the EXTRA_ITEMS extra this is null, and every item method throws. A recreated
		// activity takes back the list as it was edited.
		items = (List<SearchPair>) (savedInstanceState != null ? savedInstanceState.getSerializable(EXTRA_ITEMS)
				: this.getIntent().getSerializableExtra(EXTRA_ITEMS));
		
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			// Add the fragment on initial activity setup
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_placeholder, new TrentinoRegionsFragment());
			ft.commit();
		}
		
		this.findViewById(R.id.popup_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndClose();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_ITEMS, (Serializable) items);
	}
	
	@Override
    public void finish() {
        super.finish();
        // Override transitions: we don't want the normal window animation in addition to our custom one
        overridePendingTransition(R.animator.hold, R.animator.slide_out_down);
    }
	
	public void saveAndClose(){
		Intent i = new Intent();
		i.putExtra(RESULT_ITEMS, (Serializable)getItems());
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void close(){
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
