/*
 * Pairs the control calls a player accepts with the playback events it reports back to its owner.
 */
package com.elraro.mirror.data;

import android.view.SurfaceHolder;

public interface ISkyPlayerListener {
	public interface ControlListener {
		void play();
		void release();
		void init(String playUrl,final SurfaceHolder sh,CallBackListener listener);
	}
	public interface CallBackListener{
		void onError();
		void onStartPlaying();
		void onCompleted();
	}
}
