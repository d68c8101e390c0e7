package android.trentino.marketing.utils;

import java.util.Calendar;
import java.util.Date;

public class Utils {

	/**
	 * A null argument throws NullPointerException. An empty string is returned unchanged.
	 */
	public static String capitalizeFirstLetter(String original) {
		if (original.length() == 0)
			return original;
		return original.substring(0, 1).toUpperCase() + original.substring(1);
	}
	
	/**
	 * Calculate number of days between two dates (ex 01/13/2010 - 01/03/2010 = 10 days)
	 */
	public static long daysBetween(Date from, Date to) {
		long diffDays = -1;
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(from);
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(to);		
		long diffMillis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		diffDays = Math.round(diffMillis / (1000.0f * 60.0f * 60.0f * 24.0f));
		return diffDays;
    }
	
	/**
	 * Add n days to a given date
	 */
	public static Date addDays(Date date, int nOfDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, nOfDays);
		return cal.getTime();
	}
	
	/**
	 * Subtract n days to a given date
	 */
	public static Date subtractDays(Date date, int nOfDays) {
		return addDays(date, nOfDays*-1);
	}
	
}
