/*
 * Joins a music player, which copies bytes from an HTTP stream into an AudioTrack, with a video
 * player built on MediaPlayer, and drives both through one synchronized front. init stores each
 * URL, or null when it is empty, and sets up only the sides whose URL is set; play then starts
 * only those sides. The URL fields mark which side is in use: the release paths clear them, and
 * destoryAll checks them to decide which player to drop. The start-only methods release one side
 * and, when given a URL, set it up and start it in one call.
 */
package com.elraro.mirror.model;

import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.obbetia.framework.skysdk.logger.SkyLogger;
import com.elraro.mirror.data.ISkyPlayerListener;
import com.elraro.mirror.utils.SkyMirrorConstant;

public class SkyMirrorPlayer {
	
	private SkyMusicPlayer mSkyMusicPlayer;
	private SkyVideoPlayer mSkyVideoPlayer;
	private String mMusicPlayUrl = null;
	private String mVideoPlayUrl = null;
	private SurfaceHolder mSurfaceHolder;
	private ISkyPlayerListener.CallBackListener mMusicPlayListener = null;
	private ISkyPlayerListener.CallBackListener mVideoPlayListener = null;

	/**
	 * A null holder or listener leaves its field null. The players skip null listeners, and a null
	 * holder goes to MediaPlayer.setDisplay as it is.
	 */
	public SkyMirrorPlayer(SurfaceHolder sh,ISkyPlayerListener.CallBackListener musicListener,ISkyPlayerListener.CallBackListener videoListener) {
		mSkyMusicPlayer = new SkyMusicPlayer();
		mSkyVideoPlayer = new SkyVideoPlayer();
		if(sh!=null)
		{
			mSurfaceHolder = sh;
		}
		if(musicListener!=null)
		{
			mMusicPlayListener = musicListener;
		}
		if(videoListener!=null)
		{
			mVideoPlayListener = videoListener;
		}
	}
	
	/**
	 * The video side starts only once MediaPlayer has prepared, so a call made before then does
	 * nothing there. Its own onPrepared callback starts it instead.
	 */
	public synchronized void play() {
		if(mSkyVideoPlayer!=null && !TextUtils.isEmpty(mVideoPlayUrl))
		{
			mSkyVideoPlayer.play();
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer video begin play:"+mVideoPlayUrl);
		}
		if(mSkyMusicPlayer!=null && !TextUtils.isEmpty(mMusicPlayUrl))
		{
			mSkyMusicPlayer.play();
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer music begin play:"+mMusicPlayUrl);
		}
	}

	/**
	 * Each player's init releases its earlier stream first, so calling init again switches
	 * sources. Example: init("", url) sets the music URL to null and sets up only the video
	 * player; the music player itself is not touched.
	 */
	public synchronized void init(String musicUrl,String videoUrl) throws Exception{
		if (!TextUtils.isEmpty(videoUrl)) {
			mVideoPlayUrl = videoUrl;
		} else {
			mVideoPlayUrl = null;
		}
		if (!TextUtils.isEmpty(musicUrl)) {
			mMusicPlayUrl = musicUrl;
		} else {
			mMusicPlayUrl = null;
		}
		if (mSkyVideoPlayer != null && !TextUtils.isEmpty(mVideoPlayUrl)) {
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer video init");
			mSkyVideoPlayer.init(mVideoPlayUrl, mSurfaceHolder,
					mVideoPlayListener);
		}
		if (mSkyMusicPlayer != null && !TextUtils.isEmpty(mMusicPlayUrl)) {
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer music init ");
			// The music player gets no surface, since it only writes to an AudioTrack.
			mSkyMusicPlayer.init(mMusicPlayUrl, null, mMusicPlayListener);
		}
	}
	
	/**
	 * Releases both players but keeps the objects, so a later init can reuse them; destoryAll
	 * instead sets them to null.
	 */
	public void destory() {
		if(mSkyMusicPlayer!=null)
		{
	       mSkyMusicPlayer.release();
	       mMusicPlayUrl = null;
		}
		if(mSkyVideoPlayer!=null)
		{
			mSkyVideoPlayer.release();
			mVideoPlayUrl = null;
		}  
		SkyLogger.d(SkyMirrorConstant.TAG,"MirrorPlayer onDestory normal");
	}
	
	/**
	 * Drops a player only while its URL is set. Once dropped, play, init and the start methods skip
	 * that side and the stopped checks report true.
	 */
	public synchronized void destoryAll() {
		SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer onDestoryAll exit...BEG");
		if(mSkyMusicPlayer!=null && mMusicPlayUrl!=null)
		{
	       mSkyMusicPlayer.release();
	       mSkyMusicPlayer = null;
	       mMusicPlayUrl = null;
		}
		if(mSkyVideoPlayer!=null && mVideoPlayUrl!=null)
		{
			mSkyVideoPlayer.release();
			mSkyVideoPlayer = null;
			mVideoPlayUrl = null;
		}
		SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer onDestoryAll exit...END");
	}
	/**
	 * The old stream is freed first; its thread stops at its next read and leaves the new stream
	 * alone. An empty URL only stops the music.
	 */
	public synchronized void startMusicOnly(String pMusicPlayingUrl) throws Exception
	{
		if(mSkyMusicPlayer!=null)
		{
			mSkyMusicPlayer.release();
			mMusicPlayUrl = null;
		}
		if(mSkyMusicPlayer!=null && !TextUtils.isEmpty(pMusicPlayingUrl))
		{
			mMusicPlayUrl = pMusicPlayingUrl;
			mSkyMusicPlayer.init(mMusicPlayUrl, null, mMusicPlayListener);
			mSkyMusicPlayer.play();
            SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer only music begin play:"+mMusicPlayUrl);
		}
	}
	
	public synchronized void stopMusicOnly()
	{
		if(mSkyMusicPlayer!=null)
		{
			mSkyMusicPlayer.release();
			mMusicPlayUrl = null;
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer stop music only");
		}
	}
	
	/**
	 * Works in the same order as startMusicOnly. After init the video state is IDLE, so the play()
	 * here returns at once and onPrepared starts playback later.
	 */
	public synchronized void startVideoOnly(String pVideoPlayingUrl) throws Exception
	{
		if(mSkyVideoPlayer!=null)
		{
			mSkyVideoPlayer.release();
			mVideoPlayUrl = null;
		}
		if(mSkyVideoPlayer!=null && !TextUtils.isEmpty(pVideoPlayingUrl))
		{
			mVideoPlayUrl = pVideoPlayingUrl;
			mSkyVideoPlayer.init(mVideoPlayUrl, mSurfaceHolder, mVideoPlayListener);
			mSkyVideoPlayer.play();
            SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer only video begin play:"+mVideoPlayUrl);
		}
	}
	
	public synchronized void stopVideOnly()
	{
		if(mSkyVideoPlayer!=null)
		{
			mSkyVideoPlayer.release();
			mVideoPlayUrl = null;
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyMirrorPlayer stop video only");
		}
	}
	
	/**
	 * A dropped player counts as stopped. The state is null before the first init, so a player
	 * that has never been set up reports false.
	 */
	public synchronized boolean isVidePlayerStopped()
	{
		return  mSkyVideoPlayer==null || mSkyVideoPlayer.getPlayerState() == SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
	}
	
	public synchronized boolean isMusicPlayerStopped()
	{
		return  mSkyMusicPlayer==null || mSkyMusicPlayer.getPlayerState() == SkyMirrorConstant.SkyMirrorPlayerState.STOPED; 
	}
}
