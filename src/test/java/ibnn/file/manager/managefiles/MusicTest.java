/*
 * Checks the music list with audio in two folders: it lists only the audio in name order and keeps
 * their paths under audio_list. It then starts the player for a tapped track, and after
 * checkRowOperations on a.wav only b.mp3 remains in audio_list.
 */
package ibnn.file.manager.managefiles;

import static ibnn.file.manager.managefiles.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.file.manager.AppHelper;
import app.file.manager.R;
import ibnn.file.manager.manage.AudioPlayService;
import ibnn.file.manager.manage.AudioPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	@Test
	public void musicListPlaysAndManagesTracks() throws Exception {
		File a = wav("Download/a.wav"), b = wav("Music/b.mp3");
		// cover.png is not audio and must not be listed.
		file("Music/cover.png").createNewFile();
		final MusicListDetailActivity music = open(main(), R.id.main_music);
		final ListView list = (ListView) music.findViewById(R.id.folder_file_lock_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(Arrays.asList("a.wav", "b.mp3"), Arrays.asList(rowText(list, 0, R.id.name), rowText(list, 1, R.id.name)));
		assertTrue(AppHelper.loadStringList(music, "audio_list").containsAll(Arrays.asList(a.getPath(), b.getPath())));
		clickItem(list, 1);
		// Tapping row 1 hands the b.mp3 path to the play service and starts AudioPlayerActivity.
		assertEquals(b.getPath(), AudioPlayService.audioFileLocation);
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(music).getNextStartedActivity().getComponent().getClassName());
		checkRowOperations(music, list, a, "z.wav");
		assertEquals(Arrays.asList(b.getPath()), AppHelper.loadStringList(music, "audio_list"));
	}
}
