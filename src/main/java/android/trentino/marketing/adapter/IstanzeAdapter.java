/*
 * Builds a list of guide apps read from the Istanze.json asset, sorted by distance from the
 * position stored in shared preferences, and shows them under a fixed header row. The constructor
 * parses the asset with Gson, computes each entry's distance once, and sorts. getView then renders
 * row 0 as the header and every later row from the list shifted by one. Each row's button opens
 * the guide if its package is installed, and otherwise sends the user to its store page.
 */
package android.trentino.marketing.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.flurry.TrentinoAndroidFlurry;
import android.trentino.marketing.objects.Istanze;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.sybevia.android.it.R;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class IstanzeAdapter extends BaseAdapter {

	private ArrayList <Istanze> instance;
	private Context context;
	/**
	 * Set false when both stored coordinates parse to 0, which is also what the "0" defaults give
	 * when none are saved; rows then leave the subtitle empty.
	 */
	private boolean isLatLongValid = true;

	public IstanzeAdapter(Context context){	
		this.context = context;
		try{
			SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
			String lat = settings.getString("lat", "0");
			String lon = settings.getString("lon", "0");
			
			//Verifico che il punto GPS ci sia e sia valido.
			try{
				double dlat = Double.parseDouble(lat);
				double dlon = Double.parseDouble(lon);
				
				if(dlat==0 && dlon == 0 )
					isLatLongValid=false;
				
			}catch(Exception e){
			}

			//Recupero le card delle istanze.
			Gson parser = new Gson();
			InputStreamReader in = new InputStreamReader(context.getAssets().open("Istanze.json"));
			Istanze[] istanze = parser.fromJson(in, Istanze[].class);
			in.close();
			instance = new ArrayList<Istanze>();
			for(int i = 0;i<istanze.length; i++){
				//Calcolo la distanza.
				Istanze inst = istanze[i];
				float result[] = new float[3];
				// distanceBetween writes the distance in meters into result[0]; the other slots
				// hold bearings and are not used.
				Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon), Double.parseDouble(inst.lat), Double.parseDouble(inst.lon), result);
				inst.distance_meters = result[0];
				instance.add(istanze[i]);
			}

			//Ordine la lista per distanze
			Collections.sort(instance, new Comparator<Istanze>(){
				public int compare(Istanze lhs, Istanze rhs) {	
					if(lhs.distance_meters<rhs.distance_meters)
						return -1;
					else
						return 1;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	public int getCount() {
		// One extra row for the header at position 0.
		return instance.size()+1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(position == 0){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.download_istanze_first_row, null);
			TextView titolo = (TextView) row.findViewById(R.id.download_istanze_first_row_title);
			titolo.setText(Html.fromHtml("<b>SybeVia</b><br />"+"TOURIST GUIDE"));
			
			TextView sottotitolo = (TextView) row.findViewById(R.id.download_istanze_first_row_subtitle);
			sottotitolo.setText(Html.fromHtml(context.getString(R.string.istance_list_title)));

			return row;
		}

		// Shift past the header so that list position 1 reads instance index 0.
		position--;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.download_istanze_row, null);
		final Wrapper wrapper = new Wrapper(row);
		row.setTag(wrapper);

		wrapper.getTitle().setText(this.instance.get(position).android_app_name);
		
		//Se le coordinate non sono valide non pubblicizziamo la distanza.
		if(!isLatLongValid)
			wrapper.getSottoTitolo().setText("");
		else {
			// Meters to kilometers, formatted with one decimal and a grouping separator: 12345 m
			// gives 12.3 and 1234567 m gives 1,234.6 in an English locale.
			double distance = this.instance.get(position).distance_meters / 1000;
			String dist = String.format("%1$,.1f", distance); 
			wrapper.getSottoTitolo().setText( this.instance.get(position).loc+"\n"+dist+" Km"  );
		}

		try{
			// With a null type, getIdentifier needs a fully qualified name of the form
			// package:drawable/name in android_icon_filename, and it returns 0 when nothing
			// matches.
			int imageResource = context.getResources().getIdentifier(this.instance.get(position).android_icon_filename, null, context.getPackageName());
			wrapper.getImage().setImageResource(imageResource);
		}catch (Exception e){
			e.printStackTrace();
		}


		try{			
			final String appName = this.instance.get(position).android_package_name;			

			PackageManager packageManager = context.getPackageManager(); 
			boolean installed = false;
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which is the usual way this check ends false.
			try { 
				if (packageManager.getPackageInfo(appName, 0) == null)
					installed = false;
				else
					installed = true;
			}catch (PackageManager.NameNotFoundException e) { 
				installed = false; 
			}

			// The label reflects install state only as of when the row is bound.
			if(installed){				
				wrapper.getButton().setText(context.getString(R.string.istanze_apri));
			}else{
				wrapper.getButton().setText(context.getString(R.string.istanze_scarica));
			}

						
			wrapper.getButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
									
					// Install state is checked again at click time, so a guide installed or
					// removed after the row was drawn gets the right action.
					PackageManager packageManager = context.getPackageManager(); 
					boolean installed = false;
					try { 
						PackageInfo info = packageManager.getPackageInfo(appName, 0);
						if (info == null)
							installed = false;
						else
							installed = true;
						
					}catch (PackageManager.NameNotFoundException e) { 
						installed = false; 
					}
					
					if(installed){
						
						Map<String,String> params = new HashMap<String,String>();
			    		params.put("appName",appName);
			    		TrentinoAndroidFlurry.logEventWithParameter(context, "Open Guide", params);
						
						// getLaunchIntentForPackage gives the package's launcher activity, and the
						// action is then set to MAIN explicitly.
						Intent appStartIntent = packageManager.getLaunchIntentForPackage(appName);
						appStartIntent.setAction(Intent.ACTION_MAIN);
						context.startActivity(appStartIntent);
					}else{
						try {
							Map<String,String> params = new HashMap<String,String>();
				    		params.put("appName",appName);
				    		TrentinoAndroidFlurry.logEventWithParameter(context, "Download Guide", params);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName));
							// The flag lets the activity start from any Context, not only from an
							// Activity.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						} catch (ActivityNotFoundException anfe) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appName));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(i);
						}
					}
				}
			});
		}catch(Exception e){}

		return row;
	}

	/**
	 * Caches each child view on first lookup. getView builds a new row and wrapper on every call,
	 * so the cache serves only that call.
	 */
	private class Wrapper{

		private View base;

		private ImageView icona;
		private TextView titolo, sottotitolo;
		private Button bottone;

		public Wrapper(View base) {
			this.base = base;
		}

		public TextView getTitle(){
			if(this.titolo == null)
				this.titolo = (TextView)this.base.findViewById(R.id.download_istanze_row_title);

			return this.titolo;
		}

		public TextView getSottoTitolo(){
			if(this.sottotitolo == null)
				this.sottotitolo = (TextView)this.base.findViewById(R.id.download_istanze_row_subtitle);

			return this.sottotitolo;
		}

		public Button getButton(){
			if(this.bottone == null)
				this.bottone = (Button)this.base.findViewById(R.id.download_istanze_row_button);

			return this.bottone;
		}

		public ImageView getImage() {
			if (icona == null)
				icona = (ImageView) base.findViewById(R.id.download_istanze_row_image);

			return(icona);
		}
	}
}
