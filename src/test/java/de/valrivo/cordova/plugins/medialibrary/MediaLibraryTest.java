package de.valrivo.cordova.plugins.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import de.valrivo.cordova.plugins.CordovaHost;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
	private static final String[] FILES = { "a.mp3", "sub/B.MP3", "notes.txt", "sub", "" };
	private final File songs = new File("/mnt/MediaLibraryTest");
	private CordovaHost host;

	@Before
	public void setUp() throws Exception {
		new File(songs, "sub").mkdirs();
		for (int i = 0; i < 3; i++) {
			new File(songs, FILES[i]).createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songs + "/" + FILES[i]), new ShadowMediaPlayer.MediaInfo());
		}
		host = new CordovaHost().start("Google", "[]");
	}

	@After
	public void tearDown() {
		for (String file : FILES)
			new File(songs, file).delete();
	}

	private String call(String action, String song) throws Exception {
		return host.exec("MediaLibrary", action, "[\"" + song + "\"]").getMessage();
	}

	private MediaPlayer player() {
		return ((MediaLibraryPlugin) host.pluginManager.getPlugin("MediaLibrary")).mediaPlayer;
	}

	@Test
	public void getSongListGivesEachMp3OnceEveryTime() throws Exception {
		String songList = call("GetSongList", "");
		assertTrue(songList.contains("\"a.mp3\"") && songList.contains("\"B.MP3\"") && !songList.contains("notes"));
		assertEquals(songList, call("GetSongList", ""));
		assertEquals("\"Invalid action\"", call("Shuffle", ""));
	}

	@Test
	public void playSongPlaysAListedSongAndStopsThePreviousOne() throws Exception {
		assertEquals("\"No listed song named a.mp3\"", call("PlaySong", "a.mp3"));
		call("GetSongList", "");
		assertEquals("\"OK\"", call("PlaySong", "a.mp3"));
		MediaPlayer first = player();
		assertEquals("\"OK\"", call("PlaySong", "B.MP3"));
		assertFalse(first.isPlaying());
		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(songs + "/sub/B.MP3"), shadowOf(player()).getDataSource());
		ShadowMediaPlayer.addException(DataSource.toDataSource(songs + "/a.mp3"), new IOException());
		assertEquals("\"Can't play a.mp3\"", call("PlaySong", "a.mp3"));
	}

	@Test
	public void stopSongStopsThePlayingSong() throws Exception {
		call("GetSongList", "");
		call("PlaySong", "a.mp3");
		assertEquals("\"OK\"", call("StopSong", ""));
		assertFalse(player().isPlaying());
	}
}
