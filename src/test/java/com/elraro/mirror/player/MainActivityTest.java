package com.elraro.mirror.player;

import static com.elraro.mirror.player.MirrorStart.find;
import static com.elraro.mirror.player.MirrorStart.launch;
import static com.elraro.mirror.player.MirrorStart.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.elraro.mirror.view.MusicContentView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private HttpServer server;
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) {
				written.write(data, 0, data.length);
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Serves pcm under path in chunks of 4 KB, one every 100 ms; returns its URL. */
	private String serve(String path, byte[] pcm) {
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

	private static byte[] pcm(int size, int seed) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i * 7 + seed);
		}
		return b;
	}

	private int bytesWritten() {
		synchronized (written) {
			return written.size();
		}
	}

	private static List<String> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).collect(Collectors.toList());
	}

	@Test
	public void musicStreamPlaysAndShowsMusicPage() {
		byte[] pcm = pcm(40960, 1);
		MainActivity activity = launch(new Intent(Intent.ACTION_VIEW).putExtra("music_url", serve("/a.pcm", pcm)), 0).get();
		MusicContentView page = find(activity.getWindow().getDecorView(), MusicContentView.class);
		assertTrue(runUntil(() -> page.getVisibility() == View.VISIBLE && bytesWritten() >= 8192, 5000));
		synchronized (written) {
			assertArrayEquals(Arrays.copyOf(pcm, written.size()), written.toByteArray());
		}
		assertTrue(broadcasts().contains("airplay.mediaplayer.coocaa.action.startplaying"));
		assertTrue(runUntil(activity::isFinishing, 8000));
		assertEquals(pcm.length, bytesWritten());
	}
}
