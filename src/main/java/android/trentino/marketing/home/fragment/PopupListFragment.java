/*
 * Shows a list popup whose adapter, click listener, divider and selected position may be set
 * before or after its view is created. Each setter stores the value and pushes it to the ListView
 * when one exists, and onCreateView applies every stored value to the newly inflated list. The
 * fragment is retained across configuration changes.
 */
package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.sybevia.android.it.R;

public class PopupListFragment extends Fragment implements PopupFragment<ListAdapter, OnItemClickListener> {

	private ListAdapter mAdapter;
	private OnItemClickListener mListener;
	protected ListView mListView;
	private int current = -1;
	/**
	 * -1 means no custom divider, which keeps whatever the layout defines.
	 */
	private int mDivider = -1;
	private int mDividerHeight = 0;
	
	public PopupListFragment() {
		super();
	}
	
	/**
	 * The listener is only stored here, since no ListView exists yet; onCreateView attaches it.
	 */
	public PopupListFragment(OnItemClickListener listener){
		super();
		setOnItemSelectedListener(listener);
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemClickListener listener) {
		mListener = listener;
		if (mListView !=null) {
			mListView.setOnItemClickListener(mListener);
		}
	}
	
	public void setDivider(int resID, int height) {
		mDivider = resID;
		mDividerHeight = height;
		if (mListView !=null) {
			mListView.setDivider(getResources().getDrawable(resID));
			mListView.setDividerHeight(mDividerHeight);
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mListView != null) {
			mListView.setAdapter(mAdapter);
		}
	}
	
	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.popuplistfragment, container, false);

		mListView = (ListView) v.findViewById(R.id.popup_list);
		if (mListView != null) 
			mListView.setOnItemClickListener(mListener);
		if (mAdapter != null) 
			mListView.setAdapter(mAdapter);
		if (mDivider != -1) {
			mListView.setDivider(getResources().getDrawable(mDivider));
			mListView.setDividerHeight(mDividerHeight);
		}
		// Selection is applied only within the adapter's range: with 2 items a stored position of
		// 3 is ignored, so it counts only if the adapter was set first.
		if (current >= 0 && current < mListView.getCount())
			mListView.setSelection(current);
		
		return v;
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//keep this fragment on configuration changes
		setRetainInstance(true);
	}
	
	/**
	 * The position is always stored, but it is applied now only within the current item count;
	 * otherwise it waits for onCreateView.
	 */
	public void setCurrentItem(int position) {
		current = position;
		if ((mListView != null) && (position >= 0) && (position < mListView.getCount()))
			mListView.setSelection(position);
	}

}
