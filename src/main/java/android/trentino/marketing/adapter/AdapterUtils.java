/*
 * Resolves a section name to an area bar drawable by matching it, ignoring case, against section
 * names stored in the app's shared preferences. It also turns such a bar drawable into the
 * background drawable for a pinned list header.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.trentino.marketing.fileutils.DBManager;

import it.sybevia.android.it.R;

public class AdapterUtils {
	public static int getPinnedHeaderBackground(int section) {
		// Any id outside the six listed bars maps to 0, including the 0 that getAreaID returns for
		// an unknown name.
		return section==R.drawable.bar_event ? R.drawable.bg_event :
			section==R.drawable.bar_sleep  ? R.drawable.bg_sleep :
				section==R.drawable.bar_eat ?  R.drawable.bg_eat :
					section==R.drawable.bar_see ?  R.drawable.bg_see :
						section==R.drawable.bar_do ?  R.drawable.bg_do :
							section==R.drawable.bar_media_text ?  R.drawable.bg_galleria : 
								0;
	}
	public static int getAreaID(Context context,String sec){
		// Starts at bar_do, so a match on cosaFare or itinerari, whose branches set nothing, keeps
		// that value.
		int ret=R.drawable.bar_do;
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String cosaFare = settings.getString("cosaFare", "");
		String cosaVedere = settings.getString("cosaVedere", "");
		String doveMangiare = settings.getString("doveMangiare", "");
		String doveStare = settings.getString("doveStare", "");
		String trovaUnEvento = settings.getString("trovaUnEvento", "");
		String gallerymedia = settings.getString("galleryMedia", "");
		String itiner = settings.getString("itinerari", "");
		// The checks run in this order and the first match wins, so if two stored names are equal
		// the earlier key decides.
		if(sec.equalsIgnoreCase(trovaUnEvento)){
			ret= R.drawable.bar_event;
		}else if(sec.equalsIgnoreCase(doveStare)){
			ret= R.drawable.bar_sleep;
		}else if(sec.equalsIgnoreCase(doveMangiare)){
			ret= R.drawable.bar_eat;
		}else if(sec.equalsIgnoreCase(cosaVedere)){
			ret= R.drawable.bar_see;
		}else if(sec.equalsIgnoreCase(cosaFare)){
		}else if(sec.equalsIgnoreCase(gallerymedia)){
			ret = R.drawable.bar_media_text;
		}else if(sec.equalsIgnoreCase(itiner)){
		}else{
			ret=0;
		}
		return ret;
	}


}
