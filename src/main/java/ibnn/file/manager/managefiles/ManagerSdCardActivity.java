/*
 * Shows the contents of a storage folder as a list or a grid, opens files by their extension, and
 * runs cut, copy, paste, delete, rename, zip and extract actions on the paths the user has
 * selected. Folder loading always goes through FolderListTask. onPreExecute clears the shared
 * items list and shows the spinner. listFolder reads the folder on a worker thread and queues each
 * entry to the UI thread through addItem. showFolder then sorts the entries and binds them with
 * showListLayout or showGridLayout before rebuilding the path bar. currentPath is the navigation
 * state that the dialogs and tasks read, and selectedPaths is the selection that select mode, the
 * popup menu and the delete, zip, rename and details actions consume. The clipboard is kept in the
 * "clipboard_operation" int preference and the "sd_card_files" stored list rather than in fields.
 * An archive is browsed by setting pendingArchive, returnPath and returnPending and then
 * reloading, which extracts it into the app folder.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.FileDeleter;
import app.file.manager.KitkatFolderCreator;
import app.file.manager.R;
import ibnn.file.manager.archive.ArchiveUtils;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;
import ibnn.file.manager.manage.DocumentViewActivity;
import ibnn.file.manager.manage.TextViewActivity;
import ibnn.file.manager.manage.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Browses the storage as a list or a grid and opens files with the matching viewers.
 * Selected files and folders can be cut, copied, pasted, deleted, renamed,
 * compressed to zip and extracted from zip or rar archives.
 */
@SuppressLint("NewApi")
public class ManagerSdCardActivity extends Activity
{

	/**
	 * Backing list for the main adapter; the adapter built over it holds the same instance, so
	 * clearing either one empties both. It is filled only by addItem runnables on the UI thread,
	 * cleared at the start of each FolderListTask and reordered in place by sortItems.
	 */
	private ArrayList<FileItem>	items;
	/**
	 * Assigned only in onCreate, to test whether the "mPath" extra names a directory.
	 */
	private File				currentDir;
	private ListView			listView;
	private Animation			fadeAnimation;
	private FileItemAdapter		adapter;
	private GridView			gridView;
	private ProgressBar			progressBar;
	/**
	 * Toggled by OnClickSelectAll, so a second press clears the selection again; OnClickSelectDone
	 * resets it to false.
	 */
	private boolean				allSelected;
	/**
	 * While true, taps on list or grid items toggle their selection instead of opening them, and
	 * taps on the path bar are ignored.
	 */
	private boolean				selectMode;
	private TextView			selectCountText;
	private Drawable			currentFileIcon;
	private String				currentPath;
	/**
	 * Absolute paths of the selected items. The adapter colours each row whose path is in this
	 * list, and the popup menu actions, the zip task, the delete tasks and the details dialog all
	 * read it.
	 */
	public ArrayList<String>	selectedPaths;
	private RelativeLayout		selectBar;
	private RelativeLayout		popupMenu;
	private RelativeLayout		clipboardMenu;
	private RelativeLayout		deleteMenu;
	/**
	 * Scroll state of the list, saved in openEntry just before descending into a folder.
	 */
	private Parcelable			listState;
	/**
	 * Set true by goUp and false by openEntry, so showListLayout restores listState only when the
	 * user comes back up, not when going down.
	 */
	private boolean				restoreState;
	/**
	 * Read once in onCreate with the 12-hour default "yyyy-MM-dd hh:mm"; a later change to the
	 * preference applies only to a new instance.
	 */
	private String				dateFormat;
	/**
	 * Limits crash reports: errorCount++ < 1 holds only on the first failure (0 < 1), so each
	 * activity instance sends at most one report.
	 */
	private int					errorCount;
	/**
	 * Folder the user was in when an archive was opened; goUp jumps back to it when leaving the
	 * extracted folder.
	 */
	private String				returnPath;
	/**
	 * Archive path waiting to be extracted. listFolder consumes it on the next FolderListTask and
	 * sets it back to null on every path it takes.
	 */
	private String				pendingArchive;
	/**
	 * True while the listing is inside an extracted archive, so goUp knows to replace the app
	 * folder path with returnPath.
	 */
	private boolean				returnPending;
	/**
	 * Archive name typed in the compress dialog, without extension; ZipCreateTask appends ".zip".
	 */
	private String				newArchiveName;
	/**
	 * Sorts case-insensitively by name only. A caught ArrayIndexOutOfBoundsException yields 0, so
	 * that pair is treated as equal and keeps its order.
	 */
	private static Comparator<FileItem>	nameComparator = new Comparator<FileItem>() {
		public int compare(FileItem file1, FileItem file2) {
	        return compareByName( file1, file2 );
	    }
	    public int compareByName( FileItem file1, FileItem file2 ) {
	    	int result = 0;
	    	try {
	    		result = file1.name.compareToIgnoreCase(file2.name);
	    	}
	    	catch (ArrayIndexOutOfBoundsException e) {}
	        return result;
	    }
	};

	private Drawable			videoIcon;
	private Drawable			audioIcon;
	private Drawable			imageIcon;
	private Drawable			textIcon;
	private Drawable			excelIcon;
	private Drawable			wordIcon;
	private Drawable			epubIcon;
	private Drawable			xmlIcon;
	private Drawable			htmlIcon;
	private Drawable			compressedIcon;
	private Drawable			zipIcon;
	private Drawable			pdfIcon;
	private Drawable			genericIcon;
	private Drawable			folderIcon;
	private Drawable			defaultAppIcon;

	/**
	 * Represents a file or folder item (just some basics info)
	 * 
	 *
	 */
	protected class FileItem {

		/**
		 * isFile is 0 for a folder and 1 for a file. description holds the child count for folders
		 * and the formatted size for files, and path is the absolute path used for selection.
		 */
		protected String   name;
		protected String   description;
		protected String   date;
		protected Drawable icon;
		protected int      isFile;
		protected String   path;

	}

	/**
	 * 
	 * These uses for holding the view. After inflating an XML layout
	 * init the row of the adapter with this variable.
	 *
	 */
	class ItemHolder
	{

		/**
		 * Grid rows fill only icon and name, so description and secondaryText stay null for a
		 * holder created in grid mode.
		 */
		TextView	name;
		TextView	description;
		TextView	secondaryText;
		ImageView	icon;
		String		path;
		/**
		 * Copy of FileItem.isFile; openEntry treats 0 as a folder and any other value as a file.
		 */
		int			type;

	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// Loads the icons once, picks the layout buttons from the stored view type, then starts
		// the first folder listing from the intent or from external storage.
		super.onCreate( savedInstanceState );
		setContentView( R.layout.folder_file_list );
		
		AppHelper.applyFont(( TextView ) findViewById( R.id.titletext), this );
		// Default start folder, replaced below when the intent carries extras.
		currentPath = Environment.getExternalStorageDirectory().toString();
		items = new ArrayList<FileItem>();
		selectedPaths = new ArrayList<String>();
		dateFormat = AppHelper.getStringPreference( ManagerSdCardActivity.this, "list_date_preference", "yyyy-MM-dd hh:mm" );
		folderIcon = getResources().getDrawable( R.drawable.folder );
		defaultAppIcon = getResources().getDrawable( R.drawable.default_app_icon );

		videoIcon = getResources().getDrawable( R.drawable.file_video );
		audioIcon = getResources().getDrawable( R.drawable.file_audio );
		imageIcon = getResources().getDrawable( R.drawable.file_image );
		textIcon = getResources().getDrawable( R.drawable.file_txt );
		excelIcon = getResources().getDrawable( R.drawable.file_excel );
		wordIcon = getResources().getDrawable( R.drawable.file_msword );
		epubIcon = getResources().getDrawable( R.drawable.file_epub );
		xmlIcon = getResources().getDrawable( R.drawable.file_xml );
		htmlIcon = getResources().getDrawable( R.drawable.file_html );
		compressedIcon = getResources().getDrawable( R.drawable.file_compressed );
		zipIcon = getResources().getDrawable( R.drawable.file_zip );
		pdfIcon = getResources().getDrawable( R.drawable.file_pdf );
		genericIcon = getResources().getDrawable( R.drawable.file );
		// Generic icon until listFolder picks one per file with getFileIcon.
		currentFileIcon = genericIcon;
		try {
			// sort_type 0 means list and any other value grid. Only the button that switches to
			// the other layout is left visible.
			int type = AppHelper.getIntPreference( ManagerSdCardActivity.this, "sort_type", 0 );
			// List
			if ( type == 0 ) {
				((ImageButton) findViewById( R.id.imageButton1 )).setVisibility( View.INVISIBLE );
				((ImageButton) findViewById( R.id.imageButton2 )).setVisibility( View.VISIBLE );
			}
			// Grid
			else {
				((ImageButton) findViewById( R.id.imageButton1 )).setVisibility( View.VISIBLE );
				((ImageButton) findViewById( R.id.imageButton2 )).setVisibility( View.INVISIBLE );
			}
		} catch (Exception e) { }

		try {
			// When extras exist, currentPath comes only from "mPath". If that key is absent,
			// currentPath becomes null and no listing is started.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				currentPath = extras.getString( "mPath" );
				if ( currentPath != null ) {
					currentDir = new File( currentPath );
					// A directory is listed directly; any other path lists its parent, so
					// "/sdcard/Download/a.pdf" opens "/sdcard/Download".
					if (currentDir != null && currentDir.isDirectory()) {
						new FolderListTask().execute( currentPath );
					}
					else {
						File folder = new File( currentPath );
						currentPath = folder.getParent();
						new FolderListTask().execute( currentPath );
					}
				}
			}
			else {
				currentPath = Environment.getExternalStorageDirectory().toString();
				new FolderListTask().execute( currentPath );
			}
		} catch (Exception e) { }

	}
	
	/** Handles onclick event for back image button
	 * 
	 * @param v: the back image button
	 */
	public void goBack( View v ) {
		// Removes the app folder where archives were extracted, so leaving the screen discards
		// those extracted copies.
		AppHelper.deleteFolder( this, AppHelper.getAppFolderPath( this ) );
		finish();
		overridePendingTransition( R.anim.tr_from_left_to_right_2, R.anim.fade_out_500 );
	}

	/** Handles onclick event for going up one folder.
	 * 
	 * @param v: the clicked view
	 */
	public void onClickBackOneStep( View v ) {
		goUp();
	}

	/**
	 * Chooses an icon by case-sensitive suffix, and the first matching branch wins, so "Photo.JPG"
	 * gets the generic icon. A null path throws, is caught, and the method returns null.
	 */
	private Drawable getFileIcon( String path ) {

		Drawable icon = null;
		try {
			if ( path.endsWith( ".txt" ) ) {
				icon = textIcon;
			}
			else if ( path.endsWith( ".jpg" ) || path.endsWith( ".png" ) ) {
				icon = imageIcon;
			}
			else if ( path.endsWith( ".mp3" ) || path.endsWith( ".wav" ) ) {
				icon = audioIcon;
			}
			else if ( path.endsWith( ".avi" ) || path.endsWith( ".mp4" ) || path.endsWith( ".3gp" ) ) {
				icon = videoIcon;
			}
			else if ( path.endsWith( ".apk" ) ) {
				icon = defaultAppIcon;
			}
			else if ( path.endsWith( ".xlsx" ) || path.endsWith( ".xls" ) ) {
				icon = excelIcon;
			}
			else if ( path.endsWith( ".doc" ) || path.endsWith( ".docx" ) ) {
				icon = wordIcon;
			}
			else if ( path.endsWith( ".epub" ) ) {
				icon = epubIcon;
			}
			else if ( path.endsWith( ".xml" ) ) {
				icon = xmlIcon;
			}
			else if ( path.endsWith( ".html" ) ) {
				icon = htmlIcon;
			}
			else if ( path.endsWith( ".gz" ) || path.endsWith( ".tar" ) || path.endsWith( ".rar" )
					|| path.endsWith( ".bz2" ) || path.endsWith( ".7z" ) || path.endsWith( ".tgz" ) ) {
				icon = compressedIcon;
			}
			else if ( path.endsWith( ".zip" ) ) {
				icon = zipIcon;
			}
			else if ( path.endsWith( ".pdf" ) ) {
				icon = pdfIcon;
			}
			else {
				icon = genericIcon;
			}
		} catch (Exception e) { }
		return icon;
	}

	// Custom adapter for list and grid
	private class FileItemAdapter extends ArrayAdapter<FileItem>
	{

		/**
		 * Read once when the adapter is built. OnClickSortList and OnClickSortGrid store the
		 * preference before building a new adapter, so the new adapter inflates the matching row
		 * layout.
		 */
		private int					sortType	= AppHelper.getIntPreference( ManagerSdCardActivity.this, "sort_type", 0 );

		/**
		 * Selected rows use one colour for every text view; unselected rows use normalColor for
		 * the name and dimColor for the other texts.
		 */
		final int					selectedColor= getResources().getColor( R.color.color_2 );
		final int					normalColor	= getResources().getColor( R.color.color_13 );
		final int					dimColor	= getResources().getColor( R.color.f_color_14 );
		private ArrayList<FileItem>	items;
		/**
		 * One holder field reused across getView calls; each call either creates it or reads it
		 * from the recycled row's tag before binding.
		 */
		private ItemHolder			holder;

		public FileItemAdapter( Context context, int textViewResourceId, ArrayList<FileItem> objects ) {
			super( context, textViewResourceId, objects );
			// Keeps the list passed in, which is the activity's or task's list itself, so later
			// additions appear after notifyDataSetChanged.
			this.items = objects;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {

			// Reuses convertView when given, inflating a row only when none is offered, and keeps
			// its view lookups in the ItemHolder tag.
			View v = convertView;
			try {
				if ( sortType == 0 ) // List
				{
					if ( v == null ) {
						LayoutInflater vi = (LayoutInflater)ManagerSdCardActivity.this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
						v = vi.inflate( R.layout.folder_file_row_list, parent, false );
						try {
							holder = new ItemHolder();
							holder.icon = ( ImageView ) v.findViewById( R.id.icon );
							holder.name = ( TextView ) v.findViewById( R.id.name );
							holder.name.setSelected( true );
							holder.description = ( TextView ) v.findViewById( R.id.description );
							holder.secondaryText = ( TextView ) v.findViewById( R.id.description_2 );
							v.setTag( holder );
						}
						catch (Exception e) {
							// If the lookups fail, the bare inflated row is returned without data
							// or tag.
							return v;
						}
					}
					else {
						holder = ( ItemHolder ) v.getTag();
					}

					try {
						FileItem item = items.get( position );
						if ( item != null ) {
							// The icon's tag carries the FileItem, which the click listeners read
							// to get the item's path.
							holder.icon.setTag( item );
							// setBackground exists only from API 16, so older releases use the
							// deprecated setBackgroundDrawable.
							if ( Build.VERSION.SDK_INT > 15 ) {
								holder.icon.setBackground( item.icon );
							}
							else {
								holder.icon.setBackgroundDrawable( item.icon );
							}
							holder.name.setText( item.name );
							holder.description.setText( item.description );
							holder.secondaryText.setText( item.date );
							holder.type = item.isFile;
							holder.path = item.path;
							// Both branches set colours because rows are recycled; a reused row
							// would otherwise keep the colour of the item it showed before.
							if ( selectedPaths != null && selectedPaths.contains( holder.path ) ) {
								holder.name.setTextColor( selectedColor );
								holder.description.setTextColor( selectedColor );
								holder.secondaryText.setTextColor( selectedColor );
							}
							else {
								holder.name.setTextColor( normalColor );
								holder.description.setTextColor( dimColor );
								holder.secondaryText.setTextColor( dimColor );
							}
						}
					}
					catch (Exception e) { }
				}
				else // Grid
				{
					// Grid rows take the same steps but show only the icon and the name.
					if ( v != null ) {
						holder = ( ItemHolder ) v.getTag();
					}
					else {
						LayoutInflater vi = (LayoutInflater)ManagerSdCardActivity.this.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
						v = vi.inflate( R.layout.folder_file_row_grid, parent, false );
						try {
							holder = new ItemHolder();
							holder.icon = ( ImageView ) v.findViewById( R.id.imageView1 );
							holder.name = ( TextView ) v.findViewById( R.id.textView1 );
							holder.name.setSelected( true );
							v.setTag( holder );
						}
						catch (Exception e) {
							return v;
						}
					}
					try {
						FileItem item = items.get( position );
						if ( item != null ) {
							holder.icon.setTag( item );
							if ( Build.VERSION.SDK_INT > 15 ) {
								holder.icon.setBackground( item.icon );
							}
							else {
								holder.icon.setBackgroundDrawable( item.icon );
							}
							holder.name.setText( item.name );
							holder.type = item.isFile;
							holder.path = item.path;
							if ( selectedPaths != null && selectedPaths.contains( holder.path ) ) {
								holder.name.setTextColor( selectedColor );
							}
							else {
								holder.name.setTextColor( normalColor );
							}
						}
					}
					catch (Exception e) { }
				}

			}
			catch (Exception e) { }

			return v;

		}
	}

	/**
	 * Opens a folder by extending currentPath and reloading, or passes a file to openFile. The
	 * folder path is built from the displayed name rather than entry.path.
	 */
	private void openEntry( ItemHolder entry ) {
		if ( entry != null ) {
			try {
				if ( entry.type == 0 ) {
					listState = listView.onSaveInstanceState();
					items.clear();
					// At the root, "/" + "storage" gives "/storage" instead of "//storage";
					// elsewhere "/storage" + "/" + "emulated" gives "/storage/emulated".
					if ( currentPath.contentEquals( "/" ) ) {
						currentPath = currentPath + entry.name.getText();
					}
					else {
						currentPath = currentPath + "/" + entry.name.getText();
					}
					new FolderListTask().execute( currentPath );
					restoreState = false;
				}
				else {
					openFile( entry.path );
				}
			}
			catch (Exception e) {
				// Any failure here is reported once per activity at most, through errorCount.
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}
		}
	}

	/**
	 * Set an AdapterView to inflate an XML layout for each row and then to find view 
	 * by ids in each row.
	 * 
	 */
	private void showListLayout(){
		// Builds a new adapter over items, restores the saved scroll position when restoreState is
		// set, and attaches the click handlers before showing the list.
		try {
			final int selectedColor = getResources().getColor( R.color.color_2 );
			final int normalColor = getResources().getColor( R.color.color_13 );
			final int dimColor = getResources().getColor( R.color.f_color_14 );
			adapter = new FileItemAdapter( ManagerSdCardActivity.this, R.layout.folder_file_row_list, items );
			if ( listView != null && adapter != null ) {
				listView.setCacheColorHint( 0 );
				listView.setAdapter( adapter );
				if ( listState != null && restoreState ) {
					listView.onRestoreInstanceState( listState );
				}

				// In select mode a tap toggles the item in selectedPaths, recolours its row at
				// once and updates the count; otherwise it opens the entry.
				listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

					public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {
						runOnUiThread( new Runnable() {

							@Override
							public void run() {
								ItemHolder entry = ( ItemHolder ) view.getTag();
								if ( selectMode ) {
									FileItem fileItem = ( FileItem ) entry.icon.getTag();
									// Membership is checked with the holder's path while removal
									// and addition use the FileItem's path; getView sets both from
									// the same item.
									if ( selectedPaths.contains( entry.path ) ) {
										entry.name.setTextColor( normalColor );
										entry.description.setTextColor( dimColor );
										entry.secondaryText.setTextColor( dimColor );
										selectedPaths.remove( fileItem.path );
									}
									else {
										entry.name.setTextColor( selectedColor );
										entry.description.setTextColor( selectedColor );
										entry.secondaryText.setTextColor( selectedColor );
										selectedPaths.add( fileItem.path );
									}
									selectCountText.setText( selectedPaths.size() + " " + getString(R.string.selected) );
								}
								else {
									openEntry( entry );
								}
							}
						});
					}

				});

				// A long press starts select mode if needed; showSelectMenu clears the selection
				// first, so the pressed item becomes the first one selected.
				listView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
						if ( !selectMode ) {
							showSelectMenu( null );
						}
						ItemHolder entry = ( ItemHolder ) view.getTag();
						if ( entry != null ) {
							FileItem fileItem = ( FileItem ) entry.icon.getTag();
							if ( !selectedPaths.contains( fileItem.path ) ) {
								selectedPaths.add( fileItem.path );
								entry.name.setTextColor( selectedColor );
								entry.description.setTextColor( selectedColor );
								entry.secondaryText.setTextColor( selectedColor );
								selectCountText.setText( selectedPaths.size() + " " + getString(R.string.selected) );
							}
						}
						// Returning true consumes the long press, so no tap follows and toggles
						// the item off again.
						return true;
					}
				});
				// The grid is hidden because both views share the same items list and only one is
				// shown at a time.
				gridView.setVisibility( View.INVISIBLE );
				listView.setVisibility( View.VISIBLE );
				listView.startAnimation( fadeAnimation );
				progressBar = ( ProgressBar ) findViewById( R.id.barloading );
				if ( progressBar != null ) {
					progressBar.setVisibility( View.GONE );
				}
			}
		}
		catch (Exception e) {}
	}

	// Show list in grid layout
	/**
	 * Set an AdapterView to inflate an XML layout for each row and then to find view 
	 * by ids in each row.
	 * 
	 */
	private void showGridLayout(){
		// Same binding as showListLayout but for the grid; no scroll state is restored here.
		try {
			final int selectedColor = getResources().getColor( R.color.color_2 );
			final int normalColor = getResources().getColor( R.color.color_13 );
			adapter = new FileItemAdapter( ManagerSdCardActivity.this, R.layout.folder_file_row_grid, items );
			listView.setVisibility( View.INVISIBLE );
			gridView.setAdapter( adapter );
			gridView.setSelector( R.drawable.background_v12 );

			gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				// Same toggling as in the list, but only the name is recoloured because grid rows
				// have no description views.
				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
					ItemHolder entry = ( ItemHolder ) view.getTag();
					if ( selectMode ) {
						FileItem fileItem = ( FileItem ) entry.icon.getTag();
						if ( selectedPaths.contains( entry.path ) ) {
							entry.name.setTextColor( normalColor );
							selectedPaths.remove( fileItem.path );
						}
						else {
							entry.name.setTextColor( selectedColor );
							selectedPaths.add( fileItem.path );
						}
						selectCountText.setText( selectedPaths.size() + " " + getString(R.string.selected) );
					}
					else {
						openEntry( entry );
					}
				}
			});

			// Only enters select mode and does not select the pressed item.
			gridView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {
					if ( !selectMode ) {
						showSelectMenu( null );
					}
					// Returning false leaves the long press unconsumed, so the press can still
					// reach onItemClick, which now sees select mode and toggles the item.
					return false;
				}
			});

			progressBar = ( ProgressBar ) findViewById( R.id.barloading );
			if ( progressBar != null ) {
				progressBar.setVisibility( View.GONE );
			}
			gridView.setVisibility( View.VISIBLE );
			gridView.startAnimation( fadeAnimation );
		}
		catch (Exception e) {}
	}

	/**
	 * Every reload of the visible folder runs through this task; it is started after navigation,
	 * file operations, dialogs and onStart refreshes.
	 */
	class FolderListTask extends AsyncTask<String, Void, Void>
	{

		File	currentFile;
		/**
		 * Captured when the task is built, so a view switch made while it runs does not change
		 * which layout it binds.
		 */
		int     sortType    = AppHelper.getIntPreference( ManagerSdCardActivity.this, "sort_type", 0 );
		File[]	children;
		/**
		 * Set when extracting a pending archive with a password fails; failedArchive keeps the
		 * archive so its password can be asked again.
		 */
		boolean failed;
		String  failedArchive;

		@Override
		protected Void doInBackground( String... paths ) {
			return listFolder( paths );
		}

		@Override
		protected void onPostExecute( Void result ) {
			showFolder( result );
		}

		/**
		 * Called from onPostExecute, after doInBackground returned. Each addItem post was queued
		 * on the UI thread before that, so items is complete when it is sorted here.
		 */
		protected void showFolder( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					if ( !isFinishing() ) {
						try {
							items = sortItems( items );
							if ( sortType == 0 ) {
								showListLayout();
							}
							else {
								showGridLayout();
							}
							updatePathBar();
						}
						catch (Exception e) {}
						// Runs outside the try so the paste button is shown even if binding the
						// list failed.
						updateClipboardButtons();
						// After a failed password extraction the current folder is listed again
						// and the archive is checked once more; ArchiveOpenTask finds it encrypted
						// and shows the password dialog again.
						if ( failed ) {
							Toast.makeText( ManagerSdCardActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT ).show();
							new FolderListTask().execute( currentPath );
							new ArchiveOpenTask().execute( failedArchive );
						}

					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			// Resets the screen before the worker starts: loads the fade used by the layout
			// methods, empties the list and adapter, hides both views and shows the spinner.
			try {
				if ( !isFinishing() ) {
					try {
						fadeAnimation = AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_in_2 );
						if ( items != null && !items.isEmpty() ) {
							items.clear();
						}
						if ( adapter != null && !adapter.isEmpty() ) {
							adapter.clear();
						}
					}
					catch (Exception e) { }
					// listView and gridView are first looked up here, so showListLayout and
					// showGridLayout rely on a FolderListTask having run before them.
					listView = ( ListView ) findViewById( R.id.folder_file_lock_list );
					if ( listView != null ) {
						listView.setVisibility( View.GONE );
					}
					gridView = ( GridView ) findViewById( R.id.folder_file_lock_grid );
					if ( gridView != null ) {
						gridView.setVisibility( View.INVISIBLE );
					}
					progressBar = ( ProgressBar ) findViewById( R.id.barloading );
					if ( progressBar != null ) {
						progressBar.setVisibility( View.VISIBLE );
					}
				}
			}
			catch (Exception e) { }
		}

		/**
		 * paths[0] is the folder to list and the optional paths[1] is an archive password. Each
		 * entry is sent to the UI thread with addItem instead of being added here.
		 */
		protected Void listFolder( String... paths ) {
			try {
				Thread.currentThread().setPriority( Thread.NORM_PRIORITY );

				// an archive waiting to be opened is extracted into the app folder first
				if ( pendingArchive != null ) {
					// The extraction target is the app folder plus the archive's file name, so
					// "/sdcard/a.zip" is unpacked into a folder named "a.zip" inside the app
					// folder.
					String archiveName = new File( pendingArchive ).getName();
					String newFolder = AppHelper.getAppFolderPath( ManagerSdCardActivity.this );
					AppHelper.deleteFolder( ManagerSdCardActivity.this, newFolder );
					if ( archiveName.toLowerCase( Locale.US ).endsWith( ".zip" ) ) {
						// A non-empty password selects the password extraction; result codes 5 and
						// 3 are the two that mark the attempt as failed.
						if ( paths.length > 1 && paths[1] != null && !paths[1].contentEquals( "" ) ) {
							int result = ArchiveUtils.extractWithPassword( pendingArchive, newFolder + "/" + archiveName, paths[1] );
							if ( result == 5 )
							{
								failed = true;
								failedArchive = pendingArchive;
								pendingArchive = null;
								// Returning early leaves currentPath unchanged and lists nothing,
								// so showFolder can reload the previous folder and ask for the
								// password again.
								return null;
							}
							if(result == 3)
								{
								failed = true;
								failedArchive = pendingArchive;
								pendingArchive = null;
								return null;
								}

						}
						else {
							// Without a password the archive is extracted directly; no result is
							// checked here.
							ArchiveUtils.extract( pendingArchive, newFolder + "/" + archiveName );
						}
					}
					// RAR archives go through extractRarArchive, which skips encrypted archives
					// and encrypted entries.
					if ( archiveName.toLowerCase( Locale.US ).endsWith( ".rar" ) ) {
						extractRarArchive( new File( pendingArchive ), new File( newFolder + "/" + archiveName ) );
					}
					// currentPath and paths[0] both switch to the extracted folder, so the listing
					// below shows the archive contents and the path bar names them.
					currentPath = newFolder + "/" + archiveName;
					paths[0] = newFolder + "/" + archiveName;
					pendingArchive = null;
				}

				String item = getString( R.string.item );
				String items_title = getString( R.string.items );
				currentFile = new File( paths[0] );

				// listFiles returns null for a path that is not a readable directory, and then the
				// folder shows as empty.
				children = currentFile.listFiles();

				if ( children != null ) {

					for ( File child : children ) {
						try {
							if ( child.isDirectory() ) {

								// A child folder whose listFiles returns null throws here and is
								// skipped by the inner catch. count > 1 picks the plural word, so
								// 0 and 1 both use the singular label, giving "0 item" and "1
								// item".
								int count = child.listFiles().length;
								if ( count > 1 ) {
									addItem( child.getName(),
											count + " " + items_title,
											( String ) DateFormat.format( dateFormat, child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath() );
								}
								else {
									addItem( child.getName(),
											count + " " + item,
											( String ) DateFormat.format( dateFormat, child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath() );
								}
							}
							else {
								// currentFileIcon is shared state, set just before each file is
								// queued and passed by value into addItem.
								currentFileIcon = getFileIcon( child.getName() );
								addItem( child.getName(),
										AppHelper.formatSizeWithPattern( child.length(), "#,##0.#" ),
										( String ) DateFormat.format( dateFormat, child.lastModified() ),
										currentFileIcon, 1, child.getAbsolutePath() );
							}

						}
						catch (Exception e) { }
					}
				}
			}
			catch (Exception e) {
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}

			return null;
		}
	}

	/**
	 * Sorts by name, then moves folders ahead of files. Collections.sort is stable and the split
	 * keeps order, so each group stays alphabetical: [b.txt, A/, a.txt, c/] becomes [A/, c/,
	 * a.txt, b.txt]. The same list instance is returned.
	 */
	private ArrayList<FileItem> sortItems( ArrayList<FileItem> objs ) {

		try {

			// If sorting or splitting throws, the catch returns the list in whatever order it has
			// reached.
			Collections.sort( objs, nameComparator );
			ArrayList<FileItem> folders = new ArrayList<FileItem>();
			ArrayList<FileItem> files = new ArrayList<FileItem>();

			for ( FileItem object : objs ) {
				if ( object.isFile == 0 ) {
					folders.add( object );
				}
				else {
					files.add( object );
				}
			}
			// objs is refilled in place, so an adapter already holding this list sees the new
			// order.
			objs.clear();
			for ( FileItem object : folders ) {
				objs.add( object );
			}
			for ( FileItem object : files ) {
				objs.add( object );
			}
			folders.clear();
			files.clear();
		}
		catch (Exception e) { }

		return objs;
	}

	/**
	 * Adds an item with the given data to the shown list on the UI thread.
	 * 
	 * @param name represents the name of the item 
	 * @param description represents the size of the item 
	 * @param date represents the last modified of the item 
	 * @param icon represents the icon drawable of the item 
	 * @param type represents the type of the item 
	 * 			(if 0 represents folder, if 1 represents file)
	 * @param path represents the path the item 
	 * 
	 */
	private void addItem( final String name, final String description, final String date, final Drawable icon, final int type, final String path ) {
		// The add runs on the UI thread, so items is changed on the same thread that the adapter
		// reads it from.
		runOnUiThread( new Runnable() {

			@Override
			public void run() {

				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.icon = icon;
				item.isFile = type;
				item.path = path;
				items.add( item );

			}
		});
	}

	/**
	* Adds an item with the given data to the given list on the UI thread.
	* 
	* @param name represents the name of the item 
	* @param description represents the size of the item 
	* @param date represents the last modified of the item 
	* @param icon represents the icon drawable of the item 
	* @param type represents the type of the item 
	 *			(if 0 represents folder, if 1 represents file)
	 * @param path represents the path the item 
	 * @param items represents an list item
	 * 
	 */
	private void addItemTo( final String name, final String description, final String date, final Drawable icon, final int type, final String path, final ArrayList<FileItem> items ) {
		// Same as addItem, but targets a list owned by a menu task so the main list stays
		// unchanged.
		runOnUiThread( new Runnable() {

			@Override
			public void run() {

				FileItem item = new FileItem();
				item.name = name;
				item.description = description;
				item.date = date;
				item.icon = icon;
				item.isFile = type;
				item.path = path;
				items.add( item );

			}
		});
	}

	/**
	 * Moves to the parent folder, or leaves the screen when already at "/" or at an empty path.
	 */
	private void goUp() {
		try {
			if ( !currentPath.contentEquals( "/" ) && !currentPath.contentEquals( "" ) ) {
				// Splitting on "/+" folds repeated slashes. "/storage/emulated/0" gives ["",
				// "storage", "emulated", "0"], the last part is dropped and empty parts are
				// skipped, giving "/storage/emulated".
				String[] temp = currentPath.split( "/+" );
				currentPath = "";
				for ( int i = 0; i < temp.length - 1; i++ ) {
					if ( !temp[i].contentEquals( "" ) ) {
						currentPath += "/" + temp[i];
					}
				}
				if ( !isFinishing() ) {
					// The old entries are cleared and the list rebound at once, so they disappear
					// before the new listing arrives.
					items.clear();
					listView.setAdapter( adapter );
					adapter.notifyDataSetChanged();
				}
				// Going up from "/storage" leaves an empty string, which is turned into the root
				// "/".
				if ( currentPath.contentEquals( "" ) ) {
					currentPath += "/";
				}
				// Inside an extracted archive, going up reaches the app folder itself; that path
				// is replaced by returnPath. For example, from the extracted "a.zip" folder the
				// user returns to the folder that held a.zip.
				if ( returnPending && currentPath.contentEquals( AppHelper.getAppFolderPath( ManagerSdCardActivity.this ) ) ) {
					currentPath = returnPath;
					returnPending = false;
				}
				if ( !isFinishing() ) {
					new FolderListTask().execute( currentPath );
				}
				// Lets showListLayout restore the scroll state saved when the user last descended.
				restoreState = true;
				updatePathBar();
			}
			else {
				AppHelper.deleteFolder( this, AppHelper.getAppFolderPath( this ) );
				finish();
				overridePendingTransition( R.anim.tr_from_left_to_right_2, R.anim.fade_out_500 );
			}
		}
		catch (Exception e) {
			// Any failure while going up also removes the app folder and closes the screen.
			AppHelper.deleteFolder( this, AppHelper.getAppFolderPath( this ) );
			finish();
		}
	}

	/**
	 * Rebuilds the breadcrumb bar: a root item, then one item per non-empty path segment, each
	 * tagged with the path up to that segment.
	 */
	private void updatePathBar() {
		try {
			LinearLayout pathBarLayout = ( LinearLayout ) findViewById( R.id.path );
			if ( pathBarLayout != null ) {
				pathBarLayout.removeAllViews();
				if ( currentPath != null ) {
					String[] elements = currentPath.split( "/" );
					if ( elements != null ) {
						LayoutInflater layoutInflater =
								(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

						// The root's parent is passed only for layout parameters; with
						// attachToRoot false the item is added later with addView.
						LinearLayout rootItem = ( LinearLayout ) layoutInflater.inflate(R.layout.path_elements, (ViewGroup) pathBarLayout.getParent(), false);

						TextView rootText = (TextView) rootItem.findViewById( R.id.path_text);

						rootText.setBackgroundResource(R.drawable.background_v11);
						// Jumps to "/" unless select mode is on.
						rootText.setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								if ( !selectMode ) {
									currentPath = "/";
									new FolderListTask().execute( currentPath );
								} } });
						pathBarLayout.addView(rootItem);
						String subPath = null;
						// For "/storage/emulated/0" the tags become "/storage",
						// "/storage/emulated" and "/storage/emulated/0"; empty segments from the
						// leading slash are skipped.
						for ( String element : elements ) {
							if ( element != null && !element.contentEquals( "" ) ) {
								if ( subPath == null ) {
									subPath = "/" + element;
								}
								else {
									subPath += "/" + element;
								}
								LinearLayout pathItem =  ( LinearLayout ) layoutInflater.inflate( R.layout.path_elements, (ViewGroup) pathBarLayout.getParent(), false );

								TextView   pathText = ( TextView ) pathItem.findViewById(R.id.path_text);

								pathText.setText( element );
								pathText.setTag( subPath );
								AppHelper.applyFont( pathText, this );
								pathText.setOnClickListener( new View.OnClickListener() {

									@Override
									public void onClick( View v ) {
										if ( !selectMode ) {

											String tag;
											try {
												// A tag that cannot be cast falls back to listing
												// the root.
												tag = ( String ) v.getTag();
											}
											catch (Exception e) {
												currentPath = "/";
												new FolderListTask().execute( currentPath );
												return;
											}
											currentPath = tag;
											new FolderListTask().execute( currentPath );
										} } });

								pathBarLayout.addView(pathItem);

							}
						}
					}
				}
				// Scrolls so the deepest segment stays visible after the bar is rebuilt.
				scrollPathToEnd();
			}
		}
		catch (Exception e) {
			if ( errorCount++ < 1 ) {
				FirebaseCrash.report(e);
			}
		}
	}

	/**
	 * The scroll is queued with post so fullScroll runs on the UI thread after this call has
	 * finished adding the new path items.
	 */
	private void scrollPathToEnd() {
		final HorizontalScrollView scrollView = ( HorizontalScrollView ) findViewById( R.id.path_scroll );
		if ( scrollView != null ) {
			Thread thread = new Thread( new Runnable() {
				public void run() {
					scrollView.post( new Runnable() {
						public void run() {
							scrollView.fullScroll( View.FOCUS_RIGHT );
						}
					});
				}
			});
			thread.start();

		}
	}

	/**
	 * Picks a viewer by case-sensitive suffix; the first match wins. Most viewers get the path
	 * through a static field set just before startActivity, so the field must be set first.
	 */
	private void openFile( final String path ) {
		try {
			if ( path != null ) {
				// APK files are handed to the installer helper.
				if ( path.endsWith( ".apk" ) ) {
					AppHelper.installApk( ManagerSdCardActivity.this, path );
				}
				else if ( path.endsWith( ".txt" ) ) {
					AppState.currentFilePath = path;
					startActivity( new Intent( this, TextViewActivity.class ) );
				}
				else if ( path.endsWith( ".xml" ) ) {
					// XML and HTML files, including ".htm", both open in DocumentViewActivity
					// through AppState.documentPath.
					AppState.documentPath = path;
					startActivity( new Intent( this, DocumentViewActivity.class ) );
				}
				else if ( path.endsWith( ".html" ) || path.endsWith( ".htm" ) ) {
					AppState.documentPath = path;
					startActivity( new Intent( this, DocumentViewActivity.class ) );
				}
				else if ( path.endsWith( ".png" ) || path.endsWith( ".jpg" ) ) {
					// The image viewer is started with index 0 and the chosen path.
					AppState.imageIndex = 0;
					AppState.currentPath = path;
					startActivity( new Intent( this, ImageDetailActivity.class ) );
					overridePendingTransition( R.anim.tr_from_right_to_left_2, R.anim.fade_out_500 );
				}
				else if ( path.endsWith( ".mp3" ) || path.endsWith( ".wav" ) || path.endsWith( ".wma" ) ) {

					try {
						// The stored "audio_list" file in the private "store" folder is removed
						// before a single audio file is started; a failed delete is ignored.
						File listFile = new File( getDir( "store", Context.MODE_PRIVATE ), "audio_list" );
						listFile.delete();
					}
					catch (Exception e) { }
					AudioPlayService.audioFileLocation = path;
					startActivity( new Intent( this, AudioPlayerActivity.class ) );
					overridePendingTransition( R.anim.tr_from_right_to_left_2, R.anim.fade_out_500 );
				}
				else if ( path.endsWith( ".avi" ) || path.endsWith( ".mp4" ) || path.endsWith( ".3gp" ) ) {
					AppState.currentVideoPath = path;
					startActivity( new Intent( this, VideoPlayerActivity.class ) );
				}
				else if ( path.endsWith( ".zip" ) ) {
					// ZIP files are first checked by ArchiveOpenTask, which may ask for a password
					// before the archive is browsed.
					new ArchiveOpenTask().execute( path );
				}
				else if ( path.endsWith( ".rar" ) ) {
					// RAR files skip the check: the pending archive is set and the reload extracts
					// and shows it.
					returnPath = currentPath;
					pendingArchive = path;
					returnPending = true;
					new FolderListTask().execute( currentPath );
				}
				else if ( path.endsWith( ".pdf" ) ) {
					AppHelper.openPdfFile( ManagerSdCardActivity.this, path );
				}
				else {
					// For any other extension a dialog lets the user choose how to open the file;
					// each choice calls the matching helper and closes the dialog.
					final Dialog any_file_dialog = AppHelper.createDialog( this, R.layout.custom_dialog_9, true );
					try {
						( (TextView) any_file_dialog.findViewById( R.id.app_name )).setSelected( true );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.text )), this );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.image )), this );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.audio )), this );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.video )), this );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.general )), this );
						AppHelper.applyFont( ( (TextView) any_file_dialog.findViewById( R.id.app_name )), this );

						( (TextView) any_file_dialog.findViewById( R.id.text )).setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								AppHelper.openTextFile( ManagerSdCardActivity.this, path );
								any_file_dialog.dismiss();
							}
						});

						( (TextView) any_file_dialog.findViewById( R.id.image )).setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								AppHelper.openImageFile( ManagerSdCardActivity.this, path );
								any_file_dialog.dismiss();
							}
						});

						( (TextView) any_file_dialog.findViewById( R.id.audio )).setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								AppHelper.openAudioFile( ManagerSdCardActivity.this, path );
								any_file_dialog.dismiss();
							}
						});

						( (TextView) any_file_dialog.findViewById( R.id.video )).setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								AppHelper.openVideoFile( ManagerSdCardActivity.this, path );
								any_file_dialog.dismiss();
							}
						});

						( (TextView) any_file_dialog.findViewById( R.id.general )).setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick( View v ) {
								AppHelper.openAnyFile( ManagerSdCardActivity.this, path );
								any_file_dialog.dismiss();
							}
						});

						any_file_dialog.show();
					}
					catch (Exception e) {
						if ( errorCount++ < 1 ) {
							FirebaseCrash.report(e);
						}
					}
				}
			}
		}
		catch (Exception e) {
			if ( errorCount++ < 1 ) {
				FirebaseCrash.report(e);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Back first ends select mode, then closes the clipboard overlay, then the delete overlay;
		// only when none is open does it go up a folder.
		if ( selectMode ) {
			OnClickSelectDone( null );
		}       // cancel select mode
		else if ( clipboardMenu != null ) {
			OnClickHideClipboardMenu( null );
		} // hide clipboard menu
		else if ( deleteMenu != null ) {
			OnClickHideDeleteMenu( null );
		} // hide delete menu
		else {
			goUp();
		}                                                      // else go up one folder

	}

	/**
	 * Routes popup menu items by view id. The menu is shown only with a non-empty selection, so
	 * get(0) has an element; any exception is swallowed.
	 */
	public void OnClickPrefs( View v ) {

		try {
			switch ( v.getId() ) {
			case R.id.menu_cut:
				// Cut is stored as clipboard operation 0 and copy as 1; PasteTask reads the same
				// codes.
				setClipboardOperation( 0 );
				break;
			case R.id.menu_copy:
				setClipboardOperation( 1 );
				break;
			case R.id.menu_copy_to_cloud:
				AppHelper.showCopyToDialog(this, ManagerSdCardActivity.this, null, null, null );
				break;
			case R.id.menu_delete:
				// Shows the delete confirmation overlay; the files are deleted only when that
				// overlay's delete button calls OnClickDelete.
				new DeleteListTask().execute();
				break;
			case R.id.menu_zip:
				// The first selected path decides the action: a .zip or .rar offers extraction,
				// anything else opens the compress dialog.
				if ( !selectedPaths.get( 0 ).endsWith( ".zip" ) && !selectedPaths.get( 0 ).endsWith( ".rar" ) ) {
					showCompressDialog();
				}
				else {

					showExtractDialog();
				}
				break;
			case R.id.menu_rename:
				showRenameDialog( new File( selectedPaths.get( 0 ) ) );
				break;
			case R.id.menu_share:
				
				AppHelper.shareFile(ManagerSdCardActivity.this, selectedPaths.get( 0 ) );
				
				break;
			case R.id.menu_details:
				showDetailsDialog();
				break;
			case R.id.menu_openwith:
				AppHelper.openAnyFile( ManagerSdCardActivity.this, selectedPaths.get( 0 ) );
				break;
			default:
				break;
			}
			// The popup is hidden after every item, including ones that open their own dialog.
			OnClickHideMenu( null );
		}
		catch (Exception e) { }

	}

	/**
	 * Stores the operation and the selected paths as the clipboard, shows the paste button and
	 * ends select mode. An empty selection changes nothing.
	 */
	private void setClipboardOperation( int operation ) {
		try {
			if ( selectedPaths != null && selectedPaths.size() > 0 ) {
				// clipboard button
				((ImageButton) findViewById( R.id.imageButton3 )).setVisibility( View.VISIBLE );
				((ImageButton) findViewById( R.id.imageButton4 )).setVisibility( View.INVISIBLE );
				AppHelper.setIntPreference( ManagerSdCardActivity.this, "clipboard_operation", operation );
				AppHelper.saveStringList( selectedPaths, ManagerSdCardActivity.this, "sd_card_files" );
				// Select mode ends only after the list has been saved, because OnClickSelectDone
				// clears selectedPaths.
				OnClickSelectDone( null ); // clear selectedPaths list and select menu
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Opens the clipboard overlay when both an operation and a stored list exist; a second call
	 * while it is open does nothing, so overlays do not stack.
	 */
	public void OnClickPaste( View v ) {
		try {
			int operation = AppHelper.getIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );
			// if there is clipboard
			if ( operation != -1 && AppHelper.loadStringList( ManagerSdCardActivity.this, "sd_card_files" ) != null ) {
				if ( clipboardMenu == null ) {
					new PasteMenuTask().execute();
				}
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Shows the clipboard overlay at once through publishProgress, loads the clipboard entries on
	 * the worker thread, then binds them in showList. Its items, adapter and listView fields hide
	 * the activity's fields of the same names, so the main list is untouched.
	 */
	class PasteMenuTask extends AsyncTask<String, Void, Void>
	{

		Animation			fadeAnimation	= AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_in );
		ArrayList<FileItem>	items;
		FileItemAdapter		adapter;
		ListView			listView;
		ProgressBar			loader;
		String				pathText;

		@Override
		protected Void doInBackground( String... paths ) {
			return loadClipboardItems( paths );
		}

		@Override
		protected void onPostExecute( Void result ) {
			showList( result );
		}

		@Override
		protected void onProgressUpdate( Void... progress ) {
			showMenu( progress );
		}

		protected void showList( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					if ( !isFinishing() ) {
						try {
							// Clipboard entries are sorted like a folder listing: folders first,
							// each group by name.
							items = sortItems( items ); // sort
							try {
								adapter = new FileItemAdapter( ManagerSdCardActivity.this, R.layout.folder_file_row_list, items );
								if ( listView != null && adapter != null ) {
									listView.setCacheColorHint( 0 );
									listView.setAdapter( adapter );
									listView.setVisibility( View.VISIBLE );
									listView.startAnimation( fadeAnimation );
								}
							}
							catch (Exception e2) { }
							if ( loader != null ) {
								loader.setVisibility( View.GONE );
							}
							// The overlay title names the pending operation, with 0 shown as cut
							// and 1 as copy.
							int operation = AppHelper.getIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );
							if ( operation != -1 ) {
								if ( operation == 0 ) {
									( ( TextView ) clipboardMenu.findViewById( R.id.textView1 ) ).setText( getString( R.string.clipboard ) + ": " + getString( R.string.cut ) );
								}
								if ( operation == 1 ) {
									( ( TextView ) clipboardMenu.findViewById( R.id.textView1 ) ).setText( getString( R.string.clipboard ) + ": " + getString( R.string.copy ) );
								}
							}
							TextView textView2 = ( TextView ) clipboardMenu.findViewById( R.id.textView2 );
							// pathText is the parent folder of the first clipboard entry and is
							// shown as the source location.
							textView2.setText( pathText );
							AppHelper.applyFont( ( TextView ) clipboardMenu.findViewById( R.id.textView1 ), ManagerSdCardActivity.this );
							AppHelper.applyFont( ( TextView ) clipboardMenu.findViewById( R.id.textView2 ), ManagerSdCardActivity.this );
							AppHelper.applyFont( ( Button ) clipboardMenu.findViewById( R.id.button1 ), ManagerSdCardActivity.this );
							AppHelper.applyFont( ( Button ) clipboardMenu.findViewById( R.id.button2 ), ManagerSdCardActivity.this );
						}
						catch (Exception e) { }
					}
				}
			});

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Builds one entry per stored path, with a fixed "yyyy-MM-dd" date. An empty stored list
		 * throws at get(0), and the outer catch reports it.
		 */
		protected Void loadClipboardItems( String... paths ) {
			try {
				Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
				// publishProgress runs first, so the overlay appears before any file is read.
				publishProgress();
				items = new ArrayList<FileItem>();

				String item = getString( R.string.item );
				String items_title = getString( R.string.items );
				ArrayList<String> list = AppHelper.loadStringList( ManagerSdCardActivity.this, "sd_card_files" );

				if ( list != null ) {
					pathText = new File( list.get( 0 ) ).getParent();
					for ( String path : list ) {
						File child = new File( path );
						try {
							if ( child.isDirectory() ) {
								int count = child.listFiles().length;
								if ( count > 1 ) {
									addItemTo( child.getName(),
											count + " " + items_title,
											( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath(), items );
								}
								else {
									addItemTo( child.getName(),
											count + " " + item,
											( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath(), items );
								}
							}
							else {
								currentFileIcon = getFileIcon( child.getName() );
								addItemTo( child.getName(),
										AppHelper.formatSizeWithPattern( child.length(), "#,##0.#" ),
										( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
										currentFileIcon, 1, child.getAbsolutePath(), items );
							}
						}
						catch (Exception e) { }
					}
				}
			}
			catch (Exception e) {
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}
			return null;
		}

		/**
		 * Adds the overlay to the window's content frame. Its top padding equals the title bar's
		 * height, so the title bar stays visible above it.
		 */
		protected void showMenu( Void... progress ) {

			try {
				FrameLayout frame = ( FrameLayout ) getWindow().getDecorView().findViewById( android.R.id.content );
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
				clipboardMenu = ( RelativeLayout ) View.inflate( ManagerSdCardActivity.this, R.layout.menu_3, null );
				listView = ( ListView ) clipboardMenu.findViewById( R.id.listview1 );
				if ( listView != null ) {
					listView.setVisibility( View.GONE );
				}
				loader = ( ProgressBar ) clipboardMenu.findViewById( R.id.progress_loader );
				int height = ( ( RelativeLayout ) findViewById( R.id.maintitlebar ) ).getHeight();
				clipboardMenu.setPadding( 0, height, 0, 0 );
				frame.addView( clipboardMenu, lp );
				clipboardMenu.startAnimation( AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.tr_from_right_to_left_1 ) );
			}
			catch (Exception e) { }
		}

	}

	/**
	 * Only switches the toolbar to the paste button when a clipboard exists; OnClickClipboardClaer
	 * switches it back.
	 */
	private void updateClipboardButtons() {
		try {
			ArrayList<String> list = AppHelper.loadStringList( ManagerSdCardActivity.this, "sd_card_files" );
			int operation = AppHelper.getIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );
			// there is clipboard
			if ( operation != -1 && list != null ) {
				// clipboard button
				((ImageButton) findViewById( R.id.imageButton3 )).setVisibility( View.VISIBLE );
				((ImageButton) findViewById( R.id.imageButton4 )).setVisibility( View.INVISIBLE );
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Stores the list view type before showListLayout, because the new adapter reads sort_type
	 * when it is built.
	 */
	public void OnClickSortList( View v ) {

		try {
			AppHelper.setIntPreference( ManagerSdCardActivity.this, "sort_type", 0 );
			((ImageButton) findViewById( R.id.imageButton1 )).setVisibility( View.INVISIBLE );
			((ImageButton) findViewById( R.id.imageButton2 )).setVisibility( View.VISIBLE );
			showListLayout();
		}
		catch (Exception e) { }

	}

	/**
	 * Stores the grid view type first for the same reason, then rebinds as a grid.
	 */
	public void OnClickSortGrid( View v ) {
		try {
			AppHelper.setIntPreference( ManagerSdCardActivity.this, "sort_type", 1 );
			((ImageButton) findViewById( R.id.imageButton1 )).setVisibility( View.VISIBLE );
			((ImageButton) findViewById( R.id.imageButton2 )).setVisibility( View.INVISIBLE );
			showGridLayout();
		}
		catch (Exception e) { }
	}

	/**
	 * The first press selects every loaded item and the next press clears the selection;
	 * notifyDataSetChanged redraws the row colours.
	 */
	public void OnClickSelectAll( View v ) {
		try {
			allSelected = !allSelected;
			selectedPaths.clear();
			if ( allSelected ) {
				for ( FileItem i : items ) {
					selectedPaths.add( i.path );
				}
			}
			adapter.notifyDataSetChanged();
			selectCountText.setText( selectedPaths.size() + " " + getString( R.string.selected ) );
		}
		catch (Exception e) { }

	}

	/**
	 * Shows the action popup for the current selection and hides items that do not apply to it.
	 */
	public void OnClickShowMenu( View v ) {
		try {
			if ( selectedPaths != null && selectedPaths.size() > 0 ) {
				FrameLayout frame = ( FrameLayout ) getWindow().getDecorView().findViewById( android.R.id.content );
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
				popupMenu = ( RelativeLayout ) View.inflate( ManagerSdCardActivity.this, R.layout.menu_9, null );
				if ( selectedPaths != null ) {
					// Only the first selected path is tested: if it is a folder, sharing is
					// hidden.
					if ( ( new File( selectedPaths.get( 0 ) ).isDirectory() ) ) {
						popupMenu.findViewById( R.id.line_menu_share ).setVisibility( View.GONE );
						( ( TextView ) popupMenu.findViewById( R.id.menu_share ) ).setVisibility( View.GONE );
					}
					// Rename and open-with act on one path, so they are hidden for multiple
					// selections.
					if ( selectedPaths.size() > 1 ) {
						popupMenu.findViewById( R.id.line_menu_rename ).setVisibility( View.GONE );
						( ( TextView ) popupMenu.findViewById( R.id.menu_rename ) ).setVisibility( View.GONE );
						popupMenu.findViewById( R.id.line_menu_openwith ).setVisibility( View.GONE );
						( ( TextView ) popupMenu.findViewById( R.id.menu_openwith ) ).setVisibility( View.GONE );
					}
					if ( selectedPaths.size() == 1 && ( new File( selectedPaths.get( 0 ) ).isDirectory() ) ) {
						popupMenu.findViewById( R.id.line_menu_openwith ).setVisibility( View.GONE );
						( ( TextView ) popupMenu.findViewById( R.id.menu_openwith ) ).setVisibility( View.GONE );
					}
					// For a single .zip or .rar the compress item is relabelled as extract;
					// OnClickPrefs makes the same choice from the suffix.
					if ( selectedPaths.size() == 1 && ( selectedPaths.get( 0 ).endsWith( ".zip" ) || selectedPaths.get( 0 ).endsWith( ".rar" ) ) ) {
						( ( TextView ) popupMenu.findViewById( R.id.menu_zip ) ).setText( R.string.extract );
					}
				}
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_cut ), this );

				TextView tv = (TextView) popupMenu.findViewById(R.id.menu_copy_to_cloud );
				tv.setText(getString( R.string.copy_to ) + " " + getString( R.string.cloud ) );
				AppHelper.applyFont( tv, this );

				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_copy ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_delete ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_zip ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_rename ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_share ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_details ), this );
				AppHelper.applyFont( ( TextView ) popupMenu.findViewById( R.id.menu_openwith ), this );

				// Padding by the select bar's height keeps that bar visible; with no select bar
				// this throws and the popup is not shown.
				popupMenu.setPadding( 0, selectBar.getHeight(), 0, 0 );
				frame.addView( popupMenu, lp );
				Animation anim = AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_in );
				popupMenu.startAnimation( anim );
			}
		}
		catch (Exception e) { }
	}

	public void OnClickHideMenu( View v ) {
		try {
			if ( popupMenu != null ) {
				popupMenu.setVisibility( View.INVISIBLE );
				Animation anim = AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_out_2 );
				popupMenu.startAnimation( anim );
				( ( ViewManager ) popupMenu.getParent() ).removeView( popupMenu );
				// Clearing the field lets OnClickPrefs and other callers hide the popup again
				// without a second removal.
				popupMenu = null;
			}
		}
		catch (Exception e) { }
	}

	public void OnClickHideClipboardMenu( View v ) {

		try {
			if ( clipboardMenu != null ) {
				clipboardMenu.setVisibility( View.INVISIBLE );
				clipboardMenu.startAnimation( AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.tr_from_left_to_right_1 ) );
				( ( ViewManager ) clipboardMenu.getParent() ).removeView( clipboardMenu );
				// onBackPressed and OnClickPaste test this field, so it must be null once the
				// overlay is gone.
				clipboardMenu = null;
			}
		}
		catch (Exception e) { }

	}

	/**
	 * The overlay is closed first, then PasteTask reads the stored clipboard on its own.
	 */
	public void OnClickClipboardPaste( View v ) {
		OnClickHideClipboardMenu( null );
		new PasteTask().execute();
	}

	public void OnClickClipboardClaer( View v ) {
		try {
			// Removes the stored clipboard list and resets the operation to -1; OnClickPaste and
			// updateClipboardButtons treat either state as an empty clipboard.
			File clipboardFile = new File( getDir( "store", Context.MODE_PRIVATE ), "sd_card_files" );
			clipboardFile.delete();
			AppHelper.setIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );
			// clipboard button
			((ImageButton) findViewById( R.id.imageButton3 )).setVisibility( View.INVISIBLE );
			((ImageButton) findViewById( R.id.imageButton4 )).setVisibility( View.VISIBLE );
		}
		catch (Exception e) { }
		OnClickHideClipboardMenu( null );

	}

	/**
	 * Starts select mode only when no select bar is shown, so a second bar is never added.
	 */
	public void OnClickSelectMode( View v ) {
		try {
			if ( selectBar == null ) {
				showSelectMenu( null );
				selectCountText.setText( "0" + " " + getString( R.string.selected ) );
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Adds the select bar over the content, turns on select mode and empties the selection.
	 * Callers that then select an item must do so after this call.
	 */
	public void showSelectMenu( View v ) {
		try {
			FrameLayout frame = ( FrameLayout ) getWindow().getDecorView().findViewById( android.R.id.content );
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
			lp.addRule( RelativeLayout.ALIGN_PARENT_TOP );
			selectBar = ( RelativeLayout ) View.inflate( ManagerSdCardActivity.this, R.layout.select_on_top_elements, null );
			frame.addView( selectBar, lp );
			Animation anim = AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_in );
			selectBar.startAnimation( anim );
			selectMode = true;
			if ( selectedPaths != null ) {
				selectedPaths.clear();
			}
			selectCountText = ( TextView ) selectBar.findViewById( R.id.titletext );
			AppHelper.applyFont( selectCountText, this );
		}
		catch (Exception e) { }
	}

	/**
	 * Ends select mode and redraws the rows without highlights. When no bar is shown, selectBar is
	 * null, the first call throws, and none of the state below is reset.
	 */
	public void OnClickSelectDone( View v ) {
		try {
			selectBar.setVisibility( View.INVISIBLE );
			Animation anim = AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_out_2 );
			selectBar.startAnimation( anim );
			( ( ViewManager ) selectBar.getParent() ).removeView( selectBar );
			selectBar = null;
			selectMode = false;
			allSelected = false;
			selectedPaths.clear();
			adapter.notifyDataSetChanged();
			OnClickHideMenu( null );
		}
		catch (Exception e) { }
	}

	/**
	 * DeleteTask reads selectedPaths on its worker thread, so the selection must stay in place
	 * until its result arrives.
	 */
	public void OnClickDelete( View v ) {
		new DeleteTask().execute();
		OnClickHideDeleteMenu( null );
	}

	public void OnClickHideDeleteMenu( View v ) {

		try {
			if ( deleteMenu != null ) {
				deleteMenu.setVisibility( View.INVISIBLE );
				deleteMenu.startAnimation( AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.tr_from_left_to_right_1 ) );
				( ( ViewManager ) deleteMenu.getParent() ).removeView( deleteMenu );
				deleteMenu = null;
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Creates a folder named by the user inside currentPath. An empty name or a name that already
	 * exists does nothing, yet the folder is still reloaded and the dialog closed.
	 */
	public void OnClickNewFolder( View v ) {
		final Dialog folder_dialog = new Dialog( ManagerSdCardActivity.this );

		try {
			folder_dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		}
		catch (Exception e) { }
		try {
			folder_dialog.setContentView( R.layout.custom_dialog_12 );
			folder_dialog.getWindow().setBackgroundDrawableResource( R.drawable.transp_backgr );

			TextView title = ( TextView ) folder_dialog.findViewById( R.id.textView1 );
			title.setText( R.string.new_folder );

			final EditText folder_edit = ( EditText ) folder_dialog.findViewById( R.id.editText1 );
			folder_edit.setHint( getString( R.string.folder ) );
			folder_edit.setHintTextColor( getResources().getColor( R.color.color_5 ) );

			((Button) folder_dialog.findViewById( R.id.button1 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					try {
						String folder_name = folder_edit.getText().toString().trim();
						if ( !folder_name.contentEquals( "" ) ) {

							File newFolder = new File( currentPath + "/" + folder_name );

							if ( !newFolder.exists() && !newFolder.isDirectory() ) {
								// A direct mkdir is tried first; on failure API 19 and 20 use
								// KitkatFolderCreator and show an info dialog, while API 21 and
								// above use the document tree for currentPath.
								if ( newFolder.mkdir() ) {
									Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
								}
								else {

									if ( Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 ) {
										new KitkatFolderCreator( ManagerSdCardActivity.this, newFolder ).mkdir();
										AppHelper.showHtmlMessageDialog( ManagerSdCardActivity.this, getString( R.string.sd_card_kitkat_info ) + ":<br><br><a href=\"https://sdcard-help.example/posts/kitkat-write-access\">https://sdcard-help.example/posts/kitkat-write-access</a><br>", false, true );
									}
									if(Build.VERSION.SDK_INT>=21)
									{
										DocumentFile targetFile = AppHelper.getDocumentFile( currentPath, ManagerSdCardActivity.this );
										// A null document means no tree access is known for this
										// path, so the helper explains how to grant it.
										if ( targetFile != null ) {
											if ( targetFile.createDirectory( folder_name ) != null ) {
												Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
											}
											else {
												Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
											}

										}
										else {
											AppHelper.showLollipopInfo( ManagerSdCardActivity.this );
											Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
										}

									}
								}

							}
						}
					} catch (Exception e) {

						Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
					}
					// These steps run whether or not creation succeeded.
					AppHelper.vibrate(100, ManagerSdCardActivity.this );
					new FolderListTask().execute( currentPath );
					folder_dialog.dismiss();
				}
			});

			((Button) folder_dialog.findViewById( R.id.button2 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					folder_dialog.dismiss();
				}
			});

			AppHelper.applyFont( folder_edit, this );
			AppHelper.applyFont( ( Button ) folder_dialog.findViewById( R.id.button1 ), this );
			AppHelper.applyFont( ( Button ) folder_dialog.findViewById( R.id.button2 ), this );
			AppHelper.applyFont( title, this );
			folder_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			folder_dialog.show();

		}
		catch (Exception e) { }
	}

	/**
	 * Offers a name and an optional password for a new zip of the selected paths. The name
	 * defaults to "my_archive", or to the single selected item's file name.
	 */
	private void showCompressDialog() {
		final Dialog zip_dialog = new Dialog( ManagerSdCardActivity.this );
		try {
			zip_dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		}
		catch (Exception e) { }
		try {
			zip_dialog.setContentView( R.layout.custom_dialog_23 );
			zip_dialog.getWindow().setBackgroundDrawableResource( R.drawable.transp_backgr );

			final EditText zip_name = ( EditText ) zip_dialog.findViewById( R.id.editText1 );
			final EditText password = ( EditText ) zip_dialog.findViewById( R.id.editText2 );
			String filename = "my_archive";
			if ( selectedPaths != null ) {
				if ( selectedPaths.size() == 1 ) {
					filename = new File( selectedPaths.get( 0 ) ).getName();
				}
			}

			CheckBox cb = ( CheckBox ) zip_dialog.findViewById( R.id.checkBox1 );
			// The checkbox only shows or hides the password field.
			cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
					if ( isChecked ) {
						password.setVisibility( View.VISIBLE );
					}
					else {
						password.setVisibility( View.INVISIBLE );
					}
				}

			});

			zip_name.setText( filename );
			((Button) zip_dialog.findViewById( R.id.button1 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					try {
						// Stored in a field because ZipCreateTask reads it on its worker thread;
						// "photos" becomes "photos.zip".
						newArchiveName = zip_name.getText().toString().trim();
						if ( !newArchiveName.contentEquals( "" ) ) {

							String pass = password.getText().toString();
							// The password is passed as the task's only argument; an empty string
							// means no password.
							new ZipCreateTask().execute( pass );
						}
					} catch (Exception e) {
						Toast.makeText(ManagerSdCardActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
					}

					zip_dialog.dismiss();
				}
			});

			((Button) zip_dialog.findViewById( R.id.button2 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					zip_dialog.dismiss();
				}
			});

			AppHelper.applyFont( zip_name, this );
			AppHelper.applyFont( ( Button ) zip_dialog.findViewById( R.id.button1 ), this );
			AppHelper.applyFont( ( Button ) zip_dialog.findViewById( R.id.button2 ), this );
			AppHelper.applyFont( ( TextView ) zip_dialog.findViewById( R.id.textView1 ), this );
			AppHelper.applyFont( cb, this );
			zip_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			zip_dialog.show();

		}
		catch (Exception e) { }
	}

	/**
	 * Builds the zip on a worker thread; a null zipPath at the end means failure.
	 */
	class ZipCreateTask extends AsyncTask<String, Void, Void>
	{

		String	zipPath	= null;

		@Override
		protected Void doInBackground( String... values ) {
			return zip( values );
		}

		@Override
		protected void onPostExecute( Void result ) {
			notifyDone( result );
		}

		/**
		 * Ends select mode only here, after zip has read selectedPaths, then reloads the folder
		 * and reports the outcome.
		 */
		protected void notifyDone( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					try {
						if ( progressBar != null ) {
							progressBar.setVisibility( View.GONE );
						}
					}
					catch (Exception e) { }
					OnClickSelectDone( null );
					AppHelper.vibrate(100, ManagerSdCardActivity.this );
					new FolderListTask().execute( currentPath );
					if ( zipPath != null ) {
						Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
					}
					else {
						Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				if ( progressBar != null ) {
					progressBar.setVisibility( View.VISIBLE );
				}
				// listView is the field set by FolderListTask, hidden while the archive is built.
				if ( listView != null ) {
					listView.setVisibility( View.INVISIBLE );
				}
			}
			catch (Exception e) { }
		}

		protected Void zip( String... values ) {
			Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
			try {
				// selectedPaths is still intact, because select mode ends only in notifyDone.
				zipPath = AppHelper.zipFiles( ManagerSdCardActivity.this, newArchiveName + ".zip", selectedPaths );
				if ( values[0] != null && !values[0].contentEquals( "" ) ) {
					// If adding the password fails, the result counts as a failure even though the
					// zip was written.
					if ( !ArchiveUtils.addPassword( zipPath, values[0] ) ) {
						zipPath = null;
					}
				}
			}
			catch (Exception e) {
				zipPath = null;
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}

			return null;
		}

	}

	/**
	 * Renames the file within its own folder: "/sdcard/a.txt" renamed to "b.txt" becomes
	 * "/sdcard/b.txt". An empty name changes nothing.
	 */
	private void showRenameDialog( final File file ) {
		final Dialog rename_dialog = new Dialog( ManagerSdCardActivity.this );
		try {
			rename_dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		}
		catch (Exception e) { }
		try {
			rename_dialog.setContentView( R.layout.custom_dialog_12 );
			rename_dialog.getWindow().setBackgroundDrawableResource( R.drawable.transp_backgr );

			final EditText folder_edit = ( EditText ) rename_dialog.findViewById( R.id.editText1 );
			folder_edit.setText( file.getName() );
			((Button) rename_dialog.findViewById( R.id.button1 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					try {

						String new_folder_name = folder_edit.getText().toString().trim();

						if ( !new_folder_name.contentEquals( "" ) ) {

							if ( file.renameTo( new File( file.getParent() + File.separator + new_folder_name ) ) ) {

								Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
							}
							else {
								// When renameTo fails, API 21 and above retry through the document
								// tree; below that it fails with a message.
								if ( Build.VERSION.SDK_INT >= 21 ) {
									DocumentFile targetFile = AppHelper.getDocumentFile( file.getPath(), ManagerSdCardActivity.this );
									if ( targetFile != null && targetFile.renameTo( new_folder_name ) ) {
										Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
									}
									else {
										Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
									}
									// A null document means tree access was never granted for this
									// path, so the info screen is shown as well as the failure
									// message.
									if ( targetFile == null ) {
										AppHelper.showLollipopInfo( ManagerSdCardActivity.this );
									}
								}
								else {
									Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
								}

							}

						}
					} catch (Exception e) {
						Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
					}
					// Select mode ends and the folder reloads after every confirmed rename,
					// whether or not it succeeded.
					OnClickSelectDone( null );
					AppHelper.vibrate(100, ManagerSdCardActivity.this );
					new FolderListTask().execute( currentPath );
					rename_dialog.dismiss();
				}
			});

			((Button) rename_dialog.findViewById( R.id.button2 )).setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {

					rename_dialog.dismiss();
				}
			});

			AppHelper.applyFont( folder_edit, this );
			AppHelper.applyFont( ( Button ) rename_dialog.findViewById( R.id.button1 ), this );
			AppHelper.applyFont( ( Button ) rename_dialog.findViewById( R.id.button2 ), this );
			AppHelper.applyFont( ( TextView ) rename_dialog.findViewById( R.id.textView1 ), this );
			rename_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			rename_dialog.show();

		}
		catch (Exception e) { }
	}

	/**
	 * Shows details for the selection: total size and count for several items, or name, date, size
	 * and path for one. The default date pattern here uses 24-hour "kk:mm", unlike the list's
	 * "hh:mm".
	 */
	private void showDetailsDialog() {
		try {
			String datePresentation = AppHelper.getStringPreference( ManagerSdCardActivity.this, "list_date_preference", "yyyy-MM-dd kk:mm" );
			final Dialog details_dialog = AppHelper.createDialog( ManagerSdCardActivity.this, R.layout.custom_dialog_22, true );
			TextView name_view = ( TextView ) details_dialog.findViewById( R.id.app_name );
			Button dOK_button = ( Button ) details_dialog.findViewById( R.id.button1 );
			TextView detailTXT = ( TextView ) details_dialog.findViewById( R.id.dMessage );

			if ( selectedPaths != null ) {
				// Folder sizes come from AppHelper.getFolderSize and file sizes from length; all
				// are summed into one total.
				if ( selectedPaths.size() > 1 ) {
					long size = 0;
					for ( String path : selectedPaths ) {

						File file = new File( path );
						if ( file.isDirectory() ) {
							size += AppHelper.getFolderSize( file );
						}
						else {
							size += file.length();
						}

					}

					detailTXT.setText( Html.fromHtml( "<br><b>" + getString(R.string.size) + ":</b>&nbsp;"
									+ AppHelper.formatSizeWithPattern( size, "#,##0.#" )
									+ "<br><b>" + getString(R.string.selected) + ":</b>&nbsp;"
									+ selectedPaths.size() + " " + getString( R.string.items ) ));

				}
				else {
					// An empty selection throws at get(0), so the dialog is not shown.
					File file = new File( selectedPaths.get( 0 ) );
					if ( file.isDirectory() ) {
						detailTXT.setText( Html.fromHtml( "<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() + "<br>"
									+ "<b>" + getString(R.string.created) + ":</b>&nbsp;" + DateFormat.format( datePresentation, file.lastModified() ) + "<br>"
									+ "<b>" + getString(R.string.size) + ":</b>&nbsp;" + AppHelper.formatSizeWithPattern( AppHelper.getFolderSize( file ), "#,##0.#" ) + "<br>"
									+ "<b>" + getString(R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>" ));
					}
					else {
						detailTXT.setText( Html.fromHtml( "<br><b>" + getString(R.string.name) + ":</b>&nbsp;" + file.getName() + "<br>"
									+ "<b>" + getString( R.string.created) + ":</b>&nbsp;" + DateFormat.format( datePresentation, file.lastModified() ) + "<br>" 
									+ "<b>" + getString( R.string.size) + ":</b>&nbsp;" + AppHelper.formatSizeWithPattern( file.length(), "#,##0.#" ) + "<br>" 
									+ "<b>" + getString( R.string.path) + ":</b>&nbsp;" + file.getPath() + "<br>" ));
					}

				}
			}

			AppHelper.applyFont( name_view, this );
			AppHelper.applyFont( detailTXT, this );
			AppHelper.applyFont( dOK_button, this );
			dOK_button.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					details_dialog.dismiss();
				}
			});
			details_dialog.show();

		}
		catch (Exception e) { }
	}

	/**
	 * Builds the delete confirmation overlay listing the selected items; the overlay's button
	 * calls OnClickDelete, which runs DeleteTask. Like PasteMenuTask, its fields hide the
	 * activity's list fields.
	 */
	class DeleteListTask extends AsyncTask<String, Void, Void>
	{

		Animation			fadeAnimation		= AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.fade_in );
		ArrayList<FileItem>	items;
		FileItemAdapter		adapter;
		ListView			listView;
		ProgressBar			loader;

		@Override
		protected Void doInBackground( String... paths ) {
			return loadItems( paths );
		}

		@Override
		protected void onPostExecute( Void result ) {
			showList( result );
		}

		@Override
		protected void onProgressUpdate( Void... progress ) {
			showDialog( progress );
		}

		protected void showList( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					if ( !isFinishing() ) {
						try {
							items = sortItems( items ); // sort
							try {
								adapter = new FileItemAdapter( ManagerSdCardActivity.this, R.layout.folder_file_row_list, items );
								if ( listView != null && adapter != null ) {
									listView.setCacheColorHint( 0 );
									listView.setAdapter( adapter );
									listView.setVisibility( View.VISIBLE );
									listView.startAnimation( fadeAnimation );
								}
							}
							catch (Exception e2) { }
							if ( loader != null ) {
								loader.setVisibility( View.GONE );
							}
							TextView textView1 = ( TextView ) deleteMenu.findViewById( R.id.textView1 );
							textView1.setText( getString( R.string.confirm_delete ) );
							AppHelper.applyFont( ( TextView ) deleteMenu.findViewById( R.id.textView1 ), ManagerSdCardActivity.this );
							AppHelper.applyFont( ( Button ) deleteMenu.findViewById( R.id.button1 ), ManagerSdCardActivity.this );
							AppHelper.applyFont( ( Button ) deleteMenu.findViewById( R.id.button2 ), ManagerSdCardActivity.this );
						}
						catch (Exception e) { }
					}
				}
			});

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Lists the selected paths with the same labels as a folder listing and a fixed
		 * "yyyy-MM-dd" date; publishProgress shows the overlay before any file is read.
		 */
		protected Void loadItems( String... paths ) {
			try {
				Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
				publishProgress();
				items = new ArrayList<FileItem>();

				String item = getString( R.string.item );
				String items_title = getString( R.string.items );
				if ( selectedPaths != null ) {
					for ( String path : selectedPaths ) {
						File child = new File( path );
						try {
							if ( child.isDirectory() ) {
								int count = child.listFiles().length;
								if ( count > 1 ) {
									addItemTo( child.getName(),
											count + " " + items_title,
											( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath(), items );
								}
								else {
									addItemTo( child.getName(),
											count + " " + item,
											( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
											folderIcon, 0, child.getAbsolutePath(), items );
								}
							}
							else {
								currentFileIcon = getFileIcon( child.getName() );
								addItemTo( child.getName(),
										AppHelper.formatSizeWithPattern( child.length(), "#,##0.#" ),
										( String ) DateFormat.format( "yyyy-MM-dd", child.lastModified() ),
										currentFileIcon, 1, child.getAbsolutePath(), items );
							}
						}
						catch (Exception e) { }
					}
				}
			}
			catch (Exception e) {
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}
			return null;
		}

		/**
		 * Same overlay setup as the clipboard menu, with the delete layout; deleteMenu makes back
		 * close it.
		 */
		protected void showDialog( Void... progress ) {

			try {
				FrameLayout frame = ( FrameLayout ) getWindow().getDecorView().findViewById( android.R.id.content );
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
				deleteMenu = ( RelativeLayout ) View.inflate( ManagerSdCardActivity.this, R.layout.menu_4, null );
				listView = ( ListView ) deleteMenu.findViewById( R.id.listview1 );
				if ( listView != null ) {
					listView.setVisibility( View.GONE );
				}
				loader = ( ProgressBar ) deleteMenu.findViewById( R.id.progress_loader );
				int height = ( ( RelativeLayout ) findViewById( R.id.maintitlebar ) ).getHeight();
				deleteMenu.setPadding( 0, height, 0, 0 );
				frame.addView( deleteMenu, lp );
				deleteMenu.startAnimation( AnimationUtils.loadAnimation( ManagerSdCardActivity.this, R.anim.tr_from_right_to_left_1 ) );
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Checks a zip before it is browsed: success means ArchiveUtils accepted it, and needsPassword
	 * means AppHelper found it encrypted.
	 */
	class ArchiveOpenTask extends AsyncTask<String, Void, String>
	{

		Dialog	progressDialog;
		boolean	success;
		boolean	needsPassword;

		@Override
		protected String doInBackground( String... path ) {
			return openArchive( path );
		}

		@Override
		protected void onPostExecute( String path ) {
			showResult( path );
		}

		/**
		 * Runs on the UI thread: it closes the wait dialog, then asks for a password, or marks the
		 * archive pending, or shows a failure.
		 */
		protected void showResult( String path ) {

			try {
				if ( progressDialog != null ) {
					progressDialog.dismiss();
				}
			}
			catch (Exception e) { }
			if ( success ) {
				if ( needsPassword ) {
					// Type 0 makes the password dialog browse the archive when confirmed rather
					// than extract it next to the original.
					showPasswordDialog( path, currentPath, 0 );
				}
				else {

					// For an unencrypted zip the reload below performs the extraction, because
					// listFolder finds pendingArchive set.
					returnPath = currentPath;
					pendingArchive = path;
					returnPending = true;
				}
				// For an encrypted zip this reload only refreshes the current folder while the
				// password dialog waits.
				new FolderListTask().execute( currentPath );
			}
			else {
				Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				// The wait dialog's button only closes the dialog; the check keeps running.
				progressDialog = AppHelper.createDialog( ManagerSdCardActivity.this, R.layout.please_wait, true );
				Button button = ( Button ) progressDialog.findViewById( R.id.button1 );
				button.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						progressDialog.dismiss();

					}
				});
				progressDialog.show();
			}
			catch (Exception e) { }
		}

		/**
		 * Any exception leaves success false. The path is returned so showResult can pass it on.
		 */
		protected String openArchive( String... path ) {
			Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
			try {
				boolean result = ArchiveUtils.isValidZip( path[0] );
				if ( result ) {
					success = true;
					if ( AppHelper.isZipEncrypted( ManagerSdCardActivity.this, new File( path[0] ) ) ) {
						needsPassword = true;
					}
				}
			}
			catch (Exception e) { }

			return path[0];
		}
	}

	/**
	 * Extracts every unencrypted entry of a RAR archive into dest, creating dest first. An
	 * encrypted archive, or one junrar cannot open, produces nothing and reports nothing.
	 */
	private static void extractRarArchive( File file, File dest ) {
		try {
			if ( dest != null && !dest.exists() ) {
				dest.mkdirs();
			}
		}catch (Exception e1) { return; }

		com.github.junrar.Archive archive = null;
		try {
			try {
				archive = new com.github.junrar.Archive( file );
			}
			catch (com.github.junrar.exception.RarException e) { }
			catch (IOException e) { }

			if ( archive != null ) {
				if ( !archive.isEncrypted() ) {
					com.github.junrar.rarfile.FileHeader fh = null;
					// nextFileHeader returns null after the last entry, which ends the method.
					while (true) {
						fh = archive.nextFileHeader();
						if ( fh == null ) {
							return;
						}

						// Encrypted entries are skipped one by one while the rest are extracted.
						if ( !fh.isEncrypted() ) {
							try {
								File outFile = null;
								if ( fh.isDirectory() ) {
									ensureEntryDir( fh, dest );
								}
								else {
									// A null file means the entry would land outside dest, so it
									// is skipped.
									outFile = resolveEntryFile( fh, dest );
									if ( outFile != null ) {
										OutputStream stream = new FileOutputStream( outFile );
										try {
											archive.extractFile( fh, stream );
										}
										finally {
											// The stream is closed in finally, so a failed entry
											// does not leave its file open.
											stream.close();
										}
									}
								}
							}
							catch (IOException e) { }
							catch (com.github.junrar.exception.RarException e) { }
						}
					}
				}

			}
		}
		catch (Exception e) { }
	}

	/**
	 * Maps an entry to a file under rootPath, preferring the Unicode name for file headers that
	 * carry one. Names that resolve outside rootPath return null, and missing files are created
	 * with their parent folders.
	 */
	private static File resolveEntryFile( com.github.junrar.rarfile.FileHeader fileHeader, File rootPath ) {
		String fileName = null;
		if ( fileHeader.isFileHeader() && fileHeader.isUnicode() ) {
			fileName = fileHeader.getFileNameW();
		}
		else {
			fileName = fileHeader.getFileNameString();
		}

		if ( !isInsideDir( rootPath, fileName ) ) {
			return null;
		}

		File file = new File( rootPath, fileName );
		if ( !file.exists() ) {
			try {
				file = createEntryFile( rootPath, fileName );
			}
			catch (IOException e) { }
		}
		return file;
	}

	/**
	 * RAR names use backslashes, so the name is split on one backslash (the regex "\\\\").
	 * "docs\\sub\\a.txt" creates "/docs", then "/docs/sub" under rootPath, then the empty file
	 * "/docs/sub/a.txt". A single-part name only gets a File object, and the later
	 * FileOutputStream creates it.
	 */
	private static File createEntryFile( File rootPath, String fileName ) throws IOException {

		File file = null;

		String[] strArray = fileName.split( "\\\\" );
		if ( strArray != null ) {
			int nSize = strArray.length;
			if ( nSize == 1 ) {
				file = new File( rootPath, fileName );
			}
			else if ( nSize > 1 ) {
				String strFile = "";
				for ( int i = 0; i < strArray.length - 1; i++ ) {
					strFile = strFile + File.separator + strArray[i];
					new File( rootPath, strFile ).mkdir();
				}
				strFile = strFile + File.separator + strArray[strArray.length - 1];
				file = new File( rootPath, strFile );
				file.createNewFile();
			}
		}
		return file;
	}

	/**
	 * Accepts an entry only if its canonical path is rootPath itself or lies under rootPath plus a
	 * separator. With root "/x/out", "a\\b" resolves to "/x/out/a/b" and passes, while "..\\y"
	 * resolves to "/x/y" and fails. The added separator stops "/x/outside" from matching "/x/out".
	 * A canonicalisation error rejects the entry.
	 */
	private static boolean isInsideDir( File rootPath, String entryName ) {
		try {
			String root = rootPath.getCanonicalPath();
			File target = new File( rootPath, entryName.replace( '\\', File.separatorChar ) );
			String path = target.getCanonicalPath();
			return path.equals( root ) || path.startsWith( root.endsWith( File.separator ) ? root : root + File.separator );
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates a directory entry's folders under rootPath, using the Unicode name when the header
	 * has one, and skips entries that would land outside rootPath.
	 */
	private static void ensureEntryDir( com.github.junrar.rarfile.FileHeader fileHeader, File rootPath ) {
		if ( fileHeader.isDirectory() && ( fileHeader.isUnicode() == true ) ) {
			if ( !isInsideDir( rootPath, fileHeader.getFileNameW() ) ) {
				return;
			}
			File dir = new File( rootPath, fileHeader.getFileNameW() );
			if ( !dir.exists() ) {
				makeDirs( rootPath, fileHeader.getFileNameW() );
			}
		}
		else if ( fileHeader.isDirectory() && ( fileHeader.isUnicode() == false ) ) {
			if ( !isInsideDir( rootPath, fileHeader.getFileNameString() ) ) {
				return;
			}
			File dir = new File( rootPath, fileHeader.getFileNameString() );
			if ( !dir.exists() ) {
				makeDirs( rootPath, fileHeader.getFileNameString() );
			}
		}
	}

	/**
	 * Creates each level in turn, so "a\\b\\c" makes "/a", "/a/b" and "/a/b/c" under rootPath;
	 * levels that already exist are left as they are.
	 */
	private static void makeDirs( File rootPath, String dirsName ) {
		String[] strArray = dirsName.split( "\\\\" );

		if ( strArray != null ) {
			String strDir = "";
			for ( String str : strArray ) {
				strDir = strDir + File.separator + str;
				File dir = new File( rootPath, strDir );
				dir.mkdir();
			}
		}
	}

	/**
	 * Extracts an archive into a chosen folder. The arguments are the archive path, the target
	 * folder and an optional password as the third value.
	 */
	class ExtractTask extends AsyncTask<String, Void, Void>
	{

		boolean	needsPassword;
		boolean	failed;
		String	targetDir;
		String	archivePath	= null;

		@Override
		protected Void doInBackground( String... values ) {
			return extract( values );
		}

		@Override
		protected void onPostExecute( Void result ) {
			notifyDone( result );
		}

		/**
		 * Ends select mode, then either asks for the password (type 1, which reruns this task with
		 * it) or reports a failure, and reloads the folder in every case.
		 */
		protected void notifyDone( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					try {
						if ( progressBar != null ) {
							progressBar.setVisibility( View.GONE );
						}
					}
					catch (Exception e) { }
					OnClickSelectDone( null );
					AppHelper.vibrate(100, ManagerSdCardActivity.this );
					if ( needsPassword ) {
						showPasswordDialog( archivePath, targetDir, 1 );
					}
					if ( failed ) {
						Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
					}
					new FolderListTask().execute( currentPath );
				}
			});
		}

		@Override
		protected void onPreExecute() {
			try {
				if ( progressBar != null ) {
					progressBar.setVisibility( View.VISIBLE );
				}
				if ( listView != null ) {
					listView.setVisibility( View.INVISIBLE );
				}
			}
			catch (Exception e) { }
		}

		protected Void extract( String... values ) {
			Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
			try {
				archivePath = values[0];
				targetDir = values[1];
				// With a password, only result code 5 counts as a failure here, whereas listFolder
				// also treats code 3 as one.
				if ( values.length > 2 ) {
					int result = ArchiveUtils.extractWithPassword( archivePath, values[1], values[2] );
					if ( result == 5 ) {
						failed = true;
					}
				}
				else {
					// An encrypted zip is not extracted on this first pass; needsPassword makes
					// notifyDone ask for the password.
					if ( archivePath.toLowerCase( Locale.US ).endsWith( ".zip" ) ) {
						if ( AppHelper.isZipEncrypted( ManagerSdCardActivity.this, new File( archivePath ) ) ) {
							needsPassword = true;
						}
						else {
							failed = !ArchiveUtils.extract( archivePath, values[1] );
						}
					}
					// RAR extraction sets no failure flag, so no failure message is shown for it.
					if ( archivePath.toLowerCase( Locale.US ).endsWith( ".rar" ) ) {
						extractRarArchive( new File( archivePath ), new File( values[1] ) );
					}
				}

			}
			catch (Exception e) { }

			return null;
		}

	}

	/**
	 * Asks for an archive password. Type 0 browses the archive through a FolderListTask that takes
	 * the password as its second path; type 1 extracts it into targetDir with ExtractTask. An
	 * empty password just closes the dialog.
	 */
	private void showPasswordDialog( final String archivePath, final String targetDir, final int type ) {
		final Dialog password_dialog = new Dialog( ManagerSdCardActivity.this );

		try {
			password_dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		}
		catch (Exception e) { }
		try {
			password_dialog.setContentView( R.layout.custom_dialog_12 );
			password_dialog.getWindow().setBackgroundDrawableResource( R.drawable.transp_backgr );

			final EditText password_edit = ( EditText ) password_dialog.findViewById( R.id.editText1 );
			final TextView textView1 = ( TextView ) password_dialog.findViewById( R.id.textView1 );
			textView1.setText( getString( R.string.password ) + ":" );

			((Button) password_dialog.findViewById( R.id.button1 )).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v ) {

					try {
						String password = password_edit.getText().toString();

						if ( !password.contentEquals( "" ) ) {
							if ( type == 0 ) {
								returnPath = currentPath;
								pendingArchive = archivePath;
								returnPending = true;
								new FolderListTask().execute( currentPath, password );
							}
							if ( type == 1 ) {
								new ExtractTask().execute( archivePath, targetDir, password );
							}
						}
					} catch (Exception e) { }

					password_dialog.dismiss();
				}
			});

			((Button) password_dialog.findViewById( R.id.button2 )).setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick( View v ) {

					// Cancelling clears any pending archive so the reload lists the current folder
					// instead of extracting.
					pendingArchive = null;
					new FolderListTask().execute( currentPath );
					password_dialog.dismiss();
				}
			});

			AppHelper.applyFont( ( Button ) password_dialog.findViewById( R.id.button1 ), this );
			AppHelper.applyFont( ( Button ) password_dialog.findViewById( R.id.button2 ), this );
			AppHelper.applyFont( textView1, this );
			password_dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			password_dialog.show();

		}
		catch (Exception e) { }
	}

	/**
	 * Asks whether to extract into the current folder or into a new subfolder.
	 */
	private void showExtractDialog() {
		final Dialog extract_dialog = AppHelper.createDialog( ManagerSdCardActivity.this, R.layout.custom_dialog_34, true );
		AppHelper.applyFont( ( TextView ) extract_dialog.findViewById( R.id.textView0 ), this );
		TextView yes_option = ( TextView ) extract_dialog.findViewById( R.id.textView1 );
		TextView no_option = ( TextView ) extract_dialog.findViewById( R.id.textView2 );

		AppHelper.applyFont( yes_option, this );
		AppHelper.applyFont( no_option, this );
		AppHelper.applyFont( ( TextView ) extract_dialog.findViewById( R.id.apk_info ), this );

		yes_option.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				try {
					if ( selectedPaths.get( 0 ).toLowerCase( Locale.US ).endsWith( ".zip" ) ) {
						// The path is read before OnClickSelectDone clears the selection below, so
						// the task still receives it.
						new ExtractTask().execute( selectedPaths.get( 0 ), currentPath );
					}
					if ( selectedPaths.get( 0 ).toLowerCase( Locale.US ).endsWith( ".rar" ) ) {
						new ExtractTask().execute( selectedPaths.get( 0 ), currentPath );
					}
					OnClickSelectDone( null );
				}
				catch (Exception e) { }
				extract_dialog.dismiss();
			}
		});

		no_option.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				// The new-folder dialog still needs selectedPaths, so select mode is left on here.
				showExtractRenameDialog();
				extract_dialog.dismiss();
			}
		});

		extract_dialog.show();
	}

	private void showExtractRenameDialog() {
		final Dialog extract_rename_dialog = AppHelper.createDialog( ManagerSdCardActivity.this, R.layout.custom_dialog_12, true );

		TextView textView1 = ( TextView ) extract_rename_dialog.findViewById( R.id.textView1 );
		textView1.setText( R.string.new_folder );

		Button button1 = ( Button ) extract_rename_dialog.findViewById( R.id.button1 );
		Button button2 = ( Button ) extract_rename_dialog.findViewById( R.id.button2 );
		final EditText folder_edit = ( EditText ) extract_rename_dialog.findViewById( R.id.editText1 );

		String filename = new File( selectedPaths.get( 0 ) ).getName();
		// The default folder name drops the four-character extension: "photos.zip" gives "photos".
		folder_edit.setText( filename.substring( 0, filename.length() - 4 ) );

		button1.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				try {
					String filename = folder_edit.getText().toString();

					if ( !filename.contentEquals( "" ) ) {

						// The archive is extracted into a subfolder of currentPath with the typed
						// name.
						new ExtractTask().execute( selectedPaths.get( 0 ), currentPath + "/" + filename );
					}
				}
				catch (Exception e) { }
				extract_rename_dialog.dismiss();
			}
		});

		button2.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {

				extract_rename_dialog.dismiss();
			}
		});

		AppHelper.applyFont( folder_edit, this );
		AppHelper.applyFont( button1, this );
		AppHelper.applyFont( button2, this );
		AppHelper.applyFont( textView1, this );
		extract_rename_dialog.show();
	}

	/**
	 * Deletes the selected paths on a worker thread and shows a message for the API level when one
	 * fails.
	 */
	class DeleteTask extends AsyncTask<String, Void, Void>
	{

		boolean	failed;

		@Override
		protected Void doInBackground( String... values ) {
			return deleteSelected( values );
		}

		@Override
		protected void onPostExecute( Void result ) {
			showResult( result );
		}

		@Override
		protected void onProgressUpdate( Void... progress ) {
			showProgress( progress );
		}

		/**
		 * On failure the selection and the listing stay as they are; on success select mode ends
		 * and the folder reloads.
		 */
		protected void showResult( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					boolean destroyed = isFinishing();
					try {
						if ( !destroyed ) {
							try {
								if ( progressBar != null ) {
									progressBar.setVisibility( View.GONE );
								}
								if ( failed ) {
									// API 21 and above show the tree-access info, API 19 and 20 a
									// message dialog, and older releases a toast.
									if ( Build.VERSION.SDK_INT >= 21 ) {
										AppHelper.showLollipopInfo( ManagerSdCardActivity.this );
									}
									else {
										if ( Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 ) {
											AppHelper.showHtmlMessageDialog( ManagerSdCardActivity.this, getString( R.string.sd_card_kitkat_info ) + ":<br><br><a href=\"https://sdcard-help.example/posts/kitkat-write-access\">https://sdcard-help.example/posts/kitkat-write-access</a><br>", false, true );
										}
										else {
											Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
										}
									}
								}
								else {
									Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
									OnClickSelectDone( null );
									AppHelper.vibrate(100, ManagerSdCardActivity.this );
									new FolderListTask().execute( currentPath );
								}
							}
							catch (Exception e) { }
						}
					}
					catch (Exception e) { }
				}
			});

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * The first path that cannot be deleted stops the loop; paths before it stay deleted.
		 * Below API 21 there is no fallback, while above it the document tree is tried.
		 */
		protected Void deleteSelected( String... values ) {
			try {
				Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
				publishProgress();
				if ( selectedPaths != null ) {
					for ( String file : selectedPaths ) {
						if ( !AppHelper.deleteRecursively( new File( file ), ManagerSdCardActivity.this ) ) {
							if ( Build.VERSION.SDK_INT < 21 ) {
								failed = true;
								return null;
							}
							// A null document here throws, and the outer catch marks the task
							// failed.
							if ( !AppHelper.getDocumentFile( file, ManagerSdCardActivity.this ).delete() ) {
								failed = true;
								return null;
							}
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}
			return null;
		}

		protected void showProgress( Void... progress ) {

			try {
				if ( progressBar != null ) {
					progressBar.setVisibility( View.VISIBLE );
				}
			}
			catch (Exception e) { }
		}
	}

	/**
	 * Carries out the stored clipboard in currentPath: operation 0 moves by copying and then
	 * deleting the originals, and 1 copies.
	 */
	class PasteTask extends AsyncTask<String, Void, Void>
	{

		boolean	failed;

		@Override
		protected Void doInBackground( String... values ) {
			return paste( values );
		}

		@Override
		protected void onPostExecute( Void result ) {
			showPasteResult( result );
		}

		@Override
		protected void onProgressUpdate( Void... progress ) {
			showProgress( progress );
		}

		/**
		 * On the UI thread, reports the outcome. On success it clears the clipboard and reloads;
		 * on failure it explains by API level.
		 */
		protected void showPasteResult( Void result ) {
			runOnUiThread( new Runnable() {

				@Override
				public void run() {
					boolean destroyed = isFinishing();
					try {
						if ( !destroyed ) {
							try {
								if ( progressBar != null ) {
									progressBar.setVisibility( View.GONE );
								}
								if ( failed ) {
									// On API 19 and 20 a dialog lists the app's external folders
									// that AppHelper cannot write to through the provider.
									if ( Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 ) {

										final Dialog dialog = AppHelper.createDialog( ManagerSdCardActivity.this, R.layout.custom_dialog_33, true );
										TextView tv1 = ( TextView ) dialog.findViewById( R.id.message_1 );
										TextView tv2 = ( TextView ) dialog.findViewById( R.id.message_2 );
										Button goto_button = ( Button ) dialog.findViewById( R.id.go_to_location );
										((Button) dialog.findViewById( R.id.button1 )).setOnClickListener( new View.OnClickListener() {

											@Override
											public void onClick( View v ) {
												dialog.dismiss();
											}
										});

										dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {

											@Override
											public boolean onKey( DialogInterface dialogInterface, int keyCode, KeyEvent event ) {
												// Back cancels the dialog only on the key's release,
												// and only when the press was not cancelled.
												if ( ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
													if ( event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() ) {
														dialogInterface.cancel();
														return true;
													}

												}
												return false;
											}
										});
										String message1 = getString( R.string.sd_card_kitkat_info );
										final ArrayList<String> uris = new ArrayList<String>();
										File[] dirArray = getExternalFilesDirs( null );
										if ( dirArray != null ) {
											for ( File uriFile : dirArray ) {
												if ( !AppHelper.canWriteViaProvider( ManagerSdCardActivity.this, uriFile.getPath() ) ) {
													// The note is added once for each location that
													// fails the write test.
													message1 += " " + getString( R.string.except_for_this_location ) + ":";
													uris.add( uriFile.getPath() );
													goto_button.setText( uriFile.getPath() );
												}
											}
										}
										// With no such location the jump button is hidden;
										// otherwise it opens the first listed path.
										if ( uris.isEmpty() ) {
											goto_button.setVisibility( View.GONE );
										}
										else {
											goto_button.setOnClickListener( new View.OnClickListener() {

												@Override
												public void onClick( View v ) {

													currentPath = uris.get( 0 );
													new FolderListTask().execute( currentPath );
													dialog.dismiss();
												}
											});
										}
										tv1.setText( Html.fromHtml( message1 ) );
										String message2 = getString( R.string.see_more_info_link );
										tv2.setText( Html.fromHtml( message2 + ":<br><br><a href=\"https://sdcard-help.example/posts/kitkat-write-access\">https://sdcard-help.example/posts/kitkat-write-access</a><br>" ) );
										tv2.setMovementMethod( LinkMovementMethod.getInstance() );
										dialog.show();
									}
									else {
										if ( Build.VERSION.SDK_INT >= 21 ) {
											AppHelper.showLollipopInfo( ManagerSdCardActivity.this );
										}
										else {
											Toast.makeText( ManagerSdCardActivity.this, getString( R.string.failed ), Toast.LENGTH_LONG ).show();
										}
									}
								}
								else {
									Toast.makeText( ManagerSdCardActivity.this, getString( R.string.completed_successfully ), Toast.LENGTH_LONG ).show();
									// A successful paste clears the clipboard, including after a
									// copy.
									OnClickClipboardClaer( null );
									AppHelper.vibrate(100, ManagerSdCardActivity.this );
									new FolderListTask().execute( currentPath );
								}
							}
							catch (Exception e) { }
						}
					}
					catch (Exception e) { }
				}
			});

		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Copies each stored path into currentPath, trying the plain file call first and then the
		 * fallback for the API level. The first failure ends the loop, and items copied before it
		 * stay in place.
		 */
		protected Void paste( String... values ) {
			try {
				Thread.currentThread().setPriority( Thread.NORM_PRIORITY );
				publishProgress();
				ArrayList<String> list = AppHelper.loadStringList( ManagerSdCardActivity.this, "sd_card_files" );
				int operation = AppHelper.getIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );

				if ( operation == 0 && list != null ) {
					try {
						for ( String path : list ) {
							File file = new File( path );
							if ( file != null && file.isDirectory() ) {
								// Folders fall back to the document tree only on API 21 and above;
								// a missing tree document fails as well.
								if ( !AppHelper.copyFolder( file, new File( currentPath ), ManagerSdCardActivity.this ) ) {
									if ( Build.VERSION.SDK_INT >= 21 ) {
										DocumentFile targetFile = AppHelper.getDocumentFile( currentPath, ManagerSdCardActivity.this );
										if ( targetFile != null && !AppHelper.copyFolderToDocumentTree( file, targetFile, ManagerSdCardActivity.this ) ) {
											failed = true;
											break;
										}
										if ( targetFile == null ) {
											failed = true;
											break;
										}
									}
									else {
										failed = true;
										break;
									}
								}
							}
							else {
								// Files fall back to a FileDeleter output stream on API 19 and 20,
								// and to a document copy on API 21 and above.
								if ( !AppHelper.copyFileToDirectory( new File( path ), currentPath ) ) {
									if ( Build.VERSION.SDK_INT < 19 ) {
										failed = true;
										break;
									}
									if ( Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 ) {
										OutputStream out = new FileDeleter( ManagerSdCardActivity.this.getContentResolver() ).openOutputStream( new File( currentPath + "/" + file.getName() ) );

										if ( out == null ) {
											failed = true;
											break;
										}
										else {
											if ( !AppHelper.copyFileToStream( file, out ) ) {
												failed = true;
												break;
											}
										}
									}
									if ( Build.VERSION.SDK_INT >= 21 ) {
										if ( !AppHelper.copyFileToDocument( new File( path ), currentPath, ManagerSdCardActivity.this ) ) {
											failed = true;
											break;
										}

									}
								}
							}
						}
					} catch (Exception e) {
						failed = true;
					} finally {
						// delete the originals unless copying was marked as failed
						if ( !failed ) {
							for ( String file : list ) {
								if ( !AppHelper.deleteRecursively( new File( file ), ManagerSdCardActivity.this ) ) {
									if ( Build.VERSION.SDK_INT < 21 ) {
										failed = true;
										break;
									}
									// A null document here throws out of the finally block, and
									// the outer catch marks the task failed.
									if ( !AppHelper.getDocumentFile( file, ManagerSdCardActivity.this ).delete() ) {
										failed = true;
										break;
									}
								}
							}
						}
					}
				}
				// Copy mode takes the same steps as cut but returns at the first failure and never
				// deletes the originals.
				if ( operation == 1 && list != null ) {
					for ( String path : list ) {
						File file = new File( path );
						if ( file != null && file.isDirectory() ) {
							if ( !AppHelper.copyFolder( file, new File( currentPath ), ManagerSdCardActivity.this ) ) {
								if ( Build.VERSION.SDK_INT >= 21 ) {
									DocumentFile targetFile = AppHelper.getDocumentFile( currentPath, ManagerSdCardActivity.this );
									if ( targetFile != null && !AppHelper.copyFolderToDocumentTree( file, targetFile, ManagerSdCardActivity.this ) ) {
										failed = true;
										return null;
									}
									if ( targetFile == null ) {
										failed = true;
										return null;
									}
								}
								else {
									failed = true;
									return null;
								}
							}
						}
						else {
							if ( !AppHelper.copyFileToDirectory( new File( path ), currentPath ) ) {

								if ( Build.VERSION.SDK_INT < 19 ) {
									failed = true;
									return null;
								}
								if ( Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21 ) {
									OutputStream out = new FileDeleter( ManagerSdCardActivity.this.getContentResolver() ).openOutputStream( new File( currentPath + "/" + file.getName() ) );

									if ( out == null ) {
										failed = true;
										return null;
									}
									else {
										if ( !AppHelper.copyFileToStream( file, out ) ) {
											failed = true;
											return null;
										}
									}
								}
								if ( Build.VERSION.SDK_INT >= 21 ) {
									if ( !AppHelper.copyFileToDocument( new File( path ), currentPath, ManagerSdCardActivity.this ) ) {
										failed = true;
										return null;
									}

								}
							}
						}
					}
				}
			} catch (Exception e) {
				failed = true;
				if ( errorCount++ < 1 ) {
					FirebaseCrash.report(e);
				}
			}
			return null;
		}

		protected void showProgress( Void... progress ) {
			try {
				if ( progressBar != null ) {
					progressBar.setVisibility( View.VISIBLE );
				}
			}
			catch (Exception e) { }
		}

	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with, 
	 * the resultCode it returned, and any additional data from it.
	 * Keeps the read and write permission of a granted folder.
	 * @param requestCode: the identifier code
	 * @param resultCode: the result code
	 * @param data: the data return from the activity
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// On API 21 and above any successful result is taken as a granted folder tree, and both
		// read and write access are made persistent. A result without data throws here and is
		// ignored.
		try {
			if ( resultCode == Activity.RESULT_OK ) {
				if ( Build.VERSION.SDK_INT >= 21 ) {
					Uri treeUri = data.getData();
					getContentResolver().takePersistableUriPermission( treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION );
					AppHelper.showPersistedPermissions( ManagerSdCardActivity.this );
				}
			}

		} catch (Exception e) { }
	}
	
	/**
	 * Reports the activity start to Google Analytics and reloads the folder when requested.
	 */
	@Override
	protected void onStart() {
		// Analytics reporting is on unless the "analytics" preference is false.
		super.onStart();
		if ( AppHelper.getBooleanPreference( ManagerSdCardActivity.this, "analytics", true ) ) {
			GoogleAnalytics.getInstance( this ).reportActivityStart( this );
		}
		// refreshNeeded is cleared before the reload, so a single request causes a single reload.
		if ( AppState.refreshNeeded ) {
			AppState.refreshNeeded = false;
			try {
				if ( AppState.cachedData != null ) {
					AppState.cachedData = null;
				}
			}
			catch (Exception e) { }
			new FolderListTask().execute( currentPath );
		}

	}
	
	 /**
	  * Opens the clipboard menu when there is a clipboard; no options menu is shown.
	  */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		// The menu key opens the clipboard overlay when a clipboard operation is stored; returning
		// false keeps any options menu from showing.
		int operation = AppHelper.getIntPreference( ManagerSdCardActivity.this, "clipboard_operation", -1 );
		if ( operation != -1 ) {
			OnClickPaste( null );
		}
		return false;
	}
	
	/**
	 * Catch the changes of configuration to the main activity and orientation changes in particular.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		// The grid shows 5 columns in landscape and 3 in portrait; any other orientation keeps the
		// current count.
		super.onConfigurationChanged( newConfig );
		try {

			gridView = ( GridView ) findViewById( R.id.folder_file_lock_grid );
			//Landscape mode.
			if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				gridView.setNumColumns( 5 );
			}
			//Portrait mode.
			else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
				gridView.setNumColumns( 3 );
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Reports the activity stop to Google Analytics.
	 */
	@Override
	public void onStop() {
		// Reports the stop only when the same "analytics" preference is on, matching onStart.
		super.onStop();
		if ( AppHelper.getBooleanPreference( ManagerSdCardActivity.this, "analytics", true ) ) {
			GoogleAnalytics.getInstance( this ).reportActivityStop( this );
		}
	}

}
