/*
 * Shows a hotel's review page. The hotel is looked up in the local database by its guid, then
 * name, town and rating count fill the header, one row per rated feature plus the average follows,
 * and the users' comments close the page. The guid is the only state kept across recreation; the
 * hotel is reloaded each time the view is built. Both row sources are drained through hasNext and
 * next.
 */
package android.trentino.marketing.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Hotel;
import android.trentino.marketing.viewfactory.CommentsViewFactory;
import android.trentino.marketing.viewfactory.RatingSumFeaturesViewFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sybevia.android.it.R;

/**
 * The reviews of a hotel: the score of each feature with the average, then the users' comments.
 */
public class TrentinoRankingFragment extends Fragment {

	private String guid;
	private Context context;
	private Hotel hotel = null;

	public TrentinoRankingFragment() {}

	public TrentinoRankingFragment(String hotelGuid) {
		this.guid = hotelGuid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		// The restored guid replaces the constructor one; a bundle without it leaves guid null.
		if (savedInstanceState != null)
			guid = savedInstanceState.getString("guid");

		// A failed lookup is only printed; with hotel still null, the bare layout is returned
		// below.
		try {
			hotel = DBManager.getInstance(context).getHotel(guid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		View v = inflater.inflate(R.layout.ranking_fragment, container, false);

		// The colour bar stays only when the string resource is exactly "YES".
		if (!getText(R.string.show_color_bar).equals("YES")) {
			v.findViewById(R.id.color_bar).setVisibility(View.GONE);
		}

		if (hotel == null)
			return v;

		setText(v, R.id.ranking_name, null, hotel.name, null);
		setText(v, R.id.ranking_town, null, hotel.address_town, null);
		// An empty or missing count hides the count view through setText's rule.
		if (hotel.rating_count != null && !hotel.rating_count.equals(""))
			setText(v, R.id.ranking_count, null, hotel.rating_count, " " + getText(R.string.valutazione_utente));
		else
			setText(v, R.id.ranking_count, null, "", null);

		// One row per feature of "feature:score|...", then the average.
		ViewGroup features = (ViewGroup) v.findViewById(R.id.ranking_features);
		setText(features, R.id.ranking_features_title, "<b>", getText(R.string.valutazioni).toString(), "</b>");
		RatingSumFeaturesViewFactory ratings = new RatingSumFeaturesViewFactory(context, inflater, hotel.rating,
				hotel.rating_average);
		while (ratings.hasNext()) {
			features.addView(ratings.next());
		}

		ViewGroup comments = (ViewGroup) v.findViewById(R.id.ranking_comments);
		// Comments are loaded by guid rather than taken from the hotel object.
		CommentsViewFactory factory = new CommentsViewFactory(context, inflater, guid);
		// The comments section is shown only when the factory yields at least one view.
		if (factory.hasNext()) {
			comments.setVisibility(View.VISIBLE);
			while (factory.hasNext()) {
				comments.addView(factory.next());
			}
		} else {
			comments.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * The view is hidden whenever text is null or empty. The pieces are parsed as HTML.
	 */
	private void setText(View container, int textViewID, String prefix, String text, String suffix) {
		TextView tv = (TextView) container.findViewById(textViewID);
		// Prefix and suffix appear only with non-empty text; a count of "12" shows as "12"
		// followed by a space and the user-rating label.
		if (text != null && !text.equals("")) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(Html.fromHtml((prefix == null ? "" : prefix) + text + (suffix == null ? "" : suffix)));
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// Stored even when null, in which case guid is restored as null.
		icicle.putString("guid", guid);
	}

}
