/*
 * Collects the criteria of one hotel search: chosen places, types, clubs and facilities, price
 * range, stay dates, guest counts and meal choice.
 */
package android.trentino.marketing.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchHotels {

	/**
	 * Lists start empty and categories has five slots, so callers can fill them at once; strings,
	 * dates and mealCode stay null.
	 */
	public SearchHotels() {
		place = new ArrayList<SearchPair>();
		types = new ArrayList<SearchPair>();
		clubs = new ArrayList<SearchPair>();
		facilities = new ArrayList<SearchPair>();
		categories = new boolean[5];
	}

	public String searchType;
	public List<SearchPair> place;
	public List<SearchPair> types;
	public List<SearchPair> clubs;
	public List<SearchPair> facilities;
	public String minPrice;
	public String maxPrice;
	public boolean[] categories;
	public String children;
	public String accomodationType;
	public Date checkin;
	public Date checkout;
	public String getPrice;
	public int adultsNumber;
	public int childrenNumber;
	public SearchPair mealCode;
}
