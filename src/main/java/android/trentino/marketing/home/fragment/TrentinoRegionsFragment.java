package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.trentino.marketing.activity.TrentinoPopupPlacesActivity;
import android.trentino.marketing.adapter.RegionsPopupListAdapter;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Lookup;
import android.trentino.marketing.objects.PopupListItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import it.sybevia.android.it.R;

import java.util.ArrayList;

/**
 * First level of the place picker: row 0 stands for the whole territory and the rest are the
 * areas, each opening its towns in TrentinoCitiesFragment.
 */
public class TrentinoRegionsFragment extends Fragment {

	private ListView mRegionsList;
	private RegionsPopupListAdapter mRegionsAdapter;

	public TrentinoPopupPlacesActivity getPopupActivity() {
		return (TrentinoPopupPlacesActivity) getActivity();
	}

	public TrentinoRegionsFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.regions_fragment, container, false);

		mRegionsList = (ListView) v.findViewById(R.id.regions_listview);
		mRegionsAdapter = new RegionsPopupListAdapter(getActivity(), getRegions());
		mRegionsList.setAdapter(mRegionsAdapter);

		mRegionsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The whole territory: no place at all restricts the search.
				if (position == 0) {
					getPopupActivity().clearItems();
					getPopupActivity().saveAndClose();
				}
				else {
					PopupListItem item = mRegionsAdapter.getItem(position);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_placeholder, new TrentinoCitiesFragment(item));
					ft.addToBackStack(null);
					ft.commit();
				}
			}
		});

		return v;
	}

	/**
	 * The whole-territory entry followed by the areas. Each area carries its Lookup in tag, which
	 * TrentinoCitiesFragment queries its towns with, and its colour split in colorPosition.
	 */
	private PopupListItem[] getRegions() {
		ArrayList<Lookup> lookups = null;
		try {
			lookups = DBManager.getInstance(getActivity()).getLookUpForRegions();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lookups == null)
			lookups = new ArrayList<Lookup>();

		PopupListItem[] items = new PopupListItem[lookups.size() + 1];
		items[0] = new PopupListItem("", getString(R.string.regions_all));
		for (int i = 0; i < lookups.size(); i++) {
			Lookup lookup = lookups.get(i);
			PopupListItem item = new PopupListItem(lookup.id, lookup.name);
			item.tag = lookup;
			item.colorPosition = lookup.color;
			items[i + 1] = item;
		}
		return items;
	}

}
