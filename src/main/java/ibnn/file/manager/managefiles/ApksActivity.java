/*
 * Lists the APK files found on the device's storage volumes and lets the user install, delete or
 * inspect each one. onCreate starts ApkLoadTask. That task scans each volume in the background and
 * parses every archive with PackageManager. It posts one AppInfo per parsed file into apkList on
 * the UI thread. The progress values -1, 0 and then 1..n drive updateProgress, which binds
 * ApkAdapter to apkList at 0 and shows a percentage afterwards. When loading ends, showResults
 * attaches the row click handler that opens the install/delete/info dialog. ApkAdapter draws rows
 * through ViewHolder tags and fetches icons of installed packages in per-row background tasks.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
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
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.ShellUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class displays the list of apk files and allows user to install or delete them
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class ApksActivity extends Activity {
    // Looked up in updateProgress on the first progress value (-1) and kept hidden until value 0
    // makes it visible.
    private ListView listView;
    // Non-null exactly while the menu overlay is attached to the window; OnClickShowMenu uses it
    // as a guard against adding a second overlay.
    private RelativeLayout menuLayout;
    // Stays null until updateProgress receives value 0, so earlier progress updates skip the
    // refresh.
    private ApkAdapter adapter = null;
    // Static, so it is shared by every instance of this activity in the process; once an icon load
    // hits OutOfMemoryError, no row starts another icon task.
    private static boolean outOfMemory = false;
    // Assigned on the background thread in doInBackground and then used both for parsing archives
    // and by the adapter's icon tasks.
    private PackageManager packageManager;
    // Created in doInBackground and filled on the UI thread by addApkItem; the same list object
    // backs the adapter, is sorted in place by the menu and loses items on delete.
    private ArrayList<AppInfo> apkList;
    // Keys are the APK paths that parsed as packages, and the second loading pass iterates over
    // them; a path found twice becomes a single key.
    private HashMap<String, String> pathToPackage = null;

    /**
     * Object which stores information of a particular apk file
     */
    protected class AppInfo {
        protected Drawable icon;
        protected String name, packageName, version, path;
        /**
         * Holds the file length in bytes; the row and the info dialog convert it to megabytes with
         * one decimal.
         */
        protected double size;
        protected int versionCode;
    }

    /**
     * Performance booster for ListView
     */
    class ViewHolder {
        ImageView icon;
        TextView nameView, infoView;
        int versionCode, position;
        String packageName, path;
    }

    /**
     * Called when activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_list);
        // The map exists before the task runs; doInBackground replaces it with a fresh one for the
        // scan.
        pathToPackage = new HashMap<String, String>();
        AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
        // The scan runs off the UI thread; all list and view updates come back through progress
        // updates and UI-thread posts.
        new ApkLoadTask().execute();

        try {// Obtain the shared tracker instance.
            ((AppFileManager) getApplication()).getTracker(AppFileManager.TrackerId.APP_TRACKER);
            // When the user's analytics preference is off and the app is not yet opted out, the
            // app opts out for the whole process; any exception here is swallowed and the screen
            // still loads.
            if (!AppHelper.getBooleanPreference(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        } catch (Exception e) {  }

    }

    /**
     * Adds an item to the apk list
     * @param name Name of app
     * @param size File size
     * @param version App version
     * @param versionCode App version code
     * @param packageName App package name
     * @param path Path of file
     */
    private void addApkItem(final String name, final long size, final String version, final int versionCode, final String packageName, final String path) {
        // Called from the background thread. Posting the add keeps every apkList mutation on the
        // UI thread, the thread where the adapter reads it. The icon field is left null, so the
        // row first shows the default icon and then loads the real one.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AppInfo mApp = new AppInfo();
                    mApp.name = name;
                    mApp.size = size;
                    mApp.version = version;
                    mApp.versionCode = versionCode;
                    mApp.packageName = packageName;
                    mApp.path = path;
                    apkList.add(mApp);
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Called when back button is clicked
     * @param v View
     */
    public void goBack(View v) {
        finish();
        // Uses the same exit transition as onBackPressed.
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    /**
     * Displays menu
     * @param v View
     */
    public void OnClickShowMenu(View v) {
        try {
            // Tapping the menu button while the overlay is shown does nothing.
            if (menuLayout != null) return;
            FrameLayout contentLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            menuLayout = (RelativeLayout) View.inflate(this, R.layout.menu_2, null);
            RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.maintitlebar);
            // The top padding equals the title bar's current height, so the menu's content starts
            // below the title bar.
            menuLayout.setPadding(0, relLayout.getHeight(), 0, 0);
            // Added to the window's content frame with match-parent size, so the overlay covers
            // the whole activity layout.
            contentLayout.addView(menuLayout, params);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            menuLayout.startAnimation(animation);
        } catch (Exception e) {

        }
    }

    /**
     * Hides menu
     * @param v View
     */
    public void OnClickHideMenu(View v) {
        try {
            if (menuLayout != null) {
                // The overlay is hidden and detached at once, and the field is nulled. The next
                // OnClickShowMenu therefore inflates a fresh one.
                menuLayout.setVisibility(View.INVISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
                menuLayout.startAnimation(animation);
                ViewManager vm = (ViewManager) menuLayout.getParent();
                vm.removeView(menuLayout);
                menuLayout = null;
            }

        } catch (Exception e) {

        }
    }

    // Has no body; onCreateOptionsMenu calls it.
    public void OnClickShowPrefs(View v) {

    }

    /**
     * Called when a menu option is clicked
     * @param v View
     */
    public void OnClickPrefs(View v) {
        try {
            // Both sorts reorder apkList in place, and that is the list the adapter holds, so
            // notifyDataSetChanged redraws the rows in the new order. Any other id just closes the
            // menu.
            switch (v.getId()) {
                case R.id.menu_sort_by_name:
                    Collections.sort(apkList, sortByName);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.menu_sort_by_size:
                    Collections.sort(apkList, sortBySize);
                    adapter.notifyDataSetChanged();
                    break;
            }
            OnClickHideMenu(null);
        } catch (Exception e) {

        }
    }

    // Orders alphabetically, ascending, ignoring case.
    private static Comparator<AppInfo> sortByName = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo item1, AppInfo item2) {
            return item1.name.compareToIgnoreCase(item2.name);
        }
    };

    // Orders by file size in bytes, smallest first.
    private static Comparator<AppInfo> sortBySize = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo item1, AppInfo item2) {
            return Double.compare(item1.size, item2.size);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no system options menu is displayed.
        OnClickShowPrefs(null);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns false, so menu selections are not consumed here.
        return false;
    }

    /**
     * Called when back button on device is pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    // Loads the APK list. Progress values follow a fixed protocol: -1 finds the views, 0 binds the
    // adapter, and 1..n follow the files being added.
    class ApkLoadTask extends AsyncTask<Void, Integer, Void> {
        ProgressBar progressBar;
        TextView titleView;
        int progressStep, totalCount;

        @Override
        protected void onPreExecute() {
            // Starting at -1 makes the first publish send -1 and the second send 0; each later
            // publish sends the next count.
            progressStep = -1;
        }

        /**
         * Finds all APK files to be displayed
         */
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try {
                // Publishes -1; the post-increment leaves progressStep at 0.
                publishProgress(progressStep++);
                // The list must exist before value 0 is published, because updateProgress hands
                // this exact list to the new adapter.
                apkList = new ArrayList<AppInfo>();
                packageManager = getPackageManager();

                String findCommand = AppHelper.getStringPreference(ApksActivity.this, "findpath", null);
                // With no stored find path, detectFindCommand is tried; when it returns true, the
                // preference is read again for the path it stored.
                if(findCommand==null && AppHelper.detectFindCommand(ApksActivity.this)) {
                    findCommand = AppHelper.getStringPreference(ApksActivity.this, "findpath", null);
                }
                ArrayList<String> externalPaths = AppHelper.getStorageVolumes(ApksActivity.this);
                ArrayList<String> result = new ArrayList<String>();
                try {
                    try {
                        pathToPackage = new HashMap<String, String>();
                        // Above API 19 the shell search is never used, and the Java directory walk
                        // below runs instead.
                        if(Build.VERSION.SDK_INT > 19) findCommand = null;
                        if(findCommand!=null) {
                            if(externalPaths!=null) {
                                for(String path: externalPaths) {
                                    // The path is not pasted into the script text. With "sh -c
                                    // script sh path", $0 is "sh" and $1 is the path. A volume
                                    // such as /storage/My Files therefore reaches find as one
                                    // quoted argument.
                                    String script = findCommand+" \"$1\" -name \"*.apk\"";
                                    String[] commandLine = new String[]{ "sh", "-c", script, "sh", path };
                                    result.addAll(ShellUtils.runCommand(commandLine));
                                }
                            }
                        }
                        else {

                            // A null externalPaths throws here; the catch below swallows it, and
                            // the finally block still parses whatever result holds, which is then
                            // empty.
                            for(String path: externalPaths) {
                                result.addAll(AppHelper.findFilesByExtension(new File(path), ".apk", new ArrayList<String>()));
                            }
                        }

                    } catch (Exception e) {

                    } finally {
                        // Running in finally means paths collected before a failure during the
                        // search are still parsed.
                        if (result != null) {
                            for (String apkPath : result) {
                                String pkgName = "";
                                int version = 0;
                                try {
                                    // getPackageArchiveInfo returns null for a file that is not a
                                    // valid package; such paths never enter the map and are never
                                    // listed.
                                    PackageInfo packageinfo = packageManager.getPackageArchiveInfo(apkPath, 0);
                                    if (packageinfo != null) {
                                        packageinfo.applicationInfo.sourceDir = apkPath;
                                        packageinfo.applicationInfo.publicSourceDir = apkPath;
                                        pkgName = packageinfo.packageName;
                                        version = packageinfo.versionCode;
                                        pathToPackage.put(apkPath, pkgName + "|" + version);
                                    }
                                } catch (Exception e) {

                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                } finally {
                    // Publishes 0, so the adapter is bound to apkList before this loop posts any
                    // item.
                    publishProgress(progressStep++);
                    // The number of parsed paths is the denominator of the loading percentage.
                    totalCount = pathToPackage.size();
                    long size;
                    for (String key : pathToPackage.keySet()) {
                        try {
                            PackageInfo packageinfo = packageManager.getPackageArchiveInfo(key, 0);
                            if (packageinfo != null) {
                                // Pointing sourceDir and publicSourceDir at the archive lets
                                // loadLabel read the label from the file itself rather than from
                                // an installed app.
                                packageinfo.applicationInfo.sourceDir = key;
                                packageinfo.applicationInfo.publicSourceDir = key;
                                // File.length gives 0 if the file has disappeared since the scan.
                                size = new File(key).length();
                                addApkItem(packageinfo.applicationInfo.loadLabel(packageManager).toString(), size, packageinfo.versionName, packageinfo.versionCode, packageinfo.packageName, key);
                            }
                        } catch (Exception e) {

                        }
                        // Published once per key even when parsing fails, so the last value equals
                        // totalCount. With 4 keys the values 1..4 show 25, 50, 75 and 100 %.
                        publishProgress(progressStep++);
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground returns.
            showResults(result);
        }

        /**
         * Updates the ProgressBar
         * @param values Progress value
         */
        protected void updateProgress(Integer... values) {
            try {
                // Value -1 also falls into the else branch below, since it is not 0, but adapter
                // is still null then, so nothing more happens.
                if (values[0] == -1) {
                    listView = (ListView) findViewById(R.id.listview1);
                    listView.setVisibility(View.GONE);
                    titleView = (TextView) findViewById(R.id.titletext);
                    progressBar = (ProgressBar) findViewById(R.id.progress_loader);
                }
                if (values[0] == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.loading));
                    listView.setVisibility(View.VISIBLE);
                    Animation mAnimation = AnimationUtils.loadAnimation(ApksActivity.this, R.anim.fade_in);
                    listView.startAnimation(mAnimation);
                    // The adapter wraps apkList directly, so later additions from addApkItem show
                    // up on each notifyDataSetChanged.
                    adapter = new ApkAdapter(ApksActivity.this, R.layout.app_row_list, apkList);
                    listView.setCacheColorHint(0);
                    listView.setAdapter(adapter);

                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        long progress = 0;
                        if (totalCount > 0) {
                            // Integer percentage; for example value 3 with totalCount 8 gives 300
                            // / 8 = 37 %. A zero count leaves it at 0.
                            progress = (values[0] * 100L) / totalCount;
                        }

                        titleView.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(progress)) + " %");
                    }
                }
            } catch (Exception e) {
            }
        }

        protected void showResults(Void results) {
            // Already on the UI thread here, and runOnUiThread runs the runnable immediately in
            // that case.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Rows get a click handler only when at least one APK was listed; the
                        // progress bar and title are updated in either case.
                        if (apkList != null && !apkList.isEmpty() && listView != null) {
                            listView.scheduleLayoutAnimation();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Holder comes from the row tag that getView set.
                                    final ViewHolder holder = (ViewHolder) view.getTag();
                                    if (holder != null) {
                                        final Dialog itemDialog = AppHelper.createDialog(ApksActivity.this, R.layout.custom_dialog_8, true);
                                        try {
                                            ((TextView) itemDialog.findViewById(R.id.app_name)).setText(holder.nameView.getText().toString());
                                            ((TextView) itemDialog.findViewById(R.id.app_name)).setSelected(true);
                                            // The AppInfo for the clicked row is read from the
                                            // name view's tag, which getView sets on every bind.
                                            AppInfo mApp = (AppInfo) holder.nameView.getTag();


                                            // setBackground exists from API 16; older versions use
                                            // setBackgroundDrawable. The same split recurs below.
                                            if (Build.VERSION.SDK_INT > 15) {
                                                ((ImageView) itemDialog.findViewById(R.id.app_icon)).setBackground(mApp.icon);
                                            } else {
                                                ((ImageView) itemDialog.findViewById(R.id.app_icon)).setBackgroundDrawable(mApp.icon);
                                            }

                                            TextView install = (TextView) itemDialog.findViewById(R.id.install);
                                            TextView delete = (TextView) itemDialog.findViewById(R.id.delete);

                                            AppHelper.applyFont((TextView) itemDialog.findViewById(R.id.app_name), ApksActivity.this);
                                            AppHelper.applyFont(install, ApksActivity.this);
                                            AppHelper.applyFont(delete, ApksActivity.this);
                                            AppHelper.applyFont((TextView) itemDialog.findViewById(R.id.apk_info), ApksActivity.this);

                                            install.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    // Installs the file at the path bound to the clicked
                                                    // row.
                                                    AppHelper.installApk(ApksActivity.this, holder.path);
                                                    itemDialog.dismiss();
                                                }
                                            });

                                            delete.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // On API 19 and above, a failed plain delete is
                                                        // retried through FileDeleter with the content
                                                        // resolver.
                                                        if (Build.VERSION.SDK_INT >= 19) {
                                                            boolean delRet = new File(holder.path).delete();
                                                            if (!delRet) {
                                                                new FileDeleter(getContentResolver()).delete(new File(holder.path));
                                                            }
                                                        } else {
                                                            new File(holder.path).delete();
                                                        }
                                                        // Success is judged by whether the file still
                                                        // exists, not by any return value; on failure the
                                                        // row stays and a toast reports it.
                                                        if (new File(holder.path).exists()) {
                                                            Toast.makeText(ApksActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                                                            itemDialog.dismiss();
                                                            return;
                                                        }
                                                        // The row animates out first, and the item is
                                                        // removed from apkList only when the animation ends.
                                                        Animation mAnimation = AppHelper.createRandomAnimation(ApksActivity.this);
                                                        mAnimation.setAnimationListener(new Animation.AnimationListener() {

                                                            @Override
                                                            public void onAnimationStart(Animation animation) {
                                                            }

                                                            @Override
                                                            public void onAnimationRepeat(Animation animation) {
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animation animation) {
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        try {
                                                                            AppInfo mApp = (AppInfo) holder.nameView.getTag();
                                                                            apkList.remove(mApp);
                                                                            adapter.notifyDataSetChanged();
                                                                        } catch (Exception e) { }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        view.startAnimation(mAnimation);
                                                        // The map is cleared and dropped; it is only read
                                                        // while loading, which has finished before any row
                                                        // can be clicked.
                                                        if (pathToPackage != null) pathToPackage.clear();
                                                        pathToPackage = null;
                                                        AppHelper.vibrate(100, ApksActivity.this);
                                                    } catch (Exception e) {

                                                    }
                                                    // The item dialog closes after every delete attempt,
                                                    // including one that threw.
                                                    itemDialog.dismiss();
                                                }
                                            });

                                            ((TextView) itemDialog.findViewById(R.id.apk_info)).setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                    try {
                                                        // The date pattern comes from the user's list date
                                                        // preference, with "yyyy-MM-dd kk:mm" when unset.
                                                        String dataDateFormat = AppHelper.getStringPreference(ApksActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm");
                                                        AppInfo mApp = (AppInfo) holder.nameView.getTag();
                                                        final Dialog dialog = AppHelper.createDialog(ApksActivity.this, R.layout.custom_dialog_2, true);
                                                        TextView mName = (TextView) dialog.findViewById(R.id.app_name);
                                                        Button mOk = (Button) dialog.findViewById(R.id.button1);
                                                        mOk.setText(R.string.view);
                                                        Button mCancel = (Button) dialog.findViewById(R.id.button2);
                                                        // Rounds to one decimal place. For example,
                                                        // 3,670,016 bytes * 10 / 1,048,576 = 35, and 35 / 10
                                                        // gives 3.5 MB.
                                                        double size = Math.round((mApp.size * 10) / 1024 / 1024) / 10d;
                                                        TextView mMessage = (TextView) dialog.findViewById(R.id.dMessage);
                                                        // The "created" line shows the file's last-modified
                                                        // time, formatted with the pattern above.
                                                        mMessage.setText(Html.fromHtml(
                                                                "<br><b>" + (ApksActivity.this.getString(R.string.size))+":</b>&nbsp;"+size+" MB" +
                                                                "<br><b>" + (ApksActivity.this.getString(R.string.created)) +":</b>&nbsp;"+ DateFormat.format(dataDateFormat, new File(mApp.path).lastModified())+
                                                                        "<br><b>" + (ApksActivity.this.getString(R.string.package_name))+":</b>&nbsp;" +mApp.packageName +
                                                                        "<br><b>" + (ApksActivity.this.getString(R.string.version))+":</b>&nbsp;"+mApp.version +
                                                                        "<br><b>" + (ApksActivity.this.getString(R.string.path))+":</b>&nbsp;"+mApp.path + "<br>"
                                                        ));


                                                        mName.setText(holder.nameView.getText().toString());
                                                        mName.setSelected(true);
                                                        if (mApp != null) {

                                                            if (Build.VERSION.SDK_INT > 15) {
                                                                ((ImageView) dialog.findViewById(R.id.app_icon)).setBackground(mApp.icon);
                                                            } else {
                                                                ((ImageView) dialog.findViewById(R.id.app_icon)).setBackgroundDrawable(mApp.icon);
                                                            }
                                                        }
                                                        AppHelper.applyFont(mName, ApksActivity.this);
                                                        AppHelper.applyFont(mMessage, ApksActivity.this);
                                                        AppHelper.applyFont(mOk, ApksActivity.this);
                                                        AppHelper.applyFont(mCancel, ApksActivity.this);
                                                        // The OK button, relabelled "view", opens
                                                        // ManagerSdCardActivity with the APK's path under
                                                        // the "mPath" extra.
                                                        mOk.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        try {
                                                                            Intent intent = new Intent(ApksActivity.this, ManagerSdCardActivity.class);
                                                                            intent.putExtra("mPath", mApp.path);
                                                                            startActivity(intent);
                                                                        } catch (Exception e) { }
                                                                    }
                                                                });
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        mCancel.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        dialog.show();
                                                    } catch (Exception e) {

                                                    }
                                                    // The item dialog closes whether or not the info
                                                    // dialog could be built.
                                                    itemDialog.dismiss();
                                                }
                                            });

                                        } catch (Exception e) {

                                        }
                                        // Shown even if setting up the dialog threw partway.
                                        itemDialog.show();
                                    }
                                }
                            });
                        }
                        // Loading is over: the progress bar is hidden and the title changes from
                        // the percentage to the APK list label.
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        titleView.setText(ApksActivity.this.getString(R.string.apks));
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Reports the activity start to Google Analytics
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Activity start is reported only while the analytics preference is on; onStop applies the
        // same check.
        if(AppHelper.getBooleanPreference(this, "analytics", true)) GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }

    /**
     * Reports the activity stop to Google Analytics
     */
    @Override
    public void onStop() {
        super.onStop();
        if(AppHelper.getBooleanPreference(this, "analytics", true)) GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    // Binds AppInfo entries to recycled row views and starts a background icon load for each row
    // that has no icon yet.
    protected class ApkAdapter extends ArrayAdapter<AppInfo> {
        private ArrayList<AppInfo> apps;
        private Drawable defaultIcon;
        private Drawable appIcon;
        /**
         * Reassigned on every getView call; each icon task keeps its own holder, taken from its
         * execute argument.
         */
        private ViewHolder holder;
        PackageInfo packageInfo;

        public ApkAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> apps) {
            super(context, textViewResourceId, apps);
            // Fallback icon used for rows without a loaded icon and for packages that are not
            // installed.
            defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
            this.apps = apps;
        }

        /**
         * Updates the ListView
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                // A recycled row reuses the holder stored in its tag; a new row is inflated and
                // gets a new holder.
                if (v != null) {
                    holder = (ViewHolder) v.getTag();
                } else {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.app_row_list, parent, false);

                    holder = new ViewHolder();
                    holder.icon = (ImageView) v.findViewById(R.id.app_icon);
                    holder.nameView = (TextView) v.findViewById(R.id.textview1);
                    holder.nameView.setSelected(true);
                    holder.infoView = (TextView) v.findViewById(R.id.textview3);
                    holder.infoView.setSelected(true);
                    v.setTag(holder);

                }
                AppInfo appInfo = apps.get(position);
                if (appInfo != null) {
                    // The dialogs read this tag to find the row's AppInfo.
                    holder.nameView.setTag(appInfo);
                    // The icon task compares this position when it finishes to detect that the row
                    // now shows another item.
                    holder.position = position;
                    holder.packageName = appInfo.packageName;
                    holder.versionCode = appInfo.versionCode;
                    holder.path = appInfo.path;
                    if (appInfo.icon != null) {

                        if (Build.VERSION.SDK_INT > 15) {
                            holder.icon.setBackground(appInfo.icon);
                        } else {
                            holder.icon.setBackgroundDrawable(appInfo.icon);
                        }
                    } else {

                        if (Build.VERSION.SDK_INT > 15) {
                            holder.icon.setBackground(defaultIcon);
                        } else {
                            holder.icon.setBackgroundDrawable(defaultIcon);
                        }
                    }
                    holder.nameView.setText(appInfo.name);
                    // Rounds to one decimal place. For example, 1,572,864 bytes / 1,048,576 = 1.5,
                    // times 10 rounds to 15, giving 1.5 MB.
                    double size = Math.round((appInfo.size / 1024 / 1024 * 10)) / 10d;
                    holder.infoView.setText(String.valueOf(size) + " MB" + " | " + appInfo.version);

                    // Loads the icon of the installed package in the background
                    if (appInfo.icon == null && !outOfMemory) {
                        // Runs only when the entry has no cached icon and no earlier
                        // OutOfMemoryError occurred.
                        new AsyncTask<ViewHolder, Integer, Drawable>() {
                            private ViewHolder holder;

                            @Override
                            protected Drawable doInBackground(ViewHolder... params) {
                                return loadIcon(params);
                            }

                            @Override
                            protected void onPostExecute(Drawable result) {
                                showIcon(result);
                            }

                            protected Drawable loadIcon(ViewHolder... params) {
                                holder = params[0];
                                try {
                                    // Looks the package name up among installed packages. For an
                                    // APK whose package is not installed, this returns the default
                                    // icon, which is then cached in the entry.
                                    packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    return defaultIcon;
                                }
                                try {
                                    appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                                } catch (Exception e) {
                                    appIcon = null;
                                }
                                return appIcon;
                            }

                            protected void showIcon(Drawable result) {
                                super.onPostExecute(result);
                                try {
                                    // Skips a recycled row. A row bound to position 3 and reused
                                    // for 12 before the load ends holds 12, so the icon is dropped
                                    // and not cached.
                                    if (holder.position == position) {

                                        if (Build.VERSION.SDK_INT > 15) {
                                            holder.icon.setBackground(result);
                                        } else {
                                            holder.icon.setBackgroundDrawable(result);
                                        }
                                        appInfo.icon = result;
                                    }
                                } catch (OutOfMemoryError e) {
                                    // Sets the static flag so no further icon loads start, then
                                    // closes the activity.
                                    outOfMemory = true;
                                    ApksActivity.this.finish();
                                }
                            }
                        }.execute(holder);
                    }
                }
            } catch (Exception e) {

            }
            // Returns the row even if binding threw partway through.
            return v;
        }
    }
}
