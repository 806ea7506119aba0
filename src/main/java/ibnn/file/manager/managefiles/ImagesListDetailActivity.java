/*
 * Shows the images saved for one folder as a list or a grid with thumbnails that load on demand,
 * and lets the user select, rename, share, inspect, delete and paste files. A LoadFilesTask reads
 * the saved "images_list" entries on a background thread and keeps those whose parent equals
 * ImagesListActivity.folderPath. It posts each match as a FileItem onto the UI thread, then sorts
 * the items and builds the list or grid through FileAdapter, depending on the "sort_type_images"
 * preference. The selection lives in selectedPaths, which the row listeners, the overlay menus and
 * the delete, rename, share and details actions all share. Delete and rename keep storedEntries in
 * step with the file system and save it back, and these actions, like paste, end by starting a
 * fresh LoadFilesTask.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Suppresses the NewApi lint check for the whole activity, so no call here is checked against the
 * minimum API level.
 */
@SuppressLint("NewApi")
public class ImagesListDetailActivity extends Activity {

	/**
	 * Display path built as "<images label>/<folder name>"; it feeds only the breadcrumb bar, and
	 * a breadcrumb click can replace it with a slash-prefixed path such as "/Images/Holiday".
	 */
	private String currentPath;
	/**
	 * Rebuilt every time setupListView or setupGridView runs, always over fileItems; LoadFilesTask
	 * clears it before a reload.
	 */
	private FileAdapter adapter;
	/**
	 * Looked up in LoadFilesTask.onPreExecute, so it stays null until the first load has started;
	 * setupGridView uses it without a null check.
	 */
	private ListView listView;
	/**
	 * Also looked up in LoadFilesTask.onPreExecute; onConfigurationChanged looks it up again
	 * before changing the column count.
	 */
	private GridView gridView;
	/**
	 * Rows currently shown; addFileItem fills it only on the UI thread and sortFiles reorders it
	 * in place, so the adapter built over it keeps seeing the same list object.
	 */
	private ArrayList<FileItem> fileItems;
	/**
	 * Absolute paths of the selected rows; getView compares each row's path against it to choose
	 * colors, and the click handlers check contains before adding, so a path is added once.
	 */
	public ArrayList<String> selectedPaths;

	/**
	 * Select-mode bar overlay; it is non-null only while attached to the content frame, and
	 * OnClickShowMenu reads its height to pad the context menu below it.
	 */
	private RelativeLayout selectMenu;
	/**
	 * Context menu overlay; OnClickHideMenu removes it and sets it back to null.
	 */
	private RelativeLayout contextMenu;
	/**
	 * Clipboard overlay; onBackPressed treats a non-null value as "menu showing".
	 */
	private RelativeLayout clipboardMenu;
	/**
	 * Delete confirmation overlay, created by PrepareDeleteTask.showDeleteMenu and cleared by
	 * OnClickHideDeleteMenu.
	 */
	private RelativeLayout deleteMenu;

	/**
	 * Title text inside the select bar, set by showSelectMenu; any update to the count needs the
	 * select bar to have been shown first.
	 */
	private TextView selectedCountView;
	/**
	 * Saved scroll state of the list; setupListView restores it only when hasListState is also
	 * true.
	 */
	private Parcelable listState;
	/**
	 * True from showSelectMenu until OnClickSelectDone; it decides whether a row tap toggles the
	 * selection or opens the image viewer.
	 */
	private boolean selectMode;
	/**
	 * Toggled on each OnClickSelectAll and reset to false by OnClickSelectDone.
	 */
	private boolean allSelected;
	private ProgressBar progressBar;
	/**
	 * Loaded in LoadFilesTask.onPreExecute; both setup methods start it on the view they show, so
	 * they depend on a load having begun.
	 */
	private Animation fadeInAnimation;
	/**
	 * Pattern passed to DateFormat.format for list dates; the default "yyyy-MM-dd hh:mm" uses
	 * 12-hour hours.
	 */
	private String dateFormatPattern;
	/**
	 * Raw saved entries in the form "parent||path" from "images_list", for every folder and not
	 * only this one; delete and rename edit this list in memory and save it back whole.
	 */
	private ArrayList<String> storedEntries;

	private boolean hasListState;
	/**
	 * Target thumbnail width in pixels, used to choose inSampleSize; it stays 50 in list mode and
	 * becomes 120 in grid mode (see onCreate).
	 */
	private int thumbWidth = 50;
	private int thumbHeight = 50;
	/**
	 * Static, so once a thumbnail fails with OutOfMemoryError, every later getView in any instance
	 * of this activity skips thumbnail loading for the rest of the process.
	 */
	private static boolean outOfMemory;
	/**
	 * True from OnClickDelete until onDeleteFinished; while set, getView starts no thumbnail tasks
	 * and tasks already queued decode nothing.
	 */
	private boolean deleting;
	/**
	 * Raw Comparator that casts its arguments and passes them to compareByName, giving a
	 * case-insensitive order such as "apple.jpg", "Banana.jpg", "cat.jpg".
	 */
	private static Comparator<FileItem> nameComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			return compareByName((ImagesListDetailActivity.FileItem) o1,
					(ImagesListDetailActivity.FileItem) o2);
		}

		// An ArrayIndexOutOfBoundsException from the comparison yields 0, so the pair is treated
		// as equal.
		public int compareByName(FileItem o1, FileItem o2) {
			int i = 0;
			try {
				i = o1.name.compareToIgnoreCase(o2.name);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
			return i;
		}
	};

	/**
	 * The content view must be set before any findViewById; the three lists start empty and are
	 * filled by the LoadFilesTask started at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_2);
		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
		this.currentPath = (getString(R.string.images) + "/" + ImagesListActivity.folderName);
		this.fileItems = new ArrayList();
		this.selectedPaths = new ArrayList();
		this.storedEntries = new ArrayList();

		this.dateFormatPattern = AppHelper.getStringPreference(
				this, "list_date_preference", "yyyy-MM-dd hh:mm");
		// Grid mode (value 1, which is also the default when the preference is unset) uses a
		// 120-pixel thumbnail target; list mode keeps 50. The preference is read only here, so
		// switching views later keeps this size.
		if (AppHelper.getIntPreference(this, "sort_type_images", 1) == 1) {
			this.thumbHeight = 120;
			this.thumbWidth = 120;
		}
		// Shows imageButton1 in grid mode and imageButton2 in list mode, the same states that
		// OnClickSortGrid and OnClickSortList set; a failed lookup is ignored.
		try {
			if (AppHelper.getIntPreference(this, "sort_type_images", 1) == 0) {
				((ImageButton) findViewById(R.id.imageButton1))
						.setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1))
						.setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2))
						.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
		// Starts the first load; its onPreExecute also finds listView, gridView and the progress
		// bar that the setup methods rely on.
		new LoadFilesTask().execute(new String[] { this.currentPath });
	}

	/**
	 * Click handler wired from the layout; it plays the same slide-out transition as the final
	 * branch of onBackPressed.
	 */
	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	/**
	 * Builds a new FileAdapter over fileItems, attaches tap and long-press handlers, then hides
	 * the grid, fades the list in and hides the progress bar. Any exception is swallowed, so the
	 * method can stop partway through.
	 */
	private void setupListView() {
		try {
			// color_2 marks selected rows, while color_13 (name) and f_color_14 (descriptions)
			// mark unselected ones; these match FileAdapter, so a repaint from getView agrees with
			// what the handlers paint.
			int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int dimColor = getResources().getColor(R.color.f_color_14);
			this.adapter = new FileAdapter(this,
					R.layout.image_list_row_list, this.fileItems);
			if ((this.listView != null) && (this.adapter != null)) {
				this.listView.setCacheColorHint(0);
				this.listView.setAdapter(this.adapter);
				// The scroll position comes back only after the adapter is set, because restoring
				// before that has no rows to position against.
				if ((listState != null) && (hasListState)) {
					listView.onRestoreInstanceState(listState);
				}
				this.listView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(
									AdapterView<?> parent,
									final View view, int position,
									long id) {
								// The tap work is posted to the UI thread's queue; the row holder
								// comes from the view tag that getView set.
								ImagesListDetailActivity.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												FileRowHolder holder = (FileRowHolder) view
														.getTag();
												// In select mode a tap toggles the row. A selected
												// row gets its normal colors back and leaves the
												// list, an unselected one is highlighted and added,
												// and the count text is rewritten, for example "3
												// selected" using the selected string.
												if (ImagesListDetailActivity.this.selectMode) {
													FileItem item = (FileItem) holder.icon
															.getTag();
													if (ImagesListDetailActivity.this.selectedPaths
															.contains(holder.path)) {
														holder.nameView
																.setTextColor(normalColor);
														holder.descriptionView
																.setTextColor(dimColor);
														holder.description2View
																.setTextColor(dimColor);
														ImagesListDetailActivity.this.selectedPaths
																.remove(item.path);
													} else {
														holder.nameView
																.setTextColor(selectedColor);
														holder.descriptionView
																.setTextColor(selectedColor);
														holder.description2View
																.setTextColor(selectedColor);
														ImagesListDetailActivity.this.selectedPaths
																.add(item.path);
													}
													ImagesListDetailActivity.this.selectedCountView
															.setText(ImagesListDetailActivity.this.selectedPaths
																	.size()
																	+ " "
																	+ ImagesListDetailActivity.this
																			.getString(R.string.selected));
												} else {
													// Outside select mode the tapped path is handed to
													// ImageDetailActivity through the static AppState
													// fields, with the image index reset to 0.
													AppState.imageIndex = 0;
													AppState.currentPath = holder.path;
													ImagesListDetailActivity.this.startActivity(new Intent(
															ImagesListDetailActivity.this,
															ImageDetailActivity.class));
													ImagesListDetailActivity.this.overridePendingTransition(
															R.anim.tr_from_right_to_left_2,
															R.anim.fade_out_500);
												}
											}
										});
							}
						});
				this.listView
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent,
									View view,
									int position,
									long id) {
								// A long-press enters select mode if needed (showSelectMenu clears
								// selectedPaths), then adds the pressed row unless it is already
								// present; returning true consumes the press so no click follows.
								if (!ImagesListDetailActivity.this.selectMode) {
									ImagesListDetailActivity.this
											.showSelectMenu(null);
								}
								FileRowHolder holder = (FileRowHolder) view
										.getTag();
								if (holder != null) {
									FileItem item = (FileItem) holder.icon.getTag();
									if (!ImagesListDetailActivity.this.selectedPaths
											.contains(item.path)) {
										ImagesListDetailActivity.this.selectedPaths
												.add(item.path);
										holder.nameView
												.setTextColor(selectedColor);
										holder.descriptionView
												.setTextColor(selectedColor);
										holder.description2View
												.setTextColor(selectedColor);
										ImagesListDetailActivity.this.selectedCountView
												.setText(ImagesListDetailActivity.this.selectedPaths
														.size()
														+ " "
														+ ImagesListDetailActivity.this
																.getString(R.string.selected));

									}
								}
								return true;
							}
						});
				// The list replaces the grid here; the grid is made INVISIBLE, not GONE, matching
				// how onPreExecute hides it.
				this.gridView.setVisibility(View.INVISIBLE);
				this.listView.setVisibility(View.VISIBLE);
				this.listView.startAnimation(fadeInAnimation);
				this.progressBar = ((ProgressBar) findViewById(R.id.barloading));
				if (this.progressBar != null) {
					this.progressBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Grid counterpart of setupListView: only the name text is colored, and the list is hidden
	 * before the grid gets its adapter.
	 */
	private void setupGridView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			this.adapter = new FileAdapter(this, R.layout.images_row_grid,
					this.fileItems);
			this.listView.setVisibility(View.INVISIBLE);
			this.gridView.setAdapter(this.adapter);
			// Sets the drawable used for pressed and focused grid cells.
			this.gridView.setSelector(R.drawable.background_v12);
			this.gridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> parent,
								View view, int position,
								long id) {
							FileRowHolder holder = (FileRowHolder) view
									.getTag();
							// Same toggle as the list handler but applied to the name color only,
							// and run directly instead of being posted.
							if (ImagesListDetailActivity.this.selectMode) {
								FileItem item = (FileItem) holder.icon
										.getTag();
								if (ImagesListDetailActivity.this.selectedPaths
										.contains(holder.path)) {
									holder.nameView.setTextColor(normalColor);
									ImagesListDetailActivity.this.selectedPaths
											.remove(item.path);
								} else {
									holder.nameView
											.setTextColor(selectedColor);
									ImagesListDetailActivity.this.selectedPaths
											.add(item.path);
								}
								ImagesListDetailActivity.this.selectedCountView
										.setText(ImagesListDetailActivity.this.selectedPaths
												.size()
												+ " "
												+ ImagesListDetailActivity.this
														.getString(R.string.selected));
							} else {
								// Opens the viewer the same way as the list tap, through
								// AppState.currentPath with index 0.
								AppState.imageIndex = 0;
								AppState.currentPath = holder.path;
								ImagesListDetailActivity.this
										.startActivity(new Intent(
												ImagesListDetailActivity.this,
												ImageDetailActivity.class));
								ImagesListDetailActivity.this
										.overridePendingTransition(
												R.anim.tr_from_right_to_left_2,
												R.anim.fade_out_500);
							}
						}
					});
			this.gridView
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(
								AdapterView<?> parent,
								View view, int position,
								long id) {
							// Only enters select mode and adds nothing; returning false leaves the
							// press unconsumed, so the grid may still deliver it as a click, which
							// then toggles the row in select mode.
							if (!ImagesListDetailActivity.this.selectMode) {
								ImagesListDetailActivity.this
										.showSelectMenu(null);
							}
							return false;
						}
					});
			this.progressBar = ((ProgressBar) findViewById(R.id.barloading));
			if (this.progressBar != null) {
				this.progressBar.setVisibility(View.GONE);
			}
			this.gridView.setVisibility(View.VISIBLE);
			this.gridView.startAnimation(fadeInAnimation);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sorts in place by name, then splits the list stably so kind 0 items come before kind 1
	 * items, each group still in name order. For example, [c.jpg(1), Docs(0), b.jpg(1)] sorts to
	 * [b.jpg, c.jpg, Docs] and ends as [Docs, b.jpg, c.jpg]. The method returns the same list
	 * object, and on an exception that list comes back in whatever order it had reached.
	 */
	private ArrayList<FileItem> sortFiles(ArrayList<FileItem> files) {
		try {
			Collections.sort(files, nameComparator);
			ArrayList<FileItem> items1 = new ArrayList();
			final ArrayList<FileItem> items2 = new ArrayList();
			for (FileItem item : files) {
				if (item.kind == 0) {
					items1.add(item);
				} else {
					items2.add(item);
				}
			}
			files.clear();
			for (FileItem item : items1) {
				files.add(item);
			}
			for (FileItem item : items2) {
				files.add(item);
			}
			items1.clear();
			items2.clear();
		} catch (Exception e) {
		}
		return files;
	}

	/**
	 * Called from the background thread; the item is built and added on the UI thread, so
	 * fileItems, which the adapter reads, changes only there. The posts are queued before the
	 * task's completion callback, so sortFiles later sees every item.
	 */
	private void addFileItem(final String fileName, final String fileSize,
			final String lastModified, final int isFile, final String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item = new FileItem();
				item.name = fileName;
				item.summary = fileSize;
				item.date = lastModified;
				item.kind = isFile;
				item.path = path;
				ImagesListDetailActivity.this.fileItems.add(item);
			}
		});
	}

	/**
	 * Same as addFileItem but appends to the given list; PrepareDeleteTask uses it to fill its own
	 * list for the confirmation overlay.
	 */
	private void addFileItemTo(final String fileName, final String fileSize,
			final String lastModified, final int isFile, final String path,
			final ArrayList<FileItem> targetList) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item = new FileItem();
				item.name = fileName;
				item.summary = fileSize;
				item.date = lastModified;
				item.kind = isFile;
				item.path = path;
				targetList.add(item);
			}
		});
	}

	/**
	 * Raw AsyncTask: onPreExecute clears the rows and shows the spinner, the background step reads
	 * saved entries, and onPostExecute sorts the rows and builds the view for the mode captured at
	 * construction.
	 */
	class LoadFilesTask extends AsyncTask {
		int sortType = 1;

		/**
		 * The mode is read when the task is created, so a preference change after that does not
		 * affect this load.
		 */
		LoadFilesTask() {
			this.sortType = AppHelper.getIntPreference(ImagesListDetailActivity.this,
							"sort_type_images", 1);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadStoredFiles((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applySortedFiles((Void) result);
		}

		/**
		 * Already on the UI thread here; the post checks isFinishing so a closing activity builds
		 * no views, then sorts, sets up the matching view and redraws the breadcrumb bar.
		 */
		protected void applySortedFiles(Void result) {
			ImagesListDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean finishing = ImagesListDetailActivity.this.isFinishing();
					try {
						if (!finishing) {
							ImagesListDetailActivity.this.fileItems = ImagesListDetailActivity.this
									.sortFiles(ImagesListDetailActivity.this.fileItems);
							if (LoadFilesTask.this.sortType == 0) {
								ImagesListDetailActivity.this.setupListView();
							} else {
								ImagesListDetailActivity.this.setupGridView();
							}
							ImagesListDetailActivity.this.buildPathBar();
						}
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				if (!ImagesListDetailActivity.this.isFinishing()) {
					try {
						ImagesListDetailActivity.this.fadeInAnimation = AnimationUtils
								.loadAnimation(ImagesListDetailActivity.this,
										R.anim.fade_in_2);
						// Clearing before the background reads start keeps a reload from appending
						// the same rows again after the old ones.
						if ((ImagesListDetailActivity.this.fileItems != null)
								&& (!ImagesListDetailActivity.this.fileItems.isEmpty())) {
							ImagesListDetailActivity.this.fileItems.clear();
						}
						if ((ImagesListDetailActivity.this.adapter != null)
								&& (!ImagesListDetailActivity.this.adapter.isEmpty())) {
							ImagesListDetailActivity.this.adapter.clear();
						}
					} catch (Exception e) {
					}
					// The list is set to GONE and the grid to INVISIBLE, and the spinner stays
					// visible until a setup method hides it.
					ImagesListDetailActivity.this.listView = ((ListView) ImagesListDetailActivity.this
							.findViewById(R.id.folder_file_lock_list));
					if (ImagesListDetailActivity.this.listView != null) {
						ImagesListDetailActivity.this.listView
								.setVisibility(View.GONE);
					}
					ImagesListDetailActivity.this.gridView = ((GridView) ImagesListDetailActivity.this
							.findViewById(R.id.folder_file_lock_grid));
					if (ImagesListDetailActivity.this.gridView != null) {
						ImagesListDetailActivity.this.gridView
								.setVisibility(View.INVISIBLE);
					}
					ImagesListDetailActivity.this.progressBar = ((ProgressBar) ImagesListDetailActivity.this
							.findViewById(R.id.barloading));
					if (ImagesListDetailActivity.this.progressBar != null) {
						ImagesListDetailActivity.this.progressBar
								.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				return;
			}
		}

		/**
		 * Keeps each entry whose parent part equals ImagesListActivity.folderPath exactly and
		 * turns it into a file row (kind 1) with size and date from the file. A missing file gives
		 * length 0 and lastModified 0. For example, "/sdcard/DCIM||/sdcard/DCIM/a.jpg" matches
		 * when folderPath is "/sdcard/DCIM". An entry without "||" makes splitName[1] throw; the
		 * outer catch reports it and the remaining entries are not read.
		 */
		protected Void loadStoredFiles(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// storedEntries is replaced here, so delete and rename later work on the full list
				// from the most recent load.
				ImagesListDetailActivity.this.storedEntries = AppHelper
						.loadStringList(ImagesListDetailActivity.this,
								"images_list");
				if (ImagesListDetailActivity.this.storedEntries != null) {
					Iterator<String> iterator = ImagesListDetailActivity.this.storedEntries
							.iterator();
					while (iterator.hasNext()) {
						String entry = iterator.next();
						// entries are stored as "parent||path"
						String[] splitName = entry.split("\\|\\|");
						if (splitName[0]
								.contentEquals(ImagesListActivity.folderPath)) {
							File file = new File(splitName[1]);
							ImagesListDetailActivity.this.addFileItem(
									file.getName(),
									AppHelper.formatSizeWithPattern(
											file.length(), "#,##0.#"),
									(String) DateFormat
											.format(ImagesListDetailActivity.this.dateFormatPattern,
													file.lastModified()),
									1, file.getPath());
						}
					}
				}
			} catch (Exception e) {
				// Failures go to the crash reporter; the rows added so far are still sorted and
				// shown by onPostExecute.
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Per-row cache kept as the view tag: path is the selection key and position lets the
	 * thumbnail callback detect a recycled row; grid rows leave both description fields null.
	 */
	class FileRowHolder {
		ImageView icon;
		TextView nameView;
		TextView descriptionView;
		TextView description2View;
		int position;
		int kind;
		String path;

		FileRowHolder() {
		}
	}

	/**
	 * One row of data: kind 0 marks a folder and 1 a file, as the callers set it; summary holds
	 * size text or an item count; thumbnail caches the decoded bitmap once a load succeeds.
	 */
	protected class FileItem {
		protected String name;
		protected String summary;
		protected String date;
		protected Bitmap thumbnail;
		protected int kind;
		protected String path;

		protected FileItem() {
		}
	}

	/**
	 * The row layout is chosen from the preference read at construction, not from the resource
	 * argument, which only reaches the superclass. The holder field is overwritten on each getView
	 * call, so it always refers to the row bound last.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> items;
		private FileRowHolder holder;
		private int sortType = 1;
		/**
		 * Same three colors as the handlers in setupListView and setupGridView, so getView
		 * repaints rows consistently after notifyDataSetChanged.
		 */
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int dimColor = getResources().getColor(R.color.f_color_14);

		public FileAdapter(Context context, int resource,
				ArrayList<FileItem> objects) {
			super(context, resource, objects);
			this.sortType = AppHelper
					.getIntPreference(ImagesListDetailActivity.this,
							"sort_type_images", 1);
			this.items = objects;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Binds a row for the list or grid layout, reusing the recycled view's holder when one
			// is given, then starts a background thumbnail decode if the item has no cached
			// bitmap.
			View v = convertView;
			FileItem item;
			try {
				item = this.items.get(position);
				// List mode: the holder carries the icon, the name and both description views.
				if (sortType == 0) {
					if (convertView == null) {
						LayoutInflater inflater = (LayoutInflater) ImagesListDetailActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.image_list_row_list, parent,
								false);
						this.holder = new FileRowHolder();
						this.holder.icon = ((ImageView) v
								.findViewById(R.id.icon));
						this.holder.nameView = ((TextView) v
								.findViewById(R.id.name));
						// Selecting the name view lets its text marquee-scroll when the layout
						// enables that.
						this.holder.nameView.setSelected(true);
						this.holder.descriptionView = ((TextView) v
								.findViewById(R.id.description));
						this.holder.description2View = ((TextView) v
								.findViewById(R.id.description_2));
						v.setTag(this.holder);
					} else {
						this.holder = (FileRowHolder) v.getTag();
					}
					if (item != null) {
						this.holder.icon.setTag(item);
						this.holder.position = position;
						// A cached bitmap is applied only when present; otherwise the icon keeps
						// whatever the view already shows until the decode finishes.
						if (item.thumbnail != null) {
							this.holder.icon.setImageBitmap(item.thumbnail);
							this.holder.icon
									.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
						this.holder.nameView.setText(item.name);
						this.holder.descriptionView.setText(item.summary);
						this.holder.description2View.setText(item.date);
						this.holder.kind = item.kind;
						this.holder.path = item.path;
						// Selected paths get the highlight color on all three texts; others get
						// the normal name color and the dim description color.
						if ((ImagesListDetailActivity.this.selectedPaths != null)
								&& (ImagesListDetailActivity.this.selectedPaths
										.contains(this.holder.path))) {
							this.holder.nameView
									.setTextColor(selectedColor);
							this.holder.descriptionView
									.setTextColor(selectedColor);
							this.holder.description2View
									.setTextColor(selectedColor);
						} else {
							this.holder.nameView
									.setTextColor(normalColor);
							this.holder.descriptionView
									.setTextColor(dimColor);
							this.holder.description2View
									.setTextColor(dimColor);
						}
					}
				} else {
					// Grid mode: only the icon and the name view are bound.
					if (v == null) {
						LayoutInflater inflater = (LayoutInflater) ImagesListDetailActivity.this
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.images_row_detail_grid,
								parent, false);
						this.holder = new FileRowHolder();
						this.holder.icon = ((ImageView) v
								.findViewById(R.id.imageView1));
						this.holder.nameView = ((TextView) v
								.findViewById(R.id.textView1));
						this.holder.nameView.setSelected(true);
						v.setTag(this.holder);
					} else {
						this.holder = (FileRowHolder) v.getTag();
					}
					if (item != null) {
						this.holder.icon.setTag(item);
						this.holder.position = position;
						// In the grid the bitmap is set even when null, which blanks a recycled
						// cell's old image until its own decode finishes.
						this.holder.icon.setImageBitmap(item.thumbnail);
						this.holder.icon
								.setScaleType(ImageView.ScaleType.FIT_CENTER);
						this.holder.nameView.setText(item.name);
						this.holder.kind = item.kind;
						this.holder.path = item.path;
						if ((ImagesListDetailActivity.this.selectedPaths != null)
								&& (ImagesListDetailActivity.this.selectedPaths
										.contains(this.holder.path))) {
							this.holder.nameView
									.setTextColor(selectedColor);
						} else {
							this.holder.nameView
									.setTextColor(normalColor);
						}
					}
				}
			} catch (Exception ex) {
				// If binding throws, the view is returned as it is and no thumbnail task starts.
				return v;
			}
			try {
				// A decode starts only when nothing is cached, no OutOfMemoryError has been seen
				// and no delete is running. Each bind starts its own task, so several binds of one
				// item can decode it more than once before the result is cached.
				if ((item.thumbnail == null)
						&& (!ImagesListDetailActivity.outOfMemory)
						&& (!deleting)) {
					new AsyncTask() {
						private FileRowHolder rowHolder;

						@Override
						protected Object doInBackground(Object[] params) {
							return loadThumbnail((FileRowHolder[]) params);
						}

						@Override
						protected void onPostExecute(Object result) {
							applyThumbnail((Bitmap) result);
						}

						protected Bitmap loadThumbnail(
								ImagesListDetailActivity.FileRowHolder... holders) {
							// The holder can be reused by a recycled view while this runs, so its
							// position may change before the result arrives.
							this.rowHolder = holders[0];
							Bitmap returnBitmap = null;
							try {
								if (!deleting) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									// A bounds-only pass fills outWidth and outHeight without
									// allocating pixels.
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(
											this.rowHolder.path, options);
									int imgHeight = options.outHeight;
									int imgWidth = options.outWidth;
									int inSampleSize = 1;
									// The factor comes from the shorter side. For a 4000x3000
									// image with a 120 target, the width is larger, so
									// inSampleSize = round(3000/120) = 25; a 100x80 image with the
									// same target keeps 1.
									if ((imgHeight > thumbHeight)
											|| (imgWidth > thumbWidth)) {
										if (imgWidth > imgHeight) {
											inSampleSize = Math
													.round((float) imgHeight
															/ (float) thumbHeight);
										} else {
											inSampleSize = Math
													.round((float) imgWidth
															/ (float) thumbWidth);
										}
									}
									options.inSampleSize = inSampleSize;
									options.inJustDecodeBounds = false;
									returnBitmap = BitmapFactory.decodeFile(
											this.rowHolder.path, options);

								}
							} catch (Exception ex) {
								// Any decode failure, OutOfMemoryError included, returns null, and
								// then no thumbnail is shown.
								return returnBitmap;
							} catch (OutOfMemoryError ex) {
								return returnBitmap;
							}
							return returnBitmap;
						}

						// Runs on the UI thread; the result is applied only if the holder still
						// shows the same position as the getView call that started this task.
						protected void applyThumbnail(Bitmap result) {
							super.onPostExecute(result);
							// the row may have been recycled for another position meanwhile
							if (this.rowHolder.position == position) {
								try {
									this.rowHolder.icon
											.setImageBitmap(result);
									this.rowHolder.icon
											.setScaleType(ImageView.ScaleType.FIT_CENTER);
									// Caching on the item lets later binds skip decoding; a null
									// result leaves the cache empty, so the next bind tries again.
									item.thumbnail = result;
								} catch (OutOfMemoryError ex) {
									// An OutOfMemoryError here sets the static flag, which stops
									// all further thumbnail loading, and closes the activity.
									ImagesListDetailActivity.outOfMemory = true;
									ImagesListDetailActivity.this.finish();
								}
							}
						}
					}.execute(new FileRowHolder[] { this.holder });
				}
			} catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: a home element first, then one element per non-empty segment of
	 * currentPath, each tagged with the accumulated path. Failures are reported to the crash
	 * reporter.
	 */
	private void buildPathBar() {
		try {
			LinearLayout bar = (LinearLayout) findViewById(R.id.path);
			if (bar != null) {
				bar.removeAllViews();
				String fullPath = null;
				if (currentPath != null) {
					String[] paths = currentPath.split("/");
					if (paths != null) {
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout main = (LinearLayout) layoutInflater
								.inflate(R.layout.path_elements,
										(ViewGroup) bar.getParent(), false);
						TextView mTextView = (TextView) main
								.findViewById(R.id.path_text);
						// The home element is tagged "MainScreenApp"; clicking it sets
						// ImagesListActivity.finishOnStart before closing this screen.
						mTextView.setBackgroundResource(R.drawable.background_v11);
						mTextView.setTag("MainScreenApp");
						mTextView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										ImagesListActivity.finishOnStart = true;
										ImagesListDetailActivity.this.finish();
										ImagesListDetailActivity.this
												.overridePendingTransition(
														R.anim.tr_from_left_to_right_2,
														R.anim.fade_out_500);
									}
								});
						bar.addView(main);
						// Trace: for currentPath "Images/Holiday" the split gives ["Images",
						// "Holiday"], so fullPath becomes "/Images", then "/Images/Holiday", and
						// each value becomes its element's tag.
						int pathLenght = paths.length;
						for (int i = 0; i < pathLenght; i++) {
							String str = paths[i];
							if ((str != null) && (!str.contentEquals(""))) {
								if (fullPath == null) {
									fullPath = "/" + str;
								} else {
									fullPath = fullPath + "/" + str;
								}
								layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								main = (LinearLayout) layoutInflater.inflate(
										R.layout.path_elements,
										(ViewGroup) bar.getParent(), false);
								TextView textView = (TextView) main
										.findViewById(R.id.path_text);
								AppHelper.applyFont(textView, this);
								textView.setText(str);
								textView.setTag(fullPath);
								// The segment that equals the images label closes this screen; any
								// other segment sets currentPath to its tag, falls back to "/" if
								// that fails, and reloads in the finally block.
								if (str
										.contentEquals(getString(R.string.images))) {
									textView.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View view) {
											ImagesListDetailActivity.this.finish();
											ImagesListDetailActivity.this
													.overridePendingTransition(
															R.anim.tr_from_left_to_right_2,
															R.anim.fade_out_500);
										}

									});
								} else {
									textView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											try {
												String path = (String) view
														.getTag();
												currentPath = path;
											} catch (Exception e) {
												ImagesListDetailActivity.this.currentPath = "/";
											} finally {
												new ImagesListDetailActivity.LoadFilesTask()
														.execute(new String[] { ImagesListDetailActivity.this.currentPath });
											}
										}
									});
								}
								bar.addView(main);
							}
						}
					}
				}
				// Scrolls so the deepest segment is visible after the bar is rebuilt.
				scrollPathToEnd();
			}
		} catch (Exception ex) {
			FirebaseCrash.report(ex);
		}
	}

	/**
	 * fullScroll is posted to the view's queue, so it runs after the pending layout has measured
	 * the new breadcrumb width.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (scrollView != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}

	public void OnClickShowPrefs(View view) {

	}

	/**
	 * Back closes the innermost layer first: select mode, then the clipboard overlay, then the
	 * delete overlay, and only then the activity.
	 */
	@Override
	public void onBackPressed() {
		if (this.selectMode) {
			OnClickSelectDone(null);
		} else if (this.clipboardMenu != null) {
			OnClickHideClipboardMenu(null);
		} else if (this.deleteMenu != null) {
			OnClickHideDeleteMenu(null);
		} else {
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	/**
	 * Menu actions read selectedPaths.get(0); the context menu opens only with a non-empty
	 * selection, and rename and share are hidden when more than one item is selected. The menu is
	 * then hidden for any id, but an exception skips that step.
	 */
	public void OnClickPrefs(View view) {
		try {
			switch (view.getId()) {
			case R.id.menu_copy_to_cloud:
				AppHelper.showCopyToDialog(this, this, null, null, null);
				break;
			case R.id.menu_rename:
				showRenameDialog(new File(this.selectedPaths.get(0)));
				break;
			case R.id.menu_share:
				AppHelper.shareFile(this, this.selectedPaths.get(0));
				break;
			case R.id.menu_details:
				showDetailsDialog();
				break;
			case R.id.menu_delete:
				new PrepareDeleteTask().execute(new String[] {});
				break;

			}

			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * The preference must be written before setupListView, because the FileAdapter constructor
	 * reads it to choose the row layout.
	 */
	public void OnClickSortList(View view) {
		try {
			AppHelper.setIntPreference(this, "sort_type_images", 0);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			setupListView();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes grid mode before setupGridView for the same reason as OnClickSortList.
	 */
	public void OnClickSortGrid(View view) {
		try {
			AppHelper.setIntPreference(this, "sort_type_images", 1);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			setupGridView();
		} catch (Exception e) {
		}
	}

	/**
	 * Each call flips between all and none: the selection is cleared, then refilled with every
	 * row's path when allSelected is now true; notifyDataSetChanged makes getView repaint the
	 * colors.
	 */
	public void OnClickSelectAll(View view) {
		try {
			this.allSelected = (!this.allSelected);
			this.selectedPaths.clear();
			if (this.allSelected) {
				for (FileItem n : fileItems) {
					this.selectedPaths.add(n.path);
				}
			}
			this.adapter.notifyDataSetChanged();
			this.selectedCountView.setText(this.selectedPaths.size() + " "
					+ getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the context menu only when something is selected; it sits in the content frame below
	 * the select bar.
	 */
	public void OnClickShowMenu(View view) {
		try {
			if ((this.selectedPaths != null) && (this.selectedPaths.size() > 0)) {
				FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImagesListDetailActivity.this.contextMenu = ((RelativeLayout) View
						.inflate(this, R.layout.menu_1, null));
				AppHelper.applyFont((TextView) ImagesListDetailActivity.this.contextMenu
						.findViewById(R.id.menu_cut), this);
				TextView copyToCloudView = (TextView) this.contextMenu.findViewById(R.id.menu_copy_to_cloud);
				copyToCloudView.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				AppHelper.applyFont(copyToCloudView, this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_copy), this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_delete), this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_zip), this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_rename), this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_share), this);
				AppHelper.applyFont((TextView) this.contextMenu.findViewById(R.id.menu_details), this);
				// With two or more items selected, share and rename are hidden together with their
				// divider lines.
				if ((this.selectedPaths != null)
						&& (this.selectedPaths.size() > 1)) { // share and rename only apply to a single file

					this.contextMenu.findViewById(R.id.line_menu_share)
							.setVisibility(View.GONE);
					((TextView) this.contextMenu.findViewById(R.id.menu_share))
							.setVisibility(View.GONE);
					this.contextMenu.findViewById(R.id.line_menu_rename)
							.setVisibility(View.GONE);
					((TextView) this.contextMenu.findViewById(R.id.menu_rename))
							.setVisibility(View.GONE);
				}
				((TextView) this.contextMenu.findViewById(R.id.menu_cut))
						.setVisibility(View.GONE);
				this.contextMenu.findViewById(R.id.line_menu_copy)
						.setVisibility(View.GONE);
				((TextView) this.contextMenu.findViewById(R.id.menu_copy))
						.setVisibility(View.GONE);
				this.contextMenu.findViewById(R.id.line_menu_zip).setVisibility(
						View.GONE);
				((TextView) this.contextMenu.findViewById(R.id.menu_zip))
						.setVisibility(View.GONE);
				// Top padding equal to the select bar's height keeps the menu items from sitting
				// under that bar.
				int offsetY = selectMenu.getHeight();
				this.contextMenu.setPadding(0, offsetY, 0, 0);

				frame.addView(this.contextMenu, params);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.fade_in);
				this.contextMenu.startAnimation(animation);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the context menu from its parent and forgets it; the fade-out is started on a view
	 * that is being detached in the same step.
	 */
	public void OnClickHideMenu(View view) {
		try {
			if (this.contextMenu != null) {
				this.contextMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				this.contextMenu.startAnimation(animation);
				((ViewManager) this.contextMenu.getParent())
						.removeView(this.contextMenu);
				this.contextMenu = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same removal pattern for the clipboard overlay, with a slide animation.
	 */
	public void OnClickHideClipboardMenu(View view) {
		try {
			if (this.clipboardMenu != null) {
				this.clipboardMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.tr_from_left_to_right_1);
				this.clipboardMenu.startAnimation(animation);
				((ViewManager) this.clipboardMenu.getParent())
						.removeView(this.clipboardMenu);
				this.clipboardMenu = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Hides the clipboard overlay before the paste runs in the background.
	 */
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute(new String[] {});
	}

	/**
	 * Clearing the clipboard deletes the "sd_card_files" store file in the app's private "store"
	 * directory, resets the operation preference to -1 and hides the paste button; the overlay is
	 * hidden even if a step fails.
	 */
	public void OnClickClipboardClaer(View view) {
		try {
			File file = new File(getDir("store", Context.MODE_PRIVATE), "sd_card_files");
			file.delete();
			AppHelper.setIntPreference(this, "clipboard_operation", -1);
			((ImageButton) findViewById(R.id.imageButton3))
					.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}
		OnClickHideClipboardMenu(null);
	}

	/**
	 * Enters select mode only when the select bar is not already showing, and shows a count of 0.
	 */
	public void OnClickSelectMode(View view) {
		try {
			if (this.selectMenu == null) {
				showSelectMenu(null);
				this.selectedCountView.setText("0 "
						+ getString(R.string.selected));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Attaches the select bar at the top of the content frame and sets selectMode; every entry
	 * clears the old selection, so a long-press adds its row after this call.
	 */
	public void showSelectMenu(View view) {
		try {
			FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			this.selectMenu = ((RelativeLayout) View.inflate(this,
					R.layout.select_on_top_elements, null));
			frame.addView(this.selectMenu, params);
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			this.selectMenu.startAnimation(animation);
			this.selectMode = true;
			if (this.selectedPaths != null) {
				this.selectedPaths.clear();
			}
			this.selectedCountView = ((TextView) this.selectMenu
					.findViewById(R.id.titletext));
			AppHelper.applyFont(this.selectedCountView, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Resets the selection state even when the bar is already gone; notifyDataSetChanged repaints
	 * every row as unselected, and the context menu is closed too.
	 */
	public void OnClickSelectDone(View view) {
		try {
			if (this.selectMenu != null) {
				this.selectMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				this.selectMenu.startAnimation(animation);
				((ViewManager) this.selectMenu.getParent())
						.removeView(this.selectMenu);
			}
			this.selectMenu = null;
			this.selectMode = false;
			this.allSelected = false;
			this.selectedPaths.clear();
			this.adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * deleting is set before the task starts, so thumbnail tasks stop decoding while files are
	 * removed.
	 */
	public void OnClickDelete(View view) {
		this.deleting = true;
		new DeleteSelectedTask().execute(new String[] {});
		OnClickHideDeleteMenu(null);
	}

	/**
	 * Same removal pattern as OnClickHideClipboardMenu, for the delete overlay.
	 */
	public void OnClickHideDeleteMenu(View view) {
		try {
			if (this.deleteMenu != null) {
				this.deleteMenu.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.tr_from_left_to_right_1);
				this.deleteMenu.startAnimation(animation);
				((ViewManager) this.deleteMenu.getParent())
						.removeView(this.deleteMenu);
				this.deleteMenu = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the delete confirmation overlay and lists the selected items in it. publishProgress
	 * runs first so the overlay, its list and its spinner exist before the list is filled.
	 */
	class PrepareDeleteTask extends AsyncTask {
		ArrayList<ImagesListDetailActivity.FileItem> fileList;
		ImagesListDetailActivity.FileAdapter adapter;
		Animation fadeIn;
		ProgressBar progressBar;
		ListView listView;

		PrepareDeleteTask() {
			this.fadeIn = AnimationUtils.loadAnimation(
					ImagesListDetailActivity.this,
					R.anim.fade_in);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return collectFileItems((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showDeleteList((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] params) {
			showDeleteMenu((Void[]) params);
		}

		/**
		 * On the UI thread: sorts the collected items, shows them in the overlay's list through a
		 * new FileAdapter, hides its spinner and sets the confirmation text and fonts.
		 */
		protected void showDeleteList(Void result) {
			ImagesListDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!ImagesListDetailActivity.this.isFinishing()) {
						try {
							PrepareDeleteTask.this.fileList = ImagesListDetailActivity.this
									.sortFiles(PrepareDeleteTask.this.fileList);
							try {
								// FileAdapter picks its row layout from the view-mode preference,
								// so this list uses the same rows as the main screen.
								PrepareDeleteTask.this.adapter = new ImagesListDetailActivity.FileAdapter(
										ImagesListDetailActivity.this,
										R.layout.folder_file_row_list,
										PrepareDeleteTask.this.fileList);
								if ((PrepareDeleteTask.this.listView != null)
										&& (PrepareDeleteTask.this.adapter != null)) {
									PrepareDeleteTask.this.listView
											.setCacheColorHint(0);
									PrepareDeleteTask.this.listView
											.setAdapter(PrepareDeleteTask.this.adapter);
									PrepareDeleteTask.this.listView
											.setVisibility(View.VISIBLE);
									PrepareDeleteTask.this.listView
											.startAnimation(PrepareDeleteTask.this.fadeIn);
								}
							} catch (Exception e) {
							}
							if (PrepareDeleteTask.this.progressBar != null) {
								PrepareDeleteTask.this.progressBar
										.setVisibility(View.GONE);
							}
							((TextView) ImagesListDetailActivity.this.deleteMenu
									.findViewById(R.id.textView1))
									.setText(ImagesListDetailActivity.this
											.getString(R.string.confirm_delete));
							AppHelper.applyFont(
									(TextView) ImagesListDetailActivity.this.deleteMenu
											.findViewById(R.id.textView1),
									ImagesListDetailActivity.this);
							AppHelper.applyFont(
									(Button) ImagesListDetailActivity.this.deleteMenu
											.findViewById(R.id.button1),
									ImagesListDetailActivity.this);
							AppHelper.applyFont(
									(Button) ImagesListDetailActivity.this.deleteMenu
											.findViewById(R.id.button2),
									ImagesListDetailActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Turns each selected path into a row: a folder (kind 0) shows its child count, and a file
		 * (kind 1) shows its size; dates use a fixed "yyyy-MM-dd". For a folder with 5 children
		 * the text is "5 <items>", and 0 or 1 children use the singular string. A folder whose
		 * listFiles returns null throws, and that path is skipped.
		 */
		protected Void collectFileItems(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Triggers showDeleteMenu on the UI thread before any rows are collected.
				publishProgress(new Void[0]);
				this.fileList = new ArrayList();
				String itemText = ImagesListDetailActivity.this
						.getString(R.string.item);
				String itemsText = ImagesListDetailActivity.this
						.getString(R.string.items);
				if (ImagesListDetailActivity.this.selectedPaths != null) {
					Iterator<String> iterator = ImagesListDetailActivity.this.selectedPaths
							.iterator();
					while (iterator.hasNext()) {
						String filePath = iterator.next();
						File file = new File(filePath);
						try {
							if (file.isDirectory()) {
								int j = file.listFiles().length;
								if (j > 1) {
									ImagesListDetailActivity.this
											.addFileItemTo(file.getName(),
													j + " " + itemsText,
													(String) DateFormat
															.format("yyyy-MM-dd",
																	file
																			.lastModified()),
													0,
													file.getAbsolutePath(),
													this.fileList);
								} else {
									ImagesListDetailActivity.this
											.addFileItemTo(file.getName(),
													j + " " + itemText,
													(String) DateFormat
															.format("yyyy-MM-dd",
																	file
																			.lastModified()),
													0,
													file.getAbsolutePath(),
													this.fileList);
								}
							} else {

								ImagesListDetailActivity.this
										.addFileItemTo(
												file.getName(),
												AppHelper.formatSizeWithPattern(
														file.length(),
														"#,##0.#"),
												(String) DateFormat.format(
														"yyyy-MM-dd",
														file
																.lastModified()),
												1, file.getAbsolutePath(),
												this.fileList);
							}
						} catch (Exception ex) {
						}
					}
				}

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Inflates the delete overlay, padded below the main title bar, and keeps its list and
		 * spinner for showDeleteList; the list stays hidden until it is filled.
		 */
		protected void showDeleteMenu(Void... params) {
			try {
				FrameLayout frame = (FrameLayout) ImagesListDetailActivity.this
						.getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImagesListDetailActivity.this.deleteMenu = ((RelativeLayout) View
						.inflate(ImagesListDetailActivity.this, R.layout.menu_4,
								null));
				this.listView = ((ListView) ImagesListDetailActivity.this
						.deleteMenu.findViewById(R.id.listview1));
				if (this.listView != null) {
					this.listView.setVisibility(View.GONE);
				}
				this.progressBar = ((ProgressBar) ImagesListDetailActivity.this.deleteMenu
						.findViewById(R.id.progress_loader));
				RelativeLayout mainTitleBar = (RelativeLayout) ImagesListDetailActivity.this
						.findViewById(R.id.maintitlebar);
				int offsetY = mainTitleBar.getHeight();
				ImagesListDetailActivity.this.deleteMenu.setPadding(0, offsetY,
						0, 0);
				frame.addView(ImagesListDetailActivity.this.deleteMenu,
						layoutParams);
				Animation fadeIn = AnimationUtils.loadAnimation(
						ImagesListDetailActivity.this,
						R.anim.tr_from_right_to_left_1);
				ImagesListDetailActivity.this.deleteMenu.startAnimation(fadeIn);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Pastes the stored clipboard into ImagesListActivity.folderPath; failed records whether any
	 * copy did not succeed.
	 */
	class PasteTask extends AsyncTask {
		boolean failed;

		PasteTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return pasteClipboardFiles((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onPasteFinished((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] params) {
			showPasteProgress((Void[]) params);
		}

		/**
		 * On the UI thread: hides the spinner, reports the result, clears the clipboard, vibrates
		 * and reloads the rows.
		 */
		protected void onPasteFinished(Void result) {
			ImagesListDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!ImagesListDetailActivity.this.isFinishing()) {
						try {
							if (ImagesListDetailActivity.this.progressBar != null) {
								ImagesListDetailActivity.this.progressBar
										.setVisibility(View.GONE);
							}
							Toast.makeText(
									ImagesListDetailActivity.this,
									ImagesListDetailActivity.this
											.getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							ImagesListDetailActivity.this
									.OnClickClipboardClaer(null);
							AppHelper.vibrate(100,
									ImagesListDetailActivity.this);
							new ImagesListDetailActivity.LoadFilesTask()
									.execute(new String[] { ImagesListDetailActivity.this.currentPath });
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Reads the clipboard paths and the operation preference. Operation 0 moves (copy, then
		 * delete the sources), operation 1 copies, and -1 or an empty clipboard does nothing.
		 */
		protected Void pasteClipboardFiles(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress(new Void[0]);
				ArrayList<String> clipboardPaths = AppHelper.loadStringList(
						ImagesListDetailActivity.this, "sd_card_files");
				int operation = AppHelper.getIntPreference(
						ImagesListDetailActivity.this, "clipboard_operation", -1);
				// operation 0 moves the files (sources are removed afterwards), 1 copies them
				if ((operation == 0) && (clipboardPaths != null)) {
					// only the sources that were copied are removed
					ArrayList<String> copiedPaths = new ArrayList<String>();
					try {
						Iterator<String> iterator = clipboardPaths.iterator();
						while (iterator.hasNext()) {
							String path = iterator.next();
							File file = new File(path);
							boolean copied;
							// Folders are copied with copyFolder into the target folder, and plain
							// files with copyFileToDirectory.
							if ((file != null) && (file.isDirectory() == true)) {
								copied = AppHelper.copyFolder(
										new File(path),
										new File(ImagesListActivity.folderPath),
										ImagesListDetailActivity.this);
							} else {
								copied = AppHelper.copyFileToDirectory(new File(path),
										ImagesListActivity.folderPath);
							}
							if (copied) {
								copiedPaths.add(path);
							} else {
								failed = true;
							}
						}
					} catch (Exception e) {
						failed = true;
					} finally {
						// Runs in finally, so sources copied before an exception are still
						// removed; a path whose copy failed is never deleted.
						Iterator<String> iterator = copiedPaths.iterator();
						while (iterator.hasNext()) {
							String path = iterator.next();
							AppHelper.deleteRecursively(new File(path),
									ImagesListDetailActivity.this);
						}
					}

				}
				if ((operation == 1) && (clipboardPaths != null)) {
					Iterator<String> iterator = clipboardPaths.iterator();
					while (iterator.hasNext()) {
						String path = iterator.next();
						File file = new File(path);
						// Copy mode ORs each failure into failed, so one failed copy marks the
						// whole paste failed.
						if ((file != null) && (file.isDirectory() == true)) {
							failed |= !AppHelper.copyFolder(
									new File(path),
									new File(ImagesListActivity.folderPath),
									ImagesListDetailActivity.this);
						} else {
							failed |= !AppHelper.copyFileToDirectory(new File(path),
									ImagesListActivity.folderPath);
						}

					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Shows the main screen's spinner; onPasteFinished hides it again.
		 */
		protected void showPasteProgress(Void... params) {
			try {
				if (ImagesListDetailActivity.this.progressBar != null) {
					ImagesListDetailActivity.this.progressBar
							.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes every selected path in the background, then saves the updated saved entries and
	 * reloads; failed turns the final message into a failure notice.
	 */
	class DeleteSelectedTask extends AsyncTask {
		boolean failed;

		DeleteSelectedTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return deleteSelected((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleteFinished((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] params) {
			showDeleteProgress((Void[]) params);
		}

		/**
		 * On the UI thread, in this order: hide the spinner, report the result, leave select mode,
		 * clear deleting, save storedEntries, vibrate and reload the rows.
		 */
		protected void onDeleteFinished(Void result) {
			ImagesListDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!ImagesListDetailActivity.this.isFinishing()) {
						try {
							if (ImagesListDetailActivity.this.progressBar != null) {
								ImagesListDetailActivity.this.progressBar
										.setVisibility(View.GONE);
							}
							Toast.makeText(
									ImagesListDetailActivity.this,
									ImagesListDetailActivity.this
											.getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();

							ImagesListDetailActivity.this.OnClickSelectDone(null);
							ImagesListDetailActivity.this.deleting = false;
							AppHelper.saveStringList(
									ImagesListDetailActivity.this.storedEntries,
									ImagesListDetailActivity.this, "images_list");
							AppHelper.vibrate(100,
									ImagesListDetailActivity.this);
							new ImagesListDetailActivity.LoadFilesTask()
									.execute(new String[] { ImagesListDetailActivity.this.currentPath });
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Iterates over a copy, so changes to selectedPaths during the run do not break the loop.
		 * Each file is first deleted with File.delete, then through FileDeleter if that fails; if
		 * both fail, failed is set and its entry is kept. On success the key "parent||path", for
		 * example "/sdcard/DCIM||/sdcard/DCIM/a.jpg", is removed from storedEntries.
		 */
		protected Void deleteSelected(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress(new Void[0]);
				if (ImagesListDetailActivity.this.selectedPaths != null) {
					Iterator<String> iterator = new ArrayList<String>(ImagesListDetailActivity.this.selectedPaths)
							.iterator();
					while (iterator.hasNext()) {
						String str = iterator.next();
						File file = new File(str);
						if (!file.delete()
								&& !new FileDeleter(ImagesListDetailActivity.this
										.getContentResolver()).delete(file)) {
							failed = true;
							continue;
						}
						ImagesListDetailActivity.this.storedEntries
								.remove(file.getParent() + "||"
										+ file.getPath());
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}

			return null;
		}

		/**
		 * Shows the main screen's spinner while files are being deleted.
		 */
		protected void showDeleteProgress(Void... params) {
			try {
				if (ImagesListDetailActivity.this.progressBar != null) {
					ImagesListDetailActivity.this.progressBar
							.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs only when the activity handles the configuration change itself instead of being
	 * recreated; the grid gets 3 columns in landscape and 2 in portrait, and other orientations
	 * leave it unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			this.gridView = ((GridView) findViewById(R.id.folder_file_lock_grid));
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.gridView.setNumColumns(3);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.gridView.setNumColumns(2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a dialog with the current name filled in; OK tries the rename, then always ends select
	 * mode, vibrates, reloads and dismisses the dialog, while Cancel only dismisses it.
	 */
	private void showRenameDialog(final File file) {
		final Dialog renameDialog = new Dialog(this);
		try {
			renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		try {
			renameDialog.setContentView(R.layout.custom_dialog_12);
			renameDialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);
			final EditText fileNameTextBox = (EditText) renameDialog
					.findViewById(R.id.editText1);
			fileNameTextBox.setText(file.getName());
			Button okButton = (Button) renameDialog.findViewById(R.id.button1);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String fullPath = file.getParent();
						String pathBefore = file.getPath();
						String newName = fileNameTextBox.getText()
								.toString().trim();
						// A blank name after trimming is rejected before any rename; otherwise the
						// file moves to "<parent><separator><new name>".
						if ((!newName.contentEquals(""))
								&& (file
										.renameTo(new File(file
												.getParent() + File.separator
												+ newName)))) {
							Toast.makeText(
									ImagesListDetailActivity.this,
									ImagesListDetailActivity.this
											.getString(R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							// The saved key is replaced, for example
							// "/sdcard/DCIM||/sdcard/DCIM/a.jpg" becomes
							// "/sdcard/DCIM||/sdcard/DCIM/b.jpg", and the whole list is saved.
							ImagesListDetailActivity.this.storedEntries
									.remove(fullPath + "||" + pathBefore);
							ImagesListDetailActivity.this.storedEntries
									.add(fullPath + "||" + fullPath + "/" + newName);
							AppHelper.saveStringList(
									ImagesListDetailActivity.this.storedEntries,
									ImagesListDetailActivity.this, "images_list");
						}
					} catch (Exception e) {
						Toast.makeText(ImagesListDetailActivity.this,
								ImagesListDetailActivity.this
										.getString(R.string.failed),
								Toast.LENGTH_LONG).show();
					}
					// These steps run whether or not the rename succeeded.
					ImagesListDetailActivity.this.OnClickSelectDone(null);
					AppHelper.vibrate(100, ImagesListDetailActivity.this);
					new ImagesListDetailActivity.LoadFilesTask()
							.execute(new String[] { ImagesListDetailActivity.this.currentPath });
					renameDialog.dismiss();
				}
			});

			Button noMoreButton = (Button) renameDialog.findViewById(R.id.button2);
			noMoreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					renameDialog.dismiss();
				}
			});

			AppHelper.applyFont(fileNameTextBox, this);
			AppHelper.applyFont(okButton, this);
			AppHelper.applyFont(noMoreButton, this);
			AppHelper.applyFont((TextView) renameDialog
					.findViewById(R.id.textView1), this);

			renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			renameDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a details dialog; its default date pattern "yyyy-MM-dd kk:mm" uses 24-hour hours,
	 * unlike the list's default.
	 */
	private void showDetailsDialog() {
		try {
			String dateFormat = AppHelper
					.getStringPreference(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog detailsDialog = AppHelper.createDialog(this, R.layout.custom_dialog_22, true);

			TextView appNameView = (TextView) detailsDialog
					.findViewById(R.id.app_name);
			Button okButton = (Button) detailsDialog.findViewById(R.id.button1);
			TextView detailsMessage = (TextView) detailsDialog
					.findViewById(R.id.dMessage);

			if (this.selectedPaths != null) {
				// With several items the dialog shows the total size, folders measured recursively
				// by getFolderSize, and the item count; with one item it shows name, date, size
				// and path.
				if (this.selectedPaths.size() > 1) {
					long folderItemsSize = 0;
					for (String path : this.selectedPaths) {
						File file = new File(path);
						if (file.isDirectory()) {
							folderItemsSize += AppHelper.getFolderSize(file);
						} else {
							folderItemsSize += file.length();
						}
					}

					detailsMessage.setText(Html.fromHtml("<br><b>"
							+ getString(R.string.size) + ":</b>&nbsp;"
							+ AppHelper.formatSizeWithPattern(folderItemsSize, "#,##0.#")
							+ "<br>" + "<b>" + getString(R.string.selected)
							+ ":</b>&nbsp;" + this.selectedPaths.size() + " "
							+ getString(R.string.items)));
				} else {
					File selectedFile = new File(this.selectedPaths.get(0));
					if (selectedFile.isDirectory()) {
						detailsMessage.setText(Html.fromHtml("<br><b>"
								+ getString(R.string.name) + ":</b>&nbsp;"
								+ selectedFile.getName() + "<br>" + "<b>"
								+ getString(R.string.created) + ":</b>&nbsp;"
								+ DateFormat.format(dateFormat,
										selectedFile.lastModified()) + "<br>"
								+ "<b>" + getString(R.string.size)
								+ ":</b>&nbsp;"
								+ AppHelper.formatSizeWithPattern(AppHelper.getFolderSize(selectedFile), "#,##0.#")
								+ "<br>" + "<b>" + getString(R.string.path)
								+ ":</b>&nbsp;" + selectedFile.getPath()
								+ "<br>"));
					} else {
						detailsMessage.setText(Html.fromHtml("<br><b>"
								+ getString(R.string.name) + ":</b>&nbsp;"
								+ selectedFile.getName() + "<br>" + "<b>"
								+ getString(R.string.created) + ":</b>&nbsp;"
								+ DateFormat.format(dateFormat,
										selectedFile.lastModified()) + "<br>"
								+ "<b>" + getString(R.string.size)
								+ ":</b>&nbsp;"
								+ AppHelper.formatSizeWithPattern(selectedFile.length(), "#,##0.#")
								+ "<br>" + "<b>" + getString(R.string.path)
								+ ":</b>&nbsp;" + selectedFile.getPath()
								+ "<br>"));
					}

				}
			}
			AppHelper.applyFont(appNameView, this);
			AppHelper.applyFont(detailsMessage, this);
			AppHelper.applyFont(okButton, this);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					detailsDialog.dismiss();
				}
			});

			detailsDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Analytics reporting follows the "analytics" preference, which defaults to on. The shared
	 * reload flag is cleared before the reload, so it causes only one reload.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		if (AppState.reloadList) {
			AppState.reloadList = false;
			new ImagesListDetailActivity.LoadFilesTask().execute(new String[] { this.currentPath });
		}
	}

	/**
	 * Reports the stop under the same preference check as onStart, so start and stop calls stay
	 * paired.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

}
