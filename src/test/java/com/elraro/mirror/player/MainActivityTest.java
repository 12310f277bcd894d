/*
 * Drives MainActivity under Robolectric through MirrorTestBase, starting it with video and music
 * URLs and then checking what it shows, broadcasts and plays. The video side is judged by the
 * state of each ShadowMediaPlayer, and the music side by the PCM bytes that reach each AudioTrack
 * from the local HTTP server. Time passes only inside runUntil, which runs the main looper in real
 * time. Later steps in a test are sent as broadcasts or new intents. Exit timing is read from
 * SystemClock, which that looper advances.
 */
package com.elraro.mirror.player;

import static com.elraro.mirror.player.MirrorStart.find;
import static com.elraro.mirror.player.MirrorStart.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.elraro.mirror.view.MusicContentView;
import com.obbetia.ui.api.SkyLoadingView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends MirrorTestBase {

	/**
	 * True only once the index-th MediaPlayer made exists and is STARTED; players fills in order
	 * of creation through the base class's create listener.
	 */
	private boolean videoPlaying(int index) {
		return players.size() > index && shadowOf(players.get(index)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/**
	 * The four texts the music page is expected to show in view-tree order: name with its prefix,
	 * singer line, album line and the lyrics line.
	 */
	private static List<String> placeholders(String name, String singer, String album) {
		return Arrays.asList("我" + name, "Singer:  " + singer, "Album:  " + album, "No lyrics");
	}

	@Test
	public void videoShowsLoadingScreenThenPlays() {
		// A 60000 ms duration keeps the video from ending while the test runs.
		start("video_url", VIDEO, 60000);
		assertTrue(shown(SkyLoadingView.class));
		assertEquals(Arrays.asList("Screen Mirror", "Loading, please wait…"), texts());
		assertTrue(runUntil(() -> videoPlaying(0), 3000));
		// The condition is never true, so this only lets about 100 ms of posted work run before
		// the next checks.
		runUntil(() -> false, 100);
		assertFalse(shown(SkyLoadingView.class));
		assertTrue(texts().isEmpty());
		assertTrue(shown(SurfaceView.class));
		assertEquals(Arrays.asList("quit", "startplaying"), broadcasts());
	}

	@Test
	public void musicStreamsIntoAudioTrackAndShowsMusicPage() {
		// 20 chunks of 4096 bytes, 81920 in all, served one chunk per 100 ms, so about 2 s of
		// stream.
		byte[] pcm = pcm(20, 1);
		start("music_url", serve("/a.pcm", pcm), 0);
		assertFalse(shown(MusicContentView.class));
		assertTrue(texts().isEmpty());
		// 8192 bytes are the first two chunks served.
		assertTrue(runUntil(() -> shown(MusicContentView.class) && track(0).length >= 8192, 5000));
		byte[] played = track(0);
		// The stream is still arriving, so only the prefix played so far is compared.
		assertArrayEquals(Arrays.copyOf(pcm, played.length), played);
		assertEquals(placeholders("Unknown song", "Unknown", "Unknown"), texts());
		assertEquals(Arrays.asList("quit", "startplaying"), broadcasts());
	}

	@Test
	public void videoAndMusicPlayTogetherWithoutMusicPage() {
		// One intent carries both URLs.
		start(new Intent(Intent.ACTION_VIEW).putExtra("video_url", VIDEO)
				.putExtra("music_url", serve("/a.pcm", pcm(30, 1))), 60000);
		assertTrue(runUntil(() -> videoPlaying(0) && track(0).length >= 8192, 5000));
		assertFalse(shown(MusicContentView.class));
		assertEquals(Arrays.asList("quit", "startplaying"), broadcasts());
	}

	@Test
	public void heartbeatGoesOutEveryThreeSeconds() {
		start("video_url", VIDEO, 60000);
		assertTrue(runUntil(() -> broadcasts().contains("startplaying"), 3000));
		// Wall-clock time, since runUntil sleeps in real time between looper steps.
		long started = System.currentTimeMillis();
		assertTrue(runUntil(() -> broadcasts().contains("playing"), 5000));
		long waited = System.currentTimeMillis() - started;
		// Needing more than 2500 ms leaves room for timing jitter below the three-second period.
		assertTrue("after " + waited + " ms", waited > 2500);
		assertEquals(Arrays.asList("quit", "startplaying", "playing"), broadcasts());
	}

	@Test
	public void songInfoComesFromCacheFileThenBroadcasts() throws Exception {
		new File(INFO_FILE).getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(INFO_FILE)) {
			// The expected texts show how the lines are taken: first line singer, second line name
			// with its spaces dropped, third line album.
			writer.write("Singer A\n Song B \nAlbum C\n");
		}
		start("music_url", serve("/a.pcm", pcm(40, 1)), 0);
		assertTrue(runUntil(() -> texts().contains("我Song B"), 5000));
		assertEquals(placeholders("Song B", "Singer A", "Album C"), texts());
		// The extras go as name-value pairs, and the new values are expected to replace those from
		// the file.
		send("musicinfo", "name", "Song D", "album", "Album E", "singer", "Singer F");
		runUntil(() -> false, 100);
		assertEquals(placeholders("Song D", "Singer F", "Album E"), texts());
		// A padded "NULL", an empty string and a lowercase "null" are each expected to fall back
		// to the unknown placeholders.
		send("musicinfo", "name", " NULL ", "album", "", "singer", "null");
		runUntil(() -> false, 100);
		assertEquals(placeholders("Unknown song", "Unknown", "Unknown"), texts());
	}

	/**
	 * A 64 by 64 PNG whose columns 0 to 31 are left and columns 32 to 63 are right, so a blur
	 * across the middle must mix the two colours.
	 */
	private static void writeCover(String path, int left, int right) throws Exception {
		Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		cover.eraseColor(right);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 32; x++) {
				cover.setPixel(x, y, left);
			}
		}
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void coverShowsWithBlurredBackground() throws Exception {
		writeCover(COVER_FILE, 0xffff0000, 0xff0000ff);
		start("music_url", serve("/a.pcm", pcm(50, 1)), 0);
		MusicContentView page = find(decor(), MusicContentView.class);
		// Waits for the cover set as the background of child 3 and for child 0 to hold a bitmap
		// narrower than 16 pixels, well under the 64-pixel cover.
		assertTrue(runUntil(() -> page.getChildCount() > 3 && page.getChildAt(3).getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) page.getChildAt(0)).getDrawable()).getBitmap().getWidth() < 16, 5000));
		ImageView background = (ImageView) page.getChildAt(0);
		ImageView cover = (ImageView) page.getChildAt(3);
		assertEquals(0xffff0000, ((BitmapDrawable) cover.getBackground()).getBitmap().getPixel(0, 0));
		Bitmap blurred = ((BitmapDrawable) background.getDrawable()).getBitmap();
		int middle = blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2);
		// The low byte is blue and bits 16 to 23 are red; both above 0x20 in the middle show that
		// the red and blue halves were mixed.
		assertTrue(Integer.toHexString(middle), (middle & 0xff) > 0x20 && ((middle >> 16) & 0xff) > 0x20);

		File other = File.createTempFile("cover", ".png");
		// A cover of one colour blurs to that same colour, so any pixel of the background can be
		// checked exactly.
		writeCover(other.getPath(), 0xff00ff00, 0xff00ff00);
		send("musicalbum", "album", other.getPath());
		assertTrue(runUntil(() -> ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0) == 0xff00ff00, 3000));
		assertEquals(0xff00ff00, ((BitmapDrawable) cover.getBackground()).getBitmap().getPixel(0, 0));

		// A path with no file is expected to bring back the default background colour and clear
		// the cover.
		send("musicalbum", "album", other.getPath() + ".missing");
		runUntil(() -> false, 100);
		assertEquals(0xff123a6b, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
		assertNull(cover.getBackground());
		other.delete();
	}

	@Test
	public void stopBroadcastStopsOneSideAndExitsWhenOtherIsNotPlaying() {
		start(new Intent(Intent.ACTION_VIEW).putExtra("video_url", VIDEO)
				.putExtra("music_url", serve("/a.pcm", pcm(50, 1))), 60000);
		assertTrue(runUntil(() -> videoPlaying(0) && track(0).length > 0, 5000));
		send("stop", "type", "movie");
		runUntil(() -> false, 300);
		// Stopping the movie side is expected to release its MediaPlayer, which reaches END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		int before = track(0).length;
		// Music must keep growing after the movie stops, so the activity stays up.
		assertTrue(runUntil(() -> track(0).length > before, 2000));
		assertFalse(activity.isFinishing());
		send("stop", "type", "music");
		assertTrue(runUntil(activity::isFinishing, 3000));
		// Each stop broadcast is expected to be answered by one "stop" broadcast, with the exit
		// following the second.
		assertEquals(Arrays.asList("quit", "startplaying", "stop", "stop", "exit true"), broadcasts());
	}

	@Test
	public void newMusicUrlPlaysInPlaceToItsEndAndSameUrlChangesNothing() {
		byte[] first = pcm(30, 1);
		// A different seed gives different bytes, so each track can be matched to its stream.
		byte[] second = pcm(40, 2);
		start("music_url", serve("/a.pcm", first), 0);
		// 4096 bytes are the first chunk of the first stream.
		assertTrue(runUntil(() -> track(0).length >= 4096, 5000));
		Intent next = new Intent(Intent.ACTION_VIEW).putExtra("music_url", serve("/b.pcm", second));
		controller.newIntent(next);
		assertTrue(runUntil(() -> track(1).length > 0, 3000));
		// The same intent again must not start a third track, as the count of two checks.
		controller.newIntent(next);
		// The second stream is 40 chunks of 4096 bytes, about 4 s to serve, after which its end is
		// expected to finish the activity.
		assertTrue(runUntil(activity::isFinishing, 8000));
		assertEquals(2, tracks.size());
		assertArrayEquals(second, track(1));
		byte[] old = track(0);
		// The first track holds only a prefix of its stream, because playback switched before the
		// stream ended.
		assertArrayEquals(Arrays.copyOf(first, old.length), old);
	}

	@Test
	public void newVideoUrlSwapsSourceInPlace() {
		// The added query makes a different data source, which gets its own media info so the
		// shadow can prepare it.
		String other = VIDEO + "?2";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		start("video_url", VIDEO, 60000);
		assertTrue(runUntil(() -> videoPlaying(0), 3000));
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("video_url", other));
		assertTrue(runUntil(() -> videoPlaying(1), 3000));
		// The first MediaPlayer is expected to be released rather than reused, while the second
		// one plays.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(activity.isFinishing());
	}

	/** Exits by the way given and tells how long (on the looper's clock) it took to finish. */
	private long exitTime(Runnable exit) {
		// Each call launches a fresh activity, so the list is emptied for videoPlaying(0) to mean
		// that activity's player.
		players.clear();
		start("video_url", VIDEO, 60000);
		assertTrue(runUntil(() -> videoPlaying(0), 3000));
		long begin = SystemClock.uptimeMillis();
		exit.run();
		assertTrue(runUntil(activity::isFinishing, 3000));
		List<String> sent = broadcasts();
		// Only the last two are checked, because broadcasts from earlier launches in the same test
		// stay in the list.
		assertEquals(Arrays.asList("exit false", "exit true"), sent.subList(sent.size() - 2, sent.size()));
		return SystemClock.uptimeMillis() - begin;
	}

	@Test
	public void backExitsAtOnceAndLeavingExitsAfterDelay() {
		assertTrue(exitTime(() -> activity.onKeyDown(KeyEvent.KEYCODE_BACK, null)) < 100);
		// Pausing and stopping the activity is expected to delay the exit by at least 1200 ms.
		assertTrue(exitTime(() -> controller.pause().stop()) >= 1200);
		long surfaceLost = exitTime(() -> {
			SurfaceView surface = find(decor(), SurfaceView.class);
			shadowOf(surface).getFakeSurfaceHolder().getCallbacks()
					.forEach(callback -> callback.surfaceDestroyed(surface.getHolder()));
		});
		// A lost surface is expected to exit sooner than leaving the activity, between 800 and
		// 1200 ms.
		assertTrue(surfaceLost >= 800 && surfaceLost < 1200);
	}

	@Test
	public void unreachableMusicOrBrokenVideoShowsErrorAndExits() throws Exception {
		int closedPort;
		// The socket closes at once, so its port has no listener and the music connection fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		start("music_url", "http://127.0.0.1:" + closedPort + "/a.pcm", 0);
		assertTrue(runUntil(activity::isFinishing, 5000));
		assertEquals("Unable to play this music stream", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("quit", "exit false", "exit true"), broadcasts());

		// No media info is registered for this URL and a videoMs of 0 adds none, so MediaPlayer
		// cannot play it.
		start("video_url", VIDEO + "?broken", 0);
		assertTrue(runUntil(activity::isFinishing, 5000));
		assertEquals("Unable to play this video", ShadowToast.getTextOfLatestToast());
		// One toast from each launch.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void endOfStreamOrVideoExits() {
		// Three chunks, 12288 bytes, are served in about 300 ms before the stream ends.
		start("music_url", serve("/a.pcm", pcm(3, 1)), 0);
		assertTrue(runUntil(activity::isFinishing, 5000));
		assertEquals(Arrays.asList("quit", "startplaying", "exit false", "exit true"), broadcasts());
		// A 1000 ms video ends well within the wait.
		start("video_url", VIDEO, 1000);
		assertTrue(runUntil(activity::isFinishing, 5000));
		// The music run's four broadcasts plus four more from the video run.
		assertEquals(8, broadcasts().size());
	}

	@Test
	public void wakeLockQuitGoesOutOnCreateAndEachNewIntent() {
		start("video_url", VIDEO, 60000);
		assertEquals(Arrays.asList("quit"), broadcasts());
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("video_url", VIDEO));
		// A second quit is expected even though the URL is the same.
		assertEquals(Arrays.asList("quit", "quit"), broadcasts());
	}

	@Test
	public void sourceChangesOnlyForAnotherNonEmptyOrClearedUrl() {
		start("video_url", VIDEO, 60000);
		// Each pair holds the two arguments in order; an empty or null new URL counts as no change
		// unless the old one was set.
		String[][] unchanged = {{null, null}, {"", null}, {null, ""}, {"a", "a"}};
		String[][] changed = {{"a", "b"}, {"a", null}, {"", "b"}};
		for (String[] urls : unchanged) {
			assertFalse(Arrays.toString(urls), needChange(urls));
		}
		for (String[] urls : changed) {
			assertTrue(Arrays.toString(urls), needChange(urls));
		}
	}

	/**
	 * The method is private, so it is called through reflection with both parameter types given.
	 */
	private boolean needChange(String[] urls) {
		return ReflectionHelpers.callInstanceMethod(activity, "isSourceNeedChange",
				ClassParameter.from(String.class, urls[0]), ClassParameter.from(String.class, urls[1]));
	}
}
