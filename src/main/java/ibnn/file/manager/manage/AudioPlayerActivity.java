/*
 * Screen for the audio player: it sends start commands to AudioPlayService and redraws its
 * controls from the service's broadcasts. The file path is handed over through the static
 * AudioPlayService.audioFileLocation, so each command first sets that field and then starts the
 * service with extras. The play, stop, previous and next buttons map to service commands. The
 * receiver registered in onResume updates the time labels, the seek bar and the play icon, and
 * releasing the seek bar sends a seek command back. While the service runs, Back only moves the
 * task behind, so playback continues.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import app.file.manager.AppFileManager;
import app.file.manager.R;
import app.file.manager.AppState;
import app.file.manager.AppHelper;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class AudioPlayerActivity extends Activity {
    
    /**
     * True between onStart and onStop.
     */
    protected static boolean activityIsActive = false;

    /**
     * Playlist of file paths, loaded from the saved audio_list on the first previous or next press
     * and kept afterwards.
     */
    private ArrayList<String> audioFiles;
    
    private TextView currentTime;
    private TextView duration;
    private TextView titleText;
    private SeekBar sb;
    
    /**
     * A new receiver is created on each onResume and unregistered in onPause, so updates arrive
     * only while the screen is in front.
     */
    private BroadcastReceiver mPlayerReceiver;
    
    private AdView adView;
    private ProgressDialog downloading;
    private ProgressDialog uploading;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.player_audio_layout);
        try {
        	((AppFileManager) getApplication()).getTracker(AppFileManager.TrackerId.APP_TRACKER);
			// Turns on the analytics opt-out only when the preference disables analytics and the
			// opt-out is not already set.
			if(!AppHelper.getBooleanPreference(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut())
				GoogleAnalytics.getInstance(this).setAppOptOut(true);
		} catch (Exception e) { }
        loadAds();
        titleText = (TextView) findViewById(R.id.titletext);
        titleText.setSelected(true);
        // Starts playback only when the service is not already running; otherwise the receiver
        // picks up its updates. The extras entry matters because the service ignores intents
        // without extras.
        if(AudioPlayService.audioFileLocation != null && !AppState.serviceRunning){
        	Intent it = new Intent(this, AudioPlayService.class);
	        it.putExtra("extras", "extras");
	        startService(it);
	        File f = new File(AudioPlayService.audioFileLocation);
	        titleText.setText(f.getName());
        }
    }
    
    public void onClick(View v) {
		switch(v.getId()) {
	    	case R.id.player_rewind:
	    		startPreviosAudio();
	    		break;
	    	case R.id.player_play:
	    		try {
		        	Intent it = new Intent(AudioPlayerActivity.this, AudioPlayService.class);
		        	it.putExtra("extras", "extras");
	        		if(AudioPlayService.audioFileLocation != null){
	        			try {
				    		// The icon is chosen from the state before the service toggles it: not
				    		// started or paused shows pause, since playback is about to run, and
				    		// playing shows play.
				    		if(!AppState.started)
								((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
							else if(AppState.paused)
				    			((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
							else 
								((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));
				    	} catch (Exception e) { }
	        			startService(it);
	        		}
	    		} catch (Exception e) {
	    			FirebaseCrash.report(e);
	    		}
	    		break;
	    	case R.id.player_stop:
	    		// Stopping the service ends in its finished broadcast, which resets the time
	    		// labels and the seek bar.
	    		stopService(new Intent (this, AudioPlayService.class));
	    		try {
	    			((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));
		    		if(downloading != null)
		    			downloading.dismiss();
	    		} catch (Exception e) { }
	    		break;
	    	case R.id.player_forward:
	    		startNextAudio();
	    		break;
            default:
	    		break;
    	}
    }
    
    private void loadAds(){
    	if(AppHelper.getBooleanPreference(this, "ads", true)){
	    	try {
				// Runs only when the ads preference is on; if loading fails, the ad area is hidden
				// so it takes no space.
				final RelativeLayout layout = (RelativeLayout) findViewById(R.id.placeforads);
				adView = new AdView(this);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() { }
					
					@Override
					public void onAdFailedToLoad(int error) {
						try { layout.setVisibility(RelativeLayout.GONE); } catch (Exception e) { }
					}
				});
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				layout.addView(adView, params);
				
				adView.loadAd(AppHelper.createAdRequest());
			} catch (Exception e) { }
    	}
    }

	private void startPreviosAudio(){
    try {
	    	// Finds the current path in the list and steps back one. At index 0, get(-1) throws
	    	// and the catch wraps to the last entry, so in [a, b, c] the track before a is c. A
	    	// path not in the list is left unchanged.
	    	if(audioFiles == null)
	    		audioFiles = AppHelper.loadStringList(this, "audio_list");
	    	for(int i=0;i<audioFiles.size();i++){
	    		try {
	    			if(audioFiles.get(i).contentEquals(AudioPlayService.audioFileLocation)){
	    				AudioPlayService.audioFileLocation = audioFiles.get(i-1);
	    				break;
	    			}
	    		} catch (Exception e) { 
	    			if(audioFiles.size() > 0)
	    				AudioPlayService.audioFileLocation = audioFiles.get(audioFiles.size() - 1);
	    			break;
	    		}
	    	}
	    	
	    	Intent it = new Intent(this, AudioPlayService.class);
	        it.putExtra("extras", "extras");
	        // new_start makes a running service replace its player instead of toggling pause.
	        it.putExtra("new_start", true);
	        startService(it);
	        File f = new File(AudioPlayService.audioFileLocation);
	        titleText.setText(f.getName());
    	} catch (Exception e) { }
    }

   	private void startNextAudio(){
   	try {
   	    	if(audioFiles == null)
   	    		audioFiles = AppHelper.loadStringList(this, "audio_list");
   	    	for(int i=0;i<audioFiles.size();i++){
   	    		try {
   	    			if(audioFiles.get(i).contentEquals(AudioPlayService.audioFileLocation)){
   	    				// Same lookup as the previous-track path: past the end, get throws and the
   	    				// catch wraps to the first entry, so in [a, b, c] the track after c is a.
   	    				AudioPlayService.audioFileLocation = audioFiles.get(i+1);
   	    				break;
   	    			}
   	    		} catch (Exception e) { 
   	    			if(audioFiles.size() > 0)
   	    				AudioPlayService.audioFileLocation = audioFiles.get(0);
   	    			break;
   	    		}
   	    	}
   	    	// Unlike the previous-track path, a running service is stopped before the new start
   	    	// command is sent.
   	    	if(AppState.serviceRunning)
   	    		stopService(new Intent (this, AudioPlayService.class));
   	        
   	    	Intent it = new Intent(this, AudioPlayService.class);
   	        it.putExtra("extras", "extras");
   	        it.putExtra("new_start", true);
   	        startService(it);
   	        File f = new File(AudioPlayService.audioFileLocation);
   	        titleText.setText(f.getName());
       	} catch (Exception e) { }
    }
    
    /**
     * While audio plays, leaving moves the task to the back instead of finishing, so the service
     * and its notification stay.
     */
    public void goBack(View v) { 
    	if(!AppState.serviceRunning){
	        finish();
	        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    	} else
    		moveTaskToBack(true);
    }
    
    @Override
    public void onBackPressed() { 
    	if(!AppState.serviceRunning)
    		super.onBackPressed();
    	else
    		moveTaskToBack(true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
			if(adView != null)
				adView.resume();
		} catch (Exception e) { }
        try {
            IntentFilter filter = new IntentFilter("mdroidapps.PLAYER");
            mPlayerReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                	try {
		                	if (currentTime == null)
		                		currentTime = (TextView) findViewById(R.id.current_time);
		                	if (duration == null)
		                		duration = (TextView) findViewById(R.id.duration);
		               	    // The views are looked up on the first message, and the seek listener
		               	    // is attached only once.
		               	    if (sb == null){
		               	    	sb = (SeekBar) findViewById(R.id.audio_status);
			                    sb.setOnSeekBarChangeListener(
			                    new SeekBar.OnSeekBarChangeListener(){ // Change listener
			                        @Override
			                        public void onProgressChanged(SeekBar seekBar,
			                                int progress, boolean fromUser) {
			                        }
			                        @Override
			                        public void onStartTrackingTouch(SeekBar seekBar) {
			                        }
			        
			                        @Override
			                        public void onStopTrackingTouch(SeekBar seekBar) {
			                        	try {
				                        	if(AppState.serviceRunning){
				                        		Intent it = new Intent(AudioPlayerActivity.this, AudioPlayService.class);
				                        		it.putExtra("seek", true);
				                        		// Progress is in 100 ms steps and the service
				                        		// expects whole seconds, so 253 (25.3 s) sends 25
				                        		// and the fraction of a second is dropped.
				                        		it.putExtra("seek_value", seekBar.getProgress() / 10);
				                        		startService(it);
				                        	}
			                        	} catch (Exception e) { }
			                        }
			                    });
		               	    }
		               	    // just_started is sent when the service goes foreground, so the icon
		               	    // shows pause even when playback began without a button press.
		               	    if (intent.getBooleanExtra("just_started", false))
		               	    	 ((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_pause));
		               	    if (intent.getStringExtra("currentTime") != null)
		               	    	currentTime.setText(intent.getStringExtra("currentTime"));
			                sb.setProgress(intent.getIntExtra("cPosition", 0));//For Seekbar
			                if (intent.getBooleanExtra("setAudioDuration", false)) {
			                	if (intent.getStringExtra("audioDuration") != null)
			                        duration.setText(intent.getStringExtra("audioDuration"));
			                    // The maximum is the track length in 100 ms steps, the same unit
			                    // as the cPosition set on every message.
			                    sb.setMax(intent.getIntExtra("cDuration", 0)); // Set Track Duration for SeekBar
			                }
			                // Sent when the service tears down its player, whether after
			                // completion, an error or a stop.
			                if(intent.getBooleanExtra("finished", false)){
			                	sb.setProgress(0);
			                	currentTime.setText("00:00");
			                	duration.setText("00:00");
			                	((ImageView)findViewById(R.id.player_play)).setImageDrawable(getResources().getDrawable(R.drawable.player_play));
			                }
                	} catch (Exception e) { }
                }
            };
            registerReceiver(mPlayerReceiver, filter);
        } catch (Exception e) { }
    }
 
    @Override
	protected void onPause() {
    	try {
			if(adView != null)
				adView.pause();
		} catch (Exception e) { }
		super.onPause();
		try {
			// Pairs with the registration in onResume; the try also absorbs the error if that
			// registration had failed.
			unregisterReceiver(mPlayerReceiver);
			if(downloading != null)
				downloading.dismiss();
			if(uploading != null)
				uploading.dismiss();
		} catch (Exception e) { }
    }
    
    @Override
	public void onStart(){
		super.onStart();
		activityIsActive = true;
	    // Start and stop reports follow the same analytics preference that onCreate checks for the
	    // opt-out.
	    if(AppHelper.getBooleanPreference(this, "analytics", true))
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		activityIsActive = false;
	    if(AppHelper.getBooleanPreference(this, "analytics", true))
		  GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
    
	@Override
	public void onDestroy(){
		try {
			if(adView != null)
				adView.destroy();
		} catch (Exception e) { }
		super.onDestroy();
	}
}
