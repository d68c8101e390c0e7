package android.trentino.marketing.objects;

import java.io.Serializable;

/**
 * Serializable record of id, values, keyvalue, group, type, name and color strings; the fixed
 * serialVersionUID keeps the serialized form stable.
 */
public class Lookup implements Serializable{

	private static final long serialVersionUID = 1516264627895032333L;
	public String id;
	public String values;
	public String keyvalue;
	public String group;
	public String type;
	public String name;
	public String color;
	
}
