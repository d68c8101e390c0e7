/*
 * Lets the user pick a number of adults, a number of children and one age per child, and reports
 * each change through OnPersonsSelectedListener, with the ages joined into one comma-separated
 * string. onCreateView builds two counter rows from the same row layout, then calls
 * updateChildrenAges to build one age row per child. Tapping an age row pushes a
 * PopupWheelFragment with the range 0 to 18. That wheel's scroll-finished callback writes the
 * chosen value back into the list and the row. The counts and the age string go through the saved
 * Bundle, and the done button and the back key pop the fragment back stack.
 */
package android.trentino.marketing.home.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.trentino.marketing.activity.TrentinoFragmentActivity;
import android.trentino.marketing.adapter.NumbersPopupWheelAdapter;
import android.trentino.marketing.utils.Utils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class PopupPersonsFragment extends Fragment implements TrentinoBackableFragment {

	private int 	 adults;
	private int 	 children;
	/**
	 * One string per child, in child order; updateChildrenAges pads or trims it so its size equals
	 * children.
	 */
	private List<String> ages;
	
	private TextView 	mAdults;
	private TextView 	mChildren;
	private ViewGroup  	mAgesLayout;
	/**
	 * The age row tapped last; the wheel callback reads its tag to find which list entry to
	 * overwrite.
	 */
	private View 		mCurrentAge = null;
	
	private int layoutID;
	private String title;
	/**
	 * Set when the wheel popup is pushed and cleared in onBackPressed; isRequestingBackManagement
	 * reports it.
	 */
	private boolean isWaitingForBack = false;
	
	private OnPersonsSelectedListener listener;
	
	public PopupPersonsFragment() {}
	
	/**
	 * The ages argument is the comma form, e.g. "4,10" becomes ["4","10"].
	 */
	public PopupPersonsFragment(int layoutID, String title, int adults, int children, String ages) {
		super();
		this.layoutID = layoutID;
		this.title = title;
		this.adults  = adults;
		this.children = children;
		this.ages = getChildrenAges(ages);
	}
	
	public void setOnPersonsSelectedListener(OnPersonsSelectedListener l) {
		this.listener = l;
	}

	/**
	 * StringTokenizer returns no empty tokens, so "4,,10" yields two entries; null or "" yields an
	 * empty list rather than null, which the rest of the class relies on.
	 */
	private List<String> getChildrenAges(String s) {
		List<String> l = new ArrayList<String>();
		if(s!=null && !s.equals("")) {
			StringTokenizer st = new StringTokenizer(s, ",");
			while(st.hasMoreTokens()) {
				l.add(st.nextToken());
			}
		}
		return l;
	}
	
	/**
	 * Inverse of getChildrenAges: ["4","10"] gives "4,10" with no trailing comma, and an empty
	 * list gives "".
	 */
	private String getStringChildrenAges(List<String> ages) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ages.size(); i++) {
			sb.append(ages.get(i));
			if(i<ages.size()-1) sb.append(',');
		}
		return sb.toString();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.snb_people_fragent, container, false);
		
		// After recreation the no-argument constructor leaves every field at its default, so the
		// saved values replace them here.
		if (savedInstanceState != null) {
			layoutID = savedInstanceState.getInt("layoutID");
			title    = savedInstanceState.getString("title");
			adults   = savedInstanceState.getInt("adults");
			children = savedInstanceState.getInt("children");
			ages     = getChildrenAges(savedInstanceState.getString("ages"));
		}
		
		((TextView) v.findViewById(R.id.popup_title)).setText(title);

		v.findViewById(R.id.popup_done_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The listener is told before the back stack is popped.
				if(listener!=null) listener.onClosePopup();
				finish();
			}
		});

		//Adults
		View adultsRow = v.findViewById(R.id.adults_row);

		ImageView mAdultsImage = (ImageView) adultsRow.findViewById(R.id.snb_people_icon);
		mAdultsImage.setImageResource(R.drawable.ic_adults);

		TextView mAdultsLabel = (TextView) adultsRow.findViewById(R.id.snb_people_title);
		mAdultsLabel.setText(Utils.capitalizeFirstLetter(getString(R.string.adulti)));

		mAdults = (TextView) adultsRow.findViewById(R.id.snb_people_count);
		mAdults.setText(""+adults);

		adultsRow.findViewById(R.id.snb_people_remove).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The count stops at zero: a tap at 0 computes -1 and changes nothing, so no event
				// fires.
				int value = adults-1;
				if(value>=0) {
					adults = value;
					mAdults.setText(""+adults);
					onPersonsChanged();
				}
			}
		});

		adultsRow.findViewById(R.id.snb_people_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// No upper limit is applied to adults.
				int value = adults+1;
				adults = value;
				mAdults.setText(""+adults);
				onPersonsChanged();
			}
		});

		//Children
		View childrenRow = v.findViewById(R.id.children_row);

		ImageView mChildrenImage = (ImageView) childrenRow.findViewById(R.id.snb_people_icon);
		mChildrenImage.setImageResource(R.drawable.ic_children);

		TextView mChildrenLabel = (TextView) childrenRow.findViewById(R.id.snb_people_title);
		mChildrenLabel.setText(Utils.capitalizeFirstLetter(getString(R.string.bambini)));

		mChildren = (TextView) childrenRow.findViewById(R.id.snb_people_count);
		mChildren.setText(""+children);

		childrenRow.findViewById(R.id.snb_people_remove).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int value = children-1;
				if(value>=0) {
					children = value;
					mChildren.setText(""+children);
					// updateChildrenAges rebuilds the rows, trims the list and notifies the
					// listener itself.
					updateChildrenAges();
				}
			}
		});

		childrenRow.findViewById(R.id.snb_people_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int value = children+1;
				children = value;
				mChildren.setText(""+children);
				updateChildrenAges();
			}
		});

		//Children Ages
		mAgesLayout = (ViewGroup) v.findViewById(R.id.snb_people_children_layout);
		// The first build also calls onPersonsChanged, so the listener receives the starting
		// values once.
		updateChildrenAges();
		
		return v;
	}
	
	/**
	 * Rows are rebuilt from scratch on every call; each row's tag holds its child index. Example:
	 * children 3 with ages ["4"] pads to ["4","9","9"]; dropping to 1 child trims back to ["4"].
	 */
	private void updateChildrenAges() {
		mAgesLayout.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		for (int i=0; i<children; i++) {
			// The list only grows here and i rises by one each pass, so i equals size exactly when
			// an entry is missing, and "9" fills it.
			if(i==ages.size()) ages.add("9");
			String age = ages.get(i);
			View v = inflater.inflate(R.layout.snb_child_row, null, false);
			v.setTag(i);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					mCurrentAge = v;
					// This position only chooses the wheel's starting value; the callback below
					// reads the tag again when scrolling ends.
					int position = (Integer) mCurrentAge.getTag();
					showPopupWheelFragment(new OnWheelScrollListener() {
						
						@Override
						public void onScrollingStarted(WheelView wheel) {
							
						}
						
						@Override
						public void onScrollingFinished(WheelView wheel) {
							// Stores the wheel's current item index as the age string, then
							// reports the new state.
							int position = (Integer) mCurrentAge.getTag();
							setAge((TextView) mCurrentAge.findViewById(R.id.snb_people_count), ""+wheel.getCurrentItem(), position);
							onPersonsChanged();
						}
					}, getString(R.string.eta_bambino), 0, 18, 1, ages.get(position));

				}
			});
			TextView mChildTitle = (TextView) v.findViewById(R.id.snb_people_title);
			mChildTitle.setText(Utils.capitalizeFirstLetter(getString(R.string.bambino)));
			TextView mChildAge = (TextView) v.findViewById(R.id.snb_people_count);
			// setAge also writes the age into the list, which is a no-op for existing entries.
			setAge(mChildAge, age, i);
			mAgesLayout.addView(v);
		}
		// drop ages beyond the current number of children
		for (int i = ages.size() - 1; i >= children; i--) ages.remove(i);
		onPersonsChanged();
	}
	
	/**
	 * position must be below ages.size(), or set throws; a null or empty age clears the text,
	 * otherwise e.g. "7" shows "7" plus the anni string.
	 */
	private void setAge(TextView v, String age, int position) {
		ages.set(position, age);
		if(age==null || age.equals(""))
			v.setText("");
		else 
			v.setText(age+" "+getString(R.string.anni));
	}

	/**
	 * The adapter covers fMin to fMax with step fOff, and fDef picks the first item through
	 * getItemIndex. The listener is attached before commit, so the wheel gets it when its view is
	 * created.
	 */
	private void showPopupWheelFragment(OnWheelScrollListener listener, String fLabel, int fMin, int fMax, int fOff, String fDef) {
		
		PopupWheelFragment popupWheelFragment = new PopupWheelFragment(fLabel);

		NumbersPopupWheelAdapter numbersAdapter = new NumbersPopupWheelAdapter(getActivity(), fMin, fMax, fOff);
		popupWheelFragment.setAdapter(numbersAdapter);
		popupWheelFragment.setCurrentItem(numbersAdapter.getItemIndex(fDef));
		popupWheelFragment.setOnItemSelectedListener(listener);

		// This local shadows the field: the popup goes into the activity's container, not this
		// fragment's layoutID.
		int layoutID = ((TrentinoFragmentActivity)getActivity()).getLayoutID();
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		ft.setCustomAnimations(R.animator.slide_in_down, R.animator.hold, R.animator.hold, R.animator.slide_out_down);
		// add keeps this fragment underneath, and addToBackStack lets popBackStack remove just the
		// wheel.
		ft.add(layoutID, popupWheelFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		
		isWaitingForBack = true;

		ft.commit();

	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance, with its listener and list, is kept across configuration changes.
		setRetainInstance(true);
	}

	
	@Override
    public void onSaveInstanceState(Bundle icicle) {
		// Keys must match the ones read back in onCreateView.
		icicle.putInt("layoutID", layoutID);
		icicle.putString("title", title);
		icicle.putInt("adults", adults);
		icicle.putInt("children", children);
		icicle.putString("ages", getStringChildrenAges(ages));
    }
	
	private void onPersonsChanged() {
		if(listener!=null) listener.onPersonsSelectedListener(adults, children, getStringChildrenAges(ages));
	}
	
	private void finish() {
		// Pops whichever entry is on top of the back stack.
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	public interface OnPersonsSelectedListener {
		public void onPersonsSelectedListener(int adults, int children, String ages);
		public void onClosePopup();
	}
	
	@Override
	public boolean isRequestingBackManagement() {
		return isWaitingForBack;
	}


	@Override
	public boolean onBackPressed() {
		// Always consumes the back key; it pops the top entry, normally the wheel popup, and
		// clears the flag.
		getActivity().getSupportFragmentManager().popBackStack();
		isWaitingForBack = false;
		return true;
	}

}
