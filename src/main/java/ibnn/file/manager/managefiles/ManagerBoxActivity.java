/*
 * Lists the contents of a Box cloud folder as a list or grid and lets the user open folders, move
 * back along a breadcrumb path, select items, and then cut or copy and paste, delete, rename,
 * create folders, or download a file and open it. Each network action runs in an AsyncTask whose
 * background step uses the shared boxClient, which createBoxClient builds on first use from stored
 * tokens. Most of these tasks finish by starting a LoadListTask so the listing is fetched again.
 * Navigation state is currentFolder, a Box id where null means the root, plus pathStack, whose
 * entries are "id||name" strings. Selection state is selectMode and selectedItems; cut or copy
 * moves the selection into clipboardItems and saves the operation in the "clipboard_operation"
 * preference, which PasteTask reads later.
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

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;
import com.box.sdk.ProgressListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ManagerBoxActivity extends Activity {
	/**
	 * Shared Box connection. It stays null until a background task needs it and then comes from
	 * createBoxClient. The copy-to menu cases set it back to null, so the next task builds a fresh
	 * connection from whatever tokens are stored then.
	 */
	private BoxAPIConnection boxClient;
	/**
	 * Box id of the folder on screen. Null stands for the account root, which the load, paste and
	 * create-folder tasks resolve through BoxFolder.getRootFolder.
	 */
	private String currentFolder = null;
	/**
	 * items backs the visible list. selectedItems holds the rows picked in select mode.
	 * clipboardItems holds a copy of the selection taken by cut or copy, for PasteTask. FileItem
	 * does not override equals, so contains and remove match by reference, not by name.
	 */
	private ArrayList<FileItem> items, selectedItems, clipboardItems;
	private FileAdapter adapter;
	/**
	 * Loaded once in onCreate. currentIcon is scratch space that holds the last icon iconForFile
	 * returned.
	 */
	private Drawable folderIcon, defaultAppIcon, videoIcon, audioIcon,
			imageIcon, textIcon, excelIcon, wordIcon, epubIcon, xmlIcon,
			htmlIcon, compressedIcon, zipIcon, pdfIcon, fileIcon, currentIcon;
	/**
	 * Breadcrumb of the folders opened from the root, oldest first, each entry "id||name". Opening
	 * folder id "123" named "Docs" pushes "123||Docs". The last entry is always the folder being
	 * shown, and an empty stack means the root.
	 */
	private ArrayList<String> pathStack;
	/**
	 * List scroll state saved just before opening a folder. showFileList restores it only when
	 * restoreListState is true: navigateBack sets the flag and openItem clears it.
	 */
	private Parcelable listState;
	private ListView listView;
	private Animation fadeInAnimation;
	private ProgressBar loadingBar, progressBar;
	private GridView gridView;
	/**
	 * While selectMode is true, row clicks toggle selection instead of opening items.
	 * suppressProgress, when true, stops progressListener from moving the download bar.
	 * selectAllFlag remembers whether the last select-all press selected everything.
	 */
	private boolean selectMode, suppressProgress, selectAllFlag,
			restoreListState;
	/**
	 * One slot for the dialog of whichever task is running. Each task's onPreExecute replaces it,
	 * and its result step dismisses whatever the field holds at that time.
	 */
	private Dialog progressDialog;
	/**
	 * Overlay panels added to the window's content frame. Each is non-null only while shown and is
	 * set back to null when removed. The hide methods and onBackPressed use that null test to tell
	 * whether a panel is open.
	 */
	private RelativeLayout selectMenuView, clipboardMenuView, deleteMenuView,
			contextMenuView;
	/**
	 * Count label inside the select bar. It is only valid after showSelectMenu has run.
	 */
	private TextView selectedCountText;
	/**
	 * downloadFileName is the name of the row being downloaded and becomes the local file name.
	 * dateFormat is the user's pattern for the date column.
	 */
	private String downloadFileName, dateFormat;
	/**
	 * Counts progress callbacks so the bar is not redrawn on every chunk.
	 */
	private int progressTick;
	/**
	 * Item chosen in showRenameDialog; RenameTask reads it on its background thread.
	 */
	private FileItem renameTarget;

	/**
	 * Orders by name ignoring case. sortItems applies it before splitting folders from files, so
	 * each group stays alphabetical.
	 */
	private static Comparator<FileItem> nameComparator = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem file1, FileItem file2) {
			int result = 0;
			try {
				result = file1.name.compareToIgnoreCase(file2.name);
			} catch (ArrayIndexOutOfBoundsException e) {
				result = 0;
			}
			return result;
		}
	};

	/**
	 * Passed to BoxFile.download by DownloadTask, so the SDK calls it on the download's background
	 * thread.
	 */
	ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onProgressChanged(long numBytes, long totalBytes) {
			// only refresh the bar on every few callbacks
			if (progressTick++ > 10) {
				// The post-increment compares the old value. Calls 1 to 11 only count up, call 12
				// sees 11 > 10 and redraws, and the counter then restarts at 0, so the bar moves
				// on every 12th callback.
				progressTick = 0;
				// Multiplying before dividing, in long, keeps the percentage from truncating to
				// zero. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
				final int percent = (int) (100 * numBytes / totalBytes);

				if (!suppressProgress) {
					try {
						// Any error from updating the bar is swallowed, so it cannot break the
						// download.
						progressBar.setProgress(percent);
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Creates the empty lists, reads the date pattern and loads the icons, then matches the layout
	 * toggle buttons to the stored sort_type and starts the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		TextView titleTextView = ((TextView) findViewById(R.id.titletext));
		titleTextView.setSelected(true);
		AppHelper.applyFont(titleTextView, this);
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		clipboardItems = new ArrayList<FileItem>();
		pathStack = new ArrayList<String>();
		// Falls back to "yyyy-MM-dd hh:mm" when the user has not picked a pattern.
		dateFormat = AppHelper.getStringPreference(this,
				"list_date_preference", "yyyy-MM-dd hh:mm");
		folderIcon = getResources().getDrawable(R.drawable.folder);
		defaultAppIcon = getResources().getDrawable(
				R.drawable.default_app_icon);
		videoIcon = getResources().getDrawable(R.drawable.file_video);
		audioIcon = getResources().getDrawable(R.drawable.file_audio);
		imageIcon = getResources().getDrawable(R.drawable.file_image);
		textIcon = getResources().getDrawable(R.drawable.file_txt);
		excelIcon = getResources().getDrawable(R.drawable.file_excel);
		wordIcon = getResources().getDrawable(R.drawable.file_msword);
		epubIcon = getResources().getDrawable(R.drawable.file_epub);
		xmlIcon = getResources().getDrawable(R.drawable.file_xml);
		htmlIcon = getResources().getDrawable(R.drawable.file_html);
		compressedIcon = getResources()
				.getDrawable(R.drawable.file_compressed);
		zipIcon = getResources().getDrawable(R.drawable.file_zip);
		pdfIcon = getResources().getDrawable(R.drawable.file_pdf);
		fileIcon = getResources().getDrawable(R.drawable.file);
		currentIcon = fileIcon;
		try {
			// sort_type 0 selects the list layout and any other value selects the grid. The two
			// toolbar buttons swap visibility the same way OnClickSortList and OnClickSortGrid do.
			int sortType = AppHelper.getIntPreference(this, "sort_type", 0);

			if (sortType == 0) {
				ImageButton button1 = (ImageButton) findViewById(R.id.imageButton1);
				button1.setVisibility(View.INVISIBLE);
				ImageButton button2 = (ImageButton) findViewById(R.id.imageButton2);
				button2.setVisibility(View.VISIBLE);
			} else {
				ImageButton button1 = (ImageButton) findViewById(R.id.imageButton1);
				button1.setVisibility(View.VISIBLE);
				ImageButton button2 = (ImageButton) findViewById(R.id.imageButton2);
				button2.setVisibility(View.INVISIBLE);
			}
			((ImageView) findViewById(R.id.titleicon_ind))
					.setBackgroundResource(R.drawable.box_ind);
		} catch (Exception e) {
		}

		try {
			// The first listing is loaded only when the launching intent carries no extras. With
			// extras, nothing is fetched here.
			if (getIntent().getExtras() == null) {
				new LoadListTask().execute(new String[] {});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Leaves the screen with the same cache clear and slide animation that navigateBack uses at
	 * the root.
	 */
	public void goBack(View v) {
		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View v) {
		navigateBack();
	}

	/**
	 * Picks an icon from the name's ending. The check is case-sensitive and the first match wins,
	 * so "report.PDF" gets the generic fileIcon and "a.tar.gz" gets compressedIcon through ".gz".
	 * A null name throws inside the try and returns null.
	 */
	private Drawable iconForFile(String path) {
		Drawable d = null;
		try {

			if (path.endsWith(".txt")) {
				d = textIcon;
			} else if (path.endsWith(".jpg") || path.endsWith(".png")) {
				d = imageIcon;
			} else if (path.endsWith(".mp3") || path.endsWith(".wav")) {
				d = audioIcon;
			} else if (path.endsWith(".avi") || path.endsWith(".mp4")
					|| path.endsWith(".3gp")) {
				d = videoIcon;
			} else if (path.endsWith(".apk")) {
				d = defaultAppIcon;
			} else if (path.endsWith(".xlsx") || path.endsWith(".xls")) {
				d = excelIcon;
			} else if (path.endsWith(".doc") || path.endsWith(".docx")) {
				d = wordIcon;
			} else if (path.endsWith(".epub")) {
				d = epubIcon;
			} else if (path.endsWith(".xml")) {
				d = xmlIcon;
			} else if (path.endsWith(".html")) {
				d = htmlIcon;
			} else if (path.endsWith(".gz") || path.endsWith(".tar")
					|| path.endsWith(".rar") || path.endsWith(".bz2")
					|| path.endsWith(".7z") || path.endsWith(".tgz")) {
				d = compressedIcon;
			} else if (path.endsWith(".zip")) {
				d = zipIcon;
			} else if (path.endsWith(".pdf")) {
				d = pdfIcon;
			} else {
				d = fileIcon;
			}
		} catch (Exception e) {
		}
		return d;
	}

	/**
	 * Type 0 means a folder. It saves the scroll position, makes the folder current, pushes
	 * "id||name" and reloads. Any other type downloads the file and then opens it. The holder's
	 * path is the Box id copied from its FileItem.
	 */
	private void openItem(final ViewHolder holder) {
		try {
			if (holder != null) {
				if (holder.type == 0) {
					listState = listView.onSaveInstanceState();
					items.clear();
					currentFolder = holder.path;
					pathStack.add(holder.path + "||"
							+ holder.nameView.getText().toString());
					new LoadListTask().execute(new String[] {});
					// The task's result is delivered later on this same UI thread, so showFileList
					// sees false and the new folder starts at the top instead of the parent's
					// saved position.
					restoreListState = false;
				} else {
					// The row's visible name is used as the local file name. DownloadTask rejects
					// names that would resolve outside its folder.
					downloadFileName = holder.nameView.getText().toString();
					new DownloadTask().execute(new ViewHolder[] { holder });
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Builds a list adapter over items and wires the click and long-click handlers. It then hides
	 * the grid and fades the list in. Selected rows are drawn in selectedColor across all three
	 * text views.
	 */
	private void showFileList() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int detailColor = getResources()
					.getColor(R.color.f_color_14);

			adapter = new FileAdapter(ManagerBoxActivity.this,
					R.layout.folder_file_row_list, items);

			// listView is only looked up in LoadListTask.onPreExecute. Until then this branch does
			// nothing.
			if (listView == null || adapter == null) {
			} else {

				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);

				// The saved position is reapplied only after back navigation, so going up one
				// level returns to where the user was in the parent.
				if (listState != null && restoreListState == true)
					listView.onRestoreInstanceState(listState);

				listView.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(final AdapterView<?> parent,
							final View view, final int position,
							final long id) {

						// The click already arrives on the UI thread, so runOnUiThread runs the
						// body at once.
						runOnUiThread(new Runnable() {
							public void run() {
								ViewHolder holder = (ViewHolder) view.getTag();
								if (selectMode) {
									// The FileItem is taken from the icon's tag, which getView
									// sets on every bind.
									FileItem item = ((FileItem) holder.icon
											.getTag());
									if (selectedItems.contains(item)) {
										holder.nameView
												.setTextColor(normalColor);
										holder.descriptionView
												.setTextColor(detailColor);
										holder.description2View
												.setTextColor(detailColor);
										selectedItems.remove(item);
									} else {
										holder.nameView
												.setTextColor(selectedColor);
										holder.descriptionView
												.setTextColor(selectedColor);
										holder.description2View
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

				// A long press first opens select mode; showSelectMenu clears any earlier
				// selection. It then adds the pressed row. Returning true consumes the press so
				// the ordinary click handler does not toggle the row straight back off.
				listView.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (!selectMode) {
							showSelectMenu(null);
						}
						try {
							ViewHolder holder = (ViewHolder) view.getTag();
							if (holder != null) {
								final FileItem item = ((FileItem) holder.icon
										.getTag());
								if (!selectedItems.contains(item)) {
									selectedItems.add(item);
									holder.nameView
											.setTextColor(selectedColor);
									holder.descriptionView
											.setTextColor(selectedColor);
									holder.description2View
											.setTextColor(selectedColor);
									selectedCountText.setText(selectedItems
											.size()
											+ " "
											+ getString(R.string.selected));
								}
							}
						} catch (Exception e) {
							// Any failure while selecting closes the screen.
							finish();
						}

						return true;
					}
				});

				// fadeInAnimation is created in LoadListTask.onPreExecute, so this relies on a
				// load having started first.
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
	 * Grid version of showFileList. Grid rows only have an icon and a name, so only the name shows
	 * the selection color. It relies on listView having been looked up by
	 * LoadListTask.onPreExecute.
	 */
	private void showFileGrid() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);

			adapter = new FileAdapter(ManagerBoxActivity.this,
					R.layout.folder_file_row_grid, items);

			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);

			gridView.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(final AdapterView<?> parent,
						final View view, final int position, final long id) {
					ViewHolder holder = (ViewHolder) view.getTag();

					if (selectMode) {
						FileItem item = ((FileItem) holder.icon.getTag());
						if (selectedItems.contains(item)) {
							holder.nameView.setTextColor(normalColor);
							selectedItems.remove(item);
						} else {
							holder.nameView.setTextColor(selectedColor);
							selectedItems.add(item);
						}
						selectedCountText.setText(selectedItems.size() + " "
								+ getString(R.string.selected));
					} else {
						openItem(holder);
					}
				}

			});

			// Unlike the list handler, this one only opens select mode. It adds nothing to
			// selectedItems and returns false.
			gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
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
	 * Sorts in place by name, then rebuilds the same list with folders first. Files "beta.txt" and
	 * "alpha.txt" and folders "Zoo" and "Music" end up as Music, Zoo, alpha.txt, beta.txt. The
	 * returned list is the argument itself.
	 */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> fileItems) {
		try {

			Collections.sort(fileItems, nameComparator);
			ArrayList<FileItem> folderItems = new ArrayList<FileItem>();
			ArrayList<FileItem> fileItemsNew = new ArrayList<FileItem>();
			Iterator<FileItem> ite = fileItems.iterator();
			while (ite.hasNext()) {
				FileItem item = ite.next();
				if (item.type == 0) {
					folderItems.add(item);
				} else {
					fileItemsNew.add(item);
				}
			}
			fileItems.clear();
			Iterator<FileItem> ite2 = folderItems.iterator();
			while (ite2.hasNext()) {
				FileItem item2 = ite2.next();
				fileItems.add(item2);
			}
			Iterator<FileItem> ite3 = fileItemsNew.iterator();
			while (ite3.hasNext()) {
				FileItem item3 = ite3.next();
				fileItems.add(item3);
			}
			folderItems.clear();
			fileItemsNew.clear();
		} catch (Exception e) {
		}
		return fileItems;
	}

	/**
	 * Called from background loops. It posts each append to the UI thread, so items is only
	 * changed there. Each post is queued before doInBackground returns, so it runs ahead of the
	 * result step that sorts and shows items.
	 */
	private void addItem(final String name, final String description,
			final String dateText, final Drawable icon, final int type,
			final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.dateText = dateText;
				item.icon = icon;
				item.type = type;
				item.path = path;
				items.add(item);
			}
		});
	}

	/**
	 * Same as addItem, but appends to the given list. The delete and clipboard panels use it to
	 * build lists separate from the main one.
	 */
	private void addItemTo(final String name, final String description,
			final String dateText, final Drawable icon, final int type,
			final String path, final ArrayList<FileItem> itemsTo) {
		runOnUiThread(new Runnable() {
			public void run() {
				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.dateText = dateText;
				item.icon = icon;
				item.type = type;
				item.path = path;
				itemsTo.add(item);
			}
		});
	}

	/**
	 * With an empty stack the screen closes. With more than one entry the previous entry becomes
	 * current: ["1||A","2||B"] turns into currentFolder "1" and ["1||A"]. A single entry means the
	 * parent is the root, so the stack is cleared and currentFolder is set to null.
	 */
	private void navigateBack() {
		try {
			if (pathStack.size() == 0) {
				AppHelper.clearCacheAsync(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
			} else {
				if (pathStack.size() > 1) {
					String[] pathEntry = pathStack.get(pathStack.size() - 2)
							.split("\\|\\|");
					currentFolder = pathEntry[0];
					pathStack.remove(pathStack.size() - 1);
				} else {
					pathStack.clear();
					currentFolder = null;
				}
				// Asks showFileList to reapply the scroll position saved when the folder being
				// left was opened.
				restoreListState = true;
				if (!isFinishing()) {
					new LoadListTask().execute(new String[] {});
				}
			}
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar from scratch: a root element followed by one element per
	 * pathStack entry, each tagged with its folder id. Clicks are ignored while select mode is on,
	 * so the selection is not dropped by a reload.
	 */
	private void updatePathBar() {
		try {
			LinearLayout pathView = (LinearLayout) findViewById(R.id.path);
			if (pathView != null) {
				pathView.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout rootElement = (LinearLayout) inflater.inflate(
						R.layout.path_elements,
						(ViewGroup) pathView.getParent(), false);
				TextView rootText = (TextView) rootElement.findViewById(R.id.path_text);
				rootText.setBackgroundResource(R.drawable.background_v11);
				// The root element clears the whole path and reloads the root listing.
				rootText.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!selectMode) {
							pathStack.clear();
							currentFolder = null;
							new LoadListTask().execute(new String[] {});
						}
					}
				});
				pathView.addView(rootElement);
				if (pathStack.size() > 0) {
					Iterator<String> data = pathStack.iterator();
					while (data.hasNext()) {
						String str = data.next();
						// split[0] is the folder id, kept in the tag; split[1] is the name shown.
						String[] split = str.split("\\|\\|");
						LinearLayout element = (LinearLayout) inflater.inflate(
								R.layout.path_elements,
								(ViewGroup) pathView.getParent(), false);
						TextView elementText = (TextView) element
								.findViewById(R.id.path_text);
						AppHelper.applyFont(elementText, this);
						elementText.setText(split[1]);
						elementText.setTag(split[0]);
						// Copies stack entries up to and including the one whose id matches the
						// clicked tag. With ["1||A","2||B","3||C"], clicking B leaves
						// ["1||A","2||B"] and currentFolder "2". If no entry matches, the whole
						// stack is kept.
						elementText.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								try {
									String folderId = "";
									if (!selectMode) {
										currentFolder = (String) v.getTag();
										ArrayList<String> newPathStack = new ArrayList<String>();
										for (int i = 0; i < pathStack.size(); i++) {
											newPathStack.add(pathStack.get(i));
											String[] entry = pathStack.get(i)
													.split("\\|\\|");
											folderId = entry[0];
											if (folderId
													.contentEquals(currentFolder)) {
												break;
											}
										}
										pathStack = newPathStack;
										new LoadListTask()
												.execute(new String[] {});
									}
								} catch (Exception e) {
								}
							}
						});
						pathView.addView(element);
					}
				}
				// Keeps the deepest folder in view when the path is wider than the bar.
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * The helper thread only posts to the scroll view's queue. fullScroll then runs on the UI
	 * thread after the current pass, once the new breadcrumb children have been added.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (scrollView != null) {
			new Thread(new Runnable() {
				public void run() {
					scrollView.post(new Runnable() {
						public void run() {
							scrollView
									.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Opens a downloaded local file by its name ending. APKs, text, images, audio, video and zip
	 * files each go to a dedicated handler. Anything else shows a chooser dialog whose five
	 * buttons open the file as text, image, audio, video or any type.
	 */
	private void openFile(final String src) {
		try {
			if (src != null) {
				if (src.endsWith(".apk")) {
					AppHelper.installApk(this, src);
				} else if (src.endsWith(".txt")) {
					AppHelper.openTextFile(this, src);
				} else if (src.endsWith(".png") || src.endsWith(".jpg")) {
					// ImageDetailActivity gets the path through AppState fields, not through the
					// intent.
					AppState.storageType = 4;
					AppState.currentPath = src;
					Intent intent = new Intent(ManagerBoxActivity.this,
							ImageDetailActivity.class);
					intent.putExtra("hideMenu", true);
					startActivity(intent);
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (src.endsWith(".mp3") || src.endsWith(".wav")
						|| src.endsWith(".wma")) {

					try {
						// Removes the stored "audio_list" file from the private "store" directory
						// before the player starts on this single file. A missing file or a
						// failure is ignored.
						File audioList = new File(getDir("store", Context.MODE_PRIVATE),
								"audio_list");
						audioList.delete();
					} catch (Exception e) {
					}

					// The player gets its source through a static field on AudioPlayService.
					AudioPlayService.audioFileLocation = src;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2,
							R.anim.fade_out_500);
				} else if (src.endsWith(".avi") || src.endsWith(".mp4")
						|| src.endsWith(".3gp")) {
					AppState.currentVideoPath = src;
					startActivity(new Intent(this, VideoPlayerActivity.class));
				} else if (src.endsWith(".zip")) {
					AppHelper.openZipFile(this, src);
				} else {
					// Each option calls the matching AppHelper opener and then dismisses the
					// dialog, so exactly one handler runs per pick.
					Dialog dialog = AppHelper.createDialog(this,
							R.layout.custom_dialog_9, true);
					try {
						((TextView) dialog.findViewById(R.id.app_name))
								.setSelected(true);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.text), this);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.image),
								this);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.audio),
								this);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.video),
								this);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.general),
								this);
						AppHelper.applyFont(
								(TextView) dialog.findViewById(R.id.app_name),
								this);
						((TextView) dialog.findViewById(R.id.text))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										AppHelper.openTextFile(
												ManagerBoxActivity.this, src);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.image))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										AppHelper.openImageFile(
												ManagerBoxActivity.this, src);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.audio))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										AppHelper.openAudioFile(
												ManagerBoxActivity.this, src);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.video))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										AppHelper.openVideoFile(
												ManagerBoxActivity.this, src);
										dialog.dismiss();
									}
								});
						((TextView) dialog.findViewById(R.id.general))
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										AppHelper.openAnyFile(
												ManagerBoxActivity.this, src);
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
	 * Loads the current folder. onPreExecute clears the old rows and shows the loader,
	 * doInBackground fetches the children from Box, and the result step sorts them and draws the
	 * list or grid and the breadcrumb. sortType is read when the task is constructed.
	 */
	class LoadListTask extends AsyncTask<String, Void, Void> {
		int sortType = AppHelper.getIntPreference(ManagerBoxActivity.this,
				"sort_type", 0);

		@Override
		protected Void doInBackground(String... params) {
			return loadFolderEntries(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showList(result);
		}

		/**
		 * onPostExecute already runs on the UI thread; the extra post also runs after the appends
		 * queued by addItem.
		 */
		protected void showList(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					boolean finished = isFinishing();
					try {
						if (!finished) {
							// Sorting happens here, on the UI thread, once the queued appends have
							// filled items.
							items = sortItems(items);
							if (sortType == 0) {
								showFileList();
							} else {
								showFileGrid();
							}
							updatePathBar();
						}
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				if (!isFinishing()) {
					try {
						// Each load creates a fresh fade animation for showFileList and
						// showFileGrid.
						fadeInAnimation = AnimationUtils.loadAnimation(
								ManagerBoxActivity.this, R.anim.fade_in_2);
						// The adapter was built over this same list object, so both the list and
						// the adapter are emptied before the new rows arrive.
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

					// Views are looked up on every load. The list is set to GONE and the grid to
					// INVISIBLE until the result step shows the right one.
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
		 * Returns without touching items when there is no network, so the screen then shows an
		 * empty listing. Each child costs an extra getInfo request for its size and creation date.
		 * Any exception ends the loop, and entries already queued are still shown.
		 */
		protected Void loadFolderEntries(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if (AppHelper.isNetworkAvailable(ManagerBoxActivity.this)) {
					try {

						// createBoxClient also refreshes the tokens over the network, which is
						// only allowed off the UI thread.
						if (boxClient == null) {
							boxClient = createBoxClient(ManagerBoxActivity.this);
						}
						BoxFolder parentFolder;

						if (currentFolder != null) {
							parentFolder = new BoxFolder(
									boxClient, currentFolder);
						} else {
							parentFolder = BoxFolder.getRootFolder(boxClient);
						}
						// Iterating the BoxFolder walks its children through the SDK, which
						// fetches them over the network as the loop advances.
						for (BoxItem.Info itemInfo : parentFolder) {
							if (itemInfo instanceof BoxFolder.Info) {
								BoxFolder folder = new BoxFolder(
										boxClient, itemInfo.getID());
								JSONObject infoJSON = new JSONObject(
										folder.getInfo(
												"size",
												"created_at"));
								// The timestamp is parsed with a fixed US locale, so parsing does
								// not depend on the device's language. It is then reformatted with
								// the user's pattern through DateFormat.format.
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
								Date date = format.parse(infoJSON
										.optString("created_at"));
								// Folders get type 0 and files type 1. The Box id is stored in
								// path and later used as the key for every API call.
								addItem(itemInfo.getName(),
										AppHelper.formatSize(Long
												.valueOf(infoJSON
														.optString("size"))),
										(String) DateFormat.format(dateFormat,
												date.getTime()), folderIcon, 0,
										itemInfo.getID());
							} else {
								BoxFile fileRef = new BoxFile(
										boxClient, itemInfo.getID());
								JSONObject infoJSON = new JSONObject(
										fileRef.getInfo("size",
												"created_at"));
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
								Date date = format.parse(infoJSON
										.optString("created_at"));
								currentIcon = iconForFile(itemInfo.getName());
								addItem(itemInfo.getName(),
										AppHelper.formatSize(Long
												.valueOf(infoJSON
														.optString("size"))),
										(String) DateFormat.format(dateFormat,
												date.getTime()), currentIcon, 1,
										itemInfo.getID());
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
	}

	/**
	 * Row views cached on each inflated row, plus the type and Box id of the bound item, so
	 * openItem can act on a row without looking up its FileItem. In grid rows the two description
	 * views stay null.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameView, descriptionView, description2View;
		int type;
		String path;
	}

	/**
	 * One row of a listing. type is 0 for a folder and 1 for a file. path holds the Box id.
	 * description holds the formatted size, and dateText holds the formatted creation date.
	 */
	protected class FileItem {
		protected String name;
		protected String description;
		protected String dateText;
		protected Drawable icon;
		protected int type;
		protected String path;
	}

	/**
	 * Binds FileItem rows for either layout. sortType is read at construction, so an adapter built
	 * after a layout change uses the new row layout. holder is scratch space reused for each
	 * getView call.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> items;
		private ViewHolder holder;
		private int sortType = AppHelper.getIntPreference(
				ManagerBoxActivity.this, "sort_type", 0);
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int nameColor = getResources().getColor(R.color.color_13);
		final int detailColor = getResources().getColor(R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			// Keeps its own reference to the backing list for lookups by position.
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			try {
				// A recycled row already carries its holder in the tag. A new row is inflated here
				// and gets its holder below.
				if (sortType == 0) {
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_list, parent,
								false);
					} else {
						holder = (ViewHolder) v.getTag();
					}

				} else {
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent,
								false);
					} else {
						holder = (ViewHolder) v.getTag();
					}
				}
				if (v != null) {
					try {
						// a recycled row already carries its holder
						if (convertView == null) {
							if (sortType == 0) {
								holder = new ViewHolder();
								holder.icon = (ImageView) v
										.findViewById(R.id.icon);
								holder.nameView = (TextView) v
										.findViewById(R.id.name);
								holder.nameView.setSelected(true);
								holder.descriptionView = (TextView) v
										.findViewById(R.id.description);
								holder.description2View = (TextView) v
										.findViewById(R.id.description_2);
								holder.description2View.setSelected(true);
								v.setTag(holder);
							} else {
								holder = new ViewHolder();
								holder.icon = (ImageView) v
										.findViewById(R.id.imageView1);
								holder.nameView = (TextView) v
										.findViewById(R.id.textView1);
								holder.nameView.setSelected(true);
								v.setTag(holder);
							}
						}
						final FileItem item = items.get(position);
						if (item != null) {
							// The icon's tag carries the bound item so the click handlers can
							// recover it.
							holder.icon.setTag(item);
							// setBackground only exists from API 16. Older devices take the
							// deprecated setBackgroundDrawable.
							if (android.os.Build.VERSION.SDK_INT > 15) {
								holder.icon.setBackground(item.icon);
							} else {
								holder.icon.setBackgroundDrawable(item.icon);
							}

							if (sortType == 0) {
								holder.nameView.setText(item.name);
								holder.descriptionView
										.setText(item.description);
								holder.description2View
										.setText(item.dateText);
							} else {
								holder.nameView.setText(item.name);
							}
							holder.type = item.type;
							holder.path = item.path;
							// Colors are set on every bind so a recycled row does not keep the
							// selection color of the item it showed before.
							if (sortType == 0) {
								if (selectedItems != null
										&& selectedItems.contains(item)) {
									holder.nameView
											.setTextColor(selectedColor);
									holder.descriptionView
											.setTextColor(selectedColor);
									holder.description2View
											.setTextColor(selectedColor);
								} else {
									holder.nameView
											.setTextColor(nameColor);
									holder.descriptionView
											.setTextColor(detailColor);
									holder.description2View
											.setTextColor(detailColor);
								}
							} else {
								if (selectedItems != null
										&& selectedItems.contains(item)) {
									holder.nameView
											.setTextColor(selectedColor);
								} else {
									holder.nameView
											.setTextColor(nameColor);
								}
							}
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			return v;
		}
	}

	/**
	 * Dispatches clicks from the context menu panel. After any case, including ids not listed, the
	 * panel is hidden.
	 */
	public void OnClickPrefs(View v) {

		try {
			switch (v.getId()) {
			case R.id.menu_cut: {
				moveSelectionToClipboard(0);
				break;
			}

			case R.id.menu_copy: {
				moveSelectionToClipboard(1);
				break;
			}

			case R.id.menu_delete: {
				new DeleteMenuTask().execute(new String[] {});
				break;
			}

			case R.id.menu_rename: {
				showRenameDialog();
				break;
			}

			// Each "copy to" case writes the selection as "id||folder||name" or "id||file||name"
			// under "files_to_copy" and then opens PickFolder. The four cases differ only in the
			// copy_to extra, and OnClickShowMenu labels each button with its destination. Select
			// mode then ends and the connection is dropped.
			case R.id.menu_copy_1: {
				try {
					ArrayList<String> pathList = new ArrayList<String>();
					Iterator<FileItem> ite = selectedItems.iterator();
					while (ite.hasNext()) {
						FileItem item = ite.next();
						if (item.type == 0) {
							pathList.add(item.path + "||" + "folder" + "||"
									+ item.name);
						} else {
							pathList.add(item.path + "||" + "file" + "||"
									+ item.name);
						}
					}
					// Saved before PickFolder starts so the list is already stored when it opens.
					AppHelper.saveStringList(pathList, this, "files_to_copy");
					Intent picker = new Intent(ManagerBoxActivity.this,
							PickFolder.class);
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 0);
					startActivity(picker);
					OnClickSelectDone(null);
					boxClient = null;
				} catch (Exception e) {
				}
				break;
			}

			case R.id.menu_copy_2: {
				try {
					ArrayList<String> pathList = new ArrayList<String>();
					Iterator<FileItem> ite = selectedItems.iterator();
					while (ite.hasNext()) {
						FileItem item = ite.next();
						if (item.type == 0) {
							pathList.add(item.path + "||" + "folder" + "||"
									+ item.name);
						} else {
							pathList.add(item.path + "||" + "file" + "||"
									+ item.name);
						}
					}
					AppHelper.saveStringList(pathList, this, "files_to_copy");
					Intent picker = new Intent(ManagerBoxActivity.this,
							PickFolder.class);
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 2);
					startActivity(picker);
					OnClickSelectDone(null);
					boxClient = null;
				} catch (Exception e) {
				}
				break;
			}

			case R.id.menu_copy_3: {
				try {
					ArrayList<String> pathList = new ArrayList<String>();
					Iterator<FileItem> ite = selectedItems.iterator();
					while (ite.hasNext()) {
						FileItem item = ite.next();
						if (item.type == 0) {
							pathList.add(item.path + "||" + "folder" + "||"
									+ item.name);
						} else {
							pathList.add(item.path + "||" + "file" + "||"
									+ item.name);
						}
					}
					AppHelper.saveStringList(pathList, this, "files_to_copy");
					Intent picker = new Intent(ManagerBoxActivity.this,
							PickFolder.class);
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 3);
					startActivity(picker);
					OnClickSelectDone(null);
					boxClient = null;
				} catch (Exception e) {
				}
				break;
			}

			case R.id.menu_copy_4: {
				try {
					ArrayList<String> pathList = new ArrayList<String>();
					Iterator<FileItem> ite = selectedItems.iterator();
					while (ite.hasNext()) {
						FileItem item = ite.next();
						if (item.type == 0) {
							pathList.add(item.path + "||" + "folder" + "||"
									+ item.name);
						} else {
							pathList.add(item.path + "||" + "file" + "||"
									+ item.name);
						}
					}
					AppHelper.saveStringList(pathList, this, "files_to_copy");
					Intent picker = new Intent(ManagerBoxActivity.this,
							PickFolder.class);
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 1);
					startActivity(picker);
					OnClickSelectDone(null);
					boxClient = null;
				} catch (Exception e) {
				}
				break;
			}
			}

			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * action is 0 for cut and 1 for copy, the values PasteTask and ClipboardMenuTask test. It
	 * shows the paste button, stores the operation, removes the select bar and copies the
	 * selection into the clipboard. An empty or null selection does nothing.
	 */
	private void moveSelectionToClipboard(int action) {
		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {
					ImageButton pasteButton = (ImageButton) findViewById(R.id.imageButton3);
					pasteButton.setVisibility(View.VISIBLE);
					ImageButton clipboardButton = (ImageButton) findViewById(R.id.imageButton4);
					clipboardButton.setVisibility(View.INVISIBLE);

					AppHelper.setIntPreference(this, "clipboard_operation",
							action);
					if (selectMenuView != null) {
						selectMenuView.setVisibility(View.INVISIBLE);
						Animation anim = AnimationUtils.loadAnimation(this,
								R.anim.fade_out_2);
						selectMenuView.startAnimation(anim);
						((ViewManager) selectMenuView.getParent())
								.removeView(selectMenuView);
						selectMenuView = null;
					}
					selectMode = false;
					selectAllFlag = false;
					adapter.notifyDataSetChanged();
					clipboardItems.clear();
					// Must come before OnClickSelectDone, which clears selectedItems. Reversing
					// the order would leave the clipboard empty.
					clipboardItems.addAll(selectedItems);
					OnClickHideMenu(null);
					OnClickSelectDone(null);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the clipboard panel only when an operation is stored, at least one item is held, and
	 * the panel is not already open.
	 */
	public void OnClickPaste(View v) {
		try {
			int clipboardOp = AppHelper.getIntPreference(this,
					"clipboard_operation", -1);
			if (clipboardOp != -1) {
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						if (clipboardMenuView == null) {
							new ClipboardMenuTask().execute(new String[] {});
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to the list layout for the items already loaded, without fetching again.
	 */
	public void OnClickSortList(View v) {
		try {
			// Stored before showFileList because FileAdapter reads sort_type when it is
			// constructed.
			AppHelper.setIntPreference(this, "sort_type", 0);
			ImageButton button1 = (ImageButton) findViewById(R.id.imageButton1);
			button1.setVisibility(View.INVISIBLE);
			ImageButton button2 = (ImageButton) findViewById(R.id.imageButton2);
			button2.setVisibility(View.VISIBLE);
			showFileList();
		} catch (Exception e) {
		}
	}

	/**
	 * Grid counterpart of OnClickSortList; the stored value 1 makes new adapters inflate grid
	 * rows.
	 */
	public void OnClickSortGrid(View v) {
		try {
			AppHelper.setIntPreference(this, "sort_type", 1);
			ImageButton button1 = (ImageButton) findViewById(R.id.imageButton1);
			button1.setVisibility(View.VISIBLE);
			ImageButton button2 = (ImageButton) findViewById(R.id.imageButton2);
			button2.setVisibility(View.INVISIBLE);
			showFileGrid();
		} catch (Exception e) {
		}
	}

	/**
	 * Each press flips between everything and nothing. With 5 items, the first press shows "5
	 * selected" and the next shows "0 selected". notifyDataSetChanged repaints the colors of every
	 * visible row.
	 */
	public void OnClickSelectAll(View v) {
		try {
			selectAllFlag = !selectAllFlag;
			selectedItems.clear();
			if (selectAllFlag) {
				Iterator<FileItem> ite = items.iterator();
				while (ite.hasNext()) {
					FileItem item = ite.next();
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
	 * Builds the context menu overlay for a non-empty selection, with cut, copy, four "copy to"
	 * targets, delete and rename.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if (selectedItems != null) {
				if (selectedItems.size() > 0) {
					FrameLayout layout = (FrameLayout) getWindow()
							.getDecorView().findViewById(android.R.id.content);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					contextMenuView = (RelativeLayout) View.inflate(this,
							R.layout.menu_6, null);
					AppHelper.applyFont(
							(TextView) contextMenuView
									.findViewById(R.id.menu_cut), this);
					AppHelper.applyFont(
							(TextView) contextMenuView
									.findViewById(R.id.menu_copy), this);
					TextView menu_copy_1 = ((TextView) contextMenuView
							.findViewById(R.id.menu_copy_1));
					menu_copy_1.setText(getString(R.string.copy_to) + " "
							+ getString(R.string.sd_card));
					TextView menu_copy_2 = ((TextView) contextMenuView
							.findViewById(R.id.menu_copy_2));
					menu_copy_2.setText(getString(R.string.copy_to) + " "
							+ getString(R.string.onedrive));
					TextView menu_copy_3 = ((TextView) contextMenuView
							.findViewById(R.id.menu_copy_3));
					menu_copy_3.setText(getString(R.string.copy_to) + " "
							+ getString(R.string.dropbox));
					TextView menu_copy_4 = ((TextView) contextMenuView
							.findViewById(R.id.menu_copy_4));
					menu_copy_4.setText(getString(R.string.copy_to) + " "
							+ getString(R.string.google_drive));
					AppHelper.applyFont(menu_copy_1, this);
					AppHelper.applyFont(menu_copy_2, this);
					AppHelper.applyFont(menu_copy_3, this);
					AppHelper.applyFont(menu_copy_4, this);
					AppHelper.applyFont(
							(TextView) contextMenuView
									.findViewById(R.id.menu_delete), this);
					AppHelper.applyFont(
							(TextView) contextMenuView
									.findViewById(R.id.menu_rename), this);
					if (selectedItems != null) {
						// Rename acts on a single item, so its row and divider are hidden when
						// more than one item is selected.
						if (selectedItems.size() > 1) {
							contextMenuView.findViewById(
									R.id.line_menu_rename).setVisibility(
									View.GONE);
							((TextView) contextMenuView
									.findViewById(R.id.menu_rename))
									.setVisibility(View.GONE);
						}
					}
					// The padding starts the menu below the select bar. If selectMenuView is null,
					// the exception is caught before addView and no menu appears.
					contextMenuView.setPadding(0, selectMenuView.getHeight(), 0,
							0);
					layout.addView(contextMenuView, params);
					Animation anim = AnimationUtils.loadAnimation(this,
							R.anim.fade_in);
					contextMenuView.startAnimation(anim);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the context menu overlay if it is open; calling it when closed does nothing.
	 */
	public void OnClickHideMenu(View v) {
		try {
			if (contextMenuView != null) {
				contextMenuView.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				contextMenuView.startAnimation(anim);
				((ViewManager) contextMenuView.getParent())
						.removeView(contextMenuView);
				contextMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Slides the clipboard panel away and nulls the field so OnClickPaste can open it again.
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
	 * The panel is closed before pasting. The clipboard itself is cleared only in PasteTask's
	 * result step.
	 */
	public void OnClickClipboardPaste(View v) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute(new String[] {});
	}

	/**
	 * Drops both the selection and the clipboard, stores -1 for "no operation", and swaps the
	 * paste button back.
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
	 * Clearing the clipboard first means entering select mode always discards a pending cut or
	 * copy. The bar is only added if it is not already shown.
	 */
	public void OnClickSelectMode(View v) {
		try {
			OnClickClipboardClaer(null);
			if (selectMenuView == null) {
				showSelectMenu(null);
				selectedCountText.setText("0" + " "
						+ getString(R.string.selected));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the select bar at the top, turns select mode on and empties the selection. It also
	 * binds selectedCountText, which every selection change then updates.
	 */
	public void showSelectMenu(View v) {
		try {
			FrameLayout layout = (FrameLayout) getWindow().getDecorView()
					.findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuView = (RelativeLayout) View.inflate(this,
					R.layout.select_on_top_elements, null);
			layout.addView(selectMenuView, params);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuView.startAnimation(anim);
			selectMode = true;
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
	 * Leaves select mode. It removes the bar, clears the selection and the select-all flag,
	 * repaints the rows and closes any context menu.
	 */
	public void OnClickSelectDone(View v) {
		try {
			if (selectMenuView != null) {
				selectMenuView.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				selectMenuView.startAnimation(anim);
				((ViewManager) selectMenuView.getParent())
						.removeView(selectMenuView);
				selectMenuView = null;
			}
			selectMode = false;
			selectAllFlag = false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}

	/**
	 * DeleteTask reads selectedItems on its background thread. The selection stays intact until
	 * its result step calls OnClickSelectDone.
	 */
	public void OnClickDelete(View v) {
		new DeleteTask().execute(new String[] {});
		OnClickHideDeleteMenu(null);
	}

	/**
	 * Slides the delete confirmation panel away and nulls the field that onBackPressed checks.
	 */
	public void OnClickHideDeleteMenu(View v) {
		try {
			if (deleteMenuView != null) {
				deleteMenuView.setVisibility(View.INVISIBLE);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.tr_from_left_to_right_1));
				((ViewManager) deleteMenuView.getParent())
						.removeView(deleteMenuView);
				deleteMenuView = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Shows the delete confirmation panel listing the selection. publishProgress at the start of
	 * the background step makes onProgressUpdate build the empty panel on the UI thread. The
	 * result step then fills its list and its confirmation text.
	 */
	class DeleteMenuTask extends AsyncTask<String, Void, Void> {
		/**
		 * These fields shadow the activity's fields of the same names, so the panel gets its own
		 * list, adapter and views and the main listing is not touched.
		 */
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation animation = AnimationUtils.loadAnimation(
				ManagerBoxActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			return loadDeleteList(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showDeleteList(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteMenu(values);
		}

		/**
		 * Sorts the panel's own copy, binds it to the panel's list view, hides the panel's spinner
		 * and sets the confirm text and fonts.
		 */
		protected void showDeleteList(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);

							try {
								adapter = new FileAdapter(
										ManagerBoxActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView == null || adapter == null) {
								} else {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(animation);
								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
							((TextView) deleteMenuView
									.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));
							AppHelper.applyFont(
									(TextView) deleteMenuView
											.findViewById(R.id.textView1),
									ManagerBoxActivity.this);
							AppHelper.applyFont(
									(Button) deleteMenuView
											.findViewById(R.id.button1),
									ManagerBoxActivity.this);
							AppHelper.applyFont(
									(Button) deleteMenuView
											.findViewById(R.id.button2),
									ManagerBoxActivity.this);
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
		 * Copies each selected item into the panel's list with a freshly chosen icon. addItemTo
		 * posts the appends to the UI thread ahead of the result step.
		 */
		protected Void loadDeleteList(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items = new ArrayList<FileItem>();
				if (selectedItems != null) {
					Iterator<FileItem> ite = selectedItems.iterator();
					while (ite.hasNext()) {
						FileItem item = ite.next();
						if (item.type == 0) {
							addItemTo(item.name, item.description,
									item.dateText, folderIcon, 0, item.path,
									items);
						} else {
							currentIcon = iconForFile(item.name);
							addItemTo(item.name, item.description,
									item.dateText, currentIcon, 1, item.path,
									items);
						}
					}
				}

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Inflates the panel, hides its list until data arrives, pads it below the title bar and
		 * slides it in.
		 */
		protected void showDeleteMenu(Void... values) {
			try {

				FrameLayout layout = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				deleteMenuView = (RelativeLayout) View.inflate(
						ManagerBoxActivity.this, R.layout.menu_4, null);

				listView = (ListView) deleteMenuView
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				progressBar = ((ProgressBar) deleteMenuView
						.findViewById(R.id.progress_loader));

				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				deleteMenuView.setPadding(0, titleBar.getHeight(), 0, 0);
				layout.addView(deleteMenuView, params);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(
						ManagerBoxActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the selection on Box behind a wait dialog, then toasts the outcome, ends select mode
	 * and reloads the listing.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showDeleteProgress(values);
		}

		protected void showResult(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									ManagerBoxActivity.this,
									getString(failed ? R.string.failed
											: R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							OnClickSelectDone(null);
							AppHelper.vibrate(100, ManagerBoxActivity.this);
							new LoadListTask().execute(new String[] {});
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * Folders are deleted with recursive set to true, so their contents go too. The first
		 * failure stops the loop; items deleted before it stay deleted and failed is set.
		 */
		protected Void deleteSelected(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				if (boxClient == null) {
					boxClient = createBoxClient(ManagerBoxActivity.this);
				}

				if (selectedItems != null) {
					if (selectedItems.size() > 0) {

						Iterator<FileItem> ite = selectedItems.iterator();
						while (ite.hasNext()) {
							FileItem item = ite.next();
							if (item.type == 0) {
								new BoxFolder(boxClient,
										item.path).delete(true);
							} else {
								new BoxFile(boxClient,
										item.path).delete();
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
		 * Runs on the UI thread through publishProgress and shows the main loading bar during the
		 * delete.
		 */
		protected void showDeleteProgress(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clipboard counterpart of DeleteMenuTask. It builds a panel listing clipboardItems, titled by
	 * the stored operation, from which the user pastes or clears.
	 */
	class ClipboardMenuTask extends AsyncTask<String, Void, Void> {
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation animation = AnimationUtils.loadAnimation(
				ManagerBoxActivity.this, R.anim.fade_in);

		@Override
		protected Void doInBackground(String... params) {
			return loadClipboardList(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showClipboardList(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showClipboardMenu(values);
		}

		protected void showClipboardList(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						try {
							items = sortItems(items);

							try {
								adapter = new FileAdapter(
										ManagerBoxActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView == null || adapter == null) {
								} else {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(animation);
								}
							} catch (Exception e) {
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

							// 0 titles the panel as a cut and 1 as a copy. Any other value leaves
							// the layout's default title.
							int op = AppHelper.getIntPreference(
									ManagerBoxActivity.this,
									"clipboard_operation", -1);
							if (op != -1) {
								if (op == 0) {
									((TextView) clipboardMenuView
											.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard)
													+ ": "
													+ getString(R.string.cut));
								}
								if (op == 1) {
									((TextView) clipboardMenuView
											.findViewById(R.id.textView1))
											.setText(getString(R.string.clipboard)
													+ ": "
													+ getString(R.string.copy));
								}
							}
							((TextView) clipboardMenuView
									.findViewById(R.id.textView2))
									.setVisibility(View.GONE);
							AppHelper.applyFont(
									(TextView) clipboardMenuView
											.findViewById(R.id.textView1),
									ManagerBoxActivity.this);
							AppHelper.applyFont(
									(TextView) clipboardMenuView
											.findViewById(R.id.textView2),
									ManagerBoxActivity.this);
							AppHelper.applyFont(
									(Button) clipboardMenuView
											.findViewById(R.id.button1),
									ManagerBoxActivity.this);
							AppHelper.applyFont(
									(Button) clipboardMenuView
											.findViewById(R.id.button2),
									ManagerBoxActivity.this);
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
		 * Builds the panel's own copy of clipboardItems with icons, the same way loadDeleteList
		 * handles the selection.
		 */
		protected Void loadClipboardList(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				items = new ArrayList<FileItem>();
				items = new ArrayList<FileItem>();
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						Iterator<FileItem> ite = clipboardItems.iterator();
						while (ite.hasNext()) {
							FileItem item = ite.next();
							if (item.type == 0) {
								addItemTo(item.name, item.description,
										item.dateText, folderIcon, 0,
										item.path, items);
							} else {
								currentIcon = iconForFile(item.name);
								addItemTo(item.name, item.description,
										item.dateText, currentIcon, 1,
										item.path, items);
							}
						}
					}
				}

			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		/**
		 * Same construction as showDeleteMenu, but it inflates the clipboard layout into
		 * clipboardMenuView.
		 */
		protected void showClipboardMenu(Void... values) {
			try {

				FrameLayout layout = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				clipboardMenuView = (RelativeLayout) View.inflate(
						ManagerBoxActivity.this, R.layout.menu_3, null);

				listView = (ListView) clipboardMenuView
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				progressBar = ((ProgressBar) clipboardMenuView
						.findViewById(R.id.progress_loader));

				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				clipboardMenuView.setPadding(0, titleBar.getHeight(), 0, 0);
				layout.addView(clipboardMenuView, params);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(
						ManagerBoxActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Applies the stored clipboard operation into the current folder behind a wait dialog, then
	 * clears the clipboard and reloads the listing.
	 */
	class PasteTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return pasteItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showPasteProgress(values);
		}

		/**
		 * Runs whether or not the paste failed, so the clipboard is emptied either way and has to
		 * be filled again.
		 */
		protected void showResult(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							Toast.makeText(
									ManagerBoxActivity.this,
									getString(failed ? R.string.failed
											: R.string.completed_successfully),
									Toast.LENGTH_LONG).show();
							OnClickClipboardClaer(null);
							AppHelper.vibrate(100, ManagerBoxActivity.this);
							new LoadListTask().execute(new String[] {});
						} catch (Exception e) {
						}
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * Every item is copied into the current folder, or the root when currentFolder is null.
		 * For a cut, the originals are deleted afterwards. A failed copy leaves the loop before
		 * any deletion, so nothing is removed. Pasting into the folder an item already lives in
		 * copies it into its own parent.
		 */
		protected Void pasteItems(String... params) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();

				int op = AppHelper.getIntPreference(ManagerBoxActivity.this,
						"clipboard_operation", -1);
				if (boxClient == null) {
					boxClient = createBoxClient(ManagerBoxActivity.this);
				}
				if (clipboardItems != null) {
					if (clipboardItems.size() > 0) {
						// cut: copy into the current folder, then remove the originals
						if (op == 0) {
							BoxFolder targetFolder;
							if (currentFolder != null) {
								targetFolder = new BoxFolder(boxClient,
										currentFolder);
							} else {
								targetFolder = BoxFolder.getRootFolder(boxClient);
							}
							try {
								Iterator<FileItem> ite = clipboardItems
										.iterator();
								while (ite.hasNext()) {
									FileItem item = ite.next();
									if (item.type == 0) {
										new BoxFolder(
												boxClient, item.path)
												.copy(targetFolder);
									} else {
										new BoxFile(
												boxClient, item.path)
												.copy(targetFolder);
									}
								}
								// originals are removed only after every copy succeeded
								ite = clipboardItems.iterator();
								while (ite.hasNext()) {
									FileItem item = ite.next();
									if (item.type == 0) {
										new BoxFolder(
												boxClient, item.path).delete(true);
									} else {
										new BoxFile(
												boxClient, item.path).delete();
									}
								}
							} catch (Exception e) {
								failed = true;
							}
						}
						if (op == 1) {
							BoxFolder targetFolder;
							if (currentFolder != null) {
								targetFolder = new BoxFolder(boxClient,
										currentFolder);
							} else {
								targetFolder = BoxFolder.getRootFolder(boxClient);
							}
							try {
								Iterator<FileItem> ite = clipboardItems
										.iterator();
								while (ite.hasNext()) {
									FileItem item = ite.next();
									if (item.type == 0) {
										new BoxFolder(
												boxClient, item.path)
												.copy(targetFolder);
									} else {
										new BoxFile(
												boxClient, item.path)
												.copy(targetFolder);
									}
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

		protected void showPasteProgress(Void... values) {
			try {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Renames renameTarget to the name typed in the dialog, then ends select mode, reloads and
	 * toasts the outcome.
	 */
	class RenameTask extends AsyncTask<String, Void, Void> {
		boolean renameFailed;

		@Override
		protected Void doInBackground(String... params) {
			return renameItem(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		protected void showResult(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					OnClickSelectDone(null);
					AppHelper.vibrate(100, ManagerBoxActivity.this);
					new LoadListTask().execute(new String[] {});
					if (!renameFailed) {
						Toast.makeText(ManagerBoxActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ManagerBoxActivity.this,
								getString(R.string.failed), Toast.LENGTH_LONG)
								.show();
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * Type 1 renames a file; any other type renames a folder. params[0] is the trimmed name
		 * from the dialog. A null target or an API error sets renameFailed.
		 */
		protected Void renameItem(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (boxClient == null) {
					boxClient = createBoxClient(ManagerBoxActivity.this);
				}
				if (renameTarget.type == 1) {
					new BoxFile(
							boxClient, renameTarget.path).rename(params[0]);
				} else {
					new BoxFolder(
							boxClient, renameTarget.path).rename(params[0]);
				}
			} catch (Exception e) {
				renameFailed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Asks for a folder name. A blank or whitespace-only name just closes the dialog. Otherwise
	 * CreateFolderTask creates the folder in the current folder.
	 */
	public void OnClickNewFolder(View v) {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);

			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);

			TextView titleView = (TextView) dialog.findViewById(R.id.textView1);
			titleView.setText(R.string.new_folder);
			final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
			editText.setHint(getString(R.string.folder));
			editText.setHintTextColor(getResources().getColor(R.color.color_5));

			((Button) dialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							try {
								String newFolderName = editText.getText()
										.toString().trim();
								if (!newFolderName.contentEquals("")) {
									new CreateFolderTask()
											.execute(new String[] { newFolderName });
								}
							} catch (Exception e) {
								Toast.makeText(ManagerBoxActivity.this,
										getString(R.string.failed),
										Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}
					});

			((Button) dialog.findViewById(R.id.button2))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
			AppHelper.applyFont(editText, this);
			AppHelper.applyFont(((Button) dialog.findViewById(R.id.button1)),
					this);
			AppHelper.applyFont(((Button) dialog.findViewById(R.id.button2)),
					this);
			AppHelper.applyFont(((TextView) dialog.findViewById(R.id.textView1)), this);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Reuses the new-folder layout, prefilled with the current name. renameTarget is set only when
	 * exactly one item is selected; otherwise it keeps its previous value. If it is still null,
	 * setText throws, the exception is caught, and no dialog appears.
	 */
	private void showRenameDialog() {
		final Dialog dialog = new Dialog(this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {
		}
		try {
			dialog.setContentView(R.layout.custom_dialog_12);

			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);

			final EditText editText = (EditText) dialog.findViewById(R.id.editText1);
			if (selectedItems != null) {
				if (selectedItems.size() == 1) {
					renameTarget = selectedItems.get(0);
				}
			}
			editText.setText(renameTarget.name);
			((Button) dialog.findViewById(R.id.button1))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							try {
								String newName = editText.getText()
										.toString().trim();
								if (!newName.contentEquals("")) {
									new RenameTask()
											.execute(new String[] { newName });
								}
							} catch (Exception e) {
							}
							dialog.dismiss();
						}
					});
			((Button) dialog.findViewById(R.id.button2))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
			AppHelper.applyFont(editText, this);
			AppHelper.applyFont(((Button) dialog.findViewById(R.id.button1)),
					this);
			AppHelper.applyFont(((Button) dialog.findViewById(R.id.button2)),
					this);
			AppHelper.applyFont(((TextView) dialog.findViewById(R.id.textView1)), this);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a folder in the current folder and reports success only if the SDK returned the new
	 * folder's info.
	 */
	class CreateFolderTask extends AsyncTask<String, Void, Void> {

		/**
		 * Stays null on any failure; the result step uses that to choose the failure toast.
		 */
		BoxFolder.Info createdFolder;

		@Override
		protected Void doInBackground(String... params) {
			return createFolder(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		protected void showResult(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
					AppHelper.vibrate(100, ManagerBoxActivity.this);
					new LoadListTask().execute(new String[] {});
					if (createdFolder != null) {
						Toast.makeText(ManagerBoxActivity.this,
								getString(R.string.completed_successfully),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ManagerBoxActivity.this,
								getString(R.string.failed), Toast.LENGTH_LONG)
								.show();
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerBoxActivity.this, R.layout.please_wait, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * params[0] is the trimmed name. A null currentFolder targets the root.
		 */
		protected Void createFolder(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (boxClient == null) {
					boxClient = createBoxClient(ManagerBoxActivity.this);
				}
				BoxFolder parentFolder;

				if (currentFolder != null) {
					parentFolder = new BoxFolder(boxClient, currentFolder);
				} else {
					parentFolder = BoxFolder.getRootFolder(boxClient);
				}
				createdFolder = parentFolder.createFolder(params[0]);
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Builds a connection from the stored token pair and refreshes it at once. It then stores the
	 * pair returned by the refresh so the next call starts from the latest tokens. Any failure,
	 * including missing tokens, returns null. It makes network calls, so it must not run on the UI
	 * thread.
	 */
	public static BoxAPIConnection createBoxClient(Context context) {
		BoxAPIConnection client = null;
		try {
			client = new BoxAPIConnection(
					"YOUR_BOX_CLIENT_ID",
					"YOUR_BOX_CLIENT_SECRET",
					AppHelper.getStringPreference(context, "box_access_token",
							null),
					AppHelper.getStringPreference(context,
							"box_refresh_token", null));
			client.refresh();
			String accessToken = client.getAccessToken();
			String refreshToken = client.getRefreshToken();
			AppHelper.setStringPreference(context, "box_access_token",
					accessToken);
			AppHelper.setStringPreference(context, "box_refresh_token",
					refreshToken);
		} catch (Exception e) {
			client = null;
		}

		return client;
	}

	/**
	 * The grid shows 5 columns in landscape and 3 in portrait. Other orientation values leave the
	 * column count unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);

		try {
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(5);
			} else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(3);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Downloads one file into the app folder with a progress dialog, then opens it through
	 * openFile.
	 */
	class DownloadTask extends AsyncTask<ViewHolder, Void, Void> {
		File file;
		boolean failed;

		@Override
		protected Void doInBackground(ViewHolder... params) {
			return downloadFile(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			try {
				progressDialog = AppHelper.createDialog(
						ManagerBoxActivity.this, R.layout.progress_1, true);
				((Button) progressDialog.findViewById(R.id.button1))
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								progressDialog.dismiss();
							}
						});
				progressBar = (ProgressBar) progressDialog
						.findViewById(R.id.progressBar2);
				progressDialog.show();
			} catch (Exception ex) {
			}
		}

		/**
		 * Runs on the UI thread through onPostExecute. It opens the downloaded copy, or toasts a
		 * failure, and then dismisses the dialog.
		 */
		protected void showResult(Void result) {
			if (failed) {
				Toast.makeText(ManagerBoxActivity.this,
						getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(file.getPath());
			}
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
			}
		}

		/**
		 * Empties the app folder of earlier downloads, or creates it, before writing. The target
		 * must resolve directly inside that folder: a name like "../x" has a different canonical
		 * parent, so the task fails without writing. Any error, including a failed connection,
		 * sets failed.
		 */
		protected Void downloadFile(ViewHolder... params) {
			try {
				File dataFolder = new File(
						AppHelper.getAppFolderPath(ManagerBoxActivity.this));
				if (dataFolder.exists()) {
					if (dataFolder.isDirectory()) {
						File[] files = dataFolder.listFiles();
						for (File oldFile : files) {
							try {
								oldFile.delete();
							} catch (Exception e) {
							}
						}
					}
				} else {
					dataFolder.mkdir();
				}
				file = new File(dataFolder, downloadFileName);
				File parent = file.getCanonicalFile().getParentFile();
				if (parent == null
						|| !parent.equals(dataFolder.getCanonicalFile())) {
					failed = true;
					return null;
				}
				if (boxClient == null) {
					boxClient = createBoxClient(ManagerBoxActivity.this);
				}
				// The stream is closed in finally even when the download throws, so the local file
				// is not left open.
				FileOutputStream fout = new FileOutputStream(file);
				try {
					new BoxFile(
							boxClient, params[0].path).download(fout,
							progressListener);
				} finally {
					fout.close();
				}
			} catch (Exception e) {
				failed = true;
			}
			return null;
		}
	}

	/**
	 * Reports to Google Analytics only while the "analytics" preference is on, and it is on by
	 * default.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * Mirrors onStart, so every reported start gets a matching stop under the same preference.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (AppHelper.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Back closes the innermost state first: select mode, then the clipboard panel, then the
	 * delete panel. Only when none of these is open does it go up one folder or leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (selectMode) {
			OnClickSelectDone(null);
		} else {
			if (clipboardMenuView != null) {
				OnClickHideClipboardMenu(null);
			} else {
				if (deleteMenuView != null) {
					OnClickHideDeleteMenu(null);
				} else {
					navigateBack();
				}
			}
		}
	}
}
