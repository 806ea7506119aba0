/*
 * Lists every video file found on the device's storage volumes and lets the user open, select,
 * rename, share, inspect and delete them. DirectoryLoadTask builds the listing in the background,
 * and items is filled on the main thread before it is sorted and shown as a list or a grid. A
 * select bar, a popup action menu and a delete-confirmation overlay are added to and removed from
 * the window content on demand. Select mode, selectedPaths and the overlay fields are shared state
 * read by the click handlers and onBackPressed. scannedPaths caches the scan, so a reload reuses
 * it and rename and delete must edit it directly.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.ShellUtils;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class VideoListDetailActivity extends Activity {
	/**
	 * Case-insensitive name order used to sort both the main listing and the delete-confirmation
	 * list; an ArrayIndexOutOfBoundsException while comparing makes the pair count as equal rather
	 * than aborting the sort.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Comparator<FileItem> NAME_COMPARATOR = new Comparator() {
		@Override
		@SuppressWarnings("unchecked")
		public int compare(Object a, Object b) {
			return compareNames((FileItem) a, (FileItem) b);
		}

		public int compareNames(FileItem a, FileItem b) {
			int i;
			try {
				i = a.name.compareToIgnoreCase(b.name);
			} catch (ArrayIndexOutOfBoundsException ae) {
				i = 0;
			}
			return i;
		}
	};

	/**
	 * Rebuilt by showListView, showGridView and FileAdapter users; OnClickSelectAll and
	 * OnClickSelectDone call notifyDataSetChanged on whichever adapter is current to repaint the
	 * selection colours.
	 */
	private FileAdapter adapter;
	/**
	 * Backing list for both views; it is cleared in DirectoryLoadTask.onPreExecute and only added
	 * to on the main thread through addItem.
	 */
	private ArrayList<FileItem> items;
	private ListView listView;
	private GridView gridView;
	private Animation fadeAnimation;
	private String dateFormat;
	private RelativeLayout selectMenuLayout;
	private RelativeLayout popupMenuLayout;
	private RelativeLayout clipboardMenuLayout;
	/**
	 * Full paths of the selected entries, kept in click order; the first entry is the target of
	 * rename, share and open-with, so those actions act on one file even if more are selected.
	 */
	public ArrayList<String> selectedPaths;
	/**
	 * Result of the last storage scan. loadFolder scans only while this list is empty, so later
	 * reloads rebuild the listing from it; deletes and renames keep it current by removing or
	 * replacing paths.
	 */
	public ArrayList<String> scannedPaths;
	/**
	 * True while the select bar is showing; taps then toggle selection instead of opening files,
	 * and the back key ends select mode first.
	 */
	private boolean selectMode;
	private boolean allSelected;
	private TextView selectionCounter;
	private ProgressBar loadingBar;
	private InterstitialAd interstitialAd;
	/*
	 * Variables to handle orientation changes and restore the listview to its
	 * previous properties
	 */
	private String currentPath;
	private Parcelable listState;
	private boolean listStateSaved;
	/**
	 * Delete-confirmation overlay created by DeleteMenuTask; non-null only while it is attached to
	 * the window content.
	 */
	private RelativeLayout deleteMenuLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, since every later lookup reads
		// views from it.
		setContentView(R.layout.video_layout);

		TextView titleText = (TextView) findViewById(R.id.titletext);
		AppHelper.applyFont(titleText, VideoListDetailActivity.this);
		// The screen label, not a file system path, is used as the current path; buildPathBar
		// splits it into crumbs and recognises this label to close the screen.
		currentPath = getString(R.string.video);
		items = new ArrayList<FileItem>();
		selectedPaths = new ArrayList<String>();
		scannedPaths = new ArrayList<String>();
		// Pattern for the date column of each row, read once here; a change to the preference
		// shows up only after the screen is recreated.
		dateFormat = AppHelper.getStringPreference(
				VideoListDetailActivity.this, "list_date_preference",
				"yyyy-MM-dd hh:mm");

		// Stored view mode, 0 for list and 1 for grid; the two toolbar buttons are shown and
		// hidden exactly as OnClickSortList and OnClickSortGrid set them, so the toolbar matches
		// the mode the load task will use.
		try {
			int sortType = AppHelper.getIntPreference(
					VideoListDetailActivity.this, "sort_type_music", 0);
			if (sortType == 0) {
				ImageButton imgBtn1 = (ImageButton) findViewById(R.id.imageButton1);
				imgBtn1.setVisibility(View.INVISIBLE);
				ImageButton imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
				imgBtn2.setVisibility(View.VISIBLE);
			} else {
				ImageButton imgBtn1 = (ImageButton) findViewById(R.id.imageButton1);
				imgBtn1.setVisibility(View.VISIBLE);
				ImageButton imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
				imgBtn2.setVisibility(View.INVISIBLE);
			}

		} catch (Exception egsd) {

		}

		// The load task reads the same preference when it is constructed, so the first listing
		// appears in the mode set up above.
		DirectoryLoadTask refreshTask = new DirectoryLoadTask();
		refreshTask.execute(currentPath);

		loadAds();
	}

	/**
	 * Close handler for the toolbar back button; it follows the same ad-then-finish path as
	 * onBackPressed.
	 */
	public void goBack(View v) {
		// показываем полноэкранную рекламу перед закрытием
		try {
			// AppState.adShownCount is a shared static counter, so at most two interstitials are
			// shown through it across the screens that use it, and only one that has finished
			// loading.
			if (AppState.adShownCount < 2 && interstitialAd != null
					&& interstitialAd.isLoaded()) {
				interstitialAd.show();
				AppState.adShownCount++;
			}
		} catch (Exception e) {

		}
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	/**
	 * Requests ads only while the "ads" preference is true (default true): an interstitial for the
	 * close action, and a native banner that is hidden if it fails to load.
	 */
	private void loadAds() {
		if (AppHelper.getBooleanPreference(VideoListDetailActivity.this, "ads",
				true)) {
			try {
				if (AppHelper.getBooleanPreference(
						VideoListDetailActivity.this, "ads", true)
						&& AppState.adShownCount < 2) {
					// A new interstitial is requested only when none exists or the previous one
					// has not loaded yet, so an already loaded ad is kept for goBack or
					// onBackPressed.
					if (interstitialAd == null
							|| (interstitialAd != null && !interstitialAd
									.isLoaded())) {
						interstitialAd = new InterstitialAd(this);
						interstitialAd
								.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
						AdRequest adRequestInter = AppHelper.createAdRequest();
						interstitialAd.loadAd(adRequestInter);
					}
				}
			} catch (Exception e1) {

			}

			try {
				// реклама
				final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
				adView.setVisibility(View.VISIBLE);

				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}

					// Hiding the banner on failure returns its space to the listing instead of
					// leaving an empty box.
					@Override
					public void onAdFailedToLoad(int errorCode) {
						try {
							adView.setVisibility(View.GONE);
						} catch (Exception e) {

						}
					}
				});
				adView.loadAd(AppHelper.createAdRequest());
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Binds items to the list view with a new list-row adapter, installs tap and long-press
	 * handling for selection, then hides the grid and the loading bar. Colours: colorS marks
	 * selected rows, colorN and colorS2 are the normal name and detail colours.
	 */
	private void showListView() {
		try {
			final int colorS = getResources().getColor(R.color.color_2);
			final int colorN = getResources().getColor(R.color.color_13);
			final int colorS2 = getResources().getColor(R.color.f_color_14);
			adapter = new FileAdapter(VideoListDetailActivity.this,
					R.layout.folder_file_row_list, items);

			if (listView != null && adapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				if (listState != null
						&& listStateSaved == true)
					listView.onRestoreInstanceState(listState);

				// A tap toggles the tapped row when select mode is on and otherwise opens the
				// file; the row's ViewHolder and the FileItem stored on its icon tag carry the
				// path.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> arg0,
							final View arg1, final int pos, final long id) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewHolder holder = (ViewHolder) arg1.getTag();
								if (selectMode) {

									FileItem fileItem = (FileItem) holder.icon
											.getTag();

									// Toggle example: with two paths selected, tapping a selected
									// row removes its path and repaints it in normal colours, and
									// the counter then reads "1" followed by the selected label.
									if (selectedPaths
											.contains(holder.path) == true) {
										holder.nameView
												.setTextColor(colorN);
										holder.descriptionView
												.setTextColor(colorS2);
										holder.dateView.setTextColor(colorS2);
										selectedPaths.remove(fileItem.path);
									} else {
										holder.nameView
												.setTextColor(colorS);
										holder.descriptionView
												.setTextColor(colorS);
										holder.dateView.setTextColor(colorS);
										selectedPaths.add(fileItem.path);
									}
									// обновим счетчик
									selectionCounter.setText(selectedPaths
											.size()
											+ " "
											+ getString(R.string.selected));
								} else {
									openFile(holder.path);
								}
							}
						});
					}
				});

				// A long press enters select mode if needed and then adds the row; showSelectMenu
				// clears selectedPaths first, so the pressed row becomes the only selection when
				// select mode starts this way.
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int pos, long id) {
						if (selectMode == false)
							showSelectMenu(null);

						ViewHolder holder = (ViewHolder) arg1.getTag();
						if (holder != null) {
							FileItem fileItem = (FileItem) holder.icon
									.getTag();
							// если не в списке, то добавляем в список
							if (selectedPaths
									.contains(fileItem.path) != true) {
								selectedPaths.add(fileItem.path);
								holder.nameView.setTextColor(colorS);
								holder.descriptionView.setTextColor(colorS);
								holder.dateView.setTextColor(colorS);
								// обновим счетчик
								selectionCounter.setText(selectedPaths.size()
										+ " " + getString(R.string.selected));
							}
						}
						// Returning true consumes the long press so it does not also count as a
						// tap, which would toggle the row straight back out.
						return true;
					}
				});

				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeAnimation);
				loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Same as showListView but with the grid-cell adapter, which shows only the icon and the name,
	 * so only the name colour marks selection.
	 */
	private void showGridView() {
		try {
			final int colorS = getResources().getColor(R.color.color_2);
			final int colorN = getResources().getColor(R.color.color_13);
			adapter = new FileAdapter(VideoListDetailActivity.this,
					R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
						long id) {
					ViewHolder holder = (ViewHolder) arg1.getTag();
					if (selectMode) {

						FileItem fileItem = (FileItem) holder.icon.getTag();

						if (selectedPaths.contains(holder.path) == true) {
							holder.nameView.setTextColor(colorN);
							selectedPaths.remove(fileItem.path);
						} else {
							holder.nameView.setTextColor(colorS);
							selectedPaths.add(fileItem.path);
						}
						// обновим счетчик
						selectionCounter.setText(selectedPaths.size() + " "
								+ getString(R.string.selected));
					} else {
						openFile(holder.path);
					}
				}
			});

			// Returning false leaves the gesture unconsumed; this handler only opens select mode
			// and adds no path itself.
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int pos, long id) {
					if (selectMode == false)
						showSelectMenu(null);

					return false;
				}
			});
			loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(fadeAnimation);
		} catch (Exception dg) {

		}
	}

	/**
	 * Chooses how to open a path by its suffix; the matching is case-sensitive, so "clip.MP4" does
	 * not match ".mp4" and goes to the chooser dialog, as does any video type not named here such
	 * as ".mkv".
	 */
	private void openFile(final String path) {
		try {
			if (path != null) {
				if (path.endsWith(".apk")) {
					AppHelper.installApk(VideoListDetailActivity.this, path);
				} else if (path.endsWith(".txt")) {
					AppHelper.openTextFile(VideoListDetailActivity.this, path);
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {
					AppHelper.openImageFile(VideoListDetailActivity.this, path);
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")) {
					AppHelper.openAudioFile(VideoListDetailActivity.this, path);
				} else if (path.endsWith(".avi") || path.endsWith(".mp4")
						|| path.endsWith(".3gp")) {
					// The path reaches the player through the shared AppState field rather than
					// the intent.
					AppState.currentVideoPath = path;
					Intent intent = new Intent(VideoListDetailActivity.this,
							VideoPlayerActivity.class);
					startActivity(intent);
				} else if (path.endsWith(".zip")) {
					AppHelper.openZipFile(VideoListDetailActivity.this, path);
				} else {
					// For any other suffix a dialog lets the user choose to open the file as text,
					// image, audio, video or with any app; each choice dismisses the dialog after
					// handing over the path.
					final Dialog dialog = AppHelper.createDialog(
							VideoListDetailActivity.this,
							R.layout.custom_dialog_9, true);
					try {
						TextView appName = (TextView) dialog
								.findViewById(R.id.app_name);
						appName.setSelected(true);

						TextView textTextView = (TextView) dialog
								.findViewById(R.id.text);
						AppHelper.applyFont(textTextView,
								VideoListDetailActivity.this);
						TextView imageTextView = (TextView) dialog
								.findViewById(R.id.image);
						AppHelper.applyFont(imageTextView,
								VideoListDetailActivity.this);
						TextView audioTextView = (TextView) dialog
								.findViewById(R.id.audio);
						AppHelper.applyFont(audioTextView,
								VideoListDetailActivity.this);
						TextView videoTextView = (TextView) dialog
								.findViewById(R.id.video);
						AppHelper.applyFont(videoTextView,
								VideoListDetailActivity.this);
						TextView generalTextView = (TextView) dialog
								.findViewById(R.id.general);
						AppHelper.applyFont(generalTextView,
								VideoListDetailActivity.this);
						TextView appNameTextView = (TextView) dialog
								.findViewById(R.id.app_name);
						AppHelper.applyFont(appNameTextView,
								VideoListDetailActivity.this);

						((TextView) dialog.findViewById(R.id.text))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AppHelper.openTextFile(
												VideoListDetailActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.image))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AppHelper.openImageFile(
												VideoListDetailActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.audio))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AppHelper.openAudioFile(
												VideoListDetailActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.video))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AppHelper.openVideoFile(
												VideoListDetailActivity.this,
												path);
										dialog.dismiss();
									}
								});

						((TextView) dialog.findViewById(R.id.general))
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										AppHelper.openAnyFile(
												VideoListDetailActivity.this,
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
	 * Called from the load task's background thread, so the add is posted to the main thread;
	 * those posts are queued before the task's completion callback, so items is full by the time
	 * applyListing sorts it.
	 */
	private void addItem(final Drawable data, final String name,
			final String size, final String date, final String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item = new FileItem();
				item.icon = data;
				item.name = name;
				item.size = size;
				item.date = date;
				item.path = path;
				items.add(item);
			}
		});
	}

	/**
	 * Same as addItem but appends to the given list; DeleteMenuTask uses it to build its own
	 * confirmation list without touching the main listing.
	 */
	private void addItemTo(final Drawable data, final String name,
			final String size, final String date, final String path,
			final ArrayList<FileItem> list) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FileItem item = new FileItem();
				item.icon = data;
				item.name = name;
				item.size = size;
				item.date = date;
				item.path = path;
				list.add(item);
			}
		});
	}

	/**
	 * Rebuilds the breadcrumb bar: a first crumb that leaves to the main screen, then one crumb
	 * per non-empty segment of currentPath. Each crumb's tag is the path up to and including it,
	 * so "A/B" yields crumbs "A" tagged "/A" and "B" tagged "/A/B".
	 */
	private void buildPathBar() {
		try {
			LinearLayout pathView = (LinearLayout) findViewById(R.id.path);
			if (pathView != null) {
				pathView.removeAllViews();
				if (currentPath != null) {
					String[] paths = currentPath.split("/");
					if (paths != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout layout;
						TextView textView;

						layout = (LinearLayout) inflater.inflate(
								R.layout.path_elements,
								(ViewGroup) pathView.getParent(), false);
						textView = (TextView) layout
								.findViewById(R.id.path_text);
						textView.setBackgroundResource(R.drawable.background_v11);
						textView.setTag("MainScreenApp");
						// set the click listener to return to the main screen
						// of the app
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Setting this static flag before finishing tells
								// ImagesListActivity to close as well when it starts again, so the
								// tap returns to the main screen.
								ImagesListActivity.finishOnStart = true;
								VideoListDetailActivity.this.finish();
								overridePendingTransition(
										R.anim.tr_from_left_to_right_2,
										R.anim.fade_out_500);
							}
						});
						pathView.addView(layout);

						String subPath = null;
						for (String path : paths) {
							// Empty segments from leading, trailing or doubled slashes are
							// skipped, so "/A//B" still gives only the crumbs "A" and "B".
							if (path != null && !path.contentEquals("")) {
								if (subPath == null) {
									subPath = "/" + path;
								} else {
									subPath = subPath + "/" + path;
								}

								layout = (LinearLayout) inflater.inflate(
										R.layout.path_elements,
										(ViewGroup) pathView.getParent(), false);
								textView = (TextView) layout
										.findViewById(R.id.path_text);
								AppHelper.applyFont(textView, this);
								textView.setText(path);
								textView.setTag(subPath);
								// The crumb whose text equals the video label closes this screen;
								// since currentPath starts as that label, the initial bar holds
								// just the main-screen crumb and this one.
								if (path.contentEquals(getString(R.string.video))) {
									/*
									 * the Video element closes this screen
									 */
									textView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// go back
											VideoListDetailActivity.this.finish();
											overridePendingTransition(
													R.anim.tr_from_left_to_right_2,
													R.anim.fade_out_500);
										}
									});
								} else {
									textView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											try {
												// Other crumbs reload the listing with currentPath
												// set to the crumb's tag; "/" is the fallback if the
												// tag cannot be read as a string.
												currentPath = (String) v
														.getTag();
											} catch (Exception e) {
												// go back to root directory
												currentPath = "/";
											}
											DirectoryLoadTask refreshTask = new DirectoryLoadTask();
											refreshTask
													.execute(currentPath);
										}
									});
								}
								pathView.addView(layout);
							}
						}
					}
				}
				// Scroll to the end of path
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * The scroll is posted to the scroll view from a helper thread, so it runs later on the main
	 * thread after the crumbs just added are handled, and the newest crumb ends up visible.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (scrollView != null) {
			Thread thd = new Thread(new Runnable() {
				@Override
				public void run() {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			});
			thd.start();
		}
	}

	public void OnClickShowPrefs(View v) {
	}

	/**
	 * Dispatches a popup-menu action by view id and then always closes the popup. Rename,
	 * open-with and share act on selectedPaths.get(0), and delete starts the confirmation flow in
	 * DeleteMenuTask.
	 */
	public void OnClickPrefs(View v) {
		try {
			switch (v.getId()) {
			case R.id.menu_rename:
				showRenameDialog(new File(selectedPaths.get(0)));
				break;

			case R.id.menu_details:
				showDetails();
				break;

			case R.id.menu_copy_to_cloud:
				AppHelper.showCopyToDialog(this, null,
						null, VideoListDetailActivity.this, null);
				break;

			// The menu_zip entry is relabelled "open with" in OnClickShowMenu, so it opens the
			// first selected video with an outside app.
			case R.id.menu_zip:
				String movieName = selectedPaths.get(0);
				AppHelper.openVideoFile(VideoListDetailActivity.this, movieName);
				break;

			case R.id.menu_share:
				AppHelper.shareFile(VideoListDetailActivity.this,
						selectedPaths.get(0));
				break;

			case R.id.menu_delete:
				DeleteMenuTask task = new DeleteMenuTask();
				task.execute(new String[] {});
				break;
			}

			OnClickHideMenu(null);
		} catch (Exception ec) {

		}
	}

	/**
	 * Stores list mode (0), swaps the toolbar buttons to match onCreate's list case and redisplays
	 * the current items without rescanning.
	 */
	public void OnClickSortList(View v) {
		try {
			AppHelper.setIntPreference(VideoListDetailActivity.this,
					"sort_type_music", 0);

			ImageButton imgBtn1 = (ImageButton) findViewById(R.id.imageButton1);
			imgBtn1.setVisibility(View.INVISIBLE);
			ImageButton imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
			imgBtn2.setVisibility(View.VISIBLE);
			showListView();
		} catch (Exception res) {

		}
	}

	/**
	 * Stores grid mode (1), swaps the toolbar buttons and redisplays the current items as a grid
	 * without rescanning.
	 */
	public void OnClickSortGrid(View v) {
		try {
			AppHelper.setIntPreference(VideoListDetailActivity.this,
					"sort_type_music", 1);

			ImageButton imgBtn1 = (ImageButton) findViewById(R.id.imageButton1);
			imgBtn1.setVisibility(View.VISIBLE);
			ImageButton imgBtn2 = (ImageButton) findViewById(R.id.imageButton2);
			imgBtn2.setVisibility(View.INVISIBLE);

			showGridView();
		} catch (Exception es) {

		}
	}

	/**
	 * Flips between selecting every listed item and selecting none; either way selectedPaths is
	 * cleared first, so there are no duplicates, and the adapter repaints the highlight from it.
	 */
	public void OnClickSelectAll(View v) {
		try {
			allSelected = !allSelected;
			selectedPaths.clear();
			if (allSelected)
				for (FileItem item : items)
					selectedPaths.add(item.path);

			adapter.notifyDataSetChanged();

			selectionCounter.setText(selectedPaths.size() + " "
					+ getString(R.string.selected));
		} catch (Exception ars) {

		}
	}

	/**
	 * Opens the action menu over the whole content area only when something is selected. Cut and
	 * copy are always hidden, share and rename are hidden for more than one selection, and the zip
	 * entry is relabelled to open with.
	 */
	public void OnClickShowMenu(View v) {
		try {
			if (selectedPaths != null && selectedPaths.size() > 0) {
				final FrameLayout parent = (FrameLayout) getWindow()
						.getDecorView().findViewById(android.R.id.content);

				RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				popupMenuLayout = (RelativeLayout) View.inflate(
						VideoListDetailActivity.this, R.layout.menu_1, null);

				TextView cutMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_cut);
				AppHelper.applyFont(cutMenu, this);
				TextView copyToCloudMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_copy_to_cloud);
				copyToCloudMenu.setText(getString(R.string.copy_to) + " "
						+ getString(R.string.cloud));
				AppHelper.applyFont(copyToCloudMenu, this);
				TextView copyMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_copy);
				AppHelper.applyFont(copyMenu, this);
				TextView deleteMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_delete);
				AppHelper.applyFont(deleteMenu, this);
				TextView zipMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_zip);
				AppHelper.applyFont(zipMenu, this);
				TextView renameMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_rename);
				AppHelper.applyFont(renameMenu, this);
				TextView shareMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_share);
				AppHelper.applyFont(shareMenu, this);
				TextView detailsMenu = (TextView) popupMenuLayout
						.findViewById(R.id.menu_details);
				AppHelper.applyFont(detailsMenu, this);

				// если выбрано больше 1 файла, то не показываем переименовать и
				// поделиться

				if (selectedPaths != null && selectedPaths.size() > 1) {
					popupMenuLayout.findViewById(R.id.line_menu_share)
							.setVisibility(View.GONE);
					TextView temp = ((TextView) popupMenuLayout
							.findViewById(R.id.menu_share));
					temp.setVisibility(View.GONE);

					popupMenuLayout.findViewById(R.id.line_menu_rename)
							.setVisibility(View.GONE);
					temp = ((TextView) popupMenuLayout
							.findViewById(R.id.menu_rename));
					temp.setVisibility(View.GONE);
				}

				((TextView) popupMenuLayout.findViewById(R.id.menu_cut))
						.setVisibility(View.GONE);
				popupMenuLayout.findViewById(R.id.line_menu_copy)
						.setVisibility(View.GONE);
				TextView temp = ((TextView) popupMenuLayout
						.findViewById(R.id.menu_copy));
				temp.setVisibility(View.GONE);

				temp = ((TextView) popupMenuLayout
						.findViewById(R.id.menu_zip));
				temp.setText(R.string.open_with);

				// Top padding equal to the select bar's height keeps the menu below that bar; this
				// needs the select bar to exist and be laid out, which holds while something is
				// selected.
				popupMenuLayout.setPadding(0, selectMenuLayout.getHeight(), 0,
						0);

				parent.addView(popupMenuLayout, menuLayoutParams);

				Animation aniFade = AnimationUtils.loadAnimation(
						VideoListDetailActivity.this, R.anim.fade_in);
				popupMenuLayout.startAnimation(aniFade);
			}
		} catch (Exception d) {

		}
	}

	/**
	 * Removes the action menu from the window and clears the field so the next OnClickShowMenu
	 * inflates a fresh one; calling it with no menu open does nothing.
	 */
	public void OnClickHideMenu(View v) {
		try {
			if (popupMenuLayout != null) {
				popupMenuLayout.setVisibility(View.INVISIBLE);
				Animation aniFade = AnimationUtils.loadAnimation(
						VideoListDetailActivity.this, R.anim.fade_out_2);
				popupMenuLayout.startAnimation(aniFade);
				((ViewManager) popupMenuLayout.getParent())
						.removeView(popupMenuLayout);
				popupMenuLayout = null;
			}
		} catch (Exception dsf) {

		}
	}

	public void OnClickHideClipboardMenu(View v) {
		try {
			if (clipboardMenuLayout != null) {
				clipboardMenuLayout.setVisibility(View.INVISIBLE);
				clipboardMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						VideoListDetailActivity.this,
						R.anim.tr_from_left_to_right_1));
				((ViewManager) clipboardMenuLayout.getParent())
						.removeView(clipboardMenuLayout);
				clipboardMenuLayout = null;
			}
		} catch (Exception sfs) {

		}
	}

	/**
	 * Adds the select bar to the top of the window content, turns select mode on and resets the
	 * selection to empty. selectionCounter is taken from this bar, so counter updates depend on
	 * this having run.
	 */
	public void showSelectMenu(View v) {
		try {
			FrameLayout parent = (FrameLayout) getWindow().getDecorView()
					.findViewById(android.R.id.content);

			RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuLayout = (RelativeLayout) View.inflate(
					VideoListDetailActivity.this,
					R.layout.select_on_top_elements, null);
			parent.addView(selectMenuLayout, menuLayoutParams);

			Animation aniFade = AnimationUtils.loadAnimation(
					VideoListDetailActivity.this, R.anim.fade_in);
			selectMenuLayout.startAnimation(aniFade);

			selectMode = true;
			if (selectedPaths != null)
				selectedPaths.clear();

			selectionCounter = (TextView) selectMenuLayout
					.findViewById(R.id.titletext);
			AppHelper.applyFont(selectionCounter, this);
		} catch (Exception sdd) {

		}
	}

	/**
	 * Opens select mode from the toolbar only when no select bar exists, which avoids stacking a
	 * second bar, and shows a zero count at once.
	 */
	public void OnClickSelectMode(View v) {
		try {
			if (selectMenuLayout == null) {
				showSelectMenu(null);
				selectionCounter.setText("0 " + getString(R.string.selected));
			}
		} catch (Exception jhf) {

		}
	}

	/**
	 * Leaves select mode: removes the select bar and any popup, resets selectMode and allSelected,
	 * clears selectedPaths and repaints the rows in their normal colours. The delete and rename
	 * flows call it when they finish.
	 */
	public void OnClickSelectDone(View v) {
		try {
			if (selectMenuLayout != null) {
				selectMenuLayout.setVisibility(View.INVISIBLE);
				Animation aniFade = AnimationUtils.loadAnimation(
						VideoListDetailActivity.this, R.anim.fade_out_2);
				selectMenuLayout.startAnimation(aniFade);
				((ViewManager) selectMenuLayout.getParent())
						.removeView(selectMenuLayout);

			}
			selectMenuLayout = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		} catch (Exception sssf) {

		}
	}

	/**
	 * Starts the actual deletion of selectedPaths and closes the confirmation overlay right away;
	 * the result toast and reload come from DeleteSelectedTask.
	 */
	public void OnClickDelete(View v) {
		DeleteSelectedTask deleteTask = new DeleteSelectedTask();
		deleteTask.execute(new String[] {});

		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View v) {
		try {
			if (deleteMenuLayout != null) {
				deleteMenuLayout.setVisibility(View.INVISIBLE);
				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						VideoListDetailActivity.this,
						R.anim.tr_from_left_to_right_1));
				((ViewManager) deleteMenuLayout.getParent())
						.removeView(deleteMenuLayout);
				deleteMenuLayout = null;
			}
		} catch (Exception sf) {

		}
	}

	// При повороте экрана меняем число колонок сетки.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(3);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				gridView.setNumColumns(2);
			}
		} catch (Exception eoeusdf) {

		}
	}

	/**
	 * Per-row view references stored in the row's tag; path is the row's file path, read by the
	 * click handlers.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView descriptionView;
		TextView dateView;
		String path;
	}

	protected class FileItem {
		protected String name;
		protected String size;
		protected String date;
		protected Drawable icon;
		protected String path;
	}

	/**
	 * Adapter for both the main list and grid and for the delete-confirmation list. The layout id
	 * passed in picks the mode: the list-row layout gives sortType 0, any other layout gives grid
	 * mode 1.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {
		private ArrayList<FileItem> itemList;
		private int sortType;

		final int colorS = getResources().getColor(R.color.color_2);
		final int colorN = getResources().getColor(R.color.color_13);
		final int colorS2 = getResources().getColor(R.color.f_color_14);

		/**
		 * A single holder field is reused for every getView call; it is only valid for the row
		 * being bound at that moment.
		 */
		private ViewHolder holder;

		public FileAdapter(Context context, int textViewResourceId,
				ArrayList<FileItem> objects) {
			super(context, textViewResourceId, objects);
			itemList = objects;
			sortType = textViewResourceId == R.layout.folder_file_row_list ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their holder in the tag, so inflation and view lookups happen
			// only for new rows.
			View view = convertView;
			try {
				if (sortType == 0) {
					// проверяем на то что View convertView действительно был
					// передан, иначе заполняем
					if (view == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(
								R.layout.folder_file_row_list, parent, false);

						holder = new ViewHolder();
						holder.icon = (ImageView) view
								.findViewById(R.id.icon);
						holder.nameView = (TextView) view
								.findViewById(R.id.name);
						holder.nameView.setSelected(true);
						holder.descriptionView = (TextView) view
								.findViewById(R.id.description);
						holder.dateView = (TextView) view
								.findViewById(R.id.description_2);
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}

					FileItem item = itemList.get(position);
					if (item != null) {
						// The FileItem is stored on the icon's tag; the click handlers read it
						// back to find the row's path.
						holder.icon.setTag(item);
						// View.setBackground exists only from API 16, so older devices use the
						// older setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15)
							holder.icon.setBackground(item.icon);
						else
							holder.icon.setBackgroundDrawable(item.icon);
						holder.nameView.setText(item.name);
						holder.descriptionView.setText(item.size);
						holder.dateView.setText(item.date);
						holder.path = item.path;

						// The highlight is recomputed on every bind from selectedPaths, so a
						// recycled row never keeps the colour of the item it showed before.
						if (selectedPaths != null
								&& selectedPaths
										.contains(holder.path) == true) {
							holder.nameView.setTextColor(colorS);
							holder.descriptionView
									.setTextColor(colorS);
							holder.dateView.setTextColor(colorS);
						} else {
							holder.nameView.setTextColor(colorN);
							holder.descriptionView
									.setTextColor(colorS2);
							holder.dateView.setTextColor(colorS2);
						}
					}
				} else {
					// проверяем на то что View convertView действительно был
					// передан, иначе заполняем
					if (view == null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(
								R.layout.folder_file_row_grid, parent, false);

						holder = new ViewHolder();
						holder.icon = (ImageView) view
								.findViewById(R.id.imageView1);
						holder.nameView = (TextView) view
								.findViewById(R.id.textView1);
						holder.nameView.setSelected(true);
						view.setTag(holder);
					} else {
						holder = (ViewHolder) view.getTag();
					}

					FileItem item = itemList.get(position);
					if (item != null) {
						holder.icon.setTag(item);
						if (Build.VERSION.SDK_INT > 15)
							holder.icon.setBackground(item.icon);
						else
							holder.icon.setBackgroundDrawable(item.icon);
						holder.nameView.setText(item.name);
						holder.path = item.path;

						if (selectedPaths != null
								&& selectedPaths
										.contains(holder.path) == true) {
							holder.nameView.setTextColor(colorS);
						} else {
							holder.nameView.setTextColor(colorN);
						}
					}
				}
			} catch (Exception sa) {

			}
			return view;
		}
	}

	/**
	 * Scans storage for videos in the background and then shows them. The view mode is read when
	 * the task is constructed, so a task started before a mode switch still shows the mode that
	 * was current then.
	 */
	class DirectoryLoadTask extends AsyncTask<String, Void, Void> {
		int sortType = AppHelper.getIntPreference(
				VideoListDetailActivity.this, "sort_type_music", 0);

		@Override
		protected void onPreExecute() {
			// Resets the screen before a load: clears both the items and the adapter, hides the
			// list and grid and shows the loading bar. The fade animation loaded here is the one
			// showListView and showGridView later use.
			try {
				if (!VideoListDetailActivity.this.isFinishing()) {
					try {
						fadeAnimation = AnimationUtils.loadAnimation(
								VideoListDetailActivity.this, R.anim.fade_in_2);

						if (items != null && !items.isEmpty())
							items.clear();
						if (adapter != null && !adapter.isEmpty())
							adapter.clear();
					} catch (Exception e1) {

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
			} catch (Exception ecc) {

			}
		}

		@Override
		protected Void doInBackground(String... arg0) {
			return loadFolder(arg0);
		}

		/**
		 * Scans each storage volume once, either with an external find binary or with a Java tree
		 * walk, and then posts one row per scanned path. The list of video extensions comes from
		 * the "video_types" preference, with a built-in default.
		 */
		protected Void loadFolder(String... values) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				Drawable fileIcon = getResources().getDrawable(
						R.drawable.file_video);

				// The find binary path is cached in the "findpath" preference; when it is missing,
				// detectFindCommand is run and the preference read again, so the stored value
				// stays null if detection fails.
				String findBinary = AppHelper.getStringPreference(
						VideoListDetailActivity.this, "findpath", null);
				if (findBinary == null)
					if (AppHelper.detectFindCommand(VideoListDetailActivity.this) == true)
						findBinary = AppHelper.getStringPreference(
								VideoListDetailActivity.this, "findpath",
								null);

				ArrayList<String> paths = AppHelper
						.getStorageVolumes(VideoListDetailActivity.this);

				String fileExtensions = AppHelper.buildFindExtensionArgs(AppHelper
						.getStringPreference(VideoListDetailActivity.this,
								"video_types",
								"3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv"));

				try {
					// On API levels above 19 the external binary is never used and the Java walk
					// always runs.
					if (Build.VERSION.SDK_INT > 19)
						findBinary = null;

					// Scanning happens only while scannedPaths is empty, so reloads after rename,
					// delete or a crumb tap reuse the cached result rather than touching storage
					// again.
					if (scannedPaths.size() == 0) {
						if (findBinary != null) {
							if (paths != null) {
								for (String sPath : paths) {
									// Each volume gets one shell call whose command string is the
									// binary, the volume path and the extension arguments joined
									// by single spaces; every line returned is added as a path.
									scannedPaths
											.addAll(ShellUtils
													.runCommand(new String[] {
															"sh",
															"-c",
															findBinary
																	+ " "
																	+ sPath
																	+ " "
																	+ fileExtensions }));
								}
							}
						} else {
							ArrayList<String> extensions = AppHelper
									.getMediaExtensions(AppHelper.getStringPreference(VideoListDetailActivity.this,
											"video_types", "3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv"),
											VideoListDetailActivity.this);

							for (String sPath : paths) {
								scannedPaths.addAll(AppHelper
										.findFilesByExtensions(new File(
												sPath), extensions,
												new ArrayList<String>()));
							}
						}
					}

				} catch (Exception ewr) {
					FirebaseCrash.report(ewr);
				} finally {
					// In the finally block, so any paths gathered before a scan failure are still
					// listed. Size is formatted with the "#,##0.#" pattern and the date with the
					// preference format from onCreate.
					for (String str : scannedPaths) {
						File f = new File(str);
						addItem(
								fileIcon,
								f.getName(),
								AppHelper.formatSizeWithPattern(f.length(),
										"#,##0.#"),
								(String) DateFormat
										.format(dateFormat, f.lastModified()),
								f.getPath());
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			applyListing(arg);
		}

		/**
		 * Sorts items by name, shows them in the mode captured at construction and rebuilds the
		 * breadcrumb bar, all skipped if the activity is finishing.
		 */
		protected void applyListing(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final boolean isFinishing = VideoListDetailActivity.this
							.isFinishing();
					try {
						if (!isFinishing) {

							Collections.sort(items, NAME_COMPARATOR);

							if (DirectoryLoadTask.this.sortType == 0) {
								showListView();
							} else {
								showGridView();
							}
							buildPathBar();
						}
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Deletes the selected files in the background; failed records whether any deletion did not
	 * succeed, which decides the final toast.
	 */
	class DeleteSelectedTask extends AsyncTask<String, Void, Void> {
		boolean failed;

		@Override
		protected Void doInBackground(String... arg0) {
			return deleteFiles(arg0);
		}

		@Override
		protected void onPostExecute(Void arg) {
			// Обновляем список после удаления
			showDeleteResult(arg);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			showProgress(values);
		}

		/**
		 * On completion: hides the loading bar, toasts success or failure, leaves select mode,
		 * vibrates for 100 ms and reloads the listing from the updated scannedPaths.
		 */
		protected void showDeleteResult(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!VideoListDetailActivity.this.isFinishing()) {
						try {
							if (loadingBar != null) {
								loadingBar.setVisibility(View.GONE);
							}

							// Вывод сообщения что процесс удаления завершен.
							Toast message = Toast.makeText(
									VideoListDetailActivity.this,
									getString(failed ? R.string.failed : R.string.completed_successfully),
									Toast.LENGTH_LONG);
							message.show();

							OnClickSelectDone(null);
							AppHelper.vibrate(100, VideoListDetailActivity.this);
							DirectoryLoadTask refreshTask = new DirectoryLoadTask();
							refreshTask.execute(currentPath);
						} catch (Exception e2) {

						}
					}
				}
			});
		}

		/**
		 * Iterates a snapshot of selectedPaths. A file that File.delete cannot remove is retried
		 * through FileDeleter with the content resolver; if that also fails, failed is set and the
		 * path stays in scannedPaths, so the file remains listed after the reload.
		 */
		protected Void deleteFiles(String... values) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// publishProgress with no values triggers onProgressUpdate on the main thread,
				// which shows the loading bar while deletion runs.
				publishProgress();
				File currentFile;
				if (selectedPaths != null) {
					for (String sourcePath : new ArrayList<String>(selectedPaths)) {
						currentFile = new File(sourcePath);
						if (currentFile.delete() == false) {
							FileDeleter d = new FileDeleter(
									getContentResolver());
							if (d.delete(currentFile) == false) {
								failed = true;
								continue;
							}
						}

						scannedPaths.remove(currentFile.getPath());
					}
				}
			} catch (Exception ewr) {
				failed = true;
				FirebaseCrash.report(ewr);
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
	}

	/**
	 * Builds the delete-confirmation overlay listing the selected files. Its items, listView,
	 * adapter and fadeAnimation fields shadow the activity's fields of the same names, so the
	 * confirmation list never alters the main listing.
	 */
	class DeleteMenuTask extends AsyncTask<String, Void, Void> {
		ProgressBar progressBar;
		ListView listView;
		ArrayList<FileItem> items;
		FileAdapter adapter;
		Animation fadeAnimation = AnimationUtils.loadAnimation(
				VideoListDetailActivity.this, R.anim.fade_in);

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... arg0) {
			return collectItems(arg0);
		}

		@Override
		protected void onPostExecute(Void arg) {
			populateItems(arg);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Вывести список файлов, удаление которых будет произведено
			showDeleteMenu(values);
		}

		/**
		 * Sorts the collected items and shows them in the overlay's list with a fresh list-row
		 * adapter, then hides the overlay's progress bar and sets the confirm text and button
		 * fonts. It needs the overlay created by showDeleteMenu.
		 */
		protected void populateItems(Void result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!VideoListDetailActivity.this.isFinishing()) {
						try {
							Collections.sort(items, NAME_COMPARATOR);

							try {
								adapter = new FileAdapter(
										VideoListDetailActivity.this,
										R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeAnimation);
								}
							} catch (Exception dfa3) {

							}

							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}

							((TextView) deleteMenuLayout
									.findViewById(R.id.textView1))
									.setText(getString(R.string.confirm_delete));
							AppHelper.applyFont(
									(TextView) deleteMenuLayout
											.findViewById(R.id.textView1),
									VideoListDetailActivity.this);
							Button delete = (Button) deleteMenuLayout
									.findViewById(R.id.button1);
							AppHelper.applyFont(delete,
									VideoListDetailActivity.this);
							Button cancel = (Button) deleteMenuLayout
									.findViewById(R.id.button2);
							AppHelper.applyFont(cancel,
									VideoListDetailActivity.this);
						} catch (Exception evxv) {

						}
					}

				}
			});
		}

		/**
		 * publishProgress runs first so the overlay is created on the main thread while the items
		 * are collected here. Rows use the fixed "yyyy-MM-dd" date pattern and the absolute path,
		 * and each add is posted to the main thread before populateItems runs.
		 */
		protected Void collectItems(String... values) {
			try {
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();

				Drawable fileIcon = getResources().getDrawable(
						R.drawable.file_video);
				items = new ArrayList<FileItem>();

				if (selectedPaths != null) {
					for (String sPath : selectedPaths) {
						File f = new File(sPath);
						try {
							addItemTo(fileIcon, f.getName(),
									AppHelper.formatSizeWithPattern(f.length(),
											"#,##0.#"), (String) DateFormat
											.format("yyyy-MM-dd",
													f.lastModified()), f
											.getAbsolutePath(), items);
						} catch (Exception e2) {

						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

			return null;
		}

		/**
		 * Inflates the confirmation overlay over the whole content area with its list hidden and
		 * its progress bar showing until populateItems fills it.
		 */
		protected void showDeleteMenu(Void... values) {
			try {
				FrameLayout parent = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);

				RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				deleteMenuLayout = (RelativeLayout) View.inflate(
						VideoListDetailActivity.this, R.layout.menu_4, null);

				listView = (ListView) deleteMenuLayout
						.findViewById(R.id.listview1);
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}

				progressBar = (ProgressBar) deleteMenuLayout
						.findViewById(R.id.progress_loader);

				/*
				 * Установим отступ таким образом чтоб отображалось ниже верхней
				 * строки
				 */

				RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
				// Padding the overlay by the title bar's height keeps the title bar visible above
				// it.
				int tH = titleBar.getHeight();
				deleteMenuLayout.setPadding(0, tH, 0, 0);

				parent.addView(deleteMenuLayout, menuLayoutParams);

				deleteMenuLayout.startAnimation(AnimationUtils.loadAnimation(
						VideoListDetailActivity.this,
						R.anim.tr_from_right_to_left_1));
			} catch (Exception ekjh) {

			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		// The back key unwinds one layer at a time, in this order: select mode, then the clipboard
		// menu, then the delete overlay; only when none is open does it show the interstitial and
		// close the screen.
		if (selectMode) {
			OnClickSelectDone(null);
		} else if (clipboardMenuLayout != null) {
			OnClickHideClipboardMenu(null);
		} else if (deleteMenuLayout != null) {
			OnClickHideDeleteMenu(null);
		} else {
			// показываем полноэкранную рекламу перед закрытием
			try {
				if (AppState.adShownCount < 2 && interstitialAd != null
						&& interstitialAd.isLoaded()) {
					interstitialAd.show();
					AppState.adShownCount++;
				}
			} catch (Exception e) {

			}
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.fade_out_500);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
		// Screen start and stop are reported to analytics only while the "analytics" preference is
		// true (default true).
		if (AppHelper.getBooleanPreference(VideoListDetailActivity.this,
				"analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();
		if (AppHelper.getBooleanPreference(VideoListDetailActivity.this,
				"analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Shows a details dialog for the selection. With several entries it sums their sizes, using
	 * AppHelper.getFolderSize for folders, and shows the total and the count; with one entry it
	 * shows name, date, size and path.
	 */
	private void showDetails() {
		try {
			// This local pattern shadows the field of the same name, so the dialog uses its own
			// default from the same preference key.
			String dateFormat = AppHelper.getStringPreference(
					VideoListDetailActivity.this, "list_date_preference",
					"yyyy-MM-dd kk:mm");

			final Dialog dialog = AppHelper.createDialog(
					VideoListDetailActivity.this, R.layout.custom_dialog_22,
					true);

			TextView appName = (TextView) dialog.findViewById(R.id.app_name);
			Button okButton = (Button) dialog.findViewById(R.id.button1);
			TextView dMessage = (TextView) dialog.findViewById(R.id.dMessage);

			File f;
			if (selectedPaths != null) {
				if (selectedPaths.size() > 1) { // когда выбрано больше одного
												// файла
					long fsize = 0;
					for (String sPath : selectedPaths) {
						f = new File(sPath);
						if (f.isDirectory()) {
							// Получаем размер папки
							fsize += AppHelper.getFolderSize(f);
						} else {
							fsize += f.length();
						}
					}
					dMessage.setText(Html
							.fromHtml("<br>"
									+ "<b>"
									+ getString(R.string.size)
									+ ":</b>&nbsp;"
									+ AppHelper.formatSizeWithPattern(
											fsize, "#,##0.#")
									+ "<br>" + "<b>"
									+ getString(R.string.selected) + ":</b>&nbsp;"
									+ selectedPaths.size() + " "
									+ getString(R.string.items)));
				} else {
					f = new File(selectedPaths.get(0));
					if (f.isDirectory()) {
						dMessage.setText(Html
								.fromHtml("<br>"
										+ "<b>"
										+ getString(R.string.name)
										+ ":</b>&nbsp;"
										+ f.getName()
										+ "<br>"
										+ "<b>"
										+ getString(R.string.created)
										+ ":</b>&nbsp;"
										+ DateFormat.format(dateFormat, f.lastModified())
										+ "<br>" + "<b>"
										+ getString(R.string.size) + ":</b>&nbsp;"
										+ AppHelper.formatSizeWithPattern(AppHelper
												.getFolderSize(f), "#,##0.#")
										+ "<br>" + "<b>"
										+ getString(R.string.path) + ":</b>&nbsp;"
										+ f.getPath() + "<br>"));
					} else {
						dMessage.setText(Html
								.fromHtml("<br>"
										+ "<b>"
										+ getString(R.string.name)
										+ ":</b>&nbsp;"
										+ f.getName()
										+ "<br>"
										+ "<b>"
										+ getString(R.string.created)
										+ ":</b>&nbsp;"
										+ DateFormat.format(dateFormat, f.lastModified())
										+ "<br>" + "<b>"
										+ getString(R.string.size) + ":</b>&nbsp;"
										+ AppHelper.formatSizeWithPattern(
												f.length(), "#,##0.#") + "<br>"
										+ "<b>" + getString(R.string.path)
										+ ":</b>&nbsp;" + f.getPath()
										+ "<br>"));
					}
				}
			}

			AppHelper.applyFont(appName, VideoListDetailActivity.this);
			AppHelper.applyFont(dMessage, VideoListDetailActivity.this);
			AppHelper.applyFont(okButton, VideoListDetailActivity.this);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		} catch (Exception esfd) {

		}
	}

	/*
	 * 
	 * Переименование
	 */
	private void showRenameDialog(final File file) {
		// Renames one file within its own folder. The name is trimmed and an empty name changes
		// nothing, but either way the handler ends select mode and reloads.
		final Dialog dialog = new Dialog(VideoListDetailActivity.this);
		try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception edf) {

		}

		try {
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(
					R.drawable.transp_backgr);
			final EditText input = (EditText) dialog.findViewById(R.id.editText1);
			input.setText(file.getName());
			Button dialogButton1 = (Button) dialog.findViewById(R.id.button1);
			dialogButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String parent = file.getParent();
						String oldPath = file.getPath();

						String newName = input.getText().toString().trim();
						// Example: renaming "/v/a.mp4" to " b.mp4 " trims the name to "b.mp4" and,
						// on success, replaces "/v/a.mp4" with "/v/b.mp4" in scannedPaths, so the
						// reload shows the new name without a rescan.
						if (!newName.contentEquals("")) {
							// проверяем на то что действительно переименовало
							// или нет
							if (file.renameTo(new File(file.getParent()
									+ File.separator + newName)) == true) {
								Toast message = Toast
										.makeText(
												VideoListDetailActivity.this,
												getString(R.string.completed_successfully),
												Toast.LENGTH_LONG);
								message.show();
								/*
								 * Обновляем пути в списке, но только когда
								 * произошло переименование
								 */
								VideoListDetailActivity.this.scannedPaths
										.remove(oldPath);
								VideoListDetailActivity.this.scannedPaths
										.add(parent + File.separator
												+ newName);
							} else {
								Toast message = Toast
										.makeText(VideoListDetailActivity.this,
												getString(R.string.failed),
												Toast.LENGTH_LONG);
								message.show();
							}
						}
					} catch (Exception ess) {
						// Вывод сообщения что не получилось.
						Toast message = Toast
								.makeText(VideoListDetailActivity.this,
										getString(R.string.failed),
										Toast.LENGTH_LONG);
						message.show();
					}

					// These run after success, failure or an exception alike, so the selection is
					// always cleared and the listing reloaded from scannedPaths.
					OnClickSelectDone(null);
					AppHelper.vibrate(100, VideoListDetailActivity.this);
					DirectoryLoadTask refreshTask = new DirectoryLoadTask();
					refreshTask.execute(currentPath);

					dialog.dismiss();
				}
			});
			Button dialogButton2 = (Button) dialog.findViewById(R.id.button2);
			dialogButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			AppHelper.applyFont(input, VideoListDetailActivity.this);
			AppHelper.applyFont(dialogButton1,
					VideoListDetailActivity.this);
			AppHelper.applyFont(dialogButton2,
					VideoListDetailActivity.this);
			AppHelper.applyFont(
					(TextView) dialog.findViewById(R.id.textView1),
					VideoListDetailActivity.this);

			// Keeps the soft keyboard open so the name can be edited straight away.
			dialog.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		} catch (Exception er) {

		}
	}
}
