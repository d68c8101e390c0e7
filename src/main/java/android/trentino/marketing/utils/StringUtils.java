/*
 * Upper-cases the first character; an empty string is returned unchanged, and null throws
 * NullPointerException.
 */
package android.trentino.marketing.utils;

public class StringUtils {
	
	 public static String capitalizeFirstLetter(String original){
		 String toset = original;
			if(toset.length()!=0){
				toset = toset.substring(0,1).toUpperCase()+toset.substring(1);
			}
		 return toset;
	 }

}
