/*
 * Plays the video whose path is held in the shared AppState.currentVideoPath in a VideoView with
 * standard media controls, hiding a loading bar once the player is prepared. The playback position
 * is written to the instance-state bundle and read back into the position field, which the
 * prepared listener uses to choose between starting playback and holding paused. Analytics
 * reporting on start and stop follows the "analytics" preference, and onCreate also opts the app
 * out of Google Analytics when that preference is off. Exceptions during setup and state handling
 * are caught and ignored.
 */
package ibnn.file.manager.manage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.file.manager.AppFileManager;
import app.file.manager.AppHelper;
import app.file.manager.AppState;
import app.file.manager.R;

@SuppressLint({"UseSparseArrays"})
public class VideoPlayerActivity extends Activity {
    private ProgressBar barLoading;
    private VideoView myVideoView;
    private MediaController mediaControls;
    // Milliseconds to seek to once the video is prepared; zero means a fresh start and triggers
    // autoplay.
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_video_layout);

        try {
            AppFileManager application = (AppFileManager) getApplication();
            application.getTracker(AppFileManager.TrackerId.APP_TRACKER);
            // Opts out only when the user has turned analytics off and the app is not already
            // opted out; the preference defaults to true.
            if (!AppHelper.getBooleanPreference(this, "analytics", true) && !GoogleAnalytics.getInstance(this).getAppOptOut()) {
                GoogleAnalytics.getInstance(this).setAppOptOut(true);
            }
        } catch (Exception e) {
        }

        try {
            // With no path set, the view is never configured and nothing plays.
            if (AppState.currentVideoPath != null) {
                if (mediaControls == null) {
                    mediaControls = new MediaController(this);
                }
                myVideoView = (VideoView) findViewById(R.id.videoView);
                barLoading = (ProgressBar) findViewById(R.id.barloading);
                try {
                    myVideoView.setMediaController(mediaControls);
                    myVideoView.setVideoURI(Uri.parse(AppState.currentVideoPath));
                } catch (Exception e) {
                }

                myVideoView.requestFocus();
                myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        barLoading.setVisibility(View.GONE);
                        // A restored position, for example 12000 ms after a rotation, seeks there
                        // and leaves the video paused; only position 0 starts playback.
                        myVideoView.seekTo(position);
                        if (position == 0) {
                            myVideoView.start();
                        } else {
                            myVideoView.pause();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public void goBack(View v) {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        try {
            // The position is read before pausing, so the stored value is where playback stood
            // when state was saved.
            savedInstanceState.putInt("Position", myVideoView.getCurrentPosition());
            myVideoView.pause();
        } catch (Exception e) {
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        try {
            // A bundle without the "Position" key yields 0, which leads to autoplay on prepare.
            position = savedInstanceState.getInt("Position");
            myVideoView.seekTo(position);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same preference gate as in onCreate, so activity tracking stops when the user turns
        // analytics off.
        if (AppHelper.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppHelper.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
}
