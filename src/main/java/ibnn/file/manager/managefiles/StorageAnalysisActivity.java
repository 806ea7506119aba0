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
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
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
import app.file.manager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Suppresses the lint check for calls newer than the minimum SDK; the one version-dependent call,
 * the row background in FileAdapter.getView, is guarded by an SDK_INT test.
 */
@SuppressLint("NewApi")
public class StorageAnalysisActivity extends Activity{

    /**
     * Absolute path of the folder being shown; openItem, navigateUp and the path bar change it
     * before starting a load, and paste, delete, zip and rename reload it afterwards.
     */
    private String currentPath;
    /**
     * The list that the current adapter wraps; LoadFilesTask replaces it with a new list on each
     * load, so any code keeping an older reference sees a list that is no longer displayed.
     */
    private ArrayList<FileItem> fileItems;
    private FileAdapter adapter;
    private ListView listView;
    private GridView gridView;
    /**
     * Scroll state of the list saved when a folder is opened, so that going back up can return to
     * the same position.
     */
    private Parcelable listState;
    /**
     * Tells setupListView whether to reapply listState; navigateUp sets it to true and openItem
     * sets it to false, so only upward moves restore the old scroll position.
     */
    private boolean restoreListState;
    /**
     * Delete confirmation overlay; it is non-null only while the overlay is attached, which
     * onBackPressed relies on.
     */
    private RelativeLayout deleteMenuView;
    private ProgressBar loadingBar;
    private TextView selectedCountView;

    /**
     * Set only in onCreate, from the path passed in the launching intent.
     */
    private File currentFile;
    private RelativeLayout selectMenuView;
    private RelativeLayout menuView;
    private RelativeLayout clipboardMenuView;

    /**
     * Name typed in the zip dialog, without the ".zip" suffix; ZipTask reads it when it runs.
     */
    private String archiveName;

    /**
     * True while the selection bar is on screen; it changes what a row tap does, from opening the
     * item to toggling its selection.
     */
    private boolean selectMode; 
    private Animation fadeInAnimation;
    /**
     * Toggled by each tap on "select all"; an odd number of taps selects every row and an even
     * number clears the selection.
     */
    private boolean selectAllState;
    /**
     * Absolute paths of the selected rows; the adapter colours rows by checking membership here,
     * and every action in the menu reads it.
     */
    public ArrayList<String> selectedPaths;
    /**
     * Date pattern used in row descriptions; the details dialog uses its own pattern from
     * preferences instead.
     */
    private String dateFormatPattern;

    /**
     * Icons are loaded once in onCreate, and the same Drawable instances are handed to every row
     * of their type.
     */
    private Drawable folderIcon;
    private Drawable appIcon;
    private Drawable videoIcon;
    private Drawable audioIcon;
    private Drawable imageIcon;
    private Drawable textIcon;
    private Drawable excelIcon;
    private Drawable wordIcon;
    private Drawable epubIcon;
    private Drawable xmlIcon;
    private Drawable htmlIcon;
    private Drawable compressedIcon;
    private Drawable zipIcon;
    private Drawable pdfIcon;
    private Drawable fileIcon;
    /**
     * Holds the icon picked for the most recent file; the load tasks write it from their
     * background threads just before building that file's row.
     */
    private Drawable lastFileIcon;

    /**
     * Orders items by size, largest first: lhs larger returns -1, so sizes 5, 20 and 10 end up as
     * 20, 10, 5, and equal sizes return 0.
     */
    private static Comparator<FileItem> sizeComparator = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            return compareBySize(lhs, rhs);
        }

        public int compareBySize(FileItem fileItem, FileItem fileItem2) {
            try {
                // Any exception while reading the sizes, for example from a null item, makes the
                // two items compare as equal instead of stopping the sort.
                if (fileItem.size == fileItem2.size)
                    return 0;
                return fileItem.size > fileItem2.size ? -1 : 1;
            } catch (Exception e) {
                return 0;
            }
        }
    };

    /**
     * Loads the layout and icons, then chooses the starting folder: the "mPath" extra if one is
     * passed, or else the external storage root, and starts the first LoadFilesTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.storage_analysis_list);
        AppHelper.applyFont((TextView) findViewById(R.id.titletext), this);
        // Default starting folder; it is overwritten below whenever the intent carries extras.
        this.currentPath = Environment.getExternalStorageDirectory().toString();
        this.fileItems=new ArrayList<FileItem>();
        this.selectedPaths=new ArrayList<String>();
        // Rows show only the day of last modification, in year-month-day order.
        this.dateFormatPattern = "yyyy-MM-dd";

        this.folderIcon=getResources().getDrawable(R.drawable.folder);
        this.appIcon=getResources().getDrawable(R.drawable.default_app_icon);
        this.videoIcon=getResources().getDrawable(R.drawable.file_video);
        this.audioIcon=getResources().getDrawable(R.drawable.file_audio);
        this.imageIcon=getResources().getDrawable(R.drawable.file_image);
        this.textIcon=getResources().getDrawable(R.drawable.file_txt);
        this.excelIcon=getResources().getDrawable(R.drawable.file_excel);
        this.wordIcon=getResources().getDrawable(R.drawable.file_msword);
        this.epubIcon=getResources().getDrawable(R.drawable.file_epub);
        this.xmlIcon=getResources().getDrawable(R.drawable.file_xml);
        this.htmlIcon=getResources().getDrawable(R.drawable.file_html);
        this.compressedIcon=getResources().getDrawable(R.drawable.file_compressed);
        this.zipIcon=getResources().getDrawable(R.drawable.file_zip);
        this.pdfIcon=getResources().getDrawable(R.drawable.file_pdf);
        this.fileIcon=getResources().getDrawable(R.drawable.file);
        // Starts as the generic file icon until a load picks a specific one.
        this.lastFileIcon=this.fileIcon;

        try{
            Bundle b=null;
            b=getIntent().getExtras();

            // With extras present, a directory path is opened as given, while a file path opens
            // its containing folder. For example, "/sdcard/Download/a.pdf" loads
            // "/sdcard/Download". If the extras carry no "mPath", currentPath becomes null and no
            // load is started.
            if (b!=null) {
                this.currentPath=b.getString("mPath");
                if (this.currentPath!=null) {
                    this.currentFile = new File(this.currentPath);
                    if (this.currentFile!=null&&this.currentFile.isDirectory()){
                        new LoadFilesTask().execute(this.currentPath);
                    }else{
                        File parent=new File(this.currentPath);
                        this.currentPath=parent.getParent();
                        new LoadFilesTask().execute(this.currentPath);
                    }
                }
            }else{
                this.currentPath = Environment.getExternalStorageDirectory().toString();
                new LoadFilesTask().execute(this.currentPath);
            }
        }catch(Exception e){}
    }

    //go back
    public void goBack(View v)
    {
        // Closes the screen with a slide-to-the-right transition, matching the other exit paths.
        this.finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    //go up
    public void onClickBackOneStep(View v){
        // Goes up one level, or closes the screen when the folder is at or just below the root
        // (see navigateUp).
        navigateUp();
    }

    //populate the list with files
    class LoadFilesTask extends AsyncTask<String , Void ,Void> 
    {
        /**
         * Folder being measured, together with its children as returned by File.listFiles, which
         * is null when the path is not a readable directory.
         */
        File folder;
        File[] files;
        /**
         * The list this task fills; showResult compares it by identity with fileItems to tell
         * whether this load is still the latest one.
         */
        ArrayList<FileItem> items;

        @Override
        protected void onPreExecute() 
        {
            //a list of its own, so a load still running from another folder adds nothing to this one
            fileItems=items=new ArrayList<FileItem>();
            try{
                if (!isFinishing()){
                    try{
                        // A fresh fade-in animation is loaded for each load, and setupListView
                        // plays it once the list is bound.
                        StorageAnalysisActivity.this.fadeInAnimation = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in_2);

                        if (fileItems!=null&&!fileItems.isEmpty()){
                            fileItems.clear();
                        }
                        // The adapter still wraps the previous list, so clearing it empties what
                        // the list view shows until the new rows arrive.
                        if (adapter!=null&&!adapter.isEmpty()){
                            adapter.clear();
                        }
                    }catch(Exception e){}

                    // Hides the list and grid and shows the progress bar while the background step
                    // measures sizes; setupListView reverses this.
                    listView=(ListView) findViewById(R.id.folder_file_lock_list);
                    if (listView!=null){
                        listView.setVisibility(View.GONE);
                    }

                    //find the gridView
                    gridView=(GridView)findViewById(R.id.folder_file_lock_grid);
                    if (gridView!=null){
                        gridView.setVisibility(View.INVISIBLE);
                    }

                    // Keeps the bar reference in a field, because PasteTask, DeleteTask and
                    // ZipTask show and hide the same bar.
                    loadingBar=(ProgressBar) findViewById(R.id.barloading);
                    if (loadingBar!=null){
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }
            }catch(Exception e){}
        }

        /**
         * Runs off the UI thread: it measures the whole folder once as the base for percentages,
         * then measures each child and queues a row for it. Nothing is returned; the rows reach
         * the UI through addItem.
         */
        protected Void doInBackground(String...path) 
        {
            try{
                // Normal thread priority for the measuring work.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

                this.folder = new File(path[0]);
                this.files = folder.listFiles();
                // The total used as the denominator for each child's percentage; every child
                // folder is measured again below for its own size.
                long folderSize=AppHelper.getFolderSize(this.folder);           

                // A null listing, from an unreadable folder or a non-directory, produces an empty
                // list with no rows.
                if (this.files!=null){
                    //add items; type 0 is a folder, 1 a file
                    for (File file : this.files){
                        try{ 
                            if (file!=null){
                                if (file.isDirectory()){
                                    long fileSize=AppHelper.getFolderSize(file);
                                    // Folder share rounded to one decimal place: 1234 bytes of
                                    // 10000 gives 0.1234 × 1000 = 123.4, rounded to 123 and
                                    // divided by 10 to get 12.3. The progress bar then gets the
                                    // whole part, 12. If both sizes are 0, the NaN rounds to 0.
                                    double progress=(double)Math.round(((float)fileSize/folderSize)*100 * 10) / 10;
                                    // Folder rows get type 0 and a description of the form
                                    // "percent | formatted size | date".
                                    addItem(file.getName(), progress+"%"+" | "+AppHelper.formatSizeWithPattern(fileSize, "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, folderIcon, 0, file.getAbsolutePath(), items);
                                }else{
                                    // The icon is chosen from the file name's extension.
                                    lastFileIcon = getFileIcon(file.getName());

                                    long fileSize=file.length();
                                    // File shares are rounded to whole percents: 1234 of 10000
                                    // bytes gives 12.34, which rounds to 12 and is shown as
                                    // "12.0%".
                                    double progress=Math.round(((float)fileSize/folderSize)*100);
                                    addItem(file.getName(), progress+"%"+" | "+AppHelper.formatSizeWithPattern(file.length(), "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, lastFileIcon, 1, file.getAbsolutePath(), items);
                                }
                            }
                        }catch(Exception e){}
                    }
                }
            }catch(Exception e){
                // Errors that stop the whole load are reported to crash reporting, and the list
                // stays empty.
                FirebaseCrash.report(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        /**
         * onPostExecute already runs on the UI thread, so runOnUiThread runs this block right
         * away. The addItem runnables were posted earlier to the same main-thread queue, so they
         * have run and every row is in the list by now.
         */
        protected void showResult(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    // Applies the result only if no later load has replaced fileItems since this
                    // task started; an older, slower load is dropped here.
                    if (!isFinishing()&&items==fileItems){

                        try{
                            // The sort reorders the same list object in place, so fileItems stays
                            // the list that the new adapter wraps.
                            fileItems=sortFileItems(fileItems);
                            setupListView();
                            // Rebuilds the path bar for the folder that was just loaded.
                            updatePathBar();
                        }catch (Exception e){}

                        // Kept outside the try, so the paste button's state is refreshed even if
                        // binding the list fails.
                        updatePasteButton();
                    }
                }
            });
        }
    }

    private void updatePasteButton(){
        try{
            // The button is only ever made visible here, and only when both a clipboard operation
            // and a stored path list exist; clearing the clipboard hides it.
            ArrayList<String> files=AppHelper.loadStringList(this, "sd_card_files");
            int clipboardOperation=AppHelper.getIntPreference(this, "clipboard_operation", -1);
            if (clipboardOperation!=-1&&files!=null)
                ((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);
        }catch(Exception e){}
    }

    //pick an icon by file extension
    private Drawable getFileIcon(String path){
        // Matching is case-sensitive and checked in order, so "photo.jpg" gets the image icon,
        // "PHOTO.JPG" the generic one, and "backup.tgz" the compressed icon. A null name throws,
        // the exception is caught, and null is returned.
        Drawable result=null;

        try{
            if (path.endsWith(".txt"))
                result=this.textIcon;
            else if (path.endsWith(".jpg") || path.endsWith(".png"))
                result=this.imageIcon;
            else if (path.endsWith(".mp3") || path.endsWith(".wav"))
                result=this.audioIcon;
            else if (path.endsWith(".avi") || path.endsWith(".mp4") || path.endsWith(".3gp"))
                result=this.videoIcon;
            else if (path.endsWith(".apk"))
                result=this.appIcon;
            else if (path.endsWith(".xlsx") || path.endsWith(".xls"))
                result=this.excelIcon;
            else if (path.endsWith(".doc") || path.endsWith(".docx"))
                result=this.wordIcon;
            else if (path.endsWith(".epub"))
                result=this.epubIcon;
            else if (path.endsWith(".xml"))
                result=this.xmlIcon;
            else if (path.endsWith(".html"))
                result=this.htmlIcon;
            else if (path.endsWith(".gz") || path.endsWith(".tar") || path.endsWith(".rar") || path.endsWith(".bz2") || path.endsWith(".7z") || path.endsWith(".tgz"))
                result=this.compressedIcon;
            else if (path.endsWith(".zip"))
                result=this.zipIcon;
            else if (path.endsWith(".pdf"))
                result=this.pdfIcon;
            else
                result=this.fileIcon;
        }
        catch(Exception e){}

        return result;
    }

    //open or preview the selected item
    private void openItem(ViewHolder holder){
        // Type 0 rows are folders and are opened in place; every other row is passed to openFile
        // by its absolute path.
        if (holder!=null)
        {
            if (holder.type==0)
            {
                // Saves the current scroll position before leaving, in case navigateUp later
                // returns to this folder.
                this.listState = this.listView.onSaveInstanceState();

                // The child path is built from the row's displayed name: at the root, "/" plus
                // "sdcard" gives "/sdcard", and elsewhere "/sdcard" plus "/Music" gives
                // "/sdcard/Music".
                this.fileItems.clear();

                //create the path
                if (currentPath.contentEquals("/"))
                    this.currentPath+=holder.name.getText();
                else
                    this.currentPath+="/"+holder.name.getText();

                //open folder
                new LoadFilesTask().execute(this.currentPath); 

                // Set after the load is started, but the load's result arrives later on the UI
                // thread, so the new child folder opens at the top.
                this.restoreListState=false;

            } else
            {
                openFile(holder.path);
            }
        }
    }

    //display the list
    private void setupListView()
    {
        // Binds fileItems to a new adapter and attaches the click handlers. It runs only from a
        // load's result step, after sorting.
        try{
            // Colours for selected rows, plain names and plain descriptions; FileAdapter uses the
            // same three, so rows look the same whether they are redrawn by the adapter or
            // recoloured here.
            final int colorSelected = getResources().getColor(R.color.color_2);
            final int colorName=getResources().getColor(R.color.color_13);
            final int colorDescription = getResources().getColor(R.color.f_color_14);

            this.adapter = new FileAdapter(this, R.layout.storage_analysis_row_list, fileItems);

            if (this.listView!=null&&this.adapter!=null){
                // A transparent cache colour hint, so the list background shows through while the
                // list scrolls.
                this.listView.setCacheColorHint(0);
                this.listView.setAdapter(this.adapter);

                // Restores the scroll position only when navigateUp asked for it.
                if (this.listState!=null&&this.restoreListState)
                    this.listView.onRestoreInstanceState(this.listState);

                // In select mode a tap toggles the row's selection and recolours it in place;
                // outside select mode it opens the row.
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                final ViewHolder holder = (ViewHolder) v.getTag();

                                if (selectMode)
                                {
                                    // The row's FileItem comes from the icon tag set in getView,
                                    // and its path equals holder.path because getView sets both
                                    // from the same item.
                                    final FileItem fileItem=(FileItem)holder.icon.getTag();

                                    if (selectedPaths.contains(holder.path)){
                                        holder.name.setTextColor(colorName);
                                        holder.description.setTextColor(colorDescription);
                                        selectedPaths.remove(fileItem.path);
                                    }
                                    else{
                                        holder.name.setTextColor(colorSelected);
                                        holder.description.setTextColor(colorSelected);
                                        selectedPaths.add(fileItem.path);
                                    }
                                    // selectedCountView exists only after showSelectMenu has
                                    // created the selection bar, which happens whenever select
                                    // mode is on.
                                    selectedCountView.setText(selectedPaths.size()+" "+getString(R.string.selected));
                                }else{
                                    openItem(holder);
                                }
                            }
                        });
                    }
                });

                // A long press enters select mode if needed. Because showSelectMenu clears
                // selectedPaths, the pressed row becomes the only item selected; if select mode is
                // already on, the row is added to the selection.
                this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        if (!selectMode)  //not in select mode
                        {
                            showSelectMenu(null);
                        }
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (holder!=null)
                        {
                            FileItem fileItem=(FileItem)holder.icon.getTag();
                            if (!selectedPaths.contains(fileItem.path)){
                                selectedPaths.add(fileItem.path);
                                holder.name.setTextColor(colorSelected);
                                holder.description.setTextColor(colorSelected);
                                selectedCountView.setText(selectedPaths.size()+" "+getString(R.string.selected));
                            }
                        }
                        // Returning true consumes the long press, so no ordinary tap is delivered
                        // after it.
                        return true;
                    }
                });

                // The grid stays hidden; only the list is used on this screen.
                this.gridView.setVisibility(View.INVISIBLE);
                this.listView.setVisibility(View.VISIBLE);
                this.listView.startAnimation(this.fadeInAnimation);

                //hide the loading circle
                this.loadingBar=(ProgressBar) findViewById(R.id.barloading);
                if (this.loadingBar!=null){
                    this.loadingBar.setVisibility(View.GONE);
                }
            }
        }catch(Exception e){} 
    }

    //sort the items by size, folders first
    private ArrayList<FileItem> sortFileItems(ArrayList<FileItem> fileItems)
    {
        // Sorts by size first, then splits the list into folders and files. Each half keeps the
        // size order because the sort is stable and the split preserves order. For example, file
        // 50, folder 10, folder 30 gives folder 30, folder 10, file 50.
        try{
            Collections.sort(fileItems, this.sizeComparator);

            ArrayList<FileItem> folders=new ArrayList<FileItem>();
            ArrayList<FileItem> files=new ArrayList<FileItem>();

            for (FileItem fileItem : fileItems){
                if (fileItem.type==0)
                    folders.add(fileItem);
                else
                    files.add(fileItem);
            }

            // The list is refilled in place instead of being replaced, so callers and the adapter
            // keep the same object.
            fileItems.clear();

            for (FileItem fileItem : folders){
                fileItems.add(fileItem);
            }

            for (FileItem fileItem : files){
                fileItems.add(fileItem);
            }

            folders.clear();
            files.clear();
        }catch(Exception e){}

        return fileItems;
    }

    /**
     * Builds a row and appends it on the UI thread to whichever list fileItems refers to when the
     * runnable runs.
     */
    private void addItem(final String name, final String description, final int progress, final long size, final Drawable icon, final int type, final String path){
        runOnUiThread(new Runnable() {
            public void run() {
                FileItem item = new FileItem();
                item.name = name;
                item.description = description;
                item.progress=progress;
                item.size=size;
                item.icon = icon;
                item.type = type;
                item.path=path;

                fileItems.add(item);
            } 
        });
    }

    /**
     * Same as above, but it appends to the given list, so each load task fills only its own list
     * and every change to that list happens on the UI thread.
     */
    private void addItem(final String name, final String description, final int progress, final long size, final Drawable icon, final int type, final String path, final ArrayList<FileItem> list){
        runOnUiThread(new Runnable() {
            public void run() {
                FileItem item = new FileItem();
                item.name = name;
                item.description = description;
                item.progress=progress;
                item.size=size;
                item.icon = icon;
                item.type = type;
                item.path=path;

                list.add(item);
            } 
        });
    }

    //navigate to parent folder
    private void navigateUp()
    {
        // Derives the parent path from currentPath and reloads it, or closes the screen when there
        // is no parent to show. Any exception also closes the screen.
        try{
            // The root, or an empty path, has no parent inside this screen, so the activity
            // finishes.
            if (this.currentPath.contentEquals("/")||(this.currentPath.contentEquals(""))){
                this.finish();
                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
            }else{
                // Splitting on runs of slashes also handles doubled separators. For example,
                // "/storage/emulated/0" splits into "", "storage", "emulated", "0", and rejoining
                // all but the last part gives "/storage/emulated".
                String[] parts=this.currentPath.split("/+");
                currentPath="";

                //means that it's located only on / ex: /Android
                if (parts.length==2)
                    this.finish();

                // The leading empty part is skipped, so the rebuilt path starts with exactly one
                // slash.
                for (int i=0;i<parts.length-1;i++){
                    if (!parts[i].contentEquals("")){
                        currentPath+="/"+parts[i];
                    }
                }

                // Empties the list being shown and rebinds the adapter, so the old folder
                // disappears at once while the parent loads.
                if (!this.isFinishing()){
                    this.fileItems.clear();
                    this.listView.setAdapter(this.adapter);
                    this.adapter.notifyDataSetChanged();
                }
                // A parent at the root rebuilds to "", which is turned back into "/".
                if (currentPath.contentEquals(""))
                    currentPath+="/";

                if (!this.isFinishing()){
                    new LoadFilesTask().execute(currentPath);
                }

                // The parent folder should reopen at the scroll position saved when the user
                // entered the child.
                this.restoreListState=true;

                // Updates the path bar at once; the load's result rebuilds it again when it
                // finishes.
                updatePathBar();
            }

        }catch(Exception e){
            this.finish();
        }
    }

    //update the current path bar located at top
    private void updatePathBar()
    {
        // Rebuilds the path bar as a first element that closes the screen, followed by one element
        // per path segment. Tapping a segment loads the folder up to and including that segment.
        try
        {
            LinearLayout pathLayout = (LinearLayout) this.findViewById(R.id.path);

            if (pathLayout!=null)
            {
                // All old elements are removed before rebuilding, so the bar never holds segments
                // from a previous folder.
                pathLayout.removeAllViews();

                if (this.currentPath !=null){
                    // Splitting an absolute path gives an empty first element, which the loop
                    // below skips.
                    final String[] arr = this.currentPath.split("/");

                    if (arr!=null) 
                    {
                        // the 1st element, the main app folder;
                        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // Inflating with the bar's parent gives the element its layout parameters;
                        // passing false keeps it unattached until addView.
                        LinearLayout pathItem = (LinearLayout) vi.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
                        TextView textView = (TextView) pathItem.findViewById(R.id.path_text);
                        textView.setBackgroundResource(R.drawable.background_v11);
                        textView.setTag("MainScreenApp");

                        textView.setOnClickListener(new View.OnClickListener() 
                        {
                            @Override
                            public void onClick(View v) 
                            {
                                StorageAnalysisActivity.this.finish();
                                overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
                            }
                        });
                        pathLayout.addView(pathItem);

                        //populate the rest of elements of the path bar;
                        String toAppend = null; 
                        // Builds up the path segment by segment: "/storage/emulated/0" gives the
                        // elements "storage" for "/storage", "emulated" for "/storage/emulated"
                        // and "0" for "/storage/emulated/0".
                        for (String pathElements : arr)
                        {
                            if (pathElements!=null&&!pathElements.contentEquals("")){
                                if (toAppend==null)
                                    toAppend = "/" + pathElements;
                                else
                                    toAppend = toAppend + "/" + pathElements; 
                                pathItem = (LinearLayout) vi.inflate(R.layout.path_elements, (ViewGroup) pathLayout.getParent(), false);
                                textView = (TextView) pathItem.findViewById(R.id.path_text);
                                AppHelper.applyFont(textView, this);
                                textView.setText(pathElements);
                                // Each element carries its full path in its tag, and the click
                                // handler loads that path.
                                textView.setTag(toAppend); 
                                textView.setOnClickListener(new View.OnClickListener() 
                                {  
                                    @Override  
                                    public void onClick(View v) 
                                    {
                                        // The tag is cast to String; if the cast or read fails,
                                        // the root folder is loaded instead. For any other
                                        // Throwable the root is also loaded before the error is
                                        // thrown again.
                                        String tag;
                                        try {
                                            tag = (String) v.getTag();
                                        }catch(Exception e){
                                            StorageAnalysisActivity.this.currentPath = "/";
                                            new LoadFilesTask().execute(currentPath);
                                            return;
                                        }catch(Throwable e){
                                            StorageAnalysisActivity.this.currentPath = "/";
                                            new LoadFilesTask().execute(currentPath);
                                            throw e;
                                        }
                                        StorageAnalysisActivity.this.currentPath = tag;
                                        new LoadFilesTask().execute(currentPath);
                                    }
                                });
                                pathLayout.addView(pathItem);
                            }
                        }
                    }
                }
                // Moves the bar to its end so the deepest segment is visible.
                scrollPathToEnd();
            }
        }catch(Exception e){
            FirebaseCrash.report(e);
        }
    }

    //scroll the horizontal scroll view to the last path element
    private void scrollPathToEnd()
    {
        // The scroll is posted from a short-lived thread onto the view's UI queue, so it runs
        // after the current rebuild has finished instead of during it.
        final HorizontalScrollView scrollView = (HorizontalScrollView) this.findViewById(R.id.path_scroll);
        if (scrollView!=null){
            Thread t=new Thread(new Runnable() {
                public void run()
                {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            });
            t.start();
        }
    }

    //preview or open the selected file
    private void openFile(final String path)
    {
        // Chooses how to open a file from its extension, with case-sensitive matching like
        // getFileIcon; any other extension opens a dialog to choose the type.
        try{
            if (path!=null){
                if (path.endsWith(".apk")){  //check for .apk
                    // Package files go to AppHelper to be installed.
                    AppHelper.installApk(this, path);
                }
                else if (path.endsWith(".txt")){  //check for .txt
                    AppHelper.openTextFile(this, path);
                }else if (path.endsWith(".png")||path.endsWith(".jpg")){  //check for images
                    // Images are handed over through the shared AppState fields, which are set
                    // before ImageDetailActivity is started.
                    AppState.imageIndex=0;
                    AppState.currentPath=path;
                    startActivity(new Intent (StorageAnalysisActivity.this, ImageDetailActivity.class)); 
                    overridePendingTransition(R.anim.tr_from_right_to_left_2, R.anim.fade_out_500); 
                }
                else if (path.endsWith(".mp3")||path.endsWith(".wav")){  //check for audio files
                    AppHelper.openAudioFile(this, path);
                }else if (path.endsWith(".avi")||path.endsWith(".mp4")||path.endsWith(".3gp")){ //check for videos
                    AppHelper.openVideoFile(this, path);
                }else if (path.endsWith(".zip")){ //check for zip archives
                    AppHelper.openZipFile(this, path);  
                }else{
                    // For unknown types, a dialog offers text, image, audio, video or general;
                    // each choice opens the same path in that way and then closes the dialog.
                    final Dialog dialog=AppHelper.createDialog(this, R.layout.custom_dialog_9, true);

                    try{
                        //marquee settings
                        TextView app_name=(TextView)  dialog.findViewById(R.id.app_name);
                        app_name.setSelected(true);

                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.text), this);  
                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.image), this);  
                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.audio), this);  
                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.video), this);  
                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.general), this);   
                        AppHelper.applyFont((TextView)  dialog.findViewById(R.id.app_name), this);    

                        // Each option captures the final path and dialog, and dismisses the dialog
                        // after handing the file to AppHelper.
                        TextView textForView=(TextView)  dialog.findViewById(R.id.text);
                        textForView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppHelper.openTextFile(StorageAnalysisActivity.this, path);
                                dialog.dismiss();
                            }
                        }); 

                        TextView imageForView=(TextView)  dialog.findViewById(R.id.image);
                        imageForView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppHelper.openImageFile(StorageAnalysisActivity.this, path);
                                dialog.dismiss();
                            }
                        }); 

                        TextView audioForView=(TextView)  dialog.findViewById(R.id.audio);
                        audioForView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppHelper.openAudioFile(StorageAnalysisActivity.this, path);
                                dialog.dismiss();
                            }
                        }); 

                        TextView videoForView=(TextView)  dialog.findViewById(R.id.video);
                        videoForView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppHelper.openVideoFile(StorageAnalysisActivity.this, path);
                                dialog.dismiss();
                            }
                        }); 

                        TextView generalForView=(TextView)  dialog.findViewById(R.id.general);
                        generalForView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppHelper.openAnyFile(StorageAnalysisActivity.this, path);
                                dialog.dismiss();
                            }
                        }); 

                        dialog.show();
                    }catch(Exception e){
                        FirebaseCrash.report(e);
                    }
                }
            }
        }catch(Exception e){
            // Failures anywhere in opening are reported to crash reporting and leave the screen
            // unchanged.
            FirebaseCrash.report(e);
        }
    }

    //listen for the back button
    @Override
    public void onBackPressed()
    { 
        // Back closes one layer at a time: select mode first (which also closes the action menu),
        // then the clipboard overlay, then the delete overlay, and only then moves up a folder.
        if (this.selectMode)
        {
            OnClickSelectDone(null);
        }
        else
        {
            if (this.clipboardMenuView!=null)
                OnClickHideClipboardMenu(null);
            else
            {
                if (this.deleteMenuView!=null)
                    OnClickHideDeleteMenu(null);
                else
                    navigateUp();
            }
        }
    }

    /**
     * Handles a tap on an action menu item by its view id, and then closes the menu. Rename and
     * share act on the first selected path; OnClickShowMenu hides rename for multiple selections
     * and share when the first selection is a folder.
     */
    public void OnClickPrefs(View v)
    {
        try{
            switch (v.getId())
            {
            case R.id.menu_cut:
                setClipboard(0);
                break;
            case R.id.menu_copy:
                setClipboard(1);
                break;
            case R.id.menu_copy_to_cloud:
                AppHelper.showCopyToDialog(this, null, null, null, this);
                break;
            case R.id.menu_delete:
                (new PrepareDeleteTask()).execute();
                break;
            case R.id.menu_zip:
                showZipDialog();
                break;
            case R.id.menu_rename:
                showRenameDialog(new File(selectedPaths.get(0)));
                break;
            case R.id.menu_share:
                AppHelper.shareFile(this, selectedPaths.get(0));
                break;
            case R.id.menu_details:
                showDetailsDialog();
                break;
            }
            // Closes the menu after every branch; where the action already closed it through
            // OnClickSelectDone, menuView is null and this does nothing.
            OnClickHideMenu(null);
        }catch(Exception e){}
    }

    //operation 0 is cut, 1 is copy
    private void setClipboard(final int operation){
        // Stores the selection as the clipboard and leaves select mode; an empty or null selection
        // changes nothing.
        try{
            if (selectedPaths!=null){
                if (selectedPaths.size()>0){
                    ((ImageButton)this.findViewById(R.id.imageButton3)).setVisibility(View.VISIBLE);            
                    // The operation and paths are stored through AppHelper rather than in fields,
                    // so PasteTask and later visits can read them.
                    AppHelper.setIntPreference(this, "clipboard_operation", operation);
                    AppHelper.saveStringList(selectedPaths, this, "sd_card_files");
                    OnClickSelectDone(null);
                }
            }
        }catch(Exception e){}
    }

    public void OnClickPaste(View v){
        // Paste does not copy directly: it opens the clipboard overlay (through
        // PrepareClipboardTask), and only when a clipboard exists and no overlay is already open.
        // The overlay's paste button starts PasteTask.
        try{
            int clipboard_operation=AppHelper.getIntPreference(this, "clipboard_operation", -1);
            ArrayList<String> files=AppHelper.loadStringList(this, "sd_card_files");

            if (clipboard_operation!=-1&&files!=null){
                if (this.clipboardMenuView==null){
                    PrepareClipboardTask prepareClipboard=new PrepareClipboardTask();
                    prepareClipboard.execute();
                }
            }
        }catch(Exception e){}
    }

    class PasteTask extends AsyncTask<String , Void ,Void> 
    {
        /**
         * Becomes true when any copy reports failure or throws; it decides the toast, whether
         * sources are deleted after a cut, and whether the clipboard is cleared.
         */
        boolean failed;

        @Override
        protected void onPreExecute()
        {

        }

        /**
         * Reads the clipboard as stored at run time and applies it to currentPath: folders through
         * copyFolder and files through copyFileToDirectory. An operation value other than 0 or 1
         * copies nothing.
         */
        protected Void doInBackground(String ... args) 
        {
            try{
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                // Triggers showProgress on the UI thread, so the shared progress bar appears while
                // copying.
                publishProgress();

                ArrayList<String> files=AppHelper.loadStringList(StorageAnalysisActivity.this, "sd_card_files");
                int operation=AppHelper.getIntPreference(StorageAnalysisActivity.this, "clipboard_operation", -1);

                //cut
                if (operation==0&&files!=null){
                    try{
                        for (final String path : files){
                            File file=new File(path);  
                            if (file!=null&&file.isDirectory()){
                                if (!AppHelper.copyFolder(new File(path), new File(currentPath), StorageAnalysisActivity.this)) failed=true;
                            }else{
                                if (!AppHelper.copyFileToDirectory(new File(path), currentPath)) failed=true;
                            }
                        }
                    }
                    catch(Exception e){failed=true;}
                    finally{
                        //delete the source files unless copying failed
                        for (String path : files){
                            if (!failed) AppHelper.deleteRecursively(new File(path), StorageAnalysisActivity.this);
                        }
                    }
                }

                //copy
                if (operation==1&&files!=null){
                    for (final String path : files){
                        File file=new File(path);  
                        if (file!=null&&file.isDirectory()){
                            if (!AppHelper.copyFolder(new File(path), new File(currentPath), StorageAnalysisActivity.this)) failed=true;
                        }else{
                            if (!AppHelper.copyFileToDirectory(new File(path), currentPath)) failed=true;
                        }
                    }
                }
            }catch(Exception e){
                failed=true;
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) 
        {
            showProgress(progress);
        }

        /**
         * On the UI thread, hides the bar, reports the outcome, and reloads the folder so pasted
         * items appear. The clipboard is cleared only after success, so a failed paste can be
         * retried.
         */
        protected void showResult(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    if (!isFinishing()){
                        try{
                            if (loadingBar!=null){
                                loadingBar.setVisibility(View.GONE);
                            }

                            Toast.makeText(StorageAnalysisActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();

                            if (!failed) OnClickClipboardClaer(null);
                            AppHelper.vibrate(100, StorageAnalysisActivity.this);

                            //refresh the contents
                            new LoadFilesTask().execute(currentPath);   
                        }catch(Exception e){}
                    }
                }
            });
        }

        protected void showProgress(Void... progress) 
        {
            try{
                if (loadingBar!=null){
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }catch(Exception e){}
        }    
    }

    class PrepareClipboardTask extends AsyncTask<String , Void ,Void> 
    {
        /**
         * These fields shadow the activity's list, adapter and animation, so building the overlay
         * never touches the main folder list.
         */
        ArrayList<FileItem> items;
        String parentPath;
        ListView listView;
        FileAdapter adapter;
        Animation fadeIn;
        ProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            // Each overlay opening loads its own fade-in animation.
            this.fadeIn = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in);
        }

        protected Void doInBackground(String ... args) 
        {
            try{
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                // showProgress inflates and attaches the overlay before the rows are built, and
                // sets clipboardMenuView, which OnClickPaste and onBackPressed check.
                publishProgress();

                items=new ArrayList<FileItem>();
                ArrayList<String> files=AppHelper.loadStringList(StorageAnalysisActivity.this, "sd_card_files");

                if (files!=null){
                    // The folder holding the first clipboard entry is the base for percentages and
                    // is also shown as the source path. An empty stored list throws here, is
                    // reported, and leaves the overlay without rows.
                    File f=new File(files.get(0));
                    parentPath=f.getParent();
                    long folderSize=AppHelper.getFolderSize(new File(parentPath));

                    //generate items
                    for (String path : files){
                        File file=new File(path);  
                        try{
                            if (file.isDirectory()){
                                long fileSize=AppHelper.getFolderSize(file);
                                double progress=(double) Math.round(((float)fileSize/folderSize)*100 * 10) / 10;
                                // Overlay rows leave the percentage out of the description, but
                                // their progress bars still show the share of the source folder.
                                addItem(file.getName(), AppHelper.formatSizeWithPattern(fileSize, "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, folderIcon, 0, file.getAbsolutePath(), items);
                            }else{
                                lastFileIcon = getFileIcon(file.getName());

                                long fileSize=file.length();
                                double progress=Math.round(((float)fileSize/folderSize)*100);
                                addItem(file.getName(), AppHelper.formatSizeWithPattern(file.length(), "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, lastFileIcon, 1, file.getAbsolutePath(), items);
                            }
                        }catch(Exception e){}
                    }
                }
            }catch(Exception e){
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) 
        {
            showProgress(progress);
        }

        protected void showResult(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    if (!isFinishing()){
                        try{
                            // Same ordering as the main list: folders first, each group largest
                            // first.
                            items=sortFileItems(items);

                            try{
                                adapter = new FileAdapter(StorageAnalysisActivity.this, R.layout.storage_analysis_row_list, items);

                                if (listView!=null&&adapter!=null){
                                    listView.setCacheColorHint(0);
                                    listView.setAdapter(adapter);
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeIn);
                                }
                            }catch(Exception e){}

                            if (progressBar!=null)
                                progressBar.setVisibility(View.GONE);

                            // The overlay's title names the pending operation, cut for 0 and copy
                            // for 1.
                            int clipboardOperation=AppHelper.getIntPreference(StorageAnalysisActivity.this, "clipboard_operation", -1);
                            if (clipboardOperation!=-1){
                                if (clipboardOperation==0){
                                    ((TextView)clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+getString(R.string.cut));
                                }
                                if (clipboardOperation==1){
                                    ((TextView)clipboardMenuView.findViewById(R.id.textView1)).setText(getString(R.string.clipboard)+": "+getString(R.string.copy));
                                }
                            }

                            ((TextView)clipboardMenuView.findViewById(R.id.textView2)).setText(parentPath);

                            AppHelper.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView1), StorageAnalysisActivity.this);
                            AppHelper.applyFont((TextView) clipboardMenuView.findViewById(R.id.textView2), StorageAnalysisActivity.this);
                            AppHelper.applyFont((Button) clipboardMenuView.findViewById(R.id.button1), StorageAnalysisActivity.this);
                            AppHelper.applyFont((Button) clipboardMenuView.findViewById(R.id.button2), StorageAnalysisActivity.this);
                        }catch (Exception e){}
                    }
                }
            });
        }

        /**
         * Adds the overlay full-size over the content frame, padded by the title bar's height so
         * the title bar stays visible. Its list stays hidden until showResult fills it.
         */
        protected void showProgress(Void ... progress) 
        {
            try{
                FrameLayout vg = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                clipboardMenuView = (RelativeLayout) View.inflate(StorageAnalysisActivity.this, R.layout.menu_3, null);

                listView=(ListView) clipboardMenuView.findViewById(R.id.listview1);
                if (listView!=null)
                    listView.setVisibility(View.GONE);

                progressBar=(ProgressBar) clipboardMenuView.findViewById(R.id.progress_loader);

                RelativeLayout titleBar=(RelativeLayout)findViewById(R.id.maintitlebar);
                int height=titleBar.getHeight();

                clipboardMenuView.setPadding(0, height, 0, 0);
                vg.addView(clipboardMenuView, params);
                clipboardMenuView.startAnimation(AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.tr_from_right_to_left_1));
            }catch(Exception e){} 
        }    
    }

    public void OnClickClipboardPaste(View v){
        // The overlay is closed before pasting, and PasteTask then shows its progress on the main
        // screen.
        OnClickHideClipboardMenu(null);
        PasteTask pasteTask=new PasteTask();
        pasteTask.execute();        
    }

    public void OnClickClipboardClaer(View v){
        // Clears the clipboard: removes the "sd_card_files" file from the private "store"
        // directory and sets the operation to -1, the value that every check treats as "nothing to
        // paste". It then hides the paste button.
        try{
            File file = new File(getDir("store", MODE_PRIVATE), "sd_card_files");
            file.delete();
            AppHelper.setIntPreference(StorageAnalysisActivity.this, "clipboard_operation", -1);
            ((ImageButton)StorageAnalysisActivity.this.findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);   
        }catch(Exception e){
        }
        // Runs even if the clearing above failed, so the overlay always closes.
        OnClickHideClipboardMenu(null); 
    }

    public void OnClickHideClipboardMenu(View v)
    {
        try{
            // Setting the field to null after removing the overlay is how OnClickPaste and
            // onBackPressed know it is closed.
            if (clipboardMenuView!=null){
                clipboardMenuView.setVisibility(View.INVISIBLE);
                Animation a = AnimationUtils.loadAnimation(this, R.anim.tr_from_left_to_right_1);
                clipboardMenuView.startAnimation(a);
                ViewManager vg = (ViewManager)clipboardMenuView.getParent();
                vg.removeView(clipboardMenuView);
                clipboardMenuView=null;
            }
        }catch(Exception e){}
    }

    class PrepareDeleteTask extends AsyncTask<String , Void ,Void> 
    {
        /**
         * Like the clipboard overlay, these fields shadow the activity's own list, adapter and
         * animation.
         */
        ArrayList<FileItem> items;
        ListView listView;
        FileAdapter adapter;
        Animation fadeIn;
        ProgressBar progressBar;

        @Override
        protected void onPreExecute()
        {
            this.fadeIn = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in);
        }

        protected Void doInBackground(String ... args) 
        {
            try{
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                publishProgress();

                items=new ArrayList<FileItem>();

                // Lists the selected paths as rows in the confirmation overlay, using the parent
                // of the first selection as the percentage base. An empty selection throws here
                // and is reported.
                if (selectedPaths!=null){
                    File f=new File(selectedPaths.get(0));

                    long folderSize=AppHelper.getFolderSize(f.getParentFile());

                    //generate items
                    for (String path : selectedPaths){
                        File file=new File(path); 
                        try{
                            if (file.isDirectory()){
                                long fileSize=AppHelper.getFolderSize(file);
                                double progress=(double) Math.round(((float)fileSize/folderSize)*100 * 10) / 10;
                                addItem(file.getName(), AppHelper.formatSizeWithPattern(fileSize, "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, folderIcon, 0, file.getAbsolutePath(), items);
                            }else{
                                lastFileIcon = getFileIcon(file.getName());

                                long fileSize=file.length();
                                double progress=Math.round(((float)fileSize/folderSize)*100);
                                addItem(file.getName(), AppHelper.formatSizeWithPattern(file.length(), "#,##0.#")+" | "+DateFormat.format(dateFormatPattern, file.lastModified()).toString(), (int)progress, fileSize, lastFileIcon, 1, file.getAbsolutePath(), items);
                            }
                        }catch(Exception e){}
                    }
                }
            }catch(Exception e){
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) 
        {
            showProgress(progress);
        }

        protected void showResult(final Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    if (!isFinishing()){
                        try{
                            items=sortFileItems(items);

                            try{
                                adapter = new FileAdapter(StorageAnalysisActivity.this, R.layout.storage_analysis_row_list, items);

                                if (listView!=null&&adapter!=null){
                                    listView.setCacheColorHint(0);
                                    listView.setAdapter(adapter);
                                    listView.setVisibility(View.VISIBLE);
                                    listView.startAnimation(fadeIn);
                                }
                            }catch(Exception e){}

                            if (progressBar!=null)
                                progressBar.setVisibility(View.GONE);

                            ((TextView)deleteMenuView.findViewById(R.id.textView1)).setText(getString(R.string.confirm_delete));

                            AppHelper.applyFont((TextView) deleteMenuView.findViewById(R.id.textView1), StorageAnalysisActivity.this);
                            AppHelper.applyFont((Button) deleteMenuView.findViewById(R.id.button1), StorageAnalysisActivity.this);
                            AppHelper.applyFont((Button) deleteMenuView.findViewById(R.id.button2), StorageAnalysisActivity.this);
                        }catch (Exception e){}
                    }
                }
            });
        }

        /**
         * Adds the confirmation overlay in the same way as the clipboard overlay: full-size,
         * padded below the title bar, with its list hidden until the rows are ready.
         */
        protected void showProgress(Void ... progress) 
        {
            try{
                FrameLayout vg = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                deleteMenuView = (RelativeLayout) View.inflate(StorageAnalysisActivity.this, R.layout.menu_4, null);

                listView=(ListView) deleteMenuView.findViewById(R.id.listview1);
                if (listView!=null)
                    listView.setVisibility(View.GONE);

                progressBar=(ProgressBar) deleteMenuView.findViewById(R.id.progress_loader);

                RelativeLayout titleBar=(RelativeLayout)findViewById(R.id.maintitlebar);
                int height=titleBar.getHeight();

                deleteMenuView.setPadding(0, height, 0, 0);
                vg.addView(deleteMenuView, params);
                deleteMenuView.startAnimation(AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.tr_from_right_to_left_1));
            }catch(Exception e){} 
        }    
    }

    class DeleteTask extends AsyncTask<String , Void ,Void> 
    {
        /**
         * Becomes true if any path fails to delete or an exception stops the loop; it chooses the
         * toast shown.
         */
        boolean failed;

        @Override
        protected void onPreExecute()
        {

        }

        protected Void doInBackground(String ... args) 
        {
            try{
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                publishProgress();

                if (selectedPaths!=null){
                    // Iterates over a snapshot of the selection, so the selection can change on
                    // the UI thread during deletion without disturbing this loop.
                    for (String path : new ArrayList<String>(selectedPaths)){
                        // OR-ing keeps failed true once any deletion fails, while the remaining
                        // paths are still attempted.
                        failed |= !AppHelper.deleteRecursively(new File(path), StorageAnalysisActivity.this);
                    }
                }
            }catch(Exception e){
                failed = true;
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(Void... progress) 
        {
            showProgress(progress);
        }

        protected void showResult(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    if (!isFinishing()){
                        try{
                            if (loadingBar!=null){
                                loadingBar.setVisibility(View.GONE);
                            }

                            Toast.makeText(StorageAnalysisActivity.this, getString(failed ? R.string.failed : R.string.completed_successfully), Toast.LENGTH_LONG).show();

                            // Leaves select mode, which clears the selection, before reloading the
                            // folder so deleted rows disappear.
                            OnClickSelectDone(null);
                            AppHelper.vibrate(100, StorageAnalysisActivity.this);

                            //refresh the contents
                            new LoadFilesTask().execute(currentPath);   
                        }catch(Exception e){}
                    }
                }
            });
        }

        protected void showProgress(Void... progress) 
        {
            try{
                if (loadingBar!=null){
                    loadingBar.setVisibility(View.VISIBLE);
                }
            }catch(Exception e){}
        }    
    }

    public void OnClickSelectAll(View v){
        // Select all is a toggle: the selection is cleared first, and then every row of fileItems
        // is added only when the new state is on.
        try{
            selectAllState=!selectAllState;
            selectedPaths.clear();

            if (selectAllState){
                for (final FileItem listFileItem : fileItems){
                    selectedPaths.add(listFileItem.path);
                }
            }

            // Rows are recoloured through getView, which checks selectedPaths for each row.
            adapter.notifyDataSetChanged();
            selectedCountView.setText(selectedPaths.size()+" "+getString(R.string.selected));
        }catch(Exception e){}
    }

    public void OnClickShowMenu(View v)
    {
        try{
            if (selectedPaths!=null){
                if (selectedPaths.size()>0){
                    FrameLayout vg = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    menuView = (RelativeLayout) View.inflate(this, R.layout.menu_1, null);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_cut), this);

                    TextView copyToText=(TextView) menuView.findViewById(R.id.menu_copy_to_cloud);
                    copyToText.setText(getString(R.string.copy_to)+" "+getString(R.string.cloud));
                    AppHelper.applyFont(copyToText, this);

                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_copy), this);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_delete), this);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_zip), this);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_rename), this);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_share), this);
                    AppHelper.applyFont((TextView) menuView.findViewById(R.id.menu_details), this);

                    if (selectedPaths!=null){
                        if (new File(selectedPaths.get(0)).isDirectory()){
                            menuView.findViewById(R.id.line_menu_share).setVisibility(View.GONE);
                            ((TextView) menuView.findViewById(R.id.menu_share)).setVisibility(View.GONE);
                        }
                        if (selectedPaths.size()>1){
                            menuView.findViewById(R.id.line_menu_rename).setVisibility(View.GONE);
                            ((TextView) menuView.findViewById(R.id.menu_rename)).setVisibility(View.GONE);
                        }
                    }

                    // The top padding equals the selection bar's height, so the menu opens just
                    // below it; this needs the bar to exist, which select mode ensures.
                    menuView.setPadding(0, selectMenuView.getHeight(), 0, 0);
                    vg.addView(menuView, params);
                    Animation a = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.fade_in);
                    menuView.startAnimation(a);
                }
            }
        }catch(Exception e){}
    }

    public void OnClickHideMenu(View v)
    {
        // Removes the menu if it is open and sets the field to null, so repeated calls do nothing.
        try{
            if (menuView!=null){
                menuView.setVisibility(View.INVISIBLE);
                Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
                menuView.startAnimation(a);
                ViewManager vg = (ViewManager)menuView.getParent();
                vg.removeView(menuView);
                menuView=null;
            }
        }catch(Exception e){}
    }

    //show the selection bar on top and enter select mode
    public void showSelectMenu(View v)
    {
        // Adds the selection bar across the top of the content frame, turns on select mode and
        // starts with an empty selection. The bar's title view is kept as selectedCountView for
        // the "n selected" text.
        try{
            FrameLayout vg = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            selectMenuView = (RelativeLayout) View.inflate(this, R.layout.select_on_top_elements, null);
            vg.addView(selectMenuView, params);
            Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            selectMenuView.startAnimation(a);

            selectMode=true;
            if (selectedPaths!=null)
                selectedPaths.clear();

            selectedCountView=(TextView) selectMenuView.findViewById(R.id.titletext);
        }catch(Exception e){}
    }

    //leave select mode
    public void OnClickSelectDone(View v)
    {
        // Leaves select mode: removes the bar, resets the select-all toggle, clears the selection,
        // recolours the rows and closes the action menu. Everything is in one try, so if the bar
        // is already gone the later resets are skipped.
        try{
            selectMenuView.setVisibility(View.INVISIBLE);
            Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
            selectMenuView.startAnimation(a);
            ViewManager vg = (ViewManager)selectMenuView.getParent();
            vg.removeView(selectMenuView);
            selectMenuView=null;

            selectMode=false;
            selectAllState=false;
            selectedPaths.clear();
            adapter.notifyDataSetChanged();

            OnClickHideMenu(null);
        }catch(Exception e){}
    }

    public void OnClickDelete(View v){
        // DeleteTask reads selectedPaths, which remains intact until its result step calls
        // OnClickSelectDone; the confirmation overlay can therefore close right away.
        DeleteTask deleteTask=new DeleteTask();
        deleteTask.execute();
        OnClickHideDeleteMenu(null);
    }

    public void OnClickHideDeleteMenu(View v)
    {
        try{
            // Setting the field to null after removal tells onBackPressed the overlay is gone.
            if (this.deleteMenuView!=null){
                this.deleteMenuView.setVisibility(View.INVISIBLE);
                Animation a = AnimationUtils.loadAnimation(StorageAnalysisActivity.this, R.anim.tr_from_left_to_right_1);
                this.deleteMenuView.startAnimation(a);
                ViewManager vg = (ViewManager)this.deleteMenuView.getParent();
                vg.removeView(this.deleteMenuView);
                this.deleteMenuView=null;
            }
        }catch(Exception e){}
    }

    //zip selected files
    class ZipTask extends AsyncTask<Void , Void ,Void> 
    {
        /**
         * Stays null unless AppHelper.zipFiles returns a value, and only a non-null result shows
         * the success toast.
         */
        String zipResult=null;

        @Override
        protected void onPreExecute()
        {
            // Shows the progress bar and hides the list while zipping; the reload in showResult
            // brings the list back.
            try{
                if (loadingBar!=null){
                    loadingBar.setVisibility(View.VISIBLE);
                }   

                if (listView!=null){
                    listView.setVisibility(View.INVISIBLE);
                }
            }catch(Exception e){}
        }

        protected Void doInBackground(Void ... params) 
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

            try{
                // The archive is named from the dialog text plus ".zip" and is built from the
                // current selection.
                zipResult=AppHelper.zipFiles(StorageAnalysisActivity.this, archiveName+".zip", selectedPaths);
            }catch(Exception e){
                FirebaseCrash.report(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            showResult(result);
        }

        protected void showResult(Void result)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    try{
                        if (loadingBar!=null){
                            loadingBar.setVisibility(View.GONE);
                        }
                    }catch(Exception e){}

                    // The selection is cleared only after zipping, since the background step reads
                    // it.
                    OnClickSelectDone(null);
                    AppHelper.vibrate(100, StorageAnalysisActivity.this);

                    //refresh the contents
                    new LoadFilesTask().execute(currentPath);

                    if (zipResult!=null)
                    {
                        Toast.makeText(StorageAnalysisActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void showZipDialog(){
        // Builds a dialog for the archive name; confirming with a non-blank name starts ZipTask,
        // and either button closes the dialog.
        final Dialog dialog=new Dialog(this);

        try{
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }catch(Exception e){}

        try{
            dialog.setContentView(R.layout.custom_dialog_23);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);

            //set default archive name
            String name="my_archive";

            if (selectedPaths!=null){
                if (selectedPaths.size()==1){
                    File pFile=new File(selectedPaths.get(0));
                    name=pFile.getName();
                }
            }

            final EditText editText=(EditText)dialog.findViewById(R.id.editText1);
            editText.setText(name); 

            final Button button1=(Button)dialog.findViewById(R.id.button1);
            button1.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {     
                    try{
                        archiveName=editText.getText().toString().trim();

                        // A blank name after trimming starts nothing, and the dialog still closes.
                        if (!archiveName.contentEquals(""))
                        {
                            //execute the archive task
                            (new ZipTask()).execute();
                        }
                    }catch(Exception e){
                        Toast.makeText(StorageAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });

            final Button button2=(Button)dialog.findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            AppHelper.applyFont(editText, StorageAnalysisActivity.this);
            AppHelper.applyFont((Button)dialog.findViewById(R.id.button1), StorageAnalysisActivity.this);
            AppHelper.applyFont((Button)dialog.findViewById(R.id.button2), StorageAnalysisActivity.this);
            AppHelper.applyFont((TextView)dialog.findViewById(R.id.textView1), StorageAnalysisActivity.this);

            // The soft keyboard opens together with the dialog so the name can be typed at once.
            dialog.getWindow().setSoftInputMode(   
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); 
            dialog.show();
        }catch(Exception e){}
    }

    private void showRenameDialog(final File file){
        // Renames a file inside its current folder; a success toast appears only when renameTo
        // returns true. Whatever the outcome, the screen leaves select mode and reloads the
        // folder.
        final Dialog dialog=new Dialog(this);

        try{
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }catch(Exception e){}

        try{
            dialog.setContentView(R.layout.custom_dialog_12);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);

            final EditText editText=(EditText)dialog.findViewById(R.id.editText1);
            editText.setText(file.getName()); 

            final Button button1=(Button)dialog.findViewById(R.id.button1);
            button1.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {     
                    try{
                        String newName=editText.getText().toString().trim();

                        // A blank name after trimming skips the rename, but the selection still
                        // ends and the list still reloads.
                        if (!newName.contentEquals(""))
                        {
                            if (file.renameTo(new File(file.getParent()+File.separator+newName)))
                            {
                                Toast.makeText(StorageAnalysisActivity.this, getString(R.string.completed_successfully), Toast.LENGTH_LONG).show();
                            }
                        }	
                    }catch(Exception e)
                    {
                        Toast.makeText(StorageAnalysisActivity.this, getString(R.string.failed), Toast.LENGTH_LONG).show();
                    }

                    OnClickSelectDone(null);
                    AppHelper.vibrate(100, StorageAnalysisActivity.this);
                    new LoadFilesTask().execute(currentPath);
                    dialog.dismiss();
                }
            });

            final Button button2=(Button)dialog.findViewById(R.id.button2);
            button2.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            AppHelper.applyFont(editText, StorageAnalysisActivity.this);
            AppHelper.applyFont((Button)dialog.findViewById(R.id.button1), StorageAnalysisActivity.this);
            AppHelper.applyFont((Button)dialog.findViewById(R.id.button2), StorageAnalysisActivity.this);
            AppHelper.applyFont((TextView)dialog.findViewById(R.id.textView1), StorageAnalysisActivity.this);

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }catch(Exception e){}
    }

    //show details for the selected files or folders
    private void showDetailsDialog(){
        // Shows a summary of the selection: for several items, the total size and count; for one
        // item, its name, last-modified time, size and path, formatted as simple HTML.
        try{
            // Uses the user's date preference, which defaults to include the time, instead of the
            // list's date-only pattern.
            final String dateFormatPattern=AppHelper.getStringPreference(this, "list_date_preference", "yyyy-MM-dd kk:mm");
            final Dialog dialog=AppHelper.createDialog(this, R.layout.custom_dialog_22, true);

            TextView title=(TextView)dialog.findViewById(R.id.app_name);
            Button button=(Button) dialog.findViewById(R.id.button1);
            TextView info=(TextView)dialog.findViewById(R.id.dMessage);

            if (selectedPaths!=null){
                if (selectedPaths.size()>1){
                    long fileSize=0;

                    // Folders count with their measured total size and files with their length, so
                    // the total covers everything in the selection.
                    for (String path : selectedPaths){
                        File file=new File(path);    
                        if (file.isDirectory())
                        {
                            fileSize+=AppHelper.getFolderSize(file);
                        }else{
                            fileSize+=file.length(); 
                        }
                    }

                    info.setText(Html.fromHtml("<br><b>"+getString(R.string.size)+":</b>&nbsp;"+AppHelper.formatSizeWithPattern(fileSize, "#,##0.#")+
                            "<br><b>"+getString(R.string.selected)+":</b>&nbsp;"+selectedPaths.size()+" "+getString(R.string.items)));
                }else{
                    File file=new File(selectedPaths.get(0));

                    if (file.isDirectory())
                    {
                        info.setText(Html.fromHtml("<br><b>"+getString(R.string.name)+":</b>&nbsp;"+file.getName()+
                                "<br><b>"+getString(R.string.created)+":</b>&nbsp;"+DateFormat.format(dateFormatPattern, file.lastModified()).toString()+
                                "<br><b>"+getString(R.string.size)+":</b>&nbsp;"+AppHelper.formatSizeWithPattern(AppHelper.getFolderSize(file), "#,##0.#")+
                                "<br><b>"+getString(R.string.path)+":</b>&nbsp;"+file.getPath()+"<br>"));
                    }
                    else
                    {
                        info.setText(Html.fromHtml("<br><b>"+getString(R.string.name)+":</b>&nbsp;"+file.getName()+
                                "<br><b>"+getString(R.string.created)+":</b>&nbsp;"+DateFormat.format(dateFormatPattern, file.lastModified()).toString()+
                                "<br><b>"+getString(R.string.size)+":</b>&nbsp;"+AppHelper.formatSizeWithPattern(file.length(), "#,##0.#")+"<br><b>"+getString(R.string.path)+":</b>&nbsp;"+file.getPath()+"<br>"));
                    }
                }
            }

            AppHelper.applyFont(title, this);
            AppHelper.applyFont(info, this);
            AppHelper.applyFont(button, this);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {   
                    dialog.dismiss();
                }
            });

            dialog.show();
        }catch(Exception e){} 
    }

    //hold the items
    protected class FileItem { 
        /**
         * Text shown as the row title.
         */
        protected String name; 
        protected String description; 
        /**
         * Whole-number share of the parent folder, used as the row's progress value; the exact
         * one-decimal folder share appears only in the description text.
         */
        protected int progress; 
        /**
         * Size in bytes; the comparator orders rows by this value.
         */
        protected long size; 
        protected Drawable icon;    
        /**
         * 0 for folders and 1 for files; openItem and sortFileItems branch on it.
         */
        protected int type;
        /**
         * Absolute path, the key that selection and actions use.
         */
        protected String path;
    }

    /**
     * When a clipboard operation is pending, the framework's request for the options menu is used
     * to open the clipboard overlay. Returning false means no options menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) { 
        if (AppHelper.getIntPreference(StorageAnalysisActivity.this, "clipboard_operation", -1)!=-1)
            OnClickPaste(null);
        return false;
    }

    //views of a list row
    class ViewHolder { 
        ImageView icon; 
        TextView name; 
        TextView description; 
        ProgressBar progressBar; 
        /**
         * Copied from the bound item, so click handlers can act without looking the item up again.
         */
        int type;
        String path;
    }

    private class FileAdapter extends ArrayAdapter<FileItem> 
    { 
        /**
         * Same list object that was passed to the superclass, so rows read here reflect the
         * sorting done on fileItems.
         */
        private ArrayList<FileItem> items; 
        /**
         * A single holder field shared by all getView calls; this works because getView runs only
         * on the UI thread, one call at a time.
         */
        private ViewHolder holder; 
        final int colorSelected=getResources().getColor(R.color.color_2);
        final int colorName=getResources().getColor(R.color.color_13);
        final int colorDescription=getResources().getColor(R.color.f_color_14);

        public FileAdapter(Context context, int textViewResourceId, ArrayList<FileItem> items) { 
            super(context, textViewResourceId, items); 
            this.items=items;    
        } 

        /**
         * Reuses a recycled row and its holder when one is given, otherwise inflates a new row and
         * stores a new holder in its tag, then fills it from the item at the position. If building
         * the holder fails, the bare row is returned unfilled.
         */
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            View v=convertView; 
            try{

                if (v !=null) { 
                    this.holder=(ViewHolder)v.getTag(); 
                }else{ 
                    LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                    v=vi.inflate(R.layout.storage_analysis_row_list, parent, false); 

                    try{
                        this.holder=new ViewHolder(); 
                        this.holder.icon=(ImageView)v.findViewById(R.id.icon); 

                        this.holder.name=(TextView)v.findViewById(R.id.name); 
                        // Selecting the text views enables marquee scrolling for long names and
                        // descriptions.
                        this.holder.name.setSelected(true);

                        this.holder.description=(TextView)v.findViewById(R.id.description); 
                        this.holder.description.setSelected(true);

                        this.holder.progressBar=(ProgressBar)v.findViewById(R.id.progressBar1); 
                        v.setTag(this.holder); 
                    }catch(Exception e){
                        return v;
                    }
                } 
            }catch(Exception e){
                return v;
            }

            try{
                final FileItem item=items.get(position); 
                if (item!=null) { 
                    // The item goes into the icon's tag, where the click handlers read it back.
                    this.holder.icon.setTag(item); 

                    // setBackground exists from SDK 16, so older versions fall back to
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT>15)
                        this.holder.icon.setBackground(item.icon); 
                    else
                        this.holder.icon.setBackgroundDrawable(item.icon); 

                    this.holder.name.setText(item.name); 
                    this.holder.description.setText(item.description); 
                    this.holder.progressBar.setProgress(item.progress); 
                    this.holder.type=item.type; 
                    this.holder.path=item.path;

                    // Colours are set on every bind, so a recycled row never keeps the colour of
                    // the item it showed before.
                    if (selectedPaths!=null&&selectedPaths.contains(this.holder.path)){
                        this.holder.name.setTextColor(colorSelected);
                        this.holder.description.setTextColor(colorSelected);
                    }else{
                        this.holder.name.setTextColor(colorName);
                        this.holder.description.setTextColor(colorDescription);
                    }
                } 
            }catch(Exception e){}

            return v; 
        } 
    } 

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        // Sets the grid to 5 columns in landscape and 3 in portrait; other orientation values
        // leave it as it is.
        super.onConfigurationChanged(newConfig);

        try{
            this.gridView=(GridView) findViewById(R.id.folder_file_lock_grid);

            if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) 
            {                 
                this.gridView.setNumColumns(5); 
            }else if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
                this.gridView.setNumColumns(3); 
            } 
        }catch(Exception e){}
    }

    //start analytics
    protected void onStart()
    { 
        super.onStart();
        // Activity start is reported to analytics only while the "analytics" preference is on,
        // which is the default.
        if (AppHelper.getBooleanPreference(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    //stop analytics
    public void onStop()
    {
        super.onStop();
        // The stop report uses the same preference check, so start and stop are reported as a pair
        // unless the setting changes in between.
        if (AppHelper.getBooleanPreference(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
