/*
 * Plays tracks from the music list through AudioPlayerActivity and AudioPlayService, with run
 * standing in for the system's service handling. run turns queued start and stop service intents
 * into a single ServiceController, advances the main looper, and destroys the service once it has
 * stopped itself. The service field holds that controller and is null whenever no service is
 * alive, which the tests assert. ShadowMediaPlayer media info gives each file a duration, so the
 * time labels can be checked after a known amount of looper time.
 */
package ibnn.file.manager.manage;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.file.manager.AppState;
import app.file.manager.R;
import ibnn.file.manager.managefiles.MusicListDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	/**
	 * Created by run from the first start intent and set back to null when run destroys the
	 * service.
	 */
	private ServiceController<AudioPlayService> service;

	@Test
	public void playerControlsTheServiceThroughItsBroadcasts() throws Exception {
		AppState.serviceRunning = false; // statics outlive other tests
		File a = wav("Music/a.wav"), b = wav("Music/b.wav");
		// MediaInfo(5000, 0) gives a 5 s track that prepares with no delay, which is why 00:05
		// appears; b gets 7 s, shown as 00:07.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
		final MusicListDetailActivity music = open(main(), R.id.main_music);
		final ListView list = (ListView) music.findViewById(R.id.folder_file_lock_list);
		// The list adapter is set only after loading, so the test waits for it before clicking.
		waitFor(() -> list.getAdapter() != null);
		clickItem(list, 0);
		AudioPlayerActivity player = next(music);
		TextView title = (TextView) player.findViewById(R.id.titletext), time = (TextView) player.findViewById(R.id.current_time), length = (TextView) player.findViewById(R.id.duration);
		// 1500 ms of looper time shows as 00:01, so the label drops the fraction of a second.
		run(1500);
		assertEquals("a.wav 00:01 / 00:05", title.getText() + " " + time.getText() + " / " + length.getText());
		assertEquals(View.GONE, player.findViewById(R.id.placeforads).getVisibility());
		// The service runs in the foreground with notification id 12546, and the notification
		// opens AudioPlayerActivity.
		assertEquals(12546, shadowOf(service.get()).getLastForegroundNotificationId());
		Notification playing = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(player.getString(R.string.playing), shadowOf(playing).getContentText());
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

		player.findViewById(R.id.player_play).performClick(); // pause
		// Paused at 1.5 s, the position stays at 00:01 through another 1500 ms; after playing on
		// for 1000 ms it reaches 2.5 s, shown as 00:02.
		run(1500);
		assertEquals("00:01", time.getText().toString());
		player.findViewById(R.id.player_play).performClick(); // play on
		run(1000);
		assertEquals("00:02", time.getText().toString());
		SeekBar seek = (SeekBar) player.findViewById(R.id.audio_status);
		seek.setProgress(40);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called by hand;
		// 200 ms later the label reads 00:04.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		run(200);
		assertEquals("00:04", time.getText().toString());

		player.findViewById(R.id.player_forward).performClick();
		run(500);
		assertEquals("b.wav 00:00 / 00:07", title.getText() + " " + time.getText() + " / " + length.getText());
		player.findViewById(R.id.player_forward).performClick(); // wraps to the first track
		run(500);
		assertEquals("a.wav / 00:05", title.getText() + " / " + length.getText());
		player.findViewById(R.id.player_rewind).performClick(); // and back to the last
		run(500);
		assertEquals("b.wav / 00:07", title.getText() + " / " + length.getText());

		// The service instance is kept before stopping, because run sets the field to null when it
		// destroys the service.
		AudioPlayService stopped = service.get();
		player.findViewById(R.id.player_stop).performClick();
		run(500);
		// Stop resets both labels to 00:00, ends the foreground state and clears
		// AppState.serviceRunning.
		assertEquals("00:00 / 00:00", time.getText() + " / " + length.getText());
		assertTrue(shadowOf(stopped).isForegroundStopped());
		assertFalse(AppState.serviceRunning);

		player.findViewById(R.id.player_play).performClick(); // plays again, to the end of the track
		// 8000 ms is longer than either track (5 s and 7 s), so playback reaches the end and the
		// service is gone.
		run(8000);
		assertNull(service);
		assertEquals("00:00 / 00:00", time.getText() + " / " + length.getText());
	}

	@Test
	public void aTrackThatFailsToPrepareEndsTheService() throws Exception {
		AppState.serviceRunning = false;
		File a = wav("Music/a.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getPath()), new ShadowMediaPlayer.MediaInfo(5000, -1)); // prepares only when told
		final MusicListDetailActivity music = open(main(), R.id.main_music);
		final ListView list = (ListView) music.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> list.getAdapter() != null);
		clickItem(list, 0);
		next(music);
		run(500);
		AudioPlayService failed = service.get();
		// The player is read from the service's private mMediaPlayer field, so its error listener
		// can be fired while the track is still unprepared.
		MediaPlayer player = ReflectionHelpers.getField(failed, "mMediaPlayer");
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		run(500);
		assertNull(service);
		assertTrue(shadowOf(failed).isForegroundStopped());
	}

	/** Does with the service intents what Android does (one service instance, stopSelf ends it), then lets the time pass. */
	private void run(long millis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each check takes one pending stop request off the queue and destroys the live service;
		// once no service is alive the loop ends.
		while (app.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		// All queued starts go to one instance, created on the first start, with flags 0 and start
		// id 1.
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			if (service == null)
				service = Robolectric.buildService(AudioPlayService.class, intent).create();
			service.withIntent(intent).startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// A stopSelf that happens during the looper time destroys the service here, as the system
		// would.
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		// Idling again lets tasks posted while the service was destroyed run before the caller
		// checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
