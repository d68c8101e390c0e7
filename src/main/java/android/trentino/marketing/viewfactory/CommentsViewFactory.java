/*
 * Loads every comment of one hotel from the database when constructed, then hands them out one at
 * a time as inflated comment views. The index current is shared by hasNext, next and reset, and
 * getCount gives the total. Each view shows a thumbs-up or thumbs-down icon, the text fields, the
 * score with an out-of-five suffix and a row of five star images.
 */
package android.trentino.marketing.viewfactory;

import android.content.Context;
import android.database.Cursor;
import android.trentino.marketing.fileutils.DBManager;
import android.trentino.marketing.objects.Comment;
import android.trentino.marketing.utils.SafeParsing;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.sybevia.android.it.R;

/**
 * Crea le view che descrivono i commenti di un hotel
 *
 */
public class CommentsViewFactory extends ViewFactory {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Filled once in the constructor. It is empty when loading fails, so hasNext is false from the
	 * start.
	 */
	private Comment[] comments;
	/**
	 * Index of the comment the next call to next() returns; reset() puts it back to 0.
	 */
	private int current = 0;
	
	public CommentsViewFactory(Context cntxt, LayoutInflater infl, String guidhotel) {
		context = cntxt;
		inflater = infl;
		
		try {
			DBManager dbm = DBManager.getInstance(context);
			Cursor c = dbm.getCommentsForHotel(guidhotel);
			comments = new Comment[c.getCount()];
			
			// The do-while reads the current row before testing moveToNext, so each row is stored
			// at its own cursor position, from 0 to getCount()-1.
			c.moveToFirst();
			do {
				int pos = c.getPosition();
				comments[pos] = new Comment(c.getString(c.getColumnIndex("guidhotel")),
						 c.getString(c.getColumnIndex("comment")),
						 c.getString(c.getColumnIndex("date")),
						 c.getString(c.getColumnIndex("nick")),
						 c.getString(c.getColumnIndex("recommended")),
						 c.getString(c.getColumnIndex("score")),
						 c.getString(c.getColumnIndex("type")));
	
			} while(c.moveToNext());
			c.close();
		}
		catch (Exception e) {
			// Any exception while querying or reading rows leaves the factory with no comments
			// instead of failing construction.
			comments = new Comment[0]; 
		}
	}
	
	@Override
	public boolean hasNext() {
		return current < comments.length;
	}
	
	@Override
	public void reset() {
		current = 0;
	}
	
	@Override
	public View next() {
		// Callers must check hasNext first, because past the end this index throws.
		Comment c = comments[current++];
		
		View comment = inflater.inflate(R.layout.comment_layout, null, false);
		
		int recicon = 0;
		// Only a recommended value that parses to 1 gives the thumbs-up icon; every other result
		// gives thumbs-down.
		if (SafeParsing.safeParseInt(c.recommended) == 1) {
			recicon = R.drawable.pollice_su;
		}
		else {
			recicon = R.drawable.pollice_giu;
		}
		
		ImageView ic = (ImageView) comment.findViewById(R.id.comment_rating_icon);
		ic.setImageResource(recicon);
		setText(comment, R.id.comment_user_name, null, c.nick, null);
		setText(comment, R.id.comment_date, null, c.date, null);
		setText(comment, R.id.comment_description, null, c.comment, null);
		setText(comment, R.id.comment_user_description, null, c.type, null);
		// The score text gets the localized out-of-five suffix, while a null or empty score hides
		// the field entirely, as setText does for every field here.
		setText(comment, R.id.comment_score, null, c.score, " " + context.getString(R.string.di_cinque_punti));
		
		float fscore = SafeParsing.safeParseFloat(c.score);
		// Rounded to the nearest whole star: a score of 3.5 lights 4 of the 5 stars below, and 3.4
		// lights 3.
		int score = Math.round(fscore);
		
		ViewGroup ranking = (ViewGroup) comment.findViewById(R.id.comment_ranking);
		
		for (int i = 0; i < 5; ++i) {
			int starres = i < score ? R.drawable.rating_on : R.drawable.rating_off;
			ImageView star = new ImageView(context);
			star.setImageResource(starres);
			star.setPadding(1, 0, 1, 0);
			ranking.addView(star);
		}
		
		return comment;
	}

	public int getCount() {
		return comments.length;
	}
	
			


}
