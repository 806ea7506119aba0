/*
 * Lets the user browse a Box account one folder at a time and act on its items. Each item is
 * listed with its share of the current folder's size. Files can be opened after they are
 * downloaded to a local cache, and the user can create folders, cut, copy, paste and delete, or
 * send a selection to a folder picker to copy it elsewhere. LoadFolderTask fetches a listing off
 * the UI thread and queues each child onto the UI thread through addEntry; showResult then sorts
 * and binds the rows and rebuilds the breadcrumb bar from pathStack. currentPath and pathStack
 * track where the user is, and each task that changes content reloads currentPath when it
 * finishes. Selection mode fills selectedEntries, which feeds the action menu and the clipboard
 * and delete overlays, and an int preference holds the cut or copy choice until paste.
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

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity keeps all browsing and selection state in fields that the inner AsyncTasks read and
 * write. Their background halves read cloudClient, currentPath and selectedEntries directly, so
 * changing these while a task runs changes what that task acts on.
 */
@SuppressLint({ "NewApi" })
public class BoxAnalysisActivity extends Activity {	
	// Created by the first folder load and reused by the later Box requests made through this
	// activity.
	private BoxAPIConnection cloudClient;
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar;
	// Replaced on every bindList call over the entries list; selection changes call
	// notifyDataSetChanged on it to recolour rows.
	private EntryAdapter listAdapter;
	// Rows of the folder being shown. addEntry appends to it on the UI thread, and sortEntries
	// reorders it in place before binding.
	private ArrayList<Entry> entries;
	// Each element is "path||name" of an opened folder.
	private ArrayList<String> pathStack;
	// Entries picked in selection mode. After cut or copy they also serve as the clipboard
	// contents, until a paste or a clear empties the list.
	private ArrayList<Entry> selectedEntries;
	// Loaded once in onCreate. currentIcon is a scratch field that holds the icon chosen for the
	// file being listed.
	private Drawable defaultAppIcon, videoIcon, audioIcon, imageIcon, textIcon, excelIcon, wordIcon, epubIcon,xmlIcon,htmlIcon,archiveIcon,zipIcon,pdfIcon,fileIcon,currentIcon;
	// Scroll state captured when a subfolder is opened; bindList restores it only when
	// restoreScroll is set.
	private Parcelable listState;	
	// True while the select bar is shown. Taps then toggle selection instead of opening items, and
	// breadcrumb taps are ignored.
	private boolean selectionMode;
	// Toggle state for OnClickSelectAll; reset whenever selection mode ends.
	private boolean allSelected;
	private TextView selectedCountView;
	private RelativeLayout selectBar;
	private Drawable folderIcon;
	// Counts progress callbacks so the dialog is updated only on every twelfth one.
	private int progressCounter;
	// Shared by every task that shows a wait or progress dialog. Each onPreExecute replaces it,
	// and the task's result handler dismisses whatever it holds at that moment.
	private Dialog progressDialog;
	// The bar inside the download dialog that progressListener drives; CacheFileTask.onPreExecute
	// sets it.
	private ProgressBar dialogProgress;
	private boolean progressDisabled;
	// The three overlay fields are non-null only while their overlay is attached, and
	// onBackPressed and OnClickPaste test them for that.
	private RelativeLayout actionMenu;
	// Overlay listing the held clipboard items before a paste.
	private RelativeLayout clipboardMenu;
	// Overlay listing the selection for delete confirmation.
	private RelativeLayout deleteMenu;
	// Box ID of the folder being shown, or null for the root. New folders and pastes go into this
	// folder.
	private String currentPath;
	// Reloaded before each listing and started when the list becomes visible.
	private Animation fadeInAnimation;
	// False after opening a subfolder and true after moving up, so only a return to a parent
	// folder restores its scroll position.
	private boolean restoreScroll;
	// Pattern used for the creation date in each row's info text.
	private String dateFormat;
			
	// Passes download progress from the Box SDK to dialogProgress, updating it only now and then
	// so the bar is not redrawn on every chunk.
	ProgressListener progressListener = new ProgressListener() {
	     @Override 
	     public void onProgressChanged(long bytesWritten, long totalSize) { 
	    	   // The test uses the value from before the increment. Calls that see 0 through 10
	    	   // skip; the twelfth call sees 11, updates the bar and resets the counter.
	    	   if (progressCounter++ > 10) {
					progressCounter = 0;
					// Computed in long arithmetic before the cast. For example, 512 of 2048 bytes
					// gives 25.
					int progress = (int)((bytesWritten * 100) / totalSize);		
					if (!progressDisabled) {
						// Any exception from updating the bar is swallowed, so it cannot abort the
						// download.
						try {
							dialogProgress.setProgress(progress);
						} catch(Exception e) {
						}
					}
		     }
	     }
	};
								
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	
	    
	    // The layout provides both a list and a grid. Only the list is filled in this class; the
	    // grid is kept hidden.
	    setContentView(R.layout.storage_analysis_list);
	    findViewById(R.id.imageButton4).setVisibility(View.VISIBLE);
	    
	    AppHelper.applyFont(((TextView)findViewById(R.id.titletext)), BoxAnalysisActivity.this);
		// These collections must exist before the first LoadFolderTask queues entries or the user
		// starts selecting.
		entries = new ArrayList<Entry>();
		selectedEntries = new ArrayList<Entry>();
		pathStack = new ArrayList<String>();	    		
		// Passed to DateFormat.format: four-digit year, month and day separated by dashes.
		dateFormat = "yyyy-MM-dd";
		folderIcon = getResources().getDrawable(R.drawable.folder);	
		defaultAppIcon = getResources().getDrawable(R.drawable.default_app_icon);			
		{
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
			// Set as a default so currentIcon holds a drawable before the first file is listed.
			currentIcon = fileIcon;
		}
		
	   // The title indicator image may be missing from the layout; a failure only leaves it unset.
	   try {
			((ImageView)findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.box_ind);
	   } catch (Exception e) {
	   }
		// No argument is passed, so folder[0] in loadFolder throws and its fallback lists the root
		// folder.
		new LoadFolderTask().execute();	    
	}
	
	// Title-bar back button. It leaves the screen at any depth and clears cached downloads, while
	// onClickBackOneStep goes up one folder.
	public void goBack(View view) {
		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);						
	}
	
	public void onClickBackOneStep (View view) {
		navigateUp();	
	}

	// Maps a file name to one of the preloaded icons by its extension. Extensions are checked
	// case-sensitively and in a fixed order, so "photo.JPG" falls through to the generic file
	// icon. A null name throws inside the try, and the method then returns null.
	private Drawable iconForFile(String fileName) {
		Drawable icon = null;
		
		try {
			if (fileName.endsWith(".txt")) {
				icon = textIcon;						
			} else {
				if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
					icon = imageIcon;						
				} else {
					if (fileName.endsWith(".mp3") || fileName.endsWith(".wav")) {
						icon = audioIcon;						
					} else {
						if (fileName.endsWith(".avi") || fileName.endsWith(".mp4") || fileName.endsWith(".3gp")) {
							icon = videoIcon;						
						} else {
							if (fileName.endsWith(".apk")) {
								icon = defaultAppIcon;						
							} else {
								if (fileName.endsWith(".xlsx") || fileName.endsWith(".xls")) {
									icon = excelIcon;						
								} else {
									if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
										icon = wordIcon;						
									} else {
										if (fileName.endsWith(".epub")) {
											icon = epubIcon;						
										} else {
											if (fileName.endsWith(".xml")) {
												icon = xmlIcon;						
											} else {
												if (fileName.endsWith(".html")) {
													icon = htmlIcon;						
												} else {
													// ".tgz" also ends with ".gz", but both land on the
													// archive icon either way.
													if (fileName.endsWith(".gz") || fileName.endsWith(".tar") || fileName.endsWith(".rar") || fileName.endsWith(".bz2") || fileName.endsWith(".7z") || fileName.endsWith(".tgz")) {
														icon = archiveIcon;						
													} else {
														if (fileName.endsWith(".zip")) {
															icon = zipIcon;						
														} else {
															if (fileName.endsWith(".pdf")) {
																icon = pdfIcon;						
															} else {
																icon = fileIcon;						
															}
														}																			
													}			
												}		
											}		
										}		
									}		
								}		
							}		
						}		
					}		
				}		
			}
		} catch (Exception e) {
		}
		
		
		return icon;
		
	}
	
	// Creates a subfolder in the folder being shown: a wait dialog before, a reload and a toast
	// after. result stays null when creation fails, and showResult uses that to pick the failure
	// message.
	class CreateFolderTask extends AsyncTask<String, Void, Void>
	{		
		BoxFolder.Info result;
		
		@Override
		protected Void doInBackground(String... params) {
			return createFolder(params);
		}
				
		@Override
	    protected void onPostExecute(Void param) {	    
			showResult(param);
	    }
    
	    protected void showResult(Void param) {
	    	// onPostExecute already runs on the UI thread, so this runnable executes at once.
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {                	
                	try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}
	                AppHelper.vibrate(100, BoxAnalysisActivity.this);	            	
	                // The folder is reloaded even on failure, so the list matches the server after
	                // every attempt.
	                new LoadFolderTask().execute(currentPath);
	    			if (result != null) {
	    				Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
	    		    } else {
	    				Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(R.string.failed), Toast.LENGTH_LONG).show();	    		    	
	    		    }                	                
	            }
	        });
	    }
		
	    @Override
	    protected void onPreExecute() {
	    	try {
				// The dialog's button only dismisses it; the background work keeps running.
				progressDialog = AppHelper.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch(Exception e) {
			}
		}
		
	    protected Void createFolder(String... names) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);			
			try {
				BoxFolder fromFolder;
				// A null currentPath means the root, which is fetched by its own call instead of
				// by ID.
				if (currentPath != null) {
					fromFolder = new BoxFolder(cloudClient, currentPath);
				} else {
					fromFolder = BoxFolder.getRootFolder(cloudClient);					
				}
				// Only the first name is used; any further arguments are ignored.
				result = fromFolder.createFolder(names[0]);				
			} catch (Exception e) {
				// A failure is reported to crash logging and leaves result null.
				FirebaseCrash.report(e);
			}
	    	return null;
	    }	    			
	}
	
	// Downloads the tapped file into the app's cache folder and then opens it with openFile. The
	// holder's path is the Box file ID, and the row's name view supplies the local file name.
	class CacheFileTask extends AsyncTask<ViewHolder, Void, Void>
	{		
		File cacheFile;
		boolean failed;
		
		@Override
		protected Void doInBackground(ViewHolder... params) {
			return downloadFile(params);
		}
				
		@Override
	    protected void onPostExecute(Void param) {	    
			showResult(param);
	    }
    
	    @Override
	    protected void onPreExecute() {
	    	try {
				// dialogProgress must be set before doInBackground starts, because
				// progressListener writes to it during the download.
				progressDialog = AppHelper.createDialog(BoxAnalysisActivity.this, R.layout.progress_1, true);															
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();								
					}
				});							
				dialogProgress = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);				
				progressDialog.show();
			} catch (Exception e) {
			}
		}
	
	    protected void showResult(Void param) {
	    	// failed is set only by an exception or a rejected name; otherwise cacheFile holds the
	    	// finished download.
	    	if (failed) {
				Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(R.string.failed), Toast.LENGTH_LONG).show();
			} else {
				openFile(cacheFile.getPath());
		    }
	    	
	    	try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}	    	
	    }
	    	
	    protected Void downloadFile(ViewHolder... holders) {
			try {
				// The folder path comes from AppHelper, and the folder is created here if it is
				// missing.
				File appFolder = new File(AppHelper.getAppFolderPath(BoxAnalysisActivity.this));
				/* Clean the directory. */
				if (appFolder.exists() && appFolder.isDirectory()) {
					File[] files = appFolder.listFiles();
					// Only direct children are removed. File.delete does not remove a non-empty
					// subdirectory, and its failure is ignored.
					for (File f: files) {
						try {
							f.delete();
						} catch (Exception e){
						}
					}
				} else {
					appFolder.mkdir();
				}
				
				/* Create a file. */
				cacheFile = new File(appFolder, holders[0].nameView.getText().toString());
				// Rejects names that resolve outside the cache folder, such as one containing
				// "../". Appending the separator also rejects a name that resolves to the folder
				// itself.
				if (!cacheFile.getCanonicalPath().startsWith(appFolder.getCanonicalPath() + File.separator)) {
					failed = true;
					return null;
				}
			 	// The finally below closes fos even when the download throws.
			 	FileOutputStream fos = new FileOutputStream(cacheFile);
			 	
			 	BoxFile fromFile = new BoxFile(cloudClient, holders[0].path);
			 	try {
			 		// Streams the Box file content into fos and reports progress to
			 		// progressListener as it goes.
			 		fromFile.download(fos, progressListener);
			 	} finally {
			 		fos.close();
			 	}
			} catch (Exception e) {
				failed = true;
			}
	    	return null;
		}
	}
	
	// Acts on a tapped row. Kind 0 descends into the folder; any other kind is downloaded and
	// opened. Descending saves the scroll state for the return trip, pushes the folder onto
	// pathStack and clears entries before the reload.
	private void openItem(ViewHolder holder) {
		try {
			if (holder != null) {
		    	if (holder.kind == 0) {
		    		listState = listView.onSaveInstanceState();
		    		entries.clear();
		    		currentPath = holder.path;
		    		pathStack.add(currentPath + "||" + holder.nameView.getText().toString());
		    		new LoadFolderTask().execute(currentPath);
		    		// Set after execute, but onPreExecute does not read this flag, and bindList
		    		// runs only after the load finishes, so the new folder opens at its top.
		    		restoreScroll = false;
		    	} else {
		    		new CacheFileTask().execute(holder);
		    	}
	    	}
		} catch (Exception e) {			
		}
	}
		
	// Binds entries to the list view through a fresh adapter, sets up tap and long-press handling,
	// and replaces the loading bar with the list. A tap toggles selection in selection mode and
	// opens the item otherwise. A long press starts selection mode if needed and adds the pressed
	// row.
	private void bindList() {
		try {
			final int selectedColor = getResources().getColor(R.color.color_2);
			final int normalColor = getResources().getColor(R.color.color_13);
			final int descriptionColor = getResources().getColor(R.color.f_color_14);
			listAdapter = new EntryAdapter(this, R.layout.folder_file_row_list, entries);
			
			if (listView != null && listAdapter != null) {
				listView.setCacheColorHint(0);
				listView.setAdapter(listAdapter);
				// The scroll position comes back only when moving up to a parent; see
				// restoreScroll.
				if (listState != null && restoreScroll) {
					listView.onRestoreInstanceState(listState);
				}
								
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
				    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// Already on the UI thread, so this runs at once.
						BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
							public void run() {
				    			ViewHolder holder = (ViewHolder)view.getTag();		    			
				    			
				    			if (selectionMode) {
				    				// Each row carries its Entry on the icon view's tag, which
				    				// EntryAdapter.getView sets.
				    				Entry entry = (Entry)holder.icon.getTag();		    				
									// Selection is matched by object identity, because Entry does
									// not override equals. Toggling recolours the row directly
									// instead of rebinding the list.
									if (selectedEntries.contains(entry)) {		    		    			
										holder.nameView.setTextColor(normalColor);
										holder.infoView.setTextColor(descriptionColor);
						    			selectedEntries.remove(entry);
						    		} else {				    		    			 
						    			holder.nameView.setTextColor(selectedColor);
						    			holder.infoView.setTextColor(selectedColor);							    			selectedEntries.add(entry);
						    		}
						    		selectedCountView.setText(selectedEntries.size() + " " + getString(R.string.selected));
				    			} else {				    		
				    				openItem(holder);				    				
				    			}
							}
				    	});				    			
					}
				});
				
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {		
			        @Override
			        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			        	// showSelectMenu clears selectedEntries, so a long press outside selection
			        	// mode starts a new selection holding just this row.
			        	if (!selectionMode) {
			    			showSelectMenu(null);
			        	}
			        	
			        	ViewHolder holder = (ViewHolder)view.getTag();
			        	if (holder != null) {			            	
			        		Entry entry = (Entry)holder.icon.getTag();
				            // A long press on a row that is already selected leaves it selected;
				            // only a tap deselects.
				            if (!selectedEntries.contains(entry)) {
				            	selectedEntries.add(entry);
				            	holder.nameView.setTextColor(selectedColor);
				            	holder.infoView.setTextColor(selectedColor);
				            	selectedCountView.setText(selectedEntries.size() + " " + getString(R.string.selected));		            	    	
				            }	;            	
			        	}
			        	// Returning true consumes the event, so no tap is delivered after the long
			        	// press.
			        	return true;
			        }   
				}); 
				
				gridView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				listView.startAnimation(fadeInAnimation);
				loadingBar = (ProgressBar)findViewById(R.id.barloading);
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {			
		}
	}
	
	// Lists one Box folder. onPreExecute clears the old rows and shows the loading bar. loadFolder
	// fetches each child's size and creation time. showResult sorts and binds the rows and
	// rebuilds the breadcrumb bar. The argument is a folder ID, or null or nothing for the root.
	class LoadFolderTask extends AsyncTask<String, Void, Void>
	{		
		@Override
		protected Void doInBackground(String... params) {
			return loadFolder(params);
		}
				
		@Override
	    protected void onPostExecute(Void param) {	    
			showResult(param);
	    }
    
	    @Override
	    protected void onPreExecute() {
	    	try {
				// Views are left alone if the activity is already closing.
				if (!BoxAnalysisActivity.this.isFinishing()) {		    	
		    		try {
		    			// Reloaded each time so bindList has an animation to start.
		    			fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in_2);	    			
		    			if (entries != null) {
		    				if (!entries.isEmpty()) {
				    			entries.clear();
			    			}
		    			}				
		    			if (listAdapter != null) {
		    				if (!listAdapter.isEmpty()) {
		    					listAdapter.clear();
		    				}
		    			}
		    		} catch (Exception e) {
		    		}   		
							    		
		    		// execute calls onPreExecute before anything else in the task, so on the first
		    		// load these lookups set the view fields that bindList later uses.
		    		listView = (ListView)findViewById(R.id.folder_file_lock_list);
		    		if (listView != null) {
		    			listView.setVisibility(View.GONE);
			    	}
		    		gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
		    		if (gridView != null) {
		    			gridView.setVisibility(View.INVISIBLE);
		    		}    		
		    		loadingBar = (ProgressBar)findViewById(R.id.barloading);
		    		if (loadingBar != null) {
		    			loadingBar.setVisibility(View.VISIBLE);
		    		}
		    	}
			} catch (Exception e) {
			}
		}
	
	    protected void showResult(Void param) {
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {		    		
                	if (!BoxAnalysisActivity.this.isFinishing()) {
						try {
							// Sorting happens here because addEntry appends on the UI thread.
							// Those appends were queued before this result was posted, so the list
							// is complete by now.
							entries = sortEntries(entries);
				    		bindList();
				    		// The breadcrumb bar is rebuilt after every load so it matches
				    		// pathStack.
				    		updatePathBar();						
						} catch (Exception e) {							
						}
					}
	            }
	        });
	    }
	    	
	    /**
	     * Runs in the background. Each child needs one more info request for its size and creation
	     * time. Every percentage is measured against the parent's size, which is fetched first.
	     * Any exception ends the listing, but children queued before it are still shown.
	     */
	    protected Void loadFolder(String... folder) {
			try {			
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		    	if (cloudClient == null) {
		    		cloudClient = ManagerBoxActivity.createBoxClient(BoxAnalysisActivity.this);
		    	}
		    	
		    	BoxFolder fromFolder;
		    	try {
		    		// folder is empty when execute() is called with no arguments. folder[0] then
		    		// throws, and the catch below picks the root, the same result as for a null
		    		// ID.
		    		if (folder[0] != null) {
		    			fromFolder = new BoxFolder(cloudClient, folder[0]);	
		    		} else {
		    			fromFolder = BoxFolder.getRootFolder(cloudClient);
		    		}
		    	} catch (Exception e) {
					fromFolder = BoxFolder.getRootFolder(cloudClient);
				}
		    					
				// refSize is the parent's total size and the denominator for every child's
				// percentage.
				JSONObject folderInfo = new JSONObject(fromFolder.getInfo(new String[] {"size"}));
				long refSize = Long.valueOf(folderInfo.optString("size"));	
				
				// Folders get kind 0 and the folder icon; every other item is treated as a file
				// with kind 1.
				for (BoxItem.Info info : fromFolder) {
				    if (info instanceof BoxFolder.Info) {
				    	BoxFolder folderItem = new BoxFolder(cloudClient, info.getID());				    	
				    	JSONObject document = new JSONObject(folderItem.getInfo("size", "created_at"));				    	
						// A created_at value that does not match this pattern throws and stops the
						// loop.
						Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(document.optString("created_at"));
						long size = Long.valueOf(document.optString("size"));
						// Share of the parent folder's size, rounded to one decimal.
						double percent = (float)size / (float)refSize * 100.0f;	
						// Example: size 1 of refSize 3 gives 33.333..., which times ten rounds to
						// 333, and divided by ten is 33.3. The row shows "33.3%", and the bar gets
						// 33.
						percent = Math.round((float)percent * 10.0f); 
						percent /= 10;					
						
						// The info text joins the percentage, the formatted size and the creation
						// date with " | ".
						addEntry(info.getName(), percent + "% | " + AppHelper.formatSizeWithPattern(size, "#,##0.#") + " | " + DateFormat.format(dateFormat, date.getTime()), (int)percent, size, folderIcon, 0, info.getID());
				    } else {
				    	BoxFile boxFile = new BoxFile(cloudClient, info.getID());
				    	JSONObject document = new JSONObject(boxFile.getInfo("size", "created_at"));
						Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(document.optString("created_at"));
						// Set just before addEntry captures it for this file.
						currentIcon = iconForFile(info.getName());
						long size = Long.valueOf(document.optString("size"));
						double percent = (float)size / (float)refSize * 100.0f;		
						// File shares round to a whole number but stay double, so 1 of 3 shows as
						// "33.0%".
						percent = Math.round((float)percent);
						addEntry(info.getName(), percent + "% | " + AppHelper.formatSizeWithPattern(size, "#,##0.#") + " | " + DateFormat.format(dateFormat, date.getTime()), (int)percent, size, currentIcon, 1, info.getID());				    	
				    }    				
				}				
			} catch(Exception e) {
				FirebaseCrash.report(e);
			} 
	    	return null;
	    }	    			
	}
	
	// Orders the list in place by size, largest first, then moves all folders ahead of all files.
	// Collections.sort is stable and the split keeps relative order, so each group stays sorted by
	// size. For example, folders of size 5 and 9 and a file of size 7 end up as 9, 5, then 7. The
	// same list object is returned.
	private ArrayList<Entry> sortEntries(ArrayList<Entry> list){
		try {
			Collections.sort(list, sizeComparator);
			ArrayList<Entry> folders = new ArrayList<Entry> ();
			ArrayList<Entry> files = new ArrayList<Entry> ();		
			for (Entry entry:list) {
				if (entry.kind == 0) {
					folders.add(entry);
				} else {
					files.add(entry);
				}
			}
			list.clear();		
			for (Entry entry:folders) {
				list.add(entry);
			}
			for (Entry entry:files) {
				list.add(entry);
			}
			folders.clear();
			files.clear();
		} catch (Exception error) {	
		}
		return list;
	}
	
	// A shared comparator with no state. The arguments to Long.compare are swapped to give
	// descending order.
	private static Comparator<Entry> sizeComparator = new Comparator()	{
		@Override	    
		public int compare(Object o1, Object o2) {return compareBySize((Entry)o1, (Entry)o2);}
	  
		public int compareBySize(Entry file1, Entry file2)	{
			int result = 0;
			try {				
				result = Long.compare(file2.size, file1.size);				
			} catch (Exception e) {				
			}
			return result;		
		}
	};
	
	// Renders rows for any Entry list and reuses row views through ViewHolder. It serves the main
	// list as well as the delete and clipboard overlays. In all of them, row colours follow the
	// activity-wide selectedEntries.
	private class EntryAdapter extends ArrayAdapter<Entry> {	
		/**
		 * Holds the holder of the row bound most recently; each getView call reassigns it.
		 */
		private ViewHolder holder;
		private ArrayList<Entry> entries;
		/**
		 * Colours read once per adapter; they match the ones bindList uses when toggling
		 * selection.
		 */
		final int selectedColor = getResources().getColor(R.color.color_2);
		final int normalColor = getResources().getColor(R.color.color_13);
		final int descriptionColor = getResources().getColor(R.color.f_color_14);
		public EntryAdapter(Context context, int textViewResourceId, ArrayList<Entry> objects) {
			super(context, textViewResourceId, objects);
			entries = objects;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				// New rows get a holder stored as their tag, and recycled rows reuse it.
				if(row == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflates the analysis row layout. The layout ID given to the constructor
					// only reaches the superclass.
					row = inflater.inflate(R.layout.storage_analysis_row_list, parent, false);
					holder = new ViewHolder();
					holder.icon = (ImageView)row.findViewById(R.id.icon);
					holder.nameView = (TextView)row.findViewById(R.id.name);				
					// Selecting the text view is needed for marquee scrolling when the layout
					// enables it.
					holder.nameView.setSelected(true);
					holder.infoView = (TextView)row.findViewById(R.id.description);
					holder.infoView.setSelected(true);
					holder.sizeBar = (ProgressBar)row.findViewById(R.id.progressBar1);
	
					row.setTag(holder);
				} else {
					holder = (ViewHolder)row.getTag();
				}
				Entry entry = entries.get(position);
				if (entry != null) {
					// The tag lets click handlers find the Entry behind a row.
					holder.icon.setTag(entry);
					// setBackground exists from API 16 on; older devices use setBackgroundDrawable
					// instead.
					if (Build.VERSION.SDK_INT > 15) {
						holder.icon.setBackground(entry.icon);
					} else {
						holder.icon.setBackgroundDrawable(entry.icon);						
					}
					holder.nameView.setText(entry.name);	
					holder.infoView.setText(entry.info);	
					holder.sizeBar.setProgress(entry.percent);				
					// kind and path are copied to the holder because openItem reads them from
					// there.
					holder.kind = entry.kind;
					holder.path = entry.path;
					
					// Recycled rows must be recoloured both ways; otherwise a row reused from a
					// selected item would stay highlighted.
					if (selectedEntries != null && selectedEntries.contains(entry)) {
						holder.nameView.setTextColor(selectedColor);
						holder.infoView.setTextColor(selectedColor);							    			
					} else {
						holder.nameView.setTextColor(normalColor);
						holder.infoView.setTextColor(descriptionColor);
					}
				}			
			} catch (Exception error) {				
			}
			return row;
		}
	}
	
	// Views of one row, plus the kind (0 folder, 1 file) and Box ID of the entry it shows.
	// openItem and CacheFileTask read these fields.
	class ViewHolder
	{	
		ImageView icon;
		TextView nameView;
		TextView infoView;
		ProgressBar sizeBar;
		int kind;
		String path;
	}
	
	// One listed Box item: the display name, the info text, an integer share for the bar, the size
	// in bytes for sorting, the icon, a kind of 0 for folders and 1 for files, and the Box ID in
	// path.
	protected class Entry
	{
		protected String name;
		protected String info;
		protected int percent;
		protected long size;
		protected Drawable icon;
		protected int kind;
		protected String path;
	}
    
    // Called from the background load. The Entry is built and appended on the UI thread, so
    // entries changes on the same thread that reads and binds it, in call order.
    private void addEntry(final String name, final String info, final int percent, final long size, final Drawable icon, final int kind, final String path) {
    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
            public void run() {             	
        		Entry entry = new Entry();
            	entry.name = name;
            	entry.info = info;
            	entry.percent = percent;
            	entry.size = size;
            	entry.icon = icon;
            	entry.kind = kind;
            	entry.path = path;            	
            	entries.add(entry);
            }
        });
    }
    
    // Works like addEntry but appends to the given list. This lets the overlay tasks build their
    // own lists without touching the shown folder's entries.
    private void addEntryTo(final String name, final String info, final int percent, final long size, final Drawable icon, final int kind, final String path, final ArrayList<Entry> entries) {
    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
            public void run() {             	
        		Entry entry = new Entry();
            	entry.name = name;
            	entry.info = info;
            	entry.percent = percent;
            	entry.size = size;
            	entry.icon = icon;
            	entry.kind = kind;
            	entry.path = path;            	
            	entries.add(entry);
            }
        });
    }
    
    // Back closes the innermost state first: selection mode, then the clipboard overlay, then the
    // delete overlay. Only after that does it move up one folder or leave the screen.
    @Override
	public void onBackPressed() {
		if (selectionMode) {
			OnClickSelectDone(null);
		} else {
			if (clipboardMenu != null) {
				OnClickHideClipboardMenu(null);
			} else {
				if (deleteMenu != null) {
					OnClickHideDeleteMenu(null);				
				} else {
					navigateUp();
				}
			}
		}
	}
    
    // Pops one level off pathStack and reloads. The parent's ID is taken from the second-to-last
    // element: for [A||Docs, B||Work], currentPath becomes A and the stack becomes [A||Docs]. With
    // one element the root is shown; with none, the cache is cleared and the screen closes.
    private void navigateUp() {		
		try {
			if (pathStack.size() == 0) {	
				AppHelper.clearCacheAsync(BoxAnalysisActivity.this);			    			
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
			} else {			
				if (pathStack.size() > 1) {
					// split takes a regular expression, so the pipes are escaped.
					currentPath = pathStack.get(pathStack.size() - 2).split("\\|\\|")[0];
					pathStack.remove(pathStack.size() - 1);				
				} else {
					pathStack.clear();
					currentPath = null;					
				}
				// Tells bindList to restore the saved scroll position for the parent.
				restoreScroll = true;
				if (!isFinishing()) {
					new LoadFolderTask().execute(currentPath);	
				}
			}
		} catch (Exception e) {
			// If anything goes wrong while moving up, the screen closes.
			finish();		
		}

    }
    
    // Rebuilds the breadcrumb bar: a root crumb, then one crumb per pathStack element, labelled
    // with its name and tagged with its ID. Tapping a crumb outside selection mode cuts the stack
    // just after that crumb and loads it; for [A,B,C], a tap on B leaves [A,B].
    private void updatePathBar() {
    	try {
	    	LinearLayout pathLayout = (LinearLayout)findViewById(R.id.path);
	    	if (pathLayout != null) {
	    		pathLayout.removeAllViews();    	
	    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		// Inflated against the bar's parent for layout params but not attached; addView
	    		// attaches it.
	    		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup)pathLayout.getParent(), false);   
	    		TextView rootTextView = (TextView)layout.findViewById(R.id.path_text); 
	            rootTextView.setBackgroundResource(R.drawable.background_v11);
	    		rootTextView.setOnClickListener(new View.OnClickListener() {		    	
		        	public void onClick(View view) {		        	
		        		if (!selectionMode) {
		        			// The root crumb empties the stack and loads with a null ID.
		        			pathStack.clear();
		        			currentPath = null;
		        			new LoadFolderTask().execute(currentPath);
		        		}
		    		}
		    	});
	    		pathLayout.addView(layout);
	    		
	    		if (pathStack.size() > 0) {	     	    		
		    		for (String path : pathStack) {
		    			String[] parts = path.split("\\|\\|");
		    			layout = (LinearLayout) inflater.inflate(R.layout.path_elements, (ViewGroup)pathLayout.getParent(), false);    			    
	    		    	TextView pathTextView = (TextView)layout.findViewById(R.id.path_text);
	    		    	AppHelper.applyFont(pathTextView, BoxAnalysisActivity.this);
	    		    	pathTextView.setText(parts[1]);    		    	
	    		    	pathTextView.setTag(parts[0]);
	    		    	pathTextView.setOnClickListener(new View.OnClickListener() {		    	
				        	public void onClick(View view) {
				        		try {
					        		if (!selectionMode) {
					    				currentPath = (String)view.getTag();		    				
					    				
					    		    	ArrayList<String> newFolderHierarchy = new ArrayList<String>();
					    				for(int i = 0; i < pathStack.size(); i++) {		    					    					
					    					newFolderHierarchy.add(pathStack.get(i));
					    					// Compares each element's ID part with the tapped ID;
					    					// elements after the match are dropped.
					    					if (pathStack.get(i).split("\\|\\|")[0].contentEquals(currentPath)) {
					    						break;
					    					}
					    				}
					    				
					    				// A new list replaces pathStack instead of trimming it in
					    				// place.
					    				pathStack = newFolderHierarchy;		    				
					    				new LoadFolderTask().execute(currentPath);	
					    			}
				        		} catch (Exception e) {	    			
				        		}
				    		}
				    	});    		    	
	    		    	pathLayout.addView(layout);			    			
		    	    }
	    		}
	    		
	    		// Keeps the deepest crumb in view.
	    		scrollPathBar();
	    	}  
    	} catch (Exception e) {
    		FirebaseCrash.report(e);
    	}
    }
    
    // Posting through the view queues the scroll behind work already pending on the UI thread. The
    // scroll then runs after the new crumbs are laid out, so FOCUS_RIGHT reaches the true end.
    private void scrollPathBar () {
    	final HorizontalScrollView pathViewer = (HorizontalScrollView) findViewById(R.id.path_scroll);
    	if (pathViewer != null) {
    		 
    	    new Thread(new Runnable() {    	
	    	    public void run() {    	      
	        	      pathViewer.post(new Runnable() {    	      
		        	          public void run() {
		        	        	  pathViewer.fullScroll(View.FOCUS_RIGHT);
		            }    	      
	        	  });    	    
	          }    	
	        }).start();    	
	    }  
    }
    
    // Picks how to open a downloaded file by its extension, case-sensitively. APKs go to the
    // installer helper; text, audio, video and zip files go to AppHelper openers; PNG and JPG go
    // to ImageDetailActivity. Anything else gets a dialog where the user picks a type to open it
    // as.
    private void openFile(final String path) {
    	try {
	    	if (path != null) {
	    		if (path.endsWith(".apk")) {
	    			AppHelper.installApk(this, path);
				} else {
					if (path.endsWith(".txt")) {
						AppHelper.openTextFile(this, path);		    		    			
				    } else {
				    	if (path.endsWith(".png") || path.endsWith(".jpg")) {
				    		// Sets the shared AppState storage type and path before starting the
				    		// image screen, which gets only a hideMenu extra.
				    		AppState.storageType = 4;
					 		AppState.currentPath = path;
					 		Intent startView = new Intent(this, ImageDetailActivity.class);
					 		startView.putExtra("hideMenu", true);
					 		startActivity(startView);
					 		overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);		    		    			
				    	} else {
				    		if (path.endsWith(".mp3") || path.endsWith(".wav")) {
				    			AppHelper.openAudioFile(this, path);	    		    			
				    		} else {
				    			if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
				    				AppHelper.openVideoFile(this, path);		    		    				
				    		    } else {
				    		    	if (path.endsWith(".zip")) {
				    		    		AppHelper.openZipFile(this, path);		    		    			
				    		    	} else {
				    		    		// Each choice in this dialog opens the same path as a
				    		    		// different type and then dismisses the dialog.
				    		    		final Dialog dialog = AppHelper.createDialog(this, R.layout.custom_dialog_9, true);			    		    
				    		    		try {
				    		    			((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
				    		    			
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.text), this);
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.image), this);
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.audio), this);
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.video), this);
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.general), this);
				    		    			AppHelper.applyFont((TextView)dialog.findViewById(R.id.app_name), this);			    		    				
						    		    	
				    		    			((TextView)dialog.findViewById(R.id.text)).setOnClickListener(new View.OnClickListener() {
								        		public void onClick(View v) {	
								        			AppHelper.openTextFile(BoxAnalysisActivity.this, path);
								        			dialog.dismiss();									    			
								        		}
								    		}); 				
			
									       ((TextView)dialog.findViewById(R.id.image)).setOnClickListener(new View.OnClickListener() {
									           	public void onClick(View v) {
									           		AppHelper.openImageFile(BoxAnalysisActivity.this, path);
									           		dialog.dismiss();									    			
									           	}
								            }); 
									       
									       ((TextView)dialog.findViewById(R.id.audio)).setOnClickListener(new View.OnClickListener() {
									           	public void onClick(View v) {
									           		AppHelper.openAudioFile(BoxAnalysisActivity.this, path);
								           		dialog.dismiss();									    			
									           	}
									        });
									       
									       ((TextView)dialog.findViewById(R.id.video)).setOnClickListener(new View.OnClickListener() {
									           	public void onClick(View v) {
									           		AppHelper.openVideoFile(BoxAnalysisActivity.this, path);
								           	dialog.dismiss();
									           	}
									        }); 
									       
									       ((TextView)dialog.findViewById(R.id.general)).setOnClickListener(new View.OnClickListener() {
									           	public void onClick(View v) {
									           		AppHelper.openAnyFile(BoxAnalysisActivity.this, path);	        				           		
									           		dialog.dismiss();	    					           		
									           	}
									        });		    					          		
						
							            	dialog.show();	    				            	
				    			    	} catch (Exception e) {
				    			    		FirebaseCrash.report(e);
										}				    		    	
				    		    	}
				    		    }
				    		}
				    	}		    	
				    }			    
				}			
			} 
    	} catch (Exception e) {
    		FirebaseCrash.report(e);
		}
    }
    
    // Handles the action menu. Cut and copy arm the clipboard, delete opens the confirmation
    // overlay, and the four copy targets save the selection and start PickFolder. The menu is
    // hidden afterwards whatever the choice.
    public void OnClickPrefs(final View view) {
		try {
			switch (view.getId()) {    			
				case R.id.menu_cut:				
					setClipboard(0);
	    		break;
	    		
	    		case R.id.menu_copy:			
					setClipboard(1);
	    		break;
	    		
	    		case R.id.menu_delete:	    		
					new DeleteMenuTask().execute();
	    		break;   		    		
	    		
	    		case R.id.menu_copy_1:
	    		try {		    		
		    		// Each selected item is saved under the files_to_copy key as its ID, then
		    		// "folder" or "file", then its name, joined by "||".
		    		ArrayList<String> copyData = new ArrayList<String>();
		    		for (Entry entry:selectedEntries) {
		    			if (entry.kind == 0) {
		    				copyData.add(entry.path + "||folder||" + entry.name);
		    			} else {
		    				copyData.add(entry.path + "||file||" + entry.name);
		    			}
		    		}
		    		
		    		AppHelper.saveStringList(copyData, this, "files_to_copy");
					Intent picker = new Intent(this, PickFolder.class);					
					// The four copy targets all send copy_from 4; copy_to is 0 here and 1, 3 and 2
					// for the next three items in that order.
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 0);
					startActivity(picker);	
					// Ending selection mode also clears the selection and the clipboard.
					OnClickSelectDone(null);								
				} catch (Exception e) {				
				}	    		
	    		break; 
	    		
	    		case R.id.menu_copy_2:
	    		try {		    		
		    		ArrayList<String> copyData = new ArrayList<String>();
		    		for (Entry entry:selectedEntries) {
		    			if (entry.kind == 0) {
		    				copyData.add(entry.path + "||folder||" + entry.name);
		    			} else {
		    				copyData.add(entry.path + "||file||" + entry.name);
		    			}
		    		}
		    		
		    		AppHelper.saveStringList(copyData, this, "files_to_copy");
					Intent picker = new Intent(this, PickFolder.class);								
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 1);
					startActivity(picker);	
					OnClickSelectDone(null);								
				} catch (Exception e) {				
				}
	        	break;
	        	
	    		case R.id.menu_copy_3:
	    		try {		    		
		    		ArrayList<String> copyData = new ArrayList<String>();
		    		for (Entry entry:selectedEntries) {
		    			if (entry.kind == 0) {
		    				copyData.add(entry.path + "||folder||" + entry.name);
		    			} else {
		    				copyData.add(entry.path + "||file||" + entry.name);
		    			}
		    		}
		    		
		    		AppHelper.saveStringList(copyData, this, "files_to_copy");
					Intent picker = new Intent(this, PickFolder.class);							
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 3);
					startActivity(picker);	
					OnClickSelectDone(null);								
				} catch (Exception e) {				
				}
	        	break;
	        	
	    		case R.id.menu_copy_4:
	    		try {		    		
		    		ArrayList<String> copyData = new ArrayList<String>();
		    		for (Entry entry:selectedEntries) {
		    			if (entry.kind == 0) {
		    				copyData.add(entry.path + "||folder||" + entry.name);
		    			} else {
		    				copyData.add(entry.path + "||file||" + entry.name);
		    			}
		    		}
		    		
		    		AppHelper.saveStringList(copyData, this, "files_to_copy");
					Intent picker = new Intent(this, PickFolder.class);						
					picker.putExtra("copy_from", 4);
					picker.putExtra("copy_to", 2);
					startActivity(picker);	
					OnClickSelectDone(null);								
				} catch (Exception e) {				
				}
	        	break;
			}    		    	
			// Runs for every case, including those that already ended selection mode.
			OnClickHideMenu(null);    	
		} catch (Exception e) {
		}
	}
	
	// Stores the operation (0 for cut, 1 for copy) in a preference and leaves selection mode.
	// selectedEntries is kept, because it now holds the clipboard contents for PasteTask. An empty
	// selection does nothing.
	private void setClipboard(int clipboardOperation) {
		try {
			if (selectedEntries != null && selectedEntries.size() > 0) {
				((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);
				AppHelper.setIntPreference(this, "clipboard_operation", clipboardOperation);
				selectBar.setVisibility(View.INVISIBLE);
				Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(fadeOut);	
				((ViewManager)selectBar.getParent()).removeView(selectBar);
				selectBar = null;
				selectionMode = false;
				allSelected = false;					
				// Rows are rebound now that selection mode is off.
				listAdapter.notifyDataSetChanged();
				OnClickHideMenu(null);
			}
		} catch (Exception e) {			
		}
	}
	
	// Opens the clipboard overlay only when an operation is stored and items are held. A second
	// overlay is not added while one is showing.
	public void OnClickPaste(View view) {
		try {
			if (AppHelper.getIntPreference(this, "clipboard_operation", -1) != -1 && selectedEntries != null && selectedEntries.size() > 0) {
				if (clipboardMenu == null) {
	    			new ClipboardMenuTask().execute();
	    		}				
			}			
		} catch (Exception e) {
		}
	}

	// Copies or moves the clipboard items into the folder being shown, then clears the clipboard
	// and reloads. A move copies every item and then deletes the sources in the finally block.
	class PasteTask extends AsyncTask<String, Void, Void>
	{
		boolean failed;
		
		@Override
		protected Void doInBackground(String... params) {
			return pasteSelected(params);
		}

		@Override
	    protected void onPostExecute(Void param) {
			showResult(param);
	    }
    
	    @Override
	    protected void onProgressUpdate(Void... param) {
	    	showProgress(param);
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    	try {
				progressDialog = AppHelper.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch(Exception e){
			}
		}
	    
	    protected void showResult(Void param) {
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {
					if (!BoxAnalysisActivity.this.isFinishing()) {
						try {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							
							Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
				
							OnClickClipboardClaer(null);
							
							AppHelper.vibrate(100, BoxAnalysisActivity.this);
							
							new LoadFolderTask().execute(currentPath);																		      	 		 		
						} catch (Exception e) {
						}
					}
                }
            });

	    }
	    
	    protected Void pasteSelected(String... param) {
	    	try {
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		    	
		    	// A null argument still triggers onProgressUpdate, which shows the loading bar on
		    	// the UI thread.
		    	publishProgress(null);
		    	
		    	int clipboardOperation = AppHelper.getIntPreference(BoxAnalysisActivity.this, "clipboard_operation", -1);	    	
		    	if (selectedEntries != null && selectedEntries.size() > 0) {
		    		if (clipboardOperation == 0) { // Cut.
		    			BoxFolder toFolder;
		    			if (currentPath != null) {
		    				toFolder = new BoxFolder(cloudClient, currentPath);	
		    			} else {
		    				toFolder = BoxFolder.getRootFolder(cloudClient);
		    			}		
		    			
		    			try {
			    			for (Entry entry:selectedEntries) {
								if (entry.kind == 0) {
									// Folders and files are copied through their own SDK types,
									// and the first copy that fails ends the loop.
									new BoxFolder(cloudClient, entry.path).copy(toFolder);
								} else {
									new BoxFile(cloudClient, entry.path).copy(toFolder);
								}
			    			}	
		    			} catch (Exception e) {		
		    				failed = true;
						} finally {
							// Clean source files, unless a copy failed.
			    			for (Entry entry:selectedEntries) {
			    				if (failed) break;
								if (entry.kind == 0) {
									// delete(true) removes a folder together with its contents.
									new BoxFolder(cloudClient, entry.path).delete(true);
								} else {
									new BoxFile(cloudClient, entry.path).delete();
								}				    				
			    			}
						}	    		    					    					    			    	
		    		}
		    		
		    		// The operation was read once above. Any other value, including the -1 left by
		    		// a clear, does nothing.
		    		if (clipboardOperation == 1) { // Copy.
		    			BoxFolder toFolder;
		    			if (currentPath != null) {
		    				toFolder = new BoxFolder(cloudClient, currentPath);	
		    			} else {
		    				toFolder = BoxFolder.getRootFolder(cloudClient);
		    			}		    			
		    			
		    			try {
			    			for (Entry entry:selectedEntries) {
								if (entry.kind == 0) {
									new BoxFolder(cloudClient, entry.path).copy(toFolder);
								} else {
									new BoxFile(cloudClient, entry.path).copy(toFolder);
								}
			    			}
		    			} catch (Exception e) {
		    				failed = true;
		    			}
		    		}
		    	}
	    	} catch (Exception e) {
	    		// Also catches failures from the delete loop in the finally block above.
	    		failed = true;
	    		FirebaseCrash.report(e);
	    	}
	    	return null;
	    }
    
	    protected void showProgress(Void... param) {
	    	try {	    	
	    		if (loadingBar != null) {
	    			loadingBar.setVisibility(View.VISIBLE);
	    		}
	    	} catch (Exception e) {
	    	}
	    }	    			
	}
	
	// Alternates between selecting every entry shown and selecting none. Rows are recoloured by
	// rebinding, and the count label is updated.
	public void OnClickSelectAll(View v) {
		try {
			allSelected = !allSelected;	
			selectedEntries.clear();
			if (allSelected) {
				for(Entry entry:entries) {
					selectedEntries.add(entry);
				}
			}
			
			listAdapter.notifyDataSetChanged();
		    selectedCountView.setText(selectedEntries.size() + " " + getString(R.string.selected));
		} catch (Exception e) {
		}
	}
	
	// Adds the action menu as a full-screen overlay on the content frame and labels the four copy
	// targets. Nothing happens with an empty selection.
	public void OnClickShowMenu (View view) {
    	try {			
    		if (selectedEntries != null && selectedEntries.size() > 0) {
    			FrameLayout rootLayout = (FrameLayout)this.getWindow().getDecorView().findViewById(android.R.id.content);
		    	RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    	actionMenu = (RelativeLayout)View.inflate(this, R.layout.menu_6, null);
		    	AppHelper.applyFont((TextView)actionMenu.findViewById(R.id.menu_cut), this);
	    		AppHelper.applyFont((TextView)actionMenu.findViewById(R.id.menu_copy), this);
	    		TextView menuSdcard = (TextView)actionMenu.findViewById(R.id.menu_copy_1); 
	    		menuSdcard.setText(this.getString(R.string.copy_to) + " " + this.getString(R.string.sd_card));
	    		TextView menuGoogleDrive = (TextView)actionMenu.findViewById(R.id.menu_copy_2);	    		
	    		menuGoogleDrive.setText(this.getString(R.string.copy_to) + " " + this.getString(R.string.google_drive));
	    		TextView menuDropbox = (TextView)actionMenu.findViewById(R.id.menu_copy_3); 
	    		menuDropbox.setText(this.getString(R.string.copy_to) + " " + this.getString(R.string.dropbox));
	    		TextView menuOneDrive = (TextView)actionMenu.findViewById(R.id.menu_copy_4);	    		
	    		menuOneDrive.setText(this.getString(R.string.copy_to) + " " + this.getString(R.string.onedrive));	    		
	    		AppHelper.applyFont(menuSdcard, this);
	    		AppHelper.applyFont(menuGoogleDrive, this);
	    		AppHelper.applyFont(menuDropbox, this);
	    		AppHelper.applyFont(menuOneDrive, this);	    		
	    		AppHelper.applyFont((TextView)actionMenu.findViewById(R.id.menu_delete), this);
		    	((TextView)actionMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);			    			    
			    // Rename is hidden for any selection size; its separator line is hidden only when
			    // more than one item is selected.
			    if (selectedEntries != null && selectedEntries.size() > 1) {
			    	actionMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
			    	((TextView)actionMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
			    }	    	    			    		
			    // Top padding equal to the select bar's height keeps the menu below the bar.
			    actionMenu.setPadding(0, selectBar.getHeight(), 0, 0);
		    	rootLayout.addView(actionMenu, rl);
		    	
			    Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			    actionMenu.startAnimation(fadeIn);			    	    	
			}
		} catch (Exception e) {			 
		} 
    }
	
	// Shows a name prompt. OK starts CreateFolderTask with the trimmed name unless it is empty,
	// and both buttons close the dialog.
	public void OnClickNewFolder (View view) {
    	final Dialog dialog = new Dialog(this);    	
    	
	   	try {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	    		
		} catch (Exception e) {
    	}			        	
	   	
	   	try {
			dialog.setContentView(R.layout.custom_dialog_12);	    			
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);			
			TextView dialogTitle = (TextView)dialog.findViewById(R.id.textView1);			
			dialogTitle.setText(R.string.new_folder);			
			final EditText input =(EditText) dialog.findViewById(R.id.editText1);
			input.setHint(getString(R.string.folder));			
			input.setHintTextColor(getResources().getColor(R.color.color_5));
						
			Button OK =(Button) dialog.findViewById(R.id.button1);
			OK.setOnClickListener(new View.OnClickListener()
		    {
		    @Override
		    	public void onClick(View v) {
		    		try {
		    			String name = input.getText().toString().trim();		    			
		    			if (!name.contentEquals("")) {
		    				new CreateFolderTask().execute(name);
		    			}    		    				    			
		    		} catch (Exception e) {
		    			Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(R.string.failed), Toast.LENGTH_LONG).show();
		    	    }
		    		
		    		dialog.dismiss();
		        }
		    });
		    
		    Button cancel =(Button) dialog.findViewById(R.id.button2);
		    cancel.setOnClickListener(new View.OnClickListener(){
		    	@Override	    	
		    	public void onClick(View v) {		    			
		    		dialog.dismiss();		    			
		        }	
			}); 
		    
		    AppHelper.applyFont(input, this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button1), this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button2), this);
		    AppHelper.applyFont(dialogTitle, this);
		    // Opens the keyboard together with the dialog, so the name can be typed at once.
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    dialog.show();
	   	} catch (Exception error) {
	   	}
    }
	
	// Removes the action menu overlay and nulls the field, so a call when no menu is shown does
	// nothing.
	public void OnClickHideMenu (View view) {
		try {		
			if(actionMenu != null) {    		
				actionMenu.setVisibility(View.INVISIBLE);    			
	    		Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);    		
	    		actionMenu.startAnimation(fadeOut);		    		 
				((ViewManager)actionMenu.getParent()).removeView(actionMenu);
				actionMenu = null;
			}
		} catch (Exception e) {
			 
		} 
    }
	
	// Sets the grid to 5 columns in landscape and 3 in portrait; any other orientation value
	// leaves it unchanged.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);  
	  try {
    	gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	gridView.setNumColumns(5);	    	
	    } else {
	    	if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		gridView.setNumColumns(3);
	    	}
	    }
	  } catch (Exception e){	    
	  }
	}	
	
	// Removes the clipboard overlay if it is showing; the field is then null again, so
	// OnClickPaste can reopen it.
	public void OnClickHideClipboardMenu(View view) {
		try {		
			if(clipboardMenu != null) {    			
				clipboardMenu.setVisibility(View.INVISIBLE);    			
				clipboardMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));			 
				((ViewManager)clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu = null;
			}
		} catch (Exception e) {
			 
		} 
    }
	
	// Hides the overlay before pasting; PasteTask reads the stored operation and selectedEntries
	// itself.
	public void OnClickClipboardPaste(View view) {
		OnClickHideClipboardMenu(null);
		new PasteTask().execute();
	 }
	
	// Empties the clipboard: clears selectedEntries, resets the operation preference to -1 and
	// hides imageButton3, then removes the overlay.
	public void OnClickClipboardClaer(View view) {
		try {
			selectedEntries.clear();
			AppHelper.setIntPreference(this, "clipboard_operation", -1);
			((ImageButton)findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);
	 	} catch (Exception e) {
	 	}
	 	
		OnClickHideClipboardMenu(null);
	 }
				
	// Starts selection mode by adding the select bar at the top of the content frame, with an
	// empty selection. selectedCountView points into the newly added bar.
	public void showSelectMenu(View view) {
		try {
			FrameLayout rootLayout = (FrameLayout)this.getWindow().getDecorView().findViewById(android.R.id.content);
		    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    selectBar = (RelativeLayout)View.inflate(this, R.layout.select_on_top_elements, null);
	    	rootLayout.addView(selectBar, rl);	    
	    	   
	    	Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);			    	
	    	selectBar.startAnimation(fadeIn);
	    	
			selectionMode = true;		
			if (selectedEntries != null) {
				selectedEntries.clear();
			}
		    
		    selectedCountView = (TextView)selectBar.findViewById(R.id.titletext);
		    AppHelper.applyFont(selectedCountView, this);
		} catch (Exception e){		    
		}
	}
	
	// Leaves selection mode: removes the bar and the action menu, and clears both the selection
	// and the clipboard.
	public void OnClickSelectDone(View view) {
		try {
			selectBar.setVisibility(View.INVISIBLE);
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
			selectBar.startAnimation(fadeOut);
			((ViewManager)selectBar.getParent()).removeView(selectBar);
			selectBar = null;
			selectionMode = false;
			allSelected = false;
			selectedEntries.clear();
			listAdapter.notifyDataSetChanged();
			OnClickHideMenu(null);	
			OnClickClipboardClaer(null);
		} catch (Exception e) {
		}
	}
	
	// Starts deleting the selection and closes the confirmation overlay at once.
	public void OnClickDelete (View view) {
		new DeleteSelectedTask().execute();
		OnClickHideDeleteMenu(null);
	}
	
	// Removes the delete overlay; the field is then null, which tells onBackPressed the overlay is
	// gone.
	public void OnClickHideDeleteMenu(View view) {
		try {		
			if(deleteMenu != null) {    			
				deleteMenu.setVisibility(View.INVISIBLE);    			
				deleteMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));			 
				((ViewManager)deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu = null;
			}
		} catch (Exception e) {
			 
		} 
    }
	
	// Deletes every selected item on Box, folders with their contents, then ends selection mode
	// and reloads. The first failure stops the loop, so items after it remain, and the toast
	// reports failure.
	class DeleteSelectedTask extends AsyncTask<String, Void, Void>
	{
		boolean failed;
		
		@Override
		protected Void doInBackground(String... params) {
			return deleteSelected(params);
		}

		@Override
	    protected void onPostExecute(Void param) {
			showResult(param);
	    }
    
	    @Override
	    protected void onPreExecute() {
	    	try {
				progressDialog = AppHelper.createDialog(BoxAnalysisActivity.this, R.layout.please_wait, true);
				
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener () {
					@Override
					public void onClick(View v) {
						progressDialog.dismiss();
					}
				});
				
				progressDialog.show();
			} catch(Exception e){
			}
		}
	    
	    protected void showResult(Void param) {
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {
					if (!BoxAnalysisActivity.this.isFinishing()) {
						try {
				    		if (progressDialog != null) {
								progressDialog.dismiss();
							}
				    				    		
				    		Toast.makeText(BoxAnalysisActivity.this, BoxAnalysisActivity.this.getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();
		
				    		// Ending selection mode here also clears the clipboard, so deleted
				    		// items are no longer held for pasting.
				    		OnClickSelectDone(null);
		
					 		AppHelper.vibrate(100, BoxAnalysisActivity.this);			 		 		
						 	new LoadFolderTask().execute(currentPath);
					 	} catch (Exception e) {	    		
					 	}
					}
                }
            });
	    }
	    
	    protected Void deleteSelected(String... param) {
	    	try {
	    		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	    		
			    if (selectedEntries != null && selectedEntries.size() > 0) {						
					for(Entry entry:selectedEntries) {
						if (entry.kind == 0) {
		    				new BoxFolder(cloudClient, entry.path).delete(true);
						} else {
							new BoxFile(cloudClient, entry.path).delete();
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
	
	// Builds the delete confirmation overlay. publishProgress shows it with a spinner on the UI
	// thread. collectSelection copies the selection into this task's own list with fresh icons.
	// showResult sorts that list into the overlay's list view and sets the confirmation text.
	class DeleteMenuTask extends AsyncTask<String, Void, Void>
	{
		EntryAdapter adapter;
		/**
		 * A list local to the task. These fields shadow the activity's entries and listView, so
		 * the shown folder is left untouched.
		 */
		ArrayList<Entry> entries;
		ListView listView;
		ProgressBar progressBar;
		/**
		 * Loaded when the task object is built, which happens on the UI thread in OnClickPrefs.
		 */
		Animation fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in);
		
		@Override
		protected Void doInBackground(String... params) {
			return collectSelection(params);
		}

		@Override
	    protected void onPostExecute(Void param) {
			showResult(param);
	    }
    
	    @Override
	    protected void onPreExecute() {}
	    
	    @Override
	    protected void onProgressUpdate(Void... param) {
	    	showDeleteMenu(param);
	    }
	  
	    protected void showResult(Void param) {
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {
					if (!BoxAnalysisActivity.this.isFinishing()) {
						try {
					    	// The addEntryTo appends were queued before this result was posted, so
					    	// the list is complete when it is sorted.
					    	entries = sortEntries(entries);
					    	
					    	try {
								adapter = new EntryAdapter(BoxAnalysisActivity.this, R.layout.folder_file_row_list, entries);
								
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
					    	} catch(Exception e) {
				    		}
					    	
					    	if (progressBar != null) {
					    		progressBar.setVisibility(View.GONE);
					    	}
					    	
					    	((TextView)deleteMenu.findViewById(R.id.textView1)).setText(BoxAnalysisActivity.this.getString(R.string.confirm_delete));
					    	AppHelper.applyFont((TextView)deleteMenu.findViewById(R.id.textView1), BoxAnalysisActivity.this);
					    	AppHelper.applyFont((Button)deleteMenu.findViewById(R.id.button1), BoxAnalysisActivity.this);
					    	AppHelper.applyFont((Button)deleteMenu.findViewById(R.id.button2), BoxAnalysisActivity.this);
						} catch (Exception e) {					
						}
					}
                }
            });
	    }
	    
	    protected Void collectSelection(String... param) {
	    	try {
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		    	// The overlay is shown first, so it appears while the list is being built.
		    	publishProgress(null);
		    	
		    	entries = new ArrayList<Entry>();
		    	if (selectedEntries != null) {
		    		for (Entry entry:selectedEntries) {
						if (entry.kind == 0) {
							addEntryTo(entry.name, entry.info, entry.percent, entry.size, folderIcon, 0, entry.path, entries);		    				
						} else {
							currentIcon = iconForFile(entry.name);
					    	
							addEntryTo(entry.name, entry.info, entry.percent, entry.size, currentIcon, 1, entry.path, entries);
						}
		    		}
		    	}
	    	} catch (Exception e) {
	    		FirebaseCrash.report(e);
	    	}
	    	return null;
	    }
	    
	    protected void showDeleteMenu(Void... param) {
	    	try {
			    FrameLayout rootLayout = (FrameLayout)BoxAnalysisActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
			    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			    deleteMenu = (RelativeLayout)View.inflate(BoxAnalysisActivity.this, R.layout.menu_4, null);
			    listView = (ListView)deleteMenu.findViewById(R.id.listview1);
			    if (listView != null) {
			    	listView.setVisibility(View.GONE);
			    }
			    progressBar = (ProgressBar)deleteMenu.findViewById(R.id.progress_loader);
			    // Top padding equal to the title bar's height makes the overlay start below it.
			    int paddingTop = ((RelativeLayout)BoxAnalysisActivity.this.findViewById(R.id.maintitlebar)).getHeight();
			    deleteMenu.setPadding(0, paddingTop, 0, 0);	
			    rootLayout.addView(deleteMenu, rl);	    	
			    Animation slideRightAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.tr_from_right_to_left_1);			    	
			    deleteMenu.startAnimation(slideRightAnimation);			    	    	
			} catch (Exception e) {			 
			} 
	    }	    			
	}
	
	// Builds the clipboard overlay the same way DeleteMenuTask builds its own. It lists the held
	// items and titles the overlay with the stored operation, cut or copy.
	class ClipboardMenuTask extends AsyncTask<String, Void, Void>
	{
		EntryAdapter adapter;
		ArrayList<Entry> entries;
		ListView listView;
		ProgressBar progressBar;
		String folderPath;
		Animation fadeInAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.fade_in);
		
		@Override
		protected Void doInBackground(String... params) {
			return collectEntries(params);
		}

		@Override
	    protected void onPostExecute(Void param) {
			showResult(param);
	    }
    
	    @Override
	    protected void onPreExecute() {}
	    
	    @Override
	    protected void onProgressUpdate(Void... param) {
	    	showClipboardMenu(param);
	    }
	  
	    protected void showResult(Void param) {
	    	BoxAnalysisActivity.this.runOnUiThread(new Runnable() {
                public void run() {
					if (!BoxAnalysisActivity.this.isFinishing()) {
						try {
					    	entries = sortEntries(entries);
					    	
					    	try {
								adapter = new EntryAdapter(BoxAnalysisActivity.this, R.layout.folder_file_row_list, entries);
								
								if (listView != null && adapter != null) {
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeInAnimation);
								}
					    	} catch(Exception e) {
				    		}
					    	
					    	if (progressBar != null) {
					    		progressBar.setVisibility(View.GONE);
					    	}
					    	
					    	int clipboardOption = AppHelper.getIntPreference(BoxAnalysisActivity.this, "clipboard_operation", -1);;
					    	// -1 means no operation is stored; 0 and 1 pick the title.
					    	if (clipboardOption != -1) {
								if (clipboardOption == 0) { 
									((TextView)clipboardMenu.findViewById(R.id.textView1)).setText(BoxAnalysisActivity.this.getString(R.string.clipboard) + ": " + BoxAnalysisActivity.this.getString(R.string.cut));
								}
			
								if (clipboardOption == 1) {
									((TextView)clipboardMenu.findViewById(R.id.textView1)).setText(BoxAnalysisActivity.this.getString(R.string.clipboard) + ": "  + BoxAnalysisActivity.this.getString(R.string.copy));										
								}
					    	}	
			
			    			
			    			TextView destFolderView = (TextView)clipboardMenu.findViewById(R.id.textView2);
			    			
			    			destFolderView.setText(folderPath);	
			    			
			    			AppHelper.applyFont((TextView)clipboardMenu.findViewById(R.id.textView1), BoxAnalysisActivity.this);
					    	AppHelper.applyFont((TextView)clipboardMenu.findViewById(R.id.textView2), BoxAnalysisActivity.this);
					    	AppHelper.applyFont((Button)clipboardMenu.findViewById(R.id.button1), BoxAnalysisActivity.this);
					    	AppHelper.applyFont((Button)clipboardMenu.findViewById(R.id.button2), BoxAnalysisActivity.this);
						} catch (Exception e) {					
						}					
					}
                }
            });
	    }
	    
	    protected Void collectEntries(String... param) {
	    	try {
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		    	publishProgress(null);
		    	
		    	// A new list on every run, so items from an earlier overlay never carry over.
		    	entries = new ArrayList<Entry>();
		    	if (selectedEntries != null && selectedEntries.size() > 0 ) {
		    		for (Entry entry:selectedEntries) {
						if (entry.kind == 0) {
							addEntryTo(entry.name, entry.info, entry.percent, entry.size, folderIcon, 0, entry.path, entries);		    				
						} else {
							currentIcon = iconForFile(entry.name);
					    	
							addEntryTo(entry.name, entry.info, entry.percent, entry.size, currentIcon, 1, entry.path, entries);
						}
		    		}
		    	}
	    	} catch (Exception e) {
	    		FirebaseCrash.report(e);
	    	}
	    	return null;
	    }
	    
	    protected void showClipboardMenu(Void... param) {
	    	try {
			    FrameLayout rootLayout = (FrameLayout)BoxAnalysisActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
			    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			    clipboardMenu = (RelativeLayout)View.inflate(BoxAnalysisActivity.this, R.layout.menu_3, null);
			    listView = (ListView)clipboardMenu.findViewById(R.id.listview1);
			    if (listView != null) {
			    	listView.setVisibility(View.GONE);
			    }
			    progressBar = (ProgressBar)clipboardMenu.findViewById(R.id.progress_loader);
			    
			    int topPadding = ((RelativeLayout)BoxAnalysisActivity.this.findViewById(R.id.maintitlebar)).getHeight();
			    
			    clipboardMenu.setPadding(0, topPadding, 0, 0);	
			    rootLayout.addView(clipboardMenu, rl);	    	
			    Animation slideRightAnimation = AnimationUtils.loadAnimation(BoxAnalysisActivity.this, R.anim.tr_from_right_to_left_1);			    	
			    clipboardMenu.startAnimation(slideRightAnimation);			    	    	
			} catch (Exception e) {			 
			} 
	    }	    			
	}
	
   // Screen starts are reported only while the analytics preference, which defaults to on, is
   // enabled.
   @Override
	protected void onStart() {
	    super.onStart();
	    if (AppHelper.getBooleanPreference(this, "analytics", true)) {
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	}

	// Checks the same preference as onStart before reporting the stop.
	@Override
	public void onStop() {
	    super.onStop();
	    if (AppHelper.getBooleanPreference(this, "analytics", true)) {
	    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	}
}
