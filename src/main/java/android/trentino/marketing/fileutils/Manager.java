package android.trentino.marketing.fileutils;

import android.database.sqlite.SQLiteStatement;

/**
 * Holds the SQL text shared by subclasses, plus two bind helpers that never store NULL. Each ? is
 * bound 1-based in the order of its column list. INSERT_ITEM lists 37 columns and INSERT_ITINERARI
 * 38, with stages last. INSERT OR REPLACE deletes a row that conflicts on a unique key and inserts
 * a new one, so columns not listed go back to their defaults. Deleting a table's row from
 * sqlite_sequence restarts its AUTOINCREMENT ids from 1, so that statement belongs next to the
 * matching DELETE FROM.
 */
public class Manager {

	/** 
	 * Questa stringa SQL cancella il contenuto della tabella Menu.
	 * */
	protected static final String DELETE_FROM_MENU = 	"DELETE FROM menu";

	/** 
	 * Questa stringa SQL cancella il contenuto della tabella Lookup.
	 * */
	protected static final String DELETE_FROM_LOOKUP = 	"DELETE FROM lookupNames";
	
	/** 
	 * Questa stringa SQL cancella il contenuto della tabella GalleryImages.
	 * */
	protected static final String DELETE_FROM_GALLERYIMAGES = 	"DELETE FROM galleryImages";
	/** 
	 * Questa stringa SQL cancella il contenuto della tabella GalleryVideo.
	 * */
	protected static final String DELETE_FROM_GALLERYVIDEO = 	"DELETE FROM galleryVideos";
	/** 
	 * Questa stringa SQL cancella il contenuto della tabella GalleryWebcams.
	 * */
	protected static final String DELETE_FROM_GALLERYWEBCAMS = 	"DELETE FROM galleryWebcams";
	
	/**
	 * Questa stringa SQL azzera il contatore autoincrement della tabella Menu.
	 * */
	protected static final String DELETE_SQLITE_MENU = 			"DELETE FROM sqlite_sequence WHERE name='menu'";	
	
	/**
	 * Questa stringa SQL azzera il contatore autoincrement della tabella Lookup.
	 * */
	protected static final String DELETE_SQLITE_LOOKUP = "DELETE FROM sqlite_sequence WHERE name='lookupNames'";
	/**
	 * Questa stringa SQL azzera il contatore autoincrement della tabella GalleryImages.
	 * */
	protected static final String DELETE_SQLITE_GALLERYIMAGES = "DELETE FROM sqlite_sequence WHERE name='galleryImages'";
	/**
	 * Questa stringa SQL azzera il contatore autoincrement della tabella GalleryVideo.
	 * */
	protected static final String DELETE_SQLITE_GALLERYVIDEO = "DELETE FROM sqlite_sequence WHERE name='galleryVideos'";
	/**
	 * Questa stringa SQL azzera il contatore autoincrement della tabella GalleryWebcams.
	 * */
	protected static final String DELETE_SQLITE_GALLERYWEBCAMS = 	"DELETE FROM sqlite_sequence WHERE name='galleryWebcams'";	

	/**
	 * Questa stringa SQL inserisce una nuova immagine nella lista delle immagini.
	 * @param (String guid) il guid del titolo associato all'immagine
	 * @param (String image) il nome dell'immagine
	 * @param (String title) il titolo dell'immagine 
	 */
	protected static final String INSERT_GALLERY_IMAGES = 	"INSERT OR REPLACE INTO galleryImages (guid,image,title) VALUES (?,?,?)";
	/**
	 * Questa stringa SQL inserisce un nuovo video nella lista dei video.
	 * @param (String guid) il guid del titolo associato al video
	 * @param (String area_id) l'area id del titolo associato al video
	 * @param (String title) il titolo del video 
	 * @param (String code) il codice iframe del video  
	 */
	protected static final String INSERT_GALLERY_VIDEO = 	"INSERT OR REPLACE INTO galleryVideos (guid,area_id,title,code) VALUES (?,?,?,?)";
	/**
	 * Questa stringa SQL inserisce una nuova webcam.
	 * @param (String id) l'id della webcam
	 * @param (String name) il nome della webcam 
	 * @param (String sub) il sottotitolo della webcam  
	 * @param (String url) l'url del file associato con la webcam  
	 * @param (String th) l'url del thumb nail associato alla webcam
	 */
	protected static final String INSERT_GALLERY_WEBCAMS = 	"INSERT OR REPLACE INTO galleryWebcams (id,name,sub,url,th) VALUES (?,?,?,?,?)";
	/**
	 * Questa stringa SQL estrae tutti gli elementi presenti nella lista delle immagini.
	 */
	protected static final String SELECT_GALLERY_IMAGE = "SELECT image FROM galleryImages ORDER BY guid";
	/**
	 * Questa stringa SQL estrae il guid di un elemento della lista delle immagini.
	 * @param (String image) il nome dell'immagine
	 */
	protected static final String SELECT_GALLERY_IMAGE_GUID = "SELECT guid FROM galleryImages WHERE image = ?";
	/**
	 * Questa stringa SQL estrae tutti i titoli presenti nella lista delle immagini.
	 */
	protected static final String SELECT_GALLERY_TITLE = "SELECT title FROM galleryImages ORDER BY guid";
	/**
	 * Questa stringa SQL estrae tutti i video presenti nella lista dei video.
	 */
	protected static final String SELECT_GALLERY_VIDEO = "SELECT * FROM galleryVideos";

	/**
	 * Questa stringa SQL estrae il nome di un elemento lookup attraverso il suo guid.
	 * */
	protected static final String SELECT_NAME_LOOKUP = 		"SELECT name FROM lookupNames WHERE guid = ?";
	
	/**
	 * Questa stringa SQL estrae il gruppo di un elemento lookup attraverso il suo guid.
	 * */
	protected static final String SELECT_GROUP_LOOKUP = 	"SELECT lookupGroup FROM lookupNames WHERE guid = ?";
	
	/**
	 * Questa stringa SQL estrae il type di un elemento del menu attraverso il suo guid e l'area id.
	 * */
	protected static final String SELECT_MENU_TYPE = 	"SELECT type FROM menu WHERE guid = ? AND area_id = ?";


	/** 
	 * Questa stringa SQL inserisce un nuovo nodo nella tabella Menu.
	 * @param (String immagine) l'immagine
	 * @param (String guid) il guid del titolo
	 * @param (String padre) il guid del padre del titolo
	 * @param (String nome) il nome del titolo
	 * @param (String numeroFigli) numero di figli del titolo
	 * @param (String isFoglia) definisce se è una foglia o un ramo
	 * @param (String area_id) area id
	 * @param (String tipo) definisce il tipo di menu
	 * */
	protected static final String INSERT_MENU_NODE = "INSERT INTO menu (imageName, guid, guidPadre, nome, childrenNumber, isALeaf, area_id, type) VALUES (?, ?, ?, ?, ?, ?, ?,?)";
	/** 
	 * Questa stringa SQL inserisce una nuova foglia nella tabella Menu.
	 * @param (String immagine) l'immagine
	 * @param (String guid) il guid del titolo
	 * @param (String padre) il guid del padre del titolo
	 * @param (String nome) il nome del titolo
	 * @param (String numeroFigli) numero di figli del titolo
	 * @param (String isFoglia) definisce se è una foglia o un ramo
	 * @param (String area_id) area id
	 * */
	protected static final String INSERT_MENU_LEAVES = "INSERT INTO menu (imageName, guid, guidPadre, nome, childrenNumber, isALeaf, area_id) VALUES (?, ?, ?, ?, ?, ?,?)";
	/** 
	 * Questa stringa SQL inserisce un nuovo elemento lookup nella tabella Lookup.
	 * @param (String guid) il guid dell'elemento
	 * @param (String name) il nome dell'elemento
	 * @param (String lookupGroup) il gruppo dell'elemento
	 * @param (String type) il tipo dell'elemento
	 * @param (String keyvalue) la chiave dell'elemento
	 * */
	protected static final String INSERT_LOOKUP = 	"INSERT OR REPLACE INTO lookupNames (guid, name, lookupGroup, type, keyvalue) VALUES (?,?,?,?,?)";
	/** 
	 * Questa stringa SQL inserisce un nuovo itinerario nella tabella Items.
	 * */
	protected static final String INSERT_ITINERARI = 
		"INSERT OR REPLACE INTO items (guid,link,area_id,name,timetable,prices," +
		"descrshort,descrbig," +
		"location_street,location_number,location_zipcode," +
		"location_village,location_place,location_country," +
		"info_companyname,info_firstname,info_lastname," +
		"info_street,info_number,info_zipcode," +
		"info_village,info_place,info_country," +
		"contact_phonenumber1,contact_phonenumber2,contact_fax," +
		"contact_mailinfo,contact_mailbooking,contact_msn," +
		"contact_skype,event_location,event_enddate," +
		"event_startdate, urls, event_startd_txt, " +
		"event_endd_txt, cam, stages) " +
		"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/** 
	 * Questa stringa SQL inserisce un nuovo item nella tabella Items.
	 * @param (String guid) guid
	 * @param (String link) link
	 * @param (String area_id) area id
	 * @param (String name) name
	 * @param (String timetable) time table
	 * @param (String prices) prices
	 * @param (String descrshort) description short
	 * @param (String descrbig) description big
	 * @param (String location_street) location street
	 * @param (String location_number) location number
	 * @param (String location_zipcode) location zip code
	 * @param (String location_village) location village
	 * @param (String location_place) location place
	 * @param (String location_country) location country
	 * @param (String info_companyname) info company name
	 * @param (String info_firstname) info first name
	 * @param (String info_lastname) info last name
	 * @param (String info_street) info street
	 * @param (String info_number) info number
	 * @param (String info_zipcode) info zip code
	 * @param (String info_village) info village
	 * @param (String info_place) info place
	 * @param (String info_country) info country
	 * @param (String contact_phonenumber1) contact phone number 1
	 * @param (String contact_phonenumber2) contact phone number 2
	 * @param (String contact_fax) contact fax
	 * @param (String contact_mailinfo) contact email info
	 * @param (String contact_mailbooking) contact email booking
	 * @param (String contact_msn) contact msn
	 * @param (String contact_skype) contact skype 
	 * @param (String event_location) event location
	 * @param (String event_enddate) event end date
	 * @param (String event_startdate) event start date
	 * @param (String urls) urls
	 * @param (String event_startd_txt) event start date
	 * @param (String event_endd_txt) event end date
	 * @param (String cam) cam
	 * */
	protected static final String INSERT_ITEM = 
		"INSERT OR REPLACE INTO items (guid,link,area_id,name,timetable,prices," +
		"descrshort,descrbig," +
		"location_street,location_number,location_zipcode," +
		"location_village,location_place,location_country," +
		"info_companyname,info_firstname,info_lastname," +
		"info_street,info_number,info_zipcode," +
		"info_village,info_place,info_country," +
		"contact_phonenumber1,contact_phonenumber2,contact_fax," +
		"contact_mailinfo,contact_mailbooking,contact_msn," +
		"contact_skype,event_location,event_enddate," +
		"event_startdate, urls, event_startd_txt, " +
		"event_endd_txt,cam) " +
		"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
	/** 
	 * Questa stringa SQL inserisce una nuova immagine nella tabella 
	 * ItemsImages.
	 * @param (String guid) l'identificativo del titolo
	 * @param (String area_id) area id
	 * @param (String image) l'immagine
	 * */
	protected static final String INSERT_ITEMS_IMAGES = 		"INSERT OR REPLACE INTO itemsImages (guid,area_id,imageName) VALUES (?,?,?)";

	/** 
	 * Questa stringa SQL inserisce una nuova immagine nella tabella 
	 * HotelsImages.
	 * @param (String guid) l'identificativo dell'hotel
	 * @param (String image) l'immagine
	 * */
	protected static final String INSERT_HOTELS_IMAGES = 		"INSERT OR REPLACE INTO hotelsImages (guid,imageName) VALUES (?,?)";

	/** Query SQL da eseguire per selezionare le immagini degli itinerari 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String SELECT_ITINERARI_IMAGE = 		"SELECT imageName FROM itemsImages WHERE guid = ? ORDER BY itemsImagesid";

	/** Query SQL da eseguire per selezionare le immagini degli items 
	 * Il code si riferisce all'id che identifica l'item */
	protected static final String SELECT_ITEM_IMAGE = 		"SELECT imageName FROM itemsImages WHERE guid = ? AND area_id = ? ORDER BY itemsImagesid";

	/** Query SQL da eseguire per selezionare tutte le immagini degli items di un'area */
	protected static final String SELECT_IMAGE_ITEM = 		"SELECT imageName FROM itemsImages WHERE area_id = ?";
	
	/** Query SQL da eseguire per selezionare tutte le immagini degli hotel */
	protected static final String SELECT_IMAGE_HOTEL = 		"SELECT imageName FROM hotelsImages";
	
	/** Query SQL da eseguire per cancellare le immagini di un item dal 
	 * database */
	protected static final String DELETE_ITEM_IMAGE = "DELETE FROM itemsImages WHERE area_id = ? AND guid = ?";
	
	/** Query SQL da eseguire per cancellare le immagini di una stage dal 
	 * database */
	protected static final String DELETE_STAGES_IMAGE = "DELETE FROM stagesImages WHERE area_id = ? AND guid = ?";
	
	/** Query SQL da eseguire per cancellare le immagini di un hotel dal 
	 * database */
	protected static final String DELETE_HOTEL_IMAGE = "DELETE FROM hotelsImages WHERE guid = ?";

	/** Query SQL da eseguire per selezionare le immagini degli elementi radice 
	 * del menu di un'area */
	protected static final String SELECT_IMAGE_MENU_AREA = 		"SELECT imageName FROM menu WHERE area_id = ? AND guidPadre = '-1'";

	/** Query SQL da eseguire per aggiornare il my trentino di un itinerario 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String UPDATE_ITINERARIO_MYTRENTINO = 		"UPDATE items SET mytrentino = ? WHERE guid = ?";
	/**
	 * Matches on guid only, so every area's row for that hotel guid gets the same flag and note.
	 * UPDATE_HOTEL_MYTRENTINO and UPDATE_HOTEL_NOTA also filter on area_id.
	 */
	protected static final String UPDATE_MYTRENTINO_HOTEL = "UPDATE hotels SET mytrentino = ?, nota = ? WHERE guid = ?";
	/**
	 * Sets flag and note together for one guid and area pair. Both values must be bound even when
	 * only one changes.
	 */
	protected static final String UPDATE_MYTRENTINO_ITEM = "UPDATE items SET mytrentino = ?, nota = ? WHERE guid = ? AND area_id = ?";
	/**
	 * A NULL nota fails nota != '', so such a hotel is listed only when mytrentino = 1. An empty
	 * note with mytrentino 0 is not listed.
	 */
	protected static final String SELECT_MYTRENTINO_HOTEL = "SELECT guid, mytrentino, nota FROM hotels WHERE mytrentino = 1 OR nota != ''";
	/**
	 * Same selection as SELECT_MYTRENTINO_HOTEL, with area_id returned so each row can be written
	 * back through the guid and area updates.
	 */
	protected static final String SELECT_MYTRENTINO_ITEMS = "SELECT guid, area_id, mytrentino, nota FROM items WHERE mytrentino = 1 OR nota != ''";
	
	/** Query SQL da eseguire per aggiornare la nota di un itinerario 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String UPDATE_ITINERARIO_NOTA = 		"UPDATE items SET nota = ? WHERE guid = ?";
	
	/** Query SQL da eseguire per aggiornare la nota di un item */
	protected static final String UPDATE_ITEM_NOTA = 		"UPDATE items SET nota = ? WHERE guid = ? AND area_id = ?";
	
	/** Query SQL da eseguire per aggiornare il my trentino di un item */
	protected static final String UPDATE_ITEM_MYTRENTINO = 		"UPDATE items SET mytrentino = ? WHERE guid = ? AND area_id = ?";
	
	/** 
	 * Query SQL da eseguire per estrarre il conteggio degli elementi 
	 * contenuti in una sezione del menu 
	 * Il codice si riferisce all'id del titolo padre del menu */
	protected static final String SELECT_COUNT_MENU_LIST = 		"SELECT count(guid) as childrenCount FROM menu WHERE guidPadre = ? AND area_id = ? ORDER BY menuid";
	
	/** 
	 * Query SQL da eseguire per estrarre gli elementi contenuti
	 * in una sezione del menu 
	 * Il codice si riferisce all'id del titolo padre del menu */
	protected static final String SELECT_MENU_LIST = 		"SELECT nome, guid, childrenNumber, isALeaf, imageName, type FROM menu WHERE guidPadre = ? AND area_id = ? ORDER BY menuid";

	/** Query SQL da eseguire per estrarre gli elementi contenuti
	 * in una sezione del menu ordinati per numero di figli decrescente
	 * Il codice si riferisce all'id del titolo padre del menu */
	protected static final String SELECT_MENU_BY_CHILD_LIST = 		"SELECT nome, guid, childrenNumber, isALeaf, imageName, type FROM menu WHERE guidPadre = ? AND area_id = ? ORDER BY childrenNumber DESC";

	/** 
	 * Query SQL da eseguire per selezionare il numero di elementi al
	 * di sotto di una guid
	 * @param (String guid) il guid dell'elemento di cui si vuole contare il numero di figli */
	protected static final String SELECT_COUNT_OF_CHILDREN = 		"SELECT count(a.guid) as childrenCount FROM items a LEFT JOIN itemslocation c on a.guid = c.guid and a.area_id = c.area_id INNER JOIN menu b on a.guid = b.guid WHERE b.guidPadre = ? AND a.area_id = ?";
	
	/** 
	 * Query SQL da eseguire per selezionare le webcam di una sezione del menu */
	protected static final String SELECT_GALLERY_WEBCAMS = 		"SELECT * FROM galleryWebcams w INNER JOIN menu b ON w.id = b.guid WHERE b.guidPadre = ? AND b.area_id = ?";
	/** 
	 * Query SQL da eseguire per selezionare l'url di una webcam */
	protected static final String SELECT_WEBCAM_URL = 		"SELECT url FROM galleryWebcams WHERE id = ?";

	/** 
	 * Query SQL da eseguire per selezionare un itinerario che ha come guid quella passata come valore
	 * nel parametro */
	protected static final String SELECT_ITINERARIO = 		"SELECT * FROM items WHERE guid = ? AND area_id = ?";
	/**
	 * Same text as SELECT_ITINERARIO. Both need guid and area_id bound in that order.
	 */
	protected static final String SELECT_ITEM = 		"SELECT * FROM items WHERE guid = ? AND area_id = ?";
	
	/**
	 * Lists item images whose guid and area pair has no menu row. m.area_id IS NULL marks a LEFT
	 * JOIN with no match, because a matched row always carries the image's own area_id.
	 */
	protected static final String SELECT_ITEM_IMAGE_NOT_IN_MENU = 		"SELECT i.imageName FROM itemsImages i LEFT JOIN menu m ON i.area_id = m.area_id AND i.guid = m.guid WHERE m.area_id IS NULL";
	
	/**
	 * Query SQL da eseguire per selezionare le immagini degli hotel 
	 * Il codice si riferisce all'id che identifica l'hotel */
	protected static final String SELECT_HOTEL_IMAGE = 		"SELECT imageName FROM hotelsImages WHERE guid = ? ORDER BY hotelsImagesid";
	/**
	 * The area sits inside a quoted literal rather than a ? placeholder, so binding arguments
	 * cannot supply it. The rows returned are hotel images with no menu row for that guid in that
	 * area.
	 */
	protected static final String SELECT_HOTEL_IMAGE_NOT_IN_MENU = 		"SELECT i.imageName FROM hotelsImages i LEFT JOIN menu m ON m.area_id = '%@' AND i.guid = m.guid WHERE m.area_id IS NULL";
	/** Query SQL da eseguire per cancellare hotels non più nei menu
	 */
	protected static final String DELETE_HOTEL_NOT_IN_MENU = 
		"DELETE FROM hotels WHERE hotelid IN" +
		"(SELECT h.hotelid " +
		"FROM hotels h" +
		" LEFT JOIN menu m ON h.guid = m.guid" +
		" AND m.area_id = h.area_id" +
		" WHERE m.area_id IS NULL)";

	/** Query SQL da eseguire per cancellare immagini degli hotel non più presenti
	 */
	protected static final String DELETE_HOTEL_IMAGE_NOT_IN_MENU = 
		"DELETE FROM hotelsImages WHERE hotelsImagesid IN " +
		"(SELECT i.hotelsImagesid " +
		"FROM hotelsImages i" +
		" LEFT JOIN hotels h ON i.guid = h.guid" +
		" WHERE h.guid IS NULL)";

	/**
	 * Query SQL da eseguire per selezionare un hotel 
	 * Il codice si riferisce all'id che identifica l'hotel */
	protected static final String SELECT_HOTEL = 		"SELECT * FROM hotels WHERE guid = ?";
	
	/**
	 * Query SQL da eseguire per selezionare un hotel tramite guid e area id */
	protected static final String SELECT_HOTELS_BY_GUIDS = 		"SELECT * FROM hotels WHERE (guid = ? AND area_id = ?) ";
	
	/**
	 * Query SQL da eseguire per selezionare un item tramite guid e area id */
	protected static final String SELECT_ITEM_BY_GUIDS = 		"SELECT * FROM items WHERE (guid = ? AND area_id = ?) ";

	/** 
	 * Query SQL da eseguire per inserire una stage nella tabella
	 * stages.
	 * */
	protected static final String INSERT_STAGES = 
		"INSERT OR REPLACE INTO stages " +
		"(guid,itiner,name,ordine,descr,url,pois," +
		"place,lat,lon,geohash) " +
		"VALUES (?,?,?,?,?,?,?,?,?,?,?)";
	
	/** 
	 * Query SQL da eseguire per inserire una immagine relativa ad una stage.
	 * */
	protected static final String INSERT_STAGES_IMAGES = 		"INSERT OR REPLACE INTO stagesImages (guid,area_id,imageName) VALUES (?,?,?)";
	
	/** 
	 * Query SQL da eseguire per inserire la posizione di un item.
	 * */
	protected static final String INSERT_ITEM_LOCATION = 		"INSERT OR REPLACE INTO itemsLocation (guid,area_id,lat,lon,geohash) VALUES (?,?,?,?,?)";
	
	/** 
	 * Query SQL da eseguire per inserire la posizione di un itinerario.
	 * */
	protected static final String INSERT_ITINERARI_LOCATION = 		"INSERT OR REPLACE INTO itemsLocation (guid,area_id,lat,lon,geohash) VALUES (?,?,?,?,?)";

	/** 
	 * Query SQL da eseguire per selezionare le stage di un itinerario 
	 * in ordine 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String SELECT_STAGES = 		"SELECT * FROM stages WHERE itiner = ? ORDER BY ordine";
	
	/** 
	 * Query SQL da eseguire per selezionare una sola stage di un itinerario 
	 * Il codice si riferisce all'id che identifica la stage */
	protected static final String SELECT_STAGE = 		"SELECT * FROM stages WHERE guid = ?";
	
	/** Query SQL da eseguire per selezionare le immagini delle stage 
	 * Il codice si riferisce all'id che identifica la stage */
	protected static final String SELECT_STAGES_IMAGE = 		"SELECT imageName FROM stagesImages WHERE guid = ? AND area_id = ? ORDER BY stagesImagesid";
	
	/** Query SQL da eseguire per selezionare le immagini delle stage 
	 * non più presenti */
	protected static final String SELECT_SELECT_IMAGE_NOT_IN_MENU = 		"SELECT i.imageName FROM stagesImages i LEFT JOIN stages s ON s.guid = i.guid WHERE s.guid IS NULL";

	/** Query SQL da eseguire per cancellare stage di itinerari non più presenti
	 */
	protected static final String DELETE_STAGES_NOT_IN_MENU = 
		"DELETE FROM stages WHERE stagesId IN" +
		"(SELECT s.stagesId " +
		"FROM stages s" +
		" LEFT JOIN items i ON s.itiner = i.guid" +
		" WHERE i.guid IS NULL)";
	
	/** Query SQL da eseguire per cancellare immagini delle stage non più presenti
	 */
	protected static final String DELETE_STAGES_IMAGE_NOT_IN_MENU = 
		"DELETE FROM stagesImages WHERE stagesImagesid IN " +
		"(SELECT i.stagesImagesid " +
		"FROM stagesImages i" +
		" LEFT JOIN stages s ON s.guid = i.guid" +
		" WHERE s.guid IS NULL)";
	
	/**
	 * NOT IN holds a single bound value, so each execution keeps exactly one guid. Every other
	 * stage of the itinerary is deleted.
	 */
	protected static final String DELETE_STAGES_NOT_MORE_IN_ITINERARIO = 
		"DELETE FROM stages WHERE itiner = ? AND guid NOT IN (?)";
	
	/** Query SQL da eseguire per cancellare items non più nei menu
	 */
	protected static final String DELETE_ITEM_NOT_IN_MENU = 
		"DELETE FROM items WHERE itemsid IN" +
		"(SELECT i.itemsid " +
		"FROM items i" +
		" LEFT JOIN menu m ON i.guid = m.guid" +
		" AND i.area_id = m.area_id" +
		" WHERE m.area_id IS NULL)";
	
	/** Query SQL da eseguire per cancellare immagini degli items non più presenti
	 */
	protected static final String DELETE_ITEM_IMAGE_NOT_IN_MENU = 
		"DELETE FROM itemsImages WHERE itemsImagesid IN " +
		"(SELECT i.itemsImagesid " +
		"FROM itemsImages i" +
		" LEFT JOIN items h ON i.guid = h.guid" +
		" AND i.area_id = h.area_id" +
		" WHERE h.area_id IS NULL)";

	/** Query SQL da eseguire per selezionare le posizioni delle stage di un itinerario 
	 * in ordine 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String SELECT_STAGES_LOCATION = 		"SELECT lat, lon, geohash FROM stages WHERE itiner = ? ORDER BY ordine";
	
	/** 
	 * Query SQL da eseguire per selezionare la posizione di un itinerario 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String SELECT_ITINERARI_LOCATION = 		"SELECT lat, lon, geohash FROM itemsLocation WHERE guid = ?";
	/**
	 * Filters on area as well. SELECT_ITINERARI_LOCATION matches guid alone and can return one row
	 * per area for the same guid.
	 */
	protected static final String SELECT_ITEM_LOCATION = 		"SELECT lat, lon, geohash FROM itemsLocation WHERE guid = ? AND area_id = ?";
	
	/** 
	 * Query SQL da eseguire per selezionare una stage in particolare 
	 * tramite il suo ordine 
	 * Il codice si riferisce all'id che identifica l'itinerario */
	protected static final String SELECT_STAGE_BY_ORDINE = 		"SELECT * FROM stages WHERE itiner = ? AND ordine = ?";

	/**
	 * Query SQL da eseguire per inserire un segnalatoDa di un item 
	 * */
	protected static final String UPDATE_SEGNALATO_DA = "UPDATE items SET segnalatoda = ? WHERE guid = ? AND area_id = ?";

	/**
	 * Query SQL da eseguire per selezionare i commenti di un hotel 
	 * */
	protected static final String SELECT_COMMENT = 
		"SELECT guidhotel,comment,date,nick,recommended,score,type " +
		"FROM comments WHERE guidhotel = ?";
	
	/**
	 * The OR makes empty-string stages match too, because NOT NULL alone is already true for ''.
	 * Only rows whose stages is NULL are excluded. Values written through bindString are never
	 * NULL.
	 */
	protected static final String CHECK_STAGES_FOR_PARENT_AND_AREA = 		"SELECT * FROM items a INNER JOIN menu b on a.guid = b.guid WHERE (a.stages != '' OR a.stages NOT NULL) AND b.guidPadre = ? AND a.area_id = ?";
	
	/**
	 * Same test as CHECK_STAGES_FOR_PARENT_AND_AREA without the menu join: every item with a
	 * non-NULL stages column matches, including ''.
	 */
	protected static final String CHECK_STAGES = 		"SELECT * FROM items WHERE stages != '' OR stages NOT NULL";

	/**
	 * Query SQL da eseguire per inserire un settaggio 
	 * */
	protected static final String INSERT_SETTINGS = "INSERT OR REPLACE INTO settings (key,value) VALUES (?,?)";

	/**
	 * Query SQL da eseguire per estrarre i settings relativi ad una chiave primaria 
	 * */
	protected static final String SELECT_SETTINGS = "SELECT value FROM settings WHERE key = ?";

	/**
	 * Query SQL da eseguire per eliminare tutti i settings 
	 * */
	protected static final String DELETE_SETTINGS = "DELETE FROM settings";

	/**
	 * Query SQL da eseguire per inserire le immagini delle cose da vedere
	 * */
	protected static final String INSERT_CC_IMAGES = "INSERT INTO ccImages (id, value) VALUES (?,?)";

	/**
	 * Query SQL da eseguire per eliminare tutta la tabella delle cose da vedere
	 * */
	protected static final String DELETE_CC_IMAGES = "DELETE FROM ccImages";

	/**
	 * Query SQL da eseguire per estrarre le immagini delle cose da vedere 
	 * */
	protected static final String SELECT_CC_IMAGES = "SELECT * FROM ccImages";

	/**
	 * Query SQL da eseguire per inserire le immagini della tabella raccImages
	 * */
	protected static final String INSERT_RACC_IMAGES = "INSERT INTO raccImages (id, img, imgList) VALUES (?,?,?)";

	/**
	 * Query SQL da eseguire per eliminare tutta la tabella raccImages
	 * */
	protected static final String DELETE_RACC_IMAGES = "DELETE FROM raccImages";

	/**
	 * Query SQL da eseguire per estrarre le immagini della tabella raccImages 
	 * */
	protected static final String SELECT_RACC_IMAGES = "SELECT * FROM raccImages";

	/**
	 * Query SQL da eseguire per inserire un elemento di ricerca hotel
	 * */
	protected static final String INSERT_SEARCH_HOTELS = "INSERT INTO searchHotels (id, color, label, value) VALUES (?,?,?,?)";

	/**
	 * Query SQL da eseguire per eliminare tutta la tabella di ricerca hotel
	 * */
	protected static final String DELETE_SEARCH_HOTELS = "DELETE FROM searchHotels";

	/**
	 * Query SQL da eseguire per estrarre gli elementi di ricerca hotel 
	 * */
	protected static final String SELECT_SEARCH_HOTELS = "SELECT * FROM searchHotels";

	/**
	 * Query SQL da eseguire per estrarre i comuni di un tipo e una chiave
	 * tra i guid indicati
	 * */
	protected static final String SELECT_SEARCH_HOTELS_LOOKUP_TOWNS = 
		"SELECT * FROM lookupNames " +
		"WHERE type = ? AND keyvalue = ? AND guid IN (%s) " +
		"ORDER BY name";	
	
	/**
	 * The keyvalue test sits in the ON clause of an INNER JOIN, so it filters like a WHERE. Search
	 * entries with no lookup row for that key are dropped. SELECT * returns columns from both
	 * tables.
	 */
	protected static final String SELECT_SEARCH_HOTELS_LOOKUP_REGIONS = 
		"SELECT * FROM searchHotels s " +
		"INNER JOIN lookupNames l ON s.id = l.guid " +
		"AND keyvalue = ? " +
		"ORDER BY l.name";	
	
	/**
	 * Binds keyvalue first, then type. SELECT_SEARCH_HOTELS_LOOKUP_TOWNS binds type first, so
	 * arguments cannot be reused in the same order.
	 */
	protected static final String SELECT_LOOKUP = 
		"SELECT * FROM lookupNames " +
		"WHERE keyvalue = ? " +
		"AND type = ? " +
		"ORDER BY name";	
	
	/**
	 * Like SELECT_LOOKUP without the type filter: every lookup row for the key, ordered by name.
	 */
	protected static final String SELECT_LOOKUP_NAME = 
		"SELECT * FROM lookupNames " +
		"WHERE keyvalue = ? " +
		"ORDER BY name";
	
	/**
	 * Query SQL da eseguire per inserire un filtro servizi
	 * */
	protected static final String INSERT_FILTER_FACILITIES = "INSERT INTO filterFacilities (value) VALUES (?)";

	/**
	 * Query SQL da eseguire per eliminare tutti i filtri servizi
	 * */
	protected static final String DELETE_FILTER_FACILITIES = "DELETE FROM filterFacilities";

	/**
	 * Query SQL da eseguire per estrarre i filtri servizi 
	 * */
	protected static final String SELECT_FILTER_FACILITIES = "SELECT * FROM filterFacilities";

	/**
	 * Query SQL da eseguire per inserire un filtro di ricerca
	 * */
	protected static final String INSERT_SEARCH_FILTERS = "INSERT INTO searchFilters (value) VALUES (?)";

	/**
	 * Query SQL da eseguire per estrarre i filtri di ricerca 
	 * */
	protected static final String SELECT_SEARCH_FILTERS = "SELECT * FROM searchFilters";

	/**
	 * Query SQL da eseguire per eliminare tutti i filtri di ricerca
	 * */
	protected static final String DELETE_SEARCH_FILTERS = "DELETE FROM searchFilters";

	/**
	 * Query SQL da eseguire per la modifica del my trentino di un hotel
	 * */
	protected static final String UPDATE_HOTEL_MYTRENTINO = "UPDATE hotels SET mytrentino = ? WHERE guid = ? AND area_id = ?";

	/**
	 * Query SQL da eseguire per la modifica della nota sull'hotel
	 * */
	protected static final String UPDATE_HOTEL_NOTA = "UPDATE hotels SET nota = ? WHERE guid = ? AND area_id = ?";

	/**
	 * Query SQL da eseguire per inserire le immagini delle stanze
	 * */
	protected static final String INSERT_ROOM_IMAGES = "INSERT OR REPLACE INTO roomsImages (guid,imageName) VALUES (?,?)";

	/** Query SQL da eseguire per selezionare le immagini di una stanza */
	protected static final String SELECT_ROOM_IMAGE = 		"SELECT imageName FROM roomsImages WHERE guid = ? ORDER BY roomsImagesid";

	/** Query SQL da eseguire per selezionare le immagini delle stanze non più presenti */
	protected static final String SELECT_ROOM_IMAGE_NOT_IN_MENU = 		"SELECT i.imageName FROM roomsImages i LEFT JOIN rooms r ON r.guid = i.guid WHERE r.guid IS NULL";

	/** Query SQL da eseguire per cancellare le stanze di hotel non più presenti
	 */
	protected static final String DELETE_ROOM_NOT_IN_MENU = 
		"DELETE FROM rooms WHERE roomsid IN" +
		"(SELECT r.roomsid " +
		"FROM rooms r" +
		" LEFT JOIN hotels h ON r.service_provider = h.guid" +
		" WHERE h.guid IS NULL)";

	/** Query SQL da eseguire per cancellare immagini delle stanze non più presenti
	 */
	protected static final String DELETE_ROOM_IMAGE_NOT_IN_MENU = 
		"DELETE FROM roomsImages WHERE roomsImagesid IN " +
		"(SELECT i.roomsImagesid " +
		"FROM roomsImages i" +
		" LEFT JOIN rooms r ON r.guid = i.guid" +
		" WHERE r.guid IS NULL)";

	/** Query SQL da eseguire per cancellare le immagini di una stanza dal 
	 * database */
	protected static final String DELETE_ROOM_IMAGE = "DELETE FROM roomsImages WHERE guid = ?";

	/** Query SQL da eseguire per selezionare le stanze di un hotel */
	protected static final String SELECT_ROOM = 		"SELECT * FROM rooms WHERE service_provider = ?";
	
	
	
	/** Lega una stringa allo statement, usando la stringa vuota al posto di null. */
	protected static void bindString(SQLiteStatement statement, int index, String value) {
		// Null is stored as "", so a column filled through this helper is never NULL. Null and
		// empty input cannot be told apart when read back. This is why filters such as nota != ''
		// see '' instead of NULL.
		if (value != null) {
			// The index is 1-based, matching the position of the ? in the statement text.
			statement.bindString(index, value);			
		} else {
			// SQLiteStatement.bindString throws IllegalArgumentException on null, so the null case
			// has to be mapped before binding.
			statement.bindString(index, "");
		}
	}
	
	/** Lega un long allo statement, usando 0 al posto di -1. */
	protected static void bindLong(SQLiteStatement statement, int index, long value) {
		// -1 acts as a "no value" marker and is stored as 0. For example, bindLong(s, 3, -1) and
		// bindLong(s, 3, 0) leave the same value, so a real -1 can never be written.
		if (value != -1) {
			// Any value other than -1, including other negatives, is bound unchanged.
			statement.bindLong(index, value);			
		} else {
			statement.bindLong(index, 0);
		}
	}
}
