/*
 * Checks SkyMirrorPlayer and its music and video sides directly, without the activity. The tests
 * load URLs, play, and release in different orders. They count the AudioTracks and MediaPlayers
 * that get made and read the state each side reports. The video URL is registered with
 * ShadowMediaPlayer before each test so that it can be prepared.
 */
package com.elraro.mirror.player;

import static com.elraro.mirror.player.MirrorStart.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elraro.mirror.model.SkyMirrorPlayer;
import com.elraro.mirror.model.SkyMusicPlayer;
import com.elraro.mirror.model.SkyVideoPlayer;
import com.elraro.mirror.utils.SkyMirrorConstant.SkyMirrorPlayerState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class SkyMirrorPlayerTest extends MirrorTestBase {

	/**
	 * A holder from a bare SurfaceView; no surface callbacks are fired on it in these tests.
	 */
	private final SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
	private final SkyMirrorPlayer player = new SkyMirrorPlayer(holder, null, null);

	@Before
	public void knowVideo() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Null while fewer MediaPlayers than index plus one have been made.
	 */
	private State video(int index) {
		return players.size() > index ? shadowOf(players.get(index)).getState() : null;
	}

	@Test
	public void destoryFreesBothPlayersAndInitLoadsAgain() throws Exception {
		String music = serve("/a.pcm", pcm(30, 1));
		player.init(music, VIDEO);
		player.play();
		assertTrue(runUntil(() -> video(0) == State.STARTED && track(0).length > 0, 5000));
		player.destory();
		// After destory the video player is expected to reach END and both sides to report being
		// stopped.
		assertEquals(State.END, video(0));
		assertTrue(player.isMusicPlayerStopped() && player.isVidePlayerStopped());
		player.init(music, VIDEO);
		player.play();
		// A second play must not make another track or player, as the counts of two below check.
		player.play();
		assertTrue(runUntil(() -> video(1) == State.STARTED && track(1).length > 0, 5000));
		player.destoryAll();
		player.startMusicOnly(music);
		// After destoryAll these calls are expected to start nothing, so both counts stay at two.
		player.startVideoOnly(VIDEO);
		runUntil(() -> false, 300);
		assertEquals(2, tracks.size());
		assertEquals(2, players.size());
		assertTrue(player.isMusicPlayerStopped() && player.isVidePlayerStopped());
	}

	@Test
	public void sideWithEmptyUrlIsSkipped() throws Exception {
		// An empty music URL is expected to leave the music side unused, with no AudioTrack made.
		player.init("", VIDEO);
		player.play();
		assertTrue(runUntil(() -> video(0) == State.STARTED, 3000));
		runUntil(() -> false, 300);
		assertTrue(tracks.isEmpty());
		player.init(serve("/a.pcm", pcm(30, 1)), null);
		player.play();
		assertTrue(runUntil(() -> track(0).length > 0, 3000));
		// A null video URL makes no second MediaPlayer.
		assertEquals(1, players.size());
	}

	@Test
	public void playBeforeLoadingAndSecondReleaseDoNothing() {
		SkyMusicPlayer music = new SkyMusicPlayer();
		music.play();
		music.release();
		// Play and release before init leave no state at all.
		assertNull(music.getPlayerState());
		music.init(serve("/a.pcm", pcm(30, 1)), null, null);
		music.release();
		music.release();
		music.play();
		runUntil(() -> false, 300);
		assertTrue(tracks.isEmpty());
		assertEquals(SkyMirrorPlayerState.STOPED, music.getPlayerState());

		SkyVideoPlayer video = new SkyVideoPlayer();
		video.play();
		video.release();
		assertNull(video.getPlayerState());
		// With -1 as the second MediaInfo argument the player stays PREPARING, as asserted below,
		// so release is tried before the video is ready.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, -1));
		video.init(VIDEO, holder, null);
		video.play();
		runUntil(() -> false, 100);
		assertEquals(State.PREPARING, video(0));
		video.release();
		video.release();
		// Releasing twice is expected to leave the player at END without failing.
		assertEquals(State.END, video(0));
		assertEquals(SkyMirrorPlayerState.STOPED, video.getPlayerState());
	}
}
