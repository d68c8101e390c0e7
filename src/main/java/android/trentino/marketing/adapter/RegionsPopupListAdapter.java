/*
 * Builds the rows of a popup list of PopupListItem entries. Each row shows the item's name, with
 * its tail drawn in green from a position the item supplies, and an arrow on every row except the
 * first. getView reuses recycled rows through a ViewWrapper kept in the row's tag, which looks up
 * each child view once and caches it. Items are keyed by guid, both for their ids and for
 * getPosition.
 */
package android.trentino.marketing.adapter;

import android.content.Context;
import android.text.Html;
import android.trentino.marketing.objects.PlacesListItem;
import android.trentino.marketing.objects.PopupListItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.sybevia.android.it.R;

public class RegionsPopupListAdapter extends BaseAdapter{
	
	private Context context;
	private PopupListItem[] objects;
	
	
	/**
	 * The array is kept as given; a null array gives an empty list, because getCount returns 0.
	 */
	public RegionsPopupListAdapter(Context c,PopupListItem[]  obj){
		this.context=c;
		this.objects=obj;

	}
	
	
	@Override
	public int getCount() {
		return objects==null?0:objects.length;
	}

	@Override
	public PopupListItem getItem(int position) {
		return objects[position];
	}

	/**
	 * Only valid when the item is a PlacesListItem; any other PopupListItem makes the cast throw.
	 */
	public boolean isRegion(int position) {
		return ((PlacesListItem) getItem(position)).isRegion;
	}
	
	@Override
	public long getItemId(int position) {
		// Two different guids can share a hash code, so ids are not guaranteed unique.
		return getItem(position).guid.hashCode();
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper=null;
		if(convertView==null){
			LayoutInflater li=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView=li.inflate(R.layout.regions_list_row,parent, false);
			wrapper=new ViewWrapper(convertView);
			convertView.setTag(wrapper);
		}

		else{
			wrapper=(ViewWrapper) convertView.getTag();
		}
		
		PopupListItem item=getItem(position);
		// The first row is the only one without an arrow; the visibility is set on every call
		// because a recycled row keeps whatever the last item set.
		wrapper.getArrow().setVisibility(position==0? View.INVISIBLE:View.VISIBLE);
		
		try{
			// colorPosition is the 1-based index where the highlighted part of the name starts
			int pos=Integer.parseInt(item.colorPosition);
			// For name "Trento" and colorPosition "3", pos is 3, so part1 is "Tr" in black and
			// part2 is "ento" in green.
			String part1 = item.name.substring(0, pos-1);
			String part2 = item.name.substring(pos-1, item.name.length()); 
			String color1="#000000";
			String color2="#96b82e";
			String s="<font color='"+color1+"'>"+part1+"</font><font color='"+color2+"'>"+part2+"</font>";
			wrapper.getText().setText(Html.fromHtml(s));
			
		}catch(Exception e){
			// A non-numeric colorPosition, a value of 0, or one past the name's end throws, and
			// the row falls back to the plain, uncoloured name.
			wrapper.getText().setText(item.name);
		}
		
		
		return convertView;
	}
	
	/**
	 * Linear scan returning the first matching index, or -1 when no item has that guid; guid
	 * itself must not be null.
	 */
	public int getPosition(String guid){
		for(int position=0;position<getCount();position++)
			if(guid.equals(getItem(position).guid))
				return position;
		
		return -1;
	}

	/**
	 * Child lookups happen on first access only, so each recycled row pays for findViewById once.
	 */
	protected static class ViewWrapper{
		private View base;
		private TextView text;
		private ImageView arrow;
		
		public ViewWrapper(View b) {
			base = b;
		}
		
		public TextView getText() {
			if (text == null) 
				text = (TextView) base.findViewById(R.id.listitem_title);
			
			return text;
		}
		
		public ImageView getArrow() {
			if(arrow == null)
				arrow = (ImageView) base.findViewById(R.id.listitem_arrow);
			return arrow;
		}
		
	}
	
	
}
