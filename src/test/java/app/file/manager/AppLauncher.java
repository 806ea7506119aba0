/*
 * Turns key=value arguments into system properties, runs AppLaunch through JUnitCore, prints each
 * failure with its trace, and exits with 0 on success or 1 otherwise.
 */
package app.file.manager;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command's main: runs {@link AppLaunch} under RobolectricTestRunner, the host of this app here. */
public final class AppLauncher {
	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		for (String a : args) {
			int eq = a.indexOf('=');
			// eq > 0 ignores arguments with no '=' or with a leading one; the value keeps any
			// later '='.
			if (eq > 0)
				System.setProperty(a.substring(0, eq), a.substring(eq + 1));
		}
		Result r = new JUnitCore().run(AppLaunch.class);
		for (Failure f : r.getFailures()) {
			System.err.println(f.getTestHeader() + ": " + f.getMessage());
			System.err.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
