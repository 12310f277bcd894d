package com.elraro.mirror.player;

import static com.elraro.mirror.player.MirrorStart.find;
import static com.elraro.mirror.player.MirrorStart.launch;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the tests share: PCM streams from an HTTP server on 127.0.0.1, the bytes that reach each
 * AudioTrack, the MediaPlayers made, and what the app shows and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MirrorTestBase {

	static final String VIDEO = "http://127.0.0.1/movie.mp4";
	static final String INFO_FILE = "/mnt/obb/musicinfo.txt";
	static final String COVER_FILE = "/mnt/obb/airplay_mp3cover.jpg";

	HttpServer server;
	final Map<AudioTrack, ByteArrayOutputStream> tracks = new LinkedHashMap<>();
	final List<MediaPlayer> players = new ArrayList<>();
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (tracks) {
				tracks.computeIfAbsent(track, t -> new ByteArrayOutputStream()).write(data, 0, data.length);
			}
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		if (activity != null && !activity.isFinishing()) {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		server.stop(0);
		new File(INFO_FILE).delete();
		new File(COVER_FILE).delete();
	}

	/** Serves pcm under path in chunks of 4 KB, one every 100 ms; returns its URL. */
	String serve(String path, byte[] pcm) {
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < pcm.length; i += 4096) {
					out.write(pcm, i, Math.min(4096, pcm.length - i));
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// the player hung up
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** chunks times 4 KB of PCM that tells one seed from another. */
	static byte[] pcm(int chunks, int seed) {
		byte[] b = new byte[chunks * 4096];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}

	/** The bytes that reached the AudioTrack made index-th, or none. */
	byte[] track(int index) {
		synchronized (tracks) {
			return tracks.values().stream().skip(index).findFirst()
					.map(ByteArrayOutputStream::toByteArray).orElse(new byte[0]);
		}
	}

	MainActivity start(String key, String url, int videoMs) {
		return start(new Intent(Intent.ACTION_VIEW).putExtra(key, url), videoMs);
	}

	MainActivity start(Intent intent, int videoMs) {
		controller = launch(intent, videoMs);
		activity = controller.get();
		return activity;
	}

	/** The broadcasts sent so far, in order, as the last part of their action (exit with its flag). */
	static List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			String action = intent.getAction();
			String name = action.substring(action.lastIndexOf('.') + 1);
			names.add(intent.hasExtra("isPlayerRelease") ? name + " " + intent.getBooleanExtra("isPlayerRelease", false) : name);
		}
		return names;
	}

	/** Sends a broadcast as the mirroring service does: action, then extra names and values. */
	static void send(String action, String... extras) {
		Intent intent = new Intent("airplay.mediaplayer.coocaa.action." + action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	View decor() {
		return activity.getWindow().getDecorView();
	}

	/** The texts of the text views shown now, in the order of the view tree. */
	List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(decor(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	boolean shown(Class<? extends View> type) {
		View view = find(decor(), type);
		return view != null && view.isShown();
	}
}
