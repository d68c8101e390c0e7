package android.trentino.marketing.viewfactory;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

/**
 * Iterator of views. reset must restart the iteration so that the same views can be built again.
 */
public abstract class ViewFactory implements Iterator<View> {
	
	public abstract void reset();
	
	/**
	 * Removal is not supported, and calls have no effect.
	 */
	@Override
	public void remove() {
		// nop
	}
	
	/**
	 * Setta il testo per un TextView, se text è nullo o vuoto, il TextView
	 * viene nascosto.
	 * @param parent	Parent
	 * @param id		ID del TextView segnaposto
	 * @param before	Testo da aggiungere prima
	 * @param text		Testo setattao
	 * @param after		Testo da aggiungere dopo
	 */
	protected void setText(View parent, int id, String before, String text, String after) {
		TextView v_tv = (TextView) parent.findViewById(id);
		
		if (text == null || text.equals("")) {
			v_tv.setVisibility(View.GONE);
		}
		else {
			v_tv.setVisibility(View.VISIBLE);
			if (before == null) {
				before = "";
			}
			if (after == null) {
				after = "";
			}
			// Text is parsed as HTML, so before and after can carry tags. They are added only when
			// text is shown.
			v_tv.setText(Html.fromHtml(before + text + after));
		}
	}
}
