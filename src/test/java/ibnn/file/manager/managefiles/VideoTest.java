/*
 * Checks the video list end to end under Robolectric. Two videos in separate folders show as rows,
 * and tapping one starts the player on that file. A recreated player keeps its position but comes
 * back paused. The shared row checks then run on the other video.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import app.file.manager.R;
import ibnn.file.manager.manage.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Test
	public void videoListPlaysAndManagesVideos() throws Exception {
		File a = mp4("Movies/a.mp4"), b = mp4("DCIM/b.3gp");
		file("Movies/a.srt").createNewFile();
		final VideoListDetailActivity videos = open(main(), R.id.main_video);
		final ListView list = (ListView) videos.findViewById(R.id.folder_file_lock_list);
		// The adapter may not be set yet when the activity opens, so rows are read only after it
		// appears.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("a.mp4", "b.3gp"), Arrays.asList(rowText(list, 0, R.id.name), rowText(list, 1, R.id.name)));
		clickItem(list, 1);
		// The click only records an intent on the list activity. The player is built from that
		// intent, so it sees whatever the list put into it.
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(videos).getNextStartedActivity()).setup();
		ShadowVideoView video = shadowOf((VideoView) player.get().findViewById(R.id.videoView));
		assertEquals(b.getPath(), video.getVideoURIString());
		// Robolectric's VideoView never prepares media on its own, so the test fires the prepared
		// callback by hand with a bare MediaPlayer.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		((VideoView) player.get().findViewById(R.id.videoView)).seekTo(3000);
		VideoView turned = (VideoView) player.recreate().get().findViewById(R.id.videoView); // goes on from there
		video = shadowOf(turned);
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(3000, turned.getCurrentPosition());
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		checkRowOperations(videos, list, a, "z.mp4");
	}
}
