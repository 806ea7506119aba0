/*
 * Presents a search form where the user picks a location (device storage volumes plus four cloud
 * services), a file type and a query, then passes those choices to SearchResultActivity through
 * static fields rather than Intent extras. The source spinner's listener gates each cloud choice:
 * an account missing from preferences opens a not-connected dialog, and no network shows a toast;
 * either one sends the selection back to the first entry. OnClickSearch maps the chosen label to a
 * numeric source type, stores the query, type position and subfolder flag, then starts the results
 * screen. A menu overlay can be laid over the content view and removed again.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.R;
import app.file.manager.AppHelper;
import app.file.manager.StorageStatusPanel;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class SearchActivity extends Activity {
	
	private Spinner sourceSpinner, fileTypeSpinner;
	private EditText queryEditText;
	private TextView locationLabel, fileTypesLabel; 
	private CheckBox subfoldersCheckBox;
	private RelativeLayout menuLayout;
	// Static, so these outlive this activity instance; OnClickSearch fills them immediately before
	// starting SearchResultActivity.
	protected static String searchSource, searchQuery;
	// searchSourceType uses 0 for a storage volume and 1 to 4 for Google Drive, OneDrive, Dropbox
	// and Box; fileTypePosition is an index into whichever adapter the type spinner held at submit
	// time.
	protected static int searchSourceType, fileTypePosition;
	protected static boolean includeSubfolders;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		sourceSpinner = (Spinner) findViewById(R.id.spinner1);
		fileTypeSpinner = (Spinner) findViewById(R.id.spinner2);
		queryEditText = (EditText) findViewById(R.id.editText1);
		locationLabel = (TextView) findViewById(R.id.textView1);
		fileTypesLabel = (TextView) findViewById(R.id.textView2);
		subfoldersCheckBox = (CheckBox) findViewById(R.id.checkBox1);
		
		// Reset on each open so a value from an earlier search is not left set before
		// OnClickSearch assigns it again.
		searchSourceType = -1;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		locationLabel.setText(getString(R.string.search_location)+":");
		fileTypesLabel.setText(getString(R.string.file_types)+":");
		
		// Default file-type list, final so the source listener can put it back whenever the
		// location changes.
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.file_types_array, R.layout.spinner_layout);
		adapter.setDropDownViewResource(R.layout.spinner_layout2);
		
		// Fires on every selection, including the initial one after the adapter is set and the
		// resets to index 0 made below.
		sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	//ask the user to connect the cloud account if needed
                try{
                	String selectedItem = parent.getItemAtPosition(position).toString();
                	// The subfolder option is hidden for the four cloud labels and shown for any
                	// storage volume.
                	if(selectedItem.contentEquals(getString(R.string.google_drive)) ||
                			selectedItem.contentEquals(getString(R.string.onedrive)) ||
                			selectedItem.contentEquals(getString(R.string.dropbox)) ||
                			selectedItem.contentEquals(getString(R.string.box))){
                		subfoldersCheckBox.setVisibility(View.INVISIBLE);
                	}
                	else{
                		subfoldersCheckBox.setVisibility(View.VISIBLE);
                	}
                	
					if(selectedItem.contentEquals(getString(R.string.google_drive))){
	                	// A null stored username counts as not connected; the dialog's numeric
	                	// argument follows the same 1 to 4 numbering OnClickSearch uses for
	                	// searchSourceType.
	                	if(AppHelper.getStringPreference(SearchActivity.this, "google_drive_username", null) == null){
							StorageStatusPanel.showNotConnectedDialog(1, SearchActivity.this);
		                	// Resetting to index 0 re-runs this listener for the first entry,
		                	// which is a storage volume whenever getStorageVolumes returned at
		                	// least one.
		                	parent.setSelection(0);
	                	}else if(!AppHelper.isNetworkAvailable(SearchActivity.this)){
	                		//show a message
							Toast.makeText(SearchActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
							parent.setSelection(0);
	                	}
                	}
					if(selectedItem.contentEquals(getString(R.string.onedrive))){
	                	if(AppHelper.getStringPreference(SearchActivity.this, "onedrive_owner_name", null) == null){
							StorageStatusPanel.showNotConnectedDialog(2, SearchActivity.this);
		                	parent.setSelection(0);
	                	}else if(!AppHelper.isNetworkAvailable(SearchActivity.this)){
	                		//show a message
							Toast.makeText(SearchActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
							parent.setSelection(0);
	                	}
                	}
					// The full type list is restored before the Dropbox and Box checks, so every
					// source gets it unless one of those two replaces it; for example, moving from
					// Dropbox back to a volume brings all types back.
					fileTypeSpinner.setAdapter(adapter);
					if(selectedItem.contentEquals(getString(R.string.dropbox))){
	                	if(AppHelper.getStringPreference(SearchActivity.this, "dropbox_connected_name", null) == null){
							StorageStatusPanel.showNotConnectedDialog(3, SearchActivity.this);
		                	parent.setSelection(0);
	                	}else if(!AppHelper.isNetworkAvailable(SearchActivity.this)){
	                		//show a message
							Toast.makeText(SearchActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
							parent.setSelection(0);
	                	}else{
	                		// Connected and online: the type spinner offers only the single
	                		// all-types entry, so a search submitted now records fileTypePosition
	                		// 0.
	                		final ArrayList<String> list = new ArrayList<String>();
							list.add(getString(R.string.all_types));
							
							final ArrayAdapter<String> dbfileTypeAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.spinner_layout, list);
							dbfileTypeAdapter.setDropDownViewResource(R.layout.spinner_layout2);
	        				fileTypeSpinner.setAdapter(dbfileTypeAdapter);
	                	}
                	}
					if(selectedItem.contentEquals(getString(R.string.box))){
	                	// Box is treated as connected when a refresh token is stored rather than a
	                	// user name.
	                	if(AppHelper.getStringPreference(SearchActivity.this, "box_refresh_token", null) == null){
							StorageStatusPanel.showNotConnectedDialog(4, SearchActivity.this);
		                	parent.setSelection(0);
	                	}else if(!AppHelper.isNetworkAvailable(SearchActivity.this)){
	                		//show a message
							Toast.makeText(SearchActivity.this, getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
							parent.setSelection(0);
	                	}else{
	                		final ArrayList<String> list = new ArrayList<String>();
							list.add(getString(R.string.all_types));
							
							final ArrayAdapter<String> dbfileTypeAdapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.spinner_layout, list);
							dbfileTypeAdapter.setDropDownViewResource(R.layout.spinner_layout2);
	        				fileTypeSpinner.setAdapter(dbfileTypeAdapter);
	                	}
                	}
                	
                }catch(Exception e){}
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
		
		// Volumes come first and the four cloud labels are appended after them; the listener and
		// OnClickSearch recognise cloud sources by label text, not by position.
		final ArrayList<String> sourceList = AppHelper.getStorageVolumes(this);
		sourceList.add(getString(R.string.google_drive));
		sourceList.add(getString(R.string.onedrive));
		sourceList.add(getString(R.string.dropbox));
		sourceList.add(getString(R.string.box));
		final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_layout, sourceList);
		adapter2.setDropDownViewResource(R.layout.spinner_layout2);

		sourceSpinner.setAdapter(adapter2);
		fileTypeSpinner.setAdapter(adapter);


		//Set the custom font
		TextView titletext = (TextView) findViewById(R.id.titletext);
		AppHelper.applyFont(titletext, this);
		AppHelper.applyFont(locationLabel, this);
		AppHelper.applyFont(fileTypesLabel, this);
		Button button = (Button) findViewById(R.id.button1);
		AppHelper.applyFont(button, this);
		AppHelper.applyFont(queryEditText, this);
		AppHelper.applyFont(subfoldersCheckBox, this);
	}
	
	// Inflates menu_2 over the window content, padded by the title bar height so the bar stays
	// visible above it; menuLayout keeps the latest overlay for OnClickHideMenu to remove.
	public void OnClickShowMenu(View v){
		try{
			//create a new relative layout on the top
			FrameLayout mainLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(android.R.id.content);
			RelativeLayout.LayoutParams parms_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			menuLayout = (RelativeLayout) View.inflate(this, R.layout.menu_2, null);
			
			RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
			menuLayout.setPadding(0, titleBar.getHeight(), 0, 0);
			//Add the layout
			mainLayout.addView(menuLayout, parms_layout);
			
			Animation an = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			menuLayout.startAnimation(an);
		}catch (Exception e) {}
		
	}
	@SuppressWarnings("deprecation")
	public void OnClickHideMenu(View v){
		try{
			// The null check makes a hide with no overlay shown do nothing.
			if(menuLayout != null){
				menuLayout.setVisibility(View.INVISIBLE);
				Animation an = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
				menuLayout.startAnimation(an);
				//remove the layout
				ViewManager vg = (ViewManager) menuLayout.getParent();
				vg.removeView(menuLayout);
				// Cleared so a later hide call finds nothing to remove until the menu is shown
				// again.
				menuLayout = null;
			}
		}catch (Exception e) {}
	}
	public void goBack(View v){
		this.finish();
		// Same exit transition as onBackPressed, so leaving by button or back key looks alike.
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	
	public void OnClickSearch(View v){
		try{
			// The selected label decides the source type; for example, the Box label gives 4 and
			// any volume label gives 0.
			searchSource = sourceSpinner.getSelectedItem().toString();
			if(searchSource != null){
				if(searchSource.contentEquals(getString(R.string.google_drive))){
					searchSourceType = 1;
				}
				else if(searchSource.contentEquals(getString(R.string.onedrive))){
					searchSourceType = 2;
				}
				else if(searchSource.contentEquals(getString(R.string.dropbox))){
					searchSourceType = 3;
				}
				else if(searchSource.contentEquals(getString(R.string.box))){
					searchSourceType = 4;
				}
				else{
					searchSourceType = 0;
				}
				// Connectivity is checked again at submit, since it may have dropped after the
				// source was chosen; cloud searches stop here with a toast while volume searches
				// go on.
				if(searchSourceType == 1 || searchSourceType == 2 || searchSourceType == 3 || searchSourceType == 4){
					if(!AppHelper.isNetworkAvailable(this)){
						//not connected to the internet
						//show a message
						Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
						return;
					}
				}
				
				// Query text is stored as typed, and an empty query is passed on unchanged.
				fileTypePosition = fileTypeSpinner.getSelectedItemPosition();
				searchQuery = queryEditText.getText().toString();
				includeSubfolders = subfoldersCheckBox.isChecked();
				Intent intent = new Intent(this, SearchResultActivity.class);
				startActivity(intent);
			}
			
		}catch(Exception e){}
	}
	
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
	    // Returning false leaves every options item unhandled here.
	    return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
	}
	@Override
	protected void onStart() {
	    super.onStart();
	    // Reporting is on unless the analytics preference is explicitly false; onStop reads the
	    // same preference to report the matching stop.
	    if(AppHelper.getBooleanPreference(this, "analytics", true))
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	public void onStop() {
	   super.onStop();
	   if(AppHelper.getBooleanPreference(this, "analytics", true))
		   GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
