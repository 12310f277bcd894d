/*
 * Sends the player's lifecycle broadcasts (exit, start, playing, wake-lock quit) from a
 * caller-supplied Context and logs each send under the shared tag. Each one is a plain action
 * Intent; only the exit broadcast carries an extra.
 */
package com.elraro.mirror.utils;

import android.content.Context;
import android.content.Intent;

import com.obbetia.framework.skysdk.logger.SkyLogger;

public class SkyMirrorSendBroadCast {

	/**
	 * The boolean extra "isPlayerRelease" tells receivers which exit this is: true is logged as a
	 * media player release, false as a stop of the mirror service.
	 */
	public static void sendMirrorPlayerExitBdCast(Context pContext,boolean isPlayerReleaseEnd){
		Intent intent = new Intent();
		intent.setAction(SkyMirrorConstant.MIRROR_PLAYER_EXIT_BROADCAST);
		intent.putExtra("isPlayerRelease", isPlayerReleaseEnd);
		pContext.sendBroadcast(intent);
		if(isPlayerReleaseEnd){
			SkyLogger.d(SkyMirrorConstant.TAG, " ---->sendMirrorPlayer ExitBdCast MediaPlayerRelease");
		}else{
			SkyLogger.d(SkyMirrorConstant.TAG, " ---->sendMirrorPlayer ExitBdCast StopMirrorService");
		}
		
	}
	
	public static void sendMirroPlayerStartBdCast(Context pContext){
		Intent intent = new Intent();
		intent.setAction(SkyMirrorConstant.MIRROR_PLAYER_START_BROADCAST);
		pContext.sendBroadcast(intent);
		SkyLogger.d(SkyMirrorConstant.TAG, " ---->sendMirrorPlayer StartBdCast");
		
	}
	
	public static void sendMirroPlayerPlayingBdCast(Context pContext){
		Intent intent = new Intent();
		intent.setAction(SkyMirrorConstant.MIRROR_PLAYER_PLAYING_BROADCAST);
		pContext.sendBroadcast(intent);
		SkyLogger.d(SkyMirrorConstant.TAG, " ---->sendMirrorPlayer PlayingBdCast");
	}
	
	/**
	 * Uses a literal action string rather than one from SkyMirrorConstant.
	 */
	public static void sendWakeLockQuitBdCast(Context pContext){
		Intent intent = new Intent();
		intent.setAction("com.obbetia.broadcast.wakelock.quit");
		pContext.sendBroadcast(intent);
		SkyLogger.d(SkyMirrorConstant.TAG, " ---->sendMirrorPlayer WakeLockQuitBdCast");
	}
}
