/*
 * Scans device storage for audio files and shows them as a sorted list or grid, where the user can
 * select files and share, rename, open, delete or inspect them. LoadMusicTask fills musicPaths in
 * the background, turns each path into a ListItem on the UI thread, sorts them by name, then calls
 * showListView or showGridView according to the "sort_type_music" preference. Selection state
 * lives in selectMode and selectedPaths, which the click handlers, the adapter's colouring and the
 * menus share. musicPaths acts as a cache: a scan runs only when it is empty, so delete and rename
 * edit it directly before reloading.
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.ShellUtils;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public class MusicListDetailActivity extends Activity
{
	/**
	 * One row of the list; size and date are already formatted for display, and path is the key
	 * that selectedPaths holds.
	 */
	protected class ListItem
	{
		protected Drawable icon;
		protected String name;
		protected String size;
		protected String date;
		protected String path;
	}

	/**
	 * Full paths of every audio file found, kept between loads so a reload only rebuilds rows and
	 * rescans only when the list is empty.
	 */
	public ArrayList<String> musicPaths;
	/**
	 * Paths of the items the user has marked; the adapter colours rows by checking membership
	 * here.
	 */
	public ArrayList<String> selectedPaths;
	/**
	 * Backing list for every ItemAdapter built here; it is cleared and refilled on each load, so
	 * the adapter always shows the latest rows.
	 */
	private ArrayList<ListItem> listItems;

	private RelativeLayout selectBar;
	/**
	 * True while the selection bar is showing; clicks then toggle selection instead of opening
	 * files.
	 */
	private boolean selectMode;
	/**
	 * Toggle for OnClickSelectAll; each press flips it and either fills or empties selectedPaths.
	 */
	private boolean allSelected;
	/**
	 * Fade-in loaded in LoadMusicTask.onPreExecute and played by showListView and showGridView, so
	 * it exists only after a load has started.
	 */
	private Animation animation;
	private ProgressBar progressBar;
	private ListView listView;
	private GridView gridView;
	private RelativeLayout contextMenu;
	private RelativeLayout deleteMenu;
	private RelativeLayout clipboardMenu;
	private ItemAdapter adapter;
	/**
	 * Starts as the music label and is only split into crumbs by buildPathBar; LoadMusicTask
	 * receives it but never reads its argument.
	 */
	private String currentPath;
	/**
	 * Used together with restoreListState to bring back the list's scroll position when the
	 * adapter is replaced.
	 */
	private Parcelable listState;
	private boolean restoreListState;
	private String dateFormat;
	/**
	 * Counter label inside the selection bar; it exists only after showSelectMenu has inflated
	 * that bar.
	 */
	private TextView selectedCountView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, and the views the load task needs
		// come from it.
		setContentView(R.layout.list_1);
		TextView titleView = (TextView) findViewById(R.id.titletext);
		AppHelper.applyFont(titleView, this);
		currentPath = getString(R.string.music);
		listItems = new ArrayList<ListItem>();
		selectedPaths = new ArrayList<String>();
		musicPaths = new ArrayList<String>();
		// Pattern for the date column; the default "yyyy-MM-dd hh:mm" shows e.g. 2020-01-05 03:07.
		dateFormat = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd hh:mm");
		try
		{
			// Mode 0 means list and anything else means grid; only one button of the pair is
			// shown, the one that switches to the other mode.
			int sortMode = AppHelper.getIntPreference(this, "sort_type_music", 0);
			if (sortMode == 0)
			{
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			}
			else
			{
				((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}
		}
		catch (Exception e)
		{
		}
		// The scan starts here on every creation; musicPaths is new and empty, so this first load
		// always searches storage.
		new LoadMusicTask().execute(currentPath);
	}

	/**
	 * Layout click handler; it closes the screen with a slide-back animation.
	 */
	public void goBack(View v)
	{
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}

	/**
	 * Builds a fresh adapter over listItems and wires the click handlers to show the list; all
	 * errors are swallowed, so a missing view leaves the loading bar visible.
	 */
	private void showListView()
	{
		try
		{
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int secondaryColor = getResources().getColor(R.color.f_color_14);
			// A new adapter is needed each time because ItemAdapter reads the sort preference only
			// in its constructor.
			adapter = new ItemAdapter(this, R.layout.folder_file_row_list, listItems);
			if (listView != null && adapter != null)
			{
				// A zero cache colour hint keeps the list background from being painted over while
				// scrolling.
				listView.setCacheColorHint(0);
				listView.setAdapter(adapter);
				if (listState != null && restoreListState)
				{
					listView.onRestoreInstanceState(listState);
				}
				listView.setOnItemClickListener(new OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapterView, final View view, final int index, long arg3)
					{
						// The toggle runs as a posted task; it reads the row's holder, which
						// getView keeps in sync with the item at that position.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									ViewHolder vwh = (ViewHolder) view.getTag();
									if (selectMode)
									{
										ListItem item = (ListItem) vwh.icon.getTag();
										// Membership is checked with the holder's path and removal
										// uses the item's path; both come from the same ListItem
										// in getView.
										if (selectedPaths.contains(vwh.path))
										{
											vwh.name.setTextColor(normalColor);
											vwh.description.setTextColor(secondaryColor);
											vwh.subDescription.setTextColor(secondaryColor);
											selectedPaths.remove(item.path);
										}
										else
										{
											vwh.name.setTextColor(selectedColor);
											vwh.description.setTextColor(selectedColor);
											vwh.subDescription.setTextColor(selectedColor);
											selectedPaths.add(item.path);
										}
										// Refreshes the counter, e.g. three marked paths show "3 "
										// followed by the selected label.
										selectedCountView.setText(selectedPaths.size() + " " + getString(R.string.selected));
									}
									else
									{
										openFile(vwh.path);
									}
								}
								catch (Exception e)
								{
								}
							}
						});
					}
				});

				listView.setOnItemLongClickListener(new OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0, View view, final int index, final long arg3)
					{
						// A long press outside select mode opens the selection bar first, which
						// also empties selectedPaths, so the pressed item becomes the first one
						// marked.
						if (!selectMode)
						{
							showSelectMenu(null);
						}
						ViewHolder vwh = (ViewHolder) view.getTag();
						if (vwh != null)
						{
							ListItem item = (ListItem) vwh.icon.getTag();
							// A long press only ever adds; pressing an item that is already marked
							// leaves it as it is.
							if (!selectedPaths.contains(item.path))
							{
								selectedPaths.add(item.path);
								vwh.name.setTextColor(selectedColor);
								vwh.description.setTextColor(selectedColor);
								vwh.subDescription.setTextColor(selectedColor);
								selectedCountView.setText(selectedPaths.size() + " " + getString(R.string.selected));
							}
						}
						// Returning true consumes the gesture, so the short-click handler does not
						// also toggle the item.
						return true;
					}
				});

				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(animation);
				progressBar = (ProgressBar) findViewById(R.id.barloading);
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Grid variant of showListView; grid cells have only a name view, so only its colour changes
	 * on selection.
	 */
	private void showGridView()
	{
		try
		{
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			adapter = new ItemAdapter(this, R.layout.folder_file_row_grid, listItems);
			// The list is hidden but keeps its adapter; switching modes rebuilds the adapter for
			// the view being shown.
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
			gridView.setSelector(R.drawable.background_v12);
			gridView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3)
				{
					ViewHolder vwh = (ViewHolder) view.getTag();
					if (selectMode)
					{
						ListItem item = (ListItem) vwh.icon.getTag();
						if (selectedPaths.contains(vwh.path))
						{
							vwh.name.setTextColor(normalColor);
							selectedPaths.remove(item.path);
						}
						else
						{
							vwh.name.setTextColor(selectedColor);
							selectedPaths.add(item.path);
						}
						selectedCountView.setText(selectedPaths.size() + " " + getString(R.string.selected));
					}
					else
					{
						openFile(vwh.path);
					}
				}
			});

			gridView.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
				{
					// Enters select mode without marking the pressed cell; the user then taps
					// cells to mark them.
					if (!selectMode)
					{
						showSelectMenu(null);
					}
					// The gesture is left unconsumed here, unlike the list's long-press handler.
					return false;
				}
			});
			progressBar = (ProgressBar) findViewById(R.id.barloading);
			if (progressBar != null)
			{
				progressBar.setVisibility(View.GONE);
			}
			gridView.setVisibility(View.VISIBLE);
			gridView.startAnimation(animation);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Picks a viewer by file extension; audio goes to the in-app player and unknown types get a
	 * dialog to choose how to open.
	 */
	private void openFile(String path)
	{
		try
		{
			if (path != null)
			{
				// The checks run in order, so the first matching suffix wins; a path ending in
				// .mp4 or .3gp matches the audio test before the video test.
				if (path.endsWith(".apk"))
				{
					AppHelper.installApk(this, path);
				}
				else if (path.endsWith(".txt"))
				{
					AppHelper.openTextFile(this, path);
				}
				else if (path.endsWith(".png") || path.endsWith(".jpg"))
				{
					AppHelper.openImageFile(this, path);
				}
				else if (path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".mp4") || path.endsWith(".wma") || path.endsWith(".3gp"))
				{
					// The player activity reads the path from this static field, so it has to be
					// set before the activity starts.
					AudioPlayService.audioFileLocation = path;
					startActivity(new Intent(this, AudioPlayerActivity.class));
					overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
				}
				else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp"))
				{
					AppHelper.openVideoFile(this, path);
				}
				else if (path.endsWith(".zip"))
				{
					AppHelper.openZipFile(this, path);
				}
				else
				{
					// Any extension not listed above falls through to a dialog offering text,
					// image, audio, video or generic openers.
					final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_9, true);
					try
					{
						TextView dialogTitle = ((TextView) dialog.findViewById(R.id.app_name));
						dialogTitle.setSelected(true);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.text)), this);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.image)), this);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.audio)), this);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.video)), this);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.general)), this);
						AppHelper.applyFont((TextView) (dialog.findViewById(R.id.app_name)), this);

						((TextView) (dialog.findViewById(R.id.text))).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Each choice opens the same path as a different type and closes
								// the dialog.
								AppHelper.openTextFile(MusicListDetailActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) (dialog.findViewById(R.id.image))).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppHelper.openImageFile(MusicListDetailActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) (dialog.findViewById(R.id.audio))).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppHelper.openAudioFile(MusicListDetailActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) (dialog.findViewById(R.id.video))).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppHelper.openVideoFile(MusicListDetailActivity.this, path);
								dialog.dismiss();
							}
						});

						((TextView) (dialog.findViewById(R.id.general))).setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AppHelper.openAnyFile(MusicListDetailActivity.this, path);
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					catch (Exception e)
					{
						FirebaseCrash.report(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Called from the background thread; the item is built and added on the UI thread, so
	 * listItems is changed only there while the adapter may be reading it.
	 */
	private void addItem(final Drawable img, final String name, final String size, final String date, final String path)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ListItem item = new ListItem();
				item.icon = img;
				item.name = name;
				item.size = size;
				item.date = date;
				item.path = path;
				listItems.add(item);
			}
		});
	}
	
	/**
	 * Like addItem but adds to the given list, which lets the delete preview build its own rows
	 * without touching listItems.
	 */
	private void addItemTo(final Drawable img, final String name, final String size, final String date, final String path, final ArrayList<ListItem> list)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				ListItem item = new ListItem();
				item.icon = img;
				item.name = name;
				item.size = size;
				item.date = date;
				item.path = path;
				list.add(item);
			}
		});
	}

	/**
	 * Loads the music list: the UI is reset in onPreExecute, paths are found and turned into rows
	 * in doInBackground, and the rows are shown in onPostExecute.
	 */
	class LoadMusicTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Read once when the task is created, so a mode change during the load takes effect only
		 * on the next load.
		 */
		int sortType;

		public LoadMusicTask()
		{
			sortType = AppHelper.getIntPreference(MusicListDetailActivity.this, "sort_type_music", 0);
		}

		@Override
		protected void onPreExecute()
		{
			try
			{
				if (!isFinishing())
				{
					try
					{
						// Loaded before the views are shown so showListView and showGridView have
						// an animation to start.
						animation = AnimationUtils.loadAnimation(MusicListDetailActivity.this, R.anim.fade_in_2);
						if (listItems != null && !listItems.isEmpty())
						{
							listItems.clear();
						}
						if (adapter != null && !adapter.isEmpty())
						{
							adapter.clear();
						}
					}
					catch (Exception e)
					{
					}
					// listView and gridView are assigned here, and both show methods depend on
					// that, so a load must run before either can be used.
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if (listView != null)
					{
						listView.setVisibility(View.GONE);
					}
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if (gridView != null)
					{
						gridView.setVisibility(View.INVISIBLE);
					}
					progressBar = (ProgressBar) findViewById(R.id.barloading);
					if (progressBar != null)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		@Override
		protected Void doInBackground(String... arg0)
		{
			try
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				Drawable icon = getResources().getDrawable(R.drawable.file_audio);
				// Path to a find binary saved from an earlier run; when it is missing,
				// detectFindCommand is given a chance to detect and store it, and it is read
				// again.
				String findPath = AppHelper.getStringPreference(MusicListDetailActivity.this, "findpath", null);
				if (findPath == null)
				{
					if (AppHelper.detectFindCommand(MusicListDetailActivity.this))
					{
						findPath = AppHelper.getStringPreference(MusicListDetailActivity.this, "findpath", null);
					}
				}
				ArrayList<String> roots = AppHelper.getStorageVolumes(MusicListDetailActivity.this);
				// Turns the comma-separated extension list from the preference into arguments for
				// the shell find command.
				String findArgs = AppHelper.buildFindExtensionArgs(AppHelper.getStringPreference(MusicListDetailActivity.this, "music_types", "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma"));
				try
				{
					// The shell find command is only used up to KitKat; newer versions walk the folders directly
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) 
					{
						findPath = null;
					}
					// Storage is searched only when nothing is cached; after a delete or rename
					// the edited list is reused, and it is searched again only if every file was
					// removed.
					if (musicPaths.size() == 0)
					{
						if (findPath != null)
						{
							if (roots != null)
							{
								for (String root : roots)
								{
									musicPaths.addAll(ShellUtils.runCommand(new String[]{"sh", "-c", findPath + " " + root + " " + findArgs}));
								}
							}
						}
						else
						{
							ArrayList<String> extensions = AppHelper.getMediaExtensions(AppHelper.getStringPreference(MusicListDetailActivity.this, "music_types", "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma"), MusicListDetailActivity.this);
							for (String root : roots)
							{
								// Fallback walk: the folders under each volume root are searched
								// for files whose extension is in the list.
								musicPaths.addAll(AppHelper.findFilesByExtensions(new File(root), extensions, new ArrayList<String>()));
							}
						}
					}
				}
				catch (Exception e)
				{
					FirebaseCrash.report(e);
				}
				finally
				{
					// Runs even if the search threw partway, so any paths found before the error
					// still become rows.
					for (String s : musicPaths)
					{
						File f = new File(s);
						// Each row gets the shared audio icon, a size such as "1,234.5" plus a
						// unit from AppHelper, and a date in the preference's pattern.
						addItem(icon, f.getName(), AppHelper.formatSizeWithPattern(f.length(), "#,##0.#"), (String) DateFormat.format(dateFormat, f.lastModified()), f.getPath());
					}
					// The full path list is saved under "audio_list" after every load.
					AppHelper.saveStringList(musicPaths, MusicListDetailActivity.this, "audio_list");
				}
			}
			catch (Exception e)
			{
				FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void a)
		{
			// Rows from addItem were posted to the UI thread before this result was delivered on
			// the same thread, so listItems is complete when it is sorted here.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean isFinishing = isFinishing();
					try
					{
						if (!isFinishing)
						{
							// Sorting happens before the adapter is built so the first drawn frame
							// is already in name order.
							Collections.sort(listItems, nameComparator);
							if (sortType == 0)
							{
								showListView();
							}
							else
							{
								showGridView();
							}
							// The path bar is rebuilt after each load, including reloads started
							// from its own crumbs.
							buildPathBar();
						}
					}
					catch (Exception e)
					{
					}
				}
			});
		}
	}

	/**
	 * Adapter that fills either list rows or grid cells, chosen by the sort preference read when
	 * it is constructed rather than by the layout id passed in.
	 */
	private class ItemAdapter extends ArrayAdapter<ListItem>
	{
		private ArrayList<ListItem> items;
		/**
		 * A single holder field is reused; each getView call points it at the holder of the view
		 * being bound before any data is written.
		 */
		private ViewHolder holder;
		private int sortType;
		final private int selectedColor;
		final private int normalColor;
		final private int secondaryColor;

		public ItemAdapter(Context context, int resourceId, ArrayList<ListItem> items)
		{
			super(context, resourceId, items);
			this.items = items;
			this.selectedColor = getResources().getColor(R.color.color_2);
			this.normalColor = getResources().getColor(R.color.color_13);
			this.secondaryColor = getResources().getColor(R.color.f_color_14);
			sortType = AppHelper.getIntPreference(MusicListDetailActivity.this, "sort_type_music", 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v;
			try
			{
				if (sortType == 0)
				{
					// New list rows get a holder with icon, name and two description views;
					// recycled rows reuse the holder stored in their tag.
					if (convertView == null)
					{
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_list, parent, false);
						try
						{
							holder = new ViewHolder();
							holder.icon = (ImageView) v.findViewById(R.id.icon);
							holder.name = (TextView) v.findViewById(R.id.name);
							// Selecting the name view lets a long name scroll as a marquee if the
							// layout allows it.
							holder.name.setSelected(true);
							holder.description = (TextView) v.findViewById(R.id.description);
							holder.subDescription = (TextView) v.findViewById(R.id.description_2);
							v.setTag(holder);
						}
						catch (Exception e)
						{
							// On failure the bare inflated view is returned unbound, so one bad
							// row does not stop the whole list.
							return v;
						}
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
						v = convertView;
					}
				}
				else
				{
					if (convertView != null)
					{
						holder = (ViewHolder) convertView.getTag();
						v = convertView;
					}
					else
					{
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.folder_file_row_grid, parent, false);
						try
						{
							holder = new ViewHolder();
							// Grid cells use different view ids and have no description views,
							// which is why those are only touched when sortType is 0.
							holder.icon = (ImageView) v.findViewById(R.id.imageView1);
							holder.name = (TextView) v.findViewById(R.id.textView1);
							holder.name.setSelected(true);
							v.setTag(holder);
						}
						catch (Exception e)
						{
							return v;
						}
					}
				}
			}
			catch (Exception e)
			{
				return convertView;
			}
			try
			{
				ListItem dirItem = items.get(position);
				if (dirItem != null)
				{
					// The item is stored on the icon so the click handlers can get back the
					// ListItem behind a row.
					holder.icon.setTag(dirItem);
					// setBackground exists only above Jelly Bean; older versions use the
					// deprecated setBackgroundDrawable.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
					{
						holder.icon.setBackground(dirItem.icon);
					}
					else
					{
						holder.icon.setBackgroundDrawable(dirItem.icon);
					}
					holder.name.setText(dirItem.name);
					if (sortType == 0)
					{
						holder.description.setText(dirItem.size);
						holder.subDescription.setText(dirItem.date);
					}
					holder.path = dirItem.path;
					// Colours are always set, both when selected and when not, because recycled
					// views keep whatever colour they last had.
					if (selectedPaths != null && selectedPaths.contains(holder.path))
					{
						holder.name.setTextColor(selectedColor);
						if (sortType == 0)
						{
							holder.description.setTextColor(selectedColor);
							holder.subDescription.setTextColor(selectedColor);
						}
					}
					else
					{
						holder.name.setTextColor(normalColor);
						if (sortType == 0)
						{
							holder.description.setTextColor(secondaryColor);
							holder.subDescription.setTextColor(secondaryColor);
						}
					}
				}
			}
			catch (Exception e)
			{
			}
			return v;
		}
	}

	/**
	 * Saves list mode as 0, swaps the mode buttons and redraws from the rows already loaded,
	 * without scanning.
	 */
	public void OnClickSortList(View v)
	{
		try
		{
			AppHelper.setIntPreference(this, "sort_type_music", 0);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListView();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Saves grid mode as 1, swaps the mode buttons and redraws from the rows already loaded.
	 */
	public void OnClickSortGrid(View v)
	{
		try
		{
			AppHelper.setIntPreference(this, "sort_type_music", 1);
			((ImageButton) findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridView();
		}
		catch (Exception e)
		{
		}
	}

	public void OnClickSelectAll(View v)
	{
		try
		{
			allSelected = !allSelected;
			// The list is cleared first so selecting all never duplicates paths; with 5 rows,
			// pressing once gives 5 and pressing again gives 0.
			selectedPaths.clear();
			if (allSelected)
			{
				for (ListItem item : listItems)
				{
					selectedPaths.add(item.path);
				}
			}
			// Redrawing lets getView recolour every visible row from the new selection.
			adapter.notifyDataSetChanged();
			selectedCountView.setText(selectedPaths.size() + " " + getString(R.string.selected));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Handles the context-menu entries; share, rename and open-with act on the first selected path
	 * only.
	 */
	public void OnClickPrefs(View v)
	{
		try
		{
			switch (v.getId())
			{
				case R.id.menu_share:
					AppHelper.shareFile(this, selectedPaths.get(0));
					break;
				case R.id.menu_rename:
					handleRenameDialog(new File(selectedPaths.get(0)));
					break;
				case R.id.menu_zip:
					// This entry is relabelled "open with" in OnClickShowMenu and opens the first
					// selected file with the audio opener.
					AppHelper.openAudioFile(this, selectedPaths.get(0));
					break;
				case R.id.menu_delete:
					// Deletion is in two steps: this task shows a confirmation panel listing the
					// files, and its button then calls OnClickDelete.
					new PrepareDeleteTask().execute();
					break;
				case R.id.menu_details:
					showDetails();
					break;
				case R.id.menu_copy_to_cloud:
					AppHelper.showCopyToDialog(this, null, null, null, this);
					break;
				default:
					break;
			}
			// The menu is closed after any choice, including ids that match no case.
			OnClickHideMenu(null);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Overlays the action menu on the content frame, and only when at least one item is selected.
	 */
	public void OnClickShowMenu(View v)
	{
		try
		{
			if (selectedPaths != null && selectedPaths.size() > 0)
			{
				FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				contextMenu = (RelativeLayout) View.inflate(this, R.layout.menu_1, null);

				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_cut)), this);
				TextView genericCloud = (TextView) (contextMenu.findViewById(R.id.menu_copy_to_cloud));
				genericCloud.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
				AppHelper.applyFont(genericCloud, this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_copy)), this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_delete)), this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_zip)), this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_rename)), this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_share)), this);
				AppHelper.applyFont((TextView) (contextMenu.findViewById(R.id.menu_details)), this);

				// Share and rename use only the first path, so with more than one item selected
				// they are hidden.
				if (selectedPaths != null && selectedPaths.size() > 1)
				{
					contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
					contextMenu.findViewById(R.id.menu_share).setVisibility(View.GONE);
					contextMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					contextMenu.findViewById(R.id.menu_rename).setVisibility(View.GONE);
				}
				// Cut and copy are always hidden on this screen.
				contextMenu.findViewById(R.id.menu_cut).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.line_menu_copy).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.menu_copy).setVisibility(View.GONE);
				((TextView) (contextMenu.findViewById(R.id.menu_zip))).setText(R.string.open_with);
				// Top padding equal to the selection bar's height keeps the menu below that bar;
				// it relies on the bar being present, as it is in select mode.
				contextMenu.setPadding(0, selectBar.getHeight(), 0, 0);
				frame.addView(contextMenu, params);
				Animation a1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				contextMenu.startAnimation(a1);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Animates the menu out, removes it from its parent and clears the field so back-press checks
	 * and the next open start fresh.
	 */
	public void OnClickHideMenu(View v)
	{
		try
		{
			if (contextMenu != null)
			{
				contextMenu.setVisibility(View.INVISIBLE);
				Animation a1 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				contextMenu.startAnimation(a1);
				((ViewManager) contextMenu.getParent()).removeView(contextMenu);
				contextMenu = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Same removal steps as OnClickHideMenu, for the clipboard panel.
	 */
	public void OnClickHideClipboardMenu(View v)
	{
		try
		{
			if (clipboardMenu != null)
			{
				clipboardMenu.setVisibility(View.INVISIBLE);
				Animation a1 = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				clipboardMenu.startAnimation(a1);
				((ViewManager) clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts deletion of the selected paths and closes the confirmation panel at once; the result
	 * is reported by a toast when the task ends.
	 */
	public void OnClickDelete(View v)
	{
		new DeleteFilesTask().execute();
		OnClickHideDeleteMenu(null);
	}

	/**
	 * Removes the delete confirmation panel and clears the field that onBackPressed checks.
	 */
	public void OnClickHideDeleteMenu(View v)
	{
		try
		{
			if (deleteMenu != null)
			{
				deleteMenu.setVisibility(View.INVISIBLE);
				Animation a1 = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
				deleteMenu.startAnimation(a1);
				((ViewManager) deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Orders rows by name ignoring case, e.g. "abc.mp3" comes before "Beat.mp3"; shared by the
	 * main load and the delete preview.
	 */
	static private Comparator<ListItem> nameComparator = new Comparator<ListItem>()
	{
		public int compare(ListItem pd1, ListItem pd2)
		{
			return compareByName(pd1, pd2);
		}

		public int compareByName(ListItem pd1, ListItem pd2)
		{
			int returnValue = 0;
			try
			{
				// A zero result leaves two equal names in the order the sort already had, because
				// Collections.sort is stable.
				returnValue = pd1.name.compareToIgnoreCase(pd2.name);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
			}
			return returnValue;
		}
	};

	/**
	 * Re-queries the grid and sets 3 columns in landscape and 2 in portrait; other orientations
	 * keep the current count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try
		{
			gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				gridView.setNumColumns(3);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				gridView.setNumColumns(2);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Cached child views of one row; description and subDescription stay null for grid cells.
	 */
	class ViewHolder
	{
		ImageView icon;
		TextView name;
		TextView description;
		TextView subDescription;
		String path;
	}

	/**
	 * The scroll is posted to the view so it runs after the new crumbs are laid out and the bar
	 * ends on the last crumb.
	 */
	private void scrollPathBarToEnd()
	{
		final HorizontalScrollView pScroll = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if (pScroll != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					pScroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							pScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: a home crumb followed by one crumb for each non-empty segment
	 * of currentPath.
	 */
	private void buildPathBar()
	{
		try
		{
			LinearLayout pathLayout = (LinearLayout) findViewById(R.id.path);
			if (pathLayout != null)
			{
				pathLayout.removeAllViews();
				String path1 = currentPath;
				if (path1 != null)
				{
					String[] paths1 = path1.split("/");
					if (paths1 != null)
					{
						LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
						LinearLayout currentPathElement = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
						TextView currentPathView = (TextView) currentPathElement.findViewById(R.id.path_text);
						currentPathView.setBackgroundResource(R.drawable.background_v11);
						currentPathView.setTag("MainScreenApp");
						currentPathView.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The home crumb sets ImagesListActivity.finishOnStart before
								// finishing this screen.
								ImagesListActivity.finishOnStart = true;
								finish();
								overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
							}
						});
						pathLayout.addView(currentPathElement);

						String sum = null;

						// Each crumb's tag holds the cumulative path, e.g. currentPath "a/b" gives
						// tags "/a" then "/a/b"; empty segments from leading or doubled slashes
						// are skipped.
						for (String path : paths1)
						{
							if (path != null && !path.contentEquals(""))
							{
								if (sum == null)
								{
									sum = "/" + path;
								}
								else
								{
									sum = sum + "/" + path;
								}
								currentPathElement = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
								currentPathView = (TextView) currentPathElement.findViewById(R.id.path_text);
								AppHelper.applyFont(currentPathView, this);
								currentPathView.setText(path);
								currentPathView.setTag(sum);
								// The crumb whose text equals the music label closes the screen;
								// any other crumb sets currentPath to its tag and reloads.
								if (path.contentEquals(getString(R.string.music)))
								{
									currentPathView.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											finish();
											overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
										}
									});
								}
								else
								{
									currentPathView.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											try
											{
												String path = (String) v.getTag();
												currentPath = path;
											}
											catch (Exception e)
											{
												currentPath = "/";
											}
											finally
											{
												new LoadMusicTask().execute(currentPath);
											}
										}
									});
								}
								pathLayout.addView(currentPathElement);
							}
						}
					}
				}
				scrollPathBarToEnd();
			}
		}
		catch (Exception e)
		{
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Builds the delete confirmation panel: it shows the panel with a spinner, makes rows for the
	 * selected paths in the background, then lists them.
	 */
	class PrepareDeleteTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * These fields shadow the activity's adapter, progress bar and list view, so the preview
		 * never replaces the main list's views.
		 */
		ArrayList<ListItem> items;
		ItemAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(MusicListDetailActivity.this, R.anim.fade_in);

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... nothing)
		{
			try
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				// publishProgress comes first so the panel appears on the UI thread while the rows
				// are still being built.
				publishProgress();
				Drawable icon = getResources().getDrawable(R.drawable.file_audio);
				items = new ArrayList<ListItem>();
				if (selectedPaths != null)
				{
					for (String selectedPath : selectedPaths)
					{
						File file = new File(selectedPath);
						try
						{
							// Rows use a fixed "yyyy-MM-dd" date and absolute paths; one
							// unreadable file is skipped without stopping the rest.
							addItemTo(icon, file.getName(), AppHelper.formatSizeWithPattern(file.length(), "#,##0.#"), (String) DateFormat.format("yyyy-MM-dd", file.lastModified()), file.getAbsolutePath(), items);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			catch (Exception e)
			{
				FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... nothing)
		{
			try
			{
				final FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
				final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// The panel is kept in deleteMenu so OnClickHideDeleteMenu and onBackPressed can
				// find and remove it.
				deleteMenu = (RelativeLayout) View.inflate(MusicListDetailActivity.this, R.layout.menu_4, null);
				listView = (ListView) deleteMenu.findViewById(R.id.listview1);
				if (listView != null)
				{
					listView.setVisibility(View.GONE);
				}

				progressBar = ((ProgressBar) deleteMenu.findViewById(R.id.progress_loader));
				// Padding equal to the title bar's height places the panel below the title bar.
				int titleBarHeight = ((RelativeLayout) findViewById(R.id.maintitlebar)).getHeight();
				deleteMenu.setPadding(0, titleBarHeight, 0, 0);
				frame.addView(deleteMenu, params);
				Animation a1 = AnimationUtils.loadAnimation(MusicListDetailActivity.this, R.anim.tr_from_right_to_left_1);
				deleteMenu.startAnimation(a1);
			}
			catch (Exception e)
			{
			}
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean isFinishing = isFinishing();
					try
					{
						if (!isFinishing)
						{
							// Sorting uses the same name order as the main list, so the preview
							// matches what the user sees.
							Collections.sort(items, nameComparator);
							try
							{
								adapter = new ItemAdapter(MusicListDetailActivity.this, R.layout.folder_file_row_list, items);
								if (listView != null && adapter != null)
								{
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
							}
							catch (Exception e)
							{
							}
							if (progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
							((TextView) deleteMenu.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
							AppHelper.applyFont((TextView) deleteMenu.findViewById(R.id.textView1), MusicListDetailActivity.this);
							AppHelper.applyFont((Button) deleteMenu.findViewById(R.id.button1), MusicListDetailActivity.this);
							AppHelper.applyFont((Button) deleteMenu.findViewById(R.id.button2), MusicListDetailActivity.this);
						}
					}
					catch (Exception e)
					{
					}
				}
			});
		}
	}

	/**
	 * Deletes each selected file, drops it from the cached musicPaths and then reloads, so deleted
	 * files vanish without a new scan.
	 */
	class DeleteFilesTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Set when any file could not be deleted or an error stopped the loop; it chooses the
		 * toast text at the end.
		 */
		boolean failed;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... nothing)
		{
			try
			{
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				publishProgress();
				if (selectedPaths != null)
				{
					// The loop runs over a copy of selectedPaths, so changes to the selection
					// during deletion do not disturb it.
					for (String selectedPath : new ArrayList<String>(selectedPaths))
					{
						File file = new File(selectedPath);
						// A plain File.delete is tried first and FileDeleter is used only if that
						// fails; a file both refuse stays in musicPaths.
						if (!file.delete() && !new FileDeleter(getContentResolver()).delete(file))
						{
							failed = true;
							continue;
						}
						musicPaths.remove(file.getPath());
					}
				}
			}
			catch (Exception e)
			{
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... nothing)
		{
			try
			{
				// This is the activity's progress bar, as the task has no field of its own.
				if (progressBar != null)
				{
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
			}
		}

		@Override
		protected void onPostExecute(Void nothing)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (!isFinishing())
					{
						try
						{
							if (progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
							Toast.makeText(MusicListDetailActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
							// Leaving select mode clears selectedPaths before the reload rebuilds
							// the rows.
							OnClickSelectDone(null);
							AppHelper.vibrate(100, MusicListDetailActivity.this);
							// The reload reuses the edited musicPaths; if every file was deleted,
							// the list is empty and storage is searched again.
							new LoadMusicTask().execute(currentPath);
						}
						catch (Exception e)
						{
						}
					}
				}
			});
		}
	}

	/**
	 * Enters select mode: it adds the selection bar to the top of the content frame, empties any
	 * earlier selection and picks up the counter label.
	 */
	public void showSelectMenu(View v)
	{
		try
		{
			FrameLayout frame = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectBar = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
			frame.addView(selectBar, params);
			Animation a1 = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectBar.startAnimation(a1);
			// The flag is set before any click can arrive, so taps after this point toggle
			// selection rather than open files.
			selectMode = true;
			if (selectedPaths != null)
			{
				selectedPaths.clear();
			}
			selectedCountView = ((TextView) selectBar.findViewById(R.id.titletext));
			AppHelper.applyFont(selectedCountView, this);
		}
		catch (Exception e)
		{
		}
	}

	public void OnClickSelectMode(View v)
	{
		try
		{
			// Ignored while a selection bar already exists, so repeated presses do not stack bars.
			if (selectBar == null)
			{
				showSelectMenu(null);
				// The counter needs setting here because showSelectMenu leaves its text as
				// inflated.
				selectedCountView.setText("0 " + getString(R.string.selected));
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Leaves select mode: it removes the bar, resets every selection flag and recolours all rows
	 * as unselected.
	 */
	public void OnClickSelectDone(View v)
	{
		try
		{
			if (selectBar != null)
			{
				selectBar.setVisibility(View.INVISIBLE);
				Animation a1 = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(a1);
				((ViewManager) selectBar.getParent()).removeView(selectBar);
			}
			selectBar = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			// Redrawing is needed because rows keep their selected colour until getView runs
			// again.
			adapter.notifyDataSetChanged();
			// Any open action menu is closed too, since its actions refer to the cleared
			// selection.
			OnClickHideMenu(null);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Shows a details dialog: with several items it shows total size and count, with one it shows
	 * name, modified time, size and path.
	 */
	private void showDetails()
	{
		try
		{
			String pattern = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd kk:mm");
			final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_22, true);
			TextView dialogTitle = (TextView) dialog.findViewById(R.id.app_name);
			Button actionPositive = (Button) dialog.findViewById(R.id.button1);
			TextView details = (TextView) dialog.findViewById(R.id.dMessage);
			if (selectedPaths != null)
			{
				if (selectedPaths.size() > 1)
				{
					// Sizes are summed across selected items, e.g. 2,000 and 3,000 bytes give
					// 5,000 formatted by formatSizeWithPattern; folders count through
					// getFolderSize.
					long size = 0;
					for (String selectedPath : selectedPaths)
					{
						File file = new File(selectedPath);
						if (file.isDirectory())
						{
							size += AppHelper.getFolderSize(file);
						}
						else
						{
							size += file.length();
						}
					}
					details.setText(Html.fromHtml("<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + AppHelper.formatSizeWithPattern(size, "#,##0.#") + "<br><b>" + getString(R.string.selected) + ":</b>&nbsp;" + selectedPaths.size() + " " + getString(R.string.items)));
				}
				else
				{
					File file = new File(selectedPaths.get(0));
					if (file.isDirectory())
					{
						// The "created" label is filled from lastModified, since that is the
						// timestamp File provides.
						details.setText(Html.fromHtml("<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() + "<br><b>" + getString(R.string.created) + ":</b>&nbsp;" + DateFormat.format(pattern, file.lastModified()) + "<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + AppHelper.formatSizeWithPattern(AppHelper.getFolderSize(file), "#,##0.#") + "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
					}
					else
					{
						details.setText(Html.fromHtml("<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() + "<br><b>" + getString(R.string.created) + ":</b>&nbsp;" + DateFormat.format(pattern, file.lastModified()) + "<br><b>" + getString(R.string.size) + ":</b>&nbsp;" + AppHelper.formatSizeWithPattern(file.length(), "#,##0.#") + "<br><b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>"));
					}
				}
			}
			AppHelper.applyFont(dialogTitle, this);
			AppHelper.applyFont(details, this);
			AppHelper.applyFont(actionPositive, this);
			actionPositive.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Rename dialog prefilled with the current name; on confirm the file is renamed within the
	 * same folder and the cache is updated so the reload shows it.
	 */
	private void handleRenameDialog(final File file)
	{
		final Dialog dialog = new Dialog(this);
		try
		{
			// Removing the title has to happen before setContentView, so it runs first and its
			// failure is ignored.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
		}
		try
		{
			dialog.setContentView(R.layout.custom_dialog_12);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText nameField = (EditText) dialog.findViewById(R.id.editText1);
			nameField.setText(file.getName());
			Button yes = (Button) dialog.findViewById(R.id.button1);
			yes.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						String originalFolder = file.getParent();
						String originalPath = file.getPath();
						String newFileName = nameField.getText().toString().trim();
						// A blank or all-space name skips the rename, yet the selection is still
						// cleared and the list reloaded below.
						if (!newFileName.contentEquals(""))
						{
							File p = new File(file.getParent() + File.separator + newFileName);
							if (file.renameTo(p))
							{
								Toast.makeText(MusicListDetailActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
								// The old path is swapped for the new one in the cache, e.g.
								// "/m/a.mp3" renamed to "b.mp3" becomes "/m/b.mp3".
								musicPaths.remove(originalPath);
								musicPaths.add(originalFolder + "/" + newFileName);
							}
						}
					}
					catch (Exception e)
					{
						Toast.makeText(MusicListDetailActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					// These steps run whatever the rename's outcome, so the dialog always ends
					// with a clean selection and a refreshed list.
					OnClickSelectDone(null);
					AppHelper.vibrate(100, MusicListDetailActivity.this);
					new LoadMusicTask().execute(currentPath);
					dialog.dismiss();
				}
			});

			Button no = (Button) dialog.findViewById(R.id.button2);
			no.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			AppHelper.applyFont(nameField, this);
			AppHelper.applyFont(yes, this);
			AppHelper.applyFont(no, this);
			AppHelper.applyFont(((TextView) dialog.findViewById(R.id.textView1)), this);
			// The keyboard is forced open so the name can be edited at once.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog.show();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Back closes the innermost layer first: select mode, then the clipboard panel, then the
	 * delete panel, and only then the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (selectMode)
		{
			OnClickSelectDone(null);
		}
		else if (clipboardMenu != null)
		{
			OnClickHideClipboardMenu(null);
		}
		else if (deleteMenu != null)
		{
			OnClickHideDeleteMenu(null);
		}
		else
		{
			finish();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}
	}

	/**
	 * Screen start is reported to Google Analytics only while the "analytics" preference is on,
	 * which it is by default.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		if (AppHelper.getBooleanPreference(this, "analytics", true))
		{
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Reports the stop under the same preference check as onStart, so starts and stops pair up
		// unless the setting changes between them.
		if (AppHelper.getBooleanPreference(this, "analytics", true))
		{
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
