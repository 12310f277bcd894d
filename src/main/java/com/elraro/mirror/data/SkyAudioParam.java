/*
 * Holds the PCM output format for the music player: sample rate in Hz, a channel mask and an
 * encoding, all passed straight to AudioTrack.
 */
package com.elraro.mirror.data;

public class SkyAudioParam {
     private int mFrequency;
     private int mChannel;
     private int mSampBit;
     
	public int getFrequency() {
		return mFrequency;
	}
	public void setFrequency(int mFrequency) {
		this.mFrequency = mFrequency;
	}
	public int getChannel() {
		return mChannel;
	}
	public void setChannel(int mChannel) {
		this.mChannel = mChannel;
	}
	public int getSampBit() {
		return mSampBit;
	}
	public void setSampBit(int mSampBit) {
		this.mSampBit = mSampBit;
	}
}
