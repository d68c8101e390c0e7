/*
 * Serializable guid and description pair, with a separate type label.
 */
package android.trentino.marketing.objects;

import java.io.Serializable;

public class SearchPair implements Serializable{
	private static final long serialVersionUID = 8362432122151115958L;
	
	/**
	 * Copies description into type, so both fields hold the same string.
	 */
	public SearchPair(String guid,String description){
		this.guid = guid;
		this.description = description;
		this.type = description;
	}
	public SearchPair(String guid,String description,String type){
		this.guid = guid;
		this.description = description;
		this.type = type;
	}
	
	public String guid;
	public String type;
	public String description;	
}
