/*
 * Builds one rating row for each feature parsed from the source string, then a final bold row for
 * the overall average passed in separately. Each row shows the name, the score with an out-of-five
 * suffix and five star images. Position is tracked by current against count, which is the feature
 * total plus one for the average; reset rewinds this counter and calls the superclass reset.
 */
package android.trentino.marketing.viewfactory;

import android.content.Context;
import android.trentino.marketing.utils.SafeParsing;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.sybevia.android.it.R;

import java.util.List;

/**
 * Factory per il punteggio delle singole features degli hotel e riassunto del punteggio rating totale
 *
 */
public class RatingSumFeaturesViewFactory extends StringParserViewFactory {

	private Context context;
	private String average;
	
	private int count = 0;
	/**
	 * Rows produced so far; the average row is built when this reaches count - 1.
	 */
	private int current = 0;
	
	public RatingSumFeaturesViewFactory(Context cntxt, LayoutInflater infl, String source, String averg) {
		super(infl, source);
		context = cntxt;
		average = averg;
		
		count = map.size() + 1; // + 1 per la media
	}
	
	@Override
	public void reset() {
		super.reset();
		current = 0;
	}
	
	@Override
	public boolean hasNext() {
		return current < count;
	}
	
	@Override
	public View next() {
		
		String score = null;
		float fscore = 0;
		
		ViewGroup rating = (ViewGroup) inflater.inflate(R.layout.rating_sum_layout_row, null, false);
		
		if (current < count - 1) {
			
			String feature = keys.next();
			List<String> rts = map.get(feature);
			
			// Only the first value listed for a feature is used as its score. With no values,
			// score stays null, so the score text is hidden, and fscore stays 0, so all stars stay
			// off.
			if (rts != null && rts.size() > 0) {
				score = rts.get(0);
				fscore = SafeParsing.safeParseFloat(score);
			}
			
			setText(rating, R.id.rating_sum_feature, null, feature, null);
		}
		else if (current == count - 1) {
			setText(rating, R.id.rating_sum_feature, "<b>", context.getString(R.string.average), " </b>");
			score = average;
			fscore = SafeParsing.safeParseFloat(score);
		}
		else {
			// Past the average row, next() returns null rather than throwing.
			return null;
		}
		
		setText(rating, R.id.rating_sum_score, null, score, " " + context.getString(R.string.di_cinque_punti));
		
		
		ViewGroup ranking = (ViewGroup) rating.findViewById(R.id.rating_sum_ranking);
		
		for (int i = 0; i < 5; ++i) {
			// Compared without rounding: fscore 3.2 lights stars 0 to 3, four in all, since 3 <
			// 3.2, while 3.0 lights three.
			int starres = i < fscore ? R.drawable.rating_on : R.drawable.rating_off;
			ImageView star = new ImageView(context);
			star.setImageResource(starres);
			star.setPadding(1, 0, 1, 0);
			ranking.addView(star);
		}
		
		// Advanced only after a row is built, so the null branch never moves it.
		++current;
		
		return rating;
	}
}
