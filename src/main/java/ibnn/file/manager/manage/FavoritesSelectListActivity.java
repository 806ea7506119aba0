/*
 * Lets the user browse folders, starting at the external storage root, and add any folder to a
 * saved string list under the key "favorites". A Loading task lists the current path's subfolders
 * in the background, leaving out those already saved, and hands each one to the UI thread through
 * setInfos. When the task ends, it sorts the rows, binds a new InfoAdapter and sets the item-click
 * handler that moves into a folder. Back moves up one path segment and loads again, or closes the
 * screen at the root. The shared state is path, m_folder_file, loading and the state/backPressed
 * pair used to restore the scroll position.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.AppFileManager;
import app.file.manager.R;
import app.file.manager.AppState;
import app.file.manager.AppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint({ "NewApi", "InflateParams" })
public class FavoritesSelectListActivity extends Activity
	{
		private String path;
		private TextView title;
		private ListView list;

		private InfoAdapter m_adapter;
		private ArrayList<FileInfo> m_folder_file;

		// Orders rows by folder name, ignoring case. An ArrayIndexOutOfBoundsException during the
		// comparison is caught and the two rows count as equal (0).
		private static Comparator<FileInfo> COMPARATOR = new Comparator<FileInfo>()
			{
				@Override
				public int compare(FileInfo fil1, FileInfo fil2)
					{
						int back = 0;
						try
						{
							back = fil1.folderFileName.compareToIgnoreCase(fil2.folderFileName);
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							back = 0;
						}
						return back;
					}
			};

		// Holds the list scroll position saved when the user last opened a folder. It is restored
		// only when backPressed is true, so only after moving up.
		private Parcelable state;
		private boolean backPressed;
		// Holds the task started most recently; each navigation replaces it, and backOneStep
		// cancels the old one before starting a new one.
		private Loading loading;

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				setContentView(R.layout.favorites_select);

				try
				{
					AppFileManager application = (AppFileManager) getApplication();
					application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
				}
				catch (Exception e)
				{
				}

				m_folder_file = new ArrayList<FileInfo>();

				// Browsing starts at the external storage directory, so going up from there can
				// reach "/".
				path = Environment.getExternalStorageDirectory().getPath();

				title = (TextView) findViewById(R.id.pathtitletext);
				AppHelper.applyFont(title, this);

				(loading = new Loading()).execute(path);
			}

		// The button's tag is the row's FileInfo, set in InfoAdapter.getView. The path is saved
		// only if it is not already stored, so a repeat tap never stores it twice.
		public void onClickAdd(View view)
			{
				try
				{
					FileInfo tag = (FileInfo) view.getTag();

					ArrayList<String> favoritesList = AppHelper.loadStringList(this, "favorites");

					if (favoritesList == null)
						favoritesList = new ArrayList<String>();

					if (!favoritesList.contains(tag.path))
					{
						favoritesList.add(tag.path);

						AppHelper.saveStringList(favoritesList, this, "favorites");
					}

					// Removes the matching row so an added folder disappears from the list.
					// AppState.favoritesChanged is set only when a row actually matched.
					for (int i = 0; i < m_folder_file.size(); i++)
					{
						FileInfo info = m_folder_file.get(i);

						if (info.path.contentEquals(tag.path))
						{
							m_folder_file.remove(i);

							AppState.favoritesChanged = true;

							break;
						}
					}

					m_adapter.notifyDataSetChanged();
				}
				catch (Exception e)
				{
				}
			}

		// Rows are added on the UI thread, so the background thread never changes m_folder_file.
		// Runnables still queued when their task is cancelled add nothing.
		private void setInfos(final Loading task, final String name, final String date, final String fullPath)
			{
				runOnUiThread(new Runnable()
					{
						@Override
						public void run()
							{
								if (task.isCancelled())
									return;
								FileInfo fInfo = new FileInfo();
								fInfo.folderFileName = name;
								fInfo.description = date;
								fInfo.path = fullPath;
								m_folder_file.add(fInfo);
							}
					});
			}

		// Scrolls the view with id scroll fully to the right. post() delays the scroll until the
		// view's message queue runs, after the pending layout.
		private void setRightFocus()
			{
				final HorizontalScrollView hView = (HorizontalScrollView) findViewById(R.id.scroll);
				if (hView != null)
				{
					new Thread(new Runnable()
						{
							@Override
							public void run()
								{
									hView.post(new Runnable()
										{
											@Override
											public void run()
												{
													hView.fullScroll(View.FOCUS_RIGHT);
												}
										});
								}
						}).start();
				}
			}

		private ArrayList<FileInfo> sortFilesFolders(ArrayList<FileInfo> items)
			{
				try
				{
					Collections.sort(items, COMPARATOR);
				}
				catch (Exception e)
				{
				}

				return items;
			}

		public void onClickBackOneStep(View view)
			{
				backOneStep();
			}

		private void backOneStep()
			{
				try
				{
					// At "/" or an empty path there is nowhere higher to go, so the activity
					// closes with the slide-out animation.
					if (path.contentEquals("/") || path.contentEquals(""))
					{
						finish();
						overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
					}
					else
					{
						// Example: "/storage/emulated/0" splits into ["", "storage", "emulated",
						// "0"]. The loop drops the last part and skips empty ones, giving
						// "/storage/emulated". "/storage" gives "", which becomes "/" below.
						String[] sp = path.split("/+");

						String pathTmp = "";

						for (int i = 0; i < sp.length - 1; i++)
						{
							if (!sp[i].contentEquals(""))
								pathTmp += "/" + sp[i];
						}

						path = pathTmp;

						// cancel(false) lets the old listing finish in the background, but its
						// queued setInfos runnables see isCancelled() and add nothing. So rows
						// from the folder being left are dropped.
						if (!isFinishing())
						{
							loading.cancel(false);
							m_folder_file.clear();
							list.setAdapter(m_adapter);
							m_adapter.notifyDataSetChanged();
						}

						if (path.contentEquals(""))
						{
							path += "/";
						}

						if (!isFinishing())
							(loading = new Loading()).execute(path);

						if (title != null)
							title.setText(path);

						// Tells the next onPostExecute to restore the scroll position saved when
						// this level was left.
						backPressed = true;

						setRightFocus();
					}
				}
				catch (Exception e)
				{
					// Any failure while going up closes the screen.
					finish();
				}
			}

		public void goBack(View view)
			{
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			}

		@Override
		public void onBackPressed()
			{
				backOneStep();
			}

		@Override
		public void onStart()
			{
				super.onStart();

				// Analytics reporting is on unless the "analytics" preference is set to false.
				// onStop checks the same preference.
				if (AppHelper.getBooleanPreference(this, "analytics", true))
				{
					GoogleAnalytics.getInstance(this).reportActivityStart(this);
				}
			}

		@Override
		public void onStop()
			{
				super.onStop();

				if (AppHelper.getBooleanPreference(this, "analytics", true))
				{
					GoogleAnalytics.getInstance(this).reportActivityStop(this);
				}
			}

		class Loading extends AsyncTask<String, Void, Void>
			{
				File file;
				File[] files;

				@Override
				protected void onPostExecute(Void result)
					{
						// Rebuilds the adapter on every load over the same m_folder_file list,
						// after sorting it in place. This is skipped if the activity is finishing.
						runOnUiThread(new Runnable()
							{
								@Override
								public void run()
									{
										if (!isFinishing())
										{
											m_folder_file = sortFilesFolders(m_folder_file);

											m_adapter = new InfoAdapter(FavoritesSelectListActivity.this, R.layout.favorites_select_row, m_folder_file);

											if (list != null && m_adapter != null)
											{
												list.setCacheColorHint(0);

												list.setAdapter(m_adapter);

												if (state != null && backPressed)
												{
													list.onRestoreInstanceState(state);
												}

												list.setOnItemClickListener(new AdapterView.OnItemClickListener()
													{
														@Override
														public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
															{
																Holder holder = (Holder) view.getTag();

																if (holder != null)
																{
																	// Saves the scroll position before opening the
																	// clicked folder, so coming back can restore it.
																	state = list.onSaveInstanceState();

																	m_folder_file.clear();

																	// At the root, appending without an extra "/" keeps
																	// the path from becoming "//name".
																	if (path.contentEquals("/"))
																	{
																		path += holder.fName.getText();
																	}
																	else
																	{
																		path += "/" + holder.fName.getText();
																	}

																	(loading = new Loading()).execute(path);

																	if (title != null)
																		title.setText(path);

																	backPressed = false;

																	setRightFocus();
																}
															}
													});

												// Shows the list with a fade-in and hides the
												// progress bar. Failures here are ignored, so the
												// list still works without the animation.
												try
												{
													list.setVisibility(View.VISIBLE);
													Animation animation = AnimationUtils.loadAnimation(FavoritesSelectListActivity.this, R.anim.fade_in_2);
													list.startAnimation(animation);

													ProgressBar bar = (ProgressBar) findViewById(R.id.barloading);
													if (bar != null)
														bar.setVisibility(View.GONE);
												}
												catch (Exception e)
												{
												}
											}

											if (title != null)
												title.setText(path);
										}
									}
							});
					}

				@Override
				protected void onPreExecute()
					{
						// Clears the old rows, hides the list and shows the progress bar. The list
						// field is first looked up here, so it stays null until the first load
						// starts.
						runOnUiThread(new Runnable()
							{
								@Override
								public void run()
									{
										try
										{
											if (m_folder_file != null && !m_folder_file.isEmpty())
												m_folder_file.clear();

											if (m_adapter != null && !m_adapter.isEmpty())
												m_adapter.clear();
										}
										catch (Exception e)
										{
										}

										list = (ListView) findViewById(R.id.listview1);
										if (list != null)
											list.setVisibility(View.GONE);

										ProgressBar bar = (ProgressBar) findViewById(R.id.barloading);
										if (bar != null)
											bar.setVisibility(View.VISIBLE);
									}
							});
					}

				/**
				 * Reads the saved favorites and lists the folder in paths[0]. Only subfolders are
				 * kept, and only those whose path is not already saved. Each row's description is
				 * its last-modified time in the "list_date_preference" pattern, by default
				 * "yyyy-MM-dd kk:mm:ss".
				 */
				@Override
				protected Void doInBackground(String... paths)
					{
						Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

						try
						{
							ArrayList<String> favoritesList;

							favoritesList = AppHelper.loadStringList(FavoritesSelectListActivity.this, "favorites");

							if (favoritesList == null)
								favoritesList = new ArrayList<String>();

							file = new File(paths[0]);
							files = file.listFiles();

							// listFiles() returns null for a path that is unreadable or not a
							// folder, so the load ends with no rows.
							if (files != null)
							{
								for (File file : files)
								{
									if (file.isDirectory())
									{
										if (!favoritesList.contains(file.getPath()))
										{
											setInfos(this, file.getName(), (String) DateFormat.format(AppHelper.getStringPreference(FavoritesSelectListActivity.this,
													"list_date_preference", "yyyy-MM-dd kk:mm:ss"), file.lastModified()), file.getPath());
										}
									}
								}
							}
						}
						catch (Exception e)
						{
						}

						return null;
					}
			}

		class Holder
			{
				TextView fName;
				TextView desc;
				ImageView icon;
				Button button;
			}

		private class InfoAdapter extends ArrayAdapter<FileInfo>
			{
				private ArrayList<FileInfo> items;
				private Holder holder;

				public InfoAdapter(Context context, int textViewResourceId, ArrayList<FileInfo> items)
					{
						super(context, textViewResourceId, items);
						this.items = items;
					}

				/**
				 * A recycled row reuses the Holder stored in its tag. A new row is inflated and
				 * its Holder is attached. The holder field is overwritten on every call, so it
				 * only describes the row being bound.
				 */
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
					{
						View v = convertView;

						try
						{
							if (v != null)
							{
								holder = (Holder) v.getTag();
							}
							else
							{
								LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

								v = vi.inflate(R.layout.favorites_select_row, parent, false);

								holder = new Holder();
								holder.fName = (TextView) v.findViewById(R.id.textview1);
								holder.desc = (TextView) v.findViewById(R.id.textview3);
								holder.button = (Button) v.findViewById(R.id.button1);

								v.setTag(holder);

							}

							FileInfo fi = items.get(position);
							if (fi != null)
							{
								holder.fName.setText(fi.folderFileName);
								holder.desc.setText(fi.description);
								// Tagging the button with its FileInfo lets onClickAdd know which
								// folder was tapped.
								holder.button.setTag(fi);
							}
						}
						catch (Exception e)
						{
						}
						return v;
					}
			}

		// One row: the folder name, its formatted modification date in description, and the full
		// path used for matching favorites.
		protected class FileInfo
			{
				protected String folderFileName;
				protected String description;
				protected String path;

				FileInfo()
					{
					}
			}
	}
