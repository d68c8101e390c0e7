/*
 * Serves one weather page per city. Each page fragment receives the full array of date texts plus
 * its own city. A null Meteo leaves both arrays empty, so the pager shows no pages.
 */
package android.trentino.marketing.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.trentino.marketing.home.fragment.TrentinoMeteoPageFragment;
import android.trentino.marketing.objects.Meteo;

public class TrentinoMeteoPagerAdapter extends FragmentStatePagerAdapter {
	
	Meteo.Text[] dates;
	Meteo.City[] cities;
	
	public TrentinoMeteoPagerAdapter(FragmentManager fm, Meteo meteo) {
		super(fm);
		if(meteo != null) {
			dates = meteo.Text;
			cities = meteo.City;
		}
		else {
			dates = new Meteo.Text[0];
			cities = new Meteo.City[0];
		}
	}
	
    @Override
    public int getCount() {
        return cities.length;
    }

    @Override
    public Fragment getItem(int position) {
        // A fresh fragment is built whenever the pager asks for one; the state adapter decides
        // when that happens.
        return new TrentinoMeteoPageFragment(dates, cities[position]);
    }
    
    /**
     * The city name serves as the page tag, and getPosition maps it back to the first matching
     * index, or -1.
     */
    public String getItemTag(int position) {
    	return cities[position].name;
    }
    
    public int getPosition(String tag) {
    	for(int position=0; position<cities.length; position++)
    		if(cities[position].name.equals(tag))
    			return position;
    	
    	return -1;
    }

}
