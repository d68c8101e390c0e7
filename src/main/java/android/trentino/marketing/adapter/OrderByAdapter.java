/*
 * Lists sort options for a result list, each row showing a title and an icon taken from two
 * parallel arrays chosen in the constructor by area ID. getItem maps a row's title resource to a
 * numeric sort code, and getView marks as selected the row whose code equals sortType; setSortType
 * changes that code and redraws. The option set depends on whether area_id matches the "doveStare"
 * or "trovaUnEvento" preference or equals "hotelNoPrice", and otherwise on whether the list is for
 * itineraries.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.trentino.marketing.fileutils.DBManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class OrderByAdapter extends ArrayAdapter<Integer> {

	private int[] images;
	private int[] titles;
	/**
	 * Sort code of the highlighted row, compared against getItem's codes; it starts as the
	 * caller's default.
	 */
	private int sortType = -1;
	private Context context;
	private boolean isItinerari;
	
	public OrderByAdapter(Context context, String area_id, int defSortType, boolean isItinerari) {
		super(context, R.layout.orderby_row);
		this.context = context;
		this.isItinerari = isItinerari;
		// getTitle and getImage follow the same branch rules, so their indexes line up.
		titles = getTitle(area_id);
		images = getImage(area_id);
		sortType = defSortType;
	}

	public void setSortType(int type) {
		sortType = type;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// The count follows titles; images has the same length in every branch.
		return titles.length;
	}

	@Override
	public Integer getItem(int position) {
		if(titles != null){
			// Codes depend on the title, not on the row index, so a sort keeps the same code
			// across option sets. The event end date and rating titles both map to 3, and an
			// unmatched title falls through to 0.
			int t = titles[position];
			if(t==R.string.orderby_vicino)
				return 0;
			else if(t==R.string.orderby_az)
				return 1;
			else if(t==R.string.orderby_za)
				return 2;
			else if(t==R.string.orderby_data_fine_evento || t == R.string.orderby_votato)
				return 3;
			else if(t==R.string.orderby_prezzo_alto)
				return 4;
			else if(t==R.string.orderby_prezzo_basso)
				return 5;
			else if(t==R.string.orderby_categoria_alto)
				return 6;
			else if(t==R.string.orderby_categoria_basso)
				return 7;
			else if(t==R.string.season_estate){
				return 8;
			}
			else if(t==R.string.season_inverno){
				return 9;
			}
			else if(t==R.string.season_entrambe){
				return 10;
			}
			}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper;
		View row = convertView;
		// Rows are recycled through the tag set here.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.orderby_row, null);
			wrapper = new ViewWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (ViewWrapper)row.getTag();
		}
		// For example, with "hotelNoPrice" row 4 is the category-high title, code 6, so it is
		// selected when sortType is 6. Selection is set both ways, so a reused row drops an old
		// highlight.
		int sort = getItem(position);
        if (sort == sortType)
        	wrapper.getContainer().setSelected(true);
        else
        	wrapper.getContainer().setSelected(false);
		wrapper.getTitle().setText(titles[position]);
		wrapper.getImage().setImageResource(images[position]);
		return row;
	}

	protected static class ViewWrapper {
		private View base;
		private View container;
		private ImageView img;
		private TextView lbl;

		public ViewWrapper(View base) {
			this.base = base;
		}

		public View getContainer() {
			if (container == null)
				container = base.findViewById(R.id.orderby_row_container);
			return container;
		}

		public ImageView getImage() {
			if (img == null)
				img = (ImageView)base.findViewById(R.id.orderby_thumb);
			return img;
		}

		public TextView getTitle() {
			if (lbl == null)
				lbl = (TextView)base.findViewById(R.id.orderby_title);
			return lbl;
		}
	}
	
	private int[] getTitle(String sec){
		int[] ret;
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String doveStare = settings.getString("doveStare", "");
		// Matching ignores case. The "doveStare" preference is checked first, then the literal
		// "hotelNoPrice", then the "trovaUnEvento" preference.
		if(sec.equalsIgnoreCase(doveStare)){
			ret = new int[8];
			ret[0] = R.string.orderby_vicino;
			ret[1] = R.string.orderby_az;
			ret[2] = R.string.orderby_za;
			ret[3] = R.string.orderby_votato;
			ret[4] = R.string.orderby_prezzo_alto;
			ret[5] = R.string.orderby_prezzo_basso;
			ret[6] = R.string.orderby_categoria_alto;
			ret[7] = R.string.orderby_categoria_basso;	
		}else if(sec.equalsIgnoreCase("hotelNoPrice")){
			ret = new int[6];
			ret[0] = R.string.orderby_vicino;
			ret[1] = R.string.orderby_az;
			ret[2] = R.string.orderby_za;
			ret[3] = R.string.orderby_votato;
			ret[4] = R.string.orderby_categoria_alto;
			ret[5] = R.string.orderby_categoria_basso;	
		}else{
			String trovaUnEvento = settings.getString("trovaUnEvento", "");
			if(sec.equalsIgnoreCase(trovaUnEvento)){
				// The event set has 4 entries, with end date at index 3. Itineraries get 6
				// entries, with three season options at 3 to 5; any other area gets only 3.
				// Indexes 0 to 2 are filled after this branch for all three cases.
				ret = new int[4];
				ret[3] = R.string.orderby_data_fine_evento;
			}else{
				if(isItinerari){
					ret = new int[6];
					ret[3] = R.string.season_estate;
					ret[4] = R.string.season_inverno;
					ret[5] = R.string.season_entrambe;
				}else
					ret = new int[3];
			}
			ret[0] = R.string.orderby_vicino;
			ret[1] = R.string.orderby_az;
			ret[2] = R.string.orderby_za;
		}
		return ret;
	}
	
	/**
	 * Mirrors getTitle branch for branch, so each icon sits at the index of its title.
	 */
	private int[] getImage(String sec){
		int[] ret;
		SharedPreferences settings = context.getSharedPreferences(DBManager.SHARED_APP, Context.MODE_PRIVATE);
		String doveStare = settings.getString("doveStare", "");
		if(sec.equalsIgnoreCase(doveStare)){
			ret = new int[8];
			ret[0] = R.drawable.table_icon_2;
			ret[1] = R.drawable.table_icon_7;
			ret[2] = R.drawable.table_icon_8;
			ret[3] = R.drawable.table_icon_1;
			ret[4] = R.drawable.table_icon_4;
			ret[5] = R.drawable.table_icon_3;
			ret[6] = R.drawable.table_icon_6;
			ret[7] = R.drawable.table_icon_5;	
		}else if(sec.equalsIgnoreCase("hotelNoPrice")){
			ret = new int[6];
			ret[0] = R.drawable.table_icon_2;
			ret[1] = R.drawable.table_icon_7;
			ret[2] = R.drawable.table_icon_8;
			ret[3] = R.drawable.table_icon_1;
			ret[4] = R.drawable.table_icon_6;
			ret[5] = R.drawable.table_icon_5;	
		}else{
			String trovaUnEvento = settings.getString("trovaUnEvento", "");
			if(sec.equalsIgnoreCase(trovaUnEvento)){
				ret = new int[4];
				ret[3] = R.drawable.table_icon_9;
			}else{
				if(isItinerari){
					ret = new int[6];
					ret[3] = R.drawable.estate_menu;
					ret[4] = R.drawable.inverno_menu;
					ret[5] = R.drawable.inverno_estate_menu;
				}else
					ret = new int[3];
			}
			ret[0] = R.drawable.table_icon_2;
			ret[1] = R.drawable.table_icon_7;
			ret[2] = R.drawable.table_icon_8;
		}
		return ret;
	}
}
