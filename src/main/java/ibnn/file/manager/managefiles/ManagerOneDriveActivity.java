/*
 * Lets the user browse a OneDrive account through the Live Connect SDK, and cut, copy, delete,
 * rename, create folders in and download files from it. Sign-in in loadRootFolder must finish
 * before anything else works, because it creates oneDriveClient, which every other remote call
 * uses. Each folder listing rebuilds fileItems, sorts it, and binds it to a FileAdapter in list or
 * grid form, chosen by the sort_type preference. Navigation keeps a stack of "id||name" entries
 * that drives the path bar and the back action. Selection, clipboard and delete overlays share
 * selectedItems and clipboardItems, and the clipboard_operation preference marks whether the
 * clipboard holds a cut (0), a copy (1) or nothing (-1).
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
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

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

import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ManagerOneDriveActivity extends Activity {
	/**
	 * Rebuilt over fileItems by showListLayout and showGridLayout after every load; the selection
	 * handlers call notifyDataSetChanged on whichever adapter is current.
	 */
	private FileAdapter adapter;
	private ListView listView;
	private GridView gridView;
	// Counts download progress callbacks; the bar is refreshed every 50th one.
	private int progressTick;
	/**
	 * Shared by the paste, delete, rename, new-folder and download flows; each one overwrites this
	 * reference, so a later dismiss acts on the most recently created dialog.
	 */
	private Dialog progressDialog;
	private ProgressBar loadingBar;
	private ProgressBar downloadProgressBar;
	private Animation fadeInAnimation;
	private RelativeLayout deleteMenuView;
	private RelativeLayout clipboardMenuView;
	private TextView selectedCountText;
	private boolean allSelected;
	private RelativeLayout selectMenuView;
	/**
	 * When true, a finished download is not opened.
	 */
	private boolean isStopped;
	/**
	 * While true, taps on rows toggle selection instead of opening items, and path bar taps are
	 * ignored; showSelectMenu sets it and OnClickSelectDone or setClipboardOperation clear it.
	 */
	private boolean selectionMode;
	/**
	 * Pattern for android.text.format.DateFormat, read from the list_date_preference setting; in
	 * the default pattern "hh" is a 12-hour field, so a 14:05 creation time shows as 02:05.
	 */
	private String dateFormat;
	private Drawable apkIcon;
	private Drawable imageIcon;
	private Drawable textIcon;
	private Drawable zipIcon;
	private Drawable pdfIcon;
	private Drawable videoIcon;
	private Drawable audioIcon;
	private Drawable folderIcon;
	private Drawable defaultIcon;
	/**
	 * Scratch slot for the icon chosen by getIconForName just before each addItem or addItemTo
	 * call; the value is captured as an argument at call time, so later overwrites do not change
	 * rows already queued.
	 */
	private Drawable currentIcon;
	private Drawable excelIcon;
	private Drawable wordIcon;
	private Drawable epubIcon;
	private Drawable xmlIcon;
	private Drawable htmlIcon;
	private Drawable archiveIcon;
	/**
	 * Holds references to the same FileItem objects that are in fileItems; contains and remove
	 * compare by identity, because FileItem does not override equals.
	 */
	private ArrayList<FileItem> selectedItems;
	/**
	 * setClipboardOperation appends the selection here with addAll; PasteTask reads it and
	 * OnClickClipboardClaer empties it.
	 */
	private ArrayList<FileItem> clipboardItems;
	// Each entry is "folderId||folderName".
	private ArrayList<String> folderPathStack;
	/**
	 * Scroll state saved when entering a folder; showListLayout restores it only while
	 * restoreListState is true, which goUp sets.
	 */
	private Parcelable listState;
	/**
	 * Null stands for the root: loadFolder and PasteTask substitute rootFolderId, and createFolder
	 * substitutes a literal path instead.
	 */
	private String currentFolderId;
	private ArrayList<FileItem> fileItems;
	private RelativeLayout menuView;
	/**
	 * Set from a single-item selection in showRenameDialog and read by renameSelected and its
	 * callback.
	 */
	private FileItem renameItem;
	private LiveConnectClient oneDriveClient;
	private String accessToken;
	/**
	 * Read from the onedrive_root_folder_id preference after sign-in; a folder listing starts only
	 * when it is present.
	 */
	private String rootFolderId;
	private boolean restoreListState;

	/**
	 * One row of a folder listing, holding text that is already formatted for display plus the
	 * remote id used for every operation on the item.
	 */
	protected class FileItem {
		protected String name;
		protected String sizeText;
		protected String dateText;
		protected Drawable icon;
		// 0 for folders and albums, 1 for files
		protected int folderFlag;
		protected String itemId;
		/**
		 * Every call to addItem passes null here, and addItemTo leaves it unset.
		 */
		protected String extra;
	}

	/**
	 * Orders rows case-insensitively by name; the catch turns an ArrayIndexOutOfBoundsException
	 * into "equal". A null name raises some other exception, which sortItems catches, and it then
	 * returns the list as it stands.
	 */
	private static Comparator<FileItem> NAME_COMPARATOR = new Comparator<FileItem>() {

		@Override
		public int compare(FileItem object1, FileItem object2) {
			return compareNames(object1, object2);
		}

		public int compareNames(FileItem object1, FileItem object2) {
			int i;
			try {
				i = object1.name.compareToIgnoreCase(object2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
				i = 0;
			}
			return i;
		}
	};

	/**
	 * Cached as the tag of each row view. The icon view's tag carries the FileItem, and isFolder
	 * and itemId are copied in, so click handlers can act using only the tapped view. The name
	 * text is reused as the folder name in the path stack and as the local file name for
	 * downloads.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		int isFolder;
		TextView description;
		TextView description2;
		String itemId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
		fileItems = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		clipboardItems = new ArrayList<FileItem>();
		folderPathStack = new ArrayList<String>();
		dateFormat = AppHelper.getStringPreference(this,
				"list_date_preference", "yyyy-MM-dd hh:mm");
		folderIcon = getResources().getDrawable(R.drawable.folder);
		apkIcon = getResources().getDrawable(R.drawable.default_app_icon);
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
		defaultIcon = getResources().getDrawable(R.drawable.file);
		currentIcon = defaultIcon;

		try {
			int sortType = AppHelper.getIntPreference(this, "sort_type", 0);
			// Sort type 0 means list layout, so only the grid button stays visible as the control
			// that switches away from it; any other value shows the list button instead.
			if (sortType == 0) {
				ImageButton listButton = (ImageButton) findViewById(R.id.imageButton1);
				listButton.setVisibility(View.INVISIBLE);
				ImageButton gridButton = (ImageButton) findViewById(R.id.imageButton2);
				gridButton.setVisibility(View.VISIBLE);
			} else {
				ImageButton listButton = (ImageButton) findViewById(R.id.imageButton1);
				listButton.setVisibility(View.VISIBLE);
				ImageButton gridButton = (ImageButton) findViewById(R.id.imageButton2);
				gridButton.setVisibility(View.INVISIBLE);
			}
			((ImageView) findViewById(R.id.titleicon_ind))
					.setBackgroundResource(R.drawable.onedrive_ind);
		} catch (Exception e) {
		}

		// Called last because the sign-in callback ends in loadFolder, which needs the lists,
		// icons and views set up above.
		loadRootFolder();

	}

	/**
	 * Clears the cache and finishes with a slide-out; goUp takes the same exit when the path stack
	 * is empty.
	 */
	public void goBack(View v) {
		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View v) {
		goUp();
	}

	/**
	 * Shows the loading bar, then starts sign-in with the scopes in AppState.oneDriveScopes. On
	 * CONNECTED it keeps the session's token, builds the client and lists the stored root folder;
	 * on an auth error or any other status it hides the bar and shows a toast. Without a network
	 * the sign-in step is skipped entirely.
	 */
	private void loadRootFolder() {
		loadingBar = (ProgressBar) findViewById(R.id.barloading);
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		try {
			if (AppHelper.isNetworkAvailable(this)) {

				LiveAuthClient oauthClient = new LiveAuthClient(
						this, "YOUR_ONEDRIVE_CLIENT_ID");
				oauthClient.initialize(Arrays.asList(AppState.oneDriveScopes),
						new LiveAuthListener() {
							@Override
							public void onAuthError(LiveAuthException exception, Object userState) {
								Toast.makeText(ManagerOneDriveActivity.this,
										exception.getMessage(),
										Toast.LENGTH_LONG).show();
								try {
									if (loadingBar != null) {
										loadingBar
												.setVisibility(View.GONE);
									}
								} catch (Exception e) {
								}
							}

							@Override
							public void onAuthComplete(LiveStatus status,
									LiveConnectSession session, Object userState) {
								if (status == LiveStatus.CONNECTED) {
									accessToken = session.getAccessToken();
									oneDriveClient = new LiveConnectClient(
											session);

									// The root id comes from a preference and not from this
									// session; when the preference is absent the client exists but
									// no listing is requested.
									rootFolderId = AppHelper
											.getStringPreference(
													ManagerOneDriveActivity.this,
													"onedrive_root_folder_id",
													null);
									if (oneDriveClient != null
											&& rootFolderId != null) {
										loadFolder(rootFolderId);
									}

								} else {
									try {
										if (loadingBar != null) {
											loadingBar
													.setVisibility(View.GONE);
										}
									} catch (Exception e) {
									}
									Toast.makeText(
											ManagerOneDriveActivity.this,
											"Not Connected", Toast.LENGTH_LONG)
											.show();
								}
							}

						});

			}
		} catch (Exception e) {
			// Exceptions thrown while starting sign-in are only reported to crash reporting; the
			// user sees no message.
			FirebaseCrash.report(e);
		}

	}

	/**
	 * Lists a remote folder asynchronously: it empties the current rows, hides both views, and
	 * requests itemId + "/files", so the id "abc" becomes the path "abc/files". Each entry of the
	 * returned data array becomes a FileItem; folders and albums get flag 0 and the folder icon,
	 * and everything else gets flag 1 and an icon chosen by suffix. The completion step sorts the
	 * rows, binds them to the view, and rebuilds the path bar.
	 */
	private void loadFolder(String itemId) {

		if (itemId == null) {
			itemId = rootFolderId;
		}

		try {
			if (!isFinishing()) {
				try {

					loadingBar.setVisibility(View.VISIBLE);
					fadeInAnimation = AnimationUtils.loadAnimation(this,
							R.anim.fade_in_2);

					// Both the shared row list and the adapter's contents are emptied, so a screen
					// that is still visible shows nothing stale while the request is in flight.
					if (fileItems != null && !fileItems.isEmpty()) {
						fileItems.clear();
					}
					if (adapter != null && !adapter.isEmpty()) {
						adapter.clear();
					}

				} catch (Exception e) {
				}
				listView = (ListView) findViewById(R.id.folder_file_lock_list);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
				if (gridView != null) {
					gridView.setVisibility(View.INVISIBLE);
				}

			}
		} catch (Exception e) {

		}
		// Read before the request is sent, so the layout chosen when the response arrives follows
		// the preference as it was at load time.
		final int sortType = AppHelper.getIntPreference(this, "sort_type", 0);
		oneDriveClient.getAsync(itemId + "/files",
				new LiveOperationListener() {
					@Override
					public void onComplete(LiveOperation result) {
						try {
							JSONArray data = result.getResult()
									.getJSONArray("data");
							for (int x = 0; x < data.length(); x++) {
								JSONObject item = (JSONObject) data
										.get(x);
								String name = item.optString("name");
								// The Z field takes a numeric offset such as +0000. A created_time
								// that fails to parse throws, the catch below ends the loop, and
								// only the rows added so far get displayed.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
								Date date = sdf.parse(item
										.optString("created_time"));
								if (item.optString("type").contentEquals(
										"folder")
										|| item.optString("type")
												.contentEquals("album")) {
									// Long.valueOf on a missing size (optString gives "") throws
									// NumberFormatException, which also stops the loop. addItem
									// appends through runOnUiThread, which runs at once on the UI
									// thread and is queued from any other thread.
									addItem(
											name,
											AppHelper
													.formatSizeWithPattern(
															Long.valueOf(item
																	.optString("size")),
															"#,##0.#"),
											(String) DateFormat.format(
													dateFormat, date.getTime()),
											folderIcon, 0,
											item.optString("id"), null);
								} else {
									currentIcon = getIconForName(name);

									addItem(
											name,
											AppHelper
													.formatSizeWithPattern(
															Long.valueOf(item
																	.optString("size")),
															"#,##0.#"),
											(String) DateFormat.format(
													dateFormat, date.getTime()),
											currentIcon, 1,
											item.optString("id"), null);
								}
							}
						} catch (Exception e) {
						} finally {
							// Runs in finally so that the view is still rebuilt and the loading
							// bar hidden after a partial parse failure.
							if (!isFinishing()) {
								try {
									fileItems = sortItems(fileItems);
									if (sortType == 0) {
										showListLayout();
									} else {
										showGridLayout();
									}
									refreshPathBar();
								} catch (Exception e) {

								}

								try {
									if (loadingBar != null) {
										loadingBar.setVisibility(View.GONE);
									}
								} catch (Exception e) {
								}
							}
						}

					}

					// On a request failure the previous rows are already cleared and the views
					// stay hidden; only a toast and the hidden loading bar show that the request
					// failed.
					@Override
					public void onError(LiveOperationException e,
							LiveOperation result) {
						Toast.makeText(
								ManagerOneDriveActivity.this,
								"Error reading folder: " + e.getMessage(),
								Toast.LENGTH_LONG).show();
						try {
							if (loadingBar != null) {
								loadingBar.setVisibility(View.GONE);
							}
						} catch (Exception e2) {
						}
					}
				});
	}

	/**
	 * Chooses an icon by case-sensitive suffix, and the first matching branch wins: "notes.tar.gz"
	 * matches ".gz" and gets the archive icon, while "PHOTO.JPG" matches nothing and gets the
	 * default icon. A null name throws inside the try, and the method then returns null.
	 */
	private Drawable getIconForName(String name) {
		Drawable icon = null;
		try {
			if (name.endsWith(".txt")) {
				icon = textIcon;
			} else if (name.endsWith(".jpg") || name.endsWith(".png")) {
				icon = imageIcon;
			} else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
				icon = audioIcon;
			} else if (name.endsWith(".avi") || name.endsWith(".mp4")
					|| name.endsWith(".3gp")) {
				icon = videoIcon;
			} else if (name.endsWith(".apk")) {
				icon = apkIcon;
			} else if (name.endsWith(".xlsx") || name.endsWith(".xls")) {
				icon = excelIcon;
			} else if (name.endsWith(".doc") || name.endsWith(".docx")) {
				icon = wordIcon;
			} else if (name.endsWith(".epub")) {
				icon = epubIcon;
			} else if (name.endsWith(".xml")) {
				icon = xmlIcon;
			} else if (name.endsWith(".html")) {
				icon = htmlIcon;
			} else if (name.endsWith(".gz") || name.endsWith(".tar")
					|| name.endsWith(".rar") || name.endsWith(".bz2")
					|| name.endsWith(".7z") || name.endsWith(".tgz")) {
				icon = archiveIcon;
			} else if (name.endsWith(".zip")) {
				icon = zipIcon;
			} else if (name.endsWith(".pdf")) {
				icon = pdfIcon;
			} else {
				icon = defaultIcon;
			}

		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * Opens a folder (isFolder 0) by saving the current scroll state, pushing "id||name" onto the
	 * path stack and loading it; any other item is downloaded and opened. The restoreListState
	 * flag is cleared after loadFolder is called, which still works because the listing is
	 * asynchronous and the flag is read only when the response is shown, so a new folder starts at
	 * the top.
	 */
	private void openItem(ViewHolder holder) {
		try {
			if (holder != null) {
				if (holder.isFolder == 0) {
					// The state is taken from the list view even in grid mode; only showListLayout
					// ever restores it.
					listState = listView.onSaveInstanceState();
					fileItems.clear();
					currentFolderId = holder.itemId;
					folderPathStack.add(holder.itemId + "||"
							+ holder.name.getText().toString());
					loadFolder(currentFolderId);

					restoreListState = false;

				} else {
					downloadAndOpen(holder);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Builds a fresh adapter over fileItems and wires the list's tap and long-press handlers. The
	 * three colors are resolved once per call and captured by the handlers. A tap toggles an
	 * item's selection while selection mode is on, and otherwise opens it.
	 */
	private void showListLayout() {
		try {

			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int descriptionColor = getResources().getColor(
					R.color.f_color_14);
			adapter = new FileAdapter(this, R.layout.folder_file_row_list,
					fileItems);
			if (listView != null && adapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				if (listState != null && restoreListState) {
					listView.onRestoreInstanceState(listState);
				}
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {
						// Item clicks already arrive on the UI thread, so runOnUiThread runs this
						// at once instead of posting it.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ViewHolder holder = (ViewHolder) view.getTag();
								if (selectionMode) {
									// The FileItem comes from the icon view's tag, which getView
									// sets on every bind, so a recycled row always points at the
									// item it currently shows.
									FileItem item = (FileItem) holder.icon.getTag();
									if (selectedItems.contains(item)) {
										holder.name.setTextColor(normalColor);
										holder.description
												.setTextColor(descriptionColor);
										holder.description2
												.setTextColor(descriptionColor);
										selectedItems.remove(item);
									} else {
										holder.name.setTextColor(selectedColor);
										holder.description
												.setTextColor(selectedColor);
										holder.description2
												.setTextColor(selectedColor);
										selectedItems.add(item);
									}
									selectedCountText.setText(selectedItems
											.size()
											+ " "
											+ getString(R.string.selected));
								} else {
									openItem(holder);
								}
							}
						});
					}
				});

				listView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!selectionMode) {
							// showSelectMenu clears selectedItems, so a long press outside
							// selection mode starts a fresh selection that contains only the
							// pressed row.
							showSelectMenu(null);
						}
						ViewHolder holder = (ViewHolder) view.getTag();
						if (holder != null) {
							FileItem item = (FileItem) holder.icon.getTag();
							if (!selectedItems.contains(item)) {
								selectedItems.add(item);
								holder.name.setTextColor(selectedColor);
								holder.description.setTextColor(selectedColor);
								holder.description2.setTextColor(selectedColor);
								selectedCountText.setText(selectedItems.size()
										+ " " + getString(R.string.selected));
							}
						}
						// Returning true consumes the long press, so no ordinary click follows it.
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
		} catch (Exception e) {
		}

	}

	/**
	 * Grid counterpart of showListLayout. Only the name text is recolored, because grid rows have
	 * no description views. A long press here only enters selection mode; it does not select the
	 * pressed cell and it returns false.
	 */
	private void showGridLayout() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			adapter = new FileAdapter(this, R.layout.folder_file_row_grid,
					fileItems);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (selectionMode) {
						FileItem item = (FileItem) holder.icon.getTag();
						if (selectedItems.contains(item)) {
							holder.name.setTextColor(normalColor);
							selectedItems.remove(item);
						} else {
							holder.name.setTextColor(selectedColor);
							selectedItems.add(item);
						}
						selectedCountText.setText(selectedItems.size() + " "
								+ getString(R.string.selected));
					} else {
						openItem(holder);
					}
				}
			});

			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {

					if (!selectionMode) {
						showSelectMenu(null);

					}

					return false;
				}

			});

			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeInAnimation);
		} catch (Exception e) {
		}
	}

	// Sorts by name, folders first.
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> list) {
		// Sorts by name first, then splits the rows into folders and files in that order, which
		// keeps the name order inside each group; for example folder "zeta", file "Alpha.txt" and
		// folder "beta" end up as beta, zeta, Alpha.txt. The same list instance is emptied,
		// refilled and returned.
		try {
			Collections.sort(list, NAME_COMPARATOR);
			ArrayList<FileItem> dirs = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			for (FileItem item : list) {
				if (item.folderFlag == 0) {
					dirs.add(item);
				} else {
					files.add(item);
				}
			}
			list.clear();
			for (FileItem dir : dirs) {
				list.add(dir);
			}
			for (FileItem file : files) {
				list.add(file);
			}
			dirs.clear();
			files.clear();
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Builds the row on the UI thread, so fileItems is only changed there even when a network
	 * callback calls this from another thread.
	 */
	private void addItem(final String name, final String sizeText,
			final String dateText, final Drawable icon, final int folderFlag,
			final String itemId, final String extra) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final FileItem item = new FileItem();
				item.name = name;
				item.sizeText = sizeText;
				item.dateText = dateText;
				item.icon = icon;
				item.folderFlag = folderFlag;
				item.itemId = itemId;
				item.extra = extra;
				fileItems.add(item);
			}
		});
	}

	/**
	 * Same as addItem but appends to the given list and leaves extra unset. The prepare tasks call
	 * it from their background thread; the posted additions are queued on the main thread before
	 * the task's result is delivered, so they run before onPostExecute sorts the list.
	 */
	private void addItemTo(final String name, final String sizeText,
			final String dateText, final Drawable icon, final int folderFlag,
			final String itemId, final ArrayList<FileItem> target) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final FileItem item = new FileItem();
				item.name = name;
				item.sizeText = sizeText;
				item.dateText = dateText;
				item.icon = icon;
				item.folderFlag = folderFlag;
				item.itemId = itemId;
				target.add(item);
			}
		});
	}

	/**
	 * Shows a full-screen overlay listing the selected items so the user can confirm a delete.
	 * publishProgress inflates the overlay with a spinner, the background step copies the
	 * selection with freshly chosen icons, and the completion step sorts and shows that copy with
	 * the confirmation text. The items, adapter, listView and fadeInAnimation fields shadow the
	 * activity's fields of the same names, so in this task they refer to the overlay's own list.
	 */
	class PrepareDeleteMenuTask extends AsyncTask<String, Void, Void> {
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(
				ManagerOneDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			return prepare(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPrepareDone(result);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showProgress(values);
		}

		/**
		 * onPostExecute already runs on the UI thread, so the runnable executes immediately; the
		 * isFinishing check keeps it from touching views of a closing activity.
		 */
		protected void onPrepareDone(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);
							try {
								adapter = new FileAdapter(
										ManagerOneDriveActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);

								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

							((TextView) deleteMenuView
									.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));
							AppHelper
									.applyFont(
											(TextView) deleteMenuView
													.findViewById(R.id.textView1),
											ManagerOneDriveActivity.this);
							AppHelper.applyFont(
									(Button) deleteMenuView
											.findViewById(R.id.button1),
									ManagerOneDriveActivity.this);
							AppHelper.applyFont(
									(Button) deleteMenuView
											.findViewById(R.id.button2),
									ManagerOneDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected Void prepare(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Published before the copy loop so the overlay and its spinner appear while the
				// rows are being built.
				publishProgress();
				items = new ArrayList<FileItem>();
				if (selectedItems != null) {
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							addItemTo(item.name, item.sizeText, item.dateText,
									folderIcon, 0, item.itemId, items);
						} else {
							currentIcon = getIconForName(item.name);

							addItemTo(item.name, item.sizeText, item.dateText,
									currentIcon, 1, item.itemId, items);
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Inflates the delete overlay and assigns deleteMenuView, which onBackPressed and
		 * OnClickHideDeleteMenu check. The top padding equals the title bar's height, so the
		 * overlay starts just below the bar.
		 */
		protected void showProgress(Void... values) {
			try {
				FrameLayout content = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				deleteMenuView = (RelativeLayout) View.inflate(
						ManagerOneDriveActivity.this, R.layout.menu_4, null);
				listView = (ListView) deleteMenuView
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) deleteMenuView
						.findViewById(R.id.progress_loader);
				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				deleteMenuView.setPadding(0, titleBar.getHeight(), 0, 0);

				content.addView(deleteMenuView, lp);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(
						ManagerOneDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Clipboard counterpart of PrepareDeleteMenuTask: it shows clipboardItems in an overlay whose
	 * title reads cut when clipboard_operation is 0 and copy when it is 1, and it hides the second
	 * text line. The same field shadowing applies.
	 */
	class PreparePasteMenuTask extends AsyncTask<String, Void, Void> {
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(
				ManagerOneDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			return prepare(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPrepareDone(result);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showProgress(values);
		}

		protected void onPrepareDone(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);
							try {
								adapter = new FileAdapter(
										ManagerOneDriveActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);

								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							int clipboardOperation = AppHelper
									.getIntPreference(
											ManagerOneDriveActivity.this,
											"clipboard_operation", -1);
							if (clipboardOperation != -1) {
								if (clipboardOperation == 0) {
									((TextView) clipboardMenuView
											.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)
											+ ": " + getString(R.string.cut));
								}
								if (clipboardOperation == 1) {
									((TextView) clipboardMenuView
											.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)
											+ ": " + getString(R.string.copy));
								}
							}

							((TextView) clipboardMenuView
									.findViewById(R.id.textView2))
									.setVisibility(View.GONE);
							AppHelper
									.applyFont(
											(TextView) clipboardMenuView
													.findViewById(R.id.textView1),
											ManagerOneDriveActivity.this);
							AppHelper
									.applyFont(
											(TextView) clipboardMenuView
													.findViewById(R.id.textView2),
											ManagerOneDriveActivity.this);
							AppHelper.applyFont(
									(Button) clipboardMenuView
											.findViewById(R.id.button1),
									ManagerOneDriveActivity.this);
							AppHelper.applyFont(
									(Button) clipboardMenuView
											.findViewById(R.id.button2),
									ManagerOneDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected Void prepare(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items = new ArrayList<FileItem>();
				items = new ArrayList<FileItem>();
				if (clipboardItems != null && clipboardItems.size() > 0) {

					for (FileItem item : clipboardItems) {
						if (item.folderFlag == 0) {
							addItemTo(item.name, item.sizeText, item.dateText,
									folderIcon, 0, item.itemId, items);
						} else {
							currentIcon = getIconForName(item.name);

							addItemTo(item.name, item.sizeText, item.dateText,
									currentIcon, 1, item.itemId, items);
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showProgress(Void... values) {
			try {
				FrameLayout content = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				// Assigning clipboardMenuView here is what makes OnClickPaste refuse to open a
				// second overlay and lets onBackPressed close this one.
				clipboardMenuView = (RelativeLayout) View.inflate(
						ManagerOneDriveActivity.this, R.layout.menu_3, null);
				listView = (ListView) clipboardMenuView
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) clipboardMenuView
						.findViewById(R.id.progress_loader);
				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				clipboardMenuView.setPadding(0, titleBar.getHeight(), 0, 0);
				content.addView(clipboardMenuView, lp);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(
						ManagerOneDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Moves one level up: with an empty stack it leaves the activity; with one entry it returns to
	 * the root; otherwise it takes the id of the second-to-last entry and pops the last. For
	 * example, the stack ["A||Docs", "B||Work"] becomes ["A||Docs"] with currentFolderId "A". Any
	 * exception finishes the activity.
	 */
	private void goUp() {
		try {
			if (folderPathStack.size() == 0) {
				AppHelper.clearCacheAsync(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			} else {
				if (folderPathStack.size() > 1) {
					String[] parts = folderPathStack
							.get(folderPathStack.size() - 2).split("\\|\\|");
					currentFolderId = parts[0];
					folderPathStack.remove(folderPathStack.size() - 1);
				} else {
					folderPathStack.clear();
					currentFolderId = null;
				}
				// Set before loading so the scroll position saved when this folder was entered is
				// restored once its listing is shown.
				restoreListState = true;
				if (!isFinishing()) {
					loadFolder(currentFolderId);
				}
			}
		} catch (Exception e) {
			finish();
		}

	}

	/**
	 * Rebuilds the breadcrumb row: first a root element that empties the stack, then one element
	 * per stack entry, with the folder name as its text and the folder id as its tag. It finishes
	 * by scrolling to the deepest element.
	 */
	private void refreshPathBar() {
		try {
			LinearLayout pathView = (LinearLayout) findViewById(R.id.path);
			if (pathView != null) {
				pathView.removeAllViews();
				LinearLayout element;
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				element = (LinearLayout) inflater.inflate(R.layout.path_elements,
						(ViewGroup) pathView.getParent(), false);
				TextView elementText = (TextView) element.findViewById(R.id.path_text);
				elementText.setBackgroundResource(R.drawable.background_v11);
				elementText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!selectionMode) {
							folderPathStack.clear();
							currentFolderId = null;
							loadFolder(currentFolderId);
						}
					}
				});
				pathView.addView(element);
				if (folderPathStack.size() > 0) {
					for (String folderDetails : folderPathStack) {
						// The separator is escaped because split takes a regular expression, in
						// which an unescaped "|" means alternation.
						String[] parts = folderDetails.split("\\|\\|");
						element = (LinearLayout) inflater.inflate(
								R.layout.path_elements, (ViewGroup) pathView

								.getParent(), false);
						elementText = (TextView) element.findViewById(R.id.path_text);
						AppHelper.applyFont(elementText, this);
						elementText.setText(parts[1]);
						elementText.setTag(parts[0]);
						elementText.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									if (!selectionMode) {
										currentFolderId = (String) v.getTag();
										// Keep the path up to and including the tapped folder.
										ArrayList<String> newPathStack = new ArrayList<String>();
										// Copies entries up to and including the one whose id
										// matches the tapped tag; tapping B in the stack [A, B, C]
										// leaves [A, B].
										for (int k = 0; k < folderPathStack
												.size(); k++) {
											newPathStack.add(folderPathStack.get(k));
											String[] parts = folderPathStack.get(k)
													.split("\\|\\|");
											if (parts[0]
													.contentEquals(currentFolderId)) {
												break;
											}
										}
										folderPathStack = newPathStack;
										loadFolder(currentFolderId);

									}
								} catch (Exception e) {
								}
							}
						});
						pathView.addView(element);
					}
				}
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * The scroll is posted to the view's own queue, so it runs after the breadcrumb elements just
	 * added have been laid out; the extra thread does nothing but post.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView myScrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (myScrollView != null) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					myScrollView.post(new Runnable() {
						public void run() {
							myScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

						}
					});
				}
			});
			thread.start();
		}
	}

	/**
	 * Dispatches a downloaded file by case-sensitive suffix to the installer, the text viewer, the
	 * image viewer, the audio player, the video player or the zip viewer. Any other suffix shows a
	 * dialog where the user picks text, image, audio, video or general handling. A null path does
	 * nothing.
	 */
	private void openFile(final String path) {
		try {

			if (path != null) {
				if (path.endsWith(".apk")) {
					AppHelper.installApk(this, path);
				} else if (path.endsWith(".txt")) {
					AppHelper.openTextFile(this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					// The image viewer reads its input from the static AppState fields rather than
					// from the intent, so these must be set before startActivity.
					AppState.storageType = 2;
					AppState.currentPath = path;
					Intent i = new Intent(this, ImageDetailActivity.class);
					i.putExtra("hideMenu", true);
					startActivity(i);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")
						|| path.endsWith(".wma")) {
					try {
						// Deletes any audio_list file saved in the private store directory before
						// AudioPlayService.audioFileLocation receives this single path.
						File audioList = new File(getDir("store", Context.MODE_PRIVATE),
								"audio_list");
						audioList.delete();
					} catch (Exception e) {
					}
					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4")
						|| path.endsWith(".3gp")) {
					AppState.currentVideoPath = path;
					startActivity(new Intent(this, VideoPlayerActivity.class));
				} else if (path.endsWith(".zip")) {
					AppHelper.openZipFile(this, path);
				} else {
					final Dialog dialog = AppHelper.createDialog(this,
							R.layout.custom_dialog_9, true);
					try {
						((TextView) dialog.findViewById(R.id.app_name))
								.setSelected(true);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.text), this);
						AppHelper
								.applyFont(
										(TextView) dialog.findViewById(R.id.image),
										this);
						AppHelper
								.applyFont(
										(TextView) dialog.findViewById(R.id.audio),
										this);
						AppHelper
								.applyFont(
										(TextView) dialog.findViewById(R.id.video),
										this);
						AppHelper
								.applyFont(
										(TextView) dialog
												.findViewById(R.id.general),
										this);

						AppHelper
								.applyFont(
										(TextView) dialog
												.findViewById(R.id.app_name),
										this);

						((TextView) dialog.findViewById(R.id.text))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										AppHelper.openTextFile(
												ManagerOneDriveActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.image))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										AppHelper.openImageFile(
												ManagerOneDriveActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.audio))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										AppHelper.openAudioFile(
												ManagerOneDriveActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.video))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										AppHelper.openVideoFile(
												ManagerOneDriveActivity.this,
												path);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.general))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										AppHelper.openAnyFile(
												ManagerOneDriveActivity.this,
												path);
										dialog.dismiss();
									}
								});
						dialog.show();
					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}

	}

	/**
	 * Back closes the innermost layer first: selection mode, then the clipboard overlay, then the
	 * delete overlay, and only then a folder level via goUp.
	 */
	@Override
	public void onBackPressed() {
		if (selectionMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenuView != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenuView != null) {
			OnClickHideDeleteMenu(null);
		} else {
			goUp();
		}
	}

	/**
	 * Handles the item popup's entries and closes the popup after any of them. The four copy-to
	 * entries are identical apart from the copy_to extra: each writes the selection to the
	 * files_to_copy list in the form "id||folder||name" or "id||file||name" (a folder "Docs" with
	 * id f1 becomes "f1||folder||Docs") and opens PickFolder with copy_from 2.
	 */
	public void OnClickPrefs(View view) {
		try {
			switch (view.getId()) {
			case R.id.menu_delete:
				new PrepareDeleteMenuTask().execute();

				break;
			case R.id.menu_rename:
				showRenameDialog();
				break;
			case R.id.menu_cut:
				setClipboardOperation(0);
				break;
			case R.id.menu_copy:
				setClipboardOperation(1);
				break;
			case R.id.menu_copy_1:
				try {
					ArrayList<String> copyList = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							copyList.add(item.itemId + "||folder||" + item.name);
						} else {
							copyList.add(item.itemId + "||file||" + item.name);
						}
					}
					AppHelper.saveStringList(copyList, this, "files_to_copy");
					Intent i = new Intent(this, PickFolder.class);
					i.putExtra("copy_from", 2);
					i.putExtra("copy_to", 0);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) {

				}
				break;
			case R.id.menu_copy_2:
				try {
					ArrayList<String> copyList = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							copyList.add(item.itemId + "||folder||" + item.name);
						} else {
							copyList.add(item.itemId + "||file||" + item.name);
						}
					}
					AppHelper.saveStringList(copyList, this, "files_to_copy");
					Intent i = new Intent(this, PickFolder.class);
					i.putExtra("copy_from", 2);
					i.putExtra("copy_to", 1);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) {

				}
				break;
			case R.id.menu_copy_3:
				try {
					ArrayList<String> copyList = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							copyList.add(item.itemId + "||folder||" + item.name);
						} else {
							copyList.add(item.itemId + "||file||" + item.name);
						}
					}
					AppHelper.saveStringList(copyList, this, "files_to_copy");
					Intent i = new Intent(this, PickFolder.class);
					i.putExtra("copy_from", 2);
					i.putExtra("copy_to", 3);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) {

				}
				break;
			case R.id.menu_copy_4:
				try {
					ArrayList<String> copyList = new ArrayList<String>();
					for (FileItem item : selectedItems) {
						if (item.folderFlag == 0) {
							copyList.add(item.itemId + "||folder||" + item.name);
						} else {
							copyList.add(item.itemId + "||file||" + item.name);
						}
					}
					AppHelper.saveStringList(copyList, this, "files_to_copy");
					Intent i = new Intent(this, PickFolder.class);
					i.putExtra("copy_from", 2);
					i.putExtra("copy_to", 4);
					startActivity(i);
					OnClickSelectDone(null);
				} catch (Exception e) {

				}
				break;
			}
			OnClickHideMenu(null);
		} catch (Exception e) {

		}
	}

	// operation: 0 = cut, 1 = copy
	private void setClipboardOperation(final int operation) {
		try {
			if (selectedItems != null && selectedItems.size() > 0) {
				ImageButton pasteButton = (ImageButton) findViewById(R.id.imageButton3);
				pasteButton.setVisibility(View.VISIBLE);
				ImageButton clipboardButton = (ImageButton) findViewById(R.id.imageButton4);
				clipboardButton.setVisibility(View.INVISIBLE);
				AppHelper.setIntPreference(this, "clipboard_operation",
						operation);
				if (selectMenuView != null) {
					selectMenuView.setVisibility(View.INVISIBLE);
					Animation fadeout = AnimationUtils.loadAnimation(this,
							R.anim.fade_out_2);
					selectMenuView.startAnimation(fadeout);
					((ViewManager) selectMenuView.getParent())
							.removeView(selectMenuView);
					selectMenuView = null;
				}
				selectionMode = false;
				allSelected = false;
				adapter.notifyDataSetChanged();
				// Must run before OnClickSelectDone, which clears selectedItems; with the order
				// reversed the clipboard would receive nothing.
				clipboardItems.addAll(selectedItems);
				OnClickHideMenu(null);
				OnClickSelectDone(null);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Opens the paste overlay only when an operation is recorded, the clipboard is non-empty, and
	 * no clipboard overlay is already open.
	 */
	public void OnClickPaste(View v) {
		try {
			if (AppHelper
					.getIntPreference(this, "clipboard_operation", -1) != -1) {
				if (clipboardItems != null && clipboardItems.size() > 0) {
					if (clipboardMenuView == null) {
						new PreparePasteMenuTask().execute();
					}
				}
			}
		} catch (Exception e) {

		}
	}

	public void OnClickSortList(View v) {
		try {
			// The preference is written before showListLayout because FileAdapter reads sort_type
			// in its constructor to pick the row layout.
			AppHelper.setIntPreference(this, "sort_type", 0);
			ImageButton listButton = (ImageButton) findViewById(R.id.imageButton1);
			listButton.setVisibility(View.INVISIBLE);
			ImageButton gridButton = (ImageButton) findViewById(R.id.imageButton2);
			gridButton.setVisibility(View.VISIBLE);
			showListLayout();
		} catch (Exception e) {
		}
	}

	public void OnClickSortGrid(View v) {
		try {
			// Same as for the list toggle: the new value must be stored before the adapter is
			// built, or grid cells would be bound with list rows.
			AppHelper.setIntPreference(this, "sort_type", 1);
			ImageButton listButton = (ImageButton) findViewById(R.id.imageButton1);
			listButton.setVisibility(View.VISIBLE);
			ImageButton gridButton = (ImageButton) findViewById(R.id.imageButton2);
			gridButton.setVisibility(View.INVISIBLE);
			showGridLayout();
		} catch (Exception e) {
		}
	}

	/**
	 * Each call flips between selecting all of fileItems and selecting nothing; the adapter
	 * refresh repaints row colors from selectedItems.
	 */
	public void OnClickSelectAll(View v) {
		try {
			allSelected = !allSelected;
			selectedItems.clear();
			if (allSelected) {
				for (FileItem item : fileItems) {
					selectedItems.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			selectedCountText.setText(selectedItems.size() + " "
					+ getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the item popup over the content only when something is selected. Its top padding uses
	 * the selection bar's height, so the bar must be showing. The rename entry is hidden, and its
	 * divider line is hidden only when more than one item is selected.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if (selectedItems != null && selectedItems.size() > 0) {
				FrameLayout content = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				menuView = (RelativeLayout) View.inflate(
						ManagerOneDriveActivity.this, R.layout.menu_6, null);

				AppHelper.applyFont(
						(TextView) menuView.findViewById(R.id.menu_cut), this);
				AppHelper.applyFont(
						(TextView) menuView.findViewById(R.id.menu_copy), this);

				TextView menuSdCard = (TextView) menuView
						.findViewById(R.id.menu_copy_1);
				menuSdCard.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.sd_card));
				TextView menuGoogleDrive = (TextView) menuView
						.findViewById(R.id.menu_copy_2);
				menuGoogleDrive.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.google_drive));
				TextView menuDropbox = (TextView) menuView
						.findViewById(R.id.menu_copy_3);
				menuDropbox.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.dropbox));
				TextView menuBox = (TextView) menuView
						.findViewById(R.id.menu_copy_4);
				menuBox.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.box));

				AppHelper.applyFont(menuSdCard, this);
				AppHelper.applyFont(menuGoogleDrive, this);
				AppHelper.applyFont(menuDropbox, this);
				AppHelper.applyFont(menuBox, this);

				AppHelper.applyFont(
						(TextView) menuView.findViewById(R.id.menu_delete),
						this);

				TextView menuRename = (TextView) menuView
						.findViewById(R.id.menu_rename);

				menuRename.setVisibility(View.GONE);

				if (selectedItems != null && selectedItems.size() > 1) {
					menuView.findViewById(R.id.line_menu_rename)
							.setVisibility(View.GONE);
					menuRename = (TextView) menuView.findViewById(R.id.menu_rename);
					menuRename.setVisibility(View.GONE);
				}
				menuView.setPadding(0, selectMenuView.getHeight(), 0, 0);
				content.addView(menuView, lp);

				Animation fadein = AnimationUtils.loadAnimation(this,
						R.anim.fade_in);
				menuView.startAnimation(fadein);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Removes the popup and nulls the reference, so a repeated call is harmless.
	 */
	public void OnClickHideMenu(View v) {
		try {
			if (menuView != null) {
				menuView.setVisibility(View.INVISIBLE);
				Animation fadeout = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				menuView.startAnimation(fadeout);

				((ViewManager) menuView.getParent()).removeView(menuView);
				menuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Nulling the reference after removal is what lets OnClickPaste open the overlay again and
	 * stops onBackPressed from treating it as open.
	 */
	public void OnClickHideClipboardMenu(View v) {
		try {
			if (clipboardMenuView != null) {
				clipboardMenuView.setVisibility(View.INVISIBLE);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.tr_from_left_to_right_1));

				((ViewManager) clipboardMenuView.getParent())
						.removeView(clipboardMenuView);
				clipboardMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the overlay before the task starts; the task reads clipboardItems directly, not the
	 * overlay's copy.
	 */
	public void OnClickClipboardPaste(View v) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}

	/**
	 * Runs the clipboard operation in the background. A cut moves each item into the current
	 * folder; a copy sends files through the client's copy call and rebuilds folders with
	 * copyFolderContents. Any exception sets failed, which chooses the result toast. Completion
	 * clears the clipboard and reloads the current folder.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return pasteItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPasteDone(result);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerOneDriveActivity.this, R.layout.please_wait,
						true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});

				progressDialog.show();
			} catch (Exception e11) {
			}

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showProgress(values);
		}

		protected void onPasteDone(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									ManagerOneDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							OnClickClipboardClaer(null);
							AppHelper.vibrate(100,
									ManagerOneDriveActivity.this);
							loadFolder(currentFolderId);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected Void pasteItems(String... params) {

			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Triggers showProgress on the UI thread, which shows the loading bar alongside
				// the please-wait dialog.
				publishProgress();
				int clipboardOperation = AppHelper.getIntPreference(
						ManagerOneDriveActivity.this, "clipboard_operation", -1);

				if (clipboardItems != null && clipboardItems.size() > 0) {
					// Cut: move every item into the current folder.
					if (clipboardOperation == 0) {
						String destinationFolderId = currentFolderId;
						if (destinationFolderId == null) {
							destinationFolderId = rootFolderId;
						}

						// A single try wraps the whole loop, so the first failed move stops the
						// remaining items, while the ones already moved stay moved.
						try {
							for (FileItem item : clipboardItems) {
								oneDriveClient.move(item.itemId,
										destinationFolderId);
							}
						} catch (Exception e) {
							failed = true;
						}
					}
					// Copy: files are copied directly, folders are recreated recursively.
					if (clipboardOperation == 1) {

						try {
							String destinationFolderId = currentFolderId;
							if (destinationFolderId == null) {
								destinationFolderId = rootFolderId;
							}
							for (FileItem item : clipboardItems) {
								if (item.folderFlag == 0) {
									copyFolderContents(item.itemId, item.name,
											destinationFolderId);
								} else {
									oneDriveClient.copy(item.itemId,
											destinationFolderId);
								}
							}
						} catch (Exception e) {
							failed = true;
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showProgress(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Copies a folder by creating a new folder named newName under parentFolderId and filling
		 * it entry by entry: files through the client's copy call, subfolders by recursing into
		 * the new folder. The recursion is as deep as the source tree; copying Docs, which holds
		 * a.txt and Img, creates Docs, copies a.txt into it, then creates Img inside the new Docs
		 * and copies its files. When the new folder's id is null, nothing is copied into it.
		 */
		private void copyFolderContents(String itemId, String newName,
				String parentFolderId) {
			try {
				// list before creating, so a copy into the folder itself is not copied again
				LiveOperation result = oneDriveClient.get(itemId + "/files");
				String newFolderId = createRemoteFolder(parentFolderId, newName);
				if (newFolderId != null) {

					try {
						JSONArray data = result.getResult().getJSONArray("data");
						for (int x = 0; x < data.length(); x++) {
							JSONObject item = (JSONObject) data.get(x);
							if (item.optString("type").contentEquals("folder")
									|| item.optString("type").contentEquals(
											"album")) {

								copyFolderContents(item.optString("id"),
										item.optString("name"), newFolderId);
							} else {
								oneDriveClient.copy(item.optString("id"),
										newFolderId);
							}
						}
					} catch (Exception e) {
						failed = true;
						FirebaseCrash.report(e);
					}

				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
		}

		/**
		 * Creates a folder by posting {"name": folderName} to the parent and returns the id from
		 * the response; on any exception it sets failed and returns null.
		 */
		private String createRemoteFolder(String parentFolderId,
				String folderName) {
			String folderID = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("name", folderName);
				LiveOperation result = oneDriveClient.post(parentFolderId, obj);
				JSONObject folder = result.getResult();
				folderID = folder.optString("id");
			} catch (Exception e1) {
				failed = true;
			}
			return folderID;
		}

	}

	/**
	 * Empties both the selection and the clipboard, resets clipboard_operation to -1, puts the
	 * clipboard button back in place of the paste button, and closes the clipboard overlay. A
	 * successful paste and the start of a new selection both end here.
	 */
	public void OnClickClipboardClaer(View v) {
		try {
			selectedItems.clear();
			clipboardItems.clear();
			AppHelper.setIntPreference(this, "clipboard_operation", -1);

			ImageButton pasteButton = (ImageButton) findViewById(R.id.imageButton3);
			pasteButton.setVisibility(View.INVISIBLE);
			ImageButton clipboardButton = (ImageButton) findViewById(R.id.imageButton4);
			clipboardButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		OnClickHideClipboardMenu(null);
	}

	/**
	 * Entering selection mode discards the clipboard first; the bar is opened only when none is
	 * showing, and its counter starts at "0" plus the selected string.
	 */
	public void OnClickSelectMode(View v) {
		try {
			OnClickClipboardClaer(null);
			if (selectMenuView == null) {
				showSelectMenu(null);
				selectedCountText.setText("0 " + getString(R.string.selected));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the selection bar to the top of the content view, switches on selection mode, and
	 * clears the selection. selectedCountText is bound here, and the row click handlers that
	 * update the counter depend on it.
	 */
	public void showSelectMenu(View v) {
		try {
			FrameLayout content = (FrameLayout) getWindow().getDecorView()
					.findViewById(android.R.id.content);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuView = (RelativeLayout) View.inflate(this,
					R.layout.select_on_top_elements, null);
			content.addView(selectMenuView, lp);
			Animation fadein = AnimationUtils.loadAnimation(this,
					R.anim.fade_in);
			selectMenuView.startAnimation(fadein);
			selectionMode = true;
			if (selectedItems != null) {
				selectedItems.clear();
			}
			selectedCountText = (TextView) selectMenuView
					.findViewById(R.id.titletext);
			AppHelper.applyFont(selectedCountText, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves selection mode, empties the selection, repaints rows in their normal colors and
	 * closes the popup.
	 */
	public void OnClickSelectDone(View v) {
		try {
			if (selectMenuView != null) {
				selectMenuView.setVisibility(View.INVISIBLE);
				Animation fadeout = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				selectMenuView.startAnimation(fadeout);
				((ViewManager) selectMenuView.getParent())
						.removeView(selectMenuView);
				selectMenuView = null;
			}

			selectionMode = false;
			allSelected = false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes every selected item in the background while a please-wait dialog shows. The first
	 * exception stops the loop and sets failed. The selection must stay intact while the task
	 * runs; onDeleteDone clears it afterwards and reloads the folder.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onDeleteDone(result);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerOneDriveActivity.this, R.layout.please_wait,
						true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});

				progressDialog.show();
			} catch (Exception e11) {
			}

		}

		protected void onDeleteDone(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									ManagerOneDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							OnClickSelectDone(null);
							AppHelper.vibrate(100,
									ManagerOneDriveActivity.this);
							loadFolder(currentFolderId);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected Void deleteSelected(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (selectedItems != null && selectedItems.size() > 0) {
					for (FileItem item : selectedItems) {
						oneDriveClient.delete(item.itemId);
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
	 * The task is started before the overlay is hidden; the task uses selectedItems, not the
	 * overlay's list.
	 */
	public void OnClickDelete(View v) {
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View v) {
		try {
			if (deleteMenuView != null) {
				deleteMenuView.setVisibility(View.INVISIBLE);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.tr_from_left_to_right_1));

				((ViewManager) deleteMenuView.getParent())
						.removeView(deleteMenuView);
				deleteMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a name dialog prefilled with the selected item's name; a blank or whitespace-only
	 * entry closes the dialog without renaming. When the selection is not exactly one item,
	 * renameItem keeps whatever value it held before.
	 */
	private void showRenameDialog() {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e1) {
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			if (selectedItems != null && selectedItems.size() == 1) {
				renameItem = selectedItems.get(0);
			}
			nameInput.setText(renameItem.name);
			((Button) dialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String name = nameInput.getText().toString()
										.trim();
								if (!name.contentEquals("")) {
									renameSelected(name);
								}
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
			((Button) dialog.findViewById(R.id.button2))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			AppHelper.applyFont(nameInput, this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button1),
					this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button2),
					this);
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.textView1),
					this);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();

		} catch (Exception e) {
		}
	}

	/**
	 * Asks for a folder name and creates it in the current folder; a blank entry only closes the
	 * dialog, and an exception while starting the request shows the failed toast.
	 */
	public void OnClickNewFolder(View view) {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e1) {
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);
			TextView titleView = (TextView) dialog.findViewById(R.id.textView1);
			titleView.setText(R.string.new_folder);
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setHint(getString(R.string.folder));
			nameInput.setHintTextColor(getResources().getColor(R.color.color_5));
			((Button) dialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								String name = nameInput.getText().toString()
										.trim();
								if (!name.contentEquals("")) {
									createFolder(currentFolderId, name);
								}
							} catch (Exception e) {
								Toast.makeText(
										ManagerOneDriveActivity.this,
										getString(R.string.failed),
										Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}
					});
			((Button) dialog.findViewById(R.id.button2))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			AppHelper.applyFont(nameInput, this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button1),
					this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button2),
					this);
			AppHelper.applyFont(titleView, this);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();

		} catch (Exception e) {
		}

	}

	/**
	 * Renames by sending {"name": newItemName} with an asynchronous PUT to the item's id. On
	 * success it ends selection mode and reloads; on error it shows the service's message.
	 */
	private void renameSelected(String newItemName) {
		try {
			progressDialog = AppHelper.createDialog(
					ManagerOneDriveActivity.this, R.layout.please_wait, true);
			((Button) progressDialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							progressDialog.dismiss();
						}
					});

			progressDialog.show();
		} catch (Exception e11) {
		}
		try {

			JSONObject obj = new JSONObject();
			obj.put("name", newItemName);
			oneDriveClient.putAsync(renameItem.itemId, obj, new LiveOperationListener() {
				@Override
				public void onError(LiveOperationException errorInfo,
						LiveOperation response) {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					Toast.makeText(
							ManagerOneDriveActivity.this,
							"Error: " + errorInfo.getMessage(),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onComplete(LiveOperation response) {
					OnClickSelectDone(null);
					AppHelper.vibrate(100, ManagerOneDriveActivity.this);
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					loadFolder(currentFolderId);
					Toast.makeText(
							ManagerOneDriveActivity.this,
							getString(R.string.completed_successfully),
							Toast.LENGTH_LONG).show();
				}

			});

		} catch (Exception e) {
		}
	}

	/**
	 * Creates a folder by posting {"name": ...} asynchronously. When there is no current folder it
	 * posts to the literal "me/skydrive" path rather than to rootFolderId. On success it reloads
	 * the current folder.
	 */
	private void createFolder(String destinationFolderId, String newFolderName) {
		try {
			progressDialog = AppHelper.createDialog(
					ManagerOneDriveActivity.this, R.layout.please_wait, true);
			((Button) progressDialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							progressDialog.dismiss();
						}
					});

			progressDialog.show();
		} catch (Exception e11) {
		}
		try {
			String destination = destinationFolderId;
			if (destinationFolderId == null) {
				destination = "me/skydrive";
			}

			JSONObject obj = new JSONObject();
			obj.put("name", newFolderName);

			oneDriveClient.postAsync(destination, obj, new LiveOperationListener() {
				@Override
				public void onError(LiveOperationException errorInfo,
						LiveOperation response) {

					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					Toast.makeText(
							ManagerOneDriveActivity.this,
							"Error: " + errorInfo.getMessage(),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onComplete(LiveOperation response) {
					AppHelper.vibrate(100, ManagerOneDriveActivity.this);
					loadFolder(currentFolderId);
					Toast.makeText(
							ManagerOneDriveActivity.this,
							getString(R.string.completed_successfully),
							Toast.LENGTH_LONG).show();
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}

				}
			});
		} catch (Exception e) {

		}
	}

	/**
	 * Binds FileItems to rows. sortType, read once in the constructor, selects list rows with size
	 * and date or grid cells with name only. Colors are chosen on every bind from membership in
	 * selectedItems, which is why a notifyDataSetChanged is enough to repaint a selection change.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		/**
		 * A single holder slot that each getView call overwrites, either with a new holder or with
		 * the recycled view's tag.
		 */
		private ViewHolder holder;
		private ArrayList<FileItem> items;
		private int sortType;
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int descriptionColor = getResources().getColor(
				R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.sortType = AppHelper.getIntPreference(
					ManagerOneDriveActivity.this, "sort_type", 0);
			this.items = items;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (sortType == 0) {
				try {
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_list, parent,
								false);

						try {
							holder = new ViewHolder();
							holder.icon = (ImageView) v.findViewById(R.id.icon);
							holder.name = (TextView) v.findViewById(R.id.name);
							holder.name.setSelected(true);
							holder.description = (TextView) v
									.findViewById(R.id.description);
							holder.description2 = (TextView) v
									.findViewById(R.id.description_2);
							holder.description2.setSelected(true);
							v.setTag(holder);
						} catch (Exception e) {
							// If the expected child views are missing, the inflated row is
							// returned unbound and without a tag.
							return v;
						}
					} else {
						holder = (ViewHolder) v.getTag();
					}
					final FileItem item = items.get(position);
					if (item != null) {
						holder.icon.setTag(item);
						// setBackground exists only from API 16 on, so older releases use the
						// deprecated setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.name.setText(item.name);
						holder.description.setText(item.sizeText);
						holder.description2.setText(item.dateText);
						// Copied so that openItem can tell folders from files and find the remote
						// id from the tapped view alone.
						holder.isFolder = item.folderFlag;
						holder.itemId = item.itemId;

						if (selectedItems != null
								&& selectedItems.contains(item)) {
							holder.name.setTextColor(selectedColor);
							holder.description.setTextColor(selectedColor);
							holder.description2.setTextColor(selectedColor);
						} else {
							holder.name.setTextColor(normalColor);
							holder.description.setTextColor(descriptionColor);
							holder.description2.setTextColor(descriptionColor);
						}

					}
				} catch (Exception e) {

				}
			} else {
				try {
					if (v != null) {
						holder = (ViewHolder) v.getTag();
					} else {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent,
								false);
						try {
							holder = new ViewHolder();
							holder.icon = (ImageView) v.findViewById(R.id.imageView1);
							holder.name = (TextView) v.findViewById(R.id.textView1);
							holder.name.setSelected(true);
							v.setTag(holder);
						} catch (Exception e) {
							return v;
						}

					}
					final FileItem item = items.get(position);
					if (item != null) {
						holder.icon.setTag(item);
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.name.setText(item.name);
						holder.isFolder = item.folderFlag;
						holder.itemId = item.itemId;
						if (selectedItems != null
								&& selectedItems.contains(item)) {
							holder.name.setTextColor(selectedColor);
						} else {
							holder.name.setTextColor(normalColor);
						}
					}
				} catch (Exception e) {

				}
			}

			return v;
		}

	}

	/**
	 * Downloads a file into the app folder and opens it. The method shows a progress dialog,
	 * deletes the files already in the folder (creating the folder if it is missing), and targets
	 * a local file named after the row's text. The download path is the item id plus
	 * "/content?download=true". On completion the file is opened through openFile, and a failure
	 * shows a message dialog.
	 */
	private void downloadAndOpen(final ViewHolder holder) {

		try {
			progressTick = 0;
			progressDialog = AppHelper.createDialog(this,
					R.layout.progress_1, true);
			((Button) progressDialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							progressDialog.dismiss();
						}
					});
			downloadProgressBar = (ProgressBar) progressDialog
					.findViewById(R.id.progressBar2);
			progressDialog.show();
		} catch (Exception e) {
		}

		// Clear previously downloaded files before fetching a new one.
		File appFolder = new File(AppHelper.getAppFolderPath(this));
		if (appFolder.exists() && appFolder.isDirectory()) {
			// Only direct children are deleted; delete fails quietly on a non-empty subdirectory,
			// and its Boolean result is ignored.
			File[] oldFiles = appFolder.listFiles();
			for (File oldFile : oldFiles) {
				try {
					oldFile.delete();
				} catch (Exception e) {
				}
			}
		} else {
			appFolder.mkdir();
		}

		final File localFile = new File(appFolder, holder.name.getText().toString());
		// Refuses names that resolve outside the app folder; a row named "../x.txt" canonicalizes
		// to the parent directory and is rejected before any request is made.
		if (!isInsideFolder(appFolder, localFile)) {
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			AppHelper.showHtmlMessageDialog(ManagerOneDriveActivity.this,
					getString(R.string.failed, getString(R.string.onedrive)),
					false, false);
			return;
		}

		oneDriveClient.downloadAsync(holder.itemId + "/content?download=true",
				localFile, new LiveDownloadOperationListener() {
					@Override
					public void onDownloadCompleted(
							LiveDownloadOperation operation) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
						if (!isStopped) {
							openFile(localFile.getPath());
						}
					}

					@Override
					public void onDownloadFailed(LiveOperationException exception,
							LiveDownloadOperation operation) {

						AppHelper.showHtmlMessageDialog(
								ManagerOneDriveActivity.this,
								getString(R.string.failed,
										getString(R.string.onedrive)), false,
								false);

						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onDownloadProgress(int totalBytes, int bytesRemaining,
							LiveDownloadOperation operation) {
						try {
							// Only every 50th callback (ticks 0, 50, 100, and so on) updates the
							// bar. With totalBytes 2000 and bytesRemaining 500, 500/2000*100 = 25,
							// so the bar shows 75. With totalBytes 0 the float division gives NaN
							// or infinity instead of throwing.
							if (progressTick++ % 50 == 0) {
								downloadProgressBar
										.setProgress(100
												- Math.round(bytesRemaining
														/ (float) totalBytes * 100.0f));
							}
						} catch (Exception e1) {
						}

					}
				});
	}

	/**
	 * Compares canonical paths. The base gets a trailing separator so that a folder such as /a/b
	 * does not match a file under /a/bc. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Grid cells are laid out in five columns in landscape and three in portrait;
				// other orientation values leave the count unchanged.
				gridView.setNumColumns(5);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(3);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported to Google Analytics only while the analytics
		// preference is on; it defaults to true.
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
