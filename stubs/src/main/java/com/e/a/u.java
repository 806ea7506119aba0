// Stand-in for the Live SDK's LiveConnectClient: the Live Connect calls the app makes, on the folder <clouds>/onedrive.
package com.e.a;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class u {

	// the root folder's id; any other item's id is its path under the root in URL-safe Base64
	private static final String ROOT = "me/skydrive";
	private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private final File root;

	private interface Call {
		z run() throws aa;
	}

	public u(v session) {
		root = new File(System.getProperty("filemanager.clouds", "clouds"), "onedrive");
		root.mkdirs();
	}

	// get: "<id>", "<id>/files", "me/skydrive/search?q=..."
	public z c(String path) throws aa {
		String query = path.indexOf('?') < 0 ? "" : path.substring(path.indexOf('?') + 1);
		path = strip(path);
		JSONArray data = new JSONArray();
		if (path.contentEquals(ROOT + "/search")) {
			String q = "";
			for (String param : query.split("&")) {
				if (param.startsWith("q=")) {
					q = param.substring(2).toLowerCase(Locale.US);
				}
			}
			find(root, q, data);
		} else if (path.endsWith("/files")) {
			File[] children = file(path.substring(0, path.length() - 6)).listFiles();
			if (children == null) {
				throw new aa("not a folder: " + path);
			}
			Arrays.sort(children);
			for (File child : children) {
				data.put(item(child));
			}
		} else {
			return new z(item(file(path)));
		}
		try {
			return new z(new JSONObject().put("data", data));
		} catch (Exception e) {
			throw new aa(e.toString());
		}
	}

	// getAsync
	public void a(String path, ab listener) {
		async(() -> c(path), listener);
	}

	// delete
	public z a(String path) throws aa {
		delete(file(path));
		return new z(new JSONObject());
	}

	// copy (folders with their contents)
	public z a(String path, String destination) throws aa {
		File from = file(path);
		File to = new File(file(destination), from.getName());
		if (to.exists() || to.toPath().startsWith(from.toPath())) {
			throw new aa("cannot copy " + from.getName() + " there");
		}
		copy(from, to);
		return new z(item(to));
	}

	// move
	public z b(String path, String destination) throws aa {
		File from = file(path);
		return new z(item(move(from, new File(file(destination), from.getName()))));
	}

	// post: creates the folder {"name": ...} in the folder at path
	public z a(String path, JSONObject body) throws aa {
		File folder = new File(file(path), body.optString("name"));
		if (!folder.mkdir()) {
			throw new aa("cannot create folder " + folder.getName());
		}
		return new z(item(folder));
	}

	// postAsync
	public void a(String path, JSONObject body, ab listener) {
		async(() -> a(path, body), listener);
	}

	// putAsync: renames the item to {"name": ...}
	public void b(String path, JSONObject body, ab listener) {
		async(() -> {
			File from = file(path);
			return new z(item(move(from, new File(from.getParentFile(), body.optString("name")))));
		}, listener);
	}

	// upload (does not overwrite)
	public z a(String path, String fileName, File file) throws aa {
		File to = new File(file(path), fileName);
		try {
			Files.copy(file.toPath(), to.toPath());
		} catch (IOException e) {
			throw new aa(e.toString());
		}
		return new z(item(to));
	}

	// download: "<id>/content?download=true"
	public x b(String path) throws aa {
		try {
			return new x(new FileInputStream(content(path)));
		} catch (IOException e) {
			throw new aa(e.toString());
		}
	}

	// downloadAsync
	public void a(String path, File file, y listener) {
		x operation = new x(null);
		new Thread(() -> {
			try (InputStream in = new FileInputStream(content(path)); OutputStream out = new FileOutputStream(file)) {
				int total = in.available();
				int remaining = total;
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					remaining -= n;
					int left = remaining;
					post(() -> listener.a(total, left, operation));
				}
				post(() -> listener.a(operation));
			} catch (Exception e) {
				aa error = e instanceof aa ? (aa) e : new aa(e.toString());
				post(() -> listener.a(error, operation));
			}
		}).start();
	}

	private void async(Call call, ab listener) {
		new Thread(() -> {
			try {
				z result = call.run();
				post(() -> listener.a(result));
			} catch (aa e) {
				post(() -> listener.a(e, null));
			}
		}).start();
	}

	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String strip(String path) {
		return path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
	}

	private File content(String path) throws aa {
		path = strip(path);
		if (!path.endsWith("/content")) {
			throw new aa("not a download: " + path);
		}
		return file(path.substring(0, path.length() - 8));
	}

	private File file(String id) throws aa {
		File f = null;
		if (id.contentEquals(ROOT)) {
			f = root;
		} else if (id.length() > 0) {
			try {
				f = new File(root, new String(Base64.decode(id, ID_FLAGS), StandardCharsets.UTF_8));
			} catch (Exception e) {
			}
		}
		if (f == null || !f.exists()) {
			throw new aa("resource not found: " + id);
		}
		return f;
	}

	private String id(File f) {
		if (f.equals(root)) {
			return ROOT;
		}
		return Base64.encodeToString(f.getPath().substring(root.getPath().length() + 1).getBytes(StandardCharsets.UTF_8), ID_FLAGS);
	}

	private JSONObject item(File f) throws aa {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject json = new JSONObject();
			json.put("id", id(f));
			json.put("name", f.equals(root) ? "SkyDrive" : f.getName());
			json.put("type", f.isDirectory() ? "folder" : "file");
			json.put("size", size(f));
			json.put("created_time", sdf.format(Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis()));
			if (!f.equals(root)) {
				json.put("parent_id", id(f.getParentFile()));
			}
			return json;
		} catch (Exception e) {
			throw new aa(e.toString());
		}
	}

	private static long size(File f) {
		File[] children = f.listFiles();
		if (children == null) {
			return f.length();
		}
		long size = 0;
		for (File child : children) {
			size += size(child);
		}
		return size;
	}

	private void find(File folder, String q, JSONArray data) throws aa {
		for (File child : folder.listFiles()) {
			if (child.getName().toLowerCase(Locale.US).contains(q)) {
				data.put(item(child));
			}
			if (child.isDirectory()) {
				find(child, q, data);
			}
		}
	}

	private static void copy(File from, File to) throws aa {
		try {
			Files.copy(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new aa(e.toString());
		}
		File[] children = from.listFiles();
		if (children != null) {
			for (File child : children) {
				copy(child, new File(to, child.getName()));
			}
		}
	}

	private static File move(File from, File to) throws aa {
		try {
			Files.move(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new aa(e.toString());
		}
		return to;
	}

	private static void delete(File f) throws aa {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!f.delete()) {
			throw new aa("cannot delete " + f.getName());
		}
	}
}
