/*
 * Browses a Drive account folder by folder in a list or a grid, and runs downloads, deletes,
 * cut/copy/paste, renames and new folders as background tasks. LoadFilesTask queries the children
 * of currentFolderId, or of the root when it is null, and appends them to items on the main
 * thread. It then sorts them, binds them to a FileAdapter through showListView or showGridView,
 * and rebuilds the breadcrumb bar from pathStack. Opening a folder pushes it on pathStack and
 * reloads; opening a file downloads it with DownloadFileTask and hands the local copy to openFile.
 * The selection, clipboard and delete overlays share selectedItems, clipboardItems, the
 * clipboard_operation preference and progressDialog, and the delete, paste, create and rename
 * tasks reload the folder afterwards with a new LoadFilesTask.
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
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Turns off lint's newer-API warnings for the whole class; FileAdapter still checks SDK_INT before
 * it calls setBackground.
 */
@SuppressLint("NewApi")
public class ManagerGoogleDriveActivity extends Activity {

	/**
	 * Icons are loaded once in onCreate and shared by every DriveItem. currentIcon is scratch
	 * space that the load and prepare tasks overwrite with each iconForFile result before passing
	 * it on.
	 */
	private Drawable audioIcon, imageIcon, folderIcon, textIcon, videoIcon, wordIcon, zipIcon, pdfIcon, excelIcon,
			fileIcon, defaultIcon, currentIcon, htmlIcon, xmlIcon, archiveIcon, epubIcon;

	/**
	 * Overlay views added on top of the content frame. Each is non-null only while shown, because
	 * the hide methods remove it from its parent and reset it to null; onBackPressed and
	 * OnClickPaste rely on that null check.
	 */
	private RelativeLayout selectMenuLayout, clipboardMenuLayout, deleteMenuLayout, popupMenuLayout;
	/**
	 * The item the rename dialog edits. It is set only when exactly one item is selected, and
	 * RenameTask later reads its id on a background thread.
	 */
	private DriveItem renameItem;
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar, downloadProgressBar;
	/**
	 * Holds one saved list scroll position, taken in openItem just before a subfolder loads;
	 * showListView restores it only when restoreListState is true.
	 */
	private Parcelable listState;
	/**
	 * selectMode switches item clicks from opening to toggling selection. allSelected is the state
	 * of the select-all toggle. restoreListState is true only after goToParentFolder, so moving up
	 * restores the saved position while moving down starts at the top.
	 */
	private boolean allSelected, selectMode, restoreListState;
	private FileAdapter adapter;
	/**
	 * currentFolderId is null while the root is shown. rootFolderId is taken from the first listed
	 * item's parent and serves as the target folder for paste and create when currentFolderId is
	 * null. dateFormat is the pattern used to show each item's creation time.
	 */
	private String currentFolderId, rootFolderId, downloadFileName, dateFormat;
	/**
	 * Written by the download dialog's cancel button and read by DownloadProgressListener while
	 * the download runs, so the bar stops updating after a cancel.
	 */
	private boolean downloadCancelled;
	private TextView selectionCounter;
	/**
	 * items backs the visible adapter. selectedItems holds the current selection and is compared
	 * by object identity, since DriveItem does not override equals. clipboardItems keeps cut or
	 * copied items after the selection is cleared.
	 */
	private ArrayList<DriveItem> selectedItems, items, clipboardItems;
	/**
	 * One entry per folder opened below the root, encoded as id + "||" + name, for example
	 * "abc||Photos". An empty list means the root is shown.
	 */
	private ArrayList<String> pathStack;
	private Animation fadeInAnimation;
	private DriveHelper driveHelper;
	private Drive drive;
	/**
	 * Shared by the write and download tasks. Each onPreExecute replaces it with a new dialog, and
	 * each completion step dismisses whichever dialog is current at that moment.
	 */
	private Dialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
		items = new ArrayList<DriveItem>();
		selectedItems = new ArrayList<DriveItem>();
		clipboardItems = new ArrayList<DriveItem>();
		pathStack = new ArrayList<String>();
		// The stored pattern is passed to android.text.format.DateFormat.format for every row's
		// date. The fallback pattern applies when the preference has never been set.
		dateFormat = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd hh:mm");
		folderIcon = getResources().getDrawable(R.drawable.folder);
		defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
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
		currentIcon = fileIcon;

		try {
			// A sort_type of 0 means list view and any other value means grid view. Only one of
			// the two toggle buttons is visible at a time, in the same pattern that
			// OnClickSortList and OnClickSortGrid set.
			int sortType = AppHelper.getIntPreference(this, "sort_type", 0);
			if (sortType == 0) {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}

			((ImageView) findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.google_drive_ind);
		} catch (Exception e) {
		}

		// The first load starts only when the launching intent carries no extras. With extras
		// present, nothing is listed here.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				new LoadFilesTask().execute();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the app cache in the background, closes the activity and plays the slide-out
	 * transition. goToParentFolder does the same when pathStack is empty.
	 */
	public void goBack(View view) {
		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View view) {
		goToParentFolder();
	}

	/**
	 * Picks an icon from the ending of the name, using case-sensitive checks tested in order.
	 * "c.pdf" gets pdfIcon, while "a.PDF" or "b.jpeg" match nothing and get fileIcon. A null name
	 * throws inside the try, and the method then returns null.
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
				icon = defaultIcon;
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
			} else if (filename.endsWith(".gz") || filename.endsWith(".tar") || filename.endsWith(".rar") || filename.endsWith(".bz2")
					|| filename.endsWith(".7z") || filename.endsWith(".tgz")) {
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

	private void openItem(ViewHolder holder) {
		try {
			if (holder != null) {
				// itemType is copied from DriveItem.isFolder, which LoadFilesTask sets to 0 for
				// folders and 1 for files.
				if (holder.itemType == 0) {
					// The position is saved before items is cleared and the new folder loads, so a
					// later goToParentFolder can restore it.
					listState = listView.onSaveInstanceState();
					items.clear();
					currentFolderId = holder.itemId;
					// Pushes an entry such as "abc||Photos", using the row's displayed name.
					// updatePathBar and goToParentFolder later split the entry back on "||".
					pathStack.add(holder.itemId + "||" + holder.nameView.getText().toString());
					new LoadFilesTask().execute();
					// This is set after execute, but onPostExecute runs later on this same main
					// thread, so it still sees false and the subfolder opens at the top.
					restoreListState = false;
				} else {
					// The row's displayed name becomes the local file name, and the holder's
					// itemId tells DownloadFileTask which Drive file to fetch.
					downloadFileName = holder.nameView.getText().toString();
					new DownloadFileTask().execute(holder);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a fresh list-row FileAdapter over items, wires click and long-click selection, and
	 * swaps the grid for the list. The three colors are read once and captured by the listeners.
	 */
	private void showListView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int descriptionColor = getResources().getColor(R.color.f_color_14);
			adapter = new FileAdapter(this, R.layout.folder_file_row_list, items);
			if (listView != null && adapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				// The saved position is applied only when returning to a parent folder; see
				// restoreListState.
				if (listState != null && restoreListState) {
					listView.onRestoreInstanceState(listState);
				}

				listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, final View itemView, int position, long id) {
						// The click already arrives on the main thread, so runOnUiThread runs this
						// body at once.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewHolder holder = (ViewHolder) itemView.getTag();
								// In select mode a click adds or removes the row's item in
								// selectedItems and recolors the row in place. Otherwise the click
								// opens the folder or downloads the file.
								if (selectMode) {
									// The DriveItem comes from the icon's tag, which
									// FileAdapter.getView sets on every bind.
									DriveItem item = (DriveItem) holder.icon.getTag();
									if (selectedItems.contains(item)) {
										holder.nameView.setTextColor(normalColor);
										holder.descriptionView.setTextColor(descriptionColor);
										holder.description2View.setTextColor(descriptionColor);
										selectedItems.remove(item);
									} else {
										holder.nameView.setTextColor(selectedColor);
										holder.descriptionView.setTextColor(selectedColor);
										holder.description2View.setTextColor(selectedColor);
										selectedItems.add(item);
									}
									// The counter shows the selection size followed by the
									// selected string, and it is refreshed on every toggle.
									selectionCounter
											.setText(selectedItems.size() + " " + getString(R.string.selected));
								} else {
									openItem(holder);
								}
							}
						});
					}
				});
				listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> adapterview, View itemView, int position, long id) {
						// showSelectMenu clears selectedItems before the pressed item is added, so
						// a long press outside select mode starts a new selection of one.
						// Returning true marks the long click as consumed.
						if (!selectMode) {
							showSelectMenu(null);
						}
						ViewHolder holder = (ViewHolder) itemView.getTag();
						if (holder != null) {
							DriveItem item = (DriveItem) holder.icon.getTag();
							if (!selectedItems.contains(item)) {
								selectedItems.add(item);
								holder.nameView.setTextColor(selectedColor);
								holder.descriptionView.setTextColor(selectedColor);
								holder.description2View.setTextColor(selectedColor);
								selectionCounter.setText(selectedItems.size() + " " + getString(R.string.selected));
							}
						}
						return true;
					}
				});
				// The grid is hidden rather than removed, so OnClickSortGrid can show it again
				// with a new adapter.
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
	 * Grid counterpart of showListView that recolors only the name. Its long click enters select
	 * mode without adding the pressed item, and returns false.
	 */
	private void showGridView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);

			// The adapter reads sort_type when it is built, so the preference must already be 1
			// here; OnClickSortGrid writes it before calling this method.
			adapter = new FileAdapter(this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterview, View itemView, int position, long id) {
					ViewHolder holder = (ViewHolder) itemView.getTag();
					if (selectMode) {
						DriveItem item = (DriveItem) holder.icon.getTag();
						if (selectedItems.contains(item)) {
							holder.nameView.setTextColor(normalColor);
							selectedItems.remove(item);
						} else {
							holder.nameView.setTextColor(selectedColor);
							selectedItems.add(item);
						}
						selectionCounter.setText(selectedItems.size() + " " + getString(R.string.selected));
					} else {
						openItem(holder);
					}
				}
			});
			gridView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> adapterview, View itemView, int position, long id) {
					if (!selectMode) {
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

	/**
	 * Orders DriveItems by name ignoring case, so "apple" comes before "Banana".
	 */
	private static Comparator nameComparator = new Comparator() {
		public int compare(Object obj1, Object obj2) {
			return compareByName((DriveItem) obj1, (DriveItem) obj2);
		}

		public int compareByName(DriveItem file1, DriveItem file2) {
			int fileComparision = 0;
			try {
				fileComparision = file1.name.compareToIgnoreCase(file2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
				fileComparision = 0;
			}
			return fileComparision;
		}
	};

	/**
	 * Sorts the given list in place and returns that same list. It sorts by name ignoring case,
	 * then splits the result so folders (isFolder 0) come before files, keeping name order within
	 * each group. Example: [b.txt, Docs, a.txt] sorts to [a.txt, b.txt, Docs] and ends as [Docs,
	 * a.txt, b.txt].
	 */
	private ArrayList<DriveItem> sortItems(ArrayList<DriveItem> itemsList) {
		try {
			Collections.sort(itemsList, nameComparator);
			ArrayList<DriveItem> folders = new ArrayList<DriveItem>();
			ArrayList<DriveItem> files = new ArrayList<DriveItem>();
			for (DriveItem item : itemsList) {
				if (item.isFolder == 0) {
					folders.add(item);
				} else {
					files.add(item);
				}
			}
			// The input list is refilled instead of replaced, so callers that keep a reference to
			// it see the new order.
			itemsList.clear();
			for (DriveItem item : folders) {
				itemsList.add(item);
			}
			for (DriveItem item : files) {
				itemsList.add(item);
			}
			folders.clear();
			files.clear();
		} catch (Exception e) {
		}
		return itemsList;
	}

	/**
	 * Builds a DriveItem and appends it on the main thread. LoadFilesTask calls this from its
	 * background thread, and the list that backs the adapter is changed only on the main thread.
	 */
	private void addItem(final String name, final String size, final String date, final Drawable icon,
			final int isFolder, final String id, final String mimeType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DriveItem c = new DriveItem();
				c.name = name;
				c.size = size;
				c.date = date;
				c.icon = icon;
				c.isFolder = isFolder;
				c.id = id;
				c.mimeType = mimeType;
				items.add(c);
			}
		});
	}

	/**
	 * Same as addItem but appends to the given list and leaves mimeType unset. The prepare tasks
	 * use it to build the lists shown in their confirmation overlays.
	 */
	private void addItemToList(final String name, final String size, final String date, final Drawable icon,
			final int isFolder, final String id, final ArrayList<DriveItem> itemsList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DriveItem c = new DriveItem();
				c.name = name;
				c.size = size;
				c.date = date;
				c.icon = icon;
				c.isFolder = isFolder;
				c.id = id;
				itemsList.add(c);
			}
		});
	}

	/**
	 * With an empty stack the activity closes. Otherwise it goes up one level: for ["a||A",
	 * "b||B"] the current folder becomes "a" and the stack becomes ["a||A"], and with a single
	 * entry the stack is cleared and the root (null id) is reloaded.
	 */
	private void goToParentFolder() {
		try {
			if (pathStack.size() == 0) {
				AppHelper.clearCacheAsync(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			} else {
				if (pathStack.size() > 1) {
					String lastPath = pathStack.get(pathStack.size() - 2);
					String id = lastPath.split("\\|\\|")[0];
					currentFolderId = id;
					pathStack.remove(pathStack.size() - 1);
				} else {
					pathStack.clear();
					currentFolderId = null;
				}

				// Makes showListView restore the scroll position that was saved when the folder
				// was left.
				restoreListState = true;
				if (!isFinishing()) {
					new LoadFilesTask().execute();
				}
			}
		} catch (Exception e) {
			// Any exception while going up closes the activity instead of leaving a half-updated
			// view.
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar from scratch. It adds a root element that clears the stack, then
	 * one element per pathStack entry that shows the folder name and carries the folder id as its
	 * tag.
	 */
	private void updatePathBar() {
		try {
			LinearLayout pathView = (LinearLayout) findViewById(R.id.path);
			if (pathView != null) {
				pathView.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.path_elements,
						(ViewGroup) pathView.getParent(), false);
				TextView rootElement = (TextView) layout.findViewById(R.id.path_text);
				rootElement.setBackgroundResource(R.drawable.background_v11);
				rootElement.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Breadcrumb clicks do nothing while select mode is on; this applies to
						// the root element and to every folder element.
						if (!selectMode) {
							pathStack.clear();
							currentFolderId = null;
							new LoadFilesTask().execute();
						}
					}
				});
				pathView.addView(layout);
				if (pathStack.size() > 0) {
					for (String item : pathStack) {
						String[] data = item.split("\\|\\|");
						LinearLayout elementLayout = (LinearLayout) inflater.inflate(R.layout.path_elements,
								(ViewGroup) pathView.getParent(), false);
						TextView element = (TextView) elementLayout.findViewById(R.id.path_text);
						AppHelper.applyFont(element, this);
						element.setText(data[1]);
						element.setTag(data[0]);
						element.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									if (!selectMode) {
										currentFolderId = (String) v.getTag();
										// Keeps the entries up to and including the clicked id.
										// For ["a||A", "b||B", "c||C"], clicking B leaves ["a||A",
										// "b||B"] and loads folder "b".
										ArrayList<String> newPathStack = new ArrayList<String>();
										for (int i = 0; i < pathStack.size(); i++) {
											newPathStack.add(pathStack.get(i));
											if (pathStack.get(i).split("\\|\\|")[0].contentEquals(currentFolderId)) {
												break;
											}
										}
										pathStack = newPathStack;
										new LoadFilesTask().execute();
									}
								} catch (Exception e) {
								}
							}
						});
						pathView.addView(elementLayout);
					}
				}
				// Keeps the deepest folder visible once the bar grows wider than the screen.
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * The helper thread only posts the scroll to the view, so fullScroll runs on the main thread
	 * after the current work, including adding the new path elements, has finished.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView pathScroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (pathScroll != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					pathScroll.post(new Runnable() {
						public void run() {
							pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			});
			thread.start();
		}
	}

	/**
	 * Opens a downloaded local file chosen by its extension, with case-sensitive checks like
	 * iconForFile. APK, text, PNG/JPG, MP3/WAV/WMA, AVI/MP4/3GP and ZIP files each have a direct
	 * handler, and any other file gets a dialog that lets the user pick how to open it.
	 */
	private void openFile(final String path) {
		try {
			if (path != null) {
				if (path.endsWith(".apk")) {
					AppHelper.installApk(this, path);
				} else if (path.endsWith(".txt")) {
					AppHelper.openTextFile(this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					// The image viewer gets the path and storage type through the shared AppState
					// fields; the intent itself carries only hideMenu.
					AppState.storageType = 1;
					AppState.currentPath = path;
					Intent intent = new Intent(this, ImageDetailActivity.class);
					intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".wma")) {
					try {
						// The saved audio_list file in the private "store" directory is deleted
						// before the player starts with this single path; a failed delete is
						// ignored.
						new File(getDir("store", Context.MODE_PRIVATE), "audio_list").delete();
					} catch (Exception e) {
					}
					// The player reads the file location from this static field, so it must be set
					// before the activity starts.
					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
					AppState.currentVideoPath = path;
					startActivity(new Intent(this, VideoPlayerActivity.class));
				} else if (path.endsWith(".zip")) {
					AppHelper.openZipFile(this, path);
				} else {
					// Fallback chooser for unknown extensions. Each of its five options passes the
					// path to the matching AppHelper opener and then closes the dialog.
					final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_9, true);

					try {

						((TextView) dialog.findViewById(R.id.app_name)).setSelected(true);
						AppHelper.applyFont((TextView) dialog.findViewById(R.id.text), this);
						AppHelper.applyFont((TextView) dialog.findViewById(R.id.image), this);
						AppHelper.applyFont((TextView) dialog.findViewById(R.id.audio), this);
						AppHelper.applyFont((TextView) dialog.findViewById(R.id.video), this);
						AppHelper.applyFont((TextView) dialog.findViewById(R.id.general), this);

						AppHelper.applyFont((TextView) dialog.findViewById(R.id.app_name), this);

						((TextView) dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openTextFile(ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openImageFile(ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openAudioFile(ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openVideoFile(ManagerGoogleDriveActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppHelper.openAnyFile(ManagerGoogleDriveActivity.this, path);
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
	 * Back presses close the innermost state first: select mode, then the clipboard overlay, then
	 * the delete overlay, and only then go up a folder or leave the activity.
	 */
	public void onBackPressed() {
		if (selectMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenuLayout != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenuLayout != null) {
			OnClickHideDeleteMenu(null);
		} else {
			goToParentFolder();
		}
	}

	/**
	 * Handles the popup menu choices by view id. The popup is hidden after any choice, including
	 * ids that match no case.
	 */
	public void OnClickPrefs(View view) {
		try {
			switch (view.getId()) {
			case R.id.menu_cut:
				// 0 means cut and 1 means copy; cutOrCopy stores the code in the
				// clipboard_operation preference, where PasteTask reads it.
				cutOrCopy(0);
				break;
			case R.id.menu_copy:
				cutOrCopy(1);
				break;
			case R.id.menu_delete:
				// The delete confirmation is built by PrepareDeleteTask; deleting only starts once
				// OnClickDelete runs.
				new PrepareDeleteTask().execute();
				break;
			case R.id.menu_rename:
				showRenameDialog();
				break;
			// Each copy-to entry stores the selected ids under files_to_copy, starts PickFolder
			// with copy_from 1 and a copy_to code, and leaves select mode. The codes are 0, 2, 3
			// and 4 for menu_copy_1 to menu_copy_4.
			case R.id.menu_copy_1:
				try {
					ArrayList<String> stringList = new ArrayList<String>();
					for (DriveItem item : selectedItems) {
						stringList.add(item.id);
					}
					AppHelper.saveStringList(stringList, this, "files_to_copy");
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 1);
					intent.putExtra("copy_to", 0);
					startActivity(intent);
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_copy_2:
				try {
					ArrayList<String> stringList = new ArrayList<String>();
					for (DriveItem item : selectedItems) {
						stringList.add(item.id);
					}
					AppHelper.saveStringList(stringList, this, "files_to_copy");
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 1);
					intent.putExtra("copy_to", 2);
					startActivity(intent);
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_copy_3:
				try {
					ArrayList<String> stringList = new ArrayList<String>();
					for (DriveItem item : selectedItems) {
						stringList.add(item.id);
					}
					AppHelper.saveStringList(stringList, this, "files_to_copy");
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 1);
					intent.putExtra("copy_to", 3);
					startActivity(intent);
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_copy_4:
				try {
					ArrayList<String> stringList = new ArrayList<String>();
					for (DriveItem item : selectedItems) {
						stringList.add(item.id);
					}
					AppHelper.saveStringList(stringList, this, "files_to_copy");
					Intent intent = new Intent(this, PickFolder.class);
					intent.putExtra("copy_from", 1);
					intent.putExtra("copy_to", 4);
					startActivity(intent);
					OnClickSelectDone(null);
				} catch (Exception e) {
				}
				break;
			}

			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * Moves the selection to the clipboard and leaves select mode. Nothing happens when the
	 * selection is empty.
	 */
	private void cutOrCopy(int operationCode) {
		try {
			// imageButton3 is shown and imageButton4 hidden while the clipboard holds items;
			// OnClickClipboardClaer switches them back.
			if (selectedItems != null && selectedItems.size() > 0) {
				((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton4)).setVisibility(View.INVISIBLE);
				AppHelper.setIntPreference(this, "clipboard_operation", operationCode);
				if (selectMenuLayout != null) {
					selectMenuLayout.setVisibility(View.INVISIBLE);
					Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
					selectMenuLayout.startAnimation(fadeOut);
					((ViewManager) selectMenuLayout.getParent()).removeView(selectMenuLayout);
					selectMenuLayout = null;
				}
				selectMode = false;
				allSelected = false;
				adapter.notifyDataSetChanged();
				// The selection is copied before OnClickSelectDone clears selectedItems; in the
				// other order the clipboard would receive nothing. New items are added to any
				// already on the clipboard.
				clipboardItems.addAll(selectedItems);
				OnClickHideMenu(null);
				OnClickSelectDone(null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the paste overlay only when a clipboard operation is stored, the clipboard has items,
	 * and the overlay is not already showing.
	 */
	public void OnClickPaste(View view) {
		try {
			if (AppHelper.getIntPreference(this, "clipboard_operation", -1) != -1) {
				if (clipboardItems != null && clipboardItems.size() > 0) {
					if (clipboardMenuLayout == null) {
						new PreparePasteTask().execute();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The preference is written before showListView because FileAdapter reads sort_type when it is
	 * built to choose its row layout.
	 */
	public void OnClickSortList(View view) {
		try {
			AppHelper.setIntPreference(this, "sort_type", 0);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListView();
		} catch (Exception e) {
		}
	}

	public void OnClickSortGrid(View view) {
		try {
			AppHelper.setIntPreference(this, "sort_type", 1);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridView();
		} catch (Exception e) {
		}
	}

	/**
	 * Each press flips between all items selected and none selected. notifyDataSetChanged then
	 * makes getView recolor every visible row from selectedItems.
	 */
	public void OnClickSelectAll(View view) {
		try {
			allSelected = allSelected ? false : true;
			selectedItems.clear();
			if (allSelected) {
				for (DriveItem item : items) {
					selectedItems.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			selectionCounter.setText(selectedItems.size() + " " + getString(R.string.selected));
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the action popup only when something is selected. It labels the four copy-to entries,
	 * hides rename for multi-selections, and places the popup below the selection bar.
	 */
	public void OnClickShowMenu(View view) {
		try {
			if (selectedItems != null && selectedItems.size() > 0) {
				FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				popupMenuLayout = (RelativeLayout) View.inflate(this, R.layout.menu_6, null);
				AppHelper.applyFont((TextView) popupMenuLayout.findViewById(R.id.menu_cut), this);
				AppHelper.applyFont((TextView) popupMenuLayout.findViewById(R.id.menu_copy), this);
				TextView item_sd_card = ((TextView) popupMenuLayout.findViewById(R.id.menu_copy_1));
				item_sd_card.setText(getString(R.string.copy_to) + " " + getString(R.string.sd_card));
				TextView item_onedrive = ((TextView) popupMenuLayout.findViewById(R.id.menu_copy_2));
				item_onedrive.setText(getString(R.string.copy_to) + " " + getString(R.string.onedrive));
				TextView item_dropbox = ((TextView) popupMenuLayout.findViewById(R.id.menu_copy_3));
				item_dropbox.setText(getString(R.string.copy_to) + " " + getString(R.string.dropbox));
				TextView item_box = ((TextView) popupMenuLayout.findViewById(R.id.menu_copy_4));
				item_box.setText(getString(R.string.copy_to) + " " + getString(R.string.box));
				AppHelper.applyFont(item_sd_card, this);
				AppHelper.applyFont(item_onedrive, this);
				AppHelper.applyFont(item_dropbox, this);
				AppHelper.applyFont(item_box, this);
				AppHelper.applyFont((TextView) popupMenuLayout.findViewById(R.id.menu_delete), this);
				AppHelper.applyFont((TextView) popupMenuLayout.findViewById(R.id.menu_rename), this);

				// Rename works on a single item, so the entry and its divider are hidden when more
				// than one item is selected.
				if (selectedItems != null && selectedItems.size() > 1) {
					popupMenuLayout.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView) popupMenuLayout.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}
				// The top padding equals the selection bar's height, so the popup starts below the
				// bar instead of covering it.
				popupMenuLayout.setPadding(0, selectMenuLayout.getHeight(), 0, 0);
				layout.addView(popupMenuLayout, p);
				Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				popupMenuLayout.startAnimation(fadeIn);
			}
		} catch (Exception e) {
		}
	}

	public void OnClickHideMenu(View view) {
		try {
			if (popupMenuLayout != null) {
				popupMenuLayout.setVisibility(View.INVISIBLE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				popupMenuLayout.startAnimation(fadeOut);
				((ViewManager) popupMenuLayout.getParent()).removeView(popupMenuLayout);
				popupMenuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the clipboard overlay and resets its field to null, which lets OnClickPaste open a
	 * new one and lets onBackPressed go past it.
	 */
	public void OnClickHideClipboardMenu(View view) {
		try {
			if (clipboardMenuLayout != null) {
				clipboardMenuLayout.setVisibility(View.INVISIBLE);
				Animation rightToLeftTranslate = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenuLayout.startAnimation(rightToLeftTranslate);
				((ViewManager) clipboardMenuLayout.getParent()).removeView(clipboardMenuLayout);
				clipboardMenuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The overlay is removed before PasteTask starts. The task reads clipboardItems, which stay
	 * filled until its onPostExecute clears them.
	 */
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	}

	/**
	 * Empties the selection and the clipboard, marks the clipboard operation as none (-1),
	 * switches the clipboard button back, and closes the clipboard overlay.
	 */
	public void OnClickClipboardClaer(View view) {
		try {
			selectedItems.clear();
			clipboardItems.clear();
			AppHelper.setIntPreference(this, "clipboard_operation", -1);
			((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton4)).setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
		OnClickHideClipboardMenu(null);
	}

	/**
	 * Entering select mode from the button empties the clipboard first. The counter starts at "0"
	 * when the selection bar is newly shown.
	 */
	public void OnClickSelectMode(View view) {
		try {
			OnClickClipboardClaer(null);
			if (selectMenuLayout == null) {
				showSelectMenu(null);
				selectionCounter.setText("0 " + getString(R.string.selected));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the selection bar at the top of the content frame, turns on select mode and empties
	 * selectedItems. selectionCounter points at the new bar's title from this call on.
	 */
	public void showSelectMenu(View view) {
		try {
			FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuLayout = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			layout.addView(selectMenuLayout, p);
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuLayout.startAnimation(fadeIn);
			selectMode = true;
			if (selectedItems != null) {
				selectedItems.clear();
			}
			selectionCounter = (TextView) selectMenuLayout.findViewById(R.id.titletext);
			AppHelper.applyFont(selectionCounter, this);
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves select mode: it removes the selection bar, clears the selection and the select-all
	 * flag, redraws rows in their normal colors, and closes the popup menu.
	 */
	public void OnClickSelectDone(View view) {
		try {
			if (selectMenuLayout != null) {
				selectMenuLayout.setVisibility(View.INVISIBLE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectMenuLayout.startAnimation(fadeOut);
				((ViewManager) selectMenuLayout.getParent()).removeView(selectMenuLayout);
				selectMenuLayout = null;
			}
			selectMode = false;
			allSelected = false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * DeleteTask reads selectedItems on its background thread. The selection stays filled until
	 * the task's onPostExecute calls OnClickSelectDone.
	 */
	public void OnClickDelete(View view) {
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View view) {
		try {
			if (deleteMenuLayout != null) {
				deleteMenuLayout.setVisibility(View.INVISIBLE);
				Animation rightToLeftTranslate = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				deleteMenuLayout.startAnimation(rightToLeftTranslate);
				((ViewManager) deleteMenuLayout.getParent()).removeView(deleteMenuLayout);
				deleteMenuLayout = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a name dialog prefilled with renameItem's name. When the user confirms a non-empty
	 * trimmed name, RenameTask runs with it.
	 */
	private void showRenameDialog() {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			// The menu hides rename unless exactly one item is selected. If renameItem is still
			// null, setText throws, the catch swallows it, and no dialog is shown.
			if (selectedItems != null && selectedItems.size() == 1) {
				renameItem = selectedItems.get(0);
			}
			nameInput.setText(renameItem.name);
			((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String fileName = nameInput.getText().toString().trim();
						if (!fileName.contentEquals("")) {
							new RenameTask().execute(fileName);
						}
					} catch (Exception e) {
					}
					dialog.dismiss();
				}
			});

			((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			AppHelper.applyFont(nameInput, this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button1), this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button2), this);
			AppHelper.applyFont(((TextView) dialog.findViewById(R.id.textView1)), this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Reuses the rename dialog layout with a new-folder title and hint. A non-empty trimmed name
	 * starts CreateFolderTask.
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
			TextView titleText = ((TextView) dialog.findViewById(R.id.textView1));
			titleText.setText(R.string.new_folder);
			final EditText nameInput = (EditText) dialog.findViewById(R.id.editText1);
			nameInput.setHint(getString(R.string.folder));
			nameInput.setHintTextColor(getResources().getColor(R.color.color_5));
			((Button) dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String dirName = nameInput.getText().toString().trim();
						if (!dirName.contentEquals("")) {
							new CreateFolderTask().execute(dirName);
						}
					} catch (Exception e) {
						Toast.makeText(ManagerGoogleDriveActivity.this, getString(R.string.failed), Toast.LENGTH_LONG)
								.show();
					}
					dialog.dismiss();
				}
			});

			((Button) dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			AppHelper.applyFont(nameInput, this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button1), this);
			AppHelper.applyFont((Button) dialog.findViewById(R.id.button2), this);
			AppHelper.applyFont(titleText, this);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the grid to 5 columns in landscape and 3 in portrait. Other orientation values leave
	 * the column count unchanged.
	 */
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
		try {
			this.gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.gridView.setNumColumns(5);
			} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.gridView.setNumColumns(3);
			}
		} catch (Exception e) {
		}
	}

	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported to analytics unless the analytics preference has
		// been turned off; it defaults to on.
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	public void onStop() {
		super.onStop();
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Binds DriveItems to list or grid rows. Because sortType is read once when the adapter is
	 * built, each adapter keeps the layout chosen at that moment, and showListView and
	 * showGridView build a new adapter for every switch.
	 */
	private class FileAdapter extends ArrayAdapter<DriveItem> {

		private ViewHolder holder;
		private ArrayList<DriveItem> items;
		private int sortType = AppHelper.getIntPreference(ManagerGoogleDriveActivity.this, "sort_type", 0);

		public FileAdapter(Context context, int textViewResourceId, ArrayList<DriveItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * These colors match the ones showListView and showGridView use, so rows recolored by a
		 * click look the same after they are rebound.
		 */
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int descriptionColor = getResources().getColor(R.color.f_color_14);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			try {
				if (sortType == 0) {
					if (convertView == null) {
						row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.folder_file_row_list, parent, false);
						holder = new ViewHolder();
						holder.icon = ((ImageView) row.findViewById(R.id.icon));
						holder.nameView = ((TextView) row.findViewById(R.id.name));
						holder.nameView.setSelected(true);
						holder.descriptionView = ((TextView) row.findViewById(R.id.description));
						holder.description2View = ((TextView) row.findViewById(R.id.description_2));
						holder.description2View.setSelected(true);
						row.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
						row = convertView;
					}

					DriveItem item = items.get(position);

					if (item != null) {

						holder.icon.setTag(item);
						// setBackground exists from API 16, so older releases use the deprecated
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.nameView.setText(item.name);
						holder.descriptionView.setText(item.size);
						holder.description2View.setText(item.date);

						holder.itemType = item.isFolder;
						holder.itemId = item.id;

						// Colors are always set, whether the item is selected or not, so a
						// recycled row never keeps the colors of the item it showed before.
						if (selectedItems != null && selectedItems.contains(item)) {
							holder.nameView.setTextColor(selectedColor);
							holder.descriptionView.setTextColor(selectedColor);
							holder.description2View.setTextColor(selectedColor);
						} else {
							holder.nameView.setTextColor(normalColor);
							holder.descriptionView.setTextColor(descriptionColor);
							holder.description2View.setTextColor(descriptionColor);
						}
					}
				} else {
					if (convertView == null) {
						row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
								.inflate(R.layout.folder_file_row_grid, parent, false);
						holder = new ViewHolder();
						holder.icon = (ImageView) row.findViewById(R.id.imageView1);
						holder.nameView = (TextView) row.findViewById(R.id.textView1);
						holder.nameView.setSelected(true);
						row.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
						row = convertView;
					}

					DriveItem item = items.get(position);
					if (item != null) {

						holder.icon.setTag(item);

						if (Build.VERSION.SDK_INT > 15) {
							holder.icon.setBackground(item.icon);
						} else {
							holder.icon.setBackgroundDrawable(item.icon);
						}
						holder.nameView.setText(item.name);
						holder.itemType = item.isFolder;
						holder.itemId = item.id;
						if (selectedItems != null && selectedItems.contains(item)) {
							holder.nameView.setTextColor(selectedColor);

						} else {
							holder.nameView.setTextColor(normalColor);
						}
					}

				}
				return row;
			} catch (Exception e) {
			}
			// Falls back to the recycled view when no row was created yet
			return row != null ? row : convertView;
		}
	}

	/**
	 * Plain record for one Drive entry: name, display size, formatted date, MIME type, icon and
	 * Drive id. isFolder is 0 for a folder and 1 for a file.
	 */
	protected class DriveItem {
		protected String name;
		protected String size;
		protected String date;
		protected String mimeType;
		protected Drawable icon;
		protected int isFolder;
		protected String id;
	}

	/**
	 * Caches a row's child views. itemType and itemId copy the bound item's isFolder and id, so
	 * openItem can act without looking the item up again.
	 */
	class ViewHolder {
		TextView nameView;
		TextView descriptionView;
		TextView description2View;
		ImageView icon;
		int itemType;
		String itemId;
	}

	/**
	 * class LoadFilesTask<br>
	 * This class loads the names of files and folders to browse
	 */
	class LoadFilesTask extends AsyncTask<String, Void, Void> {
		List<com.google.api.services.drive.model.File> driveFiles;
		int sortType;

		/**
		 * sort_type is read when the task is created, so the result is shown in the view mode that
		 * was chosen at launch.
		 */
		public LoadFilesTask() {
			sortType = AppHelper.getIntPreference(ManagerGoogleDriveActivity.this, "sort_type", 0);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (AppHelper.isNetworkAvailable(ManagerGoogleDriveActivity.this)) {
					String folder = getString(R.string.folder);
					try {
						if(driveHelper == null){
							driveHelper = new DriveHelper();
						}
						
						if(drive == null){
							String userName = AppHelper.getStringPreference(ManagerGoogleDriveActivity.this, "google_drive_username", null);
							drive = driveHelper.buildDriveService(driveHelper.getCredential(ManagerGoogleDriveActivity.this, userName));
						}

						// The root is queried when currentFolderId is null, whatever rootFolderId
						// holds.
						if (currentFolderId == null) {
							if (rootFolderId == null) {
								driveFiles = driveHelper.queryFiles(drive, "'root' in parents and trashed=false",
										"nextPageToken, files");
							} else {
								driveFiles = driveHelper.queryFiles(drive, "'root' in parents and trashed=false",
										"nextPageToken, files");
							}
						} else {
							// For folder id "abc" the query reads "'abc' in parents and
							// trashed=false", which lists the direct children that are not in the
							// trash.
							String query = "'" + currentFolderId + "' in parents and trashed=false";
							driveFiles = driveHelper.queryFiles(drive, query, "nextPageToken, files");
						}
						if (driveFiles != null) {
							for (com.google.api.services.drive.model.File file : driveFiles) {
								if(file!=null){
									try {
										// Folders are recognized by the Drive folder MIME type and
										// show the folder string in the size column. Files show a
										// size formatted with "#,##0.#". If formatting an entry
										// throws, for example on a missing creation time, the
										// inner catch skips that entry and the loop continues.
										if (file.getMimeType() != null && file.getMimeType().contentEquals("application/vnd.google-apps.folder")) {
											addItem(file.getName(), folder, (String) DateFormat.format(dateFormat, file.getCreatedTime().getValue()), folderIcon, 0, file.getId(), file.getMimeType());
										} else {
											currentIcon = iconForFile(file.getName());
											addItem(file.getName(), AppHelper.formatSizeWithPattern(file.getSize(), "#,##0.#"), (String) DateFormat.format(dateFormat, file.getCreatedTime().getValue()), currentIcon, 1, file.getId(), file.getMimeType());
										}
										// Taken once from the first entry's first parent. The
										// initial load lists the root, so this becomes the root's
										// real id, used later as a parent id.
										if (rootFolderId == null) {
											rootFolderId = file.getParents().get(0);
										}
									} catch (Exception e) {
									}
								}
								
							}
						}
					} catch (Exception e) {
						FirebaseCrash.report(e);
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Clears items and the old adapter, hides both views and shows the loading bar. The new
		 * list is built up while the loading bar is visible.
		 */
		protected void onPreExecute() {
			try {
				if (!isFinishing()) {
					try {
						fadeInAnimation = AnimationUtils.loadAnimation(ManagerGoogleDriveActivity.this,
								R.anim.fade_in_2);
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
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Sorts the collected items, shows them in the mode read at creation, and rebuilds the
		 * breadcrumbs. All of this is skipped if the activity is finishing.
		 */
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean finished = isFinishing();
					try {
						if (!finished) {
							items = sortItems(items);
							if (sortType == 0) {
								showListView();
							} else {
								showGridView();
							}
							updatePathBar();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Deletes each selected item by id on Drive. The first exception ends the loop, sets failed
	 * and leaves the later items in place.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// Triggers onProgressUpdate on the main thread so the loading bar appears while
				// deleting.
				publishProgress();
				if (selectedItems != null && selectedItems.size() > 0) {
					for (DriveItem item : selectedItems) {
						 drive.files().delete(item.id).execute();
					}
				}
			} catch (Exception e) {
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Shows success or failure, leaves select mode, vibrates for 100 ms and reloads the
		 * current folder.
		 */
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(ManagerGoogleDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
							OnClickSelectDone(null);
							AppHelper.vibrate(100, ManagerGoogleDriveActivity.this);
							new LoadFilesTask().execute();
						} catch (Exception e) {
						}
					}
				}
			});
		}

		/**
		 * The dialog's button only dismisses the dialog; the task keeps running.
		 */
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(ManagerGoogleDriveActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the delete confirmation overlay. onProgressUpdate adds it with a spinner at once,
	 * doInBackground copies the selection into a local list with icons, and onPostExecute sorts
	 * that list into the overlay's own ListView. items, adapter and listView here hide the
	 * activity's fields of the same names, so the main list is left untouched.
	 */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void> {
		ArrayList<DriveItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeIn = AnimationUtils.loadAnimation(ManagerGoogleDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items = new ArrayList<DriveItem>();
				if (selectedItems != null) {
					for (DriveItem item : selectedItems) {
						// Items are rebuilt through addItemToList, which appends on the main
						// thread, so this local list is filled there before onPostExecute reads
						// it.
						if (item.isFolder == 0) {
							addItemToList(item.name, item.size, item.date, folderIcon, 0, item.id, items);
						} else {
							currentIcon = iconForFile(item.name);
							addItemToList(item.name, item.size, item.date, currentIcon, 1, item.id, items);
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			try {
				FrameLayout layout = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				deleteMenuLayout = (RelativeLayout) View.inflate(ManagerGoogleDriveActivity.this, R.layout.menu_4,
						null);
				listView = (ListView) deleteMenuLayout.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) deleteMenuLayout.findViewById(R.id.progress_loader);
				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				// Padding the overlay by the title bar's height keeps the title bar visible above
				// it.
				deleteMenuLayout.setPadding(0, titleBar.getHeight(), 0, 0);
				layout.addView(deleteMenuLayout, p);
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(ManagerGoogleDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

		/**
		 * Sorts the copied selection the same way as the main list, shows it, hides the spinner
		 * and sets the confirm-delete text and fonts.
		 */
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);
							try {
								adapter = new FileAdapter(ManagerGoogleDriveActivity.this, R.layout.folder_file_row_list,
										items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeIn);
								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							((TextView) deleteMenuLayout.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));

							AppHelper.applyFont((TextView) deleteMenuLayout.findViewById(R.id.textView1),
									ManagerGoogleDriveActivity.this);
							AppHelper.applyFont((Button) deleteMenuLayout.findViewById(R.id.button1),
									ManagerGoogleDriveActivity.this);
							AppHelper.applyFont((Button) deleteMenuLayout.findViewById(R.id.button2),
									ManagerGoogleDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});

		}

		protected void onPreExecute() {
		}
	}

	/**
	 * Copies every clipboard item into the current folder, or into rootFolderId at the root. A cut
	 * (operation 0) then deletes originals; a copy (operation 1) leaves them.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		protected Void doInBackground(String... fileName) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				int clipboardOperation = AppHelper.getIntPreference(ManagerGoogleDriveActivity.this,
						"clipboard_operation", -1);
				if (clipboardItems != null && clipboardItems.size() > 0) {
					if (clipboardOperation == 0) {
						String folderId = currentFolderId;
						if (folderId == null) {
							folderId = rootFolderId;
						}
						// only the originals that were copied are deleted
						int copied = 0;
						// Example: with clipboard [x, y, z], if copying y throws, copied stays 1,
						// failed is set, z is never tried and only x's original is deleted.
						try {
							for (DriveItem item : clipboardItems) {
								if (item.isFolder == 0) {
									driveHelper.copyFolder(drive, item.id, item.name, folderId);
								} else {
									driveHelper.copyFile(drive, item.id, item.name, folderId);
								}
								copied++;
							}
						} catch (Exception e) {
							failed = true;
						} finally {
							for (DriveItem item : clipboardItems.subList(0, copied)) {
								drive.files().delete(item.id).execute();
							}
						}

					}
					// A copy keeps the originals; the first failing item ends the loop and sets
					// failed.
					if (clipboardOperation == 1) {
						String folderId = currentFolderId;
						if (folderId == null) {
							folderId = rootFolderId;
						}
						try {
							for (DriveItem item : clipboardItems) {
								if (item.isFolder == 0) {
									driveHelper.copyFolder(drive, item.id, item.name, folderId);
								} else {
									driveHelper.copyFile(drive, item.id, item.name, folderId);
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

		protected void onProgressUpdate(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Clears the clipboard and resets the stored operation even when the paste failed, then
		 * vibrates and reloads the folder.
		 */
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(ManagerGoogleDriveActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
							OnClickClipboardClaer(null);
							AppHelper.vibrate(100, ManagerGoogleDriveActivity.this);
							new LoadFilesTask().execute();
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(ManagerGoogleDriveActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds the paste confirmation overlay in the same way as PrepareDeleteTask, from
	 * clipboardItems, titled with cut or copy from clipboard_operation. Its own items, adapter and
	 * listView hide the activity's fields.
	 */
	class PreparePasteTask extends AsyncTask<String, Void, Void> {
		ArrayList<DriveItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeIn = AnimationUtils.loadAnimation(ManagerGoogleDriveActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items = new ArrayList<DriveItem>();
				items = new ArrayList<DriveItem>();
				if (clipboardItems != null && clipboardItems.size() > 0) {
					for (DriveItem item : clipboardItems) {
						if (item.isFolder == 0) {
							addItemToList(item.name, item.size, item.date, folderIcon, 0, item.id, items);
						} else {
							currentIcon = iconForFile(item.name);
							addItemToList(item.name, item.size, item.date, currentIcon, 1, item.id, items);
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void onProgressUpdate(Void... values) {
			try {
				FrameLayout layout = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				clipboardMenuLayout = (RelativeLayout) View.inflate(ManagerGoogleDriveActivity.this, R.layout.menu_3,
						null);
				listView = (ListView) clipboardMenuLayout.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				progressBar = (ProgressBar) clipboardMenuLayout.findViewById(R.id.progress_loader);
				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				clipboardMenuLayout.setPadding(0, titleBar.getHeight(), 0, 0);
				layout.addView(clipboardMenuLayout, p);
				clipboardMenuLayout.startAnimation(AnimationUtils.loadAnimation(ManagerGoogleDriveActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}

		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);
							try {
								adapter = new FileAdapter(ManagerGoogleDriveActivity.this, R.layout.folder_file_row_list,
										items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeIn);
								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							// The overlay title shows the clipboard string with cut for operation
							// 0 or copy for operation 1. With -1 the title text is left as it is.
							int operationCode = AppHelper.getIntPreference(ManagerGoogleDriveActivity.this,
									"clipboard_operation", -1);
							if (operationCode != -1) {
								if (operationCode == 0) {
									((TextView) clipboardMenuLayout.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard) + ": " + getString(R.string.cut));
								}
								if (operationCode == 1) {
									((TextView) clipboardMenuLayout.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard) + ": " + getString(R.string.copy));
								}
							}
							((TextView) clipboardMenuLayout.findViewById(R.id.textView2)).setVisibility(View.GONE);
							AppHelper.applyFont((TextView) clipboardMenuLayout.findViewById(R.id.textView1),
									ManagerGoogleDriveActivity.this);
							AppHelper.applyFont((TextView) clipboardMenuLayout.findViewById(R.id.textView2),
									ManagerGoogleDriveActivity.this);
							AppHelper.applyFont((Button) clipboardMenuLayout.findViewById(R.id.button1),
									ManagerGoogleDriveActivity.this);
							AppHelper.applyFont((Button) clipboardMenuLayout.findViewById(R.id.button2),
									ManagerGoogleDriveActivity.this);
						} catch (Exception e) {
						}
					}
				}
			});
		}

		protected void onPreExecute() {
		}
	}

	/**
	 * Moves the download dialog's bar while bytes arrive. getProgress is a fraction, so 0.375
	 * becomes 37. Once downloadCancelled is set the bar is left alone, and any other download
	 * state changes nothing.
	 */
	class DownloadProgressListener implements MediaHttpDownloaderProgressListener {

		@Override
		public void progressChanged(MediaHttpDownloader downloader) {
			switch (downloader.getDownloadState()) {
			case MEDIA_IN_PROGRESS:
				if (!downloadCancelled) {
					try {
						downloadProgressBar
								.setProgress((int) (downloader.getProgress() * 100));
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Downloads one Drive file into the app folder and opens it with openFile. The folder is
	 * emptied first, so it holds only the latest download.
	 */
	class DownloadFileTask extends AsyncTask<ViewHolder, Void, Void> {
		File localFile;
		com.google.api.services.drive.model.File file;
		boolean failed;

		@Override
		protected Void doInBackground(ViewHolder... params) {
			try {
				File providerDir = new File(AppHelper
						.getAppFolderPath(ManagerGoogleDriveActivity.this));
				// Every file already in the folder is deleted, and each failed delete is ignored.
				// If the folder is missing it is created with mkdir.
				if (providerDir.exists() && providerDir.isDirectory()) {
					File[] files = providerDir.listFiles();
					for (File file : files) {
						try {
							file.delete();
						} catch (Exception e) {
						}
					}
				} else {
					providerDir.mkdir();
				}
				localFile = new File(providerDir, downloadFileName);
				String basePath = providerDir.getCanonicalPath() + File.separator;
				// The resolved path must stay inside the app folder. A name such as "../x"
				// resolves outside it, so the task marks itself failed and downloads nothing.
				if (!localFile.getCanonicalPath().startsWith(basePath)) {
					failed = true;
					return null;
				}

				file = driveHelper.getFile(drive, params[0].itemId);

				FileOutputStream out = new FileOutputStream(localFile);
				MediaHttpDownloader downloader = new MediaHttpDownloader(drive.getRequestFactory()
						.getTransport(), drive
						.getRequestFactory().getInitializer());
				DownloadProgressListener listener = new DownloadProgressListener();
				downloader.setProgressListener(listener);
				// Fetches in chunks of 1024 * 512 = 524288 bytes; the progress listener is called
				// as the download advances.
				downloader.setChunkSize(1024 * 512);
				try {
					// The media URL is the service base URL plus "files/<id>?alt=media", which
					// returns the file content rather than its metadata.
					downloader.download(new GenericUrl(
							drive.getBaseUrl() + "files/"
									+ file.getId() + "?alt=media"), out);
				} finally {
					// The stream is closed even when the download throws; the outer catch then
					// marks the task failed.
					out.close();
				}

			} catch (Exception e) {
				failed = true;
			}
			return null;
		}

		/**
		 * Opens the local copy on success, shows a failure toast otherwise, then dismisses the
		 * dialog. After cancel, AsyncTask calls onCancelled instead of this method, so a cancelled
		 * download is never opened.
		 */
		protected void onPostExecute(Void result) {
			if (failed) {
				Toast.makeText(ManagerGoogleDriveActivity.this,
						getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(localFile.getPath());
			}
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}

		protected void onPreExecute() {
			try {
				downloadCancelled = false;
				progressDialog = AppHelper.createDialog(
						ManagerGoogleDriveActivity.this,
						R.layout.progress_1, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								downloadCancelled = true;
								// cancel(false) does not interrupt the running download; it only
								// marks the task cancelled, so this completion step is skipped.
								cancel(false);
								progressDialog.dismiss();
							}
						});
				downloadProgressBar = (ProgressBar) progressDialog
						.findViewById(R.id.progressBar2);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Creates a folder with the given name under the current folder, or under rootFolderId at the
	 * root. createdFile stays null when the call throws.
	 */
	class CreateFolderTask extends AsyncTask<String, Void, Void> {
		com.google.api.services.drive.model.File createdFile = null;

		protected Void doInBackground(String... fileName) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				String folderId = currentFolderId;
				if (folderId == null) {
					folderId = rootFolderId;
				}
				// The Drive folder MIME type makes this entry a folder; the other null arguments
				// are passed through to DriveHelper unchanged.
				createdFile = driveHelper.createFile(drive, fileName[0], null, folderId, "application/vnd.google-apps.folder", null);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Dismisses the wait dialog, vibrates and reloads the folder every time. The success toast
		 * appears only when a folder came back.
		 */
		protected void onFolderCreatedResult(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					AppHelper.vibrate(100, ManagerGoogleDriveActivity.this);
					new LoadFilesTask().execute();
					if (createdFile != null) {
						Toast.makeText(ManagerGoogleDriveActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		protected void onPostExecute(Void result) {
			onFolderCreatedResult(result);
		}

		protected void onPreExecute() {
			try {
				progressDialog = AppHelper
						.createDialog(ManagerGoogleDriveActivity.this,
								R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Renames renameItem on Drive to the name from the dialog; renamedFile stays null when the
	 * update throws.
	 */
	class RenameTask extends AsyncTask<String, Void, Void> {
		com.google.api.services.drive.model.File renamedFile = null;

		protected Void doInBackground(String... fileName) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
				body.setName(fileName[0]);

				// The request body carries only the new name, so the update changes only that
				// field.
				Drive.Files.Update update = drive.files().update(renameItem.id, body);
				// Limits the fields returned in the response to the name.
				update.setFields("name");
				renamedFile = update.execute();
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Leaves select mode, vibrates and reloads the folder whatever the outcome. The success
		 * toast appears only when the update returned a file.
		 */
		protected void onRenamed(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					OnClickSelectDone(null);
					AppHelper.vibrate(100, ManagerGoogleDriveActivity.this);
					new LoadFilesTask().execute();
					if (renamedFile != null) {
						Toast.makeText(ManagerGoogleDriveActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		protected void onPostExecute(Void result) {
			onRenamed(result);
		}

		protected void onPreExecute() {
			try {
				progressDialog = AppHelper
						.createDialog(ManagerGoogleDriveActivity.this,
								R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	}
}
