/*
 * Lists the document files found on the device's storage volumes, shows them as a list or a grid,
 * and lets the user open, select, rename, share, inspect or delete them. LoadDocsTask fills
 * docPaths once, by a shell find command on older platforms or a Java directory walk otherwise. It
 * turns every path into a DocItem that one FileListAdapter renders. Selection is tracked by path
 * in selectedPaths, and each row's colour is recomputed from that list. Delete and rename edit
 * docPaths directly and then rerun LoadDocsTask, which reuses the cached paths instead of scanning
 * again.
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

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.ShellUtils;
import ibnn.file.manager.manage.DocumentViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Activity holding the whole document screen; every UI callback and every task result ends on the
 * main thread, and the shared lists are mutated there except where background tasks read them.
 */
@SuppressLint("NewApi")
public class DocsListDetailActivity extends Activity {
	
	/**
	 * Only one of gridView and listView is visible at a time; the sort_type_music preference
	 * decides which after each load.
	 */
	private GridView gridView;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView selectCountText;
	/**
	 * Restored into the list only when restoreState is true as well.
	 */
	private Parcelable listState;
	private Animation fadeAnimation;
	/**
	 * Overlays added at runtime on top of the content frame; each is nulled when removed, so a
	 * null field means that overlay is not showing.
	 */
	private RelativeLayout menuView, selectMenuView, clipboardMenuView, deleteMenuView;
	
	/**
	 * Icons are loaded in LoadDocsTask.doInBackground, so getFileIcon returns null for every type
	 * until the first load has run.
	 */
	private Drawable appIcon;
	private Drawable videoIcon;
	private Drawable audioIcon;
	private Drawable imageIcon;
	private Drawable txtIcon;
	private Drawable excelIcon;
	private Drawable wordIcon;
	private Drawable epubIcon;
	private Drawable xmlIcon;
	private Drawable htmlIcon;
	private Drawable compressedIcon;
	private Drawable zipIcon;
	private Drawable pdfIcon;
	private Drawable defaultFileIcon;
	
	/**
	 * Scratch slot written per file while items are built; it holds no lasting state.
	 */
	private Drawable currentIcon;

    /**
     * Backing list of the adapter; only added to on the main thread through addDocItem, and sorted
     * by name before the view is bound.
     */
    private ArrayList<DocItem> docItems;
    
    /**
     * Recreated by every showListView or showGridView call, so listeners and notifyDataSetChanged
     * always target the latest binding.
     */
    private FileListAdapter adapter;

    /**
     * selectMode switches item clicks from opening a file to toggling its selection; allSelected
     * flips on each Select All press.
     */
    private boolean restoreState, selectMode, allSelected;
    
    /**
     * currentPath starts as the docs label and feeds the breadcrumb bar; dateFormat is the pattern
     * used for each row's date text.
     */
    private String currentPath, dateFormat;

    /**
     * docPaths caches every found file path across reloads, and a new scan only happens when it is
     * empty; selectedPaths holds the chosen paths and is read by the adapter to colour rows.
     */
    public ArrayList<String> docPaths, selectedPaths;

    /**
     * Sets up the layout, the shared lists and the date pattern, shows the list/grid toggle button
     * that switches away from the current mode, starts the first load and applies the analytics
     * opt-out.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_1);   
		
		TextView tv1 = ((TextView) findViewById(R.id.titletext));
		AppHelper.applyFont(tv1, this);
		currentPath = getString(R.string.docs);
		docItems = new ArrayList<DocItem>();
		selectedPaths = new ArrayList<String>();
		docPaths = new ArrayList<String>();
		// Falls back to a 12-hour pattern when the user has not picked one.
		dateFormat = AppHelper.getStringPreference(this,  "list_date_preference", "yyyy-MM-dd hh:mm");
		
		try{
			// Mode 0 is list view, so the list button is hidden and the grid button is offered;
			// any other value does the opposite.
			if( AppHelper.getIntPreference(this, "sort_type_music", 0) == 0 ){
				((ImageButton)(this.findViewById(R.id.imageButton1))).setVisibility(View.INVISIBLE);
				((ImageButton)(this.findViewById(R.id.imageButton2))).setVisibility(View.VISIBLE);
				
			}else{
				((ImageButton)(this.findViewById(R.id.imageButton1))).setVisibility(View.VISIBLE);
				((ImageButton)(this.findViewById(R.id.imageButton2))).setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){};
        // Runs the scan off the main thread; onPreExecute hides both views and shows the spinner
        // until items arrive.
        new LoadDocsTask().execute(currentPath);
        // ### Google Analytics ###
		try {
			AppFileManager application = (AppFileManager) getApplication();
			// Get tracker.
			application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
			// Opts out only when the user turned analytics off and the library is not opted out
			// already; turning it back on here does not opt back in.
			if( !AppHelper.getBooleanPreference(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()){
				GoogleAnalytics.getInstance(this).setAppOptOut(true);
			}
		} catch (Exception e) {
		}		
	}
    
    /**
     * Bound from the layout; finishes with a slide-out animation matching the other exits of this
     * screen.
     */
    public void goBack(View v) {
		this.finish();
		this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
    
    /**
     * Loads (or reuses) the document paths, builds one DocItem per path and then shows them in the
     * view mode stored in preferences.
     */
    class LoadDocsTask extends AsyncTask<String, Void, Void> {
    	
    	/**
    	 * Read when the task object is created, so a mode change made while the task runs does not
    	 * alter which view this load shows.
    	 */
    	int sortType =  AppHelper.getIntPreference(DocsListDetailActivity.this, "sort_type_music", 0);

		/**
		 * Runs on the main thread before the scan; clearing docItems and the adapter here makes
		 * each reload start from an empty list instead of appending duplicates.
		 */
		@Override
		protected void onPreExecute() {

			try{
				if( !isFinishing() ){
					try{
						fadeAnimation = AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.fade_in_2);
						if (docItems != null && !docItems.isEmpty()) {
		                    docItems.clear();
		                }
						if (adapter != null && !adapter.isEmpty()) {
							adapter.clear();
						}
					}catch (Exception e) {};
					listView = (ListView) findViewById(R.id.folder_file_lock_list);
					if(listView != null){
						listView.setVisibility(View.GONE);
					}
					gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
					if(gridView != null){
						gridView.setVisibility(View.INVISIBLE);
					}
					progressBar = (ProgressBar) findViewById(R.id.barloading);
					if(progressBar != null){
						progressBar.setVisibility(View.VISIBLE);
					}
				}
			}catch (Exception e) {};
		}

        /**
         * Background step: loads the type icons, finds document paths when the cache is empty,
         * then posts a DocItem for each path to the main thread.
         */
        @Override
        protected Void doInBackground(String... path) {
        	
           // Any failure is reported to crash reporting and the task still returns, so
           // onPostExecute always shows whatever was collected.
           try{
        	   
        	   Thread.currentThread().setPriority(Thread.NORM_PRIORITY);        	   
        	   
        	   // Icons are reloaded on every run and the fields are overwritten each time.
        	   appIcon = getResources().getDrawable(R.drawable.default_app_icon); 
        	   videoIcon = getResources().getDrawable(R.drawable.file_video); 
        	   audioIcon = getResources().getDrawable(R.drawable.file_audio); 
        	   imageIcon = getResources().getDrawable(R.drawable.file_image);        
        	   txtIcon = getResources().getDrawable(R.drawable.file_txt); 
        	   excelIcon = getResources().getDrawable(R.drawable.file_excel);
        	   wordIcon = getResources().getDrawable(R.drawable.file_msword);
        	   epubIcon = getResources().getDrawable(R.drawable.file_epub);
        	   xmlIcon = getResources().getDrawable(R.drawable.file_xml);
        	   htmlIcon = getResources().getDrawable(R.drawable.file_html);
        	   compressedIcon = getResources().getDrawable(R.drawable.file_compressed);
        	   zipIcon = getResources().getDrawable(R.drawable.file_zip);
        	   pdfIcon = getResources().getDrawable(R.drawable.file_pdf);
        	   defaultFileIcon = getResources().getDrawable(R.drawable.file);        		        	
        	   currentIcon = defaultFileIcon;
        	   
        	   // A stored find binary path is used when present; otherwise detection is attempted
        	   // and, if it succeeds, the stored value is read again.
        	   String binarypath = AppHelper.getStringPreference(DocsListDetailActivity.this, "findpath", null);
				if (binarypath == null && AppHelper.detectFindCommand(DocsListDetailActivity.this)) {
					binarypath = AppHelper.getStringPreference(DocsListDetailActivity.this, "findpath", null);
				}
				final ArrayList<String> storageVolumes = AppHelper.getStorageVolumes(DocsListDetailActivity.this);
				// The user's list of extensions, comma separated, with a default set of document
				// types.
				final String targetFormats = AppHelper.getStringPreference(DocsListDetailActivity.this, "docs_types", "txt,xml,doc,docx,pps,ppt,pptx,xls,xlsx,html,htm,pdf,chm,epub,mobi,csv,vcf,rtf");
				// Turns the extension list into the command-line arguments for the find binary.
				String parameter = AppHelper.buildFindExtensionArgs(targetFormats);

				try {					
					// the external find binary is only used up to API 19
					if (Build.VERSION.SDK_INT > 19) {
						// On newer platforms the shell route is dropped and the Java walk below is
						// used instead.
						binarypath = null;
					}
					
					// docPaths is only filled when empty; after delete or rename it was edited in
					// place, so reloading redraws without a new storage scan.
					if(docPaths.size() == 0){
						// One shell run per storage volume; each output line becomes a path.
						if (binarypath != null) {
							if (storageVolumes != null) {
								for (String s : storageVolumes) {
									docPaths.addAll(ShellUtils.runCommand(new String[]{"sh", "-c", binarypath + " " + s + " " + parameter}));
								}
							}
						} else {
							// Java fallback: walks each volume recursively and keeps files whose
							// extension is in the derived list.
							final ArrayList<String> exts = AppHelper.getMediaExtensions(targetFormats, DocsListDetailActivity.this);
							for (String s : storageVolumes) {
								docPaths.addAll(AppHelper.findFilesByExtensions(new File(s), exts, new ArrayList<String>()));
							}
						}
					}
					
				} catch (Exception e) {
					// Errors from the scan are reported, and the finally block still lists the
					// paths gathered before the failure.
					FirebaseCrash.report(e);
				} finally {
					// Runs whether or not the scan threw, so partial results still reach the
					// screen.
					if(!docPaths.isEmpty()){
						for(String string : docPaths) {							
							File docFile = new File(string);
							// Icon is chosen from the file name's suffix; size is formatted with
							// one optional decimal, e.g. a size of 1536 bytes passed through the
							// size pattern.
							currentIcon = getFileIcon(docFile.getName());								
							addDocItem(currentIcon, docFile.getName(), AppHelper.formatSizeWithPattern(docFile.length(), "#,##0.#"), (String) DateFormat.format(dateFormat, docFile.lastModified()), docFile.getPath());							
						}
					}
				}
        	   
           }catch (Exception e) {
        	   FirebaseCrash.report(e);
           }
           
           return null;
        }
        
        /**
         * Sorts by name and binds the view for the stored mode, then rebuilds the breadcrumb bar.
         */
        protected void onDocsLoaded(Void v) {

            // The addDocItem runnables were posted earlier to the same main-thread queue, so they
            // have run and docItems is complete when this sort happens.
            DocsListDetailActivity.this.runOnUiThread(new Runnable() {
            	 
                @Override
                public void run() {
                	
                	boolean finishing = isFinishing();
					try{
						if( !finishing ){
							// Sorting happens after all items are added, so the order on screen is
							// case-insensitive by name regardless of scan order.
							Collections.sort(docItems, NAME_COMPARATOR);
							if( sortType == 0 ){
								showListView();
							}else{
								showGridView();
							}
							buildPathBar();
						}
					}catch (Exception e) {};
                }
                
            });
        }

        /**
         * Delegates to onDocsLoaded so the same display step runs on the main thread.
         */
        @Override
        protected void onPostExecute(Void v) {
        	onDocsLoaded(v);
        }
        
    }
    
	/**
	 * Binds docItems to the list with the list row layout and installs click handlers that either
	 * toggle selection or open the file.
	 */
	private void showListView(){
		
		try{
			
			final int colorSelected = getResources().getColor(R.color.color_2);
	    	final int colorNormal = getResources().getColor(R.color.color_13);
			final int colorMuted = getResources().getColor(R.color.f_color_14);
			
			// The list row layout makes the adapter use its list branch (sortType 0) with size and
			// date lines.
			adapter = new FileListAdapter(this, R.layout.folder_file_row_list, docItems);
			
			if(listView == null || adapter == null){
				return;
			}
		
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
			// Scroll position is restored only if a saved state exists and restoring was
			// requested.
			if(listState!=null && restoreState){
				listView.onRestoreInstanceState(listState);
			}
			
			// Click toggles selection in select mode and otherwise opens the file; the DocItem is
			// read from the icon's tag, set in getView.
			listView.setOnItemClickListener(new OnItemClickListener()
		    {			   	     
		      	@SuppressWarnings("deprecation")
				@Override
		        public void onItemClick(AdapterView<?> adapter, final View v, int position,long id) {
		      		
		      		// Runs the toggle on the main thread and colours the row directly so the
		      		// change shows without rebinding.
		      		DocsListDetailActivity.this.runOnUiThread(new Runnable() { 
		    		    public void run() {
		    		    	ViewHolder viewHolder = (ViewHolder) v.getTag();
		    		    	// Selected rows use colorSelected for all three text lines; unselected
		    		    	// rows return to normal name colour and muted detail lines.
		    		    	if(selectMode){	    		    		
		    		    		DocItem data = (DocItem) viewHolder.icon.getTag();
		    		    		// Membership is checked by the holder's path, which getView keeps
		    		    		// equal to the item's path.
		    		    		if(selectedPaths.contains(viewHolder.path)){    		    			
		    		    			viewHolder.name.setTextColor(colorNormal);
		    		    			viewHolder.description.setTextColor(colorMuted);
		    		    			viewHolder.description2.setTextColor(colorMuted);
		    		    			selectedPaths.remove(data.path);
		    		    		}else{
		    		    			viewHolder.name.setTextColor(colorSelected);
		    		    			viewHolder.description.setTextColor(colorSelected);
		    		    			viewHolder.description2.setTextColor(colorSelected);
		    		    			selectedPaths.add(data.path);
		    		    		}	 
		    		    		selectCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
		    		    	}else{	    		    		
		    		    		openFile(viewHolder.path);
		    		    	}
		    		    }
		    		});  		
		        }
		    });
			
			// A long press starts select mode if needed and then selects the pressed item, so one
			// gesture both enters the mode and picks the first file.
			listView.setOnItemLongClickListener(new OnItemLongClickListener()
		    {          
		        @Override
		        public boolean onItemLongClick(AdapterView<?> adapter, View v, int position,long id) {
		        	
		        	// showSelectMenu clears selectedPaths, so it has to run before this item is
		        	// added.
		        	if(!selectMode){
		        		showSelectMenu(null);
		        	}
		      		ViewHolder viewHolder = (ViewHolder) v.getTag();
		      		// Returning true consumes the event even when no holder is attached.
		      		if(viewHolder == null) return true;
    		    	DocItem data = (DocItem) viewHolder.icon.getTag();
    		    	if(!selectedPaths.contains(data.path)){
    		    		selectedPaths.add(data.path);
    		    		viewHolder.name.setTextColor(colorSelected);
    	    			viewHolder.description.setTextColor(colorSelected);
    	    			viewHolder.description2.setTextColor(colorSelected);
    	    			selectCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
    		    	}
		      		
		        	// Returning true marks the long press as handled.
		        	return true;   
		        }
		    });
			
			// The grid is hidden before the list is shown so only one view is visible.
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			
			listView.startAnimation(fadeAnimation);   	
		  
			// The spinner shown in onPreExecute is hidden once the list is bound.
			progressBar = (ProgressBar)findViewById(R.id.barloading);
			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
		  
		}catch(Exception e){};
	}
	
	/**
	 * Binds docItems to the grid with the grid cell layout; cells only show icon and name, so
	 * selection changes only the name colour.
	 */
	private void showGridView() {
		
		try{
			
			final int colorSelected = getResources().getColor(R.color.color_2);
	    	final int colorNormal = getResources().getColor(R.color.color_13);
			
			// Any layout other than the list row makes the adapter use its grid branch (sortType
			// 1).
			adapter = new FileListAdapter(this, R.layout.folder_file_row_grid, docItems);
			
			// The list is hidden first so only the grid is visible.
			listView.setVisibility(View.INVISIBLE);
			gridView.setAdapter(adapter);
	        gridView.setSelector(R.drawable.background_v12);
	        
	        gridView.setOnItemClickListener(new OnItemClickListener()
		    {		            

		        @Override
		        public void onItemClick(AdapterView<?> adapter, final View v, int position,long id) {
		        	
		        	ViewHolder viewHolder = (ViewHolder) v.getTag();
		    		if(selectMode){	    		    		
		    		    DocItem data = (DocItem) viewHolder.icon.getTag();
		    		    if(selectedPaths.contains(viewHolder.path)){    		    			
		    		    	viewHolder.name.setTextColor(colorNormal);
		    		      	selectedPaths.remove(data.path);
		    		    }else{
		    		       	viewHolder.name.setTextColor(colorSelected);
		    		       	selectedPaths.add(data.path);
		    		    }	 
		    		    selectCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
		    		}else{	    		    		
		    		   	openFile(viewHolder.path);
		    		}
		        }
		    });
	        
	        // Long press in the grid only enters select mode; unlike the list it does not select
	        // the pressed item.
	        gridView.setOnItemLongClickListener(new OnItemLongClickListener()
		    {          
		        @Override
		        public boolean onItemLongClick(AdapterView<?> adapter, View v, int position,long id) {
		        	
		        	if(!selectMode){
		        		showSelectMenu(null);
		        	}
		      		
		        	// Returns false, so the long press is not reported as consumed.
		        	return false;
		        }
		    });
	        
	        progressBar = (ProgressBar)findViewById(R.id.barloading);
			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
			}
	        
	        // Shown after the spinner is hidden and then faded in with the animation loaded in
	        // onPreExecute.
	        gridView.setVisibility(View.VISIBLE);
	        gridView.startAnimation(fadeAnimation);  
	        
		}catch(Exception e){};
	}
	
	/**
	 * Opens a file by its suffix: text, XML and HTML go to the in-app viewer, common media, APK
	 * and ZIP go to their helpers, and anything else gets a chooser dialog.
	 */
	private void openFile(String path) {

		try {

			if (path != null) {
				// Suffix checks are case-sensitive, so e.g. "notes.TXT" fails every branch and
				// reaches the chooser dialog.
				if (path.endsWith(".apk")) {
					AppHelper.installApk(DocsListDetailActivity.this, path);
				} else if (path.endsWith(".txt") || path.endsWith(".xml") || path.endsWith(".html") || path.endsWith(".htm")) {
					// The viewer reads the path from shared AppState, so it must be set before the
					// activity starts.
					AppState.documentPath = path;
					Intent intent = new Intent(this, DocumentViewActivity.class);
					startActivity(intent);
					
				} else if (path.endsWith(".png") || path.endsWith(".jpg")) {		    	    	
					AppHelper.openImageFile(this, path);		    	    	
				} else if (path.endsWith(".mp3") || path.endsWith(".wav")) {
					AppHelper.openAudioFile(this, path);		    		    	    
				} else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")) {
					AppHelper.openVideoFile(this, path);
				} else if (path.endsWith(".zip")) {
					AppHelper.openZipFile(DocsListDetailActivity.this, path);
				} else {
					// Chooser for unknown types: each entry opens the file as text, image, audio,
					// video or with any app, then closes the dialog.
					Dialog customDialog = AppHelper.createDialog(DocsListDetailActivity.this, R.layout.custom_dialog_9, true);
          		    try{
          		    	((TextView)customDialog.findViewById(R.id.app_name)).setSelected(true);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.text)), DocsListDetailActivity.this);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.image)), DocsListDetailActivity.this);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.audio)), DocsListDetailActivity.this);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.video)), DocsListDetailActivity.this);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.general)), DocsListDetailActivity.this);
          		    	AppHelper.applyFont(((TextView)customDialog.findViewById(R.id.app_name)), DocsListDetailActivity.this);
          		    	((TextView)(customDialog.findViewById(R.id.text))).setOnClickListener(new OnClickListener() {
          		    		@Override
          		    		public void onClick(View v) {
          		    			AppHelper.openTextFile(DocsListDetailActivity.this, path);
          		    			customDialog.dismiss();
          		    		}
          		    	});
          		    	((TextView)(customDialog.findViewById(R.id.image))).setOnClickListener(new OnClickListener() {
          		    		@Override
          		    		public void onClick(View v) {
          		    			AppHelper.openImageFile(DocsListDetailActivity.this, path);
          		    			customDialog.dismiss();
          		    		}
          		    	});
          		    	((TextView)(customDialog.findViewById(R.id.audio))).setOnClickListener(new OnClickListener() {
          		    		@Override
          		    		public void onClick(View v) {
          		    			AppHelper.openAudioFile(DocsListDetailActivity.this, path);
          		    			customDialog.dismiss();
          		    		}
          		    	});
          		    	((TextView)(customDialog.findViewById(R.id.video))).setOnClickListener(new OnClickListener() {
          		    		@Override
          		    		public void onClick(View v) {
          		    			AppHelper.openVideoFile(DocsListDetailActivity.this, path);
          		    			customDialog.dismiss();
          		    		}
          		    	});
          		    	((TextView)(customDialog.findViewById(R.id.general))).setOnClickListener(new OnClickListener() {
          		    		@Override
          		    		public void onClick(View v) {
          		    			AppHelper.openAnyFile(DocsListDetailActivity.this, path);
          		    			customDialog.dismiss();
          		    		}
          		    	});
          		    	customDialog.show();
          		    }catch(Exception e){
          		    	FirebaseCrash.report(e);
          		    }
				}
			}
		} catch (final Exception e) {
			FirebaseCrash.report(e);
		}
		
	}
	
	/**
	 * Same suffix dispatch as openFile but text, XML and HTML go to external apps, and any other
	 * suffix goes straight to the generic opener with no dialog.
	 */
	private void openFileExternally(String path) {
		if(path != null){	
			try{
			if(path.endsWith(".apk")){	        		    	    		
				AppHelper.installApk(DocsListDetailActivity.this, path);		    	    	
			}else if(path.endsWith(".txt") || path.endsWith(".xml")){	    	    		
				AppHelper.openTextFile(DocsListDetailActivity.this, path);		    	    	
			}else if(path.endsWith(".html") || path.endsWith(".htm")){
				AppHelper.openHtmlFile(DocsListDetailActivity.this, path);		    	    	
			}else if(path.endsWith(".png") || path.endsWith(".jpg")){
				AppHelper.openImageFile(DocsListDetailActivity.this, path);		    	    	
			}else if(path.endsWith(".mp3") || path.endsWith(".wav")){
				AppHelper.openAudioFile(DocsListDetailActivity.this, path);		    		    	    
			}else if(path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp")){
				AppHelper.openVideoFile(DocsListDetailActivity.this, path);
			}else if(path.endsWith(".zip")){
				AppHelper.openZipFile(DocsListDetailActivity.this, path);
			}else{
				AppHelper.openAnyFile(DocsListDetailActivity.this, path);
			}
			}catch(Exception e){FirebaseCrash.report(e);}
		}		
	}

	/**
	 * Builds the DocItem on the main thread so docItems, the adapter's backing list, is never
	 * added to from the background task.
	 */
	private void addDocItem(final Drawable icon, final String title,  final String size, final String date, final String path) {
        
        // Callers run off the main thread; the item is added when the queued runnable executes,
        // not when this method returns.
        runOnUiThread(new Runnable() {
        	 
            @Override
            public void run() {
                DocItem docItem = new DocItem();
                docItem.icon = icon;
                docItem.name = title;
                docItem.size = size;
                docItem.date = date;
                docItem.path = path;
                docItems.add(docItem);
            }
        });
    }
	
	/**
	 * Same as addDocItem but appends to the given list, letting the delete confirmation build its
	 * own item list.
	 */
	private void addDocItemTo(final Drawable icon, final String title,  final String size, final String date, final String path, final ArrayList<DocItem> data) {
        
        runOnUiThread(new Runnable() {
        	 
            @Override
            public void run() {
                DocItem docItem = new DocItem();
                docItem.icon = icon;
                docItem.name = title;
                docItem.size = size;
                docItem.date = date;
                docItem.path = path;
                data.add(docItem);
            }
        });
    }
	
	/**
	 * Rebuilds the breadcrumb bar: a leading chip that closes this screen, then one chip per
	 * non-empty segment of currentPath.
	 */
	private void buildPathBar() {

		try {

			final LinearLayout llPath = (LinearLayout) findViewById(R.id.path);
			if (llPath == null) {
				return;
			}

			// Old chips are removed first, so repeated loads do not stack breadcrumbs.
			llPath.removeAllViews();

			if (currentPath != null) {
				String[] pathSegments = currentPath.split("/");
				if (pathSegments != null) {
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated against the bar's parent for layout params but not attached, then
					// added to the bar explicitly.
					LinearLayout lnLinear = (LinearLayout) layoutInflater.inflate(R.layout.path_elements, (ViewGroup) llPath.getParent(), false);
					TextView textView = (TextView) lnLinear.findViewById(R.id.path_text);
					textView.setBackgroundResource(R.drawable.background_v11);
					// The first chip is a fixed home entry rather than a path segment.
					textView.setTag("MainScreenApp");
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Sets a static flag on ImagesListActivity before finishing, so the
							// home chip also affects that screen when it starts again.
							ImagesListActivity.finishOnStart = true;
							DocsListDetailActivity.this.finish();
							DocsListDetailActivity.this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
						}
					});
					llPath.addView(lnLinear);
					int length = pathSegments.length;
					String pathSegmentEx = null;
					// Builds each chip's tag as the cumulative path, e.g. "a/b" gives chips "a"
					// tagged "/a" and "b" tagged "/a/b".
					for (int i = 0; i < length; i++) {
						String pathSegment = pathSegments[i];
						// Empty pieces, such as the one before a leading slash, get no chip.
						if (pathSegment != null && !pathSegment.contentEquals("")) {
							if (pathSegmentEx == null) {
								pathSegmentEx = ("/" + pathSegment);
							} else {
								pathSegmentEx = (pathSegmentEx + "/" + pathSegment);
							}

							lnLinear = (LinearLayout) layoutInflater.inflate(R.layout.path_elements, (ViewGroup) llPath.getParent(), false);
							textView = (TextView) lnLinear.findViewById(R.id.path_text);
							AppHelper.applyFont(textView, DocsListDetailActivity.this);
							textView.setText(pathSegment);
							// The tag carries the cumulative path the chip leads to.
							textView.setTag(pathSegmentEx);
							// The chip whose text equals the docs label closes the screen; every
							// other chip reloads with its tagged path.
							if (pathSegment.contentEquals(getString(R.string.docs))) {
								textView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										DocsListDetailActivity.this.finish();
										DocsListDetailActivity.this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
									}
								});
							} else {
								textView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										try {
											// The tag is read back as a String; if that throws,
											// the root path is used.
											currentPath = (String) view.getTag();
										} catch (Exception e) {
											currentPath = "/";
										} finally {
											// In the finally block so a reload starts even when
											// the tag could not be read.
											new LoadDocsTask().execute(currentPath);
										}
									}
								});
							}
							llPath.addView(lnLinear);
						}
					}
				}
			}
			// Scrolls to the end so the last segment is visible when the path is wider than the
			// bar.
			scrollPathToEnd();
		} catch (Exception e) {
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * Scrolls the breadcrumb bar fully right after the new chips have been laid out.
	 */
	private void scrollPathToEnd() {

		final HorizontalScrollView hSV = (HorizontalScrollView) findViewById(R.id.path_scroll);
		if(hSV == null){
			return;
		}
		
		// The thread only queues a runnable on the view; the scroll itself runs on the main
		// thread.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				// post places the scroll after the layout work already queued, so the scroll width
				// includes the new chips.
				hSV.post(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {       	
						hSV.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				    }
				});
			}
		});
		
		thread.start();
	}
	
	public void OnClickShowPrefs(View v) {
		
	}

	/**
	 * Handles taps in the action menu overlay; every action uses the current selection, and the
	 * menu is hidden afterwards.
	 */
	@SuppressLint("InlinedApi")
	public void OnClickPrefs(View v) {

		try {
			switch (v.getId()) {
			case R.id.menu_copy_to_cloud:
				AppHelper.showCopyToDialog(DocsListDetailActivity.this, null, DocsListDetailActivity.this, null, null);
				break;
			case R.id.menu_delete:
				new ConfirmDeleteTask().execute();
				break;
			case R.id.menu_zip: {
				// This entry reads "open with" when one file is selected and is hidden otherwise,
				// so only the first path is ever opened.
				openFileExternally(selectedPaths.get(0));
				break;
			}				
			case R.id.menu_rename:
				showRenameDialog(new File(selectedPaths.get(0)));
				break;
			case R.id.menu_share:
				AppHelper.shareFile(DocsListDetailActivity.this, selectedPaths.get(0));
				break;
			case R.id.menu_details:
				showFileDetails();
				break;
			}				
			// Runs after every handled action so the overlay never stays open.
			OnClickHideMenu(null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stores list mode, swaps the toggle buttons and rebinds; the stored value also decides the
	 * view after later loads.
	 */
	public void OnClickSortList(View view) {
		
		try{
			AppHelper.setIntPreference(this, "sort_type_music", 0);
			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			showListView();
		}catch(Exception e){};
	}
	
	/**
	 * Stores grid mode, swaps the toggle buttons and rebinds the grid with the current items.
	 */
	public void OnClickSortGrid(View view) {
		
		try{
			AppHelper.setIntPreference(this, "sort_type_music", 1);
			((ImageButton)findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			showGridView();
		}catch(Exception e){};
	}
	
	/**
	 * Alternates between selecting every listed item and selecting none, then redraws rows so
	 * getView recolours them.
	 */
	public void OnClickSelectAll(View v) {		
		
		try{
			// The selection is rebuilt from scratch each time, so items picked by hand before are
			// dropped or replaced.
			allSelected = !allSelected;
			selectedPaths.clear();
			if(allSelected){
				for(DocItem file : docItems){
					selectedPaths.add(file.path);					
				}
			}
			// Rows take their colour from selectedPaths in getView, so a redraw is enough to show
			// the new state.
			adapter.notifyDataSetChanged();
			selectCountText.setText(selectedPaths.size() + " " + getString(R.string.selected));
		}catch(Exception e){};
	}
	
	/**
	 * Shows the action menu overlay for the current selection, with entries hidden according to
	 * how many items are selected.
	 */
	public void OnClickShowMenu(View view) {
		
		try{
			// Does nothing with an empty selection, so the actions, which read
			// selectedPaths.get(0), only run with at least one path.
			if(selectedPaths == null || selectedPaths.size() <= 0){
				return;
			}
			final FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);                
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			menuView = (RelativeLayout) RelativeLayout.inflate(DocsListDetailActivity.this, R.layout.menu_1, null);
			
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_cut)), DocsListDetailActivity.this);
			TextView tV= (TextView)menuView.findViewById(R.id.menu_copy_to_cloud);	
			tV.setText(getString(R.string.copy_to) + " " + getString(R.string.cloud));
			AppHelper.applyFont(tV, DocsListDetailActivity.this);
			
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_copy)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_delete)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_zip)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_rename)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_share)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)menuView.findViewById(R.id.menu_details)), DocsListDetailActivity.this);
			
			// Share and rename act on a single file, so they are hidden when more than one is
			// selected.
			if(selectedPaths != null && selectedPaths.size() > 1){
				menuView.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)(menuView.findViewById(R.id.menu_share))).setVisibility(View.GONE);
				menuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
				((TextView)(menuView.findViewById(R.id.menu_rename))).setVisibility(View.GONE);
			}
			((TextView)(menuView.findViewById(R.id.menu_cut))).setVisibility(View.GONE);
			// Cut and copy entries are always hidden on this screen.
			menuView.findViewById(R.id.line_menu_copy).setVisibility(View.GONE);
			((TextView)(menuView.findViewById(R.id.menu_copy))).setVisibility(View.GONE);
			// With exactly one selection the zip entry becomes "open with"; otherwise it is hidden
			// with its divider.
			if(selectedPaths != null && selectedPaths.size() == 1){
				((TextView)menuView.findViewById(R.id.menu_zip)).setText(R.string.open_with);			
			}else{
				menuView.findViewById(R.id.line_menu_zip).setVisibility(View.GONE);
				((TextView)(menuView.findViewById(R.id.menu_zip))).setVisibility(View.GONE);		
			}
			
			// Top padding equals the select bar height so the menu starts below that bar; this
			// reads selectMenuView, which exists only while select mode is showing.
			menuView.setPadding(0, selectMenuView.getHeight(), 0, 0);
			
			layout.addView(menuView, layoutParams);	

			final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			menuView.startAnimation(fadeInAnimation);
			
		}catch(Exception e){};
	}
	
	/**
	 * Removes the action menu overlay if present; nulling the field makes later calls do nothing.
	 */
	public void OnClickHideMenu(View v) {
		
		try{
			if(menuView != null){
				menuView.setVisibility(View.INVISIBLE);
				final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuView.startAnimation(fadeOutAnimation);
				((ViewManager)(menuView.getParent())).removeView(menuView);
				// Cleared so onBackPressed and OnClickShowMenu see the overlay as gone.
				menuView = null;
			}
		}catch(Exception e){};
	}
	
	/**
	 * Removes the clipboard overlay if one is showing and clears the field.
	 */
	public void OnClickHideClipboardMenu(View view){
		
		try{
			if(clipboardMenuView != null){
				clipboardMenuView.setVisibility(View.INVISIBLE);
				clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)(clipboardMenuView.getParent())).removeView(clipboardMenuView);
				clipboardMenuView = null;
			}
		}catch(Exception e){};       
	}
	
	/**
	 * Adds the select bar at the top of the content frame, enters select mode and starts with an
	 * empty selection.
	 */
	public void showSelectMenu(View v){
		
		try{
			FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuView = (RelativeLayout) View.inflate(DocsListDetailActivity.this, R.layout.select_on_top_elements, null);	    	
			layout.addView(selectMenuView, layoutParams);
			
			Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			selectMenuView.startAnimation(fadeInAnimation);
			
			// From here on, item clicks toggle selection instead of opening files.
			selectMode = true;
			// Clearing here means entering select mode always starts at zero selected items.
			if(selectedPaths != null){
				selectedPaths.clear();
			}
			// The bar's title shows the selected count and is updated by every toggle.
			selectCountText = (TextView) selectMenuView.findViewById(R.id.titletext);
			AppHelper.applyFont(selectCountText, DocsListDetailActivity.this);        	
			
		}catch(Exception e){}; 	
	}
	
	/**
	 * Entry point for select mode from a button; the null check keeps a second bar from being
	 * stacked on an open one.
	 */
	public void OnClickSelectMode(View v){
		
		try{
			// The count label is set to zero because showSelectMenu does not set its text.
			if(selectMenuView == null){
				showSelectMenu(null);
				selectCountText.setText("0 " + getString(R.string.selected));
			}
		}catch(Exception e){}; 
	}
	
	/**
	 * Leaves select mode: removes the bar, resets the flags and selection, recolours rows and
	 * closes the action menu.
	 */
	public void OnClickSelectDone(View view) {
		
		try{
			if(selectMenuView != null){
				selectMenuView.setVisibility(View.INVISIBLE);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectMenuView.startAnimation(fadeOutAnimation);
				((ViewManager)(selectMenuView.getParent())).removeView(selectMenuView);
			}        		
			selectMenuView = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			// Redraw so previously highlighted rows fall back to normal colours.
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		}catch(Exception e){};
	}
	
	/**
	 * Confirms deletion: runs the delete for the current selection and removes the confirmation
	 * overlay.
	 */
	public void OnClickDelete(View view) {
		
		new DeleteTask().execute();
		OnClickHideDeleteMenu(null);
	}
	
	/**
	 * Removes the delete confirmation overlay if present and clears the field.
	 */
	public void OnClickHideDeleteMenu(View view){
		
		try{
			if(deleteMenuView != null){
				deleteMenuView.setVisibility(View.INVISIBLE);
				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenuView.getParent()).removeView(deleteMenuView);
				deleteMenuView = null;
			}
		}catch(Exception e){};     
	}
	
	/**
	 * Deletes every selected file in the background, then reports the outcome, leaves select mode
	 * and reloads the list.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void> { 

		/**
		 * Set when any file could not be deleted or an exception occurred; decides the toast text.
		 */
		boolean failed;

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(String... paths) {
        	
        	try {
        		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        		// Triggers onProgressUpdate so the activity's spinner shows while files are
        		// deleted.
        		publishProgress();
        		
        		if(selectedPaths != null){
            		// Iterates over a copy, so changes to selectedPaths during the loop do not
            		// disturb it.
            		for(String p : new ArrayList<String>(selectedPaths)){
            			File file = new File(p);
            			// A plain delete is tried first; the FileDeleter with the content resolver
            			// is the second attempt.
            			if (!file.delete()) {
            				FileDeleter deleter = new FileDeleter(getContentResolver());
							if (!deleter.delete(file)) {
								// A failed path is skipped, so it stays in docPaths and still
								// appears after the reload.
								failed = true;
								continue;
							}
            			}
	      			    // Removing the path from the cache makes the reload drop it without a
	      			    // rescan; if every path is removed, docPaths is empty and the next load
	      			    // scans storage again.
	      			    docPaths.remove(file.getPath());	      			    
            		}
            	}
        		
        	}catch (Exception e) {
        		failed = true;
				FirebaseCrash.report(e);
			}
			return null;
        }
        
        /**
         * Shows the activity's progress bar while deletion runs.
         */
        protected void showDeleteProgress(Void... unused) {
        	
        	try{
				if(progressBar != null){
					progressBar.setVisibility(View.VISIBLE);
				}
        	}catch(Exception e){}
        }
        
        /**
         * On the main thread: hides the spinner, shows success or failure, leaves select mode,
         * vibrates and reloads from the updated cache.
         */
        protected void onDeleteFinished(Void v) {

            DocsListDetailActivity.this.runOnUiThread(new Runnable() {
            	 
                @Override
                public void run() {
                	
                	boolean finishing = isFinishing();
					if( !finishing ){
						try{
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
							}
							Toast.makeText(DocsListDetailActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show(); 
							// Called before the reload so selectedPaths is empty and the new rows
							// are not coloured as selected.
							OnClickSelectDone(null);
							AppHelper.vibrate(100, DocsListDetailActivity.this);
							// The reload rebuilds items from docPaths, which now lacks the deleted
							// paths.
							new LoadDocsTask().execute(currentPath);
						}catch (Exception e) {};						
					}
                }
                
            });
        }

        @Override
        protected void onPostExecute(Void result) {
        	onDeleteFinished(result);
        }
        
        @Override
        protected void onProgressUpdate(Void... unused){
            showDeleteProgress(unused);
        }
        
    }
	
    /**
     * Builds a sorted list of the selected files and shows it in a confirmation overlay; the
     * actual deletion is DeleteTask, started from that overlay.
     */
    class ConfirmDeleteTask extends AsyncTask<String, Void, Void> { 

    	/**
    	 * These fields shadow the activity's own adapter, list, bar and animation, so the
    	 * confirmation list does not replace the main list's binding.
    	 */
    	ArrayList<DocItem> data;
    	FileListAdapter adapter;
    	Animation fadeAnimation;
    	ProgressBar progressBar;
    	ListView listView;
    	
    	/**
    	 * The animation is loaded when the task is created, before it runs.
    	 */
    	ConfirmDeleteTask(){
    		fadeAnimation = AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.fade_in);
    	}
    	
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(String... paths) {
        	
        	try {
        		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        		// Triggers onProgressUpdate, which adds the overlay with its spinner while the
        		// items are built.
        		publishProgress();
        		
        		// A fresh list for each run, filled on the main thread through addDocItemTo.
        		data = new ArrayList<DocItem>();
        		if(selectedPaths != null){
            		for(String p : selectedPaths){
            			try{
            				File file = new File(p);
                			currentIcon = getFileIcon(file.getName());
            				// Uses a fixed date-only pattern here instead of the user's list
            				// pattern; icons come from the fields LoadDocsTask loaded.
            				addDocItemTo(currentIcon, file.getName(), AppHelper.formatSizeWithPattern(file.length(), "#,##0.#"), (String) DateFormat.format("yyyy-MM-dd", file.lastModified()), file.getAbsolutePath(), data);	      			    
            			}catch (Exception e) {};
        			      			    
            		}
            	}
        		
        	}catch (Exception e) {
				FirebaseCrash.report(e);
			}
			return null;
        }
        
        /**
         * Adds the confirmation overlay with its list hidden and its spinner showing.
         */
        protected void showDialogProgress(Void... unused) {
        	
        	try{

				FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);                
				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				deleteMenuView = (RelativeLayout) RelativeLayout.inflate(DocsListDetailActivity.this, R.layout.menu_4, null);
				
				listView = (ListView) deleteMenuView.findViewById(R.id.listview1);
				if(listView != null){
					listView.setVisibility(View.GONE);
				}
				
				progressBar = (ProgressBar) deleteMenuView.findViewById(R.id.progress_loader);

				// Top padding equals the main title bar's height, so the overlay starts below it.
				final RelativeLayout mainActionBar = (RelativeLayout) findViewById(R.id.maintitlebar);
		        int mainActionBarHeight = mainActionBar.getHeight();
				
				// Padding is applied before adding so the first layout already accounts for the
				// title bar.
				deleteMenuView.setPadding(0, mainActionBarHeight, 0, 0);
				
				layout.addView(deleteMenuView, layoutParams);	

				deleteMenuView.startAnimation(AnimationUtils.loadAnimation(DocsListDetailActivity.this, R.anim.tr_from_right_to_left_1));
        	}catch(Exception e){}
        }
        
        /**
         * On the main thread: sorts the items by name, binds them to the overlay list and replaces
         * the spinner with the confirmation text and buttons.
         */
        protected void showConfirmDialog(Void v) {

            DocsListDetailActivity.this.runOnUiThread(new Runnable() {
            	 
                @Override
                public void run() {
                	
                	boolean finishing = isFinishing();
					if( !finishing ){
						try{
							// Sorting runs after the queued addDocItemTo runnables, which were
							// posted before onPostExecute on the same queue.
							Collections.sort(data, NAME_COMPARATOR);
							try{
								// FileListAdapter colours rows from selectedPaths, so every row
								// here appears in the selected colour.
								adapter = new FileListAdapter(DocsListDetailActivity.this, R.layout.folder_file_row_list, data);
							
								if(listView != null && adapter != null){
									listView.setCacheColorHint(0);
									listView.setAdapter(adapter);
									listView.setVisibility(View.VISIBLE);
									listView.startAnimation(fadeAnimation); 
								}
							}catch (Exception e) {};
							
							if(progressBar != null){
								progressBar.setVisibility(View.GONE);
							}
							((TextView)(deleteMenuView.findViewById(R.id.textView1))).setText(getString(R.string.confirm_delete));
							AppHelper.applyFont(((TextView)deleteMenuView.findViewById(R.id.textView1)), DocsListDetailActivity.this);
							AppHelper.applyFont(((Button)deleteMenuView.findViewById(R.id.button1)), DocsListDetailActivity.this);
							AppHelper.applyFont(((Button)deleteMenuView.findViewById(R.id.button2)), DocsListDetailActivity.this);
						}catch (Exception e) {};						
					}
                }
                
            });
        }

        @Override
        protected void onPostExecute(Void result) {
        	showConfirmDialog(result);
        }
        
        @Override
        protected void onProgressUpdate(Void ... unused){
        	showDialogProgress(unused);
        }
        
    }
	
	/**
	 * Sets the grid to 3 columns in landscape and 2 in portrait; this only runs if the activity
	 * handles configuration changes itself rather than being recreated.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	    
	    super.onConfigurationChanged(newConfig);
	    
	    try{
	    	gridView = (GridView) findViewById(R.id.folder_file_lock_grid);
	    	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				gridView.setNumColumns(3);
		     }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		    	gridView.setNumColumns(2);
		     }
	    }catch(Exception e){}
	
	}  
    
    /**
     * One listed file with its display strings already formatted, so getView only copies them into
     * views.
     */
    protected class DocItem {
        protected String name;
        protected String size;
        protected String date;
        protected Drawable icon;
        protected String path;
    }
	
	/**
	 * Adapter for both the list and the grid, choosing row layout and bound fields by the resource
	 * id it was built with.
	 */
	private class FileListAdapter extends ArrayAdapter<DocItem> {

		private ArrayList<DocItem> items;
		/**
		 * A single holder field reused across getView calls; each call sets it to the holder of
		 * the view being bound.
		 */
		private ViewHolder holder;
		final int colorSelected, colorNormal, colorMuted;
		private int sortType;
		public FileListAdapter(Context context, int textViewResourceId, ArrayList<DocItem> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	        // The list row layout gives mode 0; any other layout, such as the grid cell, gives
	        // mode 1.
	        sortType = textViewResourceId == R.layout.folder_file_row_list ? 0 : 1;
	        colorSelected = getResources().getColor(R.color.color_2);
	    	colorNormal = getResources().getColor(R.color.color_13);
			colorMuted = getResources().getColor(R.color.f_color_14);
	    }
		
		/**
		 * Reuses the recycled view when given, binds icon, name and (in list mode) size and date,
		 * then colours the row by whether its path is selected.
		 */
		@SuppressLint("NewApi")
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			
	        View v = convertView; 
	    
		try{
	        
	        if(sortType == 0 ){
	        	
	        	// A new view gets a holder stored in its tag; recycled views read the holder back
	        	// from the tag.
	        	if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.folder_file_row_list, parent, false);
	                try{
	                    holder = new ViewHolder();
	                    holder.icon = (ImageView) v.findViewById(R.id.icon);
	                    holder.name = (TextView) v.findViewById(R.id.name);
	                    holder.name.setSelected(true);
	                    holder.description = (TextView) v.findViewById(R.id.description);
	                    holder.description2 = (TextView) v.findViewById(R.id.description_2);
	                    // The tag is how recycled views and click handlers find the holder.
	                    v.setTag(holder);
	                }catch(Exception e){return v;}
	            }else{
	            	// Recycled views already carry their holder from when they were inflated.
	            	holder = (ViewHolder) convertView.getTag();
	            }
	        }else{
	        	
	        	if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(R.layout.folder_file_row_grid, parent, false);
	                try{
	                    holder = new ViewHolder();
	                    // Grid cells only have an icon and a name, so description fields stay null
	                    // in this branch.
	                    holder.icon = (ImageView) v.findViewById(R.id.imageView1);
	                    holder.name = (TextView) v.findViewById(R.id.textView1);
	                    holder.name.setSelected(true);
	                    v.setTag(holder);
	                }catch(Exception e){return v;}
	            }else{
	            	holder = (ViewHolder) convertView.getTag();
	            }
	        	
	        } 
	  
	        // The item is fetched after the holder is ready, so recycled views always get the
	        // current item's data.
	        final DocItem data = items.get(position);
	        if (data != null) { 
	        	// Click handlers read the DocItem back from the icon's tag.
	        	holder.icon.setTag(data);

	            // setBackground exists from API 16; older versions use the deprecated setter.
	            if(Build.VERSION.SDK_INT>15){
					holder.icon.setBackground(data.icon);
				}else{
					holder.icon.setBackgroundDrawable(data.icon);
				}
	            holder.name.setText(data.name);  
	            
	            // Size and date exist only in list rows, so they are set only in mode 0.
	            if(sortType == 0 ){
	            	holder.description.setText(data.size);
	            	holder.description2.setText(data.date);
	            }
	            
	            holder.path = data.path;
	            // Colours are set on every bind, both ways, so recycled views never keep a
	            // previous row's selection colour.
	            if(selectedPaths != null && selectedPaths.contains(holder.path)){
	    			holder.name.setTextColor(colorSelected);
	    			if(sortType == 0 ){
		   				holder.description.setTextColor(colorSelected);    				
		   				holder.description2.setTextColor(colorSelected);
		   			}	 
	    		}else{
	    			holder.name.setTextColor(colorNormal);
	    			if(sortType == 0 ){
		    			holder.description.setTextColor(colorMuted);    				
		    			holder.description2.setTextColor(colorMuted);
		    		}	 
	    		}
	        }
		}catch(Exception e){};
	        return v;
       }
	
    }
	
	/**
	 * Caches a row's views and its file path so clicks and rebinding avoid repeated view lookups.
	 */
	class ViewHolder {
        ImageView icon;
        TextView name;
        TextView description;
        TextView description2;
        /**
         * Copied from DocItem.path in getView and used by click handlers to test and toggle
         * selection.
         */
        String path;
    }
	
	/**
	 * Orders items by name ignoring case, e.g. "apple.pdf" before "Banana.txt"; names equal apart
	 * from case compare as 0.
	 */
	private static Comparator<DocItem> NAME_COMPARATOR = new Comparator<DocItem>() {
		
        public int compare(DocItem entry1, DocItem entry2) {
        	
        	int result = 0;
        	
        	try{
        		// The catch only covers ArrayIndexOutOfBoundsException; any other exception passes
        		// through.
        		result = entry1.name.compareToIgnoreCase(entry2.name);
        	}catch (ArrayIndexOutOfBoundsException e) {
			}

            return result;
        }
    };
    
    /**
     * Shows a details dialog: the total size and count for several selected paths, or name, date,
     * size and path for one.
     */
    private void showFileDetails(){
    	
    	try{
    		// Default pattern when the user has none stored; this default differs from the one
    		// read in onCreate.
    		String format = AppHelper.getStringPreference(DocsListDetailActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm");
    		
    		Dialog customDialog = AppHelper.createDialog(DocsListDetailActivity.this, R.layout.custom_dialog_22, true);
			TextView tv_title = (TextView)customDialog.findViewById(R.id.app_name);
			Button okButton= (Button)customDialog.findViewById(R.id.button1);
			TextView message = (TextView)customDialog.findViewById(R.id.dMessage);
			
			File file;
            if (selectedPaths != null){
            	
            	// With more than one selection only the total size and the item count are shown.
            	if(selectedPaths.size() > 1){

               	 	// Total in bytes; directories add their recursive size, files their length.
               	 	long size = 0l;
            		for (String p : selectedPaths){
            			file = new File(p);
            			if(file.isDirectory()){
            				// Directories are sized by the helper, since File.length is not their
            				// content size.
            				size = size + AppHelper.getFolderSize(file);	 
            			}else{
            				size = size + file.length();
            			}
            		}       		
            		
            		message.setText(Html.fromHtml("<br><b>" 
	   		            	+ getString(R.string.size) 
	   		            	+ ":</b>&nbsp;" 
	   		            	+ AppHelper.formatSizeWithPattern(size, "#,##0.#")
	   		            	+ "<br><b>"
	   		            	+ getString(R.string.selected) 
	   		            	+ ":</b>&nbsp;"
	   		            	+ selectedPaths.size() + " " 
	   		            	+ getString(R.string.items)));
            	}else{
            		
            		// With one selection the first path is described; an empty list throws here
            		// and the dialog is not shown.
            		file = new File(selectedPaths.get(0));
     	         	if(file.isDirectory()){
     	         		
     	         		// The date row shows lastModified, the only time File exposes.
     	         		message.setText(Html.fromHtml("<br><b>" 
 		            		+ getString(R.string.name) 
 		            		+ ":</b>&nbsp;" 
 		            		+ file.getName() 
 		            		+ "<br><b>"
 		            		+ getString(R.string.created) 
 		            		+ ":</b>&nbsp;"
 		            		+ DateFormat.format(format, file.lastModified()) 
 		            		+ "<br><b>" 
 		            		+ getString(R.string.size) 
 		            		+ ":</b>&nbsp;" 
 		            		+ AppHelper.formatSizeWithPattern(AppHelper.getFolderSize(file), "#,##0.#") 
 		            		+ "<br><b>" 
 		            		+ getString(R.string.path) 
 		            		+ ":</b>&nbsp;" 
 		            		+ file.getPath() 
 		            		+ "<br>"));
     	         	}else{
     	         	
     	         		message.setText(Html.fromHtml("<br><b>" 
 		            		+ getString(R.string.name) 
 		            		+ ":</b>&nbsp;" 
 		            		+ file.getName() 
 		            		+ "<br><b>"
 		            		+ getString(R.string.created) 
 		            		+ ":</b>&nbsp;"
 		            		+ DateFormat.format(format, file.lastModified()) 
 		            		+ "<br><b>" 
 		            		+ getString(R.string.size) 
 		            		+ ":</b>&nbsp;" 
 		            		+ AppHelper.formatSizeWithPattern(file.length(), "#,##0.#") 
 		            		+ "<br><b>" 
 		            		+ getString(R.string.path) 
 		            		+ ":</b>&nbsp;" 
 		            		+ file.getPath() 
 		            		+ "<br>"));
     		        }
            	}
            }
			 			 
			AppHelper.applyFont(tv_title, DocsListDetailActivity.this);
			AppHelper.applyFont(message, DocsListDetailActivity.this);
			AppHelper.applyFont(okButton, DocsListDetailActivity.this);
				
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});
			
			customDialog.show();
			    		
    	}catch(Exception e){}
    }
    
    /**
     * Shows a rename dialog prefilled with the current name; on confirm it renames within the same
     * folder and updates the cached paths.
     */
    private void showRenameDialog(final File file){
		
		final Dialog renameDialog = new Dialog(DocsListDetailActivity.this);
		try{
			renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}catch(Exception e){}
		try{
			renameDialog.setContentView(R.layout.custom_dialog_12);
			Window window = renameDialog.getWindow();		
			window.setBackgroundDrawableResource(R.drawable.transp_backgr);
			final EditText editText1 = (EditText)renameDialog.findViewById(R.id.editText1);
			editText1.setText(file.getName()); 
			final Button button1 = (Button)renameDialog.findViewById(R.id.button1); 
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// Parent folder and old path are taken before renaming so the cache can be
						// updated afterwards.
						String container = file.getParent();
						String oldPath = file.getPath();
						String newName = editText1.getText().toString().trim();
						// A blank name after trimming renames nothing, but the dialog still closes
						// and the list reloads.
						if(!newName.contentEquals("")){
							File newFile = new File(file.getParent() + File.separator + newName);
							// Success toast and cache update happen only when renameTo reports
							// success; a false result shows no message.
							if(file.renameTo(newFile) == true){
								Toast.makeText(DocsListDetailActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
								// The old path is swapped for the new one in the cache so the
								// reload shows the new name without rescanning.
								docPaths.remove(oldPath);
								docPaths.add(container + "/" + newName);
							};			
						}					
					}catch (Exception e) {
						Toast.makeText(DocsListDetailActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}
					// Runs whatever the outcome: leaves select mode, vibrates, reloads the list
					// and closes the dialog.
					OnClickSelectDone(null);
					AppHelper.vibrate(100, DocsListDetailActivity.this);
					new LoadDocsTask().execute(currentPath);
					renameDialog.dismiss();
				}
			});
			final Button button2 = (Button)renameDialog.findViewById(R.id.button2);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
			AppHelper.applyFont(editText1, DocsListDetailActivity.this);
			AppHelper.applyFont(((Button)renameDialog.findViewById(R.id.button1)), DocsListDetailActivity.this);
			AppHelper.applyFont(((Button)renameDialog.findViewById(R.id.button2)), DocsListDetailActivity.this);
			AppHelper.applyFont(((TextView)renameDialog.findViewById(R.id.textView1)), DocsListDetailActivity.this);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			renameDialog.show();
		}catch(Exception e){}
	}
    
    /**
     * Picks an icon from the name's suffix in a fixed order of checks; case-sensitive, so e.g.
     * "scan.PDF" and "page.htm" fall through to the default icon.
     */
    private Drawable getFileIcon(String docPath){
    	
    	Drawable drawable = null;
    	try{
    		// Each branch compares the end of the name, so "a.docx" matches the word check and
    		// "a.xlsx" the spreadsheet check.
    		if(docPath.endsWith(".txt")){
    			drawable = txtIcon;
    		}else if(docPath.endsWith(".jpg") || docPath.endsWith(".png")){
    			drawable = imageIcon;
    		}else if(docPath.endsWith(".mp3") || docPath.endsWith(".wav")){
    			drawable = audioIcon;
    		}else if(docPath.endsWith(".avi") || docPath.endsWith(".mp4") || docPath.endsWith(".3gp")){
    			drawable = videoIcon;
    		}else if(docPath.endsWith(".apk")){
    			drawable = appIcon;
    		}else if(docPath.endsWith(".xlsx") || docPath.endsWith(".xls")){
    			drawable = excelIcon;
    		}else if(docPath.endsWith(".doc") || docPath.endsWith(".docx")){
    			drawable = wordIcon;
    		}else if(docPath.endsWith(".epub")){
    			drawable = epubIcon;
    		}else if(docPath.endsWith(".xml")){
    			drawable = xmlIcon;
    		}else if(docPath.endsWith(".html")){
    			drawable = htmlIcon;
    		}else if(docPath.endsWith(".gz") || docPath.endsWith(".tar")
    				|| docPath.endsWith(".rar") || docPath.endsWith(".bz2")
    				|| docPath.endsWith(".7z") || docPath.endsWith(".tgz")){
    			drawable = compressedIcon;
    		}else if(docPath.endsWith(".zip")){
    			drawable = zipIcon;
    		}else if(docPath.endsWith(".pdf")){
    			drawable = pdfIcon;
    		}else{
    			// Any suffix not listed gets the generic file icon.
    			drawable = defaultFileIcon;
    		}
    	}catch (Exception e) {
		}
    	return drawable;
    }
	
	/**
	 * Back closes the topmost state first: select mode, then the clipboard overlay, then the
	 * delete overlay, and only then the screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {	
		if(selectMode){
			OnClickSelectDone(null);
		}else if(clipboardMenuView != null){
			OnClickHideClipboardMenu(null);
		}else if(deleteMenuView != null){
			OnClickHideDeleteMenu(null);
		}else{
			finish();
			this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
		}
    }
	
	/**
	 * Reports the screen start to analytics only while the user's analytics preference is on.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    if(AppHelper.getBooleanPreference(this, "analytics", true)){
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	}

	/**
	 * Reports the screen stop under the same preference check as onStart, so starts and stops are
	 * paired.
	 */
	@Override
	public void onStop() {
	    super.onStop();	    
	    if(AppHelper.getBooleanPreference(this, "analytics", true)){
	    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	}
}
