// Stands in for the Google Drive v3 service (over <clouds>/googledrive) and the OneDrive (Live) quota endpoint (over <clouds>/onedrive): an HTTP server on 127.0.0.1.
package cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalCloudServer {
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|\\(|\\)|!=|=|[^\\s()'=!]+)");
	private static final Gson GSON = new Gson();
	private static final Map<String, Object[]> uploads = new ConcurrentHashMap<String, Object[]>();
	private static HttpServer server;
	private static ExecutorService executor;
	private static File clouds, root;

	public static void main(String[] args) throws IOException {
		System.out.println("http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 0) + "/");
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
	public static synchronized int start(int port) throws IOException {
		clouds = new File(System.getProperty("filemanager.clouds", "clouds")).getAbsoluteFile().toPath().normalize().toFile();
		root = new File(clouds, "googledrive");
		root.mkdirs();
		new File(clouds, "onedrive").mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "LocalCloudServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", LocalCloudServer::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
			if (method == null)
				method = ex.getRequestMethod();
			else if (method.equals("GET"))
				q.putAll(params(new String(body(ex).readAllBytes(), StandardCharsets.UTF_8)));
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/me/skydrive/quota")) {
				File oneDrive = new File(clouds, "onedrive");
				Map<String, Object> quota = new LinkedHashMap<String, Object>();
				quota.put("quota", oneDrive.getTotalSpace());
				quota.put("available", oneDrive.getUsableSpace());
				json(ex, 200, quota, null);
			} else if (path.startsWith("/upload/drive/v3/files")) {
				upload(ex, q);
			} else if (path.equals("/drive/v3/about")) {
				long used = size(root);
				Map<String, Object> quota = new LinkedHashMap<String, Object>();
				// limit is the disk's total space and usageInDrive is the summed length of the
				// files under the folder. Drive reports the account's quota and usage instead.
				quota.put("limit", String.valueOf(root.getTotalSpace()));
				quota.put("usageInDrive", String.valueOf(used));
				Map<String, Object> about = new LinkedHashMap<String, Object>();
				about.put("kind", "drive#about");
				about.put("storageQuota", quota);
				json(ex, 200, about, q.get("fields"));
			} else if (path.equals("/drive/v3/files") && method.equals("GET")) {
				list(ex, q);
			} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
				Map<String, Object> meta = readJson(ex);
				File f = newFile(meta, root, "Untitled");
				if (FOLDER.equals(meta.get("mimeType")) ? !f.mkdir() : !f.createNewFile())
					throw new IOException("cannot create " + f.getName());
				json(ex, 200, resource(f), fields(q));
			} else if (path.startsWith("/drive/v3/files/")) {
				String[] parts = path.substring("/drive/v3/files/".length()).split("/");
				File f = file(parts[0]);
				if (parts.length > 1 && parts[1].equals("copy")) {
					File copy = newFile(readJson(ex), f.getParentFile(), f.getName());
					Files.copy(f.toPath(), copy.toPath());
					json(ex, 200, resource(copy), fields(q));
				} else if (method.equals("DELETE")) {
					try (Stream<Path> walk = Files.walk(f.toPath())) {
						for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
							Files.delete(p);
					}
					ex.sendResponseHeaders(204, -1);
				} else if (method.equals("PATCH")) {
					Map<String, Object> meta = readJson(ex);
					// Only the first addParents id is used and removeParents is ignored, so the
					// item always leaves its old folder. Drive drops an old parent only when
					// removeParents names it.
					File dir = q.containsKey("addParents") ? file(q.get("addParents").split(",")[0]) : f.getParentFile();
					String name = meta.containsKey("name") ? meta.get("name").toString() : f.getName();
					if (!dir.equals(f.getParentFile()) || !name.equals(f.getName())) {
						// A taken name gets a numbered suffix here, as in newFile, whereas Drive
						// would keep the name as given beside the other item.
						File moved = unique(dir, name);
						Files.move(f.toPath(), moved.toPath());
						f = moved;
					}
					json(ex, 200, resource(f), fields(q));
				} else if ("media".equals(q.get("alt"))) {
					download(ex, f);
				} else {
					json(ex, 200, resource(f), fields(q));
				}
			} else {
				throw new FileNotFoundException(path);
			}
		} catch (FileNotFoundException e) {
			error(ex, 404, "File not found: " + e.getMessage());
		} catch (Exception e) {
			error(ex, 400, e.toString());
		} finally {
			ex.close();
		}
	}

	private static void list(HttpExchange ex, Map<String, String> q) throws IOException {
		Node query = null;
		List<File> candidates;
		if (q.get("q") != null) {
			Matcher m = TOKEN.matcher(q.get("q"));
			List<String> tokens = new ArrayList<String>();
			while (m.lookingAt()) {
				tokens.add(m.group(1));
				m.region(m.end(), m.regionEnd());
			}
			query = new Parser(tokens).or();
		}
		String parent = query == null ? null : query.parent();
		if (parent != null) {
			File[] children = file(parent).listFiles();
			candidates = children == null ? new ArrayList<File>() : new ArrayList<File>(List.of(children));
		} else {
			try (Stream<Path> walk = Files.walk(root.toPath())) {
				candidates = walk.skip(1).map(Path::toFile).collect(Collectors.toList());
			}
		}
		Collections.sort(candidates);
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (File f : candidates) {
			Map<String, Object> r = resource(f);
			if (query == null || query.test(r))
				found.add(r);
		}
		// The page token is simply the index of the next result in the filtered list, sorted by
		// path; Drive's tokens are opaque. Items added or removed between pages shift what a later
		// page returns.
		int from = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
		int to = Math.min(found.size(), from + (q.get("pageSize") == null ? 100 : Integer.parseInt(q.get("pageSize"))));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("kind", "drive#fileList");
		if (to < found.size())
			result.put("nextPageToken", String.valueOf(to));
		result.put("incompleteSearch", false);
		result.put("files", found.subList(from, to));
		json(ex, 200, result, q.get("fields") != null ? q.get("fields") : "kind, nextPageToken, incompleteSearch, files(kind, id, name, mimeType)");
	}

	// resumable upload: the POST opens a session (its Location), then PUTs bring the chunks with Content-Range
	private static void upload(HttpExchange ex, Map<String, String> q) throws IOException {
		String session = q.get("upload_id");
		if (session == null) {
			File part = File.createTempFile("drive", ".part");
			uploads.put(part.getName(), new Object[] { readJson(ex), part });
			ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + "&upload_id=" + part.getName());
			ex.sendResponseHeaders(200, -1);
			return;
		}
		Object[] upload = uploads.get(session);
		if (upload == null)
			throw new FileNotFoundException(session);
		File part = (File) upload[1];
		String range = ex.getRequestHeaders().getFirst("Content-Range").substring("bytes ".length());
		if (!range.startsWith("*")) {
			try (RandomAccessFile out = new RandomAccessFile(part, "rw"); InputStream in = body(ex)) {
				long start = Long.parseLong(range.substring(0, range.indexOf('-')));
				out.setLength(start);
				out.seek(start);
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
		}
		String total = range.substring(range.indexOf('/') + 1);
		if (!total.equals("*") && part.length() >= Long.parseLong(total)) {
			uploads.remove(session);
			@SuppressWarnings("unchecked")
			File f = newFile((Map<String, Object>) upload[0], root, "Untitled");
			Files.move(part.toPath(), f.toPath());
			json(ex, 200, resource(f), fields(q));
			return;
		}
		if (part.length() > 0)
			ex.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
		ex.sendResponseHeaders(308, -1);
	}

	private static void download(HttpExchange ex, File f) throws IOException {
		long length = f.length(), start = 0, end = length - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Content-Type", mimeType(f));
		if (range != null && length > 0) {
			String[] r = range.substring("bytes=".length()).split("-", -1);
			start = Long.parseLong(r[0]);
			if (!r[1].isEmpty())
				end = Math.min(end, Long.parseLong(r[1]));
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			ex.sendResponseHeaders(206, end - start + 1);
		} else {
			ex.sendResponseHeaders(200, length == 0 ? -1 : length);
		}
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.skipNBytes(start);
			byte[] buffer = new byte[65536];
			for (long left = end - start + 1; left > 0;) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	private static Map<String, Object> resource(File f) throws IOException {
		BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("kind", "drive#file");
		r.put("id", id(f));
		r.put("name", f.equals(root) ? "My Drive" : f.getName());
		r.put("mimeType", mimeType(f));
		if (!f.equals(root))
			r.put("parents", List.of(id(f.getParentFile())));
		if (f.isFile())
			r.put("size", String.valueOf(f.length()));
		// A fixed false: nothing is ever trashed here, since DELETE removes the item at once.
		r.put("trashed", false);
		r.put("createdTime", Instant.ofEpochMilli(a.creationTime().toMillis()).toString());
		return r;
	}

	private static String mimeType(File f) {
		if (f.isDirectory())
			return FOLDER;
		String type = URLConnection.getFileNameMap().getContentTypeFor(f.getName());
		return type != null ? type : "application/octet-stream";
	}

	// ids stay the same across restarts: "root", or the path under the root in URL-safe Base64
	private static String id(File f) {
		// Drive returns the root folder's real id and accepts root only as an alias; here root is
		// the id itself.
		if (f.equals(root))
			return "root";
		// Drive's ids survive renames and moves, but this id follows the path. A PATCH that
		// renames or moves an item gives it a new id, as it does everything below a moved folder,
		// and the old id then yields 404.
		String path = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	private static File file(String id) throws FileNotFoundException {
		File f = root;
		try {
			if (!id.equals("root"))
				f = new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			throw new FileNotFoundException(id);
		}
		if (!f.exists() || !f.toPath().normalize().startsWith(root.toPath()))
			throw new FileNotFoundException(id);
		return f;
	}

	// a free name for new metadata {name, parents} (Drive keeps same-named files side by side, a folder can't)
	private static File newFile(Map<String, Object> meta, File dir, String name) throws FileNotFoundException {
		List<?> parents = (List<?>) meta.get("parents");
		if (parents != null && !parents.isEmpty() && parents.get(0) != null)
			dir = file(parents.get(0).toString());
		return unique(dir, meta.get("name") != null ? meta.get("name").toString() : name);
	}

	private static File unique(File dir, String name) {
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, extension = dot > 0 ? name.substring(dot) : "";
		File f = new File(dir, name);
		for (int i = 1; f.exists(); i++)
			f = new File(dir, base + " (" + i + ")" + extension);
		return f;
	}

	private static long size(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long size = 0;
		for (File child : children)
			size += size(child);
		return size;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new HashMap<String, String>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				if (i > 0)
					params.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return params;
	}

	// the client gzips the JSON it sends
	private static InputStream body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		return "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new java.util.zip.GZIPInputStream(in) : in;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readJson(HttpExchange ex) throws IOException {
		Map<String, Object> json = GSON.fromJson(new InputStreamReader(body(ex), StandardCharsets.UTF_8), Map.class);
		return json != null ? json : new HashMap<String, Object>();
	}

	private static String fields(Map<String, String> q) {
		return q.get("fields") != null ? q.get("fields") : "kind, id, name, mimeType";
	}

	private static void json(HttpExchange ex, int code, Object value, String fields) throws IOException {
		if (fields != null)
			value = select(value, parseFields(fields, new int[1]));
		byte[] bytes = GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static void error(HttpExchange ex, int code, String message) {
		try {
			Map<String, Object> error = new LinkedHashMap<String, Object>();
			error.put("code", code);
			error.put("message", message);
			// The error body holds only code and message; Drive's also carries an errors array
			// with domain and reason.
			json(ex, code, Collections.singletonMap("error", error), null);
		} catch (IOException e) {
		}
	}

	// fields "a, b(c, d)": a map of the names, each to its own selection (null = the whole value)
	private static Map<String, Object> parseFields(String s, int[] at) {
		Map<String, Object> selection = new HashMap<String, Object>();
		StringBuilder name = new StringBuilder();
		while (at[0] < s.length()) {
			char c = s.charAt(at[0]++);
			if (c == '(') {
				selection.put(name.toString().trim(), parseFields(s, at));
				name.setLength(0);
			} else if (c == ',' || c == ')') {
				if (name.toString().trim().length() > 0)
					selection.put(name.toString().trim(), null);
				name.setLength(0);
				if (c == ')')
					return selection;
			} else {
				name.append(c);
			}
		}
		if (name.toString().trim().length() > 0)
			selection.put(name.toString().trim(), null);
		return selection.containsKey("*") ? null : selection;
	}

	@SuppressWarnings("unchecked")
	private static Object select(Object value, Map<String, Object> selection) {
		if (selection == null)
			return value;
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<Object>) value)
				list.add(select(item, selection));
			return list;
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
			if (selection.containsKey(e.getKey()))
				map.put(e.getKey(), select(e.getValue(), (Map<String, Object>) selection.get(e.getKey())));
		return map;
	}

	// a Drive query: "and", "or", parentheses, "'<id>' in parents", "<field> =|!=|contains <value>"
	private static class Node {
		String op, field, value;
		Node a, b;

		Node(String op, Node a, Node b) {
			this.op = op;
			this.a = a;
			this.b = b;
		}

		Node(String field, String op, String value) {
			this.field = field;
			this.op = op;
			this.value = value;
		}

		// the folder asked by "'<id>' in parents" among the and-terms
		String parent() {
			if (op.equals("in") && field.equals("parents"))
				return value;
			if (op.equals("and"))
				return a.parent() != null ? a.parent() : b.parent();
			return null;
		}

		boolean test(Map<String, Object> r) {
			switch (op) {
			case "and":
				return a.test(r) && b.test(r);
			case "or":
				return a.test(r) || b.test(r);
			case "in":
				return r.get(field) instanceof List && ((List<?>) r.get(field)).contains(value);
			}
			String s = String.valueOf(r.get(field));
			switch (op) {
			case "contains":
				// contains is a case-insensitive substring match on any field, while Drive matches
				// only prefixes for name contains.
				return s.toLowerCase().contains(value.toLowerCase());
			case "=":
				return s.equals(value);
			case "!=":
				return !s.equals(value);
			}
			// Only and, or, in, contains, = and != are understood. Other Drive operators such as
			// not, has, < or > are not supported here.
			throw new IllegalArgumentException("Invalid Value: " + op);
		}
	}

	private static class Parser {
		final List<String> tokens;
		int at;

		Parser(List<String> tokens) {
			this.tokens = tokens;
		}

		String next() {
			if (at >= tokens.size())
				throw new IllegalArgumentException("Invalid Value: query ends early");
			String t = tokens.get(at++);
			return t.startsWith("'") ? t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1") : t;
		}

		boolean take(String word) {
			if (at < tokens.size() && tokens.get(at).equalsIgnoreCase(word)) {
				at++;
				return true;
			}
			return false;
		}

		Node or() {
			Node n = and();
			while (take("or"))
				n = new Node("or", n, and());
			return n;
		}

		Node and() {
			Node n = unary();
			while (take("and"))
				n = new Node("and", n, unary());
			return n;
		}

		Node unary() {
			if (take("(")) {
				Node n = or();
				take(")");
				return n;
			}
			String left = next(), op = next(), right = next();
			return op.equals("in") ? new Node(right, "in", left) : new Node(left, op, right);
		}
	}
}
