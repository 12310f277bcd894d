/*
 * Plays a video URL through MediaPlayer onto a given surface. init releases any earlier player,
 * builds a new one and prepares it asynchronously. The onPrepared callback marks it PREPARED and
 * starts it, so callers need not call play() themselves. Errors and completion set the state to
 * STOPED and go to the listener, and release frees the MediaPlayer and forgets the URL.
 */
package com.elraro.mirror.model;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.obbetia.framework.skysdk.logger.SkyLogger;
import com.elraro.mirror.data.ISkyPlayerListener;
import com.elraro.mirror.utils.SkyMirrorConstant;

public class SkyVideoPlayer implements ISkyPlayerListener.ControlListener{

    private MediaPlayer mMediaPlayer = null;
    private String mPlayUrl;
    private ISkyPlayerListener.CallBackListener mListener;
    /**
     * Null until the first init. After that it follows IDLE, PREPARED, PLAYING and STOPED as the
     * MediaPlayer callbacks fire.
     */
    private SkyMirrorConstant.SkyMirrorPlayerState mPlayerState;
    
	/**
	 * An empty URL or a null listener keeps the previous value.
	 */
	@Override
	public void init(String playUrl,final SurfaceHolder sh,ISkyPlayerListener.CallBackListener listener) {
		if(mMediaPlayer!=null)
		{
			release();
		}
		if(!TextUtils.isEmpty(playUrl))
		{
		   mPlayUrl = playUrl;
		}
		if(listener!=null)
		{
			mListener = listener;
		}
		initVideoPlayer(sh);
	}
	
	private void initVideoPlayer(SurfaceHolder sh)
	{
		mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.setDisplay(sh);
        mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.IDLE;
        // If setDataSource or prepareAsync throws, the listener gets onError and the state becomes
        // STOPED. The callbacks below are still attached.
        try {
		   mMediaPlayer.setDataSource(mPlayUrl);
		   mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			if(mListener!=null)
			{
				mListener.onError();
			}
			mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
			SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer setDataSourceError:"+e.toString());
			e.printStackTrace();
		} 
        // The state moves to PREPARED before play() is called, because play() only acts in that
        // state; this is what starts playback.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer onPrepared");
				mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.PREPARED;
				play();
			}
		});
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
				SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer onError:"+what+","+extra);
				if(mListener!=null)
				{
					mListener.onError();
				}
				// Returning false lets MediaPlayer also call the completion listener, so onError
				// may be followed by onCompleted.
				return false;
			}
			
		});
        
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer OnInfo:"+what+","+extra);
				// Info events are only logged; returning false marks them as not handled.
				return false;
			}
        });
        
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer onCompleted");
				mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
				if(mListener!=null)
				{
					mListener.onCompleted();
				}
			}
		});
	}

	/**
	 * Acts only in PREPARED, so it starts once per init. Afterwards the state is PLAYING or
	 * STOPED, and later calls do nothing.
	 */
	@Override
	public void play() {
		if(mMediaPlayer!=null && !TextUtils.isEmpty(mPlayUrl) && mPlayerState == SkyMirrorConstant.SkyMirrorPlayerState.PREPARED)
		{       	   
            mMediaPlayer.start();  
            mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.PLAYING;
            SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer playing");
            if(mListener!=null)
            {
            	mListener.onStartPlaying();
            }
		}
		
	}

	/**
	 * Skipped when no URL is set, for example after an earlier release; the state then stays as it
	 * was.
	 */
	@Override
	public void release() {
		if(mMediaPlayer!=null && !TextUtils.isEmpty(mPlayUrl))
		{    
		  mMediaPlayer.release();
		  mPlayUrl = null;
		  mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
		  mMediaPlayer = null;
		  SkyLogger.d(SkyMirrorConstant.TAG,"SkyVideoPlayer release");
		}
	}

	public SkyMirrorConstant.SkyMirrorPlayerState getPlayerState() {
		return mPlayerState;
	}
	
}
