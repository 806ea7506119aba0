/*
 * Browses a Dropbox account one folder at a time and downloads a tapped file into the app folder
 * to open it. It also selects, cuts, copies, pastes, renames, deletes and creates items through
 * the Dropbox API. The current folder is held in currentPath. ListFolderTask lists that folder on
 * a background thread, posts each entry into items on the UI thread, then sorts folders first and
 * shows a list or a grid chosen by the "sort_type" preference. Overlay views are added to the
 * content frame and nulled when removed, so a non-null field means that overlay is open. The
 * "clipboard_operation" preference (0 cut, 1 copy, -1 none) together with clipboardItems drives
 * PasteTask, and the Dropbox client is created only inside loadFolder.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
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
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ManagerDropboxActivity extends Activity {
	/**
	 * Created lazily by loadFolder on the first listing; every other task calls through this same
	 * instance.
	 */
	private DbxClientV2 dropboxClient;
	/**
	 * Top bar shown in select mode; it is non-null only while attached, and onBackPressed and
	 * OnClickSelectMode test it for null.
	 */
	private RelativeLayout selectMenuView;
	/**
	 * Action popup opened over the select bar; it is nulled by OnClickHideMenu, so repeated hide
	 * calls do nothing.
	 */
	private RelativeLayout popupMenuView;
	/**
	 * Overlay listing the clipboard contents before a paste; OnClickPaste opens it only while this
	 * is null.
	 */
	private RelativeLayout clipboardMenuView;
	/**
	 * Delete confirmation overlay built by DeleteConfirmTask; non-null while it is on screen.
	 */
	private RelativeLayout deleteMenuView;
	/**
	 * Shared by every task: each onPreExecute replaces it, so a later task's dialog overwrites the
	 * reference to an earlier one.
	 */
	private Dialog progressDialog;
	/**
	 * Rows of the folder being shown; FileAdapter is built over this same list, so clearing it
	 * also empties the adapter.
	 */
	private ArrayList<FileItem> items;
	//selected items
	private ArrayList<FileItem> selectedItems;
	//files to be copied or cut
	private ArrayList<FileItem> clipboardItems;
	//used for renaming
	private FileItem renameTarget;

	/**
	 * Drawables are loaded once in onCreate and then shared by every FileItem that shows them.
	 */
	private Drawable defaultIcon;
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
	private Drawable fileIcon;
	private Drawable folderIcon;
	/**
	 * Icon most recently chosen by iconForFile during a listing or overlay build; it starts as
	 * fileIcon.
	 */
	private Drawable lastIcon;
	/**
	 * Subtitle shown under folders, in place of a size.
	 */
	private String folderLabel;

	/**
	 * Rebuilt by showListView and showGridView on each display, so its row layout follows the
	 * sort_type in effect at that moment.
	 */
	private FileAdapter adapter;
	/**
	 * "/" means root, and the Dropbox calls use "" for root instead. CreateFolderTask and
	 * PasteTask can leave it as "", which navigateUp and loadFolder also treat as root.
	 */
	private String currentPath;
	/**
	 * Loaded in ListFolderTask.onPreExecute and started by showListView and showGridView when the
	 * rows appear.
	 */
	private Animation fadeInAnimation;
	/**
	 * Both views are looked up in ListFolderTask.onPreExecute, so they stay null until the first
	 * listing starts.
	 */
	private ListView listView;
	private GridView gridView;
	private ProgressBar loadingBar;
	/**
	 * Bar inside the download dialog; the progress listener updates it from the UI thread.
	 */
	private ProgressBar downloadProgressBar;
	/**
	 * Set true by navigateUp and false when entering a folder, so only going back restores the
	 * saved scroll position.
	 */
	private boolean restoreListState;
	/**
	 * Scroll state of listView saved when entering a subfolder. It holds one level only, so each
	 * deeper step overwrites it.
	 */
	private Parcelable listState;
	/**
	 * Name of the tapped file; DownloadTask uses it as the local file name.
	 */
	private String pendingName;
	/**
	 * True between showSelectMenu and OnClickSelectDone. Taps toggle selection instead of opening
	 * items, and path bar taps are ignored.
	 */
	private boolean selectMode;
	/**
	 * Toggled by OnClickSelectAll: true selects every row, and false clears the selection.
	 */
	private boolean selectAllFlag;
	/**
	 * Set by the download dialog's cancel button so that later progress callbacks stop touching
	 * the UI.
	 */
	private boolean downloadCancelled;
	/**
	 * Pattern for the date column, passed to android DateFormat.format; it defaults to "yyyy-MM-dd
	 * hh:mm".
	 */
	private String dateFormat;
	/**
	 * Title TextView inside selectMenuView, rebound in showSelectMenu each time the bar is
	 * inflated.
	 */
	private TextView selectedCountText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_file_list);
		AppHelper.applyFont((TextView)findViewById(R.id.titletext),this);
		items=new ArrayList<FileItem>();
		selectedItems=new ArrayList<FileItem>();
		clipboardItems=new ArrayList<FileItem>();
		currentPath="/";
		dateFormat=AppHelper.getStringPreference(this,"list_date_preference","yyyy-MM-dd hh:mm");
		folderIcon=getResources().getDrawable(R.drawable.folder);
		defaultIcon=getResources().getDrawable(R.drawable.default_app_icon);
		videoIcon=getResources().getDrawable(R.drawable.file_video);
		audioIcon=getResources().getDrawable(R.drawable.file_audio);
		imageIcon=getResources().getDrawable(R.drawable.file_image);
		textIcon=getResources().getDrawable(R.drawable.file_txt);
		excelIcon=getResources().getDrawable(R.drawable.file_excel);
		wordIcon=getResources().getDrawable(R.drawable.file_msword);
		epubIcon=getResources().getDrawable(R.drawable.file_epub);
		xmlIcon=getResources().getDrawable(R.drawable.file_xml);
		htmlIcon=getResources().getDrawable(R.drawable.file_html);
		archiveIcon=getResources().getDrawable(R.drawable.file_compressed);
		zipIcon=getResources().getDrawable(R.drawable.file_zip);
		pdfIcon=getResources().getDrawable(R.drawable.file_pdf);
		fileIcon=getResources().getDrawable(R.drawable.file);
		lastIcon=fileIcon;
		folderLabel=getString(R.string.folder);
		try{
			//read sort preference
			int sortPref=AppHelper.getIntPreference(ManagerDropboxActivity.this,"sort_type",0);
			// Only the button for the mode not in use stays visible: list mode (0) shows the grid
			// button, and grid mode shows the list button.
			if(sortPref==0){
				ImageButton list=(ImageButton)findViewById(R.id.imageButton1);
				list.setVisibility(View.INVISIBLE);
				ImageButton grid=(ImageButton)findViewById(R.id.imageButton2);
				grid.setVisibility(View.VISIBLE);
			}
			else{
				ImageButton list=(ImageButton)findViewById(R.id.imageButton1);
				list.setVisibility(View.VISIBLE);
				ImageButton grid=(ImageButton)findViewById(R.id.imageButton2);
				grid.setVisibility(View.INVISIBLE);
			}
			ImageView indicator=(ImageView)findViewById(R.id.titleicon_ind);
			indicator.setBackgroundResource(R.drawable.dropbox_ind);
		}
		catch(Exception e){}
		try{
			// A root listing starts only when the intent carries no extras; with extras nothing is
			// loaded here.
			if(getIntent().getExtras()==null)
				new ListFolderTask().execute(currentPath);
		}
		catch(Exception e){}
	}

	/**
	 * Leaves the activity the same way navigateUp does at root: clears the cache, finishes, and
	 * plays the slide-out transition.
	 */
	public void goBack(View v){
		AppHelper.clearCacheAsync(this);
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.fade_out_500);
	}

	public void onClickBackOneStep(View view){
		navigateUp();
	}

	/**
	 * Return an icon according to the file type
	 * */
	private Drawable iconForFile(String fileName){
		Drawable icon=null;
		try{
			if(fileName.endsWith(".txt"))
				icon=textIcon;
			else if(fileName.endsWith(".jpg")||fileName.endsWith(".png"))
				icon=imageIcon;
			else if(fileName.endsWith(".mp3")||fileName.endsWith(".wav"))
				icon=audioIcon;
			else if(fileName.endsWith(".avi")||fileName.endsWith(".mp4")||fileName.endsWith(".3gp"))
				icon=videoIcon;
			else if(fileName.endsWith(".apk"))
				icon=defaultIcon;
			else if(fileName.endsWith(".xlsx")||fileName.endsWith(".xls"))
				icon=excelIcon;
			else if(fileName.endsWith(".doc")||fileName.endsWith(".docx"))
				icon=wordIcon;
			else if(fileName.endsWith(".epub"))
				icon=epubIcon;
			else if(fileName.endsWith(".xml"))
				icon=xmlIcon;
			else if(fileName.endsWith(".html"))
				icon=htmlIcon;
			else if(fileName.endsWith(".gz")||fileName.endsWith(".tar")||
					fileName.endsWith(".rar")||fileName.endsWith(".bz2")||fileName.endsWith(".7z")||fileName.endsWith(".tgz"))
				icon=archiveIcon;
			else if(fileName.endsWith(".zip"))
				icon=zipIcon;
			else if(fileName.endsWith(".pdf"))
				icon=pdfIcon;
			else
				icon=fileIcon;
		}
		catch(Exception e){}
		return icon;
	}

	/**
	 * Opens a tapped row: type 0 (a folder) extends currentPath and relists it, and any other type
	 * downloads the file and opens it locally.
	 */
	private void openItem(final ViewHolder holder){
		try{
			if(holder!=null){
					if(holder.type==0){
						//open folder
						listState=listView.onSaveInstanceState();
						// Clears the rows now so the old folder's entries are not shown while the
						// new listing loads.
						items.clear();
						//if root folder
						if(currentPath.contentEquals("/"))
							currentPath=currentPath+holder.nameView.getText();
						else
							currentPath=currentPath+"/"+holder.nameView.getText();
						new ListFolderTask().execute(currentPath);
						// A new folder starts at the top; only navigateUp turns restoring back on.
						restoreListState=false;
					}
					else{
						//open file
						pendingName=holder.nameView.getText().toString();
						new DownloadTask().execute(holder);
					}
			}
		}
		catch(Exception e){
			FirebaseCrash.report(e);
		}
	}

	/**
	 * Display the list of items
	 * */
	private void showListView(){
		try{
		final int selectedColor=getResources().getColor(R.color.color_2);
		final int normalColor=getResources().getColor(R.color.color_13);
		final int secondaryColor=getResources().getColor(R.color.f_color_14);
		adapter=new FileAdapter(ManagerDropboxActivity.this, R.layout.folder_file_row_list, items);
		if(listView!=null&&adapter!=null){
			// A cache colour hint of 0 stops the list from painting an opaque background while it
			// scrolls.
			listView.setCacheColorHint(0);
			listView.setAdapter(adapter);
			//restore the scroll position of the list
			if(listState!=null&&restoreListState){
				listView.onRestoreInstanceState(listState);
			}
			listView.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(final AdapterView<?> parent,
						final View itemView, final int position, final long id) {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							//holds a reference to a row. tag of each row points to this object
							final ViewHolder holder=(ViewHolder)itemView.getTag();
							if(selectMode){
								//remove or add file when multiple selection is on
								FileItem item=(FileItem)holder.icon.getTag();
								if(selectedItems.contains(item)){
									holder.nameView.setTextColor(normalColor);
									holder.descriptionView.setTextColor(secondaryColor);
									holder.dateView.setTextColor(secondaryColor);
									selectedItems.remove(item);
								}
								else{
									holder.nameView.setTextColor(selectedColor);
									holder.descriptionView.setTextColor(selectedColor);
									holder.dateView.setTextColor(selectedColor);
									selectedItems.add(item);
								}
								// The counter is read from selectedItems after each toggle, so it
								// always matches the list size.
								selectedCountText.setText((selectedItems.size())+" "+getString(R.string.selected));
							}
							else{
								openItem(holder);
							}
						}
					});
				}
			});
			listView.setOnItemLongClickListener(new OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View itemView, int position, long id) {
					// showSelectMenu clears selectedItems, so the long-pressed row becomes the
					// first selected item.
					if(!selectMode)
						showSelectMenu(null);
					ViewHolder holder=(ViewHolder)itemView.getTag();
					if(holder!=null){
						//add file to selected files
						FileItem item=(FileItem)holder.icon.getTag();
						if(!selectedItems.contains(item)){
							selectedItems.add(item);
							holder.nameView.setTextColor(selectedColor);
							holder.descriptionView.setTextColor(selectedColor);
							holder.dateView.setTextColor(selectedColor);
							selectedCountText.setText((selectedItems.size())+" "+getString(R.string.selected));
						}
					}
					// Consuming the long press stops it from also counting as a tap that would
					// toggle the row straight back.
					return true;
				}

			});
			// Only one of the two views is visible at a time; showGridView does the reverse.
			gridView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
			listView.startAnimation(fadeInAnimation);
			loadingBar=(ProgressBar)findViewById(R.id.barloading);
			if(loadingBar!=null)
				loadingBar.setVisibility(View.GONE);
		}
		}catch(Exception e){}
	}

	/**
	 * Grid version of showListView. Grid rows have only an icon and a name, so selection recolours
	 * only the name.
	 */
	private void showGridView(){
		try{
		final int selectedColor=getResources().getColor(R.color.color_2);
		final int normalColor=getResources().getColor(R.color.color_13);
		adapter=new FileAdapter(ManagerDropboxActivity.this, R.layout.folder_file_row_grid, items);
		listView.setVisibility(View.INVISIBLE);
		gridView.setAdapter(adapter);
		gridView.setSelector(R.drawable.background_v12);
		gridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(final AdapterView<?> parent, final View itemView, final int position,
					final long id) {
					final ViewHolder holder=(ViewHolder)itemView.getTag();
					if(selectMode){
						//remove or add file when multiple selection is on
						FileItem item=(FileItem)holder.icon.getTag();
						if(selectedItems.contains(item)){
							holder.nameView.setTextColor(normalColor);
							selectedItems.remove(item);
						}
						else{
							holder.nameView.setTextColor(selectedColor);
							selectedItems.add(item);
						}
						selectedCountText.setText((selectedItems.size())+" "+getString(R.string.selected));
					}
					else{
						openItem(holder);
					}
			}
		});
		gridView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Enters select mode without adding the pressed item. Returning false leaves the
				// long press unconsumed.
				if(!selectMode)
					showSelectMenu(null);	
				return false;
			}
		});
		loadingBar=(ProgressBar)findViewById(R.id.barloading);
		if(loadingBar!=null)
			loadingBar.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		gridView.startAnimation(fadeInAnimation);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Compare file name when sorting
	 * */
	private static Comparator<FileItem> nameComparator=new Comparator(){
		@Override
		public int compare(Object object1, Object object2) {
			return compareItems((FileItem) object1, (FileItem) object2);
		}

		public int compareItems(FileItem m1, FileItem m2) {
			int result = 0;
			try{
			result=m1.name.compareToIgnoreCase(m2.name);
			}catch(ArrayIndexOutOfBoundsException ex){}
			return result;
		}
	};

	/**
	 * Sort elements before passing to adapter
	 * */
	private ArrayList<FileItem> sortItems(ArrayList<FileItem> items){
		try{
			Collections.sort(items,nameComparator);
			//gather files and folders
			ArrayList<FileItem> folders=new ArrayList<FileItem>();
			ArrayList<FileItem> files=new ArrayList<FileItem>();
			for(FileItem item:items){
				if(item.isFolder==0){
					folders.add(item);
				}
				else{
					files.add(item);
				}
			}
			// The same list object is refilled and returned, so the adapter backed by it sees the
			// new order.
			items.clear();
			//re-add the sorted files and folders,folders first
			for(FileItem item:folders){
				items.add(item);
			}
			for(FileItem item:files){
				items.add(item);
			}
			folders.clear();
			files.clear();
		}
		catch(Exception e){}
		return items;
	}

	/**
	 * Add a new item to adapter
	 * */
	private void addItem(final String name,final int size,final String info,final Drawable icon,final int isFolder,final String filePath,final String id){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FileItem item=new FileItem();
				item.name=name;
				if(size==-1)
					item.subtitle=folderLabel;
				else
					item.subtitle=AppHelper.formatSize(size);
				item.size=size;
				item.info=info;
				item.icon=icon;
				item.isFolder=isFolder;
				item.path=filePath;
				item.id=id;
				items.add(item);
			}
		});
	}

	/**
	 * Same posting pattern, but into the given list with a ready-made subtitle; id and size keep
	 * their defaults.
	 */
	private void addItemTo(final String name,final String subtitle,final String info,final Drawable icon,final int isFolder,final String filePath,final ArrayList<FileItem> itemList){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FileItem item=new FileItem();
				item.name=name;
				item.subtitle=subtitle;
				item.info=info;
				item.icon=icon;
				item.isFolder=isFolder;
				item.path=filePath;
				itemList.add(item);
			}
		});
	}

	/**
	 * Go up one folder, or leave the activity at the root
	 * */
	private void navigateUp(){
		try{
			if(currentPath.contentEquals("/")||currentPath.contentEquals("")){
				AppHelper.clearCacheAsync(this);
				finish();
				overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.fade_out_500);
				return;
			}
			//discover path
			String[] dirs=currentPath.split("/+");
			currentPath="";
			// For a single level such as "/Docs", only the empty first part is left and skipped,
			// so the result is "" and is turned into "/" below.
			for(int i=0;i<dirs.length-1;i++){
				if(!dirs[i].contentEquals("")){
					currentPath=currentPath+"/"+dirs[i];
				}
			}
			//check if the activity is terminated
			if(!isFinishing()){
				//empty list
				items.clear();
				// Rebinding the adapter over the cleared list blanks the view until the new
				// listing arrives.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			if(currentPath.contentEquals(""))
				currentPath=currentPath+"/";
			//check if the activity is terminated
			if(!isFinishing())
				new ListFolderTask().execute(currentPath);
			//restore list state
			restoreListState=true;
			updatePathBar();
		}
		catch(Exception e){
			//terminate the activity if an error occurred
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: a root element first, then one element per path component, each
	 * tagged with the cumulative path up to it. For example, "/Docs/Work" gives root, "Docs"
	 * tagged "/Docs" and "Work" tagged "/Docs/Work". A tap relists that path, and the listing's
	 * applyResult redraws this bar.
	 */
	private void updatePathBar(){
		try{
			LinearLayout pathView=(LinearLayout)findViewById(R.id.path);
			if(pathView!=null){
				pathView.removeAllViews();
				if(currentPath!=null){
					String[] directories=currentPath.split("/");
					if(directories!=null){
						LayoutInflater layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						// Passing the parent gives the element proper layout params, and false
						// keeps it detached until addView.
						LinearLayout element=(LinearLayout)layoutInflater.inflate(R.layout.path_elements, (ViewGroup)pathView.getParent(), false);
						final TextView text=(TextView)element.findViewById(R.id.path_text);
						text.setBackgroundResource(R.drawable.background_v11);
						text.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// Breadcrumb taps are ignored in select mode so the selection
								// stays tied to the folder shown.
								if(!selectMode){
									currentPath="/";
									new ListFolderTask().execute(currentPath);
								}
							}
						});
						pathView.addView(element);
						String currentDir=null;
						for(String s:directories){
							//shave slashes
							if(s!=null&&!s.contentEquals("")){
								if(currentDir==null)
									currentDir="/"+s;
								else
									currentDir=currentDir+"/"+s;
								element=(LinearLayout)layoutInflater.inflate(R.layout.path_elements, (ViewGroup)pathView.getParent(), false);
								final TextView t=(TextView)element.findViewById(R.id.path_text);
								t.setText(s);
								t.setTag(currentDir);
								AppHelper.applyFont(t,ManagerDropboxActivity.this);
								t.setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										if(!selectMode){
										String s;
										// If the tag cannot be read as a String, the bar falls
										// back to listing root.
										try{
											s=(String)v.getTag();
										}
										catch(Exception e){
											currentPath="/";
											new ListFolderTask().execute(currentPath);
											return;
										}
										catch(Throwable e){
											currentPath="/";
											new ListFolderTask().execute(currentPath);
											throw e;
										}
										currentPath=s;
										new ListFolderTask().execute(currentPath);
									    }
									}
								});
								pathView.addView(element);
							}
						}
					}
				}
				// Scrolls so the deepest folder stays in view.
				scrollPathToEnd();
			}
		}
		catch(Exception e){
			FirebaseCrash.report(e);
		}
	}
	
	/**
	 * The thread only posts fullScroll onto the view's message queue, so the scroll runs after the
	 * breadcrumb views just added have been laid out. The thread is started only when the scroll
	 * view exists.
	 */
	private void scrollPathToEnd(){
		final HorizontalScrollView scroll=(HorizontalScrollView)findViewById(R.id.path_scroll);
		final Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				scroll.post(new Runnable(){
					@Override
					public void run() {
						scroll.fullScroll(View.FOCUS_RIGHT);						
					}
				});
				
			}
		});
		if(scroll!=null){
				thread.start();
		}
	}
	
	/**
	 * Chooses a viewer for a downloaded local file by its suffix. Known types go straight to an
	 * app screen or AppHelper call, and anything else opens a dialog letting the user choose text,
	 * image, audio, video or a general open.
	 */
	private void openFile(final String path){
		try{
			if(path!=null){
				if(path.endsWith(".apk")){
						AppHelper.installApk(ManagerDropboxActivity.this, path);
				}
				else{
					if(path.endsWith(".txt")){
							AppHelper.openTextFile(ManagerDropboxActivity.this, path);
					}
					else if(path.endsWith(".png")||path.endsWith(".jpg")){
							// The image viewer reads the storage type and path from AppState
							// rather than from the intent.
							AppState.storageType=1;
							AppState.currentPath= path;
							Intent intent=new Intent(ManagerDropboxActivity.this,ImageDetailActivity.class);
							intent.putExtra("hideMenu",true);
							startActivity(intent);
							overridePendingTransition(R.anim.tr_from_right_to_left_2,
									R.anim.fade_out_500);
					}
					else if(path.endsWith(".mp3")||path.endsWith(".wav")||path.endsWith(".wma")){
							//reset the stored audio list
			      			try{new File(getDir("store", Context.MODE_PRIVATE),"audio_list").delete();}catch(Exception e){}
				      		AudioPlayService.audioFileLocation=path;
							Intent intent=new Intent(ManagerDropboxActivity.this,AudioPlayerActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.tr_from_right_to_left_2,
									R.anim.fade_out_500);	
					}
					else if(path.endsWith(".avi")||path.endsWith(".mp4")||path.endsWith(".3gp")){
							AppState.currentVideoPath = path;
							startActivity(new Intent(ManagerDropboxActivity.this,VideoPlayerActivity.class));
					}
					else if(path.endsWith(".zip")){
							AppHelper.openZipFile(ManagerDropboxActivity.this, path);
					}
					else{
						// Each option in this dialog opens the same path with a different handler,
						// then dismisses the dialog.
						final Dialog dialog=AppHelper.createDialog(this, R.layout.custom_dialog_9, true);
						try{
						((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.text),this);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.image),this);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.audio),this);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.video),this);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.general),this);
						AppHelper.applyFont((TextView)dialog.findViewById(R.id.app_name),this);
						((TextView)dialog.findViewById(R.id.text)).
						setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppHelper.openTextFile(ManagerDropboxActivity.this,path);
								dialog.dismiss();
							}
						});
						((TextView)dialog.findViewById(R.id.image)).
						setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppHelper.openImageFile(ManagerDropboxActivity.this,path);
								dialog.dismiss();
							}
						});
						((TextView)dialog.findViewById(R.id.audio)).
						setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppHelper.openAudioFile(ManagerDropboxActivity.this,path);
								dialog.dismiss();
							}
						});
						((TextView)dialog.findViewById(R.id.video)).
						setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppHelper.openVideoFile(ManagerDropboxActivity.this,path);
								dialog.dismiss();
							}
						});
						((TextView)dialog.findViewById(R.id.general)).
						setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								AppHelper.openAnyFile(ManagerDropboxActivity.this,path);
								dialog.dismiss();
							}
						});
						dialog.show();
						}catch(Exception e){FirebaseCrash.report(e);}
					}
				}
			}			
		}catch(Exception e){FirebaseCrash.report(e);}
	}
	
	@Override
	public void onBackPressed() {
		if(selectMode){
			OnClickSelectDone(null);
			return;
		}
		if(clipboardMenuView!=null){
			OnClickHideClipboardMenu(null);
			return;
		}
		if(deleteMenuView!=null){
			OnClickHideDeleteMenu(null);
			return;
		}
		navigateUp();
	}
	
	/**
	 * Dispatches a popup menu choice, then hides the popup. Delete opens a confirmation overlay
	 * that keeps the selection, and rename needs exactly one selected item.
	 */
	public void OnClickPrefs(View view){
		try{
		switch(view.getId()){
			case R.id.menu_cut:
				//store cut operation
				setClipboardMode(0);
			break;
			case R.id.menu_copy:
				//store copy operation
				setClipboardMode(1);
			break;
			case R.id.menu_delete:
				new DeleteConfirmTask().execute(new String[]{});
			break;
			case R.id.menu_rename:
				showRenameDialog();
			break;
			case R.id.menu_copy_1:
				try{
					//store file paths
					ArrayList<String> paths=new ArrayList<String>();
					for(FileItem item:selectedItems){
						if(item.isFolder==0)
							paths.add(item.path+"||folder"+"||"+item.name+"||-1");
						else
							paths.add(item.path+"||file"+"||"+item.name+"||"+item.size);
					}
					AppHelper.saveStringList(paths, ManagerDropboxActivity.this, "files_to_copy");
					//pick file copy destination
					Intent pickDestination=new Intent(ManagerDropboxActivity.this,PickFolder.class);
					// copy_from is 3 for every entry here, while copy_to varies with the chosen
					// menu item (0, 1, 2 or 4).
					pickDestination.putExtra("copy_from",3);pickDestination.putExtra("copy_to",0);
					startActivity(pickDestination);
					OnClickSelectDone(null);
				}
				catch(Exception e){}
			break;
			case R.id.menu_copy_2:
				try{
					//store file paths
					ArrayList<String> paths=new ArrayList<String>();
					for(FileItem item:selectedItems){
						if(item.isFolder==0)
							paths.add(item.path+"||folder"+"||"+item.name+"||-1");
						else
							paths.add(item.path+"||file"+"||"+item.name+"||"+item.size);
					}
					AppHelper.saveStringList(paths, ManagerDropboxActivity.this, "files_to_copy");
					//pick file copy destination
					Intent pickDestination=new Intent(ManagerDropboxActivity.this,PickFolder.class);
					pickDestination.putExtra("copy_from",3);pickDestination.putExtra("copy_to",1);
					startActivity(pickDestination);
					OnClickSelectDone(null);
				}
				catch(Exception e){}
			break;
			case R.id.menu_copy_3:
				try{
					//store file paths
					ArrayList<String> paths=new ArrayList<String>();
					for(FileItem item:selectedItems){
						if(item.isFolder==0)
							paths.add(item.path+"||folder"+"||"+item.name+"||-1");
						else
							paths.add(item.path+"||file"+"||"+item.name+"||"+item.size);
					}
					AppHelper.saveStringList(paths, ManagerDropboxActivity.this, "files_to_copy");
					//pick file copy destination
					Intent pickDestination=new Intent(ManagerDropboxActivity.this,PickFolder.class);
					pickDestination.putExtra("copy_from",3);pickDestination.putExtra("copy_to",2);
					startActivity(pickDestination);
					OnClickSelectDone(null);
				}
				catch(Exception e){}
			break;
			case R.id.menu_copy_4:
				try{
					//store file paths
					ArrayList<String> paths=new ArrayList<String>();
					for(FileItem item:selectedItems){
						if(item.isFolder==0)
							paths.add(item.path+"||folder"+"||"+item.name+"||-1");
						else
							paths.add(item.path+"||file"+"||"+item.name+"||"+item.size);
					}
					AppHelper.saveStringList(paths, ManagerDropboxActivity.this, "files_to_copy");
					//pick file copy destination
					Intent pickDestination=new Intent(ManagerDropboxActivity.this,PickFolder.class);
					pickDestination.putExtra("copy_from",3);pickDestination.putExtra("copy_to",4);
					startActivity(pickDestination);
					OnClickSelectDone(null);
				}
				catch(Exception e){}
			break;
	}
		// Runs after every choice; for cut and copy, setClipboardMode has already removed the
		// popup, so this call does nothing.
		OnClickHideMenu(null);
		}catch(Exception e){}
	}
	
	/**
	 * Moves the current selection into the clipboard and records mode 0 (cut) or 1 (copy). It
	 * swaps in the paste button and leaves select mode. It does nothing when nothing is selected.
	 */
	private void setClipboardMode(int mode){
		try{
			if(selectedItems!=null&&selectedItems.size()>0){
				ImageButton paste=(ImageButton)findViewById(R.id.imageButton3);
				paste.setVisibility(View.VISIBLE);
				ImageButton clipboard=(ImageButton)findViewById(R.id.imageButton4);
				clipboard.setVisibility(View.INVISIBLE);
				//store clipboard operation
				AppHelper.setIntPreference(ManagerDropboxActivity.this,"clipboard_operation",mode);
				if(selectMenuView!=null){
					selectMenuView.setVisibility(View.INVISIBLE);
					Animation fadeOut=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_out_2);
					selectMenuView.startAnimation(fadeOut);
					((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);
					selectMenuView=null;
				}
				selectMode=false;
				selectAllFlag=false;
				adapter.notifyDataSetChanged();
				//store selected items to clipboard
				clipboardItems.addAll(selectedItems);
				OnClickHideMenu(null);
				OnClickSelectDone(null);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Opens the clipboard overlay only when a mode is stored, the clipboard holds items, and the
	 * overlay is not already showing.
	 */
	public void OnClickPaste(View view){
		//paste selected items to destination folder
		try{
			int operation=AppHelper.getIntPreference(ManagerDropboxActivity.this,"clipboard_operation",-1);
			if(operation!=-1&&clipboardItems!=null&&clipboardItems.size()>0){
				if(clipboardMenuView==null)
					new ClipboardMenuTask().execute(new String[]{});
			}
		}catch(Exception e){}
	}
	
	/**
	 * The preference is written first because FileAdapter and ListFolderTask read sort_type when
	 * they are constructed.
	 */
	public void OnClickSortList(View view){
		try{AppHelper.setIntPreference(ManagerDropboxActivity.this,"sort_type",0);
		ImageButton list=(ImageButton)findViewById(R.id.imageButton1);
		list.setVisibility(View.INVISIBLE);
		ImageButton grid=(ImageButton)findViewById(R.id.imageButton2);
		grid.setVisibility(View.VISIBLE);
		showListView();
		}catch(Exception e){}
	}
	
	public void OnClickSortGrid(View view){
		try{AppHelper.setIntPreference(ManagerDropboxActivity.this,"sort_type",1);
		ImageButton list=(ImageButton)findViewById(R.id.imageButton1);
		list.setVisibility(View.VISIBLE);
		ImageButton grid=(ImageButton)findViewById(R.id.imageButton2);
		grid.setVisibility(View.INVISIBLE);
		showGridView();
		}catch(Exception e){}
	}
	
	/**
	 * getView colours rows from selectedItems, so notifyDataSetChanged is enough to repaint every
	 * row's selection state.
	 */
	public void OnClickSelectAll(View view){
		try{
			selectAllFlag=!selectAllFlag;
			selectedItems.clear();
			if(selectAllFlag){
				for(FileItem item:items){
					selectedItems.add(item);
				}
			}
			adapter.notifyDataSetChanged();
			selectedCountText.setText((selectedItems.size())+" "+getString(R.string.selected));
		}catch(Exception e){}
	}
	
	/**
	 * Shows the action popup for the current selection below the select bar. The top padding
	 * equals the bar's height, so the popup can be shown only while selectMenuView exists. Rename
	 * and its divider are hidden when more than one item is selected.
	 */
	public void OnClickShowMenu(View view){
		//show action commands as a popup menu
		try{
			if(selectedItems!=null&&selectedItems.size()>0){
				FrameLayout layout=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				popupMenuView=(RelativeLayout)View.inflate(ManagerDropboxActivity.this,R.layout.menu_6,null);
				AppHelper.applyFont((TextView)popupMenuView.findViewById(R.id.menu_cut),this);
				AppHelper.applyFont((TextView)popupMenuView.findViewById(R.id.menu_copy),this);
				TextView menuItem=(TextView)popupMenuView.findViewById(R.id.menu_copy_1);
				menuItem.setText(getString(R.string.copy_to)+" "+getString(R.string.sd_card));
				TextView menuItem2=(TextView)popupMenuView.findViewById(R.id.menu_copy_2);
				menuItem2.setText(getString(R.string.copy_to)+" "+getString(R.string.google_drive));
				TextView menuItem3=(TextView)popupMenuView.findViewById(R.id.menu_copy_3);
				menuItem3.setText(getString(R.string.copy_to)+" "+getString(R.string.onedrive));
				TextView menuItem4=(TextView)popupMenuView.findViewById(R.id.menu_copy_4);
				menuItem4.setText(getString(R.string.copy_to)+" "+getString(R.string.box));
				AppHelper.applyFont(menuItem,this);
				AppHelper.applyFont(menuItem2,this);
				AppHelper.applyFont(menuItem3,this);
				AppHelper.applyFont(menuItem4,this);
				AppHelper.applyFont((TextView)popupMenuView.findViewById(R.id.menu_delete),this);
				AppHelper.applyFont((TextView)popupMenuView.findViewById(R.id.menu_rename),this);
				if(selectedItems!=null&&selectedItems.size()>1){
					popupMenuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
					((TextView)popupMenuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
				}
				popupMenuView.setPadding(0,selectMenuView.getHeight(),0,0);
				layout.addView(popupMenuView, params);
				Animation fadeIn=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);
				popupMenuView.startAnimation(fadeIn);
			}
		}catch(Exception e){}
	}
	
	/**
	 * Removes the popup at once and nulls it, so later calls do nothing.
	 */
	public void OnClickHideMenu(View view){
		try{
			if(popupMenuView!=null){
				//hide menu
				popupMenuView.setVisibility(View.INVISIBLE);
				Animation fadeOut=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_out_2);
				popupMenuView.startAnimation(fadeOut);
				((ViewManager)popupMenuView.getParent()).removeView(popupMenuView);
				popupMenuView=null;
			}
		}catch(Exception e){}
	}
	
	public void OnClickHideClipboardMenu(View view){
		//hide clipboard menu
		try{
			if(clipboardMenuView!=null){
				//hide menu
				clipboardMenuView.setVisibility(View.INVISIBLE);
				Animation animation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.tr_from_left_to_right_1);
				clipboardMenuView.startAnimation(animation);
				((ViewManager)clipboardMenuView.getParent()).removeView(clipboardMenuView);
				clipboardMenuView=null;
			}
		}catch(Exception e){}
	}
	
	/**
	 * Hides the overlay first, then pastes into currentPath; PasteTask empties the clipboard when
	 * it finishes.
	 */
	public void OnClickClipboardPaste(View view){
		OnClickHideClipboardMenu(null);
		new PasteTask().execute(new String[]{});
	}
	
	/**
	 * Resets the clipboard completely: empties the selection and the clipboard, stores -1 as the
	 * mode, swaps the paste button back to the clipboard button, and closes the overlay.
	 */
	public void OnClickClipboardClaer(View view){
		try{
			selectedItems.clear();
			clipboardItems.clear();
			//clear clipboard operation pref
			AppHelper.setIntPreference(ManagerDropboxActivity.this,"clipboard_operation",-1);
			ImageButton pasteMenu=(ImageButton)findViewById(R.id.imageButton3);
			pasteMenu.setVisibility(View.INVISIBLE);
			ImageButton clipboard=(ImageButton)findViewById(R.id.imageButton4);
			clipboard.setVisibility(View.VISIBLE);
		}catch(Exception e){}
		OnClickHideClipboardMenu(null);
	}
	
	/**
	 * Clear clipboard before entering select mode
	 * */
	public void OnClickSelectMode(View view){
		try{
			OnClickClipboardClaer(null);
			if(selectMenuView==null){
				showSelectMenu(null);
				selectedCountText.setText("0"+" "+getString(R.string.selected));
			}
		}catch(Exception e){}
	}
	
	/**
	 * Show top menu for selecting/copying/cutting items
	 * */
	public void showSelectMenu(View view){
		try{
			FrameLayout layout=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			selectMenuView=(RelativeLayout)View.inflate(ManagerDropboxActivity.this,R.layout.select_on_top_elements,null);
			layout.addView(selectMenuView, params);
			Animation fadeIn=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);
			selectMenuView.startAnimation(fadeIn);
			selectMode=true;
			//select nothing
			if(selectedItems!=null)
				selectedItems.clear();
			selectedCountText=(TextView)selectMenuView.findViewById(R.id.titletext);
			AppHelper.applyFont(selectedCountText,this);
		}catch(Exception e){}
	}
	
	/**
	 * Exit select mode,cancel any operation
	 * */
	public void OnClickSelectDone(View view){
		try{
			if(selectMenuView!=null){
				selectMenuView.setVisibility(View.INVISIBLE);
				Animation fadeOut=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_out_2);
				selectMenuView.startAnimation(fadeOut);
				((ViewManager)selectMenuView.getParent()).removeView(selectMenuView);
				selectMenuView=null;
			}
			selectMode=false;
			selectAllFlag=false;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu(null);
		}catch(Exception e){}
	}
	
	/**
	 * The confirm button of the delete overlay. DeleteTask reads selectedItems on its worker
	 * thread, and the selection is cleared only when that task reports back.
	 */
	public void OnClickDelete(View view){
		new DeleteTask().execute(new String[]{});
		OnClickHideDeleteMenu(null);
	}
	
	public void OnClickHideDeleteMenu(View view){
		try{
			if(deleteMenuView!=null){
				deleteMenuView.setVisibility(View.INVISIBLE);
				Animation animation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.tr_from_left_to_right_1);
				deleteMenuView.startAnimation(animation);
				((ViewManager)deleteMenuView.getParent()).removeView(deleteMenuView);
				deleteMenuView=null;
			}
		}catch(Exception e){}
	}
	
	/**
	 * Enter new name of the selected item
	 * */
	private void showRenameDialog(){
		final Dialog dialog=new Dialog(ManagerDropboxActivity.this);
		try{dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);}catch(Exception e){}
		try{
		  dialog.setContentView(R.layout.custom_dialog_12);
		  dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		  final EditText nameInput=(EditText)dialog.findViewById(R.id.editText1);
		  //just one file is selected
		  if(selectedItems!=null&&selectedItems.size()==1){
			  renameTarget=selectedItems.get(0);
		  }
		  nameInput.setText(renameTarget.name);
		  Button ok=(Button)dialog.findViewById(R.id.button1);
		  ok.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						String newName=nameInput.getText().toString().trim();
						if(!newName.contentEquals("")){
							new RenameTask().execute(newName);
						}
					}
					catch(Exception ex){}
					dialog.dismiss();
				}
		    });
		    Button cancel=(Button)dialog.findViewById(R.id.button2);
		    cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
		    });
		    AppHelper.applyFont(nameInput,ManagerDropboxActivity.this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button1),ManagerDropboxActivity.this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button2),ManagerDropboxActivity.this);
		    AppHelper.applyFont((TextView)dialog.findViewById(R.id.textView1),ManagerDropboxActivity.this);
		    dialog.getWindow().
			setSoftInputMode(WindowManager.LayoutParams.
			SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    dialog.show();
		}
		catch(Exception e){}
	}
	
	/**
	 * Enter name of new folder
	 * */
	public void OnClickNewFolder(View v){
		final Dialog dialog=new Dialog(ManagerDropboxActivity.this);
		try{dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);}catch(Exception e){}
		try{
		  dialog.setContentView(R.layout.custom_dialog_12);
		  dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		  TextView titleView=(TextView)dialog.findViewById(R.id.textView1);
		  titleView.setText(R.string.new_folder);
		  final EditText nameInput=(EditText)dialog.findViewById(R.id.editText1);
		  nameInput.setHint(getString(R.string.folder));
		  nameInput.setHintTextColor(getResources().getColor(R.color.color_5));
		  Button ok=(Button)dialog.findViewById(R.id.button1);
		  ok.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						String name=nameInput.getText().toString().trim();
						if(!name.contentEquals(""))
							new CreateFolderTask().execute(name);
					}
					catch(Exception ex){
						Toast.makeText(ManagerDropboxActivity.this,getString(R.string.failed),Toast.LENGTH_LONG).show();
					}
					dialog.dismiss();
				}
		    });
		    Button cancel=(Button)dialog.findViewById(R.id.button2);
		    cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
		    });
		    AppHelper.applyFont(nameInput,ManagerDropboxActivity.this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button1),ManagerDropboxActivity.this);
		    AppHelper.applyFont((Button)dialog.findViewById(R.id.button2),ManagerDropboxActivity.this);
		    AppHelper.applyFont(titleView,ManagerDropboxActivity.this);
		    dialog.getWindow().
			setSoftInputMode(WindowManager.LayoutParams.
			SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    dialog.show();
		}
		catch(Exception e){}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
		gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
			gridView.setNumColumns(5);
		else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT)
			gridView.setNumColumns(3);
		}catch(Exception e){}
	}

	/**
	 * Wraps an OutputStream, counts the bytes passed through it, and reports the running count and
	 * the expected total after every write. It does not override close, so the caller closes the
	 * wrapped stream.
	 */
	public static class ProgressOutputStream extends OutputStream {
		private OutputStream target;
		private ProgressListener listener;
		private long written;
		private long total;

		static public interface ProgressListener {
			void onProgress(long transferred, long total);
		}
		public ProgressOutputStream(long total,OutputStream target,ProgressListener listener) {
			super();
			this.target=target;
			this.listener=listener;
			written=0;
			this.total=total;
		}
		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
					target.write(buffer, offset, count);
					addProgress(count);
		}
		@Override
		public void write(byte[] buffer) throws IOException {
			target.write(buffer);
			addProgress(buffer.length);
		}

		@Override
		public void write(int oneByte) {
			// A failed single-byte write is swallowed and still counted as one byte of progress.
			try{target.write(oneByte);}
			catch(Exception e){};
			addProgress(1);
		}
		/**
		 * Adds to the running total and always notifies the listener, so the listener must not be
		 * null.
		 */
		private void addProgress(int n) {
			written+=n;
			listener.onProgress(written,total);
		}
	}

	/**
	 * Caches one row's views. Grid rows leave descriptionView and dateView null. type, path and
	 * size are copied from the bound FileItem so a tap can open or download the item without
	 * looking it up.
	 */
	class ViewHolder {
		TextView nameView;
		TextView descriptionView;
		TextView dateView;
		ImageView icon;
		int type;
		String path;
		long size;
	}

	/**
	 * One listed entry. isFolder is 0 for a folder and 1 for a file, and size is -1 for folders
	 * from a listing. id holds the entry's ".tag" string, and info holds the formatted
	 * modification date or "".
	 */
	protected class FileItem{
		protected String name;
		protected String subtitle;
		protected String info;
		protected Drawable icon;
		protected int isFolder;
		protected String path;
		protected String id;
		protected long size;
	}

	/**
	 * Binds FileItems to rows. The layout id given to the constructor is only passed to
	 * ArrayAdapter; getView chooses between list and grid rows from sortType. The holder field is
	 * reassigned on every getView call.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		private ArrayList<FileItem> items;
		private ViewHolder holder;
		/**
		 * Read once at construction, so switching modes requires building a new adapter, as
		 * showListView and showGridView do.
		 */
		private int sortType=AppHelper.getIntPreference(ManagerDropboxActivity.this,"sort_type",0);
		final int selectedColor=getResources().getColor(R.color.color_2);
		final int normalColor=getResources().getColor(R.color.color_13);
		final int secondaryColor=getResources().getColor(R.color.f_color_14);

		public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=convertView;
			try{
			if(sortType==0){
				if (view == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view =vi.inflate(R.layout.folder_file_row_list, parent,false);
					holder=new ViewHolder();
					holder.icon=(ImageView) view.findViewById(R.id.icon);
					holder.nameView=(TextView)view.findViewById(R.id.name);
					holder.nameView.setSelected(true);
					holder.descriptionView=(TextView)view.findViewById(R.id.description);
					holder.dateView=(TextView)view.findViewById(R.id.description_2);
					holder.dateView.setSelected(true);
					//cache the view in case of recycling
					view.setTag(holder);
				}
				else{
					//reuse the view
					holder=(ViewHolder) view.getTag();
				}
			}//show grid items
			else{
				if (view == null) {
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view =vi.inflate(R.layout.folder_file_row_grid, parent,false);
					holder=new ViewHolder();
					holder.icon=(ImageView) view.findViewById(R.id.imageView1);
					holder.nameView=(TextView)view.findViewById(R.id.textView1);
					holder.nameView.setSelected(true);
					view.setTag(holder);
				}
				else{
					holder=(ViewHolder) view.getTag();
				}
			}//grid mode finished
			final FileItem item=items.get(position);
			if(item!=null){
				//store this FileItem instead of storing the drawable
				holder.icon.setTag(item);
				// setBackground exists only from API 16, so older versions use the deprecated
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT>15)
					holder.icon.setBackground(item.icon);
				else
					holder.icon.setBackgroundDrawable(item.icon);
				holder.nameView.setText(item.name);
				if(sortType==0){
					holder.descriptionView.setText(item.subtitle);
					holder.dateView.setText(item.info);
				}
				holder.type=item.isFolder;
				holder.path=item.path;
				holder.size=item.size;
				// Colours are set on every bind because a recycled row keeps whatever colour its
				// previous item had.
				if(selectedItems!=null&&selectedItems.contains(item)){
					holder.nameView.setTextColor(selectedColor);
					if(sortType==0){
						holder.descriptionView.setTextColor(selectedColor);
						holder.dateView.setTextColor(selectedColor);
					}
				}
				else{
					holder.nameView.setTextColor(normalColor);
					if(sortType==0){
						holder.descriptionView.setTextColor(secondaryColor);
						holder.dateView.setTextColor(secondaryColor);
					}
				}
			}
			}catch(Exception e){}
			return view;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		//do not track user analytics if disabled
		if(AppHelper.getBooleanPreference(ManagerDropboxActivity.this,"analytics",true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		//do not track user analytics if disabled
		if(AppHelper.getBooleanPreference(ManagerDropboxActivity.this,"analytics",true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/**
	 * Downloads the file in a row into the app folder and opens it. onPreExecute shows a
	 * cancellable progress dialog, doInBackground empties the folder and streams the download
	 * through ProgressOutputStream, and onPostExecute opens the file or shows a failure toast.
	 */
	class DownloadTask extends AsyncTask<ViewHolder,Void,Void>{
		File outputFile;
		boolean failed;

		@Override
		protected void onPreExecute() {
			try{
				downloadCancelled=false;
				progressDialog=AppHelper.createDialog(ManagerDropboxActivity.this, R.layout.progress_1, true);
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
							downloadCancelled=true;
							// cancel(false) does not stop the running download, but AsyncTask then
							// skips onPostExecute, so the file is not opened.
							cancel(false);
							progressDialog.dismiss();
					}
				});
				downloadProgressBar=(ProgressBar)progressDialog.findViewById(R.id.progressBar2);
				progressDialog.show();
			}
			catch(Exception e){}
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		protected void showResult(Void result){
			if(failed)//check for errors
				Toast.makeText(ManagerDropboxActivity.this,getString(R.string.failed),Toast.LENGTH_LONG).show();
			else
				openFile(outputFile.getPath());
			try{
				if(progressDialog!=null)
					progressDialog.dismiss();
			}catch(Exception e){}
		}

		@Override
		protected Void doInBackground(ViewHolder... holders){
			try{
				//prepare output folder
				File outputDir=new File(AppHelper.getAppFolderPath(ManagerDropboxActivity.this));
				//clear last app cache
				if(outputDir.exists()&&outputDir.isDirectory()){
					File[] oldFiles=outputDir.listFiles();
					for(File f:oldFiles){
						try{f.delete();}catch(Exception e){}
					}
				}
				else{
					outputDir.mkdir();
				}
				// Uses the name stored by openItem; a new tap changes pendingName before the next
				// task starts.
				outputFile=new File(outputDir,pendingName);
				FileOutputStream outputFileStream=null;
				try{
					//download the file from dropbox
					outputFileStream=new FileOutputStream(outputFile);
					dropboxClient.files().download(holders[0].path).download(new ProgressOutputStream(holders[0].size, outputFileStream, new ProgressOutputStream.ProgressListener(){
							@Override
							public void onProgress(long transferred, long total) {
								// Percent is computed in long arithmetic, and the bar updates only
								// when it lands on a multiple of 3. For example, 1536 of 2048
								// bytes gives 75, which updates the bar, and 1024 of 2048 gives
								// 50, which does not. A total of 0 skips updates entirely.
								if(total!=0){
									final int percent=(int) ((100*transferred)/total);
									//refresh GUI every 3 percents
									if(percent%3==0){
										if(!downloadCancelled){
											runOnUiThread(new Runnable(){
												@Override
												public void run(){
													try{
														downloadProgressBar.setProgress(percent);
													}catch(Exception e){}
												}});
										}
									}
								}
							}
						}));
				}
				catch(Exception e){
					FirebaseCrash.report(e);
					// Marks the download as failed so showResult shows a toast instead of opening
					// a partial file.
					failed=true;
				}
				finally{
					if(outputFileStream!=null){
						try {
							outputFileStream.close();
						} catch (IOException e) {}
					}
				}
			}
			catch(Exception e){
				failed=true;
			}
			return null;
		}
	}

	/**
	 * Lists one Dropbox folder and shows it. sortType is captured when the task is created, so a
	 * mode switch made during loading does not change which view this listing fills.
	 */
	class ListFolderTask extends AsyncTask<String,Void,Void>{
		int sortType=AppHelper.getIntPreference(ManagerDropboxActivity.this,"sort_type",0);

		@Override
		protected Void doInBackground(final String... paths) {
			return loadFolder(paths);
		}

		/**
		 * Runs on the UI thread before loading. It empties the rows, finds and hides both views,
		 * and shows the loading bar, so nothing stale is visible.
		 */
		@Override
		protected void onPreExecute() {
			//show animation get ready and clear views before drawing
			try{
				//check if the activity is terminated
				if(!isFinishing()){
					try{
						fadeInAnimation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in_2);
						//empty list before adding new items
						if(items!=null&&!items.isEmpty()){
							items.clear();
						}
						if(adapter!=null&&!adapter.isEmpty()){
							adapter.clear();
						}
					}catch(Exception e){}
					//hide previous view;
					listView=(ListView)findViewById(R.id.folder_file_lock_list);
					if(listView!=null)
						listView.setVisibility(View.GONE);
					//hide previous view
					gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
					if(gridView!=null)
						gridView.setVisibility(View.INVISIBLE);
					//show loading bar
					loadingBar=(ProgressBar)findViewById(R.id.barloading);
					if(loadingBar!=null)
						loadingBar.setVisibility(View.VISIBLE);
				}
			}catch(Exception e){}
		}

		@Override
		protected void onPostExecute(Void result) {
			applyResult(result);
		}

		/**
		 * Sorts the posted rows, fills the list or the grid, and redraws the breadcrumb bar for
		 * the folder just listed.
		 */
		protected void applyResult(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//confirm that the activity is not terminated before showing result
					boolean finished=isFinishing();
					try{
					if(!finished){
						items=sortItems(items);
						if(sortType==0)
							showListView();
						else
							showGridView();
						updatePathBar();
					}
					}catch(Exception e){}
				}
			});
		}

		/**
		 * Asks Dropbox for the folder's entries and posts one FileItem per entry. Nothing is
		 * loaded without a network connection, and any failure is reported and leaves the list
		 * empty.
		 */
		protected Void loadFolder(final String... paths) {
			try{
				//run at normal priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if(AppHelper.isNetworkAvailable(ManagerDropboxActivity.this)){
					if(dropboxClient==null){
						//create new client
						dropboxClient=AppHelper.createDropboxClient(ManagerDropboxActivity.this);
					}
					// Dropbox addresses root as an empty string, so "/" is rewritten in the
					// argument array only; currentPath keeps "/".
					if(paths[0].contentEquals("/"))
						paths[0]="";//root folder is passed as an empty string
					ListFolderResult listResult = dropboxClient.files().listFolderBuilder(paths[0]).withIncludeMediaInfo(false).withRecursive(false).start();
					final List<Metadata> entries=listResult.getEntries();
					if(listResult!=null&&!entries.isEmpty())
						for(final Metadata entry:entries){
							try{
								// Each entry's string form is parsed as JSON to read its ".tag",
								// size and client_modified fields.
								JSONObject json=new JSONObject(entry.toString());
								if(json.getString(".tag").contentEquals("folder")){
									addItem(entry.getName(), -1, "", folderIcon,0, entry.getPathDisplay(),json.getString(".tag"));
								}
								else{
									// If a step in this block throws, the later values keep their
									// defaults. The size stays 0, the date is blank, and lastIcon
									// may still hold the previous file's icon.
									int size=0;Date newDate=null;
									try{
										size=AppHelper.parseInt(json.getString("size"),0);
										lastIcon=iconForFile(entry.getName());
										// The timestamp is parsed with a US locale, and the date
										// is then formatted with the user's dateFormat pattern.
										newDate=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",Locale.US).parse(json.getString("client_modified"));
									}
									catch(Exception e){}
									addItem(entry.getName(), size,newDate==null?"":(String) DateFormat.format(dateFormat, newDate.getTime()), lastIcon,1,entry.getPathDisplay(),json.getString(".tag"));
								}
							}
							catch(Exception e){}
						}
				}
			}catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}
	}

	/**
	 * Builds the delete confirmation overlay listing the selected items. publishProgress in the
	 * worker makes onProgressUpdate inflate the overlay with a spinner. The worker copies the
	 * selection into a separate list, and onPostExecute shows that list and the confirm text.
	 */
	class DeleteConfirmTask extends AsyncTask<String,Void,Void>{
		/**
		 * These fields shadow the activity's items, adapter and listView, so the overlay's list
		 * does not replace the folder list underneath.
		 */
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeInAnimation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);

		@Override
		protected void onPreExecute() {};
		@Override
		protected Void doInBackground(String... params) {
			return collectSelected(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			showDeleteList(result);
		}
		@Override
		protected void onProgressUpdate(Void... progress) {
			showDeleteMenu(progress);
		};

		protected void showDeleteList(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//confirm that the activity is not terminated before showing result
					boolean finished=isFinishing();
					try{if(!finished){
					items=sortItems(items);
					try{
					adapter=new FileAdapter(ManagerDropboxActivity.this, R.layout.folder_file_row_list, items);
					if(listView!=null&&adapter!=null){
						listView.setCacheColorHint(0);
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						listView.startAnimation(fadeInAnimation);
					}
					}catch(Exception e){}
					if(progressBar!=null)
						progressBar.setVisibility(View.GONE);
					((TextView)deleteMenuView.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));
					AppHelper.applyFont(((TextView)deleteMenuView.findViewById(R.id.textView1)),ManagerDropboxActivity.this);
					AppHelper.applyFont(((Button)deleteMenuView.findViewById(R.id.button1)),ManagerDropboxActivity.this);
					AppHelper.applyFont(((Button)deleteMenuView.findViewById(R.id.button2)),ManagerDropboxActivity.this);
				  }
				}catch(Exception e){}
				}
			});
		}

		/**
		 * Copies each selected item with its own icon through addItemTo. The posts reach items on
		 * the UI thread before onPostExecute sorts them.
		 */
		protected Void collectSelected(final String... params) {
			try{
				//run at normal priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//display progress bar
				publishProgress();
				items=new ArrayList<FileItem>();
				if(selectedItems!=null){
					//gather files to be deleted
					for(FileItem item:selectedItems){
						if(item.isFolder==0){
							//store folder
							addItemTo(item.name, item.subtitle,item.info,folderIcon,0,item.path,items);
						}
						else{
							//store file
							lastIcon=iconForFile(item.name);
							addItemTo(item.name, item.subtitle,item.info,lastIcon,1,item.path,items);
						}
					}
				}
			}
			catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showDeleteMenu(Void...result){
			try{
				FrameLayout layout=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				deleteMenuView=(RelativeLayout)View.inflate(ManagerDropboxActivity.this,R.layout.menu_4,null);
				listView=(ListView)deleteMenuView.findViewById(R.id.listview1);
				if(listView!=null)
					listView.setVisibility(View.GONE);
				progressBar=(ProgressBar)deleteMenuView.findViewById(R.id.progress_loader);
				RelativeLayout titleBar=(RelativeLayout)findViewById(R.id.maintitlebar);
				// Padding by the title bar's height keeps the overlay's content below the title
				// bar.
				deleteMenuView.setPadding(0,titleBar.getHeight(),0,0);
				layout.addView(deleteMenuView, params);
				Animation fadeIn=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.tr_from_right_to_left_1);
				deleteMenuView.startAnimation(fadeIn);
			}catch(Exception e){}
		}
	}

	/**
	 * Same pattern as DeleteConfirmTask, for the clipboard overlay. It lists clipboardItems and
	 * titles the overlay "Cut" or "Copy" from the stored mode.
	 */
	class ClipboardMenuTask extends AsyncTask<String,Void,Void>{
		ArrayList<FileItem> items;
		FileAdapter adapter;
		ProgressBar progressBar;
		ListView listView;
		Animation fadeInAnimation=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.fade_in);

		@Override
		protected void onPreExecute() {};
		@Override
		protected Void doInBackground(String... params) {
			return collectClipboard(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			showClipboardList(result);
		}
		@Override
		protected void onProgressUpdate(Void... progress) {
			showClipboardMenu(progress);
		};

		protected void showClipboardList(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//confirm that the activity is not terminated before showing result
					boolean finished=isFinishing();
					try{if(!finished){
					items=sortItems(items);
					try{
					adapter=new FileAdapter(ManagerDropboxActivity.this, R.layout.folder_file_row_list, items);
					if(listView!=null&&adapter!=null){
						listView.setCacheColorHint(0);
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						listView.startAnimation(fadeInAnimation);
					}
					}catch(Exception e){}
					if(progressBar!=null)
						progressBar.setVisibility(View.GONE);
					int mode=AppHelper.getIntPreference(ManagerDropboxActivity.this,"clipboard_operation",-1);
					if(mode!=-1){
						// Only modes 0 and 1 change the title; any other stored value leaves the
						// layout's own text.
						if(mode==0){
							((TextView)clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+getString(R.string.cut));
						}
						if(mode==1){
							((TextView)clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+getString(R.string.copy));
						}
					}
					TextView textView2=(TextView)clipboardMenuView.findViewById(R.id.textView2);
					textView2.setVisibility(View.GONE);
					AppHelper.applyFont(((TextView)clipboardMenuView.findViewById(R.id.textView1)),ManagerDropboxActivity.this);
					AppHelper.applyFont(((TextView)clipboardMenuView.findViewById(R.id.textView2)),ManagerDropboxActivity.this);
					AppHelper.applyFont(((Button)clipboardMenuView.findViewById(R.id.button1)),ManagerDropboxActivity.this);
					AppHelper.applyFont(((Button)clipboardMenuView.findViewById(R.id.button2)),ManagerDropboxActivity.this);
				    }
				    }catch(Exception e){}
				    }
				});
		}

		protected Void collectClipboard(final String... params) {
			try{
				//run at normal priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//display progress bar
				publishProgress();
				items=new ArrayList<FileItem>();
				items=new ArrayList<FileItem>();
				if(clipboardItems!=null&&clipboardItems.size()>0){
					//gather files to be pasted
					for(FileItem item:clipboardItems){
						if(item.isFolder==0){
							addItemTo(item.name, item.subtitle,item.info,folderIcon,0,item.path,items);
						}
						else{
							lastIcon=iconForFile(item.name);
							addItemTo(item.name, item.subtitle,item.info,lastIcon,1,item.path,items);
						}
					}
				}
			}
			catch(Exception e){
				FirebaseCrash.report(e);
			}
			return null;
		}

		protected void showClipboardMenu(Void...result){
			try{
				FrameLayout layout=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				clipboardMenuView=(RelativeLayout)View.inflate(ManagerDropboxActivity.this,R.layout.menu_3,null);
				listView=(ListView)clipboardMenuView.findViewById(R.id.listview1);
				if(listView!=null)
					listView.setVisibility(View.GONE);
				progressBar=(ProgressBar)clipboardMenuView.findViewById(R.id.progress_loader);
				RelativeLayout titleBar=(RelativeLayout)findViewById(R.id.maintitlebar);
				clipboardMenuView.setPadding(0,titleBar.getHeight(),0,0);
				layout.addView(clipboardMenuView, params);
				Animation fadeIn=AnimationUtils.loadAnimation(ManagerDropboxActivity.this, R.anim.tr_from_right_to_left_1);
				clipboardMenuView.startAnimation(fadeIn);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Creates a folder named by the dialog inside currentPath, then relists the folder. A success
	 * toast appears only when Dropbox returned metadata with a name.
	 */
	class CreateFolderTask extends AsyncTask<String,Void,Void>{
		FolderMetadata createdFolder;
		@Override
		protected Void doInBackground(String... params) {
			return createFolder(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		protected void showResult(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try{
						//close the dialog
						if(progressDialog!=null)
							progressDialog.dismiss();
					} catch(Exception e){}
					AppHelper.vibrate(100,ManagerDropboxActivity.this);
					new ListFolderTask().execute(currentPath);
					if(createdFolder!=null&&createdFolder.getName()!=null){
						Toast.makeText(ManagerDropboxActivity.this,getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		@Override
		protected void onPreExecute() {
		try{
			progressDialog=AppHelper.createDialog(ManagerDropboxActivity.this, R.layout.please_wait, true);
			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
						progressDialog.dismiss();
				}
			});
			progressDialog.show();
			}catch(Exception e){}
		}
		protected Void createFolder(final String... names){
			//run at normal priority
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try{
				//is the current path root ?
			    if(currentPath.length()==1&&currentPath.indexOf(0)=='/')
			    	currentPath="";
			    //use an empty string for the root folder
			    if(currentPath.contentEquals("/"))
			    	currentPath="";
				createdFolder=dropboxClient.files().createFolder(currentPath+"/"+names[0]);
			}
			catch(Exception e){FirebaseCrash.report(e);}
			return null;
		}
	}
	
	/**
	 * Renames renameTarget by moving it to the same folder under the new name, then leaves select
	 * mode and relists. A toast reports whether Dropbox returned metadata.
	 */
	class RenameTask extends AsyncTask<String,Void,Void>{
		Metadata renamedItem;
		@Override
		protected Void doInBackground(String... params) {
			return renameFile(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		protected void showResult(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try{
						//close the dialog
						if(progressDialog!=null)
							progressDialog.dismiss();
					} catch(Exception e){}
					OnClickSelectDone(null);
					AppHelper.vibrate(100,ManagerDropboxActivity.this);
					new ListFolderTask().execute(currentPath);
					if(renamedItem!=null){
						Toast.makeText(ManagerDropboxActivity.this,getString(R.string.completed_successfully),Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(ManagerDropboxActivity.this,getString(R.string.failed),Toast.LENGTH_LONG).show();
				}
			});
		}
		@Override
		protected void onPreExecute() {
		try{
			progressDialog=AppHelper.createDialog(ManagerDropboxActivity.this, R.layout.please_wait, true);
			((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
						progressDialog.dismiss();
				}
			});
			progressDialog.show();
			}catch(Exception e){}
		}
		protected Void renameFile(final String... params){
			//run at normal priority
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			//re-assemble the file path
			try{renamedItem=dropboxClient.files().move(renameTarget.path,(currentPath.contentEquals("/")?"":currentPath)+"/"+params[0]);}
			catch(Exception e){FirebaseCrash.report(e);}
			return null;
		}
	}
	
	/**
	 * Pastes the clipboard into currentPath: mode 0 moves each item and mode 1 copies it, keeping
	 * its name. When it finishes it empties the clipboard and relists the folder.
	 */
	class PasteTask extends AsyncTask<String,Void,Void>{
		boolean failed;
	    @Override
		protected Void doInBackground(String... params) {
			return pasteFiles(params);
		}
		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}
		@Override
		protected void onProgressUpdate(Void... progress) {
			showProgress(progress);
		};
		protected void showResult(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//confirm that the activity is not terminated before showing result
					boolean finished=isFinishing();
					try{if(!finished){
					//close the dialog
					if(progressDialog!=null)
						progressDialog.dismiss();
					Toast.makeText(ManagerDropboxActivity.this,getString(failed?R.string.failed:R.string.completed_successfully),Toast.LENGTH_LONG).show();
					// The clipboard is reset whether or not the paste failed.
					OnClickClipboardClaer(null);
					AppHelper.vibrate(100,ManagerDropboxActivity.this);
					new ListFolderTask().execute(currentPath);
				  }
				}catch(Exception e){}
				}
			});
		}
		@Override
		protected void onPreExecute() {
			try{
				progressDialog=AppHelper.createDialog(ManagerDropboxActivity.this, R.layout.please_wait, true);
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
							progressDialog.dismiss();
					}
				});
				progressDialog.show();
			}catch(Exception e){}
		}
		protected Void pasteFiles(final String... params){
			try{
				//run at normal priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//display progress bar
				publishProgress();
				int operation=AppHelper.getIntPreference(ManagerDropboxActivity.this,"clipboard_operation",-1);
				if(clipboardItems!=null&&clipboardItems.size()>0){
					int size=clipboardItems.size();
						if(size>0){
							// The first failing item ends the loop and sets failed; items
							// processed before it stay moved or copied.
							if(operation==0){
								try{
									for(FileItem item:clipboardItems){
										//avoid a double slash at the root folder
										if(currentPath.contentEquals("/"))
											currentPath="";
										dropboxClient.files().move(item.path,currentPath+"/"+item.name);
									}
								}catch(Exception e){failed=true;}
							}
							if(operation==1){
								try{
									for(FileItem item:clipboardItems){
										//avoid a double slash at the root folder
										if(currentPath.contentEquals("/"))
											currentPath="";
										dropboxClient.files().copy(item.path,currentPath+"/"+item.name);
									}
								}catch(Exception e){failed=true;}
							}
						}
					}
			}catch(Exception e){
				failed=true;
				FirebaseCrash.report(e);
			}
			return null;
		}
		/**
		 * Shows the activity's loading bar while the paste runs.
		 */
		protected void showProgress(Void... progress) {
			try{
				if(loadingBar!=null)
					loadingBar.setVisibility(View.VISIBLE);
			}catch(Exception e){}
		}
	}
	
	/**
	 * Deletes every selected item's Dropbox path in order, then clears the selection and relists.
	 * The first failure stops the remaining deletions and produces a failure toast.
	 */
	class DeleteTask extends AsyncTask<String,Void,Void>{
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
		protected void onProgressUpdate(Void... progress) {
			showProgress(progress);
		};
		protected void showResult(Void result){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					//confirm that the activity is not terminated before showing result
					boolean finished=isFinishing();
					try{if(!finished){
					try{
					//close the dialog
					if(progressDialog!=null)
						progressDialog.dismiss();
					Toast.makeText(ManagerDropboxActivity.this,getString(failed?R.string.failed:R.string.completed_successfully),Toast.LENGTH_LONG).show();
					// The selection is cleared only here, after deleteSelected has finished
					// reading it.
					OnClickSelectDone(null);
					AppHelper.vibrate(100,ManagerDropboxActivity.this);
					//reload current folder display
					new ListFolderTask().execute(currentPath);
					} catch(Exception e){}
				  }
				}catch(Exception e){}
				}
			});
		}
		@Override
		protected void onPreExecute() {
			try{
				progressDialog=AppHelper.createDialog(ManagerDropboxActivity.this, R.layout.please_wait, true);
				((Button)progressDialog.findViewById(R.id.button1)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
							progressDialog.dismiss();
					}
				});
				progressDialog.show();
			}catch(Exception e){}
		}
		protected Void deleteSelected(final String... params){
			try{
				//run at normal priority
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				//display progress bar
				publishProgress();
				// selectedItems is read on the worker thread while the UI still holds the
				// selection, because OnClickDelete does not clear it.
				if(selectedItems!=null&&selectedItems.size()>0){
					for(FileItem item:selectedItems){
						dropboxClient.files().delete(item.path);
					}
				}
			}
			catch(Exception e){
				failed=true;
				FirebaseCrash.report(e);
			}
			return null;
		}
		/**
		 * Shows the activity's loading bar while deletion runs; the following relist hides it
		 * again.
		 */
		protected void showProgress(Void... progress) {
			try{
				if(loadingBar!=null)
					loadingBar.setVisibility(View.VISIBLE);
			}catch(Exception e){}
		}
	}

}
