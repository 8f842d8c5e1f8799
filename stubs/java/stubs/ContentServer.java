package stubs;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.autour.Project;
import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the app's content server: a small HTTP server on this machine, at the
 * address Project.SERVER_ADDRESS names, serving the URL layout of com.brisalio.autour.Hosts from a
 * content folder. Usage: ContentServer [folder (stubs/content)] [port (that of SERVER_ADDRESS)].
 *
 * The content folder (stubs/content/ is the one shipped):
 *   site.json           the site: identifier (the app's SITE_IDENTIFIER), name, tags ("disabled"
 *                       stops the app), android_minimum_version (a newer one stops it too).
 *   devices.json        device tags by udid, "*" for any other device; without one, a device is
 *                       unknown to the server.
 *   configuration.json  the application configuration: home_link, home_link_tablet,
 *                       supported_languages. Without it there is no snapshot to load.
 *   objects/**.json     one object a file, its kind in "type" (tour, stop, map, annotation,
 *                       parcel...); its name is the file's name unless it gives one.
 *   files/**            the files, each named by its path under files/.
 *   files.json          the files' settings by name: tags, content_language, mandatory.
 * In an object, a string "@path" (a path in the folder) stands for that object's or file's id.
 *
 * Everything is derived from the folder: an id from the path (CRC-32 in 31 bits), a version
 * from the content (CRC-32), sizes from lengths, an item's snapshot tags from its "tags" (a
 * file's from files.json), the snapshot's parcel tags from the parcels' product_tag. An item
 * tagged "draft" is in the head snapshot only, one tagged "staging" in staging and head, the
 * others in production too. A snapshot's id is the CRC-32 of its bytes. search.fts, the
 * full-text index of the stops' and tours' texts, is made with the app's own FtsGenerator. The
 * folder is read again at each site and head request, so a changed folder gives new versions and
 * snapshots; every object and snapshot served stays available. Files are read when asked for:
 * one changed since its snapshot comes at its new length.
 */
public class ContentServer implements HttpHandler
{
	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private volatile File folder;

	// All that was ever served, by "uid/version" (snapshots by id).
	private final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Object> blobs = new ConcurrentHashMap<String, Object>();
	private final Map<Long, byte[]> snapshots = new ConcurrentHashMap<Long, byte[]>();

	/** The requests answered, as "METHOD path status", for a look at what the app asked. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private JsonNode site, devices;
	private long siteUid, production, staging;
	private byte[] siteJson, head;

	public ContentServer(File folder, int port) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		}));
	}

	/** Starts a server for the folder on the port of Project.SERVER_ADDRESS. */
	public static ContentServer start(File folder) throws IOException
	{
		ContentServer s = new ContentServer(folder, URI.create(Project.SERVER_ADDRESS).getPort());
		s.start();
		return s;
	}

	public void start() throws IOException
	{
		scan();
		server.start();
		System.out.println("[content] serving " + folder + " at " + Project.SERVER_ADDRESS);
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Serves another folder from the next site request on. */
	public void setFolder(File folder)
	{
		this.folder = folder;
	}

	public synchronized long productionSnapshot()
	{
		return production;
	}

	public synchronized long stagingSnapshot()
	{
		return staging;
	}

	public static void main(String[] args) throws IOException
	{
		ContentServer s = new ContentServer(new File(args.length > 0 ? args[0] : "stubs/content"),
				args.length > 1 ? Integer.parseInt(args[1]) : URI.create(Project.SERVER_ADDRESS).getPort());
		s.start();
	}

	@Override
	public void handle(HttpExchange x) throws IOException
	{
		String[] p = x.getRequestURI().getPath().substring("/api/".length()).split("/");
		int status = 404;
		try {
			if (p[0].equals("site") && p.length == 2) {
				scan();
				if (site != null && p[1].equals(site.path("identifier").getTextValue()))
					status = send(x, "application/json", siteJson);
			} else if (p[0].equals("site") && p.length == 3 && p[2].equals("head")) {
				scan();
				if (head != null && p[1].equals(Long.toString(siteUid)))
					status = send(x, "application/octet-stream", head);
			} else if (p[0].equals("device") && p.length == 1) {
				Map<String, String> q = query(x.getRequestURI().getRawQuery());
				String tags = deviceTags(q.get("udid"));
				if (tags != null && Long.toString(siteUid).equals(q.get("application_id"))) {
					ObjectNode d = JSON.createObjectNode();
					d.put("unique_id", q.get("udid"));
					d.put("tags", tags);
					status = send(x, "application/json", JSON.writeValueAsBytes(d));
				}
			} else if (p[0].equals("snapshot") && p.length == 2) {
				byte[] s = snapshots.get(Long.parseLong(p[1]));
				if (s != null)
					status = send(x, "application/octet-stream", s);
			} else if (p[0].equals("object") && p.length == 3) {
				byte[] o = objects.get(p[1] + "/" + p[2]);
				if (o != null)
					status = send(x, "application/json", o);
			} else if (p[0].equals("objects") && p.length == 1 && x.getRequestMethod().equals("POST")) {
				status = send(x, "application/json", batch(x.getRequestBody().readAllBytes()));
			} else if (p[0].equals("blob") && p.length == 3) {
				Object b = blobs.get(p[1] + "/" + p[2]);
				if (b instanceof File && ((File) b).isFile())
					b = Files.readAllBytes(((File) b).toPath());
				if (b instanceof byte[])
					status = send(x, "application/octet-stream", (byte[]) b);
			}
		} catch (Exception e) {
			System.err.println("[content] " + x.getRequestURI() + ": " + e);
			status = 500;
		}
		if (status != 200)
			x.sendResponseHeaders(status, -1);
		x.close();
		log.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + status);
	}

	private static int send(HttpExchange x, String type, byte[] body) throws IOException
	{
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
		return 200;
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new TreeMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private synchronized String deviceTags(String udid)
	{
		JsonNode tags = devices == null || udid == null ? null : devices.has(udid) ? devices.get(udid) : devices.get("*");
		return tags == null ? null : tags.getTextValue();
	}

	/** Answers [[request, {"result": "OK", "object": ...}], ...] for [{"id", "version_id"}, ...]. */
	private byte[] batch(byte[] body) throws IOException
	{
		ArrayNode out = JSON.createArrayNode();
		for (JsonNode r : JSON.readTree(new String(body, StandardCharsets.UTF_8))) {
			byte[] o = objects.get(r.path("id").asText() + "/" + r.path("version_id").asText());
			ArrayNode pair = out.addArray();
			pair.add(r);
			ObjectNode result = pair.addObject();
			result.put("result", o == null ? "NOT_FOUND" : "OK");
			if (o != null)
				result.put("object", JSON.readTree(new String(o, StandardCharsets.UTF_8)));
		}
		return JSON.writeValueAsBytes(out);
	}

	/** One object or file of the folder, as the snapshot lists it. */
	private static class Item
	{
		String path;
		long uid, version;
		boolean file;
		byte[] json;
		List<String> tags = new ArrayList<String>();
		int contentSize;
		String language = "";
		boolean mandatory;
		ObjectNode node;

		int level()
		{
			return tags.contains("draft") ? 2 : tags.contains("staging") ? 1 : 0;
		}
	}

	/** Reads the folder: the site, the devices and the three snapshots of what it holds now. */
	private synchronized void scan() throws IOException
	{
		File root = folder;
		JsonNode siteNode = read(new File(root, "site.json"));
		JsonNode fileSettings = read(new File(root, "files.json"));
		List<Item> items = new ArrayList<Item>();
		for (File f : list(new File(root, "objects"))) {
			if (!f.getName().endsWith(".json"))
				continue;
			String path = relative(root, f);
			byte[] raw = Files.readAllBytes(f.toPath());
			ObjectNode o = (ObjectNode) resolve(root, JSON.readTree(new String(raw, StandardCharsets.UTF_8)), path);
			Item item = object(path, raw, o, f.getName().substring(0, f.getName().length() - ".json".length()));
			items.add(item);
		}
		for (File f : list(new File(root, "files"))) {
			String name = relative(new File(root, "files"), f);
			items.add(file("files/" + name, name, Files.readAllBytes(f.toPath()), fileSettings, f));
		}
		byte[] index = fts(items);
		items.add(file("search.fts", "search.fts", index, fileSettings, index));

		Item config = null;
		File configFile = new File(root, "configuration.json");
		if (configFile.isFile()) {
			byte[] raw = Files.readAllBytes(configFile.toPath());
			config = object("configuration.json", raw,
					(ObjectNode) resolve(root, JSON.readTree(new String(raw, StandardCharsets.UTF_8)), "configuration.json"), "configuration");
			objects.put(config.uid + "/" + config.version, config.json);
		}
		for (Item i : items) {
			objects.put(i.uid + "/" + i.version, i.json);
			if (i.file)
				blobs.put(i.uid + "/" + i.version, i.path.equals("search.fts") ? index : new File(root, i.path));
		}

		long[] ids = new long[3];
		head = null;
		for (int level = 0; level < 3 && config != null; level++) {
			byte[] s = snapshot(items, config, level);
			ids[level] = crc(s) & 0x7fffffffL;
			snapshots.put(ids[level], s);
			head = s;
		}
		site = siteNode;
		devices = read(new File(root, "devices.json"));
		production = ids[0];
		staging = ids[1];
		siteJson = null;
		if (siteNode != null) {
			siteUid = id("site/" + siteNode.path("identifier").getTextValue());
			ObjectNode s = JSON.createObjectNode();
			s.put("id", siteUid);
			s.put("version_id", crc((siteNode.toString() + "/" + production + "/" + staging).getBytes(StandardCharsets.UTF_8)));
			s.put("name", siteNode.path("name").asText());
			s.put("tags", siteNode.path("tags").asText());
			s.put("custom_fields", JSON.createObjectNode());
			s.put("snapshot_production", production);
			s.put("snapshot_production_min", 0);
			s.put("snapshot_staging", staging);
			s.put("snapshot_staging_min", 0);
			s.put("android_minimum_version", siteNode.path("android_minimum_version").asText());
			siteJson = JSON.writeValueAsBytes(s);
		}
	}

	private Item object(String path, byte[] raw, ObjectNode o, String name) throws IOException
	{
		Item item = new Item();
		item.path = path;
		item.uid = id(path);
		item.version = crc(raw);
		o.put("id", item.uid);
		o.put("version_id", item.version);
		if (!o.has("name"))
			o.put("name", name);
		if (!o.has("tags"))
			o.put("tags", "");
		if (!o.has("custom_fields"))
			o.put("custom_fields", JSON.createObjectNode());
		item.tags = tags(o.get("tags").asText());
		item.node = o;
		item.json = JSON.writeValueAsBytes(o);
		return item;
	}

	private Item file(String path, String name, byte[] content, JsonNode settings, Object source) throws IOException
	{
		JsonNode s = settings == null ? JSON.createObjectNode() : settings.path(name);
		ObjectNode o = JSON.createObjectNode();
		Item item = new Item();
		item.path = path;
		item.file = true;
		item.uid = id(path);
		item.version = crc((crc(content) + "/" + s).getBytes(StandardCharsets.UTF_8));
		item.tags = tags(s.path("tags").asText());
		item.contentSize = content.length;
		item.language = s.path("content_language").asText();
		item.mandatory = s.path("mandatory").asBoolean();
		o.put("type", "file");
		o.put("id", item.uid);
		o.put("version_id", item.version);
		o.put("name", name);
		o.put("tags", s.path("tags").asText());
		o.put("custom_fields", JSON.createObjectNode());
		o.put("content", name);
		o.put("content_language", item.language);
		o.put("content_type", contentType(name));
		o.put("mandatory", item.mandatory);
		o.put("size", content.length);
		item.node = o;
		item.json = JSON.writeValueAsBytes(o);
		return item;
	}

	/** The big-endian snapshot that SnapshotEntryTable.addSnapshot reads. */
	private static byte[] snapshot(List<Item> all, Item config, int level) throws IOException
	{
		List<Item> items = new ArrayList<Item>();
		LinkedHashMap<String, Integer> tags = new LinkedHashMap<String, Integer>();
		List<String> parcels = new ArrayList<String>();
		for (Item i : all) {
			if (i.level() > level)
				continue;
			items.add(i);
			if (!i.file && "parcel".equals(i.node.path("type").asText()))
				parcels.add(i.node.path("product_tag").asText());
			for (String t : i.tags)
				tags.putIfAbsent(t, tags.size());
		}
		for (String t : parcels)
			tags.putIfAbsent(t, tags.size());
		if (tags.size() > 127)
			throw new IOException("more than 127 tags");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(config.uid);
		out.writeLong(config.version);
		out.writeByte(tags.size());
		for (String t : tags.keySet()) {
			byte[] b = t.getBytes(StandardCharsets.UTF_8);
			out.writeShort(b.length);
			out.write(b);
		}
		out.writeByte(parcels.size());
		for (String t : parcels)
			out.writeByte(tags.get(t));
		out.writeInt(items.size());
		for (Item i : items) {
			out.writeByte(i.file ? 1 : 0);
			out.writeLong(i.uid);
			out.writeLong(i.version);
			out.writeInt(i.json.length);
			out.writeByte(i.tags.size());
			for (String t : i.tags)
				out.writeByte(tags.get(t));
			if (i.file) {
				byte[] l = i.language.getBytes(StandardCharsets.UTF_8);
				out.writeInt(i.contentSize);
				out.writeShort(l.length);
				out.write(l);
				out.writeByte(i.mandatory ? 1 : 0);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	/** The full-text index of the stops and tours, written by the app's FtsGenerator. */
	private static byte[] fts(List<Item> items) throws IOException
	{
		File file = File.createTempFile("search", ".fts");
		file.delete();
		FtsGenerator<JsonNode> generator = new FtsGenerator<JsonNode>(file) {
			@Override protected void onOpen(FullTextSearch fts) { }

			@Override public void addItem(JsonNode o) {
				long id = o.path("id").asLong();
				addText(o.path("keywords").getTextValue(), id);
				for (JsonNode l : o.path("i18n")) {
					for (String key : new String[] { "title", "subtitle", "description" })
						addHtml(l.path(key).getTextValue(), id);
					for (JsonNode section : l.path("sections")) {
						addHtml(section.path("title").getTextValue(), id);
						addHtml(section.path("subtitle").getTextValue(), id);
						for (JsonNode image : section.path("images")) {
							addHtml(image.path("title").getTextValue(), id);
							addHtml(image.path("subtitle").getTextValue(), id);
						}
					}
				}
			}
		};
		List<JsonNode> texts = new ArrayList<JsonNode>();
		for (Item i : items) {
			String type = i.node.path("type").asText();
			if (!i.file && (type.equals("stop") || type.equals("tour")))
				texts.add(i.node);
		}
		Iterator<JsonNode> it = texts.iterator();
		CacheGenerator.generate(it, generator);
		byte[] b = Files.readAllBytes(file.toPath());
		file.delete();
		return b;
	}

	/** Replaces each "@path" string with the id of that path, which must exist in the folder. */
	private static JsonNode resolve(File root, JsonNode node, String where) throws IOException
	{
		if (node.isTextual() && node.getTextValue().startsWith("@")) {
			String path = node.getTextValue().substring(1);
			if (!new File(root, path).exists())
				throw new IOException(where + ": no " + path + " in the content folder");
			return JSON.getNodeFactory().numberNode(id(path));
		}
		if (node.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.getFields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> e = fields.next();
				e.setValue(resolve(root, e.getValue(), where));
			}
		} else if (node.isArray()) {
			for (int i = 0; i < node.size(); i++)
				((ArrayNode) node).set(i, resolve(root, node.get(i), where));
		}
		return node;
	}

	private static List<String> tags(String tags)
	{
		List<String> list = new ArrayList<String>();
		for (String t : tags.split(","))
			if (t.trim().length() > 0 && !list.contains(t.trim()))
				list.add(t.trim());
		return list;
	}

	private static String contentType(String name)
	{
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "html": return "text/html";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "json": return "application/json";
		case "png": return "image/png";
		case "jpg": return "image/jpeg";
		case "mp3": return "audio/mpeg";
		case "mp4": return "video/mp4";
		default: return "application/octet-stream";
		}
	}

	private static long id(String path)
	{
		// 31 bits: the app parses some ids (a marker's image) as int
		long id = crc(path.getBytes(StandardCharsets.UTF_8)) & 0x7fffffffL;
		return id == 0 ? 1 : id;
	}

	private static long crc(byte[] b)
	{
		CRC32 crc = new CRC32();
		crc.update(b);
		return crc.getValue() == 0 ? 1 : crc.getValue();
	}

	private static JsonNode read(File f) throws IOException
	{
		return f.isFile() ? JSON.readTree(f) : null;
	}

	private static List<File> list(File dir)
	{
		List<File> files = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null) {
			java.util.Arrays.sort(children);
			for (File f : children)
				if (f.isDirectory())
					files.addAll(list(f));
				else
					files.add(f);
		}
		return files;
	}

	private static String relative(File root, File f)
	{
		return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}
}
