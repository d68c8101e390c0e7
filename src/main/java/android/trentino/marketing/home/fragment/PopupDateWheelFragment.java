/*
 * Shows a popup with three wheels for day, month and year that open on a given start date, and
 * reports every finished scroll to a listener. onCreateView restores the title and start date from
 * saved state if present. It fills the month wheel with names in the locale given by the language
 * string and offers years from the current year through ten years on. It then builds the day wheel
 * with updateDays, which runs again on any month or year change so the day range matches that
 * month. getCurrentDateItem reads the three wheels back into a Date, and the done button pops the
 * back stack.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.trentino.marketing.listener.OnWheelItemSelectedListener;
import android.trentino.marketing.utils.SafeParsing;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sybevia.android.it.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class PopupDateWheelFragment extends Fragment implements PopupFragment<Void, OnWheelItemSelectedListener> {

	private WheelView year;
    private WheelView month;
    private WheelView day;
    private String title;
    private Date startDate;
    private Context context;
    private OnWheelItemSelectedListener mListener;


    public PopupDateWheelFragment() {
	}

    /**
     * Title and start date live only in fields; onSaveInstanceState writes them out and
     * onCreateView reads them back when the fragment is re-created.
     */
    public PopupDateWheelFragment(String title, Date start) {
        super();
        this.title = title;
        this.startDate = start;
    }

    /**
     * Fires once the wheel settles, not on each intermediate change, passing the wheel, its
     * adapter and the final index; nothing is sent while no listener is set.
     */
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
		addScrollingListener(day);
		addScrollingListener(month);
		addScrollingListener(year);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapters that updateDays creates later.
        context = getActivity();
        // Saved values override the constructor's; the start date travels as epoch milliseconds.
        if(savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            startDate = new Date(savedInstanceState.getLong("startDate"));
        }
        View v = inflater.inflate(R.layout.popupdatewheelfragment, container, false);
        TextView t = (TextView) v.findViewById(R.id.popup_title);
        t.setText(title);
        v.findViewById(R.id.popup_done_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
				}
        });

    	Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        
        View w = v.findViewById(R.id.popup_date_wheel);
    	month = (WheelView) w.findViewById(R.id.wheel_month);
        year = (WheelView) w.findViewById(R.id.wheel_year);
        day = (WheelView) w.findViewById(R.id.wheel_day);
        
        // month
        OnWheelChangedListener listener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);
            }
        };
        int curMonth = cal.get(Calendar.MONTH);
        // Month names come from DateFormatSymbols for the locale named by R.string.language; index
        // 0 is January, the same zero-based numbering as Calendar.MONTH.
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale(getText(R.string.language).toString()));
        String months[] = symbols.getMonths();
        month.setViewAdapter(new DateArrayAdapter(context, months, curMonth));
        month.setCurrentItem(curMonth);
        month.addChangingListener(listener);
        
        // year
        int minYear = today.get(Calendar.YEAR);
        int curYear = cal.get(Calendar.YEAR);
        year.setViewAdapter(new DateNumericAdapter(context, minYear, minYear+ 10, curYear - minYear));
        year.setCurrentItem(curYear - minYear);
        year.addChangingListener(listener);
        
        // Must follow the month and year setup, because updateDays reads their current items to
        // size the day wheel; the start day is then selected as a zero-based index.
        updateDays(year, month, day);
        day.setCurrentItem(cal.get(Calendar.DAY_OF_MONTH) - 1);
		addScrollingListeners();
		return v;
	}
	
    /**
     * Numeric adapter that colours the entry at index currentValue blue; getItem records the
     * requested index before delegating so configureTextView can compare it with currentValue.
     */
    private class DateNumericAdapter extends NumericWheelAdapter {
    	// Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            this.currentValue = current;
            setTextSize(16);
        }
        
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.SANS_SERIF);
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    
    /**
     * Turns a position back into its number by parsing the shown text, so position 0 gives 1 on
     * the day wheel and today's year on the year wheel.
     */
    public int getNumber(int position) {
    	return SafeParsing.safeParseInt(getItemText(position).toString());
    	
    }
    
    
}
    
    /**
     * Same highlighting as DateNumericAdapter, for the month names.
     */
    private class DateArrayAdapter extends ArrayWheelAdapter<String> {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        
        public DateArrayAdapter(Context context, String[] items, int current) {
            super(context, items);
            this.currentValue = current;
            setTextSize(16);
        }
        
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
            view.setTypeface(Typeface.SANS_SERIF);
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }
    
    /**
     * Updates day wheel. Sets max days according to selected month and year
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
    	
    	int minDay =1;
    	
    	Calendar start = Calendar.getInstance();
    	start.setTime(startDate);

    	Calendar calendar = Calendar.getInstance();
        // avoid rolling into the next month when today's day exceeds the selected month's length
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
    	// The year wheel starts at today's year, so its index is added as an offset to the current
    	// year.
    	calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        
        
        // getActualMaximum yields 28 to 31; month index 1 in a leap year gives 29.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The highlight stays on the start date's day, not on the day currently selected.
        day.setViewAdapter(new DateNumericAdapter(context, minDay, maxDays, start.get(Calendar.DAY_OF_MONTH)-1));
        // Clamps to the month's length: start day 31 with April selected gives min(30, 31) - 1 =
        // 29, the 30th.
        int curDay = Math.min(maxDays, start.get(Calendar.DAY_OF_MONTH)) -1 ;
        day.setCurrentItem(curDay, true);
    }

	private void finish() {
		getActivity().getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void setOnItemSelectedListener(OnWheelItemSelectedListener listener) {
		mListener = listener;
		
	}

	@Override
	//nothing to do here 
	public void setAdapter(Void adapter) {
			
	}

	@Override
	public Void getAdapter() {
		return null;
	}
	
	/**
	 * Needs the wheels from onCreateView. Day and year are parsed from the adapter text, while the
	 * month index goes straight to Calendar, whose months are also zero-based.
	 */
	public Date getCurrentDateItem() {
		
		int the_day = ((DateNumericAdapter)day.getViewAdapter()).getNumber(day.getCurrentItem());
		int the_month = month.getCurrentItem();
		int the_year = ((DateNumericAdapter)year.getViewAdapter()).getNumber(year.getCurrentItem());
		Calendar cal = Calendar.getInstance();
		cal.set(the_year, the_month, the_day, 0, 0, 0);
		
		return cal.getTime();
			
	}
	
	/**
	 * Wheel positions are not saved, so after re-creation the wheels show the start date again.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		icicle.putString("title", title);
		icicle.putLong("startDate", startDate.getTime());
	}
}
