// Stand-in for the Google Drive REST v3 service that cloud/gdrive/DriveProvider.java reaches through
// the Drive client (files list by query, folder create, resumable media upload): a local HTTP server
// that keeps the files in a folder, each as <id>.json metadata and <id>.bin content.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves the Drive v3 files list, metadata create and resumable upload on loopback, keeping each
 * item as files on disk and unfinished upload sessions only in memory.
 */
public class DriveServer extends LoopbackServer
{
	private static final String LITERAL = "'((?:[^'\\\\]|\\\\.)*)'";
	private static final Pattern CLAUSE = Pattern.compile("\\s*(?:(\\w+) = " + LITERAL + "|" + LITERAL + " in parents)\\s*(?:and\\b|$)");
	private static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+)");

	private final Map<String, Upload> mUploads = new ConcurrentHashMap<>();
	private final Gson mGson = new Gson();

	/** Metadata of a stored file or folder, as kept in <id>.json. */
	public static class Item
	{
		public String id, name, mimeType;
		public List<String> parents = new ArrayList<>();
	}

	private static class Upload
	{
		Item item;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	private DriveServer(int port) throws IOException
	{
		super("drive-server", port);
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static DriveServer start(int port) throws IOException
	{
		return new DriveServer(port);
	}

	/** Every stored file and folder. */
	public synchronized List<Item> list() throws IOException
	{
		List<Item> items = new ArrayList<>();
		File[] files = mDir.listFiles((dir, name) -> name.endsWith(".json"));
		for (File f : files == null ? new File[0] : files)
			items.add(mGson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Item.class));
		return items;
	}

	/** The stored content of a file; null for a folder or an unknown id. */
	public File content(String id)
	{
		File f = new File(mDir, id + ".bin");
		return f.exists() ? f : null;
	}

	/** Arguments: port (0 = free), then the valid bearer tokens. */
	public static void main(String[] args) throws IOException
	{
		start(port(args)).serve(args);
	}

	@Override
	protected void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			if ("GET".equals(method) && "/".equals(path))
			{
				send(ex, 200, "{}");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ") || !mValidTokens.contains(auth.substring(7)))
			{
				error(ex, 401, "Invalid Credentials");
				return;
			}
			JsonObject res;
			if ("GET".equals(method) && "/drive/v3/files".equals(path))
				res = find(query.get("q"));
			else if ("POST".equals(method) && "/drive/v3/files".equals(path))
				res = fields(store(metadata(ex, null), null), query.get("fields"));
			else if ("POST".equals(method) && "/upload/drive/v3/files".equals(path) && "resumable".equals(query.get("uploadType")))
			{
				Upload upload = new Upload();
				upload.item = metadata(ex, ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
				String session = UUID.randomUUID().toString();
				mUploads.put(session, upload);
				ex.getResponseHeaders().set("Location", baseUrl() + path + "?uploadType=resumable&upload_id=" + session
					+ (query.containsKey("fields") ? "&fields=" + query.get("fields") : ""));
				send(ex, 200, "{}");
				return;
			}
			else if ("PUT".equals(method) && "/upload/drive/v3/files".equals(path) && mUploads.containsKey(query.get("upload_id")))
				res = put(ex, query);
			else
			{
				error(ex, 404, "Not Found");
				return;
			}
			if (res == null)
				return;
			send(ex, 200, mGson.toJson(res));
		}
		catch (IllegalArgumentException e)
		{
			error(ex, 400, e.getMessage());
		}
		catch (Exception e)
		{
			error(ex, 500, e.toString());
		}
	}

	/** Answers a files list query of clauses "field = 'value'" and "'id' in parents" joined by "and". */
	private JsonObject find(String q) throws IOException
	{
		// Only name = and mimeType = clauses and 'id' in parents, joined by and, are understood,
		// unlike Drive, which also takes or, not, contains and other fields; anything else gives
		// 400 here.
		List<String[]> clauses = new ArrayList<>();
		Matcher m = CLAUSE.matcher(q == null ? "" : q);
		for (int pos = 0; pos < m.regionEnd(); pos = m.end())
		{
			if (!m.region(pos, m.regionEnd()).lookingAt())
				throw new IllegalArgumentException("Invalid Value: q");
			clauses.add(m.group(1) != null ? new String[]{ m.group(1), unescape(m.group(2)) } : new String[]{ "parents", unescape(m.group(3)) });
		}
		JsonArray files = new JsonArray();
		for (Item item : list())
		{
			boolean match = true;
			for (String[] c : clauses)
			{
				if ("name".equals(c[0]))
					match &= c[1].equals(item.name);
				else if ("mimeType".equals(c[0]))
					match &= c[1].equals(item.mimeType);
				else if ("parents".equals(c[0]))
					match &= item.parents.contains(c[1]);
				else
					throw new IllegalArgumentException("Invalid Value: q field " + c[0]);
			}
			if (match)
			{
				// Each listed file comes back with id, name, mimeType and kind whatever the fields
				// parameter asks, and the list has no paging or nextPageToken, unlike Drive.
				JsonObject file = fields(item, null);
				file.remove("parents");
				files.add(file);
			}
		}
		JsonObject res = new JsonObject();
		res.add("files", files);
		return res;
	}

	/** One chunk of a resumable upload; the file is stored once all bytes of "Content-Range" arrived. */
	private JsonObject put(HttpExchange ex, Map<String, String> query) throws IOException
	{
		Upload upload = mUploads.get(query.get("upload_id"));
		copy(ex.getRequestBody(), upload.data);
		String range = ex.getRequestHeaders().getFirst("Content-Range");
		Matcher m = RANGE.matcher(range == null ? "" : range);
		if (m.matches() && upload.data.size() < Long.parseLong(m.group(3)))
		{
			ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
			ex.sendResponseHeaders(308, -1);
			ex.close();
			return null;
		}
		mUploads.remove(query.get("upload_id"));
		return fields(store(upload.item, upload.data.toByteArray()), query.get("fields"));
	}

	private Item metadata(HttpExchange ex, String contentType) throws IOException
	{
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(in, body);
		Item item = body.size() == 0 ? new Item() : mGson.fromJson(body.toString("UTF-8"), Item.class);
		if (item.name == null)
			item.name = "Untitled";
		if (item.mimeType == null)
			item.mimeType = contentType != null ? contentType : "application/octet-stream";
		if (item.parents == null)
			item.parents = new ArrayList<>();
		return item;
	}

	private synchronized Item store(Item item, byte[] content) throws IOException
	{
		item.id = UUID.randomUUID().toString().replace("-", "");
		if (content != null)
			Files.write(new File(mDir, item.id + ".bin").toPath(), content);
		Files.write(new File(mDir, item.id + ".json").toPath(), mGson.toJson(item).getBytes(StandardCharsets.UTF_8));
		return item;
	}

	/** The file resource, cut down to the comma-separated top-level "fields" when given. */
	private JsonObject fields(Item item, String fields)
	{
		// Only top-level names are kept from fields; Drive's nested forms such as files(id) select
		// nothing here.
		JsonObject all = mGson.toJsonTree(item).getAsJsonObject(), res = new JsonObject();
		all.addProperty("kind", "drive#file");
		if (fields == null)
			return all;
		for (String field : fields.split(","))
			if (all.has(field.trim()))
				res.add(field.trim(), all.get(field.trim()));
		return res;
	}

	private static String unescape(String literal)
	{
		return literal.replaceAll("\\\\(.)", "$1");
	}

	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private void error(HttpExchange ex, int code, String message) throws IOException
	{
		JsonObject error = new JsonObject(), body = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		body.add("error", error);
		send(ex, code, mGson.toJson(body));
	}

	private static void send(HttpExchange ex, int code, String json) throws IOException
	{
		send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}
}
