/*
 * Browses a OneDrive account folder by folder through the Live SDK client, listing each entry with
 * its size as a share of the enclosing folder, folders first and largest first. connect
 * authenticates and then loads the stored root folder id with LoadFilesTask. That task fetches the
 * children in the background, queues rows on the UI thread through addItem, then sorts them, binds
 * FileAdapter and rebuilds the breadcrumb bar from pathStack. Tapping a folder pushes it on
 * pathStack; tapping a file downloads and opens it. A long-press selection fills selectedItems,
 * which also serves as the clipboard for paste, delete and copying to other storage. currentPath
 * is null at the root.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All browsing, selection and overlay state lives in instance fields shared by the UI callbacks
 * and the AsyncTask inner classes. The activity's items list is changed only by UI-thread
 * callbacks and by runnables posted from background work, never directly inside doInBackground.
 */
@SuppressLint("NewApi")
public class OneDriveAnalysisActivity extends Activity {

	/**
	 * Pattern for android.text.format.DateFormat, used to print each entry's created date in its
	 * row description as a four-digit year, then two-digit month and day.
	 */
	private String dateFormat = "yyyy-MM-dd";

	/**
	 * Only listView is filled with rows; gridView is kept hidden and only has its column count
	 * changed on rotation.
	 */
	private ListView listView;
	private GridView gridView;

	/**
	 * loadingBar shows while a folder loads and while a paste runs; downloadProgressBar lives
	 * inside the download dialog and is filled by the progress callback.
	 */
	private ProgressBar loadingBar;
	private ProgressBar downloadProgressBar;

	/**
	 * Rebuilt by setupListView on every load, wrapping the same items list object.
	 */
	private FileAdapter adapter;

	/**
	 * Rows of the folder on screen; cleared before each load and refilled by one posted runnable
	 * per entry.
	 */
	private ArrayList<FileItem> items;
	// entries are "folderId||folderName"
	private ArrayList<String> pathStack;

	/**
	 * Read from the onedrive_root_folder_id preference after sign-in; it replaces a null
	 * currentPath when loading or pasting.
	 */
	private String rootFolderId;
	/**
	 * Id of the folder being shown, or null at the root; each task that changes the drive ends by
	 * reloading it.
	 */
	private String currentPath;

	/**
	 * Scroll state saved by openRow just before it enters a subfolder. Only the latest one is
	 * kept, and setupListView applies it only while restoreScroll is true, which navigateBack sets
	 * and openRow clears.
	 */
	private Parcelable listState;
	private boolean restoreScroll;
	/**
	 * Loaded anew in each LoadFilesTask.onPreExecute and played on the list once the rows are
	 * bound.
	 */
	private Animation fadeInAnimation;

	/**
	 * Loaded once in onCreate and shared by every row; iconForFile picks among the file icons by
	 * name ending.
	 */
	private Drawable folderIcon;
	private Drawable appIcon;
	private Drawable videoIcon;
	private Drawable audioIcon;
	private Drawable imageIcon;
	private Drawable textIcon;
	private Drawable excelIcon;
	private Drawable wordIcon;
	private Drawable epubIcon;
	private Drawable xmlIcon;
	private Drawable htmlIcon;
	private Drawable archiveIcon;
	private Drawable zipIcon;
	private Drawable pdfIcon;
	private Drawable fileIcon;
	/**
	 * Holds the last icon chosen for a file entry; it starts as the generic file icon.
	 */
	private Drawable lastIcon;

	/**
	 * True while the select bar is shown; a row tap then toggles selection instead of opening the
	 * entry.
	 */
	private boolean selectMode;
	/**
	 * State of the select-all toggle, flipped on each press and reset when selection ends.
	 */
	private boolean allSelected;
	/**
	 * Count label inside the select bar, bound by showSelectMenu, so it stays null until selection
	 * mode has been entered once.
	 */
	private TextView selectedCountText;
	/**
	 * Select bar added over the title by showSelectMenu; its height pads the action menu so the
	 * menu sits below it.
	 */
	private RelativeLayout selectMenuView;

	/**
	 * Each overlay is added to the content frame and set to null when removed, so a non-null field
	 * means that overlay is open; onBackPressed and OnClickPaste rely on this.
	 */
	private RelativeLayout clipboardMenuView;
	private RelativeLayout deleteMenuView;
	private RelativeLayout menuView;

	/**
	 * Entries picked in selection mode. After cut or copy it also holds the clipboard contents,
	 * because setClipboard leaves selection mode without clearing it.
	 */
	private ArrayList<FileItem> selectedItems;

	/**
	 * A single field is reused by folder creation, delete, paste and download, so the callbacks
	 * dismiss whichever of these dialogs was created last.
	 */
	private Dialog progressDialog;

	/**
	 * Created only once authentication reports CONNECTED; every drive call in this class goes
	 * through it.
	 */
	private LiveConnectClient oneDriveClient;

	// largest items first
	private static Comparator<FileItem> sizeComparator = new Comparator<FileItem>() {
		public int compare(FileItem first, FileItem second) {
			return compareBySize(first, second);
		}

		public int compareBySize(FileItem first, FileItem second) {
			int result = 0;
			try {
				// The arguments are swapped so larger sizes sort first: sizes 5 and 9 give
				// Long.compare(9, 5) = 1, which places the 9-byte item ahead.
				result = Long.compare(second.size, first.size);
			} catch (Exception e) {
			}
			return result;
		}
	};

	/**
	 * Counts progress callbacks for the current download and is reset to 0 at each download start.
	 */
	private int downloadCounter;
	/**
	 * Set by the download dialog's cancel button and checked only when the download completes. The
	 * transfer itself is not stopped here; only the open step is skipped.
	 */
	private boolean downloadCancelled;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.storage_analysis_list);
		findViewById(R.id.imageButton4).setVisibility(View.VISIBLE);

		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);

		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();

		pathStack = new ArrayList<String>();

		// Icons are loaded before connect runs, because the background loader hands them to rows
		// as soon as sign-in succeeds.
		folderIcon = getResources().getDrawable(R.drawable.folder);

		appIcon = getResources().getDrawable(R.drawable.default_app_icon);
		videoIcon = getResources().getDrawable(R.drawable.file_video);
		audioIcon = getResources().getDrawable(R.drawable.file_audio);
		imageIcon = getResources().getDrawable(R.drawable.file_image);
		textIcon = getResources().getDrawable(R.drawable.file_txt);

		excelIcon = getResources().getDrawable(R.drawable.file_excel);
		wordIcon = getResources().getDrawable(R.drawable.file_msword);
		epubIcon = getResources().getDrawable(R.drawable.file_epub);
		xmlIcon = getResources().getDrawable(R.drawable.file_xml);
		htmlIcon = getResources().getDrawable(R.drawable.file_html);

		archiveIcon = getResources().getDrawable(R.drawable.file_compressed);
		zipIcon = getResources().getDrawable(R.drawable.file_zip);
		pdfIcon = getResources().getDrawable(R.drawable.file_pdf);

		fileIcon = getResources().getDrawable(R.drawable.file);
		lastIcon = fileIcon;

		// Runs inside a try so that a layout missing titleicon_ind does not stop startup.
		try {
			((ImageView) findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.onedrive_ind);
		} catch (Exception e) {
		}

		// Called last, because its auth callback starts a load that uses the lists and icons
		// created above.
		connect();
	}

	/**
	 * Clears the app's cache asynchronously, closes the activity and plays the slide-out
	 * transition. navigateBack does the same when pathStack is empty.
	 */
	public void goBack(View view) {

		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Steps up one folder, or closes the activity when already at the root.
	 */
	public void onClickBackOneStep(View view) {

		navigateBack();
	}

	/**
	 * Shows the spinner and, when a network is available, initializes a LiveAuthClient with
	 * AppState.oneDriveScopes. Folder loading starts only from onAuthComplete; with no network
	 * nothing further happens and the spinner stays visible.
	 */
	private void connect() {

		loadingBar = (ProgressBar) findViewById(R.id.barloading);
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}

		try {
			if (AppHelper.isNetworkAvailable(this)) {
				LiveAuthClient oneDriveAuthenticator = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
				oneDriveAuthenticator.initialize(Arrays.asList(AppState.oneDriveScopes), new LiveAuthListener() {
					@Override
					public void onAuthError(LiveAuthException exception, Object userState) {
						Toast.makeText(OneDriveAnalysisActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
						try {
							if (loadingBar != null) {
								loadingBar.setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {

						// Only a CONNECTED status creates the client. If the root id preference is
						// missing, no folder is loaded and the spinner keeps turning.
						if (status == LiveStatus.CONNECTED) {

							oneDriveClient = new LiveConnectClient(session);
							rootFolderId = AppHelper.getStringPreference(OneDriveAnalysisActivity.this, "onedrive_root_folder_id", null);
							if (oneDriveClient != null) {
								if (rootFolderId != null) {

									new LoadFilesTask().execute(rootFolderId);
								}
							}
						} else {
							// Any other status hides the spinner and reports that no connection
							// was made.
							try {
								if (loadingBar != null) {
									loadingBar.setVisibility(View.GONE);
								}
							} catch (Exception e) {
							}

							Toast.makeText(OneDriveAnalysisActivity.this, "Not Connected", Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Matches the name's ending case-sensitively, in the order shown, so "photo.JPG" gets the
	 * generic icon and "a.tar.gz" gets the archive icon through ".gz". A null name throws inside
	 * the try and yields null.
	 */
	private Drawable iconForFile(String filename) {

		Drawable icon = null;
		try {
			if (filename.endsWith(".txt")) {
				icon = textIcon;
			} else if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
				icon = imageIcon;
			} else if (filename.endsWith(".mp3") || filename.endsWith(".wav")) {
				icon = audioIcon;
			} else if (filename.endsWith(".avi") || filename.endsWith(".mp4") || filename.endsWith(".3gp")) {
				icon = videoIcon;
			} else if (filename.endsWith(".apk")) {
				icon = appIcon;
			} else if (filename.endsWith(".xlsx") || filename.endsWith(".xls")) {
				icon = excelIcon;
			} else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
				icon = wordIcon;
			} else if (filename.endsWith(".epub")) {
				icon = epubIcon;
			} else if (filename.endsWith(".xml")) {
				icon = xmlIcon;
			} else if (filename.endsWith(".html")) {
				icon = htmlIcon;
			} else if (filename.endsWith(".gz") || filename.endsWith(".tar") || filename.endsWith(".rar") || filename.endsWith(".bz2") || filename.endsWith(".7z") || filename.endsWith(".tgz")) {
				icon = archiveIcon;
			} else if (filename.endsWith(".zip")) {
				icon = zipIcon;
			} else if (filename.endsWith(".pdf")) {
				icon = pdfIcon;
			} else {
				icon = fileIcon;
			}
		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * Loads one folder. onPreExecute clears the rows and shows the spinner, doInBackground queries
	 * the folder and its children, and onPostExecute sorts and binds the rows. The single
	 * parameter is a folder id, where null means the root.
	 */
	class LoadFilesTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			return loadFolder(params);
		}

		@Override
		protected void onPostExecute(Void result) {

			onResult(result);
		}

		protected void onResult(Void result) {

			// onPostExecute already runs on the UI thread, so this runnable executes at once. The
			// addItem runnables posted during doInBackground were queued on the main thread
			// earlier, so items is complete by the time it is sorted.
			runOnUiThread(new Runnable() {
				public void run() {

					// A finishing activity skips sorting and binding the views.
					if (isFinishing()) {
						return;
					}

					try {
						items = sortItems(items);
						setupListView();

						updatePathBar();
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

			try {
				if (isFinishing()) {
					return;
				}

				try {
					fadeInAnimation = AnimationUtils.loadAnimation(OneDriveAnalysisActivity.this, R.anim.fade_in_2);

					// Old rows are dropped before the reload so entries from the previous folder
					// do not mix with the new ones.
					if (items != null) {
						if (!items.isEmpty()) {
							items.clear();
						}
					}

					if (adapter != null) {
						if (!adapter.isEmpty()) {
							adapter.clear();
						}
					}
				} catch (Exception e) {
				}

				// The list and grid are hidden while loading; setupListView shows the list again.
				listView = (ListView) findViewById(R.id.folder_file_lock_list);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
				if (gridView != null) {
					gridView.setVisibility(View.INVISIBLE);
				}

				loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
			}
		}

		/**
		 * Makes two fetches: the folder itself, whose size is the total that every child's
		 * percentage is measured against, and then its children listed under "data".
		 */
		protected Void loadFolder(String... params) {

			try {

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				double calculatedSizeFraction = 0;
				long calculatedSizeTotal = 0;
				long currentSize = 0;

				String path;
				// A null id means the root and is replaced by rootFolderId.
				if (params[0] == null) {
					path = rootFolderId;
				} else {
					path = params[0];
				}

				JSONObject folderJson = oneDriveClient.get(path).getResult();

				// If size is missing, optString returns an empty string, Long.valueOf throws, and
				// the outer catch ends the load with no rows.
				calculatedSizeTotal = Long.valueOf(folderJson.optString("size"));

				try {

					// Any exception from here on stops the loop but keeps the rows already queued,
					// so a bad date or size on one entry hides that entry and every entry after
					// it.
					folderJson = oneDriveClient.get(path + "/files").getResult();

					JSONArray data = folderJson.getJSONArray("data");

					for (int x = 0; x < data.length(); x++) {
						JSONObject entry = (JSONObject) data.get(x);

						String name = entry.optString("name");
						String dateString = entry.optString("created_time");

						// created_time is parsed with a numeric zone-offset pattern in the US
						// locale.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
						Date date = formatter.parse(dateString);

						// Folder and album entries become folder rows (folderFlag 0); every other
						// type becomes a file row (folderFlag 1) with an icon chosen from its
						// name.
						if (entry.optString("type").contentEquals("folder") || entry.optString("type").contentEquals("album")) {

							currentSize = Long.valueOf(entry.optString("size"));
							// share of the parent folder's size, with one decimal
							calculatedSizeFraction = Math.round(((float) currentSize / (float) calculatedSizeTotal * 100F) * 10F) / 10.0D;
							// For a 333-byte child of a 1000-byte folder: 333/1000*100 = 33.3,
							// times 10 is 333, which rounds to 333, and dividing by 10 gives 33.3.
							// The row shows "33.3% | size | date" and the bar is set to (int) 33.
							addItem(name, calculatedSizeFraction + "% | " + AppHelper.formatSizeWithPattern(currentSize, "#,##0.#") + " | " + DateFormat.format(dateFormat, date.getTime()), (int) calculatedSizeFraction,
									currentSize, folderIcon, 0, entry.optString("id"));
						} else {
							lastIcon = iconForFile(name);

							currentSize = Long.valueOf(entry.optString("size"));
							// Files are rounded to a whole percent, but the value is still a
							// double, so the same 333 of 1000 bytes shows "33.0%" rather than
							// "33.3%".
							calculatedSizeFraction = Math.round((float) currentSize / (float) calculatedSizeTotal * 100F);
							addItem(name, calculatedSizeFraction + "% | " + AppHelper.formatSizeWithPattern(currentSize, "#,##0.#") + " | " + DateFormat.format(dateFormat, date.getTime()), (int) calculatedSizeFraction, currentSize,
									lastIcon, 1, entry.optString("id"));
						}
					}
				} catch (Exception e) {
					FirebaseCrash.report(e);
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;
		}
	}

	/**
	 * Builds a fresh FileAdapter over items, installs the tap and long-press handlers, and
	 * replaces the spinner with the list. Selected rows are drawn in color_2; other rows use the
	 * normal name and description colors.
	 */
	private void setupListView() {

		try {

			final int selectedColor = getResources().getColor(R.color.color_2);
			final int nameColor = getResources().getColor(R.color.color_13);
			final int descriptionColor = getResources().getColor(R.color.f_color_14);

			adapter = new FileAdapter(this, R.layout.folder_file_row_list, items);

			if (listView != null) {
				if (adapter != null) {

					listView.setCacheColorHint(0);
					listView.setAdapter(adapter);
					// Scroll is restored only when returning through navigateBack, which puts the
					// user back where they were in the parent folder.
					if (listState != null && restoreScroll) {
						listView.onRestoreInstanceState(listState);
					}
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

							runOnUiThread(new Runnable() {
								public void run() {
									// The row's ViewHolder comes from the view tag and its
									// FileItem from the icon's tag; FileAdapter.getView sets both.
									ViewHolder holder = (ViewHolder) view.getTag();
									// In selection mode a tap toggles membership and recolors this
									// row directly instead of redrawing the list; otherwise the
									// tap opens the folder or file.
									if (selectMode) {
										FileItem item = (FileItem) holder.icon.getTag();
										if (selectedItems.contains(item)) {
											holder.name.setTextColor(nameColor);
											holder.description.setTextColor(descriptionColor);
											selectedItems.remove(item);
										} else {
											holder.name.setTextColor(selectedColor);
											holder.description.setTextColor(selectedColor);
											selectedItems.add(item);
										}

										selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
									} else {
										openRow(holder);
									}
								}
							});
						}
					});

					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

							// Outside selection mode, a long press first opens the select bar,
							// which empties selectedItems, and then adds the pressed row. Pressing
							// a row that is already selected changes nothing.
							if (!selectMode) {
								showSelectMenu(null);
							}

							ViewHolder holder = (ViewHolder) view.getTag();
							if (holder != null) {

								FileItem item = (FileItem) holder.icon.getTag();
								if (!selectedItems.contains(item)) {
									selectedItems.add(item);
									holder.name.setTextColor(selectedColor);
									holder.description.setTextColor(selectedColor);

									selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
								}
							}

							// Returning true consumes the long press, so no tap event follows it.
							return true;
						}
					});

					gridView.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.VISIBLE);
					listView.startAnimation(fadeInAnimation);

					loadingBar = (ProgressBar) findViewById(R.id.barloading);
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}

				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Sorts by size, largest first, then splits the list into folders and files and refills the
	 * same list with folders first, each group keeping its size order. Folders of 5 and 2 bytes
	 * and a 9-byte file end up as 5, 2, then 9. The list passed in is changed in place and
	 * returned.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> items) {
		try {
			Collections.sort(items, sizeComparator);

			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();

			for (FileItem file : items) {
				if (file.folderFlag == 0) {
					folders.add(file);
				} else {
					files.add(file);
				}
			}

			items.clear();
			for (FileItem file : folders) {
				items.add(file);
			}
			for (FileItem file : files) {
				items.add(file);
			}

			folders.clear();
			files.clear();

		} catch (Exception e) {
		}

		return items;
	}

	/**
	 * Per-row view cache kept as the row view's tag. path holds the entry's OneDrive id, not a
	 * file path, and folderFlag copies the item's flag for openRow.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView description;
		ProgressBar progress;
		String path;
		int folderFlag;
	}

	/**
	 * One listed entry: folderFlag 0 marks a folder or album and 1 a file, id is its OneDrive id,
	 * and progress is its whole-number percentage drawn as a bar. No equals is defined, so
	 * selectedItems membership is by object identity.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected int progress;
		protected long size;
		protected Drawable icon;
		protected int folderFlag;
		protected String id;
	}

	/**
	 * Inflates storage_analysis_row_list for each row, whatever resource id is passed to the
	 * constructor.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		private final int selectedColor = getResources().getColor(R.color.color_2);
		private final int nameColor = getResources().getColor(R.color.color_13);
		private final int descriptionColor = getResources().getColor(R.color.f_color_14);

		/**
		 * Reassigned on every getView call, so it is only meaningful during a single call.
		 */
		private ViewHolder holder;

		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {

			View v = convertView;

			try {

				// Recycled rows already carry their ViewHolder as a tag; new rows are inflated and
				// given one. If inflation fails, the view is returned as it is, which may be null.
				if (v != null) {
					holder = (ViewHolder) v.getTag();
				} else {
					try {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.storage_analysis_row_list, viewGroup, false);

						holder = new ViewHolder();

						holder.icon = (ImageView) v.findViewById(R.id.icon);

						holder.name = (TextView) v.findViewById(R.id.name);
						holder.name.setSelected(true);

						holder.description = (TextView) v.findViewById(R.id.description);
						holder.description.setSelected(true);

						holder.progress = (ProgressBar) v.findViewById(R.id.progressBar1);

						v.setTag(holder);

					} catch (Exception e2) {
						return v;
					}
				}

				FileItem item = items.get(position);
				if (item != null) {

					// Stores the item on the icon so the click handlers can tell which entry a row
					// shows.
					holder.icon.setTag(item);
					// setBackground exists from API 16; older versions fall back to
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT > 15) {
						holder.icon.setBackground(item.icon);
					} else {
						holder.icon.setBackgroundDrawable(item.icon);
					}

					holder.name.setText(item.name);

					holder.description.setText(item.description);

					holder.progress.setProgress(item.progress);

					holder.folderFlag = item.folderFlag;

					holder.path = item.id;

					// Colors are set in every branch because a recycled row still has the colors
					// of the entry it showed before.
					if (selectedItems != null) {
						if (selectedItems.contains(item)) {
							holder.name.setTextColor(selectedColor);
							holder.description.setTextColor(selectedColor);
						} else {
							holder.name.setTextColor(nameColor);
							holder.description.setTextColor(descriptionColor);
						}
					} else {
						holder.name.setTextColor(nameColor);
						holder.description.setTextColor(descriptionColor);
					}
				}
			} catch (Exception e) {
			}

			return v;
		}
	}

	/**
	 * Called from the background loader. It posts the construction to the UI thread, so an entry
	 * reaches items only when the runnable runs, not when addItem returns.
	 */
	private void addItem(final String name, final String description, final int progressVal, final long size, final Drawable icon, final int folderFlag, final String path) {

		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.progress = progressVal;
				item.size = size;
				item.icon = icon;
				item.folderFlag = folderFlag;
				item.id = path;
				items.add(item);
			}
		});
	}

	/**
	 * Same as addItem, but appends to the given list. The overlay tasks use it to build their own
	 * copy of the selection.
	 */
	private void addItemToList(final String name, final String description, final int progressVal, final long size, final Drawable icon, final int folderFlag, final String path, final ArrayList<FileItem> list) {

		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.progress = progressVal;
				item.size = size;
				item.icon = icon;
				item.folderFlag = folderFlag;
				item.id = path;

				list.add(item);
			}
		});
	}

	/**
	 * For a folder (flag 0), saves the scroll state, pushes "id||name" onto pathStack and loads
	 * that folder; any other flag downloads the file. A null holder does nothing.
	 */
	private void openRow(ViewHolder holder) {

		try {
			if (holder != null) {
				if (holder.folderFlag == 0) {

					listState = listView.onSaveInstanceState();

					items.clear();
					currentPath = holder.path;
					pathStack.add(holder.path + "||" + holder.name.getText().toString());

					new LoadFilesTask().execute(currentPath);

					// Set after the task starts, which is still before its onPostExecute runs, so
					// the new folder opens at the top.
					restoreScroll = false;
				} else {
					downloadFile(holder);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Back closes the innermost state first: selection mode, then the clipboard overlay, then the
	 * delete overlay, and only then goes up one folder.
	 */
	@Override
	public void onBackPressed() {

		if (selectMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenuView != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenuView != null) {
			OnClickHideDeleteMenu(null);
		} else {
			navigateBack();
		}
	}

	/**
	 * With a stack of [A||Docs, B||Work], currentPath becomes A and the stack becomes [A||Docs].
	 * With one entry the stack empties and the root (null) loads; with none the activity finishes.
	 * Any exception also finishes it.
	 */
	private void navigateBack() {

		try {
			if (pathStack.size() == 0) {

				AppHelper.clearCacheAsync(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			} else {

				if (pathStack.size() > 1) {
					// The id is the part before "||"; the bars are escaped because split takes a
					// regular expression.
					currentPath = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
					pathStack.remove(pathStack.size() - 1);
				} else {
					pathStack.clear();
					currentPath = null;
				}

				// Lets setupListView restore the scroll state saved when the child folder was
				// opened.
				restoreScroll = true;

				if (!isFinishing()) {

					new LoadFilesTask().execute(currentPath);
				}
			}
		} catch (Exception e) {

			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: a root crumb, then one crumb per pathStack entry that shows the
	 * folder name and carries its id as a tag.
	 */
	private void updatePathBar() {

		try {

			LinearLayout pathView = (LinearLayout) findViewById(R.id.path);
			if (pathView != null) {
				pathView.removeAllViews();

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout child = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathView.getParent(), false);
				TextView pathText = (TextView) child.findViewById(R.id.path_text);
				pathText.setBackgroundResource(R.drawable.background_v11);
				// The root crumb resets the stack and loads the root; it is ignored while
				// selecting.
				pathText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (!selectMode) {
							pathStack.clear();
							currentPath = null;

							new LoadFilesTask().execute(currentPath);
						}
					}
				});

				pathView.addView(child);

				if (pathStack.size() > 0) {
					for (String value : pathStack) {
						final String[] parts = value.split("\\|\\|");

						child = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathView.getParent(), false);
						pathText = (TextView) child.findViewById(R.id.path_text);
						AppHelper.applyFont(pathText, this);
						// parts[1] is the folder name and parts[0] the id; a name containing "||"
						// splits into more pieces, and only its first piece is shown.
						pathText.setText(parts[1]);
						pathText.setTag(parts[0]);
						pathText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									if (!selectMode) {
										currentPath = (String) v.getTag();
										// Keeps stack entries up to and including the clicked id:
										// for [A, B, C], clicking B leaves [A, B] and loads B. If
										// no entry matches, the whole stack is kept.
										ArrayList<String> updatedStack = new ArrayList<String>();
										for (int x = 0; x < pathStack.size(); x++) {
											updatedStack.add(pathStack.get(x));
											if (pathStack.get(x).split("\\|\\|")[0].contentEquals(currentPath)) {
												break;
											}
										}

										pathStack = updatedStack;

										new LoadFilesTask().execute(currentPath);
									}
								} catch (Exception e) {
								}
							}
						});
						pathView.addView(child);
					}
				}

				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Posting to the scroll view's queue defers the scroll to a later turn of the UI thread
	 * instead of running it while the crumbs are still being added. The extra thread only performs
	 * the post.
	 */
	private void scrollPathToEnd() {

		final HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (scroll != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {

					scroll.post(new Runnable() {
						public void run() {

							scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			});
			thread.start();
		}
	}

	/**
	 * Chooses a viewer from the downloaded file's extension, case-sensitively. Unmatched
	 * extensions get a dialog where the user picks text, image, audio, video or any app, and each
	 * choice dismisses the dialog.
	 */
	private void openFile(final String path) {

		try {

			if (path != null) {

				if (path.endsWith(".apk")) {

					AppHelper.installApk(this, path);
				} else if (path.endsWith(".txt")) {

					AppHelper.openTextFile(this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {

					// The image viewer reads its source from AppState, so storageType 2 and the
					// path are set before it starts.
					AppState.storageType = 2;
					AppState.currentPath = path;
					Intent intent = new Intent(this, ImageDetailActivity.class);
					intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".wma")) {

					try {
						// Deletes the audio_list file in the private "store" directory before
						// handing this single file to the player.
						File cachedAudioList = new File(getDir("store", MODE_PRIVATE), "audio_list");
						cachedAudioList.delete();
					} catch (Exception e2) {
					}

					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {

					AppState.currentVideoPath = path;

					startActivity(new Intent(this, VideoPlayerActivity.class));
				} else if (path.endsWith(".zip")) {

					AppHelper.openZipFile(this, path);
				} else {

					final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_9, true);

					try {
						((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);

						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.text)), this);
						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.image)), this);
						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.audio)), this);
						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.video)), this);
						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.general)), this);
						AppHelper.applyFont(((TextView) dialog.findViewById(R.id.app_name)), this);

						((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openTextFile(OneDriveAnalysisActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openImageFile(OneDriveAnalysisActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openAudioFile(OneDriveAnalysisActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openVideoFile(OneDriveAnalysisActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openAnyFile(OneDriveAnalysisActivity.this, path);
								dialog.dismiss();
							}
						});

						dialog.show();
					} catch (Exception e2) {
						FirebaseCrash.report(e2);
					}
				}
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Handles the action-menu entries and closes the menu afterwards in every case. Cut stores
	 * operation type 0, copy type 1, and delete opens the confirmation overlay through
	 * PrepareDeleteTask.
	 */
	public void OnClickPrefs(View v) {

		try {
			switch (v.getId()) {

				case R.id.menu_cut:
					setClipboard(0);
					break;

				case R.id.menu_copy:
					setClipboard(1);
					break;

				case R.id.menu_delete:
					new PrepareDeleteTask().execute();
					break;

				case R.id.menu_copy_1:

					try {
						// Each entry becomes "id||folder||name" or "id||file||name", saved under
						// files_to_copy. PickFolder starts with copy_from 2 and copy_to 0; this
						// menu entry is labeled as copying to the SD card. Selection mode then
						// ends, which also clears the clipboard preference.
						ArrayList<String> files = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.folderFlag == 0) {
								files.add(item.id + "||folder||" + item.name);
							} else {
								files.add(item.id + "||file||" + item.name);
							}
						}

						AppHelper.saveStringList(files, this, "files_to_copy");

						Intent intent = new Intent(this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 0);
						startActivity(intent);
						OnClickSelectDone(null);
					} catch (Exception e) {
					}

					break;

				case R.id.menu_copy_2:

					try {
						// Same list and flow with copy_to 1; OnClickShowMenu labels this entry as
						// copying to Google Drive.
						ArrayList<String> files = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.folderFlag == 0) {
								files.add(item.id + "||folder||" + item.name);
							} else {
								files.add(item.id + "||file||" + item.name);
							}
						}

						AppHelper.saveStringList(files, this, "files_to_copy");

						Intent intent = new Intent(this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 1);
						startActivity(intent);
						OnClickSelectDone(null);
					} catch (Exception e) {
					}

					break;

				case R.id.menu_copy_3:

					try {
						// Same list and flow with copy_to 3; OnClickShowMenu labels this entry as
						// copying to Dropbox.
						ArrayList<String> files = new ArrayList<String>();
						for (FileItem item : selectedItems) {
							if (item.folderFlag == 0) {
								files.add(item.id + "||folder||" + item.name);
							} else {
								files.add(item.id + "||file||" + item.name);
							}
						}

						AppHelper.saveStringList(files, this, "files_to_copy");

						Intent intent = new Intent(this, PickFolder.class);
						intent.putExtra("copy_from", 2);
						intent.putExtra("copy_to", 3);
						startActivity(intent);
						OnClickSelectDone(null);
					} catch (Exception e) {
					}

					break;

				default:
					break;
			}

			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Requires a non-empty selection. It stores the operation type in the clipboard_operation
	 * preference, shows the paste button and closes the select bar. selectedItems is kept as the
	 * clipboard contents, so the redrawn rows stay colored as selected.
	 */
	private void setClipboard(int operationType) {

		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {

					((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);

					AppHelper.setIntPreference(this, "clipboard_operation", operationType);

					selectMenuView.setVisibility(View.INVISIBLE);
					Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
					selectMenuView.startAnimation(animation);
					((ViewManager) selectMenuView.getParent()).removeView(selectMenuView);

					selectMenuView = null;

					selectMode = false;
					allSelected = false;

					adapter.notifyDataSetChanged();

					OnClickHideMenu(null);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the clipboard overlay only when an operation is stored (-1 means none), the clipboard
	 * holds items, and the overlay is not already open.
	 */
	public void OnClickPaste(View v) {

		try {
			if (AppHelper.getIntPreference(this, "clipboard_operation", -1) != -1) {
				if (selectedItems != null) {
					if (selectedItems.size() > 0) {
						if (clipboardMenuView == null) {
							new ClipboardMenuTask().execute();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each press flips allSelected: turning it on fills selectedItems with every listed row,
	 * turning it off leaves the selection empty. The adapter then recolors the rows.
	 */
	public void OnClickSelectAll(View v) {

		try {
			allSelected = !allSelected;
			selectedItems.clear();
			if (allSelected) {
				for (FileItem item : items) {
					selectedItems.add(item);
				}
			}

			adapter.notifyDataSetChanged();

			selectedCountText.setText(selectedItems.size() + " " + getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/**
	 * Requires a non-empty selection. The rename entry is always hidden, and its separator line is
	 * also hidden when more than one item is selected. The menu is padded by the select bar's
	 * height; if that bar is null, the exception is swallowed and no menu appears.
	 */
	public void OnClickShowMenu(View v) {

		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {

					FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

					menuView = (RelativeLayout) View.inflate(this, R.layout.menu_6, null);

					AppHelper.applyFont(((TextView) menuView.findViewById(R.id.menu_cut)), this);
					AppHelper.applyFont(((TextView) menuView.findViewById(R.id.menu_copy)), this);

					TextView item1 = (TextView) menuView.findViewById(R.id.menu_copy_1);
					item1.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));

					TextView item2 = (TextView) menuView.findViewById(R.id.menu_copy_2);
					item2.setText(getString(R.string.copy_to) + " " + getString(R.string.google_drive));

					TextView item3 = (TextView) menuView.findViewById(R.id.menu_copy_3);
					item3.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));

					AppHelper.applyFont(item1, this);
					AppHelper.applyFont(item2, this);
					AppHelper.applyFont(item3, this);

					AppHelper.applyFont(((TextView) menuView.findViewById(R.id.menu_delete)), this);

					((TextView) menuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);

					if (selectedItems != null) {
						if (selectedItems.size() > 1) {
							menuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
							((TextView) menuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
						}
					}

					int topPadding = selectMenuView.getHeight();
					menuView.setPadding(0, topPadding, 0, 0);

					layout.addView(menuView, params);

					Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					menuView.startAnimation(animation);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The view is removed right after its fade starts, so it is detached at once. Setting the
	 * field to null marks the menu as closed.
	 */
	public void OnClickHideMenu(View v) {

		try {
			if (menuView != null) {
				menuView.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuView.startAnimation(animation);
				((ViewManager) menuView.getParent()).removeView(menuView);
				menuView = null;
			}
		} catch (Exception e) {
		}
	}

	public void OnClickHideClipboardMenu(View v) {

		try {
			if (clipboardMenuView != null) {
				clipboardMenuView.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenuView.startAnimation(animation);
				((ViewManager) clipboardMenuView.getParent()).removeView(clipboardMenuView);
				clipboardMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the overlay first, then starts PasteTask on the clipboard contents.
	 */
	public void OnClickClipboardPaste(View v) {

		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}

	/**
	 * Empties the selection and clipboard, resets the stored operation to -1 and hides the paste
	 * button.
	 */
	public void OnClickClipboardClaer(View v) {

		try {
			selectedItems.clear();
			AppHelper.setIntPreference(this, "clipboard_operation", -1);

			((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
		} catch (Exception e) {
		}

		OnClickHideClipboardMenu(null);
	}

	/**
	 * Adds the select bar at the top of the content frame and enters selection mode with an empty
	 * selection, then binds the count label.
	 */
	public void showSelectMenu(View v) {

		try {

			FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			selectMenuView = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);

			layout.addView(selectMenuView, params);

			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuView.startAnimation(animation);

			selectMode = true;
			if (selectedItems != null) {
				selectedItems.clear();
			}

			selectedCountText = (TextView) selectMenuView.findViewById(R.id.titletext);
			AppHelper.applyFont(selectedCountText, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Leaving selection mode also clears the clipboard through OnClickClipboardClaer. If the
	 * select bar is null, the first line throws and none of the later steps run.
	 */
	public void OnClickSelectDone(View v) {

		try {
			selectMenuView.setVisibility(View.INVISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
			selectMenuView.startAnimation(animation);
			((ViewManager) selectMenuView.getParent()).removeView(selectMenuView);

			selectMenuView = null;

			selectMode = false;
			allSelected = false;
			selectedItems.clear();

			adapter.notifyDataSetChanged();

			OnClickHideMenu(null);
			OnClickClipboardClaer(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts deleting the selection and closes the confirmation overlay; DeleteTask shows its own
	 * wait dialog.
	 */
	public void OnClickDelete(View v) {

		new DeleteTask().execute();

		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View v) {

		try {
			if (deleteMenuView != null) {
				deleteMenuView.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				deleteMenuView.startAnimation(animation);
				((ViewManager) deleteMenuView.getParent()).removeView(deleteMenuView);
				deleteMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a dialog asking for a folder name. Blank or whitespace-only names are ignored, and the
	 * folder is created inside currentPath.
	 */
	public void OnClickNewFolder(View view) {

		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}

		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			TextView dialogTitle = (TextView) dialog.findViewById(R.id.textView1);
			dialogTitle.setText(R.string.new_folder);

			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setHint(getString(R.string.folder));
			nameInput.setHintTextColor(getResources().getColor(R.color.color_5));

			Button createButton = (Button) dialog.findViewById(R.id.button1);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						String name = nameInput.getText().toString().trim();
						if (!name.contentEquals("")) {
							createFolder(currentPath, name);
						}
					} catch (Exception e) {
						Toast.makeText(OneDriveAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}

					dialog.dismiss();
				}
			});

			Button cancelButton = (Button) dialog.findViewById(R.id.button2);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialog.dismiss();
				}
			});

			AppHelper.applyFont(nameInput, this);
			AppHelper.applyFont(createButton, this);
			AppHelper.applyFont(cancelButton, this);
			AppHelper.applyFont(dialogTitle, this);

			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a wait dialog whose cancel button only dismisses it; the request still runs. A null
	 * path posts to "me/skydrive", and the JSON body carries only the name. On completion the
	 * current folder is reloaded.
	 */
	private void createFolder(String path, String name) {

		try {

			progressDialog = AppHelper.createDialog(this, R.layout.please_wait, true);
			Button cancelButton = (Button) progressDialog.findViewById(R.id.button1);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					progressDialog.dismiss();
				}
			});

			progressDialog.show();
		} catch (Exception e) {
		}

		try {

			if (path == null) {
				path = "me/skydrive";
			}

			JSONObject payload = new JSONObject();
			payload.put("name", name);

			oneDriveClient.postAsync(path, payload, new LiveOperationListener() {
				@Override
				public void onError(LiveOperationException exception, LiveOperation result) {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e2) {
					}

					Toast.makeText(OneDriveAnalysisActivity.this, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
				}

				@Override
				public void onComplete(LiveOperation result) {

					AppHelper.vibrate(100, OneDriveAnalysisActivity.this);

					new LoadFilesTask().execute(currentPath);

					Toast.makeText(OneDriveAnalysisActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e2) {
					}
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Deletes each selected id in turn with blocking calls. The first failure stops the loop and
	 * sets failed, and earlier deletions remain.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {

			return deleteSelected(params);
		}

		@Override
		protected void onPostExecute(Void result) {

			onResult(result);
		}

		protected void onResult(Void result) {

			runOnUiThread(new Runnable() {
				public void run() {

					if (isFinishing()) {
						return;
					}

					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						// Reports the outcome, leaves selection mode (which also clears the
						// clipboard) and reloads the current folder.
						Toast.makeText(OneDriveAnalysisActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
						OnClickSelectDone(null);
						AppHelper.vibrate(100, OneDriveAnalysisActivity.this);

						new LoadFilesTask().execute(currentPath);
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

			try {
				progressDialog = AppHelper.createDialog(OneDriveAnalysisActivity.this, R.layout.please_wait, true);
				Button cancelButton = (Button) progressDialog.findViewById(R.id.button1);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}
		}

		protected Void deleteSelected(String... params) {

			try {

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				if (selectedItems != null) {
					if (selectedItems.size() > 0) {
						for (FileItem item : selectedItems) {
							oneDriveClient.delete(item.id);
						}
					}
				}

			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}

			return null;
		}
	}

	/**
	 * Shows a confirmation overlay listing the selected entries. publishProgress opens the overlay
	 * with a spinner first, the background step builds a separate list, and onLoaded sorts and
	 * binds it. Its fields shadow the activity's adapter, items and listView, so the main list is
	 * left alone.
	 */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void> {

		FileAdapter adapter;
		ArrayList<FileItem> items;
		ListView listView;
		ProgressBar progressBar;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(OneDriveAnalysisActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {

			return prepareDeleteInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {

			onLoaded(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			showMenu(values);
		}

		@Override
		protected void onPreExecute() {

		}

		protected void onLoaded(Void result) {

			runOnUiThread(new Runnable() {
				public void run() {

					if (isFinishing()) {
						return;
					}

					try {
						items = sortItems(items);

						try {
							adapter = new FileAdapter(OneDriveAnalysisActivity.this, R.layout.folder_file_row_list, items);

							if (listView != null) {
								if (adapter != null) {

									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);

									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}
						} catch (Exception e2) {
						}

						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}

						// deleteMenuView was created in showMenu; its title is set to the delete
						// confirmation text.
						TextView titleText = (TextView) deleteMenuView.findViewById(R.id.textView1);
						titleText.setText(getString(R.string.confirm_delete));

						AppHelper.applyFont(((TextView) deleteMenuView.findViewById(R.id.textView1)), OneDriveAnalysisActivity.this);
						AppHelper.applyFont(((Button) deleteMenuView.findViewById(R.id.button1)), OneDriveAnalysisActivity.this);
						AppHelper.applyFont(((Button) deleteMenuView.findViewById(R.id.button2)), OneDriveAnalysisActivity.this);
					} catch (Exception e) {
					}
				}
			});

		}

		protected Void prepareDeleteInBackground(String... params) {

			try {

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				publishProgress();

				// The rows are added through posted runnables, which are queued ahead of this
				// task's result on the UI thread.
				items = new ArrayList<FileItem>();

				if (selectedItems != null) {
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							addItemToList(item.name, item.description, item.progress, item.size, folderIcon, 0, item.id, items);
						} else {
							lastIcon = iconForFile(item.name);
							addItemToList(item.name, item.description, item.progress, item.size, lastIcon, 1, item.id, items);
						}
					}
				}

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;
		}

		protected void showMenu(Void... values) {

			try {

				FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

				deleteMenuView = (RelativeLayout) View.inflate(OneDriveAnalysisActivity.this, R.layout.menu_4, null);

				listView = (ListView) deleteMenuView.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				progressBar = (ProgressBar) deleteMenuView.findViewById(R.id.progress_loader);

				// Padding by the main title bar's height keeps the overlay below the title.
				int topPadding = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();

				deleteMenuView.setPadding(0, topPadding, 0, 0);

				layout.addView(deleteMenuView, params);

				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(OneDriveAnalysisActivity.this, R.anim.tr_from_right_to_left_1));

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same flow as PrepareDeleteTask, but for the clipboard overlay. Its title shows the clipboard
	 * label followed by cut for type 0 or copy for type 1.
	 */
	class ClipboardMenuTask extends AsyncTask<String, Void, Void> {

		FileAdapter adapter;
		ArrayList<FileItem> items;
		ListView listView;
		ProgressBar progressBar;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(OneDriveAnalysisActivity.this, R.anim.fade_in);
		String pathText;

		@Override
		protected Void doInBackground(String... params) {

			return loadClipboardInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {

			onLoaded(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			showMenu(values);
		}

		@Override
		protected void onPreExecute() {

		}

		protected void onLoaded(Void result) {

			runOnUiThread(new Runnable() {
				public void run() {

					if (isFinishing()) {
						return;
					}

					try {
						items = sortItems(items);

						try {
							adapter = new FileAdapter(OneDriveAnalysisActivity.this, R.layout.folder_file_row_list, items);

							if (listView != null) {
								if (adapter != null) {

									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);

									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}
						} catch (Exception e2) {
						}

						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}

						int operationType = AppHelper.getIntPreference(OneDriveAnalysisActivity.this, "clipboard_operation", -1);

						if (operationType != -1) {
							if (operationType == 0) {
								((TextView) clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard) + ": " + getString(R.string.cut));
							}

							if (operationType == 1) {
								((TextView) clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard) + ": " + getString(R.string.copy));
							}
						}

						((TextView) clipboardMenuView.findViewById(R.id.textView2)).setText(pathText);

						AppHelper.applyFont(((TextView) clipboardMenuView.findViewById(R.id.textView1)), OneDriveAnalysisActivity.this);
						AppHelper.applyFont(((TextView) clipboardMenuView.findViewById(R.id.textView2)), OneDriveAnalysisActivity.this);
						AppHelper.applyFont(((Button) clipboardMenuView.findViewById(R.id.button1)), OneDriveAnalysisActivity.this);
						AppHelper.applyFont(((Button) clipboardMenuView.findViewById(R.id.button2)), OneDriveAnalysisActivity.this);
					} catch (Exception e) {
					}
				}
			});

		}

		protected Void loadClipboardInBackground(String... params) {

			try {

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				publishProgress();

				items = new ArrayList<FileItem>();

				if (selectedItems != null) {
					if (selectedItems.size() > 0) {

						for (FileItem item : selectedItems) {
							if (item.folderFlag == 0) {
								addItemToList(item.name, item.description, item.progress, item.size, folderIcon, 0, item.id, items);
							} else {
								lastIcon = iconForFile(item.name);
								addItemToList(item.name, item.description, item.progress, item.size, lastIcon, 1, item.id, items);
							}
						}
					}
				}

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;
		}

		protected void showMenu(Void... values) {

			try {

				FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

				clipboardMenuView = (RelativeLayout) View.inflate(OneDriveAnalysisActivity.this, R.layout.menu_3, null);

				listView = (ListView) clipboardMenuView.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				progressBar = (ProgressBar) clipboardMenuView.findViewById(R.id.progress_loader);

				int topPadding = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();

				clipboardMenuView.setPadding(0, topPadding, 0, 0);

				layout.addView(clipboardMenuView, params);

				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(OneDriveAnalysisActivity.this, R.anim.tr_from_right_to_left_1));

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Copies or moves the clipboard entries into the current folder, shows a result toast, clears
	 * the clipboard and reloads.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {

			return pasteInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {

			onResult(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			showProgress(values);
		}

		@Override
		protected void onPreExecute() {

			try {
				progressDialog = AppHelper.createDialog(OneDriveAnalysisActivity.this, R.layout.please_wait, true);
				Button cancelButton = (Button) progressDialog.findViewById(R.id.button1);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						progressDialog.dismiss();
					}
				});

				progressDialog.show();
			} catch (Exception e) {
			}

		}

		protected void onResult(Void result) {

			runOnUiThread(new Runnable() {
				public void run() {

					if (isFinishing()) {
						return;
					}

					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						Toast.makeText(OneDriveAnalysisActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
						OnClickClipboardClaer(null);
						AppHelper.vibrate(100, OneDriveAnalysisActivity.this);

						new LoadFilesTask().execute(currentPath);
					} catch (Exception e) {
					}
				}
			});
		}

		protected Void pasteInBackground(String... params) {
			try {

				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				publishProgress();

				int operationType = AppHelper.getIntPreference(OneDriveAnalysisActivity.this, "clipboard_operation", -1);

				if (selectedItems != null) {
					if (selectedItems.size() > 0) {
						if (operationType == 0) {
							// The target is the current folder, or the root id when currentPath is
							// null.
							String path = currentPath;
							if (currentPath == null) {
								path = rootFolderId;
							}
							try {
								for (FileItem item : selectedItems) {
									oneDriveClient.copy(item.id, path);
								}
							} catch (Exception e) {
								// a cut only removes the originals once every copy succeeded
								failed = true;
								return null;
							}
							for (FileItem item : selectedItems) {
								oneDriveClient.delete(item.id);
							}
						}

						if (operationType == 1) {
							// Copy mode stops at the first failure, and copies made before it
							// remain.
							String path = currentPath;
							if (currentPath == null) {
								path = rootFolderId;
							}
							try {
								for (FileItem item : selectedItems) {
									oneDriveClient.copy(item.id, path);
								}
							} catch (Exception e) {
								failed = true;
							}
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Runs from the publishProgress call at the start of the background step and shows the
		 * loading spinner.
		 */
		protected void showProgress(Void... values) {

			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Resets the download state and shows a progress dialog. It then empties the app folder of
	 * earlier downloads and saves the file there under the row's visible name.
	 */
	private void downloadFile(final ViewHolder holder) {

		try {

			downloadCounter = 0;
			downloadCancelled = false;
			progressDialog = AppHelper.createDialog(this, R.layout.progress_1, true);
			Button cancelButton = (Button) progressDialog.findViewById(R.id.button1);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					downloadCancelled = true;
					progressDialog.dismiss();
				}
			});

			downloadProgressBar = (ProgressBar) progressDialog.findViewById(R.id.progressBar2);

			progressDialog.show();
		} catch (Exception e) {
		}

		// Deletes each entry directly inside the app folder; deleting a non-empty subfolder fails
		// and leaves it in place. If the folder is missing, mkdir creates only its last path
		// component.
		File folder = new File(AppHelper.getAppFolderPath(this));
		if (folder.exists() && folder.isDirectory()) {
			for (File file : folder.listFiles()) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}
		} else {
			folder.mkdir();
		}

		final File file = new File(folder, holder.name.getText().toString());

		// Appending "/content?download=true" to the item id requests the file's bytes rather than
		// its metadata.
		oneDriveClient.downloadAsync(holder.path + "/content?download=true", file, new LiveDownloadOperationListener() {
			@Override
			public void onDownloadCompleted(LiveDownloadOperation result) {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e2) {
				}

				// Cancelling only skips opening the file; it does not stop the download.
				if (!downloadCancelled) {
					openFile(file.getPath());
				}
			}

			@Override
			public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation result) {
				// A failed download shows a message dialog and closes the progress dialog.
				AppHelper.showHtmlMessageDialog(OneDriveAnalysisActivity.this, getString(R.string.failed, getString(R.string.onedrive)), false, false);

				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e2) {
				}
			}

			@Override
			public void onDownloadProgress(int total, int remaining, LiveDownloadOperation result) {

				try {
					// only refresh the bar on every 50th callback
					if (downloadCounter++ % 50 == 0) {

						// Callbacks where the counter reads 0, 50, 100 and so on update the bar.
						// With total 2000 and remaining 500: 500/2000*100 = 25, so the bar shows
						// 75.
						int progress = 100 - Math.round((float) remaining / (float) total * 100F);
						downloadProgressBar.setProgress(progress);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);

		try {
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);

			// Landscape shows five grid columns and portrait three; any other orientation leaves
			// the count unchanged.
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(5);
			} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(3);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		// Activity tracking is reported only while the analytics preference is on, which it is by
		// default.
		if (AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {

		super.onStop();

		if (AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
