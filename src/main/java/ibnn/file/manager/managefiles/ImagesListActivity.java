/*
 * Finds image files on every storage volume in a background task, groups them by containing
 * folder, and shows one entry per folder in a list or a grid chosen by the "sort_type_images"
 * preference. LoadFoldersTask clears old results and shows a spinner, collects file paths with a
 * shell find command or a recursive Java search, queues one ImageItem per folder through addItem,
 * then on the UI thread saves the folder entries, sorts, builds the chosen view and the path bar.
 * ImageAdapter binds rows and decodes each missing thumbnail in its own AsyncTask. Tapping an
 * entry either toggles it in selectedPaths or stores the folder in the static folderPath and
 * folderName fields before starting ImagesListDetailActivity.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.R;
import app.file.manager.ShellUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressLint("NewApi")
public class ImagesListActivity extends Activity {
	/**
	 * One scan-and-display cycle. It runs at creation and again each time the second path-bar
	 * crumb is tapped, and each run replaces the items of the one before.
	 */
	class LoadFoldersTask extends AsyncTask {
		/**
		 * Read once when the task is built; 0 selects the list layout in publishResults, any other
		 * value the grid.
		 */
		int sortType;

		LoadFoldersTask() {
			super();
			this.sortType = AppHelper.getIntPreference(ImagesListActivity.this, "sort_type_images", 1);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadFolders((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			// loadFolders always returns null, so result is always null here.
			publishResults((Void) result);
		}

		protected void publishResults(Void result) {
			// onPostExecute already runs on the UI thread, so the Runnable runs at once. The
			// addItem Runnables were queued on that thread while the background work ran, before
			// this callback was posted, so items is complete when it is sorted.
			ImagesListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean isFinishing = ImagesListActivity.this.isFinishing();
					try {
						// A finishing activity is left alone, so no views are touched after
						// finish().
						if (!isFinishing) {
							// Each saved entry has the form "folder||file", one per image found.
							AppHelper.saveStringList(ImagesListActivity.this.folderEntries, ImagesListActivity.this, "images_list");
							ImagesListActivity.this.items = ImagesListActivity.this.sortItems(ImagesListActivity.this.items);
							if (LoadFoldersTask.this.sortType == 0) {
								ImagesListActivity.this.setupListView();
							} else {
								ImagesListActivity.this.setupGridView();
							}
							ImagesListActivity.this.buildPathBar();
						}
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Clearing the previous run's results keeps repeated runs from stacking duplicate
			// entries. folderEntries is cleared only when items is non-empty.
			try {
				if (!ImagesListActivity.this.isFinishing()) {
					try {
						ImagesListActivity.this.fadeInAnimation = AnimationUtils.loadAnimation(ImagesListActivity.this, R.anim.fade_in_2);
						if (!(ImagesListActivity.this.items == null || ImagesListActivity.this.items.isEmpty())) {
							ImagesListActivity.this.items.clear();
							ImagesListActivity.this.folderEntries.clear();
						}
						// The adapter wraps the same items list, so this clear empties that list
						// too.
						if (!(ImagesListActivity.this.adapter == null || ImagesListActivity.this.adapter.isEmpty())) {
							ImagesListActivity.this.adapter.clear();
						}
					} catch (Exception e) {
					}
					// The list is hidden with GONE but the grid only with INVISIBLE; both must be
					// found here, because setupGridView and setupListView use these fields without
					// finding them again.
					ImagesListActivity.this.listView = (ListView) ImagesListActivity.this.findViewById(R.id.folder_file_lock_list);
					if (ImagesListActivity.this.listView != null) {
						ImagesListActivity.this.listView.setVisibility(View.GONE);
					}
					ImagesListActivity.this.gridView = (GridView) ImagesListActivity.this.findViewById(R.id.folder_file_lock_grid);
					if (ImagesListActivity.this.gridView != null) {
						ImagesListActivity.this.gridView.setVisibility(View.INVISIBLE);
					}
					ImagesListActivity.this.loadingBar = (ProgressBar) ImagesListActivity.this.findViewById(R.id.barloading);
					if (ImagesListActivity.this.loadingBar != null) {
						ImagesListActivity.this.loadingBar.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
			}
		}

		protected Void loadFolders(String... params) {
			try {
				// Sets the worker thread's Java priority to NORM_PRIORITY for the file scan.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				String itemText = ImagesListActivity.this.getString(R.string.item);
				String itemsText = ImagesListActivity.this.getString(R.string.items);
				String findPath = AppHelper.getStringPreference(ImagesListActivity.this, "findpath", null);
				// With no stored find path, detectFindCommand is called and, if it returns true,
				// the preference is read again, so a path it stored is used in this same run.
				if (findPath == null && AppHelper.detectFindCommand(ImagesListActivity.this)) {
					findPath = AppHelper.getStringPreference(ImagesListActivity.this, "findpath", null);
				}
				ArrayList<String> pathsToScan = AppHelper.getStorageVolumes(ImagesListActivity.this);
				ArrayList<String> filesFound = new ArrayList<String>();
				Map<String, String> imagesMap = new HashMap<String, String>();
				// Turns the comma-separated extension preference into arguments for the find
				// command; the default list applies when the preference is unset.
				String imagesExtensions = AppHelper.buildFindExtensionArgs(AppHelper.getStringPreference(ImagesListActivity.this, "images_types", "bmp,gif,jpg,png,psd,pspimage,thm,tif,yuv"));
				try {
					// The shell find command is only used up to API 19
					if (Build.VERSION.SDK_INT > 19) {
						// Clearing findPath forces the Java search on every newer device, whatever
						// is stored.
						findPath = null;
					}
					if (findPath != null) {
						if (pathsToScan != null) {
							try {
								Iterator<String> it = pathsToScan.iterator();
								while (it.hasNext()) {
									filesFound.addAll(ShellUtils.runCommand(new String[]{"sh", "-c", findPath + " " + it.next() + " " + imagesExtensions}));
								}
							} catch (Exception e) {
							}
						}
					} else {
						try {
							// Recursive Java search, with a fresh accumulator list for each
							// volume. A null volume list throws at the loop and is swallowed,
							// leaving filesFound empty.
							ArrayList<String> extensions = AppHelper.getMediaExtensions(AppHelper.getStringPreference(ImagesListActivity.this, "images_types", "bmp,gif,jpg,png,psd,pspimage,thm,tif,yuv"), ImagesListActivity.this);
							for (String path : pathsToScan) {
								filesFound.addAll(AppHelper.findFilesByExtensions(new File(path), extensions, new ArrayList<String>()));
							}
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					FirebaseCrash.report(e);
				} finally {
					// Keep the first image of each folder as its representative
					for (String entry : filesFound) {
						// The folder is everything before the last slash, e.g.
						// "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". An entry with no slash makes
						// substring throw, which leaves the finally block for the outer catch, so
						// no items are added.
						String folderPath = entry.substring(0, entry.lastIndexOf("/"));
						if (!imagesMap.containsKey(folderPath)) {
							imagesMap.put(folderPath, entry);
						}
						ImagesListActivity.this.folderEntries.add(folderPath + "||" + entry);
					}
					// HashMap order is unspecified; sortItems puts the entries in order later.
					for (Map.Entry<String, String> folder : imagesMap.entrySet()) {
						try {
							File file = new File(folder.getValue());
							// The count looks at the representative image's own folder only, and
							// only at names ending exactly in ".jpg", ".png" or ".gif", so other
							// configured types are not counted. If listFiles returns null the call
							// throws and that folder is skipped.
							int count = file.getParentFile().listFiles(new FileFilter() {
								@Override
								public boolean accept(File pathname) {
									return pathname != null && (pathname.getName().endsWith(".jpg") || pathname.getName().endsWith(".png") || pathname.getName().endsWith(".gif"));
								}
							}).length;
							// Only counts above one take the plural label: 3 gives "3 items",
							// while 1 and 0 both use the singular word.
							if (count > 1) {
								// Every entry is type 0. Its path is the representative image, and
								// its date is that image's modification time in the chosen format.
								ImagesListActivity.this.addItem(file.getParentFile().getName(), "" + count + " " + itemsText, (String) DateFormat.format(ImagesListActivity.this.dateFormat, file.lastModified()), 0, file.getPath());
							} else {
								ImagesListActivity.this.addItem(file.getParentFile().getName(), "" + count + " " + itemText, (String) DateFormat.format(ImagesListActivity.this.dateFormat, file.lastModified()), 0, file.getPath());
							}
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Row state kept in the view's tag. position lets a late thumbnail task tell whether its
	 * recycled row still shows the same item.
	 */
	class ViewHolder {
		ImageView icon;
		int itemType;
		TextView countView, dateView, nameView;
		String path;
		int position;

		ViewHolder() {
		}
	}

	/**
	 * One folder entry. thumbnail stays null until a decode succeeds, and path is the folder's
	 * representative image.
	 */
	protected class ImageItem {
		protected String name, count, date;
		protected int type;
		protected Bitmap thumbnail;
		protected String path;
	}

	private class ImageAdapter extends ArrayAdapter<ImageItem> {
		/**
		 * Holder of the row bound most recently. getView hands it to the thumbnail task at execute
		 * time, so each task gets the holder of its own row.
		 */
		private ViewHolder holder;
		/**
		 * Shared by all decode tasks: each task writes its bitmap here and reads it straight back.
		 */
		private Bitmap decodedBitmap;
		private ArrayList<ImageItem> data;
		/**
		 * Read only at construction, so a change of mode needs a new adapter, which setupListView
		 * and setupGridView build each time.
		 */
		private int sortType;
		private Bitmap defaultThumb;

		public ImageAdapter(Context context, int resource, ArrayList<ImageItem> data) {
			super(context, resource, data);
			this.sortType = AppHelper.getIntPreference(ImagesListActivity.this, "sort_type_images", 1);
			this.defaultThumb = BitmapFactory.decodeResource(ImagesListActivity.this.getResources(), R.drawable.picture_folder);
			this.data = data;
		}

		final int selectedColor = ImagesListActivity.this.getResources().getColor(R.color.color_2);
		final int normalColor = ImagesListActivity.this.getResources().getColor(R.color.color_13);
		final int secondaryColor = ImagesListActivity.this.getResources().getColor(R.color.f_color_14);

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row;
			final ImageItem item;
			try {
				item = (ImageItem) this.data.get(position);
				// List mode uses a row with name, count and date; grid mode shows only the image
				// and the name.
				if (this.sortType == 0) {//modo lista
					if (convertView == null) {
						convertView = ((LayoutInflater) ImagesListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_list_row_list, parent, false);
						holder = new ViewHolder();
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
						holder.nameView = (TextView) convertView.findViewById(R.id.name);
						holder.nameView.setSelected(true);
						holder.countView = (TextView) convertView.findViewById(R.id.description);
						holder.dateView = (TextView) convertView.findViewById(R.id.description_2);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					row = convertView;
					if (item != null) {
						holder.icon.setTag(item);
						holder.position = position;
						// List rows fall back to the folder drawable while no thumbnail exists;
						// grid rows instead show whatever is set, null included.
						if (item.thumbnail != null) {
							holder.icon.setImageBitmap(item.thumbnail);
							holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						} else {
							holder.icon.setImageBitmap(defaultThumb);
							holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
						holder.nameView.setText(item.name);
						holder.countView.setText(item.count);
						holder.dateView.setText(item.date);
						holder.itemType = item.type;
						holder.path = item.path;
						// Both branches set colors because recycled rows may still carry the
						// previous item's selection colors.
						if (selectedPaths != null && selectedPaths.contains(holder.path)) {
							holder.nameView.setTextColor(this.selectedColor);
							holder.countView.setTextColor(this.selectedColor);
							holder.dateView.setTextColor(this.selectedColor);
						} else {
							holder.nameView.setTextColor(this.normalColor);
							holder.countView.setTextColor(this.secondaryColor);
							holder.dateView.setTextColor(this.secondaryColor);
						}
					}
				} else {//modo cuadricula
					if (convertView == null) {
						convertView = ((LayoutInflater) ImagesListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.images_row_grid, parent, false);
						holder = new ViewHolder();
						holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
						holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
						holder.nameView.setSelected(true);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					row = convertView;
					if (item != null) {
						holder.icon.setTag(item);
						holder.position = position;
						holder.icon.setImageBitmap(item.thumbnail);
						holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
						holder.nameView.setText(item.name);
						holder.itemType = item.type;
						holder.path = item.path;
						if (selectedPaths != null && selectedPaths.contains(holder.path)) {
							holder.nameView.setTextColor(this.selectedColor);
						} else {
							holder.nameView.setTextColor(this.normalColor);
						}
					}
				}
			} catch (Exception e) {
				return convertView;
			}
			try {
				// A missing thumbnail starts a decode task on every bind, so scrolling back to an
				// undecoded row can start a second task. Once outOfMemory is set, no further
				// decodes are started in this process.
				if (item.thumbnail == null && !outOfMemory) {
					new AsyncTask() {
						private ViewHolder target;

						@Override
						protected Object doInBackground(Object[] params) {
							return decodeThumbnail((ViewHolder[]) params);
						}

						@Override
						protected void onPostExecute(Object result) {
							setThumbnail((Bitmap) result);
						}

						protected Bitmap decodeThumbnail(ViewHolder... params) {
							Bitmap result = null;
							this.target = params[0];
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// A bounds-only decode reads the image size without allocating
								// pixels.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(this.target.path, options);
								int photoHeight = options.outHeight;
								int photoWidth = options.outWidth;
								int scaleFactor = 1;
								// The shorter side is divided by the thumbnail size and rounded.
								// For a 4000x3000 photo and a 120 thumbnail, 3000/120 = 25.
								// BitmapFactory rounds sample sizes down to a power of two, so 16
								// is used. A 130x50 image gives round(50/120) = 0, which
								// BitmapFactory treats as 1.
								if (photoHeight > ImagesListActivity.this.thumbHeight || photoWidth > ImagesListActivity.this.thumbWidth) {
									if (photoWidth > photoHeight) {
										scaleFactor = Math.round(((float) photoHeight) / ((float) ImagesListActivity.this.thumbHeight));
									} else {
										scaleFactor = Math.round(((float) photoWidth) / ((float) ImagesListActivity.this.thumbWidth));
									}
								}
								options.inSampleSize = scaleFactor;
								options.inJustDecodeBounds = false;
								// A file that cannot be decoded yields null here. An Exception or
								// OutOfMemoryError returns null without a thumbnail.
								ImageAdapter.this.decodedBitmap = BitmapFactory.decodeFile(this.target.path, options);
							} catch (Exception e) {
								return result;
							} catch (OutOfMemoryError e) {
								return result;
							}
							result = ImageAdapter.this.decodedBitmap;
							return result;
						}

						protected void setThumbnail(Bitmap result) {
							super.onPostExecute(result);
							// Only apply when the recycled row still shows this position
							if (this.target.position == position) {
								try {
									this.target.icon.setImageBitmap(result);
									this.target.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
									// Caching the bitmap on the item makes later binds skip
									// decoding. A null result is cached too, so that item is tried
									// again on its next bind.
									item.thumbnail = result;
								} catch (OutOfMemoryError e) {
									// The static flag stops thumbnail decoding for every later
									// instance in this process, and the activity closes.
									ImagesListActivity.outOfMemory = true;
									ImagesListActivity.this.finish();
								}
							}
						}
					}.execute(new ViewHolder[]{this.holder});
				}
			} catch (Exception e) {
			}
			return row;
		}
	}

	/**
	 * Case-insensitive name order. Only ArrayIndexOutOfBoundsException is caught, so a null name
	 * makes the sort throw into sortItems' catch.
	 */
	private static Comparator<ImageItem> nameComparator = new Comparator<ImageItem>() {
		@Override
		public int compare(ImageItem item1, ImageItem item2) {
			int result = 0;
			try {
				result = item1.name.compareToIgnoreCase(item2.name);
				return result;
			} catch (ArrayIndexOutOfBoundsException e) {
				return result;
			}
		}
	};
	/**
	 * Static, so it outlives this activity: once set, no thumbnails are decoded until the process
	 * ends.
	 */
	private static boolean outOfMemory = false;
	protected static String folderName;
	/**
	 * Set from the tapped entry just before ImagesListDetailActivity starts.
	 */
	protected static String folderPath;
	/**
	 * When set, the next onStart clears it and closes the activity.
	 */
	protected static boolean finishOnStart;
	private Animation fadeInAnimation;
	private String dateFormat;
	private ImageAdapter adapter;
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar;
	/**
	 * Also the adapter's backing list. Adds happen only on the UI thread through addItem.
	 */
	private ArrayList<ImageItem> items;
	private boolean selectionMode;
	private TextView selectedCountText;
	/**
	 * Holds representative image paths, the same values as holder.path.
	 */
	private ArrayList<String> selectedPaths;
	private boolean hasListState;
	/**
	 * Restored only in list mode and only when hasListState is also true.
	 */
	private Parcelable listState;
	private ArrayList<String> folderEntries;
	/**
	 * Null on the first scan. It is passed to each task and stored as the second crumb's tag.
	 */
	private String currentPath;
	/**
	 * 50 suits list rows; onCreate raises both sizes to 120 in grid mode. They are not changed
	 * when the mode is switched later.
	 */
	private int thumbWidth = 50;
	private int thumbHeight = 50;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list_activity);
		AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
		this.items = new ArrayList();
		this.selectedPaths = new ArrayList();
		this.folderEntries = new ArrayList();
		((ImageView) findViewById(R.id.imageButton5)).setVisibility(View.GONE);
		this.dateFormat = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd hh:mm");
		// The mode is read at creation, so the thumbnail size matches the view shown first.
		if (AppHelper.getIntPreference(this, "sort_type_images", 1) == 1) {
			this.thumbWidth = 120;
			this.thumbHeight = 120;
		}
		try {
			// Shows imageButton1 only in grid mode and imageButton2 only in list mode, matching
			// what OnClickSortList and OnClickSortGrid set.
			if (AppHelper.getIntPreference(this, "sort_type_images", 1) == 0) {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			} else {
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
		new LoadFoldersTask().execute(new String[]{this.currentPath});
		loadAds();
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	private void loadAds() {
		// Ads load unless the "ads" preference is false; a failed load hides the ad view.
		if (AppHelper.getBooleanPreference(this, "ads", true)) {
			try {
				final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.adView);
				adView.setVisibility(View.VISIBLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}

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
	 * Builds a new adapter each call so it reads the current mode. If the list view was not found,
	 * the spinner stays visible.
	 */
	private void setupListView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int secondaryColor = getResources().getColor(R.color.f_color_14);
			this.adapter = new ImageAdapter(this, R.layout.image_list_row_list, this.items);
			if (this.listView != null && this.adapter != null) {
				// A cache color hint of 0 is transparent, avoiding a solid background while
				// scrolling.
				this.listView.setCacheColorHint(0);
				this.listView.setAdapter(this.adapter);
				// Reapplies a saved scroll position after the adapter is set.
				if (this.listState != null && this.hasListState) {
					this.listView.onRestoreInstanceState(this.listState);
				}
				this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, final View v, int pos, long id) {
						ImagesListActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The tag is the ViewHolder set in getView.
								ViewHolder holder = (ViewHolder) v.getTag();
								if (ImagesListActivity.this.selectionMode) {
									if (ImagesListActivity.this.selectedPaths.contains(holder.path)) {
										holder.nameView.setTextColor(normalColor);
										holder.countView.setTextColor(secondaryColor);
										holder.dateView.setTextColor(secondaryColor);
										ImagesListActivity.this.selectedPaths.remove(holder.path);
									} else {
										holder.nameView.setTextColor(selectedColor);
										holder.countView.setTextColor(selectedColor);
										holder.dateView.setTextColor(selectedColor);
										ImagesListActivity.this.selectedPaths.add(holder.path);
									}
									// The label shows the selection size, e.g. "3 " followed by
									// the selected string.
									ImagesListActivity.this.selectedCountText.setText(ImagesListActivity.this.selectedPaths.size() + " " + ImagesListActivity.this.getString(R.string.selected));
								} else {
									// The entry's path is an image, so its parent is the folder
									// the detail screen should open.
									folderPath = new File(holder.path).getParent();
									folderName = new File(holder.path).getParentFile().getName();
									ImagesListActivity.this.startActivity(new Intent(ImagesListActivity.this, ImagesListDetailActivity.class));
									ImagesListActivity.this.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
								}
							}
						});
					}
				});
				this.gridView.setVisibility(View.INVISIBLE);
				this.listView.setVisibility(View.VISIBLE);
				this.listView.startAnimation(this.fadeInAnimation);
				this.loadingBar = (ProgressBar) findViewById(R.id.barloading);
				if (this.loadingBar != null) {
					this.loadingBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike the list setup there are no null checks: a missing view throws into the silent catch
	 * and leaves the spinner showing.
	 */
	private void setupGridView() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			this.adapter = new ImageAdapter(this, R.layout.images_row_grid, this.items);
			this.listView.setVisibility(View.INVISIBLE);
			this.gridView.setAdapter(this.adapter);
			this.gridView.setSelector(R.drawable.background_v12);
			this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					ViewHolder holder = (ViewHolder) view.getTag();
					if (ImagesListActivity.this.selectionMode) {
						if (ImagesListActivity.this.selectedPaths.contains(holder.path)) {
							holder.nameView.setTextColor(normalColor);
							ImagesListActivity.this.selectedPaths.remove(holder.path);
						} else {
							holder.nameView.setTextColor(selectedColor);
							ImagesListActivity.this.selectedPaths.add(holder.path);
						}
						ImagesListActivity.this.selectedCountText.setText(ImagesListActivity.this.selectedPaths.size() + " " + ImagesListActivity.this.getString(R.string.selected));
						// In selection mode a tap only toggles the entry and never opens the
						// folder.
						return;
					}
					folderPath = new File(holder.path).getParent();
					folderName = new File(holder.path).getParentFile().getName();
					ImagesListActivity.this.startActivity(new Intent(ImagesListActivity.this, ImagesListDetailActivity.class));
					ImagesListActivity.this.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}
			});
			this.loadingBar = (ProgressBar) findViewById(R.id.barloading);
			if (this.loadingBar != null) {
				this.loadingBar.setVisibility(View.GONE);
			}
			this.gridView.setVisibility(View.VISIBLE);
			this.gridView.startAnimation(this.fadeInAnimation);
		} catch (Exception e) {
		}
	}

	/**
	 * Sorts by name, then moves type 0 entries ahead of all others. Collections.sort is stable and
	 * the split keeps order, so each group stays alphabetical. For b(0), A(1), c(0): sorted A, b,
	 * c, result b, c, A. The same list object is returned.
	 */
	private ArrayList<ImageItem> sortItems(ArrayList<ImageItem> data) {
		try {
			Collections.sort(data, nameComparator);
			ArrayList<ImageItem> pics = new ArrayList();
			ArrayList<ImageItem> folders = new ArrayList();
			Iterator it = data.iterator();
			while (it.hasNext()) {
				ImageItem item = (ImageItem) it.next();
				if (item.type == 0) {
					pics.add(item);
				} else {
					folders.add(item);
				}
			}
			data.clear();
			it = pics.iterator();
			while (it.hasNext()) {
				data.add((ImageItem) it.next());
			}
			it = folders.iterator();
			while (it.hasNext()) {
				data.add((ImageItem) it.next());
			}
			pics.clear();
			folders.clear();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Posts to the UI thread because items backs the adapter and this is called from the
	 * background scan.
	 */
	private void addItem(final String name, final String count, final String date, final int type, final String path) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageItem item = new ImageItem();
				item.name = name;
				item.count = count;
				item.date = date;
				item.type = type;
				item.path = path;
				ImagesListActivity.this.items.add(item);
			}
		});
	}

	/**
	 * Builds two crumbs: the first closes this screen, the second shows the images label and runs
	 * a new scan.
	 */
	private void buildPathBar() {
		try {
			LinearLayout pathBar = (LinearLayout) findViewById(R.id.path);
			if (pathBar != null) {
				pathBar.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// Inflating against the bar's parent gives layout params without attaching; the
				// view is added explicitly below.
				LinearLayout itemPath1 = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathBar.getParent(), false);
				TextView textPath1 = (TextView) itemPath1.findViewById(R.id.path_text);
				textPath1.setBackgroundResource(R.drawable.background_v11);
				textPath1.setTag("MainScreenApp");
				textPath1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ImagesListActivity.this.finish();
						ImagesListActivity.this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
					}
				});
				pathBar.addView(itemPath1);
				LinearLayout itemPath2 = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathBar.getParent(), false);
				TextView textPath2 = (TextView) itemPath2.findViewById(R.id.path_text);
				AppHelper.applyFont(textPath2, this);
				textPath2.setText(getString(R.string.images));
				textPath2.setTag(this.currentPath);
				textPath2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The tag is copied into currentPath and a new scan starts; a tag of
							// another type falls back to "/".
							ImagesListActivity.this.currentPath = (String) v.getTag();
						} catch (Exception e) {
							ImagesListActivity.this.currentPath = "/";
						} catch (Throwable th) {
							ImagesListActivity.this.currentPath = "/";
							new LoadFoldersTask().execute(new String[]{ImagesListActivity.this.currentPath});
							throw th;
						}
						new LoadFoldersTask().execute(new String[]{ImagesListActivity.this.currentPath});
					}
				});
				pathBar.addView(itemPath2);
				scrollPathToEnd();
			}
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}

	/**
	 * The thread only posts the scroll, so the scroll runs on the UI thread after the crumbs just
	 * added are queued for layout.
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
	 * Saves list mode before setupListView, so the new adapter reads 0 and inflates list rows.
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
	 * Saves grid mode before setupGridView so the new adapter inflates grid rows.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			this.gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				this.gridView.setNumColumns(3);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				this.gridView.setNumColumns(2);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start and stop are reported unless the "analytics" preference is false.
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		if (finishOnStart) {
			finishOnStart = false;
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Mirrors the start report in onStart under the same preference.
		if (AppHelper.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
