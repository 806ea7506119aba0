/*
 * Shows the home screen's favourites section when the "enable_favorites" preference is on. A
 * background task reads the saved "favorites" path list and turns each path into a FileInfo row.
 * The UI thread then sorts those rows by name and shows them in a three-column grid, resizing the
 * grid to its rows when there is more than one. m_folder_file, m_adapter, gridItems and
 * animationFadeIn are shared by setFavorites, Loading and setInfos, and setFavorites creates the
 * list before it starts the task. A popup menu, held in the static menu_10, opens the full
 * favourites list or turns the section off.
 */
package ibnn.file.manager.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.R;
import ibnn.file.manager.managefiles.ManagerSdCardActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ManagerFavorites {
    private Activity act;
    private Animation animationFadeIn;
    /**
     * Static so OnClickHideMenu, which receives only an Activity, can reach and remove the open
     * popup; it is set back to null after the popup is removed.
     */
    public static RelativeLayout menu_10;
    private GridView gridItems;

    public ManagerFavorites(Activity activity) {
        act = activity;
    }

    public void setFavorites() {
        // Defaults to true, so the section shows until the preference is stored as false, either
        // by the popup menu or by Loading when no favourites exist.
        if (!AppHelper.getBooleanPreference(act, "enable_favorites", true)) {
            TextView tv = (TextView) act.findViewById(R.id.textViewff1);
            tv.setVisibility(View.GONE);
            LinearLayout ll = (LinearLayout) act.findViewById(R.id.main_screen_favourite);
            ll.setVisibility(View.GONE);
        } else {
            // A fresh list is made before the task starts because setInfos appends to this field
            // and onPostExecute sorts it without a null check.
            m_folder_file = new ArrayList<>();
            new Loading().execute();

            ImageView imgb = (ImageView) act.findViewById(R.id.imageViewMenuFavorites);
            imgb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OnClickShowMenu never reads its View argument, so null is passed.
                    OnClickShowMenu(null);
                }
            });
        }
    }

    private InfoAdapter m_adapter;
    private ArrayList<FileInfo> m_folder_file;

    /**
     * One grid entry built by setInfos; description and description_2 are filled, but getView
     * shows only the name and the icon.
     */
    protected class FileInfo {
        protected String folderFileName, description, description_2;
        protected Drawable icon;
        protected int fileOrFolder;
        protected String filePath;
        //0 -> folder :: 1 -> file
    }

    /**
     * Cached on each row view through setTag; the item click listener reads filePath back from it,
     * so getView refreshes it on every call, including for recycled views.
     */
    class Holder {
        TextView fName, desc, desc_2;
        ImageView icon;
        String filePath;
        int fileOrFolder;
    }

    private class InfoAdapter extends ArrayAdapter<FileInfo> {
        private ArrayList<FileInfo> items;
        private Holder holder;
        /**
         * Colours are resolved once per adapter instead of on every getView call.
         */
        final int titleColor = act.getResources().getColor(R.color.color_13);
        final int descColor = act.getResources().getColor(R.color.f_color_14);

        public InfoAdapter(Context context, int textViewResourceId, ArrayList<FileInfo> _folder_file) {
            super(context, textViewResourceId, _folder_file);
            items = _folder_file;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                // A recycled view already carries its Holder, so inflating and the findViewById
                // lookups happen only for new views.
                if (v != null) {
                    holder = (Holder) v.getTag();
                } else {
                    LayoutInflater vi = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.folder_file_row_grid, parent, false);

                    holder = new Holder();
                    holder.icon = (ImageView) v.findViewById(R.id.imageView1);
                    holder.fName = (TextView) v.findViewById(R.id.textView1);
                    holder.fName.setSelected(true);

                    v.setTag(holder);
                }

                final FileInfo fi = items.get(position);
                if (fi != null) {
                    holder.icon.setTag(fi);

                    // setBackground exists only from API 16, so older devices use
                    // setBackgroundDrawable.
                    if (android.os.Build.VERSION.SDK_INT > 15) {
                        holder.icon.setBackground(fi.icon);
                    } else {
                        holder.icon.setBackgroundDrawable(fi.icon);
                    }

                    holder.fName.setText(fi.folderFileName);
                    holder.fileOrFolder = fi.fileOrFolder;
                    holder.filePath = fi.filePath;
                    holder.fName.setTextColor(titleColor);
                }

            } catch (Exception e) {
            }

            return v;
        }
    }

    /**
     * Orders entries by name, ignoring case, so "apps" sorts before "Books"; folders and files are
     * mixed rather than grouped.
     */
    private static Comparator<FileInfo> COMPARATOR = new Comparator<FileInfo>() {
        public int compare(FileInfo item1, FileInfo item2) {
            int result = 0;
            try {
                result = item1.folderFileName.compareToIgnoreCase(item2.folderFileName);
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
            return result;
        }
    };

    class Loading extends AsyncTask<String, Void, Void> {
        /**
         * Drawables are loaded once per task, so every folder row shares folder and every file row
         * shares fileIcon.
         */
        Drawable icon,
                folder = act.getResources().getDrawable(R.drawable.folder_favorites),
                fileIcon = act.getResources().getDrawable(R.drawable.file);
        File[] files;
        File file;
        boolean wrongArchivePassword;
        String zipFilePath;

        @Override
        protected void onPreExecute() {
            try {
                // Work is skipped while the activity is finishing, so views that are being torn
                // down are not touched.
                if (!act.isFinishing()) {
                    try {
                        animationFadeIn = AnimationUtils.loadAnimation(act, R.anim.fade_in_2);
                        // Both the list and the adapter are emptied so a reload shows no stale or
                        // duplicate entries; the adapter wraps this same list.
                        if (m_folder_file != null && !m_folder_file.isEmpty()) {
                            m_folder_file.clear();
                        }
                        if (m_adapter != null && !m_adapter.isEmpty()) {
                            m_adapter.clear();
                        }
                    } catch (Exception e) {
                    }

                    gridItems = (GridView) act.findViewById(R.id.gridlist_favourites);

                    if (gridItems != null) {
                        // INVISIBLE keeps the grid's space while it is empty; onPostExecute makes
                        // it visible again with the fade-in.
                        gridItems.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(final String... params) {
            try {
                ArrayList<String> favorites = AppHelper.loadStringList(act, "favorites");
                File root;

                // A null list means favourites were never saved: the external Download folder
                // becomes the first favourite if it exists, otherwise the section is switched off.
                // An empty saved list also switches it off, and onPostExecute then hides the
                // section.
                if (favorites == null) {
                    favorites = new ArrayList<>();
                    root = new File(Environment.getExternalStorageDirectory() + "/Download");
                    if (root != null && root.exists()) {
                        favorites.add(root.getPath());
                        AppHelper.saveStringList(favorites, act, "favorites");
                    } else {
                        AppHelper.setBooleanPreference(act, "enable_favorites", false);
                    }
                } else if (favorites.size() == 0) {
                    AppHelper.setBooleanPreference(act, "enable_favorites", false);
                }

                // Each path is checked at load time. A directory becomes a type-0 row with no
                // size. Anything else, including a path that no longer exists, becomes a type-1
                // row whose description is its length formatted with "#,##0.#".
                for (String currentFavorites : favorites) {
                    File currentFile = new File(currentFavorites);
                    try {
                        if (currentFile.isDirectory()) {
                            setInfos(currentFile.getName(), "", "", folder, 0, currentFile.getAbsolutePath());
                        } else {
                            icon = fileIcon;
                            setInfos(currentFile.getName(), AppHelper.formatSizeWithPattern(currentFile.length(), "#,##0.#"), "", icon, 1, currentFile.getAbsolutePath());
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                FirebaseCrash.report(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    if (act.isFinishing()) {
                        return;
                    }
                    try {
                        // The preference is read again because doInBackground may have just
                        // switched it off.
                        if (!AppHelper.getBooleanPreference(act, "enable_favorites", true)) {
                            TextView tv = (TextView) act.findViewById(R.id.textViewff1);
                            tv.setVisibility(View.GONE);
                            LinearLayout ll = (LinearLayout) act.findViewById(R.id.main_screen_favourite);
                            ll.setVisibility(View.GONE);
                        } else {
                            // Sorting is done here, on the UI thread, because setInfos appends the
                            // rows on that thread rather than inside doInBackground.
                            Collections.sort(m_folder_file, COMPARATOR);
                            m_adapter = new InfoAdapter(act, R.layout.folder_file_row_grid, m_folder_file);

                            gridItems.setAdapter(m_adapter);
                            gridItems.setSelector(R.drawable.background_v12);
                            gridItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parentAdapter, View v, int position, long id) {
                                    try {
                                        // The Holder tag set in getView supplies the row's path;
                                        // folders and files alike are opened in
                                        // ManagerSdCardActivity through the "mPath" extra.
                                        Holder holder = (Holder) v.getTag();
                                        Intent nextScreen = new Intent(act, ManagerSdCardActivity.class);

                                        nextScreen.putExtra("mPath", holder.filePath);
                                        act.startActivity(nextScreen);
                                        act.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                                    } catch (Exception e) {
                                    }

                                }
                            });
                            gridItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                public boolean onItemLongClick(AdapterView<?> parentAdapter, View v, int position, long id) {
                                    // Returning false reports the long press as not handled.
                                    return false;
                                }
                            });

                            gridItems.setVisibility(View.VISIBLE);
                            gridItems.startAnimation(animationFadeIn);

                            // The grid is resized only when there is more than one entry; a single
                            // entry keeps the grid's layout height.
                            if (m_adapter.getCount() > 1) {
                                final LinearLayout favouritesContainer = (LinearLayout) act.findViewById(R.id.main_screen_favourite);
                                // Posting waits until the container has been laid out, so
                                // getHeight returns a measured value; that height is used as the
                                // height of one grid row.
                                favouritesContainer.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        RelativeLayout.LayoutParams params;
                                        try {
                                            int itemsLength = m_adapter.getCount();
                                            int elementsPerLine = 3;

                                            // The row count is the count divided by three, rounded
                                            // up: 7 entries give 7 / 3 = 2 with 7 % 3 = 1, so 3
                                            // rows, and the grid becomes three container heights
                                            // tall.
                                            itemsLength = itemsLength / elementsPerLine;
                                            int mod = m_adapter.getCount() % elementsPerLine;

                                            if (mod > 0) {
                                                itemsLength += 1;
                                            }
                                            //Element height
                                            int gridHeight = favouritesContainer.getHeight() * itemsLength;

                                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gridHeight);
                                            gridItems.setLayoutParams(params);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Called from the background thread; the FileInfo is built and added on the UI thread, so
     * m_folder_file is changed only on the thread where the adapter reads it.
     */
    private void setInfos(final String fName, final String desc, final String desc_2, final Drawable icon, final int fileOrFolder, final String filePath) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                FileInfo fi = new FileInfo();
                fi.folderFileName = fName;
                fi.description = desc;
                fi.description_2 = desc_2;
                fi.icon = icon;
                fi.fileOrFolder = fileOrFolder;
                fi.filePath = filePath;

                m_folder_file.add(fi);
            }
        });
    }

    public void OnClickShowMenu(View view) {
        try {
            // The popup is added to the window's content frame so that it overlays the whole
            // activity layout.
            FrameLayout decorView = (FrameLayout) act.getWindow().getDecorView().findViewById(android.R.id.content);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            menu_10 = (RelativeLayout) View.inflate(act, R.layout.menu_10, null);

            final TextView mtv1 = (TextView) menu_10.findViewById(R.id.m10_textview1);
            AppHelper.applyFont(mtv1, act);
            mtv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is removed before navigating away, so it is gone when the user
                    // comes back.
                    if (menu_10 != null) {
                        menu_10.setVisibility(View.INVISIBLE);
                        ((ViewManager) menu_10.getParent()).removeView(menu_10);
                        menu_10 = null;
                    }
                    Intent nextScreen = new Intent(act, FavoritesListActivity.class);
                    act.startActivity(nextScreen);
                    act.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
                }
            });

            final TextView mtv2 = (TextView) menu_10.findViewById(R.id.m10_textview2);
            AppHelper.applyFont(mtv2, act);
            mtv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing false and restarting the activity with its own intent makes
                    // setFavorites hide the section on the new instance.
                    AppHelper.setBooleanPreference(act, "enable_favorites", false);
                    Intent intent = act.getIntent();
                    act.finish();
                    act.startActivity(intent);
                }
            });


            RelativeLayout header = (RelativeLayout) act.findViewById(R.id.maintitlebar);
            int headerHeight = header.getHeight();

            LinearLayout bookmarks = (LinearLayout) act.findViewById(R.id.main_screen_icons);
            int bookmarksHeight = bookmarks.getHeight();

            TextView favoritesLabel = (TextView) act.findViewById(R.id.textViewff1);
            int favoritesLabelHeight = favoritesLabel.getHeight();

            ImageView image = (ImageView) act.findViewById(R.id.imageViewMenuFavorites);
            int btnHeight = image.getHeight();

            // The top padding is the sum of the header, icon row, favourites label and menu button
            // heights, so the menu's content starts just below the favourites button.
            int totalHeight = headerHeight + bookmarksHeight + favoritesLabelHeight + btnHeight;

            menu_10.setPadding(0, totalHeight, 0, 0);

            decorView.addView(menu_10, params);

            Animation a = AnimationUtils.loadAnimation(act, R.anim.fade_in);
            menu_10.startAnimation(a);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no popup is open (menu_10 is null).
     */
    public static void OnClickHideMenu(Activity act) {
        try {
            if (menu_10 != null) {
                menu_10.setVisibility(View.INVISIBLE);
                Animation a = AnimationUtils.loadAnimation(act, R.anim.fade_out_2);
                menu_10.startAnimation(a);
                ((ViewManager) menu_10.getParent()).removeView(menu_10);
                menu_10 = null;
            }
        } catch (Exception e) {
        }
    }
}
