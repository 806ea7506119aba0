/*
 * Shows the progress of a copy between storage locations (SD card, Google Drive, OneDrive,
 * Dropbox, Box) run by UploadDownloadService, then shows summary dialogs when it ends. onCreate
 * starts the service when the "copy_to" preference holds a destination and the
 * "upldown_service_running" flag is false; otherwise it closes unless a summary list is stored.
 * While resumed, a receiver registered for the "exampledev.UPLOAD_DOWNLOAD" action copies text,
 * progress and end flags from each broadcast into the views, and onPause unregisters it. Shared
 * preferences hold the state: "upldown_activity_running" marks this screen as in front, and
 * "minimized_finished" is cleared on resume and set when the screen is sent back or a summary is
 * shown.
 */
package ibnn.file.manager.managefiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.R;
import app.file.manager.AppHelper;

import java.util.ArrayList;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class UploadDownloadActivity extends Activity {
	
	private BroadcastReceiver progressReceiver;
	private TextView messageView, detailView;
	private Button cancelButton;
	private ProgressBar progressBar;
	private AdView adView;
	// Destination index read from "copy_to": -1 means no copy is pending, and 0 to 4 select the
	// five location names in onCreate.
	private int copyTo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_download_activity);
		
		loadAds();
		
		copyTo = AppHelper.getIntPreference(this, "copy_to", -1);
		// The service is started only when this flag is false, so recreating the activity during a
		// copy does not send a second start.
		if(copyTo > -1){
			//start the service
			if(!AppHelper.getBooleanPreference(this, "upldown_service_running", false)){
				Intent service = new Intent(UploadDownloadActivity.this, UploadDownloadService.class);
				startService(service);
			}
		}else{
			//no pending copy and the service isn't running; close the activity
			if(!AppHelper.getBooleanPreference(this, "upldown_service_running", false) && AppHelper.loadStringList(this, "show_sumary") == null){
				this.finish();
			}
		}
		
		try {
			// Each chain maps an index to a location name, and any other value, including -1,
			// gives an empty string. For example, copy_from 0 and copy_to 3 fill copy_from_to with
			// the SD card and Dropbox names.
			String destinationString = AppHelper.getIntPreference(this, "copy_to", -1) == 0 ?getString(R.string.sd_card):
				AppHelper.getIntPreference(this, "copy_to", -1) == 1 ?getString(R.string.google_drive):
					AppHelper.getIntPreference(this, "copy_to", -1) == 2 ?getString(R.string.onedrive):
						AppHelper.getIntPreference(this, "copy_to", -1) == 3 ?getString(R.string.dropbox):
							AppHelper.getIntPreference(this, "copy_to", -1) == 4 ?getString(R.string.box):"";
							
			String sourceString = AppHelper.getIntPreference(this, "copy_from", -1) == 0 ?getString(R.string.sd_card):
				AppHelper.getIntPreference(this, "copy_from", -1) == 1 ?getString(R.string.google_drive):
					AppHelper.getIntPreference(this, "copy_from", -1) == 2 ?getString(R.string.onedrive):
						AppHelper.getIntPreference(this, "copy_from", -1) == 3 ?getString(R.string.dropbox):
							AppHelper.getIntPreference(this, "copy_from", -1) == 4 ?getString(R.string.box):"";
				
			TextView titleText = (TextView) findViewById(R.id.titletext);
			titleText.setText(getString(R.string.copy_from_to, sourceString, destinationString));
			AppHelper.applyFont(titleText, this);
		}catch (Exception e) {}
		
	}
	// Takes a View so it can act as a click handler. It clears the running flag itself, so
	// onBackPressed and the next onCreate see no copy in progress.
	public void onClickCancel(View v){
		Intent service = new Intent(this, UploadDownloadService.class);
		stopService(service);
		AppHelper.setBooleanPreference(this, "upldown_service_running", false);
		this.finish();
	}
	// Joins each stored list with no separator and shows each non-null list in its own dialog: the
	// succeeded list through showCustomDialog and the failed list as HTML. It is static and takes
	// the Activity, so the receiver and onResume can both call it.
	public static void showSummaryDialogs(final Activity activity){
		try{
			//show a summary (succeeded operations and failed)
			ArrayList<String> summary = AppHelper.loadStringList(activity, "show_sumary");
			ArrayList<String> failedSummary = AppHelper.loadStringList(activity, "show_sumary_failed");
			// When both lists are null nothing happens, so it can be called on every resume even
			// if no run has ended.
			if(summary != null || failedSummary != null){
				
				if(summary != null){
					String instructions = "";
					for(String string : summary){
						instructions += string;
					}
					AppHelper.showCustomDialog(activity, instructions, activity.getString(R.string.app_name), 0, R.string.ok, R.string.share_app, false, true);
				}
				if(failedSummary != null){
					String instructions = "";
					for(String string : failedSummary){
						instructions += string;
					}
					AppHelper.showHtmlMessageDialog(activity, instructions + "",false, true);
				}
				// A full-width layout one pixel high, aligned to the top, collapses the
				// backup_progress panel when the current layout has one.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,1);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				RelativeLayout backup_progress = ((RelativeLayout)activity.findViewById(R.id.backup_progress));
				if(backup_progress != null){
					backup_progress.setLayoutParams(lp);
				}
				
				AppHelper.vibrate(100, activity);
				AppHelper.clearCacheAsync(activity);
				//mark it as done
				AppHelper.setBooleanPreference(activity, "minimized_finished", true);
			}
		}catch (Exception e) {}
	}
	// Builds an HTML message that shows PickFolder.currentPath in blue. Yes starts the service
	// again. Cancel stops it, clears the running flag and closes the activity.
	public static void showKitKatPathDialog(final Activity activity){
		try{
			String message = activity.getString(R.string.sd_card_kitkat_info) + " ";
			message += activity.getString(R.string.except_for_this_location) + ":<br><br>";
			message +=  "<font color=\"#4285F4\">" + PickFolder.currentPath + "/</font><br><br>";
			message += activity.getString(R.string.copy_to_this_location);
			
			final Dialog dialog = new Dialog(activity);
			// requestWindowFeature must run before setContentView. A failure here is caught on its
			// own, so the dialog is still built, keeping its title bar.
			try{
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}catch (Exception e) {}
			dialog.setContentView(R.layout.custom_dialog_30);
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
			
			TextView messageText = ((TextView)dialog.findViewById(R.id.dMessage));
			messageText.setText(Html.fromHtml(message));
			
			Button ok = ((Button)dialog.findViewById(R.id.button1));
			Button cancel = ((Button)dialog.findViewById(R.id.button2));
			ok.setText(R.string.yes);
			cancel.setText(R.string.cancel);
			
			AppHelper.applyFont((TextView) dialog.findViewById(R.id.dMessage), activity);
			AppHelper.applyFont((Button)dialog.findViewById(R.id.button1), activity);
			AppHelper.applyFont((Button)dialog.findViewById(R.id.button2), activity);
			
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//restart the service
					activity.startService(new Intent(activity, UploadDownloadService.class));
					dialog.dismiss();
				}
			});
			
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//stop the service
					activity.stopService(new Intent(activity, UploadDownloadService.class));
					AppHelper.setBooleanPreference(activity, "upldown_service_running", false);
					dialog.dismiss();
					activity.finish();
				}
			});
			dialog.show();
			AppHelper.vibrate(100, activity);
		}catch (Exception e) {}
		
		
		
	}
	// Opens a store search. NO_HISTORY keeps the store screen out of the back stack, and if no app
	// handles the intent, the exception is swallowed.
	public void OnClickMoreApps(View v){
		try{
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher"));
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(goToMarket);
		}catch (Exception e) {}
	}
	@Override
	public void onBackPressed(){
		// While a copy runs, Back sends the whole task to the background instead of finishing, so
		// the activity can be brought back to its progress later.
		if(AppHelper.getBooleanPreference(this, "upldown_service_running", false)){
			//move to background
			AppHelper.setBooleanPreference(this, "minimized_finished", true);
			this.moveTaskToBack(true);
		}else{
			super.onBackPressed();
		}
	}
	// Does the same as onBackPressed, except that it leaves "minimized_finished" unchanged.
	public void goBack(View v){
		if(AppHelper.getBooleanPreference(this, "upldown_service_running", false)){
			//move to background
			this.moveTaskToBack(true);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onPause(){
		// Marks the screen as no longer in front before the receiver is removed.
		AppHelper.setBooleanPreference(this, "upldown_activity_running", false);
		try{
			// unregisterReceiver throws if registration in onResume failed, so the call is
			// wrapped.
			unregisterReceiver(progressReceiver);
		}
		catch(Exception e){}
		try{
			if(adView != null){
				adView.pause();		
			}
		}catch (Exception e) {}
		super.onPause();
	}
	
	// Does nothing when the "ads" preference is false (it defaults to true). It puts a
	// medium-rectangle banner at the bottom centre of placeforads and hides the container if
	// loading fails. If an exception occurs partway through, adView may be set or null, and the
	// lifecycle methods check for null.
	private void loadAds() {
		if(!AppHelper.getBooleanPreference(this, "ads", true)){
			//ads are disabled
			return;
		}
		try{
			final RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.placeforads);
			// Create an ad.
		    adView = new AdView(this);
		    adView.setAdUnitId("YOUR_AD_UNIT_ID");
		    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		    
		    adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {}

				@Override
				public void onAdFailedToLoad(int errorcode) {
					try{
						adContainer.setVisibility(View.GONE);
					}catch (Exception e) {}
				}
			});
		    
			RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			adsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adContainer.addView(adView, adsParams);
			
			adView.loadAd(AppHelper.createAdRequest());
		}catch (Exception e) {}
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		try{
			if(adView != null){
				adView.resume();
			}
		}catch (Exception e) {}
		
		// Marks the screen as in front and clears "minimized_finished"; showSummaryDialogs below
		// sets it again if a summary is waiting.
		AppHelper.setBooleanPreference(this, "upldown_activity_running", true);
		AppHelper.setBooleanPreference(this, "minimized_finished", false);
		
		//set up the BroadcastReceiver
		try{
			IntentFilter intentFilter = new IntentFilter("exampledev.UPLOAD_DOWNLOAD");
			// Views are looked up on the first broadcast and cached in fields. If any lookup
			// fails, the return drops that broadcast, and later broadcasts try the lookup again
			// for the fields still null.
			progressReceiver  = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
	                if (intent != null) {
	                	try{
			            	if(messageView == null){
			            		messageView = (TextView) findViewById(R.id.textView1);
			            		messageView.setSelected(true);
			            		AppHelper.applyFont(messageView, UploadDownloadActivity.this);
			            	}
			            	if(detailView == null){
			            		detailView = (TextView) findViewById(R.id.textView2);
			            		detailView.setSelected(true);
			            		if (intent.getStringExtra("textView2") != null) {
			            			detailView.setText(intent.getStringExtra("textView2"));
				                }
			                	AppHelper.applyFont(detailView, UploadDownloadActivity.this);
			            	}
			            	if(progressBar == null){
			            		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			            		progressBar.setProgress(intent.getIntExtra("progressInt", 0));
			            	}
			            	if(cancelButton == null){
			            		cancelButton = (Button) findViewById(R.id.button1);
			            		//Set the custom font
		                    	AppHelper.applyFont(cancelButton, UploadDownloadActivity.this);
			            	}
			            	
		                }catch (Exception e) {
							return;
						}
	                	
	                	
	                	try{
		                	// Each extra is applied in its own try, so a failure on one view does
		                	// not stop the others from updating.
		                	if (intent.getStringExtra("textView1") != null) {
		                		messageView.setText(intent.getStringExtra("textView1"));
			                }
	                	}catch (Exception e) {}
	                	
	                	try{
		                	if (intent.getStringExtra("textView2") != null) {
		                		detailView.setText(intent.getStringExtra("textView2"));
			                }
	                	}catch (Exception e) {}
	                	
	                	try{
		                	// A missing "progressInt" counts as 0. For example, a broadcast
		                	// carrying only "textView1" resets the bar to empty.
		                	progressBar.setProgress(intent.getIntExtra("progressInt", 0));
	                	}catch (Exception e) {}
		                
		                try{
			                // "finished" shows the summaries. "askToChangePathKitKat" shows the
			                // folder dialog and blanks the message line.
			                if(intent.getBooleanExtra("finished", false)){
			                	showSummaryDialogs(UploadDownloadActivity.this);
			             	}
			                
			                if(intent.getBooleanExtra("askToChangePathKitKat", false)){
			                	showKitKatPathDialog(UploadDownloadActivity.this);
			                	messageView.setText("");
			                }
		                }catch (Exception e) {}
	                }
				}
			};
			// From API 33 a receiver registered at runtime must state whether it is exported;
			// RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(progressReceiver,intentFilter);
			}
			// The receiver is not registered while paused, so checking here catches a run that
			// ended while the screen was away.
			showSummaryDialogs(this);
		}catch (Exception e) {
			//do nothing
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Analytics defaults to on. Start and stop are reported only while the preference is true.
	    if(AppHelper.getBooleanPreference(this, "analytics", true))
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	public void onStop() {
	   super.onStop();
	   if(AppHelper.getBooleanPreference(this, "analytics", true))
		   GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	@Override
	public void onDestroy() {
		try{
			// Frees the banner created in loadAds; adView stays null when ads are disabled.
			if(adView != null){
				adView.destroy();			
			}
		}catch (Exception e) {}
		super.onDestroy();
	}
}
