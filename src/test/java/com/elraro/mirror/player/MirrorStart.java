package com.elraro.mirror.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the TV's mirroring service does, under Robolectric (left out of the plain test
 * run; see the README):
 * mvn -q test -Dtest=MirrorStart [-Dmusic_url=URL] [-Dvideo_url=URL [-Dvideo_ms=MS]]
 * It does only what Robolectric does not do as a device would: fires surfaceCreated on the
 * activity's SurfaceView holder and tells ShadowMediaPlayer the video's media and duration. It
 * prints the log and runs the main looper in real time until the activity finishes or
 * limit_ms (10 minutes) pass.
 */
@RunWith(RobolectricTestRunner.class)
public class MirrorStart {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("video_url", System.getProperty("video_url"));
		intent.putExtra("music_url", System.getProperty("music_url"));
		MainActivity activity = launch(intent, Integer.getInteger("video_ms", 10000)).get();
		boolean finished = runUntil(activity::isFinishing, Long.getLong("limit_ms", 600000));
		System.out.println(finished ? "The app has exited." : "Time limit passed; the app still runs.");
	}

	/**
	 * Launches MainActivity with the intent and fires surfaceCreated at once, as a device may; a
	 * videoMs of 0 leaves the video unknown to MediaPlayer.
	 */
	static ActivityController<MainActivity> launch(Intent intent, int videoMs) {
		String videoUrl = intent.getStringExtra("video_url");
		if (videoUrl != null && videoMs > 0) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl),
					new ShadowMediaPlayer.MediaInfo(videoMs, 0));
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity activity = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf(find(activity.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	/** The first view of that type in the tree, depth first. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs the main looper in real time until done says so or ms pass; tells whether it was done. */
	static boolean runUntil(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return true;
	}
}
