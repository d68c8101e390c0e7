/*
 * Shows a titled WheelView popup whose adapter, scroll listener and preselected index can be set
 * before or after its view exists. Each setter stores the value in a field and also applies it at
 * once if the wheel is already there; onCreateView applies the stored values when it builds the
 * wheel. The done button pops the back stack.
 */
package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sybevia.android.it.R;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.WheelViewAdapter;

public class PopupWheelFragment extends Fragment implements PopupFragment<WheelViewAdapter, OnWheelScrollListener> {

	private WheelView mWheel;
	private WheelViewAdapter mAdapter;
	private OnWheelScrollListener mListener;
	/**
	 * -1 means no index was chosen, so onCreateView leaves the wheel's own default.
	 */
	private int current = -1;

	private String title;

	public PopupWheelFragment() {}
	
	public PopupWheelFragment(String title) {
		this.title = title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.popupwheelfragment, container, false);
		
		if (savedInstanceState != null) {
			title    = savedInstanceState.getString("title");
		}
		
		((TextView) v.findViewById(R.id.popup_title)).setText(title);

		v.findViewById(R.id.popup_done_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWheel = (WheelView)v.findViewById(R.id.popup_wheel);
		// Three rows of the wheel are visible at a time.
		mWheel.setVisibleItems(3);

		if (mWheel != null)	mWheel.addScrollingListener(mListener);
		if (mWheel != null) mWheel.setViewAdapter(mAdapter);
		if (current != -1) mWheel.setCurrentItem(current);

		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void setOnItemSelectedListener(OnWheelScrollListener listener) {
		// Detaching the old listener first keeps at most one listener from this class on the
		// wheel.
		if (mWheel != null) mWheel.removeScrollingListener(mListener);
		mListener = listener;
		if (mWheel != null)	mWheel.addScrollingListener(mListener);
	}

	@Override
	public void setAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		if (mWheel != null) mWheel.setViewAdapter(mAdapter);
	}

	@Override
	public WheelViewAdapter getAdapter() {
		return mAdapter;
	}

	public void setCurrentItem(int index) {
		current = index;
		if (mWheel != null) mWheel.setCurrentItem(index);
	}
	
	@Override
    public void onSaveInstanceState(Bundle icicle) {
		// Only the title goes into the Bundle; adapter, listener and current index are not saved
		// there.
		icicle.putString("title", title);
    }

	private void finish() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

}
