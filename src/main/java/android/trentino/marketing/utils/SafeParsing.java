/*
 * Parses numbers and returns 0 for null or unparsable input instead of throwing.
 */
package android.trentino.marketing.utils;

public class SafeParsing {
	
	public static int safeParseInt(String toparse){
		int toret = 0;
		if(toparse!=null){
			try{
				// Out-of-range text such as 3000000000 also gives 0.
				toret = Integer.parseInt(toparse);
			}catch (Exception e) {}
		}
		return toret;
	}
	
	public static float safeParseFloat(String toparse){
		float toret = 0;
		if(toparse!=null){
			try{
				toret = Float.parseFloat(toparse);
			}catch (Exception e) {}
		}
		return toret;
	}

}
