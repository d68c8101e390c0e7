/*
 * Flat string record of one room offer: accommodation and product type, adult, child and occupancy
 * limits, bedroom and room counts, size, price-from fields, facilities and description, identified
 * by guid, name and alfid.
 */
package android.trentino.marketing.objects;

public class Room {

	public String accommodationtype;  
	public String adults_max;        
	public String adults_min;        
	public String adults_standard;    
	public String alfid; 	    
	public String bedrooms;           
	public String children_max;      
	public String children_min;    
	public String a_partire_da_persona;  
	public String a_partire_da_prezzo;  
	public String a_partire_da_tempo;  
	public String occupancy_max;       
	public String occupancy_min;       
	public String producttype;           
	public String service_provider; 	
	public String rooms;         
	public String size;           
	public String description_text;
	public String facilities;
	public String guid;
	public String name;
}
