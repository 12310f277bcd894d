/*
 * Shared constants for the mirror player: the log tag, the player type and state enums, the intent
 * actions for player and music metadata broadcasts, and fixed file paths for music info and album
 * cover.
 */
package com.elraro.mirror.utils;

public class SkyMirrorConstant {
	
	/**
	 * Log tag passed to every SkyLogger call in these files.
	 */
	public static final String TAG = "Suv";
	
	public static enum SkyMirrorPlayerType {
		VIDEO,MUSIC
	}
	
	public static enum SkyMirrorPlayerState {
		IDLE, PREPARED, PLAYING, BUFFERING, BUFFEREND, STOPED, PAUSED
	}

	public static final String AIRPLAY_MUSIC_INFO_ACTION = "airplay.mediaplayer.coocaa.action.musicinfo";

	public static final String AIRPLAY_MUSIC_ALBUM_ACTION = "airplay.mediaplayer.coocaa.action.musicalbum";

	public static final String MUSIC_INFO_PROP_ADDR = "/mnt/obb/musicinfo.txt";
	
	public static final String MUSIC_ALBUM_PROP_ADDR = "/mnt/obb/airplay_mp3cover.jpg";
	
	public static final String MIRROR_PLAYER_STOP_BROADCAST = "airplay.mediaplayer.coocaa.action.stop";
	
	public static final String MIRROR_PLAYER_START_BROADCAST= "airplay.mediaplayer.coocaa.action.startplaying";
	
	public static final String MIRROR_PLAYER_PLAYING_BROADCAST= "airplay.mediaplayer.coocaa.action.playing";
	
	public static final String MIRROR_PLAYER_EXIT_BROADCAST= "airplay.mediaplayer.coocaa.action.exit";

}
