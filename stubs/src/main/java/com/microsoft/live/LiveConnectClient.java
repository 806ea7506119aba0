// Stand-in for the Live SDK's LiveConnectClient: the Live Connect calls the app makes, on the folder <clouds>/onedrive.
package com.microsoft.live;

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

/**
 * Serves Live Connect calls from a local folder instead of the web service. Item ids are the
 * URL-safe Base64 of the path under that folder, not the service's own ids, and results are JSON
 * built to look like Live Connect items. The Async methods run the call on a new thread and hand
 * the result or error to the listener on the main thread.
 */
public class LiveConnectClient {

	// the root folder's id; any other item's id is its path under the root in URL-safe Base64
	private static final String ROOT = "me/skydrive";
	private static final int ID_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private final File root;

	private interface Call {
		LiveOperation run() throws LiveOperationException;
	}

	public LiveConnectClient(LiveConnectSession session) {
		root = new File(System.getProperty("filemanager.clouds", "clouds"), "onedrive");
		root.mkdirs();
	}

	// "<id>", "<id>/files", "me/skydrive/search?q=..."
	public LiveOperation get(String path) throws LiveOperationException {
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
				throw new LiveOperationException("not a folder: " + path);
			}
			Arrays.sort(children);
			for (File child : children) {
				data.put(item(child));
			}
		} else {
			// Only an id, "<id>/files" and the search path are understood; any other path is read
			// as an id, so service paths such as "me" fail as not found.
			return new LiveOperation(item(file(path)));
		}
		try {
			return new LiveOperation(new JSONObject().put("data", data));
		} catch (Exception e) {
			throw new LiveOperationException(e.toString());
		}
	}

	public void getAsync(String path, LiveOperationListener listener) {
		async(() -> get(path), listener);
	}

	public LiveOperation delete(String path) throws LiveOperationException {
		delete(file(path));
		return new LiveOperation(new JSONObject());
	}

	// folders with their contents
	public LiveOperation copy(String path, String destination) throws LiveOperationException {
		File from = file(path);
		File to = new File(file(destination), from.getName());
		if (to.exists() || to.toPath().startsWith(from.toPath())) {
			throw new LiveOperationException("cannot copy " + from.getName() + " there");
		}
		copy(from, to);
		return new LiveOperation(item(to));
	}

	public LiveOperation move(String path, String destination) throws LiveOperationException {
		File from = file(path);
		return new LiveOperation(item(move(from, new File(file(destination), from.getName()))));
	}

	// creates the folder {"name": ...} in the folder at path
	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		File folder = new File(file(path), body.optString("name"));
		if (!folder.mkdir()) {
			throw new LiveOperationException("cannot create folder " + folder.getName());
		}
		return new LiveOperation(item(folder));
	}

	public void postAsync(String path, JSONObject body, LiveOperationListener listener) {
		async(() -> post(path, body), listener);
	}

	// renames the item to {"name": ...}
	public void putAsync(String path, JSONObject body, LiveOperationListener listener) {
		async(() -> {
			File from = file(path);
			return new LiveOperation(item(move(from, new File(from.getParentFile(), body.optString("name")))));
		}, listener);
	}

	// does not overwrite
	public LiveOperation upload(String path, String fileName, File file) throws LiveOperationException {
		File to = new File(file(path), fileName);
		try {
			Files.copy(file.toPath(), to.toPath());
		} catch (IOException e) {
			throw new LiveOperationException(e.toString());
		}
		return new LiveOperation(item(to));
	}

	// "<id>/content?download=true"
	public LiveDownloadOperation download(String path) throws LiveOperationException {
		try {
			return new LiveDownloadOperation(new FileInputStream(content(path)));
		} catch (IOException e) {
			throw new LiveOperationException(e.toString());
		}
	}

	public void downloadAsync(String path, File file, LiveDownloadOperationListener listener) {
		LiveDownloadOperation operation = new LiveDownloadOperation(null);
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
					post(() -> listener.onDownloadProgress(total, left, operation));
				}
				post(() -> listener.onDownloadCompleted(operation));
			} catch (Exception e) {
				LiveOperationException error = e instanceof LiveOperationException ? (LiveOperationException) e : new LiveOperationException(e.toString());
				post(() -> listener.onDownloadFailed(error, operation));
			}
		}).start();
	}

	private void async(Call call, LiveOperationListener listener) {
		new Thread(() -> {
			try {
				LiveOperation result = call.run();
				post(() -> listener.onComplete(result));
			} catch (LiveOperationException e) {
				post(() -> listener.onError(e, null));
			}
		}).start();
	}

	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static String strip(String path) {
		return path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
	}

	private File content(String path) throws LiveOperationException {
		path = strip(path);
		if (!path.endsWith("/content")) {
			throw new LiveOperationException("not a download: " + path);
		}
		return file(path.substring(0, path.length() - 8));
	}

	private File file(String id) throws LiveOperationException {
		File f = null;
		if (id.contentEquals(ROOT)) {
			f = root;
		} else if (id.length() > 0) {
			try {
				// The id is decoded, not looked up, so any Base64 of an existing relative path
				// names that item; an id that cannot be decoded ends as "resource not found".
				f = new File(root, new String(Base64.decode(id, ID_FLAGS), StandardCharsets.UTF_8));
			} catch (Exception e) {
			}
		}
		if (f == null || !f.exists()) {
			throw new LiveOperationException("resource not found: " + id);
		}
		return f;
	}

	private String id(File f) {
		if (f.equals(root)) {
			return ROOT;
		}
		return Base64.encodeToString(f.getPath().substring(root.getPath().length() + 1).getBytes(StandardCharsets.UTF_8), ID_FLAGS);
	}

	private JSONObject item(File f) throws LiveOperationException {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONObject json = new JSONObject();
			json.put("id", id(f));
			json.put("name", f.equals(root) ? "SkyDrive" : f.getName());
			json.put("type", f.isDirectory() ? "folder" : "file");
			json.put("size", size(f));
			// Only id, name, type, size, created_time and parent_id are filled, fewer fields than
			// a Live Connect item carries, for example no updated_time.
			json.put("created_time", sdf.format(Files.readAttributes(f.toPath(), BasicFileAttributes.class).creationTime().toMillis()));
			if (!f.equals(root)) {
				json.put("parent_id", id(f.getParentFile()));
			}
			return json;
		} catch (Exception e) {
			throw new LiveOperationException(e.toString());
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

	private void find(File folder, String q, JSONArray data) throws LiveOperationException {
		for (File child : folder.listFiles()) {
			if (child.getName().toLowerCase(Locale.US).contains(q)) {
				data.put(item(child));
			}
			if (child.isDirectory()) {
				find(child, q, data);
			}
		}
	}

	private static void copy(File from, File to) throws LiveOperationException {
		try {
			Files.copy(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new LiveOperationException(e.toString());
		}
		File[] children = from.listFiles();
		if (children != null) {
			for (File child : children) {
				copy(child, new File(to, child.getName()));
			}
		}
	}

	private static File move(File from, File to) throws LiveOperationException {
		try {
			Files.move(from.toPath(), to.toPath());
		} catch (IOException e) {
			throw new LiveOperationException(e.toString());
		}
		return to;
	}

	private static void delete(File f) throws LiveOperationException {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!f.delete()) {
			throw new LiveOperationException("cannot delete " + f.getName());
		}
	}
}
