/*
 * Shows the results of a file search over local storage or one of four cloud services, chosen by
 * SearchActivity.searchSourceType (0 local, 1 Google Drive, 2 OneDrive, 3 Dropbox, 4 Box), and
 * lets the user open, copy, rename, delete or inspect them. onCreate starts SearchTask, or first
 * signs in to OneDrive for source 2; the task fills the shared items list through addItem, which
 * posts each row to the UI thread, then sorts the rows by name and shows them through
 * ResultAdapter as a list or a grid. Tapping a row opens a local file directly, or runs a
 * per-source download task that empties the app folder, saves the file there and hands its local
 * path to openFile. A long press enters select mode, which fills selectedItems and drives the
 * context menu. Copy actions store the selection as encoded strings under "files_to_copy" and open
 * PickFolder; delete, rename and details run background tasks that patch items and refresh the
 * adapter when done.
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
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMode;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.api.services.drive.Drive;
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
import com.microsoft.live.LiveStatus;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.R;
import app.file.manager.ShellUtils;

import java.io.File;
import java.io.FileOutputStream;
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

/**
 * Lint's NewApi check is switched off for the whole class, so calls such as
 * android.icu.text.SimpleDateFormat and View.setBackground compile without a minimum-API warning;
 * the setBackground call is guarded at run time by a Build.VERSION check, while the others are
 * not.
 */
@SuppressLint("NewApi")
public class SearchResultActivity extends Activity{
	
	/**
	 * Default comma-separated extension lists for the four type filters. SearchTask reads user
	 * overrides from preferences with these as fallbacks, but the pure-Java local search passes
	 * these constants straight to AppHelper.getMediaExtensions, ignoring the preferences.
	 */
	private static final String IMAGES_FILE_TYPES = "bmp,gif,jpg,png,psd,pspimage,thm,tif,yuv";
	private static final String VIDEO_FILE_TYPES = "3g2,3gp,asf,asx,avi,flv,mov,mp4,mpg,rm,swf,vob,wmv";
	private static final String MUSIC_FILE_TYPES = "aif,iff,m3u,m4a,mid,mp3,mp4,mpa,ra,wav,wma";
	private static final String DOC_FILE_TYPES = "txt,xml,doc,docx,pps,ppt,pptx,xls,xlsx,html,htm,pdf,chm,epub,mobi,csv,vcf,rtf";
	
	/**
	 * Adapter currently bound to the list or grid; setupListView and setupGridView replace it each
	 * time, and the selection handlers call notifyDataSetChanged on it to repaint rows.
	 */
	private ResultAdapter adapter;
	/**
	 * Result rows, and the backing list of every ResultAdapter built here; addItem posts each
	 * insertion to the UI thread, so the list is only changed on the main thread.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Holds the same FileItem objects as items, and FileItem does not override equals, so contains
	 * and remove match by identity; a copy of an item would never count as selected.
	 */
	public ArrayList<FileItem> selectedItems;
	private ListView listView;
	private GridView gridView;
	/**
	 * Set when the screen is left; FolderPathTask checks it on each step of its parent-folder
	 * walks so they stop once the activity goes away.
	 */
	private boolean cancelled;
	private Animation fadeInAnimation;
	/**
	 * Trimmed text from the rename dialog; the rename tasks read it both in the background call
	 * and when patching the row afterwards, so it must not change while a rename runs.
	 */
	private String newName; 
	/**
	 * One search result. What path holds depends on the source: an absolute file path for local,
	 * the file id for Google Drive, OneDrive and Box, and the display path for Dropbox. length is
	 * the byte count used for totals (Box rows store 0), while size and date are preformatted
	 * display strings.
	 */
	public class FileItem {
	    protected Drawable icon;
	    protected String name;
	    protected String date;
	    protected String size;
	    protected long length;
	    public String path;
	    
	}
	/**
	 * View references cached as a row's tag so getView can skip findViewById on recycled rows. The
	 * icon view's own tag holds the FileItem shown in that row, which is how click handlers find
	 * the item; the description fields exist only in the list layout.
	 */
	class RowHolder {
        ImageView icon;
        TextView name;
        TextView description;
        TextView description2;
        String path;
    }
	/**
	 * True while the select bar is shown; taps then toggle selection instead of opening files, and
	 * onBackPressed ends select mode before anything else.
	 */
	private boolean selectMode;
	private boolean selectAll;
	private RelativeLayout selectBar;
	/**
	 * Overlays added to the window's content frame; each stays null while not shown, and the hide
	 * methods detach the view and null the field so the next show inflates a fresh one.
	 */
	private RelativeLayout contextMenu;
	private RelativeLayout deleteMenu;
	private TextView selectCountText;

	/**
	 * Download progress dialog and bar shared by the OneDrive and Box/Dropbox downloads;
	 * progressCounter is the call counter used to update the bar only every so many progress
	 * callbacks.
	 */
	private Dialog progressDialog;
	private int progressCounter;
	private ProgressBar progressBar;
	/**
	 * Service clients, built lazily by SearchTask on first use and then reused by the delete,
	 * rename, download and path tasks, which assume the search already created them.
	 */
	private DriveHelper driveHelper;
	private Drive driveService;
	private LiveConnectClient skyDriveClient;
	private DbxClientV2 dropboxClient;
	/**
	 * Human-readable folder of the first selected cloud item, rebuilt by FolderPathTask (starting
	 * from "") and read by showDetails for Google Drive, OneDrive and Box.
	 */
	private String folderPath;
    private BoxAPIConnection boxSession;
    /**
     * Kept so goBack and onBackPressed can cancel a search that is still running.
     */
    private AsyncTask<String, Void, Void> searchTask;
    private RelativeLayout clipboardMenu;
	private String dateFormat;
	private boolean restoreListState;
	private Parcelable listState;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, and items and selectedItems must
		// exist before SearchTask or any click handler touches them.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_2);
		AppHelper.applyFont((TextView)findViewById(R.id.titletext), this);
		items = new ArrayList<FileItem>();
		selectedItems = new ArrayList<FileItem>();
		 
		// Pattern passed to android.text.format.DateFormat.format for every date column, so a
		// change to the list_date_preference setting applies on the next search.
		dateFormat = AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd hh:mm");
		
		// Icons are loaded once here and shared by reference: iconFor only picks among these
		// fields, so every row with the same type shows the same Drawable instance.
		defaultIcon = this.getResources().getDrawable(R.drawable.default_app_icon);
		videoIcon = this.getResources().getDrawable(R.drawable.file_video);
		audioIcon = this.getResources().getDrawable(R.drawable.file_audio);
		imageIcon = this.getResources().getDrawable(R.drawable.file_image);
		textIcon = this.getResources().getDrawable(R.drawable.file_txt);
		excelIcon = this.getResources().getDrawable(R.drawable.file_excel);
		wordIcon = this.getResources().getDrawable(R.drawable.file_msword);
		epubIcon = this.getResources().getDrawable(R.drawable.file_epub);
		xmlIcon = this.getResources().getDrawable(R.drawable.file_xml);
		htmlIcon = this.getResources().getDrawable(R.drawable.file_html);
		archiveIcon = this.getResources().getDrawable(R.drawable.file_compressed);
		zipIcon = this.getResources().getDrawable(R.drawable.file_zip);
		pdfIcon = this.getResources().getDrawable(R.drawable.file_pdf);
		fileIcon = this.getResources().getDrawable(R.drawable.file);
		currentIcon = fileIcon;
		
		
		
		// sort_type_search stores the layout (0 list, 1 grid); exactly one of the two header
		// buttons is shown for each value, the same pairs OnClickSortList and OnClickSortGrid set,
		// and the try block lets a missing view be skipped silently.
		try{
			int sortType = AppHelper.getIntPreference(this,"sort_type_search",0);
			if (sortType == 0){
				((ImageButton)this.findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
				((ImageButton)this.findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			}
			else {
				((ImageButton)this.findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
				((ImageButton)this.findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			}
			
			// The header indicator shows which cloud service was searched; local search (source 0)
			// keeps the layout's default image.
			if (SearchActivity.searchSourceType == 1){
				((ImageView)this.findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.google_drive_ind);
			}
			if (SearchActivity.searchSourceType == 2){
				((ImageView)this.findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.onedrive_ind);
			}
			if (SearchActivity.searchSourceType == 3){
				((ImageView)this.findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.dropbox_ind);
			}
			if (SearchActivity.searchSourceType == 4){
				((ImageView)this.findViewById(R.id.titleicon_ind)).setBackgroundResource(R.drawable.box_ind);
			}
		} catch (Exception e){}
		
		// OneDrive needs an authenticated LiveConnectClient before it can be queried, so its
		// search is started from connectSkyDrive's success callback; the other sources build their
		// clients inside SearchTask and start at once.
		if (SearchActivity.searchSourceType==2){
			connectSkyDrive();
		}
		else{
			searchTask = new SearchTask().execute(new String[0]);
		}
	}
	 				
	
	/**
	 * Header back button, doing the same as the last branch of onBackPressed: cancel a running
	 * search, set cancelled so path walks stop, then finish with the slide-out transition.
	 */
	public void goBack (View v){
		try{
			if (searchTask !=null && searchTask.getStatus() == AsyncTask.Status.RUNNING){
				searchTask.cancel(true);
			}
		} catch(Exception e){}
        cancelled = true;
    	finish(); 
	    this.overridePendingTransition( R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	private Drawable fileIcon;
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
	private Drawable currentIcon;
	private Drawable defaultIcon;
	/**
	 * Maps a file name to a type icon by suffix, testing in order and taking the first match. The
	 * test is case sensitive, so "photo.jpg" gets the image icon but "PHOTO.JPG" and "page.htm"
	 * fall through to the generic file icon; "backup.tar.gz" gets the archive icon because only
	 * the last suffix is checked. A null name throws inside the try and the method returns null.
	 */
	private Drawable iconFor(String name) {
	    Drawable drawable = null;
	    try{

	    if (name.endsWith(".txt")) {
	        drawable = textIcon;
	    }
	    else if (name.endsWith(".jpg") || name.endsWith(".png")) {
	        drawable = imageIcon;
	    }
	    else if (name.endsWith(".mp3") || name.endsWith(".wav")) {
	        drawable = audioIcon;
	    }
	    else if (name.endsWith(".avi") || name.endsWith(".mp4") || name.endsWith(".3gp")) {
	        drawable = videoIcon;
	    }
		else if (name.endsWith(".apk")) {
			drawable = defaultIcon;
		}
		else if (name.endsWith(".xlsx") || name.endsWith(".xls")) {
			drawable = excelIcon;
		}
		else if (name.endsWith(".doc") || name.endsWith(".docx")) {
			drawable = wordIcon;
		}
		else if (name.endsWith(".epub")) {
			drawable = epubIcon;
		}
		else if (name.endsWith(".xml")) {
			drawable = xmlIcon;
		}
		else if (name.endsWith(".html")) {
			drawable = htmlIcon;
		}
		else if (name.endsWith(".gz") || name.endsWith(".tar") || name.endsWith(".rar") || name.endsWith(".bz2") ||
				name.endsWith(".7z") || name.endsWith(".tgz")) {
			drawable = archiveIcon;
		}
		else if (name.endsWith(".zip")) {
			drawable = zipIcon;
		}
		else if (name.endsWith(".pdf")) {
			drawable = pdfIcon;
		}
	    else {
	        drawable = fileIcon;
	    }}catch(Exception e){}
	    return drawable;
	}
	/**
	 * Shows the results as a list: builds a new adapter over items with the list row layout, wires
	 * click and long-click handlers, hides the grid and fades the list in. The three colours must
	 * match those ResultAdapter uses so that rows recoloured here look the same as rows the
	 * adapter paints.
	 */
	private void setupListView(){
		try{
			final int colorSelected = this.getResources().getColor(R.color.color_2);
			final int colorName = this.getResources().getColor(R.color.color_13);
			final int colorDescription = this.getResources().getColor(R.color.f_color_14);
			
			adapter = new ResultAdapter(this, R.layout.folder_file_row_list, items);
	        if (listView != null && adapter != null){
	        	// A zero (transparent) cache colour hint keeps the list from drawing a solid
	        	// colour behind rows while it scrolls over the custom background.
	        	listView.setCacheColorHint(0);
	        	listView.setAdapter(adapter);
	        	if (listState != null && restoreListState){
	        		listView.onRestoreInstanceState(listState);
	        	}
	        	// In select mode a tap toggles the item's membership in selectedItems and
	        	// recolours that row directly, without notifying the adapter; otherwise it opens
	        	// the item.
	        	listView.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(
                    		AdapterView<?> parent,
                    		final View view,
                    		final int position, 
                    		long id) {
                    	SearchResultActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
		                    	RowHolder holder = (RowHolder) view.getTag();
		                    	
						    	if (selectMode){
			                    	FileItem item = (FileItem)holder.icon.getTag();
			                    	if ( selectedItems.contains(item) ){
			                    		holder.name.setTextColor(colorName);
			                    		holder.description.setTextColor(colorDescription);
			                    		holder.description2.setTextColor(colorDescription);
			                    		selectedItems.remove(item);
			                    	}
			                    	else{
			                    		holder.name.setTextColor(colorSelected);
			                    		holder.description.setTextColor(colorSelected);
			                    		holder.description2.setTextColor(colorSelected);
			                    		selectedItems.add(item);
			                    	}
			                    	selectCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
						    	}
						    	else{
									// Only local results can be opened in place; each cloud source
									// first downloads the item into the app folder with its own
									// task or listener, and openFile then runs on the downloaded
									// copy.
									if (SearchActivity.searchSourceType == 0){
										openFile(holder.path);
									}
									if (SearchActivity.searchSourceType == 1){
										new DriveDownloadTask().execute( (FileItem)holder.icon.getTag() );
									}
									if (SearchActivity.searchSourceType == 2){
										downloadSkyDrive( (FileItem)holder.icon.getTag() );
									}
									if (SearchActivity.searchSourceType == 3){
										new DropboxDownloadTask().execute( (FileItem)holder.icon.getTag() );
									}
									if (SearchActivity.searchSourceType == 4){
										new BoxDownloadTask().execute( (FileItem)holder.icon.getTag() );
									}
			                    }
                            }
                    	});
                    }
                });
	        	// Entering select mode through showSelectMenu clears selectedItems, so a long
	        	// press outside select mode always starts a selection of exactly the pressed item.
	        	// Returning true consumes the press, so no tap follows it.
	        	listView.setOnItemLongClickListener(new OnItemLongClickListener() {
                    public boolean onItemLongClick(
                    		AdapterView<?> parent, 
                    		View view, 
                    		int position, 
                    		long id) {
                    	if (!selectMode){ 
                    		showSelectMenu(null);
                    	}

                    	RowHolder holder = (RowHolder) view.getTag();  
                    	if (holder != null){  		
	                    	FileItem item = (FileItem)holder.icon.getTag();
	                    	
	                    	if (!selectedItems.contains(item)){
			                    selectedItems.add(item);
	                        	holder.name.setTextColor(colorSelected);
	                    		holder.description.setTextColor(colorSelected);
	                    		holder.description2.setTextColor(colorSelected);
				                selectCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
	                    	}
                    	}
                        return true;
                    }
                });
	        	
	        	// The list and the grid share one screen area; whichever is not in use is hidden,
	        	// and the loading bar shown by SearchTask.onPreExecute is removed once rows are
	        	// bound.
	        	gridView.setVisibility(View.INVISIBLE);
		    	listView.setVisibility(View.VISIBLE);
		    	listView.startAnimation(fadeInAnimation);
		    	loadingBar = (ProgressBar)this.findViewById(R.id.barloading);
		    	if (loadingBar!= null){
			    	loadingBar.setVisibility(View.GONE);
		    	}
	        }

		}catch(Exception e){}
	}
	/**
	 * Grid version of setupListView. Grid rows show only an icon and name, so selection toggling
	 * recolours just the name, and the tap dispatch has branches for sources 0, 1, 2 and 4.
	 */
	private void setupGridView(){
		try{
			final int colorSelected = this.getResources().getColor(R.color.color_2);
			final int colorName = this.getResources().getColor(R.color.color_13);

			adapter = new ResultAdapter(this, R.layout.folder_file_row_grid, items);
			listView.setVisibility(View.INVISIBLE);
            gridView.setAdapter(adapter);
            gridView.setSelector(R.drawable.background_v12);
            gridView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(
                		AdapterView<?> parent,
                		View view,
                		int position, 
                		long id) {
                	
                	RowHolder holder = (RowHolder) view.getTag();
                	
			    	if (selectMode){
                    	FileItem item = (FileItem)holder.icon.getTag();
                    	if ( selectedItems.contains(item) ){
                    		holder.name.setTextColor(colorName);
                    		selectedItems.remove(item);
                    	}
                    	else{
                    		holder.name.setTextColor(colorSelected);
                    		selectedItems.add(item);
                    	}
                    	selectCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
			    	}
			    	else{
						if (SearchActivity.searchSourceType == 0){
							openFile(holder.path);
						}
						if (SearchActivity.searchSourceType == 1){
							new DriveDownloadTask().execute( (FileItem)holder.icon.getTag() );
						}
						if (SearchActivity.searchSourceType == 2){
							downloadSkyDrive( (FileItem)holder.icon.getTag() );
						}
						if (SearchActivity.searchSourceType == 4){
							new BoxDownloadTask().execute( (FileItem)holder.icon.getTag() );
						}
                    }
                	
                }
            });
            // Only enters select mode; unlike the list's handler it adds no item to the selection
            // and returns false, leaving the event unconsumed.
            gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
                public boolean onItemLongClick(
                		AdapterView<?> parent, 
                		View view, 
                		int position, 
                		long id) {

	            	if (!selectMode){ 
	            		showSelectMenu(null);
	            	}
                    return false;
                }
            });
            loadingBar = (ProgressBar)this.findViewById(R.id.barloading);
	    	if (loadingBar!= null){
		    	loadingBar.setVisibility(View.GONE);
	    	}
	    	gridView.setVisibility(View.VISIBLE);
	    	gridView.startAnimation(fadeInAnimation);
		}catch(Exception e){}
	}
	/**
	 * Opens a local file by suffix: .apk installs, .txt/.xml and .html/.htm open as text and web
	 * pages, .png/.jpg go to ImageDetailActivity, and the audio, video and .zip types go to their
	 * helpers. Any other suffix shows a dialog that lets the user choose text, image, audio, video
	 * or a general open. Matching is case sensitive, so "clip.MP4" reaches the dialog. A null path
	 * does nothing.
	 */
	private void openFile(final String path){
		try{
			if ( path!=null ){
				if (path.endsWith(".apk")) {
					AppHelper.installApk(SearchResultActivity.this, path);
	       		}
	       		else if (path.endsWith(".txt") || path.endsWith(".xml")) {
	       			AppHelper.openTextFile(SearchResultActivity.this, path);
	       		}
				else if (path.endsWith(".html") || path.endsWith(".htm")) {
					AppHelper.openHtmlFile(SearchResultActivity.this, path);
				}
	       		else if (path.endsWith(".png") || path.endsWith(".jpg")) {
	       			// ImageDetailActivity takes its input from the static AppState fields rather
	       			// than intent extras, so they must be set before startActivity; storageType
	       			// records the search source even when path is a downloaded local copy.
	       			AppState.storageType = SearchActivity.searchSourceType;
	       			AppState.currentPath = path;
	       			// Image browser
	            	Intent pictureIntent = new Intent(SearchResultActivity.this, ImageDetailActivity.class);
	            	// For Google Drive, OneDrive and Dropbox the viewer is told to hide its menu;
	            	// Box (4) and local files keep it.
	            	if (AppState.storageType== 1 || AppState.storageType==2 || AppState.storageType ==3){
	                	pictureIntent.putExtra("hideMenu", true);
	            	}
	            	SearchResultActivity.this.startActivity(pictureIntent);
	        	    SearchResultActivity.this.overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500);
	       		}
	       		else if (path.endsWith(".mp3") || path.endsWith(".wav")) {
	       			AppHelper.openAudioFile(SearchResultActivity.this, path);
	       		}
	       		else if (path.endsWith(".avi") || path.endsWith(".mp4")|| path.endsWith(".3gp")) {
	       			AppHelper.openVideoFile(SearchResultActivity.this, path);
	       		}
	       		else if (path.endsWith(".zip")) {
	       			AppHelper.openZipFile(SearchResultActivity.this, path);
	       		}
	       		else{
	           		// Fallback chooser for unknown types; each option opens the same path with a
	           		// different helper and then dismisses the dialog.
	           		final Dialog dialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.custom_dialog_9,true);
	           		try{
	               		((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.text),SearchResultActivity.this);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.image), SearchResultActivity.this);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.audio), SearchResultActivity.this);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.video), SearchResultActivity.this);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.general), SearchResultActivity.this);
		           		AppHelper.applyFont((TextView)dialog.findViewById(R.id.app_name), SearchResultActivity.this);
		           		((TextView)dialog.findViewById(R.id.text)).setOnClickListener(new OnClickListener() {
			           		public void onClick(View v) {
			           			AppHelper.openTextFile(SearchResultActivity.this,path);
			           			dialog.dismiss();
			           		}
			           	});
		           		((TextView)dialog.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {
			           		public void onClick(View v) {
				           		AppHelper.openImageFile(SearchResultActivity.this,path);
			           			dialog.dismiss();
			           		}
			           	});
		           		((TextView)dialog.findViewById(R.id.audio)).setOnClickListener(new OnClickListener() {
			           		public void onClick(View v) {
				           		AppHelper.openAudioFile(SearchResultActivity.this,path);
			           			dialog.dismiss();
			           		}
			           	});
		           		((TextView)dialog.findViewById(R.id.video)).setOnClickListener(new OnClickListener() {
		           			public void onClick(View v) {
			           			AppHelper.openVideoFile(SearchResultActivity.this,path);
		           				dialog.dismiss();
		           			}
		           		});
		           		((TextView)dialog.findViewById(R.id.general)).setOnClickListener(new OnClickListener() {
		           			public void onClick(View v) {
		           				AppHelper.openAnyFile(SearchResultActivity.this,path);
		           				dialog.dismiss();
		           			}
		           		});
		           		
		           		dialog.show();
		           	}
					catch (Exception e){
						FirebaseCrash.report(e);
					}
	       		}
			}
    	}
		catch (Exception e){
			FirebaseCrash.report(e);
		}
	}
	/**
	 * Called from SearchTask's background thread. The row is built and appended on the UI thread
	 * because items backs the adapter. These posts are queued before AsyncTask's completion
	 * message, so every row is in items by the time onPostExecute sorts and binds them.
	 */
	private void addItem(final Drawable icon, final String name, final long length, final String size, final String date, final String path){
		SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
			FileItem item = new FileItem();
			item.icon = icon;
			item.name = name;
			item.size = size;
			item.length = length;
			item.date = date;
			item.path = path;
			items.add(item);
		}});
	}
	/**
	 * Same as addItem but appends to the given list and leaves length at 0; DeleteMenuLoaderTask
	 * uses it to fill its own confirmation list without touching the main results.
	 */
	private void addItemTo(final Drawable icon, final String name, final String size, final String date, final String path, 
			final ArrayList<FileItem> toList){
		SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
			FileItem item = new FileItem();
			item.icon = icon;
			item.name = name;
			item.size = size;
			item.date = date;
			item.path = path;
			toList.add(item);
		}});
	}
	/**
	 * Handles taps on the context-menu overlay; after any choice the overlay is closed at the end.
	 */
	public void OnClickPrefs(View v){
		try{
            switch (v.getId()) {
            // First copy entry: local results open the cloud chooser, while every cloud source
            // copies to the SD card (copy_to 0). The selection is stored as strings under
            // "files_to_copy" and PickFolder reads it back with the copy_from and copy_to codes.
            case R.id.menu_copy_to_1:
    			try{
    				if (SearchActivity.searchSourceType == 0){
    					// local => cloud
    					AppHelper.showCopyToDialog(this, null, null, this, null);
    				}
    				if (SearchActivity.searchSourceType == 1){
    					// google drive To SD card
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 0);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
    				if (SearchActivity.searchSourceType == 2){
    					// onedrive To SD card
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 0);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
    				
    				if (SearchActivity.searchSourceType == 3){
    					// dropbox To SD card
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name+"||"+item.length);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 0);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
    				if (SearchActivity.searchSourceType == 4){
    					// box To SD card
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 0);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
    			}catch(Exception e){}
                break;
            // Second entry targets differ by source, matching the labels set in OnClickShowMenu:
            // Google Drive copies to OneDrive (2), while OneDrive, Dropbox and Box copy to Google
            // Drive (1).
            case R.id.menu_copy_to_2:
            	try{
	            	if (SearchActivity.searchSourceType == 1){
	    				// google drive To onedrive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 2);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 2){
	    				// onedrive To google drive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 1);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 3){
	    				// dropbox To google drive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name+"||"+item.length);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 1);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 4){
	    				// box To google drive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 1);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
            	}catch(Exception e){}
                break;
            // Third entry: Google Drive and OneDrive copy to Dropbox (3); Dropbox and Box copy to
            // OneDrive (2).
            case R.id.menu_copy_to_3:
            	try{
	            	if (SearchActivity.searchSourceType == 1){
	    				// google drive To dropbox
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 3);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 2){
	    				// onedrive To dropbox
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 3);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 3){
	    				// dropbox To onedrive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name+"||"+item.length);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 2);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 4){
	    				// box To onedrive
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 2);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
            	}catch(Exception e){}
            	break;
            // Fourth entry: Google Drive, OneDrive and Dropbox copy to Box (4); Box copies to
            // Dropbox (3).
            case R.id.menu_copy_to_4:
            	try{
	            	if (SearchActivity.searchSourceType == 1){
	    				// google drive To box
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 4);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 2){
	    				// onedrive To box
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 4);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 3){
	    				// dropbox To box
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name+"||"+item.length);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 4);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
	            	if (SearchActivity.searchSourceType == 4){
	    				// box To dropbox
	    				ArrayList<String> files_to_copy = new ArrayList<String>();
	    				for (FileItem item : selectedItems){
	    					files_to_copy.add(item.path + "||"+"file"+"||"+item.name);
	    				}
	    				AppHelper.saveStringList(files_to_copy, this, "files_to_copy");
	    				Intent i = new Intent( SearchResultActivity.this, PickFolder.class );
		        		i.putExtra("copy_from", SearchActivity.searchSourceType);
		        		i.putExtra("copy_to", 3);
		        		startActivity(i);
		        		OnClickSelectDone(null);
    				}
            	}catch(Exception e){}
                break;
            // Nothing is deleted here; the task only shows a confirmation overlay listing the
            // selection, and its button calls OnClickDelete.
            case R.id.menu_delete:
            	// Start a task to load and show Menu
            	new DeleteMenuLoaderTask().execute(new String[0]);
                break;
            case R.id.menu_rename:
            	// Rename and share act on the first selected item only; OnClickShowMenu hides both
            	// entries when more than one item is selected.
            	showRenameDialog(selectedItems.get(0));
                break;
            case R.id.menu_share:
            	AppHelper.shareFile(SearchResultActivity.this, selectedItems.get(0).path);
                break;
            case R.id.menu_details:
            	// Local and Dropbox rows already hold a readable path, so details show at once;
            	// the id-based sources need FolderPathTask to build folderPath first, and it calls
            	// showDetails when done.
            	if (SearchActivity.searchSourceType == 0 || SearchActivity.searchSourceType == 3){
            		showDetails();
            	}
            	if (SearchActivity.searchSourceType == 1 || SearchActivity.searchSourceType == 2
            			|| SearchActivity.searchSourceType == 4){
            		// Resolve the folder path first, then show details
            		new FolderPathTask().execute();
            	}
            	break;
        }
		OnClickHideMenu(null);
		}catch(Exception e){}
	}
	/**
	 * Switches to the list layout. The preference must be written before setupListView because the
	 * new ResultAdapter reads sort_type_search when it is constructed to choose its row layout.
	 */
	public void OnClickSortList(View v){
		try{
			AppHelper.setIntPreference(this, "sort_type_search", 0);
			((ImageButton)this.findViewById(R.id.imageButton1)).setVisibility(View.INVISIBLE);
			((ImageButton)this.findViewById(R.id.imageButton2)).setVisibility(View.VISIBLE);
			setupListView();
		}catch(Exception e){}
	}
	/**
	 * Switches to the grid layout; as with the list, the preference is saved first so the adapter
	 * built in setupGridView inflates grid rows.
	 */
	public void OnClickSortGrid(View v){
		try{
			AppHelper.setIntPreference(this, "sort_type_search", 1);
			((ImageButton)this.findViewById(R.id.imageButton1)).setVisibility(View.VISIBLE);
			((ImageButton)this.findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);
			setupGridView();
		}catch(Exception e){}
	}
	/**
	 * Toggles between all and none: the selection is always cleared, then refilled with every
	 * result when selectAll turns on, and notifyDataSetChanged lets getView recolour rows from
	 * selectedItems.
	 */
	public void OnClickSelectAll(View v){
		try{
			selectAll = !selectAll;
			selectedItems.clear();
			if (selectAll){
				for (FileItem item : items){
					selectedItems.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			selectCountText.setText(selectedItems.size()+" "+getString(R.string.selected));
		}catch(Exception e){}
	}

	/**
	 * Shows the action menu only when at least one item is selected. It inflates a full-screen
	 * overlay, then hides and relabels entries for the current source and the selection size.
	 */
	public void OnClickShowMenu(View v){
		try{
			if (selectedItems==null || selectedItems.size() <1) return;
			// Align menu top
			FrameLayout window = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.MATCH_PARENT);

	        contextMenu = (RelativeLayout) View.inflate(this, R.layout.menu_8, null);
	        
			final TextView copyToBtn1 = ((TextView)contextMenu.findViewById(R.id.menu_copy_to_1));
			final TextView copyToBtn2 = ((TextView)contextMenu.findViewById(R.id.menu_copy_to_2));
			final TextView copyToBtn3 = ((TextView)contextMenu.findViewById(R.id.menu_copy_to_3));
			final TextView copyToBtn4 = ((TextView)contextMenu.findViewById(R.id.menu_copy_to_4));
			AppHelper.applyFont(copyToBtn1, this);
			AppHelper.applyFont(copyToBtn2, this);
			AppHelper.applyFont(copyToBtn3, this);
			AppHelper.applyFont(copyToBtn4, this);
			AppHelper.applyFont((TextView)contextMenu.findViewById(R.id.menu_delete), this);
			AppHelper.applyFont((TextView)contextMenu.findViewById(R.id.menu_rename), this);
			AppHelper.applyFont((TextView)contextMenu.findViewById(R.id.menu_share), this);
			AppHelper.applyFont((TextView)contextMenu.findViewById(R.id.menu_details), this);
			
			// Share and rename work on a single item, so they are hidden for multi-selection.
			if (selectedItems!=null && selectedItems.size() >1){
				// share and rename not applicable if more than 1 item selected
				contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
			}
			// Local results have a single copy target, the cloud chooser, so the other three copy
			// entries and their separators are removed.
			if (SearchActivity.searchSourceType == 0){
				// local -> cloud
				copyToBtn1.setText(getString(R.string.copy_to) + " "+getString(R.string.cloud));
				contextMenu.findViewById(R.id.line_menu_copy_to_2).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_copy_to_2)).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.line_menu_copy_to_3).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_copy_to_3)).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.line_menu_copy_to_4).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_copy_to_4)).setVisibility(View.GONE);
			}
			if (SearchActivity.searchSourceType == 1){
				// google drive To --
				copyToBtn1.setText(getString(R.string.copy_to) + " "+getString(R.string.sd_card));
				copyToBtn2.setText(getString(R.string.copy_to) + " "+getString(R.string.onedrive));
				copyToBtn3.setText(getString(R.string.copy_to) + " "+getString(R.string.dropbox));
				copyToBtn4.setText(getString(R.string.copy_to) + " "+getString(R.string.box));
				// hide share
				contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);

			}
			// OneDrive also hides rename, which matches showRenameDialog having no OneDrive
			// branch.
			if (SearchActivity.searchSourceType  == 2){
				// onedrive To --
				copyToBtn1.setText(getString(R.string.copy_to) + " "+getString(R.string.sd_card));
				copyToBtn2.setText(getString(R.string.copy_to) + " "+getString(R.string.google_drive));
				copyToBtn3.setText(getString(R.string.copy_to) + " "+getString(R.string.dropbox));
				copyToBtn4.setText(getString(R.string.copy_to) + " "+getString(R.string.box));
				// hide rename and share
				contextMenu.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);
			}
			
			if (SearchActivity.searchSourceType == 3){
				// dropbox To --
				copyToBtn1.setText(getString(R.string.copy_to) + " "+getString(R.string.sd_card));
				copyToBtn2.setText(getString(R.string.copy_to) + " "+getString(R.string.google_drive));
				copyToBtn3.setText(getString(R.string.copy_to) + " "+getString(R.string.onedrive));
				copyToBtn4.setText(getString(R.string.copy_to) + " "+getString(R.string.box));
				// hide share
				contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);

			}
			if (SearchActivity.searchSourceType == 4){
				// Box To --
				copyToBtn1.setText(getString(R.string.copy_to) + " "+getString(R.string.sd_card));
				copyToBtn2.setText(getString(R.string.copy_to) + " "+getString(R.string.google_drive));
				copyToBtn3.setText(getString(R.string.copy_to) + " "+getString(R.string.onedrive));
				copyToBtn4.setText(getString(R.string.copy_to) + " "+getString(R.string.dropbox));
				// hide share
				contextMenu.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
				((TextView)contextMenu.findViewById(R.id.menu_share)).setVisibility(View.GONE);

			}

			// Top padding equal to the select bar's height places the menu content under the bar
			// instead of over it.
			int titleBarHeight = selectBar.getHeight();
			contextMenu.setPadding(0, titleBarHeight, 0, 0);
	        window.addView(contextMenu, params);

	        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			contextMenu.startAnimation(slideDownAnimation);
		}catch(Exception e){}
	}
	/**
	 * Detaches the menu overlay and nulls the field; safe to call when no menu is shown, which
	 * OnClickPrefs and OnClickSelectDone rely on.
	 */
	public void OnClickHideMenu(View v){
		try{
			if (contextMenu!=null){
				contextMenu.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				contextMenu.startAnimation(anim);
				((ViewManager)contextMenu.getParent()).removeView(contextMenu);
				contextMenu=null;
			}
		}catch(Exception e){}
    }
	public void OnClickHideClipboardMenu(View v){
		try{
			if (clipboardMenu!=null){
				clipboardMenu.setVisibility(View.INVISIBLE);
				clipboardMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)clipboardMenu.getParent()).removeView(clipboardMenu);
				clipboardMenu=null;
			}
		}catch(Exception e){}
    }
	/**
	 * Header button for select mode; it does nothing if the bar is already showing, and otherwise
	 * sets the counter to zero items.
	 */
	public void OnClickSelectMode(View v){
		try{
			if (selectBar==null){
				showSelectMenu(null);
	    		selectCountText.setText("0 "+ getString(R.string.selected));
			}
		}catch(Exception e){}
	}
	/**
	 * Adds the select bar at the top of the content frame and turns select mode on. selectedItems
	 * is cleared here, so a long press must add its item after calling this, and selectCountText
	 * points to this bar's title until the next call.
	 */
	public void showSelectMenu(View v){
		try{
			// Align menu top
			FrameLayout window = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.MATCH_PARENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
	        selectBar = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
	        window.addView(selectBar, params);
	        
	        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	        selectBar.startAnimation(slideDownAnimation);
	        
			selectMode = true;
			if (selectedItems!=null) selectedItems.clear();
			
			selectCountText = ((TextView) selectBar.findViewById(R.id.titletext));
			
	        AppHelper.applyFont( selectCountText, this);
		}catch(Exception e){}
	}
	/**
	 * Leaves select mode: removes the bar, resets the flags and clears the selection.
	 * notifyDataSetChanged is needed because the tap handlers recolour rows directly, so rows
	 * would stay highlighted without a rebind.
	 */
	public void OnClickSelectDone(View v){
		try{
			if (selectBar!=null){
				selectBar.setVisibility(View.INVISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				selectBar.startAnimation(anim);
				((ViewManager)selectBar.getParent()).removeView(selectBar);
			}
			
			selectBar=null;
			selectMode=false;
			selectAll = false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			
			OnClickHideMenu(null);
		}catch(Exception e){}
	}

	/**
	 * Starts the deletion of selectedItems and closes the confirmation overlay; the task reads the
	 * selection in the background, so it must not be cleared until the task finishes.
	 */
	public void OnClickDelete(View v){
		new DeleteTask().execute(new String[0]);
		OnClickHideDeleteMenu(null);
	}

	public void OnClickHideDeleteMenu(View v){
		try{
			if (deleteMenu!=null){
				deleteMenu.setVisibility(View.INVISIBLE);
				deleteMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1));
				((ViewManager)deleteMenu.getParent()).removeView(deleteMenu);
				deleteMenu=null;
			}
		}catch(Exception e){}
	}
	/**
	 * Android calls this only for configuration changes the activity declares it handles; the grid
	 * then uses 4 columns in landscape and 3 in portrait without rebuilding the screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			gridView = (GridView)findViewById(R.id.folder_file_lock_grid);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
				gridView.setNumColumns(4);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				gridView.setNumColumns(3);
			}
		}catch(Exception e){}
	}
	/**
	 * Runs the search for the current source in the background. Each source branch adds rows with
	 * addItem, and onPostExecute sorts and binds them.
	 */
	class SearchTask extends AsyncTask<String, Void, Void>{

		/**
		 * The layout choice is read once when the task is created, so a search started before the
		 * user switches layouts still binds the layout in effect at its start.
		 */
		int sortType = AppHelper.getIntPreference(SearchResultActivity.this,"sort_type_search",0);

		@Override
		protected Void doInBackground(String... params) {
			return searchFiles(params);
		}
		protected Void searchFiles(String... params) {
			try{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			// An empty filter means any type; positions 1 to 4 load the user's extension list for
			// images, video, music or documents, falling back to the defaults above.
			String filter = "";
			
			if (SearchActivity.fileTypePosition ==1) filter = AppHelper.getStringPreference(SearchResultActivity.this,"images_types",IMAGES_FILE_TYPES);
			if (SearchActivity.fileTypePosition ==2) filter = AppHelper.getStringPreference(SearchResultActivity.this,"video_types",VIDEO_FILE_TYPES);
			if (SearchActivity.fileTypePosition ==3) filter = AppHelper.getStringPreference(SearchResultActivity.this,"music_types",MUSIC_FILE_TYPES);
			if (SearchActivity.fileTypePosition ==4) filter = AppHelper.getStringPreference(SearchResultActivity.this,"docs_types",DOC_FILE_TYPES);
	
			// Local search prefers an external find binary whose path is cached in the "findpath"
			// preference; AppHelper.detectFindCommand may store it, so the preference is read
			// again after detection.
			if (SearchActivity.searchSourceType == 0){
				String findPath = AppHelper.getStringPreference(SearchResultActivity.this, "findpath", null);
				if (findPath==null && AppHelper.detectFindCommand(SearchResultActivity.this)){
					findPath = AppHelper.getStringPreference(SearchResultActivity.this, "findpath", null);
				}
				ArrayList<String> filePaths = new ArrayList<String>();
				try{
				// Normalises the shared search inputs: an empty query becomes "*", and a missing
				// or relative root becomes "/".
				if (SearchActivity.searchQuery == null) SearchActivity.searchQuery = "";
				if (SearchActivity.searchQuery.contentEquals("")) SearchActivity.searchQuery="*";
				if (SearchActivity.searchSource == null) SearchActivity.searchSource = "/";
				if (!SearchActivity.searchSource.startsWith("/")) SearchActivity.searchSource ="/";
				if (SearchActivity.fileTypePosition ==0) filter="*";

				String arguments = AppHelper.buildFindArgs(SearchActivity.searchQuery, filter, SearchActivity.includeSubfolders);
				
				if (findPath !=null){
					// With sh -c, the word after the script becomes $0 and the next one $1, so the
					// search root reaches find as the single quoted argument "$1" even if it
					// contains spaces; only the generated find arguments are spliced into the
					// script text.
					String[] cmd = new String[]{ "sh", "-c", findPath + " \"$1\" "+ arguments, "sh", SearchActivity.searchSource};
					
					filePaths.addAll(ShellUtils.runCommand(cmd));
				}
				else {
					// Pure-Java fallback: filterExt stays null for "any type", otherwise it holds
					// the default extension set for the chosen category.
					ArrayList<String> filterExt = null;
					if (SearchActivity.fileTypePosition ==1) filterExt = AppHelper.getMediaExtensions(
							IMAGES_FILE_TYPES,SearchResultActivity.this);
					if (SearchActivity.fileTypePosition ==2) filterExt = AppHelper.getMediaExtensions(
							VIDEO_FILE_TYPES,SearchResultActivity.this);
					if (SearchActivity.fileTypePosition ==3) filterExt = AppHelper.getMediaExtensions(
							MUSIC_FILE_TYPES,SearchResultActivity.this);
					if (SearchActivity.fileTypePosition ==4) filterExt = AppHelper.getMediaExtensions(
							DOC_FILE_TYPES,SearchResultActivity.this);
					
					filePaths.addAll(AppHelper.findFilesByName(SearchActivity.searchQuery, new File(SearchActivity.searchSource), 
							filterExt, new ArrayList<String>(), SearchActivity.includeSubfolders) );
				}
				
				}
				catch(Exception e){
					FirebaseCrash.report(e);
				}
				finally{
					// Runs in finally so paths found before an error still become rows. File size
					// and date are read here on the background thread; for example
					// "/sdcard/Music/a.mp3" yields name "a.mp3", the audio icon, its length and
					// last-modified time.
					for (String path : filePaths){
	                	File file = new File(path);
	                	currentIcon = iconFor(file.getName());
	                	addItem(currentIcon, file.getName(), file.length(), 
	                			AppHelper.formatSizeWithPattern(file.length(), "#,##0.#"), 
	                			(String)DateFormat.format(dateFormat, file.lastModified()), file.getPath());
		    		}
				}
			}
			//////////////////////////////////////////////////////////////
			// Google Drive search
			//////////////////////////////////////////////////////////////
			if (SearchActivity.searchSourceType == 1){

            	// The Drive service is built once, using the account stored under
            	// "google_drive_username", and reused by the later delete, rename, download and
            	// path tasks.
            	if (driveHelper ==null) driveHelper = new DriveHelper();
            	if (driveService ==null){
            		String accountName = AppHelper.getStringPreference(SearchResultActivity.this, "google_drive_username", null);
                	driveService = driveHelper.buildDriveService( driveHelper.getCredential(SearchResultActivity.this,accountName ) );
            	}
            	if (SearchActivity.searchQuery == null) SearchActivity.searchQuery = "";
            	SearchActivity.searchQuery = SearchActivity.searchQuery.trim();
            	String query = AppHelper.buildDriveQuery(SearchActivity.searchQuery, filter, SearchActivity.includeSubfolders);
            	// Folders are excluded by their MIME type. Each file's id goes into path, and any
            	// file whose fields are missing (a null size fails unboxing into addItem's long)
            	// is skipped by the inner catch without stopping the loop.
            	for (com.google.api.services.drive.model.File file : driveHelper.queryFiles(driveService, query,"nextPageToken, files")){
            		if (file != null && file.getMimeType()!=null && !file.getMimeType().contentEquals("application/vnd.google-apps.folder")){
            			try{
	                    	currentIcon = iconFor(file.getName());
	                    	addItem(currentIcon, file.getName(), file.getSize(),
	                    			AppHelper.formatSizeWithPattern(file.getSize(), "#,##0.#"),
	                    			(String)DateFormat.format(dateFormat, file.getCreatedTime().getValue()), file.getId());
            			} catch (Exception e){}
            		}
            	}
			}
			
        	//////////////////////////////////////////////////////////////
        	// OneDrive search
            //////////////////////////////////////////////////////////////
			if (SearchActivity.searchSourceType == 2 ){
	    		// Asks the OneDrive search endpoint for up to 1000 matches; the type filter is
	    		// applied afterwards on the returned names.
	    		LiveOperation response = skyDriveClient.get("me/skydrive/search?q="+ SearchActivity.searchQuery + "&limit=1000");
	    		String[] fileTypes = filter.split(",");
				try {
					JSONArray array = response.getResult().getJSONArray("data");
					
			        for (int i = 0; i< array.length(); i++) { 
		                JSONObject json;
	                    json = (JSONObject)array.get(i);
	                    
		                String name = json.optString("name");
		                // The "Z" pattern parses a numeric zone offset such as "+0000" in the
		                // service's created_time value.
		                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		             
		                Date lDate =sdf.parse(json.optString("created_time"));
						// Folders and albums produce no rows.
						if (json.optString("type").contentEquals("folder") || json.optString("type").contentEquals("album")) {
                    	} 
                    	else{
                        	boolean typeMatch = false;
            				// The split is used only when a filter is set; for filter "mp3,wav"
            				// the name "song.mp3" matches ".mp3", while "song.mp3.txt" does not.
            				if (!filter.contentEquals("")){
	            				for (String ext : fileTypes){
	            					if (name.endsWith("." + ext)){
	            						typeMatch = true;
	            						break;
	            					}
	            				}
            				}
            				else {
            					typeMatch = true;
            				}
            				
            				if (typeMatch){
            					currentIcon = iconFor(name);
                		    	addItem(currentIcon, name, Long.valueOf(json.optString("size")), 
                		    			AppHelper.formatSizeWithPattern(Long.valueOf(json.optString("size")), "#,##0.#"), 
                		    			(String)DateFormat.format(dateFormat, lDate.getTime()), 
                		    			json.optString("id"));
            				}
                    	}
                    }
					
				} catch (Exception e) {
		    		FirebaseCrash.report(e);
				}
			}
  	
        	//////////////////////////////////////////////////////////////
        	// Dropbox search
            //////////////////////////////////////////////////////////////
			if (SearchActivity.searchSourceType == 3){
				try{
        			if (dropboxClient==null) dropboxClient = AppHelper.createDropboxClient(SearchResultActivity.this);
        	   		// Dropbox searches from the root ("") by file name only, with at most 900
        	   		// results; each match's metadata is turned back into JSON to read its tag,
        	   		// size and client_modified.
        	   		for ( SearchMatch searchMatch : dropboxClient.files().searchBuilder("", SearchActivity.searchQuery).withMode(SearchMode.FILENAME).withMaxResults(900L).start().getMatches() ){
                    	try {
                    		Metadata metadata =  searchMatch.getMetadata();
							JSONObject jobj = new JSONObject(metadata.toString());
    		            	
							// Only non-folder matches become rows. A match becomes a row only if
							// its size and date parse; otherwise the per-match catch drops it and
							// the loop continues.
							if ( !jobj.getString(".tag").contentEquals("folder") ){
								int fSize = 0;
								Date lDate = null;
			                    	
								try{
									fSize = AppHelper.parseInt(jobj.getString("size"),0);
	                    			lDate = new android.icu.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(jobj.getString("client_modified"));
									currentIcon = iconFor(metadata.getName());
								}catch(Exception e){}
			                    	
			                	currentIcon = iconFor(metadata.getName());
			                	addItem(currentIcon, metadata.getName(), fSize, AppHelper.formatSize(fSize), 
			                			(String)DateFormat.format(dateFormat, lDate.getTime()), 
			                			metadata.getPathDisplay());
		                	}
                    	} catch (Exception e) {}
			    	}
	    		} catch (Exception e) {
	    			FirebaseCrash.report(e);
	    		}
			}
        	//////////////////////////////////////////////////////////////
        	// Box.net search
            //////////////////////////////////////////////////////////////
			if (SearchActivity.searchSourceType == 4){
            	// Box search from the root folder; each file needs an extra getInfo call for size
            	// and creation time because the search results are used only for id and name.
            	if (boxSession == null){
            		boxSession =  ManagerBoxActivity.createBoxClient(SearchResultActivity.this);
            	}
            	if (SearchActivity.searchQuery == null) SearchActivity.searchQuery = "";
            	SearchActivity.searchQuery = SearchActivity.searchQuery.trim();
            	
            	for (BoxItem.Info item : BoxFolder.getRootFolder(boxSession).search(SearchActivity.searchQuery)){
					if (! (item instanceof BoxFolder.Info) ){
						currentIcon = iconFor(item.getName());
						
		                BoxFile file = new BoxFile(boxSession, item.getID());
		            	JSONObject jobj = new JSONObject(file.getInfo("size","created_at")); 
		            	final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                    	Date lDate =sdf.parse(jobj.optString("created_at"));
		            	
                    	// Box rows store 0 as length, so multi-selection totals in showDetails
                    	// leave Box files out; an exception here ends the whole Box loop through
                    	// the outer catch, keeping the rows already added.
                    	addItem(currentIcon, item.getName(), 0,
                    			AppHelper.formatSize(Long.valueOf(jobj.optString("size"))), 
                    			(String)DateFormat.format(dateFormat, lDate.getTime()), item.getID());
					}
            	}
	    	}
			
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			try{
	            if (!isFinishing()){
	            	try{
	            		fadeInAnimation = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in_2);
				    	
	            		if (items!=null && !items.isEmpty()) items.clear();
	            		if (adapter !=null && !adapter.isEmpty()) adapter.clear();
	    	    	}
	    	    	catch(Exception e){}
	    	    	
	    	    	listView=(ListView)findViewById(R.id.folder_file_lock_list);
	    			if (listView != null){
	    				listView.setVisibility(View.GONE);
	    			}
	    			gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
	    			if (gridView!= null){
	    				gridView.setVisibility(View.INVISIBLE);
	    			}
	    			loadingBar = (ProgressBar)findViewById(R.id.barloading);
	    	    	if (loadingBar!= null){
	    	        	loadingBar.setVisibility(View.VISIBLE);
	    	    	}
	            }
			}catch(Exception e){}
		}
		/**
		 * Sorts the rows by name, ignoring case, binds them in the layout chosen when the task was
		 * created, and writes the result count into the title, such as "Search result: 12".
		 * Nothing is bound if the activity is finishing.
		 */
		protected void onSearchFinished(Void result){

			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				boolean destroyed = isFinishing();
				try{
				if (!destroyed){
					try{
						Collections.sort(items, NAME_COMPARATOR);
						if (sortType == 0){
					    	setupListView();
			        	}
						else{
					    	setupGridView();
			        	}
						
						((TextView)SearchResultActivity.this.findViewById(R.id.titletext)).setText(getString(R.string.search_result)+ ": " + items.size());
					} catch (Exception e){}
			    }
			}
			catch(Exception e){}
			}
			 });
		}
		@Override
		protected void onPostExecute(Void result) {
			onSearchFinished(result);
		}
	}
	/**
	 * Deletes every selected item from the current source. failed collects failures and decides
	 * which toast is shown at the end.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void>{
		boolean failed;

		@Override
		protected Void doInBackground(String... params) {
			return deleteSelectedFiles(params);
		}
		protected Void deleteSelectedFiles(String... params) {
			try{Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			// With no progress values, publishProgress only triggers onProgressUpdate, which shows
			// the loading bar on the UI thread.
			publishProgress();
			// Delete items
			if (SearchActivity.searchSourceType == 0){
				// local files
				if (selectedItems != null){
					File file = null;
					for (FileItem item : selectedItems){
						file = new File(item.path);
						// When a plain File.delete fails, FileDeleter retries through the content
						// resolver; the |= keeps failed set once any single file cannot be
						// removed.
						if (!file.delete()){
							failed |= !new FileDeleter(getContentResolver()).delete(file);
						}
					}
				}
			}
			// Cloud deletes go by the id or path stored in each row; the first exception ends the
			// loop and sets failed, leaving the items before it deleted.
			if (SearchActivity.searchSourceType == 1 ){
				if (selectedItems != null && selectedItems.size() >0){
					for (FileItem item : selectedItems){
						Drive.Files.Delete dataRequest = driveService.files().delete(item.path);
						dataRequest.execute();
					}
				}
			}
			if (SearchActivity.searchSourceType == 2 ){
				for (FileItem item : selectedItems){
					skyDriveClient.delete(item.path);
				}
			} 
			if (SearchActivity.searchSourceType == 3 ){
				for (FileItem item : selectedItems){
					dropboxClient.files().delete(item.path);
				}
			}
			if (SearchActivity.searchSourceType == 4 ){
				for (FileItem item : selectedItems){
					BoxFile file =  new BoxFile(boxSession, item.path);
				    file.delete();
				}
			}
			} catch(Exception e){
				failed = true;
				FirebaseCrash.report(e);
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {   	
			
		}
		protected void onDeleteProgress(Void... params){
			try{
		    	if (loadingBar!= null){
		        	loadingBar.setVisibility(View.VISIBLE);
		    	}
			}catch(Exception e){}
		}
		@Override
		protected void onProgressUpdate(Void... params){
			onDeleteProgress(params);
		}
		
		/**
		 * Shows the result toast, then drops the selected rows from items. The i-- re-checks the
		 * index that a removal shifted: with items [A,B,C] and A and B selected, removing A at 0
		 * moves B to 0, the decrement makes the loop test 0 again, and B goes too.
		 */
		protected void onDeleteFinished(Void result){	
			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				if (!isFinishing()){
					try{
						if (loadingBar!= null){
							loadingBar.setVisibility(View.GONE);
						}
		
						Toast.makeText(SearchResultActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully),Toast.LENGTH_LONG).show();
						
						for (int i = 0; i< items.size();i++){
		    	        	if (selectedItems.contains(items.get(i))){
		    	        		items.remove(i);
		    	        		i--;
		                    }
						}
						adapter.notifyDataSetChanged();
						
						OnClickSelectDone(null);
						AppHelper.vibrate(100, SearchResultActivity.this);
					} catch(Exception e){}
		    	}
		    }
		 });
		}
		 @Override
		protected void onPostExecute(Void result) {
			onDeleteFinished(result);
		}
	}
	
	/**
	 * Renames a Box file by id in the background; the row keeps its path because a Box id does not
	 * change with the name.
	 */
	class BoxRenameTask extends AsyncTask<FileItem, Void, Void>{

		FileItem item;
		Dialog progressDialog;
		protected BoxRenameTask(){
	    }
        @Override
		protected Void doInBackground(FileItem... params) {
			return renameBoxFile(params);
		}
        protected Void renameBoxFile(FileItem... params){
        	try{
        		item = params[0];
        		BoxFile file =  new BoxFile(boxSession, item.path);
		        file.rename ( newName );
	        } catch(Exception e){
	        	FirebaseCrash.report(e);
	        }
	        return null;
        }
        protected void onRenameFinished(Void result){
			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				try{
    				if (progressDialog!= null){
    					progressDialog.dismiss();
    				}
				}catch(Exception e){}
				try{
					for (int i = 0; i< items.size();i++){
	    	        	// equals here is identity, so only the exact FileItem passed to the task
	    	        	// is patched.
	    	        	if (items.get(i).equals(item)){
	    	        		items.get(i).name = newName;
	    	        		break;
	                    }
					}
					
					adapter.notifyDataSetChanged();
					AppHelper.vibrate(100, SearchResultActivity.this);
					
					OnClickSelectDone(null);
				 } catch(Exception e){}
			}});
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onRenameFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
    		 	// The wait dialog's button only dismisses the dialog; the rename keeps running and
    		 	// still patches the row when it ends.
    		 	progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.please_wait,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}
    			
    			});
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	
	/**
	 * Dropbox has no separate rename call here, so it moves the file to the new name in the same
	 * folder: "/Docs/old.txt" gives newFolder "/Docs" and target "/Docs/new.txt"; a root file
	 * "/a.txt" gives newFolder "" and "/new.txt".
	 */
	class DropboxRenameTask extends AsyncTask<FileItem, Void, Void>{

		FileItem item;
		String newFolder;
		Dialog progressDialog;
		protected DropboxRenameTask(){
	    }
        @Override
		protected Void doInBackground(FileItem... params) {
			return renameDropboxFile(params);
		}
        protected Void renameDropboxFile(FileItem... params){
        	try{
        		item = params[0];
        		newFolder = item.path.substring(0, item.path.lastIndexOf("/") );		
        		dropboxClient.files().move(item.path, newFolder+"/"+newName);
	        } catch(Exception e){
	        	FirebaseCrash.report(e);
	        }
	        return null;
        }
        protected void onRenameFinished(Void result){
			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				try{
    				if (progressDialog!= null){
    					progressDialog.dismiss();
    				}
				}catch(Exception e){}
				try{
					for (int i = 0; i< items.size();i++){
	    	        	if (items.get(i).equals(item)){
	    	        		items.get(i).name = newName;
	    	        		// The row's path must follow the move because Dropbox rows are
	    	        		// identified by path for later downloads, deletes and renames.
	    	        		items.get(i).path = newFolder+"/"+newName;
	    	        		break;
	                    }
					}
					
					adapter.notifyDataSetChanged();
					AppHelper.vibrate(100, SearchResultActivity.this);
					
					OnClickSelectDone(null);
				 } catch(Exception e){}
			}});
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onRenameFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
    		 	progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.please_wait,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}
    			
    			});
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	
	/**
	 * Renames a Google Drive file by id, sending only the name field; driveFile holds the response
	 * and stays null if the call failed.
	 */
	class DriveRenameTask extends AsyncTask<FileItem, Void, Void>{

		com.google.api.services.drive.model.File driveFile = null;
		FileItem item;
		Dialog progressDialog;
		protected DriveRenameTask(){
	    }
        @Override
		protected Void doInBackground(FileItem... params) {
			return renameDriveFile(params);
		}
        protected Void renameDriveFile(FileItem... params){
        	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	        try {
	        	com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            	item = params[0];
                // Set the new name.
	            body.setName(newName);
	            Drive.Files.Update request = driveService.files().update(item.path, body);
	            request.setFields("name");
	            driveFile = request.execute();
	        } catch(Exception e){
	        	FirebaseCrash.report(e);
	        }
	        return null;
        }
	
        protected void onRenameFinished(Void result){
			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				try{
    				if (progressDialog!= null){
    					progressDialog.dismiss();
    				}
				}catch(Exception e){}
				try{    	
					for (int i = 0; i< items.size();i++){
	    	        	if (items.get(i).equals(item)){
	    	        		items.get(i).name = newName;
	    	        		break;
	                    }
					}
					adapter.notifyDataSetChanged();
					AppHelper.vibrate(100, SearchResultActivity.this);
					
					OnClickSelectDone(null);
					
					// The success toast depends on the response; the row's name is set to newName
					// before this check in either case.
					if (driveFile != null){
						Toast.makeText(SearchResultActivity.this, getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
					}
				 } catch(Exception e){}
			}});
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onRenameFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
    		 	progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.please_wait,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}
    			
    			});
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	/**
	 * Builds folderPath for the first selected item on Google Drive, OneDrive or Box by walking up
	 * parent folders and prepending each name; local and Dropbox rows need no walk.
	 */
	class FolderPathTask extends AsyncTask<FileItem, Void, Void>{

		private com.google.api.services.drive.model.File driveFile;
		private boolean failed;
		private Dialog progressDialog;

        @Override
		protected Void doInBackground(FileItem... params) {
			return resolveFolderPath(params);
		}
        protected Void resolveFolderPath(FileItem... params){
        	try{
        		// Google Drive: starts at the file's first parent and stops when a folder's own
        		// parent is the root. For a file in /Work/2020, the first step gives "2020/", the
        		// second "Work/2020/", and since Work's parent is the root the result is
        		// "/Work/2020/". A lookup error ends the walk with the path built so far.
        		if (SearchActivity.searchSourceType == 1){
        			FileItem item = selectedItems.get(0);
        			String rootId = driveHelper.getRootFolder(driveService).get("id").toString();
        			driveFile = driveHelper.getFile(driveService, item.path);
        			String parentId = driveHelper.getFileWithParents(driveService, item.path).getParents().get(0);
        			// Walk up the parents until the root folder is reached
        			while (!cancelled){
        				com.google.api.services.drive.model.File parent = driveHelper.getFile(driveService, parentId);
        				folderPath = parent.getName() + "/" + folderPath;
        				try{
        					if (driveHelper.getFileWithParents(driveService, parent.getId()).getParents().get(0).contentEquals(rootId)){
        						folderPath = "/" + folderPath;
        						driveFile = null;
        						break;
        					}
        					parentId = driveHelper.getFileWithParents(driveService, parent.getId()).getParents().get(0);
        				}catch(Exception e){
        					folderPath = "/" + folderPath;
        					break;
        				}
        			}
        		}
        		// OneDrive: prepends parent names while the parent's parent_id differs from the
        		// literal "SkyDrive", then keeps only the text after the first "SkyDrive" in the
        		// built path. If that text never appears, indexing [1] throws and the outer catch
        		// reports failure.
        		if (SearchActivity.searchSourceType == 2){
        			FileItem item = selectedItems.get(0);
        			String parentId = skyDriveClient.get(item.path).getResult().optString("parent_id");
        			while (!cancelled){
        				try{
        					JSONObject json = skyDriveClient.get(parentId).getResult();
        					folderPath = json.optString("name") + "/" + folderPath;
        					if (!json.optString("parent_id").contentEquals("SkyDrive")){
        						parentId = json.optString("parent_id");
        						continue;
        					}
        					folderPath = "/" + folderPath;
        				}catch(Exception e){
        					folderPath = "/" + folderPath;
        				}
        				break;
        			}
        			folderPath = folderPath.split("SkyDrive", 2)[1];
        		}
        		// Box: walks parent ids until the root id is reached; the root's name is never
        		// added. A file in /A/B gives "B/", then "A/B/", then "/A/B/"; a file in the root
        		// gives "/".
        		if (SearchActivity.searchSourceType == 4){
        			String rootId = BoxFolder.getRootFolder(boxSession).getID();
        			FileItem item = selectedItems.get(0);
        			BoxFile file = new BoxFile(boxSession, item.path);
        			JSONObject json = new JSONObject(file.getInfo(new String[] {"parent"}));
        			JSONObject parentJson = new JSONObject(json.optString("parent"));
        			String parentId = parentJson.optString("id");
        			while (!cancelled){
        				if (!parentId.contentEquals(rootId)){
        					BoxFolder folder = new BoxFolder(boxSession, parentId);
        					JSONObject folderJson = new JSONObject(folder.getInfo("name", "parent"));
        					parentJson = new JSONObject(folderJson.optString("parent"));
        					parentId = parentJson.optString("id");
        					folderPath = folderJson.optString("name") + "/" + folderPath;
        				}
        				try{
        					if (rootId.contentEquals(parentId)){
        						folderPath = "/" + folderPath;
        						driveFile = null;
        						return null;
        					}
        					parentId = parentJson.optString("id");
        				}catch(Exception e){
        					folderPath = "/" + folderPath;
        					return null;
        				}
        			}
        			return null;
        		}
        	}catch(Exception e){
        		FirebaseCrash.report(e);
        		failed = true;
        	}
        	return null;
        }
        /**
         * Runs on the UI thread after the walk and shows either the failure toast or the details
         * dialog, which then reads folderPath.
         */
        protected void onPathResolved(Void result){
        	if (failed){
        		Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
        	}
        	else{
        		showDetails();
        	}
        	try{
        		if (progressDialog != null){
        			progressDialog.dismiss();
        		}
        	}catch(Exception e){}
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onPathResolved(result);
		}
        @Override
		protected void onPreExecute() {
        	try{
        		progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.please_wait,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}
    			});
    			progressDialog.show();
        	}catch(Exception e){}
        	// folderPath is reset before the background walk so names are not prepended to a path
        	// left from an earlier call.
        	folderPath = "";
		}
	}
	/**
	 * Shows the delete confirmation. These fields deliberately shadow the activity's items,
	 * listView and adapter, so inside this task they refer to the overlay's own copies and the
	 * main results are untouched.
	 */
	class DeleteMenuLoaderTask extends AsyncTask<String, Void, Void>{
		ArrayList<FileItem> items;
		ListView listView;
		ResultAdapter adapter;
		ProgressBar progressBar;
        /**
         * Loaded when the task is constructed, which happens on the UI thread inside OnClickPrefs.
         */
        Animation slideLeftAnimation = AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.fade_in);

        DeleteMenuLoaderTask(){
        	super();
        }
        @Override
		protected Void doInBackground(String... list) {
			return loadDeleteItems(list);
		}
		protected Void loadDeleteItems(String... list) {
			try{Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			
			// Progress is published first so onProgressUpdate adds the overlay with its spinner
			// while the row copies are prepared.
			publishProgress();
			items = new ArrayList<FileItem>();
		
			if (selectedItems != null){
				for (FileItem item : selectedItems){
					try{
						currentIcon = iconFor(item.name);
						// Copies rather than the selected objects themselves are listed, so none
						// of them is in selectedItems and ResultAdapter paints every row in normal
						// colours.
						addItemTo(currentIcon, item.name, item.size,
								item.date, item.path, items);
					} catch(Exception e){}
				}
			}
			}
			catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}
		@Override
		protected void onPreExecute() {   	
			
		}
		protected void showDeleteMenuView(Void... params){
			try{
				// Align menu top
				FrameLayout window = (FrameLayout) SearchResultActivity.this.getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				    ViewGroup.LayoutParams.MATCH_PARENT,
				    ViewGroup.LayoutParams.MATCH_PARENT);
		
		        deleteMenu = (RelativeLayout) View.inflate(SearchResultActivity.this, R.layout.menu_4, null);
		        
		        listView = ((ListView)deleteMenu.findViewById(R.id.listview1));
		        if (listView!=null){
		        	listView.setVisibility(View.GONE);
		        }
		        progressBar = (ProgressBar)deleteMenu.findViewById(R.id.progress_loader);
		        		
				// The overlay is padded by the main title bar's height so its content starts below
				// the header.
				int titleBarHeight = ((RelativeLayout)SearchResultActivity.this.findViewById(R.id.maintitlebar)).getHeight();
				deleteMenu.setPadding(0, titleBarHeight, 0, 0);
		        window.addView(deleteMenu, params1);
		
		        deleteMenu.startAnimation(AnimationUtils.loadAnimation(SearchResultActivity.this, R.anim.tr_from_right_to_left_1));
			}catch(Exception e){}
		}
		@Override
		protected void onProgressUpdate(Void... params){
			showDeleteMenuView(params);
		}
		
		/**
		 * Sorts and binds the copies, hides the spinner and sets the confirmation text; the
		 * buttons inside the overlay then call OnClickDelete or OnClickHideDeleteMenu.
		 */
		protected void onMenuReady(Void result){	
			SearchResultActivity.this.runOnUiThread(new Runnable() {public void run() {
				if (!isFinishing()){
					try{
						try{
			        		Collections.sort(items, NAME_COMPARATOR);
							// The overlay's adapter uses the list row layout, but getView inflates
							// by sort_type_search, so in grid mode its rows use the grid layout.
							adapter = new ResultAdapter(SearchResultActivity.this, R.layout.folder_file_row_list, items);
					        if (listView != null && adapter != null){
					        	listView.setCacheColorHint(0);
					        	listView.setAdapter(adapter);
					        	listView.setVisibility(View.VISIBLE);
					        	listView.startAnimation(slideLeftAnimation);
					        }
						}catch(Exception e){}
				    	if (progressBar!= null){
				    		progressBar.setVisibility(View.GONE);
				    	}
						((TextView) deleteMenu.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
						
						AppHelper.applyFont((TextView) deleteMenu.findViewById(R.id.textView1), SearchResultActivity.this);
						AppHelper.applyFont((Button) deleteMenu.findViewById(R.id.button1), SearchResultActivity.this);
						AppHelper.applyFont((Button) deleteMenu.findViewById(R.id.button2), SearchResultActivity.this);
					} catch(Exception e){}
		    	}
		    }
		 });
		}
		@Override
		protected void onPostExecute(Void result) {
			onMenuReady(result);
		}
	}
	/**
	 * Builds the details dialog from the selection. Several items show a total size and a count;
	 * one item shows name, date, size and path.
	 */
	private void showDetails(){
		try{
			final Dialog dialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.custom_dialog_22,true);
			
			TextView nameText = (TextView)dialog.findViewById(R.id.app_name);
			Button okBtn = (Button)dialog.findViewById(R.id.button1);
			TextView details = ((TextView)dialog.findViewById(R.id.dMessage));
			if (selectedItems != null){
				if (selectedItems!=null && selectedItems.size() >1){
					// The total sums length, so Box items add 0; two items of 1024 and 2048 bytes
					// give 3072 bytes before formatting.
					long totalBytes = 0;
					for (FileItem item : selectedItems){
						totalBytes = totalBytes + item.length;
					}
					details.setText( Html.fromHtml( "<br><b>"+ getString(R.string.size)+":</b>&nbsp;"+AppHelper.formatSizeWithPattern(totalBytes, "#,##0.#")+
						"<br><b>"+ getString(R.string.selected) +":</b>&nbsp;" + String.valueOf(selectedItems.size())+" "+getString(R.string.items)));
				}
				else{
					if (SearchActivity.searchSourceType == 0){
						FileItem item = selectedItems.get(0);
						details.setText(Html.fromHtml( "<br><b>"+getString(R.string.name)+":</b>&nbsp;"+item.name+
							"<br><b>"+ getString(R.string.created)+":</b>&nbsp;"+item.date+
								"<br><b>"+ getString(R.string.size)+":</b>&nbsp;"+item.size+
									"<br><b>"+ getString(R.string.path)+":</b>&nbsp;"+ item.path+"<br>"));
					}
					else{
						if (SearchActivity.searchSourceType == 3){
							FileItem item = selectedItems.get(0);
							details.setText(Html.fromHtml( "<br><b>"+getString(R.string.name)+":</b>&nbsp;"+item.name+
								"<br><b>"+ getString(R.string.created)+":</b>&nbsp;"+item.date+
									"<br><b>"+ getString(R.string.size)+":</b>&nbsp;"+item.size+
										"<br><b>"+ getString(R.string.path)+":</b>&nbsp;"+ item.path+"<br>"));
						}
						else{
							// Google Drive, OneDrive and Box rows hold ids, so the resolved
							// folderPath is shown instead of item.path.
							FileItem item = selectedItems.get(0);
							details.setText(Html.fromHtml( "<br><b>"+getString(R.string.name)+":</b>&nbsp;"+item.name+
												"<br><b>"+ getString(R.string.created)+":</b>&nbsp;"+item.date+
													"<br><b>"+ getString(R.string.size)+":</b>&nbsp;"+item.size+
														"<br><b>"+ getString(R.string.path)+":</b>&nbsp;"+ folderPath+"<br>"));
						}
					}
				}
			}
			
			AppHelper.applyFont(nameText,this);
			AppHelper.applyFont(details, this);
			AppHelper.applyFont(okBtn,this);

			okBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}catch(Exception e){}
	}
	
	/**
	 * Edits an item's name; an empty or blank entry is ignored and the dialog closes either way.
	 * Local files are renamed at once, while Google Drive, Dropbox and Box rename in a background
	 * task; OneDrive has no branch here.
	 */
	private void showRenameDialog(final FileItem item){
        final Dialog dialog = new Dialog(this);
        try{
        	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch(Exception e){}
        try{
			dialog.setContentView(R.layout.custom_dialog_12);
				
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
				
			final EditText nameEdit = (EditText)dialog.findViewById(R.id.editText1);
						
			nameEdit.setText(item.name);

			((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try{
						newName = nameEdit.getText().toString().trim();
						if (newName.contentEquals("")) {}
						else{
							
							if (SearchActivity.searchSourceType == 0){
								String path = item.path;
								File file = new File(path);
				        		String parent = file.getParent();
				        		// Renames within the same parent folder; rows are patched only
				        		// when renameTo reports success, otherwise nothing changes and no
				        		// toast is shown.
				        		boolean res = file.renameTo(new File(parent+File.separator+newName));
								if (res){
									for (int i = 0; i< items.size();i++){
					    	        	// Every row with the old path is updated, matched by path
					    	        	// text rather than identity.
					    	        	if (path.contentEquals(items.get(i).path)){
							    	        items.get(i).path = parent+"/"+newName;
							    	        items.get(i).name = newName;
					    	        	}
									}
									adapter.notifyDataSetChanged();
									Toast.makeText(SearchResultActivity.this, getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
									AppHelper.vibrate(100, SearchResultActivity.this);
									OnClickSelectDone(null);
								}
							}
							if (SearchActivity.searchSourceType == 1){
								new DriveRenameTask().execute( item );
							}
							if (SearchActivity.searchSourceType == 3){
								new DropboxRenameTask().execute( item );
							}
							if (SearchActivity.searchSourceType == 4){
								new BoxRenameTask().execute( item );
							}
					    }
					}catch(Exception e){
						Toast.makeText(SearchResultActivity.this, getString(R.string.failed),Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
		    });
			((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
		    });
			AppHelper.applyFont( nameEdit, this);
			AppHelper.applyFont( (Button)dialog.findViewById(R.id.button1), this);
			AppHelper.applyFont( (Button)dialog.findViewById(R.id.button2), this);
			AppHelper.applyFont( (TextView)dialog.findViewById(R.id.textView1), this);
		    // Keeps the keyboard open while the dialog shows so the name can be edited at once.
		    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    dialog.show();
        }catch(Exception e){}
	}
	private ProgressBar loadingBar;
	/**
	 * Signs in to OneDrive through the Live SDK and starts the search once the session is
	 * connected. Without a network connection nothing is started; auth errors and other statuses
	 * hide the loading bar and show a toast.
	 */
	private void connectSkyDrive(){
		loadingBar = (ProgressBar)this.findViewById(R.id.barloading);
    	if (loadingBar!= null){
        	loadingBar.setVisibility(View.VISIBLE);
    	}
		try{
			if (AppHelper.isNetworkAvailable(SearchResultActivity.this)){
				LiveAuthClient authClient = new LiveAuthClient(SearchResultActivity.this, "YOUR_ONEDRIVE_CLIENT_ID");
				authClient.initialize(Arrays.asList(AppState.oneDriveScopes), new LiveAuthListener() {
		            public void onAuthError(LiveAuthException error, Object userState ) {
			        	Toast.makeText(SearchResultActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			        	try{
					    	if (loadingBar!= null){
					        	loadingBar.setVisibility(View.GONE);
					    	}
			        	}catch(Exception e){}
		            }
		            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState ) {
		                if(status == LiveStatus.CONNECTED) {
		                    skyDriveClient = new LiveConnectClient(session);
		            		if (skyDriveClient!= null){
		            			searchTask = new SearchTask().execute(new String[0]);
		            		}
		                }
		                else {
		    		    	try{
		    			    	if (loadingBar!= null){
		    			        	loadingBar.setVisibility(View.GONE);
		    			    	}
		    	        	}catch(Exception e){}
		    		    	Toast.makeText(SearchResultActivity.this, "Not Connected", Toast.LENGTH_LONG).show();
		                }
		            }
		        });
			}
	    }catch(Exception e){
	    	FirebaseCrash.report(e);
	    }
	}
	/**
	 * Downloads one OneDrive file into the app folder and opens it. The folder is created if
	 * missing, or emptied first, so each download replaces the previous downloaded files.
	 */
	private void downloadSkyDrive(FileItem item){
		try{
	        progressCounter = 0;
			progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.progress_1,true);
			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.dismiss();
				}
			});
			progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
			progressDialog.show();
		} catch (Exception e1) {
		}	
		File downloadsFolder = new File(AppHelper.getAppFolderPath(SearchResultActivity.this));
		if (!downloadsFolder.exists() || !downloadsFolder.isDirectory()){
			downloadsFolder.mkdir();
		}
		else{
			for (File file : downloadsFolder.listFiles()){
				try{
					file.delete();
				} catch (Exception e){}
			}
		}

		final File outputFile = new File(downloadsFolder, item.name);
		// The "/content?download=true" suffix on the item id asks for the file's bytes; the output
		// file takes the item's name.
		skyDriveClient.downloadAsync(item.path + "/content?download=true", outputFile, new LiveDownloadOperationListener() {
		    public void onDownloadCompleted( LiveDownloadOperation result ) {
	    		try{
				    if (progressDialog!= null){
				    	progressDialog.dismiss();
				    }
	    		}catch(Exception e){}
			    openFile(outputFile.getPath());
		    }
		    public void onDownloadFailed(LiveOperationException error, LiveDownloadOperation result ) {
		    	AppHelper.showMessageDialog(SearchResultActivity.this, getString(R.string.failed), false, false);
	    		try{
				    if (progressDialog!= null){
				    	progressDialog.dismiss();
				    }
	    		}catch(Exception e){}
		    }
		    public void onDownloadProgress(int totalSize, int currentSize, LiveDownloadOperation result ) {
		    	try{
		    		// Only every 50th callback updates the bar, starting with the first, and the
		    		// bar shows the remaining share: with 25 of 100 bytes received it is set to
		    		// 100 - 25 = 75.
		    		if( (progressCounter++ % 50) == 0 ){
		    			progressBar.setProgress( 100 - Math.round( ((float)currentSize / (float)totalSize) * 100) );
		    		}
		    	}catch(Exception e){}
		    }
		});
	}
	  /**
	   * Box download progress, updating only every 12th callback because the counter must pass 10
	   * before it is reset. The percentage uses long arithmetic, so 5 MB of 20 MB gives 100 * 5 MB
	   * / 20 MB = 25 without overflow.
	   */
	  private class BoxProgressListener implements ProgressListener {
	    @Override
	    public void onProgressChanged(long transferred, long total) {
	      if (progressCounter++ > 10) {
	    	  progressCounter = 0;
	    	  int progress = (int)((100 * transferred) /total);
	    	  try{
	    		  progressBar.setProgress(progress);
	    	  }catch(Exception e){}
	      }
	    }
	  }
	  /**
	   * Downloads one Box file by id into the emptied app folder, then opens it; it uses the
	   * activity's shared progressDialog and progressBar, which onPreExecute sets up.
	   */
	  class BoxDownloadTask extends AsyncTask<FileItem, Void, Void>{

		File outputFile; 
		boolean failed;  
		
		protected BoxDownloadTask(){
	    }
        @Override
		protected Void doInBackground(FileItem... params) {
			return downloadFile(params);
		}
        protected Void downloadFile(FileItem... params){
        	try{
	        	File downloadsFolder = new File(AppHelper.getAppFolderPath(SearchResultActivity.this));
				if (!downloadsFolder.exists() || !downloadsFolder.isDirectory()){
					downloadsFolder.mkdir();
				}
				else{
					for ( File file : downloadsFolder.listFiles() ){
						try{
							file.delete();
						} catch (Exception e){}
					}
				}
				outputFile = new File(downloadsFolder, params[0].name);
		
				FileOutputStream fos = new FileOutputStream(outputFile);
				BoxFile file =  new BoxFile(boxSession, params[0].path);
				file.download(fos, progressListener);
	        } catch(Exception e){
	        	failed = true;
	        }
	        return null;
        }
       
		/**
		 * Created with the task, so each download starts from whatever value the shared
		 * progressCounter holds.
		 */
		private BoxProgressListener progressListener = new BoxProgressListener();
        
        protected void onDownloadFinished(Void result){
        	if (failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			}
        	else{
	        	openFile(outputFile.getPath());
			}
        	try{
        		if (progressDialog!= null){
        			progressDialog.dismiss();
        		}
        	}catch(Exception e){}
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onDownloadFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
        		progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.progress_1,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}

    			});
    			progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	  /**
	   * Downloads one Dropbox file by path into the emptied app folder; the stream is closed in
	   * finally so the file is complete before openFile reads it.
	   */
	  class DropboxDownloadTask extends AsyncTask<FileItem, Void, Void>{

		File outputFile;
		boolean failed;
		
		protected DropboxDownloadTask() {
	    }
        @Override
		protected Void doInBackground(FileItem... params) {
			return downloadFile(params);
		}
        protected Void downloadFile(FileItem... params){
        	try{
	        	File downloadsFolder = new File(AppHelper.getAppFolderPath(SearchResultActivity.this));
				if (!downloadsFolder.exists() || !downloadsFolder.isDirectory()){
					downloadsFolder.mkdir();
				}
				else{
					for (File file : downloadsFolder.listFiles()){
						try{
							file.delete();
						} catch (Exception e){}
					}
				}
				
				outputFile = new File(downloadsFolder, params[0].name);
		
    	        	    FileOutputStream outputStream = null;
    	        	    try {
    	        	        outputStream = new FileOutputStream(outputFile);
    	        			dropboxClient.files().download(params[0].path).download(outputStream);
    	        	    }catch(Exception e){
    	        	    	FirebaseCrash.report(e);
    	        	    	failed = true;
    	        	    }
    	        	    finally {
    	        	        if (outputStream != null) {
    	        	            try {
    	        	                outputStream.close();
    	        	            } catch (IOException e) {}
    	        	        }
    	        	    }
					
			} catch (Exception e1) {
				failed = true;
			}
	        return null;
        }
       
        protected void onDownloadFinished(Void result){
			if (failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
			}
			else{
				openFile(outputFile.getPath());
			}
        	try{
        		if (progressDialog!= null){
        			progressDialog.dismiss();
        		}
        	}catch(Exception e){}
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onDownloadFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
        		progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.progress_1,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}

    			});
    			progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	  /**
	   * Downloads one Google Drive file by id. This task has its own progressDialog field, so the
	   * dialog it dismisses is its own, while the progress bar is the activity's shared one.
	   */
	  class DriveDownloadTask extends AsyncTask<FileItem, Void, Void>{
		File outputFile;
		com.google.api.services.drive.model.File driveFile;
			Dialog progressDialog;
			boolean failed;
			protected DriveDownloadTask() {
			}
			@Override
			protected Void doInBackground(FileItem... params) {
			return downloadFile(params);
		}
        protected Void downloadFile(FileItem... params){
        	try{
			File downloadsFolder = new File(AppHelper.getAppFolderPath(SearchResultActivity.this));
			if (!downloadsFolder.exists() || !downloadsFolder.isDirectory()){
				downloadsFolder.mkdir();
			}
			else{
				for (File file : downloadsFolder.listFiles()){
					try{
						file.delete();
					} catch (Exception e){}
				}
			}
			outputFile = new File(downloadsFolder, params[0].name);
			
        	// The metadata call runs first so the media URL can be built from the file's id.
        	driveFile = driveHelper.getFile(driveService, params[0].path );
		
			FileOutputStream fos = new FileOutputStream(outputFile);

	        com.google.api.client.googleapis.media.MediaHttpDownloader downloader = new com.google.api.client.googleapis.media.MediaHttpDownloader(driveService.getRequestFactory().getTransport(), driveService.getRequestFactory().getInitializer());
	        
	        downloader.setProgressListener(new DriveProgressListener());
	        // Downloads in 512 KiB (524288-byte) chunks; the progress listener is called as chunks
	        // arrive.
	        downloader.setChunkSize(512*1024);
	        
	        // Appending "?alt=media" to the file's resource URL returns the content instead of the
	        // metadata.
	        com.google.api.client.http.GenericUrl media = new com.google.api.client.http.GenericUrl(driveService.getBaseUrl() + "files/" + driveFile.getId() + "?alt=media");
	        downloader.download(media, fos);
        	} catch(Exception e){
        		failed = true;
        	}
			return null;
	
        }

		/**
		 * Updates the shared progress bar while the download is in progress: a reported fraction
		 * of 0.4 becomes 40.
		 */
		class DriveProgressListener implements com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener {
			@Override
			public void progressChanged(com.google.api.client.googleapis.media.MediaHttpDownloader downloader) {
			    switch (downloader.getDownloadState()) {
			        case MEDIA_IN_PROGRESS:
			        	try{
				    		 progressBar.setProgress( (int)(downloader.getProgress() * 100) );		
			        	}catch(Exception e){}
			          break;
			        default:
			          break;
			    }
			}
		}
        protected void onDownloadFinished(Void result){
		  	if (failed){
				Toast.makeText(SearchResultActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
		  	}
		  	else{
				openFile(outputFile.getPath());
		  	}
        	try{
        		if (progressDialog!= null){
        			progressDialog.dismiss();
        		}
        	}catch(Exception e){}
        }
        @Override
    	protected void onPostExecute(Void result) {
        	onDownloadFinished(result);
		}
        @Override
		protected void onPreExecute() {   	
        	try{
        		progressDialog = AppHelper.createDialog(SearchResultActivity.this,R.layout.progress_1,true);
    			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					progressDialog.dismiss();
    				}

    			});
    			progressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar2);
    			progressDialog.show();
        	}catch(Exception e){}
		}
	}
	
	/**
	 * Orders rows by name ignoring case, so "apple" sorts before "Banana"; both the search results
	 * and the delete confirmation list use it.
	 */
	private static Comparator<FileItem> NAME_COMPARATOR = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem f1, FileItem f2) {
            return compareByName(f1, f2);
        }
        public int compareByName(FileItem f1, FileItem f2) {
            int result = 0;
        	try{
        		result = f1.name.compareToIgnoreCase(f2.name);
        	} catch(ArrayIndexOutOfBoundsException e){}
            return result;
        }
    };
    
    /**
     * Binds FileItem rows for both layouts. sortType is read once at construction, so an adapter
     * always inflates the row layout that was current when it was created; this is why the layout
     * preference is saved before a new adapter is built.
     */
    private class ResultAdapter extends ArrayAdapter<FileItem> {
    	private RowHolder holder;
    	private int sortType = AppHelper.getIntPreference(SearchResultActivity.this, "sort_type_search", 0);
    	final int selectedColor = SearchResultActivity.this.getResources().getColor(R.color.color_2);
    	final int nameColor = SearchResultActivity.this.getResources().getColor(R.color.color_13);
    	final int descriptionColor = SearchResultActivity.this.getResources().getColor(R.color.f_color_14);
    	private ArrayList<FileItem> rowItems;

    	public ResultAdapter(Context context, int resource, ArrayList<FileItem> rowItems) {
    		super(context, resource, rowItems);
    		this.rowItems = rowItems;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row;
    		try{
    			// A recycled row brings its RowHolder in its tag; a new row is inflated and gets a
    			// new holder in the next block.
    			if (convertView == null){
    				if (sortType == 0){
    					row = ((LayoutInflater)SearchResultActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    							.inflate(R.layout.folder_file_row_list, parent, false);
    				}
    				else{
    					row = ((LayoutInflater)SearchResultActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
    							.inflate(R.layout.folder_file_row_grid, parent, false);
    				}
    			}
    			else{
    				holder = (RowHolder) convertView.getTag();
    				row = convertView;
    			}
    		}catch(Exception e){
    			// If inflation fails, the recycled view (possibly null) is returned unchanged.
    			return convertView;
    		}
    		try{
    			if (convertView == null){
    				holder = new RowHolder();
    				if (sortType == 0){
    					holder.icon = (ImageView)row.findViewById(R.id.icon);
    					holder.name = (TextView)row.findViewById(R.id.name);
    					holder.name.setSelected(true);
    					holder.description = (TextView)row.findViewById(R.id.description);
    					holder.description2 = (TextView)row.findViewById(R.id.description_2);
    				}
    				else{
    					holder.icon = (ImageView)row.findViewById(R.id.imageView1);
    					holder.name = (TextView)row.findViewById(R.id.textView1);
    					holder.name.setSelected(true);
    				}
    				row.setTag(holder);
    			}
    			FileItem item = rowItems.get(position);
    			if (item != null){
    				// The icon's tag links the row to its FileItem; the click handlers read it
    				// back to know which item was tapped.
    				holder.icon.setTag(item);
    				// View.setBackground exists from API 16, so older devices use the deprecated
    				// setBackgroundDrawable.
    				if (Build.VERSION.SDK_INT > 15){
    					holder.icon.setBackground(item.icon);
    				}
    				else{
    					holder.icon.setBackgroundDrawable(item.icon);
    				}
    				holder.name.setText(item.name);
    				if (sortType == 0){
    					holder.description.setText(item.size);
    					holder.description2.setText(item.date);
    				}
    				holder.path = item.path;
    				// Selection colour is derived from selectedItems on each bind, so
    				// notifyDataSetChanged alone repaints highlights after select-all or leaving
    				// select mode.
    				boolean selected = selectedItems != null && selectedItems.contains(item);
    				if (sortType == 0){
    					if (selected){
    						holder.name.setTextColor(selectedColor);
    						holder.description.setTextColor(selectedColor);
    						holder.description2.setTextColor(selectedColor);
    					}
    					else{
    						holder.name.setTextColor(nameColor);
    						holder.description.setTextColor(descriptionColor);
    						holder.description2.setTextColor(descriptionColor);
    					}
    				}
    				else{
    					holder.name.setTextColor(selected ? selectedColor : nameColor);
    				}
    			}
    		}catch(Exception e){}
    		return row;
    	}
    }
    
    /**
     * Back closes the innermost state first: select mode, then the clipboard overlay, then the
     * delete overlay; only when none is open does it cancel the search and leave, like goBack.
     */
    @Override
    public void onBackPressed() {
    	if (selectMode){
    		OnClickSelectDone(null);
    	}
    	else if (clipboardMenu != null){
    		OnClickHideClipboardMenu(null);
        }
    	else if (deleteMenu != null){
    		OnClickHideDeleteMenu(null);
        }
    	else{
    		try{
    			if (searchTask !=null && searchTask.getStatus() == AsyncTask.Status.RUNNING){
    				searchTask.cancel(true);
    			}
    		} catch(Exception e){}
	        cancelled = true;
	    	finish(); 
		    this.overridePendingTransition( R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    	}
    }
	@Override
	protected void onStart()
	{
	    super.onStart();
		// Analytics reporting is on unless the "analytics" preference is false.
		if ( AppHelper.getBooleanPreference(this, "analytics", true) ){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		
		// When AppState.refreshNeeded is set, the flag is cleared, any row whose path equals
		// AppState.deletedPath is dropped, and the whole search runs again.
		if (AppState.refreshNeeded){
			AppState.refreshNeeded = false;
			try{
				if (AppState.deletedPath !=null){
					for (int j = 0;j<items.size();j++){
	            		if (AppState.deletedPath.contentEquals(items.get(j).path) ){
	            			items.remove(j);
	            		}
	            	}
					adapter.notifyDataSetChanged();
					AppState.deletedPath = null;
				}
			}catch(Exception e){
			}
			searchTask = new SearchTask().execute(new String[0]);
		}
		
	}
	@Override
	public void onStop() {
	    super.onStop();

		// Uses the same preference check as onStart so start and stop reports stay paired.
		if ( AppHelper.getBooleanPreference(this, "analytics", true) ){
    		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	
	
}
