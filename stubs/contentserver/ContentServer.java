package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local replacement of the app's content server. It serves, on 127.0.0.1 only, the sample data
 * kept as JSON files in stubs/contentserver/data (or in the folder named by the system property
 * "contentserver.data"):
 * <ul>
 * <li>/tnmt/get_update/{id}/{lang}/iphone/{max_update}/size/V4/{show|hide}_itinerari/ : the number
 * of records changed after max_update;</li>
 * <li>the same without "size": the update zip that DBManager.isToUpDate installs;</li>
 * <li>/tnmt/get_meteo/{lang}/ : the Meteo forecast of the area's towns, from today;</li>
 * <li>/images/... and /tnmt/get_image/gallery/iphone/thumb_{name} : plain PNG placeholders for the
 * image names the data holds;</li>
 * <li>/hotels/... : the hotel availability search of TrentinoSearchAndBookFragment.</li>
 * </ul>
 * Data layout: every record file in the data folder holds the language-neutral fields of each
 * record plus its own change date "max_update"; the files of the same name in data/it and data/en
 * hold the texts of the same records (matched by guid or id, and area_id when present), which are
 * laid over them. menu.json lives only in the language folders.
 */
public class ContentServer {

	public static final String DATA_PROPERTY = "contentserver.data";
	public static final String DEFAULT_DATA = "stubs/contentserver/data";
	public static final String DEFAULT_LANGUAGE = "it";

	/** Lookup keys as DBManager reads them. */
	private static final String KEY_TRATTAMENTO = "trattamento";
	/** Children younger than this stay for free, younger than CHILD_HALF_AGE pay half. */
	private static final int CHILD_FREE_AGE = 3;
	private static final int CHILD_HALF_AGE = 12;
	private static final int DEFAULT_CHILD_AGE = 9;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;

	private ContentServer(HttpServer server, ExecutorService executor, File dataDir) {
		this.server = server;
		this.executor = executor;
		this.dataDir = dataDir;
	}

	/** Starts the server on 127.0.0.1 and the given port (0 = any free port). */
	public static ContentServer start(int port) throws IOException {
		File data = new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA));
		if (!new File(data, "items.json").isFile()) {
			throw new IOException("no sample data in " + data.getAbsolutePath());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		final ContentServer cs = new ContentServer(server, executor, data);
		server.createContext("/", cs::handle);
		server.setExecutor(executor);
		server.start();
		return cs;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ContentServer cs = start(port);
		System.out.println("Content server on http://" + cs.getHost() + "/ serving " + cs.dataDir.getAbsolutePath());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "127.0.0.1:PORT", the value of the app's uriServices preference. */
	public String getHost() {
		return "127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/tnmt/get_update/")) {
				update(ex, path.substring("/tnmt/get_update/".length()));
			} else if (path.startsWith("/tnmt/get_meteo/")) {
				meteo(ex, path.substring("/tnmt/get_meteo/".length()));
			} else if (path.startsWith("/tnmt/get_image/")) {
				image(ex, path.substring("/tnmt/get_image/".length()));
			} else if (path.startsWith("/images/")) {
				image(ex, path.substring("/images/".length()));
			} else if (path.startsWith("/hotels/")) {
				search(ex, path.substring("/hotels/".length()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ data files

	private JsonElement readFile(File f) throws IOException {
		if (!f.isFile()) {
			return null;
		}
		Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8);
		try {
			return JsonParser.parseReader(r);
		} finally {
			r.close();
		}
	}

	private File langDir(String lang) {
		File d = new File(dataDir, lang);
		return d.isDirectory() ? d : new File(dataDir, DEFAULT_LANGUAGE);
	}

	/** The records of a file: the array itself, or the "content" array of an object. */
	private static JsonArray records(JsonElement e) {
		if (e == null) {
			return new JsonArray();
		}
		if (e.isJsonObject()) {
			JsonElement c = e.getAsJsonObject().get("content");
			return c != null && c.isJsonArray() ? c.getAsJsonArray() : new JsonArray();
		}
		return e.getAsJsonArray();
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String key(JsonObject o, boolean withArea) {
		String id = str(o, "guid");
		if (id == null) {
			id = str(o, "id");
		}
		String area = withArea ? str(o, "area_id") : null;
		return id + "|" + (area == null ? "" : area);
	}

	/** The records of data/{name}.json with the texts of data/{lang}/{name}.json laid over them. */
	private List<JsonObject> load(String name, String lang) throws IOException {
		JsonArray base = records(readFile(new File(dataDir, name + ".json")));
		Map<String, JsonObject> texts = new HashMap<String, JsonObject>();
		for (JsonElement e : records(readFile(new File(langDir(lang), name + ".json")))) {
			JsonObject t = e.getAsJsonObject();
			texts.put(key(t, true), t);
		}
		List<JsonObject> ret = new ArrayList<JsonObject>();
		for (JsonElement e : base) {
			JsonObject r = e.getAsJsonObject().deepCopy();
			JsonObject t = texts.get(key(r, true));
			if (t == null) {
				t = texts.get(key(r, false));
			}
			if (t != null) {
				for (Map.Entry<String, JsonElement> m : t.entrySet()) {
					r.add(m.getKey(), m.getValue().deepCopy());
				}
			}
			ret.add(r);
		}
		return ret;
	}

	private static String changed(JsonObject r) {
		String d = str(r, "max_update");
		return d == null ? "" : d;
	}

	// ------------------------------------------------------------------ update check and zip

	/** The records of one update, per zip entry, and the newest change date among them. */
	private class Update {
		final Map<String, JsonArray> entries = new HashMap<String, JsonArray>();
		int count;
		String newest;
	}

	private Update buildUpdate(String lang, String since, boolean itinerari) throws IOException {
		Update u = new Update();
		u.newest = since;
		// Entries whose table DBManager empties before inserting go whole when any record changed;
		// the others carry only the changed records.
		addEntry(u, "lookup", load("lookup", lang), since, true);
		addEntry(u, "items", load("items", lang), since, false);
		addEntry(u, "hotels", load("hotels", lang), since, false);
		addEntry(u, "rooms", load("rooms", lang), since, false);
		addEntry(u, "galleryimages", load("galleryimages", lang), since, true);
		addEntry(u, "galleryvideo", load("galleryvideo", lang), since, true);
		addEntry(u, "gallerywebcams", load("gallerywebcams", lang), since, true);
		if (itinerari) {
			addEntry(u, "itinerari", load("itinerari", lang), since, false);
			// DBManager replaces all the stages of an itinerary: send them all when the itinerary
			// or any of its stages changed.
			List<JsonObject> stages = load("stages", lang);
			Set<String> itin = new HashSet<String>();
			for (JsonElement e : entry(u, "itinerari")) {
				itin.add(str(e.getAsJsonObject(), "guid"));
			}
			for (JsonObject s : stages) {
				if (changed(s).compareTo(since) > 0) {
					itin.add(str(s, "itiner"));
				}
			}
			JsonArray sent = new JsonArray();
			for (JsonObject s : stages) {
				if (changed(s).compareTo(since) > 0) {
					u.count++;
				}
				if (itin.contains(str(s, "itiner"))) {
					newest(u, s);
					sent.add(s);
				}
			}
			u.entries.put("stages", sent);
		}
		// Images go with their owner record.
		addImages(u, "image_items", owners(u, "items", "itinerari"), true);
		addImages(u, "image_hotels", owners(u, "hotels"), false);
		addImages(u, "image_rooms", owners(u, "rooms"), false);
		addImages(u, "image_stages", owners(u, "stages"), false);
		return u;
	}

	private static JsonArray entry(Update u, String name) {
		JsonArray a = u.entries.get(name);
		return a == null ? new JsonArray() : a;
	}

	private static void newest(Update u, JsonObject r) {
		if (changed(r).compareTo(u.newest) > 0) {
			u.newest = changed(r);
		}
	}

	private static void addEntry(Update u, String name, List<JsonObject> all, String since, boolean whole) {
		JsonArray sent = new JsonArray();
		int n = 0;
		for (JsonObject r : all) {
			if (changed(r).compareTo(since) > 0) {
				n++;
			}
		}
		for (JsonObject r : all) {
			if ((whole && n > 0) || changed(r).compareTo(since) > 0) {
				newest(u, r);
				sent.add(r);
			}
		}
		u.count += n;
		u.entries.put(name, sent);
	}

	private static Set<String> owners(Update u, String... names) {
		Set<String> ret = new HashSet<String>();
		for (String name : names) {
			for (JsonElement e : entry(u, name)) {
				ret.add(key(e.getAsJsonObject(), true));
				ret.add(key(e.getAsJsonObject(), false));
			}
		}
		return ret;
	}

	private void addImages(Update u, String name, Set<String> owners, boolean withArea) throws IOException {
		JsonArray sent = new JsonArray();
		for (JsonElement e : records(readFile(new File(dataDir, name + ".json")))) {
			if (owners.contains(key(e.getAsJsonObject(), withArea))) {
				sent.add(e);
			}
		}
		u.entries.put(name, sent);
	}

	/** id/lang/iphone/max_update/[size]/V4/{show|hide}_itinerari/ */
	private void update(HttpExchange ex, String rest) throws IOException {
		String[] p = rest.split("/", -1);
		if (p.length < 7 || !p[2].equals("iphone") || !p[5].equals("V4")
				|| !(p[4].equals("size") || p[4].equals(""))
				|| !(p[6].equals("show_itinerari") || p[6].equals("hide_itinerari"))
				|| !p[3].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") || !p[1].matches("[a-z]{2}")) {
			notFound(ex);
			return;
		}
		Update u = buildUpdate(p[1], p[3], p[6].equals("show_itinerari"));
		if (p[4].equals("size")) {
			send(ex, 200, "text/plain", String.valueOf(u.count).getBytes(StandardCharsets.US_ASCII));
			return;
		}
		send(ex, 200, "application/zip", zip(u, p[1]));
	}

	private byte[] zip(Update u, String lang) throws IOException {
		Gson gson = new Gson();
		String base = "http://" + getHost() + "/images/";
		Locale locale = new Locale(langDir(lang).getName());

		JsonObject misc = readFile(new File(dataDir, "misc.json")).getAsJsonObject();
		misc.addProperty("max_update", u.newest);
		misc.addProperty("base_url_images", base);
		misc.addProperty("base_url_hotels", "http://" + getHost() + "/hotels/");

		Map<String, JsonElement> out = new HashMap<String, JsonElement>();
		out.put("misc.json", misc);
		out.put("menu.json", readFile(new File(langDir(lang), "menu.json")));
		for (Map.Entry<String, JsonArray> e : u.entries.entrySet()) {
			JsonArray list = e.getValue();
			if (list.size() == 0) {
				continue;
			}
			for (JsonElement r : list) {
				complete(r.getAsJsonObject(), base, locale);
			}
			String name = e.getKey();
			if (name.equals("items") || name.equals("hotels") || name.equals("rooms")) {
				JsonObject o = new JsonObject();
				o.addProperty("max_update", u.newest);
				o.add("content", list);
				out.put(name + ".json", o);
			} else if (name.equals("itinerari") || name.equals("stages")) {
				JsonObject o = new JsonObject();
				o.add("content", list);
				out.put(name + ".json", o);
			} else {
				out.put(name + ".json", list);
			}
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		for (Map.Entry<String, JsonElement> e : out.entrySet()) {
			zos.putNextEntry(new ZipEntry(e.getKey()));
			zos.write(gson.toJson(e.getValue()).getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		zos.close();
		return bytes.toByteArray();
	}

	/**
	 * Makes a record ready for the zip: drops its change date, adds the geohash of its positions,
	 * the printed dates of an event and the full address of a webcam image.
	 */
	private static void complete(JsonObject r, String imageBase, Locale locale) {
		r.remove("max_update");
		JsonElement ll = r.get("lat_long");
		if (ll != null && ll.isJsonArray()) {
			for (JsonElement p : ll.getAsJsonArray()) {
				addGeohash(p.getAsJsonObject(), "lat", "lon");
			}
		} else if (ll != null && ll.isJsonObject()) {
			addGeohash(ll.getAsJsonObject(), "lat", "lon");
		}
		if (r.has("latitude") && r.has("longitude") && !r.has("gh")) {
			r.addProperty("gh", geohash(Double.parseDouble(str(r, "latitude")), Double.parseDouble(str(r, "longitude"))));
		}
		DateTimeFormatter f = DateTimeFormatter.ofPattern("d MMM yyyy", locale);
		if (r.has("event_startdate") && !r.has("event_startd_txt")) {
			r.addProperty("event_startd_txt", LocalDate.parse(str(r, "event_startdate")).format(f));
		}
		if (r.has("event_enddate") && !r.has("event_endd_txt")) {
			r.addProperty("event_endd_txt", LocalDate.parse(str(r, "event_enddate")).format(f));
		}
		String url = str(r, "url");
		if (r.has("th") && url != null && !url.startsWith("http")) {
			r.addProperty("url", imageBase + url);
		}
	}

	private static void addGeohash(JsonObject p, String lat, String lon) {
		if (!p.has("gh") && p.has(lat) && p.has(lon)) {
			p.addProperty("gh", geohash(Double.parseDouble(str(p, lat)), Double.parseDouble(str(p, lon))));
		}
	}

	private static String geohash(double lat, double lon) {
		String chars = "0123456789bcdefghjkmnpqrstuvwxyz";
		double[] la = { -90, 90 };
		double[] lo = { -180, 180 };
		StringBuilder b = new StringBuilder();
		boolean even = true;
		int bit = 0;
		int ch = 0;
		while (b.length() < 9) {
			double[] r = even ? lo : la;
			double v = even ? lon : lat;
			double mid = (r[0] + r[1]) / 2;
			ch <<= 1;
			if (v >= mid) {
				ch |= 1;
				r[0] = mid;
			} else {
				r[1] = mid;
			}
			even = !even;
			if (++bit == 5) {
				b.append(chars.charAt(ch));
				bit = 0;
				ch = 0;
			}
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ weather

	/**
	 * {lang}/ : a three-day forecast for each town of data/meteo.json, from today. Temperatures
	 * follow the season and the town's altitude; the day's weather (the same over the valley) and
	 * its departure from the seasonal mean are derived from the date.
	 */
	private void meteo(HttpExchange ex, String rest) throws IOException {
		String[] p = rest.split("/", -1);
		if (p.length > 2 || !p[0].matches("[a-z]{2}") || (p.length == 2 && !p[1].equals(""))) {
			notFound(ex);
			return;
		}
		Locale locale = new Locale(langDir(p[0]).getName());
		LocalDate today = LocalDate.now();
		JsonObject meteo = new JsonObject();
		meteo.addProperty("Date", today.toString());
		JsonArray cities = new JsonArray();
		String[] slots = { "0", "1", "2" };
		for (JsonElement e : records(readFile(new File(dataDir, "meteo.json")))) {
			JsonObject town = e.getAsJsonObject();
			JsonObject c = new JsonObject();
			c.addProperty("name", str(town, "name"));
			c.addProperty("lat", str(town, "lat"));
			c.addProperty("lon", str(town, "lon"));
			double alt = town.get("alt").getAsDouble();
			for (int i = 0; i < slots.length; i++) {
				LocalDate d = today.plusDays(i);
				long day = d.toEpochDay();
				// Mean temperature at 1000 m: about -3 in January, 20 in July; -6.5 degrees per km.
				double mean = 8.5 - 11.5 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 20) / 365.25) - 0.0065 * (alt - 1000);
				// The forecast is computed, not observed: the epoch day goes through a fixed
				// multiply-add hash, so every run gives the same weather for the same date and the
				// same sky for all towns, and it follows no real weather, unlike a forecast
				// service. For example, sky 0 to 3 gives desc "1" and no rain, while sky 9 gives
				// desc "4" (or "5" when tmax is at most 2) and prec 8.
				long hash = day * 6364136223846793005L + 1442695040888963407L;
				hash ^= hash >>> 29;
				double shift = (Math.floorMod(hash >>> 8, 13) - 6) / 2.0;
				int sky = Math.floorMod(hash, 10);
				int range = sky < 6 ? 6 : 4;
				long tmin = Math.round(mean + shift - range);
				long tmax = Math.round(mean + shift + range);
				int prec = sky >= 8 ? (sky - 7) * 4 : 0;
				String desc = sky < 4 ? "1" : sky < 6 ? "2" : sky < 8 ? "3" : tmax <= 2 ? "5" : "4";
				JsonObject f = new JsonObject();
				f.addProperty("tmin", String.valueOf(tmin));
				f.addProperty("tmax", String.valueOf(tmax));
				f.addProperty("desc", desc);
				f.addProperty("prec", String.valueOf(prec));
				c.add(slots[i], f);
			}
			cities.add(c);
		}
		meteo.add("City", cities);
		JsonArray text = new JsonArray();
		for (int i = 0; i < slots.length; i++) {
			LocalDate d = today.plusDays(i);
			JsonObject t = new JsonObject();
			t.addProperty("day", d.getDayOfWeek().getDisplayName(TextStyle.FULL, locale));
			t.addProperty("month", d.getMonth().getDisplayName(TextStyle.FULL, locale));
			t.addProperty("num", String.valueOf(d.getDayOfMonth()));
			text.add(t);
		}
		meteo.add("Text", text);
		send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(meteo).getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ images

	/** Colour of the placeholders of each image folder. */
	private static final Map<String, int[]> COLORS = new HashMap<String, int[]>();
	static {
		COLORS.put("hotels", new int[] { 0x3b, 0x6e, 0xa8 });
		COLORS.put("items", new int[] { 0x4f, 0x9a, 0x3c });
		COLORS.put("rooms", new int[] { 0xd0, 0x84, 0x2c });
		COLORS.put("gallery", new int[] { 0x7d, 0x4e, 0xa6 });
		COLORS.put("stages", new int[] { 0x8a, 0x5a, 0x3b });
		COLORS.put("app", new int[] { 0x2a, 0x9d, 0x9a });
		COLORS.put("webcams", new int[] { 0x70, 0x78, 0x80 });
	}

	/**
	 * {folder}/iphone/{name}, webcams/{W}x{H}/{name} and gallery/iphone/thumb_{name}, for the image
	 * names the data holds.
	 */
	private void image(HttpExchange ex, String rest) throws IOException {
		String[] p = rest.replaceAll("/+", "/").replaceAll("^/", "").split("/", -1);
		if (p.length != 3 || !COLORS.containsKey(p[0])) {
			notFound(ex);
			return;
		}
		String folder = p[0];
		String name = p[2];
		int w = 160;
		int h = 120;
		if (folder.equals("webcams")) {
			if (!p[1].matches("\\d{2,4}x\\d{2,4}")) {
				notFound(ex);
				return;
			}
			w = Integer.parseInt(p[1].substring(0, p[1].indexOf('x')));
			h = Integer.parseInt(p[1].substring(p[1].indexOf('x') + 1));
		} else if (!p[1].equals("iphone")) {
			notFound(ex);
			return;
		}
		if (folder.equals("gallery") && name.startsWith("thumb_")) {
			name = name.substring("thumb_".length());
			w = 80;
			h = 80;
		}
		if (!imageNames(folder).contains(name)) {
			notFound(ex);
			return;
		}
		// Every image is a flat single-colour PNG chosen by folder: 160x120, 80x80 for gallery
		// thumbs, or the size in the webcam path. A real image server would return the picture
		// itself, so the app's layouts only ever see these fixed sizes and colours here.
		send(ex, 200, "image/png", png(w, h, COLORS.get(folder)));
	}

	private Set<String> imageNames(String folder) throws IOException {
		Set<String> names = new HashSet<String>();
		if (folder.equals("hotels") || folder.equals("items") || folder.equals("rooms") || folder.equals("stages")) {
			for (JsonElement e : records(readFile(new File(dataDir, "image_" + folder + ".json")))) {
				for (JsonElement n : e.getAsJsonObject().getAsJsonArray("images")) {
					names.add(n.getAsString());
				}
			}
		} else if (folder.equals("gallery")) {
			for (JsonElement e : records(readFile(new File(dataDir, "galleryimages.json")))) {
				names.add(str(e.getAsJsonObject(), "image"));
			}
		} else if (folder.equals("webcams")) {
			for (JsonElement e : records(readFile(new File(dataDir, "gallerywebcams.json")))) {
				names.add(str(e.getAsJsonObject(), "th"));
				String url = str(e.getAsJsonObject(), "url");
				if (url != null) {
					names.add(url.substring(url.lastIndexOf('/') + 1));
				}
			}
		} else if (folder.equals("app")) {
			JsonObject misc = readFile(new File(dataDir, "misc.json")).getAsJsonObject();
			for (String k : new String[] { "home_image", "splash_image", "speciale_sci", "speciale_outdoor" }) {
				names.add(str(misc, k));
			}
			for (JsonElement e : misc.getAsJsonArray("cc_images")) {
				names.add(str(e.getAsJsonObject(), "value"));
			}
			for (JsonElement e : misc.getAsJsonArray("racc_images")) {
				names.add(str(e.getAsJsonObject(), "img"));
				names.add(str(e.getAsJsonObject(), "img_list"));
			}
			File[] dirs = dataDir.listFiles(File::isDirectory);
			for (File d : dirs == null ? new File[0] : dirs) {
				JsonElement menu = readFile(new File(d, "menu.json"));
				if (menu != null) {
					addMenuImages(menu, names);
				}
			}
		}
		names.remove(null);
		return names;
	}

	private static void addMenuImages(JsonElement e, Set<String> names) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
				if (m.getKey().equals("image") && m.getValue().isJsonPrimitive()) {
					names.add(m.getValue().getAsString());
				} else {
					addMenuImages(m.getValue(), names);
				}
			}
		} else if (e.isJsonArray()) {
			for (JsonElement c : e.getAsJsonArray()) {
				addMenuImages(c, names);
			}
		}
	}

	/** A w x h PNG of one colour. */
	private static byte[] png(int w, int h, int[] rgb) throws IOException {
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			int o = y * (1 + w * 3);
			raw[o] = 0;
			for (int x = 0; x < w; x++) {
				raw[o + 1 + x * 3] = (byte) rgb[0];
				raw[o + 2 + x * 3] = (byte) rgb[1];
				raw[o + 3 + x * 3] = (byte) rgb[2];
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		writeInt(ihdr, w);
		writeInt(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	// ------------------------------------------------------------------ hotel search

	/**
	 * The path TrentinoSearchAndBookFragment appends to hotel_base_url:
	 * {places}/{adults}/{children}/{from}/{to}/{minPrice}/{maxPrice}/{facilities}/{types}/{stars}/
	 * {clubs}/{getPrice}/{childrenAges}/{accomodationType}/{searchType}/{mealCode}/R2, lists joined
	 * with "-" (ages with ","). Answers the SearchResultGroup[] of the hotels that have rooms for
	 * the party, each room priced for the nights and people asked.
	 */
	private void search(HttpExchange ex, String rest) throws IOException {
		String[] p = rest.split("/", -1);
		if (p.length < 16) {
			notFound(ex);
			return;
		}
		int adults;
		int children;
		int nights = 1;
		Float min = null;
		Float max = null;
		try {
			adults = Integer.parseInt(p[1]);
			children = Integer.parseInt(p[2]);
			// The dates only give the number of nights; no room is ever booked out, so, unlike a
			// real availability search, every matching room is offered for any dates. Equal or
			// reversed dates give zero or fewer nights and an empty result.
			if (!p[3].equals("") && !p[4].equals("")) {
				nights = (int) ChronoUnit.DAYS.between(LocalDate.parse(p[3]), LocalDate.parse(p[4]));
			}
			if (!p[5].equals("")) {
				min = Float.valueOf(p[5]);
			}
			if (!p[6].equals("")) {
				max = Float.valueOf(p[6]);
			}
		} catch (Exception e) {
			send(ex, 400, "text/plain", ("bad search: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Set<String> facilities = list(p[7], "-");
		Set<String> types = list(p[8], "-");
		Set<String> stars = list(p[9], "-");
		Set<String> clubs = list(p[10], "-");
		boolean total = p[11].equals("TotalPrice");
		List<Integer> ages = new ArrayList<Integer>();
		for (String a : p[12].split(",")) {
			if (a.trim().matches("\\d+")) {
				ages.add(Integer.valueOf(a.trim()));
			}
		}
		while (ages.size() < children) {
			ages.add(DEFAULT_CHILD_AGE);
		}
		String accomodation = p[13];
		String meal = p[15];

		List<JsonObject> lookups = load("lookup", DEFAULT_LANGUAGE);
		Map<String, String> mealCodes = new HashMap<String, String>();
		for (JsonObject l : lookups) {
			if (KEY_TRATTAMENTO.equals(str(l, "keyvalue"))) {
				mealCodes.put(str(l, "id"), str(l, "type"));
			}
		}
		Set<String> towns = towns(list(p[0], "-"));

		JsonArray result = new JsonArray();
		if (nights <= 0) {
			send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		List<JsonObject> rooms = load("rooms", DEFAULT_LANGUAGE);
		List<JsonObject> groups = new ArrayList<JsonObject>();
		for (JsonObject hotel : load("hotels", DEFAULT_LANGUAGE)) {
			if (!towns.isEmpty() && !towns.contains(String.valueOf(str(hotel, "address_town")).toLowerCase(Locale.ROOT))) {
				continue;
			}
			Set<String> hotelFacilities = new HashSet<String>();
			Map<String, Float> meals = new HashMap<String, Float>();
			if (hotel.has("facility")) {
				for (JsonElement e : hotel.getAsJsonArray("facility")) {
					String id = str(e.getAsJsonObject(), "id");
					hotelFacilities.add(id);
					if (mealCodes.containsKey(id)) {
						String v = str(e.getAsJsonObject(), "value");
						meals.put(mealCodes.get(id), v == null || v.equals("") ? 0f : Float.parseFloat(v));
					}
				}
			}
			if (!hotelFacilities.containsAll(facilities)
					|| (!types.isEmpty() && !intersects(types, ids(hotel, "categories")))
					|| (!stars.isEmpty() && !stars.contains(str(hotel, "stars_value")))
					|| (!clubs.isEmpty() && !intersects(clubs, values(hotel, "marketinggroups")))) {
				continue;
			}
			// The meal plan asked for, or else the hotel's cheapest one.
			String mealCode = null;
			if (!meal.equals("")) {
				if (meals.containsKey(meal)) {
					mealCode = meal;
				}
			} else {
				for (Map.Entry<String, Float> m : meals.entrySet()) {
					if (mealCode == null || m.getValue() < meals.get(mealCode)) {
						mealCode = m.getKey();
					}
				}
			}
			if (!meal.equals("") && mealCode == null) {
				continue;
			}
			float supplement = mealCode == null ? 0f : meals.get(mealCode);

			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject room : rooms) {
				if (!str(hotel, "guid").equals(str(room, "service_provider"))
						|| adults < num(room, "adults_min") || adults > num(room, "adults_max")
						|| children < num(room, "children_min") || children > num(room, "children_max")
						|| adults + children > num(room, "occupancy_max")
						|| adults + children < num(room, "occupancy_min")
						|| (!accomodation.equals("") && !accomodation.equalsIgnoreCase(str(room, "accommodationtype"))
								&& !accomodation.equalsIgnoreCase(str(room, "producttype")))) {
					continue;
				}
				// The price comes only from the room's price_from plus the meal supplement, with
				// children under 3 free and under 12 at half. For example, price_from 50,
				// supplement 10, 2 adults and one child aged 9 give 60 + 60 + 30 = 150 a night,
				// and 450 for 3 nights when getPrice is TotalPrice. No rates vary by date as they
				// could on a real booking service.
				float person = Float.parseFloat(str(room, "price_from")) + supplement;
				float night = adults * person;
				for (int i = 0; i < children; i++) {
					int age = ages.get(i);
					night += age < CHILD_FREE_AGE ? 0 : age < CHILD_HALF_AGE ? person / 2 : person;
				}
				float price = Math.round((total ? night * nights : night) * 100) / 100f;
				if ((min != null && price < min) || (max != null && price > max)) {
					continue;
				}
				JsonObject r = new JsonObject();
				r.addProperty("id", str(room, "guid"));
				r.addProperty("pr", price);
				if (mealCode != null) {
					r.addProperty("meal", mealCode);
				}
				found.add(r);
			}
			if (found.isEmpty()) {
				continue;
			}
			found.sort((a, b) -> Float.compare(a.get("pr").getAsFloat(), b.get("pr").getAsFloat()));
			JsonObject g = new JsonObject();
			g.addProperty("id", str(hotel, "guid"));
			g.addProperty("pr", found.get(0).get("pr").getAsFloat());
			JsonArray r = new JsonArray();
			for (JsonObject o : found) {
				r.add(o);
			}
			g.add("r", r);
			groups.add(g);
		}
		groups.sort((a, b) -> Float.compare(a.get("pr").getAsFloat(), b.get("pr").getAsFloat()));
		for (JsonObject g : groups) {
			result.add(g);
		}
		send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The lower-case names of the towns of the places asked: a region stands for its towns. */
	private Set<String> towns(Set<String> places) throws IOException {
		Set<String> guids = new HashSet<String>();
		JsonObject misc = readFile(new File(dataDir, "misc.json")).getAsJsonObject();
		for (String place : places) {
			guids.add(place);
			for (JsonElement e : misc.getAsJsonArray("search_hotels")) {
				if (place.equals(str(e.getAsJsonObject(), "id"))) {
					for (JsonElement t : e.getAsJsonObject().getAsJsonArray("value")) {
						guids.add(t.getAsString());
					}
				}
			}
		}
		Set<String> names = new HashSet<String>();
		File[] dirs = dataDir.listFiles(File::isDirectory);
		for (File d : dirs == null ? new File[0] : dirs) {
			for (JsonObject l : load("lookup", d.getName())) {
				if (guids.contains(str(l, "id")) && str(l, "name") != null) {
					names.add(str(l, "name").toLowerCase(Locale.ROOT));
				}
			}
		}
		if (!places.isEmpty() && names.isEmpty()) {
			names.add("");
		}
		return names;
	}

	private static Set<String> list(String s, String sep) {
		Set<String> ret = new HashSet<String>();
		for (String v : s.split(sep)) {
			if (!v.trim().equals("")) {
				ret.add(v.trim());
			}
		}
		return ret;
	}

	private static boolean intersects(Set<String> a, Set<String> b) {
		for (String s : a) {
			if (b.contains(s)) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> ids(JsonObject o, String key) {
		Set<String> ret = new HashSet<String>();
		if (o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				ret.add(str(e.getAsJsonObject(), "id"));
			}
		}
		return ret;
	}

	private static Set<String> values(JsonObject o, String key) {
		Set<String> ret = new HashSet<String>();
		if (o.has(key)) {
			for (JsonElement e : o.getAsJsonArray(key)) {
				ret.add(e.getAsString());
			}
		}
		return ret;
	}

	private static int num(JsonObject o, String key) {
		String v = str(o, key);
		return v == null || v.equals("") ? 0 : Integer.parseInt(v);
	}
}
