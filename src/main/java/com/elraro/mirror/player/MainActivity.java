/*
 * An Android activity that plays a mirrored video stream, a music stream or both, from URLs in
 * intent extras: a loading screen shows first, then either the bare video surface or a music info
 * panel. onCreate stores the URLs, builds the views, creates the player on the SurfaceView's
 * holder and registers a broadcast receiver, but playback only starts in surfaceCreated. Later
 * intents arrive in onNewIntent, which records the requested URLs and, once the player is inited,
 * refreshes whichever source changed. Player callbacks, the receiver, a Timer and worker threads
 * post messages to mainHandler, so view changes run on the main thread. finish() is reached only
 * through the exit message that mirrorPlayerStopHasBdCast posts after tearing the player down.
 */
package com.elraro.mirror.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetia.framework.skysdk.logger.SkyLogger;
import com.obbetia.ui.api.SkyLoadingView;
import com.elraro.mirror.data.ISkyPlayerListener.CallBackListener;
import com.elraro.mirror.model.SkyMirrorPlayer;
import com.elraro.mirror.utils.SkyMirrorConstant;
import com.elraro.mirror.utils.SkyMirrorSendBroadCast;
import com.elraro.mirror.utils.SkyUIViewUtils;
import com.elraro.mirror.view.MusicContentView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own surface callback, so creating the surface starts playback and destroying it
 * shuts the activity down.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

	private SkyMirrorPlayer mSkyMirrorPlayer = null;
	private MirrorPlayerBdReceiver mMirrorBdCastReceiver = null;

	/**
	 * Keeps handleMirrorPlayerPlay from re-entering its refresh loop; static, so the value is
	 * shared by every instance of the activity and is not reset in onCreate.
	 */
	private static boolean isMirrorPlayerPlaying = false;
	/**
	 * Becomes true only after surfaceCreated starts playback without an exception; until then
	 * onNewIntent only records the requested URLs.
	 */
	private static boolean isMirrorPlayerInited = false;
	/**
	 * Set once a shutdown starts; it blocks player callbacks, new intents and a second non-QUICK
	 * shutdown, and is cleared in mainActivityExit after finish().
	 */
	private static boolean isMirrorPlayerBeToExit = false;
	
	private CallBackListener mMusicPlayListener;
	private CallBackListener mVideoPlayListener;

	private Timer timer;
	private TimerTask timerTask;

	private SkyLoadingView loadingView = null;
	private LinearLayout layoutLoading = null;
	private LinearLayout layoutShow = null;
	private MusicContentView layoutMusicContent = null;

	private TextView tvLoadingTips = null;
	private TextView tvLogo = null;
	private SurfaceView surface = null;
	private SurfaceHolder surfaceHolder = null;

	/**
	 * Live URLs, the ones currently handed to the player; null means that source is idle, and the
	 * stop paths and releasePlayer set them back to null.
	 */
	private String musicPlayUrl = null;
	private String videoPlayUrl = null;
	
	/**
	 * Requested URLs; surfaceCreated copies them into the live fields, and handleMirrorPlayerPlay
	 * compares them with the live ones to decide what to refresh.
	 */
	private String tempMusicPlayUrl=null;
	private String tempVideoPlayUrl=null;

	/**
	 * Divisors from SkyUIViewUtils: pixel sizes are design values divided by dp, and text sizes by
	 * sp, e.g. 90 / 1.5 gives 60 px.
	 */
	private float dp = 1.0f;
	private float sp = 1.0f;

	/**
	 * Message codes for mainHandler; each is distinct, so one switch case handles each.
	 */
	private final int MUSIC_PLAY_STOP_MSG = 0x1;
	private final int VIDEO_PLAY_STOP_MSG = 0x2;
	private final int MUSIC_PLAYING_MSG = 0x3;
	private final int VIDEO_PLAYING_MSG = 0x4;
	private final int MUSIC_PLAY_ERROR_MSG = 0x5;
	private final int VIDEO_PLAY_ERROR_MSG = 0x6;
	private final int MUSIC_UPATE_INFO_MSG = 0x7;
	private final int MUSIC_UPDATE_ALBUM_MSG = 0x8;

	private final int MIRROR_PLAYER_PLAYING_MSG = 0x9;
	private final int MIRROR_PLAYER_HANDLER_EXIT = 0xa;

	/**
	 * Delays, in milliseconds, before the exit message is handled: 800 for SHORT and SHORT_QUICK,
	 * 1200 for LONG.
	 */
	private final int EXIT_HANDLER_SHORT_MILLIS = 800;
	private final int EXIT_HANDLER_LONG_MILLIS = 1200;
	/**
	 * Delay and period of the playing broadcast posted by the timer.
	 */
	private final int TIME_TASK_MILLIS = 3000;
	
	@SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case VIDEO_PLAY_STOP_MSG:
				if (mSkyMirrorPlayer != null) {
					mSkyMirrorPlayer.stopVideOnly();
					videoPlayUrl = null;

					// exit once the music player is not (or no longer) playing either
					if (TextUtils.isEmpty(musicPlayUrl)
							|| (mSkyMirrorPlayer != null && mSkyMirrorPlayer.isMusicPlayerStopped())) {
                        // Passing false skips the extra exit broadcast that the other stop paths
                        // send; SHORT_QUICK waits the same 800 ms as SHORT.
                        mirrorPlayerStopHasBdCast(false, ExitTimeType.SHORT_QUICK);
					}
				}
				break;

			case MUSIC_PLAY_STOP_MSG:
				if (mSkyMirrorPlayer != null) {
					mSkyMirrorPlayer.stopMusicOnly();
					musicPlayUrl = null;

					// exit once the video player is not (or no longer) playing either
					if (TextUtils.isEmpty(videoPlayUrl)
							|| (mSkyMirrorPlayer != null && mSkyMirrorPlayer.isVidePlayerStopped())) {
                        mirrorPlayerStopHasBdCast(false, ExitTimeType.SHORT_QUICK);
					}
				}
				break;
				
			case VIDEO_PLAYING_MSG:
				showVideoContentView();
				break;

			case MUSIC_PLAYING_MSG:
				showMusicContentView();
				break;

			case MUSIC_PLAY_ERROR_MSG:
				Toast.makeText(MainActivity.this,
						MainActivity.this.getString(R.string.music_play_error),
						Toast.LENGTH_SHORT).show();
				break;

			case VIDEO_PLAY_ERROR_MSG:
				Toast.makeText(MainActivity.this,
						MainActivity.this.getString(R.string.video_play_error),
						Toast.LENGTH_SHORT).show();
				break;

			case MUSIC_UPATE_INFO_MSG:
				// Bundle built by handlerUpdateAirPlayInfo under the keys name, album and singer.
				Bundle bundle = msg.getData();
				if (bundle != null) {
					updateMusicBasicInfoView(bundle.getString("name"),
							bundle.getString("album"),
							bundle.getString("singer"));
				}
				break;
				
			case MUSIC_UPDATE_ALBUM_MSG:
				// String.valueOf turns a null obj into the text "null" rather than passing null
				// on.
				updateMusicAlbumView(String.valueOf(msg.obj));
				break;
				
			case MIRROR_PLAYER_PLAYING_MSG:
				// Posted by the timer task every TIME_TASK_MILLIS while something is playing.
				SkyMirrorSendBroadCast
						.sendMirroPlayerPlayingBdCast(MainActivity.this);
				break;

			case MIRROR_PLAYER_HANDLER_EXIT:
				SkyLogger.d(SkyMirrorConstant.TAG, "handler to exit...");
				mainActivityExit();
				break;

			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SkyLogger.d(SkyMirrorConstant.TAG, "***************onCreate***************");
		SkyMirrorSendBroadCast.sendWakeLockQuitBdCast(this);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);

		dp = SkyUIViewUtils.getInstance(this).getResolutionDiv();
		sp = SkyUIViewUtils.getInstance(this).getDpiDiv();
		// These static flags survive from any earlier instance, so each new activity starts with
		// them cleared.
		isMirrorPlayerInited = false;
		isMirrorPlayerBeToExit = false;

		// initUrls must come first because initViews picks the video or music loading screen from
		// videoPlayUrl, and initViews must precede initMirrorPlayer, which reads surface.
		initUrls();
		initViews();
		// on this thread, so that the player and the surface callback are set before the surface is created
		initMirrorPlayer();
		// One receiver per activity; releasePlayer unregisters it during shutdown.
		registerBdReceiver();
	}

	/**
	 * A fresh Timer each time, because a cancelled Timer cannot schedule again; stopTimerAndTask
	 * nulls both fields so the next start rebuilds them.
	 */
	private void initTimerAndTask() {
		SkyLogger.d(SkyMirrorConstant.TAG, "initTimerAndTask");
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, so it only posts a message and leaves the
				// broadcast to the handler.
				Message message = new Message();
				message.what = MIRROR_PLAYER_PLAYING_MSG;
				mainHandler.sendMessage(message);
			}
		};
	}

	private void startTimerAndTask() {
		SkyLogger.d(SkyMirrorConstant.TAG, "startTimerAndTask BEG");
		// Music and video onStartPlaying both call this, and the guard keeps it to one schedule:
		// the first broadcast comes after 3000 ms, then one every 3000 ms.
		if (timer == null || timerTask == null) {
			initTimerAndTask();
			timer.schedule(timerTask, TIME_TASK_MILLIS, TIME_TASK_MILLIS);
			SkyLogger.d(SkyMirrorConstant.TAG, "startTimerAndTask END");
		}
	}

	private void stopTimerAndTask() {
		SkyLogger.d(SkyMirrorConstant.TAG, "stopTimerAndTask");
		// Drops playing messages already queued, so none is sent after the timer stops.
		if (mainHandler.hasMessages(MIRROR_PLAYER_PLAYING_MSG))
			mainHandler.removeMessages(MIRROR_PLAYER_PLAYING_MSG);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	private void initPlayerByThread() {
		Thread th = new Thread() {
			public void run() {
				initMirrorPlayer();
			}
		};
		th.start();
	}

	private void initUrls() {
		// Empty extras are stored as null, so later checks see "no source" the same way whether
		// the extra was missing or blank.
		if (getIntent() != null) {
			if (!TextUtils.isEmpty(getIntent().getStringExtra("video_url"))) {
				videoPlayUrl = getIntent().getStringExtra("video_url");
			} else {
				videoPlayUrl = null;
			}

			if (!TextUtils.isEmpty(getIntent().getStringExtra("music_url"))) {
				musicPlayUrl = getIntent().getStringExtra("music_url");
			} else {
				musicPlayUrl = null;
			}

		} else {
			musicPlayUrl = null;
			videoPlayUrl = null;
		}
		
		// surfaceCreated restores the live URLs from these copies when it starts playback.
		tempMusicPlayUrl=musicPlayUrl;
		tempVideoPlayUrl=videoPlayUrl;
		
		SkyLogger.d(SkyMirrorConstant.TAG, "Create-BEG videoPlayingUrl:" + videoPlayUrl
				+ "  \nmusicPlayingUrl:" + musicPlayUrl);
	}

	private void initMirrorPlayer() {
		surfaceHolder = surface.getHolder();
		surfaceHolder.addCallback(this);

		// Listeners are created once and reused if the player is built again.
		if (mMusicPlayListener == null) {
			mMusicPlayListener = createMusicPlayCallBackListener();
		}

		if (mVideoPlayListener == null) {
			mVideoPlayListener = createVideoPlayCallbackListener();
		}
		
		// The player gets the holder for video output and a separate listener for each of music
		// and video.
		mSkyMirrorPlayer = new SkyMirrorPlayer(surfaceHolder, mMusicPlayListener,
				mVideoPlayListener);
	}

	private void initViews() {
		// The root is a black FrameLayout holding, in order, the loading layout, the video surface
		// and the music panel.
		FrameLayout layout_root = new FrameLayout(this);
		layout_root.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		layout_root.setBackgroundColor(Color.BLACK);

		layoutLoading = new LinearLayout(this);
		layoutLoading.setGravity(Gravity.CENTER);
		layoutLoading.setVisibility(View.VISIBLE);
		layoutLoading.setOrientation(LinearLayout.VERTICAL);
		layoutLoading.setBackgroundResource(0);
		layoutLoading.setFocusable(false);
		layoutLoading.setFocusableInTouchMode(false);
		layout_root.addView(layoutLoading);
		setContentView(layout_root);
		// A video URL selects the spinner loading screen; otherwise the music background is shown.
		if (!TextUtils.isEmpty(videoPlayUrl)) {
			showVideoLoadingView();
		} else {
			showMusicLoadingView();
		}
		SkyLogger.d(SkyMirrorConstant.TAG, "Create Views Showing");

		surface = new SurfaceView(this);
		surface.setVisibility(View.VISIBLE);
		surface.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		layoutMusicContent = new MusicContentView(this);
		layoutMusicContent.setVisibility(View.GONE);

		layout_root.addView(surface);
		layout_root.addView(layoutMusicContent);
		// FrameLayout draws later children on top, so moving the loading layout to the end makes
		// it cover the surface and the music panel.
		layout_root.bringChildToFront(layoutLoading);
	}

	/**
	 * Swaps the loading layout to the music background with no children, hides the music panel and
	 * stops the spinner.
	 */
	private void showMusicLoadingView() {
		SkyLogger.d(SkyMirrorConstant.TAG, "showMusicLoadingView");
		layoutLoading.setVisibility(View.VISIBLE);
		if (layoutLoading != null && layoutLoading.getChildCount() > 0) {
			layoutLoading.removeAllViews();
		}
		layoutLoading.setBackgroundResource(R.drawable.music_loading_bg);

		if (layoutMusicContent != null)
			layoutMusicContent.setVisibility(View.GONE);

		if (loadingView != null)
			loadingView.stopAnim();
	}

	private void updateMusicBasicInfoView(String name, String album,
			String singer) {
		if (layoutMusicContent != null) {
			layoutMusicContent.updateAllBasicInfo(name, album, singer);
		}
	}
	
	private void updateMusicAlbumView(String albumBitmapUrl){
		if(layoutMusicContent !=null){
			layoutMusicContent.updateAlbumBitmap(albumBitmapUrl);
		}
	}

	/**
	 * The spinner and the logo-and-tips row are built once and re-added on every call;
	 * removeAllViews first detaches them, so addView never gets a child that already has a parent.
	 */
	private void showVideoLoadingView() {
		SkyLogger.d(SkyMirrorConstant.TAG, "showVideoLoadingView");
		layoutLoading.setVisibility(View.VISIBLE);
		if (layoutMusicContent != null)
			layoutMusicContent.setVisibility(View.GONE);

		if (layoutLoading != null && layoutLoading.getChildCount() > 0)
			layoutLoading.removeAllViews();
		layoutLoading.setBackgroundResource(R.drawable.video_loading_bg);

		if (loadingView == null) {
			loadingView = new SkyLoadingView(this);
			LinearLayout.LayoutParams loadingView_lps = new LinearLayout.LayoutParams(
					(int) (90.0f / dp), (int) (90.0f / dp));
			loadingView_lps.gravity = Gravity.CENTER;
			loadingView_lps.leftMargin = (int) (10.0f / dp);
			loadingView_lps.rightMargin = (int) (10.0f / dp);
			loadingView_lps.bottomMargin = (int) (10.0f / dp);
			loadingView_lps.topMargin = (int) (10.0f / dp);
			loadingView.setLayoutParams(loadingView_lps);
		}

		layoutLoading.addView(loadingView);

		if (layoutShow == null) {
			layoutShow = new LinearLayout(this);
			layoutShow.setOrientation(LinearLayout.HORIZONTAL);
			layoutShow.setGravity(Gravity.CENTER);
			layoutShow.setPadding(0, (int) (68.0f / dp), 0,
					(int) (36.0f / dp));
			tvLoadingTips = new TextView(this);
			// setTextSize reads the value as sp; 48 / sp cast to int, e.g. 24 when sp is 2.
			tvLoadingTips.setTextSize((int) (48.0f / sp));
			tvLoadingTips.setGravity(Gravity.CENTER);
			tvLoadingTips.setTextColor(Color.WHITE);
			tvLoadingTips.setText(R.string.play_info);

			tvLogo = new TextView(this);
			tvLogo.setTextColor(Color.WHITE);
			tvLogo.setTextSize((int) (72.0f / sp));
			tvLogo.setText(R.string.airmirror);
			tvLogo.setPadding(0, (int) (-14.0f / dp), (int) (8.0f / dp), 0);

			layoutShow.addView(tvLogo);
			layoutShow.addView(tvLoadingTips);
		}
		layoutLoading.addView(layoutShow);
		if (loadingView != null)
			loadingView.startAnim();
	}

	/**
	 * Hides the loading layout and shows the music info panel over the surface.
	 */
	private void showMusicContentView() {
		SkyLogger.d(SkyMirrorConstant.TAG, "showMusicContentView");
		if (layoutLoading != null && layoutLoading.getChildCount() > 0)
			layoutLoading.removeAllViews();
		layoutLoading.setVisibility(View.GONE);

		if (layoutMusicContent != null)
			layoutMusicContent.setVisibility(View.VISIBLE);

		if (loadingView != null)
			loadingView.stopAnim();
	}

	/**
	 * Hides both overlays, so only the video surface beneath them stays visible.
	 */
	private void showVideoContentView() {
		SkyLogger.d(SkyMirrorConstant.TAG, "showVideoContentView");
		if (layoutLoading != null && layoutLoading.getChildCount() > 0)
			layoutLoading.removeAllViews();
		layoutLoading.setVisibility(View.GONE);
		if (layoutMusicContent != null)
			layoutMusicContent.setVisibility(View.GONE);
		if (loadingView != null)
			loadingView.stopAnim();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SkyLogger.d(SkyMirrorConstant.TAG, "SurfaceCreated...");
		
		// Takes the requested URLs, so a URL sent through onNewIntent before the player was inited
		// is the one that starts.
		videoPlayUrl=tempVideoPlayUrl;
		musicPlayUrl=tempMusicPlayUrl;
		
		SkyLogger.d(SkyMirrorConstant.TAG, "Create-END videoPlayingUrl:" + videoPlayUrl
				+ "  \nmusicPlayingUrl:" + musicPlayUrl);

		try {
			// With a video URL the player gets both URLs and plays them together; without one,
			// only music starts, even when musicPlayUrl is null.
			if (!TextUtils.isEmpty(videoPlayUrl)) {
				mSkyMirrorPlayer.init(musicPlayUrl, videoPlayUrl);
				mSkyMirrorPlayer.play();
			} else {
				mSkyMirrorPlayer.startMusicOnly(musicPlayUrl);
			}
			// Set only when the start calls return normally; from then on onNewIntent refreshes
			// the player directly.
			isMirrorPlayerInited = true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed start shuts down with the exit broadcast and finishes after 800 ms.
			mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		SkyLogger.d(SkyMirrorConstant.TAG, "SurfaceDestroyed...");
		// Losing the surface ends the session; if a shutdown is already pending, the guard in
		// mirrorPlayerStopHasBdCast ignores this call.
		mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
	}

	/**
	 * Runs the shutdown once: while exiting or finishing, later calls are only logged, except
	 * QUICK, which runs again so the Back key can replace a pending delayed exit with an immediate
	 * one.
	 */
	private synchronized void mirrorPlayerStopHasBdCast(boolean isWithBdCast, ExitTimeType timeType) {
		if ((isMirrorPlayerBeToExit || isFinishing()) && timeType != ExitTimeType.QUICK) {
			SkyLogger.d(SkyMirrorConstant.TAG, "player is already handler to exit.......");
		}else {

			isMirrorPlayerBeToExit = true;
			stopTimerAndTask();
			if (mSkyMirrorPlayer != null) {
				mSkyMirrorPlayer.destoryAll();
			}

			if (isWithBdCast) {
				// With isWithBdCast, an exit broadcast with false goes out first; the one with
				// true is sent on every shutdown.
				SkyMirrorSendBroadCast.sendMirrorPlayerExitBdCast(this, false);
			}

			SkyMirrorSendBroadCast.sendMirrorPlayerExitBdCast(this, true);

			if(loadingView!=null){
				loadingView.startAnim();
			}
			// releasePlayer empties the handler queue, so the exit message has to be posted after
			// it, or it would be removed too; this also cancels an earlier delayed exit when QUICK
			// runs a second time.
			releasePlayer();
			
			// QUICK exits on the next loop pass, SHORT and SHORT_QUICK after 800 ms, and LONG
			// after 1200 ms.
			if(timeType == ExitTimeType.QUICK){
				mainHandler.sendEmptyMessage(MIRROR_PLAYER_HANDLER_EXIT);
			}else if(timeType == ExitTimeType.SHORT || timeType == ExitTimeType.SHORT_QUICK){
				mainHandler.sendEmptyMessageDelayed(
						MIRROR_PLAYER_HANDLER_EXIT, EXIT_HANDLER_SHORT_MILLIS);
			}else if(timeType == ExitTimeType.LONG){
				mainHandler.sendEmptyMessageDelayed(
						MIRROR_PLAYER_HANDLER_EXIT, EXIT_HANDLER_LONG_MILLIS);
			}else{
				SkyLogger.d(SkyMirrorConstant.TAG,"no such kind timeType.");
			}
		}
	}

	private synchronized void releasePlayer() {
		musicPlayUrl = null;
		videoPlayUrl = null;
		// A null token removes every pending message, including stop, playing and music info
		// messages queued before the shutdown.
		mainHandler.removeCallbacksAndMessages(null);
		unRegisterBdReceiver();
	}
	
	/**
	 * Only the exit message reaches here; the flag is cleared after finish(), but isFinishing()
	 * still blocks later non-QUICK shutdowns on this instance.
	 */
	private void mainActivityExit(){
		finish();
		SkyLogger.d(SkyMirrorConstant.TAG, "***************onExit***************");
		isMirrorPlayerBeToExit = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back starts an immediate shutdown and is consumed by returning true; other keys get the
		// default handling.
		boolean b = true;
		SkyLogger.d(SkyMirrorConstant.TAG, "onKeyDown:" + keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mirrorPlayerStopHasBdCast(true, ExitTimeType.QUICK);
			break;

		default:
			b = super.onKeyDown(keyCode, event);
			break;
		}

		return b;
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread; it still routes the stop
	 * requests through mainHandler.
	 */
	private class MirrorPlayerBdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || TextUtils.isEmpty(intent.getAction()))
				return;

			if (SkyMirrorConstant.MIRROR_PLAYER_STOP_BROADCAST.equals(intent.getAction())) {
				String type = intent.getStringExtra("type");
				SkyLogger.d(SkyMirrorConstant.TAG, "  " + type
						+ "<----receiver SkyMirrorPlayer StopBdCast");
				// Types other than "movie" and "music" are ignored.
				if (!TextUtils.isEmpty(type)) {
					if ("movie".equals(type)) {
						mainHandler.sendEmptyMessage(VIDEO_PLAY_STOP_MSG);
					} else if ("music".equals(type)) {
						mainHandler.sendEmptyMessage(MUSIC_PLAY_STOP_MSG);
					}
				}
			} else if (SkyMirrorConstant.AIRPLAY_MUSIC_INFO_ACTION.equals(intent
					.getAction())) {

				SkyLogger.d(SkyMirrorConstant.TAG, " <----receiver SkyMirrorPlayer UpdateMusicInfoBdCast");
				// Track info is applied only in music-only playback, when the music panel is the
				// visible view.
				if (mSkyMirrorPlayer != null
						&& TextUtils.isEmpty(videoPlayUrl)
						&& (!TextUtils.isEmpty(musicPlayUrl))) {
					handlerUpdateAirPlayInfo(intent.getStringExtra("name"),
							intent.getStringExtra("album"),
							intent.getStringExtra("singer"));
				}

			} else if (SkyMirrorConstant.AIRPLAY_MUSIC_ALBUM_ACTION.equals(intent
					.getAction())) {
				SkyLogger.d(SkyMirrorConstant.TAG, " <----receiver SkyMirrorPlayer UpdateMusicAlbumBdCast");
				if (mSkyMirrorPlayer != null
						&& TextUtils.isEmpty(videoPlayUrl)
						&& (!TextUtils.isEmpty(musicPlayUrl))) {
					handlerUpdateAirPlayAlbum(intent.getStringExtra("album"));
				}
			}
		}
	}

	/**
	 * Picks the delay before the exit message; QUICK also bypasses the guard against a second
	 * shutdown.
	 */
	private enum ExitTimeType {
		QUICK, SHORT_QUICK, SHORT, LONG;
	}
	
	private void registerBdReceiver() {
		mMirrorBdCastReceiver = new MirrorPlayerBdReceiver();
		IntentFilter filter = new IntentFilter();
		// Same three actions that onReceive tests; any other action registered here would be
		// ignored there.
		filter.addAction(SkyMirrorConstant.MIRROR_PLAYER_STOP_BROADCAST);
		filter.addAction(SkyMirrorConstant.AIRPLAY_MUSIC_ALBUM_ACTION);
		filter.addAction(SkyMirrorConstant.AIRPLAY_MUSIC_INFO_ACTION);
		registerReceiver(mMirrorBdCastReceiver, filter);
	}

	private void unRegisterBdReceiver() {
		if (mMirrorBdCastReceiver != null) {
			// Nulling the field makes a second release a no-op; unregistering a receiver that is
			// no longer registered throws IllegalArgumentException.
			unregisterReceiver(mMirrorBdCastReceiver);
			mMirrorBdCastReceiver = null;
		}
	}

	@Override
	protected void onPause() {
		SkyLogger.d(SkyMirrorConstant.TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		SkyLogger.d(SkyMirrorConstant.TAG, "onStop");
		super.onStop();
		// Leaving the foreground ends the session, finishing after the 1200 ms LONG delay unless a
		// shutdown is already pending.
		mirrorPlayerStopHasBdCast(true, ExitTimeType.LONG);
	}

	@Override
	protected void onDestroy() {
		SkyLogger.d(SkyMirrorConstant.TAG, "onDestroy");
		// Drops messages still queued so none runs against a destroyed activity.
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected synchronized void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SkyMirrorSendBroadCast.sendWakeLockQuitBdCast(this);
		SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent>------------<receiver>------------\n");

		// An intent with no action is ignored, whatever URLs it carries.
		if (intent == null || intent.getAction() == null) {
			return;
		}

		// Requests that arrive during a shutdown are dropped rather than restarting a player that
		// is being torn down.
		if (isMirrorPlayerBeToExit || isFinishing()) {
			SkyLogger
					.d(SkyMirrorConstant.TAG,
							"<onNewIntent> failured ,mirrorPlayer is already begin to exit\n");
			return;
		}

		handleMirrorPlayerPlay(intent);
	}

	/**
	 * A video_url extra wins over music_url; the other source keeps its live URL. E.g. playing
	 * music M, an intent with video V gives temp video V and temp music M, so only video is
	 * refreshed. With neither extra both become null, so both sources are stopped.
	 */
	private synchronized void handleMirrorPlayerPlay(Intent intent) {

		String newVideoUrl, newMusicUrl;

		if (!TextUtils.isEmpty(intent.getStringExtra("video_url"))) {
			newVideoUrl = intent.getStringExtra("video_url");
			newMusicUrl = musicPlayUrl;
			SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent> videoPlayingUrl:" + newVideoUrl
					+ "  \nmusicPlayingUrl:org");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("music_url"))) {
			newVideoUrl = videoPlayUrl;
			newMusicUrl = intent.getStringExtra("music_url");
			SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent> videoPlayingUrl:org"
					+ "  musicPlayingUrl:" + newMusicUrl);
		} else {
			newVideoUrl = null;
			newMusicUrl = null;
			SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent> videoPlayingUrl:null"
					+ " musicPlayingUrl:null");
		}
		
		tempMusicPlayUrl=newMusicUrl;
		tempVideoPlayUrl=newVideoUrl;

		// Before init only the temp fields change; surfaceCreated picks them up when it starts.
		if (isMirrorPlayerInited) {
			if (!isMirrorPlayerPlaying) {
				isMirrorPlayerPlaying = true;
				
				if(!isSourceNeedChange(tempMusicPlayUrl, musicPlayUrl) && !isSourceNeedChange(tempVideoPlayUrl, videoPlayUrl)){
					SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent-handle> -no need handler-");
				}
				
				// Each onRefresh call ends by assigning its argument to the live field, which
				// makes that pair compare equal on the next check of this loop.
				while(isSourceNeedChange(tempMusicPlayUrl, musicPlayUrl)||isSourceNeedChange(tempVideoPlayUrl, videoPlayUrl)){
					if(isSourceNeedChange(tempVideoPlayUrl, videoPlayUrl)){
						SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent-handle> --=>Video:"+tempVideoPlayUrl+"\n");

						onRefreshVideoPlayer( tempVideoPlayUrl );
					}
					if(isSourceNeedChange(tempMusicPlayUrl, musicPlayUrl)){
						SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent-handler> --=>Music:"+tempMusicPlayUrl);
						onRefreshMusicPlayer( tempMusicPlayUrl);
					}
				}
				
				isMirrorPlayerPlaying = false;
			}
		} else {
			SkyLogger.d(SkyMirrorConstant.TAG, "<onNewIntent-handler> waiting inited refresh urls:"
					+tempVideoPlayUrl+"  "+tempMusicPlayUrl);
		}
		
	
	}

	
	/**
	 * Null and empty count as the same "no source": (null, "") gives false, ("a", "a") false,
	 * ("a", null) true and ("a", "b") true.
	 */
	private boolean isSourceNeedChange(String newUrl,String oldUrl){
		if(newUrl ==null && oldUrl==null){
			return false;
		}else if(TextUtils.isEmpty(newUrl) && TextUtils.isEmpty(oldUrl)){
			return false;
		}else if(!TextUtils.isEmpty(newUrl) && !TextUtils.isEmpty(oldUrl)){
			if(newUrl.equals(oldUrl)){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	
	/**
	 * Switches the music source, or stops music when the new URL is empty; exceptions are printed,
	 * and the live URL is still set at the end so the refresh loop can end.
	 */
	private synchronized void onRefreshMusicPlayer(String newMusicUrl) {
		try {
			// change play source
			if (!TextUtils.isEmpty(newMusicUrl)) {
				// The music panel is shown only when no video is playing over it;
				// showMusicLoadingView resets the loading layout, then showMusicContentView hides
				// it and reveals the panel.
				if (TextUtils.isEmpty(videoPlayUrl)) {
					showMusicLoadingView();
					showMusicContentView();
				}
				
				if(!newMusicUrl.equals(musicPlayUrl)){
					startMusicMirrorPlayerOnly(newMusicUrl);
				}else{
					SkyLogger.d(SkyMirrorConstant.TAG,"same music source,no need to change");
				}
				
			} else {
				stopMusicMirrorPlayerOnly();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		musicPlayUrl = newMusicUrl;
	}

	/**
	 * Shows the spinner, starts the new video when it differs from the live one, then reveals the
	 * surface; an empty URL stops video instead, and the live URL is set even after an exception.
	 */
	private synchronized void onRefreshVideoPlayer(String newVideoUrl) {
		try {
			// change play source
			if (!TextUtils.isEmpty(newVideoUrl)) {
				showVideoLoadingView();

				if(!newVideoUrl.equals(videoPlayUrl)){
					startVideoMirrorPlayerOnly(newVideoUrl);
				}else{
					SkyLogger.d(SkyMirrorConstant.TAG,"same video source,no need to change");
				}
                showVideoContentView();
			} else {
				stopVideoMirrorPlayerOnly();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		videoPlayUrl = newVideoUrl;
	}

	/**
	 * Records the live URL before starting, so the field holds it even if startMusicOnly throws;
	 * an empty URL is handled as a stop.
	 */
	public synchronized void startMusicMirrorPlayerOnly(String newMusicUrl)
			throws Exception {
		if (!TextUtils.isEmpty(newMusicUrl)) {
			musicPlayUrl = newMusicUrl;
			if (mSkyMirrorPlayer != null) {
				mSkyMirrorPlayer.startMusicOnly(newMusicUrl);
			}
		} else {
			stopMusicMirrorPlayerOnly();
		}
	}

	/**
	 * Stops music only; if a video URL is set but its player has already stopped, nothing is left
	 * playing, so the whole activity shuts down.
	 */
	public synchronized void stopMusicMirrorPlayerOnly() {
		// stop music player
		if (mSkyMirrorPlayer != null) {
			mSkyMirrorPlayer.stopMusicOnly();
			musicPlayUrl = null;
			if (!TextUtils.isEmpty(videoPlayUrl) && mSkyMirrorPlayer != null
					&& mSkyMirrorPlayer.isVidePlayerStopped()) {
				videoPlayUrl = null;
                mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
			}
		}
	}

	/**
	 * Mirror of stopMusicMirrorPlayerOnly: stops video, and shuts down when music is set but its
	 * player has already stopped.
	 */
	public synchronized void stopVideoMirrorPlayerOnly() {
		// stop video player
		if (mSkyMirrorPlayer != null) {
			mSkyMirrorPlayer.stopVideOnly();
			videoPlayUrl = null;
			if (!TextUtils.isEmpty(musicPlayUrl) && mSkyMirrorPlayer != null
					&& mSkyMirrorPlayer.isMusicPlayerStopped()) {
				musicPlayUrl = null;
				mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
			}
		}
	}

	/**
	 * Records the live URL before starting and handles an empty URL as a stop, like
	 * startMusicMirrorPlayerOnly.
	 */
	public synchronized void startVideoMirrorPlayerOnly(String newVideoUrl)
			throws Exception {
		if (!TextUtils.isEmpty(newVideoUrl)) {
			videoPlayUrl = newVideoUrl;
			if (mSkyMirrorPlayer != null) {
				mSkyMirrorPlayer.startVideoOnly(newVideoUrl);
			}
		} else {
			stopVideoMirrorPlayerOnly();
		}
	}

	/**
	 * Music events are acted on only while no video URL is set, since video then owns the screen;
	 * during a shutdown they are ignored.
	 */
	private CallBackListener createMusicPlayCallBackListener() {
		return new CallBackListener() {

			@Override
			public void onStartPlaying() {
				// A music start shows the panel, starts the playing timer, loads the cached track
				// info and announces the start.
				if (TextUtils.isEmpty(videoPlayUrl)
						&& !isMirrorPlayerBeToExit && !isFinishing()) {
					mainHandler.sendEmptyMessage(MUSIC_PLAYING_MSG);
					startTimerAndTask();
					updateAirPlayInfoFromCache();
					SkyMirrorSendBroadCast
							.sendMirroPlayerStartBdCast(MainActivity.this);
				}
			}

			@Override
			public void onError() {
				if (TextUtils.isEmpty(videoPlayUrl)
						&& !isMirrorPlayerBeToExit && !isFinishing()) {
                    mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
					// queued after the stop, which clears the handler's queue
					mainHandler.sendEmptyMessage(MUSIC_PLAY_ERROR_MSG);
				}
			}

			@Override
			public void onCompleted() {
				// Completion ends the session when there is no video, or when the video player has
				// already stopped too.
				if ((TextUtils.isEmpty(videoPlayUrl)
						 ||(!TextUtils.isEmpty(videoPlayUrl) && mSkyMirrorPlayer != null && mSkyMirrorPlayer.isVidePlayerStopped()))
						&& !isMirrorPlayerBeToExit && !isFinishing()) {
					mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
				}
			}
		};
	}

	/**
	 * Video events are acted on whenever no shutdown is under way; a video error or completion
	 * ends the whole session, even if music is still playing.
	 */
	private CallBackListener createVideoPlayCallbackListener() {
		return new CallBackListener() {

			@Override
			public void onStartPlaying() {
				if (!isMirrorPlayerBeToExit && !isFinishing()) {
					mainHandler.sendEmptyMessage(VIDEO_PLAYING_MSG);
					startTimerAndTask();
					SkyMirrorSendBroadCast
							.sendMirroPlayerStartBdCast(MainActivity.this);
				}
			}

			@Override
			public void onError() {
				if (!isMirrorPlayerBeToExit && !isFinishing()) {
                    mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
					// queued after the stop, which clears the handler's queue
					mainHandler.sendEmptyMessage(VIDEO_PLAY_ERROR_MSG);
				}
			}

			@Override
			public void onCompleted() {
				if (!isMirrorPlayerBeToExit && !isFinishing()) {
					mirrorPlayerStopHasBdCast(true, ExitTimeType.SHORT);
				}
			}
		};
	}

	/**
	 * Reads the cached track info on a worker thread and posts it through mainHandler, so no file
	 * I/O runs on the UI thread.
	 */
	private void updateAirPlayInfoFromCache() {
		Thread th = new Thread() {
			public void run() {
				File file = new File(SkyMirrorConstant.MUSIC_INFO_PROP_ADDR);

				if (file != null && file.isFile() && file.exists()
						&& file.canRead()) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(file));
						String tempString = null;
						int line = 0;
						// cached lines: singer, name, album
						String[] basicInfoStr = new String[] { "", "", "" };
						while ((tempString = reader.readLine()) != null) {
							SkyLogger.d(SkyMirrorConstant.TAG, "line " + line + ": "
									+ tempString);
							// Only the first three lines are used; a file with fewer leaves the
							// missing fields as "".
							if (line < 3) {
								basicInfoStr[line] = tempString.trim();
								line++;
							} else {
								break;
							}
						}
						SkyLogger.d(SkyMirrorConstant.TAG, "updateAirPlayInfoFromCache basicInfo");
						// The file order is singer, name, album, so the indices are reordered to
						// match the parameters (name, album, singer).
						handlerUpdateAirPlayInfo(basicInfoStr[1],
								basicInfoStr[2], basicInfoStr[0]);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				SkyLogger.d(SkyMirrorConstant.TAG, "updateAirPlayInfoFromCache album");
				// Sent whether or not the info file was read, passing the constant path as the
				// album source.
				handlerUpdateAirPlayAlbum(SkyMirrorConstant.MUSIC_ALBUM_PROP_ADDR);

			};
		};
		th.start();
	}

	/**
	 * Callable from any thread: it packs the fields under the keys that the MUSIC_UPATE_INFO_MSG
	 * case reads.
	 */
	private void handlerUpdateAirPlayInfo(String name, String album,
			String singer) {
		Message msg = new Message();
		msg.what = MUSIC_UPATE_INFO_MSG;
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("album", album);
		bundle.putString("singer", singer);
		msg.setData(bundle);
		mainHandler.sendMessage(msg);
		SkyLogger.d(SkyMirrorConstant.TAG, "update music info name:" + name + "  album:" + album
				+ "  singer:" + singer);
	}

	/**
	 * The album source travels in msg.obj, which the handler converts with String.valueOf.
	 */
	private void handlerUpdateAirPlayAlbum(String albumUrl) {
		Message msg = new Message();
		msg.what = MUSIC_UPDATE_ALBUM_MSG;
		msg.obj = albumUrl;
		mainHandler.sendMessage(msg);
		SkyLogger.d(SkyMirrorConstant.TAG, "update music ablum bitmap not null ,handle to show:" + albumUrl);
	}
}
