/*
 * Runs an external command and collects its standard output as lines.
 */
package app.file.manager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils {

	// runs the command and returns the lines it printed; error output is discarded
	public static ArrayList<String> runCommand(String[] cmd) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			final Process process = Runtime.getRuntime().exec(cmd);
			// stderr is drained on its own thread because a process can block once its unread
			// error pipe fills, which would stall the stdout loop below.
			new Thread() {
				@Override
				public void run() {
					try {
						InputStream err = process.getErrorStream();
						byte[] buffer = new byte[1024];
						while (err.read(buffer) != -1) {
						}
					} catch (Exception e) {
					}
				}
			}.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			process.waitFor();
		} catch (Exception e) {
		}
		// Any exception ends collection silently, and the lines read so far are returned, possibly
		// none.
		return lines;
	}
}
