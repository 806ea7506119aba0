/*
 * Lists the device's user-installed apps with name, icon, size and version, and lets the user sort
 * them or open a dialog to reach an app's settings or uninstall it. LoadAppsTask scans the package
 * manager on a background thread and posts each entry to the UI thread, where it is appended to
 * appList. The first progress update finds the views, and the next one binds AppListAdapter to
 * that same list. AppListAdapter then fills rows and loads icons lazily, caching each one on its
 * AppInfo. An uninstall sets reloadNeeded, so onResume runs the scan again, and back navigation
 * may show an interstitial ad first.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppsActivity extends Activity{
	// Filled only on the UI thread by addAppEntry, and shared by the adapter, the sort handlers
	// and the click dialog; each scan replaces it with a new list.
	private ArrayList<AppInfo> appList;
	private ListView listView;
	private InterstitialAd interstitialAd;
	private AppListAdapter adapter;
	private RelativeLayout menuLayout;

	private PackageManager packageManager;

	// Keys take the form "package|versionCode", for example "com.example.app|12", and the value is
	// always true; it is rebuilt on each scan.
	private HashMap<String, Boolean> seenPackages;

	// Set by the dialog's uninstall button and cleared in onResume, which then starts a new scan
	// so the removed app drops out of the list.
	private boolean reloadNeeded;
	// Static, so once an icon load runs out of memory, every later list in the same process shows
	// default icons and loads none.
	private static boolean lowMemory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_list);
		// Analytics setup failures are swallowed so that the screen still opens; if the
		// "analytics" preference is false, the app-wide opt-out is switched on.
		try {
			AppFileManager app = (AppFileManager) getApplication();
			app.getTracker(AppFileManager.TrackerId.APP_TRACKER);
			if (!AppHelper.getBooleanPreference(this, "analytics", true)) {
				if (!GoogleAnalytics.getInstance(AppsActivity.this).getAppOptOut()) {
					GoogleAnalytics.getInstance(AppsActivity.this).setAppOptOut(true);
				}
			}
		} catch (Exception e) {}

		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
		new LoadAppsTask().execute();
		loadInterstitialAd();
	}

	// Loads an interstitial only while the "ads" preference is true and fewer than two ads have
	// been shown through the shared AppState counter; an already loaded ad is kept rather than
	// replaced.
	private void loadInterstitialAd() {
		if (AppHelper.getBooleanPreference(this, "ads", true)) {
			try {
				if (AppHelper.getBooleanPreference(this, "ads", true) && AppState.adShownCount < 2) {
					if (interstitialAd == null || (interstitialAd != null && !interstitialAd.isLoaded())) {
						interstitialAd = new InterstitialAd(this);
						interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						interstitialAd.loadAd(AppHelper.createAdRequest());
					}
				}
			} catch (Exception e) {}
		}
	}

	// Called from the background scan, so the append is posted to the UI thread; this keeps every
	// change to appList on the same thread that the adapter reads it from.
	private void addAppEntry(final String label, final long size, final String versionName, final int versionCode, final String packageName, final String apkPath) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppInfo appInfo = new AppInfo();
					appInfo.label = label;
					appInfo.size = size;
					appInfo.versionName = versionName;
					appInfo.versionCode = versionCode;
					appInfo.packageName = packageName;
					appInfo.apkPath = apkPath;
					appList.add(appInfo);
				} catch (Exception ex) {}
			}
		});
	}

	protected class AppInfo {
		protected String label;
		protected double size;
		protected String versionName;
		protected int versionCode;
		protected Drawable icon;
		protected String packageName;
		protected String apkPath;
	}

	// Returning false means no options menu is ever shown.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		OnClickShowPrefs(null);
		return false;
	}

	public void OnClickShowPrefs(View v) {
		// do nothing
	}

	// Reports progress as a running counter rather than a percentage; the values -1 and 0 double
	// as set-up signals for onProgressUpdate.
	class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
		TextView titleView;
		ProgressBar progressBar;
		int total;
		int progress;

		@Override
		protected void onPreExecute() {
			// Starting at -1 lets the first publishProgress(progress++) send -1, which finds the
			// views, so the next value sent is 0, which binds the adapter.
			this.progress = -1;
		}

		@Override
		protected Void doInBackground(Void... args) {
			// Runs the scan at normal Java thread priority.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				// Sends -1, then leaves progress at 0 for the first counted package.
				publishProgress(progress++);
				appList = new ArrayList<AppInfo>();
				packageManager = getPackageManager();
				seenPackages = new HashMap<String, Boolean>();
				List<ApplicationInfo> packs = packageManager.getInstalledApplications(0);
				total = packs.size();
				for (ApplicationInfo app : packs) {
					try {
						PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, 0);
						// System apps and updated system apps are left out, but they still count
						// toward the percentage.
						if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
							publishProgress(progress++);
							continue;	
						}
						// The app's own package is skipped without advancing progress, so the
						// percentage can stop just short of 100.
						if (packageInfo.packageName.contentEquals("ibnn.file.manager")) {
							continue;
						}
						// Only packages whose public source path ends in ".apk" are listed; the
						// others still advance progress.
						if (packageInfo.applicationInfo.publicSourceDir.endsWith(".apk")) {
							File file;
							if (packageInfo.applicationInfo.publicSourceDir != null) {
								file = new File(packageInfo.applicationInfo.publicSourceDir);
							} else {
								file = new File(packageInfo.applicationInfo.sourceDir);
							}
							String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
							seenPackages.put(packageInfo.packageName + "|" + packageInfo.versionCode, true);
							// The size is the byte length of the APK file alone.
							addAppEntry(name, file.length(), packageInfo.versionName, packageInfo.versionCode, packageInfo.packageName, file.getAbsolutePath());
							publishProgress(progress++);
						} else {
							publishProgress(progress++);
						}
					} catch (Exception ex) {}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			try {
				int progress = progresses[0];
				// -1 arrives before any entry is added; it hides the list and caches the title and
				// progress views that the later branches use.
				if (progress == -1) {
					AppsActivity.this.listView = (ListView) AppsActivity.this.findViewById(R.id.listview1);
					listView.setVisibility(View.GONE);
					this.titleView = (TextView) AppsActivity.this.findViewById(R.id.titletext);
					this.progressBar = (ProgressBar) AppsActivity.this.findViewById(R.id.progress_loader);
				}
				// 0 comes from the first counted package; it creates the adapter over the live
				// appList, so later additions appear through notifyDataSetChanged alone.
				if (progress == 0) {
					progressBar.setVisibility(View.VISIBLE);
					titleView.setText(getString(R.string.loading));
					listView.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(AppsActivity.this, R.anim.fade_in);
					listView.startAnimation(animation);
					adapter = new AppListAdapter(AppsActivity.this, R.layout.app_row_list, appList);
					listView.setCacheColorHint(0);
					listView.setAdapter(adapter);
				} else {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						// The counter is divided by the total of all installed packages; for
						// example, progress 50 of 200 shows "25 %". A total of zero gives 0 and
						// avoids dividing by zero.
						long percent = total > 0 ? progress * 100L / total : 0L;
						titleView.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(percent)) + " %");
					}
				}
			} catch (Exception e) {}
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, and showResult posts to it once more.
			showResult(result);
		}

		protected void showResult(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The click listener is installed only when at least one app was found;
						// the progress bar is hidden and the title reset in either case.
						if (appList != null && !appList.isEmpty() && listView != null) {
							listView.scheduleLayoutAnimation();
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									// The row's ViewHolder supplies the package name, and its name
									// view's tag holds the AppInfo that getView stored there.
									final ViewHolder holder = ((ViewHolder) v.getTag());
									if (holder != null) {
										final Dialog dialog = AppHelper.createDialog(AppsActivity.this, R.layout.custom_dialog_36, true);
										try {
											((TextView) dialog.findViewById(R.id.textView0)).setText(holder.nameView.getText().toString());
											((TextView) dialog.findViewById(R.id.textView0)).setSelected(true);
											final AppInfo appInfo = (AppInfo) holder.nameView.getTag();
											if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
												((ImageView) dialog.findViewById(R.id.app_icon)).setBackground(appInfo.icon);
											} else {
												((ImageView) dialog.findViewById(R.id.app_icon)).setBackgroundDrawable(appInfo.icon);
											}
											TextView settingsButton = (TextView) dialog.findViewById(R.id.textView1);
											TextView uninstallButton = (TextView) dialog.findViewById(R.id.textView2);
											AppHelper.applyFont((TextView) dialog.findViewById(R.id.textView0), AppsActivity.this);
											AppHelper.applyFont(settingsButton, AppsActivity.this);
											AppHelper.applyFont(uninstallButton, AppsActivity.this);
											settingsButton.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// Uses the package name held by the clicked row's
													// holder at the moment of the click.
													AppHelper.openAppSettings(AppsActivity.this, holder.packageName);
													dialog.dismiss();
												}
											});

											uninstallButton.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													AppHelper.uninstallPackage(AppsActivity.this, holder.packageName);
													// Uninstall leaves this screen, so the reload is
													// deferred to onResume, which runs when the user
													// returns.
													reloadNeeded = true;
													dialog.dismiss();
												}
											});
											((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											});
										} catch (Exception e) {}
										dialog.show();
									}
								}
							});
						}
						if(progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						titleView.setText(getString(R.string.apps));
					} catch (Exception e) {}
				}
			});
		}
	}

	// Cached per inflated row; position and packageName are rewritten each time a row is reused
	// for a different app.
	class ViewHolder {
		TextView nameView;
		ImageView iconView;
		TextView sizeView;
		int position;
		String packageName;
		int versionCode;
		String apkPath;
	}

	// Shares its backing list with the activity, so sorting appList in place and calling
	// notifyDataSetChanged reorders the rows.
	protected class AppListAdapter extends ArrayAdapter<AppInfo> {
		private ArrayList<AppInfo> apps;
		private Drawable defaultIcon = AppsActivity.this.getResources().getDrawable(R.drawable.default_app_icon);
		/**
		 * Shared across getView calls and reassigned on each one; the icon task copies the current
		 * holder into its own field at execute time.
		 */
		private ViewHolder holder;
		private Drawable loadedIcon;
		PackageInfo packageInfo;

		public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> items) {
			super(context, textViewResourceId, items);
			apps = items;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				// A reused row already carries its holder as its tag; a new row is inflated, and
				// its child views are looked up once and stored.
				if (view != null) {
					holder = (ViewHolder) view.getTag();
				} else {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = vi.inflate(R.layout.app_row_list, parent, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView)view.findViewById(R.id.app_icon);
					holder.nameView = (TextView) view.findViewById(R.id.textview1);
					holder.nameView.setSelected(true);
					holder.sizeView = (TextView) view.findViewById(R.id.textview3);
					holder.sizeView.setSelected(true);
					view.setTag(holder);
				}
			} catch (Exception e) {
				return view;
			}
			try {
				final AppInfo appInfo = apps.get(position);
				if (appInfo != null) {
					// The AppInfo is stored on the name view so the item click dialog can read its
					// icon.
					holder.nameView.setTag(appInfo);
					holder.position = position;
					holder.packageName = appInfo.packageName;
					holder.versionCode = appInfo.versionCode;
					holder.apkPath = appInfo.apkPath;
					// Shows the cached icon when there is one, otherwise the default icon until
					// the lazy load finishes; the setter depends on the API level.
					if (appInfo.icon != null) {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							holder.iconView.setBackground(appInfo.icon);
						} else {
							holder.iconView.setBackgroundDrawable(appInfo.icon);
						}
					} else {
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							holder.iconView.setBackground(defaultIcon);
						} else {
							holder.iconView.setBackgroundDrawable(defaultIcon);
						}
					}
					holder.nameView.setText(appInfo.label);
					// Bytes are shown in megabytes with one decimal place: 5,452,595 bytes gives
					// 5.19999, times 10 is 51.9999, which rounds to 52 and is shown as "5.2 MB | "
					// followed by the version name.
					holder.sizeView.setText(String.valueOf(Math.round(appInfo.size / 1024.0 / 1024.0 * 10.0) / 10.0) + " MB | " + appInfo.versionName);
					// Each row without a cached icon starts its own background load, unless memory
					// has already run out once.
					if (appInfo.icon == null && !lowMemory) {
						new AsyncTask<ViewHolder, Void, Drawable>() {
							private ViewHolder holder;
							@Override
							protected Drawable doInBackground(ViewHolder... params) {
								holder = params[0];
								try {
									packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
								} catch (PackageManager.NameNotFoundException e) {
									// A package that no longer exists gets the default icon.
									return defaultIcon;
								}
								try {
									loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
								} catch (Exception e) {
									loadedIcon = null;
								}
								return loadedIcon;
							}
							@Override
							protected void onPostExecute(Drawable icon) {
								super.onPostExecute(icon);
								// The row may have been recycled for another position while the
								// icon loaded; the check stops a stale icon from being drawn onto
								// the wrong app.
								if (holder.position == position) {
									try {
										if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
											holder.iconView.setBackground(icon);
										} else {
											holder.iconView.setBackgroundDrawable(icon);
										}
										// Caching the icon on the AppInfo means later getView
										// calls for this app skip the load.
										appInfo.icon = icon;
									} catch (OutOfMemoryError ex) {
										// Running out of memory stops all further icon loads
										// through the static flag and closes the screen.
										lowMemory = true;
										finish();
									}
								}
							}
						}.execute(holder);
					}
				}
			} catch (Exception e) {}
			return view;
		}
	}

	public void OnClickShowMenu(View v) {
		try {
			// Only one overlay menu may be present; a second tap does nothing until
			// OnClickHideMenu has cleared the field.
			if (menuLayout != null) return;
			FrameLayout frameLayout = ((FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			menuLayout = (RelativeLayout) RelativeLayout.inflate(this, R.layout.menu_2, null);
			RelativeLayout titleBarLayout = (RelativeLayout) findViewById(R.id.maintitlebar);
			// Top padding equal to the title bar height keeps the overlay below the title bar,
			// although the overlay fills the whole content frame.
			menuLayout.setPadding(0, titleBarLayout.getHeight(), 0, 0);
			frameLayout.addView(menuLayout, params);
			Animation animation = AnimationUtils.loadAnimation(AppsActivity.this, R.anim.fade_in);
			menuLayout.startAnimation(animation);
		} catch (Exception e) {}
	}

	public void OnClickHideMenu(View v) {
		try {
			if (menuLayout != null) {
				menuLayout.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(AppsActivity.this, R.anim.fade_out_2);
				menuLayout.startAnimation(animation);
				ViewManager viewManager = (ViewManager) menuLayout.getParent();
				viewManager.removeView(menuLayout);
				// Clearing the field is what allows OnClickShowMenu to add the menu again later.
				menuLayout = null;
			}
		} catch (Exception e) {}
	}

	public void OnClickPrefs(View v) {
		try {
			switch (v.getId()) {
			case R.id.menu_sort_by_size:
				// Sorts by ascending APK size, in place on the list the adapter reads.
				Collections.sort(appList, sizeComparator);
				adapter.notifyDataSetChanged();
				break;
			case R.id.menu_sort_by_name:
				Collections.sort(appList, nameComparator);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			// The menu closes after any choice, including one not handled above.
			OnClickHideMenu(null);
		} catch (Exception e) {}
	}

	private static Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>() {
		@Override
		public int compare(AppInfo first, AppInfo second) {
			return compareBySize(first, second);
		}
		public int compareBySize(AppInfo first, AppInfo second) {
			return Double.compare(first.size, second.size);
		}
	};

	private static Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {
		@Override
		public int compare(AppInfo first, AppInfo second) {
			return compareByName(first, second);
		}
		public int compareByName(AppInfo first, AppInfo second) {
			// Case-insensitive comparison, so for example "apple" sorts before "Banana".
			return first.label.compareToIgnoreCase(second.label);
		}
	};

	public void goBack(View v) {
		try {
			// Shows a loaded interstitial at most while the shared count is under two, then always
			// finishes with the slide-out transition.
			if (AppState.adShownCount < 2) {
				if (interstitialAd != null) {
					if (interstitialAd.isLoaded()){ 
						interstitialAd.show();
						AppState.adShownCount++;
					}
				}
			}
		} catch (Exception e) {}
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onBackPressed() {
		try {
			// Same ad rule as goBack; the system back action and its transition follow whether or
			// not an ad is shown.
			if (AppState.adShownCount < 2) {
				if (interstitialAd != null) {
					if (interstitialAd.isLoaded()){ 
						interstitialAd.show();
						AppState.adShownCount++;
					}
				}
			}
		} catch (Exception e) {}
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag before the scan starts means a single uninstall causes exactly one
		// reload.
		if (reloadNeeded) {
			reloadNeeded = false;
			new LoadAppsTask().execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported to analytics only while the "analytics" preference
		// is true.
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
