/*
 * Lists the towns of one area for TrentinoPopupPlacesActivity, whose item set holds the chosen
 * guids. The header splits the area name into two colours at colorPosition. The list shows an
 * "whole area" entry first, then the towns loaded through DBManager. Picking the first entry
 * replaces the selection with the area and closes. Picking a town drops the area guid and toggles
 * that town. The area item goes through the saved Bundle as a Serializable.
 */
package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.activity.TrentinoPopupPlacesActivity;
import android.trentino.marketing.adapter.TownsPopupListAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Lookup;
import android.trentino.marketing.objects.PopupListItem;
import android.trentino.marketing.objects.SearchPair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.ArrayList;

public class TrentinoCitiesFragment extends Fragment  {
	
	private ListView mTownsList;
	private TownsPopupListAdapter mTownsAdapter;
	
	private PopupListItem item;
	
	public TrentinoPopupPlacesActivity getPopupActivity() {
		return (TrentinoPopupPlacesActivity) getActivity();
	}
	
	public TrentinoCitiesFragment() {}
	
	public TrentinoCitiesFragment(PopupListItem item) {
		this.item = item;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.cities_list_fragment, container, false);

		if(savedInstanceState!=null) {
			item = (PopupListItem) savedInstanceState.getSerializable("item");
		}
		
		TextView region = (TextView) v.findViewById(R.id.cities_region);

		try{
			// colorPosition counts from 1: a name "AbcDef" with "4" gives "Abc" in black and "Def"
			// in green. A non-number or out-of-range value throws, and the plain name is shown
			// instead.
			int colorPos = Integer.parseInt(item.colorPosition);

			String firstPart = item.name.substring(0, colorPos - 1);
			String secondPart= item.name.substring(colorPos - 1, item.name.length());
			String html = "<font color='#000000'>"+firstPart+"</font><font color='#96b82e'>"+secondPart+"</font>";
			region.setText(Html.fromHtml(html));
		}catch(Exception e){
			region.setText(item.name);
		}

		mTownsList = (ListView) v.findViewById(R.id.cities_listview);

		// getTowns returns null if DBManager fails or no lookups come back.
		mTownsAdapter = new TownsPopupListAdapter(getActivity(), getTowns(item.guid), getPopupActivity().getItemGuids());
		mTownsList.setAdapter(mTownsAdapter);
		
		mTownsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the whole-area entry that getTowns puts first.
				if(position==0) {
					getPopupActivity().clearItems();
					getPopupActivity().addItem(new SearchPair(item.guid, item.name));
					getPopupActivity().saveAndClose();
				}
				else {
					// Removing the area guid keeps the area and single towns from being selected
					// together.
					getPopupActivity().removeItem(item.guid);
					PopupListItem subitem = (PopupListItem)parent.getItemAtPosition(position);
					if ( getPopupActivity().containsItem(subitem.guid) ) {
						getPopupActivity().removeItem(subitem.guid);
					}
					else {
						getPopupActivity().addItem(new SearchPair(subitem.guid, subitem.name));
					}
					// Refreshes the adapter's checks from the activity's current guid set.
					mTownsAdapter.setSelections(getPopupActivity().getItemGuids());
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putSerializable("item", item);
	}
	
	/**
	 * Lookup i is placed at index i+1 after the area entry, so 3 towns give an array of 4.
	 */
	private PopupListItem[] getTowns(String guid) {
		DBManager man;
		try {
			man = DBManager.getInstance(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// item.tag must hold a Lookup, or the cast throws.
		ArrayList<Lookup> lookups = man.getLookUpForTowns( (Lookup) item.tag);
		PopupListItem[] items = null;
		if(lookups!=null) {
			items = new PopupListItem[lookups.size()+1];
			items[0] = new PopupListItem(item.guid, getString(R.string.tutta_area));
			for (int i = 0; i < lookups.size(); i++) {
				Lookup lookup = lookups.get(i);
				items[i+1] = new PopupListItem(lookup.id, lookup.name);
			}
		}
		return items;
	}

}
