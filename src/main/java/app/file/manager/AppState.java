/*
 * Process-wide state shared between screens through static fields: cached data, change flags that
 * one screen sets and another later clears, current paths and indices, and lifecycle flags.
 * Nothing here synchronizes access, and values last only as long as the process.
 */
package app.file.manager;

import android.graphics.Typeface;

public class AppState {

	public static Typeface typeface = null;

	public static String[] oneDriveScopes = {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive", "wl.skydrive_update"};

	public static int adShownCount = 0;

	public static Object cachedData = null;
	public static boolean contentChanged = false;
	/**
	 * MainActivity.onRestart reads this flag, clears it, and then rebuilds the favorites.
	 */
	public static boolean favoritesChanged = false;
	public static boolean refreshNeeded = false;
	public static boolean reloadList = false;
	public static boolean transferFinished = false;

	public static String currentPath = null;
	public static String currentFilePath = null;
	public static String currentVideoPath = null;
	public static String documentPath = null;
	public static String deletedPath = null;
	public static int imageIndex = 0;
	public static int storageType = 0;

	public static boolean paused = false;
	public static boolean started = false;
	public static boolean serviceRunning = false;
}
