/*
 * Lists one area's categories from a database cursor under a single pinned section header. It adds
 * a search row for the sleep area and up to five fixed link rows at the top level of the do area.
 * getCount decides which extra rows exist and records where they sit, so it must run before
 * getItemId and getAmazingView depend on those positions.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.utils.AmazingAdapter;
import android.trentino.marketing.utils.BuggyAndroidFixes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class ListCategoryAdapter extends AmazingAdapter {
	private String father;
	private String areaId;
	private Context context;
	private Cursor cursor;
	/**
	 * A bar drawable id from getAreaID, or 0 for an unknown area; it is both the only section and
	 * the header label image.
	 */
	private int section;
	private boolean showSearch = false;
	/**
	 * Each show* field holds the negated list position of its extra row, set by getCount. The
	 * starting value 1 can never equal -position for a position of 0 or more, so it means the row
	 * is absent.
	 */
	private int showSpecialeSci=1;
	private int showOutdoor=1;
	private int showEscursioni=1;
	private int showEscursioniFamiglie=1;
	private int showSentieroPace=1;

	public ListCategoryAdapter(Context c, Cursor cursor, String section, String father) {
		context  = c;
		this.cursor = cursor;
		this.section = getAreaID(section);
		this.father=father;
		this.areaId = section;
	}

	public int getCount() {
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		// Example: 5 cursor rows in the do area, father empty, speciale_sci and speciale_outdoor
		// both set, and a package name without grandeguerra. showSpecialeSci becomes -5,
		// showOutdoor becomes -6, and the count is 7.
		int ret=cursor.getCount();
		// The search row and the link rows never occur together, because one needs bar_sleep and
		// the others need bar_do.
		if(section ==R.drawable.bar_sleep){
			showSearch = true;
			ret++;
		}
		if(section == R.drawable.bar_do && father.equals("")
				&& !settings.getString("speciale_sci", "0").equals("0") ){
			showSpecialeSci=-1*ret;
			ret++;
		}
		if(section == R.drawable.bar_do && father.equals("")
				&& !settings.getString("speciale_outdoor", "0").equals("0") ){
			showOutdoor=-1*ret;
			ret++;
		}
		if(section == R.drawable.bar_do && father.equals("")
				&& context.getApplicationContext().getPackageName().contains("grandeguerra")){
			showEscursioni=-1*ret;
			ret++;
		}
		if(section == R.drawable.bar_do && father.equals("")
				&& context.getApplicationContext().getPackageName().contains("grandeguerra")){
			showEscursioniFamiglie=-1*ret;
			ret++;
		}
		if(section == R.drawable.bar_do && father.equals("")
				&& context.getApplicationContext().getPackageName().contains("grandeguerra")){
			showSentieroPace=-1*ret;
			ret++;
		}
		return ret;
	}

	public Object getItem(int position) {
		return cursor;
	}

	public long getItemId(int position) {
		// The search row gives -1. Positions past the cursor rows, which are the link rows, give
		// their negated position (-5 for position 5), and cursor rows give their guid column
		// parsed as a long.
		int pos = position;
		Long ret;
		if(showSearch){
			if(pos<=0)
				return -1;
			pos--;
		}
		if(pos>=cursor.getCount()){
			ret =(long)(position*-1);
		}else{
			cursor.moveToPosition(pos);
			String id = cursor.getString(cursor.getColumnIndex("guid"));
			ret=Long.valueOf(id);
		}
		return ret;
	}

	@Override
	protected void onNextPageRequested(int page) {

	}

	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {

		// Hidden headers use GONE so the row keeps no space for them.
		if (!displaySectionHeader) {
			view.findViewById(R.id.listitem_header).setVisibility(View.GONE);
		} else {
			View headerContainer = view.findViewById(R.id.listitem_header);

			// getSectionForPosition always returns the adapter's single area id, so every header
			// shows the same bar.
			final int section = getSectionForPosition(position);
			( (ImageView) headerContainer.findViewById(R.id.list_header_background) ).setImageResource( getPinnedHeaderBackground(section) );
			
			( (ImageView) headerContainer.findViewById(R.id.list_header_label) ).setImageResource(section);

			// At the top level, where father is empty, the parent text is removed; in a
			// subcategory it shows the parent's name.
			if(father.equals(""))
				((TextView) headerContainer.findViewById(R.id.list_result_section)).setVisibility(View.GONE);
			else
				((TextView) headerContainer.findViewById(R.id.list_result_section)).setText(father);
			
			BuggyAndroidFixes.fixBackgroundRepeat(headerContainer);
			headerContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {
		/***** tratto il risultato della query ******/
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view;
		int pos = position;
		if(showSearch){
			if(pos == 0){
				view = inflater.inflate(R.layout.listcategory_snb_row, parent, false);
				return view;
			}
			pos--;
		}
		//inflate the XML to a View object and apply that object to the ListView item now.
		convertView = inflater.inflate(R.layout.listcategoryitem, parent, false);
		// Compared against the unshifted position because getCount stored the link rows' positions
		// with no search offset; the two kinds of row never occur together.
		if(position*-1==showSpecialeSci){
			((TextView)convertView.findViewById(R.id.listitem_name)).setText(R.string.speciale_sci);
			((TextView)convertView.findViewById(R.id.listitem_number)).setVisibility(View.GONE);
		}else if(position*-1==showOutdoor){
			((TextView)convertView.findViewById(R.id.listitem_name)).setText(R.string.percorsi_outdoor);
			((TextView)convertView.findViewById(R.id.listitem_number)).setVisibility(View.GONE);
		}else if(position*-1==showEscursioni){
			((TextView)convertView.findViewById(R.id.listitem_name)).setText(R.string.escursioni);
			((TextView)convertView.findViewById(R.id.listitem_number)).setVisibility(View.GONE);
		}else if(position*-1==showEscursioniFamiglie){
			((TextView)convertView.findViewById(R.id.listitem_name)).setText(R.string.escursioni_famiglie);
			((TextView)convertView.findViewById(R.id.listitem_number)).setVisibility(View.GONE);
		}else if(position*-1==showSentieroPace){
			((TextView)convertView.findViewById(R.id.listitem_name)).setText(R.string.sentiero_pace);
			((TextView)convertView.findViewById(R.id.listitem_number)).setVisibility(View.GONE);
		}else{
			// pos is already shifted past any search row, so in the sleep area position 1 reads
			// cursor row 0.
			cursor.moveToPosition(pos);
			TextView content = (TextView)convertView.findViewById(R.id.listitem_name);
			content.setText(cursor.getString(cursor.getColumnIndex("nome")));
			TextView number = (TextView)convertView.findViewById(R.id.listitem_number);
			number.setText(cursor.getString(cursor.getColumnIndex("childrenNumber")));
			number.setVisibility(View.VISIBLE);
			// Leaf rows show childrenNumber unless it is 0 or not a number; non-leaf rows hide it.
			// INVISIBLE still keeps the view's space, unlike the GONE used on link rows.
			if(cursor.getInt(cursor.getColumnIndex("isALeaf"))==1){
				try {
					int numberInt = Integer.parseInt(cursor.getString(cursor.getColumnIndex("childrenNumber")));
					if(numberInt==0){
						number.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					number.setVisibility(View.INVISIBLE);
				}
			}else{
				number.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}


	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		// position and alpha are not used; the pinned header always shows this area's background
		// and label.
		header.setBackgroundResource( getPinnedHeaderBackground(section) );
		( (ImageView) header.findViewById(R.id.list_header_label) ).setImageResource( section );
		BuggyAndroidFixes.fixBackgroundRepeat(header);
	}

	@Override
	public int getPositionForSection(int section_sec) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return section;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Unlike AdapterUtils.getAreaID, this maps cosaFare to bar_do explicitly and the gallery name
	 * to bar_media instead of bar_media_text. It has no itinerari case and starts at 0.
	 */
	private int getAreaID(String sec){
		int ret=0;
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String cosaFare = settings.getString("cosaFare", "");
		String cosaVedere = settings.getString("cosaVedere", "");
		String doveMangiare = settings.getString("doveMangiare", "");
		String doveStare = settings.getString("doveStare", "");
		String trovaUnEvento = settings.getString("trovaUnEvento", "");
		String gallerymedia = settings.getString("galleryMedia", "");
		if(sec.equalsIgnoreCase(trovaUnEvento)){
			ret= R.drawable.bar_event;
		}else if(sec.equalsIgnoreCase(doveStare)){
			ret= R.drawable.bar_sleep;
		}else if(sec.equalsIgnoreCase(doveMangiare)){
			ret= R.drawable.bar_eat;
		}else if(sec.equalsIgnoreCase(cosaVedere)){
			ret= R.drawable.bar_see;
		}else if(sec.equalsIgnoreCase(cosaFare)){
			ret= R.drawable.bar_do;
		}else if(sec.equalsIgnoreCase(gallerymedia)){
			ret = R.drawable.bar_media;
		}else{
			ret=0;
		}
		return ret;
	}

	/**
	 * bar_media maps to bg_gallery here, and any other id, including 0, maps to 0.
	 */
	private int getPinnedHeaderBackground(int section) {
		return section==R.drawable.bar_event ? R.drawable.bg_event :
			section==R.drawable.bar_sleep  ? R.drawable.bg_sleep :
				section==R.drawable.bar_eat ?  R.drawable.bg_eat :
					section==R.drawable.bar_see ?  R.drawable.bg_see :
						section==R.drawable.bar_do ?  R.drawable.bg_do :
							section==R.drawable.bar_media ?  R.drawable.bg_gallery : 
								0;
	}
}
