/*
 * Shows a popup with two labelled wheels, each with its own adapter, and forwards finished scrolls
 * on either to one listener. Adapters and preselected indexes can be set before or after the view
 * exists. Each setter stores the value and applies it only if the wheel is already present, and
 * onCreateView applies whatever was stored. The instance is retained across configuration changes,
 * and only the title and labels go into saved state; done pops the back stack.
 */
package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.listener.OnWheelItemSelectedListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sybevia.android.it.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.WheelViewAdapter;

public class PopupDoubleWheelFragment extends Fragment implements PopupFragment<WheelViewAdapter,OnWheelItemSelectedListener> {

	private String mTitle = "";
	private String mLabel = "";
	/**
	 * -1 means no preselection, and addCurrentItem skips it.
	 */
	private int current = -1;
	private WheelView mWheel;
	private WheelViewAdapter mAdapter;
	private OnWheelItemSelectedListener mListener;
	private String mSecondLabel = "";
	private int secondCurrent = -1;
	private WheelViewAdapter mSecondAdapter;
	private WheelView mSecondWheel;
	
	public PopupDoubleWheelFragment() {
		
	}
	
	/**
	 * Labels cross over: fLabel goes with the second wheel (min_price) and sLabel with the first
	 * (max_price).
	 */
	public PopupDoubleWheelFragment(String title, String fLabel, String sLabel) {
		this.mTitle = title;
		this.mLabel = sLabel;
		this.mSecondLabel = fLabel;
	}
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if(savedInstanceState != null) {
            mTitle = savedInstanceState.getString("mTitle");
            mLabel= savedInstanceState.getString("mLabel");
            mSecondLabel= savedInstanceState.getString("mSecondLabel");
        }
		
		View v = inflater.inflate(R.layout.popuptwowheelsfragment, container, false);
		TextView t = (TextView) v.findViewById(R.id.popup_title);
		t.setText(mTitle);
		v.findViewById(R.id.popup_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
				}
		});
		
		// The first wheel is the max_price view; its adapter and index may already be stored from
		// calls made before the view existed.
		mWheel = (WheelView) v.findViewById(R.id.max_price_wheel);
		((TextView) v.findViewById(R.id.max_price_title)).setText(mLabel);
		addAdapter(mWheel,mAdapter);
		addCurrentItem(mWheel,current);

		
		mSecondWheel = (WheelView) v.findViewById(R.id.min_price_wheel);
		((TextView) v.findViewById(R.id.min_price_title)).setText(mSecondLabel);
		addAdapter(mSecondWheel,mSecondAdapter);
		addCurrentItem(mSecondWheel,secondCurrent);

		
		addScrollingListeners();
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//keep this fragment on configuration changes
		setRetainInstance(true);
	}

	 
	private void finish() {
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void setOnItemSelectedListener(OnWheelItemSelectedListener listener) {
		mListener = listener;
		
	}
	
	@Override
	public void setAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		addAdapter(mWheel,mAdapter);
	}
	
	public void setSecondAdapter(WheelViewAdapter adapter) {
		mSecondAdapter = adapter;
		addAdapter(mSecondWheel,mSecondAdapter);
	}
	
	@Override
	public WheelViewAdapter getAdapter() {
		return mAdapter;	
	}
	
	public WheelViewAdapter getSecondAdapter() {
		return mSecondAdapter;
	}
	
	public WheelView getWheel() {
		return mWheel;
	}
	
	public WheelView getSecondWheel() {
		return mSecondWheel;
	}
	
	/**
	 * Argument order follows the constructor: setCurrentItem(0, 5) selects index 5 on the first
	 * wheel and index 0 on the second.
	 */
	public void setCurrentItem(int index1, int index2) {
		current = index2;
		addCurrentItem(mWheel,current);
		secondCurrent =index1;
		addCurrentItem(mSecondWheel,secondCurrent);

	}
	
	/**
	 * mWheel is null until onCreateView has run.
	 */
	public int getCurrentItem() {
		return mWheel.getCurrentItem();
	}
	
	public int getSecondCurrentItem() {
		return mSecondWheel.getCurrentItem();
	}
	
	/**
	 * The null check lets setters run before the view exists, and onCreateView applies the stored
	 * adapter later.
	 */
	private void addAdapter(WheelView wv, WheelViewAdapter adapter) {
		if (wv != null) {
			wv.setViewAdapter(adapter);
		}
	}
	
	private void addCurrentItem(WheelView wv, int index) {
		if (index != -1 && wv != null) {
			wv.setCurrentItem(index);
		}
	}
	
	private void addScrollingListener(WheelView wv) {
		wv.addScrollingListener(new OnWheelScrollListener() {
        	public void onScrollingStarted(WheelView wheel) {}
            
        	public void onScrollingFinished(WheelView wheel) {
				if (mListener != null)
					mListener.onItemSelected(wheel, wheel.getViewAdapter(), wheel.getCurrentItem());
				}
			});
	}

	private void addScrollingListeners() {
		if (mWheel != null) addScrollingListener(mWheel);
		if (mSecondWheel != null) addScrollingListener(mSecondWheel);
	}
	
	/**
	 * Adapters and indexes are not saved here; they survive only because the instance is retained.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("mTitle", mTitle);
		icicle.putString("mLabel", mLabel);
		icicle.putString("mSecondLabel", mSecondLabel);
	}

}
