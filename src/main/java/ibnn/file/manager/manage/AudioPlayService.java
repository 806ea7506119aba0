/*
 * Plays one audio file in a foreground service, driven by start commands from the player screen
 * and reporting back through broadcasts limited to the app package. onStartCommand reads the
 * intent extras to choose between seeking, building a new player, toggling pause and restarting.
 * Preparation is asynchronous: onPrepared starts playback, sends the duration and begins a 100 ms
 * handler loop that broadcasts the position. The file path comes from the static
 * audioFileLocation, which the activity sets before each command, and playback state is mirrored
 * in AppState flags that the activity reads. Completion, errors and destruction all end in
 * stopMyService, which releases the player and broadcasts a finished message.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.file.manager.R;
import app.file.manager.AppState;

import java.lang.reflect.Method;

@SuppressLint("NewApi")
public class AudioPlayService extends Service 
	implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, 
	MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Null until the first play command and again after stopMyService; seek commands assume it
	 * exists, and otherwise the caught exception stops the service.
	 */
	private MediaPlayer mMediaPlayer;
    private Handler myHandler = new Handler();
	/**
	 * Decides whether a play command builds a new player or controls the existing one; cleared
	 * only in stopMyService.
	 */
	private boolean isPlaying;
	long timeInMillies = 0L;
    long timeSwap = 0L;
    long finalTime = 0L;
    private int mAudioDuration;
    /**
     * Set by onError; the timer loop checks it and stops the service on its next tick.
     */
    private boolean unsupportedConfig;
    
    public static String audioFileLocation;
    
    private static final int FREQ = 100;
    /**
     * Position unit in milliseconds for the broadcast seek values and the tick delay, so a
     * broadcast position of 1850 means 185 seconds.
     */
    private static final int FREQ_DURATION = 100;
    
    private NotificationManager m_notificationMgr;
    private String message;
    private String title;
    private Notification note;
    private PendingIntent pi;
    
    @Override
    public void onCreate()   {
        super.onCreate();
        m_notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		try {
			// Any non-seek command with extras marks the service running; an intent without extras
			// falls through to START_STICKY and does nothing.
			if(intent != null && intent.getExtras() != null && !intent.getExtras().getBoolean("seek", false)){
				if(audioFileLocation == null){
					audioFileLocation = "";
				}
				AppState.serviceRunning = true;
			}
			if(intent != null && intent.getExtras() != null) {
				if(intent.getExtras().getBoolean("seek", false)){
					// seek_value counts whole seconds: 25 becomes 25 * 100 * 10 = 25000 ms. With
					// rewind_forward the value is an offset added to the current position instead
					// of an absolute target.
					int playPosition = intent.getExtras().getInt("seek_value", 0) * FREQ_DURATION * 10;
					if(intent.getExtras().getBoolean("rewind_forward", false)){
						playPosition = mMediaPlayer.getCurrentPosition() + intent.getExtras().getInt("seek_value", 0) * FREQ_DURATION * 10;
					}
					mMediaPlayer.seekTo(playPosition);
					update(false);
					return START_STICKY;
				} else {
					// First play command: build a player for audioFileLocation; sound only starts
					// in onPrepared once prepareAsync finishes.
					if(!isPlaying){
						isPlaying = true;
						AppState.started = true;
						AppState.paused = false;
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setDataSource(audioFileLocation);
						mMediaPlayer.setOnPreparedListener(this);
	        			mMediaPlayer.setOnErrorListener(this);
	        			mMediaPlayer.setOnCompletionListener(this);
	        			mMediaPlayer.setOnSeekCompleteListener(this);
	        			mMediaPlayer.setOnVideoSizeChangedListener(this);
	        			mMediaPlayer.setOnInfoListener(this);
	        			mMediaPlayer.setOnBufferingUpdateListener(this);
						mMediaPlayer.prepareAsync();
						
						// Goes foreground right away, before preparation completes, and tells the
						// activity to show the pause icon.
						startMyService();
					} else {
						if(intent.getExtras().getBoolean("new_start", false)){
							newStart();
							AppState.started = true;
							AppState.paused = false;
							return START_STICKY;
						}
						// Otherwise each play command toggles: a paused player resumes and
						// restarts the tick loop, and a playing one pauses and stops ticking so no
						// positions are sent while paused.
						if (AppState.started) {
		                    if(AppState.paused){
		                    	mMediaPlayer.start();
			                    myHandler.postDelayed(updateTimerMethod, FREQ_DURATION);
			                    AppState.paused = false;
		                    } else {
		                    	mMediaPlayer.pause();
			                    myHandler.removeCallbacks(updateTimerMethod);
			                    AppState.paused = true;
		                    }
		                } else {
		                	newStart();
		                }
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad path or a seek before a player exists, tears everything
			// down.
			stopMyService();
		}
		return START_STICKY; 
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { }

	@Override
	public void onSeekComplete(MediaPlayer mp) { }

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) { return false; }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) { }

	@Override
	public void onCompletion(MediaPlayer mp) { stopMyService(); }

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		player.reset();
        unsupportedConfig = true;
        return false; // lets onCompletion stop the service, also when the timer never started
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Removes any pending tick before posting a new one, so only one update loop runs after a
		// player is prepared again.
		myHandler.removeCallbacks(updateTimerMethod);
		mAudioDuration = mp.getDuration();
		mp.start();
		// The first update carries the total duration, which sets the seek bar maximum.
		update(true);
		myHandler.postDelayed(updateTimerMethod, FREQ_DURATION);
	}
	
	@Override
	public void onDestroy() {
		AppState.serviceRunning = false;
		AppState.started = false;
		stopMyService();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) { return null; }
	
	private void startMyService(){
	    title = getString(R.string.app_name);
	    message = getString(R.string.playing);
		Intent notificationIntent = new Intent(this, AudioPlayerActivity.class);
		note = new Notification();
		note.tickerText = title;
		note.icon = R.drawable.ic_launcher;
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		// Before Honeycomb, setLatestEventInfo is looked up and called by reflection; if that
		// fails the bare notification is still used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    //use methods available in API level < 11
		    try {
		        Method deprecatedMethod = 
		        		note.getClass().getMethod("setLatestEventInfo", new Class[] {
			            Context.class, CharSequence.class,
			            CharSequence.class, PendingIntent.class});
		        deprecatedMethod.invoke(note, new Object[] {
		            this, title, message, pi});
		    } catch (Exception e) { }
		} else {
		    //use methods available in API level >= 11
		    Notification.Builder builder = new Notification.Builder(this);
		    builder.setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setContentIntent(pi);
		    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		    note = builder.getNotification();
		}
	    // Foreground status keeps playback alive while the activity is in the background, and
	    // tapping the notification reopens the player screen.
	    startForeground(12546, note);
	    Intent  broadcastIntent = new Intent("mdroidapps.PLAYER");
		broadcastIntent.putExtra("just_started", true);
		broadcastIntent.setPackage("ibnn.file.manager");
		sendBroadcast(broadcastIntent);
	}
	
	private void stopMyService(){
		timeSwap = 0L;
        try {
			myHandler.removeCallbacks(updateTimerMethod);
			// Teardown runs only while a player exists, so the later call from onDestroy after
			// onCompletion does not stop or broadcast a second time.
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				isPlaying = false;
				stopForeground(true);
				stopSelf();

				Intent  broadcastIntent = new Intent("mdroidapps.PLAYER");
				broadcastIntent.putExtra("finished", true);
				broadcastIntent.setPackage("ibnn.file.manager");
				sendBroadcast(broadcastIntent);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Reschedules itself every 100 ms before checking the error flag; stopSelf leads to onDestroy,
	 * whose stopMyService cancels the loop.
	 */
	private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            try {
            	update(false);
                myHandler.postDelayed(this, FREQ_DURATION);
                if(unsupportedConfig)
                	stopSelf();
			} catch (Exception e) {
				stopMyService();
			}
        }
    };
	
	/**
	 * Sends the position twice, as text from formatTime and as a count of 100 ms steps for the
	 * seek bar. With setDuration, a 185000 ms track also sends 03:05 and cDuration 1850.
	 */
	private void update(boolean setDuration){
		Intent  broadcastIntent = new Intent("mdroidapps.PLAYER");
		broadcastIntent.putExtra("currentTime", formatTime((mMediaPlayer.getCurrentPosition() / 1000)));
		if(setDuration){
			broadcastIntent.putExtra("setAudioDuration", true);
			broadcastIntent.putExtra("audioDuration", formatTime((mAudioDuration / 1000)));
			broadcastIntent.putExtra("cDuration", mAudioDuration / FREQ_DURATION);
		}
		broadcastIntent.putExtra("cPosition", mMediaPlayer.getCurrentPosition() / FREQ_DURATION);
		broadcastIntent.setPackage("ibnn.file.manager");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Releases the current player and prepares a new one for audioFileLocation, after which
	 * onPrepared runs the normal start. A null path or any exception stops the service instead.
	 */
	private void newStart(){
		try {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaPlayer = new MediaPlayer();
			if(audioFileLocation != null){
				mMediaPlayer.setDataSource(audioFileLocation);
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnSeekCompleteListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				mMediaPlayer.setOnInfoListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(this);
				mMediaPlayer.prepareAsync();
				AppState.started = true;
			} else {
				stopMyService();
				return;
			}
		} catch (Exception e) {
			stopMyService();
			return;
		}
    }
	
	/**
	 * The hour field is dropped under one hour: 125 s gives 02:05, and 3725 s gives 01:02:05.
	 */
	private String formatTime(int timeInSeconds){
		int hours = timeInSeconds / 60 / 60;
		int minutes = (timeInSeconds / 60) % 60;
		int seconds = timeInSeconds % 60;
		String format =  String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		if(hours > 0)
			format =  String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		return format;
	}
	
}
