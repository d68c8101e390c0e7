/*
 * Holds one hotel review tied to its hotel by guidhotel, with every value kept as a string;
 * Hotels.content.Comments carries the same fields without guidhotel.
 */
package android.trentino.marketing.objects;

public class Comment {
	public String guidhotel = null;
	public String comment = null;
	public String date = null;
	public String nick = null;
	public String recommended = null;
	public String score = null;
	public String type = null;
	
	public Comment(String guidhotel, String comment, String date, String nick, String recommended,
					String score, String type) {
		this.guidhotel = guidhotel;
		this.comment = comment;
		this.date = date;
		this.nick = nick;
		this.recommended = recommended;
		this.score = score;
		this.type = type; 			
	}

}
