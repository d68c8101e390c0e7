package android.trentino.marketing.utils;

/**
 * Class used to compute approximated distances
 * 
 *
 */
public class ApproxDistances {
	
	/**
	 * Given two coordinate point, get the distance between them
	 * @param lat1 the latitude of the first point
	 * @param long1 the longitude of the first point
	 * @param lat2 the latitude of the second point
	 * @param long2 the longitude of the second point
	 * @param results an array whose first element receives the distance in meters
	 */
	public static void getDistance(float lat1, float long1, float lat2, float long2, float []results) {
		// This is a flat-plane estimate. Both latitude and longitude differences are converted at
		// the same metres-per-minute rate, with no latitude factor on longitude, and then combined
		// with Pythagoras.
		float []intg;
		
		//Latitude converted
		intg = new float[3];
		fromDecimalToDegrees(lat1,intg);
		float[] lat_from = intg;
		
		intg= new float[3];
		fromDecimalToDegrees(lat2,intg);
		float[] lat_to = intg;
		
		//Longitude converted
		intg = new float[3];
		fromDecimalToDegrees(long1,intg);
		float[] long_from = intg;
		
		intg= new float[3];
		fromDecimalToDegrees(long2,intg);
		float[] long_to = intg;
		
		//Latitudes differences
		intg = degreesDifference(lat_to,lat_from);
		float[] lat_diff = intg;
		
		intg = degreesDifference(long_to,long_from);
		float[] long_diff = intg;
		
		//Differences in meters between latitudes and longitudes
		float latM = fromDegreesToMeters(lat_diff);
		float longM = fromDegreesToMeters(long_diff);
		
		//Euclidean distances between the two points
		results[0] = (float) Math.sqrt(Math.pow(latM,2) + Math.pow(longM, 2));
	}
	
	private static void fromDecimalToDegrees(float angle, float[] results) {
		// For a negative angle, results is left untouched. The arrays passed in here are freshly
		// allocated zeros, so the value becomes 0°0'0".
		if (angle < 0)
			return;
		
		float[] deg = new float[3];
		
		deg[0] = (int) angle;
		float minFloat = 60 * (angle - deg[0]);
	    deg[1] = (int) minFloat;
	    float secFloat = 60 * (minFloat - deg[1]);
	    // Seconds are rounded to whole numbers. For example, 46.5 becomes 46°30'0".
	    deg[2] = Math.round(secFloat);
	    
	    // Check potential rounding errors
	    if (deg[2] == 60.0f) {
	    	deg[2] = 0;
	    	deg[1] +=1;
	    }
	    
	    if (deg[1] == 60.0f) {
	    	deg[1] = 0;
	    	deg[0] += 1;
	    }
	    
	    results[0] = deg[0];
	    results[1] = deg[1];
	    results[2] = deg[2];
	    return;
	}
	
	/**
	 * It returns the difference between the value with the greater degrees
	 * and the other one, where 'first' and 'last' are in the form [deg,min,sec]
	 */
	private static float[] degreesDifference(float[] first, float[] last) {
		boolean riporto ;
		float []res = new float[3];
		
		float[] greater, smaller;
		float op1, op2;
		
		//Ordering
		greater = first;
		smaller = last;
		// Ordering compares degrees only. When the degrees are equal, first is treated as the
		// greater value.
		if (last[0] > first[0]) {
			greater = last;
			smaller = first;
		}
		
		//Seconds difference
		op1 = greater[2];
		op2 = smaller[2];
		// Subtraction borrows like written arithmetic. For example, 10°5'10" minus 9°7'20" gives
		// 0°57'50".
		riporto = (op2 > op1);
		if (riporto)
			op1 += 60.0f;
		
		res[2] = op1 - op2;
		
		//Minutes difference
		op1 = riporto? (greater[1] - 1) : greater[1];
		op2 = smaller[1];
		riporto = (op2 > op1);
		if (riporto)
			op1 += 60.0f;
		
		res[1] = op1 - op2;
		
		//Degrees difference
		op1 = riporto? (greater[0] - 1) : greater[0];
		op2 = smaller[0];
		res[0] = op1 - op2;
		
		return res;
	}
	
	/**
	 * It converts a value in the form [deg,min,sec] to meters
	 * (0 -> degrees; 1 -> minutes; 2 -> seconds)
	 * 
	 * @param value the value to convert
	 * @return the value in meters
	 */
	private static float fromDegreesToMeters(float[] value){
		// 1852 m is one arc minute, so 0°1'30" gives 1852 + 926 = 2778 m.
		float min_to_meters =  1852.0f;
		
		float deg = value[0];
		deg = deg * 60 * min_to_meters;
		float min = value[1];
		min = min * min_to_meters;
		float sec = value[2];
		sec = (sec/60.0f) * min_to_meters;
		
		return deg + min + sec;
	}

}
