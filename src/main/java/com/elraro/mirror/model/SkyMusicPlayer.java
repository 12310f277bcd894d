/*
 * Streams 16-bit stereo PCM at 44100 Hz from an HTTP URL into a streaming AudioTrack on a
 * background thread. init releases any earlier track, builds a new track with the minimum buffer
 * size, and creates the thread without starting it; play starts it once. release clears the
 * running flag, frees the track and marks the player stopped. The thread itself closes the stream
 * and, unless a newer init has replaced its track, frees the track and reports completion.
 */
package com.elraro.mirror.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.obbetia.framework.skysdk.logger.SkyLogger;
import com.elraro.mirror.data.ISkyPlayerListener;
import com.elraro.mirror.data.SkyAudioParam;
import com.elraro.mirror.utils.SkyMirrorConstant;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SkyMusicPlayer implements ISkyPlayerListener.ControlListener{
	
    private volatile AudioTrack mAudioTrack;
    private String mPlayUrl;
    /**
     * Computed once with the format. It is used both as the track buffer size and as the size of
     * each read chunk.
     */
    private int mPlayMinBuffSize;
    /**
     * The play thread reads this on each loop pass. init sets it to true, and release or the end
     * of the thread sets it to false.
     */
    private volatile boolean mPlayingSign = true;
    private SkyAudioParam mAudioParam;
    private ISkyPlayerListener.CallBackListener mListener;
    private Thread mPlayThread;
    /**
     * Null until the first init. It then becomes IDLE, PREPARED when the thread starts, PLAYING
     * after the first chunk, and STOPED at the end or on release.
     */
    private SkyMirrorConstant.SkyMirrorPlayerState mPlayerState;
    
	/**
	 * An empty URL or a null listener keeps the current value. After an earlier stream, though,
	 * the release here clears the URL, so an empty URL leaves play() with nothing to start.
	 */
	@Override
	public void init(String playUrl,SurfaceHolder surfaceHolder,ISkyPlayerListener.CallBackListener listener) {
		if(mAudioTrack!=null)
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
		initMusicParams();
		initMusicPlayer();
		initPlayThread();
	}

	/**
	 * The flag is reset on every init so the new thread's loop can run. The format and buffer size
	 * are set only the first time and kept after that.
	 */
	private void initMusicParams() {
		mPlayingSign = true;
		if(mAudioParam==null)
		{
			mAudioParam = new SkyAudioParam();
	        mAudioParam.setFrequency(44100);
	        mAudioParam.setChannel(AudioFormat.CHANNEL_OUT_STEREO);
	        mAudioParam.setSampBit(AudioFormat.ENCODING_PCM_16BIT);
	        mPlayMinBuffSize = AudioTrack.getMinBufferSize(mAudioParam.getFrequency(),mAudioParam.getChannel(),mAudioParam.getSampBit());
	        SkyLogger.d(SkyMirrorConstant.TAG," SkyMusicPlayer mPrimePlaySize = "+mPlayMinBuffSize);
		}
	}

	/**
	 * Built in MODE_STREAM, so the thread pushes data with write() as it arrives.
	 */
	private void initMusicPlayer() {
        
        mAudioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM, mAudioParam.getFrequency(), mAudioParam.getChannel()
                , mAudioParam.getSampBit(), mPlayMinBuffSize, AudioTrack.MODE_STREAM);
        mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.IDLE;
        SkyLogger.d(SkyMirrorConstant.TAG," SkyMusicPlayer init success");
	}
	
	private void initPlayThread() {
		// The thread is only created here and play() starts it. A Thread starts only once, so each
		// play needs a fresh init. It keeps the track it was made for: once a new stream's track has
		// replaced that one, it leaves the track, the state and the listener to the new stream.
		final AudioTrack track = mAudioTrack;
		mPlayThread = new Thread(){
			// True only while a different, non-null track is current. After release alone the
			// field is null, so this returns false and the thread still cleans up.
			private boolean replaced() {
				return mAudioTrack != null && mAudioTrack != track;
			}

  			@Override
  			public void run() {
  				// mPlayUrl is read when the thread starts, not when the thread was built.
  				if(mAudioTrack==null || TextUtils.isEmpty(mPlayUrl))
  				{
  					return;
  				}
  				mAudioTrack.play();
  				mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.PREPARED;
  				// Makes onStartPlaying and the PLAYING state happen on the first chunk only.
  				boolean signForPlay = false;
  				BufferedInputStream inStream = null;
  				try {
					URL url = new URL(mPlayUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
  					inStream = new BufferedInputStream(conn.getInputStream());
  					SkyLogger.d(SkyMirrorConstant.TAG,"prepred insteam "+inStream);
					long curTime = System.currentTimeMillis();
  					 int len = 0 ;
  					 byte[] dataPack = new byte[mPlayMinBuffSize];
  					// The loop ends when release clears the flag, a new stream replaces this one or
  					// the stream runs out. A read blocks, so either takes effect only after that
  					// read returns.
  					while (mPlayingSign) {
  						if(inStream!=null && (len=inStream.read(dataPack))!=-1 && !replaced())
  						{
  						   // The chunk is written only while this thread's track is current. If
  						   // release sets the field to null between the check and here, the chunk
  						   // is dropped.
  						   if(mAudioTrack==track)
  						   {
  							   track.write(dataPack, 0, len);
  						   }
  						   if(!signForPlay)
  						   {
  							   if(mListener!=null)
	  						   {
	  							   mListener.onStartPlaying();
	  						   }
  							   signForPlay = true;
	  						   mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.PLAYING;
	  						   SkyLogger.d(SkyMirrorConstant.TAG,"SkyMusicPlayer playing .......Wonderful Begin.........");
  						   }
  						   long pkgTime = System.currentTimeMillis();
  						    // Example: starting at 0 ms, the first log comes with the first chunk
  						    // read after 8000 ms. Each later log comes more than 8000 ms after the
  						    // one before it.
  						    if((pkgTime-curTime)>8*1000)
  						    {
  						    	 curTime = pkgTime;
  						    	 SkyLogger.d(SkyMirrorConstant.TAG,"music .....>"+len+"<.....");
  						    }
  						}
						else{
							break;
						}
					}
				} catch (Exception e) {
					// A replaced thread does not report its error, because the listener now
					// belongs to the new stream.
					if(mListener!=null && !replaced())
					{
						mListener.onError();
					}
					SkyLogger.d(SkyMirrorConstant.TAG,"MusicPlayer playing error:"+e.toString());
					e.printStackTrace();
				}
  				finally{
  					if(inStream!=null)
  					{
  						try {
							inStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
  					}
  				}
  				// A replaced thread leaves without touching the track, the state or the listener.
  				if(replaced())
  				{
  					return;
  				}
  				// After release() the field is null, so this frees the track only when the stream
  				// ended or failed on its own.
  				if(mAudioTrack!=null)
  				{
  					mAudioTrack.release();
  				}
  				mPlayingSign = false;
  				mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
  				SkyLogger.d(SkyMirrorConstant.TAG,"MusicPlayer playing --=>stoped");
  				if(mListener!=null)
				{
					mListener.onCompleted();
				}
  			}
  		 };
	}
	
    
	@Override
	public void play() {
		// Starts the thread of this init once; a later play() does nothing.
		if(mAudioTrack==null || TextUtils.isEmpty(mPlayUrl) || mPlayThread==null || mPlayThread.getState()!=Thread.State.NEW)
		{
			return;
		}
		SkyLogger.d(SkyMirrorConstant.TAG,"SkyMusicPlayer playing");
  		mPlayThread.start();
	}

	/**
	 * Does nothing unless both a track and a URL are set, so a second call has no effect. It does
	 * not wait for the thread: the thread sees the cleared flag after its current read, finds the
	 * field null, skips the release and still calls onCompleted.
	 */
	@Override
	public void release() {
		if(mAudioTrack!=null && !TextUtils.isEmpty(mPlayUrl))
		{
		  mPlayingSign = false;
  		  mAudioTrack.release();
  		  mPlayUrl = null;
  		  mPlayThread = null;
  		  mPlayerState = SkyMirrorConstant.SkyMirrorPlayerState.STOPED;
  		  mAudioTrack = null;
  		  SkyLogger.d(SkyMirrorConstant.TAG,"SkyMusicPlayer release");
		}
	}

	public SkyMirrorConstant.SkyMirrorPlayerState getPlayerState() {
		return mPlayerState;
	} 
}
